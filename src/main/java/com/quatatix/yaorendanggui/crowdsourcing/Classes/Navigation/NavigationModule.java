/*
 * A React Native native module registered under the name "NavigationModule", the key JS uses to
 * look it up; getName is its only override.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.Navigation;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class NavigationModule extends ReactContextBaseJavaModule {
    public NavigationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "NavigationModule";
    }
}
