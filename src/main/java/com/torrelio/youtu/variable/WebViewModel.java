/*
 * Static pass-throughs: each method hands its arguments unchanged, tag included, to one
 * WebViewHandler call and returns nothing, so any result reaches the caller only through what
 * WebViewHandler sends back.
 */
package com.torrelio.youtu.variable;

import androidx.lifecycle.ViewModel;

import com.torrelio.youtu.CmdManagr.WebViewHandler;
import com.torrelio.youtu.pojo2.CmdServer;
import com.torrelio.youtu.pojo2.MsgType;

/**
 * Facade of the web pages (and the purchase re-check) over WebViewHandler.
 */
public class WebViewModel extends ViewModel {

    public static void requestForH5(String tag, CmdServer cmdServer, String data, boolean cache) {
        WebViewHandler.requestForH5(tag, cmdServer, data, cache);
    }

    public static void getExchangeList(String tag) {
        WebViewHandler.getExchangePlan(tag);
    }

    public static void getPointHistory(String tag) {
        WebViewHandler.getUserPointHistory(tag);
    }

    public static void getPointExchange(String tag, String pid) {
        WebViewHandler.exchangePoints(tag, pid);
    }

    public static void couponExchange(String tag, String user, String key, String step) {
        WebViewHandler.couponExchange(tag, user, key, step);
    }

    public static void queryCouponDetail(String tag, String key) {
        WebViewHandler.couponDetail(tag, key);
    }

    public static void userCoupon(String tag) {
        WebViewHandler.allCouponDetail(tag);
    }

    /**
     * The last argument of postPopularClickLog is always false from here; callers cannot choose
     * it.
     */
    public static void postPopularLog(String tag, MsgType type, String key, String json) {
        WebViewHandler.postPopularClickLog(tag, type, key, json, false);
    }

    /**
     * Both the order id and the payload go to verifyGooglePay, with the cache flag passed on as
     * given.
     */
    public static void requestToVerify(String tag, CmdServer cmdServer, String orderId, String data, boolean cache) {
        WebViewHandler.verifyGooglePay(tag, cmdServer, orderId, data, cache);
    }
}
