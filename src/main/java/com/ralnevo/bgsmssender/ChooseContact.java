/*
 * Lets the user pick an entry from the older Contacts.Phones provider and returns its number as
 * this activity's result. onCreate lists every phone row with its name and number. A tap runs
 * lvOnClick, which queries that row's number and passes the cursor to getColumnData. getColumnData
 * rewrites the number's prefix, puts it in the result Intent under PHONE_NUMBER with RESULT_OK,
 * and finishes.
 */
package com.ralnevo.bgsmssender;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class ChooseContact extends MyActivity {

    private ListAdapter mAdapter;

    AdapterView.OnItemClickListener lvOnClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
        int position, long id) {
            // The click id is the phone row's _id from the list cursor, so appending it to the
            // phones URI addresses exactly that row.
            Uri myContactURI = Uri.withAppendedPath(Contacts.Phones.CONTENT_URI, Long
            .toString(id));    
            Cursor c = managedQuery(myContactURI, new String[] {
                    Contacts.Phones.NUMBER
            }, null, null, null);
            getColumnData(c);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_contact);     

        // The null projection loads all columns, which includes the _id column SimpleCursorAdapter
        // needs for its item ids.
        Cursor c = managedQuery(Contacts.Phones.CONTENT_URI, null, null, null,
        "name ASC");
        startManagingCursor(c);

        String[] columns = new String[] {
                Contacts.Phones.NAME,
                Contacts.Phones.NUMBER
        };
        int[] names = new int[] {
                R.id.name,
                R.id.phone
        };
        mAdapter = new SimpleCursorAdapter(this, R.layout.row_choose_contact, c,
        columns, names);
        ListView lv = (ListView) findViewById(R.id.list);
        lv.setFastScrollEnabled(true);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(lvOnClick);
    }

    private void getColumnData(Cursor cur) {
        // An empty cursor sets no result and leaves the activity open.
        if (cur.moveToFirst()) {
            String phoneNumber;
            int phoneColumn = cur.getColumnIndex(Contacts.Phones.NUMBER);
            do {
                // Get the field values
                phoneNumber = cur.getString(phoneColumn);
                phoneNumber = Tools.removeChar(phoneNumber, '-');
                phoneNumber = Tools.removeChar(phoneNumber, '.');
                phoneNumber = Tools.removeChar(phoneNumber, ' ');

                // Only the first matching prefix is rewritten: +359881234567 becomes 359881234567,
                // 00359881234567 becomes 359881234567, and 0881234567 becomes 359881234567. Other
                // forms pass through unchanged.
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
                // setResult runs once per row, so if the cursor held several rows the last one
                // read would be the result.
                setResult(RESULT_OK, mIntent);
                finish();
            } while (cur.moveToNext());
        }
    }
}
