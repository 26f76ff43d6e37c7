/*
 * Builds the preference screen from XML and seeds the language list with the stored language. When
 * the user picks a language, the choice is saved through MyPreferences and a notice about
 * restarting is shown.
 */
package com.ralnevo.bgsmssender;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Settings screen from R.xml.preferences. The language choice is stored with
 * MyPreferences.setCurrentLanguage and applies from the next MyActivity onCreate.
 */
public class Settings extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		ListPreference language = (ListPreference) findPreference(MyPreferences.G_CURRENT_LANGUAGE);
		language.setValue(MyPreferences.getCurrentLanguage(this));
		language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				MyPreferences.setCurrentLanguage(Settings.this, (String) newValue);
				new AlertDialog.Builder(Settings.this)
					.setMessage(getString(R.string.alert_language_restart_body))
					.setPositiveButton(getString(R.string.ok), null)
					.show();
				// Returning true also lets the ListPreference accept and keep the new value.
				return true;
			}
		});
	}
}
