/*
 * Hosts a WebView that shows either the app's bundled H5 pages, served from an in-memory resource
 * map, or a single URL passed in the launching intent. In H5 mode the page calls into Java through
 * the "H5Interface" bridge: data_operator stores the page's context string per command, then
 * answers from a cached packet or asks the view model for a server request. Server replies come
 * back as local broadcasts tagged with this activity's tag, and data_result writes them into the
 * page by calling its JavaScript data_result function with the stored context swapped in. initData
 * reads the loadResource, mTarget and address values that initViews sets, so initViews has to have
 * run first.
 */
package com.torrelio.youtu.ui;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrelio.youtu.App;
import com.torrelio.youtu.AppControl;
import com.torrelio.youtu.CacheStruct.CustomerConfig;
import com.torrelio.youtu.CmdManagr.Actions;
import com.torrelio.youtu.CmdManagr.WebViewHandler;
import com.torrelio.youtu.R;
import com.torrelio.youtu.base.BaseMvvmActivity;
import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.data.ResourceUtil;
import com.torrelio.youtu.databinding.ActivityWebBinding;
import com.torrelio.youtu.dialog.Dialog2Msg;
import com.torrelio.youtu.network.HeartTask;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.pojo.AppModel;
import com.torrelio.youtu.pojo.UserInfo;
import com.torrelio.youtu.pojo2.CmdServer;
import com.torrelio.youtu.pojo2.MsgType;
import com.torrelio.youtu.pojo2.ReadJson;
import com.torrelio.youtu.pojo2.ReadPacket;
import com.torrelio.youtu.utils.GooglePayBillingClient;
import com.torrelio.youtu.utils.ToastUtil;
import com.torrelio.youtu.utils.Utils;
import com.torrelio.youtu.variable.WebViewModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The web view and its parent come from the ActivityWebBinding layout as mViewDataBinding.webView
 * and webViewRoot, and server work goes through the WebViewModel in mViewModel.
 */
