/*
 * Main React Native navigation activity, and the hub for forwarding push data into JavaScript. The
 * two static runnables share one static Handler. Each keeps reposting itself every 100 ms until
 * HuaWeiModule.canEmit is true, then sends pushModel as JSON or pushToken through
 * NativeController. The lifecycle methods keep mainInStack true from onCreate to onDestroy and
 * pair the registration of a CompleteReceiver with its removal. getResources forces the default
 * configuration on every call.
 */
package com.quatatix.yaorendanggui.crowdsourcing;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.quatatix.yaorendanggui.crowdsourcing.Classes.NativeController.NativeController;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.PushModule.HuaWei.HuaWeiModule;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.PushModule.Model.PushModel;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.Splash.SplashScreen;
import com.networkbench.com.google.gson.Gson;
import com.reactnativenavigation.NavigationActivity;

public class MainActivity extends NavigationActivity {
    public static boolean mainInStack = false;
    /**
     * Created during static initialization, so it is bound to the Looper of the thread that first
     * loads this class.
     */
    public static Handler handler = new Handler();
    public static Runnable pushTask;
    public static Runnable tokenTask;
    /**
     * Both pushModel and pushToken are read when a task runs, not when it is posted, so they must
     * be assigned before the task is posted.
     */
    public static PushModel pushModel;
    private CompleteReceiver completeReceiver;
    public static String pushToken;

    static {
        pushTask = new Runnable() {
            @Override
            public void run() {
                Log.e("TAG", "接受来自通知栏的消息" + new Gson().toJson(pushModel));
                if (!HuaWeiModule.canEmit) {
                    // There is no retry limit: while canEmit stays false, the task keeps
                    // rescheduling itself at 100 ms intervals.
                    handler.postDelayed(this, 100);
                } else {
                    Log.e("TAG", "发送数据" + new Gson().toJson(pushModel));
                    NativeController.sendPushMsg(new Gson().toJson(pushModel));
                }
            }
        };
        tokenTask = new Runnable() {
            @Override
            public void run() {
                Log.e("TAG", "pushToken" + pushToken);
                if (!HuaWeiModule.canEmit) {
                    handler.postDelayed(this, 100);
                } else {
                    Log.e("TAG", "发送数据" + pushToken);
                    NativeController.sendPushToken(pushToken);
                }
            }
        };
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new configuration is rebroadcast under the plain action "onConfigurationChanged"
        // with the extra "newConfig", so receivers elsewhere in the app can react to it.
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        this.sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash is shown before super.onCreate, so it appears before the navigation content
        // is set up.
        SplashScreen.show(this, true);
        super.onCreate(savedInstanceState);
        mainInStack = true;//通知栏主页面入栈
        completeReceiver = new CompleteReceiver();
        // This registration is undone in onDestroy. Keeping the two calls paired avoids leaking
        // the receiver when the activity is destroyed.
        registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }


    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        // Every fetch of resources resets them to a default Configuration. For example, fontScale
        // goes back to 1.0, so system font-size changes do not reach this activity's resources.
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.e("TAG", "通知设置关闭");
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.e("TAG", "通知设置打开");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(completeReceiver);
        mainInStack = false;//通知栏主页面出栈
    }
}
