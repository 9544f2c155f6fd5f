/*
 * Static wrappers that pass each call to the android.util.Log method of the same severity, using
 * the given tag unchanged. Tracking events are logged at info level, with the category used as the
 * tag.
 */
package com.obravex.mediasdk.log;

import android.util.Log;

import java.util.Map;

/**
 * SDK 日志入口：日志与埋点事件都写到 android.util.Log。
 */
public class AMRTCLogger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    /**
     * Tracking event: category, name and its properties (props may be null).
     */
    public static void event(String category, String name, Map<String, String> props) {
        // For example, event("call", "start", {k=v}) logs "event start {k=v}" under the tag
        // "call"; string concatenation turns null props into "event start null".
        Log.i(category, "event " + name + " " + props);
    }
}
