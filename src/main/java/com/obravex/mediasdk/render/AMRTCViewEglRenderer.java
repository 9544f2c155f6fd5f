/*
 * init must run before any event can fire, because mReleased starts true and only init clears it.
 * Frames reach the base renderer only between onSurfaceTextureAvailable and
 * onSurfaceTextureDestroyed, which the owning TextureView listener has to forward here. Each init
 * resets the first-frame and size state, so a renderer that is released and then initialised again
 * reports both events afresh. release sets mReleased again, which stops reporting at once while
 * the base renderer shuts down.
 */
package com.obravex.mediasdk.render;

import android.graphics.SurfaceTexture;

import com.obravex.mediasdk.log.AMRTCLogger;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;

/**
 * EglRenderer that draws into a TextureView's SurfaceTexture: frames are drawn only while the
 * texture is available, the first drawn frame is reported to the events, and so is each change of
 * the frame's size or rotation.
 */
public class AMRTCViewEglRenderer extends EglRenderer {
    private static final String TAG = "AMRTCViewEglRenderer";
    private final String mName;
    private RendererCommon.RendererEvents mRendererEvents;
    /**
     * Starts true so that onFrame reports nothing before init. It is volatile because release and
     * onFrame can run on different threads.
     */
    private volatile boolean mReleased = true;
    /**
     * Written by the surface callbacks and read by onFrame, so it is volatile to make the change
     * visible across threads.
     */
    private volatile boolean mSurfaceAvailable;
    private boolean mFirstFrameRendered;
    private int mFrameWidth;
    private int mFrameHeight;
    private int mFrameRotation;

    public AMRTCViewEglRenderer(String name) {
        super(name);
        mName = name;
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents, int[] configAttributes,
                     RendererCommon.GlDrawer drawer) {
        mRendererEvents = rendererEvents;
        mFirstFrameRendered = false;
        // Zeroing the fields makes the first frame differ from the stored values. For example, a
        // 640x480 frame at rotation 0 after init compares against 0x0 and fires
        // onFrameResolutionChanged.
        mFrameWidth = mFrameHeight = mFrameRotation = 0;
        super.init(sharedContext, configAttributes, drawer);
        // Cleared only after super.init returns, so onFrame cannot report events while the base
        // renderer is still being set up.
        mReleased = false;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // Frames that arrive before the EGL surface exists, or after it has been destroyed, are
        // dropped before they reach the base renderer.
        if (!mSurfaceAvailable) {
            return;
        }
        super.onFrame(frame);
        if (mReleased || mRendererEvents == null) {
            return;
        }
        // A change in any one of width, height or rotation fires the event. For example, 640x480
        // at 0 followed by 640x480 at 90 fires once, for the rotation.
        if (frame.getWidth() != mFrameWidth || frame.getHeight() != mFrameHeight || frame.getRotation() != mFrameRotation) {
            mFrameWidth = frame.getWidth();
            mFrameHeight = frame.getHeight();
            mFrameRotation = frame.getRotation();
            mRendererEvents.onFrameResolutionChanged(mFrameWidth, mFrameHeight, mFrameRotation);
        }
        if (!mFirstFrameRendered) {
            mFirstFrameRendered = true;
            mRendererEvents.onFirstFrameRendered();
        }
    }

    @Override
    public void release() {
        // Set before super.release so that an onFrame running at the same time stops reporting to
        // the events.
        mReleased = true;
        super.release();
    }

    public boolean isReleased() {
        return mReleased;
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        AMRTCLogger.debug(TAG, mName + " surface available " + width + "x" + height);
        // The EGL surface is created before the flag is set, so onFrame never passes a frame while
        // there is no surface to draw on.
        createEglSurface(surface);
        mSurfaceAvailable = true;
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        AMRTCLogger.debug(TAG, mName + " surface size " + width + "x" + height);
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The flag is cleared first, so new frames stop before the EGL surface is released.
        // Returning true tells TextureView that it may release the SurfaceTexture itself.
        mSurfaceAvailable = false;
        releaseEglSurface(null);
        return true;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
