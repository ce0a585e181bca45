// Stands in for Google Play Billing (com.android.billingclient.api), which only works through the
// Play Store app; no machine here has it. See BillingClient.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    List<ProductDetailsParams> params;
    String accountId;

    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> params) {
        this.params = params;
        return this;
    }

    public BillingFlowParams setObfuscatedAccountId(String accountId) {
        this.accountId = accountId;
        return this;
    }

    /**
     * build hands back this same object without checks, so setters called later still change it;
     * Play Billing's builder returns a separate immutable object and throws when no product
     * details are given.
     */
    public BillingFlowParams build() {
        return this;
    }

    public static class ProductDetailsParams {
        ProductDetails details;
        String offerToken;

        public static ProductDetailsParams newBuilder() {
            return new ProductDetailsParams();
        }

        public ProductDetailsParams setProductDetails(ProductDetails details) {
            this.details = details;
            return this;
        }

        public ProductDetailsParams setOfferToken(String offerToken) {
            this.offerToken = offerToken;
            return this;
        }

        public ProductDetailsParams build() {
            return this;
        }
    }
}
