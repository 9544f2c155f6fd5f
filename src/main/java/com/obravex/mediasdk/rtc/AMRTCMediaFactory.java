/*
 * Builds and owns a WebRTC peer-connection factory along with its audio device module, camera or
 * screen capturer, video source, optional beautify stage and file log sink. It hands out local
 * media streams, tracks and peer connections built from these. init or initForDetect must run
 * first: each creates a fresh single-thread executor, builds the factory on it and then signals
 * the listener. Later work that touches native state (AEC dumps, config vars, beautifier toggling,
 * camera switching and release) is queued on that same executor, so it runs in call order after
 * initialization. Stream and track creation run on the caller's thread and read the fields that
 * the executor set.
 */
package com.obravex.mediasdk.rtc;

import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.obravex.mediasdk.connection.AMRTCMediaConnectionConfig;
import com.obravex.mediasdk.log.AMRTCLogger;
import com.obravex.mediasdk.log.AMRTCWebrtcLoggable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CallSessionFileRotatingLogSink;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.HardwareVideoDecoderFactory;
import org.webrtc.HardwareVideoEncoderFactory;
import org.webrtc.Logging;
import org.webrtc.MediaConfigureParamters;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCBeautify;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class AMRTCMediaFactory {

    private static final String VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL = "WebRTC-IntelVP8/Enabled/";

    private static final String TAG = "AMRTCMediaFactory";

    /**
     * Receives the outcome of a camera switch. cameraIndex is the new camera's position in the
     * enumerator's device list, or -1 when it can't be resolved; error is null on success.
     */
    public static interface SwitchDeviceCallBack {

        void onDeviceSwitchCompleted(boolean success, int cameraIndex, String error);
    }

    /**
     * Set at the start of init and cleared in release. Stream, track and capturer creation read
     * the context, EGL base and capture options from it.
     */
    private AMRTCMediaConnectionConfig mConnectionConfig;

    /**
     * Replaced on each init call and set to null by release. Because it has one thread, queued
     * tasks never overlap and run in submission order.
     */
    private ExecutorService mExecutor;

    /**
     * Written on the executor thread once initialization finishes, so it is null before the init
     * listener fires and again after release.
     */
    private PeerConnectionFactory mFactory;

    /**
     * The camera capturer. init takes it from the config, or createVideoTrackWithTrackId creates
     * it on demand; only release disposes and clears it.
     */
    private VideoCapturer mVideoCapturer;

    private AudioSource mAudioSource;

    private VideoSource mVideoSource;

    private CameraEnumerator mCameraEnumerator;

    private RTCBeautify mBeautifier;

    private SurfaceTextureHelper mSurfaceTextureHelper;

    private CallSessionFileRotatingLogSink mCallSessionFileRotatingLogSink;

    /**
     * Tracks the start and stop calls made here, not the device's own state; isCameraOpen also
     * requires a capturer.
     */
    private boolean mIsCameraOpen = false;

    /**
     * Last size and frame rate given to createVideoTrackWithTrackId. startCameraCapture reuses
     * them, so they are 0 until a track has been created.
     */
    private int mWidth;

    private int mHeight;

    private int mFps;

    /**
     * Null when audio is disabled outside congress mode (see createJavaAudioDevice). It is kept so
     * that enableAudioOutput and release can reach it.
     */
    private AudioDeviceModule mAudioDeviceModule;

    /**
     * Called once on the executor thread, right after the factory has been built; if building
     * throws, it is not called.
     */
    public interface OnFactoryInitListener {
        void onInitSuccess();
    }

    /**
     * Lighter initialization: fixed software codecs, hardware video acceleration off, no media
     * configs, no file log sink and no tracking event, and the capturer field is left untouched.
     * The previous executor is only shut down, not awaited, so a task still running on it can
     * overlap with the new executor's work.
     */
    public void initForDetect(AMRTCMediaConnectionConfig connectionCfg, OnFactoryInitListener listener) {
        mConnectionConfig = connectionCfg;
        if (mExecutor != null) {
            AMRTCLogger.warn(TAG, " executor  hasn't been released ");
            mExecutor.shutdown();
        }

        mExecutor = Executors.newSingleThreadExecutor();

        // Computed on the caller's thread; the queued task captures the resulting string.
        String fieldTrials = getFieldTrials(connectionCfg);

        mExecutor.execute(new Runnable() {
            public void run() {
                PeerConnectionFactory.InitializationOptions.Builder builder =
                        PeerConnectionFactory.InitializationOptions.builder(connectionCfg.getContext());
                builder.setFieldTrials(fieldTrials).setEnableVideoHwAcceleration(false).setEnableInternalTracer(true);
                PeerConnectionFactory.initialize(builder.createInitializationOptions());

                PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                options.networkIgnoreMask = 16;
                options.disableNetworkMonitor = true;

                VideoEncoderFactory encoderFactory = new SoftwareVideoEncoderFactory();
                VideoDecoderFactory decoderFactory = new SoftwareVideoDecoderFactory();

                // The module is stored here too, so that release can release it.
                mAudioDeviceModule = createJavaAudioDevice(connectionCfg);
                mFactory = PeerConnectionFactory.builder()
                        .setOptions(options)
                        .setAudioDeviceModule(mAudioDeviceModule)
                        .setVideoDecoderFactory(decoderFactory)
                        .setVideoEncoderFactory(encoderFactory)
                        .createPeerConnectionFactory();
                listener.onInitSuccess();
            }
        });
    }

    /**
     * Has no effect until the executor has built the module, and none when audio is disabled,
     * because the module is then null.
     */
    public void enableAudioOutput(boolean isEnableAudioOutput) {
        if (mAudioDeviceModule != null) {
            //设置扬声器静音
            mAudioDeviceModule.setSpeakerMute(!isEnableAudioOutput);
        }
    }

    /**
     * Full initialization. Unlike initForDetect, it takes the capturer from the config at once on
     * the caller's thread. On the executor it applies media configs, starts file and accumulated
     * logging, chooses codecs from the config and the global flags, and binds the EGL context for
     * hardware video.
     */
    public void init(AMRTCMediaConnectionConfig connectionCfg, OnFactoryInitListener listener) {
        mConnectionConfig = connectionCfg;
        if (mExecutor != null) {
            AMRTCLogger.warn(TAG, " executor  hasn't been released ");
            mExecutor.shutdown();
        }

        mVideoCapturer = connectionCfg.videoCapturer();

        mExecutor = Executors.newSingleThreadExecutor();

        final String fieldTrials = getFieldTrials(connectionCfg);

        mExecutor.execute(new Runnable() {
            public void run() {
                PeerConnectionFactory.InitializationOptions.Builder builder =
                        PeerConnectionFactory.InitializationOptions.builder(connectionCfg.getContext());

                builder.setFieldTrials(fieldTrials)
                        .setEnableVideoHwAcceleration(connectionCfg.isEnableVideoHwAcceleration())
                        .setEnableInternalTracer(true);

                String mediaCfg = connectionCfg.getMediaConfigs();
                // An empty or null config string leaves the builder's default in place; the raw
                // value, possibly null, is still logged in the tracking event below.
                if (!TextUtils.isEmpty(mediaCfg)) {
                    builder.setMediaConfigs(mediaCfg);
                }

                PeerConnectionFactory.initialize(builder.createInitializationOptions());


                Map<String, String> trackMap = new HashMap<>();
                trackMap.put("fieldTrials", fieldTrials);
                trackMap.put("webrtcVersion", PeerConnectionFactory.getSdkVersion());
                trackMap.put("mediaConfig", mediaCfg);
                AMRTCLogger.event("conference", "ConnectionConfig", trackMap);

                // The file log sink is created only when external storage is mounted, with a size
                // limit of 10 * 1024 * 1024 = 10485760 bytes. If creation fails, the factory is
                // still built, just without the sink.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    try {
                        File path = new File(Environment.getExternalStorageDirectory() + "/webrtc");
                        if (!path.exists()) {
                            path.mkdirs();
                        }
                        mCallSessionFileRotatingLogSink = new CallSessionFileRotatingLogSink(path.getPath(), 10 * 1024 * 1024, Logging.Severity.LS_INFO, connectionCfg.isLoggerEnable());
                    } catch (Exception e) {
                        AMRTCLogger.warn(TAG, " create local session file failed");
                    }
                }

                // Accumulated logging started here is stopped in release under the same flag
                // check.
                if (MediaConfigureParamters.webrtcSlsLogEnabled()) {
                    PeerConnectionFactory.startAccumulatedLoggable(AMRTCWebrtcLoggable.getInstance(), MediaConfigureParamters.webrtcSlsLogMaxBytes());
                }
                PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                options.networkIgnoreMask = 16;
                options.disableNetworkMonitor = true;

                // The same EGL context is given to the factory for both encoding and decoding
                // after it is built.
                EglBase.Context eglContext = connectionCfg.getEglBase().getWebrtcEglBase().getEglBaseContext();
                VideoDecoderFactory decoderFactory;

                // Decoder choice, first match wins: hardware forced by the config, then the global
                // H.264 hardware flag (default factory), else software only.
                if (connectionCfg.forceHardwareDecode()) {
                    decoderFactory = new HardwareVideoDecoderFactory();
                } else if (MediaConfigureParamters.hardwareDecoder264Enabled()) {
                    decoderFactory = new DefaultVideoDecoderFactory(null);
                } else {
                    decoderFactory = new SoftwareVideoDecoderFactory();
                }

                VideoEncoderFactory encoderFactory;

                // Encoder choice follows the same order as the decoder: forced hardware, then the
                // global H.264 hardware flag with the EGL context, else software.
                if (connectionCfg.forceHardwareEncode()) {
                    encoderFactory = new HardwareVideoEncoderFactory(false, true);
                } else if (MediaConfigureParamters.hardwareEncode264Enabled()) {
                    encoderFactory = new DefaultVideoEncoderFactory(connectionCfg.getEglBase().getWebrtcEglBase().getEglBaseContext(), false, false);
                } else {
                    encoderFactory = new SoftwareVideoEncoderFactory();
                }

                mAudioDeviceModule = createJavaAudioDevice(connectionCfg);
                mFactory = PeerConnectionFactory.builder()
                        .setOptions(options)
                        .setAudioDeviceModule(mAudioDeviceModule)
                        .setVideoDecoderFactory(decoderFactory)
                        .setVideoEncoderFactory(encoderFactory)
                        .createPeerConnectionFactory();
                mFactory.setVideoHwAccelerationOptions(eglContext, eglContext);
                AMRTCLogger.debug(TAG, "webrtc version:" + PeerConnectionFactory.getSdkVersion());

                listener.onInitSuccess();
            }
        });


    }

    /**
     * Builds the field-trial string by concatenating Name/Group/ entries. Example: non-congress
     * mode with BWE enabled yields HowlingSuppression/Enabled/ followed by the ABWENoTWCC,
     * SendSideBwe and SpsPpsIdrIsH264Keyframe entries. Congress mode swaps the first entry for the
     * congress trial, and disabled BWE adds the allocator-ignore trial just before the keyframe
     * entry.
     */
    private String getFieldTrials(AMRTCMediaConnectionConfig connectionCfg) {
        String fieldTrials = "";
        if (connectionCfg.isCongressMode()) {
            fieldTrials += "AliMeeting-Congress/Enabled/";
        } else {
            fieldTrials += "HowlingSuppression/Enabled/";
        }
        fieldTrials += "WebRTC-Audio-ABWENoTWCC/Enabled/";

        fieldTrials += "WebRTC-Audio-SendSideBwe/Enabled/";

        if (!connectionCfg.isEnableBWE()) {
            fieldTrials += "AliMeeting-BWE-AllocatorIgnoreBWE/Enabled/";
        }

        fieldTrials += "WebRTC-SpsPpsIdrIsH264Keyframe/Enabled/";

        return fieldTrials;
    }

    /**
     * Congress mode is checked first, so it builds a stereo input and output module with hardware
     * echo cancelling and noise suppression off, even when audio is disabled. Outside congress
     * mode, disabled audio returns null and the factory is built without a module; otherwise
     * hardware echo cancelling and noise suppression are turned on.
     */
    AudioDeviceModule createJavaAudioDevice(AMRTCMediaConnectionConfig config) {
        if (config.isCongressMode()) {
            return JavaAudioDeviceModule.builder(config.getContext())
                    .setUseHardwareAcousticEchoCanceler(false)
                    .setUseHardwareNoiseSuppressor(false)
                    .setAudioRecordErrorCallback(null)
                    .setAudioTrackErrorCallback(null)
                    .setUseStereoInput(true)
                    .setUseStereoOutput(true)
                    .createAudioDeviceModule();
        } else if (!config.isAudioEnable()) {
            AMRTCLogger.debug(TAG, " disable audio module");
            return null;
        } else {
            return JavaAudioDeviceModule.builder(config.getContext())
                    .setUseHardwareAcousticEchoCanceler(true)
                    .setUseHardwareNoiseSuppressor(true)
                    .setAudioRecordErrorCallback(null)
                    .setAudioTrackErrorCallback(null)
                    .createAudioDeviceModule();
        }
    }

    public void changeAudioInputDevice(String deviceId) {

    }

    public void changeAudioOutputDevice(String deviceId) {

    }

    public void stopPreview() {

    }


    public void stopScreenCapture() {

    }

    public void stopCameraCapture() {
        stopCameraCapture(false);
    }

    /**
     * Stops capture and marks the camera closed even when stopping is interrupted. With dispose
     * true, which only release passes, the capturer is also disposed and dropped, so a later track
     * call creates a new one.
     */
    private void stopCameraCapture(boolean dispose) {
        if (mVideoCapturer != null) {
            try {
                mVideoCapturer.stopCapture();
            } catch (InterruptedException iex) {
                AMRTCLogger.error(TAG, "stop capture failed", iex);
            }
            mIsCameraOpen = false;
            if (dispose) {
                mVideoCapturer.dispose();
                mVideoCapturer = null;
            }
        }
    }

    /**
     * Restarts with the size and rate last stored by createVideoTrackWithTrackId; nothing happens
     * when there is no capturer.
     */
    public void startCameraCapture() {
        if (mVideoCapturer != null) {
            mVideoCapturer.startCapture(mWidth, mHeight, mFps);
            mIsCameraOpen = true;
        }
    }

    public void webrtcFileStop() {

    }

    public MediaStream createScreenStreamWithId(String streamId) {
        mFactory.createLocalMediaStream(streamId);
        return null;
    }

    /**
     * Prefers the capturer in the config and falls back to the camera capturer field. A new video
     * source replaces mVideoSource, the capturer is initialized against that source and started in
     * the given format, and the track id is screen_ plus the stream id, e.g. screen_s1 for s1. The
     * texture helper is shared with the camera path and created only once.
     */
    public MediaStream createVideoStreamForScreen(String streamId, int width, int height, int fps) {
        VideoCapturer cap = mConnectionConfig.videoCapturer();
        if (cap == null) {
            cap = mVideoCapturer;
        }
        if (cap == null) {
            AMRTCLogger.error(TAG, "createVideoStreamForScreen but no screen video capture instance");
            return null;
        }
        AMRTCLogger.debug(TAG, "createVideoStreamForScreen " + cap);
        MediaStream stream = mFactory.createLocalMediaStream(streamId);
        if (mSurfaceTextureHelper == null) {
            mSurfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", mConnectionConfig.getEglBase().getWebrtcEglBase().getEglBaseContext());
        }
        Context context = mConnectionConfig.getContext();
        mVideoSource = mFactory.createVideoSource(cap.isScreencast());
        VideoCapturer.CapturerObserver observer = mVideoSource.getCapturerObserver();
        cap.initialize(mSurfaceTextureHelper, context, observer);
        cap.startCapture(width, height, fps);
        VideoTrack vt = mFactory.createVideoTrack(String.format("screen_%s", streamId), mVideoSource);
        vt.setEnabled(true);
        stream.addTrack(vt);
        return stream;
    }

    /**
     * Requires an initialized factory and returns null if the factory or the stream is missing.
     * The audio track reuses the stream id and the video track appends v, so stream s1 gets audio
     * track s1 and video track s1v. A track that fails is logged and left out, and the stream is
     * returned with whatever tracks were added.
     */
    public MediaStream createVideoStreamWithId(String streamId, boolean enableAudio, boolean enableVideo, boolean isScreenShare, boolean useBackCamera,
                                               int width, int height, int fps, CameraVideoCapturer.CameraEventsHandler handler) {
        if (mFactory == null) {
            AMRTCLogger.error(TAG, " create video stream but factory is null");
            return null;
        }
        MediaStream stream = mFactory.createLocalMediaStream(streamId);
        if (stream == null) {
            AMRTCLogger.error(TAG, " create local video stream null with id " + streamId);
            return null;
        }
        if (enableAudio) {
            // audio processing constraints
            MediaConstraints audioConstraints = new MediaConstraints();
            AMRTCLogger.debug(TAG, "create audio processing");

            // Each processing feature is requested as a mandatory constraint set to true.
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googNoiseSuppression2", "true"));
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));

            mAudioSource = mFactory.createAudioSource(audioConstraints);

            AudioTrack at = mFactory.createAudioTrack(streamId, mAudioSource);
            if (at != null) {
                at.setEnabled(true);
                stream.addTrack(at);
            } else {
                AMRTCLogger.error(TAG, " create audio track failed");
            }
        }
        if (enableVideo) {
            VideoTrack vt = createVideoTrackWithTrackId(String.format("%sv", streamId), useBackCamera, width, height, isScreenShare, fps, handler);
            if (vt != null) {
                stream.addTrack(vt);
            } else {
                AMRTCLogger.error(TAG, " create video track failed");
            }
        }
        return stream;
    }

    /**
     * The file is opened on the executor, and created or truncated. detachFd hands the raw
     * descriptor to the native dump, so the Java wrapper no longer closes it. The method returns
     * true as soon as the task is queued, before the file is opened.
     */
    public boolean startAecDump(final String filePath, final int limitFileSize) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(filePath),
                            ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE |
                                    ParcelFileDescriptor.MODE_TRUNCATE);
                    mFactory.startAecDump(fd.detachFd(), limitFileSize);
                } catch (IOException e) {
                    AMRTCLogger.error(TAG, "Can not open aecdump file", e);
                }
            }
        });

        return true;
    }

    /**
     * Queued behind any pending startAecDump, so the two run in call order.
     */
    public void stopAecDump() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mFactory.stopAecDump();
            }
        });
    }

    public void startPlayAudio(final String path) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    public void setBeautyConfig(boolean enable) {

    }

    /**
     * Teardown runs as a queued task, after any work already waiting on the executor. shutdown()
     * still lets that queued task run while rejecting new ones, and nulling the field makes a
     * second release return at the top.
     */
    public void release() {
        // Already released, or never initialized.
        if (mExecutor == null) {
            return;
        }
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Sources and capture go first, then the factory, and only then the audio module
                // the factory was built with.
                if (mAudioSource != null) {
                    mAudioSource.dispose();
                    mAudioSource = null;
                }

                stopCameraCapture(true);

                mCameraEnumerator = null;
                if (mVideoSource != null) {
                    mVideoSource.dispose();
                    mVideoSource = null;
                }
                mConnectionConfig = null;
                if (mFactory != null) {
                    mFactory.dispose();
                    mFactory = null;
                }
                // Released after the factory built with it has been disposed.
                if (mAudioDeviceModule != null) {
                    mAudioDeviceModule.release();
                    mAudioDeviceModule = null;
                }
                if (mCallSessionFileRotatingLogSink != null) {
                    mCallSessionFileRotatingLogSink.dispose();
                    mCallSessionFileRotatingLogSink = null;
                }
                if (mSurfaceTextureHelper != null) {
                    mSurfaceTextureHelper.dispose();
                }

                if (mBeautifier != null) {
                    mBeautifier.dispose();
                }

                mBeautifier = null;
                mSurfaceTextureHelper = null;
                // Counterparts of the internal tracer enabled in init and the accumulated logging
                // started there.
                PeerConnectionFactory.shutdownInternalTracer();
                if (MediaConfigureParamters.webrtcSlsLogEnabled()) {
                    PeerConnectionFactory.stopAccumulatedLoggable();
                }
            }
        });
        if (mExecutor != null && !mExecutor.isShutdown()) {
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    /**
     * Checked twice. Here it avoids queuing when no beautifier exists; inside the task it is
     * checked again because release or a new video source may have cleared or replaced the field
     * by then. The task reads the field once into a local, so the check and the call use the same
     * object.
     */
    public void openBeautifier(final boolean open) {
        if (mBeautifier == null) {
            AMRTCLogger.debug(TAG, "openBeautifier failed, beautifier is null");
            return;
        }
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                RTCBeautify beautifier = mBeautifier;

                if (beautifier == null) {
                    AMRTCLogger.debug(TAG, "openBeautifier failed, beautifier is null");
                    return;
                }
                AMRTCLogger.debug(TAG, "openBeautifier " + open);
                beautifier.setEnabled(open);
            }
        });
    }

    public boolean isBeautifierOpened() {
        return mBeautifier != null && mBeautifier.isEnabled();
    }

    public boolean isCameraOpen() {
        return mVideoCapturer != null && mIsCameraOpen;
    }

    /**
     * Position of the capturer's current camera name in the enumerator's device list. For example,
     * names 0 and 1 with camera 1 active give 1. Returns -1 when the capturer is not a camera, no
     * enumerator exists, or the name is not listed.
     */
    public int getCurrentVideoInputIndex() {
        VideoCapturer cap = mVideoCapturer;
        if (cap instanceof CameraVideoCapturer && mCameraEnumerator != null) {
            CameraVideoCapturer camCap = (CameraVideoCapturer) cap;
            String currentCameraName = camCap.getCameraName();
            String[] deviceList = mCameraEnumerator.getDeviceNames();
            return Arrays.asList(deviceList).indexOf(currentCameraName);
        }
        return -1;
    }

    /**
     * Index -1 means no target, so the capturer's own no-name switch is used.
     */
    public void changeVideoInputDevice(@Nullable SwitchDeviceCallBack callBack) {
        changeVideoInputDevice(-1, callBack);
    }


    /**
     * Runs on the executor. A non-negative index picks a name from the enumerator with wraparound:
     * with 3 cameras, index 4 selects cams[4 % 3] = cams[1]. Without an index, an enumerator or
     * any device names, the name stays null and the no-name switchCamera overload is used.
     * Failures found before switching are only logged as events, and the callback is not called
     * for them.
     */
    public void changeVideoInputDevice(@Nullable final int index, @Nullable final SwitchDeviceCallBack callBack) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mVideoCapturer == null) {
                    Map<String, String> trackMap = new HashMap<>();
                    trackMap.put("warnMsg", "switch camera failed video capture is null");
                    AMRTCLogger.event(TAG, "switchVideoDeviceWarn", trackMap);
                    AMRTCLogger.warn(TAG, "switch camera failed video capture is null");
                    return;
                }

                if (mVideoCapturer instanceof CameraVideoCapturer) {
                    CameraVideoCapturer camCap = (CameraVideoCapturer) mVideoCapturer;
                    String targetCameraName = null;
                    CameraEnumerator enumerator = mCameraEnumerator;
                    if (index >= 0 && enumerator != null) {
                        String[] cams = mCameraEnumerator.getDeviceNames();
                        if (cams == null || cams.length <= 0) {
                            targetCameraName = null;
                        } else {
                            targetCameraName = cams[index % cams.length];
                        }
                    }
                    // Recorded before the switch so the done event can report the cameras before
                    // and after.
                    String pre = camCap.getCameraName();

                    if (TextUtils.isEmpty(targetCameraName)) {
                        camCap.switchCamera(new CameraSwitchHandlerDelegate(pre, camCap, mCameraEnumerator, callBack));
                    } else {
                        camCap.switchCamera(targetCameraName, new CameraSwitchHandlerDelegate(pre, camCap, mCameraEnumerator, callBack));
                    }

                } else {
                    Map<String, String> trackMap = new HashMap<>();
                    trackMap.put("warnMsg", "switch camera failed, video capture not camera capturer");
                    AMRTCLogger.event(TAG, "switchVideoDeviceWarn", trackMap);
                }
            }
        });

    }

    public int getConfigIntVar(int key) {
        return 0;
    }

    /**
     * The factory is checked again inside the task because release may have cleared it before the
     * task runs; the setter itself is static on PeerConnectionFactory.
     */
    public void setConfigIntVar(final int key, final int value) {
        if (mFactory != null) {
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    if (mFactory != null) {
                        AMRTCLogger.debug(TAG, "setConfigIntVar key:" + key + " value:" + value);
                        PeerConnectionFactory.setConfigVar(key, value);
                    }
                }
            });
        }
    }

    /**
     * Needs the factory, so it is valid only after the init listener has fired and before release.
     */
    public PeerConnection createPeerConnectionWithConfiguration(PeerConnection.RTCConfiguration configuration, MediaConstraints memberConstraints, PeerConnection.Observer observer) {
        return mFactory.createPeerConnection(configuration, memberConstraints, observer);
    }

    /**
     * Creates the camera capturer on first use; otherwise it stops the existing capturer and
     * disposes the old source before building the new one. Size and rate are stored before
     * startCameraCapture, because that method reads them, and the source also adapts its output to
     * them. Returns null when no camera capturer could be created.
     */
    public VideoTrack createVideoTrackWithTrackId(String trackId, boolean useBackCamera, int width, int height,
                                                  boolean isScreenShare, int fps, CameraVideoCapturer.CameraEventsHandler handler) {
        if (mVideoCapturer == null) {
            mVideoCapturer = createVideoCapture(mConnectionConfig.getContext(), useBackCamera, handler);
        } else {
            try {
                mVideoCapturer.stopCapture();
            } catch (InterruptedException iex) {
                AMRTCLogger.error(TAG, "stop capture failed");
            }
            // The capturer feeds the new source from here on.
            if (mVideoSource != null) {
                mVideoSource.dispose();
            }
        }
        if (mVideoCapturer == null) {

            AMRTCLogger.error(TAG, "create video  capture failed");
            return null;
        }
        mVideoSource = createVideoSource(mVideoCapturer, mConnectionConfig.getContext());
        mVideoSource.adaptOutputFormat(width, height, fps);
        mWidth = width;
        mHeight = height;
        mFps = fps;
        startCameraCapture();
        VideoTrack vt = mFactory.createVideoTrack(trackId, mVideoSource);
        vt.setEnabled(true);
        return vt;
    }

    /**
     * Creates the shared texture helper on first use, then a new source, and initializes the
     * capturer so its frames reach that source's observer.
     */
    private VideoSource createVideoSource(VideoCapturer capturer, Context context) {
        if (mSurfaceTextureHelper == null) {
            mSurfaceTextureHelper =
                    SurfaceTextureHelper.create(
                            "CaptureThread", mConnectionConfig.getEglBase().getWebrtcEglBase().getEglBaseContext());
        }
        VideoSource videoSource = mFactory.createVideoSource(mVideoCapturer.isScreencast());

        // With beautify on, frames pass from the capturer to the beautifier and then to the
        // source's observer. mBeautifier is replaced, and the previous one disposed, on every call.
        if (mConnectionConfig.isBeautifyEnable()) {
            AMRTCLogger.debug(TAG, "crate video source with beautify");
            if (mBeautifier != null) {
                mBeautifier.dispose();
            }

            mBeautifier = new RTCBeautify(context, videoSource.getCapturerObserver());
            capturer.initialize(mSurfaceTextureHelper, context, mBeautifier);
        } else {
            AMRTCLogger.debug(TAG, "crate video source without beautify");
            VideoCapturer.CapturerObserver obs = videoSource.getCapturerObserver();
            capturer.initialize(mSurfaceTextureHelper, context, obs);
        }
        return videoSource;
    }

    /**
     * Camera2 is used only when the device supports it and the config asks for capture to texture;
     * otherwise Camera1 is used, with the texture flag passed on. The stored enumerator is kept
     * when it is already the right kind and replaced otherwise. getCurrentVideoInputIndex and
     * camera switching read it later.
     */
    private VideoCapturer createVideoCapture(Context context, boolean useBackCamera,
                                             CameraVideoCapturer.CameraEventsHandler handler) {
        VideoCapturer capture = null;
        if (Camera2Enumerator.isSupported(context) && mConnectionConfig.isCaptureToTexture()) {
            if (mCameraEnumerator == null || !(mCameraEnumerator instanceof Camera2Enumerator)) {
                mCameraEnumerator = new Camera2Enumerator(context);
            }
            capture = createCameraCapture(mCameraEnumerator, useBackCamera, handler);
        } else {
            if (mCameraEnumerator == null || !(mCameraEnumerator instanceof Camera1Enumerator)) {
                mCameraEnumerator = new Camera1Enumerator(mConnectionConfig.isCaptureToTexture());
            }
            capture = createCameraCapture(mCameraEnumerator, useBackCamera, handler);
        }
        return capture;
    }

    /**
     * Tries the preferred facing first (back when useBackCamera is set, else front), then every
     * remaining device, and returns the first capturer that is not null. An empty device list, or
     * a null result for every name, gives null. Example: with a front and a back device and
     * useBackCamera false, the front device is tried first and the back one only if that yields
     * null.
     */
    private VideoCapturer createCameraCapture(CameraEnumerator cam, boolean useBackCamera, CameraVideoCapturer.CameraEventsHandler handler) {
        String[] deviceNames = cam.getDeviceNames();
        AMRTCLogger.debug(TAG, "Looking for  cameras");
        if (useBackCamera) {
            for (String deviceName : deviceNames) {
                if (cam.isBackFacing(deviceName)) {
                    AMRTCLogger.debug(TAG, "Creating back facing camera capturer.");
                    CameraVideoCapturer videoCapturer = cam.createCapturer(deviceName, handler);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }

            AMRTCLogger.debug(TAG, "Looking for other cameras.");
            for (String deviceName : deviceNames) {
                if (!cam.isBackFacing(deviceName)) {
                    AMRTCLogger.debug(TAG, "Creating other camera capturer.");
                    CameraVideoCapturer videoCapturer = cam.createCapturer(deviceName, handler);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        } else {
            for (String deviceName : deviceNames) {
                if (cam.isFrontFacing(deviceName)) {
                    AMRTCLogger.debug(TAG, "Creating front facing camera capturer.");
                    CameraVideoCapturer videoCapturer = cam.createCapturer(deviceName, handler);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }

            AMRTCLogger.debug(TAG, "Looking for other cameras.");
            for (String deviceName : deviceNames) {
                if (!cam.isFrontFacing(deviceName)) {
                    AMRTCLogger.debug(TAG, "Creating other camera capturer.");
                    CameraVideoCapturer videoCapturer = cam.createCapturer(deviceName, handler);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Handler passed to switchCamera. On completion or error it logs an event and reports to the
     * caller's callback with the current camera's index. The capturer, enumerator and callback are
     * held weakly, so a switch in flight does not keep them alive; once they are collected, the
     * index falls back to -1 or the callback is skipped.
     */
    private static class CameraSwitchHandlerDelegate implements CameraVideoCapturer.CameraSwitchHandler {

        private String previousCameraName;

        /**
         * Stays null when no callback was given.
         */
        private WeakReference<SwitchDeviceCallBack> callBackDelegate = null;

        private WeakReference<CameraVideoCapturer> capturerInstance;

        private WeakReference<CameraEnumerator> cameraEnumerator;

        public CameraSwitchHandlerDelegate(String previousCameraName, CameraVideoCapturer capturerInstance, CameraEnumerator cameraEnumerator, SwitchDeviceCallBack callBack) {
            this.previousCameraName = previousCameraName;
            this.cameraEnumerator = new WeakReference<>(cameraEnumerator);
            this.capturerInstance = new WeakReference<>(capturerInstance);
            if (callBack != null) {
                this.callBackDelegate = new WeakReference<>(callBack);
            }
        }

        @Override
        public void onCameraSwitchDone(boolean isFrontCamera, String cameraName) {
            AMRTCLogger.info(TAG, "switch camera done " + isFrontCamera);
            CameraVideoCapturer instance = null;
            String currentCameraName = null;
            if (capturerInstance != null) {
                instance = capturerInstance.get();
            }
            if (instance != null) {
                currentCameraName = instance.getCameraName();
            }

            Map<String, String> trackMap = new HashMap<>();
            trackMap.put("before", previousCameraName);
            trackMap.put("after", currentCameraName);
            AMRTCLogger.event(TAG, "switchVideoDevice", trackMap);
            SwitchDeviceCallBack callBack = null;
            if (callBackDelegate != null) {
                callBack = callBackDelegate.get();
            }
            if (callBack != null) {
                callBack.onDeviceSwitchCompleted(true, mapCameraIndex(currentCameraName), null);
            }
        }

        @Override
        public void onCameraSwitchError(String errorDescription) {
            AMRTCLogger.error(TAG, "switch camera failed " + errorDescription);
            Map<String, String> trackMap = new HashMap<>();
            trackMap.put("warnMsg", errorDescription);
            AMRTCLogger.event(TAG, "switchVideoDeviceWarn", trackMap);
            SwitchDeviceCallBack callBack = null;
            if (callBackDelegate != null) {
                callBack = callBackDelegate.get();
            }
            String currentCameraName = null;
            CameraVideoCapturer instance = capturerInstance.get();
            if (instance != null) {
                currentCameraName = instance.getCameraName();
            }
            if (callBack != null) {
                callBack.onDeviceSwitchCompleted(false, mapCameraIndex(currentCameraName), errorDescription);
            }
        }

        /**
         * Linear search of the enumerator's current names; for example, names 0, 1 and 2 with
         * current name 2 give 2. Returns -1 for an empty name, a collected enumerator, a null list
         * or a name that is not found.
         */
        private int mapCameraIndex(String currentCameraName) {
            if (cameraEnumerator == null || TextUtils.isEmpty(currentCameraName)) {
                return -1;
            }
            CameraEnumerator enumerator = cameraEnumerator.get();
            if (enumerator == null) {
                return -1;
            }
            String[] cams = enumerator.getDeviceNames();
            if (cams == null) {
                return -1;
            }
            int index = 0;
            for (String cam : cams) {
                if (TextUtils.equals(cam, currentCameraName)) {
                    return index;
                }
                ++index;
            }
            return -1;
        }
    }
}
