/*
 * Robolectric tests of app start and navigation. The first test opens every drawer entry through
 * AppTestSupport.openScreen and checks the type of fragment or activity returned, waiting where a
 * screen loads a list, and checks that map and settings are started as separate activities. The
 * second test blocks AsyncTask's serial executor with a task held on a latch and taps through
 * screens that start loading. It then releases the latch after the screens have been left and
 * collects exceptions from the default uncaught handler, expecting none.
 */
package de.vellevio.hhn.ppm.ppmapp;

import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.openScreen;
import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.startApp;
import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.widget.ListView;

import de.vellevio.hhn.ppm.ppmapp.ppm.AboutActivity;
import de.vellevio.hhn.ppm.ppmapp.ppm.FindFreeRoomFragment;
import de.vellevio.hhn.ppm.ppmapp.ppm.IliasFragment;
import de.vellevio.hhn.ppm.ppmapp.ppm.LindaFragment;
import de.vellevio.hhn.ppm.ppmapp.ppm.MapActivity;
import de.vellevio.hhn.ppm.ppmapp.ppm.MensaPlanFragment;
import de.vellevio.hhn.ppm.ppmapp.ppm.PrivacyActivity;
import de.vellevio.hhn.ppm.ppmapp.ppm.ProfileFragment;
import de.vellevio.hhn.ppm.ppmapp.ppm.RssFragment;
import de.vellevio.hhn.ppm.ppmapp.ppm.SettingsActivity;
import de.vellevio.hhn.ppm.ppmapp.ppm.SplanFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithTheTimetableAndTheMenuOpensEveryScreen() {
        MainActivity activity = startApp();
        // The timetable is the first screen after start.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof SplanFragment);
        assertTrue(activity.getSupportActionBar().isShowing());

        assertTrue(openScreen(activity, R.id.nav_free_room) instanceof FindFreeRoomFragment);
        assertTrue(openScreen(activity, R.id.nav_mensa) instanceof MensaPlanFragment);
        ListView mensa = activity.findViewById(R.id.listView);
        // The canteen plan is loaded before the next screen opens, so this test covers the
        // finished screen; the second test covers leaving it early.
        waitFor("the canteen plan", () -> mensa.getAdapter() != null);
        assertTrue(openScreen(activity, R.id.nav_news) instanceof RssFragment);
        assertTrue(openScreen(activity, R.id.nav_profile) instanceof ProfileFragment);
        assertTrue(openScreen(activity, R.id.nav_ilias) instanceof IliasFragment);
        assertTrue(openScreen(activity, R.id.nav_linda) instanceof LindaFragment);
        // About and privacy come back from openScreen as activities, unlike the fragments above.
        assertTrue(openScreen(activity, R.id.nav_about) instanceof AboutActivity);
        assertTrue(openScreen(activity, R.id.nav_privacy) instanceof PrivacyActivity);
        assertTrue(openScreen(activity, R.id.nav_splan) instanceof SplanFragment);
        ListView lectures = activity.findViewById(R.id.listView);
        waitFor("the timetable", () -> lectures.getAdapter() != null);

        // Map and settings are not opened in place; the menu starts them by intent.
        shadowOf(activity).clickMenuItem(R.id.nav_map);
        assertEquals(MapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingScreensBeforeTheyHaveLoadedKeepsTheAppRunning() {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from background threads are collected instead of ending the run; the previous
        // handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        CountDownLatch held = new CountDownLatch(1);
        try {
            // the screens' AsyncTasks wait behind this one until the user has left them
            AsyncTask.execute(() -> {
                // AsyncTask.execute uses the serial executor, so tasks queued the same way wait
                // behind this one while it blocks.
                try {
                    held.await();
                } catch (InterruptedException e) {
                    // An interrupt becomes an error on the background thread, which the replaced
                    // handler collects as a crash.
                    throw new AssertionError(e);
                }
            });
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            leaveFor(activity, R.id.nav_free_room);
            // A search is started on the free-room screen and then left at once.
            activity.findViewById(R.id.btSearch).performClick();
            leaveFor(activity, R.id.nav_news);
            leaveFor(activity, R.id.nav_mensa);
            // The canteen list is kept before leaving, so it can still be checked once its load
            // finishes after the screen is gone.
            ListView days = activity.findViewById(R.id.listView);
            leaveFor(activity, R.id.nav_about);
            // Releasing the latch lets the queued loads of the screens already left run now.
            held.countDown();
            AppTestSupport.finishTasks();
            // Stops waiting at the canteen adapter or at the first crash, so a failure shows in
            // the assertion below instead of as a timeout.
            waitFor("the canteen plan", () -> days.getAdapter() != null || !crashes.isEmpty());
            assertEquals(List.of(), crashes);
        } finally {
            // Counting down again lets the blocked task end even if the test failed early; at zero
            // this has no effect.
            held.countDown();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /** Opens the screen at once, as a quick tap does. */
    private static void leaveFor(MainActivity activity, int menuItemId) {
        shadowOf(activity).clickMenuItem(menuItemId);
        // Runs pending transactions at once, so the next click meets the new fragment already
        // attached.
        activity.getSupportFragmentManager().executePendingTransactions();
    }
}
