/*
 * Stores downloaded resources under the app's files directory and loads the H5 pages into memory.
 * Each save writes its data through write and records the version under its CacheKey only after
 * the file is written, so a failed write keeps the old version key. loadH5ResourceToMemory unzips
 * the saved H5 package into a map from name to bytes and keeps that map in memory only. On any
 * failure it clears the version and loads the bundled pages instead. Icons are added to their
 * directory, while the H5, ad config and APK saves clear theirs first.
 */
package com.torrelio.youtu.pojo;

import android.content.Context;
import android.os.Build;

import com.torrelio.youtu.App;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.network.LocalDataManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The H5 pages, icons, ad config and APK that DownloadTask saves. The bundled H5 pages are
 * the files of assets h5/; downloaded H5 and icon packages are zips. The H5 files are kept in
 * H5RESOURCE_DATA keyed by file name.
 */
public class ResourceManager {
    public enum ResourceType { RT_H5, RT_APK, RT_ICON, RT_AD_CONFIG }

    private static File dir(String name) {
        return new File(App.getAppContext().getFilesDir(), name);
    }

    /**
     * Reads to the end of the stream without closing it; callers close it themselves.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Paths are flattened to their last name, so "css/a.css" becomes "a.css". When two files share
     * one name, the later entry wins.
     */
    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            if (!entry.isDirectory()) {
                files.put(new File(entry.getName()).getName(), read(in));
            }
        }
        in.close();
        return files;
    }

    /**
     * Writes the file; clean first empties the directory (the older version).
     */
    private static File write(File dir, String name, byte[] data, boolean clean) {
        // With clean, the old files are deleted before the new one is written, so a failed write
        // also leaves the directory without the earlier version.
        File[] old = dir.listFiles();
        if (clean && old != null) {
            for (File f : old) {
                f.delete();
            }
        }
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return file;
        } catch (IOException e) {
            LogUtils.eLog(ResourceManager.class.getName(), "[write] " + file + " " + e);
            // Null is the failure signal that each caller checks before recording a version.
            return null;
        }
    }

    public static void loadDefaultH5Resource() {
        Context context = App.getAppContext();
        Map<String, byte[]> files = new HashMap<>();
        try {
            // An IOException stops the loop, but the pages read before it are still stored below.
            for (String name : context.getAssets().list("h5")) {
                try (InputStream in = context.getAssets().open("h5/" + name)) {
                    files.put(name, read(in));
                }
            }
        } catch (IOException e) {
            LogUtils.eLog(ResourceManager.class.getName(), "[loadDefaultH5Resource] " + e);
        }
        // No JSON is given, so the map stays in memory only and is never saved.
        LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.H5RESOURCE_DATA, files, null);
    }

    /**
     * Loads the saved H5 package; a missing or broken one is forgotten and the bundled pages are
     * loaded instead.
     */
    public static void loadH5ResourceToMemory() {
        String version = LocalDataManager.getInstance().getString(LocalDataManager.CacheKey.H5RESOURCE_KYE);
        // The zip is named after the stored version, as saveH5Resource writes it into files/h5.
        try (InputStream in = new FileInputStream(new File(dir("h5"), version + ".zip"))) {
            Map<String, byte[]> files = unzip(read(in));
            // An empty zip counts as unusable, the same as a missing file.
            if (!files.isEmpty()) {
                LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.H5RESOURCE_DATA, files, null);
                return;
            }
        } catch (IOException e) {
            LogUtils.eLog(ResourceManager.class.getName(), "[loadH5ResourceToMemory] " + e);
        }
        LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.H5RESOURCE_KYE, "");
        loadDefaultH5Resource();
    }

    public static void saveH5Resource(byte[] data, String version) {
        if (write(dir("h5"), version + ".zip", data, true) != null) {
            LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.H5RESOURCE_KYE, version);
        }
    }

    /**
     * The icons go where IconManager reads them: files/icon/server_icon_<area>.png.
     */
    public static void saveIcon(byte[] data, String version) {
        try {
            Map<String, byte[]> files = unzip(data);
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                // A failed write stops the loop and skips the ICON_KYE update, but the icons
                // written before it stay in place.
                if (write(dir("icon"), file.getKey(), file.getValue(), false) == null) {
                    return;
                }
            }
            LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.ICON_KYE, version);
        } catch (IOException e) {
            LogUtils.eLog(ResourceManager.class.getName(), "[saveIcon] " + e);
        }
    }

    public static boolean saveADConfig(byte[] data, String version) {
        // The version string itself is used as the file name.
        if (write(dir("ad"), version, data, true) == null) {
            return false;
        }
        LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.AD_KYE, version);
        return true;
    }

    /**
     * Saves the APK where the FileProvider serves it and returns its path, or null.
     */
    public static String saveAPK(byte[] data, String version) {
        Context context = App.getAppContext();
        // From Android N on, the APK goes to files/apk in internal storage; below that, it goes to
        // the external cache directory.
        File base = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getFilesDir() : context.getExternalCacheDir();
        File file = write(new File(base, "apk"), version + ".apk", data, true);
        return file == null ? null : file.getAbsolutePath();
    }
}
