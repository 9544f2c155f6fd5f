/*
 * Runs scenarios that need a publisher, and often a subscriber, on one SignalingServer: remote
 * stream discovery and subscription, data-channel signaling, device and track control, statistics,
 * ICE restart and server-offer mode. publishCam sets up the usual state in a, b and cam. Every
 * connection made here is collected and disconnected in tearDown before the server closes.
 * Assertions read the per-member request log, the recorders ra and rb, and private SDK and engine
 * fields through field, which other test classes also import.
 */
package com.obravex.mediasdk.connection;

import static com.obravex.mediasdk.MediaTestKit.await;
import static com.obravex.mediasdk.MediaTestKit.config;
import static com.obravex.mediasdk.MediaTestKit.param;
import static com.obravex.mediasdk.connection.AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected;
import static com.obravex.mediasdk.connection.AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventDataChannelConnected;
import static com.obravex.mediasdk.connection.AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationSuccess;
import static com.obravex.mediasdk.connection.AMRTCMediaStreamEvent.*;
import static com.obravex.mediasdk.stream.AMRTCMediaStreamEventCallback.CameraEvent.CameraClosed;
import static com.obravex.mediasdk.stream.AMRTCMediaStreamEventCallback.CameraEvent.CameraOpening;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.MediaTestKit.Recorder;
import com.obravex.mediasdk.render.AMRTCSurfaceRenderView;
import com.obravex.mediasdk.rtc.AMRTCMediaFactory;
import com.obravex.mediasdk.stream.AMRTCMediaStream;
import com.obravex.mediasdk.stream.AMRTCMediaStreamOptions;
import com.obravex.mediasdk.stream.audio.AMRTCAudioManager.AudioDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaStreamTrack;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import signaling.SignalingServer;

