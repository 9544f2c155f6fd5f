// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc;

import android.graphics.SurfaceTexture;

/**
 * Renders frames into an EGL surface in WebRTC. The stand-in draws nothing: it keeps the settings and
 * counts the frames it would draw (none while paused or released).
 */
public class EglRenderer implements VideoSink {
    private final String name;
    private volatile boolean mirror;
    private volatile float layoutAspectRatio;
    private volatile float maxFps = Float.POSITIVE_INFINITY;
    private volatile boolean released = true;
    private long framesDrawn;
    private volatile SurfaceTexture eglSurface;

    public EglRenderer(String name) {
        this.name = name;
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
        released = false;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (!released && maxFps > 0) {
            framesDrawn++;
        }
    }

    /** Takes the surface frames are drawn into. */
    public void createEglSurface(SurfaceTexture surfaceTexture) {
        eglSurface = surfaceTexture;
    }

    /** Lets go of the surface, then runs the callback. */
    public void releaseEglSurface(Runnable completionCallback) {
        eglSurface = null;
        if (completionCallback != null) {
            completionCallback.run();
        }
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setLayoutAspectRatio(float layoutAspectRatio) {
        this.layoutAspectRatio = layoutAspectRatio;
    }

    public void setFpsReduction(float fps) {
        maxFps = fps;
    }

    public void disableFpsReduction() {
        setFpsReduction(Float.POSITIVE_INFINITY);
    }

    public void pauseVideo() {
        setFpsReduction(0);
    }

    public void release() {
        released = true;
    }
}
