/*
 * Runs the send-SMS screen for one operator's web SMS centre. On resume a CheckSessionTask tests
 * the session id stored in the "sessions" preferences; if the page shows a logout link it reads
 * the remaining message count, otherwise it opens MtelLoginForm with request code 4929. The Send
 * button validates the form, then SendSmsTask posts the message with the session cookie and looks
 * for a fixed marker in the reply. Both tasks share one ProgressDialog kept in MyApplication,
 * which they dismiss when they finish or are cancelled, and destroyThreads cancels them on pause
 * and destroy. The sid, smsLeft and smsLength fields are shared by the tasks and onActivityResult.
 */
package com.ralnevo.bgsmssender;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MtelSendSMSForm extends MyActivity {
	
	// Private Members
	private EditText fromBox;
	private EditText toBox;
	private EditText bodyBox;
	/**
	 * Session cookie value for sending; set by CheckSessionTask when the stored id is still logged
	 * in, or by onActivityResult after a login.
	 */
	private String sid;
	/**
	 * When false, the next onResume skips the session check once and sets the flag back to true;
	 * onActivityResult clears it after a successful login.
	 */
	private boolean isCheckSession = true;
	/**
	 * -1 means the count is not known yet. It is filled from the page, the login result or saved
	 * state, and decremented after each sent message.
	 */
	private int smsLeft = -1;
	/**
	 * Character limit for the body, used by the text watcher and sent as msgLen; for example, 100
	 * minus a 103-character body gives -3 and disables Send.
	 */
	private int smsLength = 100;
	private MyApplication mApplication;
	/* Threads */
	private ProgressDialog pd;
	private SendSmsTask threadSendSms;
	private CheckSessionTask threadCheckSession;
	
	private TextView txtSmsLength = null;
	private Button getSendButton = null;
	/**
	 * Mirrors the button's enabled state so the watcher calls setEnabled(true) only when it
	 * changes back from disabled.
	 */
	private boolean getSendButtonState = true;
	private int smsCurrentLengthLeft = -1;
	private TextView txtSmsLeft;
	/** The remaining count on the SMS centre page, also read by MtelLoginForm. */
	static final Pattern SMS_LEFT = Pattern.compile("<td>[ \n\r\t]+<strong>остават: </strong>[ \n\r\t]+</td>[ \n\r\t]+<td>[ \n\r\t]+<div align=\"right\">([0-9]+)</div>[ \n\r\t]+</td>", Pattern.UNIX_LINES | Pattern.DOTALL);
	
	/**
	 * Checks the fields in order and shows an alert for the first failure only. The recipient must
	 * start with 359 and be exactly 12 characters long, then the sender and the body must be
	 * non-empty. Returns true only when all checks pass; the OK buttons just close the alert.
	 */
	private boolean checkFormData() {
		 boolean res = false;
		 
		 if (!this.toBox.getText().toString().startsWith("359")) {
			 new AlertDialog.Builder(this)
			.setTitle(getString(R.string.error))
			.setMessage(getString(R.string.mtel_send_sms_alert_phone_format))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
		 }
		 else if (this.toBox.getText().toString().length() != 12) {
			 new AlertDialog.Builder(this)
			.setTitle(getString(R.string.error))
			.setMessage(getString(R.string.mtel_send_sms_alert_phone_format))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
		 }
		 else if (this.fromBox.getText().toString().length() == 0){
			 new AlertDialog.Builder(this)
			.setTitle(getString(R.string.error))
			.setMessage(getString(R.string.mtel_send_sms_alert_from_field))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
		 }
		 else if (this.bodyBox.getText().toString().length() == 0){
			 new AlertDialog.Builder(this)
			.setTitle(getString(R.string.error))
			.setMessage(getString(R.string.mtel_send_sms_alert_empty_body))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
		 }
		 else
			 res = true;
		 return res;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;

	    // Choosing another operator starts that form and finishes this one. Logout removes only
	    // the stored session id, leaving the account preferences, then finishes. Unhandled items
	    // return false.
	    switch (item.getItemId()) {
	    	case R.id.menu_operators_vivatel:
				startActivity(new Intent(this, VivacomSendSMSForm.class));
	    		finish();
	    		handled = true; 
	    		break;
	    	case R.id.menu_operators_logout:
	    		SharedPreferences preferences_sessions = getSharedPreferences("sessions", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences_sessions.edit();
				editor.remove("mtel_sid");
				editor.commit();
	    		finish();
	    		handled = true; 
	    		break;
	    	case R.id.menu_operators_globul:
				startActivity(new Intent(this, GlobulSendSMSForm.class));
	    		finish();
	    		handled = true; 
	    		break;
	    }

	    return handled;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
	    this.getMenuInflater().inflate(R.menu.operator_menu_mtel, menu);

	    return true;
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mtel_send_sms);
        
        this.mApplication = (MyApplication)this.getApplication();
        // Only smsLeft is read back from the bundle saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.smsLeft = savedInstanceState.getInt("smsLeft", this.smsLeft);
            this.smsLength = 100;
        }
        
        this.fromBox = (EditText) findViewById(R.id.fromBox);
        this.toBox = (EditText) findViewById(R.id.toBox);
        this.bodyBox = (EditText) findViewById(R.id.bodyBox);
        this.txtSmsLength = (TextView) findViewById(R.id.txtSmsLength);
        this.txtSmsLeft = (TextView) findViewById(R.id.txtSmsLeft);
        
        this.getSendButton = (Button) findViewById(R.id.btnSend);  
        this.getSendButton.setOnClickListener(getSendBtnOnClick);
        Button getChooseContactButton = (Button) findViewById(R.id.btnChooseContact);  
        getChooseContactButton.setOnClickListener(getChooseContactBtnOnClick);
         
        // The count label is filled only when the count is known, which happens here only for a
        // restored state.
        if (this.smsLeft != -1)
        	this.txtSmsLeft.setText(getString(R.string.g_sms_left, smsLeft));
        
        // Recomputes the characters left on every edit and drives the Send button from that value.
        this.bodyBox.addTextChangedListener(new TextWatcher() {
        	 
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	MtelSendSMSForm.this.smsCurrentLengthLeft = MtelSendSMSForm.this.smsLength - s.length();
            	MtelSendSMSForm.this.txtSmsLength.setText(""+MtelSendSMSForm.this.smsCurrentLengthLeft);
            	// At 0 or more the button stays or becomes enabled, so a body of exactly smsLength
            	// characters can be sent.
            	if (MtelSendSMSForm.this.smsCurrentLengthLeft < 0) {
            		MtelSendSMSForm.this.getSendButton.setEnabled(false);
            		MtelSendSMSForm.this.getSendButtonState = false;
            	}
            	else if (MtelSendSMSForm.this.smsCurrentLengthLeft > -1 && !MtelSendSMSForm.this.getSendButtonState) {
            		MtelSendSMSForm.this.getSendButton.setEnabled(true);
            		MtelSendSMSForm.this.getSendButtonState = true;
            	}
            	
            }
 
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
 
            }
 
            public void afterTextChanged(Editable s) {
            }
 
        });
        
        //Fill default sender
        SharedPreferences preferences_accounts = getSharedPreferences("accounts", Activity.MODE_PRIVATE);
        // Prefills the sender with the value that SendSmsTask saved after the last successful
        // send.
        String mtel_default_sender = preferences_accounts.getString("mtel_default_sender", null);
        if (mtel_default_sender != null)
        	this.fromBox.setText(mtel_default_sender);
    }
    
	@Override
	public void onResume() {
		super.onResume();
		Log.d(MyLog.DEBUGTAG, "onResume MtelSendSMSForm");
		// This also runs on the first resume after onCreate, so the session is checked every time
		// the screen appears, except right after a login result.
		if (this.isCheckSession)
			checkSidExpiration();
		else
			this.isCheckSession = true;
	}
	
	/* Start of CheckSessionTask */
	private void checkSidExpiration() {
		// The dialog is indeterminate and cancelable, and cancelling it goes to
		// onProgressDialogCancel. Storing it in MyApplication lets the tasks dismiss it through
		// the application.
		this.pd = ProgressDialog.show(this, "", getString(R.string.mtel_send_sms_pd_check_session), true, true, onProgressDialogCancel);
		this.mApplication.setProgressDialog(this.pd);
		// The task reference is kept so destroyThreads and the cancel listener can check whether
		// it is running.
		this.threadCheckSession = (CheckSessionTask) new CheckSessionTask().execute();
	}
		
	@Override
	public void onPause() {
	    super.onPause(); // Always call the superclass method first
	    Log.d(MyLog.DEBUGTAG, "onPause");
	    // Cancels running tasks when the screen leaves; onResume starts a new session check when
	    // it returns.
	    destroyThreads();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy(); // Always call the superclass method first
	    Log.d(MyLog.DEBUGTAG, "onDestroy");
	    destroyThreads();
	}
	
	private void destroyThreads() {
		// Only tasks in the RUNNING state are cancelled, with interruption. Cancelled tasks run
		// onCancelled instead of onPostExecute, which still dismisses the dialog.
		if (threadSendSms != null && threadSendSms.getStatus() == AsyncTask.Status.RUNNING)
			threadSendSms.cancel(true);
		if (threadCheckSession != null && threadCheckSession.getStatus() == AsyncTask.Status.RUNNING)
			threadCheckSession.cancel(true);
	}
	
	/**
	 * Returns true only when the stored session still shows as logged in. In that case it sets sid
	 * and, when the count is found on the page, smsLeft.
	 */
	private class CheckSessionTask extends AsyncTask<Void, Void, Boolean> {    	    	
	    	    
			@Override
			protected Boolean doInBackground(Void... params) {
				String response = null;
				Boolean ret = false;
				String tmpSmsLeft;
				
				SharedPreferences preferences_sessions = getSharedPreferences("sessions", Activity.MODE_PRIVATE);
				String mtel_sid = preferences_sessions.getString("mtel_sid", null);
				// With no stored id, no request is made and false sends the user to login.
				if (mtel_sid != null) {
					try {
						WebHTTPClient myBrowser = new WebHTTPClient("Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)","UTF-8");
						myBrowser.setCookie("PHPSESSID", mtel_sid);
						response = myBrowser.sendGetData("https://www.mtel.bg/sms-center", "", true);
					} catch (Exception e) {
						// A failed request leaves response null, which is treated the same as an
						// expired session.
						e.printStackTrace();
					}
					// The logout link appears only on a logged-in page, so its presence marks the
					// session as valid.
					if (response != null && response.contains("href=\"/1/mm/auth/mc/auth/ma/logout/mo/1\">"))
					{
						Matcher m = SMS_LEFT.matcher(response);
						// If the pattern matches more than once, the last match wins; if it does
						// not match, smsLeft keeps its old value. The field is written here on the
						// background thread and read in onPostExecute.
						while (m.find()) {
						    tmpSmsLeft = m.group(1);
						    MtelSendSMSForm.this.smsLeft = Integer.parseInt(tmpSmsLeft);
						    Log.d(MyLog.DEBUGTAG, "smsLeft: "+MtelSendSMSForm.this.smsLeft);
						}
						MtelSendSMSForm.this.sid = mtel_sid;
						ret = true;
					}
				}	
				return ret;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if (MtelSendSMSForm.this.mApplication.getProgressDialog() != null)
					MtelSendSMSForm.this.mApplication.getProgressDialog().dismiss();
				
				if (result) {
					MtelSendSMSForm.this.txtSmsLeft.setText(getString(R.string.g_sms_left, MtelSendSMSForm.this.smsLeft));
				} else {
					Intent i = new Intent(MtelSendSMSForm.this, MtelLoginForm.class);
					// The login form's answer arrives in onActivityResult under request code 4929.
					startActivityForResult(i, 4929);
				}
					
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
				if (MtelSendSMSForm.this.mApplication.getProgressDialog() != null)
					MtelSendSMSForm.this.mApplication.getProgressDialog().dismiss();
			}
	    } 
	
	private class SendSmsTask extends AsyncTask<Void, Void, Boolean> {    	
		
		public static final int HTTP_ERROR_NO_CONNECTION = 1;
		public static final int HTTP_ERROR_SMS_NOT_SEND = 2;
		/**
		 * Stays 0 on success. Every failed send sets HTTP_ERROR_SMS_NOT_SEND, so onPostExecute
		 * shows the error alert for any false result.
		 */
		private int httpError = 0;
			
		@Override
		protected Boolean doInBackground(Void... params) {
			String from = fromBox.getText().toString();
			String to = toBox.getText().toString();
			String body = bodyBox.getText().toString();
			// Sender and body are URL-encoded with the platform default encoding. The recipient is
			// inserted as typed, after checkFormData limited it to 12 characters.
			String q = "from="+URLEncoder.encode(from)+"&msisdn="+to+"&smstext="+URLEncoder.encode(body)+"&sender=0&tophone=0&msgLen="+smsLength;
			// Starts empty, and a null answer (no body) is checked, so a request that throws or
			// gives no body takes the not-sent path.
			String result = "";
			try {
				WebHTTPClient myBrowser = new WebHTTPClient("Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)","UTF-8");
				myBrowser.setCookie("PHPSESSID", sid);
				result = myBrowser.sendPostData("https://www.mtel.bg/moyat-profil-sms-tsentar_3004/mm/smscenter/mc/sendsms/ma/index", q, true);
			} catch(Exception e){
				Log.d(MyLog.DEBUGTAG, "Exception: "+e.toString());
			}
						
			Boolean ret = false;
			// Success is recognised only by this cell in the reply page. The sender is then saved
			// so onCreate can prefill it next time.
			if (result != null && result.contains("<td class=\"c_content\" colspan=\"2\">В обработка</td>")) { // SMS is send
				ret = true;
				SharedPreferences preferences_accounts = getSharedPreferences("accounts", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences_accounts.edit();
				editor.putString("mtel_default_sender", fromBox.getText().toString());
				editor.commit();
			}
			else // SMS not send!
				httpError = HTTP_ERROR_SMS_NOT_SEND;
			return ret;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (MtelSendSMSForm.this.mApplication.getProgressDialog() != null)
				MtelSendSMSForm.this.mApplication.getProgressDialog().dismiss();
			if (result) {
				// Clearing the body also fires the text watcher, which resets the characters-left
				// label to smsLength.
				bodyBox.setText("");
				MtelSendSMSForm.this.smsLeft --;
				MtelSendSMSForm.this.txtSmsLeft.setText(getString(R.string.g_sms_left, MtelSendSMSForm.this.smsLeft));
				FlurryAgent.onEvent("MtelSendSMS", null);
				// Shows the dialog built by the inherited getTinyRandomAlertDialog as confirmation
				// after a successful send.
				AlertDialog alertDialog = getTinyRandomAlertDialog();
				alertDialog.show();
			} else if (this.httpError == HTTP_ERROR_SMS_NOT_SEND) {
				FlurryAgent.onEvent("MtelSendSMS-Error1", null);
				AlertDialog.Builder errorAlert = new AlertDialog.Builder(MtelSendSMSForm.this)
				.setTitle(getString(R.string.g_send_sms_alert_error_sms))
				.setMessage(getString(R.string.g_send_sms_alert_error_sms_body))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				errorAlert.show();
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (MtelSendSMSForm.this.mApplication.getProgressDialog() != null)
				MtelSendSMSForm.this.mApplication.getProgressDialog().dismiss();
		}
	}
	/* End of SendSmsTask */
	
	DialogInterface.OnCancelListener onProgressDialogCancel = new DialogInterface.OnCancelListener() {
		// Cancelling during the session check closes the whole screen. Otherwise, for example
		// during a send, it only cancels running tasks and the form stays open.
		public void onCancel(DialogInterface dialog) {
			if (MtelSendSMSForm.this.threadCheckSession != null && MtelSendSMSForm.this.threadCheckSession.getStatus() == AsyncTask.Status.RUNNING)
				MtelSendSMSForm.this.finish();
			else
				MtelSendSMSForm.this.destroyThreads();
		}
	};
	
	/* Buttons implementation */
		
	View.OnClickListener getChooseContactBtnOnClick = new View.OnClickListener() { 
		public void onClick(View v) { 
			// When "Choose contact" was pressed.. start ChooseContact activity
			Intent i = new Intent(MtelSendSMSForm.this, ChooseContact.class);
			// The picked number comes back in onActivityResult under request code 4919.
			startActivityForResult(i, 4919);
		} 
	};
	
	View.OnClickListener getSendBtnOnClick = new View.OnClickListener() { 
		public void onClick(View v) { 
			// Sending starts only after checkFormData passes; the task reads the field values
			// itself on its background thread.
			if (checkFormData()) {
				// All data here in this EditText is regulare. Send it whitout any checks on cookie and sid
				MtelSendSMSForm.this.pd = ProgressDialog.show(v.getContext(), "", getString(R.string.mtel_send_sms_pd_sms_send), true, true, onProgressDialogCancel);
				MtelSendSMSForm.this.mApplication.setProgressDialog(MtelSendSMSForm.this.pd);
				threadSendSms = (SendSmsTask) new SendSmsTask().execute();
			}
		} 
	};
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 4919 copies the picked PHONE_NUMBER extra into the recipient field. 4929 is the login
		// form: on OK it takes sid and sms_left (a numeric string) from the extras and clears
		// isCheckSession, so the onResume that the platform runs after this callback does not
		// check again. A cancelled login finishes this screen.
		if (requestCode == 4919) {
			if (resultCode == RESULT_OK) {
				String result = data.getExtras().getString("PHONE_NUMBER");
				this.toBox.setText(result);
			}
		} else if (requestCode == 4929) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				MtelSendSMSForm.this.sid = extras.getString("sid");
				MtelSendSMSForm.this.smsLeft = Integer.parseInt(extras.getString("sms_left"));
				MtelSendSMSForm.this.smsLength = 100;
				MtelSendSMSForm.this.txtSmsLeft.setText(getString(R.string.g_sms_left, MtelSendSMSForm.this.smsLeft));
				MtelSendSMSForm.this.isCheckSession = false;
			} else if (resultCode == RESULT_CANCELED) {
				MtelSendSMSForm.this.finish();
			}
		}
	} 
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Only defers to the superclass; smsLeft is read back in onCreate instead.
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both values go into the bundle that onCreate receives when the activity is recreated.
		outState.putInt("smsLeft", this.smsLeft);
		outState.putInt("smsLength", this.smsLength);
		super.onSaveInstanceState(outState);
	}
}
