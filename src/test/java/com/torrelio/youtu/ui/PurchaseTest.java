/*
 * Runs a Google Play purchase from the buy page through the H5 bridge and follows it through
 * broadcasts. First, user_pay creates an order and the billing client ends with
 * BILLING_UNAVAILABLE. Next, a purchase passed to onPurchasesUpdated is stored and sent for
 * verification, which the StandIn backend refuses, and DBConnectionControlor re-sends the stored
 * purchase. The plan and connectdata in UserInfo are saved first and restored in finally, because
 * the last step overwrites them.
 */
package com.torrelio.youtu.ui;

import static com.torrelio.youtu.ui.WebPagesTest.call;
import static com.torrelio.youtu.StartAppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.torrelio.youtu.CmdManagr.Actions;
import com.torrelio.youtu.CmdManagr.WebViewHandler;
import com.torrelio.youtu.DBControlor.DBConnectionControlor;
import com.torrelio.youtu.R;
import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.network.LocalDataManager.CacheKey;
import com.torrelio.youtu.pojo.UserInfo;
import com.torrelio.youtu.pojo2.CmdServer;
import com.torrelio.youtu.pojo2.MsgType;
import com.torrelio.youtu.pojo2.ReadJson;
import com.torrelio.youtu.pojo2.ReadPacket;
import com.torrelio.youtu.utils.GooglePayBillingClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;

/** A Google Play purchase against the stand-in, which never confirms a payment. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Broadcasts caught since the listener was registered; next takes them out one at a time.
     */
    private List<Intent> seen;

    /**
     * Polls for up to 15 s for the first intent with the given action and tag extra, then removes
     * it from seen. A later call with the same pair therefore waits for a newer broadcast instead
     * of returning this one. The one-element array lets the lambda hand back what it found.
     */
    private Intent next(String action, String tag) throws InterruptedException {
        Intent[] found = new Intent[1];
        assertTrue(action + " " + tag, waitFor(() -> {
            for (Intent i : seen) {
                if (found[0] == null && i.getAction().equals(action) && tag.equals(i.getStringExtra("tag"))) found[0] = i;
            }
            return found[0] != null;
        }, 15000));
        seen.remove(found[0]);
        return found[0];
    }

    @Test
    public void googlePayEndsUnpaidAndAStoredPurchaseIsVerifiedAgainOnEachLink() throws Exception {
        WebPagesTest.loginAsUser();
        List<ReadJson.PlanBean> planBefore = UserInfo.getInstance().getPlan();
        String plan = GsonUtil.getInstance().toJson(planBefore);
        String connectData = UserInfo.getInstance().getConnectdata();
        WebActivity a = WebPagesTest.open("buy");
        seen = AccountScreenTest.listen(Actions.KEY_REQUEST_H5_DATA_SUCCESS, Actions.KEY_REQUEST_ERROR);
        String success = Actions.KEY_REQUEST_H5_DATA_SUCCESS.getKey(), error = Actions.KEY_REQUEST_ERROR.getKey();
        try {
            ShadowToast.reset();
            call(a, "data_operator", "user_pay", "{\"context\":\"g1\",\"currency\":\"USD\",\"pay_count\":\"1\",\"plan_id\":\"2\",\"pay_type\":\"4\"}");
            // The user_pay reply arrives as a success broadcast tagged with the page; its data is
            // the order record later given to the billing client.
            String record = next(success, a.getTag()).getStringExtra("data");
            assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
            assertEquals(a.getString(R.string.toast_pay_google_fail, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE),
                    ShadowToast.getTextOfLatestToast());
            // With billing at BILLING_UNAVAILABLE, the page gets no data_result call and nothing
            // is kept as a pending purchase.
            assertFalse(WebPagesTest.web(a).getLastLoadedUrl().startsWith("javascript:data_result"));
            assertNull(LocalDataManager.getInstance().getString(CacheKey.PURCHASE_PRODUCT_DATA));
            String order = new JSONObject(record).getString("order_id");
            // Asks for the order's pay result under its own tag, so next can tell this reply apart
            // from the page's.
            WebViewHandler.requestForH5("PurchaseTest", CmdServer.USER_QUERY_PAY_RESULT, "{\"order_id\":\"" + order + "\"}", false);
            assertEquals("0", new JSONObject(next(success, "PurchaseTest").getStringExtra("data")).getString("status"));
            // A record holding only order_id yields no billing client.
            assertNull(GooglePayBillingClient.newInstance("{\"order_id\":\"" + order + "\"}", a));

            // What the store would hand over: kept, and sent to the server, which has not been paid.
            GooglePayBillingClient.newInstance(record, a).onPurchasesUpdated(
                    BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                    List.of(new Purchase("{\"productId\":\"plan_2\",\"purchaseToken\":\"tok1\",\"purchaseState\":0}", "sig")));
            // The stored purchase joins the order id from the record with the token from the store
            // purchase, giving the order id followed by tok1.
            String stored = LocalDataManager.getInstance().getString(CacheKey.PURCHASE_PRODUCT_DATA);
            assertEquals(order + " tok1", new JSONObject(stored).getString("order_id") + " " + new JSONObject(stored).getString("purchase_token"));
            String unpaid = "payment not received for order " + order;
            assertEquals(unpaid, next(error, "Billing").getStringExtra("msg"));
            // getDeclaredMethod with setAccessible reaches checkInAppPurchase whatever its access.
            // Invoking it sends the stored purchase again and draws the same refusal.
            Method check = DBConnectionControlor.class.getDeclaredMethod("checkInAppPurchase");
            check.setAccessible(true);
            check.invoke(DBConnectionControlor.getInstance());
            assertEquals(unpaid, next(error, "Billing").getStringExtra("msg"));
            // Comparing the plan's JSON before and after shows the refused verifications left it
            // untouched.
            assertEquals(plan, GsonUtil.getInstance().toJson(UserInfo.getInstance().getPlan()));

            // The reply of a server that was paid (the stand-in never is) updates the plan.
            ReadPacket verified = new ReadPacket("Billing", CmdServer.USER_PAY_VERIFY, MsgType.USER_PAY_VERIFY, false);
            verified.setData("{\"ret\":\"0\",\"msg\":\"\",\"context\":\"c\",\"plan\":[{\"type\":2,\"end_time\":\"2031-01-01 00:00:00\"}],\"connectdata\":\"1-2-3\"}");
            // onRespone is called directly with the built packet, with no network involved; the
            // values read back below come from its JSON.
            new WebViewHandler().onRespone(verified);
            assertEquals("2 2031-01-01 00:00:00 1-2-3", UserInfo.getInstance().getPlan().get(0).getType() + " "
                    + UserInfo.getInstance().getPlan().get(0).getEnd_time() + " " + UserInfo.getInstance().getConnectdata());
        } finally {
            // Clears the stored purchase, puts back the UserInfo values and closes the page, so
            // later tests start from the state before this one.
            LocalDataManager.getInstance().setData(CacheKey.PURCHASE_PRODUCT_DATA, null, null);
            UserInfo.getInstance().setConnectdata(connectData);
            UserInfo.getInstance().setPlan(planBefore);
            new WebPagesTest().closePages();
        }
    }
}
