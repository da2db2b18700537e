/*
 * Opens About and Privacy through the menu as screens in content_main. It checks the version text
 * and the button into LicenseActivity, and that the privacy_text string is shown. LicenseActivity
 * is also built on its own with an empty intent to check its rows.
 */
package de.vellevio.hhn.ppm.ppmapp;

import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.openScreen;
import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.startApp;
import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.vellevio.hhn.ppm.ppmapp.ppm.license.LicenseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Test
    public void aboutShowsTheVersionsAndOpensTheLicences() {
        MainActivity activity = startApp();
        openScreen(activity, R.id.nav_about);
        // The expected text pins the version name, the version code and the target SDK.
        assertEquals("PPM Version 1.0\nVersion Code 1\n\nAndroid Targeted Version: 34\n",
                ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());
        activity.findViewById(R.id.btOpenLicense).performClick();
        assertEquals(LicenseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void licencesListEachPartWithItsLicence() {
        LicenseActivity licences = Robolectric.buildActivity(LicenseActivity.class, new Intent()).setup().get();
        // LicenseActivity sets a bare ListView as its content, so it is the first child of
        // android.R.id.content.
        ListView list = (ListView) ((ViewGroup) licences.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, list.getAdapter().getCount());
        // getView with a null convertView builds a fresh row. Position 2 is the third entry added,
        // jsoup.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("jsoup", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The expected text is the entry's second string with "By, " in front.
        assertEquals("By, Jonathan Hedley, MIT License", ((TextView) row.findViewById(R.id.licenseinfo)).getText().toString());
    }

    @Test
    public void privacyShowsTheStatement() {
        MainActivity activity = startApp();
        openScreen(activity, R.id.nav_privacy);
        // texts looks only at visible views under content_main.
        assertTrue(texts(activity.findViewById(R.id.content_main)).contains(activity.getString(R.string.privacy_text)));
    }
}
