package org.lanvolia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts, as the contacts provider serves them to the app: the phone numbers, and
 * the lookup of a number (phone_lookup/<number>), matched by its digits.
 */
public class PhoneBook extends ContentProvider {
    private final List<String[]> contacts = new ArrayList<>();

    public void add(String name, String number) {
        contacts.add(new String[] {name, number});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"display_name", "data1", "photo_uri", "_id", "lookup"});
        boolean lookUp = uri.getPathSegments().get(0).equals("phone_lookup");
        for (int i = 0; i < contacts.size(); i++) {
            String[] contact = contacts.get(i);
            if (!lookUp || contact[1].replaceAll("\\D", "").equals(uri.getLastPathSegment().replaceAll("\\D", ""))) {
                cursor.addRow(new Object[] {contact[0], contact[1], null, i + 1, "contact" + (i + 1)});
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
