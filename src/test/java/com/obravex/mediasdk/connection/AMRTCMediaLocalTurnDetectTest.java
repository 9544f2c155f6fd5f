/*
 * Checks that AMRTCMediaLocalTurnDetect, given one STUN server and three TURN servers, reports the
 * STUN host as public, each TURN host as a relay in list order, and the local address. Afterwards
 * it must release its peer connection and factory and shut down its executor.
 */
package com.obravex.mediasdk.connection;

import static com.obravex.mediasdk.MediaTestKit.await;
import static com.obravex.mediasdk.connection.AMRTCMediaConnectionTwoPartyTest.field;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class AMRTCMediaLocalTurnDetectTest {

    @Test
    public void detectReportsPublicRelayAndLocalAddressesThenReleases() {
        List<String> found = new CopyOnWriteArrayList<>();
        AMRTCMediaLocalTurnDetect detect = new AMRTCMediaLocalTurnDetect(RuntimeEnvironment.getApplication(), (publics, relays, localIp) -> {
            // The list is built locally and added with a single addAll, so the await sees either
            // nothing or every entry.
            List<String> ips = new ArrayList<>();
            publics.forEach(p -> ips.add("public " + p.ip));
            relays.forEach(r -> ips.add("relay " + r.iceServerIp));
            ips.add("local " + localIp);
            found.addAll(ips);
            return true;
        });
        // The TURN entries take three forms, with a port, without one and with a transport query,
        // yet each is expected to report only the bare host.
        detect.detectLocalTurnServerWithIceServices(Arrays.asList(new AMRTCIceServer("stun:127.0.0.2:3478", null, null),
                new AMRTCIceServer("turn:127.0.0.3:3478", "u", "p"), new AMRTCIceServer("turn:127.0.0.4", "u", "p"),
                new AMRTCIceServer("turn:127.0.0.5?transport=udp", "u", "p")));
        await(() -> !found.isEmpty());
        assertEquals(Arrays.asList("public 127.0.0.2", "relay 127.0.0.3", "relay 127.0.0.4", "relay 127.0.0.5", "local 127.0.0.1"), found);
        await(() -> field(detect, "mPeerConnection") == null && field(detect, "mMediaFactory") == null
                && ((ExecutorService) field(detect, "mExecutor")).isShutdown());
    }
}
