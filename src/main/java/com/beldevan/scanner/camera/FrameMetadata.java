package com.beldevan.scanner.camera;

/**
 * Size and rotation of the camera frame that a set of barcodes was found in.
 */
public class FrameMetadata {
    private final int width;
    private final int height;
    private final int rotation;

    public FrameMetadata(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }
}
