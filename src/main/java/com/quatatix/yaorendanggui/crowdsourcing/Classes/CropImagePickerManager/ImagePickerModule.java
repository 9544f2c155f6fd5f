/*
 * A React Native native module registered under the name "ImagePickerModule", the key JS uses to
 * look it up; getName is its only override.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.CropImagePickerManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class ImagePickerModule extends ReactContextBaseJavaModule {
    public ImagePickerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ImagePickerModule";
    }
}
