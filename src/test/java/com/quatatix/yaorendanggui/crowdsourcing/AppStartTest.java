/*
 * Checks app start-up and the React Native module set. The first test follows the launcher intent
 * into MainActivity, which shows a splash dialog and registers CompleteReceiver for
 * download-complete broadcasts. The dialog stays up until the SplashScreen native module's hide()
 * runs on the main thread. The second test pulls the host's packages out through reflection and
 * feeds them into one registry builder, so module names clash across packages show up as failures.
 */
package com.quatatix.yaorendanggui.crowdsourcing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.ReactChoreographer;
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherIntentStartsMainActivityBehindSplashUntilJsHidesIt() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        // getInstance must return the very Application the runtime created, not a separate copy.
        assertSame(app, MainApplication.getInstance());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Idling runs work posted during start-up, after which the splash dialog is showing.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        boolean receiver = false;
        // ORs over every registered receiver, since other receivers may also be registered.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            receiver |= w.broadcastReceiver instanceof CompleteReceiver
                    && w.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        }
        assertTrue(receiver);

        // Only the app's custom package is loaded, which is enough to find the SplashScreen
        // module.
        NativeModuleRegistryBuilder js = new NativeModuleRegistryBuilder(new ReactApplicationContext(app), null);
        js.processPackage(new MyCustomReactPackage());
        ((SplashScreenModule) js.build().getModule("SplashScreen")).hide();
        // hide() takes effect on the main thread, so the looper is idled before checking the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(splash.isShowing());
    }

    @Test
    public void hostPackagesRegisterEveryModuleAndViewUnderDistinctNames() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ReactNativeHost host = app.getReactNativeHost();
        // getPackages isn't public on ReactNativeHost, so it is called through reflection.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        ReactApplicationContext context = new ReactApplicationContext(app);
        ReactChoreographer.initialize();
        // The builder refuses a module name that an earlier package already gave.
        NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(context, null);
        Set<String> views = new HashSet<>();
        for (Object p : (List<?>) getPackages.invoke(host)) {
            builder.processPackage((ReactPackage) p);
            for (ViewManager manager : ((ReactPackage) p).createViewManagers(context)) {
                // add returns false for a name already seen, so a duplicate view manager fails
                // with its name as the message.
                assertTrue(manager.getName(), views.add(manager.getName()));
            }
        }
        NativeModuleRegistry registry = builder.build();
        Set<String> names = new HashSet<>();
        for (NativeModule module : registry.getAllModules()) {
            // Each module has to be found again under its own name, so no two modules share one.
            assertSame(module, registry.getModule(module.getName()));
            names.add(module.getName());
        }
        for (NativeModule custom : new MyCustomReactPackage().createNativeModules(context)) {
            // Comparing classes shows that each custom module won its name, rather than some other
            // package's module with the same name.
            assertSame(custom.getClass(), registry.getModule(custom.getName()).getClass());
        }
        // Sample names from the custom and core packages confirm that more than one package was
        // loaded.
        assertTrue(names.containsAll(Arrays.asList("SplashScreen", "NativeAnimatedModule", "ImageLoader")));
        assertTrue(views.containsAll(Arrays.asList("RCTImageView", "AndroidSwipeRefreshLayout")));
    }
}
