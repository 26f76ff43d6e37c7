/*
 * Runs each operator's screens end to end against PortalServer. Each Operator record gives a
 * button, the form and login classes, an account and a valid recipient, and loggedIn, send and
 * alert are the steps the tests chain. loggedIn opens a form, lets it start its login form, fills
 * that form in and hands the login result back, after which the form shows the SMS left. Tests
 * then check PortalServer.sent, the account's count, the form's views and the accounts and
 * sessions preference files. Results that appear later are polled with waitFor.
 */
package com.ralnevo.bgsmssender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.PortalServer;

public class OperatorsTest extends AppTestCase {

    /** One operator's screens, account on the stand-in and recipient format. */
    static final class Operator {
        /**
         * Key of the account in PortalServer and prefix of the stored preference keys, as in
         * mtel_username and mtel_sid.
         */
        final String portal;
        final int button;
        final Class<? extends Activity> form, login;
        /**
         * User and password must match an account PortalServer loads. The recipient is in the
         * format the form accepts: 359 plus nine digits for MTEL, and 08 plus eight digits for the
         * other two.
         */
        final String user, password, recipient;

        Operator(String portal, int button, Class<? extends Activity> form, Class<? extends Activity> login,
                String user, String password, String recipient) {
            this.portal = portal;
            this.button = button;
            this.form = form;
            this.login = login;
            this.user = user;
            this.password = password;
            this.recipient = recipient;
        }
    }

    static final Operator MTEL = new Operator("mtel", R.id.btnMtel, MtelSendSMSForm.class, MtelLoginForm.class,
            "0881111111", "mtelpass", "359881234567");
    static final Operator GLOBUL = new Operator("globul", R.id.btnGlobul, GlobulSendSMSForm.class, GlobulLoginForm.class,
            "0891111111", "globulpass", "0891234567");
    static final Operator VIVACOM = new Operator("vivacom", R.id.btnVivacom, VivacomSendSMSForm.class, VivacomLoginForm.class,
            "0871111111", "vivapass", "0871234567");
    static final Operator[] ALL = {MTEL, GLOBUL, VIVACOM};

    /** Opens the operator's form from Main and logs in through its login form. */
    static ActivityController<? extends Activity> loggedIn(Operator op, boolean remember) {
        ActivityController<? extends Activity> form = openFromMain(op.button, op.form);
        Activity login = started(form.get(), op.login).get();
        logIn(login, op.user, op.password, remember);
        // Passes the result that logIn left on the login activity back to the form that started
        // it, so this must follow logIn.
        returnResult(form, login);
        return form;
    }

    static void send(Activity form, String to, String body) {
        // Forms without a sender box skip this step; mtelLogsInAndSends checks that the sender
        // arrives as Ivan.
        if (form.findViewById(R.id.fromBox) != null) {
            ((TextView) form.findViewById(R.id.fromBox)).setText("Ivan");
        }
        ((TextView) form.findViewById(R.id.toBox)).setText(to);
        ((TextView) form.findViewById(R.id.bodyBox)).setText(body);
        form.findViewById(R.id.btnSend).performClick();
    }

    private void logsInAndSends(Operator op) {
        Activity form = loggedIn(op, true).get();
        // The account starts with 10 SMS for the day, so one send must bring it to 9.
        assertEquals("SMS left today: 10", text(form, R.id.txtSmsLeft));

        send(form, op.recipient, "Здравей, как си?");
        // The counter changes only after PortalServer has taken the message, so the checks below
        // wait for it.
        waitFor("the sent SMS", () -> text(form, R.id.txtSmsLeft).equals("SMS left today: 9"));

        // Index 0 relies on PortalServer.sent being empty when the test starts, as reset leaves
        // it.
        PortalServer.Sms sms = PortalServer.sent.get(0);
        assertEquals(op.portal, sms.portal);
        assertEquals(op.recipient, sms.recipient);
        assertEquals("Здравей, как си?", sms.text);
        assertEquals(9, PortalServer.account(op.portal, op.user).left());
        // A successful send clears the body, and remember=true stored the user name under
        // portal_username.
        assertEquals("", text(form, R.id.bodyBox));
        assertEquals(op.user, form.getSharedPreferences("accounts", Context.MODE_PRIVATE).getString(op.portal + "_username", null));
    }

