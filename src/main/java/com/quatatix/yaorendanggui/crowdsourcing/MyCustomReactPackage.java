/*
 * React package that registers the app's own bridge modules and view managers with the React
 * Native host; MainApplication adds it to its package list. createViewManagers supplies two custom
 * view managers. createNativeModules builds a new list on each call, constructing every module
 * with the same ReactApplicationContext. Together these expose native features such as splash
 * control, networking checks, image picking, payment and push handling to JavaScript. Every module
 * name must be unique across all registered packages, so a module added here must not clash with
 * one from another package.
 */
package com.quatatix.yaorendanggui.crowdsourcing;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.ATAuth.ATAuth;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.AliPayAuth.AliPayAuthModule;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.AliPayAuth.PayModule;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.Amap.AmapNotice;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.CropImagePickerManager.ImagePickerModule;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.Image.ReactImageManager;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.ImageCompress.ImageCompressModule;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.NativeController.NativeController;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.Navigation.NavigationModule;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.NavigationBar.NavigationBarModule;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.NetWorkChecking.NetworkUtil;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.NotificationManager.NotificationManager;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.PushModule.HuaWei.HuaWeiModule;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.PushModule.PushModule;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.RsaAndBase64.RsaAndBase64;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.SendModule.SendModule;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.Splash.SplashScreenModule;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.utils.ApkDownloadModule;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.webview.ReactWebViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyCustomReactPackage implements ReactPackage {
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, so callers cannot add view managers to it.
        return Arrays.<ViewManager>asList(new ReactImageManager(),new ReactWebViewManager());
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fresh ArrayList is built per call, so each React context gets its own module
        // instances.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new SplashScreenModule(reactContext));
        modules.add(new NetworkUtil(reactContext));
        modules.add(new RsaAndBase64(reactContext));
        modules.add(new ImagePickerModule(reactContext));
        modules.add(new ImageCompressModule(reactContext));
        modules.add(new NotificationManager(reactContext));
        modules.add(new SendModule(reactContext));
        // ApkDownloadModule holds the static apkName that CompleteReceiver uses to locate the APK
        // to install.
        modules.add(new ApkDownloadModule(reactContext));
        // NativeController's static sendPushMsg and sendPushToken are the calls MainActivity's
        // push tasks use to deliver data.
        modules.add(new NativeController(reactContext));
        modules.add(new AliPayAuthModule(reactContext));
        modules.add(new NavigationModule(reactContext));
        modules.add(new AmapNotice(reactContext));
        modules.add(new NavigationBarModule(reactContext));
        modules.add(new ATAuth(reactContext));
        modules.add(new PayModule(reactContext));
        modules.add(new PushModule(reactContext));
        // HuaWeiModule owns the canEmit flag that MainActivity's push tasks poll before they send
        // anything.
        modules.add(new HuaWeiModule(reactContext));
        return modules;
    }
}
