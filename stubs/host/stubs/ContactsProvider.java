/*
 * Stand-in for the phone's contacts provider under Robolectric, the app's host here: the phones
 * rows (_id, name, number) of a few contacts, written in the number forms a phone book holds
 * (authority "contacts"), and the same contacts in the newer tables under their own contact ids
 * (authority "com.android.contacts": contacts and data/phones). The start command and the tests
 * register it with register().
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    public static final String[] COLUMNS = {"_id", "name", "number"};
    public static final String[][] PHONES = {
        {"1", "Ivan Petrov", "+359 88 123 4567"},
        {"2", "Maria Ivanova", "00359-89-765-4321"},
        {"3", "Georgi Dimitrov", "087.711.2233"},
        {"4", "Petar Georgiev", "02 935 9812"},
    };
    /** The newer tables' columns; a contact's id there is its phones row id plus CONTACT_ID_OFFSET. */
    public static final String[] CONTRACT_COLUMNS = {"_id", "contact_id", "display_name", "has_phone_number", "data1"};
    public static final int CONTACT_ID_OFFSET = 10;

    public static void register() {
        Robolectric.setupContentProvider(ContactsProvider.class, "contacts");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * content://contacts/phones lists every phone, content://contacts/phones/ID the one row. In the
     * newer tables a selection "column=value" (or "column=?" with its argument) keeps the rows that
     * match it.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean contract = uri.getAuthority().equals("com.android.contacts");
        final List<String> all = Arrays.asList(contract ? CONTRACT_COLUMNS : COLUMNS);
        String[] columns = projection != null ? projection : all.toArray(new String[0]);
        String id = !contract && uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : null;
        List<String[]> rows = new ArrayList<String[]>();
        String[] where = selection != null ? selection.split("=") : null;
        for (String[] p : PHONES) {
            String contactId = String.valueOf(Integer.parseInt(p[0]) + CONTACT_ID_OFFSET);
            String[] row = contract ? new String[] {contactId, contactId, p[1], "1", p[2]} : p;
            if (where == null || row[all.indexOf(where[0].trim())].equals(where[1].trim().equals("?") ? selectionArgs[0] : where[1].trim())) {
                rows.add(row);
            }
        }
        if (sortOrder != null) {
            final int by = all.indexOf(sortOrder.split(" ")[0]);
            Comparator<String[]> order = Comparator.comparing(r -> r[by]);
            rows.sort(sortOrder.toUpperCase().endsWith(" DESC") ? order.reversed() : order);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (String[] row : rows) {
            if (id == null || row[0].equals(id)) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = row[all.indexOf(columns[i])];
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
