/*
 * Builds three LicenseEntry rows in code and shows them through LicenseListAdapter, with no layout
 * resource.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm.license;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Lists the third-party parts that the app uses, one row each with its licence.
 */
public class LicenseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<LicenseEntry> entries = new ArrayList<LicenseEntry>();
        entries.add(new LicenseEntry("AndroidX AppCompat, Fragment, Core", "The Android Open Source Project, Apache License 2.0"));
        entries.add(new LicenseEntry("Material Components for Android", "Google LLC, Apache License 2.0"));
        entries.add(new LicenseEntry("jsoup", "Jonathan Hedley, MIT License"));

        // The ListView created here is the whole content view, so it is the only child of
        // android.R.id.content. InfoScreensTest looks for it there.
        ListView listView = new ListView(this);
        listView.setAdapter(new LicenseListAdapter(this, entries));
        setContentView(listView);
    }
}
