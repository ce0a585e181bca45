/*
 * Bridges Google Play Billing subscriptions to JavaScript. Each store request first goes through
 * whenConnected, which runs it at once on a ready client or queues it behind a single connection
 * attempt. getProducts and purchase both query subscription details; describe turns each into a
 * price summary and records which offer token to buy, and purchase relies on that record for the
 * product it has just described. One purchase call is held at a time until onPurchasesUpdated
 * resolves it; updates arriving with no held call become transactionUpdated events.
 * currentEntitlements and restore return the tokens of purchased subscriptions.
 */
package com.braravio.billing;

import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

@CapacitorPlugin(name = "LingoBilling")
public class BillingPlugin extends Plugin implements PurchasesUpdatedListener {
    /**
     * Product id to the offer token purchase will buy, filled by describe: the first free-trial
     * offer if one exists, otherwise the base plan.
     */
    private final Map<String, String> offerTokens = new HashMap<>();
    private BillingClient billingClient;
    /**
     * Non-null only while a startConnection attempt is outstanding; holds every request waiting
     * for it.
     */
    private List<Waiting> waiting;
    /**
     * The saved call of the purchase flow in progress, or null when no purchase is running.
     */
    private PluginCall purchaseCall;

    @Override
    public void load() {
        // Pending one-time purchases are enabled, so onPurchasesUpdated can report purchases that
        // are not yet PURCHASED.
        billingClient = BillingClient.newBuilder(getContext())
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build();
    }

