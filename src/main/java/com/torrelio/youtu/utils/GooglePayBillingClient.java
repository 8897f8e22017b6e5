/*
 * Runs a Google Play Billing purchase for one server order, or consumes a stored purchase. To buy,
 * newInstance(record, activity) checks the record and connectAndStartBilling builds a fresh
 * client. Setup then queries the in-app product, and launch opens the purchase flow.
 * onPurchasesUpdated stores each purchased item and sends it for verification. To consume,
 * newInstance(purchaseData, false) connects at once, and setup consumes the record's
 * purchase_token and clears the stored data. One static BillingClient is shared by all instances.
 */
package com.torrelio.youtu.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.torrelio.youtu.App;
import com.torrelio.youtu.CmdManagr.WebViewHandler;
import com.torrelio.youtu.R;
import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.pojo2.CmdServer;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * Google Play in-app purchase of one order. A record holds order_id and product_id (the server's
 * pay reply); a bought purchase is stored under PURCHASE_PRODUCT_DATA and sent to the server to
 * verify. A record that also holds purchase_token is consumed instead of bought.
 */
public class GooglePayBillingClient implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = GooglePayBillingClient.class.getSimpleName();
    /**
     * Static, so it outlives instances and is replaced by every createAndConnectBillingClient
     * call; isBillingConnected reports on whichever client was built last.
     */
    private static BillingClient billingClient;
    /**
     * JSON text whose order_id and product_id fields (and purchase_token, when consuming) are read
     * through field each time they are needed.
     */
    private final String record;
    private final Activity activity;
    /**
     * Chooses the setup branch (buy when true, consume when false) and whether fail shows a toast.
     */
    private boolean startBilling;

    private GooglePayBillingClient(String record, Activity activity) {
        this.record = record;
        this.activity = activity;
    }

    /**
     * @return null when the record names no order or product
     */
    public static GooglePayBillingClient newInstance(String record, Activity activity) {
        // Both order_id and product_id must be non-empty. The returned instance is not yet
        // connected, so connectAndStartBilling must follow.
        if (TextUtils.isEmpty(field(record, "order_id")) || TextUtils.isEmpty(field(record, "product_id"))) return null;
        return new GooglePayBillingClient(record, activity);
    }

    /**
     * Consumes the stored purchase once the server has credited it, then forgets it.
     */
    public static GooglePayBillingClient newInstance(String purchaseData, boolean startBilling) {
        // Without a purchase_token this returns null before connecting; otherwise it connects
        // immediately, with no activity.
        if (TextUtils.isEmpty(field(purchaseData, "purchase_token"))) return null;
        GooglePayBillingClient client = new GooglePayBillingClient(purchaseData, null);
        client.createAndConnectBillingClient(startBilling);
        return client;
    }

    private static String field(String json, String key) {
        // newInstance treats a null or empty result as a missing field.
        return GsonUtil.getInstance().getJsonChile(json, key);
    }

    public boolean isBillingConnected() {
        return billingClient != null && billingClient.isReady();
    }

    public void createAndConnectBillingClient(boolean startBilling) {
        this.startBilling = startBilling;
        // The previous client, possibly built by another instance, is ended first, so only the
        // newest connection stays open.
        if (billingClient != null) billingClient.endConnection();
        billingClient = BillingClient.newBuilder(App.getAppContext()).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        billingClient.startConnection(this);
    }

    public void connectAndStartBilling() {
        createAndConnectBillingClient(true);
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        LogUtils.dLog(TAG, "[onBillingSetupFinished]: " + result.getResponseCode() + " " + result.getDebugMessage());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            fail(result);
        } else if (!startBilling) {
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(field(record, "purchase_token")).build(), (r, token) -> {
                if (r.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // After a successful consume the stored purchase data is cleared; on error it
                    // stays stored.
                    LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.PURCHASE_PRODUCT_DATA, null, null);
                } else fail(r);
            });
        } else {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(field(record, "product_id")).setProductType(BillingClient.ProductType.INAPP).build();
            billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
                    (r, details) -> {
                        // An OK reply with an empty product list also counts as a failure.
                        if (r.getResponseCode() != BillingClient.BillingResponseCode.OK || details.isEmpty()) {
                            fail(r);
                            return;
                        }
                        launch(details.get(0));
                    });
        }
    }

    private void launch(ProductDetails details) {
        // The record's order_id is attached to the purchase as its account identifier, tying the
        // Play purchase to the server order.
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()))
                .setObfuscatedAccountId(field(record, "order_id")).build();
        BillingResult r = billingClient.launchBillingFlow(activity, params);
        // Only an immediate launch error is handled here; the user's outcome arrives later in
        // onPurchasesUpdated.
        if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) fail(r);
    }

    @Override
    public void onBillingServiceDisconnected() {
        LogUtils.dLog(TAG, "[onBillingServiceDisconnected]");
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A cancelled or failed flow, or a null list, ends here; when buying, the user sees a
        // toast with the response code.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            fail(result);
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending and other states are skipped, so nothing is stored or verified until Play
            // reports PURCHASED.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            String orderId = field(record, "order_id");
            String data;
            try {
                // The payload carries order_id, product_id, purchase_token, original_json and
                // signature. Its purchase_token is what a later consuming instance reads.
                data = new JSONObject().put("order_id", orderId).put("product_id", field(record, "product_id"))
                        .put("purchase_token", purchase.getPurchaseToken()).put("original_json", purchase.getOriginalJson())
                        .put("signature", purchase.getSignature()).toString();
            } catch (Exception e) {
                // If the JSON cannot be built, that purchase is neither stored nor verified.
                continue;
            }
            // Kept until the server has credited it: DBConnectionControlor re-sends it on each new link.
            LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.PURCHASE_PRODUCT_DATA, data);
            WebViewHandler.verifyGooglePay("Billing", CmdServer.USER_PAY_VERIFY, orderId, data, false);
        }
    }

    private void fail(BillingResult result) {
        LogUtils.eLog(TAG, "[fail]: " + result.getResponseCode() + " " + result.getDebugMessage());
        // With startBilling false, which is the consume path, failures are only logged.
        if (!startBilling) return;
        ToastUtil.getInstance().ShowText(App.getAppContext(),
                App.getAppContext().getString(R.string.toast_pay_google_fail, result.getResponseCode()), Toast.LENGTH_LONG);
    }
}
