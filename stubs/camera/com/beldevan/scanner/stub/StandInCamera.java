// Stand-in for the camera device, used only by the tests and the example under Robolectric: there
// is no camera on this JVM, Robolectric's camera delivers no frames, and ML Kit's decoder is native
// Android code. It gives Robolectric's camera service a back camera (with a flash unit) and a front
// camera that CameraX binds to, and hands a listener the codes a frame would show as real ML Kit
// Barcode objects.
package com.beldevan.scanner.stub;

import android.app.Application;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;
import android.util.Size;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.beldevan.scanner.camera.BarcodeAnalyzer;
import com.beldevan.scanner.camera.FrameMetadata;
import com.beldevan.scanner.model.ScanConfig;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public final class StandInCamera {
    /** A 640x480 sensor frame turned 90 degrees: codes are placed in its upright 480x640 space. */
    public static final FrameMetadata FRAME = new FrameMetadata(640, 480, 90);
    private static final int CODE_SIZE = 100;

    private StandInCamera() {
    }

    /**
     * Does what a device does at app start: a fresh CameraX, ML Kit initialised and, when asked
     * for, the two cameras.
     */
    public static void start(Application app, boolean withCameras) throws Exception {
        stop();
        MlKitContext.initializeIfNeeded(app);
        if (withCameras) {
            addCamera(app, "0", CameraMetadata.LENS_FACING_BACK, true);
            addCamera(app, "1", CameraMetadata.LENS_FACING_FRONT, false);
        }
    }

    /** Shuts the process-wide CameraX down, so that the next start sees only its own cameras. */
    public static void stop() throws Exception {
        ProcessCameraProvider.shutdown().get(5, TimeUnit.SECONDS);
    }

    private static void addCamera(Application app, String id, int facing, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(320, 240))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240))
                .build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    /**
     * Shows one frame holding the given codes, each "Format:value" ("QR Code:hello"), side by side
     * across the middle of {@link #FRAME}.
     */
    public static void show(BarcodeAnalyzer.AnalyzerListener listener, String... codes) {
        List<Barcode> barcodes = new ArrayList<>();
        for (int i = 0; i < codes.length; i++) {
            int split = codes[i].indexOf(':');
            Point centre = centreOf(i, codes.length);
            barcodes.add(barcode(format(codes[i].substring(0, split)), codes[i].substring(split + 1), centre));
        }
        listener.onBarcodesDetected(barcodes, FRAME);
    }

    /** Where code {@code index} of {@code count} sits in the upright frame. */
    public static Point centreOf(int index, int count) {
        return new Point(FRAME.getHeight() * (index + 1) / (count + 1), FRAME.getWidth() / 2);
    }

    private static int format(String name) {
        for (int format = 1; format <= Barcode.FORMAT_AZTEC; format <<= 1) {
            if (name.trim().equalsIgnoreCase(ScanConfig.formatName(format))) {
                return format;
            }
        }
        return Barcode.FORMAT_UNKNOWN;
    }

    private static Barcode barcode(int format, String value, Point centre) {
        int half = CODE_SIZE / 2;
        // Every code gets the same fixed 100x100 square centred on its point, whereas ML Kit
        // reports the box it finds in the image.
        Rect box = new Rect(centre.x - half, centre.y - half, centre.x + half, centre.y + half);
        Point[] corners = {new Point(box.left, box.top), new Point(box.right, box.top),
                new Point(box.right, box.bottom), new Point(box.left, box.bottom)};
        BarcodeSource source = (BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(),
                new Class<?>[]{BarcodeSource.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getFormat":
                            return format;
                        case "getValueType":
                            // Every code reports TYPE_TEXT whatever its value, whereas ML Kit sets
                            // the value type from the content, so a URL or Wi-Fi code here never
                            // carries its typed details.
                            return Barcode.TYPE_TEXT;
                        case "getRawValue":
                        case "getDisplayValue":
                            return value;
                        case "getRawBytes":
                            return value.getBytes(StandardCharsets.UTF_8);
                        case "getBoundingBox":
                            return new Rect(box);
                        case "getCornerPoints":
                            return corners.clone();
                        default:
                            return null;
                    }
                });
        return new Barcode(source);
    }
}
