/*
 * A React Native native module registered under the name "AmapNotice", the key JS uses to look it
 * up; getName is its only override.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.Amap;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class AmapNotice extends ReactContextBaseJavaModule {
    public AmapNotice(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AmapNotice";
    }
}
