// Stand-in for the Xiaomi push SDK's MiPushClient (com.xiaomi.mipush.sdk, a vendor jar; not on Maven Central).
// registerPush keeps the app id and key and makes a new registration id.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.UUID;

public class MiPushClient {
    private static String appId;
    private static String appKey;
    private static String regId;

    public static void registerPush(Context context, String appId, String appKey) {
        MiPushClient.appId = appId;
        MiPushClient.appKey = appKey;
        regId = UUID.randomUUID().toString();
    }

    public static String getRegId(Context context) {
        return regId;
    }
}
