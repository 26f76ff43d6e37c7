/*
 * Tests of the contact choosers and of how each operator's send form rewrites a picked number.
 * pick finds a contact by looking up each list row's id in ContactsProvider.PHONES. The form tests
 * open a form from Main, take the login screen it starts, start the chooser from the form's
 * button, and pass the chooser's result back before reading the recipient box.
 */
package com.ralnevo.bgsmssender;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.ContactsProvider;

public class ContactsTest extends AppTestCase {

    /** Clicks the contact with that name in the chooser's list. */
    static void pick(Activity chooser, String name) {
        ListView list = chooser.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Row ids are 1-based indexes into PHONES, and column 1 holds the name; for example id
            // 1 reads PHONES[0][1].
            if (ContactsProvider.PHONES[(int) list.getItemIdAtPosition(i) - 1][1].equals(name)) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // Failing here keeps a renamed contact from making a test click nothing and pass silently.
        throw new AssertionError("no contact " + name);
    }

    @Test
    public void aPickedContactLandsInTheRecipientBoxInTheOperatorsFormat() {
        // The order follows OperatorsTest.ALL. The first operator keeps the 359 international
        // form, and the other two get the local form with a leading 0.
        String[] expected = {"359881234567", "0881234567", "0881234567"};
        for (int i = 0; i < OperatorsTest.ALL.length; i++) {
            ActivityController<? extends Activity> form = openFromMain(OperatorsTest.ALL[i].button, OperatorsTest.ALL[i].form);
            // Each form starts its login screen first. started consumes that intent, so the next
            // started activity checked is the chooser.
            started(form.get(), OperatorsTest.ALL[i].login);
            form.get().findViewById(R.id.btnChooseContact).performClick();
            Activity chooser = started(form.get(), ChooseContact.class).get();
            pick(chooser, "Ivan Petrov");
            // returnResult waits for the chooser to finish, then pauses and stops the form,
            // delivers the result and restarts it, so onActivityResult runs as on a device.
            returnResult(form, chooser);
            assertEquals(expected[i], text(form.get(), R.id.toBox));
        }
    }

    @Test
    public void aNumberWithTheMobilePrefixInsideIsNotRewritten() {
        for (OperatorsTest.Operator op : new OperatorsTest.Operator[] {OperatorsTest.GLOBUL, OperatorsTest.VIVACOM}) {
            ActivityController<? extends Activity> form = openFromMain(op.button, op.form);
            started(form.get(), op.login);
            form.get().findViewById(R.id.btnChooseContact).performClick();
            Activity chooser = started(form.get(), ChooseContact.class).get();
            pick(chooser, "Petar Georgiev");
            returnResult(form, chooser);
            // 359 appears only inside this number, not at its start, so neither form rewrites it.
            assertEquals("029359812", text(form.get(), R.id.toBox));
        }
    }

    @Test
    public void theChooserNormalisesEachNumberForm() {
        // The expected values show that each stored form of a number comes back in the 359
        // international form, for example "359881234567".
        String[][] cases = {
            {"Ivan Petrov", "359881234567"},
            {"Maria Ivanova", "359897654321"},
            {"Georgi Dimitrov", "359877112233"},
        };
        for (String[] c : cases) {
            Activity chooser = Robolectric.buildActivity(ChooseContact.class).setup().get();
            pick(chooser, c[0]);
            assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
            assertEquals(c[1], shadowOf(chooser).getResultIntent().getStringExtra("PHONE_NUMBER"));
        }
    }

    @Test
    public void theChooserOfTheNewerTablesReturnsThePickedContactsNumber() {
        Activity chooser = Robolectric.buildActivity(ChooseContactA.class).setup().get();
        ListView list = chooser.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Cursor contact = (Cursor) list.getItemAtPosition(i);
            // ChooseContactA rows are cursors, so matching is by the display_name column rather
            // than by PHONES. The loop does not stop after the click.
            if (contact.getString(contact.getColumnIndex("display_name")).equals("Maria Ivanova")) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("359897654321", shadowOf(chooser).getResultIntent().getStringExtra("PHONE_NUMBER"));
    }
}
