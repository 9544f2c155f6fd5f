/*
 * Holds the settings for creating an AMRTCMediaStream, and those settings are only assembled
 * through the nested Builder. build fills in defaults before copying the builder's values into a
 * new instance: a generated UUID when no id was given and 20 fps when vFps is 0. The resulting
 * object exposes getters only and is Serializable; AMRTCMediaStream copies every value into its
 * own fields.
 */
package com.obravex.mediasdk.stream;

import android.text.TextUtils;

import com.obravex.mediasdk.util.AMRTCUtils;

import java.io.Serializable;

/**
 * Every field is a primitive or a String, so instances serialize without extra handling.
 */
public class AMRTCMediaStreamOptions implements Serializable {

    /**
     * 是否有视频
     */
    private boolean video;
    /**
     * 是否有音频
     */
    private boolean audio;
    /**
     * true:屏幕流
     * false:摄像头流
     */
    private boolean screen;

    /**
     * 是否本地流
     */
    private boolean local;

    /**
     * true：使用后置摄像头
     * false:使用前置摄像头
     */
    private boolean useBackCamera;


    /**
     * 是否展示该流的标识
     */
    private String display;

    /**
     * m_line的类型
     */
    private String mtype;

    /**
     * 视频宽度
     */
    private int vWidth;

    /**
     * 视频的fps
     */
    private int vFps;

    /**
     * 是否使用美颜
     */
    private boolean useBeaty;


    /**
     * 视频高度
     */
    private int vHeight;


    /**
     * stream id
     */
    private String id;

    /**
     * Private so that instances come only from Builder.build, after its defaults have been
     * applied.
     */
    private AMRTCMediaStreamOptions(Builder builder) {
        video = builder.video;
        audio = builder.audio;
        screen = builder.screen;
        local = builder.local;
        display = builder.display;
        mtype = builder.mtype;
        useBackCamera = builder.useBackCamera;
        useBeaty = builder.useBeaty;
        vWidth = builder.vWidth;
        vHeight = builder.vHeight;
        vFps = builder.vFps;
        id = builder.id;
    }

    public boolean isVideo() {
        return video;
    }

    public boolean isAudio() {
        return audio;
    }

    public boolean isScreen() {
        return screen;
    }

    public String getDisplay() {
        return display;
    }

    public String getMtype() {
        return mtype;
    }

    public int getvWidth() {
        return vWidth;
    }

    public int getvHeight() {
        return vHeight;
    }

    public String getId() {
        return id;
    }

    public boolean isLocal() {
        return local;
    }

    public int getvFps() {
        return vFps;
    }

    public boolean isUseBackCamera() {
        return useBackCamera;
    }

    public boolean isUseBeaty() {
        return useBeaty;
    }

    /**
     * Before any setter runs, all flags except local are false, sizes and fps are 0 and strings
     * are null; each setter returns the builder for chaining.
     */
    public static final class Builder {
        private boolean video;
        private boolean audio;
        private boolean screen;
        /**
         * Streams count as local unless local(false) is called, which affects mirroring and close
         * in AMRTCMediaStream.
         */
        private boolean local = true;
        private String display;
        private String mtype;
        private boolean useBackCamera;
        private boolean useBeaty;
        private int vWidth;
        private int vHeight;
        private int vFps;
        private String id;

        public Builder video(boolean video) {
            this.video = video;
            return this;
        }

        public Builder audio(boolean audio) {
            this.audio = audio;
            return this;
        }

        public Builder screen(boolean screen) {
            this.screen = screen;
            return this;
        }

        public Builder local(boolean local) {
            this.local = local;
            return this;
        }

        public Builder display(String display) {
            this.display = display;
            return this;
        }

        public Builder mtype(String mtype) {
            this.mtype = mtype;
            return this;
        }

        public Builder useBackCamera(boolean useBackCamera) {
            this.useBackCamera = useBackCamera;
            return this;
        }

        public Builder useBeaty(boolean useBeaty) {
            this.useBeaty = useBeaty;
            return this;
        }

        public Builder vWidth(int vWidth) {
            this.vWidth = vWidth;
            return this;
        }

        public Builder vHeight(int vHeight) {
            this.vHeight = vHeight;
            return this;
        }

        public Builder vFps(int vFps) {
            this.vFps = vFps;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * Defaults are written into the builder's own fields, so a second build on the same
         * builder reuses the first generated id; for example, no id and vFps 0 yield a new UUID
         * and 20 fps, and another build returns that same UUID.
         */
        public AMRTCMediaStreamOptions build() {
            if (TextUtils.isEmpty(id)){
                id = AMRTCUtils.generateUUID();
            }
             // Only exactly 0 is replaced; negative or very large rates are passed through
             // unchanged.
             if (vFps == 0){
                vFps = 20;
            }
            return new AMRTCMediaStreamOptions(this);
        }
    }
}
