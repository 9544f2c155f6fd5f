/*
 * Helpers shared by the media SDK tests. param builds the JSON a connection registers with, and
 * config starts a connection config builder. Recorder captures every connection and stream
 * callback. await polls a condition while driving the Robolectric main looper, so a test can build
 * a connection from param and config, pass a Recorder as its callback, and wait for a recorded
 * event before asserting.
 */
package com.obravex.mediasdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.connection.AMRTCMediaConnectionConfig;
import com.obravex.mediasdk.connection.AMRTCMediaConnectionEvent;
import com.obravex.mediasdk.connection.AMRTCMediaConnectionEventCallback;
import com.obravex.mediasdk.connection.AMRTCMediaStreamEvent;
import com.obravex.mediasdk.render.AMRTCEglBase;
import com.obravex.mediasdk.stream.AMRTCMediaStream;
import com.obravex.mediasdk.stream.AMRTCMediaStreamEventCallback;
import com.obravex.mediasdk.stream.AMRTCMediaStreamState;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Shared by the media SDK tests: parameters, a config, a recording callback and a bounded wait. */
public class MediaTestKit {

    /** SDK parameters for a member registering at the signaling server at url. */
    public static JSONObject param(String url, String member) {
        // Builds {rtcWsRegInfo: {signalingServer, shouldRegisterBack: true, regInfo:
        // {memberUuid}}, bizInfo: {target: "room"}}; the "room" target is what the create request
        // is later checked to carry.
        JSONObject regInfo = new JSONObject();
        regInfo.put("memberUuid", member);
        JSONObject ws = new JSONObject();
        ws.put("signalingServer", url);
        ws.put("shouldRegisterBack", true);
        ws.put("regInfo", regInfo);
        JSONObject bizInfo = new JSONObject();
        bizInfo.put("target", "room");
        JSONObject param = new JSONObject();
        param.put("rtcWsRegInfo", ws);
        param.put("bizInfo", bizInfo);
        return param;
    }

    public static AMRTCMediaConnectionConfig.Builder config() {
        // Each call returns a fresh builder with its own EGL base and the application context;
        // callers chain further options before build.
        return new AMRTCMediaConnectionConfig.Builder().context(RuntimeEnvironment.getApplication()).eglBase(new AMRTCEglBase());
    }

    /** Polls cond for up to 10 s, running the main looper in between. */
    public static void await(BooleanSupplier cond) {
        // The deadline is fixed once. A condition that is already true returns at once without
        // idling the looper, and the final assert evaluates the condition once more after the loop
        // ends.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper, so a condition that waits on callbacks
            // delivered there can become true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    /** Records every callback as an event object or a "name:args" string. */
    public static class Recorder implements AMRTCMediaConnectionEventCallback, AMRTCMediaStreamEventCallback {
        /**
         * Copy-on-write lists let the test thread search or iterate while callbacks append from
         * other threads, without a ConcurrentModificationException.
         */
        public final List<Object> events = new CopyOnWriteArrayList<>();
        public final List<AMRTCMediaStream> streams = new CopyOnWriteArrayList<>();

        public boolean has(Object event) {
            // Matching uses equals, so enum events compare by identity and strings by content, as
            // in has("hangup:10001").
            return events.contains(event);
        }

        @Override
        public void onData(String data) {
            events.add("data:" + data);
        }

        @Override
        public void onHangUp(int code, String data) {
            events.add("hangup:" + code);
        }

        @Override
        public void onRing(boolean ringing) {
            events.add("ring:" + ringing);
        }

        @Override
        public void onStreamEvent(AMRTCMediaStreamEvent event, AMRTCMediaStream stream) {
            // The stream is stored before the event, so once a test sees the event, its stream is
            // already in streams.
            streams.add(stream);
            events.add(event);
        }

        @Override
        public void onRTCConnectionEvent(AMRTCMediaConnectionEvent event) {
            events.add(event);
        }

        @Override
        public void onSignalError(int code, String msg) {
            events.add("signalError:" + code);
        }

        @Override
        public void onMediaStreamChange(AMRTCMediaStream stream, AMRTCMediaStreamState state) {
            events.add(state);
        }

        @Override
        public void onCameraEvent(CameraEvent event) {
            events.add(event);
        }
    }
}
