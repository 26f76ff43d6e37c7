/*
 * Logs in to a web SMS service over HTTPS and returns the session token and message counters to
 * the calling activity. goLogin shows a cancelable progress dialog, registers it on the
 * application object and starts LoginTask. LoginTask posts the credentials, takes the token from a
 * meta refresh URL, then loads the send page and scrapes two counters from it. On success
 * onPostExecute stores the token in the sessions preferences, saves or blanks the credentials as
 * the checkbox says, and finishes with RESULT_OK. Back, dialog cancel and failure keep the form
 * open or finish with RESULT_CANCELED. Stored credentials prefill the form, and a stored session
 * starts an automatic login.
 */
package com.ralnevo.bgsmssender;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VivacomLoginForm extends MyActivity {

    private EditText usernameBox;
    private EditText passwordBox;
    private CheckBox checkBoxRememberMe;
    
    /**
     * Also registered on the application object, and both dismiss paths read it from there rather
     * than from this field.
     */
    private ProgressDialog pd                  = null;
    /**
     * Kept so destroyThreads can cancel the task; after repeated logins it refers only to the
     * newest task.
     */
    private LoginTask threadLogin = null;
  
    private MyApplication mApplication;
    
    /**
     * The ls token; it is written on the background thread and read in onPostExecute after the
     * task completes.
     */
    private String stateURL;
    /**
     * Digits scraped from the send page; an empty string when the page matched but this pattern
     * did not, and null before any successful run.
     */
    private String smsLeft;
    private String smsLength;
    
    View.OnClickListener getLoginBtnOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            goLogin();
        }
     };
     
     private void goLogin() {
        // Indeterminate and cancelable, so pressing back on the dialog fires
        // onProgressDialogCancel.
        pd = ProgressDialog.show(this,
                "",
                getString(R.string.mtel_login_form_login_pd ),
                true,
                true,
                onProgressDialogCancel);
        
        mApplication.setProgressDialog(pd);

        // Every call starts a new task; an earlier running task is not cancelled here.
        threadLogin = (LoginTask) new LoginTask().execute();
    }
    
    // On clicked CANCEL from Progress dialog 
    DialogInterface.OnCancelListener onProgressDialogCancel =
        new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Cancels the running task and finishes with RESULT_CANCELED and an empty extras
                // bundle, so the caller gets a non-null intent.
                destroyThreads();
                
                Bundle stats = new Bundle();
                
                setResult(RESULT_CANCELED,(new Intent()).putExtras(stats));
                finish();
            }
        };
    
        
     @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
         boolean ret = false;
         
         // Back is consumed and ends the same way as a progress-dialog cancel; other keys keep
         // default handling.
         if (keyCode == KeyEvent.KEYCODE_BACK) {
             Bundle stats = new Bundle();
             
             setResult(RESULT_CANCELED,(new Intent()).putExtras(stats));
             finish();
             ret = true;
         }
         else{
             ret = super.onKeyDown(keyCode, event);
         }
         
         return ret;
     }
     
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vivacom_login);

        mApplication  = ((MyApplication)this.getApplication());

        usernameBox = (EditText) findViewById(R.id.username);
        passwordBox = (EditText) findViewById(R.id.password);
        passwordBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // The Go action on the keyboard starts the same login as the button.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    
                    goLogin();
                 
                    handled = true;
                }
                return handled;
            }
        });
       
        this.checkBoxRememberMe = (CheckBox) findViewById(R.id.chekBoxRememberMe);
        
        Button getLoginButton = (Button) findViewById(R.id.btnLogin);
        getLoginButton.setOnClickListener(getLoginBtnOnClick);
        
        SharedPreferences prefSettings = getSharedPreferences("accounts", MODE_PRIVATE);
        String usernamePref            = prefSettings.getString("vivacom_username", null);
        String passwordPref            = prefSettings.getString("vivacom_password", null);
        
        if (usernamePref != null) {
            // The box is ticked only for a non-empty stored username; the blanks saved after an
            // unticked login leave it unticked.
            if (!usernamePref.equalsIgnoreCase("")) {
                this.checkBoxRememberMe.setChecked(true);
            }
            
            usernameBox.setText(usernamePref);
            passwordBox.setText(passwordPref);
            
            SharedPreferences prefSessions = getSharedPreferences("sessions", MODE_PRIVATE);
            String urlSession              = prefSessions.getString("vivacom_sid", null);
            // Auto-login runs whenever a session key is stored, even when the stored username is
            // empty.
            if (urlSession != null) {
                goLogin();
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        Log.d("DEBUGTAG", "onPause");
        
        // Leaving the screen cancels a running login; cancel(true) makes onCancelled run instead
        // of onPostExecute, so no result is set.
        destroyThreads();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("DEBUGTAG", "onDestroy");
        
        destroyThreads();
    }
    
    private void destroyThreads() {
        if (threadLogin != null) { 
            // Only a RUNNING task is cancelled; a PENDING or FINISHED one is left alone.
            if (threadLogin.getStatus() == AsyncTask.Status.RUNNING) {        
                threadLogin.cancel(true);
            }
        }
    }
     
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {
        
        @Override
        protected Boolean doInBackground(Void... param) {
            String username = usernameBox.getText().toString();
            String password = passwordBox.getText().toString();
            
            // Form-encoding keeps & or = in a value from splitting the fields; for example, a&b is
            // sent as a%26b.
            String usernameEncoded = URLEncoder.encode(username);
            String passwordEncoded = URLEncoder.encode(password);
            String postData = "username=" + usernameEncoded + "&password=" + passwordEncoded + 
                              "&temp=login.html&forgottenpass=1";
          
            // Reset first, so a failed first step sends the second request with an empty ls value.
            stateURL = "";
            try {
               SendHttpData myBrowser = new SendHttpData("Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)");
               
               String urlStr = "https://www.vivacom.bg/online/cgi-bin/web2sms.cgi?temp=login.html&ls=0";
               String httpLogin = myBrowser.sendPostData(urlStr, postData, false);
              
               // Captures the text after ls= up to the closing quote; the loop keeps the last
               // match on the page.
               Pattern patt = Pattern.compile("<meta http-equiv=\"refresh\" content=\"0; URL=.*?ls=([^\"]+)\"", Pattern.UNIX_LINES | Pattern.DOTALL);
               Matcher m = patt.matcher(httpLogin);

               while (m.find()) { 
                   stateURL = m.group(1);
                   Log.d("DEBUGTAG", "Url found");               
               }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("DEBUGTAG", "Url: " + e.toString());
            }
               
            // Open the send SMS page and read the counters
            try {
                String httpSendSms;
                
                String urlStr = "https://www.vivacom.bg/online/cgi-bin/web2sms.cgi?temp=send_sms.html&ls=" + stateURL;
               
                SendHttpData myBrowser = new SendHttpData("Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)");
                
                httpSendSms = myBrowser.sendGetData(urlStr, "", true);
                
                // Success depends only on both heading fragments appearing on the send page; the
                // counters below may still stay empty and true is returned.
                if(httpSendSms.contains("<h2>Остават ви ") && httpSendSms.contains("съобщения за деня.</h2>")){
                    smsLeft  = "";
                   
                    Pattern patt = Pattern.compile("<h2>Остават ви ([0-9]+) съобщения за деня.</h2>", Pattern.UNIX_LINES | Pattern.DOTALL);
                    Matcher m    = patt.matcher(httpSendSms);
                   
                    while (m.find()) { 
                        smsLeft = m.group(1);
                        Log.d("DEBUGTAG", "smsLeft: " + smsLeft);               
                    }
                    
                    smsLength  = "";
                    
                    // Whitespace of any kind is allowed between the msgLen input's attributes.
                    patt = Pattern.compile("<input type=\"text\" name=\"msgLen\"[ \n\r\t]+tabindex=-1[ \n\r\t]+value=\"([0-9]+)\" style=\"margin-right:115px;width: 25px;\">", Pattern.UNIX_LINES | Pattern.DOTALL);
                    m    = patt.matcher(httpSendSms);
                   
                    while (m.find()) { 
                        smsLength = m.group(1);
                        Log.d("DEBUGTAG", "smsLength: " + smsLength);               
                    }

                    
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // Reached when the heading is missing or either request threw.
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed through the application's reference, which matches the dialog goLogin
            // registered.
            if (mApplication.getProgressDialog() != null) {
                mApplication.getProgressDialog().dismiss();
            }
            

            if (result) {
                SharedPreferences prefSessions = getSharedPreferences("sessions", MODE_PRIVATE);
                SharedPreferences.Editor editorSessions = prefSessions.edit();
                editorSessions.putString("vivacom_sid", stateURL);
                editorSessions.commit();
                
                // Save settings if needed
                SharedPreferences prefSettings = getSharedPreferences("accounts", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefSettings.edit();
                
                // REMEMBER USER&PASS INTO PREFERENCES
                String username;
                String password;
                
                if (checkBoxRememberMe.isChecked()) {
                    username = usernameBox.getText().toString();
                    password = passwordBox.getText().toString();
                    
                    editor.putString("vivacom_username", username);
                    editor.putString("vivacom_password", password);
                }
                else {
                    // Blank strings are written instead of removing the keys, which onCreate reads
                    // as a stored but empty account.
                    editor.putString("vivacom_username", "");
                    editor.putString("vivacom_password", "");
                }
                
                editor.commit();
                // END OF REMEMBER USER&PASS INTO PREFERENCES

                
                Bundle stats = new Bundle();
                // The caller reads these three extras; sms_left and sms_length are digit strings,
                // possibly empty.
                stats.putString("url", stateURL);
                stats.putString("sms_left", smsLeft);
                stats.putString("sms_length", smsLength);
                
                setResult(RESULT_OK,(new Intent()).putExtras(stats));
                finish();
            }
            else {
                AlertDialog.Builder alert = new AlertDialog.Builder(VivacomLoginForm.this)
                .setTitle(getString(R.string.g_wrong_login))
                .setPositiveButton(getString(R.string.ok), 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) { 
                        // do nothing.
                    }
                });
                // On failure the form stays open so the user can correct the fields and retry.
                alert.show();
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

    

}
