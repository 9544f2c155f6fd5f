/*
 * Holds the settings a media connection is set up with, filled in once through the nested Builder
 * and afterwards only readable. Builder starts each setting at a default, and each builder method
 * overwrites one setting and returns the same builder so calls can be chained. build() then copies
 * the builder's current values into a new config. The class exposes no setters, so a config keeps
 * its build-time values while the builder can be changed and built again. The three static video
 * methods read no instance setting; they return values from MediaConfigureParamters.
 */
package com.obravex.mediasdk.connection;

import android.content.Context;

import com.obravex.mediasdk.render.AMRTCEglBase;

import java.util.List;

import okhttp3.OkHttpClient;

import org.webrtc.MediaConfigureParamters;
import org.webrtc.VideoCapturer;

/**
 * config for media connection
 */
public class AMRTCMediaConnectionConfig {
    /**
     * Builder starts this at true, so simulcast is on unless useSimulcast(false) is called before
     * build().
     */
    private boolean useSimulcast;
    private boolean dataChannelFlag;//是否开启datachannel
    private AMRTCMediaConnectionMode mediaConnectionMode;//连接接收/发送模式
    private boolean enableVideoHwAcceleration;//enable video hardware acceleration
    private AMRTCEglBase eglBase;//egl
    private Context context;//android context
    private boolean captureToTexture;//是否采用捕捉到纹理模式
    private boolean useSpeakerLouder;//default use speaker mode
    private boolean enableAudioProximity;//使用听筒，根据距离切换；强制使用speaker，传递false
    private boolean isCongressMode;//使用大连接
    private OkHttpClient okHttpClient;
    private boolean enableSubscribeLimit;//使能订阅上限功能
    private List<String> subscribeIds;//订阅参数
    private String mediaConfigs;//媒体配置参数
    private boolean isOpenMic;
    private boolean isAudioEnable;
    private String clientType;
    private boolean enableBWE;
    private boolean enableLogger;
    private VideoCapturer videoCapturer;
    private boolean outSide;
    private boolean enableBeautify;
    private boolean forceHardwareDecode; //强制使用硬解
    private boolean forceHardwareEncode; //强制使用硬编
    //是否需要创建和cdn业务一样的datachannel，true会创建混画和公用详单的datachannel，false创建只有公用的datachannel
    private boolean isCmMeetingChannel;
    //是否将投影流sdp改为stream-type:content
    private boolean convertProjectorSdp;

    /**
     * Static and independent of any instance: the width comes from MediaConfigureParamters, not
     * from anything passed to the builder; the height and fps methods below work the same way.
     */
    public static int getConfigVideoWidth() {
        return MediaConfigureParamters.getConfigVideoWidth();
    }

    public static int getConfigVideoHeight() {
        return MediaConfigureParamters.getConfigVideoHeight();
    }

    public static int getConfigVideoFps() {
        return MediaConfigureParamters.getConfigVideoFps();
    }

    /**
     * Private, so build() is the only way to get an instance. It copies every builder field one by
     * one, so a setting added to Builder must also be copied here, or it stays at the Java default
     * (false or null). Reference fields such as context, the subscribe id list and the capturer
     * are assigned as is, so they point to the objects the caller gave the builder.
     */
    private AMRTCMediaConnectionConfig(Builder builder) {
        this.useSimulcast = builder.useSimulcast;
        this.dataChannelFlag = builder.dataChannelFlag;
        this.mediaConnectionMode = builder.mediaConnectionMode;
        this.enableVideoHwAcceleration = builder.enableVideoHwAcceleration;
        this.eglBase = builder.eglBase;
        this.context = builder.context;
        this.captureToTexture = builder.captureToTexture;
        this.useSpeakerLouder = builder.useSpeakerLouder;
        this.enableAudioProximity = builder.enableAudioProximity;
        this.isCongressMode = builder.isCongressMode;
        this.okHttpClient = builder.okHttpClient;
        this.subscribeIds = builder.subscribeIds;
        this.enableSubscribeLimit = builder.enableSubscribeLimit;
        this.isOpenMic = builder.isOpenMic;
        this.isAudioEnable = builder.isAudioEnable;
        this.clientType = builder.clientType;
        this.mediaConfigs = builder.mediaConfigs;
        this.enableBWE = builder.enableBWE;
        this.enableLogger = builder.enableLogger;
        this.videoCapturer = builder.videoCapturer;
        this.forceHardwareEncode = builder.forceHardwareEncode;
        this.forceHardwareDecode = builder.forceHardwareDecode;
        this.isCmMeetingChannel = builder.isCmMeetingChannel;
        this.convertProjectorSdp = builder.convertProjectorSdp;
        this.outSide = builder.outSide;
        this.enableBeautify = builder.enableBeautify;
    }

