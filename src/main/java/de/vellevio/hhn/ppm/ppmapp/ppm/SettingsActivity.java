package de.vellevio.hhn.ppm.ppmapp.ppm;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import de.vellevio.hhn.ppm.ppmapp.R;

/**
 * Sets the pref_ values that the screens read. The course choices come from CourseDescription's
 * course list, the semester choices from the stored course's name and semester count.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        ListPreference course = (ListPreference) findPreference("pref_course");
        course.setEntries(CourseDescription.coursesAvailableList);
        course.setEntryValues(CourseDescription.coursesAvailableList);

        CourseDescription description = new CourseDescription(
                PreferenceManager.getDefaultSharedPreferences(this).getString("pref_course", "PPM"));
        String[] semesters = new String[description.getSemesterCount()];
        for (int i = 0; i < semesters.length; i++) {
            semesters[i] = description.getCourse() + " " + (i + 1);
        }
        ListPreference semester = (ListPreference) findPreference("pref_semester");
        semester.setEntries(semesters);
        semester.setEntryValues(semesters);
    }
}
