// Stand-in for the vivo push SDK's PushClient (com.vivo.push, a vendor jar; not on Maven Central).
// initialize registers the app and makes its registration id.
package com.vivo.push;

import android.content.Context;

import java.util.UUID;

public class PushClient {
    private static PushClient instance;
    private final Context context;
    private String regId;

    private PushClient(Context context) {
        this.context = context;
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient(context.getApplicationContext());
        }
        return instance;
    }

    public void initialize() {
        regId = UUID.randomUUID().toString();
    }

    public String getRegId() {
        return regId;
    }
}
