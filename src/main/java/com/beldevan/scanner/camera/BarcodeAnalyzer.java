/*
 * Runs each camera frame through an ML Kit barcode scanner set up from ScanConfig's formats and
 * reports any non-empty detection to the listener. At most one frame is in recognition at a time:
 * frames arriving while one is in flight, or while paused, are closed straight away. Detections
 * come with a FrameMetadata holding the frame's raw width, height and rotation. pause and resume
 * only toggle a flag, while stop also closes the ML Kit client.
 */
package com.beldevan.scanner.camera;

import android.media.Image;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.beldevan.scanner.model.ScanConfig;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * \u57fa\u4e8e ML Kit \u7684\u6761\u7801\u5206\u6790\u5668\uff0c
 * \u8d1f\u8d23\u5e27\u7ea7\u522b\u7684\u8bc6\u522b\uff0c\u5e76\u5c06\u7ed3\u679c\u56de\u8c03\u7ed9\u76d1\u542c\u5668\u3002
 */
public class BarcodeAnalyzer implements ImageAnalysis.Analyzer {

    public interface AnalyzerListener {
        void onBarcodesDetected(List<Barcode> barcodes, FrameMetadata frameMetadata);

        void onAnalyzerError(Exception error);
    }

    private final BarcodeScanner scanner;
    private final AnalyzerListener listener;
    /**
     * When false, incoming frames are discarded and late detections are suppressed.
     */
    private final AtomicBoolean active = new AtomicBoolean(true);
    /**
     * Set while a frame is being processed by ML Kit and cleared in the completion listener.
     */
    private final AtomicBoolean processing = new AtomicBoolean(false);

    public BarcodeAnalyzer(@NonNull ScanConfig config, @NonNull AnalyzerListener listener) {
        this.listener = listener;
        BarcodeScannerOptions.Builder builder = new BarcodeScannerOptions.Builder();
        List<Integer> formats = config.getBarcodeFormats();
        // No formats falls back to QR only. The builder takes a first format plus varargs, so [a,
        // b, c] becomes a with others [b, c].
        if (formats == null || formats.isEmpty()) {
            builder.setBarcodeFormats(Barcode.FORMAT_QR_CODE);
        } else if (formats.size() == 1) {
            builder.setBarcodeFormats(formats.get(0));
        } else {
            int[] others = new int[formats.size() - 1];
            for (int i = 1; i < formats.size(); i++) {
                others[i - 1] = formats.get(i);
            }
            builder.setBarcodeFormats(formats.get(0), others);
        }
        scanner = BarcodeScanning.getClient(builder.build());
    }

    @Override
    @OptIn(markerClass = ExperimentalGetImage.class)
    public void analyze(@NonNull ImageProxy imageProxy) {
        if (!active.get()) {
            imageProxy.close();
            return;
        }

        if (processing.get()) {
            imageProxy.close();
            return;
        }

        // A frame without an underlying Image cannot be recognized and is closed so CameraX can
        // deliver the next one.
        Image mediaImage = imageProxy.getImage();
        if (mediaImage == null) {
            imageProxy.close();
            return;
        }

        processing.set(true);
        int rotation = imageProxy.getImageInfo().getRotationDegrees();
        // The width and height are the unrotated frame size. The rotation travels alongside so
        // coordinate mapping can swap the axes later.
        FrameMetadata metadata = new FrameMetadata(imageProxy.getWidth(), imageProxy.getHeight(), rotation);
        InputImage inputImage = InputImage.fromMediaImage(mediaImage, rotation);

        scanner.process(inputImage)
                .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                    @Override
                    public void onSuccess(List<Barcode> barcodes) {
                        // The active flag is checked again here because pause or stop may happen
                        // while recognition is running.
                        if (active.get() && barcodes != null && !barcodes.isEmpty()) {
                            listener.onBarcodesDetected(barcodes, metadata);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        listener.onAnalyzerError(e);
                    }
                })
                .addOnCompleteListener(task -> {
                    processing.set(false);
                    imageProxy.close();
                });
    }

    /**
     * After stop, resume can turn the flag back on, but the scanner client is already closed.
     */
    public void stop() {
        active.set(false);
        scanner.close();
    }

    public void pause() {
        active.set(false);
    }

    public void resume() {
        active.set(true);
    }
}
