// Stands in for Google Play Billing (com.android.billingclient.api), which only works through the
// Play Store app; no machine here has it. See BillingClient.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
