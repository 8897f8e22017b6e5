/*
 * Sends account, coupon, points, plan and payment commands to the server through DBRequestHandler
 * and turns the replies into app-wide broadcasts. Each static request method reads the user's
 * credentials from UserInfo at call time and passes the shared m_instance as the reply handler, so
 * every reply comes back to onRespone carrying the caller's tag. When a reply succeeds, onRespone
 * first applies a side effect for its message type, such as caching the packet in
 * LocalDataManager, updating UserInfo or restarting Google billing. It then broadcasts
 * KEY_REQUEST_H5_DATA_SUCCESS; a failed reply is reported through
 * ViewBroadcastNotify.onRequestError instead.
 */
package com.torrelio.youtu.CmdManagr;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrelio.youtu.App;
import com.torrelio.youtu.common.DBRequestHandler;
import com.torrelio.youtu.common.ViewBroadcastNotify;
import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.pojo.PointExchangeResponse;
import com.torrelio.youtu.pojo.UserInfo;
import com.torrelio.youtu.pojo2.CmdServer;
import com.torrelio.youtu.pojo2.MsgType;
import com.torrelio.youtu.pojo2.ReadPacket;
import com.torrelio.youtu.utils.GooglePayBillingClient;

public class WebViewHandler implements DBRequestHandler.DBRequestInterface {

    private static String TAG = WebViewHandler.class.getSimpleName();
    /**
     * One handler shared by every request method, so callers can only tell their replies apart by
     * the tag they pass in.
     */
    private static WebViewHandler m_instance = new WebViewHandler();

    public WebViewHandler() {
    }

    @Override
    public void onRespone(ReadPacket pk) {
        LogUtils.dLog(TAG, "[onWebViewHandler][tag]:" + pk.getTag());
        // Replies typed as popular open-URL or open-app produce no broadcast on success or
        // failure; such types reach here when postPopularClickLog is called with them.
        switch (pk.getMsgType()) {
            case USER_POPULAR_OPEN_URL:
            case USER_POPULAR_OPEN_APP:
                break;
            default:
                Intent intent = new Intent();
                intent.putExtra("tag", pk.getTag());
                // Ret is compared as the string "0"; any other value goes to the error branch
                // along with the server's msg.
                if (pk.getReadJson().getRet().equals("0")) {
                    intent.setAction(Actions.KEY_REQUEST_H5_DATA_SUCCESS.getKey());
                    intent.putExtra("msg_type", pk.getMsgType().getKey());
                    intent.putExtra("api", pk.getMsgType().getKey());
                    intent.putExtra("data", pk.getData());

                    switch (pk.getMsgType()) {
                        case USER_PAY_VERIFY:
                            // The plan and connectdata from the verification reply replace the
                            // values held in the UserInfo singleton.
                            UserInfo.getInstance().setPlan(pk.getReadJson().getPlan());
                            UserInfo.getInstance().setConnectdata(pk.getReadJson().getConnectdata());
                            break;

                        case USER_GET_POINTS_HISTROY:
                            LogUtils.eLog("error", "point history");
                            // The whole packet is cached under the history key so the list can be
                            // served again without a new request.
                            LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.USER_GET_POINT_HISTORY, pk, null);
                            break;

                        case USER_ORDER_HISTORY:
                            LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.USER_ORDER_HISTORY, pk, null);
                            break;

                        case USER_GET_PLANS:
                            LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.USER_GET_PLANS, pk, null);
                            break;

                        case USER_GET_EXCHANGE_PLANS:
                            LogUtils.eLog("error", "exchange plan");
                            LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.USER_GET_EXCHANGE_PLANS, pk, null);
                            break;

                        case USER_PAY_RESPONSE:
                            LogUtils.eLog("error", "verify" + pk.getData());
                            // Re-creates the billing client from the product data cached under
                            // PURCHASE_PRODUCT_DATA, passing false.
                            GooglePayBillingClient.newInstance(LocalDataManager.getInstance().getString(LocalDataManager.CacheKey.PURCHASE_PRODUCT_DATA), false);
                            break;

