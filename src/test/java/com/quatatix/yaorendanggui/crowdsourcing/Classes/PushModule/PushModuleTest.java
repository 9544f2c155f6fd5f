/*
 * Tests PushModule's choice of push vendor, made from Build brand and manufacturer, the EMUI API
 * level system property and whether OPPO's push service package is installed. Init registers with
 * the chosen vendor SDK and stores the token in MainActivity.pushToken, but only sends it to JS
 * once HuaWeiModule.setCanEmit has been called. Huawei devices use HMSAgent.Push.token instead.
 * Vendor receivers and re-init paths are covered too. The static tokens carry over between devices
 * within a test, and the assertions rely on that order.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.PushModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.huawei.android.hms.agent.HMSAgent;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.PushModule.Flyme.FlymePushMsgReceiver;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.PushModule.HuaWei.HuaWeiModule;
import com.quatatix.yaorendanggui.crowdsourcing.JsHost;
import com.quatatix.yaorendanggui.crowdsourcing.MainActivity;
import com.quatatix.yaorendanggui.crowdsourcing.R;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushModuleTest {
    /**
     * The installed presence of this package is what marks a device as having OPPO's push service.
     */
    private static final String OPPO_SERVICE = "com.coloros.mcs";
    private final Application app = RuntimeEnvironment.getApplication();

    /** brand, manufacturer, EMUI api level, whether the OPPO push service is installed. */
    private void device(String brand, String manufacturer, String emui, boolean oppoService) {
        ShadowBuild.setBrand(brand);
        ShadowBuild.setManufacturer(manufacturer);
        ShadowSystemProperties.override("ro.build.hw_emui_api_level", emui);
        if (oppoService) {
            PackageInfo info = new PackageInfo();
            info.packageName = OPPO_SERVICE;
            shadowOf(app.getPackageManager()).installPackage(info);
        } else {
            shadowOf(app.getPackageManager()).removePackage(OPPO_SERVICE);
        }
    }

    private static void runFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private JsHost jsWithActivity() {
        JsHost js = new JsHost();
        // Resuming the React context with a real activity gives modules that need a current
        // activity one to use.
        js.context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        return js;
    }

    @Test
    public void initPushSdkRegistersWithTheDevicesServiceAndEmitsTheTokenOnceJsCanReceive() {
        // Each row holds brand and manufacturer; a non-empty third value means OPPO's service is
        // installed for that row.
        String[][] vendors = {{"Meizu", "Meizu", ""}, {"OPPO", "OPPO", "oppo"}, {"vivo", "vivo", ""}, {"Redmi", "Xiaomi", ""}};
        for (String[] v : vendors) {
            JsHost js = jsWithActivity();
            device(v[0], v[1], "", !v[2].isEmpty());
            js.module(PushModule.class).initPushSDk();
            runFor(300);
            // The token is set within 300 ms, but nothing reaches JS until setCanEmit is called.
            assertNotNull(v[0], MainActivity.pushToken);
            assertEquals(v[0], new ArrayList<String>(), js.events);
            js.module(HuaWeiModule.class).setCanEmit();
            runFor(100);
            // The message carries the brand and the events, so a failure shows which vendor broke.
            assertTrue(v[0] + js.events, js.events.contains("pushToken=" + MainActivity.pushToken));
        }

        JsHost js = jsWithActivity();
        device("HUAWEI", "HUAWEI", "9", false);
        HMSAgent.Push.token = null;
        js.module(PushModule.class).initPushSDk();
        runFor(100);
        // EMUI level 9 takes the HMS path, which fills HMSAgent.Push.token.
        assertNotNull(HMSAgent.Push.token);
        js.module(HuaWeiModule.class).setCanEmit();
        runFor(100);
        // pushToken is null here although the previous vendor had set it, so on Huawei the token
        // stays in HMSAgent and is not emitted to JS.
        assertNull(MainActivity.pushToken);

        device("samsung", "samsung", "", false);
        js.module(PushModule.class).initPushSDk();
        runFor(100);
        assertNull(MainActivity.pushToken);
        // A device with no supported vendor gets no token, and nothing is emitted even though
        // emitting is enabled.
        assertEquals(new ArrayList<String>(), js.events);
    }

    @Test
    public void getBrandAndCheckIsSystemPushFollowTheVendorChecksInOrder() {
        JsHost js = new JsHost();
        PushModule push = js.module(PushModule.class);
        // Columns: brand, manufacturer, EMUI level, OPPO service installed, expected getBrand
        // answer, expected checkIsSystemPush answer.
        Object[][] devices = {
                {"HUAWEI", "HUAWEI", "9", false, "huawei", true},
                {"HUAWEI", "HUAWEI", "5", false, "HUAWEI", false},
                {"Meizu", "Meizu", "", true, "meizu", true},
                {"OPPO", "OPPO", "", true, "oppo", true},
                {"vivo", "vivo", "", false, "vivo", true},
                {"Redmi", "XIAOMI", "", false, "xiaomi", true},
                {"samsung", "samsung", "", false, "samsung", false}};
        for (Object[] d : devices) {
            device((String) d[0], (String) d[1], (String) d[2], (Boolean) d[3]);
            List<Object> answers = new ArrayList<>();
            // Each callback adds its first argument, so answers holds the brand and then the
            // system-push flag.
            push.getBrand(args -> answers.add(args[0]));
            push.checkIsSystemPush(args -> answers.add(args[0]));
            assertEquals(Arrays.asList(d[4], d[5]), answers);
        }
    }

    @Test
    public void deleteTokenHandsItsArgumentToHmsAndReInitPushRegistersXiaomiAgain() {
        JsHost js = jsWithActivity();
        device("HUAWEI", "HUAWEI", "9", false);
        js.module(PushModule.class).initPushSDk();
        runFor(100);
        // deleteToken is given the current HMS token; afterwards that token is null and the end of
        // the call is logged with code 0 under the tag "TAG".
        js.module(HuaWeiModule.class).deleteToken(HMSAgent.Push.token);
        assertNull(HMSAgent.Push.token);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG")) {
            logged |= item.msg.equals("deleteToken:end code=0");
        }
        assertTrue(logged);

        String before = MiPushClient.getRegId(app);
        // reInitPush must register with Xiaomi again and obtain a regId different from the one
        // before.
        PushModule.reInitPush(app);
        assertNotNull(MiPushClient.getRegId(app));
        assertNotEquals(before, MiPushClient.getRegId(app));
    }

    @Test
    public void meizuReceiverTakesOverTheTokenAndSetsTheStatusBarIcon() {
        JsHost js = new JsHost();
        // Emitting is enabled before registration, so the token goes to JS as soon as the main
        // looper runs.
        js.module(HuaWeiModule.class).setCanEmit();
        FlymePushMsgReceiver receiver = new FlymePushMsgReceiver();
        receiver.onRegister(app, "mz-1");
        assertEquals("mz-1", MainActivity.pushToken);
        // Zero time still runs tasks that are already due, which delivers the posted emit.
        runFor(0);
        assertEquals(Arrays.asList("pushToken=mz-1"), js.events);

        PushNotificationBuilder builder = new PushNotificationBuilder();
        receiver.onUpdateNotificationBuilder(builder);
        // The notification builder is given the app's launcher icon as its status bar icon.
        assertEquals(R.mipmap.ic_launcher, builder.getStatusBarIcon());
    }
}
