/*
 * A React Native native module registered under the name "SendModule", the key JS uses to look it
 * up; getName is its only override.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.SendModule;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class SendModule extends ReactContextBaseJavaModule {
    public SendModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SendModule";
    }
}
