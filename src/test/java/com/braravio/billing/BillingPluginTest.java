/*
 * Tests the billing plug-in against a `BillingClient` that reads its catalog from the file named
 * by `billing.catalog`. That client posts each answer to the main looper, cancels every purchase
 * flow after one second, and owns only `testPurchases`. Some tests go through `run`, which lets
 * that cancel arrive. Others call `dispatch` and idle, then feed `onPurchasesUpdated` directly
 * while the flow is still open. `reset` puts back the static client state and the property after
 * each test.
 */
package com.braravio.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.braravio.ExampleHost;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingPluginTest {
    /**
     * Written with single quotes and turned into JSON in `start`. `monthly` has a trial offer and
     * a base offer, `combo` has a one-year-two-month base plan, and `none` has no offers.
     */
    private static final String CATALOG = "[{'productId':'monthly','name':'Monthly','offers':["
        + "{'offerId':'free','offerToken':'monthly-trial','pricingPhases':["
        + "{'priceAmountMicros':0,'formattedPrice':'Free','priceCurrencyCode':'EUR','billingPeriod':'P2W'},"
        + "{'priceAmountMicros':4990000,'formattedPrice':'4,99 €','priceCurrencyCode':'EUR','billingPeriod':'P3M'}]},"
        + "{'offerToken':'monthly-base','pricingPhases':["
        + "{'priceAmountMicros':990000,'formattedPrice':'0,99 €','priceCurrencyCode':'EUR','billingPeriod':'P1M'},"
        + "{'priceAmountMicros':4990000,'formattedPrice':'4,99 €','priceCurrencyCode':'EUR','billingPeriod':'P3M'}]}]},"
        + "{'productId':'combo','name':'Combo','offers':[{'offerToken':'combo-base','pricingPhases':["
        + "{'priceAmountMicros':59990000,'formattedPrice':'59,99 €','priceCurrencyCode':'EUR','billingPeriod':'P1Y2M'}]}]},"
        + "{'productId':'none','name':'None','offers':[]}]";
    private static final String PURCHASE_MONTHLY =
        "LingoBilling.purchase {\"productId\":\"monthly\",\"accountId\":\"learner\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ExampleHost host;
    private BillingPlugin plugin;

    @Before
    public void start() throws Exception {
        File catalog = folder.newFile("catalog.json");
        // Each query reads the file again through this property, so the catalog must exist before
        // the first call.
        Files.writeString(catalog.toPath(), CATALOG.replace('\'', '"'));
        System.setProperty("billing.catalog", catalog.getPath());
        host = new ExampleHost().start(folder.getRoot(), new JSONObject());
        // Kept so tests can deliver purchase updates the way the store would.
        plugin = (BillingPlugin) host.bridge.getPlugin("LingoBilling");
    }

    @After
    public void reset() {
        // Static client state and the property outlive a test, so they are put back here.
        System.clearProperty("billing.catalog");
        BillingClient.testPurchases.clear();
        BillingClient.testSetupResponseCode = BillingResponseCode.OK;
    }

    private List<String> getProducts(String ids) throws Exception {
        return host.run("LingoBilling.getProducts {\"productIds\":[" + ids + "]}");
    }

    @Test
    public void getProductsDescribesTheKnownProducts() throws Exception {
        // The 4990000-micro, three-month phase gives price 4.99, displayPrice, periodUnit month
        // and periodValue 3; the free two-week phase gives trialDays 14. `unknown` is not in the
        // catalog and is dropped.
        assertEquals(List.of("LingoBilling.getProducts resolve {\"products\":[{\"id\":\"monthly\",\"displayName\":"
            + "\"Monthly\",\"displayPrice\":\"4,99 €\",\"price\":4.99,\"currencyCode\":\"EUR\",\"trialDays\":14,"
            + "\"periodUnit\":\"month\",\"periodValue\":3}]}"), getProducts("\"monthly\",\"unknown\""));
        // An empty id list gives an empty product list.
        assertEquals(List.of("LingoBilling.getProducts resolve {\"products\":[]}"), getProducts(""));
    }

    @Test
    public void describeLeavesOutCombinedPeriodValuesAndProductsWithoutOffers() throws Exception {
        // The period `P1Y2M` keeps only periodUnit month, with no periodValue; `none` has no
        // offers and is left out.
        assertEquals(List.of("LingoBilling.getProducts resolve {\"products\":[{\"id\":\"combo\",\"displayName\":"
            + "\"Combo\",\"displayPrice\":\"59,99 €\",\"price\":59.99,\"currencyCode\":\"EUR\","
            + "\"periodUnit\":\"month\"}]}"), getProducts("\"combo\",\"none\""));
    }

    @Test
    public void purchaseEndsCancelledAtTheStoreOrRejectsBadRequests() throws Exception {
        // The client reports USER_CANCELED after 1000 ms, within `settle`'s three seconds, so the
        // flow resolves as cancelled.
        assertEquals(List.of("LingoBilling.purchase resolve {\"status\":\"cancelled\"}"), host.run(PURCHASE_MONTHLY));
        assertEquals(List.of("LingoBilling.purchase reject Missing product or account"),
            host.run("LingoBilling.purchase {\"productId\":\"monthly\"}"));
        // A product absent from the catalog and one with no offers both reject the same way.
        for (String product : new String[] {"unknown", "none"}) {
            assertEquals(List.of("LingoBilling.purchase reject Product not found"), host.run(
                "LingoBilling.purchase {\"productId\":\"" + product + "\",\"accountId\":\"learner\"}"));
        }
    }

    @Test
    public void purchaseHandsOnTheTrialOfferOrElseTheBasePlan() throws Exception {
        // The client logs each purchase sheet it shows: `monthly` uses its trial offer token over
        // the base one, and `combo` uses its only offer.
        host.run(PURCHASE_MONTHLY);
        host.run("LingoBilling.purchase {\"productId\":\"combo\",\"accountId\":\"learner\"}");
        List<ShadowLog.LogItem> sheets = ShadowLog.getLogsForTag("BillingClient");
        assertEquals("purchase sheet: monthly offer monthly-trial for account learner", sheets.get(0).msg);
        assertEquals("purchase sheet: combo offer combo-base for account learner", sheets.get(1).msg);
    }

    /** Starts a purchase flow, and has the store report the update before the user leaves it. */
    private List<String> update(int code, Purchase... purchases) throws Exception {
        // No `settle`, so the client's delayed cancel has not fired when the test's own update
        // arrives.
        host.dispatch(PURCHASE_MONTHLY);
        shadowOf(Looper.getMainLooper()).idle();
        int from = host.output.size();
        plugin.onPurchasesUpdated(new BillingResult(code), List.of(purchases));
        return host.output.subList(from, host.output.size());
    }

    @Test
    public void purchaseAnswersASecondFlowPurchasedPendingAndFailed() throws Exception {
        host.dispatch(PURCHASE_MONTHLY);
        shadowOf(Looper.getMainLooper()).idle();
        // The second flow rejects at once; `settle` then lets the first flow's cancel arrive,
        // resolving it as cancelled.
        assertEquals(List.of("LingoBilling.purchase reject A purchase is already in progress",
            "LingoBilling.purchase resolve {\"status\":\"cancelled\"}"), host.run(PURCHASE_MONTHLY));
        assertEquals(List.of("LingoBilling.purchase resolve {\"status\":\"purchased\",\"receipt\":\"r1\"}"),
            update(BillingResponseCode.OK, new Purchase("r1", PurchaseState.PURCHASED)));
        assertEquals(List.of("LingoBilling.purchase resolve {\"status\":\"pending\"}"),
            update(BillingResponseCode.OK, new Purchase("r2", PurchaseState.PENDING)));
        // The response code, 6 for ERROR, is appended to the reject message.
        assertEquals(List.of("LingoBilling.purchase reject Purchase failed 6"), update(BillingResponseCode.ERROR));
    }

    @Test
    public void updatesOutsideAPurchaseAreKeptForTheFirstListener() throws Exception {
        // Sent with no flow open; the first `transactionUpdated` listener then gets only the
        // purchased r1, not the pending r2.
        plugin.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
            List.of(new Purchase("r1", PurchaseState.PURCHASED), new Purchase("r2", PurchaseState.PENDING)));
        assertEquals(List.of("LingoBilling.addListener resolve {\"receipt\":\"r1\"}"),
            host.run("LingoBilling.addListener {\"eventName\":\"transactionUpdated\"}"));
    }

    @Test
    public void currentEntitlementsAndRestoreGiveThePurchasedReceipts() throws Exception {
        // `queryPurchasesAsync` copies this list; only the PURCHASED receipt is reported.
        BillingClient.testPurchases.add(new Purchase("r1", PurchaseState.PURCHASED));
        BillingClient.testPurchases.add(new Purchase("r2", PurchaseState.PENDING));
        assertEquals(List.of("LingoBilling.currentEntitlements resolve {\"receipts\":[\"r1\"]}"),
            host.run("LingoBilling.currentEntitlements {}"));
        assertEquals(List.of("LingoBilling.restore resolve {\"receipts\":[\"r1\"]}"), host.run("LingoBilling.restore {}"));
    }

    @Test
    public void manageSubscriptionsOpensTheStorePageOfThisApp() throws Exception {
        // A VIEW intent with no MIME type, whose data is the store's subscriptions page for this
        // package.
        assertEquals(List.of("LingoBilling.manageSubscriptions resolve {}", "start android.intent.action.VIEW null "
            + "https://play.google.com/store/account/subscriptions?package=com.braravio"),
            host.run("LingoBilling.manageSubscriptions {}"));
    }

    @Test
    public void aFailedSetupRejectsEveryQueuedCall() throws Exception {
        // `startConnection` posts this code, so both calls queued before setup reject with it, in
        // the order they were made.
        BillingClient.testSetupResponseCode = BillingResponseCode.ERROR;
        host.dispatch("LingoBilling.getProducts {\"productIds\":[\"monthly\"]}");
        host.dispatch("LingoBilling.currentEntitlements {}");
        host.settle();
        assertEquals(List.of("LingoBilling.getProducts reject Google Play Billing is unavailable 6",
            "LingoBilling.currentEntitlements reject Google Play Billing is unavailable 6"), host.output);
    }
}
