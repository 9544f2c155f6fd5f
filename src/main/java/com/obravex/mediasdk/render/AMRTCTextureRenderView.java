/*
 * Shows WebRTC video frames in a TextureView and hands all drawing to an AMRTCViewEglRenderer
 * created at construction. The view is its own SurfaceTextureListener and forwards each surface
 * event to that renderer, while init connects the renderer to a shared EGL context and to this
 * view. Frames arrive through onFrame. When a resolution change is reported, the rotated frame
 * size is stored on the main thread and a new layout is requested, so onMeasure can size the view
 * through WebRTC's VideoLayoutMeasure under the chosen scaling mode. Init, measurement, layout and
 * scaling must run on the main thread.
 */
package com.obravex.mediasdk.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.TextureView;

import com.obravex.mediasdk.log.AMRTCLogger;

import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;

/**
 * 基于 TextureView 的渲染视图，帧通过 AMRTCViewEglRenderer 绘制。
 */

public class AMRTCTextureRenderView extends TextureView implements AMRTCRenderView, TextureView.SurfaceTextureListener, RendererCommon.RendererEvents {
    private static final String TAG = "AMRTCMediaVideoRenderView";
    // 是否已处理SurfaceTextureAvailable
    private boolean isSurfaceAvailableCalled = false;
    private boolean autoRelease = true;
    private final RendererCommon.VideoLayoutMeasure videoLayoutMeasure;
    private AMRTCViewEglRenderer eglRenderer;
    private RendererCommon.RendererEvents rendererEvents;
    /**
     * Frame dimensions after rotation is applied; zero until the first resolution change, and
     * reset to zero by init.
     */
    private int rotatedFrameWidth;
    private int rotatedFrameHeight;
    private boolean enableFixedSize;
    /**
     * Surface size computed by updateSurfaceSize; both are zero when no fixed size applies.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Given to the renderer's constructor and included in resolution-change logs.
     */
    private final String resourceName;
    private VideoSize videoSize;

    /**
     * Each constructor builds the layout measurer and resolves the resource name before
     * initRender, because initRender passes that name to the renderer.
     */
    public AMRTCTextureRenderView(Context context) {
        super(context);
        this.videoLayoutMeasure = new RendererCommon.VideoLayoutMeasure();
        this.resourceName = getResourceName();
        initRender(context);
    }