    @Test
    public void mtelLogsInAndSends() {
        logsInAndSends(MTEL);
        assertEquals("Ivan", PortalServer.sent.get(0).sender);
    }

    @Test
    public void globulLogsInAndSends() {
        logsInAndSends(GLOBUL);
    }

    @Test
    public void vivacomLogsInAndSends() {
        logsInAndSends(VIVACOM);
    }

    @Test
    public void vivacomPasswordWithFormCharactersLogsIn() {
        // Both & and + mean something in a form body, and PortalServer splits on & and URL-decodes
        // each value. The login therefore succeeds only if the form encodes the password.
        Operator op = new Operator("vivacom", R.id.btnVivacom, VivacomSendSMSForm.class, VivacomLoginForm.class,
                "0872222222", "viva&pass+1", "0871234567");
        assertEquals("SMS left today: 10", text(loggedIn(op, false).get(), R.id.txtSmsLeft));
    }

    /** Waits for an alert with that title, or with that message where title is null. */
    static AlertDialog alert(String title, String message) {
        // Only the latest dialog is polled, so an older alert that is still showing cannot satisfy
        // the wait once a newer one appears. When both arguments are null, any showing dialog
        // passes.
        waitFor("alert " + title + " " + message, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && (title == null || title.equals(String.valueOf(shadowOf(d).getTitle())))
                    && (message == null || message.equals(String.valueOf(shadowOf(d).getMessage())));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String sid(Context context, Operator op) {
        // Null when no session id is stored for that portal.
        return context.getSharedPreferences("sessions", Context.MODE_PRIVATE).getString(op.portal + "_sid", null);
    }

    @Test
    public void wrongPasswordAlertsAndStoresNoSession() {
        for (Operator op : ALL) {
            Activity login = started(openFromMain(op.button, op.form).get(), op.login).get();
            logIn(login, op.user, "wrong", true);
            alert("Wrong username or password", null).dismiss();
            // A failed login keeps the login screen open and writes no portal_sid.
            assertFalse(login.isFinishing());
            assertNull(sid(login, op));
        }
    }

    @Test
    public void storedSessionSkipsLoginAndAnExpiredOneLogsInAgainByItself() throws Exception {
        for (Operator op : ALL) {
            loggedIn(op, true);
            Activity again = openFromMain(op.button, op.form).get();
            waitFor("the session check", () -> text(again, R.id.txtSmsLeft).equals("SMS left today: 10"));
            // With a valid stored session, the form checks it and starts no login activity.
            assertNull(shadowOf(again).peekNextStartedActivity());

            // reset drops every server session and restores the counts, so the stored sid is now
            // invalid. The next open must go through the login form, which returns RESULT_OK
            // without logIn being called.
            PortalServer.reset();
            ActivityController<? extends Activity> expired = openFromMain(op.button, op.form);
            Activity login = started(expired.get(), op.login).get();
            returnResult(expired, login);
            assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
            assertEquals("SMS left today: 10", text(expired.get(), R.id.txtSmsLeft));
        }
    }

    @Test
    public void logoutRemovesTheSession() {
        for (Operator op : ALL) {
            Activity form = loggedIn(op, false).get();
            assertTrue(sid(form, op) != null);
            form.onOptionsItemSelected(menuItem(form, R.id.menu_operators_logout));
            assertTrue(form.isFinishing());
            assertNull(sid(form, op));
            // After logout the next open must start the login form again.
            started(openFromMain(op.button, op.form).get(), op.login);
        }
    }

    @Test
    public void invalidFormsAlertAndSendNothing() {
        String mtelFormat = "The recipient must be a number like 359881234567.";
        String format = "The recipient must be a number like 0881234567.";
        // Each case is operator, recipient, body and the expected error. For example, 35988123456
        // is rejected for MTEL because it has 359 plus only eight digits, and 088123456 is one
        // digit short for the 08 format. None of these forms is logged in, yet each must still
        // alert.
        Object[][] cases = {
            {MTEL, "0881234567", "Hi", mtelFormat}, {MTEL, "35988123456", "Hi", mtelFormat},
            {MTEL, "359881234567", "", "Enter the message."},
            {GLOBUL, "359881234567", "Hi", format}, {GLOBUL, "088123456", "Hi", format},
            {GLOBUL, "0881234567", "", "Enter the message."},
            {VIVACOM, "359881234567", "Hi", format}, {VIVACOM, "08812345678", "Hi", format},
            {VIVACOM, "0881234567", "", "Enter the message."},
        };
        for (Object[] c : cases) {
            Activity form = openFromMain(((Operator) c[0]).button, ((Operator) c[0]).form).get();
            started(form, ((Operator) c[0]).login);
            send(form, (String) c[1], (String) c[2]);
            alert("Error", (String) c[3]).dismiss();
        }
        // The MTEL form with its sender box left empty, a case send() cannot produce because it
        // always fills the sender.
        Activity mtel = openFromMain(MTEL.button, MTEL.form).get();
        started(mtel, MTEL.login);
        ((TextView) mtel.findViewById(R.id.toBox)).setText("359881234567");
        ((TextView) mtel.findViewById(R.id.bodyBox)).setText("Hi");
        mtel.findViewById(R.id.btnSend).performClick();
        alert("Error", "Enter the sender.");
        // No case may reach PortalServer.
        assertTrue(PortalServer.sent.isEmpty());
    }

    @Test
    public void lengthCounterDisablesSendPastTheLimit() {
        // Body limits in ALL order. txtSmsLength shows the limit minus the length: 161 characters
        // against 160 gives -1 and disables Send, while exactly 160 gives 0 and keeps it enabled.
        int[] limits = {100, 160, 160};
        for (int i = 0; i < ALL.length; i++) {
            Activity form = loggedIn(ALL[i], false).get();
            TextView body = form.findViewById(R.id.bodyBox);
            body.setText("x".repeat(limits[i] + 1));
            assertEquals("-1", text(form, R.id.txtSmsLength));
            assertFalse(form.findViewById(R.id.btnSend).isEnabled());
            body.setText("x".repeat(limits[i]));
            assertEquals("0", text(form, R.id.txtSmsLength));
            assertTrue(form.findViewById(R.id.btnSend).isEnabled());
        }
    }

    @Test
    public void sendWithNoSmsLeftShowsTheNotSentAlert() {
        for (Operator op : ALL) {
            Activity form = loggedIn(op, false).get();
            // Using up the allowance of 10 makes left() 0, so the portal refuses the message.
            PortalServer.account(op.portal, op.user).sentToday = 10;
            send(form, op.recipient, "Hi");
            alert("SMS not sent", "The portal did not accept the message.").dismiss();
        }
        assertTrue(PortalServer.sent.isEmpty());
    }

    @Test
    public void menuSwitchesOperator() {
        for (Operator op : ALL) {
            // Every ordered pair of different operators is tried, six in all; picking one must
            // start the target's form and finish the current one.
            for (Operator to : ALL) {
                if (to == op) {
                    continue;
                }
                Activity form = openFromMain(op.button, op.form).get();
                started(form, op.login);
                int item = to == MTEL ? R.id.menu_operators_mtel : to == GLOBUL ? R.id.menu_operators_globul : R.id.menu_operators_vivatel;
                assertTrue(form.onOptionsItemSelected(menuItem(form, item)));
                started(form, to.form);
                assertTrue(form.isFinishing());
            }
        }
    }
}