    private void whenConnected(PluginCall call, Ready ready) {
        if (billingClient.isReady()) {
            ready.run();
            return;
        }
        // Checked and set under the plugin's lock, so a caller arriving during setup joins the
        // existing attempt instead of starting a second connection.
        synchronized (this) {
            if (waiting != null) {
                waiting.add(new Waiting(call, ready));
                return;
            }
            waiting = new ArrayList<>();
            waiting.add(new Waiting(call, ready));
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                List<Waiting> callbacks;
                synchronized (BillingPlugin.this) {
                    // The queue is taken and cleared before the callbacks run, so a later
                    // whenConnected starts a fresh attempt if the client is not ready.
                    callbacks = waiting;
                    waiting = null;
                }
                int code = result.getResponseCode();
                for (Waiting item : callbacks) {
                    if (code == BillingClient.BillingResponseCode.OK) {
                        item.ready.run();
                    } else {
                        // A failed setup rejects each queued call with the response code as its
                        // error code.
                        item.call.reject("Google Play Billing is unavailable", String.valueOf(code));
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {}
        });
    }

    /**
     * Every id is queried as a subscription, so details come back only for subscription products.
     */
    private void queryDetails(PluginCall call, List<String> ids, DetailsLoaded loaded) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : ids) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());
        }
        // An empty id list answers with an empty list without connecting to the store.
        if (products.isEmpty()) {
            loaded.run(new ArrayList<>());
            return;
        }
        whenConnected(call, () -> billingClient.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(products).build(),
            (result, details) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    call.reject("Products are unavailable", String.valueOf(result.getResponseCode()));
                    return;
                }
                loaded.run(details);
            }
        ));
    }

    @PluginMethod
    public void getProducts(PluginCall call) {
        List<String> ids;
        try {
            // Absent productIds default to an empty array; values that cannot be read into a list
            // reject the call.
            ids = call.getArray("productIds", new JSArray()).toList();
        } catch (JSONException error) {
            call.reject("Invalid product IDs", error);
            return;
        }
        queryDetails(call, ids, details -> {
            JSArray products = new JSArray();
            for (ProductDetails detail : details) {
                JSObject product = describe(detail);
                // Products without subscription offers are left out of the answer.
                if (product != null) {
                    products.put(product);
                }
            }
            JSObject result = new JSObject();
            result.put("products", products);
            call.resolve(result);
        });
    }

    /**
     * Returns null when the product has no subscription offers; otherwise it also updates
     * offerTokens for this product.
     */
    private JSObject describe(ProductDetails details) {
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
            return null;
        }
        ProductDetails.SubscriptionOfferDetails trialOffer = null;
        ProductDetails.SubscriptionOfferDetails basePlanOffer = null;
        Integer trialDays = null;
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            // An offer without an offer id is a base plan; if several exist, the last one seen
            // wins.
            if (offer.getOfferId() == null) {
                basePlanOffer = offer;
            }
            ProductDetails.PricingPhase firstPhase =
                offer.getPricingPhases().getPricingPhaseList().get(0);
            // A free first phase marks a trial; only the first such offer is kept, with its length
            // in days.
            if (trialOffer == null && firstPhase.getPriceAmountMicros() == 0L) {
                trialOffer = offer;
                trialDays = days(firstPhase.getBillingPeriod());
            }
        }
        if (basePlanOffer == null) {
            // With no base plan among the offers, the first offer supplies the price.
            basePlanOffer = offers.get(0);
        }
        List<ProductDetails.PricingPhase> phases =
            basePlanOffer.getPricingPhases().getPricingPhaseList();
        // The last phase is the recurring price: for a free P7D trial followed by monthly billing
        // it is the monthly phase.
        ProductDetails.PricingPhase finalPhase = phases.get(phases.size() - 1);
        offerTokens.put(
            details.getProductId(),
            (trialOffer == null ? basePlanOffer : trialOffer).getOfferToken()
        );

        JSObject product = new JSObject();
        product.put("id", details.getProductId());
        product.put("displayName", details.getName());
        product.put("displayPrice", finalPhase.getFormattedPrice());
        // Micros divided by one million: 4990000 becomes 4.99.
        product.put("price", finalPhase.getPriceAmountMicros() / 1000000d);
        product.put("currencyCode", finalPhase.getPriceCurrencyCode());
        if (trialDays != null) {
            product.put("trialDays", trialDays);
        }

        // The unit comes from the last letter and the value from number: P3M gives month and 3,
        // while P1Y2M gives month with no periodValue because number does not match it.
        String period = finalPhase.getBillingPeriod();
        if (period.endsWith("Y")) {
            product.put("periodUnit", "year");
        } else if (period.endsWith("M")) {
            product.put("periodUnit", "month");
        } else if (period.endsWith("W")) {
            product.put("periodUnit", "week");
        } else if (period.endsWith("D")) {
            product.put("periodUnit", "day");
        }
        Integer value = number(period);
        if (value != null) {
            product.put("periodValue", value);
        }
        return product;
    }

    /**
     * Approximate day counts: P2W gives 14, P1M gives 30 and P1Y gives 365; a period number cannot
     * parse gives null.
     */
    private static Integer days(String period) {
        Integer value = number(period);
        if (value == null) {
            return null;
        }
        if (period.endsWith("D")) return value;
        if (period.endsWith("W")) return value * 7;
        if (period.endsWith("M")) return value * 30;
        if (period.endsWith("Y")) return value * 365;
        return null;
    }

    private static Integer number(String period) {
        // Accepts only a single-unit ISO 8601 period such as P3D; compound periods like P1W2D
        // yield null.
        Matcher matcher = Pattern.compile("^P(\\d+)[DWMY]$").matcher(period);
        return matcher.matches() ? Integer.valueOf(matcher.group(1)) : null;
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        String productId = call.getString("productId");
        String accountId = call.getString("accountId");
        if (productId == null || accountId == null) {
            call.reject("Missing product or account");
            return;
        }
        // Only one purchase flow can be held, because onPurchasesUpdated resolves the single saved
        // call.
        if (purchaseCall != null) {
            call.reject("A purchase is already in progress");
            return;
        }
        List<String> ids = new ArrayList<>();
        ids.add(productId);
        queryDetails(call, ids, details -> {
            ProductDetails detail = details.isEmpty() ? null : details.get(0);
            // Calling describe here refreshes offerTokens for this product before the token is
            // read below.
            if (detail == null || describe(detail) == null) {
                call.reject("Product not found");
                return;
            }
            List<BillingFlowParams.ProductDetailsParams> params = new ArrayList<>();
            params.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(detail)
                .setOfferToken(offerTokens.get(productId))
                .build());
            BillingFlowParams flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(params)
                .setObfuscatedAccountId(accountId)
                .build();
            // Saving keeps the call alive after this method returns so onPurchasesUpdated can
            // settle it later.
            bridge.saveCall(call);
            purchaseCall = call;
            BillingResult result = billingClient.launchBillingFlow(getActivity(), flow);
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // When the flow cannot start, the held call is released before rejecting so
                // another purchase can begin.
                finishPurchase(call);
                call.reject("Purchase failed", String.valueOf(result.getResponseCode()));
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // With a held purchase call this update settles it; otherwise it is treated as an update
        // arriving outside any purchase call.
        PluginCall call = purchaseCall;
        int code = result.getResponseCode();
        if (call != null) {
            finishPurchase(call);
            if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                call.resolve(status("cancelled"));
            } else if (code == BillingClient.BillingResponseCode.OK
                && purchases != null && !purchases.isEmpty()) {
                // Only the first purchase in the list settles the call.
                Purchase purchase = purchases.get(0);
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    JSObject response = status("purchased");
                    response.put("receipt", purchase.getPurchaseToken());
                    call.resolve(response);
                } else {
                    // Any state other than PURCHASED, such as a pending payment, resolves as
                    // pending without a receipt.
                    call.resolve(status("pending"));
                }
            } else {
                call.reject("Purchase failed", String.valueOf(code));
            }
            return;
        }
        // Failed updates and updates without purchases are dropped when no purchase call is
        // waiting.
        if (code != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            JSObject event = new JSObject();
            event.put("receipt", purchase.getPurchaseToken());
            // The true flag retains the event until a listener consumes it, so a listener added
            // later still gets the receipt.
            notifyListeners("transactionUpdated", event, true);
        }
    }

    /**
     * Clears the held call before it is settled so a new purchase can start; the bridge stops
     * keeping the saved call.
     */
    private void finishPurchase(PluginCall call) {
        purchaseCall = null;
        if (call != null) {
            bridge.releaseCall(call);
        }
    }

    private static JSObject status(String value) {
        JSObject result = new JSObject();
        result.put("status", value);
        return result;
    }

    @PluginMethod
    public void currentEntitlements(PluginCall call) {
        // Queries owned subscriptions and returns tokens only for those in the PURCHASED state,
        // leaving out pending ones.
        whenConnected(call, () -> billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
            (result, purchases) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    call.reject("Purchases are unavailable", String.valueOf(result.getResponseCode()));
                    return;
                }
                JSArray receipts = new JSArray();
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        receipts.put(purchase.getPurchaseToken());
                    }
                }
                JSObject response = new JSObject();
                response.put("receipts", receipts);
                call.resolve(response);
            }
        ));
    }

    @PluginMethod
    public void restore(PluginCall call) {
        // Restoring answers exactly like currentEntitlements, with the same receipts list.
        currentEntitlements(call);
    }

    @PluginMethod
    public void manageSubscriptions(PluginCall call) {
        // Opens the Play Store subscription page for this app's package.
        Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions?package=" + getContext().getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        // Resolves as soon as the activity is started, without waiting for the user to return.
        call.resolve();
    }

    private interface Ready {
        void run();
    }

    private interface DetailsLoaded {
        void run(List<ProductDetails> details);
    }

    /**
     * Pairs a queued request with its call, so a failed connection rejects the right call.
     */
    private static final class Waiting {
        final PluginCall call;
        final Ready ready;

        Waiting(PluginCall call, Ready ready) {
            this.call = call;
            this.ready = ready;
        }
    }
}
