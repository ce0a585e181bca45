// Stands in for Google Play Billing (com.android.billingclient.api), which only works through the
// Play Store app; no machine here has it. See BillingClient.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
