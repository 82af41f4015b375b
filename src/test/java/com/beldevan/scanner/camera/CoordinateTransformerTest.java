/*
 * Checks CoordinateTransformer's fill-the-view mapping by feeding frame sizes, rotations and
 * mirroring into a 1080x2160 view and comparing translated points with hand-worked values.
 */
package com.beldevan.scanner.camera;

import android.graphics.PointF;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CoordinateTransformerTest {
    /**
     * Both coordinates are compared within 0.001, so float rounding in the scale and offset still
     * matches exact values such as 67.5.
     */
    private static void assertPoint(float x, float y, PointF point) {
        assertEquals(x, point.x, 0.001f);
        assertEquals(y, point.y, 0.001f);
    }

    @Test
    public void scalesToFillCropsEvenlySwapsTurnedSidesAndMirrors() {
        // The example from its comment: 480x640 upright in 1080x2160 gives scale 3.375, offsetX -270.
        assertPoint(-270, 0, new CoordinateTransformer(new FrameMetadata(480, 640, 0), 1080, 2160, false).translate(0, 0));
        // Turned 90 degrees, the 640x480 frame counts as 480x640 upright, so the scale is again
        // 3.375: 100*3.375-270 = 67.5 and 100*3.375 = 337.5.
        assertPoint(67.5f, 337.5f, new CoordinateTransformer(new FrameMetadata(640, 480, 90), 1080, 2160, false)
                .translate(100, 100));
        // A rotation of -270 lands on the same point as 90, and the PointF overload agrees with
        // the two-float one.
        assertPoint(67.5f, 337.5f, new CoordinateTransformer(new FrameMetadata(640, 480, -270), 1080, 2160, false)
                .translate(new PointF(100, 100)));
        // Mirrored, x is reflected across the view width (1080-67.5 = 1012.5) while y is
        // unchanged.
        assertPoint(1012.5f, 337.5f, new CoordinateTransformer(new FrameMetadata(640, 480, 270), 1080, 2160, true)
                .translate(100, 100));
        // Not turned, the height sets the scale (4.5) and the width is cropped.
        assertPoint(-450, 450, new CoordinateTransformer(new FrameMetadata(640, 480, 0), 1080, 2160, false).translate(100, 100));
    }
}
