package com.lorletix.horizon.service;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.lorletix.aidl.RemoteConstants;
import com.lorletix.svclib.item.OVREntitlement;
import com.lorletix.svclib.util.OVRErrorCodes;

/**
 * Stand-in for the system service app's checkout screen. It answers the library's result receiver
 * at once: unpaid it refuses with an error code; once a test's own call approved purchases, it
 * grants the SKU and sends it back as an entitlement. Then it finishes.
 */
public class CheckoutActivity extends Activity {
    static final String EXTRA_SKU = "sku";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sku = getIntent().getStringExtra(EXTRA_SKU);
        ResultReceiver receiver = getIntent().getParcelableExtra("result_receiver");
        Bundle result = new Bundle();
        if (OVRService.purchase(sku)) {
            result.putParcelableArray(RemoteConstants.BUNDLE_KEY_PAYLOAD,
                    new Bundle[] {new OVREntitlement(sku).toBundle()});
            receiver.send(RESULT_OK, result);
        } else {
            result.putInt(RemoteConstants.BUNDLE_KEY_ERROR_CODE, OVRErrorCodes.AUTHENTICATION_ERROR);
            receiver.send(RESULT_CANCELED, result);
        }
        finish();
    }
}
