/*
 * In this stub, every answer comes from static fields that tests set through the static methods
 * and that HorizonStandIn.install resets; each binder call ignores its args bundle, and checkout
 * only returns an intent for CheckoutActivity.
 */
package com.lorletix.horizon.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.lorletix.aidl.OVRServiceInterface;
import com.lorletix.aidl.RemoteConstants;
import com.lorletix.aidl.RemoteConstants.EntitlementResult;
import com.lorletix.svclib.item.OVREntitlement;
import com.lorletix.svclib.item.OVROffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for the system service app's service (com.lorletix.horizon), for Robolectric runs.
 * It keeps a store of offers and entitlements by type. Unpaid: the app is not entitled, nothing is
 * granted and checkout is refused, unless a test's own call says otherwise.
 */
public class OVRService extends Service {
    private static EntitlementResult sEntitlementResult;
    private static final Map<String, List<String>> sCatalogue = new HashMap<>();
    private static final Map<String, List<String>> sGranted = new HashMap<>();
    private static boolean sPurchasesApproved;

    static synchronized void reset() {
        sEntitlementResult = EntitlementResult.NOT_ENTITLED;
        sCatalogue.clear();
        sGranted.clear();
        sPurchasesApproved = false;
    }

    public static synchronized void setEntitlementResult(EntitlementResult result) {
        sEntitlementResult = result;
    }

    public static synchronized void addOffer(String type, String sku) {
        sCatalogue.computeIfAbsent(type, t -> new ArrayList<>()).add(sku);
    }

    public static synchronized void grant(String type, String sku) {
        sGranted.computeIfAbsent(type, t -> new ArrayList<>()).add(sku);
    }

    public static synchronized void approvePurchases() {
        sPurchasesApproved = true;
    }

    /**
     * Grants the SKU under its offer's type, when purchases are approved and the SKU is offered.
     */
    public static synchronized boolean purchase(String sku) {
        if (!sPurchasesApproved) {
            return false;
        }
        for (Map.Entry<String, List<String>> offers : sCatalogue.entrySet()) {
            if (offers.getValue().contains(sku)) {
                grant(offers.getKey(), sku);
                return true;
            }
        }
        return false;
    }

    private static synchronized Bundle payload(Map<String, List<String>> items, String type,
                                               Function<String, Bundle> toBundle) {
        Bundle[] bundles = items.getOrDefault(type, new ArrayList<>()).stream().map(toBundle)
                .toArray(Bundle[]::new);
        Bundle result = new Bundle();
        result.putParcelableArray(RemoteConstants.BUNDLE_KEY_PAYLOAD, bundles);
        return result;
    }

    private final OVRServiceInterface.Stub mBinder = new OVRServiceInterface.Stub() {
        @Override
        public int isAppEntitled() {
            synchronized (OVRService.class) {
                return sEntitlementResult.ordinal();
            }
        }

        @Override
        public Bundle getIAPOffers(String type, Bundle args) {
            return payload(sCatalogue, type, id -> new OVROffer(id).toBundle());
        }

        @Override
        public Bundle getIAPEntitlements(String type, Bundle args) {
            return payload(sGranted, type, id -> new OVREntitlement(id).toBundle());
        }

        @Override
        public Intent getIAPCheckoutFlowIntent(String itemSKU, Bundle args) {
            return new Intent().setComponent(HorizonStandIn.CHECKOUT)
                    .putExtra(CheckoutActivity.EXTRA_SKU, itemSKU);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
