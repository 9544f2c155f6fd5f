/*
 * Exercises the static SDP rewriting helpers of ALSdpUtils against one fixed offer that has audio,
 * video and application sections. The checks cover reading the aafec value, inserting a saturn
 * tag, rewriting Opus parameters, and adding a simulcast SSRC group, each on the text before and
 * after. Inputs that lack the line a helper looks for are checked to come back unchanged.
 */
package com.obravex.mediasdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ALSdpUtilsTest {
    /**
     * The fixture has two aafec values, on payloads 111 and 112, and one FID group pairing SSRC
     * 100 with RTX 200, which gives the SIM insertion a known layout.
     */
    private static final String SDP = "v=0\r\n"
            + "a=msid-semantic: WMS s1\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
            + "a=rtpmap:111 opus/48000/2\r\n"
            + "a=rtcp-fb:111 nack\r\n"
            + "a=fmtp:111 minptime=10;aafec=2\r\n"
            + "a=fmtp:112 aafec=5\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 127 97\r\n"
            + "a=ssrc-group:FID 100 200\r\n"
            + "a=ssrc:100 msid:s1 s1v\r\n"
            + "a=ssrc:200 msid:s1 s1v\r\n"
            + "m=application 9 UDP/TLS/RTP/SAVPF 109\r\n";

    @Test
    public void rewritesDoWhatTheirNamesSay() {
        // The first aafec line wins, later lines don't overwrite it.
        assertEquals("2", ALSdpUtils.al_sdpByGetAAFecVersion(SDP));
        // With no aafec parameter anywhere, the result is the empty string rather than null.
        assertEquals("", ALSdpUtils.al_sdpByGetAAFecVersion("v=0\r\na=fmtp:111 minptime=10\r\n"));

        String tagged = ALSdpUtils.al_sdpByInsertingSaturnTagWithStreamId("s1", "main", SDP);
        // The tag line goes right after msid-semantic, in the form "a=saturn: <tag> <streamId>".
        assertTrue(tagged.contains("a=msid-semantic: WMS s1\r\na=saturn: main s1\r\nm=audio"));
        // The same call also rewrites the application section's transport from UDP/TLS/RTP/SAVPF
        // to RTP/SAVPF.
        assertTrue(tagged.endsWith("m=application 9 RTP/SAVPF 109\r\n"));

        OpusParam param = new OpusParam();
        param.maxAverageBitrate = 16000;
        param.useDtx = true;
        param.aaFec = 3;
        String opus = ALSdpUtils.al_sdpByModifyOpusParam(param, SDP);
        // The old fmtp:111 values and the rtcp-fb line no longer sit between rtpmap:111 and
        // fmtp:112. A new fmtp follows rtpmap directly: 16000 becomes maxaveragebitrate=16000,
        // useDtx true becomes usedtx=1 and aaFec 3 becomes aafec=3. The fmtp for 112 is left
        // alone.
        assertTrue(opus.contains("a=rtpmap:111 opus/48000/2\r\na=fmtp:111 maxaveragebitrate=16000;usedtx=1;aafec=3\r\na=fmtp:112"));
        param.nack = true;
        // With nack set, an rtcp-fb nack line for payload 111 is written right after the new fmtp
        // line.
        assertTrue(ALSdpUtils.al_sdpByModifyOpusParam(param, SDP).contains("aafec=3\r\na=rtcp-fb:111 nack\r\n"));
        String noOpus = "v=0\r\na=rtpmap:0 PCMU/8000\r\n";
        // Without an opus rtpmap there is nothing to rewrite, and the input comes back unchanged.
        assertEquals(noOpus, ALSdpUtils.al_sdpByModifyOpusParam(param, noOpus));

        String sim = ALSdpUtils.al_sdpByInsertingSSRCGroupSIM(SDP);
        String[] lines = sim.split("\r\n");
        int group = java.util.Arrays.asList(lines).indexOf("a=ssrc-group:FID 100 200");
        // The SIM group is inserted just before the existing FID line, and its first SSRC is the
        // FID group's primary, 100.
        String[] simGroup = lines[group - 1].split(" ");
        assertEquals("a=ssrc-group:SIM", simGroup[0]);
        assertEquals("100", simGroup[1]);
        String newSsrc = simGroup[2];
        // Expected layout from the FID line on: +1 and +2 are the original ssrc lines, +3 a new
        // FID pairing the new SSRC with a new RTX SSRC, +4 and +5 their ssrc lines copying the
        // msid "s1 s1v", and +6 the next m= line.
        assertTrue(lines[group + 3].matches("a=ssrc-group:FID " + newSsrc + " \\d+"));
        String newRtx = lines[group + 3].split(" ")[2];
        assertEquals("a=ssrc:" + newSsrc + " msid:s1 s1v", lines[group + 4]);
        assertEquals("a=ssrc:" + newRtx + " msid:s1 s1v", lines[group + 5]);
        assertEquals("m=application 9 UDP/TLS/RTP/SAVPF 109", lines[group + 6]);
        String noFid = "v=0\r\na=ssrc:1 msid:a b\r\n";
        // An SDP without an ssrc-group:FID line comes back unchanged.
        assertEquals(noFid, ALSdpUtils.al_sdpByInsertingSSRCGroupSIM(noFid));
    }
}
