// Stand-in for the WebRTC engine (org.webrtc, a native library): plain Java, no native code.
package org.webrtc;

import android.graphics.Point;
import android.view.View;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public interface GlDrawer {
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    public static class VideoLayoutMeasure {
        private ScalingType matchOrientation = ScalingType.SCALE_ASPECT_BALANCED;
        private ScalingType mismatchOrientation = ScalingType.SCALE_ASPECT_BALANCED;

        public void setScalingType(ScalingType scalingType) {
            setScalingType(scalingType, scalingType);
        }

        public void setScalingType(ScalingType matchOrientation, ScalingType mismatchOrientation) {
            this.matchOrientation = matchOrientation;
            this.mismatchOrientation = mismatchOrientation;
        }

        /**
         * The size the specs allow. Unless the type is FILL, a side the spec leaves free shrinks
         * to the frame's aspect ratio (BALANCED is treated as FIT).
         */
        public Point measure(int widthSpec, int heightSpec, int frameWidth, int frameHeight) {
            int w = View.getDefaultSize(Integer.MAX_VALUE, widthSpec);
            int h = View.getDefaultSize(Integer.MAX_VALUE, heightSpec);
            if (frameWidth > 0 && frameHeight > 0 && w > 0 && h > 0) {
                float aspect = frameWidth / (float) frameHeight;
                ScalingType type = (aspect > 1) == (w > h) ? matchOrientation : mismatchOrientation;
                if (type != ScalingType.SCALE_ASPECT_FILL) {
                    if (View.MeasureSpec.getMode(widthSpec) != View.MeasureSpec.EXACTLY) {
                        w = Math.min(w, Math.round(h * aspect));
                    }
                    if (View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.EXACTLY) {
                        h = Math.min(h, Math.round(w / aspect));
                    }
                }
            }
            return new Point(w, h);
        }
    }
}
