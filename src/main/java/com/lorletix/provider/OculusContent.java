package com.lorletix.provider;

import android.net.Uri;

/**
 * Contract of the content provider of the system service.
 */
public final class OculusContent {
    public static final String AUTHORITY = "com.lorletix.horizon";

    public static final class Profile {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/profile");
    }
}
