/*
 * Logs in to the operator's web portal and hands the session id and remaining SMS count back to
 * the calling activity. A button, the keyboard's Go action or a stored session starts goLogin,
 * which shows a cancelable progress dialog and runs LoginTask in the background. LoginTask posts
 * the form-encoded credentials, keeps the PHPSESSID cookie, then loads the SMS page and treats the
 * presence of the logout link as proof of login. On success it stores the session id and,
 * depending on the checkbox, the credentials, then finishes with RESULT_OK. Back, cancelling the
 * dialog, pausing or destroying the screen cancel a running task.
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

public class MtelLoginForm extends MyActivity {
    private MyApplication mApplication;
    private LoginTask threadLogin;
    private CheckBox checkBoxRememberMe;
    private EditText usernameBox, passwordBox;
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute on the main thread
     * after the task completes.
     */
    private String sid;
    private ProgressDialog pd = null;
    /**
     * Ends up as the last SMS_LEFT match on the page, or empty when nothing matches.
     */
    private String smsLeft;

    View.OnClickListener getLoginBtnOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            goLogin();
        }
    };

    /**
     * Cancelling the progress dialog aborts the running login and closes the form with
     * RESULT_CANCELED, so the caller never sees a half-finished login.
     */
    DialogInterface.OnCancelListener onProgressDialogCancel = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            destroyThreads();
            setResult(RESULT_CANCELED, (new Intent()).putExtras(new Bundle()));
            finish();
        }
    };

    private void goLogin() {
        // Arguments: no title, indeterminate, and cancelable, so Back on the dialog reaches
        // onProgressDialogCancel.
        pd = ProgressDialog.show(MtelLoginForm.this, "", getString(R.string.mtel_login_form_login_pd), true, true, onProgressDialogCancel);
        // The dialog is kept in MyApplication, and the task's callbacks dismiss it through the
        // application rather than through this field.
        mApplication.setProgressDialog(pd);
        threadLogin = (LoginTask) new LoginTask().execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the form with RESULT_CANCELED and an intent carrying empty extras, so the
        // caller always receives a result intent.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED, (new Intent()).putExtras(new Bundle()));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.mtel_login);

        mApplication = (MyApplication) getApplication();

        usernameBox = (EditText) findViewById(R.id.username);
        passwordBox = (EditText) findViewById(R.id.password);
        passwordBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    goLogin();
                    return true;
                }
                return false;
            }
        });

        checkBoxRememberMe = (CheckBox) findViewById(R.id.chekBoxRememberMe);

        Button getLoginButton = (Button) findViewById(R.id.btnLogin);
        getLoginButton.setOnClickListener(getLoginBtnOnClick);

        SharedPreferences preferences_accounts = getSharedPreferences(Globals.PREFS_ACCOUNTS, MODE_PRIVATE);
        String username = preferences_accounts.getString(MyPreferences.A_MTEL_USERNAME, null);
        String password = preferences_accounts.getString(MyPreferences.A_MTEL_PASSWORD, null);

        // A null username means no account was ever stored; an empty one is what onPostExecute
        // writes when Remember me was off, so the checkbox is ticked only for a non-empty name.
        if (username != null) {
            if (!username.equalsIgnoreCase("")) {
                checkBoxRememberMe.setChecked(true);
            }
            usernameBox.setText(username);
            passwordBox.setText(password);
            SharedPreferences preferences_sessions = getSharedPreferences(Globals.PREFS_SESSIONS, MODE_PRIVATE);
            // A stored session id triggers an immediate login with the filled-in fields, so a
            // returning user passes through without pressing the button.
            if (preferences_sessions.getString(MyPreferences.S_MTEL_SID, null) != null) {
                goLogin();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here means onPostExecute never runs for that task; onCancelled dismisses the
        // dialog instead.
        destroyThreads();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyThreads();
    }

    /**
     * Encodes with the portal's charset; if that charset is unsupported, the raw value is sent
     * unencoded.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, Globals.MTEL_DEFAUTL_ENCODING);
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private void destroyThreads() {
        // Only a task still in the RUNNING state is cancelled; a pending or finished one is left
        // as it is.
        if ((threadLogin != null) && (threadLogin.getStatus() == AsyncTask.Status.RUNNING)) {
            threadLogin.cancel(true);
        }
    }

    /**
     * Returns true only when the session cookie arrived and the SMS page shows the logout link;
     * any exception counts as a failed login.
     */
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Both fields are URL-encoded, so a password such as "a&b c" is sent as "a%26b+c" and
            // cannot break the form body.
            String postData = "username=" + urlEncode(usernameBox.getText().toString())
                    + "&password=" + urlEncode(passwordBox.getText().toString());
            try {
                WebHTTPClient myBrowser = new WebHTTPClient(Globals.USER_AGENT, Globals.MTEL_DEFAUTL_ENCODING);
                // Redirects are not followed, so the cookie is taken from the login response
                // itself.
                myBrowser.sendPostData("https://" + Globals.MTEL_SITE + "/1/mm/auth/mc/auth/ma/login", postData, false);
                // The client keeps the received PHPSESSID and sends it with the next request.
                sid = myBrowser.getRecievedCookie("PHPSESSID");
                if (sid == null) {
                    return false;
                }
                // This request follows redirects, and the logout link on the page it lands on is
                // the only check that the login took.
                String response = myBrowser.sendGetData("https://www.mtel.bg/sms-center", "", true);
                if (response == null || !response.contains("href=\"/1/mm/auth/mc/auth/ma/logout/mo/1\">")) {
                    return false;
                }

                smsLeft = "";
                Matcher m = MtelSendSMSForm.SMS_LEFT.matcher(response);
                // Every match overwrites the previous one, so smsLeft holds the last number on the
                // page.
                while (m.find()) {
                    smsLeft = m.group(1);
                }
                return true;
            } catch (Exception e) {
                Log.d(MyLog.DEBUGTAG, "Exception: " + e.toString());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mApplication.getProgressDialog() != null) {
                mApplication.getProgressDialog().dismiss();
            }

            // The session id is committed to the sessions store so that the next onCreate can log
            // in again automatically.
            if (result) {
                SharedPreferences preferences_sessions = getSharedPreferences(Globals.PREFS_SESSIONS, MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences_sessions.edit();
                editor.putString(MyPreferences.S_MTEL_SID, sid);
                editor.commit();

                editor = getSharedPreferences(Globals.PREFS_ACCOUNTS, MODE_PRIVATE).edit();
                boolean remember = checkBoxRememberMe.isChecked();
                // When Remember me is off, empty strings replace the stored credentials rather
                // than removing them; onCreate relies on that to leave the checkbox clear.
                editor.putString(MyPreferences.A_MTEL_USERNAME, remember ? usernameBox.getText().toString() : "");
                editor.putString(MyPreferences.A_MTEL_PASSWORD, remember ? passwordBox.getText().toString() : "");
                editor.commit();

                // The caller reads the extras "sid" and "sms_left".
                Bundle stats = new Bundle();
                stats.putString("sid", sid);
                stats.putString("sms_left", smsLeft);
                setResult(RESULT_OK, (new Intent()).putExtras(stats));
                finish();
            } else {
                // On failure only an alert is shown and the form stays open for another try.
                new AlertDialog.Builder(MtelLoginForm.this).setTitle(getString(R.string.g_wrong_login))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            }
        }

        @Override
        protected void onCancelled() {
            // After a cancel, onPostExecute is skipped, so the progress dialog is dismissed here.
            super.onCancelled();
            if (mApplication.getProgressDialog() != null) {
                mApplication.getProgressDialog().dismiss();
            }
        }
    }
}