/** Two parties on one stand-in signaling server, where a test needs them. */
@RunWith(RobolectricTestRunner.class)
public class AMRTCMediaConnectionTwoPartyTest {
    private final SignalingServer server = new SignalingServer();
    /**
     * Holds every connection a test creates, so tearDown can disconnect each one even if the test
     * fails midway.
     */
    private final List<AMRTCMediaConnection> connections = new ArrayList<>();
    private final Recorder ra = new Recorder();
    private final Recorder rb = new Recorder();
    private AMRTCMediaConnection a;
    private AMRTCMediaConnection b;
    private AMRTCMediaStream cam;

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        for (AMRTCMediaConnection connection : connections) {
            connection.disconnect();
        }
        server.close();
    }

    /** Reads a private field, declared by the owner's class or a superclass (state the SDK and the engine keep but do not expose). */
    static Object field(Object owner, String name) {
        // Starts at the runtime class and climbs one superclass after each failed lookup; the loop
        // has no exit test and ends only by returning or throwing. Example: a field declared in a
        // parent class is missed on the subclass and found on the next pass. When even Object
        // lacks the field, getSuperclass is null and the lookup fails with an AssertionError.
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw new AssertionError(e);
                }
            } catch (ReflectiveOperationException e) {
                // Any other reflective failure also fails the test, instead of surfacing as a
                // checked exception.
                throw new AssertionError(e);
            }
        }
    }

    private AMRTCMediaConnection connect(String member, Recorder rec, AMRTCMediaConnectionConfig.Builder config) {
        AMRTCMediaConnection connection = new AMRTCMediaConnection(rec, param(server.url(), member), config.build(), null);
        // The connection is registered before connect, so tearDown also covers one that never
        // finishes connecting.
        connections.add(connection);
        connection.connect();
        return connection;
    }

    /** "a" connected (and "b" when two, negotiated so that it can subscribe), then "a" publishes camera + mic stream "cam". */
    private void publishCam(boolean two, AMRTCMediaConnectionConfig.Builder config) {
        a = connect("a", ra, config);
        // b always uses the default config, whatever config a is given.
        b = two ? connect("b", rb, config()) : null;
        // The wait ends only when a is connected and, with two parties, b has finished
        // negotiating; with one party the b half is skipped.
        await(() -> ra.has(AMRTCMediaConnectionEventConnected) && (!two || rb.has(AMRTCMediaConnectionEventMediaNegotiationSuccess)));
        cam = new AMRTCMediaStream(new AMRTCMediaStreamOptions.Builder().audio(true).video(true).id("cam").build(), ra);
        cam.initStream(a);
        a.publishStream(cam);
        // Publishing counts as done once any SDP that a sent, invite or modify, binds track camv
        // to stream cam.
        await(() -> sdps("a").stream().anyMatch(s -> s.contains("msid:cam camv")));
    }

    private List<JSONObject> requests(String member, String type) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject msg : server.requests(member)) {
            if (type.equals(msg.getString("messageType"))) {
                // Collects message bodies rather than whole messages, in log order.
                found.add(msg.getJSONObject("body"));
            }
        }
        return found;
    }

    /** SDPs the member sent with invite or modify, in order. */
    private List<String> sdps(String member) {
        List<String> found = new ArrayList<>();
        for (JSONObject msg : server.requests(member)) {
            JSONObject jsep = msg.getJSONObject("body").getJSONObject("jsep");
            // Messages without a jsep are skipped. matches needs the whole type to be invite or
            // modify, so an answer is not collected.
            if (jsep != null && msg.getString("messageType").matches("invite|modify")) {
                found.add(jsep.getString("sdp"));
            }
        }
        return found;
    }

    private static JSONObject info(String type, String stream) {
        // Body of an info push: a type and the stream it concerns; callers add the keys specific
        // to each type.
        JSONObject body = new JSONObject();
        body.put("type", type);
        body.put("stream", stream);
        return body;
    }

    @Test
    public void remoteStreamAnnouncedSubscribedRenderedNoticedRemovedUnsubscribed() {
        publishCam(true, config());
        await(() -> rb.has(AMRTCMediaConnectionEventRemoteStreamAdded));
        // After the announcement, the remote stream object exists on b but has no media until b
        // subscribes to it.
        AMRTCMediaStream remote = b.findStreamById("cam");
        assertNull(remote.getMediaStream());

        b.subscribeStream(remote);
        await(() -> rb.has(AMRTCMediaConnectionEventRemoteStreamSubscribed));
        assertEquals("cam", remote.getMediaStream().getId());
        assertEquals("camv", remote.getMediaStream().videoTracks.get(0).id());
        AMRTCSurfaceRenderView view = new AMRTCSurfaceRenderView(RuntimeEnvironment.getApplication());
        remote.playWithView(view);
        assertTrue(remote.getVideoSink().contains(view));

        // Pushes five info messages to b in order: grade 5, weak network, video closed, video
        // reopened and a ringback. The wait covers the last two; the earlier ones are checked
        // afterwards.
        JSONObject grade = info("netGrade", "cam");
        grade.put("grade", 5);
        server.push("b", "info", grade);
        JSONObject weak = info("netWeak", "cam");
        weak.put("status", "weak");
        server.push("b", "info", weak);
        server.push("b", "info", info("closeVideo", "cam"));
        server.push("b", "info", info("openVideo", "cam"));
        JSONObject ring = info("ring", null);
        ring.put("ringback", true);
        server.push("b", "info", ring);
        await(() -> rb.has("ring:true") && rb.has(AMRTCMediaConnectionEventRemoteStreamReceive));
        assertTrue(rb.has(AMRTCMediaConnectionEventNetGrade) && rb.has(AMRTCMediaConnectionEventNetWeak));
        assertTrue(rb.has(AMRTCMediaConnectionEventRemoteStreamNotReceive));
        assertEquals(5, remote.getNetGrade());
        // The status pushed as "weak" must read back as "WEAK".
        assertEquals("WEAK", remote.getNetStatus());

        // a's unpublish reaches b as a removal. b's unsubscribe then sends an unsubscribe request
        // naming cam, drops the stream from b and releases the view.
        a.unPublishStream(cam);
        await(() -> rb.has(AMRTCMediaConnectionEventRemoteStreamRemoved));
        b.unsubscribeStream(remote);
        await(() -> rb.has(AMRTCMediaConnectionEventRemoteStreamUnSubscribed));
        assertEquals("cam", requests("b", "unsubscribe").get(0).getJSONArray("streams").getString(0));
        assertNull(b.findStreamById("cam"));
        assertTrue(view.isReleased());
    }

    @Test
    public void dataChannelCarriesTextSubVideoAndHdVideo() {
        publishCam(true, config());
        // Both data channels must be open, and a's camera sender must be assigned, before the
        // sub_video exchange reads its encodings.
        await(() -> ra.has(AMRTCMediaConnectionEventDataChannelConnected) && rb.has(AMRTCMediaConnectionEventDataChannelConnected));
        await(() -> field(a, "mCameraRtpSender") != null);
        b.sendData("hello");
        await(() -> ra.has("data:hello"));

        // A signal that asks for the main layer off and the small layer on. The reply is matched
        // among b's events by its string form.
        b.sendData("{\"type\":\"signal\",\"content\":{\"cmd\":\"sub_video\",\"main\":false,\"small\":true}}");
        await(() -> rb.events.stream().anyMatch(e -> e.toString().contains("sub_video") && e.toString().contains("\"response\":true")));
        List<RtpParameters.Encoding> encodings = ((RtpSender) field(a, "mCameraRtpSender")).getParameters().encodings;
        // After the request, the first encoding of a's camera sender is active and the second is
        // not.
        assertTrue(encodings.get(0).active);
        assertFalse(encodings.get(1).active);

        // enableHDVideo must deliver an hd_video signal carrying the feed id to the peer.
        a.enableHDVideo("feed1");
        await(() -> rb.events.stream().anyMatch(e -> e.toString().contains("\"cmd\":\"hd_video\"") && e.toString().contains("\"feed_id\":\"feed1\"")));
    }

    @Test
    public void deviceAndMediaControl() {
        // One party, no data channel, beautifier enabled; audio and video are cam's first tracks.
        publishCam(false, config().dataChannelFlag(false).enableBeautify(true));
        MediaStreamTrack audio = cam.getMediaStream().audioTracks.get(0);
        MediaStreamTrack video = cam.getMediaStream().videoTracks.get(0);

        a.muteSpeaker(true);
        // Muting is awaited, while setAudioEnable is checked at once and must also re-enable the
        // local audio track.
        await(() -> !a.getAudioEnableState());
        a.setAudioEnable(true);
        assertTrue(a.getAudioEnableState() && audio.enabled());

        // enableAudioOutput is observed through speakerMute on the factory's private audio device
        // module.
        Object adm = field(a.getMediaFactory(), "mAudioDeviceModule");
        a.enableAudioOutput(false);
        assertEquals(true, field(adm, "speakerMute"));
        a.enableAudioOutput(true);
        assertEquals(false, field(adm, "speakerMute"));

        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // For earpiece and for speakerphone, the SDK's own flag and the system AudioManager's
        // speakerphone state must agree.
        a.changeAudioOutputDevice(AudioDevice.EARPIECE);
        assertFalse(a.isSpeakerEnabled() || audioManager.isSpeakerphoneOn());
        a.changeAudioOutputDevice(AudioDevice.SPEAKER_PHONE);
        assertTrue(a.isSpeakerEnabled() && audioManager.isSpeakerphoneOn());

        List<String> switched = new CopyOnWriteArrayList<>();
        AMRTCMediaFactory.SwitchDeviceCallBack callBack = (ok, index, error) -> switched.add(ok + ":" + index);
        // Capture starts on input 1; switching to 0 must report "true:0" through the callback and
        // update the index.
        assertEquals(1, a.getCurrentVideoInputIndex());
        a.changeVideoInputDevice(0, callBack);
        await(() -> switched.contains("true:0"));
        assertEquals(0, a.getCurrentVideoInputIndex());

        ra.events.clear();
        // Stopping and starting capture take effect before the call returns: the camera state, the
        // track state and the camera event are checked without waiting.
        a.stopCameraCapture();
        assertFalse(a.isCameraOpen() || video.enabled());
        assertTrue(ra.has(CameraClosed));
        ra.events.clear();
        a.startCameraCapture();
        assertTrue(a.isCameraOpen() && video.enabled());
        assertTrue(ra.has(CameraOpening));

        ra.events.clear();
        // The sender is captured first. The restart counts as done when its track is no longer the
        // original video track, and it must report both a close and an opening event.
        RtpSender sender = (RtpSender) field(a, "mCameraRtpSender");
        a.restartCameraInput(new AMRTCMediaStreamOptions.Builder().video(true).id("cam").build());
        await(() -> sender.track() != video);
        assertTrue(ra.has(CameraClosed) && ra.has(CameraOpening));

        // Turning off cam's video and audio disables the local tracks at once, and the server must
        // receive modify requests with video or audio set to false.
        a.streamVideo("cam", false);
        a.streamAudio("cam", false);
        assertFalse(video.enabled() || audio.enabled());
        await(() -> requests("a", "modify").stream().anyMatch(m -> Boolean.FALSE.equals(m.getBoolean("video")) && "cam".equals(m.getString("stream"))));
        await(() -> requests("a", "modify").stream().anyMatch(m -> Boolean.FALSE.equals(m.getBoolean("audio"))));

        a.openBeautifier(false);
        await(() -> !a.isBeautifierOpened());
        a.openBeautifier(true);
        await(a::isBeautifierOpened);
    }

    @Test
    public void statsFromTheEngineCounters() throws InterruptedException {
        publishCam(true, config());
        await(() -> rb.has(AMRTCMediaConnectionEventRemoteStreamAdded));
        b.subscribeStream(b.findStreamById("cam"));
        await(() -> rb.has(AMRTCMediaConnectionEventRemoteStreamSubscribed));

        List<Object> instant = new CopyOnWriteArrayList<>();
        // On success the callback receives the report array, and the first report's id has the
        // form ssrc_<digits>_send.
        a.getInstantStatusForMedia((ok, reports) -> instant.add(ok ? reports : "failed"));
        await(() -> !instant.isEmpty());
        AMRTCStatsReport[] reports = (AMRTCStatsReport[]) instant.get(0);
        assertTrue(reports.length > 0 && reports[0].id.matches("ssrc_\\d+_send"));

        List<String> sent = new CopyOnWriteArrayList<>();
        List<String> received = new CopyOnWriteArrayList<>();
        a.startGetStats(sent::add);
        b.startGetStats(received::add);
        Thread.sleep(9500); // a group holds ten 1-s samples
        // After the sleep, await allows up to 10 more seconds. b's first report must carry
        // recvAudio and its second recvVideo, so at least two are needed.
        await(() -> !sent.isEmpty() && received.size() >= 2);
        JSONObject send = JSON.parseObject(sent.get(0));
        // a's first report must show track camv in sendVideo, nonzero bytes sent for video and
        // audio, and a nonzero transBr in sendVideoBwe.
        assertEquals("camv", send.getJSONObject("sendVideo").getString("trackId"));
        assertTrue(send.getJSONObject("sendVideo").getLongValue("bytesSent") > 0);
        assertTrue(send.getJSONObject("sendAudio").getLongValue("bytesSent") > 0);
        assertTrue(send.getJSONObject("sendVideoBwe").getLongValue("transBr") > 0);
        JSONObject recvAudio = JSON.parseObject(received.get(0)).getJSONObject("recvAudio");
        JSONObject recvVideo = JSON.parseObject(received.get(1)).getJSONObject("recvVideo");
        for (JSONObject recv : new JSONObject[]{recvAudio, recvVideo}) {
            // Each receive section is keyed per entry; the first entry's bytesRecv is an array
            // whose first value must be positive.
            JSONObject one = recv.getJSONObject(recv.keySet().iterator().next());
            assertTrue(one.getJSONArray("bytesRecv").getLongValue(0) > 0);
        }
    }

    @Test
    public void statsRulesFailureWholeSsrcAndShortNames() {
        List<Boolean> results = new CopyOnWriteArrayList<>();
        // A connection that never connects. Its stats request must have answered false by the time
        // the call returns, because results is read without waiting.
        AMRTCMediaConnection idle = new AMRTCMediaConnection(new Recorder(), param(server.url(), "idle"), config().build(), null);
        connections.add(idle);
        idle.getInstantStatusForMedia((ok, reports) -> results.add(ok));
        assertEquals(false, results.get(0));

        publishCam(false, config().dataChannelFlag(false));
        // The ssrc of track camv is taken from the first SDP that a sent.
        Matcher ssrc = Pattern.compile("a=ssrc:(\\d+) msid:cam camv").matcher(sdps("a").get(0));
        assertTrue(ssrc.find());
        assertTrue(a.isSSRCInSdp("ssrc_" + ssrc.group(1) + "_send", true));
        // Only a whole ssrc matches: an id built from the ssrc's first five digits plus "00000"
        // must not be reported as present.
        assertFalse(a.isSSRCInSdp("ssrc_" + ssrc.group(1).substring(0, 5) + "00000_send", true));

        @SuppressWarnings("unchecked")
        Map<String, String> aliases = (Map<String, String>) field(a, "mAliasMap");
        for (Map.Entry<String, String> alias : aliases.entrySet()) {
            assertFalse(alias.getValue() + " is not short", alias.getValue().startsWith("goog"));
        }
        assertEquals("decMs", aliases.get("googDecodeMs"));
    }

    @Test
    public void iceRestartSendsNewOfferAsModifyAndAppliesTheAnswer() {
        a = connect("a", ra, config());
        // With only a, the wait is for a's own negotiation with the server, whose invite is the
        // first SDP that a sent.
        await(() -> ra.has(AMRTCMediaConnectionEventMediaNegotiationSuccess));
        String invite = sdps("a").get(0);
        a.connectIceRestart();
        // The restart offer goes out as the second SDP, an invite or modify per sdps, with a
        // different ICE ufrag.
        await(() -> sdps("a").size() == 2);
        assertNotEquals(ufrag(invite), ufrag(sdps("a").get(1)));
        // Only a STABLE connection (restart answer applied) takes a publish on to the server.
        cam = new AMRTCMediaStream(new AMRTCMediaStreamOptions.Builder().audio(true).video(true).id("cam").build(), ra);
        cam.initStream(a);
        a.publishStream(cam);
        await(() -> sdps("a").stream().anyMatch(s -> s.contains("msid:cam camv")));
    }

    private static String ufrag(String sdp) {
        // Returns the first ice-ufrag value, and fails the test if the SDP has none.
        Matcher m = Pattern.compile("a=ice-ufrag:(\\S+)").matcher(sdp);
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void serverModeAnswersTheServersOffer() {
        // In server mode a connects without sending any create request, then waits for the
        // server's offer.
        a = connect("srv", ra, config().dataChannelFlag(false).mediaConnectionMode(AMRTCMediaConnectionMode.AMRTCMediaConnectionModeServer));
        await(() -> ra.has(AMRTCMediaConnectionEventConnected));
        assertTrue(requests("srv", "create").isEmpty());
        JSONObject jsep = new JSONObject();
        jsep.put("type", "offer");
        // A minimal offer: one opus audio section with payload 111, and ssrc 42 bound to stream
        // peer and track peera.
        jsep.put("sdp", "v=0\r\no=- 7 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=msid-semantic: WMS peer\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\na=sendrecv\r\n"
                + "a=rtpmap:111 opus/48000/2\r\na=ssrc:42 msid:peer peera\r\n");
        JSONObject body = new JSONObject();
        body.put("jsep", jsep);
        server.push("srv", "invite", body);
        // a must reply with an answer-type jsep that keeps the same audio m-line, then report
        // negotiation success and list stream peer from the offer.
        await(() -> !requests("srv", "answer").isEmpty());
        JSONObject answer = requests("srv", "answer").get(0).getJSONObject("jsep");
        assertEquals("answer", answer.getString("type"));
        assertTrue(answer.getString("sdp").contains("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"));
        await(() -> ra.has(AMRTCMediaConnectionEventMediaNegotiationSuccess));
        assertNotNull(a.findStreamById("peer"));
    }
}
