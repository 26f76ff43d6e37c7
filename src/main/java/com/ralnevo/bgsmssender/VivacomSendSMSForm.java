/*
 * Activity form that sends an SMS through the operator's web SMS service, using a session id kept
 * in the "sessions" preferences. On every resume it runs CheckSessionTask behind a cancellable
 * progress dialog, unless it has just come back from a successful login. That task reads the saved
 * id, loads the send page, and parses the daily messages left and the maximum message length; if
 * it fails, it opens the login form for a result. The send button validates the form and runs
 * SendSmsTask, which posts the fields with the session id. Both tasks share sid, smsLeft and
 * smsLength with the UI and dismiss the dialog kept in the application object; onPause and
 * onDestroy cancel any task still running.
 */
package com.ralnevo.bgsmssender;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class VivacomSendSMSForm extends MyActivity {
	private MyApplication mApplication;
	/**
	 * Session id used in the send query; set either by CheckSessionTask from preferences or by the
	 * login result's "url" extra.
	 */
	private String sid;
	private EditText toBox;
	private EditText bodyBox;
	private TextView txtSmsLeft;
	/**
	 * Maximum message length reported by the service; zero until a session check, a login or a
	 * restored state sets it.
	 */
	private int smsLength;
	private CheckSessionTask threadCheckSession;
	private SendSmsTask threadSendSms;
	/**
	 * Set false only after a successful login so the next onResume skips one session check;
	 * onResume then sets it back to true.
	 */
	private boolean isCheckSession = true;
	/**
	 * -1 means the count is unknown, in which case onCreate leaves the label untouched.
	 */
	private int smsLeft = -1;
	private TextView txtSmsLength = null;
	private Button getSendButton = null;
	/**
	 * Tracks the button's enabled state so the text watcher re-enables it only after it has
	 * disabled it itself.
	 */
	private boolean getSendButtonState = true;
	/**
	 * Characters still available in the body; it is also sent as msgLen in the send request.
	 */
	private int smsCurrentLengthLeft = -1;
	private ProgressDialog pd;

	/**
	 * Checks in order and shows one alert for the first failure: the number must start with "08",
	 * be exactly 10 characters, and the body must not be empty. For example "0888123456" with text
	 * passes, while "359888123456" fails the prefix check.
	 */
	private boolean checkFormData() {
		boolean valid = false;
		if (! this.toBox.getText().toString().startsWith("08")) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this)
			.setTitle(this.getString(R.string.error))
			.setMessage(this.getString(R.string.vivacom_send_sms_alert_phone_format))
			.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
        			// ok was pressed
			    }
			});
			alert.show();
		}
		else {
			// Only reached with the "08" prefix, so "08881234" (8 characters) gets the same
			// phone-format alert.
			if (this.toBox.getText().toString().length() != 10) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this)
				.setTitle(this.getString(R.string.error))
				.setMessage(this.getString(R.string.vivacom_send_sms_alert_phone_format))
				.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
            			// ok was pressed
				    }
				});
				alert.show();
			}
			else {
				if (this.bodyBox.getText().toString().length() == 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(this)
					.setTitle(this.getString(R.string.error))
					.setMessage(this.getString(R.string.vivacom_send_sms_alert_empty_body))
					.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
	            			// ok was pressed
					    }
					});
					alert.show();
				}
				else {
					valid = true;
				}
			}
		}
		return valid;
	}
	
	/**
	 * Logout removes the saved session id, so the next check in this form fails and leads to
	 * login. The other two items start another operator's form and finish this one. Unknown items
	 * return false so default menu handling applies.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
	    boolean handled = true;
    	switch (item.getItemId())     {
		    case R.id.menu_operators_logout:
		    	SharedPreferences preferences_sessions = getSharedPreferences("sessions", Context.MODE_PRIVATE);
	    		SharedPreferences.Editor editor = preferences_sessions.edit();
	    		editor.remove("vivacom_sid");
	    		// commit writes synchronously, so the id is gone before the activity finishes.
	    		editor.commit();
		    	finish();
		        break;
		    case R.id.menu_operators_globul:
		    	i = new Intent(this, GlobulSendSMSForm.class);
		        startActivity(i);
		    	finish();
		        break;
	        case R.id.menu_operators_mtel:
		        i = new Intent(this, MtelSendSMSForm.class);
		        startActivity(i);
		    	finish();
		        break;
		    default:
		        handled = false;
		} 
		
		return handled;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.operator_menu_vivatel, menu);
        return true;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vivacom_send_sms);
		
		this.mApplication = (MyApplication) this.getApplication();

		// Restores the counters after a recreation; the current field values act as defaults if a
		// key is absent.
		if (savedInstanceState != null) {
			this.smsLeft = savedInstanceState.getInt("smsLeft", this.smsLeft);
			this.smsLength = savedInstanceState.getInt("smsLength", this.smsLength);
		}
		
		this.toBox = (EditText) this.findViewById(R.id.toBox);
		this.bodyBox = (EditText) this.findViewById(R.id.bodyBox);
		this.txtSmsLength = (TextView) this.findViewById(R.id.txtSmsLength);
		this.txtSmsLeft = (TextView) this.findViewById(R.id.txtSmsLeft);
		
		this.getSendButton = (Button) this.findViewById(R.id.btnSend);
        this.getSendButton.setOnClickListener(this.getSendBtnOnClick);

    	Button getChooseContactButton = (Button) this.findViewById(R.id.btnChooseContact);
    	getChooseContactButton.setOnClickListener(this.getChooseContactBtnOnClick);
		
		if (this.smsLeft != -1) {
			this.txtSmsLeft.setText(this.getString(R.string.g_sms_left, this.smsLeft));
		}
		
		this.bodyBox.addTextChangedListener(new TextWatcher() {
	         public void afterTextChanged(Editable s) {
	         }
	         public void beforeTextChanged(CharSequence s, int start,
	               int count, int after) {
	         }
	         public void onTextChanged(CharSequence s, int start,
	                   int before, int count) {
	        	 // Example: with smsLength 160, typing 165 characters gives -5 and disables Send;
	        	 // deleting back to 160 gives 0 and enables it again.
	        	 smsCurrentLengthLeft = smsLength-s.length();
	        	 txtSmsLength.setText(""+smsCurrentLengthLeft);
	        	 if (smsCurrentLengthLeft<0) {
	        		 getSendButton.setEnabled(false);
	        		 getSendButtonState = false;
	        	 }
	        	 else {
	        		 if (smsCurrentLengthLeft>-1 && getSendButtonState==false) {
	        			 getSendButton.setEnabled(true);
		        		 getSendButtonState = true;
	        		 }
	        	 }
	        		 
	         }
	    });
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("smsLeft", this.smsLeft);
		outState.putInt("smsLength", this.smsLength);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("DEBUGTAG", "onResume VivatelSendSMSForm");
		// A resume right after a successful login skips the network check, because
		// onActivityResult has just filled in fresh session data.
		if (this.isCheckSession) {
			this.checkSidExpiration();
		} else {
			this.isCheckSession = true;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d("DEBUGTAG", "onPause");
		// Leaving the screen cancels a running check or send; the next onResume starts a fresh
		// session check.
		destroyThreads();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("DEBUGTAG", "onDestroy");
		destroyThreads();
	}
	
	/**
	 * Only RUNNING tasks are cancelled; a cancelled task dismisses the dialog in onCancelled
	 * instead of onPostExecute.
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
		// Indeterminate and cancellable; cancelling it goes to onProgressDialogCancel.
		this.pd = ProgressDialog.show(this, "", this.getString(R.string.mtel_send_sms_pd_check_session), true, true, this.onProgressDialogCancel);
    	// Kept in the application object so the tasks can dismiss whichever dialog is current
    	// through mApplication.
    	this.mApplication.setProgressDialog(this.pd);
		this.threadCheckSession = (CheckSessionTask) new CheckSessionTask().execute();
	}
	
	/**
	 * Cancelling during the session check closes the form, since there is no verified session yet;
	 * cancelling during a send only stops the running tasks and keeps the form open.
	 */
	DialogInterface.OnCancelListener onProgressDialogCancel = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            if (threadCheckSession != null && threadCheckSession.getStatus() == AsyncTask.Status.RUNNING) {
			    // session check thread, cancel whole activity
            	finish();
            }
            else {
            	destroyThreads();
            }
        }
    };
	
    OnClickListener getChooseContactBtnOnClick = new OnClickListener() {
		public void onClick(View v) {
    		Intent i = new Intent(VivacomSendSMSForm.this, ChooseContact.class);
    		// The chosen number comes back in onActivityResult under CHOOSE_CONTACT.
    		startActivityForResult(i, CHOOSE_CONTACT);
		}
	};
	
	OnClickListener getSendBtnOnClick = new OnClickListener() {
		public void onClick(View v) {
			if (checkFormData()) {
				VivacomSendSMSForm.this.pd = ProgressDialog.show(v.getContext(), "", VivacomSendSMSForm.this.getString(R.string.mtel_send_sms_pd_sms_send), true, true, onProgressDialogCancel);
				mApplication.setProgressDialog(pd);
				// Kept in a field so destroyThreads can cancel it.
				VivacomSendSMSForm.this.threadSendSms = (SendSmsTask) new SendSmsTask().execute();
			}
		}
	};
	
	/**
	 * Returns true only when the server's response contains "&tab=3"; any other response, a null
	 * response or an exception counts as not sent.
	 */
	private class SendSmsTask extends AsyncTask<Void, Void, Boolean> {
		public static final int HTTP_ERROR_NO_CONNECTION = 1;
		public static final int HTTP_ERROR_SMS_NOT_SEND = 2;
		
		private int httpError = 0;
		
        @Override
        protected Boolean doInBackground(Void... params) {
        	String to = toBox.getText().toString();
        	String body = bodyBox.getText().toString();
        	
        	// Example: to "0888123456" gives lphone "888123456", while phones keeps the full
        	// number; the body is URL-encoded into det.
        	String q = "temp=send_sms.html&msgLen=" + smsCurrentLengthLeft + "&page=1&control=1&type=&lphone=" + to.replaceFirst("08", "8") + "&ls=" + sid + "&phones=" + to + "&det=" + URLEncoder.encode(body);
            String response = null;
            try {
                SendHttpData myBrowser = new SendHttpData("Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)");
                response = myBrowser.sendPostData("https://www.vivacom.bg/online/cgi-bin/web2sms.cgi", q, true);
            }
            catch (Exception e) {
            	Log.d("DEBUGTAG", "Exception: " + e.toString());
            }
            
            Boolean ok;
            if (response != null && response.contains("&tab=3")) {
	        	ok = true;
            }
            else {
            	// Every false result sets this code, so onPostExecute shows the error alert after
            	// every failed send.
            	httpError = HTTP_ERROR_SMS_NOT_SEND;
            	ok = false;
            }
        	
            return ok;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
			if (mApplication.getProgressDialog() != null) {
				mApplication.getProgressDialog().dismiss();
			}
        	if (result) {
		    	bodyBox.setText("");
		    	// Decrements the local counter instead of fetching the count again from the
		    	// server.
		    	smsLeft--;
	    		txtSmsLeft.setText(getString(R.string.g_sms_left, smsLeft));
	    		FlurryAgent.onEvent("VivatelSendSMS", null);
	    		// On success a dialog from getTinyRandomAlertDialog is shown and an analytics
	    		// event is logged.
	    		AlertDialog alertDialog = getTinyRandomAlertDialog();
	    		alertDialog.show();
        	}
        	else {
        		if (this.httpError == HTTP_ERROR_SMS_NOT_SEND) {
	        		FlurryAgent.onEvent("VivatelSendSMS-Error1", null);
	     
	        		AlertDialog.Builder alert = new AlertDialog.Builder(VivacomSendSMSForm.this)
	        		.setTitle(VivacomSendSMSForm.this.getString(R.string.g_send_sms_alert_error_sms))
	        		.setMessage(VivacomSendSMSForm.this.getString(R.string.g_send_sms_alert_error_sms_body))
	        		.setPositiveButton(VivacomSendSMSForm.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
	        		    public void onClick(DialogInterface dialog, int whichButton) {
	                		// ok was pressed
	        		    }
	        		});
	        		alert.show();
        		}
        	}
        }
        
        @Override
        protected void onCancelled() {
        	super.onCancelled();
			if (mApplication.getProgressDialog() != null) {
				mApplication.getProgressDialog().dismiss();
			}
        }
    }
	
	/**
	 * Returns false when no id is saved, when the page lacks the messages-left heading, or when an
	 * exception is thrown; otherwise it stores the id and both counters and returns true.
	 */
	private class CheckSessionTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
        	
        	SharedPreferences sessions = getSharedPreferences("sessions", Context.MODE_PRIVATE);
        	String vivacom_sid = sessions.getString("vivacom_sid", null);
        	if (vivacom_sid != null) {
	            try {
	                SendHttpData myBrowser = new SendHttpData("Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)");
	                String response = myBrowser.sendGetData("https://www.vivacom.bg/online/cgi-bin/web2sms.cgi?temp=send_sms.html&ls=" + vivacom_sid, "", true);
	                
	                // Both fragments of the heading must be present before either value is parsed.
	                if (response.contains("<h2>Остават ви ") && response.contains("съобщения за деня.</h2>")) {
	                	/* find out sms left */
						String tmpSmsLeft = "";
	                    Pattern patt  = Pattern.compile("<h2>Остават ви ([0-9]+) съобщения за деня.</h2>", Pattern.UNIX_LINES | Pattern.DOTALL);
	                    Matcher m = patt.matcher(response);
	                    // If there are several matches, the last one wins.
	                    while (m.find()) {
	                    	tmpSmsLeft = m.group(1);
	                    	Log.d("DEBUGTAG", "smsLeft: " + tmpSmsLeft);
						}
	                    
	                    /* find out sms length */
	                    String tmpSmsLength = "";
                        // Extracts the numeric value attribute of the msgLen input, allowing any
                        // whitespace between the attributes.
                        m = Pattern.compile("<input type=\"text\" name=\"msgLen\"[ \n\r\t]+tabindex=-1[ \n\r\t]+value=\"([0-9]+)\" style=\"margin-right:115px;width: 25px;\">", Pattern.UNIX_LINES | Pattern.DOTALL).matcher(response);
	                    while (m.find()) {
	                    	tmpSmsLength = m.group(1);
	                    	Log.d("DEBUGTAG", "smsLength: " + tmpSmsLength);
						}
		        		
	                    // These fields are written on the background thread and read by the UI in
	                    // onPostExecute.
	                    sid = vivacom_sid;
	                    // An empty string here, when a pattern did not match, makes parseInt
	                    // throw; the catch below then leads to a false result and to login.
	                    smsLeft = Integer.parseInt(tmpSmsLeft);
	                    smsLength = Integer.parseInt(tmpSmsLength);
	                    return true;
	                }
	            }
	            catch (Exception e) {
	            	Log.d("DEBUGTAG", e.toString());
	            }
        	}
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
	        if (mApplication.getProgressDialog() != null) {
				mApplication.getProgressDialog().dismiss();
			}
        	if (result) {
	    		txtSmsLeft.setText(getString(R.string.g_sms_left, smsLeft));
        	}
        	else {
	        	Intent i = new Intent(VivacomSendSMSForm.this, VivacomLoginForm.class);
        		// The login result is handled in the VIVACOM_LOGIN branch of onActivityResult.
        		startActivityForResult(i, VIVACOM_LOGIN);
        	}
        }
        
        @Override
        protected void onCancelled() {
        	super.onCancelled();
			if (mApplication.getProgressDialog() != null) {
				mApplication.getProgressDialog().dismiss();
			}
        }
    }
    
    /**
     * Request codes that tell the two child activities' results apart.
     */
    private static final int VIVACOM_LOGIN = 4931;
	private static final int CHOOSE_CONTACT = 4919;
	
    /**
     * Handles the contact picker and the login form; each branch reads its extras only when the
     * result is RESULT_OK.
     */
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
    	
    	// choose contact after user clicks button
        if (requestCode == CHOOSE_CONTACT) {
            if (resultCode == RESULT_OK) {
            	Bundle extras = data.getExtras();
                String result = extras.getString("PHONE_NUMBER");
                // Example: "359888123456" becomes "0888123456". Only a leading "3598" or "+3598"
                // is replaced.
                result = result.replaceFirst("^\\+?3598", "08");
                this.toBox.setText(result);
            }
        }
        
    	// login after activity start
        if (requestCode == VIVACOM_LOGIN) {
            if (resultCode == RESULT_OK) {
            	Bundle extras = data.getExtras();
            	// The "url" extra holds the session id used by the send request.
            	this.sid = extras.getString("url");
            	this.smsLeft = Integer.parseInt(extras.getString("sms_left"));
            	this.smsLength = Integer.parseInt(extras.getString("sms_length"));
            	this.txtSmsLeft.setText(getString(R.string.g_sms_left, this.smsLeft));
            	// Stops the onResume that follows from checking the session that was just
            	// obtained.
            	this.isCheckSession = false;
            }
            // Backing out of login closes this form, since it cannot send without a session.
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }
}
