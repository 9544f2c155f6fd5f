package com.obravex.mediasdk.render;

import android.graphics.SurfaceTexture;

import com.obravex.mediasdk.log.AMRTCLogger;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;

/**
 * EglRenderer that draws into a TextureView's SurfaceTexture: frames are drawn only while the
 * texture is available, and the first drawn frame is reported to the events.
 */
public class AMRTCViewEglRenderer extends EglRenderer {
    private static final String TAG = "AMRTCViewEglRenderer";
    private final String mName;
    private RendererCommon.RendererEvents mRendererEvents;
    private volatile boolean mReleased = true;
    private volatile boolean mSurfaceAvailable;
    private boolean mFirstFrameRendered;

    public AMRTCViewEglRenderer(String name) {
        super(name);
        mName = name;
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents, int[] configAttributes,
                     RendererCommon.GlDrawer drawer) {
        mRendererEvents = rendererEvents;
        mFirstFrameRendered = false;
        super.init(sharedContext, configAttributes, drawer);
        mReleased = false;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (!mSurfaceAvailable) {
            return;
        }
        super.onFrame(frame);
        if (!mReleased && !mFirstFrameRendered && mRendererEvents != null) {
            mFirstFrameRendered = true;
            mRendererEvents.onFirstFrameRendered();
        }
    }

    @Override
    public void release() {
        mReleased = true;
        super.release();
    }

    public boolean isReleased() {
        return mReleased;
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        AMRTCLogger.debug(TAG, mName + " surface available " + width + "x" + height);
        mSurfaceAvailable = true;
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        AMRTCLogger.debug(TAG, mName + " surface size " + width + "x" + height);
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mSurfaceAvailable = false;
        return true;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
