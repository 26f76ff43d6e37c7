/*
 * Collects the SharedPreferences key names used across the app and provides helpers that read and
 * write the interface language. The keys cover each operator's username, password and default
 * sender, sent-message counters, globals, session ids and a last-update key. The language helpers
 * use the "globals" preferences file. MtelSendSMSForm writes the literal strings "mtel_sid" and
 * "mtel_default_sender", which equal S_MTEL_SID and A_MTEL_DEFAULT_SENDER, so renaming a constant
 * here would not change those uses.
 */
package com.ralnevo.bgsmssender;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferences {

	/* Accounts preferencies constants */ 
	public static final String A_GLOBUL_USERNAME = "globul_username";
	public static final String A_GLOBUL_PASSWORD = "globul_password";
	public static final String A_GLOBUL_DEFAULT_SENDER = "globul_default_sender";
	
	public static final String A_MTEL_USERNAME = "mtel_username";
	public static final String A_MTEL_PASSWORD = "mtel_password";
	public static final String A_MTEL_DEFAULT_SENDER = "mtel_default_sender";
	
	public static final String A_VIVACOM_USERNAME = "vivacom_username";
	public static final String A_VIVACOM_PASSWORD = "vivacom_password";
	public static final String A_VIVACOM_DEFAULT_SENDER = "vivacom_default_sender";
	/* End of accounts */
	
	/* History of sent SMS */
	public static final String G_GLOBUL_SMS_COUNT = "globul_sms_count";
	public static final String G_MTEL_SMS_COUNT = "mtel_sms_count";
	public static final String G_VIVACOM_SMS_COUNT = "vivacom_sms_count";
	/* End of history counter */
	
	/* Globals */
	public static final String G_CURRENT_LANGUAGE = "current_language";
	public static final String G_PREFS_VERSION = "prefs_version";
	
	/* Sessions */
	public static final String S_GLOBUL_SID = "globul_sid";
	public static final String S_MTEL_SID = "mtel_sid";
	public static final String S_VIVACOM_SID = "vivacom_sid";
	/* End of sessions */
	/* End of globals */
	
	/* Tiny */
	public static final String T_LAST_UPDATE = "last_update";
	/* End of tiny */
	
	/* Implementation of methods for reading most used App(My) settings */
	public static String getCurrentLanguage(Context context) {
		// Falls back to "en" when nothing is stored; MyActivity builds its Locale from this value.
		SharedPreferences preferences_update = context.getSharedPreferences("globals", Context.MODE_PRIVATE);
        return preferences_update.getString(G_CURRENT_LANGUAGE, "en");
	}
	
	public static void setCurrentLanguage(Context context, String language) {
		SharedPreferences preferences_update = context.getSharedPreferences("globals", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences_update.edit();
		editor.putString(MyPreferences.G_CURRENT_LANGUAGE, language);
		// commit writes synchronously, so a later getCurrentLanguage call sees the new value.
		editor.commit();
	}
	
	public static boolean isUsingDefaultLanguage(Context context) {
		SharedPreferences preferences_update = context.getSharedPreferences("globals", Context.MODE_PRIVATE);
        // Uses a different fallback than getCurrentLanguage: with no stored value this returns
        // true, while getCurrentLanguage reports "en". It is also true when the literal "default"
        // has been stored.
        String currentLanguage = preferences_update.getString(G_CURRENT_LANGUAGE, "default");
        return currentLanguage.equals("default") ? true : false;
	}
}
