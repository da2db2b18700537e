/*
 * Lets the user edit their profile (title, name, address, email, phone, a matriculation field and
 * a photo), all kept in the app's default SharedPreferences under "personal_" keys. onCreateView
 * fills the views from those keys, takes over the activity's floating action button to go back to
 * ProfileFragment, and registers this fragment as the listener for the fields, the spinner and the
 * scroll view. Values are written as the user works: focus changes save the four text fields,
 * editor actions save name or matriculation, and spinner selections save the title index. Tapping
 * the photo opens a picker whose result onActivityResult hands to setPickedImage, which scales,
 * stores and shows the image.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.vellevio.hhn.ppm.ppmapp.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ProfileFragmentEdit.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ProfileFragmentEdit#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProfileFragmentEdit extends Fragment implements TextView.OnEditorActionListener, View.OnFocusChangeListener, AdapterView.OnItemSelectedListener, View.OnTouchListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Request code given to startActivityForResult and matched in onActivityResult to recognise
     * the picker's reply.
     */
    private static final int RESULT_PICK_IMAGE = 2;

    /**
     * Copied from the arguments bundle in onCreate when newInstance was used.
     */
    private String mParam1;
    private String mParam2;
    /**
     * Assigned in onCreateView; the listener callbacks read and compare against these, so they
     * rely on the view having been created first.
     */
    Spinner spinnerTitle;
    TextView matriculation;
    TextView name;
    TextView address;
    TextView email;
    TextView phone;
    ImageView imageView;


    /**
     * Host activity, set in onAttach and cleared in onDetach; onButtonPressed checks it for null.
     */
    private OnFragmentInteractionListener mListener;

    public ProfileFragmentEdit() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ProfileFragmentEdit.
     */
    public static ProfileFragmentEdit newInstance(String param1, String param2) {
        // Passing the values through the arguments bundle rather than fields lets the framework
        // hand them back when it recreates the fragment with the empty constructor.
        ProfileFragmentEdit fragment = new ProfileFragmentEdit();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the fragment was built with the plain constructor instead of newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Same preferences file that every handler below reads and writes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());

        // The button belongs to the activity, not this layout, so replacing its listener here
        // changes it for the whole screen; the click itself writes nothing, because the values are
        // already saved by the listener callbacks.
        FloatingActionButton fab_view = requireActivity().findViewById(R.id.fab);
        fab_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new ProfileFragment();
                FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.content_main, fragment).commit();
                // Uses the activity's currently focused view, so it still finds the keyboard's
                // window after the replace is committed.
                hideSoftKeyboard(requireActivity());
            }
        });
        fab_view.setImageResource(R.drawable.ic_done_white_24dp);
        fab_view.show();

        // An unset account type counts as "S"; only then is the matriculation field shown and
        // wired up.
        String typeString = prefs.getString("pref_accounttype", "S");

        View rootView = inflater.inflate(R.layout.fragment_profile_edit, container, false);

        imageView = rootView.findViewById(R.id.imgPersonal);

// Get a reference to the Spinner
        spinnerTitle = rootView.findViewById(R.id.spinnerTitle);

// Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireActivity(),
                R.array.title_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTitle.setAdapter(adapter);

        name = rootView.findViewById(R.id.edName);
        address = rootView.findViewById(R.id.edAddress);
        email = rootView.findViewById(R.id.edEmail);
        phone = rootView.findViewById(R.id.edPhone);

        // Null when no photo has been picked yet; checked before loading below.
        String uriString = prefs.getString("personal_foto", null);

        if (typeString.equalsIgnoreCase("S")) {
            matriculation = rootView.findViewById(R.id.edMatrikel);
            matriculation.setText(prefs.getString("personal_matriculation", ""));
            matriculation.setOnEditorActionListener(this);
        } else {
            // INVISIBLE keeps the space in the layout; matriculation is still assigned so it is
            // non-null when onEditorAction compares against it.
            rootView.findViewById(R.id.tvMatrikel).setVisibility(View.INVISIBLE);
            matriculation = rootView.findViewById(R.id.edMatrikel);
            matriculation.setVisibility(View.INVISIBLE);
        }


        // Any exception from restoring the stored index is ignored so the view is still built and
        // the spinner keeps its default.
        try {
            spinnerTitle.setSelection(prefs.getInt("personal_title", 0));
        } catch (Exception e) {
            //nothing
        }
        name.setText(prefs.getString("personal_name", ""));
        address.setText(prefs.getString("personal_address", ""));
        email.setText(prefs.getString("personal_email", ""));
        phone.setText(prefs.getString("personal_phone", ""));

        // The listeners are attached after the stored values are filled in; onItemSelected writes
        // personal_title with the current position whenever the spinner reports a selection.
        spinnerTitle.setOnItemSelectedListener(this);
        name.setOnEditorActionListener(this);
        name.setOnFocusChangeListener(this);

        // Focus changes on any of the four fields save all four at once in onFocusChange.
        address.setOnFocusChangeListener(this);
        email.setOnFocusChangeListener(this);
        phone.setOnFocusChangeListener(this);

        // The stored value is parsed as a Uri and handed to the ImageView to load.
        if (uriString != null) {
            final Uri imageUri = Uri.parse(uriString);

            imageView.setImageURI(imageUri);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below KITKAT ACTION_GET_CONTENT is used; from KITKAT ACTION_OPEN_DOCUMENT with
                // CATEGORY_OPENABLE, whose URI grant onActivityResult then makes persistent. Both
                // share RESULT_PICK_IMAGE.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), RESULT_PICK_IMAGE);
                } else {
                    Intent intent = new Intent();

                    intent.setType("image/*");

                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);

                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), RESULT_PICK_IMAGE);
                }
            }
        });

        // Touches on the scroll area go to onTouch, which closes the keyboard.
        rootView.findViewById(R.id.scrollView).setOnTouchListener(this);


        return rootView;
    }

    /**
     * Forwards a URI to the host activity; does nothing while detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity without the interface fails right away rather than at the first
        // callback.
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



    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the touch is not consumed and the scroll view still scrolls.
        if (!(v instanceof EditText)) {
            hideSoftKeyboard(requireActivity());
        }
        return false;
    }

    /**
     * Both scale factors are newSize/width, so the width becomes newSize and the height keeps the
     * ratio: 1200x900 with 300 gives 0.25 and 300x225; a 150-wide image is doubled.
     */
    private Bitmap getResizedBitmapWithAspectRatio(Bitmap bm, int newSize) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newSize) / width;
        float scaleHeight = scaleWidth;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        return  resizedBitmap;
    }

    /**
     * Writes the bitmap as PNG; the quality value is ignored by the lossless format. Errors are
     * only printed, and the stream is closed in finally even when compress fails.
     */
    private void saveImage(Bitmap image, String fullFilePathAndName) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fullFilePathAndName);
            image.compress(Bitmap.CompressFormat.PNG, 100, fos);

            // everything has been written to disk
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * If reading the bitmap throws IOException, nothing is saved, stored or shown.
     */
    public void setPickedImage(Uri uri){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());

        try {
            Bitmap b = MediaStore.Images.Media.getBitmap(requireActivity().getContentResolver(), uri);
            b = getResizedBitmapWithAspectRatio(b, 300);


            // Fixed file name in the app's data directory, so each new pick overwrites the
            // previous photo.
            String localPath = requireActivity().getApplicationInfo().dataDir + "/profile.png";

            saveImage(b, localPath);

            // Stores the local copy's path, not the picked URI, so the photo no longer depends on
            // the source.
            prefs.edit().putString("personal_foto", localPath).apply();

            imageView.setImageBitmap(b);
        } catch (IOException e) {
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes go to the superclass.
        if (requestCode == RESULT_PICK_IMAGE && resultCode == Activity.RESULT_OK) {

            Uri uri = data.getData();

            setPickedImage(uri);
            // With ACTION_OPEN_DOCUMENT the read/write grants the intent carried are masked out of
            // its flags and taken as persistable, so access to the URI outlasts this session.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final int takeFlags = data.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                         | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                requireActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        // Read again on each call so matriculation is saved only for "S" accounts, matching when
        // the field is shown.
        String typeString = prefs.getString("pref_accounttype", "S");

        // Only the view that raised the action is saved.
        if(textView==name){
            editor.putString("personal_name", name.getText().toString()).apply();
        }
        if(textView==address){
            editor.putString("personal_address", address.getText().toString()).apply();
        }
        if(typeString.equalsIgnoreCase("S")) {
            if (textView == matriculation) {
                editor.putString("personal_matriculation", matriculation.getText().toString()).apply();
            }
        }



        // Returning false lets the default editor action still run.
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Writes the four text fields in one apply, whichever view changed focus and whether it
        // gained or lost it; title and matriculation are saved elsewhere.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("personal_name", name.getText().toString());
        editor.putString("personal_address", address.getText().toString());

        editor.putString("personal_email", email.getText().toString());
        editor.putString("personal_phone", phone.getText().toString());
        editor.apply();

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Stores the position, which onCreateView passes back to setSelection, so it depends on
        // the order of R.array.title_options.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("personal_title", spinnerTitle.getSelectedItemPosition()).apply();

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }


    /**
     * Static so it can be called with any activity; does nothing when no view has focus, since
     * there is then no window token.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    currentFocus.getWindowToken(), 0);
        }
    }


}
