/*
 * Application class that sets up multidex, hosts the React Native runtime and keeps a static
 * reference to itself. attachBaseContext installs MultiDex before other startup work. The
 * ReactNativeHost field, returned by getReactNativeHost, lists every React package to load,
 * disables developer support and names "index" as the JavaScript entry module. onCreate records
 * the running instance, which getInstance returns to callers that have no Context of their own.
 */
package com.quatatix.yaorendanggui.crowdsourcing;

import android.content.Context;
import android.os.Environment;

import androidx.multidex.MultiDex;

import cn.qiuxiang.react.amap3d.AMap3DPackage;

import com.BV.LinearGradient.LinearGradientPackage;
import com.RNFetchBlob.RNFetchBlobPackage;
import com.airbnb.android.react.lottie.LottiePackage;
import com.beefe.picker.PickerViewPackage;
import com.brentvatne.react.ReactVideoPackage;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.shell.MainReactPackage;
import com.github.yamill.orientation.OrientationPackage;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.CropImagePickerManager.CropImagePicker.bean.ImageItem;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.OSS.OSSPackage;
import com.horcrux.svg.SvgPackage;
import com.imagepicker.ImagePickerPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.react.rnspinkit.RNSpinkitPackage;
import com.reactnative.ivpusic.imagepicker.PickerPackage;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativecommunity.netinfo.NetInfoPackage;
import com.reactnativecommunity.viewpager.RNCViewPagerPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.react.NavigationPackage;
import com.reactnativenavigation.react.NavigationReactNativeHost;
import com.rnfs.RNFSPackage;
import com.rnim.rn.audio.ReactNativeAudioPackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.theweflex.react.WeChatPackage;
import com.zmxv.RNSound.RNSoundPackage;

import fr.greweb.reactnativeviewshot.RNViewShotPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.reactnative.camera.RNCameraPackage;

public class MainApplication extends NavigationApplication {
    public Callback success;
    public Callback failure;

    public ArrayList<ImageItem> images;
    public ArrayList<String> path;
    public static final String TAG = "com.quatatix.yaorendanggui.crowdsourcing";
    public static boolean x5HasInit = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing multidex here, the earliest hook with a base context, lets classes in
        // secondary dex files load before onCreate and any package construction touch them.
        MultiDex.install(this);
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    /**
     * Built when the application object is constructed, so getReactNativeHost always returns this
     * same host.
     */
    private final ReactNativeHost mReactNativeHost =
            new NavigationReactNativeHost(this) {
                @Override
                public boolean getUseDeveloperSupport() {
                    // With developer support off, React Native loads the JavaScript bundle
                    // packaged with the app instead of fetching it from a development server.
                    return false;
                }

                @Override
                protected List<ReactPackage> getPackages() {
                    // Each package contributes native modules and view managers to the bridge.
                    // MyCustomReactPackage brings in the app's own modules, and NavigationPackage
                    // is given this host so navigation can reach the same runtime.
                    return Arrays.<ReactPackage>asList(
                            new MainReactPackage(),
                            new WeChatPackage(),
                            new NavigationPackage(mReactNativeHost),
                            new RNViewShotPackage(),
                            new RNCameraPackage(),
                            new RNCWebViewPackage(),
                            new SvgPackage(),
                            new PickerPackage(),
                            new RNGestureHandlerPackage(),
                            new AMap3DPackage(),
                            new OrientationPackage(),
                            new ImagePickerPackage(),
                            new ReactNativeAudioPackage(),
                            new RNSoundPackage(),
                            new RNFetchBlobPackage(),
                            new LottiePackage(),
                            new MyCustomReactPackage(),
                            new LinearGradientPackage(),
                            new RNSpinkitPackage(),
                            new PickerViewPackage(),
                            new OSSPackage(),
                            new RNDeviceInfo(),
                            new ReactVideoPackage(),
                            new RNFSPackage(),
                            new RNCViewPagerPackage(),
                            new NetInfoPackage(),
                            new AsyncStoragePackage()

                    );
                }

                @Override
                protected String getJSMainModuleName() {
                    // This module name must match the entry file name of the bundled JavaScript.
                    return "index";
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned once the system has created and attached the application, which is what
        // getInstance normally returns.
        instance = this;
    }

    private String loadStorageState(Context context) {
        return Environment.getExternalStorageDirectory().getPath() + "/"
                + context.getPackageName() + "/nim";

    }

    private static MainApplication instance;

    /**
     * If onCreate has not run yet, a new MainApplication is constructed that the system never
     * attached to a context, and it stays cached for later calls.
     */
    public static MainApplication getInstance() {
        if (null == instance) {
            instance = new MainApplication();
        }
        return instance;
    }

}
