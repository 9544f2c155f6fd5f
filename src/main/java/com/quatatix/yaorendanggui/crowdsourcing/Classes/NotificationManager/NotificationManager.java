/*
 * A React Native native module registered under the name "NotificationManager", the key JS uses to
 * look it up; getName is its only override.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.NotificationManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class NotificationManager extends ReactContextBaseJavaModule {
    public NotificationManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "NotificationManager";
    }
}
