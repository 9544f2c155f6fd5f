/*
 * A React Native native module registered under the name "AliPayAuthModule", which is how JS finds
 * it; getName is its only override.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.AliPayAuth;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class AliPayAuthModule extends ReactContextBaseJavaModule {
    public AliPayAuthModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AliPayAuthModule";
    }
}
