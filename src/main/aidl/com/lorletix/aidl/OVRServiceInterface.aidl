package com.lorletix.aidl;

import android.content.Intent;
import android.os.Bundle;

interface OVRServiceInterface {
    int isAppEntitled();
    Bundle getIAPOffers(String type, in Bundle args);
    Bundle getIAPEntitlements(String type, in Bundle args);
    Intent getIAPCheckoutFlowIntent(String itemSKU, in Bundle args);
}
