package com.lorletix.svclib.item;

import android.os.Bundle;

/**
 * A class that wraps metadata for an Entitlement.
 */
public class OVREntitlement {
    /**
     * The key has to match the one the service writes, because the Bundle constructor reads the id
     * back with it.
     */
    private static final String ENTITLEMENT_ID_KEY = "entitlement_id";

    public final String id;

    /** Creates an OVREntitlement object given the id of an entitlement. */
    public OVREntitlement(String id) {
        this.id = id;
    }

    /**
     * Creates an OVREntitlement object given a Bundle holding the entitlement id.
     */
    public OVREntitlement(Bundle entitlementBundle) {
        // If the bundle has no entitlement_id entry, getString returns null and the id is null.
        this.id = entitlementBundle.getString(ENTITLEMENT_ID_KEY);
    }

    /**
     * Returns a Bundle holding the entitlement id.
     */
    public Bundle toBundle() {
        // toBundle and the Bundle constructor round-trip the id under the same key.
        Bundle metadata = new Bundle();
        metadata.putString(ENTITLEMENT_ID_KEY, id);
        return metadata;
    }
}
