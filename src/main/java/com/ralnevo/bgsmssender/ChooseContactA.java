/*
 * Contact picker on the ContactsContract provider that returns one phone number as this activity's
 * result. onCreate lists only contacts that have a phone number, ordered by display name. A tap
 * runs lvOnClick, which queries the Phone data rows for that contact and hands the cursor to
 * getColumnData. getColumnData rewrites each number's prefix the same way ChooseContact does and
 * returns it under PHONE_NUMBER with RESULT_OK.
 */
package com.ralnevo.bgsmssender;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class ChooseContactA extends MyActivity {

    private ListAdapter mAdapter;

    AdapterView.OnItemClickListener lvOnClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // id is the contact's id in the list, so its numbers are looked up by contact id
            Uri myContactURI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            // Selecting by CONTACT_ID can return several rows when the contact has more than one
            // number.
            Cursor c = managedQuery(myContactURI, new String[] {
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            }, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] {Long.toString(id)}, null);
            getColumnData(c);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_contact);     

        // The has_phone_number=1 filter keeps out contacts for which the later Phone query would
        // return no rows.
        Cursor c = managedQuery(ContactsContract.Contacts.CONTENT_URI, null, "has_phone_number=1", null,
        "display_name ASC");
        startManagingCursor(c);

        String[] columns = new String[] {
                ContactsContract.Contacts.DISPLAY_NAME
        };
        int[] names = new int[] {
                R.id.name
        };
        mAdapter = new SimpleCursorAdapter(this, R.layout.row_choose_contact, c,
        columns, names);

        ListView lv = (ListView) findViewById(R.id.list);
        lv.setFastScrollEnabled(true);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(lvOnClick);
    }

    private void getColumnData(Cursor cur) {
        // An empty cursor sets no result and leaves the list on screen.
        if (cur.moveToFirst()) {
            String phoneNumber;
            int phoneColumn = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            // setResult runs once per row, so the last number read is the one returned. finish
            // only takes effect after this method returns.
            do {
                // Get the field values
                phoneNumber = cur.getString(phoneColumn);
                phoneNumber = Tools.removeChar(phoneNumber, '-');
                phoneNumber = Tools.removeChar(phoneNumber, '.');
                phoneNumber = Tools.removeChar(phoneNumber, ' ');

                // Example: +359881234567 and 00359881234567 both become 359881234567, and
                // 0881234567 becomes 359881234567 through the 08 to 3598 rewrite.
                if (phoneNumber.startsWith("+359")) {
                    phoneNumber = phoneNumber.substring(1);
                } else if (phoneNumber.startsWith("00359")) {
                    phoneNumber = phoneNumber.replaceFirst("00359", "359");
                } else if (phoneNumber.startsWith("08")) {
                    phoneNumber = phoneNumber.replaceFirst("08", "3598");
                }
                Bundle stats = new Bundle();
                stats.putString("PHONE_NUMBER", phoneNumber);

                Intent mIntent = new Intent().putExtras(stats);
                setResult(RESULT_OK, mIntent);
                finish();
            } while (cur.moveToNext());
        }
    }
}
