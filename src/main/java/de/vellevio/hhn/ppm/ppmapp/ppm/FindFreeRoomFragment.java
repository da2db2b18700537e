/*
 * Lists the rooms of one of four campuses that are free at a chosen date and time, and drafts a
 * booking mail for a room the user taps. A search locks the inputs and starts AsyncCheckForRooms,
 * which walks the selected campus's room names and ids in pairs. For each room it takes the
 * iCalendar text from roomCache or downloads it, then hands it to foundRoom. foundRoom adds the
 * room to roomInfoList only when no event covers the searched minute. onFinishedRetrieving turns
 * roomInfoList into list rows and unlocks the inputs, and a row tap reads roomInfoList at the same
 * position to build the mail.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

public class FindFreeRoomFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not
     * attached.
     */
    private OnFragmentInteractionListener mListener;
    RadioGroup radioCampus;
    /**
     * The four campus buttons, kept so they can be disabled and enabled together. Their order
     * matches the indexes from getCampusIndex and the rows of rooms and roomids.
     */
    RadioButton radioButton[];
    TextView tvDate;
    TextView tvTime;
    ListView lvFreeRooms;
    Button btChooseDate;
    Button btChooseTime;
    ProgressBar progressBar;

    /**
     * Keyed by room name, as two rooms may share an id. Holds the fetched calendar text, so a
     * repeated search only re-evaluates that text against the new date and time, with no new
     * download.
     */
    HashMap<String, RoomInfo> roomCache = new HashMap<>();

    public FindFreeRoomFragment() {
        // Required empty public constructor
    }

    /**
     * Both parameters are ignored, so this gives the same fragment as the empty constructor.
     */
    public static FindFreeRoomFragment newInstance(String param1, String param2) {
        FindFreeRoomFragment fragment = new FindFreeRoomFragment();

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are checked, but nothing is read from them.
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_find_free_room, container, false);

        radioCampus = v.findViewById(R.id.radioCampus);
        radioButton = new RadioButton[4];
        radioButton[0] = v.findViewById(R.id.rbEuropaplatz);
        radioButton[1] = v.findViewById(R.id.rbSontheim);
        radioButton[2] = v.findViewById(R.id.rbKuenzelsau);
        radioButton[3] = v.findViewById(R.id.rbSchwHall);

        // Switching campus empties roomInfoList and rebuilds the list, so results for the previous
        // campus disappear at once. Because onFinishedRetrieving also runs here, the inputs are
        // re-enabled and the progress bar is hidden.
        radioCampus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                roomInfoList.removeAllElements();
                onFinishedRetrieving();
            }
        });

        // Both fields start at the current moment, in the same patterns that foundRoom parses
        // ("dd.MM.yyyy" plus "HH:mm"). A search works without opening a picker.
        Date d = new Date();
        SimpleDateFormat dateDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("HH:mm");
        tvDate = v.findViewById(R.id.edDate);
        tvDate.setText(dateDateFormat.format(d));
        tvTime = v.findViewById(R.id.edTime);
        tvTime.setText(dateTimeFormat.format(d));


        progressBar = v.findViewById(R.id.progressRoomSearch);


        Button btSearch = v.findViewById(R.id.btSearch);

        btSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAllRooms();
            }
        });

        lvFreeRooms = v.findViewById(R.id.lvFreeRooms);
        btChooseDate = v.findViewById(R.id.btChooseDate);
        btChooseTime = v.findViewById(R.id.btChooseTime);

        btChooseDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDateChooser();
            }
        });

        btChooseTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTimeChooser();
            }
        });

        // Tapping the text fields opens the same pickers as the two choose buttons.
        tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDateChooser();
            }
        });

        tvTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTimeChooser();
            }
        });

        lvFreeRooms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                adb.setTitle(getResources().getString(R.string.app_name));
                String text = "";
                // The regex matches a literal backslash followed by n. Each escaped "\n" in the
                // resource text becomes a real line break, and every piece, the last one included,
                // ends with a newline.
                for (String s : getResources().getString(R.string.ask_book_room).split("\\\\n")) {
                    text += s + "\n";
                }
                adb.setMessage(text);
                adb.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // position is the row index in the adapter. It equals the index in
                        // roomInfoList because onFinishedRetrieving builds the rows from that
                        // vector in order.
                        onClickBookRoom(position);
                        dialog.dismiss();
                    }
                });

                adb.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog ad = adb.create();
                ad.show();


            }
        });

        return v;
    }

    /**
     * Builds a mail request to the planning contact for the tapped room. It uses the current text
     * of the date and time fields as the requested start, and leaves the end time as "..:.." for
     * the user to fill in.
     */
    private void onClickBookRoom(int position) {
        RoomInfo r = roomInfoList.elementAt(position);

        // When a preference is unset, the address and the sender name fall back to the defaults
        // given here.
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String emailAddress = sharedPrefs.getString("pref_contact_planung", "planning@campus.example");
        String myname = sharedPrefs.getString("personal_name", "...");

        Intent intent = new Intent(Intent.ACTION_SEND, Uri.fromParts("mailto", emailAddress, null));

        // setType replaces the mailto data URI set in the constructor, so the recipient reaches
        // the mail app only through EXTRA_EMAIL.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Raumbuchungsanfrage");
        intent.putExtra(Intent.EXTRA_TEXT, "Sehr geehrtes Planungsteam,\n\n" +
                "gerne möchte ich den Raum " + r.roomName + " am " + tvDate.getText() +
                " von " + tvTime.getText() + " bis ..:.. reservieren." +
                "\n\nMit freundlichen Grüßen\n" + myname);
        try {
            // Offers a chooser of apps that can send the mail. If the device has no such app, the
            // catch shows a toast instead of crashing.
            startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getContext(), getResources().getString(R.string.err_no_email_client), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a date picker preset to the date in tvDate. If that text does not parse as dd.MM.yyyy,
     * the picker starts at today.
     */
    private void onClickDateChooser() {
        SimpleDateFormat dateDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        Date d;
        try {
            d = dateDateFormat.parse(tvDate.getText().toString());
        } catch (ParseException e) {
            d = new Date();
        }


        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(d);

        new android.app.DatePickerDialog(this.getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker's month is zero-based, hence the +1. For example, day 5 with month
                // index 2 is written as "05.03." followed by the year, which is the form foundRoom
                // parses.
                String strDate = String.format("%02d.%02d.%4d", dayOfMonth, (monthOfYear + 1), year);
                tvDate.setText(strDate);
            }

        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Opens a 24-hour time picker preset to the time in tvTime. If that text does not parse as
     * HH:mm, it starts at the current time.
     */
    private void onClickTimeChooser() {
        SimpleDateFormat dateDateFormat = new SimpleDateFormat("HH:mm");
        Date d;
        try {
            d = dateDateFormat.parse(tvTime.getText().toString());
        } catch (ParseException e) {
            d = new Date();
        }
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(d);

        new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                // Pads both parts to two digits, so hour 9 and minute 5 become "09:05", matching
                // the HH:mm pattern used in foundRoom.
                String strTime = String.format("%02d:%02d", hourOfDay, minute);
                tvTime.setText(strTime);
            }

        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
    }

    /**
     * Maps the checked button to a row index into rooms and roomids. Europaplatz and the case of
     * no checked button both give 0.
     */
    private int getCampusIndex() {
        int index = 0;

        index = (radioCampus.getCheckedRadioButtonId() == R.id.rbSontheim) ? 1 : index;
        index = (radioCampus.getCheckedRadioButtonId() == R.id.rbKuenzelsau) ? 2 : index;
        index = (radioCampus.getCheckedRadioButtonId() == R.id.rbSchwHall) ? 3 : index;

        return index;
    }

    /**
     * Locks the date, time and campus inputs so they cannot change while the background task reads
     * them. onFinishedRetrieving unlocks them again.
     */
    private void checkAllRooms() {
        tvDate.setEnabled(false);
        tvTime.setEnabled(false);
        btChooseDate.setEnabled(false);
        btChooseTime.setEnabled(false);
        radioCampus.setEnabled(false);
        for (RadioButton b : radioButton) {
            b.setEnabled(false);
        }

        new AsyncCheckForRooms().execute();
    }

    class AsyncCheckForRooms extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress bar until onFinishedRetrieving hides it again.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.animate();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Clears results left from the previous search before new ones are added.
            roomInfoList.removeAllElements();
            int[] roomids = FindFreeRoomFragment.this.roomids[getCampusIndex()];
            String[] rooms = FindFreeRoomFragment.this.rooms[getCampusIndex()];
            // Rooms are checked one after another, and each uncached room makes its own network
            // request. Names and ids pair up by index, and entries beyond the shorter row are
            // skipped.
            for (int i = 0; i < Math.min(roomids.length, rooms.length); i++) {
                int currentroom = roomids[i];
                String roomName = rooms[i];
                retrieveRoomInfo(currentroom, roomName);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread. It rebuilds the list from roomInfoList and unlocks the
            // inputs, unless the user has left the screen meanwhile.
            if (isAdded()) onFinishedRetrieving();
        }
    }

    /**
     * Rebuilds the list adapter from roomInfoList. Each row shows the room name as the first line
     * and freeUntilText as the second. The method then hides the progress bar and re-enables every
     * input.
     */
    private void onFinishedRetrieving() {
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();

        for (RoomInfo r : roomInfoList) {
            Map<String, String> datum = new HashMap<>(2);
            datum.put("room", r.roomName);
            datum.put("freeinfo", r.freeUntilText);
            data.add(datum);
        }

        SimpleAdapter adapter = new SimpleAdapter(getActivity(), data,
                android.R.layout.simple_list_item_2,
                new String[]{"room", "freeinfo"},
                new int[]{android.R.id.text1,
                        android.R.id.text2});
        lvFreeRooms.setAdapter(adapter);


        progressBar.clearAnimation();
        progressBar.setVisibility(View.INVISIBLE);

        btChooseDate.setEnabled(true);
        btChooseTime.setEnabled(true);
        tvDate.setEnabled(true);
        tvTime.setEnabled(true);
        radioCampus.setEnabled(true);
        for (RadioButton b : radioButton) {
            b.setEnabled(true);
        }
    }

    /**
     * Holds only the rooms that foundRoom found free, in the order the search checked them. The
     * list rows and the booking position both index into it.
     */
    private Vector<RoomInfo> roomInfoList = new Vector<>();

    /**
     * Decides whether a room is free at the searched date and time by scanning every event in its
     * iCalendar text. A free room gets a freeUntilText and is appended to roomInfoList, and a busy
     * one is left out. Any parse or load failure is printed and also leaves the room out.
     */
    private void foundRoom(RoomInfo roomInfo) {
        SimpleDateFormat dateDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        try {
            Vector<iCalCalendar> cals = iCal.load(roomInfo.iCalString);
            boolean free = true;

            Date date1 = dateDateFormat.parse(tvDate.getText() + " " + tvTime.getText());
            // The searched window is [date1, date1 + 1 minute). For example, a search at 10:00
            // tests 10:00 to 10:01.
            Date date2 = new Date(date1.getTime() + 1 * 60 * 1000); // add one minute

            Date nextEventdate = null;

            for (iCalCalendar cal : cals) {
                Vector<iCalElement> elems = cal.getSubComponents();
                for (iCalElement elem : elems) {
                    if (elem instanceof iCalEvent) {
                        iCalEvent evt = (iCalEvent) elem;
                        // An event overlaps the window when it starts before the window ends and
                        // ends after it starts. With a 10:00 search, an event from 10:00 to 11:30
                        // makes the room busy. An event from 08:00 to 10:00 does not, because its
                        // end is not after 10:00.
                        if (evt.dtstart.before(date2) && evt.dtend.after(date1)) {
                            free = false;
                        } else if (evt.dtstart.after(date1)) {
                            if (nextEventdate == null) {
                                nextEventdate = evt.dtstart;
                            } else if (evt.dtstart.before(nextEventdate)) {
                                nextEventdate = evt.dtstart;
                            }
                        }
                    }
                }

            }


            if (free) {


                // With no later event the room is shown as plain "frei". Otherwise it shows "frei
                // bis" and the next start in dd.MM.yyyy HH:mm.
                if (nextEventdate == null) {
                    roomInfo.freeUntilText = "frei";
                } else {
                    roomInfo.freeUntilText = "frei bis " + dateDateFormat.format(nextEventdate);
                }

                roomInfoList.add(roomInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets a room's calendar text from roomCache, keyed by name, or downloads it using the numeric
     * id. It then hands the result to foundRoom.
     */
    private void retrieveRoomInfo(int roomid, String roomName) {

        if (roomCache.containsKey(roomName)) {
            // A cache hit re-evaluates the stored text against the current date and time fields
            // and skips the network.
            foundRoom(roomCache.get(roomName));
            return;
        }
        // The request names the planning unit from the integration service and this room's numeric
        // id.
        final String targetURL = "https://splan.campus.example/splan/ical?lan=de&puid=" +
                StarPlanIntegrationService.getService().getPlanningUnitID()
                + "&type=room&roomid=" + roomid;

        // A failed download leaves the room out and uncached, so the next search fetches it again.
        StringBuffer response = new StringBuffer();
        try {
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(targetURL).openConnection();
            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String inputLine;
            while ((inputLine = reader.readLine()) != null)
                response.append(inputLine + "\n");
            urlConnection.disconnect();

        } catch (Exception e) {
            return;
        }


        RoomInfo roomInfo = new RoomInfo();
        roomInfo.roomID = roomid;
        roomInfo.roomName = roomName;
        roomInfo.iCalString = response.toString();

        foundRoom(roomInfo);
        // The room is cached whether or not it turned out free, so later searches reuse its text.
        roomCache.put(roomName, roomInfo);
    }

    /**
     * Room names per campus, one row per campus index from getCampusIndex. Each name pairs with
     * the id at the same position in roomids.
     */
    private String[][] rooms = {
            {"N010", "N021", "N022", "N032", "N042",
                    "N110", "N111", "N121", "N122", "N130", "N131", "N132", "N142",
                    "N210", "N211", "N212", "N221", "N222", "N230", "N231", "N232"},

            {"A106", "A107", "A206", "A207", "A208",
                    "A210", "A211", "A212", "A306", "A307", "A308", "A309", "A310b", "A311", "A312", "A406",
                    "A407", "A408", "A409", "A410", "A411", "A412",
                    "A506", "A507", "A508", "A509", "A510a", "A511", "A807", "A808", "C110",
                    "D002", "D004", "D009", "D017", "D024", "D025", "D033", "D034", "D035", "D036",
                    "D037", "D039", "D107", "D108", "D115", "E102", "E105", "E110", "E116", "E118",
                    "E201", "E203", "E204", "E205", "E207",
                    "F016", "F017", "F024", "F025", "F027", "F029"},

            {"A115 (K)", "A204 (K)", "A303 (K)", "A304 (K)"},
            {"A201 (S)", "A202 (S)", "A203 (S)", "A204 (S)", "A209 (S)", "O Aula (S)", "B111 (S)",
                    "B206 (S)"}
    };

    /**
     * Numeric room ids for the download URL, in the same row and position order as the names in
     * rooms.
     */
    private int roomids[][] = {
            {2083, 2086, 2087, 2090, 2091, 2098, 2099, 2104, 2112, 2075, 2113, 2114, 2118, 2120, 2121, 2122, 2135, 2135, 2147, 2146, 2145},
            {1202, 1199, 1225, 1200, 31, 33, 34, 35, 1234, 49, 50, 51, 1593, 53, 54, 1245, 67, 68, 69, 70, 71, 72, 1253, 1254, 1255, 1256, 1258, 1201,
                    128, 129, 288, 322, 324, 328, 332, 339, 1314, 1315, 1316, 349, 350, 1317, 352, 361, 362, 369, 472, 1320, 1322, 482, 484, 505, 507,
                    508, 509, 1323, 583, 584, 590, 591, 1191, 1194},
            {159, 793, 803, 804},
            {1416, 1487, 1422, 1421, 1430, 2431, 1802, 1868},
    };

    /**
     * Passes the uri to the host activity, but only while it is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, otherwise attaching
        // fails with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
