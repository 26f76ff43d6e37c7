/*
 * Shows the app version and one button per operator, each wired through operatorOnClick to start
 * that operator's send-form activity, and an options menu whose settings item opens Settings.
 * While MyPreferences reports that the default language is still in use, onCreate also shows a
 * list of languages and stores the one picked.
 */
package com.ralnevo.bgsmssender;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Launcher screen: opens the send form of the chosen operator. On the first start, while no
 * language is stored, it asks for one.
 */
public class Main extends MyActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		((TextView) findViewById(R.id.txtVersion)).setText(getString(R.string.main_version, Globals.PREFS_VERSION));
		findViewById(R.id.btnMtel).setOnClickListener(operatorOnClick(MtelSendSMSForm.class));
		findViewById(R.id.btnGlobul).setOnClickListener(operatorOnClick(GlobulSendSMSForm.class));
		findViewById(R.id.btnVivacom).setOnClickListener(operatorOnClick(VivacomSendSMSForm.class));

		if (MyPreferences.isUsingDefaultLanguage(this)) {
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.main_select_language))
				.setItems(R.array.prefs_languages, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The label array and the values array are read by the same index, so both
						// resources must list their languages in the same order.
						String[] values = getResources().getStringArray(R.array.prefs_languages_values);
						MyPreferences.setCurrentLanguage(Main.this, values[which]);
					}
				})
				.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, Settings.class));
			return true;
		}
		// Returning false leaves any other menu item to the default handling.
		return false;
	}

	/**
	 * One listener factory serves all three buttons; only the target activity class differs.
	 */
	private View.OnClickListener operatorOnClick(final Class<?> form) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Main.this, form));
			}
		};
	}
}
