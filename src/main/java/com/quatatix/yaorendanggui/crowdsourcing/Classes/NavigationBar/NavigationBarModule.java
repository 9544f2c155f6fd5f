/*
 * A React Native native module registered under the name "NavigationBarModule", the key JS uses to
 * look it up; getName is its only override.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.NavigationBar;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class NavigationBarModule extends ReactContextBaseJavaModule {
    public NavigationBarModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "NavigationBarModule";
    }
}
