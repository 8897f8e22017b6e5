/*
 * Logs in with one request. On success it makes the reply the current UserInfo, records the login
 * mode and stores any customer configuration. It then queues resource downloads whose version
 * differs from the saved one, asks for the share information under the same tag, and broadcasts
 * KEY_LOGIN_SUCCESS. The message type chosen by loginByAuto sets the request's type field, and the
 * reply's message type decides whether LOGIN_MODE becomes LOGIN_VISITOR or LOGIN_USER.
 */
package com.torrelio.youtu.CmdManagr;

import android.content.Context;
import android.text.TextUtils;

import com.torrelio.youtu.App;
import com.torrelio.youtu.AppControl;
import com.torrelio.youtu.CacheStruct.CustomerConfig;
import com.torrelio.youtu.common.DBRequestHandler;
import com.torrelio.youtu.common.ViewBroadcastNotify;
import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.pojo.DownloadTask;
import com.torrelio.youtu.pojo.ResourceManager;
import com.torrelio.youtu.pojo.UserInfo;
import com.torrelio.youtu.pojo2.CmdServer;
import com.torrelio.youtu.pojo2.MsgType;
import com.torrelio.youtu.pojo2.ReadPacket;
import com.torrelio.youtu.utils.Utils;

/**
 * Login: an account login when LOGIN_MODE is LOGIN_USER and a username and password are stored,
 * otherwise a device login, for which the backend creates or finds the device's account.
 */
public class LoginHandler implements DBRequestHandler.DBRequestInterface {
    private static final LoginHandler m_instance = new LoginHandler();

    public static void loginByAuto(String tag, boolean isScreen) {
        UserInfo user = UserInfo.getInstance();
        // Both the account mode and non-empty credentials are needed; a stored account mode with
        // an empty password still falls back to the device login.
        boolean account = AppControl.LoginMode.ValueOf(LocalDataManager.getInstance().getInt(LocalDataManager.CacheKey.LOGIN_MODE))
                == AppControl.LoginMode.LOGIN_USER && !TextUtils.isEmpty(user.getUsername()) && !TextUtils.isEmpty(user.getPass());
        MsgType type = account ? MsgType.LOGIN_PASS_OR_EMAIL : MsgType.LOGIN_AUTO;
        Context context = App.getAppContext();
        // On a device login, user and pass are sent as null. The device id, device name, channel,
        // version and language go with both kinds of login.
        DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, CmdServer.USER_LOGIN, type, isScreen,
                "type", String.valueOf(type.getValue()),
                "user", account ? user.getUsername() : null, "pass", account ? user.getPass() : null,
                "dev_id", Utils.getDeviceId(context),
                "dev_name", LocalDataManager.getInstance().getString(LocalDataManager.CacheKey.DEVICE_NAME),
                "channel", Utils.getChannel(context), "version", Utils.getAppVersionName(context),
                "lang", Utils.getApplicationLanguage());
    }

    @Override
    public void onRespone(ReadPacket pk) {
        // The share request that a login sends uses the login's tag, so its reply may come here.
        if (pk.getMsgType() != MsgType.LOGIN_AUTO && pk.getMsgType() != MsgType.LOGIN_PASS_OR_EMAIL) {
            return;
        }
        String tag = pk.getTag();
        if (!pk.getReadJson().getRet().equals("0")) {
            if (pk.getMsgType() == MsgType.LOGIN_PASS_OR_EMAIL) {
                // A rejected account login resets LOGIN_MODE to NO_LOGIN, so the next loginByAuto
                // sends a device login. A failed device login leaves the mode alone.
                LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.LOGIN_MODE, AppControl.LoginMode.NO_LOGIN.ordinal());
            }
            ViewBroadcastNotify.onRequestError("tag", tag, "msg", pk.getReadJson().getMsg());
            return;
        }
        // The reply data goes into UserInfo first, because everything below reads
        // UserInfo.getInstance().
        UserInfo.restore(pk.getData());
        UserInfo.getInstance().save();
        AppControl.LoginMode mode = pk.getMsgType() == MsgType.LOGIN_AUTO ? AppControl.LoginMode.LOGIN_VISITOR : AppControl.LoginMode.LOGIN_USER;
        LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.LOGIN_MODE, mode.ordinal());
        LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.IS_LOGIN, true);
        String customer = GsonUtil.getInstance().getJsonChile(pk.getData(), "customer");
        // Only a reply that carries a customer field changes the configuration, both in memory and
        // in the cache under CUSTOMER_CONFIG.
        if (customer != null) {
            CustomerConfig.stringToObject(customer);
            LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.CUSTOMER_CONFIG, customer);
        }
        if (UserInfo.getInstance().getVersion() != null) {
            for (UserInfo.Version v : UserInfo.getInstance().getVersion()) {
                download(v, tag);
            }
        }
        // Sent with isScreen false and this login's tag, before the success broadcast.
        OtherHandler.getShare(tag, false);
        ViewBroadcastNotify.sendBroadcast(Actions.KEY_LOGIN_SUCCESS.getKey(), "tag", tag);
    }

    /**
     * Fetches an offered h5, icon or ad package, silently, when its version is not the saved one.
     */
    private static void download(UserInfo.Version v, String tag) {
        ResourceManager.ResourceType type;
        LocalDataManager.CacheKey key;
        switch (v.getType()) {
            case "h5":
                type = ResourceManager.ResourceType.RT_H5;
                key = LocalDataManager.CacheKey.H5RESOURCE_KYE;
                break;
            case "icon":
                type = ResourceManager.ResourceType.RT_ICON;
                key = LocalDataManager.CacheKey.ICON_KYE;
                break;
            case "ad":
                type = ResourceManager.ResourceType.RT_AD_CONFIG;
                key = LocalDataManager.CacheKey.AD_KYE;
                break;
            // Any other resource type is ignored.
            default:
                return;
        }
        // Any difference from the saved string starts a download, including when nothing is saved
        // yet.
        if (!v.getVersion().equals(LocalDataManager.getInstance().getString(key))) {
            DownloadTask.getInstance().addDownloadTask(v, type, tag, true);
        }
    }
}
