/*
 * Packs the arguments sent with each service request and unpacks response bundles into typed item
 * arrays or error codes.
 */
package com.lorletix.svclib.util;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.lorletix.aidl.RemoteConstants;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

public class Util {
    private static final String TAG = Util.class.getName();

    private static final int CURRENT_SDK_VERSION = 0;

    public static Bundle generateArgsBundle() {
        Bundle args = new Bundle();
        args.putInt("sdk_version", CURRENT_SDK_VERSION);
        return args;
    }

    public static <T extends Parcelable> T[] castParcelableArray(Class<T> klass,
                                                                 Parcelable[] input) {
        // The array has the runtime class klass, so storing an element of another class throws
        // ArrayStoreException.
        T[] result = (T[])Array.newInstance(klass, input.length);
        for (int i=0;i<input.length;i++) {
            result[i] = (T)input[i];
        }
        return result;
    }

    public static <T> T[] extractPayloadList(Bundle payload, Class<T> type) {
        Bundle[] payloadArray =
                castParcelableArray(Bundle.class,
                                    payload.getParcelableArray(RemoteConstants.BUNDLE_KEY_PAYLOAD));
        T[] resultArray = (T[])Array.newInstance(type, payloadArray.length);
        try {
            // Each item class needs a public constructor taking a Bundle, as OVREntitlement and
            // OVROffer have; if it is missing or any construction throws, the error is logged and
            // null is returned.
            Constructor<T> ctor = type.getConstructor(Bundle.class);
            for (int i=0; i < payloadArray.length; i++) {
                resultArray[i] = ctor.newInstance(payloadArray[i]);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error while extracting the payload list from bundle", ex);
            return null;
        }
        return resultArray;
    }


    public static boolean isServiceError(Bundle payload) {
        // A null bundle counts as an error, as does any bundle holding the error-code key.
        return payload == null || payload.containsKey(RemoteConstants.BUNDLE_KEY_ERROR_CODE);
    }

    public static int getServiceErrorCode(Bundle payload) {
        if (payload == null){
            return OVRErrorCodes.UNKNOWN_ERROR;
        }
        // Falls back to UNKNOWN_ERROR (1) when the key is absent.
        return payload.getInt(RemoteConstants.BUNDLE_KEY_ERROR_CODE, OVRErrorCodes.UNKNOWN_ERROR);
    }
}
