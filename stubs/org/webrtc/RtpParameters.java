// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    /** One per layer: video senders have two (0 small, 1 main), audio senders one. */
    public final List<Encoding> encodings = new ArrayList<>();

    RtpParameters() {
    }

    public static class Encoding {
        public boolean active = true;

        Encoding() {
        }
    }
}
