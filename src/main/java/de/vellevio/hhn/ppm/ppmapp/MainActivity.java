/*
 * The options menu leads to one of three things: a new screen in content_main, a separate activity
 * (map, settings or WebViewActivity), or a mailto or tel intent handed to another app. The course
 * for the links and secretary contacts comes from the "pref_course" preference, which defaults to
 * "PPM". That preference is read again on every menu tap, so a course changed in the settings
 * applies at the next tap. The activity is the listener for four screens' interaction callbacks.
 */
package de.vellevio.hhn.ppm.ppmapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.vellevio.hhn.ppm.ppmapp.ppm.AboutActivity;
import de.vellevio.hhn.ppm.ppmapp.ppm.CourseDescription;
import de.vellevio.hhn.ppm.ppmapp.ppm.FindFreeRoomFragment;
import de.vellevio.hhn.ppm.ppmapp.ppm.IliasFragment;
import de.vellevio.hhn.ppm.ppmapp.ppm.LindaFragment;
import de.vellevio.hhn.ppm.ppmapp.ppm.MapActivity;
import de.vellevio.hhn.ppm.ppmapp.ppm.MensaPlanFragment;
import de.vellevio.hhn.ppm.ppmapp.ppm.PrivacyActivity;
import de.vellevio.hhn.ppm.ppmapp.ppm.ProfileFragment;
import de.vellevio.hhn.ppm.ppmapp.ppm.ProfileFragmentEdit;
import de.vellevio.hhn.ppm.ppmapp.ppm.RssFragment;
import de.vellevio.hhn.ppm.ppmapp.ppm.SettingsActivity;
import de.vellevio.hhn.ppm.ppmapp.ppm.SplanFragment;
import de.vellevio.hhn.ppm.ppmapp.ppm.WebViewActivity;

/**
 * Hosts the screens in content_main, starting with the timetable, and opens each screen from the
 * options menu. The floating action button belongs to the profile screens.
 */
public class MainActivity extends AppCompatActivity implements
        FindFreeRoomFragment.OnFragmentInteractionListener,
        MensaPlanFragment.OnFragmentInteractionListener,
        ProfileFragment.OnFragmentInteractionListener,
        ProfileFragmentEdit.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This runs only on a fresh start. After a configuration change, the fragment manager
        // restores the screen that was shown, and adding the timetable here would replace it.
        if (savedInstanceState == null) {
            showFragment(new SplanFragment());
        }
    }

    /**
     * Replaces the screen in content_main. The button is hidden first; the profile screens show
     * it again.
     */
    private void showFragment(Fragment fragment) {
        ((FloatingActionButton) findViewById(R.id.fab)).hide();
        // No back-stack entry is added, so Back leaves the activity rather than returning to the
        // previous screen. commit runs later on the main looper, which is why the tests idle the
        // looper before looking at content_main.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).commit();
    }

    /**
     * Opens the url in WebViewActivity, which reads it from the "URL" extra.
     */
    public void startBrowsing(String url) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("URL", url);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu show.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The description is built on every tap, even for items that do not use it. With no stored
        // course, it is built for "PPM".
        CourseDescription course = new CourseDescription(
                PreferenceManager.getDefaultSharedPreferences(this).getString("pref_course", "PPM"));
        switch (item.getItemId()) {
            case R.id.nav_splan:
                showFragment(new SplanFragment());
                return true;
            case R.id.nav_free_room:
                showFragment(new FindFreeRoomFragment());
                return true;
            case R.id.nav_mensa:
                showFragment(new MensaPlanFragment());
                return true;
            case R.id.nav_news:
                showFragment(new RssFragment());
                return true;
            case R.id.nav_profile:
                showFragment(new ProfileFragment());
                return true;
            case R.id.nav_ilias:
                showFragment(new IliasFragment());
                return true;
            case R.id.nav_linda:
                showFragment(new LindaFragment());
                return true;
            case R.id.nav_about:
                // AboutActivity and PrivacyActivity go through showFragment, so they are shown as
                // Fragments in content_main and are not started as activities.
                showFragment(new AboutActivity());
                return true;
            case R.id.nav_privacy:
                showFragment(new PrivacyActivity());
                return true;
            case R.id.nav_map:
                // The map and the settings open as separate activities on top, so the current
                // screen stays in place and Back returns to it.
                startActivity(new Intent(this, MapActivity.class));
                return true;
            case R.id.nav_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.nav_course_homepage:
                // The four course links all open inside the app through startBrowsing.
                startBrowsing(course.getCourseHomepage());
                return true;
            case R.id.nav_project:
                startBrowsing(course.getProjectHomepage());
                return true;
            case R.id.nav_forms:
                startBrowsing(course.getFormsHomepage());
                return true;
            case R.id.nav_contacts:
                startBrowsing(course.getContactsHomepage());
                return true;
            case R.id.nav_secretary_mail:
                try {
                    // ACTION_SENDTO with a mailto: URI resolves only to mail apps. With none
                    // installed, startActivity throws ActivityNotFoundException, and the catch
                    // turns that into a short toast.
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + course.getSecretaryMail())));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, getResources().getString(R.string.err_no_email_client), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.nav_secretary_phone:
                // ACTION_DIAL only fills in the number in the dialer and does not place the call,
                // so it needs no call permission.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + course.getSecretaryPhone())));
                return true;
            default:
                // Any other id goes to the default handling, which returns false when nothing
                // handles it.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The four listener interfaces declare this same signature, so this one method implements all
     * of them.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
        // The screens report nothing that needs handling here.
    }
}
