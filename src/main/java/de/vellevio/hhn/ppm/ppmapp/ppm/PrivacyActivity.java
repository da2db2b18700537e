/*
 * A fragment that shows the privacy layout and hides the host activity's floating action button
 * while it is created.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.vellevio.hhn.ppm.ppmapp.R;

public class PrivacyActivity extends Fragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The button belongs to the activity's layout, not to this fragment. It is looked up in
        // onCreate, where the fragment is already attached, and the null check covers layouts
        // without it.
        FloatingActionButton fab = requireActivity().findViewById(R.id.fab);
        if (fab != null) fab.hide();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_privacy, container, false);
    }
}
