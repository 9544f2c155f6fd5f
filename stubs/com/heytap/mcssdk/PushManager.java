// Stand-in for the OPPO (heytap) push SDK's PushManager (com.heytap.mcssdk, a vendor jar; not on Maven Central).
// isSupportPush asks the PackageManager for the vendor's push service package; register keeps the key and
// secret, makes the register id and hands it to the callback's onRegister on the main thread.
package com.heytap.mcssdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.heytap.mcssdk.callback.PushCallback;

import java.util.UUID;

public class PushManager {
    private static final String[] SERVICE_PACKAGES = {"com.coloros.mcs", "com.heytap.mcs"};
    private static final PushManager INSTANCE = new PushManager();
    private String appKey;
    private String appSecret;
    private String registerId;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public static boolean isSupportPush(Context context) {
        for (String pkg : SERVICE_PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }

    public void register(Context context, String appKey, String appSecret, final PushCallback callback) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        final String id = registerId = UUID.randomUUID().toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onRegister(0, id);
            }
        });
    }

    /** The prompt belongs to the vendor's push service, which is not on this device. */
    public void requestNotificationPermission() {
    }
}
