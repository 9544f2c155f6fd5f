package com.quatatix.yaorendanggui.crowdsourcing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.Splash.SplashScreenModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherIntentStartsMainActivityBehindSplashUntilJsHidesIt() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        boolean receiver = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            receiver |= w.broadcastReceiver instanceof CompleteReceiver
                    && w.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        }
        assertTrue(receiver);

        new SplashScreenModule(new ReactApplicationContext(app)).hide();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(splash.isShowing());
    }

    @Test
    public void hostPackagesBuildAllCustomModulesAndViewsUnderDistinctNames() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ReactNativeHost host = app.getReactNativeHost();
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        MyCustomReactPackage custom = null;
        for (Object p : (List<?>) getPackages.invoke(host)) {
            if (p instanceof MyCustomReactPackage) {
                custom = (MyCustomReactPackage) p;
            }
        }
        ReactApplicationContext context = new ReactApplicationContext(app);
        Set<String> names = new HashSet<>();
        for (NativeModule module : custom.createNativeModules(context)) {
            assertTrue(module.getName(), names.add(module.getName()));
        }
        assertEquals(17, names.size());
        for (String rn : new MainReactPackage().getReactModuleInfoProvider().getReactModuleInfos().keySet()) {
            assertFalse(rn, names.contains(rn));
        }
        Set<String> views = new HashSet<>();
        for (ViewManager manager : custom.createViewManagers(context)) {
            views.add(manager.getName());
        }
        assertEquals(2, views.size());
    }
}
