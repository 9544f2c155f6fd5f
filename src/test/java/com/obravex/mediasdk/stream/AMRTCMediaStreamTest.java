/*
 * Drives the media stream class against a local signaling server under Robolectric. Each stream is
 * built from options plus a shared event recorder and initialised on a connection that `connect`
 * has already brought to the connected state. The test then checks three things in turn: a camera
 * stream's track ids, events and local rendering, an audio-only stream, and a screen stream fed by
 * a stub capturer on its own connection. The recorder and the mirror list are per-test fields that
 * the connection, the stream and both view overrides all write into.
 */
package com.obravex.mediasdk.stream;

import static com.obravex.mediasdk.MediaTestKit.await;
import static com.obravex.mediasdk.MediaTestKit.config;
import static com.obravex.mediasdk.MediaTestKit.param;
import static com.obravex.mediasdk.connection.AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.obravex.mediasdk.MediaTestKit.Recorder;
import com.obravex.mediasdk.connection.AMRTCMediaConnection;
import com.obravex.mediasdk.connection.AMRTCMediaConnectionConfig;
import com.obravex.mediasdk.render.AMRTCEglBase;
import com.obravex.mediasdk.render.AMRTCRenderEvents;
import com.obravex.mediasdk.render.AMRTCSurfaceRenderView;
import com.obravex.mediasdk.render.AMRTCTextureRenderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import signaling.SignalingServer;

@RunWith(RobolectricTestRunner.class)
public class AMRTCMediaStreamTest {
    /**
     * Handed to every connection and stream as the event callback, so connection and stream events
     * land in one list.
     */
    private final Recorder rec = new Recorder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the overridden setMirror of both views, in call order, so it shows both the mirror
     * flag and which view was set up first.
     */
    private final List<Boolean> mirrors = new ArrayList<>();

    /**
     * Blocks until the recorder has seen the connected event, so a stream is never initialised on
     * a connection that isn't up yet.
     */
    private AMRTCMediaConnection connect(SignalingServer server, String member, AMRTCMediaConnectionConfig.Builder config) {
        AMRTCMediaConnection connection = new AMRTCMediaConnection(rec, param(server.url(), member), config.build(), null);
        connection.connect();
        await(() -> rec.has(AMRTCMediaConnectionEventConnected));
        // Clearing here means later assertions only see events raised by stream creation, not by
        // connecting.
        rec.events.clear();
        return connection;
    }

    /**
     * The same recorder goes in as the stream callback, which is how the camera and stream-state
     * events reach `rec.events`.
     */
    private AMRTCMediaStream init(AMRTCMediaConnection connection, AMRTCMediaStreamOptions.Builder options) {
        AMRTCMediaStream stream = new AMRTCMediaStream(options.build(), rec);
        stream.initStream(connection);
        return stream;
    }

    @Test
    public void cameraAudioOnlyAndScreenStreamsRenderMirroredForTheFrontCamera() throws Exception {
        try (SignalingServer server = new SignalingServer()) {
            server.start();
            AMRTCMediaConnection connection = connect(server, "cam", config());
            AMRTCMediaStream cameraStream = init(connection, new AMRTCMediaStreamOptions.Builder().audio(true).video(true)
                    .vWidth(1280).vHeight(720).id("s1"));
            // Track ids derive from the stream id: with id "s1" the audio track is "s1" and the
            // video track is "s1v".
            MediaStream camera = cameraStream.getMediaStream();
            assertEquals("s1", camera.audioTracks.get(0).id());
            assertEquals("s1v", camera.videoTracks.get(0).id());
            // containsAll is used rather than an exact list, so extra or reordered events don't
            // fail the test.
            assertTrue(rec.events.containsAll(Arrays.asList(AMRTCMediaStreamState.AMRTCMediaStreamStateCreateSuccess,
                    AMRTCMediaStreamEventCallback.CameraEvent.CameraOpening, AMRTCMediaStreamEventCallback.CameraEvent.FirstFrameAvailable)));

            // The default camera faces front, so both local views are mirrored.
            AMRTCSurfaceRenderView surfaceView = new AMRTCSurfaceRenderView(context) {
                @Override
                public void setMirror(boolean mirror) {
                    mirrors.add(mirror);
                    super.setMirror(mirror);
                }
            };
            // Same override as the surface view, so both views append to the same mirrors list in
            // the order playWithView reaches them.
            AMRTCTextureRenderView textureView = new AMRTCTextureRenderView(context) {
                @Override
                public void setMirror(boolean mirror) {
                    mirrors.add(mirror);
                    super.setMirror(mirror);
                }
            };
            cameraStream.playWithView(surfaceView);
            cameraStream.playWithView(textureView);
            assertEquals(Arrays.asList(true, true), mirrors);
            // The stream keeps its sinks in attach order, so the list must match the playWithView
            // calls exactly.
            assertEquals(Arrays.asList(surfaceView, textureView), cameraStream.getVideoSink());
            // The camera's frames reach the texture view, which draws once its surface exists and
            // reports the frame size, then the first frame.
            List<String> rendered = new CopyOnWriteArrayList<>();
            textureView.init(new AMRTCEglBase(), new AMRTCRenderEvents() {
                public void onFirstFrameRendered() {
                    rendered.add("first");
                }

                public void onFrameResolutionChanged(int width, int height, int rotation) {
                    rendered.add(width + "x" + height + "@" + rotation);
                }
            });
            // A 320x240 surface against 1280x720 frames shows that the reported resolution is the
            // frame's own size, not the surface's.
            textureView.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
            await(() -> rendered.size() >= 2);
            // The pause after the await lets any late, repeated callbacks arrive, so the
            // exact-list check below would catch a duplicate first frame.
            Thread.sleep(200);
            assertEquals(Arrays.asList("1280x720@0", "first"), rendered);
            // Stopping playback has to release the texture view it was drawing into.
            cameraStream.stopPlay();
            assertTrue(textureView.isReleased());

            // No video option is set, so the stream carries one audio track and no video track.
            MediaStream audio = init(connection, new AMRTCMediaStreamOptions.Builder().audio(true).id("s2")).getMediaStream();
            assertEquals(1, audio.audioTracks.size());
            assertEquals(0, audio.videoTracks.size());

            // A one-element array lets the anonymous capturer record that the stream started it.
            boolean[] started = new boolean[1];
            VideoCapturer screenCapturer = new VideoCapturer() {
                public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
                }

                public void startCapture(int width, int height, int framerate) {
                    started[0] = true;
                }

                public void stopCapture() {
                }

                public void dispose() {
                }

                // Returning true marks this capturer as a screencast source.
                public boolean isScreencast() {
                    return true;
                }
            };
            // The screen stream gets its own connection, because the capturer is supplied through
            // that connection's config.
            AMRTCMediaConnection screenConnection = connect(server, "screen", config().videoCapturer(screenCapturer));
            AMRTCMediaStream screen = init(screenConnection, new AMRTCMediaStreamOptions.Builder().screen(true).video(true).id("s3"));
            // Screen video tracks are prefixed: id "s3" gives "screen_s3". started[0] proves that
            // stream set-up called startCapture on the supplied capturer.
            assertEquals("screen_s3", screen.getMediaStream().videoTracks.get(0).id());
            assertTrue(started[0]);
        }
    }
}
