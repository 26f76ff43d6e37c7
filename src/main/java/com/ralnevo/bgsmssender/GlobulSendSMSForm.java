/*
 * Sends a text message through a mobile operator's web portal by replaying the portal's HTML form
 * over HTTP. On each resume, CheckSessionTask reuses the session id stored in the "sessions"
 * preferences, fetches the compose page, and scrapes the remaining-message count, the allowed
 * length and the hidden form values into activity fields. If that fails, GlobulLoginForm is opened
 * and its result fills the same fields. The send button validates the number and body, then
 * SendSmsTask posts those fields with the message and checks the reply text. Both tasks share one
 * progress dialog kept in MyApplication and are cancelled on pause and destroy.
 */
package com.ralnevo.bgsmssender;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlobulSendSMSForm extends MyActivity {
	private EditText toBox;

	private EditText bodyBox;

	private SendSmsTask threadSendSms;

	private CheckSessionTask threadCheckSession;

	private ProgressDialog pd;

	/**
	 * When false, the next onResume skips its session check once and sets this back to true.
	 */
	private boolean isCheckSession = true;

	private Context myContext;

	private String sid;

	/**
	 * Stays -1 until a session check or login supplies a count; onCreate only shows the label when
	 * the value is not -1.
	 */
	private int smsLeft = -1;

	/**
	 * Maximum message length taken from the portal; the body watcher subtracts the typed length
	 * from it.
	 */
	private int smsLength;
	
	/**
	 * Hidden portal form values, scraped or returned by login, that SendSmsTask echoes back in its
	 * POST body.
	 */
	private String formBrand;

	private String formModel;

	private String formProcess;

	private String formSmsenttime;

	private TextView txtSmsLength = null;

	private TextView txtSmsLeft;

	private Button getSendButton = null;

	/**
	 * Mirrors the button's enabled state so the watcher only re-enables it when it was actually
	 * disabled.
	 */
	private boolean getSendButtonState = true;

	/**
	 * Characters still free, sent as remainingChars; stays -1 until the body text first changes.
	 */
	private int smsCurrentLengthLeft = -1;
	
	private MyApplication mApplication;

	/**
	 * Switching operator starts the other form and finishes this one; logout deletes the stored
	 * session id, so the next CheckSessionTask finds none and sends the user to login.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean gotIt = true;
		SharedPreferences preferences_sessions;
		Editor editor;
		switch (item.getItemId()) {
		case R.id.menu_operators_vivatel:
			intent = new Intent(GlobulSendSMSForm.this,
					VivacomSendSMSForm.class);
			startActivity(intent);
			finish();
			break;
		case R.id.menu_operators_mtel:
			intent = new Intent(GlobulSendSMSForm.this, MtelSendSMSForm.class);
			startActivity(intent);
			finish();
			break;
		case R.id.menu_operators_logout:
			preferences_sessions = getSharedPreferences("sessions", Context.MODE_PRIVATE);
			editor = preferences_sessions.edit();
			editor.remove("globul_sid");
			editor.commit();
			finish();
			break;
		default:
			gotIt = false;
		}

		return gotIt;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.operator_menu_globul, menu);
		return true;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.globul_send_sms);

		myContext = GlobulSendSMSForm.this;
		
		mApplication = (MyApplication) this.getApplication();

		// Restores scraped values after recreation; sid is not part of the saved state and is set
		// again by the session check on resume.
		if (savedInstanceState != null) {
			smsLeft = savedInstanceState.getInt("smsLeft", smsLeft);
			smsLength = savedInstanceState.getInt("smsLength");
			formBrand = savedInstanceState.getString("formBrand");
			formModel = savedInstanceState.getString("formModel");
			formProcess = savedInstanceState.getString("formProcess");
			formSmsenttime = savedInstanceState.getString("formSmsenttime");
		}

		toBox = (EditText) findViewById(R.id.toBox);
		bodyBox = (EditText) findViewById(R.id.bodyBox);
		txtSmsLength = (TextView) findViewById(R.id.txtSmsLength);
		txtSmsLeft = (TextView) findViewById(R.id.txtSmsLeft);
		getSendButton = (Button) findViewById(R.id.btnSend);

		getSendButton.setOnClickListener(this.getSendBtnOnClick);

		Button getChooseContactButton = (Button) findViewById(R.id.btnChooseContact);
		getChooseContactButton.setOnClickListener(this.getChooseContactBtnOnClick);

		// A restored count is shown at once instead of waiting for the session check.
		if (smsLeft != -1) {
			txtSmsLeft.setText(getString(R.string.g_sms_left, smsLeft));
		}

		bodyBox.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// For example, smsLength 160 and 165 typed characters give -5, which disables
				// sending until the text is shortened.
				smsCurrentLengthLeft = smsLength - s.length();
				txtSmsLength.setText(smsCurrentLengthLeft + "");
				if (smsCurrentLengthLeft < 0) {
					getSendButton.setEnabled(false);
					getSendButtonState = false;
				} else if (smsCurrentLengthLeft > -1 && !getSendButtonState) {
					getSendButton.setEnabled(true);
					getSendButtonState = true;
				}
			}
		});
	}

	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("smsLeft", smsLeft);
		outState.putInt("smsLength", smsLength);
		outState.putString("formBrand", formBrand);
		outState.putString("formModel", formModel);
		outState.putString("formProcess", formProcess);
		outState.putString("formSmsenttime", formSmsenttime);
		super.onSaveInstanceState(outState);
	}

	public void onResume() {
		super.onResume();
		Log.d("DEBUGTAG", "onResume GlobulSendSMSForm");
		// onActivityResult runs before onResume, so a successful login clears the flag and the
		// check is skipped exactly once.
		if (this.isCheckSession) {
			checkSidExpiration();
		} else {
			this.isCheckSession = true;
		}
	}

	// Fires when a new activity is launched on top of the current one. This
	// method is always called before onStop().
	// That is, before the current activity goes into the background.
	public void onPause() {
		super.onPause();
		Log.d("DEBUGTAG", "onPause");
		this.destroyThreads();
	}

	public void onDestroy() {
		super.onDestroy();
		Log.d("DEBUGTAG", "onDestroy");
		this.destroyThreads();
	}

	/**
	 * cancel(true) is only called on tasks still RUNNING; each task's onCancelled then dismisses
	 * the shared progress dialog.
	 */
	private void destroyThreads() {
		if (this.threadSendSms != null && this.threadSendSms.getStatus() == AsyncTask.Status.RUNNING) {
			this.threadSendSms.cancel(true);
		}
		if (this.threadCheckSession != null && this.threadCheckSession.getStatus() == AsyncTask.Status.RUNNING) {
			this.threadCheckSession.cancel(true);
		}
	}

	private void checkSidExpiration() {
		// The dialog is cancelable, and cancelling it goes to onProgressDialogCancel; storing it
		// in MyApplication is what lets the tasks' callbacks dismiss it.
		this.pd = ProgressDialog.show(this, "",
				getString(R.string.mtel_send_sms_pd_check_session), true,
				true, onProgressDialogCancel);
		
		mApplication.setProgressDialog(pd);

		this.threadCheckSession = (CheckSessionTask) new CheckSessionTask().execute();
	}

	OnCancelListener onProgressDialogCancel = new OnCancelListener() {
		// Cancelling while the session check runs means there is no usable session, so the form
		// closes; otherwise a running send task is cancelled.
		public void onCancel(DialogInterface d) {
			if (GlobulSendSMSForm.this.threadCheckSession != null && 
					GlobulSendSMSForm.this.threadCheckSession.getStatus() == AsyncTask.Status.RUNNING) {
				GlobulSendSMSForm.this.finish();
			} else {
				GlobulSendSMSForm.this.destroyThreads();
			}
		}
	};

	OnClickListener getChooseContactBtnOnClick = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(GlobulSendSMSForm.this, ChooseContact.class);
			// Request code 4919 marks the contact picker result in onActivityResult.
			startActivityForResult(intent, 4919);
		}
	};

	OnClickListener getSendBtnOnClick = new OnClickListener() {
		public void onClick(View v) {
			// Validation runs on the UI thread before the task starts, so SendSmsTask can read the
			// text boxes knowing they passed these checks.
			if (checkFormData()) {
				pd = ProgressDialog.show(v.getContext(), "", getString(R.string.mtel_send_sms_pd_sms_send), true, true, onProgressDialogCancel);
				
				mApplication.setProgressDialog(pd);

				threadSendSms = (SendSmsTask) new SendSmsTask().execute();
			}
		}
	};

	/**
	 * Checks run in order and only the first failure shows an alert: the number must start with
	 * "08" and have exactly 10 characters, and the body must not be empty. "0881234567" passes,
	 * while "+359881234567" fails the prefix check.
	 */
	private boolean checkFormData() {
		boolean gotIt = false;

		if (!toBox.getText().toString().startsWith("08")) {
			new AlertDialog.Builder(GlobulSendSMSForm.this)
					.setTitle(getString(R.string.error))
					.setMessage(
							getString(R.string.vivacom_send_sms_alert_phone_format))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();
		} else if (toBox.getText().toString().length() != 10) {
			new AlertDialog.Builder(GlobulSendSMSForm.this)
					.setTitle(getString(R.string.error))
					.setMessage(
							getString(R.string.vivacom_send_sms_alert_phone_format))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();
		} else if (bodyBox.getText().toString().length() == 0) {
			new AlertDialog.Builder(GlobulSendSMSForm.this)
					.setTitle(getString(R.string.error))
					.setMessage(
							getString(R.string.vivacom_send_sms_alert_empty_body))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();
		} else {
			gotIt = true;
		}

		return gotIt;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 4919: contact picker, 4930: login form
		if (requestCode == 4919) {
			if (resultCode == RESULT_OK) {
				String number = data.getExtras().getString("PHONE_NUMBER");
				// Only a leading "3598" or "+3598" becomes "08", so "359881234567" becomes
				// "0881234567" and a number with "3598" further in stays as it is.
				number = number.replaceFirst("^\\+?3598", "08");
				toBox.setText(number);
			}
		} else if (requestCode == 4930) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				sid = extras.getString("sid");
				// Login returns the counts as strings, which are parsed here.
				smsLeft = Integer.parseInt(extras.getString("sms_left"));
				smsLength = Integer.parseInt(extras.getString("sms_length"));
				formBrand = extras.getString("formBrand");
				formModel = extras.getString("formModel");
				formProcess = extras.getString("formProcess");
				formSmsenttime = extras.getString("formSmsenttime");
				txtSmsLeft.setText(getString(R.string.g_sms_left, smsLeft));
				// Makes the onResume that follows this result skip a second session check.
				this.isCheckSession = false;
			} else if (resultCode == RESULT_CANCELED) {
				// Backing out of the login form closes this form as well, since nothing can be
				// sent without a session.
				finish();
			}
		}
	}

	/**
	 * Builds a session from the stored id and reports success only when the compose page shows the
	 * logout link and every scraped number parses. A missing id, a page without that link, a
	 * network error or an empty count all return false, and the result handler then opens the
	 * login form.
	 */
	private class CheckSessionTask extends AsyncTask<Void, Void, Boolean> {

		protected Boolean doInBackground(Void... params) {
			Boolean gotIt = false;
			
			SharedPreferences preferences_session = getSharedPreferences("sessions", Context.MODE_PRIVATE);
			String globul_sid = preferences_session.getString("globul_sid", null);
			if (globul_sid != null) {
				try {
					SendHttpData myBrowser = new SendHttpData(
							"Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)");
					myBrowser.setCookie("JSESSIONID", globul_sid);

					String response = myBrowser.sendGetData("https://my.globul.bg/mg/myglobul.w2s?action=composesms", "", true);
					// The logout link is only present on a logged-in page, so its absence means
					// the session cookie has expired.
					if (response.contains("<a href=\"/mg/myglobul.portal?action=logout\"")) {
						String regex;
						Pattern pattern;
						Matcher matcher;
						
						String tmpSmsLeft = "";
						regex = "<input type=\"hidden\" name=\"daycreditsmsleft\" value=\"([0-9]+)\" >";
						pattern = Pattern.compile(regex, Pattern.UNIX_LINES | Pattern.DOTALL);
						matcher = pattern.matcher(response);
						// Each loop keeps the last match; if nothing matches, the value stays ""
						// and the parse below throws, which the catch turns into a false result.
						while (matcher.find()) {
							tmpSmsLeft = matcher.group(1);
							Log.d("DEBUGTAG", "smsLeft: " + tmpSmsLeft);
						}

						String tmpSmsLength = "";
						regex = "<span class=\"comment\">Оставащи символи: <input type=\"text\" name=\"remainingChars\" id=\"remainingChars\"  value=\"([0-9]+)\" readonly   maxlength=\"3\" style=\"width: 25px; \"></span>";
						pattern = Pattern.compile(regex, Pattern.UNIX_LINES | Pattern.DOTALL);
						matcher = pattern.matcher(response);
						while (matcher.find()) {
							tmpSmsLength = matcher.group(1);
							Log.d("DEBUGTAG", "smsLength: " + tmpSmsLength);
						}

						String tmpFormBrand = "";
						// The whitespace classes let attributes be split across lines; DOTALL
						// allows the lazy value group to span newlines.
						regex = "<input[ \n\r\t]+type=\"hidden\"[ \n\r\t]+name=\"brand\"[ \n\r\t]+value=\"(.*?)\"[ \n\r\t]+/>";
						pattern = Pattern.compile(regex, Pattern.UNIX_LINES | Pattern.DOTALL);
						matcher = pattern.matcher(response);
						while (matcher.find()) {
							tmpFormBrand = matcher.group(1);
							Log.d("DEBUGTAG", "formBrand: " + tmpFormBrand);
						}

						String tmpFormModel = "";
						regex = "<input[ \n\r\t]+type=\"hidden\"[ \n\r\t]+name=\"model\"[ \n\r\t]+value=\"(.*?)\"[ \n\r\t]+/>";
						pattern = Pattern.compile(regex, Pattern.UNIX_LINES | Pattern.DOTALL);
						matcher = pattern.matcher(response);
						while (matcher.find()) {
							tmpFormModel = matcher.group(1);
							Log.d("DEBUGTAG", "formModel: " + tmpFormModel);
						}

						String tmpFormProcess = "";
						regex = "<input[ \n\r\t]+type=\"hidden\"[ \n\r\t]+name=\"process\"[ \n\r\t]+value=\"(.*?)\"[ \n\r\t]+/>";
						pattern = Pattern.compile(regex, Pattern.UNIX_LINES | Pattern.DOTALL);
						matcher = pattern.matcher(response);
						while (matcher.find()) {
							tmpFormProcess = matcher.group(1);
							Log.d("DEBUGTAG", "formProcess: " + tmpFormProcess);
						}

						String tmpFormSmsenttime = "";
						// This pattern differs from the others: it requires uppercase HIDDEN,
						// single spaces between the first attributes and a purely numeric value.
						regex = "<input[ \n\r\t]+type=\"HIDDEN\" name=\"smssenttime\" value=\"([0-9]+)\"[ \n\r\t]+/>";
						pattern = Pattern.compile(regex, Pattern.UNIX_LINES | Pattern.DOTALL);
						matcher = pattern.matcher(response);
						while (matcher.find()) {
							tmpFormSmsenttime = matcher.group(1);
							Log.d("DEBUGTAG", "formSmsenttime: " + tmpFormSmsenttime);
						}
						
						// The fields are assigned only after every value has been scraped and
						// parsed, so a failed parse leaves the previous values in place.
						sid = globul_sid;
						smsLeft = Integer.parseInt(tmpSmsLeft);
						smsLength = Integer.parseInt(tmpSmsLength);
						formBrand = tmpFormBrand;
						formModel = tmpFormModel;
						formProcess = tmpFormProcess;
						formSmsenttime = tmpFormSmsenttime;
						gotIt = true;
					}
				}
				catch (Exception e) {
					Log.d("DEBUGTAG","debug5");
					Log.d("DEBUGTAG", e.toString());
				}
			}

			return gotIt;
		}

		protected void onPostExecute(Boolean result) {
			
			if (mApplication.getProgressDialog() != null) {
				mApplication.getProgressDialog().dismiss();
			}

			// Success refreshes the remaining count. Failure starts GlobulLoginForm under request
			// code 4930, whose result is handled in onActivityResult.
			if (result) {
				txtSmsLeft.setText(getString(R.string.g_sms_left, smsLeft));
			} else {
				Intent intent = new Intent(GlobulSendSMSForm.this, GlobulLoginForm.class);
				startActivityForResult(intent, 4930);
			}
		}

		protected void onCancelled() {
			super.onCancelled();
			if (mApplication.getProgressDialog() != null) {
				mApplication.getProgressDialog().dismiss();
			}
		}
	}

	/**
	 * Posts the compose form using the fields filled by the session check or login, and reports
	 * success only when the reply contains the confirmation phrase.
	 */
	private class SendSmsTask extends AsyncTask<Void, Void, Boolean> {
		public static final int HTTP_ERROR_NO_CONNECTION = 1;

		public static final int HTTP_ERROR_SMS_NOT_SEND = 2;

		/**
		 * Stays 0 on success; any failure, including a network exception, sets it to
		 * HTTP_ERROR_SMS_NOT_SEND.
		 */
		private int httpError = 0;

		protected Boolean doInBackground(Void... params) {
			Boolean gotIt = false;

			String to = toBox.getText().toString();
			String body = bodyBox.getText().toString();

			// Only the message body is URL-encoded; the number and the scraped values are inserted
			// as they are. The remaining count and the character count are the client's current
			// values, not new values from the portal.
			String q = "selReceiverName=&btnSendSMS.x=65&btnSendSMS.y=6&remainingChars="
					+ smsCurrentLengthLeft
					+ "&reply2Inbox=false&daycreditsmsleft="
					+ smsLeft + "&brand=" + formBrand + "&model="
					+ formModel + "&process=" + formProcess
					+ "&smssenttime=" + formSmsenttime + "&receiverPhoneNum="
					+ to + "&txtareaMessage=" + URLEncoder.encode(body);

			String response = null;
			try {
				SendHttpData myBrowser = new SendHttpData(
						"Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)");
				// The session id from the last check or login is sent as the JSESSIONID cookie,
				// which authenticates the POST.
				myBrowser.setCookie("JSESSIONID", GlobulSendSMSForm.this.sid);
				response = myBrowser
						.sendPostData(
								"https://my.globul.bg/mg/myglobul.w2s/validatesms",
								q, false);

				Log.d("DEBUGTAG", "q: " + q);
			} catch (Exception e) {
				Log.d("DEBUGTAG", "Exception: " + e.toString());
			}

			// The portal confirms a queued message with this phrase
			if (response != null && response.toLowerCase().contains("в процес на изпращане")) {
				// A null response, from an exception, fails the same way as a reply without the
				// phrase.
				gotIt = true;
			} else {
				this.httpError = GlobulSendSMSForm.SendSmsTask.HTTP_ERROR_SMS_NOT_SEND;
			}

			return gotIt;
		}

		protected void onPostExecute(Boolean result) {
			
			if (mApplication.getProgressDialog() != null) {
				mApplication.getProgressDialog().dismiss();
			}

			if (result) {
				bodyBox.setText("");
				// The counter is decremented locally instead of fetching the page again; the next
				// session check replaces it with the portal's figure.
				smsLeft--;
				txtSmsLeft.setText(getString(R.string.g_sms_left, smsLeft));
				FlurryAgent.onEvent("GlobulSendSMS", null);
				
				AlertDialog alertDialog = getTinyRandomAlertDialog();
				alertDialog.show();
			} else {
				// After a failed send, OK starts a new session check, which either refreshes the
				// form values or, if the session has expired, leads to the login form.
				if (this.httpError == GlobulSendSMSForm.SendSmsTask.HTTP_ERROR_SMS_NOT_SEND) {
					FlurryAgent.onEvent("GlobulSendSMS-Error1", null);
					
					new AlertDialog.Builder(
							GlobulSendSMSForm.this)
							.setTitle(
									getString(R.string.g_send_sms_alert_error_sms))
							.setMessage(
									getString(R.string.g_send_sms_alert_error_sms_body))
							.setPositiveButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											pd = ProgressDialog
													.show(
															myContext,
															"",
															getString(R.string.mtel_send_sms_pd_check_session),
															true, true,
															onProgressDialogCancel);
											
											mApplication.setProgressDialog(pd);

											GlobulSendSMSForm.this.threadCheckSession = (CheckSessionTask) new CheckSessionTask()
													.execute();
										}
									}).show();
				}
			}
		}

		/**
		 * Runs when destroyThreads cancels the task, so a progress dialog that is still showing is
		 * dismissed.
		 */
		protected void onCancelled() {
			super.onCancelled();
			if (mApplication.getProgressDialog() != null) {
				mApplication.getProgressDialog().dismiss();
			}
		}
	}

}
