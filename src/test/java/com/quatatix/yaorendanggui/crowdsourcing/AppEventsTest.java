/*
 * Covers app-level events under Robolectric. A tapped push notification goes through
 * DeeplinkActivity, which hands its extras to the JS side through HuaWeiModule and starts
 * MainActivity only when none is running. An APK download is enqueued through ApkDownloadModule,
 * and a completion broadcast hands the file to the installer while MainActivity lives. A
 * configuration change is rebroadcast with its new Configuration. The static MainActivity state
 * (mainInStack, pushModel) outlives single tests, which is why it is reset before each one.
 */
package com.quatatix.yaorendanggui.crowdsourcing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.quatatix.yaorendanggui.crowdsourcing.Classes.PushModule.HuaWei.DeeplinkActivity;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.PushModule.HuaWei.HuaWeiModule;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.utils.ApkDownloadModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppEventsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noMainActivityYet() {
        // mainInStack is static and would otherwise keep a value left by an earlier test, changing
        // whether a tap starts MainActivity.
        MainActivity.mainInStack = false;
    }

    private static void runFor(long ms) {
        // Advances the main looper's clock by ms, running delayed tasks that fall due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps a notification; DeeplinkActivity always finishes. Returns the activity started from it, or null. */
    private Intent tap(Intent extras) {
        Activity deeplink = Robolectric.buildActivity(DeeplinkActivity.class,
                new Intent(app, DeeplinkActivity.class).putExtras(extras)).setup().get();
        Intent started = shadowOf(deeplink).getNextStartedActivity();
        assertTrue(deeplink.isFinishing());
        return started;
    }

    @Test
    public void notificationTapSendsItsExtrasToJsAndStartsMainActivityOnlyWhenItIsNotRunning() {
        JsHost js = new JsHost();
        Intent push = new Intent().putExtra("goType", "order").putExtra("title", "新订单").putExtra("goId", "42");
        Intent started = tap(push);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Masking checks that NEW_TASK is set without requiring any other flag to be absent or
        // present.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("42", MainActivity.pushModel.goId);
        // The push is held back while JS can't receive: 300 ms pass and nothing has been emitted.
        runFor(300);
        assertEquals(Collections.emptyList(), js.events);
        js.module(HuaWeiModule.class).setCanEmit();
        runFor(100);
        // Once setCanEmit is called, the held push goes out within 100 ms as JSON of the tap's
        // extras, keeping their insertion order.
        assertEquals(Arrays.asList("pushMsg={\"goType\":\"order\",\"title\":\"新订单\",\"goId\":\"42\"}"), js.events);

        // MainActivity is built from the intent the tap produced; while it is alive, a further tap
        // starts nothing.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started).setup();
        assertNull(tap(push));
        main.pause().stop().destroy();
        // After the activity is destroyed, a tap starts MainActivity again.
        assertEquals(MainActivity.class.getName(), tap(push).getComponent().getClassName());
        // Without goType, the tap starts nothing.
        assertNull(tap(new Intent().putExtra("title", "no goType")));
    }

    @Test
    public void downloadedApkGoesToTheInstallerWhileMainActivityLives() throws Exception {
        // The temp folder serves as both external storage and the public-folder root, so
        // DIRECTORY_DOWNLOADS resolves inside it.
        Path storage = RuntimeEnvironment.getTempDirectory().create("sdcard"); // public folders inside, as on a device
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        new JsHost().module(ApkDownloadModule.class).downloadApk("https://updates.invalid/v2.apk", "v2.apk");
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "v2.apk");
        // Id 0 is the first request enqueued in the shadow DownloadManager, and the request's
        // destination must be the Downloads file.
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());

        // A live MainActivity is needed so the completion receiver is registered.
        Robolectric.buildActivity(MainActivity.class).setup();
        apk.getParentFile().mkdirs();
        // Creates the file that a real download would have left, because the shadow manager writes
        // nothing.
        assertTrue(apk.createNewFile());
        // The broadcast carries id 0, matching the enqueued request.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Checks the path's ending only, so it holds however the file is exposed in the Uri.
        assertTrue(installer.getData().toString(), installer.getData().getPath().endsWith("/v2.apk"));
        assertEquals("正在安装程序", ShadowToast.getTextOfLatestToast());

        // With the file gone and no download id in the broadcast, handling fails and the toast
        // starts with the failure prefix.
        assertTrue(apk.delete());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("安装失败:"));
    }

    @Test
    public void rotationIsBroadcastWithTheNewConfiguration() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange delivers the new configuration to the running activity, which sends
        // it on as a broadcast.
        main.configurationChange(landscape);
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("onConfigurationChanged", broadcast.getAction());
        // The broadcast holds the whole Configuration under "newConfig", so receivers can read the
        // new orientation.
        Configuration sent = broadcast.getParcelableExtra("newConfig");
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, sent.orientation);
    }
}
