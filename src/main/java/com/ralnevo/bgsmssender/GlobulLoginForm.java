/*
 * Signs the user in to a web portal and returns a session id, plus values scraped from its SMS
 * compose page, as this activity's result. goLogin shows a cancelable progress dialog, stores it
 * in MyApplication and starts LoginTask. The task sends the credentials, keeps the JSESSIONID
 * cookie, then fetches the compose page with that cookie and counts a logout link as success.
 * onPostExecute saves the session id, and the credentials when remember-me is ticked, then
 * finishes with RESULT_OK. A failure shows an alert and keeps the form open. Dialog cancel,
 * onPause and onDestroy stop a running task through destroyThreads.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlobulLoginForm extends MyActivity {
    private MyApplication mApplication;
    /**
     * Holds the last task started by goLogin, so destroyThreads can cancel it.
     */
    private LoginTask threadLogin;
    private CheckBox checkBoxRememberMe;
    private EditText usernameBox, passwordBox;
    /**
     * Session cookie from the login request. doInBackground writes it and onPostExecute reads it.
     */
    private String sid;
    private ProgressDialog pd = null;
    /**
     * Counts scraped as digit strings. Each stays "" when its pattern finds nothing.
     */
    private String smsLeft;
    private String smsLength;
    private String formBrand; // hidden value!
    private String formModel; // hidden value!
    private String formProcess; // hidden value!
    private String formSmsenttime; // hidden value!

    View.OnClickListener getLoginBtnOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            goLogin();
        }
    };

    /**
     * Runs when the progress dialog is cancelled, which is possible because goLogin creates it
     * cancelable. It stops the task and leaves with RESULT_CANCELED.
     */
    DialogInterface.OnCancelListener onProgressDialogCancel = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            destroyThreads();
            Bundle stats = new Bundle();
            setResult(RESULT_CANCELED, (new Intent()).putExtras(stats));
            finish();
        }
    };

    private void goLogin() {
        // The dialog is also handed to MyApplication because LoginTask dismisses it through
        // mApplication.getProgressDialog(), not through pd.
        pd = ProgressDialog.show(GlobulLoginForm.this, "", getString(R.string.mtel_login_form_login_pd), true, true, onProgressDialogCancel);
        mApplication.setProgressDialog(pd);
        // Each call starts a new task and overwrites threadLogin, so only the latest task can be
        // cancelled by destroyThreads.
        threadLogin = (LoginTask) new LoginTask().execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back consumes the key and leaves with RESULT_CANCELED. A running task is then cancelled
        // when onPause follows.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Bundle stats = new Bundle();
            setResult(RESULT_CANCELED, (new Intent()).putExtras(stats));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.globul_login);

        mApplication = (MyApplication) getApplication();

        usernameBox = (EditText) findViewById(R.id.username);
        passwordBox = (EditText) findViewById(R.id.password);
        passwordBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false; 
                // Only the IME Go action submits. Other actions return false so the default editor
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) { 
                    goLogin();
                    handled = true; 
                } 
                return handled; 
            } 
        }); 

        checkBoxRememberMe = (CheckBox) findViewById(R.id.chekBoxRememberMe);

        Button getLoginButton = (Button) findViewById(R.id.btnLogin);
        getLoginButton.setOnClickListener(getLoginBtnOnClick);

        SharedPreferences preferences_accounts = getSharedPreferences(Globals.PREFS_ACCOUNTS, MODE_PRIVATE);
        String username = preferences_accounts.getString("globul_username", null);
        String password = preferences_accounts.getString("globul_password", null);

        // A stored username of "" leaves the box unticked but still fills the fields and reaches
        // the session check. onPostExecute writes "" when remember-me was off.
        if (username != null) {
            if (!username.equalsIgnoreCase("")) {
                checkBoxRememberMe.setChecked(true);
            }
            usernameBox.setText(username);
            passwordBox.setText(password);
            SharedPreferences preferences_sessions = getSharedPreferences(Globals.PREFS_SESSIONS, MODE_PRIVATE);
            String globul_sid = preferences_sessions.getString("globul_sid", null);
            // A stored sid only triggers an automatic attempt. LoginTask still sends the
            // credentials now in the boxes and obtains a new sid.
            if (globul_sid != null) {
                goLogin();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (BuildConfig.DEBUG)
            Log.d("DEBUGTAG", "onPause");
        // Cancelling here covers leaving the screen mid-login, including after back or finish.
        destroyThreads();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (BuildConfig.DEBUG)
            Log.d("DEBUGTAG", "onDestroy");
        destroyThreads();
    }

    /**
     * Every Java runtime must support UTF-8, so the fallback to the raw value is not expected to
     * run.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Only a RUNNING task is cancelled. cancel(true) may interrupt the worker thread, and
     * AsyncTask then calls onCancelled instead of onPostExecute.
     */
    private void destroyThreads() {
        if ((threadLogin != null) && (threadLogin.getStatus() == AsyncTask.Status.RUNNING)) {
            threadLogin.cancel(true);
        }
    }

    private class LoginTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {

            String username = usernameBox.getText().toString();
            String password = passwordBox.getText().toString();
            // The continuation parameter is sent as a fixed string that is already
            // percent-encoded.
            String postData = "username=" + urlEncode(username) + "&password=" + urlEncode(password)
            + "&action=&refid=&continuation=%252Fmyglobul.portal%253F%2526pkey%253D0%2526action%253Duserhome%2526jkey%253D0";
            boolean success;
            // sid is reset first, so an exception before the cookie is read leaves "" rather than
            // the previous attempt's sid.
            sid = "";
            try {
                String sURL = "https://my.globul.bg/mg/myglobul.portal?action=loginexec";
                SendHttpData myBrowser = new SendHttpData(Globals.USER_AGENT);
                myBrowser.sendPostData(sURL, postData, false);
                sid = myBrowser.getRecievedCookie("JSESSIONID");

                // the session id itself is a secret and is not logged
                if (BuildConfig.DEBUG)
                    Log.d("DEBUGTAG", "Sid received: " + (sid != null && sid.length() > 0));

            } catch (Exception e) {
                e.printStackTrace();
                if (BuildConfig.DEBUG)
                    Log.d("DEBUGTAG", "Url: " + e.toString());
            }

            // This step runs even when the login request threw, so success is decided only by the
            // page check below.
            try {

                SendHttpData myBrowser = new SendHttpData(Globals.USER_AGENT);
                myBrowser.setCookie("JSESSIONID", sid);
                String sURL = "https://my.globul.bg/mg/myglobul.w2s?action=composesms";

                String response = myBrowser.sendGetData(sURL, "", true);

                // A logout link on the compose page marks a logged-in session. Without it the task
                // reports false.
                if (response.contains("href=\"/mg/myglobul.portal?action=logout\"")) {

                    // succsessful

                    smsLeft = "";
                    String REG_EX = "<input type=\"hidden\" name=\"daycreditsmsleft\" value=\"([0-9]+)\" >";
                    Pattern patt = Pattern.compile(REG_EX, Pattern.DOTALL | Pattern.UNIX_LINES);
                    Matcher matcher = patt.matcher(response);
                    // When there are several matches the loop keeps the last one. When there are
                    // none, smsLeft stays "".
                    while (matcher.find()) {
                        smsLeft = matcher.group(1);
                        if (BuildConfig.DEBUG)
                            Log.d("DEBUGTAG", "smsLeft: " + smsLeft);
                    }

                    smsLength = "";
                    // The pattern matches the page markup literally, including its exact spacing
                    // and attribute order. Any other layout leaves smsLength as "".
                    REG_EX = "<span class=\"comment\">Оставащи символи: <input type=\"text\" name=\"remainingChars\" id=\"remainingChars\"  value=\"([0-9]+)\" readonly   maxlength=\"3\" style=\"width: 25px; \"></span>";
                    patt = Pattern.compile(REG_EX, Pattern.DOTALL | Pattern.UNIX_LINES);
                    matcher = patt.matcher(response);
                    while (matcher.find()) {
                        smsLength = matcher.group(1);
                        if (BuildConfig.DEBUG)
                            Log.d("DEBUGTAG", "smsLength: " + smsLength);
                    }
                    
                    
                    formBrand = "";
                    // [ \n\r\t]+ accepts any run of whitespace between attributes. The lazy (.*?)
                    // stops at the first closing quote, so the captured value never contains a
                    // quote.
                    REG_EX = "<input[ \n\r\t]+type=\"hidden\"[ \n\r\t]+name=\"brand\"[ \n\r\t]+value=\"(.*?)\"[ \n\r\t]+/>";
                    patt = Pattern.compile(REG_EX, Pattern.DOTALL | Pattern.UNIX_LINES);
                    matcher = patt.matcher(response);
                    while (matcher.find()) {
                        formBrand = matcher.group(1);
                        if (BuildConfig.DEBUG)
                            Log.d("DEBUGTAG", "formBrand: " + formBrand);
                    }
                    
                    formModel = "";
                    REG_EX = "<input[ \n\r\t]+type=\"hidden\"[ \n\r\t]+name=\"model\"[ \n\r\t]+value=\"(.*?)\"[ \n\r\t]+/>";
                    patt = Pattern.compile(REG_EX, Pattern.DOTALL | Pattern.UNIX_LINES);
                    matcher = patt.matcher(response);
                    while (matcher.find()) {
                        formModel = matcher.group(1);
                        if (BuildConfig.DEBUG)
                            Log.d("DEBUGTAG", "formModel: " + formModel);
                    }
                    
                    formProcess = "";
                    REG_EX = "<input[ \n\r\t]+type=\"hidden\"[ \n\r\t]+name=\"process\"[ \n\r\t]+value=\"(.*?)\"[ \n\r\t]+/>";
                    patt = Pattern.compile(REG_EX, Pattern.DOTALL | Pattern.UNIX_LINES);
                    matcher = patt.matcher(response);
                    while (matcher.find()) {
                        formProcess = matcher.group(1);
                        if (BuildConfig.DEBUG)
                            Log.d("DEBUGTAG", "formProcess: " + formProcess);
                    }
                    
                    formSmsenttime = "";
                    // Unlike the three patterns above, this one expects upper-case HIDDEN and
                    // single spaces between the first attributes, and it captures digits only.
                    REG_EX = "<input[ \n\r\t]+type=\"HIDDEN\" name=\"smssenttime\" value=\"([0-9]+)\"[ \n\r\t]+/>";
                    patt = Pattern.compile(REG_EX, Pattern.DOTALL | Pattern.UNIX_LINES);
                    matcher = patt.matcher(response);
                    while (matcher.find()) {
                        formSmsenttime = matcher.group(1);
                        if (BuildConfig.DEBUG)
                            Log.d("DEBUGTAG", "formSmsenttime: " + formSmsenttime);
                    }

                    success = true;
                } else {
                    success = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The dialog is dismissed through the reference held by MyApplication.
            if (mApplication.getProgressDialog() != null) {
                mApplication.getProgressDialog().dismiss();
            }

            if (result) {

                // The sid is saved so a later onCreate can start an automatic login.
                SharedPreferences preferences_sessions = getSharedPreferences(Globals.PREFS_SESSIONS, MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences_sessions.edit();
                editor.putString("globul_sid", sid);
                editor.commit();

                SharedPreferences preferences_accounts = getSharedPreferences(Globals.PREFS_ACCOUNTS, MODE_PRIVATE);
                editor = preferences_accounts.edit();
                // When unticked, empty strings are written instead of removing the keys, so
                // onCreate later reads "" rather than null.
                if (checkBoxRememberMe.isChecked()) {
                    String username = usernameBox.getText().toString();
                    String password = passwordBox.getText().toString();
                    editor.putString("globul_username", username);
                    editor.putString("globul_password", password);
                } else {
                    editor.putString("globul_username", "");
                    editor.putString("globul_password", "");
                }
                editor.commit();

                // The result extras hold sid, sms_left, sms_length and the four hidden form
                // values. Any value the page did not match is "".
                Bundle stats = new Bundle();
                stats.putString("sid", sid);
                stats.putString("sms_left", smsLeft);
                stats.putString("sms_length", smsLength);
                
                stats.putString("formBrand", formBrand);
                stats.putString("formModel", formModel);
                stats.putString("formProcess", formProcess);
                stats.putString("formSmsenttime", formSmsenttime);

                setResult(RESULT_OK, (new Intent()).putExtras(stats));

                finish();
            } else {
                // On failure the activity stays open for a retry. The OK button only closes the
                // alert.
                new AlertDialog.Builder(GlobulLoginForm.this).setTitle(getString(R.string.g_wrong_login))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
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
