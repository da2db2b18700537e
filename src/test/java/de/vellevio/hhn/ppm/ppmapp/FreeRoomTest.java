/*
 * Tests the free-room search. The date field gets a Monday from mondayInTerm and the time field
 * 11:15, then Search is clicked and the rows ("room" to "freeinfo") are collected in list order.
 * The first test uses the Sontheim campus: it checks how long chosen rooms stay free, books one,
 * inspects the mail chooser, and then hits the no-mail-app toast. The second test checks that a
 * failed download lists nothing and that two rooms sharing one id are both listed.
 */
package de.vellevio.hhn.ppm.ppmapp;

import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.date;
import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.mondayInTerm;
import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.openScreen;
import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.startApp;
import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FreeRoomTest {

    @Test
    public void listsTheFreeRoomsOfTheCampusAndAsksToBookOne() {
        MainActivity activity = startApp();
        // The booking mail ends with this name, so it must be stored before the booking. commit
        // writes it at once.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("personal_name", "Max Muster").commit();
        openScreen(activity, R.id.nav_free_room);
        activity.findViewById(R.id.rbSontheim).performClick();
        // Days counted from this Monday keep the expected texts valid whenever the test runs. For
        // example, date(monday, 3) is the Thursday of that week.
        Calendar monday = mondayInTerm();
        TextView date = activity.findViewById(R.id.edDate);
        date.setText(date(monday, 0));
        ((TextView) activity.findViewById(R.id.edTime)).setText("11:15");
        ListView rooms = activity.findViewById(R.id.lvFreeRooms);
        Map<String, String> free = search(activity);
        List<String> names = new ArrayList<>(free.keySet());
        // A106's lecture ends at 11:15 exactly and does not block it; A107's runs 11:00-12:30
        assertEquals("frei bis " + date(monday, 3) + " 10:00", free.get("A106"));
        assertFalse(free.containsKey("A107"));
        assertEquals("frei bis " + date(monday, 0) + " 11:30", free.get("A207"));
        assertEquals("frei bis " + date(monday, 0) + " 14:00", free.get("A206"));
        assertEquals("frei", free.get("D002"));
        // free.size counts distinct room names, because equal names would collapse into one map
        // key.
        assertEquals(61, free.size());

        // names keeps the map's insertion order, which is the list order, so indexOf gives the row
        // to tap.
        book(rooms, names.indexOf("A206"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"planning@campus.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Raum A206 am " + date(monday, 0) + " von 11:15 bis"));
        assertTrue(text, text.endsWith("Max Muster"));

        // With checkActivities on, startActivity throws ActivityNotFoundException when no activity
        // resolves the intent. That sends the second booking down the no-mail-client path.
        shadowOf(activity.getApplication()).checkActivities(true);
        book(rooms, names.indexOf("A206"));
        assertEquals(activity.getString(R.string.err_no_email_client), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roomsSharingAnIdAreEachListedAndAFailedDownloadIsNotKeptAsFree() {
        MainActivity activity = startApp();
        openScreen(activity, R.id.nav_free_room);
        ((TextView) activity.findViewById(R.id.edDate)).setText(date(mondayInTerm(), 0));
        ((TextView) activity.findViewById(R.id.edTime)).setText("11:15");
        // After this empty result, N010 is missing once the server is back. That shows the failed
        // download was not stored as a room with no lectures.
        AppTestSupport.withServerDown(() -> assertEquals(Map.of(), search(activity)));

        // Europaplatz: N010 is busy all Monday; N221 and N222 share the id 2135
        Map<String, String> free = search(activity);
        assertFalse(free.containsKey("N010"));
        assertEquals("frei", free.get("N221"));
        assertEquals("frei", free.get("N222"));
        // This counts adapter rows, not map keys, so N221 and N222 count once each even though
        // they share an id.
        assertEquals(20, ((ListView) activity.findViewById(R.id.lvFreeRooms)).getAdapter().getCount());
    }

    /** Searches and returns each listed room's free text, in list order. */
    private static Map<String, String> search(MainActivity activity) {
        TextView date = activity.findViewById(R.id.edDate);
        activity.findViewById(R.id.btSearch).performClick();
        // Waiting on the date field's enabled state assumes the screen disables it during the
        // search and enables it again when the results are in.
        waitFor("the free rooms", date::isEnabled);
        ListView rooms = activity.findViewById(R.id.lvFreeRooms);
        Map<String, String> free = new LinkedHashMap<>();
        for (int i = 0; i < rooms.getAdapter().getCount(); i++) {
            @SuppressWarnings("unchecked")
            Map<String, String> row = (Map<String, String>) rooms.getAdapter().getItem(i);
            // Rows with equal room names would overwrite each other here.
            free.put(row.get("room"), row.get("freeinfo"));
        }
        return free;
    }

    /** Taps the room and answers yes. */
    private static void book(ListView rooms, int row) {
        // The tap opens a confirmation dialog, and its positive button sends the mail intent.
        // Idling runs the work that the click posted.
        shadowOf(rooms).performItemClick(row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
