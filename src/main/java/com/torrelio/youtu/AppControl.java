/*
 * Process-wide singleton holding session state: a free-form parameter map, the VPN-connected flag,
 * the chosen and favourite nodes, the login mode and a debug flag. It also tracks whether today's
 * notice was read, by storing the start of the local day in SharedPreferences and comparing
 * against it. Static helpers turn strings into hex ciphertext and back through Encryptor. No field
 * is synchronized.
 */
package com.torrelio.youtu;

import com.torrelio.youtu.data.Encryptor;
import com.torrelio.youtu.data.SharedPreferenceUtil;
import com.torrelio.youtu.pojo.Nodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class AppControl {
    private static final AppControl ourInstance = new AppControl();
    /**
     * A HashMap, so null keys and values are accepted and a repeated key overwrites the earlier
     * value.
     */
    private Map<String, Object> params = new HashMap<>();
    public static AppControl getInstance() {
        return ourInstance;
    }

    private AppControl() {
    }
    //用户数据
    public void putParam(String key,Object value){
        params.put(key,value);
    }
    public Object getParam(String key){
        return params.get(key);
    }

    private Nodes superChoseNode;

    private boolean vpnConnect;
    public boolean getVpnConnect() {
        return vpnConnect;
    }

    public void setVpnConnect(boolean flag) {
        this.vpnConnect = flag;
    }

    private LoginMode loginMode;

    private Nodes choseNode;

    /**
     * getFavList returns the live list, so callers that change it change the shared state;
     * setFavList swaps the reference.
     */
    private List<Nodes.NodeBean> favList = new ArrayList<>();
    public List<Nodes.NodeBean> getFavList() {
        return favList;
    }

    public void setFavList(List<Nodes.NodeBean> favList) {
        this.favList = favList;
    }

    public enum LoginMode {
        NO_LOGIN,   //未登录
        LOGIN_VISITOR,  //游客登录
        LOGIN_USER,  //用户登录
        INIT_LOGIN;  //初始状态

        /**
         * Maps ordinals 0 to 3 onto NO_LOGIN, LOGIN_VISITOR, LOGIN_USER and INIT_LOGIN; any other
         * value throws IndexOutOfBoundsException.
         */
        public static LoginMode ValueOf(int i){
            if (i < 0 || i >= LoginMode.values().length) {
                throw new IndexOutOfBoundsException("Invalid ordinal");
            }
            return LoginMode.values()[i];
        }

    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    private boolean isDebug = false;


    /**
     * dayBegin is local midnight in epoch milliseconds. For example, with a +8 h raw offset
     * (28,800,000) and now = 100,000,000: (now + offset) % 86,400,000 = 42,400,000, so dayBegin =
     * 57,600,000. The raw offset ignores daylight saving. Returns true only if READ_TIME equals
     * that value.
     */
    public boolean isReadNotice() {
        long now = System.currentTimeMillis();
        long day = (now + TimeZone.getDefault().getRawOffset()) % (24 * 60 * 60 * 1000);
        long dayBegin = now - day;
        if(SharedPreferenceUtil.getInstance(App.getAppContext()).getString("READ_TIME").equals(String.valueOf(dayBegin))) {
            return true;
        }
        return false;
    }

    /**
     * Stores the same midnight value that isReadNotice compares against.
     */
    public void setReadNotice() {
        long now = System.currentTimeMillis();
        long day = (now + TimeZone.getDefault().getRawOffset()) % (24 * 60 * 60 * 1000);
        long dayBegin = now - day;
        SharedPreferenceUtil.getInstance(App.getAppContext()).putString("READ_TIME",String.valueOf(dayBegin));
    }

    public String getTodayTime() {
        long now = System.currentTimeMillis();
        long day = (now + TimeZone.getDefault().getRawOffset()) % (24 * 60 * 60 * 1000);
        long dayBegin = now - day;
        return String.valueOf(dayBegin);
    }

    /**
     * The platform default charset is used for the input bytes. DecryptStr parses the hex and runs
     * Encryptor.decrypt2, then decodes with the default charset.
     */
    public static String EncryptStr(String src){
        byte [] bytes = Encryptor.encrypt(src.getBytes());
        return Encryptor.bytesToHexString(bytes);
    }

    public static String DecryptStr(String src){
        byte [] bytes = Encryptor.hexStringToByteArray(src);
        return new String(Encryptor.decrypt2(bytes));
    }


}
