// Stands in for Google Play Billing (com.android.billingclient.api). The real library only works
// by binding the Play Store app over a private protocol, which no machine here has, so this plain
// store answers on the main thread, later, as the service does:
// - products come from the JSON catalog file named by the system property billing.catalog (none
//   when unset): [{productId, name, offers: [{offerId, offerToken, pricingPhases: [...]}]}];
// - it takes no payment: every purchase flow ends USER_CANCELED, and it owns no purchases but those
//   a test's own call puts into testPurchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, List<ProductDetails> details);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    /** Set by tests only: the purchases the store owns, and the answer to startConnection. */
    public static final List<Purchase> testPurchases = new ArrayList<>();
    public static int testSetupResponseCode = BillingResponseCode.OK;

    private final Handler main = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;
    private boolean ready;

    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases(PendingPurchasesParams params) {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        int code = testSetupResponseCode;
        main.post(() -> {
            ready = code == BillingResponseCode.OK;
            stateListener.onBillingSetupFinished(new BillingResult(code));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener answer) {
        main.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            String catalog = System.getProperty("billing.catalog");
            try {
                JSONArray products = catalog == null ? new JSONArray()
                    : new JSONArray(Files.readString(Paths.get(catalog)));
                for (int i = 0; i < products.length(); i += 1) {
                    ProductDetails details = new ProductDetails(products.getJSONObject(i));
                    if (params.productIds.contains(details.getProductId())) {
                        found.add(details);
                    }
                }
            } catch (Exception error) {
                answer.onProductDetailsResponse(new BillingResult(BillingResponseCode.ERROR), found);
                return;
            }
            answer.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
        });
    }

    /** Shows the purchase sheet for the first product's offer, which the user leaves unpaid. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams flow) {
        BillingFlowParams.ProductDetailsParams item = flow.params.get(0);
        Log.i("BillingClient", "purchase sheet: " + item.details.getProductId() + " offer "
            + item.offerToken + " for account " + flow.accountId);
        main.postDelayed(() -> listener.onPurchasesUpdated(
            new BillingResult(BillingResponseCode.USER_CANCELED), null), 1000);
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
        List<Purchase> owned = new ArrayList<>(testPurchases);
        main.post(() -> answer.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned));
    }
}
