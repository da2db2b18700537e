/*
 * Opens the canteen screen through the menu and checks its rows: one per day, each a map of "date"
 * and "content". A closed day shows the mensa_closed string, and tapping a day shows a toast
 * explaining its dishes. The second test opens the screen while every HTTPS connection fails and
 * expects a single "Fehler" row.
 */
package de.vellevio.hhn.ppm.ppmapp;

import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.openScreen;
import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.startApp;
import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CanteenTest {

    @Test
    public void showsADayARowAndExplainsItsDishes() {
        MainActivity activity = startApp();
        ListView days = openCanteen(activity);
        // Three days are expected. Each dish line in "content" ends with a newline, including the
        // last one.
        assertEquals(3, days.getAdapter().getCount());
        // only the first of the five cells of each dish row
        assertEquals(Map.of("date", "Montag, 14.12.2026",
                "content", "Maultaschen mit Kartoffelsalat\nGemüse-Ratatouille mit Reis\n"), days.getAdapter().getItem(0));
        assertEquals("Gyros mit Tzatziki und Pommes\nLinseneintopf\n", row(days, 1).get("content"));
        assertEquals(Map.of("date", "Mittwoch, 16.12.2026", "content", activity.getString(R.string.mensa_closed)), row(days, 2));

        shadowOf(days).performItemClick(0);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains("Maultaschen sind eine Spezialität der schwäbischen Küche"));
        assertTrue(toast, toast.contains("Eine Ratatouille ist ein geschmortes Gemüsegericht"));
    }

    @Test
    public void aFailedFetchShowsOneErrorRow() {
        MainActivity activity = startApp();
        // The fetch starts when the screen opens, so opening it must happen inside withServerDown.
        // The normal socket factory is restored afterwards.
        AppTestSupport.withServerDown(() -> {
            ListView days = openCanteen(activity);
            assertEquals(1, days.getAdapter().getCount());
            assertEquals("Fehler", row(days, 0).get("date"));
        });
    }

    private static ListView openCanteen(MainActivity activity) {
        openScreen(activity, R.id.nav_mensa);
        ListView days = activity.findViewById(R.id.listView);
        // openScreen idles the looper once, but the adapter is set only after the background
        // fetch, so the test waits for it here.
        waitFor("the canteen plan", () -> days.getAdapter() != null);
        return days;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> row(ListView days, int position) {
        // The adapter returns Object. Each row here is a map from String to String, hence the
        // unchecked cast.
        return (Map<String, String>) days.getAdapter().getItem(position);
    }
}
