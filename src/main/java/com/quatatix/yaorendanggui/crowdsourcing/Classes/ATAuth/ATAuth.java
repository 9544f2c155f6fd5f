/*
 * A React Native native module registered under the name "ATAuth", the key JS uses to look it up;
 * getName is its only override.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.ATAuth;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class ATAuth extends ReactContextBaseJavaModule {
    public ATAuth(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ATAuth";
    }
}
