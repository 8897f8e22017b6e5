/*
 * Exercises WebActivity, which hosts the bundled H5 pages, and the H5Interface object it exposes
 * to their script. Helpers log in an account, open and track pages, and call bridge methods by
 * reflection. The ask helper sends a data_operator command and reads the answer from the last
 * javascript:data_result URL the WebView loaded. The tests cover page files served through request
 * interception, each data command against the StandIn backend, how WebViewHandler files replies,
 * request contexts that round-trip, and the remaining bridge methods. PurchaseTest reuses these
 * helpers and closePages.
 */
package com.torrelio.youtu.ui;

import static com.torrelio.youtu.StartAppTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torrelio.youtu.CmdManagr.Actions;
import com.torrelio.youtu.CmdManagr.WebViewHandler;
import com.torrelio.youtu.R;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.network.LocalDataManager.CacheKey;
import com.torrelio.youtu.pojo.ResourceManager;
import com.torrelio.youtu.pojo.UserInfo;
import com.torrelio.youtu.pojo2.Cmd;
import com.torrelio.youtu.pojo2.CmdRequest;
import com.torrelio.youtu.pojo2.CmdServer;
import com.torrelio.youtu.pojo2.MsgType;
import com.torrelio.youtu.pojo2.ReadPacket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandIn;

