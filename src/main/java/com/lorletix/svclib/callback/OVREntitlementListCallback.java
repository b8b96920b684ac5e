package com.lorletix.svclib.callback;

import com.lorletix.svclib.item.OVREntitlement;

/**
 * An implementation of OVRCallback that deals with getting an array of OVREntitlements as a
 * result.
 */
public abstract class OVREntitlementListCallback extends OVRCallback<OVREntitlement[]> {

}
