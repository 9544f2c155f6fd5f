/*
 * Exercises a single AMRTCMediaConnection against a SignalingServer that is started before each
 * test and closed after it. Each test drives the connection through its public API and waits with
 * await for the callbacks that the shared Recorder captured. It then inspects the requests the
 * server logged for that member, and at times private fields, to check registration, SDP rewriting
 * on publish and unpublish, and the behaviour after disconnect.
 */
package com.obravex.mediasdk.connection;

import static com.obravex.mediasdk.MediaTestKit.await;
import static com.obravex.mediasdk.MediaTestKit.config;
import static com.obravex.mediasdk.MediaTestKit.param;
import static com.obravex.mediasdk.connection.AMRTCMediaConnectionTwoPartyTest.field;
import static com.obravex.mediasdk.connection.AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventAnswer;
import static com.obravex.mediasdk.connection.AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected;
import static com.obravex.mediasdk.connection.AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationSuccess;
import static com.obravex.mediasdk.connection.AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.MediaTestKit.Recorder;
import com.obravex.mediasdk.stream.AMRTCMediaStream;
import com.obravex.mediasdk.stream.AMRTCMediaStreamOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import signaling.SignalingServer;

@RunWith(RobolectricTestRunner.class)
public class AMRTCMediaConnectionTest {
    private final SignalingServer server = new SignalingServer();
    private final Recorder rec = new Recorder();

    @Before
    public void setUp() throws IOException {
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        server.close();
    }

    /**
     * The callback is rec and the fourth constructor argument is null. connect only starts the
     * connection, so callers await the Connected event before relying on it.
     */
    private AMRTCMediaConnection connect(String member, AMRTCMediaConnectionConfig.Builder config) {
        AMRTCMediaConnection connection = new AMRTCMediaConnection(rec, param(server.url(), member), config.build(), null);
        connection.connect();
        return connection;
    }

    /** The last request of that type the member sent, or null. */
    private JSONObject request(String member, String type) {
        // Scans the member's whole log and keeps overwriting found, so a type sent twice yields
        // the later message.
        JSONObject found = null;
        for (JSONObject msg : server.requests(member)) {
            found = type.equals(msg.getString("messageType")) ? msg : found;
        }
        return found;
    }

    private String sdp(String member, String type) {
        JSONObject msg = request(member, type);
        // Reads body.jsep.sdp; a missing request gives null, which lets await poll until one
        // arrives.
        return msg == null ? null : msg.getJSONObject("body").getJSONObject("jsep").getString("sdp");
    }

    @Test
    public void connectRegistersThenCreateReportsConnected() {
        // Runs the same flow for both transports. The member name embeds the flag so that each
        // pass has its own request log, and the events are cleared so that the first pass's
        // Connected event cannot satisfy the second wait.
        for (boolean outSide : new boolean[]{true, false}) {
            rec.events.clear();
            String member = "member-" + outSide;
            AMRTCMediaConnection connection = connect(member, config().isOutSide(outSide));
            await(() -> rec.has(AMRTCMediaConnectionEventConnected));
            assertTrue(rec.has(AMRTCMediaConnectionSignalingChannelStateOpen));
            JSONObject create = request(member, "create");
            assertEquals("room", create.getJSONObject("body").getString("target"));
            // Only the outside transport takes the sid the server gave at registration.
            assertEquals(outSide, connection.getSessionId() != null);
            if (outSide) {
                assertEquals(connection.getSessionId(), create.getJSONObject("body").getString("sid"));
            }
            connection.disconnect();
        }
    }

    @Test
    public void refusedRegistrationHangsUp() {
        // The server refuses registration with 403, which the SDK must report as a hang-up with
        // code 10001 and never as Connected.
        server.setRegisterCode(403);
        connect("refused", config().isOutSide(true));
        await(() -> rec.has("hangup:10001"));
        assertFalse(rec.has(AMRTCMediaConnectionEventConnected));
    }

