package com.lorletix.svclib.callback;

import com.lorletix.svclib.item.OVROffer;

/**
 * An implementation of OVRCallback that deals with getting an array of OVROffers as a
 * result.
 */
public abstract class OVROfferListCallback extends OVRCallback<OVROffer[]> {

}
