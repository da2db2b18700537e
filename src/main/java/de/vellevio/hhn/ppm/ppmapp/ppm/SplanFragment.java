/*
 * Shows the lecture plan of one semester group for a chosen weekday, in the week that starts at a
 * typed date. On creation it starts RetrieveCourseIDs, which fills courseIDs and
 * courseSemesterList in the background and then fills the semester spinner. Any change of spinner,
 * date, weekday or week button calls loadICALforSelectedCourse. That method turns the spinner text
 * into a course ID and either reuses the raw iCal text kept in icalCache or downloads it with
 * AsyncLoadingCalendar, which caches it. setupWithICALstring parses the text, keeps the events
 * that fall on the chosen weekday within seven days of the date, and lists them sorted by start.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import de.vellevio.hhn.ppm.ppmapp.R;
import de.vellevio.hhn.ppm.ppmapp.ppm.ical.base.iCalElement;
import de.vellevio.hhn.ppm.ppmapp.ppm.ical.iCal;
import de.vellevio.hhn.ppm.ppmapp.ppm.ical.iCalCalendar;
import de.vellevio.hhn.ppm.ppmapp.ppm.ical.iCalEvent;
import de.vellevio.hhn.ppm.ppmapp.ppm.starplan.StarPlanIntegrationService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

public class SplanFragment extends Fragment {

    // zeigt Vorlesungsplan als ICAL-Datei

    Spinner semesterControl;
    EditText editDate;
    ProgressBar progressBar;
    RadioGroup radioWeekday;
    ImageButton btForwardWeek;
    ImageButton btRewindWeek;
    ListView listView;

    /**
     * Calendars parsed from the most recent iCal text; setupWithICALstring replaces them on each
     * call.
     */
    Vector<iCalCalendar> calendars = null;
    /**
     * Raw iCal text per course ID. An entry is added only after a download that threw no
     * exception, so later views of the same course skip the network.
     */
    HashMap<Integer, String> icalCache = new HashMap<Integer, String>();

    /**
     * Study course read from the pref_course preference; RetrieveCourseIDs looks up its org group
     * ID by this name.
     */
    String courseName = "";
    CourseDescription courseDescription = null;

    /**
     * Semester names in spinner order, so a spinner position indexes this array; it stays null
     * until RetrieveCourseIDs succeeds.
     */
    String[] courseSemesterList = null;
    /**
     * Maps each semester name shown in the spinner to the course ID sent as pgid in the plan URL;
     * RetrieveCourseIDs replaces it as a whole.
     */
    HashMap<String, Integer> courseIDs = new HashMap<String, Integer>();

    /**
     * Every control change comes through here. It takes the spinner position, turns that entry's
     * name into a course ID and loads that plan; a negative position, as with nothing selected,
     * only shows a hint about the internet connection.
     */
    public void loadICALforSelectedCourse()
    {
        int selectedSemester =  semesterControl.getSelectedItemPosition();
        if( selectedSemester >= 0 && courseSemesterList.length >= selectedSemester )
        {
            loadICALforCourse(getCourseIDbyName(courseSemesterList[selectedSemester]));
        }
        else
        {
        	Toast.makeText(getContext(), "Benötigt Internetverbindung.", Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * A cached course is shown at once, with no progress bar. Otherwise the download runs in the
	 * background and the list is filled when it ends. An empty semester list also starts a new
	 * fetch of the course IDs next to the download, so the spinner can be filled later.
	 */
	public void loadICALforCourse(int courseID)
    {
		if( icalCache.containsKey(courseID) )
		{
			setupWithICALstring(icalCache.get(courseID));
		}
		else
		{
		    if( this.courseSemesterList.length == 0 )
            {
                Toast.makeText(getContext(), "reloading course semester list", Toast.LENGTH_SHORT).show();
                new RetrieveCourseIDs().execute((String)null); // liste neu laden
            }

			new AsyncLoadingCalendar().execute(courseID);
		}
    }

	public void setupWithICALstring(String downloadICALstring)
    {
		// Collects the matching events. It is still used after an exception below, so whatever was
		// gathered before the failure is sorted and shown.
		List<iCalEvent> validEvents = new Vector<iCalEvent>();

		try
        {
		    calendars = iCal.load(downloadICALstring);
		    SimpleDateFormat df=new SimpleDateFormat("dd.MM.yyyy");

		    // The window starts at midnight of the typed date and ends seven days (604,800,000 ms)
		    // later; the overlap check below tests events against it.
		    Date calStart= new Date(df.parse(editDate.getText().toString()).getTime() - (1000*60*60*24*0)); // offset vorläufig auf null
		    Date calEnd = new Date(df.parse(editDate.getText().toString()).getTime() + (1000*60*60*24*7));   // beginn plus 1 woche

            Calendar cal = null;
            int selectedWeekDay = 0;

			for (iCalCalendar iCal1 : calendars)
            {
                for (iCalElement component : iCal1.getSubComponents())
                {
                    if (component instanceof iCalEvent)
                    {
                        iCalEvent event = (iCalEvent) component;
                        if ( event.dtstart != null && event.dtend != null)
                        {

                            cal = Calendar.getInstance();

                            cal.setTime(event.dtstart);
                            // DAY_OF_WEEK counts Sunday as 1 and Monday as 2. Subtracting 2 gives
                            // Monday 0 through Saturday 5 and Sunday -1, which the next lines move
                            // to 6.
                            int eventStartDay = cal.get(Calendar.DAY_OF_WEEK) - 2;
                            cal.setTime(event.dtend);
                            int eventEndDay = cal.get(Calendar.DAY_OF_WEEK) - 2;

                            // Sonntag ans Ende der Woche verschieben
                            if (eventStartDay < 0)
                                eventStartDay += 7;
                            if (eventEndDay < 0)
                                eventEndDay += 7;

                            // Reset for each event and mapped from the checked radio button onto
                            // the same 0..5 scale; with no matching button checked it stays 0,
                            // Monday.
                            selectedWeekDay = 0;
                            if( radioWeekday.getCheckedRadioButtonId() == R.id.rbMonday ) selectedWeekDay = 0;
                            if( radioWeekday.getCheckedRadioButtonId() == R.id.rbTuesday ) selectedWeekDay = 1;
                            if( radioWeekday.getCheckedRadioButtonId() == R.id.rbWednesday ) selectedWeekDay = 2;
                            if( radioWeekday.getCheckedRadioButtonId() == R.id.rbThursday ) selectedWeekDay = 3;
                            if( radioWeekday.getCheckedRadioButtonId() == R.id.rbFriday ) selectedWeekDay = 4;
                            if( radioWeekday.getCheckedRadioButtonId() == R.id.rbSaturday ) selectedWeekDay = 5;

                            // The chosen weekday must lie between the event's start day and end
                            // day on that scale. A one-day event on Wednesday has start and end 2,
                            // so it shows only when Wednesday (2) is chosen.
                            if( selectedWeekDay >= eventStartDay &&  selectedWeekDay <= eventEndDay )
                            {
                                // Overlap test against the week window: an event is kept when it
                                // starts before the window's end and ends after its start, so one
                                // ending exactly at the window start is left out.
                                if( event.dtstart.before(calEnd) && event.dtend.after(calStart) )
                                    validEvents.add(event);
                            }
                        }
                    }
                }
            }

        }
		catch (Exception e)
		{
		    // A date text that doesn't parse as dd.MM.yyyy, or iCal text that can't be loaded,
		    // ends the scan here and shows only the exception message.
		    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}

	    // sort List
        Collections.sort(validEvents, new Comparator<iCalEvent>() {
            // Both dates are non-null here, because only events with dtstart and dtend set were
            // added.
            public int compare(iCalEvent left, iCalEvent right)
            {
                return left.dtstart.compareTo(right.dtstart);
            }
        });

        // load List
        listView.setAdapter(new EventListAdapter(getContext(), R.layout.icallistview, validEvents));
    }

    /**
     * For an unknown name the map returns null, and unboxing that to int throws the
     * NullPointerException caught below; the caller then gets -2 along with a no-internet hint.
     */
    public int getCourseIDbyName(String courseName)
    {
        int selectedCourseID =-2;
        try {
            selectedCourseID = courseIDs.get(courseName);
        }
        catch( NullPointerException e )
        {
            Toast.makeText(getContext(), "Kein Internet", Toast.LENGTH_SHORT).show();
        }
        return selectedCourseID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View retView = inflater.inflate(R.layout.splan_activity, container, false);

        // lade personalisierten Studiengang
        courseName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("pref_course", "PPM");
        courseDescription = new CourseDescription(courseName); // TODO: Fehlerbehandlung, wenn Studiengang nicht gefunden wird

        // Started before the views below are looked up. Its onPostExecute runs on the main thread,
        // so it cannot reach semesterControl before this method has returned.
        RetrieveCourseIDs downloadJSonTask = new RetrieveCourseIDs();
        downloadJSonTask.execute((String)null);

        // setup semester control
        semesterControl = retView.findViewById(R.id.semester);
        // Selection changes reload the plan, including those made from code by
        // selectStoredSemester once the list arrives.
        semesterControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                loadICALforSelectedCourse();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });
        // The floating action button belongs to the hosting activity, so it is looked up there and
        // hidden while this screen shows; a layout without it is skipped.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        if( fab != null )
        {
            fab.hide();
        }

        // setup Datumsfeld
        Date now = new Date();
        editDate = retView.findViewById(R.id.edDate);
        // Returning false leaves the editor's default handling of the action in place after the
        // reload.
        editDate.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                loadICALforSelectedCourse();
                return false;
            }
        });
        // Uses the same pattern as every parse in this class, so the text written here parses back
        // elsewhere.
        SimpleDateFormat df=new SimpleDateFormat("dd.MM.yyyy");
        editDate.setText(df.format(now));

        radioWeekday =  retView.findViewById(R.id.radioWeekday);

        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(now);
        int currentDay = cal.get(Calendar.DAY_OF_WEEK);
        // Preselects today's weekday. Sunday falls to the default branch and selects Monday, since
        // there is no Sunday button.
        switch (currentDay)
        {
            case Calendar.MONDAY:
                radioWeekday.check(R.id.rbMonday);
                break;
            case Calendar.TUESDAY:
                radioWeekday.check(R.id.rbTuesday);
                break;
            case Calendar.WEDNESDAY:
                radioWeekday.check(R.id.rbWednesday);
                break;
            case Calendar.THURSDAY:
                radioWeekday.check(R.id.rbThursday);
                break;
            case Calendar.FRIDAY:
                radioWeekday.check(R.id.rbFriday);
                break;
            case Calendar.SATURDAY:
                radioWeekday.check(R.id.rbSaturday);
                break;
            default:
                radioWeekday.check(R.id.rbMonday);
        }

        progressBar = retView.findViewById(R.id.progressBar);

        Button btChooseDate = retView.findViewById(R.id.btChooseDate);
        // The button and a tap on the date field below both open the same picker.
        btChooseDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SplanFragment.this.onChooseDate();
            }
        });
        editDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SplanFragment.this.onChooseDate();
            }
        });

        // A weekday change only refilters when the course text is cached; otherwise it starts a
        // download for the same course.
        radioWeekday.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i)
            {
                loadICALforSelectedCourse();
            }
        });

        btForwardWeek = retView.findViewById(R.id.btForwardWeek);
        btRewindWeek = retView.findViewById(R.id.btRewindWeek);
        btForwardWeek.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try {

                    SimpleDateFormat df=new SimpleDateFormat("dd.MM.yyyy");

                    // Moves the typed date forward by exactly seven days in milliseconds and
                    // reloads. A text that doesn't parse leaves the field unchanged and shows a
                    // snackbar.
                    Date newDate = new Date(df.parse(editDate.getText().toString()).getTime() + (1000*60*60*24*7));
                    editDate.setText(df.format(newDate));

                    loadICALforSelectedCourse(); // todo wiederholungen entfernen und eine allge funktion wiederholend aufrufen
                } catch (ParseException e)
                {
                    Snackbar.make(view, "Datumsfehler", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        btRewindWeek.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try {

                    SimpleDateFormat df=new SimpleDateFormat("dd.MM.yyyy");

                    // Same as the forward button, but seven days back.
                    Date newDate = new Date(df.parse(editDate.getText().toString()).getTime() - (1000*60*60*24*7));
                    editDate.setText(df.format(newDate));

                    loadICALforSelectedCourse(); // todo wiederholungen entfernen und eine allge funktion wiederholend aufrufen
                } catch (ParseException e)
                {
                    Snackbar.make(view, "Datumsfehler", Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        // finally, setup List view
        listView = retView.findViewById(R.id.listView);

        return retView;
    }

    /**
     * Opens the picker at the typed date, or at today when the text doesn't parse. The chosen date
     * is written back in dd.MM.yyyy form before the reload.
     */
    private void onChooseDate()
    {
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        Date selectedDate;
        try
        {
            selectedDate = df.parse( editDate.getText().toString() );
        }
        catch (ParseException e)
        {
            selectedDate = new Date();
        }
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(selectedDate);
        DatePickerDialog dlg = new DatePickerDialog(this.getActivity(), new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2)
            {
                // The picker reports a zero-based month, hence i1+1. Day and month are padded to
                // two digits so the text matches dd.MM.yyyy.
                String dateEntry = String.format("%02d.%02d.%4d", i2, i1+1, i);
                editDate.setText( dateEntry );
                loadICALforSelectedCourse();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH) );
        dlg.show();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // When the spinner has no entries yet, the loop in selectStoredSemester finds nothing and
        // the selection is left alone.
        selectStoredSemester();
    }

    /**
     * Selects the stored pref_semester in the semester spinner: from onStart, and once the list has
     * loaded.
     */
    private void selectStoredSemester()
    {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Compared with each spinner item's text. A name not in the list leaves the current
        // selection unchanged; if several items matched, the last one would win.
        String selectedSemester = mPrefs.getString("pref_semester", "PPM 1");
        for( int index=0; index < semesterControl.getCount(); index++ )
        {
            if( semesterControl.getItemAtPosition(index).toString().equals( selectedSemester ))
            {
                semesterControl.setSelection( index );
            }
        }
    }

	/**
	 * The courseID field holds the course of the latest request, or -1 after a failed one, and
	 * tells onPostExecute whether the result may be cached.
	 */
	class AsyncLoadingCalendar extends AsyncTask<Integer, String, String>
    {
        // liest String aus OnlineTabelle und versorgt Listview mit Daten

        public int courseID = -1;

        public String getSplanURLforCourseID(int courseID)
        {
            int puid = StarPlanIntegrationService.getService().getPlanningUnitID();
            // Builds the iCal export URL from the planning unit ID and the given course ID, which
            // is sent as pgid.
            String url = "https://splan.campus.example/splan/ical?lan=de&puid=" + puid + "&type=pg&pgid=" + courseID;

            return url;
        }

		@Override
		protected void onPreExecute()
        {
			super.onPreExecute();
            // Shown only for downloads, since cached plans never reach this task.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.animate();
		}

		@Override
		protected String doInBackground(Integer...params)
        {
            StringBuffer response = new StringBuffer();
            // Each given course ID is fetched in turn and all texts are appended to one response;
            // the callers here pass a single ID.
            for( int courseID : params )
            {
                String urlString = getSplanURLforCourseID(courseID);
                this.courseID = courseID;
                try
                {
                    URL url = new URL( urlString );
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
					String line = "";
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        // readLine strips line ends, so a newline is added back to keep the iCal
                        // lines apart.
                        response.append( line + "\n" );
					}
                    urlConnection.disconnect();
                }
                catch ( Exception e)
                {
                    // Marks the load as failed so the text is not cached; lines already read stay
                    // in the response.
                    this.courseID = -1;
				}
            }
            return response.toString();
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
            // Nothing to show once the user has left the screen.
            if( !isAdded() ) return;

            // The result is shown even after a failure and cached only when the download got
            // through, so a failed course is fetched again on the next change.
            setupWithICALstring(result);
            if( courseID != -1 )
            {
                icalCache.put(courseID, result);
            }
            else
            {
                Toast.makeText(getContext(), "Benötigt Internetverbindung.", Toast.LENGTH_SHORT).show();
            }
            progressBar.clearAnimation();
            progressBar.setVisibility(View.INVISIBLE);
		}
    }

    class RetrieveCourseIDs extends AsyncTask<String, String, Integer>
    {
        /**
         * Planning unit ID read at the start of each run. A value of zero or less skips the whole
         * lookup and leaves both lists as they were.
         */
        int puid;

        @Override
        protected Integer doInBackground(String... arg0)
        {
            // todo Fehlerbehandlung! falls der Studiengang oder die Planungseinheit nicht auf der Webseite auftauchen

            puid = StarPlanIntegrationService.getService().getPlanningUnitID();
            if( puid > 0 )
            {
                try {
                    // Lookup chain: the campus location ID, then the org group ID of the stored
                    // course name in that location, then the semester-to-course-ID map and the
                    // semester names for that group.
                    int locationID = StarPlanIntegrationService.getService().getLocationID(StarPlanIntegrationService.CampusConsts.CampusSontheim);
                    Integer courseID = StarPlanIntegrationService.getService().getOrgGroups(locationID).get( SplanFragment.this.courseName);

                    courseIDs = StarPlanIntegrationService.getService().getCourseIDlist(puid, courseID);

                    String[] result = StarPlanIntegrationService.getService().getCoursesBySemester(puid, courseID);
                    // The first returned entry is dropped, so a result of three names becomes a
                    // spinner list of the last two. An empty result gives a negative array size,
                    // and the exception that follows is absorbed by the catch below.
                    String[] preppedResult = new String[result.length-1];
                    for( int i=0; i< result.length; i++)
                    {
                        if( i > 0 )
                        {
                            preppedResult[i-1] = result[i];
                        }
                    }
                    courseSemesterList = preppedResult;
                }
                catch (Exception e)
                {
                    // keine problemebhandlung erforderlich
                }
            }
            // The returned value carries no meaning; onPostExecute reads the shared fields
            // instead.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer str)
        {
            super.onPostExecute(str);
            // Nothing to show once the user has left the screen.
            if( !isAdded() ) return;

            // Runs on the main thread, where the fields written in the background are read. A null
            // or empty list means the lookup failed, and only a hint is shown.
            if( courseSemesterList != null && courseSemesterList.length > 0)
            {
                semesterControl.setAdapter(new ArrayAdapter(Objects.requireNonNull(getContext()), android.R.layout.simple_spinner_item, courseSemesterList));
                // onStart ran before the list was there, so the stored semester is chosen here.
                selectStoredSemester();
            }
            else
            {
                Toast.makeText(getContext(), "keine Internetverbindung.", Toast.LENGTH_SHORT).show();
            }

        }
    }
}
