/*
 * Robolectric tests of the timetable screen and of the StarPlanIntegrationService behind it. The
 * screen test picks a weekday and a date in term, waits for the list of iCalEvent rows, then moves
 * forward a week and changes the weekday. It reads summaries from the adapter items and dates,
 * times and descriptions from newly inflated rows. Further tests cover an unparseable date, a
 * server that is down, the stored semester at start, and the service's mapping of dates to
 * planning-unit ids with its failure value.
 */
package de.vellevio.hhn.ppm.ppmapp;

import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.date;
import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.mondayInTerm;
import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.startApp;
import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.texts;
import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import de.vellevio.hhn.ppm.ppmapp.ppm.ical.iCalEvent;
import de.vellevio.hhn.ppm.ppmapp.ppm.starplan.StarPlanIntegrationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimetableTest {

    @Test
    public void listsTheSemestersLecturesOfTheWeekdayAndWeek() {
        MainActivity activity = startApp();
        Spinner semesters = activity.findViewById(R.id.semester);
        waitFor("the semesters", () -> semesters.getAdapter() != null);
        // Seven semesters, from PPM 1 to PPM 7.
        assertEquals(7, semesters.getCount());
        assertEquals("PPM 1", semesters.getItemAtPosition(0));
        assertEquals("PPM 7", semesters.getItemAtPosition(6));

        Calendar monday = mondayInTerm();
        EditText date = activity.findViewById(R.id.edDate);
        ListView lectures = activity.findViewById(R.id.listView);
        ((RadioGroup) activity.findViewById(R.id.radioWeekday)).check(R.id.rbMonday);
        date.setText(date(monday, 0));
        date.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Waits for both the row count and the first row's date, since the list may still show
        // three rows from another day.
        waitFor("Monday's lectures", () -> summaries(lectures).size() == 3
                && date(monday, 0).equals(rowText(lectures, 0, R.id.txtICALDate)));
        assertEquals(List.of("Mathematik 1", "Informatik 1", "Projektmanagement 1"), summaries(lectures));
        // Time range of the second lecture.
        assertEquals("09:45 bis 11:15", rowText(lectures, 1, R.id.txtICALTime));
        // The description joins room, lecturer and type, each followed by a newline.
        assertEquals("A106\nDr. Braun\nVorlesung mit Übung\n", rowText(lectures, 1, R.id.txtICALDescription));

        activity.findViewById(R.id.btForwardWeek).performClick();
        // The date field moves seven days as soon as the button is clicked; the list follows
        // asynchronously.
        assertEquals(date(monday, 7), date.getText().toString());
        waitFor("next Monday's lectures", () -> date(monday, 7).equals(rowText(lectures, 0, R.id.txtICALDate)));
        assertEquals(3, summaries(lectures).size());

        ((RadioGroup) activity.findViewById(R.id.radioWeekday)).check(R.id.rbFriday);
        // Checking another weekday reloads the list without pressing done.
        waitFor("Friday's lectures", () -> summaries(lectures).equals(List.of("Wirtschaftsrecht")));
        // 7 + 4 = 11: the Friday of the week after the first Monday, because the date field had
        // already moved one week.
        assertEquals(date(monday, 11), rowText(lectures, 0, R.id.txtICALDate));
    }

    @Test
    public void anUnparseableDateShowsDatumsfehler() {
        MainActivity activity = startApp();
        ((EditText) activity.findViewById(R.id.edDate)).setText("kein Datum");
        // Rewinding a week with text that is not a date shows a snackbar instead of a crash.
        activity.findViewById(R.id.btRewindWeek).performClick();
        waitFor("the snackbar", () -> texts(activity.getWindow().getDecorView()).contains("Datumsfehler"));
    }

    @Test
    public void withTheServerDownItToastsAndKeepsRunning() {
        AppTestSupport.withServerDown(() -> {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The toast text is compared exactly, including the trailing period.
            waitFor("the toast", () -> "keine Internetverbindung.".equals(ShadowToast.getTextOfLatestToast()));
            // With no semesters loaded, the spinner stays empty.
            assertEquals(0, ((Spinner) activity.findViewById(R.id.semester)).getCount());
        });
    }

    @Test
    public void theStoredSemesterIsShownFromTheStart() {
        // Written before start, so the first load already uses it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_semester", "PPM 3").commit();
        MainActivity activity = startApp();
        assertEquals("PPM 3", ((Spinner) activity.findViewById(R.id.semester)).getSelectedItem());
    }

    @Test
    public void planningUnitsAreTheTermsOfTheDateAndFailedLookupsFindNothing() {
        StarPlanIntegrationService service = StarPlanIntegrationService.getService();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Today's id is read first to show that calls with explicit dates do not change it.
        int today = service.getPlanningUnitID();
        // the stand-in numbers "SS y" y*10+1 and "WS y/y+1" y*10+2
        assertEquals(year * 10 + 1, service.getPlanningUnitID(new GregorianCalendar(year, Calendar.MARCH, 1).getTime()));
        // January still belongs to the winter term that began the year before, so y - 1 gives (y -
        // 1) * 10 + 2.
        assertEquals((year - 1) * 10 + 2, service.getPlanningUnitID(new GregorianCalendar(year, Calendar.JANUARY, 15).getTime()));
        // October starts the winter term of the same year.
        assertEquals(year * 10 + 2, service.getPlanningUnitID(new GregorianCalendar(year, Calendar.OCTOBER, 1).getTime()));
        // May of the previous year falls in that year's summer term.
        assertEquals((year - 1) * 10 + 1, service.getPlanningUnitID(new GregorianCalendar(year - 1, Calendar.MAY, 1).getTime()));
        // the explicit dates leave today's unit as it was
        assertEquals(today, service.getPlanningUnitID());
        // With the server down the location lookup returns -1 instead of throwing.
        AppTestSupport.withServerDown(() -> assertEquals(-1,
                service.getLocationID(StarPlanIntegrationService.CampusConsts.CampusSontheim)));
    }

    private static List<String> summaries(ListView list) {
        List<String> summaries = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A missing adapter gives an empty list, so waitFor conditions can poll while the list is
        // still loading.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            summaries.add(((iCalEvent) adapter.getItem(i)).summary);
        }
        return summaries;
    }

    private static String rowText(ListView list, int row, int textId) {
        // Returns null while the row does not exist yet, so waitFor conditions compare with the
        // expected string first and never fail on a short list.
        if (list.getAdapter() == null || list.getAdapter().getCount() <= row) return null;
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(textId)).getText().toString();
    }
}
