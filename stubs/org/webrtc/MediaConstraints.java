// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /** Whether key is set to "true", mandatory or optional. */
    static boolean isTrue(MediaConstraints c, String key) {
        if (c != null) {
            for (List<KeyValuePair> list : List.of(c.mandatory, c.optional)) {
                for (KeyValuePair p : list) {
                    if (p.key.equals(key)) {
                        return "true".equals(p.value);
                    }
                }
            }
        }
        return false;
    }
}
