/*
 * Robolectric tests that change settings and then check what the ILIAS and LINDA portals and the
 * menu links send. login() sets account type, user and password on SettingsActivity's preferences.
 * openPortal() opens a menu screen and extracts the PostUrlRecordingShadowWebView installed by
 * @Config, whose lastPostUrl and lastPostData hold the latest post. The settings test also checks
 * that the timetable picks up a semester changed while MainActivity was stopped. The link tests
 * read the URL extra of the intent that each menu item starts.
 */
package de.vellevio.hhn.ppm.ppmapp;

import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.openScreen;
import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.startApp;
import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import de.vellevio.hhn.ppm.ppmapp.ppm.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** Settings, the ILIAS and LINDA logins that use them, and the course links of the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostUrlRecordingShadowWebView.class)
public class PortalsTest {

    /**
     * Compared in full, so any change to the query parameters of the ILIAS post fails the test.
     */
    private static final String ILIAS_URL = "https://ilias.campus.example/ilias.php?lang=de&client_id=campus&cmd=post&cmdClass=ilstartupgui&cmdNode=vv&baseClass=ilStartUpGUI&rtoken=";

    private static SettingsActivity openSettings(MainActivity activity) {
        // The settings menu item only starts an intent; replaying it into a real activity with
        // setup() lets the test find and change its preferences.
        shadowOf(activity).clickMenuItem(R.id.nav_settings);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @SuppressWarnings("deprecation")
    private static void login(MainActivity activity, String accountType, String user, String password) {
        // Setting the preference values persists them, which is where the portal screens later
        // read the account type and credentials from.
        SettingsActivity settings = openSettings(activity);
        ((ListPreference) settings.findPreference("pref_accounttype")).setValue(accountType);
        ((EditTextPreference) settings.findPreference("pref_iliasuser")).setText(user);
        ((EditTextPreference) settings.findPreference("pref_iliaspwd")).setText(password);
    }

    private static PostUrlRecordingShadowWebView openPortal(MainActivity activity, int menuItem, int webView) {
        openScreen(activity, menuItem);
        // Shadow.extract returns the shadow registered for this WebView, here the recording one
        // from @Config, so the last post can be read.
        return Shadow.extract((WebView) activity.findViewById(webView));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsOfferTheCoursesChoicesAndDefaultsThatTheScreensRead() {
        // Built by hand instead of startApp so the controller is kept, and the activity can be
        // paused, stopped and resumed around the settings change.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        Spinner semesters = activity.findViewById(R.id.semester);
        ListView lectures = activity.findViewById(R.id.listView);
        // Lets the timetable fill before the activity is paused and stopped, as happens when the
        // user leaves for the settings.
        waitFor("the timetable", () -> lectures.getAdapter() != null);
        app.pause().stop();
        SettingsActivity settings = openSettings(activity);
        ListPreference course = (ListPreference) settings.findPreference("pref_course");
        // Only one course is offered, and it is also the default value.
        assertArrayEquals(new CharSequence[]{"PPM"}, course.getEntryValues());
        assertEquals("PPM", course.getValue());
        ListPreference semester = (ListPreference) settings.findPreference("pref_semester");
        assertArrayEquals(new CharSequence[]{"PPM 1", "PPM 2", "PPM 3", "PPM 4", "PPM 5", "PPM 6", "PPM 7"}, semester.getEntryValues());
        assertEquals("PPM 1", semester.getValue());
        assertEquals("S", ((ListPreference) settings.findPreference("pref_accounttype")).getValue());
        assertEquals("planning@campus.example", ((EditTextPreference) settings.findPreference("pref_contact_planung")).getText());
        assertEquals(false, ((CheckBoxPreference) settings.findPreference("pref_checkJobs")).isChecked());
        assertEquals(true, ((CheckBoxPreference) settings.findPreference("pref_checkNews")).isChecked());
        assertEquals(false, ((CheckBoxPreference) settings.findPreference("pref_checkDates")).isChecked());

        // the timetable takes the semester when the user comes back from the settings
        semester.setValue("PPM 3");
        // Bringing the activity back through start and resume is when the spinner must take the
        // semester chosen in the settings.
        app.start().resume();
        assertEquals("PPM 3", semesters.getSelectedItem());
        AppTestSupport.finishTasks();
    }

    @Test
    public void iliasPostsTheStoredCredentials() {
        MainActivity activity = startApp();
        // The user name and password contain &, = and a space to exercise the encoding of the
        // posted form.
        login(activity, "S", "max&muster", "ge=heim 1");
        PostUrlRecordingShadowWebView ilias = openPortal(activity, R.id.nav_ilias, R.id.ilias);
        assertEquals(ILIAS_URL, ilias.lastPostUrl);
        // Each value is percent-encoded: & becomes %26, = becomes %3D and the space becomes %20
        // rather than +, while the brackets in the cmd field name stay as written.
        assertEquals("username=max%26muster&password=ge%3Dheim%201&cmd[doStandardAuthentication]=Anmelden",
                new String(ilias.lastPostData));
    }

    @Test
    public void lindaPostsToTheStudentOrTheStaffPortal() {
        MainActivity activity = startApp();
        login(activity, "S", "max&muster", "ge=heim 1");
        PostUrlRecordingShadowWebView linda = openPortal(activity, R.id.nav_linda, R.id.linda);
        assertTrue(linda.lastPostUrl, linda.lastPostUrl.startsWith("https://students.campus.example/qisstudent/rds?"));
        // The LINDA post uses the fields asdf and fdsa, encoded the same way as the ILIAS post.
        assertEquals("asdf=max%26muster&fdsa=ge%3Dheim%201", new String(linda.lastPostData));

        // Account type P sends the same kind of login to the staff portal host instead of the
        // student one; these values need no encoding.
        login(activity, "P", "max", "geheim");
        // The screen is opened again, so the shadow is extracted again from the new WebView.
        linda = openPortal(activity, R.id.nav_linda, R.id.linda);
        assertTrue(linda.lastPostUrl, linda.lastPostUrl.startsWith("https://staff.campus.example/qispos/rds?"));
    }

    @Test
    public void courseLinksOpenThePagesAndContactTheSecretary() {
        MainActivity activity = startApp();
        assertEquals("https://www.college.example/ppm/studierende", browsedUrl(activity, R.id.nav_course_homepage));
        assertEquals("https://www.college.example/891419/02_projektarbeit", browsedUrl(activity, R.id.nav_project));
        assertEquals("https://www.college.example/6177452/formularcenter-ppm", browsedUrl(activity, R.id.nav_forms));
        assertEquals("https://www.college.example/747269/ansprechpartner", browsedUrl(activity, R.id.nav_contacts));

        shadowOf(activity).clickMenuItem(R.id.nav_secretary_mail);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:secretary@college.example", mail.getDataString());
        shadowOf(activity).clickMenuItem(R.id.nav_secretary_phone);
        Intent call = shadowOf(activity).getNextStartedActivity();
        // ACTION_DIAL only fills in the number in the dialer, so no phone permission is involved.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:00490000000000", call.getDataString());
    }

    private static String browsedUrl(MainActivity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The class name is compared as a string, so renaming or moving WebViewActivity fails
        // here.
        assertEquals("de.vellevio.hhn.ppm.ppmapp.ppm.WebViewActivity", intent.getComponent().getClassName());
        return intent.getStringExtra("URL");
    }
}
