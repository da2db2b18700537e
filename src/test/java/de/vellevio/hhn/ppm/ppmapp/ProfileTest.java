/*
 * Robolectric tests of the profile screens, run with native graphics so that real bitmaps can be
 * encoded and measured, and with a MediaStore shadow from @Config. The main test seeds name and
 * matriculation in the default shared preferences and checks the read-only ProfileFragment. The
 * floating action button then switches to ProfileFragmentEdit, where fields and the photo are
 * edited and the stored values checked, and back again to check what is shown. The main looper is
 * idled after such steps so that posted fragment transactions and callbacks have run before the
 * assertions. The staff test checks that account type P hides the matriculation in both fragments.
 */
package de.vellevio.hhn.ppm.ppmapp;

import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.openScreen;
import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.vellevio.hhn.ppm.ppmapp.ppm.ProfileFragment;
import de.vellevio.hhn.ppm.ppmapp.ppm.ProfileFragmentEdit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ContentResolverShadowMediaStoreImages.class)
public class ProfileTest {

    @Test
    public void showsEditsAndKeepsTheProfile() {
        MainActivity activity = startApp();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putString("personal_name", "Max Muster").putString("personal_matriculation", "201234").commit();
        openScreen(activity, R.id.nav_profile);
        FloatingActionButton fab = activity.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals("Max Muster", text(activity, R.id.edName));
        assertEquals("201234", text(activity, R.id.edMatrikel));

        fab.performClick();
        // The button click commits a fragment transaction; idling the main looper runs it before
        // the fragment type is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof ProfileFragmentEdit);
        ((Spinner) activity.findViewById(R.id.spinnerTitle)).setSelection(3);
        EditText name = activity.findViewById(R.id.edName);
        name.setText("Erika Muster");
        // The name is committed through the editor's done action and the email through losing
        // focus, so both save paths are exercised.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        EditText email = activity.findViewById(R.id.edEmail);
        email.requestFocus();
        email.setText("erika@campus.example");
        activity.findViewById(R.id.edPhone).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        // The title is stored as the spinner position, here 3.
        assertEquals(3, prefs.getInt("personal_title", 0));
        assertEquals("Erika Muster", prefs.getString("personal_name", null));
        assertEquals("erika@campus.example", prefs.getString("personal_email", null));

        activity.findViewById(R.id.imgPersonal).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The image click starts a chooser, and the document-open request is the intent wrapped in
        // its EXTRA_INTENT.
        Intent open = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("image/*", open.getType());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 600 x 400 PNG is encoded, which needs native graphics mode, so the decoded photo
        // has known dimensions.
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Opening this content uri through the resolver now yields the PNG bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        // Delivers the result as if the user had picked the photo; the flag grants read access to
        // the uri.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(photo).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        shadowOf(Looper.getMainLooper()).idle();
        assertPhoto(activity);
        String kept = prefs.getString("personal_foto", null);
        // The stored path must name an existing file called profile.png rather than the content
        // uri.
        assertTrue(kept, kept.endsWith("/profile.png") && new File(kept).isFile());

        fab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof ProfileFragment);
        // Title position 3 is shown as the "Dr." prefix in front of the stored name.
        assertEquals("Dr. Erika Muster", text(activity, R.id.edName));
        // leaving the name field keeps the name without the title shown before it
        View shown = activity.findViewById(R.id.edName);
        // The focus listener is called directly with hasFocus false, which is what leaving the
        // field does.
        shown.getOnFocusChangeListener().onFocusChange(shown, false);
        assertEquals("Erika Muster", prefs.getString("personal_name", null));
        assertEquals("erika@campus.example", text(activity, R.id.edEmail));
        assertPhoto(activity);
    }

    @Test
    public void staffAccountsHaveNoMatriculation() {
        MainActivity activity = startApp();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_accounttype", "P").commit();
        openScreen(activity, R.id.nav_profile);
        // INVISIBLE rather than GONE, so the layout keeps the space of the hidden fields.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.edMatrikel).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvMatrikel).getVisibility());
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.edMatrikel).getVisibility());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The picked 600 x 400 photo, scaled to 300 px wide. */
    private static void assertPhoto(Activity activity) {
        // Half of 600 x 400 is 300 x 200, so the 3:2 aspect ratio is kept.
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgPersonal)).getDrawable()).getBitmap();
        assertEquals(300, shown.getWidth());
        assertEquals(200, shown.getHeight());
    }
}
