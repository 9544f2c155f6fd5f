/*
 * Wraps a WebRTC MediaStream together with settings copied from AMRTCMediaStreamOptions, and
 * manages the render views that display its first video track. A stream is either handed to the
 * constructor or created by initStream through the connection's media factory. playWithView,
 * stopPlayWithView, stopPlay and stopAllPlayView add or remove entries in mRenderViews and attach
 * or detach them as sinks. For local streams, mirroring depends on whether the factory's current
 * video input is a back camera. Camera capturer events are forwarded to the stream event callback,
 * and close stops playback and, for local video, camera capture.
 */
package com.obravex.mediasdk.stream;

import android.content.Context;
import android.view.View;

import com.obravex.mediasdk.connection.AMRTCMediaConnection;
import com.obravex.mediasdk.device.AMRTCMediaDeviceManager;
import com.obravex.mediasdk.log.AMRTCLogger;
import com.obravex.mediasdk.render.AMRTCRenderView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

/**
 * Passed as the camera events handler when initStream creates a camera stream, so capturer events
 * for that stream arrive at the overrides at the bottom of this class.
 */
public class AMRTCMediaStream implements CameraVideoCapturer.CameraEventsHandler {
    private static final String TAG = "AMRTCMediaStream";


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
     * true：使用后置摄像头
     * false:使用前置摄像头
     */
    private boolean useBackCamera;


    /**
     * 是否展示该流的标识
     */
    private String mDisplay;

    /**
     * m_line的类型
     */
    private String mType;

    /**
     * 视频宽度
     */
    private int mWidth;

    /**
     * 视频的fps
     */
    private int mFps;

    /**
     * 是否使用美颜
     */
    private boolean useBeauty;


    /**
     * 视频高度
     */
    private int mHeight;

    /**
     * 是否是本地流，true:是，false:否
     */
    private boolean mLocal;

    /**
     * uuid
     */
    private String mStreamId;

    /**
     * Derived only from screen in the constructor: true for camera streams, false for screen
     * streams; getType checks it first.
     */
    private boolean main;

    /**
     * 流渲染播放器列表
     */
    private List<AMRTCRenderView> mRenderViews = new ArrayList<>();

    /**
     * 网络等级
     */
    private int mNetGrade = NetGrade.NET_GRADE_VIDEO;

    /**
     * 网络状态
     */
    private String mNetStatus = NetStatus.STATUS_NORMAL;


    /**
     * Either supplied to the constructor or created by initStream, and may remain null; every
     * playback method checks it before touching videoTracks.
     */
    private MediaStream mMediaStream;


    private AMRTCMediaStreamEventCallback mStreamEventCallback;

    /**
     * Set only when initStream actually creates a stream; used to look up the current camera index
     * for mirroring and cleared by close after capture is stopped.
     */
    private AMRTCMediaConnection mMediaConnection;



    /**
     * SOURCE retention means these annotations only document the allowed strings; updateNetStatus
     * stores whatever string it is given.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface NetStatus {
        String STATUS_NORMAL = "NORMAL";
        String STATUS_WEAK = "WEAK";
        String STATUS_DISCONNECT = "DISCONNECTED";
    }

    /**
     * Grades run from audio only (0) to HD video (5); updateNetGrade accepts any int without range
     * checks, and the field starts at 3.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface NetGrade {
        int NET_GRADE_AUDIO = 0;
        int NET_GRADE_VERY_WEAK_VIDEO = 1;
        int NET_GRADE_WEAK_VIDEO = 2;
        int NET_GRADE_VIDEO = 3;
        int NET_GRADE_GOOD_VIDEO = 4;
        int NET_GRADE_HD_VIDEO = 5;
    }

    /**
     * Passes a null MediaStream, so initStream has to run before this stream has anything to play.
     */
    public AMRTCMediaStream(AMRTCMediaStreamOptions options, AMRTCMediaStreamEventCallback callback) {
        this(options, null, callback);
    }


    public AMRTCMediaStream(AMRTCMediaStreamOptions streamOptions, MediaStream mediaStream, AMRTCMediaStreamEventCallback callback) {
        mMediaStream = mediaStream;
        mStreamEventCallback = callback;
        video = streamOptions.isVideo();
        audio = streamOptions.isAudio();
        screen = streamOptions.isScreen();
        useBackCamera = streamOptions.isUseBackCamera();
        mDisplay = streamOptions.getDisplay();
        mType = streamOptions.getMtype();
        mWidth = streamOptions.getvWidth();
        mFps = streamOptions.getvFps();
        useBeauty = streamOptions.isUseBeaty();
        mHeight = streamOptions.getvHeight();
        mLocal = streamOptions.isLocal();
        mStreamId = streamOptions.getId();
        // Example: options with screen true give main false, so getType returns "screen"; a camera
        // stream gets main true and "main".
        if (screen) {
            main = false;
        } else {
            main = true;
        }
    }

