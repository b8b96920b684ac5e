/*
 * In this stub, query ignores its URI, projection and selection and returns the one signed-in row
 * or null, and every write throws.
 */
package com.lorletix.horizon.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in for the system service app's profile provider (its sign-in part): one row for the user
 * that the caller signed in, and a null cursor when nobody is.
 */
public class ProfileProvider extends ContentProvider {
    private static volatile String[] sSignedIn;

    public static void signIn(String id, String username, String locale) {
        sSignedIn = new String[] {id, username, locale};
    }

    static void signOut() {
        sSignedIn = null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String[] signedIn = sSignedIn;
        if (signedIn == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {"id", "username", "locale"});
        cursor.addRow(signedIn);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
