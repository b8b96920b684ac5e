package com.lorletix.svclib.item;

import android.os.Bundle;

/**
 * A class that wraps metadata for an offer.
 */
public class OVROffer {
    /**
     * The key has to match the one the service writes, because the Bundle constructor reads the id
     * back with it.
     */
    private static final String OFFER_ID_KEY = "offer_id";

    public final String id;

    /** Creates an OVROffer object given the SKU of an offer. */
    public OVROffer(String id) {
        this.id = id;
    }

    /**
     * Creates an OVROffer object given a Bundle holding the offer id.
     */
    public OVROffer(Bundle offerBundle) {
        // If the bundle has no offer_id entry, the id is null.
        this.id = offerBundle.getString(OFFER_ID_KEY);
    }



    /**
     * Returns a Bundle holding the offer id.
     */
    public Bundle toBundle() {
        // This is the inverse of the Bundle constructor and uses the same key.
        Bundle metadata = new Bundle();
        metadata.putString(OFFER_ID_KEY, id);
        return metadata;
    }
}
