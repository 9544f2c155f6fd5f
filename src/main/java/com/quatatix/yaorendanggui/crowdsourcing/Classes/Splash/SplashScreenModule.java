/*
 * Exposes one React Native method, hide, which passes the current activity to SplashScreen.hide;
 * getName supplies the module name that JS looks up.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.Splash;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * JS calls hide() (NativeModules.SplashScreen) once its first screen is ready.
 */
public class SplashScreenModule extends ReactContextBaseJavaModule {
    public SplashScreenModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SplashScreen";
    }

    @ReactMethod
    public void hide() {
        SplashScreen.hide(getCurrentActivity());
    }
}
