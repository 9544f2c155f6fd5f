/*
 * Broadcast receiver that MainActivity registers for DownloadManager.ACTION_DOWNLOAD_COMPLETE.
 * Each time a completed download is broadcast, it builds a path from the public Downloads
 * directory and the static ApkDownloadModule.apkName and asks InstallUtils to install the APK at
 * that path. It reports the outcome with a short toast.
 */
package com.quatatix.yaorendanggui.crowdsourcing;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.quatatix.yaorendanggui.crowdsourcing.Classes.utils.ApkDownloadModule;
import com.maning.updatelibrary.InstallUtils;

class CompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        Log.e("TAG","安装路径"+ Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+ "/"+ ApkDownloadModule.apkName);
            // The file path depends only on apkName, so apkName must already name the finished
            // file. For example, "app.apk" gives "<Downloads dir>/app.apk".
            InstallUtils.installAPK(context,Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+ "/"+ ApkDownloadModule.apkName,new InstallUtils.InstallCallBack() {
                @Override
                public void onSuccess() {
                    Toast.makeText(context, "正在安装程序", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFail(Exception e) {
                    // On failure the exception text is also shown in the toast, so the user sees
                    // why the install did not start.
                    e.printStackTrace();
                    Toast.makeText(context, "安装失败:" + e.toString(), Toast.LENGTH_SHORT).show();

                }

            });
    }
}
