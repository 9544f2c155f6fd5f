/*
 * A React Native native module registered under the name "ImageCompressModule", the key JS uses to
 * look it up; getName is its only override.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.ImageCompress;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class ImageCompressModule extends ReactContextBaseJavaModule {
    public ImageCompressModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ImageCompressModule";
    }
}
