package de.dradetix.textbrowser2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the default shared preferences, such as text_size, that MainActivity reads on start.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