    /**
     * Creates a stream only when audio or video is requested and both the connection and its
     * factory exist; otherwise mMediaStream keeps its earlier value, which may be null.
     */
    public void initStream(AMRTCMediaConnection mediaConnection) {
        if ((audio || video) && mediaConnection != null
                && mediaConnection.getMediaFactory() != null) {
            mMediaConnection = mediaConnection;
            // Screen capture gets only the id, size and fps, so the audio, beauty and camera flags
            // do not affect it; camera streams also receive this object as their events handler.
            if (screen) {
                // create screen stream
                mMediaStream = mediaConnection.getMediaFactory()
                        .createVideoStreamForScreen(mStreamId, mWidth, mHeight, mFps);
            } else {
                // create local stream
                mMediaStream = mediaConnection.getMediaFactory().createVideoStreamWithId(mStreamId, audio, video,
                        useBeauty, useBackCamera, mWidth, mHeight, mFps, this);
            }
        }
        // Runs on every call, including when the guard above skipped stream creation.
        if (mStreamEventCallback != null) {
            mStreamEventCallback.onMediaStreamChange(this, AMRTCMediaStreamState.AMRTCMediaStreamStateCreateSuccess);
        }
    }

    public MediaStream getMediaStream() {
        return mMediaStream;
    }


    public boolean isHasScreen() {
        return screen;
    }

    public boolean isHasVideo() {
        return video;
    }


    public String getStreamId() {
        return mStreamId;
    }

    public boolean isLocal() {
        return mLocal;
    }

    public void updateNetGrade(int netGrade) {
        mNetGrade = netGrade;
    }


    public int getNetGrade() {
        return mNetGrade;
    }

    public @NetStatus
    String getNetStatus() {
        return mNetStatus;
    }

    public void updateNetStatus(@NetStatus String netStatus) {
        mNetStatus = netStatus;
    }


    /**
     * Detaches each render view from the first video track, releases views whose isAutoRelease is
     * true and empties the list; with no stream or no video tracks it only releases and clears.
     */
    public void stopPlay() {

        if (mRenderViews.size() > 0) {
            if (mMediaStream == null || mMediaStream.videoTracks.size() == 0) {
                for (AMRTCRenderView renderView : mRenderViews) {
                    AMRTCLogger.info(TAG, "release render view");
                    if (renderView.isAutoRelease()) {
                        renderView.release();
                    }
                }
                mRenderViews.clear();
            } else {

                VideoTrack videoTrack = mMediaStream.videoTracks.get(0);
                // A null first track returns here with every view still listed and attached.
                if (videoTrack == null) {
                    return;
                }

                for (AMRTCRenderView renderView : mRenderViews) {
                    videoTrack.removeSink(renderView);
                    AMRTCLogger.info(TAG, "release render view");
                    if (renderView.isAutoRelease()) {
                        renderView.release();
                    }
                }
                mRenderViews.clear();
            }
        }
    }

    /**
     * Adds a view at most once, then sets its mirroring: local streams are mirrored unless the
     * current input is a back camera, and remote streams are never mirrored; nothing happens
     * without a stream that has a video track.
     */
    public void playWithView(AMRTCRenderView renderView) {
        if (mMediaStream != null && mMediaStream.videoTracks.size() > 0) {

            VideoTrack videoTrack = mMediaStream.videoTracks.get(0);
            if (videoTrack == null) {
                AMRTCLogger.warn(TAG, "can't find view track");
                return;
            }
            AMRTCLogger.info(TAG, mMediaStream.getId() + " playWithView " + renderView.hashCode());
            // indexOf uses equals, so calling again with an already attached view neither adds a
            // second sink nor changes its mirroring.
            if (mRenderViews.indexOf(renderView) == -1) {
                mRenderViews.add(renderView);
                videoTrack.addSink(renderView);
                AMRTCLogger.debug(TAG, "add video sink " + renderView);
                // 本地镜像
                if (isLocal()) {
                    // check view
                    if (renderView instanceof View) {
                        // Index 0 is used when there is no connection or factory, for example on a
                        // stream that was never initialised.
                        int index = 0;
                        if (mMediaConnection != null && mMediaConnection.getMediaFactory() != null) {
                            index = mMediaConnection.getMediaFactory().getCurrentVideoInputIndex();
                        }
                        boolean isBack = AMRTCMediaDeviceManager.isBackCamera(((View) renderView).getContext(),
                                index);
                        if (isBack) {
                            // 后置镜像
                            renderView.setMirror(false);
                        } else {
                            renderView.setMirror(true);
                        }
                    } else {
                        renderView.setMirror(true);
                    }
                    AMRTCLogger.warn(TAG, "set local mirror");
                } else {

                    renderView.setMirror(false);
                }
            }
        }
    }