/** WebActivity's pages and its H5Interface bridge against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /** An account login (as the login screen makes it), the share link it fetches and the bundled pages MainService loads. */
    static void loginAsUser() throws Exception {
        // SHARE_URL is cleared first, so the wait below succeeds only on a link stored after this
        // login.
        LocalDataManager data = LocalDataManager.getInstance();
        data.setData(CacheKey.SHARE_URL, null, null);
        AccountScreenTest.logIn("web-pages", true);
        assertTrue("share link", waitFor(() -> data.getString(CacheKey.SHARE_URL) != null, 5000));
        // Loads the bundled pages only if no H5 resource is cached yet.
        if (data.getObject(CacheKey.H5RESOURCE_DATA) == null) ResourceManager.loadDefaultH5Resource();
    }

    /**
     * Static, so closePages called on a new instance, as PurchaseTest does, still sees the pages
     * opened through the static open.
     */
    private static final List<ActivityController<WebActivity>> opened = new ArrayList<>();

    /**
     * Creates and resumes a WebActivity for the given h5_target and keeps its controller so
     * closePages can tear it down.
     */
    static WebActivity open(String target) {
        opened.add(Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("h5_target", target)).setup());
        return opened.get(opened.size() - 1).get();
    }

    @After
    public void closePages() {
        // Each page goes through pause, stop and destroy in turn; clearing the list afterwards
        // keeps a later call from destroying the same pages again.
        for (ActivityController<WebActivity> page : opened) page.pause().stop().destroy();
        opened.clear();
    }

    static ShadowWebView web(WebActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.web_view));
    }

    /** Calls a method of the H5Interface object the page sees. */
    static Object call(WebActivity a, String name, Object... args) throws Exception {
        // Gets the object the WebView registered under the name H5Interface, as the page's script
        // would see it.
        Object bridge = web(a).getJavascriptInterface("H5Interface");
        // Matches by name only and invokes the first public method found with that name, so the
        // arguments must fit that method exactly; if no name matches, NoSuchMethodException is
        // thrown.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** data_operator(api, params + context), then the reply the page gets through data_result. */
    static JSONObject ask(WebActivity a, String api, String context, String params) throws Exception {
        // Builds the JSON by hand, appending params after the context, so params must be empty or
        // start with a comma. For example, context p1 and params ,"currency":"EUR" give
        // {"context":"p1","currency":"EUR"}.
        call(a, "data_operator", api, "{\"context\":\"" + context + "\"" + params + "}");
        String head = "javascript:data_result('" + api + "',";
        // A reply counts only if the last loaded URL calls data_result for this api and carries
        // this context, so an answer to an earlier ask is not taken for this one.
        assertTrue(api, waitFor(() -> {
            String url = web(a).getLastLoadedUrl();
            return url.startsWith(head) && url.contains("\"context\":\"" + context + "\"");
        }, 5000));
        String url = web(a).getLastLoadedUrl();
        // The JSON is what follows the api name, minus the last two characters that close the
        // call.
        return new JSONObject(url.substring(head.length(), url.length() - 2));
    }

    static WebResourceRequest request(String url) {
        // A minimal main-frame GET with no headers, enough for the WebViewClient callbacks tested
        // here.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void pagesComeFromMemoryAndEveryCommandAnswersThroughDataResult() throws Exception {
        loginAsUser();
        // Clears these cached replies so the asks below cannot be answered with data left by an
        // earlier test.
        for (CacheKey k : new CacheKey[]{CacheKey.USER_GET_PLANS, CacheKey.USER_ORDER_HISTORY, CacheKey.USER_GET_EXCHANGE_PLANS}) {
            LocalDataManager.getInstance().setData(k, null, null);
        }
        WebActivity a = open("buy");
        WebView view = a.findViewById(R.id.web_view);
        assertEquals("https://www.alibaba.com/index.html#/buy", web(a).getLastLoadedUrl());
        // Each row is the requested path, the asset file and the expected MIME type. The #/buy
        // fragment still maps to index.html, and the bytes must equal the file under
        // src/main/assets/h5.
        for (String[] file : new String[][]{{"index.html#/buy", "index.html", "text/html"}, {"app.js", "app.js", "application/javascript"}}) {
            WebResourceResponse r = web(a).getWebViewClient().shouldInterceptRequest(view, request("https://www.alibaba.com/" + file[0]));
            assertEquals(file[2], r.getMimeType());
            assertArrayEquals(Files.readAllBytes(Path.of("src/main/assets/h5", file[1])), r.getData().readAllBytes());
        }

        JSONObject plans = ask(a, "user_get_plans", "p1", ",\"currency\":\"EUR\"");
        assertEquals("EUR", plans.getJSONArray("list").getJSONObject(0).getString("currency"));
        // After drop, a request without currency must still return the same list as the first ask.
        // undrop runs in finally, so later tests see the backend as before even if the check
        // fails.
        StandIn.backend().drop("user_get_plans");
        try {
            assertEquals(plans.getJSONArray("list").toString(), ask(a, "user_get_plans", "p2", "").getJSONArray("list").toString());
        } finally {
            StandIn.backend().undrop("user_get_plans");
        }

        // The order created here must then be found by its id in the pay-result query and in the
        // order history.
        JSONObject order = ask(a, "user_pay", "b1", ",\"currency\":\"USD\",\"pay_count\":\"2\",\"plan_id\":\"1\",\"pay_type\":\"1\"");
        String id = order.getString("order_id");
        assertEquals(id, ask(a, "user_query_pay_result", "q1", ",\"order_id\":\"" + id + "\"").getString("order_id"));
        assertTrue(ask(a, "user_order_history", "o1", "").getJSONArray("list").toString().contains(id));

        JSONArray exchanges = ask(a, "user_get_exchange_plans", "e1", "").getJSONArray("list");
        ask(a, "user_get_points_histroy", "h1", "");
        // a new account has no points: the backend's refusal reaches the page as a toast
        ShadowToast.reset();
        // ask would wait for a data_result; here the wait is on a toast, so the command goes
        // through call.
        call(a, "data_operator", "user_points_exchange", "{\"context\":\"x1\",\"pid\":\"" + exchanges.getJSONObject(0).getString("pid") + "\"}");
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));

        String user = UserInfo.getInstance().getUsername();
        // grantCoupon returns the key of the coupon it made for this user, which the coupon
        // commands then list, describe and exchange.
        String key = StandIn.backend().grantCoupon(user, 1, 7);
        assertTrue(ask(a, "user_get_coupons", "c1", "").getJSONArray("list").toString().contains(key));
        assertEquals(key, ask(a, "user_query_coupon_detail", "c2", ",\"key\":\"" + key + "\"").getString("key"));
        ask(a, "user_coupon_exchange", "c3", ",\"user\":\"" + user + "\",\"key\":\"" + key + "\",\"step\":\"1\"");
    }

    @Test
    public void pointRepliesAreReadUnderTheNamesTheyWereSentWith() {
        String points = UserInfo.getInstance().getPoints();
        // Replies are built by hand and fed straight to WebViewHandler.onRespone, with no login or
        // page needed.
        ReadPacket history = new ReadPacket("t", null, MsgType.USER_GET_POINTS_HISTROY, false);
        history.setData("{\"ret\":\"0\",\"msg\":\"\",\"context\":\"c\",\"list\":[]}");
        new WebViewHandler().onRespone(history);
        // A USER_GET_POINTS_HISTROY reply is cached whole, as the same packet, under
        // USER_GET_POINT_HISTORY.
        assertEquals(history, LocalDataManager.getInstance().getObject(CacheKey.USER_GET_POINT_HISTORY));
        ReadPacket exchange = new ReadPacket("t", null, MsgType.USER_POINT_EXCHANGE, false);
        exchange.setData("{\"ret\":\"0\",\"msg\":\"\",\"context\":\"c\",\"points\":\"70\"}");
        new WebViewHandler().onRespone(exchange);
        // The points field of an exchange reply, here 70, replaces the user's points; the earlier
        // value is put back afterwards.
        assertEquals("70", UserInfo.getInstance().getPoints());
        UserInfo.getInstance().setPoints(points);
    }

    @Test
    public void eachRequestContextReadsBackItsServerAndType() {
        for (CmdServer server : CmdServer.values()) {
            for (MsgType type : MsgType.values()) {
                // Every CmdServer and MsgType pair is encoded into a context and decoded with
                // contextSplit, and both must come back unchanged.
                CmdRequest back = CmdRequest.contextSplit(new CmdRequest("t", Cmd.CMD4, server, type).getContext());
                assertEquals(server + " " + type, back.getCmdServer() + " " + back.getMsgType());
            }
        }
    }

    @Test
    public void bridgeMethodsDoTheirJobs() throws Exception {
        loginAsUser();
        WebActivity a = open("share");
        String user = UserInfo.getInstance().getUsername();
        String link = LocalDataManager.getInstance().getString(CacheKey.SHARE_URL);
        // The share link stored at login carries the username as its code parameter.
        assertEquals("http://127.0.0.5/share?code=" + user, link);
        assertEquals(user, call(a, "getUserName"));
        assertEquals(UserInfo.getInstance().getPoints(), call(a, "getUserPoints"));
        assertEquals("1.3.05", call(a, "getApplicationVersion"));
        assertFalse(((String) call(a, "getApplicationLanguage")).isEmpty());
        assertEquals("youtujsq", new JSONObject((String) call(a, "getClientParams")).getString("channel"));
        JSONObject share = new JSONObject((String) call(a, "getShareInformation"));
        assertEquals(user + " " + link, share.getString("username") + " " + share.getString("link"));

        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        call(a, "copyCode", "C42");
        assertEquals("C42", clip.getPrimaryClip().getItemAt(0).getText().toString());
        call(a, "copyLink");
        assertEquals(link, clip.getPrimaryClip().getItemAt(0).getText().toString());

        // Renders the share QR code at size 400, copies its pixels as ints and decodes them with
        // ZXing; the decoded text must be the share link.
        Bitmap qr = a.createQRImage(400);
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());
        // shareImage must start a send intent for a PNG whose stream URI belongs to the app's file
        // provider, and must write a non-empty image under files/apk.
        call(a, "shareImage");
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " image/png", send.getAction() + " " + send.getType());
        assertEquals("com.torrelio.youtu.fileProvider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertTrue(new File(a.getFilesDir(), "apk/shared_image.png").length() > 0);

        call(a, "openURLInDefaultBrowser", "http://127.0.0.5/");
        assertEquals(Uri.parse("http://127.0.0.5/"), shadowOf(a).getNextStartedActivity().getData());
        // openCustomer starts another WebActivity with a url extra and h5resource false; the lines
        // below build that activity and inspect it.
        call(a, "openCustomer");
        Intent customer = shadowOf(a).getNextStartedActivity();
        assertEquals("http://127.0.0.5/support", customer.getStringExtra("url"));
        assertFalse(customer.getBooleanExtra("h5resource", true));
        // the customer page runs its script without the bridge; an outside link leaves for the browser
        opened.add(Robolectric.buildActivity(WebActivity.class, customer).setup());
        WebView support = opened.get(opened.size() - 1).get().findViewById(R.id.web_view);
        assertEquals("http://127.0.0.5/support", shadowOf(support).getLastLoadedUrl());
        assertTrue(support.getSettings().getJavaScriptEnabled());
        assertNull(shadowOf(support).getJavascriptInterface("H5Interface"));
        WebView page = a.findViewById(R.id.web_view);
        // The bridged page refuses mixed content. Links on the page host stay in the WebView
        // (false), while any other link is handed to a browser intent (true).
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        assertFalse(web(a).getWebViewClient().shouldOverrideUrlLoading(page, request("https://www.alibaba.com/index.html#/faq")));
        assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(page, request("http://127.0.0.5/elsewhere")));
        assertEquals(Uri.parse("http://127.0.0.5/elsewhere"), shadowOf(a).getNextStartedActivity().getData());

        // Registers a launcher activity for a made-up package so that it appears among the
        // installed apps.
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(game, launcher);
        Field apps = WebActivity.class.getDeclaredField("appList");
        apps.setAccessible(true);
        // Clears the static appList so this call does not depend on a list left by an earlier one.
        apps.set(null, null);
        call(a, "getInstallApps", false);
        // The list reaches the page as a put_app_list script call, which must name the added
        // package.
        assertTrue(waitFor(() -> web(a).getLastLoadedUrl().startsWith("javascript:put_app_list("), 5000));
        assertTrue(web(a).getLastLoadedUrl().contains("\"appPackageName\":\"com.example.game\""));

        List<Intent> seen = AccountScreenTest.listen(Actions.KEY_REQUEST_H5_DATA_SUCCESS);
        // doRefreshUser leads to a success broadcast with api USER_GET_PLAN and the page's tag,
        // whose data carries the plan.
        call(a, "doRefreshUser", "share");
        assertTrue(waitFor(() -> !seen.isEmpty(), 5000));
        assertEquals(MsgType.USER_GET_PLAN.getKey() + " " + a.getTag(), seen.get(0).getStringExtra("api") + " " + seen.get(0).getStringExtra("tag"));
        assertTrue(new JSONObject(seen.get(0).getStringExtra("data")).has("plan"));
        call(a, "closeTab");
        // closeTab finishes the page without starting any other activity.
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
