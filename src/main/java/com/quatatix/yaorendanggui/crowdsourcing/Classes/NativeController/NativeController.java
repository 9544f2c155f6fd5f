package com.quatatix.yaorendanggui.crowdsourcing.Classes.NativeController;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Sends push data to JS as device events. The context is the one the latest React instance built
 * this module with; MainActivity's tasks call the statics only after JS has called setCanEmit.
 */
public class NativeController extends ReactContextBaseJavaModule {
    public static final String EVENT_PUSH_MSG = "pushMsg";
    public static final String EVENT_PUSH_TOKEN = "pushToken";
    private static ReactApplicationContext context;

    public NativeController(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        return "NativeController";
    }

    /** json: a PushModel as JSON. */
    public static void sendPushMsg(String json) {
        emit(EVENT_PUSH_MSG, json);
    }

    /** token: the vendor push token, may be null. */
    public static void sendPushToken(String token) {
        emit(EVENT_PUSH_TOKEN, token);
    }

    private static void emit(String event, String data) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, data);
    }
}
