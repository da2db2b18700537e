/*
 * Shows the about screen inside a fragment. Creating the view inflates the about layout and hides
 * the host activity's floating action button. On start it wires a button that opens the license
 * screen and fills a text view with the version name, version code and targeted SDK level. All
 * view lookups search the host activity's view tree rather than the fragment's own view, so they
 * depend on this layout being attached by the time onStart runs.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.vellevio.hhn.ppm.ppmapp.R;
import de.vellevio.hhn.ppm.ppmapp.ppm.license.LicenseActivity;

public class AboutActivity extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.about, container, false);
        // The button belongs to the host activity, not this layout, and the null check lets the
        // fragment run in hosts that lack it.
        FloatingActionButton myFab = requireActivity().findViewById(R.id.fab);
        if (myFab != null) {
            myFab.hide();
        }
        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();

        // These lookups run in onStart rather than onCreateView because the activity's view tree
        // holds the inflated layout only after it has been attached.
        Button openLicense = requireActivity().findViewById(R.id.btOpenLicense);
        openLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent di = new Intent(requireActivity(), LicenseActivity.class);
                requireActivity().startActivity(di);
            }
        });
        TextView txt = requireActivity().findViewById(R.id.tvVersion);
        // This default stays if the version name lookup throws anything, and the later lines are
        // still appended after it.
        String versionTxt = "Compiled Version Number not extractable\n";
        try {
            versionTxt = "PPM Version " + requireActivity().getApplication().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName + "\n";
        } catch (Exception e) {
            // Ignore exception here and write successfully gathered data.
        }

        try {
            // Unlike the name lookup above, a failure here appends a fallback line, so the text
            // always has a version code line.
            versionTxt += "Version Code " + Integer.toString(requireActivity().getApplication().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionCode) + "\n";
        } catch (PackageManager.NameNotFoundException e) {
            versionTxt += "Internal Version Code not extractable\n";
        }
        versionTxt += "\nAndroid Targeted Version: " + Integer.toString(requireActivity().getApplicationInfo().targetSdkVersion) + "\n";
        txt.setText(versionTxt);
    }
}
