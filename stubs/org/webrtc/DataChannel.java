// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Opens once its peer connection has applied an answer whose SDP has an m=application line. What
 * one channel sends reaches every other open channel of the same label in this process (standing in
 * for the media server's relay), through onMessage on the receiver's peer connection thread.
 */
public class DataChannel {
    private static final List<DataChannel> OPEN_CHANNELS = new CopyOnWriteArrayList<>();
    final String label;
    private final PeerConnection owner;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSED }

    DataChannel(String label, PeerConnection owner) {
        this.label = label;
        this.owner = owner;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public State state() {
        return state;
    }

    /** Called on the owner's thread. */
    void changeState(State newState) {
        if (state == newState || state == State.CLOSED) {
            return;
        }
        state = newState;
        if (newState == State.OPEN) {
            OPEN_CHANNELS.add(this);
        } else {
            OPEN_CHANNELS.remove(this);
        }
        Observer o = observer;
        if (o != null) {
            o.onStateChange();
        }
    }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        for (DataChannel other : OPEN_CHANNELS) {
            if (other != this && other.label.equals(label)) {
                other.owner.post(() -> {
                    Observer o = other.observer;
                    if (o != null && other.state == State.OPEN) {
                        o.onMessage(new Buffer(ByteBuffer.wrap(bytes.clone()), buffer.binary));
                    }
                });
            }
        }
        return true;
    }

    public void dispose() {
        observer = null;
        state = State.CLOSED;
        OPEN_CHANNELS.remove(this);
    }
}
