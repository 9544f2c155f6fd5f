/*
 * A React Native native module registered under the name "RsaAndBase64", the key JS uses to look
 * it up; getName is its only override.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.RsaAndBase64;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RsaAndBase64 extends ReactContextBaseJavaModule {
    public RsaAndBase64(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RsaAndBase64";
    }
}