                        case USER_PAY_VERIFY_ERROR: //谷歌充值失败
                            LogUtils.eLog("error", "error" + pk.getData());
                            intent = new Intent();
                            intent.putExtra("tag", pk.getTag());
                            intent.putExtra("response", pk.getData());
                            intent.setAction(Actions.KEY_PURCHASE_BEGIN.getKey());
                            LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
                            // Storing null under the order-history key drops the cached list,
                            // since the failed purchase changes the order history.
                            LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.USER_ORDER_HISTORY, null, null);
                            // 继续执行点数更新
                        case USER_POINT_EXCHANGE: //点数兑换
                            PointExchangeResponse pointExchangeResponse = GsonUtil.getInstance().json2Bean(pk.getData(), PointExchangeResponse.class);
                            // This inner ret is numeric and is checked apart from the outer string
                            // ret; for example, an outer "0" with an inner 1 leaves points
                            // unchanged but still broadcasts success.
                            if (pointExchangeResponse.getRet() == 0) {
                                UserInfo.getInstance().setPoints(pointExchangeResponse.getPoints());
                                LogUtils.eLog("error", " point " + UserInfo.getInstance().getPoints());
                            }
                            break;
                        default:
                            break;
                    }
                    // Sent after the per-type updates, so a receiver reacting to it already sees
                    // the updated UserInfo and cache.
                    ViewBroadcastNotify.sendBroadcast(Actions.KEY_REQUEST_H5_DATA_SUCCESS.getKey(), "tag", pk.getTag(), "msg_type", pk.getMsgType().getKey(), "api", pk.getMsgType().getKey(), "data", pk.getData());
                } else {
                    ViewBroadcastNotify.onRequestError(pk.getTag(), pk.getReadJson().getMsg());
                }
                break;
        }
    }

    public static void couponDetail(String tag, String key) {
        // Only the coupon key is sent, without the user's credentials.
        DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, CmdServer.USER_QUERY_COUPON_DETAIL, MsgType.USER_QUERY_COUPON_DETAIL, false,
                "key", key);
    }

    public static void allCouponDetail(String tag) {
        DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, CmdServer.USER_GET_COUPONS, MsgType.USER_GET_COUPONS, false,
                "user", UserInfo.getInstance().getUsername(), "pass", UserInfo.getInstance().getPass());
    }

    /**
     * The user is passed in by the caller rather than read from UserInfo, together with the coupon
     * key and step.
     */
    public static void couponExchange(String tag, String user, String key, String step) {
        DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, CmdServer.USER_COUPON_EXCHANGE, MsgType.USER_COUPON_EXCHANGE, false,
                "user", user, "key", key, "step", step);
    }

    public static void exchangePoints(String tag, String pid) {
        DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, CmdServer.USER_POINT_EXCHANGE, MsgType.USER_POINT_EXCHANGE, false,
                "user", UserInfo.getInstance().getUsername(), "pass", UserInfo.getInstance().getPass(), "pid", pid);
    }

    /**
     * 查询可兑换点数的历史记录
     */
    public static void getUserPointHistory(String tag) {
        DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, CmdServer.USER_GET_POINT_HISTORY, MsgType.USER_GET_POINTS_HISTROY, false,
                "user", UserInfo.getInstance().getUsername(), "pass", UserInfo.getInstance().getPass());
    }

    public static void getExchangePlan(String tag) {
        // Sends no parameters, since the exchange plans are not tied to a user.
        DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, CmdServer.USER_GET_EXCHANGE_PLANS, MsgType.USER_GET_EXCHANGE_PLANS, false);
    }

    /**
     * 查询用户套餐
     */
    public static void getUserPlan(String tag) {
        DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, CmdServer.USER_GET_PLAN, MsgType.USER_GET_PLAN, false,
                "user", UserInfo.getInstance().getUsername(), "pass", UserInfo.getInstance().getPass());
    }

    public static void verifyGooglePay(String tag, CmdServer cmdServer, String orderId, String signedData, boolean cache) {
        // Sends the order id and signed purchase data with the username only; a reply with ret "0"
        // updates the plan and connectdata in onRespone.
        DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, CmdServer.USER_PAY_VERIFY, MsgType.USER_PAY_VERIFY, cache,
                "user", UserInfo.getInstance().getUsername(), "order_id", orderId, "data", signedData);
    }

    /**
     * openId is read as JSON, and getJsonChile pulls out the fields each command needs (currency,
     * pay_count, plan_id, pay_type or order_id); a cmdServer not listed here sends nothing.
     */
    public static void requestForH5(String tag, CmdServer cmdServer, String openId, boolean cache) {
        switch (cmdServer) {
            case USER_GET_PLANS:
                DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, cmdServer,
                        MsgType.USER_GET_PLANS, cache,
                        "currency", GsonUtil.getInstance().getJsonChile(openId, "currency"), "user", UserInfo.getInstance().getUsername(), "pass", UserInfo.getInstance().getPass());
                break;
            case PAY_RESULT_NOTIFY:
                // The pay result notification is sent with no parameters.
                DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, cmdServer, MsgType.PAY_RESULT_NOTIFY, cache);
                break;
            case USER_PAY:
                DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, cmdServer, MsgType.USER_PAY, cache,
                        "currency", GsonUtil.getInstance().getJsonChile(openId, "currency"),
                        "user", UserInfo.getInstance().getUsername(), "pay_count", GsonUtil.getInstance().getJsonChile(openId, "pay_count"),
                        "plan_id", GsonUtil.getInstance().getJsonChile(openId, "plan_id"),
                        "pay_type", GsonUtil.getInstance().getJsonChile(openId, "pay_type"));
                break;
            case USER_ORDER_HISTORY:
                // Asks for the order history with the "lz4" flag set to "1", and the reply is
                // cached under USER_ORDER_HISTORY.
                DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, cmdServer, MsgType.USER_ORDER_HISTORY, cache,
                        "user", UserInfo.getInstance().getUsername(), "pass", UserInfo.getInstance().getPass(), "lz4", "1");
                break;
            case USER_QUERY_PAY_RESULT: //查询充值结果
                DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, cmdServer, MsgType.USER_QUERY_PAY_RESULT, cache,
                        "user", UserInfo.getInstance().getUsername(), "pass", UserInfo.getInstance().getPass(),
                        "order_id", GsonUtil.getInstance().getJsonChile(openId, "order_id"));
                break;
        }
    }

    /**
     * 上报推广内容的点击日志
     *
     * @param msgType 推广类型
     * @param jsonStr 附加数据，可为空
     */
    public static void postPopularClickLog(String tag, MsgType msgType, String key, String jsonStr, boolean isScreen) {
        // The type is sent as the string of msgType's numeric value, and a null jsonStr becomes ""
        // so attach is always present; isScreen fills the boolean slot the other methods use for
        // cache.
        DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, CmdServer.USER_POPULAR_CLICK_LOG, msgType, isScreen,
                "type", String.valueOf(msgType.getValue()), "value", key, "attach", jsonStr == null ? "" : jsonStr);
    }
}
