package com.beldevan.scanner;

import android.app.Activity;
import android.os.Looper;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.alibaba.fastjson.JSON;
import com.beldevan.scanner.ui.ScannerActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the app framework's part for the tests and the example: a host Activity holding the
 * module, the JavaScript callbacks, and the scanner activity's result handed back to the module.
 */
final class FrameworkHost {
    final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    final Scanner scanner = new Scanner();
    /** What reached the startScan callback: "invoke {json}" or "keepAlive {json}". */
    final List<String> scanCalls = new ArrayList<>();
    private ActivityController<ScannerActivity> controller;
    private int requestCode;

    FrameworkHost() {
        scanner.mUniSDKInstance = new UniSDKInstance(host);
    }

    static UniJSCallback recorder(List<String> calls) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                calls.add("invoke " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                calls.add("keepAlive " + data);
            }
        };
    }

    /** Calls startScan and opens the scanner it asked for; null when it asked for none. */
    ScannerActivity start(String options) throws Exception {
        // Also drops the permission dialog that an earlier scanner started.
        shadowOf(host).clearNextStartedActivities();
        scanner.startScan(JSON.parseObject(options), recorder(scanCalls));
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        if (started == null) {
            return null;
        }
        requestCode = started.requestCode;
        controller = Robolectric.buildActivity(ScannerActivity.class, started.intent).setup();
        settle();
        return controller.get();
    }

    /** Runs the main looper until CameraX, where the scanner asked for it, has answered. */
    void settle() throws Exception {
        Future<ProcessCameraProvider> camera = ProcessCameraProvider.getInstance(host);
        await(camera::isDone);
    }

    /** Runs the main looper while CameraX's own threads work, until done or 15 s have passed. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> stop() {
        List<String> calls = new ArrayList<>();
        scanner.stopScan(recorder(calls));
        return calls;
    }

    /** When the scanner has finished, hands its result to the module as the framework does. */
    boolean returnResult() {
        ScannerActivity activity = controller.get();
        if (!activity.isFinishing()) {
            return false;
        }
        scanner.onActivityResult(requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        controller.pause().stop().destroy();
        return true;
    }
}