public class WebActivity extends BaseMvvmActivity<WebViewModel, ActivityWebBinding> {
    /**
     * Base for hash routes in H5 mode. The URL is built as BASE_URL + mTarget, and its host is
     * also the one allowed to stay inside the WebView in shouldOverrideUrlLoading.
     */
    private static final String BASE_URL = "https://www.alibaba.com/index.html";
    /**
     * Used in place of BASE_URL, both for loading and for the host check, when bWeb is true. In
     * that case shouldInterceptRequest serves nothing from the resource map.
     */
    private static final String WEB_URL = "http://192.168.0.114:8080/";
    /**
     * When true, pages load from WEB_URL over the network instead of from the resource map. It is
     * false unless set.
     */
    private boolean bWeb = false;
    /**
     * True in H5 mode. It is taken from the "h5resource" extra, which defaults to true, and
     * decides the receiver, the bridge, request interception and the host check.
     */
    private boolean loadResource;
    /**
     * Hash route for the H5 page. For example, the extra "buy" becomes "#/buy" and is appended to
     * the base URL.
     */
    private String mTarget;
    /**
     * Page opened in plain URL mode, taken from the "url" extra. It is read only when loadResource
     * is false.
     */
    private String address;
    /**
     * Maps a command value to the context string the page sent with it, so data_result can hand
     * that context back. The map is kept in LocalDataManager, so later instances reuse it. It is
     * synchronized because bridge calls run on the WebView's own thread while data_result reads on
     * the UI thread.
     */
    private Map<String, String> jsContextMap;
    /**
     * Bundled page files keyed by file name, such as "index.html", with their raw bytes.
     */
    private Map<String, byte[]> resource;
    /**
     * The needs-login dialog, created at most once so repeated bridge calls do not stack copies of
     * it.
     */
    private Dialog2Msg dialog2Msg;
    /**
     * 离线资源的文件后缀
     */
    private static final String[] offlineEndString = new String[]{"css", ".js", ".html", ".png", ".svg", ".jpg"};
    /**
     * Parallel to offlineEndString: index i gives the MIME type for suffix i. For example, ".png"
     * at index 3 maps to "image/png". The two arrays must stay the same length and order.
     */
    private static final String[] mimeTypes = new String[]{"text/css", "application/javascript", "text/html", "image/png", "image/svg+xml", "image/jpg"};
    /**
     * Installed-app list shared by all instances through the static field. A background thread in
     * getInstallApps fills it, and openApplication checks against it.
     */
    private static List<AppModel> appList;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.dLog(this.getClass().getSimpleName(), "[onDestroy]: target:" + mTarget);
        // Leaving the "#/buy" route queues HeartTask work with the value 10000.
        if ((mTarget != null) && mTarget.equals("#/buy")) {
            HeartTask.getInstance().addTask(10000);
        }
        // The WebView is detached from its parent and emptied before destroy() is called on it.
        mViewDataBinding.webViewRoot.removeView(mViewDataBinding.webView);
        mViewDataBinding.webView.removeAllViews();
        mViewDataBinding.webView.destroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(Consumer);
    }

    /**
     * packageType and payType are parsed from the page's purchase request. A payType of 4 reroutes
     * the next success broadcast to startBilling.
     */
    int packageType = -1;
    int payType = -1;
    String orderID = "";
    String productID = "";
    String internalPurchaseID;

    /**
     * A null record or a null client from newInstance ends the call. Otherwise an already
     * connected client gets createAndConnectBillingClient(true), and a client that is not
     * connected gets connectAndStartBilling().
     */
    void startBilling(String record) {
        if (record == null) return;
        GooglePayBillingClient client = GooglePayBillingClient.newInstance(record, this);
        if (client == null) return;
        if (client.isBillingConnected()) {
            client.createAndConnectBillingClient(true);
        } else {
            client.connectAndStartBilling();
        }
    }

    /**
     * Only broadcasts whose "tag" extra equals this activity's getTag() are handled, so replies
     * meant for other screens are ignored. KEY_PURCHASE_BEGIN is registered but falls to the
     * default branch.
     */
    private BroadcastReceiver Consumer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tag = intent.getStringExtra("tag");
            if (tag == null || !tag.equals(getTag())) return;
            Actions action = Actions.stringOf(intent.getAction());
            switch (action) {
                case KEY_TIMEOUT:
                    hindLoading();
                    break;
                case KEY_SHOW_LOADING:
                    showLoading();
                    break;
                case KEY_REQUEST_ERROR:
                    hindLoading();
                    ToastUtil.getInstance().ShowText(App.getAppContext(), intent.getStringExtra("msg"), Toast.LENGTH_SHORT);
                    break;
                case KEY_REQUEST_H5_DATA_SUCCESS: {
                    hindLoading();
                    // A pending purchase takes exactly one success reply. payType is reset to -1
                    // before billing starts, so later replies go to data_result. For example,
                    // pay_type "4" in data_operator leads to the server reply being passed to
                    // startBilling.
                    if (payType == 4) {
                        payType = -1;
                        String pay_info = intent.getStringExtra("data");
                        LogUtils.eLog("error", "error  pay   " + pay_info);
                        startBilling(pay_info);
                        return;
                    }
                    String api = intent.getStringExtra("api");
                    String json = intent.getStringExtra("data");
                    LogUtils.eLog("exchange ", " api  " + api + " \n data   " + json);
                    // Both the api name and the data are needed to find the stored context and
                    // call into the page.
                    if (api != null && json != null) {
                        data_result(api, json);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    private void initBroadcastActions() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Actions.KEY_TIMEOUT.getKey());
        intentFilter.addAction(Actions.KEY_REQUEST_ERROR.getKey());
        intentFilter.addAction(Actions.KEY_SHOW_LOADING.getKey());
        intentFilter.addAction(Actions.KEY_PURCHASE_BEGIN.getKey());
        intentFilter.addAction(Actions.KEY_REQUEST_H5_DATA_SUCCESS.getKey());
        // This receiver is registered only from initData in H5 mode, while onDestroy unregisters
        // it in both modes.
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(Consumer, intentFilter);
    }


    @Override
    public AssetManager getAssets() {
        // Asset lookups go through the current Resources object.
        return getResources().getAssets();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    protected int getNavigationBarColor() {
        return R.color.darkBlue;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Any missing piece sets error, and finish() then closes the activity. Missing pieces are
        // no intent, a missing resource map, an empty h5_target in H5 mode, or an empty url in URL
        // mode.
        boolean error = false;
        if (getIntent() != null) {
            loadResource = getIntent().getBooleanExtra("h5resource", true);
            if (loadResource) {
                // The resource map must already be cached in LocalDataManager. This screen does
                // not load it.
                resource = (Map<String, byte[]>) LocalDataManager.getInstance().getObject(LocalDataManager.CacheKey.H5RESOURCE_DATA);
                if (resource == null) {
                    error = true;
                    LogUtils.eLog("WebActivity", "[initViews]: resource is null");
                } else {
                    mTarget = getIntent().getStringExtra("h5_target");
                    LogUtils.eLog("WebActivity", "[initViews]: " + mTarget);
                    if (!TextUtils.isEmpty(mTarget)) {
                        //判断是否为游客 即游客模式下 显示的是券码兑换图片
                        if (mTarget.equalsIgnoreCase("reward")) {
                            if (AppControl.LoginMode.ValueOf(LocalDataManager.getInstance().getInt(LocalDataManager.CacheKey.LOGIN_MODE))
                                    == AppControl.LoginMode.LOGIN_VISITOR) {
                                Dialog2Msg msg = new Dialog2Msg(this, Dialog2Msg.DialogMsgEnum.touristCouponExchange);
                                getSupportFragmentManager().beginTransaction()
                                        .add(msg, getTag())
                                        .commitAllowingStateLoss();
                            }
                        }
                        // For example, "reward" becomes "#/reward".
                        mTarget = "#/" + mTarget;
                        initWebViewSetting(mViewDataBinding.webView);
                    } else error = true;
                }
            } else {
                address = getIntent().getStringExtra("url");
                if (TextUtils.isEmpty(address)) error = true;
                else initWebViewSetting(mViewDataBinding.webView);
            }
        } else error = true;
        if (error) {
            LogUtils.eLog("WebActivity", "finish");
            finish();
        }
    }


    @Override
    protected void initData() {
        super.initData();
        // In URL mode only the address is loaded: no receiver, no shared context map and no bridge
        // are set up.
        if (loadResource) {
            initBroadcastActions();
            jsContextMap = (Map<String, String>) LocalDataManager.getInstance().getObject(LocalDataManager.CacheKey.JS_CONTEXT_MAP);
            if (jsContextMap == null) {
                // A new empty map is stored back into the cache so later instances share the same
                // command-to-context entries.
                jsContextMap = Collections.synchronizedMap(new HashMap<>());
                LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.JS_CONTEXT_MAP, jsContextMap, null);
            }
            if (bWeb) {
                LogUtils.dLog(this.getClass().getName(), "[initData]: [URL]:" + WEB_URL + mTarget);
                mViewDataBinding.webView.loadUrl(WEB_URL + mTarget);
            } else {
                LogUtils.dLog(this.getClass().getName(), "[initData]: [URL]:" + BASE_URL + mTarget);
                mViewDataBinding.webView.loadUrl(BASE_URL + mTarget);
            }
        }
        else{
            mViewDataBinding.webView.loadUrl(address);
        }
    }

    public void initWebViewSetting(WebView webView) {
        //透明背景
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//支持js
        webSettings.setAppCacheEnabled(false);//是否使用缓存
        // With app cache off and LOAD_NO_CACHE, every request is either intercepted below or
        // fetched fresh.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
        webSettings.setDomStorageEnabled(true);//启用或禁用DOM存储API。
        webSettings.setDatabaseEnabled(true);//设置是否启用Database存储API
        webSettings.setAllowFileAccess(true);// 是否允许访问文件
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);//是否允许通过js获取当前webview文件url下其他文件
        // An https page cannot pull http subresources in this WebView.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        LogUtils.eLog("error webview  ", webSettings.getUserAgentString());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                WebResourceResponse response = null;
                // Only in H5 mode with bWeb false is anything served locally. Any URL containing
                // ".html" gets index.html. Other URLs use their last path segment as the key, and
                // the first suffix in array order that it ends with picks the MIME type. For
                // example, ".../img/logo.png" gives "logo.png" and "image/png".
                if (!bWeb && loadResource) {
                    if (url.contains(".html")) {
                        response = new WebResourceResponse(mimeTypes[2], "utf-8", new ByteArrayInputStream(resource.get("index.html")));
                    } else {
                        String key = url.substring(url.lastIndexOf("/") + 1);
                        // If the key is not in the map, new ByteArrayInputStream(null) throws, and
                        // the catch leaves response null.
                        try {
                            for (int i = 0; i < offlineEndString.length; i++) {
                                if (key.endsWith(offlineEndString[i])) {
                                    response = new WebResourceResponse(mimeTypes[i], "utf-8", new ByteArrayInputStream(resource.get(key)));

                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A null response means the WebView fetches the URL itself, as it would with no
                // interception.
                return response == null ? super.shouldInterceptRequest(view, request) : response;
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                LogUtils.dLog(this.getClass().getName(), "[shouldOverrideUrlLoading] [url]:" + url);
                // URLs containing any of the three listed markers are handed to the system browser
                // and not loaded here, in both modes.
                if (url.contains("weixin://") || url.contains("alipay.com") || url.contains("alipays://")) {
                    Utils.openBrowser(mContext, url);
                    return true;
                } else if (loadResource && !TextUtils.equals(request.getUrl().getHost(), Uri.parse(bWeb ? WEB_URL : BASE_URL).getHost())) {
                    // A link off the app's own pages opens in the browser, away from the H5Interface bridge.
                    Utils.openBrowser(mContext, url);
                    return true;
                } else {
                    // Reached for same-host links in H5 mode and for every other link in URL mode,
                    // where the host is not checked.
                    return false;//false表示让当前webview加载这个url
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                LogUtils.eLog(this.getClass().getName(), "onPageStarted [url]:" + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtils.eLog(this.getClass().getName(), "onPageFinished [url]:" + url);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Calling super keeps WebViewClient's default handling, which cancels the load on
                // an SSL error.
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                LogUtils.eLog(this.getClass().getName(), "onReceivedError [error]:" + error.getDescription());
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                LogUtils.eLog(this.getClass().getName(), "onReceivedHttpError [error]:" + errorResponse.getStatusCode() + "[request]:" + request.getUrl());
                super.onReceivedHttpError(view, request, errorResponse);
            }

        });
        // The bridge exists only in H5 mode, so pages opened by URL have no H5Interface object.
        if (loadResource) webView.addJavascriptInterface(new JsCallJavaInterface(), "H5Interface");
    }


    @Override
    public void onClick(View v) {
    }


    private class JsCallJavaInterface {

        @JavascriptInterface
        public void data_operator(String api, String data) {
            // Cleared on every call and set again only in the purchase branch below.
            packageType = -1;
            CmdServer cmd = CmdServer.getServerCmdByValue(api);
            // Commands that need a login stop here: a needs-login dialog is shown once and no
            // request is sent.
            if (checkCmdIsNeedLogin(cmd)) {
                // The lock is the bridge object, so two calls at the same time still create a
                // single dialog.
                synchronized (this) {
                    if (dialog2Msg == null) {
                        dialog2Msg = new Dialog2Msg(WebActivity.this, Dialog2Msg.DialogMsgEnum.needLogin);
                        getSupportFragmentManager().beginTransaction()
                                .add(dialog2Msg, getTag())
                                .commitAllowingStateLoss();
                    }
                }
                return;
            }
            String context = GsonUtil.getInstance().getJsonChile(data, "context");
            LogUtils.dLog(getClass().getName(), "[data_operator] [key]:" + cmd.getValue() + "[context]:" + context);
            // data_result later looks this entry up by the reply's api name in lower case, so the
            // two keys must agree.
            jsContextMap.put(cmd.getValue(), context);
            ReadPacket packet = null;
            // Only these three commands can be answered from cached packets. Every other command
            // leaves packet null and goes to the server.
            switch (cmd) {
                case USER_GET_PLANS:
                    packet = (ReadPacket) LocalDataManager.getInstance().getObject(LocalDataManager.CacheKey.USER_GET_PLANS);
                    break;
                case USER_ORDER_HISTORY:
                    packet = (ReadPacket) LocalDataManager.getInstance().getObject(LocalDataManager.CacheKey.USER_ORDER_HISTORY);
                    break;
                case USER_GET_EXCHANGE_PLANS:
                    packet = (ReadPacket) LocalDataManager.getInstance().getObject(LocalDataManager.CacheKey.USER_GET_EXCHANGE_PLANS);
                    break;
            }
            if (packet != null) {
                LogUtils.dLog(getClass().getName(), "[Load on memeory]");
                // A cached reply goes through the same path as a broadcast reply, keyed by the
                // packet's message type.
                data_result(packet.getMsgType().getKey(), packet.getData());
            } else {
                LogUtils.dLog(getClass().getName(), "[Load on server]");
                if (cmd == CmdServer.USER_QUERY_PAY_RESULT) {
                    mViewModel.requestForH5(getTag(), cmd, data, false);
                } else if (cmd == CmdServer.USER_GET_EXCHANGE_PLANS) {
                    WebViewModel.getExchangeList(getTag());
                } else if (cmd == CmdServer.USER_GET_POINT_HISTORY) {
                    WebViewModel.getPointHistory(getTag());
                } else if (cmd == CmdServer.USER_POINT_EXCHANGE) {
                    String pid = GsonUtil.getInstance().getJsonChile(data, "pid");
                    WebViewModel.getPointExchange(getTag(), pid);
                } else if (cmd == CmdServer.USER_COUPON_EXCHANGE) {
                    String user = GsonUtil.getInstance().getJsonChile(data, "user");
                    String key = GsonUtil.getInstance().getJsonChile(data, "key");
                    String step = GsonUtil.getInstance().getJsonChile(data, "step");
                    WebViewModel.couponExchange(getTag(), user, key, step);
                } else if (cmd == CmdServer.USER_QUERY_COUPON_DETAIL) {
                    String id = GsonUtil.getInstance().getJsonChile(data, "key");
                    WebViewModel.queryCouponDetail(getTag(), id);
                } else if (cmd == CmdServer.USER_GET_COUPONS) {
                    WebViewModel.userCoupon(getTag());
                } else {
                    LogUtils.eLog("error", "error  pay " + data);
                    // Both plan_id and pay_type must be present numeric strings. Any failure
                    // resets both to -1. For example, {"plan_id":"12","pay_type":"4"} gives
                    // packageType 12 and payType 4.
                    try {
                        JSONObject obj = new JSONObject(data);
                        String pakID = obj.getString("plan_id");
                        packageType = Integer.valueOf(pakID);
                        String payTypeS = obj.getString("pay_type");
                        payType = Integer.valueOf(payTypeS);
                    } catch (Exception e) {
                        packageType = -1;
                        payType = -1;
                    }
                    LogUtils.eLog("error", "error  pay " + data + "  " + packageType);
                    mViewModel.requestForH5(getTag(), cmd, data, true);
                }

            }
        }

        @JavascriptInterface
        public void closeTab() {
            // mContext is finished, which closes this screen.
            mContext.finish();
        }

        @JavascriptInterface
        public void goBack() {
            // Does nothing when the WebView has no history to go back to.
            if (mViewDataBinding.webView.canGoBack()) {
                mViewDataBinding.webView.goBack();
            }
        }

        @JavascriptInterface
        public void doRefreshUser(String source) {
            // The source argument is not used. The user plan is requested with this activity's
            // tag, so the reply comes back to this receiver.
            WebViewHandler.getUserPlan(getTag());
        }

        @JavascriptInterface
        public String getUserPoints() {
            return UserInfo.getInstance().getPoints();
        }

        @JavascriptInterface
        public void openCustomer() {
            LogUtils.dLog(this.getClass().getName(), "[openCustomer]");
            // Customer type 2 with sub-type 2 opens the configured value in a new WebActivity in
            // URL mode. Other types try openCustomer, and on failure show its error message if
            // there is one.
            if (CustomerConfig.getInstance().getType() == 2
                    && CustomerConfig.getInstance().getSub_type() == 2) {
                Intent intent = new Intent(WebActivity.this, WebActivity.class);
                intent.putExtra("h5resource", false);
                intent.putExtra("url", CustomerConfig.getInstance().getValue());
                startActivity(intent);
            } else {
                if (!CustomerConfig.getInstance().openCustomer(App.getAppContext())) {
                    String errMsg = CustomerConfig.getInstance().getErrMsg();
                    if (!TextUtils.isEmpty(errMsg)) {
                        ToastUtil.getInstance().ShowText(App.getAppContext(), errMsg, Toast.LENGTH_LONG);
                    }
                }
            }
        }

        /**
         * 获取手机的app
         *
         * @param containSystem 是否包含系统应用
         */
        @JavascriptInterface
        public void getInstallApps(boolean containSystem) {
            // A non-empty cached list is pushed at once and containSystem is ignored, so the first
            // call's choice decides the list for later calls. Otherwise a background thread builds
            // the list, passing !containSystem, stores it and pushes it. If that fails, the page
            // receives nothing.
            LogUtils.dLog(this.getClass().getName(), "[getInstallApps]: system:" + containSystem + "[applist]:" + ((appList == null) ? "null" : appList.size()));
            if ((appList != null) && (appList.size() != 0)) {
                put_apps_list();
            } else {
                Thread getAppList = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            appList = Utils.searchAppInfoList(WebActivity.this, null, !containSystem);
                            put_apps_list();
                        } catch (Exception e) {
                            LogUtils.eLog(this.getClass().getName(), "[getInstallApps] error");
                        }
                    }
                });
                getAppList.start();
            }
        }

        @JavascriptInterface
        public String getApplicationVersion() {
            LogUtils.dLog(this.getClass().getName(), "[getApplicationVersion]");
            return Utils.getAppVersionName(App.getAppContext());
        }

        @JavascriptInterface
        public String getApplicationLanguage() {
            LogUtils.dLog(this.getClass().getName(), "[getApplicationLanguage]");
            return Utils.getApplicationLanguage();
        }

        @JavascriptInterface
        public boolean openApplication(String packageName, String activityName) {
            // The open event is posted before any checks. A package opens only if it is in the
            // cached appList, so with no list the result is false, and any exception also gives
            // false.
            boolean success = false;
            LogUtils.dLog(this.getClass().getName(), "[openApplication]");
            if (packageName == null) return success;
            try {
                mViewModel.postPopularLog(getTag(), MsgType.USER_POPULAR_OPEN_APP, packageName, activityName);
                if (appList != null && appList.size() > 0) {
                    for (AppModel appModel : appList) {
                        if (appModel.getAppPackageName().equals(packageName)) {
                            success = Utils.openApplication(App.getAppContext(), packageName, activityName);
                            break;
                        }
                    }
                }
                return success;
            } catch (Exception e) {
                return success;
            }
        }

        @JavascriptInterface
        public void openURLInDefaultBrowser(String url) {
            LogUtils.eLog(this.getClass().getName(), "[openURLInDefaultBrowser]:" + url);
            Utils.openBrowser(WebActivity.this, url);
        }

        @JavascriptInterface
        public void openPopularAppsURLInDefaultBrowser(String url) {
            // The event is posted first, then the URL opens in the browser.
            mViewModel.postPopularLog(getTag(), MsgType.USER_POPULAR_OPEN_URL, url, null);
            Utils.openBrowser(WebActivity.this, url);
        }

        @JavascriptInterface
        public String getClientParams() {
            // Returns a fixed JSON object, {"channel":"youtujsq","client":3}. The exception from
            // put cannot change that result.
            JSONObject obj = new JSONObject();
            try {
                obj.put("channel", "youtujsq");
                obj.put("client", 3);
            } catch (Exception e) {
            }
            return obj.toString();
        }

        @JavascriptInterface
        public String getUserName() {
            // Falls back to the tourist-mode label unless the stored login mode is LOGIN_USER.
            AppControl.LoginMode mode = AppControl.LoginMode.ValueOf(LocalDataManager.getInstance().getInt(LocalDataManager.CacheKey.LOGIN_MODE));
            String userName = WebActivity.this.getResources().getString(R.string.resource_common_tourist_mode);
            if (mode == AppControl.LoginMode.LOGIN_USER) {
                userName = UserInfo.getInstance().getUsername();
            }
            return userName;
        }

        @JavascriptInterface
        public String getPassword() {
            // Returns an empty string unless the stored login mode is LOGIN_USER.
            AppControl.LoginMode mode = AppControl.LoginMode.ValueOf(LocalDataManager.getInstance().getInt(LocalDataManager.CacheKey.LOGIN_MODE));
            String pass = "";
            if (mode == AppControl.LoginMode.LOGIN_USER) {
                pass = UserInfo.getInstance().getPass();
            }
            return pass;
        }

        @JavascriptInterface
        public void showMessage(String msg) {
            LogUtils.eLog(this.getClass().getName(), "[showMessage]:msg:" + msg);
            ToastUtil.getInstance().ShowText(App.getAppContext(), msg, Toast.LENGTH_LONG);
        }

        @JavascriptInterface
        public String getShareInformation() {
            // type defaults to 1, and the loop keeps the type of the last plan in the list. For
            // example, plans of types 2 then 5 give 5.
            int type = 1;
            if ((UserInfo.getInstance().getPlan() != null) && UserInfo.getInstance().getPlan().size() > 0) {
                for (ReadJson.PlanBean plan : UserInfo.getInstance().getPlan()) {
                    type = plan.getType();
                }
            }
            AppControl.LoginMode mode = AppControl.LoginMode.ValueOf(LocalDataManager.getInstance().getInt(LocalDataManager.CacheKey.LOGIN_MODE));
            String userName = WebActivity.this.getResources().getString(R.string.resource_common_tourist_mode);
            if (mode == AppControl.LoginMode.LOGIN_USER) {
                userName = UserInfo.getInstance().getUsername();
            }
            // The share count and link come from LocalDataManager and are sent to the page with
            // the type and user name.
            int share_count = LocalDataManager.getInstance().getInt(LocalDataManager.CacheKey.SHARE_COUNT);
            String share_url = LocalDataManager.getInstance().getString(LocalDataManager.CacheKey.SHARE_URL);
            JSONObject json = new JSONObject();
            try {
                json.put("type", type);
                json.put("username", userName);
                json.put("share_count", share_count);
                json.put("link", share_url);
            } catch (Exception e) {
            }
            LogUtils.eLog("error", " " + json.toString());
            return json.toString();
        }

        @JavascriptInterface
        public void copyCode(String code) {
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The code is placed on the clipboard as both plain text and HTML, then a copy-success
            // toast is shown.
            ClipData copyObject = ClipData.newHtmlText("code", code, code);
            cmb.setPrimaryClip(copyObject);
            Toast.makeText(WebActivity.this, ResourceUtil.getStringFromResouceId(R.string.resource_common_copy_success), Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void copyLink() {
            // The link copied is the stored share URL, the same one encoded in the QR image.
            String link = LocalDataManager.getInstance().getString(LocalDataManager.CacheKey.SHARE_URL);
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData copyObject = ClipData.newHtmlText("share_URL", link, link);
            cmb.setPrimaryClip(copyObject);
            Toast.makeText(WebActivity.this, ResourceUtil.getStringFromResouceId(R.string.resource_common_copy_success), Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void shareImage() {
            // The QR size follows the background width. The QR is drawn onto the background, and
            // the result goes to the system share sheet.
            Bitmap iamge = BitmapFactory.decodeResource(getResources(), R.drawable.share_pic_bg);
            Bitmap QRImage = createQRImage(iamge.getWidth());
            Bitmap result = combineBitmap(iamge, QRImage);
            sharePalette(result);
        }

        @JavascriptInterface
        public String getHomePage() {
            return UserInfo.getInstance().getHome_page();
        }

        @JavascriptInterface
        public String canRevalidate(String orderId) {
            LogUtils.dLog(this.getClass().getSimpleName(), "[canRevalidate] orderId:" + orderId);
            // Always returns "1", whatever orderId is given.
            return "1";
        }

        @JavascriptInterface
        public void applePayRevalidate() {
            // Only writes a log line.
            LogUtils.dLog(this.getClass().getSimpleName(), "[applePayRevalidate]");
        }
    }

    private boolean checkCmdIsNeedLogin(CmdServer cmd) {
        // These seven commands never need a login. Any other command needs a user who is both
        // logged in and a normal user, and returns true otherwise.
        if (cmd == CmdServer.USER_GET_PLANS || cmd == CmdServer.USER_GET_EXCHANGE_PLANS || cmd == CmdServer.USER_GET_POINT_HISTORY || cmd == CmdServer.USER_POINT_EXCHANGE ||
                cmd == CmdServer.USER_COUPON_EXCHANGE || cmd == CmdServer.USER_QUERY_COUPON_DETAIL || cmd == CmdServer.USER_GET_COUPONS) return false;
        if (!UserInfo.getInstance().isLoginUser() || !UserInfo.getInstance().isNormalUser())
            return true;
        return false;
    }

    private void data_result(final String apiM, final String jsonM) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The reply's api is lower-cased before lookup. Nothing reaches the page if either
                // the stored page context or the reply's context field is null or empty.
                String api = apiM.toLowerCase();
                String jsContext = jsContextMap.get(api);
                if (jsContext == null || jsContext.isEmpty()) {
                    LogUtils.eLog(this.getClass().getName(), "[data_result]: jsContext is null? [api]:" + api);

                } else {
                    String context = GsonUtil.getInstance().getJsonChile(jsonM, "context");
                    if (context == null || context.isEmpty()) {
                        LogUtils.eLog(this.getClass().getName(), "[data_result]: requestContext is null? [api]:" + api);
                    } else {
                        // A quote becomes three backslashes and a quote here. When that string is
                        // used as the replacement in the next replaceAll, it collapses to a
                        // backslash and a quote, so the page's context goes into the reply with
                        // escaped quotes.
                        jsContext = jsContext.replaceAll("\"", "\\\\\\\\\\\\\\\"");//服务器认识这个符号 客户端认识这个
                        // Every place the reply's context text appears in the reply is replaced by
                        // the page's own context.
                        String data = jsonM.replaceAll(context, jsContext);
                        LogUtils.eLog(this.getClass().getName(), "[data_result] [requestContext]:" + context + "[jsContext]:" + jsContext);
                        LogUtils.eLog(this.getClass().getName(), "[data_result] javascript:data_result('" + api + "'," + data + ");");
                        // The reply JSON is placed unquoted as the second argument, so the page's
                        // data_result receives an object and not a string.
                        mViewDataBinding.webView.loadUrl("javascript:data_result('" + api + "'," + data + ");");
                    }

                }
            }
        });
    }

    private void put_apps_list() {
        // An empty or null list sends nothing. Otherwise the list is serialized with Gson into a
        // put_app_list(...) call, run on the UI thread.
        if (appList == null || appList.size() <= 0) return;
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            LogUtils.dLog(this.getClass().getName(), "[put_apps_list]: on ui thread appList.size:" + appList.size());
            mViewDataBinding.webView.loadUrl("javascript:put_app_list(" + GsonUtil.getInstance().toJson(appList) + ");");
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.dLog(this.getClass().getName(), "[put_apps_list]: appList.size:" + appList.size() + "[json]:" + GsonUtil.getInstance().toJson(appList));
                    mViewDataBinding.webView.loadUrl("javascript:put_app_list(" + GsonUtil.getInstance().toJson(appList) + ");");
                }
            });
        }

    }


    /**
     * 生成二维码图片
     *
     * @param width 背景图宽度
     * @return qr Image
     */
    Bitmap createQRImage(int width) {
        // The QR encodes the stored share URL. Its size is a quarter of the background width, in
        // integer division, plus 65. For example, a 1080-wide background gives 270 + 65 = 335.
        String code = LocalDataManager.getInstance().getString(LocalDataManager.CacheKey.SHARE_URL);

        int dimension = width / 4;
        QRGEncoder qrgEncoder = new QRGEncoder(code, null, "TEXT_TYPE", dimension + 65);
        return qrgEncoder.getBitmap();
    }

    /**
     * 生成最终结果
     *
     * @param bgBitmap 背景
     * @param qrBits   二维码
     * @return 合成后的图片
     */
    private Bitmap combineBitmap(Bitmap bgBitmap, Bitmap qrBits) {
        // The output has the background's size. The background is drawn full size, then the QR's
        // top-left corner is placed at width/2.85 and height/2.4. For example, 1080x1920 puts it
        // at about (378.9, 800.0).
        Paint paint = new Paint();
        paint.setAntiAlias(true); // 去锯齿
        paint.setTextSize(40);
        paint.setColor(Color.parseColor("#000000"));

        int width = bgBitmap.getWidth();
        int height = bgBitmap.getHeight();
        int qr_width = qrBits.getWidth();
        int qr_height = qrBits.getHeight();

        //根据原图的大小创建bitmap对象
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        //将bitmap作为画布
        Canvas canvas = new Canvas(bitmap);

        //画背景，再将二维码画在bitmap上
        canvas.drawBitmap(bgBitmap, new Rect(0, 0, width, height), new Rect(0, 0, width, height), new Paint());
        canvas.drawBitmap(qrBits, width / 2.85f, height / 2.4f, null);
        LogUtils.eLog("error", "draw Image Data : \n" +
                "image w : " + bitmap.getWidth() + "image h : " + bitmap.getHeight() +
                "image 2 start : " + (width / 4.2f) + "image 2 top : " + (height / 2.5f));
        canvas.save();// 保存图层
        canvas.restore();// 存储
        return bitmap;
    }

    private void sharePalette(Bitmap bitmap) {
        File sharedImage = saveImage(bitmap);
        if (sharedImage != null) {
            Uri imageUri;
            // From Android N on, the file is shared as a FileProvider content URI with the given
            // authority. Older versions use a plain file URI. When saving fails, no share starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(WebActivity.this, "com.torrelio.youtu.fileProvider", sharedImage);
            } else {
                imageUri = Uri.fromFile(sharedImage);
            }
            if (imageUri != null) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/png");
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                // The grant flags let the receiving app open the URI for the duration of the
                // share.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivity(shareIntent);
            } else {
                LogUtils.eLog("error", "is null");
            }
        }
    }

    private File saveImage(Bitmap image) {
        File path = null;
        // The directory follows the same version split as sharePalette: external cache before N
        // and internal files from N on. The FileProvider path is used only from N on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            path = new File(App.getAppContext().getExternalCacheDir(), "apk");
        } else {
            path = new File(App.getAppContext().getFilesDir(), "apk");
        }

        // Save this bitmap to a file.
        try {
            path.mkdirs();
            // The same file name is written on every share, so each new image replaces the last.
            File sharePic = new File(path, "shared_image.png");
            FileOutputStream out = new FileOutputStream(sharePic);
            // PNG is lossless, so the quality value 90 has no effect on the output.
            image.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            return sharePic;
        } catch (IOException e) {
            LogUtils.dLog("error", "IOException while trying to write file for sharing: " + e.getMessage());
        }
        // Returns null when writing fails, and sharePalette then skips the share.
        return null;
    }
}
