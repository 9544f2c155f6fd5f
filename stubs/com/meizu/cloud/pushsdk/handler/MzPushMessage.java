// Stand-in for the Meizu (Flyme) push SDK's MzPushMessage (not on Maven Central).
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {
    private final String content;

    public MzPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
