/*
 * Holds one ICE server entry as a URL, username and credential, all fixed at construction.
 * convertToWebrtcServer builds a WebRTC PeerConnection.IceServer from them and puts empty strings
 * in place of a null username or credential, so an entry with no credentials, such as a plain STUN
 * server, still converts.
 */
package com.obravex.mediasdk.connection;

import org.webrtc.PeerConnection;

/**
 * One STUN/TURN server from the "iceServices" parameter.
 */
public class AMRTCIceServer {
    private final String url;
    private final String username;
    private final String credential;

    public AMRTCIceServer(String url, String username, String credential) {
        this.url = url;
        this.username = username;
        this.credential = credential;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getCredential() {
        return credential;
    }

    public PeerConnection.IceServer convertToWebrtcServer() {
        return PeerConnection.IceServer.builder(url).setUsername(username == null ? "" : username)
                .setPassword(credential == null ? "" : credential).createIceServer();
    }
}