    // 按当前摄像头更新本地渲染的镜像
    public void checkLocalStreamRender(Context context) {
        // Applies the playWithView mirroring rule to every listed view: both branches amount to
        // setMirror(!isBack), and null entries are skipped; remote streams return without changes.
        if (!isLocal()) {
            return;
        }

        int index = 0;
        if (mMediaConnection != null && mMediaConnection.getMediaFactory() != null) {
            index = mMediaConnection.getMediaFactory().getCurrentVideoInputIndex();
        }
        boolean isBack = AMRTCMediaDeviceManager.isBackCamera(context,
                index);

        for (AMRTCRenderView renderView : mRenderViews) {
            if (renderView != null) {
                if (isBack) {
                    // 后置镜像
                    renderView.setMirror(false);
                } else {
                    renderView.setMirror(!isBack);
                }
            }
        }
    }

    /**
     * Acts only when there is no stream or no video track; if a video track exists, listed views
     * stay attached and in the list.
     */
    public void stopAllPlayView() {
        if (mRenderViews.size() > 0) {
            if (mMediaStream == null || mMediaStream.videoTracks.size() == 0) {
                for (AMRTCRenderView renderView : mRenderViews) {
                    AMRTCLogger.info(TAG, "release render view");
                    if (renderView.isAutoRelease()) {
                        renderView.release();
                    }
                }

                mRenderViews.clear();
            }
        }
    }

    /**
     * Exceptions from reading the track or removing the sink are swallowed so the view is still
     * dropped from the list; without a stream or a video track the list is left unchanged.
     */
    public void stopPlayWithView(AMRTCRenderView renderView) {
        if (renderView == null) {
            return;
        }
        if (mMediaStream != null && mMediaStream.videoTracks.size() > 0) {
            try {
                VideoTrack videoTrack = mMediaStream.videoTracks.get(0);
                videoTrack.removeSink(renderView);
                AMRTCLogger.info(TAG, mMediaStream.getId() + " stop play view " + renderView);
            } catch (Exception e) {

            }
            mRenderViews.remove(renderView);

        }
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect which views later
     * stop or mirror calls reach.
     */
    public List<AMRTCRenderView> getVideoSink() {
        return mRenderViews;
    }


    /**
     * Because main is set as the negation of screen in the constructor, this yields "main" for
     * camera streams and "screen" for screen streams.
     */
    public String getType() {
        if (main) {
            return "main";
        }

        if (screen) {
            return "screen";
        }
        return null;
    }

    public String getMType() {
        return mType;
    }


    public boolean isMain() {
        return main;
    }














    /**
     * Listed render views remain in mRenderViews and are not moved to the new stream's tracks.
     */
    public void setMediaStream(MediaStream mediaStream) {
        this.mMediaStream = mediaStream;
    }











    public void stopPreview() {

    }

    /**
     * stopPlay runs first so sinks are detached before capture stops; the connection is kept for
     * streams that are not local video.
     */
    public void close() {
        stopPlay();
        if (isLocal() && video) {
            // stop capture
            if (mMediaConnection != null && mMediaConnection.getMediaFactory() != null) {
                mMediaConnection.getMediaFactory().stopCameraCapture();
                mMediaConnection = null;
            }
        }
    }

    public boolean getBeautyFlag() {
        return false;
    }

    /**
     * Each capturer event maps to one CameraEvent value; the description or camera name argument
     * is not passed on.
     */
    @Override
    public void onCameraError(String errorDescription) {

        if (mStreamEventCallback != null) {
            mStreamEventCallback.onCameraEvent(AMRTCMediaStreamEventCallback.CameraEvent.CameraError);
        }
    }

    @Override
    public void onCameraDisconnected() {

        if (mStreamEventCallback != null) {
            mStreamEventCallback.onCameraEvent(AMRTCMediaStreamEventCallback.CameraEvent.CameraDisconnected);
        }
    }

    @Override
    public void onCameraFreezed(String errorDescription) {
        if (mStreamEventCallback != null) {
            mStreamEventCallback.onCameraEvent(AMRTCMediaStreamEventCallback.CameraEvent.CameraFreezed);
        }
    }

    @Override
    public void onCameraOpening(String cameraName) {
        if (mStreamEventCallback != null) {
            mStreamEventCallback.onCameraEvent(AMRTCMediaStreamEventCallback.CameraEvent.CameraOpening);
        }
    }

    @Override
    public void onFirstFrameAvailable() {
        if (mStreamEventCallback != null) {
            mStreamEventCallback.onCameraEvent(AMRTCMediaStreamEventCallback.CameraEvent.FirstFrameAvailable);
        }
    }

    @Override
    public void onCameraClosed() {
        if (mStreamEventCallback != null) {
            mStreamEventCallback.onCameraEvent(AMRTCMediaStreamEventCallback.CameraEvent.CameraClosed);
        }
    }
}
