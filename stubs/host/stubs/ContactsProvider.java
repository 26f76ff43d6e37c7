/*
 * Stand-in for the phone's contacts provider (authority "contacts") under Robolectric, the app's
 * host here: the phones rows (_id, name, number) of a few contacts, written in the number forms a
 * phone book holds. The start command and the tests register it with register().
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
    };

    public static void register() {
        Robolectric.setupContentProvider(ContactsProvider.class, "contacts");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** content://contacts/phones lists every phone, content://contacts/phones/ID the one row. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        String id = uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : null;
        List<String[]> rows = new ArrayList<String[]>(Arrays.asList(PHONES));
        if (sortOrder != null) {
            final int by = Arrays.asList(COLUMNS).indexOf(sortOrder.split(" ")[0]);
            Comparator<String[]> order = Comparator.comparing(r -> r[by]);
            rows.sort(sortOrder.toUpperCase().endsWith(" DESC") ? order.reversed() : order);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (String[] row : rows) {
            if (id == null || row[0].equals(id)) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = row[Arrays.asList(COLUMNS).indexOf(columns[i])];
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
