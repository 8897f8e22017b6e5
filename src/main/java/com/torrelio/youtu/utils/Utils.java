/*
 * A grab bag of static Android helpers used across the app: they list installed apps, read bundled
 * node data, launch browsers, installers, settings and other apps, check permissions, services and
 * connectivity, validate user input, compare version strings, copy or append files, and build a
 * device identifier. Most methods are independent and take the Context they need. The shared state
 * is the static last-click time behind the double-click guard, and the device id cached in
 * LocalDataManager. The device-id path runs getDeviceId through getAndroidId, getSERIAL and
 * getDeviceUUID, then getHashByString and bytesToHex.
 */
package com.torrelio.youtu.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.torrelio.youtu.App;
import com.torrelio.youtu.CmdManagr.OtherHandler;
import com.torrelio.youtu.R;
import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.pojo.AppModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Utils {

    /**
     * Returns an entry for each installed package whose name appears in pkgLists, skipping this
     * app and any package whose icon loads as null. The inner loop compares against every list
     * element, so a name listed twice yields two identical entries. Any exception stops the scan
     * and returns whatever was collected so far.
     */
    public static List<AppModel> scanLocalInstallAppList(Context context, List pkgLists) {
        PackageManager packageManager = context.getPackageManager();
        List<AppModel> appInfoList = new ArrayList<AppModel>();
        try {
            List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
            for (int i = 0; i < packageInfos.size(); i++) {
                PackageInfo packageInfo = packageInfos.get(i);
                if (packageInfo.packageName.equals(context.getPackageName())) {
                    continue;
                }
                if (packageInfo.applicationInfo.loadIcon(packageManager) == null) {
                    continue;
                }
                for (int j = 0; j < pkgLists.size(); j++) {
                    if(packageInfo.packageName.equals(pkgLists.get(j))){
                        AppModel appInfo = new AppModel();
                        appInfo.setAppName(packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
                        appInfo.setAppPackageName(packageInfo.packageName);
                        appInfo.setImage(packageInfo.applicationInfo.loadIcon(packageManager));
                        appInfoList.add(appInfo);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appInfoList;
    }

    /**
     * The chosen asset's lines are joined with no separator, so a multi-line JSON file becomes one
     * string. Any failure, such as a missing asset, leaves the result as the initial empty string.
     */
    public static String getNodeList(Context context){
        String nodeListJson = "";
        String fileName = "live.txt";
        String resource_temp = context.getResources().getString(R.string.resource_temp_name);
        // Only an exact, case-insensitive match of the resource value with this host string
        // selects test.txt. Every other value falls back to live.txt.
        if(resource_temp.equalsIgnoreCase("test.nodes.example:805")){
            fileName = "test.txt";
        } else {
            fileName = "live.txt";
        }
        LogUtils.dLog("util", "  " + fileName);
        try {
            StringBuilder sb = new StringBuilder();
            InputStream  myInput = null;
            myInput = context.getAssets().open(fileName);
            BufferedReader in = new BufferedReader(new InputStreamReader(myInput, StandardCharsets.UTF_8));
            String line ;
            while((line = in.readLine()) != null){
                sb.append(line);
            }
            in.close();
            nodeListJson = sb.toString();
        } catch (Exception e) {
        }
        return nodeListJson;
    }


    /**
     * 根据包名获取手机已安装应用程序信息
     *
     * @param context
     * @param id_not_list 指定id集合
     * @param excludeSystem 含系统应用剔除
     * @return
     */
    public static LinkedList<AppModel> searchAppInfoList(Context context, List<String> id_not_list, boolean excludeSystem) {
        // A null context returns null, not an empty list. Callers that iterate the result must
        // check for that case.
        if (context == null) {
            return null;
        } else {
            LinkedList<AppModel> appInfoList = new LinkedList<>();
            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
            for (PackageInfo packageInfo : packageInfos) {
                // An app is skipped if its package is in id_not_list, if it is a system app while
                // excludeSystem is true, or if it is this app itself.
                if ((id_not_list != null && !id_not_list.isEmpty() && id_not_list.contains(packageInfo.packageName)) || (excludeSystem && ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) || packageInfo.packageName.equals(context.getPackageName())) {
                    continue;
                }
                AppModel myAppInfo = new AppModel();
                myAppInfo.setAppName(packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
                myAppInfo.setAppPackageName(packageInfo.packageName);
                myAppInfo.setImage(packageInfo.applicationInfo.loadIcon(packageManager));
                appInfoList.add(myAppInfo);
            }
            return appInfoList;
        }
    }

    public static boolean isInternetAvailable(Activity mContext ) {
        ConnectivityManager conManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result is true if mobile or Wi-Fi is connected or connecting; a type the device
        // lacks counts as not.
        NetworkInfo mobile = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        Boolean is3g = mobile != null && mobile.isConnectedOrConnecting();
        Boolean isWifi = wifi != null && wifi.isConnectedOrConnecting();
        if (is3g || isWifi) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The URL is opened only if both URLUtil and the WEB_URL pattern accept it; otherwise it is
     * reported and dropped. A missing browser is silently ignored, but other exceptions still
     * propagate.
     */
    public static void openBrowser(Context context, String mUrl) {
        try {
            LogUtils.eLog("Util", "[openBrowser]: isValidUrl:"+URLUtil.isValidUrl(mUrl)+"     matches:"+ Patterns.WEB_URL.matcher(mUrl).matches());
            if (!URLUtil.isValidUrl(mUrl) || !Patterns.WEB_URL.matcher(mUrl).matches()) {
                OtherHandler.postLogToTG("Util [openBrowser]", false, mUrl);
                return;
            }
            Uri uri = Uri.parse(mUrl);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            // NEW_TASK lets a non-Activity context, such as the application context, start the
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {

        }
    }

    public static Uri getPathUri(Context context, String path){
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName()+".fileProvider", new File(path));
        } else {
            uri = Uri.fromFile(new File(path));
        }
        return uri;
    }

    /**
     * Returns false for an empty name, a missing file, or any Exception or Error raised while
     * starting the installer. Returns true once the install screen has been requested, not when
     * the app is installed.
     */
    public static boolean install(Context context, String fileName) {
        try {
            if (TextUtils.isEmpty(fileName)) {
                return false;
            }
            File file = new File(fileName);
            if (!file.exists()) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 给目标应用一个临时授权
            }
            intent.setDataAndType(getPathUri(context, fileName), "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Error e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Unlike install, this neither checks that the file exists nor catches anything, so a bad path
     * or a missing installer throws to the caller. Its FileProvider authority is a fixed string
     * and not derived from the package name.
     */
    public static void instAllApk(Context context, String path) {

        Intent installIntent = new Intent(Intent.ACTION_VIEW);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setFlags replaces any earlier flags, so both the URI read grant and NEW_TASK are set
            // together here. Without the grant, the installer could not read the content URI.
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri contentUri = FileProvider.getUriForFile(context, "com.torrelio.youtu.fileProvider", new File(path));
            installIntent.setDataAndType(contentUri,
                    "application/vnd.android.package-archive");
        } else {
            Uri uri = Uri.fromFile(new File(path));
            LogUtils.dLog("test", "[instAllApk]: [path]:"+uri.getPath()+"[string]:"+uri.toString());
            installIntent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(installIntent);
    }

    /**
     * Opens the system details page for this app's own package, for example so the user can grant
     * permissions denied earlier.
     */
    public static void openAppDetailSettings(Context context) {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(localIntent);
    }

    /**
     * 检查权限
     *
     * @param context
     * @param permissions
     * @return
     */
    public static boolean checkPermission(Context context, String... permissions) {
        // Stops at the first permission that is not granted. With no permissions passed, the loop
        // never runs and the result is true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * 判断Service是否已开启
     *
     * @param context 上下文
     * @param className 类名
     * @return true = 已运行
     */
    public static boolean isServiceExisted(Context context, String className) {
        // Matches the exact fully qualified class name of a running service. The Integer.MAX_VALUE
        // limit asks for every running service instead of a capped list.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * If the app's own info cannot be read, the fixed fallback channel is returned. Otherwise the
     * value comes from the UMENG_CHANNEL meta-data key and is null when that key is absent.
     */
    public static String getChannel(Context context) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (appInfo == null) {
            return "youtujsq";
        } else {
            String msg = appInfo.metaData.getString("UMENG_CHANNEL");
            return msg;
        }
    }


    /**
     * Returns false only when the clipboard service is unavailable. Otherwise the text replaces
     * the current primary clip under a fixed label.
     */
    public static boolean copyString(Context context, String mString) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("Label", mString);
        if(cm != null){
            cm.setPrimaryClip(mClipData);
            return true;
        }
        return false;
    }

    /**
     * 获取当前版本号
     *
     * @param context
     * @return
     */
    public static String getAppVersionName(Context context) {
        // "0" is returned when the package lookup fails. If the manifest sets no versionName, the
        // result can be null.
        String versionName = "0";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * 判断是否为合法用户名
     *
     * @param username :用户名
     * @return true = 合法的用户名，否则不是
     */
    public static boolean isLegalUserName(String username) {
        // One leading letter is followed by 5 to 31 letters, digits or underscores, so 6 to 32
        // characters in total. For example, "a12345" passes, while "a1234" (too short) and
        // "1abcde" (leading digit) fail.
        String regex = "^([a-zA-Z]{1})([a-zA-Z0-9_]{5,31})$";
        if (!TextUtils.isEmpty(username) && username.matches(regex)) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否为合法邮箱
     *
     * @param email
     * @return true：是合法邮箱，否则不是。
     */
    public static boolean isLegalEmail(String email) {
        // Null or empty input is rejected before the EMAIL_ADDRESS pattern is tried.
        boolean isValid = true;
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * 判断是否为合法的电话号码
     *
     * @param mobileNumber :电话号码
     * @return
     */
    public static boolean isMobileNumber(String mobileNumber) {
        // The PHONE pattern is loose and accepts digits with common separators. Null or empty
        // input returns false.
        boolean isValid = true;
        if (TextUtils.isEmpty(mobileNumber) || !Patterns.PHONE.matcher(mobileNumber).matches()) {
            isValid = false;
        }
        return isValid;
    }



    /**
     * 隐藏输入法
     *
     */
    public static void hideKeyboard(Activity activity) {
        // The decor view's token is used, so the keyboard hides whichever view inside the window
        // has focus.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }


    //设备唯一ID-----start-----
    public static String getDeviceId(Context context) {
        // The available parts are joined as androidId|serial|uuid and SHA-1 hashed into a
        // 40-character uppercase hex id, so the same device inputs give the same id each time.
        // getDeviceUUID returns a 36-character UUID or "", and removing the dashes leaves 32 hex
        // characters.
        StringBuilder sb = new StringBuilder();
        String id = getAndroidId(context);
        String serial_no = getSERIAL();
        String uuid = getDeviceUUID().replace("-", "");

        if (id != null && id.length() > 0) {
            sb.append(id);
            sb.append("|");
        }
        if (serial_no != null && serial_no.length() > 0) {
            sb.append(serial_no);
            sb.append("|");
        }
        if (uuid.length() > 0) {
            sb.append(uuid);
        }
        // The fallback below is reached only if every part is empty or hashing produced no bytes,
        // since getHashByString then returns an empty array and bytesToHex gives "".
        if (sb.length() > 0) {
            byte[] data = null;
            try {
                data = getHashByString(sb.toString());
                String hashCode = bytesToHex(data);
                if (hashCode.length() > 0) {
                    return hashCode;//SHA1编码后的设备标识
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A cached id is returned as stored. Otherwise a random UUID is hashed, cached and
        // returned. If that hashing also fails, a fresh random 32-character id is returned
        // uncached, so it will differ on the next call.
        String deviceGUID = LocalDataManager.getInstance().getString(LocalDataManager.CacheKey.DEVICE_ID);
        if (TextUtils.isEmpty(deviceGUID)) {
            deviceGUID = UUID.randomUUID().toString().replace("-", "");
            if (deviceGUID.length() > 0) {
                byte[] data = null;
                try {
                    data = getHashByString(deviceGUID.toString());
                    String hashCode = bytesToHex(data);
                    if (hashCode.length() > 0) {
                        LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.DEVICE_ID, hashCode);
                        return hashCode;//SHA1编码后的设备标识
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            deviceGUID = UUID.randomUUID().toString().replace("-", "");
        }
        return deviceGUID;

    }

    /**
     * Falls back to "" on an exception. The platform call itself may still return null, which
     * getDeviceId checks for.
     */
    private static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Build.SERIAL is read directly; "" is returned only if reading it throws.
     */
    private static String getSERIAL() {
        try {
            return Build.SERIAL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The most significant half of the UUID is the hash of a string built from a fixed prefix and
     * one digit per Build field, each being that field's length mod 10. The least significant half
     * is the hash of Build.SERIAL. Both int hashes are widened to long, so the UUID stays stable
     * for an unchanged build, and any exception yields "".
     */
    private static String getDeviceUUID() {
        String uuidHashCode = "";
        try {
            String BOARD = "3883756" + Build.BOARD.length() % 10;/*主板 模块*/
            int BRAND = Build.BRAND.length() % 10;/*安卓系统定制商*/
            int DEVICE = Build.DEVICE.length() % 10;/*驱动程序名*/
            int HARDWARE = Build.HARDWARE.length() % 10;/*硬件名*/
            int ID = Build.ID.length() % 10;/*构建ID*/
            int MODEL = Build.MODEL.length() % 10;/*机型*/
            int PRODUCT = Build.PRODUCT.length() % 10;/*产品名*/
            int SERIAL = Build.SERIAL.length() % 10;/*手机序列号*/
            uuidHashCode = BOARD + BRAND + DEVICE + HARDWARE + ID + MODEL + PRODUCT + SERIAL;
            UUID deviceUuid = new UUID(uuidHashCode.hashCode(), ((long) Build.SERIAL.hashCode()));
            return deviceUuid.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the 20-byte SHA-1 digest of the UTF-8 bytes. If the digest cannot be computed, the
     * empty array is returned, which callers read as "no hash".
     */
    private static byte[] getHashByString(String sourceStr) {
        byte[] bResult = "".getBytes();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.reset();
            md.update(sourceStr.getBytes(StandardCharsets.UTF_8));
            bResult = md.digest();
        } catch (Exception e) {
        }
        return bResult;
    }

    //设备唯一ID-----end-----

    public static String bytesToHex(byte[] bytes) {
        // Masking with 0xFF turns negative bytes into 0..255 before conversion, and single digits
        // get a leading zero. For example, -1 becomes "ff" and 10 becomes "0a", so the bytes {-1,
        // 10} give "FF0A".
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                sb.append("0");
            }
            sb.append(hex);
        }
        return sb.toString().toUpperCase(Locale.CHINA);
    }

    /**
     * Converts bytes from index up to, but not including, index + size. Null or empty input, a
     * negative index, a non-positive size or a range past the end gives "". With a 4-byte array,
     * index 2 and size 2 cover bytes 2 and 3, while index 3 and size 2 need 5 > 4 and return "".
     */
    public static String bytesToHex(byte[] input, int index, int size) {
        if (input == null || input.length == 0 || index < 0 || size <= 0)
            return "";
        if ((index + size) > input.length) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int i = index;
        while (i < (index + size)) {
            String hex = Integer.toHexString(input[i] & 0xFF);
            if (hex.length() == 1) {
                sb.append("0");
            }
            sb.append(hex);
            i++;
        }
        return sb.toString().toUpperCase(Locale.CHINA);
    }

    /**
     * Builds one line of [NAME]:value pairs for diagnostics. Any exception stops appending and
     * returns the text built so far.
     */
    public static String deviceInfo() {
        String info = "";
        try {
            info = "[BOARD]:" + Build.BOARD;/*主板 模块*/
            info += "[BOOTLOADER]:" + Build.BOOTLOADER;/*系统启动程序版本号*/
            info += "[BRAND]:" + Build.BRAND;/*安卓系统定制商*/
            info += "[DEVICE]:" + Build.DEVICE;/*设备参数*/
            info += "[DISPLAY]:" + Build.DISPLAY;/*显示屏参数*/
            info += "[FINGERPRINT]:" + Build.FINGERPRINT;/*系统版本指纹,由多个参数构成的*/
            info += "[HARDWARE]:" + Build.HARDWARE;/*硬件名*/
            info += "[HOST]:" + Build.HOST;
            info += "[ID]:" + Build.ID;/*构建ID*/
            info += "[MANUFACTURER]:" + Build.MANUFACTURER;/*硬件制造商*/
            info += "[MODEL]:" + Build.MODEL;/*机型*/
            info += "[PRODUCT]:" + Build.PRODUCT;/*产品名*/
            info += "[TAGS]:" + Build.TAGS;/*描述build的标签*/
            info += "[TYPE]:" + Build.TYPE;/*builder类型*/
            info += "[UNKNOWN]:" + "unknown";
            info += "[SERIAL]:" + Build.SERIAL;/*手机序列号*/
            {
                info += "[O]:" + Build.VERSION_CODES.O +
                        "[BASE]:" + Build.VERSION_CODES.BASE +
                        "[BASE_1_1]:" + Build.VERSION_CODES.BASE_1_1 +
                        "[CUPCAKE]:" + Build.VERSION_CODES.CUPCAKE +
                        "[CUR_DEVELOPMENT]:" + Build.VERSION_CODES.CUR_DEVELOPMENT +
                        "[DONUT]:" + Build.VERSION_CODES.DONUT +
                        "[ECLAIR]:" + Build.VERSION_CODES.ECLAIR +
                        "[ECLAIR_0_1]:" + Build.VERSION_CODES.ECLAIR_0_1 +
                        "[ECLAIR_MR1]:" + Build.VERSION_CODES.ECLAIR_MR1 +
                        "[FROYO]:" + Build.VERSION_CODES.FROYO +
                        "[GINGERBREAD]:" + Build.VERSION_CODES.GINGERBREAD +
                        "[GINGERBREAD_MR1]:" + Build.VERSION_CODES.GINGERBREAD_MR1 +
                        "[HONEYCOMB]:" + Build.VERSION_CODES.HONEYCOMB +
                        "[HONEYCOMB_MR1]:" + Build.VERSION_CODES.HONEYCOMB_MR1 +
                        "[HONEYCOMB_MR2]:" + Build.VERSION_CODES.HONEYCOMB_MR2 +
                        "[ICE_CREAM_SANDWICH]:" + Build.VERSION_CODES.ICE_CREAM_SANDWICH +
                        "[ICE_CREAM_SANDWICH_MR1]:" + Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 +
                        "[JELLY_BEAN]:" + Build.VERSION_CODES.JELLY_BEAN +
                        "[JELLY_BEAN_MR1]:" + Build.VERSION_CODES.JELLY_BEAN_MR1 +
                        "[JELLY_BEAN_MR2]:" + Build.VERSION_CODES.JELLY_BEAN_MR2 +
                        "[ICE_CREAM_SANDWICH_MR1]:" + Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 +
                        "[KITKAT]:" + Build.VERSION_CODES.KITKAT +
                        "[KITKAT_WATCH]:" + Build.VERSION_CODES.KITKAT_WATCH +
                        "[LOLLIPOP]:" + Build.VERSION_CODES.LOLLIPOP +
                        "[LOLLIPOP_MR1]:" + Build.VERSION_CODES.LOLLIPOP_MR1 +
                        "[M]:" + Build.VERSION_CODES.M +
                        "[O]:" + Build.VERSION_CODES.O +
                        "[N]:" + Build.VERSION_CODES.N +
                        "[N_MR1]:" + Build.VERSION_CODES.N_MR1 +
                        "[P]:" + Build.VERSION_CODES.P +
                        "[O_MR1]:" + Build.VERSION_CODES.O_MR1 +
                        "[Q]:" + Build.VERSION_CODES.Q;
            }
            info += "[USER]:" + Build.USER;/*描述Builder的用户名*/
            // BASE_OS, SECURITY_PATCH and PREVIEW_SDK_INT exist only from API 23, so the guard
            // keeps older devices from touching them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                info += "[SDK_INT]:" + Build.VERSION.SDK_INT +
                        "[BASE_OS]:" + Build.VERSION.BASE_OS +
                        "[CODENAME]:" + Build.VERSION.CODENAME +
                        "[INCREMENTAL]:" + Build.VERSION.INCREMENTAL +
                        "[RELEASE]:" + Build.VERSION.RELEASE +
                        "[SECURITY_PATCH]:" + Build.VERSION.SECURITY_PATCH +
                        "[PREVIEW_SDK_INT]:" + Build.VERSION.PREVIEW_SDK_INT;
            }
            // Uses the application context, so this can be called without passing any Context.
            info += "[ANDROID_ID]:" + Utils.getAndroidId(App.getAppContext());/*设备安卓标识*/

        } catch (Exception e) {

        }
        return info;
    }


    /**
     * Time of the last click treated as a single click. It is shared by every caller in the
     * process.
     */
    private static long lastClickTime;
    /**
     * The first call and any call more than 1000 ms after the last accepted click return false and
     * reset the clock. Calls inside that window return true without moving it, so repeated taps at
     * 600 ms intervals alternate between false and true.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (lastClickTime == 0){
            lastClickTime = time;
            return false;
        }
        if (1000 < timeD) {
            lastClickTime = time;
            return false;
        }
        return true;
    }


    /**
     * 复制文件
     *
     * @param source 输入文件
     * @param target 输出文件
     */
    public static boolean copyFile(File source, File target) {
        // Any existing target is deleted first, and data is copied in 1 MiB chunks. true is
        // returned only when the whole copy finishes. I/O errors are logged and give false, while
        // other runtime exceptions propagate.
        boolean ret = false;
        try {
            if (target.exists()) {
                target.delete();
            }
            try (InputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[1024 * 1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            ret = true;
        } catch (FileNotFoundException fe) {
            LogUtils.eLog("复制文件异常", fe.toString());
        } catch (IOException ie) {
            LogUtils.eLog("复制文件异常", ie.toString());
        }
        return ret;
    }



    /**
     * 获取系统当前语言
     *
     * @return :cn
     */
    public static String getSystemLanguage() {
        // On N and later, the first entry of the user's preferred locale list wins. The result is
        // a lowercase ISO language code such as "zh" or "en".
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale= LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        return locale.getLanguage().toLowerCase();
    }

    /**
     * 获取当前应用语言
     *
     * @return
     */
    public static String getApplicationLanguage(){
        // Maps the system language onto the app's three codes: "zh" gives "cn", "ru" stays "ru",
        // and everything else gives "en".
        String appLang ="en";
        String sysLang = Utils.getSystemLanguage();
        LogUtils.eLog("test", "[getApplicationLanguage]: lang:"+sysLang);
        if(sysLang.equals("zh")){
            appLang = "cn";
        }else if(sysLang.equals("ru")){
            appLang = "ru";
        }else{
            appLang = "en";
        }
        return appLang;
    }

    /**
     * 启动app
     *
     * @param context
     * @param pkgName
     * @param parmsJson
     * @return
     * @throws Exception
     */
    public static boolean openApplication(Context context, String pkgName, String parmsJson) throws Exception {
        // Launcher activities of all apps are queried through the application context's
        // PackageManager, and the first one from pkgName is chosen. false is returned for a null
        // package or when no launchable activity is found.
        if (pkgName == null)
            return false;
        PackageManager pm = App.getAppContext().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        //设置以下启动模式，就可以直接从桌面的状态点击应用图标就可以启动，不用非要点击一个暂停状态之后才能点击图标启动该应用。
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        //获取apk的主界面清单文件activity
        List<ResolveInfo> resolveinfoList = pm.queryIntentActivities(
                intent, PackageManager.GET_ACTIVITIES);
        ResolveInfo resolveinfo =null;
        for (int i=0;i<resolveinfoList.size();i++){
            ResolveInfo mInfo= resolveinfoList.get(i);
            if(mInfo.activityInfo.packageName.equals(pkgName)){
                resolveinfo = mInfo;
                break;
            }
        }
        if(resolveinfo==null|| TextUtils.isEmpty(resolveinfo.activityInfo.name)){
            return false;
        }else {
            String className = resolveinfo.activityInfo.name;
            ComponentName cn = new ComponentName(pkgName, className);
            intent.setComponent(cn);
            if (!TextUtils.isEmpty(parmsJson)) {
                // Each JSON entry becomes a string extra through toString, so receivers read every
                // value with getStringExtra whatever its JSON type.
                for (Map.Entry entry : GsonUtil.getInstance().json2Map(parmsJson).entrySet()) {
                    intent.putExtra((String) entry.getKey(), entry.getValue().toString());
                }
            }
            context.startActivity(intent);
            return true;
        }

    }

    /**
     * 获取AppMetaData
     *
     * @param context
     * @param metaDataKey
     * @return
     */
    public static String getAppMetaData(Context context, String metaDataKey) {
        // Returns null for a null context, an empty key, no meta-data, a missing key or a failed
        // lookup. The value is logged before it is returned.
        String metaDataValue = null;
        if (context == null || TextUtils.isEmpty(metaDataKey)) {
            return null;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            if (null != packageManager) {
                // 使用GET_META_DATA标志PackageItemInfo.metaData才会附带值,否则为null
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (null != applicationInfo && null != applicationInfo.metaData) {
                    metaDataValue = applicationInfo.metaData.getString(metaDataKey);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        LogUtils.eLog("error", "[getAppMetaData] channel:"+metaDataValue);
        return metaDataValue;
    }

    /**
     * 版本比较
     * @param currentVersion：当前版本
     * @param targetVersion:目标版本 （比较版本,不可为空，且格式正确的版本，如1.66.605.1）
     * @return 0：相等; 1：目标版本更新; -1：目标版本更旧; -2：格式不合法
     *
     */
    public static int versionCompare(String currentVersion, String targetVersion) {
        int result = 0;
        String[] target = targetVersion.split("\\.");
        String[] cur = currentVersion.split("\\.");

       if(target.length!=3&&target.length!=4)  result = -2;
       else if(cur.length!=3&&cur.length!=4)  result = -2;
       else if(target.length!=cur.length)  result = -2;
       else {
           for (int i = 0; i < cur.length; i++) {
               // A non-numeric part gives -2. A null argument throws at split.
               int va, vb;
               try {
                   va = Integer.parseInt(target[i]);
                   vb = Integer.parseInt(cur[i]);
               } catch (NumberFormatException e) {
                   result = -2;
                   break;
               }
               if (va == vb) {
                   continue;
               }
               if (va > vb) {
                   result = 1;
               } else {
                   result = -1;
               }
               break;
           }
       }
        return result;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for bad text, so both
     * return defValue. For example, "12" gives 12, while "1.5" or null give defValue.
     */
    public static int string2Int(String text, int defValue) {
        int ret = defValue;
        try {
            ret = Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            ret = defValue;
        }
        return ret;
    }

    /**
     * 保存log文本数据到SD卡
     * @param data
     * @param fileName
     * @param clear
     */
    public static void saveDataToSdcard(String data,String fileName,boolean clear){
        // Files go into the data_t folder under the app's external cache directory, which is
        // created on first use.
        File file =  new File(App.getAppContext().getExternalCacheDir(),"data_t");
        LogUtils.dLog("Utils","[saveData] path:"+file.getAbsolutePath());
        if(!file.exists()){
            file.mkdirs();
        }
        file = new File(file, fileName);

        // When clear is true, deleting the file first makes the append-mode writer below start a
        // new file. Otherwise data is added to the end.
        if(clear){
            if(file.exists()){
                file.delete();
            }
        }

        try {
            try (FileWriter fileWriter = new FileWriter(file, true)) {
                fileWriter.write(data);
                fileWriter.flush();
            }
            LogUtils.dLog("Utils","[saveData] success");
        } catch (IOException e) {
            LogUtils.dLog("Utils","[saveData] fail");
            // A write failure is logged and rethrown unchecked, so callers see it as a
            // RuntimeException rather than a return value.
            throw new RuntimeException(e);
        }
    }
}