    @Test
    public void publishSendsRewrittenInviteThenUnpublishModifies() {
        AMRTCMediaConnection connection = connect("pub", config().dataChannelFlag(false));
        await(() -> rec.has(AMRTCMediaConnectionEventConnected));
        AMRTCMediaStream stream = new AMRTCMediaStream(new AMRTCMediaStreamOptions.Builder().audio(true).video(true).id("cam").build(), rec);
        // initStream binds the stream to this connection before publishStream. The Answer event
        // must also have been reported by the time negotiation succeeds.
        stream.initStream(connection);
        connection.publishStream(stream);
        await(() -> rec.has(AMRTCMediaConnectionEventMediaNegotiationSuccess));
        assertTrue(rec.has(AMRTCMediaConnectionEventAnswer));
        String invite = sdp("pub", "invite");
        // The invite SDP must carry the rewritten lines: a saturn line naming cam right after
        // msid-semantic, opus payload 111 fmtp parameters followed by a nack line, a SIM
        // ssrc-group, and an ssrc bound to stream cam and track camv.
        assertTrue(invite.contains("a=msid-semantic: WMS cam\r\na=saturn: main cam\r\n"));
        assertTrue(invite.contains("a=fmtp:111 maxaveragebitrate=16000;maxplaybackrate=16000;minptime=10;useinbandfec=1;usedtx=1\r\na=rtcp-fb:111 nack\r\n"));
        assertTrue(invite.contains("a=ssrc-group:SIM "));
        assertTrue(invite.contains(" msid:cam camv"));

        connection.unPublishStream(stream);
        // Unpublishing sends a modify whose SDP no longer names the stream or its saturn line;
        // each sdp call rereads the latest modify.
        await(() -> sdp("pub", "modify") != null);
        assertFalse(sdp("pub", "modify").contains("msid:cam"));
        assertFalse(sdp("pub", "modify").contains("a=saturn"));
        connection.disconnect();
    }

    @Test
    public void publishBeforeSignalingConnectsKeepsItsPeerConnection() {
        AMRTCMediaConnection connection = new AMRTCMediaConnection(rec, param(server.url(), "early"), config().dataChannelFlag(false).build(), null);
        // The connection is built but not yet connected; publishing waits until the private
        // mIsFactoryInit flag turns true.
        await(() -> Boolean.TRUE.equals(field(connection, "mIsFactoryInit")));
        AMRTCMediaStream stream = new AMRTCMediaStream(new AMRTCMediaStreamOptions.Builder().audio(true).video(true).id("cam").build(), rec);
        stream.initStream(connection);
        connection.publishStream(stream);
        // The peer connection created by the early publish is captured so the test can require
        // connect to keep that same object.
        Object peerConnection = field(connection, "mPeerConnection");
        connection.connect();
        await(() -> rec.has(AMRTCMediaConnectionEventConnected));
        assertSame(peerConnection, field(connection, "mPeerConnection"));
        connection.disconnect();
    }

    @Test
    public void disconnectHangsUpClosesTransportAndGoesQuiet() throws InterruptedException {
        AMRTCMediaConnection connection = connect("bye", config());
        await(() -> rec.has(AMRTCMediaConnectionEventConnected));
        // Read before disconnect so that its executor can still be checked afterwards.
        Object transport = field(connection, "mAMRTCMediaTransport");
        connection.disconnect();
        await(() -> !server.isOpen("bye"));
        assertTrue(((ExecutorService) field(transport, "mExecutor")).isShutdown());
        // disconnect must have sent a hangup request whose body carries causeCode 16.
        JSONObject hangup = request("bye", "hangup");
        assertNotNull(hangup);
        assertEquals(16, hangup.getJSONObject("body").getIntValue("causeCode"));
        // Takes a snapshot of the event count, gives other threads 500 ms, runs pending
        // main-looper tasks, and requires the count to be unchanged: nothing may be reported after
        // disconnect.
        int reported = rec.events.size();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reported, rec.events.size());
    }

    @Test
    public void peerRequestWithoutBodyIsHandled() {
        connect("peer", config());
        await(() -> rec.has(AMRTCMediaConnectionEventConnected));
        // A hangup request with a null body must still reach the callback, reported with code 0.
        server.push("peer", "hangup", null);
        await(() -> rec.has("hangup:0"));
    }
}
