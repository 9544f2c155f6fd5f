// Stand-in for the Meizu (Flyme) push SDK's PushManager (com.meizu.cloud.pushsdk; the line the app needs is not on
// Maven Central). register keeps the app id and key, makes the push id and announces it to the app's
// MzPushMessageReceiver by a broadcast within the package.
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {
    private static String appId;
    private static String appKey;
    private static String pushId;

    public static void register(Context context, String appId, String appKey) {
        PushManager.appId = appId;
        PushManager.appKey = appKey;
        pushId = UUID.randomUUID().toString();
        context.sendBroadcast(new Intent(MzPushMessageReceiver.REGISTER_FEEDBACK)
                .setPackage(context.getPackageName()).putExtra(MzPushMessageReceiver.EXTRA_PUSH_ID, pushId));
    }

    public static String getPushId(Context context) {
        return pushId;
    }
}
