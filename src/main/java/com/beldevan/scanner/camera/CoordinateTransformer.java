/*
 * Maps points in a camera frame to view pixels, scaling the frame to fill the view, centering the
 * overflow, and optionally mirroring horizontally. The points are not rotated; only the frame's
 * dimensions are swapped, so the points are expected in the rotated frame's space.
 */
package com.beldevan.scanner.camera;

import android.graphics.PointF;

/**
 * \u56fe\u50cf\u5750\u6807\u5230\u89c6\u56fe\u5750\u6807\u7684\u7ebf\u6027\u53d8\u6362\u5668\uff0c
 * \u5904\u7406\u7b49\u6bd4\u7f29\u653e\u3001\u5c45\u4e2d\u504f\u79fb\u4e0e\u6c34\u5e73\u955c\u50cf\u3002
 */
public class CoordinateTransformer {
    private final float scale;
    private final float offsetX;
    private final float offsetY;
    private final int viewWidth;
    private final boolean mirror;

    public CoordinateTransformer(FrameMetadata metadata, int viewWidth, int viewHeight, boolean mirrorHorizontally) {
        this.viewWidth = viewWidth;
        this.mirror = mirrorHorizontally;

        float frameWidth = metadata.getWidth();
        float frameHeight = metadata.getHeight();

        int rotation = Math.abs(metadata.getRotation()) % 360;
        if (rotation == 90 || rotation == 270) {
            float tmp = frameWidth;
            frameWidth = frameHeight;
            frameHeight = tmp;
        }

        float scaleX = viewWidth / frameWidth;
        float scaleY = viewHeight / frameHeight;
        // The larger scale fills the view and crops the overflow. Example: a 640x480 frame at
        // rotation 90 becomes 480x640; in a 1080x1920 view the scale is max(2.25, 3.0) = 3.0,
        // offsetX is -180 and offsetY is 0.
        scale = Math.max(scaleX, scaleY);

        offsetX = (viewWidth - scale * frameWidth) / 2f;
        offsetY = (viewHeight - scale * frameHeight) / 2f;
    }

    public PointF translate(PointF source) {
        if (source == null) {
            return null;
        }
        return translate(source.x, source.y);
    }

    /**
     * Continuing the example, (100, 200) maps to (120, 600), or to (960, 600) when mirrored.
     */
    public PointF translate(float x, float y) {
        float translatedX = x * scale + offsetX;
        float translatedY = y * scale + offsetY;

        if (mirror) {
            translatedX = viewWidth - translatedX;
        }

        return new PointF(translatedX, translatedY);
    }
}
