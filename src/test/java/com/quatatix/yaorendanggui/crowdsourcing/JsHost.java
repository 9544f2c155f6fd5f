package com.quatatix.yaorendanggui.crowdsourcing;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.soloader.SoLoader;
import com.quatatix.yaorendanggui.crowdsourcing.Classes.PushModule.HuaWei.HuaWeiModule;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the React Native host's part for tests: a ReactApplicationContext whose JavaScript instance records
 * the device events it is sent ("name=payload"), and the modules made by MyCustomReactPackage. A new host
 * is a JS side that has not called setCanEmit yet.
 */
public class JsHost {
    public final List<String> events = new ArrayList<>();
    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    private final List<NativeModule> modules;

    public JsHost() {
        SoLoader.setInTestMode(); // the bridge classes load their native library when first touched
        HuaWeiModule.canEmit = false;
        MainActivity.pushToken = null;
        MainActivity.pushModel = null;
        final Object emitter = proxy(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (p, m, a) -> {
            events.add(a[0] + "=" + a[1]);
            return null;
        });
        final Object thread = proxy(MessageQueueThread.class, (p, m, a) -> null);
        final Object queues = proxy(ReactQueueConfiguration.class, (p, m, a) -> thread);
        context.initializeWithInstance(proxy(CatalystInstance.class, (p, m, a) ->
                m.getName().equals("getJSModule") ? emitter
                        : m.getName().equals("getReactQueueConfiguration") ? queues : null));
        modules = new MyCustomReactPackage().createNativeModules(context);
    }

    public <T extends NativeModule> T module(Class<T> type) {
        for (NativeModule m : modules) {
            if (type.isInstance(m)) {
                return type.cast(m);
            }
        }
        throw new AssertionError(type + " not made by MyCustomReactPackage");
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
