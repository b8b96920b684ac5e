/*
 * Reads id, username and locale from the first row returned by the profile URI query.
 */
package com.lorletix.svclib;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.lorletix.provider.OculusContent;

public class OVRProfile {
    public final String id;
    public final String name;
    public final String locale;

    public OVRProfile(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(OculusContent.Profile.CONTENT_URI, null, null, null, null);
        // A null cursor throws, and OVR.loadProfileAsync turns that into onFailure.
        if (c == null) {
            throw new RuntimeException("Failed to load profile data.");
        }
        try {
            c.moveToFirst();
            id = c.getString(c.getColumnIndex("id"));
            name = c.getString(c.getColumnIndex("username"));
            locale = c.getString(c.getColumnIndex("locale"));
        } finally {
            // The cursor is closed even if a column lookup throws.
            c.close();
        }
    }
}
