/*
 * A React Native native module registered under the name "NetworkUtil", the key JS uses to look it
 * up; getName is its only override.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.NetWorkChecking;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class NetworkUtil extends ReactContextBaseJavaModule {
    public NetworkUtil(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "NetworkUtil";
    }
}
