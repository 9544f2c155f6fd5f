// Stand-in for the HMS Agent kit (com.huawei.android.hms.agent, a source kit over the HMS SDK; not on Maven Central).
// init keeps the activity, connect answers on the main thread (0, or -1 without an activity), getToken makes the
// device's push token; the token itself would reach the app only by an HMS PushReceiver broadcast.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.DeleteTokenHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

import java.util.UUID;

public final class HMSAgent {
    private static Activity activity;
    private static boolean connected;

    public static boolean init(Activity activity) {
        HMSAgent.activity = activity;
        return true;
    }

    public static void connect(final Activity activity, final ConnectHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    HMSAgent.activity = activity;
                }
                connected = HMSAgent.activity != null;
                handler.onConnect(connected ? 0 : -1);
            }
        });
    }

    public static final class Push {
        /** The token of this device, made by getToken; null before it or after deleteToken. */
        public static String token;

        public static void getToken(GetTokenHandler handler) {
            if (!connected) {
                handler.onResult(-1);
                return;
            }
            token = UUID.randomUUID().toString();
            handler.onResult(0);
        }

        public static void deleteToken(String token, DeleteTokenHandler handler) {
            if (token == null || !token.equals(Push.token)) {
                handler.onResult(-1);
                return;
            }
            Push.token = null;
            handler.onResult(0);
        }
    }
}
