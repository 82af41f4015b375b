package com.beldevan.scanner;

import android.Manifest;
import android.app.Application;


import com.beldevan.scanner.stub.StandInCamera;
import com.beldevan.scanner.ui.ScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part under Robolectric. Options JSON in -Doptions, codes in -Dcodes:
 * "Format:value" with ',' between codes of one frame and ';' between frames. A scanner still open
 * after the frames is stopped through stopScan.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        StandInCamera.start(app, true);
        FrameworkHost host = new FrameworkHost();
        ScannerActivity scanner = host.start(System.getProperty("options", "{}"));
        if (scanner != null) {
            for (String frame : System.getProperty("codes", "QR Code:hello").split(";")) {
                if (!scanner.isFinishing()) {
                    StandInCamera.show(scanner, frame.split(","));
                    host.settle();
                }
            }
            if (!host.returnResult()) {
                host.stop().forEach(call -> System.out.println("stopScan callback: " + call));
                host.returnResult();
            }
        }
        host.scanCalls.forEach(call -> System.out.println("startScan callback: " + call));
        StandInCamera.stop();
    }
}
