/*
 * Base activity that, after normal creation, sets the default locale and the resource
 * configuration to the language stored in MyPreferences, so layouts inflated by subclasses
 * afterwards use it.
 */
package com.ralnevo.bgsmssender;

import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Locale;

public class MyActivity extends TinyActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String currentLanguage = MyPreferences.getCurrentLanguage(getBaseContext());
		Locale locale = new Locale(currentLanguage);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);
	}
}