    public boolean isUseSimulcast() {
        return useSimulcast;
    }

    public boolean isDataChannelFlag() {
        return dataChannelFlag;
    }

    public AMRTCMediaConnectionMode getMediaConnectionMode() {
        return mediaConnectionMode;
    }

    public AMRTCEglBase getEglBase() {
        return eglBase;
    }

    public boolean isEnableVideoHwAcceleration() {
        return enableVideoHwAcceleration;
    }

    public Context getContext() {
        return context;
    }

    public boolean isCaptureToTexture() {
        return captureToTexture;
    }

    public boolean isUseSpeakerLouder() {
        return useSpeakerLouder;
    }

    public boolean isEnableAudioProximity() {
        return enableAudioProximity;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public boolean isCongressMode() {
        return isCongressMode;
    }

    public boolean isEnableSubscribeLimit() {
        return enableSubscribeLimit;
    }

    /**
     * Null unless subscribeIds was set on the builder; otherwise it is the list object the caller
     * passed in.
     */
    public List<String> getSubscribeIds() {
        return subscribeIds;
    }

    public boolean isOpenMic() {
        return isOpenMic;
    }

    public boolean isAudioEnable() {
        return isAudioEnable;
    }

    /**
     * Returns "Android_mediaSDK" unless the builder's clientType was changed, and null if it was
     * set to null.
     */
    public String getClientType() {
        return clientType;
    }

    public String getMediaConfigs() {
        return mediaConfigs;
    }

    public boolean isEnableBWE() {
        return enableBWE;
    }

    public boolean isLoggerEnable() {
        return enableLogger;
    }

    /**
     * Unlike the bean-style getters above, this getter and the hardware encode/decode and
     * projector SDP getters use the same names as the builder methods.
     */
    public VideoCapturer videoCapturer() {
        return videoCapturer;
    }

    public boolean forceHardwareDecode() {
        return forceHardwareDecode;
    }

    public boolean forceHardwareEncode() {
        return forceHardwareEncode;
    }

    public boolean isCmMeetingChannel() {
        return isCmMeetingChannel;
    }

    public boolean convertProjectorSdp(){
        return convertProjectorSdp;
    }

    public boolean isOutSide(){
        return outSide;
    }

    public boolean isBeautifyEnable() {
        return enableBeautify;
    }

    /**
     * Mutable and reusable: each method only changes this builder, and any setting left untouched
     * keeps the default assigned to its field below.
     */
    public static final class Builder {
        private boolean useSimulcast = true;
        private boolean dataChannelFlag = true;
        /**
         * Defaults to client mode; passing null stores null, as none of the builder methods checks
         * its argument.
         */
        private AMRTCMediaConnectionMode mediaConnectionMode = AMRTCMediaConnectionMode.AMRTCMediaConnectionModeClient;
        /**
         * Left uninitialised, so hardware video acceleration starts false, as does
         * enableSubscribeLimit, while eglBase, context, okHttpClient, subscribeIds and
         * mediaConfigs start null.
         */
        private boolean enableVideoHwAcceleration;
        private AMRTCEglBase eglBase;
        private Context context;
        private boolean captureToTexture = true;
        private boolean useSpeakerLouder = true;
        private boolean enableAudioProximity = true;
        private boolean isCongressMode = false;
        private OkHttpClient okHttpClient;
        private boolean enableSubscribeLimit;//使能订阅上限功能
        private List<String> subscribeIds;//订阅参数
        private String mediaConfigs;//媒体配置参数
        /**
         * Mic and audio both start enabled. From enableLogger down, every flag starts false and
         * videoCapturer starts null.
         */
        private boolean isOpenMic = true;
        private boolean isAudioEnable = true;
        private String clientType = "Android_mediaSDK";
        private boolean enableBWE = true;
        private boolean enableLogger = false;
        private VideoCapturer videoCapturer;
        private boolean forceHardwareDecode = false;
        private boolean forceHardwareEncode = false;
        private boolean isCmMeetingChannel = false;
        private boolean outSide = false;
        private boolean enableBeautify = false;
        private boolean convertProjectorSdp = false;

        public Builder() {
        }

        public Builder useSimulcast(boolean val) {
            useSimulcast = val;
            return this;
        }

        public Builder dataChannelFlag(boolean val) {
            dataChannelFlag = val;
            return this;
        }

        public Builder mediaConnectionMode(AMRTCMediaConnectionMode val) {
            mediaConnectionMode = val;
            return this;
        }

        public Builder enableVideoHwAcceleration(boolean val) {
            enableVideoHwAcceleration = val;
            return this;
        }

        public Builder eglBase(AMRTCEglBase val) {
            eglBase = val;
            return this;
        }

        public Builder context(Context val) {
            context = val;
            return this;
        }

        public Builder captureToTexture(boolean val) {
            captureToTexture = val;
            return this;
        }

        public Builder useSpeakerLouder(boolean val) {
            useSpeakerLouder = val;
            return this;
        }

        public Builder enableAudioProximity(boolean val) {
            enableAudioProximity = val;
            return this;
        }

        public Builder isCongressMode(boolean val) {
            isCongressMode = val;
            return this;
        }

        public Builder okHttpClient(OkHttpClient val) {
            okHttpClient = val;
            return this;
        }

        public Builder subscribeIds(List<String> val) {
            subscribeIds = val;
            return this;
        }

        public Builder mediaConfigs(String val) {
            mediaConfigs = val;
            return this;
        }

        public Builder enableSubscribeLimit(boolean val) {
            enableSubscribeLimit = val;
            return this;
        }

        public Builder isOpenMic(boolean val) {
            isOpenMic = val;
            return this;
        }

        public Builder isAudioEnable(boolean val) {
            isAudioEnable = val;
            return this;
        }

        public Builder clientType(String val) {
            clientType = val;
            return this;
        }

        public Builder enableLogger(boolean val) {
            enableLogger = val;
            return this;
        }

        public Builder enableBWE(boolean val) {
            enableBWE = val;
            return this;
        }

        public Builder convertProjectorSdp(boolean val) {
            convertProjectorSdp = val;
            return this;
        }

        public Builder videoCapturer(VideoCapturer val) {
            videoCapturer = val;
            return this;
        }

        public Builder isCmMeetingChannel(boolean val) {
            isCmMeetingChannel = val;
            return this;
        }

        public Builder forceHardwareDecode(boolean val) {
            forceHardwareDecode = val;
            return this;
        }

        public Builder forceHardwareEncode(boolean val) {
            forceHardwareEncode = val;
            return this;
        }

        /**
         * The builder method is named isOutSide but stores into outSide, which the config returns
         * through isOutSide().
         */
        public Builder isOutSide(boolean val) {
            outSide = val;
            return this;
        }

        public Builder enableBeautify(boolean val) {
            enableBeautify = val;
            return this;
        }

        /**
         * Snapshots the builder's values at this moment: later builder calls do not change the
         * returned config, but a later build() picks them up.
         */
        public AMRTCMediaConnectionConfig build() {
            return new AMRTCMediaConnectionConfig(this);
        }
    }
}
