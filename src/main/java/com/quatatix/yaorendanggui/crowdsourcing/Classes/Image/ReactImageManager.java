/*
 * A view manager that exposes a plain Android ImageView to React under the name
 * "ReactImageManager". It builds a new ImageView on the themed context for each view instance.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.Image;

import android.widget.ImageView;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class ReactImageManager extends SimpleViewManager<ImageView> {
    @Override
    public String getName() {
        return "ReactImageManager";
    }

    @Override
    protected ImageView createViewInstance(ThemedReactContext reactContext) {
        return new ImageView(reactContext);
    }
}
