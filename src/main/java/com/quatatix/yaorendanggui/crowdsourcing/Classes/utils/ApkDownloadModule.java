/*
 * Lets React Native start an update download. downloadApk hands the URL to the system
 * DownloadManager, which saves it under the given name in the public Downloads directory and shows
 * a notification that stays visible after the download completes. The name is also kept in a
 * static field for other code to read.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Downloads an update APK into the public Downloads folder; CompleteReceiver installs it from there.
 */
public class ApkDownloadModule extends ReactContextBaseJavaModule {
    /**
     * One value is shared by every instance, and each downloadApk call overwrites it, so it holds
     * only the most recently requested name; it is null until the first call.
     */
    public static String apkName;

    public ApkDownloadModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ApkDownloadModule";
    }

    /** name: the file name, with ".apk". */
    @ReactMethod
    public void downloadApk(String url, String name) {
        apkName = name;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager manager = (DownloadManager) getReactApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }
}
