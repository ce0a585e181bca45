// Stands in for Google Play Billing (com.android.billingclient.api), which only works through the
// Play Store app; no machine here has it. See BillingClient.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** One product of the store's catalog: productId, name and its subscription offers. */
public class ProductDetails {
    private final JSONObject json;

    ProductDetails(JSONObject json) {
        this.json = json;
    }

    public String getProductId() {
        // A missing productId gives an empty string here, while Play Billing's ProductDetails
        // throws IllegalArgumentException when its JSON has no product id.
        return json.optString("productId");
    }

    public String getName() {
        return json.optString("name");
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        // Each call parses the offers again into new wrapper objects, where Play Billing parses
        // its JSON once when the ProductDetails is built.
        JSONArray offers = json.optJSONArray("offers");
        if (offers == null) {
            return null;
        }
        List<SubscriptionOfferDetails> details = new ArrayList<>();
        for (int i = 0; i < offers.length(); i += 1) {
            details.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
        }
        return details;
    }

    /** offerId (absent for the base plan), offerToken and pricingPhases. */
    public static class SubscriptionOfferDetails {
        private final JSONObject json;

        SubscriptionOfferDetails(JSONObject json) {
            this.json = json;
        }

        public String getOfferId() {
            return json.isNull("offerId") ? null : json.optString("offerId");
        }

        public String getOfferToken() {
            return json.optString("offerToken");
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(json.optJSONArray("pricingPhases"));
        }
    }

    public static class PricingPhases {
        private final JSONArray phases;

        PricingPhases(JSONArray phases) {
            this.phases = phases;
        }

        public List<PricingPhase> getPricingPhaseList() {
            List<PricingPhase> list = new ArrayList<>();
            for (int i = 0; i < phases.length(); i += 1) {
                list.add(new PricingPhase(phases.optJSONObject(i)));
            }
            return list;
        }
    }

    /** priceAmountMicros, formattedPrice, priceCurrencyCode and an ISO 8601 billingPeriod. */
    public static class PricingPhase {
        private final JSONObject json;

        PricingPhase(JSONObject json) {
            this.json = json;
        }

        public long getPriceAmountMicros() {
            return json.optLong("priceAmountMicros");
        }

        public String getFormattedPrice() {
            return json.optString("formattedPrice");
        }

        public String getPriceCurrencyCode() {
            return json.optString("priceCurrencyCode");
        }

        public String getBillingPeriod() {
            return json.optString("billingPeriod");
        }
    }
}