    public AMRTCTextureRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.videoLayoutMeasure = new RendererCommon.VideoLayoutMeasure();
        this.resourceName = getResourceName();
        initRender(context);
    }

    public AMRTCTextureRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.videoLayoutMeasure = new RendererCommon.VideoLayoutMeasure();
        this.resourceName = getResourceName();
        initRender(context);
    }

    public AMRTCTextureRenderView(Context context, AttributeSet attrs, int defStyleAttr, String resourceName) {
        super(context, attrs, defStyleAttr);
        this.videoLayoutMeasure = new RendererCommon.VideoLayoutMeasure();
        // A null name falls back to the entry name of this view's id.
        this.resourceName = resourceName == null ? getResourceName() : resourceName;
        initRender(context);
    }

    public AMRTCTextureRenderView(Context context, String resourceName) {
        super(context);
        this.videoLayoutMeasure = new RendererCommon.VideoLayoutMeasure();
        this.resourceName = resourceName == null ? getResourceName() : resourceName;
        initRender(context);
    }

    /**
     * Registers this view as the TextureView's surface listener, so surface events reach the
     * renderer through the overrides below.
     */
    private void initRender(Context context) {
        eglRenderer = new AMRTCViewEglRenderer(resourceName);
        this.setSurfaceTextureListener(this);
    }

    /**
     * Uses a plain EGL config and WebRTC's GlRectDrawer for drawing.
     */
    public void init(AMRTCEglBase sharedContext, AMRTCRenderEvents rendererEvents) {
        this.init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, new GlRectDrawer());
    }

    /**
     * Must be called on the main thread. Clearing the rotated size means onMeasure works with a
     * zero frame size until the next resolution change. The renderer receives the context of the
     * WebRTC EglBase held by AMRTCEglBase, together with this view.
     */
    public void init(AMRTCEglBase sharedContext, AMRTCRenderEvents rendererEvents, int[] configAttributes, RendererCommon.GlDrawer drawer) {
        ThreadUtils.checkIsOnMainThread();
        this.rendererEvents = rendererEvents;
        this.rotatedFrameWidth = 0;
        this.rotatedFrameHeight = 0;
        this.eglRenderer.init(sharedContext.getWebrtcEglBase().getEglBaseContext(), this, configAttributes, drawer);
    }

    /**
     * 设置减帧率，fps需要被减到多少
     *
     * @param fps 目标帧率
     */
    @Override
    public void setFpsReduction(float fps) {
        eglRenderer.setFpsReduction(fps);
    }
    /**
     * 关闭减帧率
     */
    @Override
    public void disableFpsReduction() {
        eglRenderer.disableFpsReduction();
    }

    /**
     * 暂停视图渲染
     */
    @Override
    public void pauseVideo() {
        eglRenderer.pauseVideo();
    }

    /**
     * 返回视图是否已被回收
     * @return 是否已被回收
     */
    @Override
    public boolean isReleased() {
        // Release state comes from the renderer, not from a flag in this view.
        return eglRenderer.isReleased();
    }

    /**
     * 设置缩放模式
     *
     * @param scalingType 缩放模式
     */
    @Override
    public void setScalingType(AMRTCRenderEvents.AMRTCScalingType scalingType) {
        ThreadUtils.checkIsOnMainThread();
        this.videoLayoutMeasure.setScalingType(mapperScalingType(scalingType));
        // Re-measures so that onMeasure applies the new mode.
        requestLayout();
    }

    /**
     * 设置缩放模式
     *
     * @param scalingTypeMatchOrientation 视频帧方向和Surface方向一致时的模式
     * @param scalingTypeMismatchOrientation 视频帧方向和Surface方向不一致时的模式
     */
    @Override
    public void setScalingType(AMRTCRenderEvents.AMRTCScalingType scalingTypeMatchOrientation,
                               AMRTCRenderEvents.AMRTCScalingType scalingTypeMismatchOrientation) {
        ThreadUtils.checkIsOnMainThread();
        this.videoLayoutMeasure.setScalingType(mapperScalingType(scalingTypeMatchOrientation), mapperScalingType(scalingTypeMismatchOrientation));
        requestLayout();
    }

    /**
     * FIT and FILL map directly; any other value, null included, maps to BALANCED.
     */
    private RendererCommon.ScalingType mapperScalingType(AMRTCRenderEvents.AMRTCScalingType scalingType) {
        if(scalingType == AMRTCRenderEvents.AMRTCScalingType.SCALE_ASPECT_FIT) {
            return RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        }else if(scalingType == AMRTCRenderEvents.AMRTCScalingType.SCALE_ASPECT_FILL) {
            return RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        }else{
            return RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
        }
    }

    /*
     * SurfaceTextureAvailable 可能晚于 onFrame 调用，这里补充一次调用
     */

    @Override
    public void onFrame(VideoFrame frame) {
        // The surface texture can exist before the listener fires. In that case the renderer is
        // told once, on the main thread through post, using the view's size at the moment the post
        // runs.
        if(!isSurfaceAvailableCalled){
            final SurfaceTexture surfaceTexture = this.getSurfaceTexture();
            if(surfaceTexture != null && eglRenderer != null) {
                // Set before posting, so frames that arrive before the post runs do not queue a
                // second call.
                isSurfaceAvailableCalled = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        eglRenderer.onSurfaceTextureAvailable(surfaceTexture, getWidth(), getHeight());
                    }
                });
            }
        }
        // Each frame goes to the renderer whether or not the surface is ready yet.
        this.eglRenderer.onFrame(frame);
    }

    /**
     * 设置是否自动释放
     * @param autoRelease true 自动，false 不自动
     */
    @Override
    public void setAutoRelease(boolean autoRelease){
        this.autoRelease = autoRelease;
    }

    /**
     * @return true 自动，false 不自动
     */
    @Override
    public boolean isAutoRelease() {
        return autoRelease;
    }

    /** 设置是否镜像 */
    @Override
    public void setMirror(boolean mirror) {
        eglRenderer.setMirror(mirror);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ThreadUtils.checkIsOnMainThread();
        // Measured from the specs plus the rotated frame size, which onFrameResolutionChanged
        // updates before it requests layout.
        Point size = this.videoLayoutMeasure.measure(widthMeasureSpec, heightMeasureSpec, this.rotatedFrameWidth, this.rotatedFrameHeight);
        this.setMeasuredDimension(size.x, size.y);
        AMRTCLogger.debug(TAG, "onMeasure(). New size: " + size.x + "x" + size.y);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ThreadUtils.checkIsOnMainThread();
        // Gives the renderer the laid-out width-to-height ratio; for example, a 1280x720 layout
        // passes 1.78.
        this.eglRenderer.setLayoutAspectRatio((float) (right - left) / (bottom - top));
        // Recomputes the surface size because the view's dimensions may have changed.
        this.updateSurfaceSize();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        ThreadUtils.checkIsOnMainThread();
        // Clearing the stored size first makes updateSurfaceSize start from zero for the new
        // surface.
        surfaceHeight = surfaceWidth = 0;
        updateSurfaceSize();
        // Marks the surface as handled so onFrame does not post its own surface-available call.
        isSurfaceAvailableCalled = true;
        if (this.eglRenderer != null){
            eglRenderer.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    /**
     * Crops the rotated frame resolution to the view's aspect ratio and caps it at the view's
     * size; the result is only stored. A disabled fixed size or any zero dimension leaves both
     * stored values at zero.
     */
    private void updateSurfaceSize() {
        ThreadUtils.checkIsOnMainThread();
        if (this.enableFixedSize && this.rotatedFrameWidth != 0 && this.rotatedFrameHeight != 0 && this.getWidth() != 0 && this.getHeight() != 0) {
            float layoutAspectRatio = (float) this.getWidth() / this.getHeight();
            float frameAspectRatio = (float) this.rotatedFrameWidth / this.rotatedFrameHeight;
            int drawnFrameWidth;
            int drawnFrameHeight;
            // Example: a 1280x720 frame (ratio 1.78) in a 1000x1000 view (ratio 1.0) takes this
            // branch and gives 720x720, which the caps below leave unchanged.
            if (frameAspectRatio > layoutAspectRatio) {
                drawnFrameWidth = (int) (this.rotatedFrameHeight * layoutAspectRatio);
                drawnFrameHeight = this.rotatedFrameHeight;
            } else {
                // Example: a 720x1280 frame in a 1000x500 view (ratio 2.0) keeps width 720 and
                // gets height 360.
                drawnFrameWidth = this.rotatedFrameWidth;
                drawnFrameHeight = (int) (this.rotatedFrameWidth / layoutAspectRatio);
            }

            // Caps each side at the view's own width and height.
            drawnFrameWidth = Math.min(this.getWidth(), drawnFrameWidth);
            drawnFrameHeight = Math.min(this.getHeight(), drawnFrameHeight);
            AMRTCLogger.debug(TAG, "updateSurfaceSize. Layout size: " + this.getWidth() + "x" + this.getHeight() + ", frame size: " + this.rotatedFrameWidth + "x" + this.rotatedFrameHeight + ", requested surface size: " + drawnFrameWidth + "x" + drawnFrameHeight + ", old surface size: " + this.surfaceWidth + "x" + this.surfaceHeight);
            if (drawnFrameWidth != this.surfaceWidth || drawnFrameHeight != this.surfaceHeight) {
                this.surfaceWidth = drawnFrameWidth;
                this.surfaceHeight = drawnFrameHeight;
            }
        } else {
            this.surfaceHeight = this.surfaceWidth = 0;
        }

    }

    /**
     * Forwards the change to the events given to init first, then swaps width and height for any
     * rotation other than 0 or 180, so 1280x720 at rotation 90 becomes 720x1280.
     */
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        AMRTCLogger.debug(TAG, "onFrameResolutionChanged resourceName:" + resourceName + " "+videoWidth + "*" + videoHeight);
        if (this.rendererEvents != null) {
            this.rendererEvents.onFrameResolutionChanged(videoWidth, videoHeight, rotation);
        }

        int rotatedWidth = rotation != 0 && rotation != 180 ? videoHeight : videoWidth;
        final int rotatedHeight = rotation == 0 || rotation == 180 ? videoHeight : videoWidth;
        // The fields are written on the main thread, either directly or through post, because
        // measurement and layout read them there.
        postOrRun(new Runnable(){
            public void run() {
                rotatedFrameWidth = rotatedWidth;
                rotatedFrameHeight = rotatedHeight;
                updateSurfaceSize();
                requestLayout();
            }
        });
    }

    /**
     * Runs inline when already on the main looper's thread; otherwise the work is queued on this
     * view and runs after this call returns.
     */
    private void postOrRun(Runnable runnable) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            this.post(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if(this.eglRenderer != null){
            this.eglRenderer.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (eglRenderer != null){
            eglRenderer.onSurfaceTextureDestroyed(surface);
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself after this
        // callback.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if(this.eglRenderer != null){
            this.eglRenderer.onSurfaceTextureUpdated(surface);
        }

    }

    /**
     * Forwards to the events given to init; the callback is dropped when none are set.
     */
    public void onFirstFrameRendered() {
        if (this.rendererEvents != null) {
            this.rendererEvents.onFirstFrameRendered();
        }
    }

    /**
     * Looks up the entry name of this view's id. An id with no resource entry throws
     * NotFoundException, which yields an empty name.
     */
    private String getResourceName() {
        try {
            return this.getResources().getResourceEntryName(this.getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    public void release() {
        eglRenderer.release();
    }

    public void OnCursorInfo(int x, int y, int isHiden, int updated) {
    }
    public static class VideoSize {
        public float width;
        public float height;

        public VideoSize() {
        }
    }
}
