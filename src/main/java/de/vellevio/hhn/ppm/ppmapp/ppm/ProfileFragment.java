/*
 * Shows the stored personal profile (photo, title, name, address, email, phone and, for student
 * accounts, matriculation number) from default SharedPreferences. The text fields stay editable:
 * changes are written back when an edited field gains or loses focus, or when the editor action
 * fires on the name, address or matriculation field. The name field shows the title before the
 * name, so nameWithoutTitle strips that prefix before it saves. The activity's floating button is
 * set to replace this screen with ProfileFragmentEdit. A picked image arrives through
 * onActivityResult, where its URI is stored and read permission is kept across restarts.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.vellevio.hhn.ppm.ppmapp.R;

import java.util.Set;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ProfileFragment#newInstance} factory method to
 * create an instance of this fragment.
 * Shows the current profile state
 */
public class ProfileFragment extends Fragment implements
        TextView.OnEditorActionListener,
        View.OnFocusChangeListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Request code that onActivityResult must match before it treats the result as a picked photo.
     */
    private static final int RESULT_PICK_IMAGE = 2;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    ImageView imageView, imageLibrary;
    TextView name, address, email, phone, matriculation, library, spinnerTitle;
    // The title, with its space, that the name field shows before the stored name.
    private String title = "";

    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ProfileFragment.
     */
    public static ProfileFragment newInstance(String param1, String param2) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());

        FloatingActionButton fab = requireActivity().findViewById(R.id.fab);

        // The listener is set on the activity's shared button each time the view is built, and it
        // replaces whatever sits in content_main with the edit screen.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ProfileFragmentEdit editFragment = new ProfileFragmentEdit();
                FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.content_main, editFragment);
                fragmentTransaction.commit();
            }
        });

        fab.setImageResource(R.drawable.ic_edit_white_24dp);
        fab.show();

        // "S" is the default, so a missing setting is treated as a student account; the
        // comparisons ignore case.
        String accountType = sharedPreferences.getString("pref_accounttype", "S");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        imageView = view.findViewById(R.id.imgPersonal);
        spinnerTitle = view.findViewById(R.id.spinnerTitle);
        imageLibrary = view.findViewById(R.id.imgLibrary);
        name = view.findViewById(R.id.edName);
        address = view.findViewById(R.id.edAddress);
        email = view.findViewById(R.id.edEmail);
        phone = view.findViewById(R.id.edPhone);
        String fotoUri = sharedPreferences.getString("personal_foto", null);
        // Only student accounts show the matriculation field and get the editor listener; for
        // other accounts the label and the field are hidden, but matriculation still refers to the
        // view.
        if(accountType.equalsIgnoreCase("S")) {
            matriculation = view.findViewById(R.id.edMatrikel);
            matriculation.setText(sharedPreferences.getString("personal_matriculation", ""));
            matriculation.setOnEditorActionListener(this);
        } else {
            TextView matriculationDescription = view.findViewById(R.id.tvMatrikel);
            matriculationDescription.setVisibility(View.INVISIBLE);
            matriculation = view.findViewById(R.id.edMatrikel);
            matriculation.setVisibility(View.INVISIBLE);
        }

        try {
            // The label text is taken by index from the stored string set, using the set's
            // iteration order. The default index is 4 for "P" accounts and 0 otherwise. A missing
            // set leaves the label unchanged, and an index outside the set's size is dropped by
            // the catch.
            Set<String> values = sharedPreferences.getStringSet("title_options", null);
            if (values != null) {
                if(accountType.equalsIgnoreCase("P")) {
                    spinnerTitle.setText((String) values.toArray()[sharedPreferences.getInt("personal_title", 4)]);
                } else {
                    spinnerTitle.setText((String) values.toArray()[sharedPreferences.getInt("personal_title", 0)]);
                }
            }
        } catch (Exception exception) {
            // Do nothing
        }

        ArrayAdapter adapter = ArrayAdapter.createFromResource(requireActivity(),
                R.array.title_options, android.R.layout.simple_spinner_item);
        // This title comes from the resource array at personal_title (default 0), which is
        // separate from the label above. The trailing space is added only when the title is
        // non-empty.
        title = adapter.getItem(sharedPreferences.getInt("personal_title", 0)).toString();
        if (title.isEmpty() == false) title += " ";
        // With title "Dr." and stored name "Meier", the field shows "Dr. Meier"; with an empty
        // title it shows "Meier".
        name.setText(title + sharedPreferences.getString("personal_name", ""));
        address.setText(sharedPreferences.getString("personal_address", ""));
        email.setText(sharedPreferences.getString("personal_email", ""));
        phone.setText(sharedPreferences.getString("personal_phone", ""));
        name.setOnEditorActionListener(this);
        name.setOnFocusChangeListener(this);
        address.setOnFocusChangeListener(this);
        email.setOnFocusChangeListener(this);
        phone.setOnFocusChangeListener(this);
        // The stored URI stays readable on later launches only because onActivityResult took
        // persistable permission for it.
        if(fotoUri != null) {
            Uri uri = Uri.parse(fotoUri);
            imageView.setImageURI(uri);
        }
        View addFriends = view.findViewById(R.id.btAddFriends);
        addFriends.setVisibility(View.INVISIBLE);
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ProfileFragment.OnFragmentInteractionListener) {
            mListener = (ProfileFragment.OnFragmentInteractionListener) context;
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
     * Saves the URI as a string under personal_foto with an asynchronous apply, then shows it at
     * once.
     */
    public void setPickedImage(Uri uri) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("personal_foto", uri.toString()).apply();
        imageView.setImageURI(uri);
    }

    /**
     * this interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other code, or a cancelled pick, goes to the superclass.
        if (requestCode == RESULT_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            Uri uri = intent.getData();
            setPickedImage(uri);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Only the read and write grant bits that the picker actually sent are kept;
                // asking to persist a grant that was not given would fail.
                final int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                ContentResolver resolver = requireActivity().getContentResolver();
                resolver.takePersistableUriPermission(uri, takeFlags);
            }
        } else super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        String accountType = sharedPreferences.getString("pref_accounttype", "S");

        if (textView == name) {
            editor.putString("personal_name", nameWithoutTitle()).apply();
        }
        if (textView == address) {
            editor.putString("personal_address", address.getText().toString()).apply();
        }
        if(accountType.equalsIgnoreCase("S") && textView == matriculation) {
            editor.putString("personal_matriculation", matriculation.getText().toString()).apply();
        }

        return false;
    }


    @Override
    public void onFocusChange(View view, boolean b) {
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("personal_name", nameWithoutTitle());
        editor.putString("personal_address", address.getText().toString());
        editor.putString("personal_email", email.getText().toString());
        editor.putString("personal_phone", phone.getText().toString());
        editor.apply();
    }

    /**
     * The name field's text without the title shown before it, as personal_name holds it.
     */
    private String nameWithoutTitle() {
        String shown = name.getText().toString();
        // "Dr. Meier" with title "Dr. " returns "Meier". If the user has erased the prefix, the
        // whole text is returned unchanged, so whatever is typed becomes the stored name.
        return shown.startsWith(title) ? shown.substring(title.length()) : shown;
    }

    /**
     * Spinner selection does nothing here; the title shown is read only from personal_title when
     * the view is built.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
