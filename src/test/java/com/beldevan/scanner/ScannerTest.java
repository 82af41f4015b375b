package com.beldevan.scanner;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.TorchState;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.beldevan.scanner.camera.CoordinateTransformer;
import com.beldevan.scanner.stub.StandInCamera;
import com.beldevan.scanner.ui.ScannerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The module's jobs as the framework drives them: Scanner, ScannerActivity and the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private static final String SUCCESS = "{\"multiple\":false,\"format\":\"%s\",\"message\":\"SCAN_SUCCESS\","
            + "\"version\":\"1.1.13\",\"content\":\"%s\",\"status\":\"success\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private FrameworkHost host;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        StandInCamera.start(app, true);
        host = new FrameworkHost();
    }

    @After
    public void tearDown() throws Exception {
        StandInCamera.stop();
    }

    private static String state(String status, String message) {
        return "invoke {\"message\":\"" + message + "\",\"version\":\"1.1.13\",\"status\":\"" + status + "\"}";
    }

    private void assertResult(String... calls) {
        assertTrue(host.returnResult());
        assertEquals(List.of(calls), host.scanCalls);
    }

    private CameraInfo backCamera() throws Exception {
        return ProcessCameraProvider.getInstance(app).get().getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA);
    }

    @Test
    public void singleScanReturnsTheCodeOnceAndFreesTheModule() throws Exception {
        ScannerActivity scanner = host.start("{}");
        StandInCamera.show(scanner, "EAN-13:4006381333931");
        assertResult("invoke " + String.format(SUCCESS, "EAN-13", "4006381333931"));

        assertNotNull(host.start("{}"));
    }

    @Test
    public void backGivesUserCancel() throws Exception {
        host.start("{}").onBackPressed();
        assertResult(state("cancel", "USER_CANCEL"));
    }

    @Test
    public void timeoutClosesTheScanner() throws Exception {
        ScannerActivity scanner = host.start("{\"timeout\":3000}");
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertFalse(scanner.isFinishing());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertResult(state("close", "SCAN_TIMEOUT"));
    }

    @Test
    public void noCameraGivesCameraOpenFailed() throws Exception {
        shadowOf(app.getSystemService(CameraManager.class)).removeCamera("0");
        shadowOf(app.getSystemService(CameraManager.class)).removeCamera("1");
        host.start("{}");
        assertResult(state("error", "CAMERA_OPEN_FAILED"));
    }

    @Test
    public void stopScanClosesARunningScannerOnly() throws Exception {
        assertEquals(List.of(state("error", "SCAN_FAILED")), host.stop());

        host.start("{}");
        assertEquals(List.of(state("close", "SCAN_STOPPED")), host.stop());
        assertResult(state("close", "SCAN_STOPPED"));
        assertEquals(List.of(state("error", "SCAN_FAILED")), host.stop());
    }

    @Test
    public void bridgeGuardsAndResultChecks() throws Exception {
        Scanner detached = new Scanner();
        List<String> calls = new ArrayList<>();
        detached.startScan(null, FrameworkHost.recorder(calls));
        assertEquals(List.of(state("error", "CONTEXT_MISSING")), calls);

        host.start("{}");
        calls.clear();
        host.scanner.startScan(null, FrameworkHost.recorder(calls));
        assertEquals(List.of(state("error", "SCANNER_BUSY")), calls);

        host.scanner.onActivityResult(13362, 0, null);
        host.scanner.startScan(null, FrameworkHost.recorder(calls));
        host.scanner.onActivityResult(13362, 0, new Intent().putExtra("extra_scan_result", ""));
        host.scanner.startScan(null, FrameworkHost.recorder(calls));
        host.scanner.onActivityResult(13362, 0, new Intent().putExtra("extra_scan_result", "not json"));
        assertEquals(List.of(state("error", "SCAN_FAILED")), host.scanCalls);
        assertEquals(List.of(state("error", "SCANNER_BUSY"), state("error", "INVALID_RESULT"),
                state("error", "PARSE_ERROR")), calls);
    }

    @Test
    public void refusedPermissionIsReportedAndRemembered() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ScannerActivity scanner = host.start("{\"perTipTitle\":\"Camera\",\"perTipContent\":\"To scan codes\"}");
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.permissionHint).getVisibility());
        assertEquals("Camera", ((TextView) scanner.findViewById(R.id.permissionTitle)).getText().toString());
        assertEquals("To scan codes", ((TextView) scanner.findViewById(R.id.permissionDesc)).getText().toString());

        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, scanner.findViewById(R.id.permissionHint).getVisibility());
        assertResult(state("error", "PERMISSION_DENIED"));

        assertNull(host.start("{}"));
        assertEquals(state("error", "PERMISSION_DENIED"), host.scanCalls.get(1));
    }

    @Test
    public void grantedPermissionStartsTheCamera() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ScannerActivity scanner = host.start("{}");
        assertEquals(View.GONE, scanner.findViewById(R.id.permissionHint).getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.flashButton).getVisibility());
    }

    @Test
    public void severalCodesLetTheUserChooseOrGoOn() throws Exception {
        ScannerActivity scanner = host.start("{\"cancelButtonText\":\"Back\"}");
        View markers = scanner.findViewById(R.id.markerOverlay);
        StandInCamera.show(scanner, "QR Code:first", "QR Code:second");
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.freezeMask).getVisibility());
        TextView cancel = scanner.findViewById(R.id.cancelText);
        assertEquals("Back", cancel.getText().toString());
        cancel.performClick();
        assertEquals(View.GONE, scanner.findViewById(R.id.freezeMask).getVisibility());
        assertFalse(scanner.isFinishing());

        StandInCamera.show(scanner, "QR Code:first", "Code 128:second");
        Point centre = StandInCamera.centreOf(1, 2);
        PointF place = new CoordinateTransformer(StandInCamera.FRAME, markers.getWidth(), markers.getHeight(), false)
                .translate(centre.x, centre.y);
        markers.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, place.x, place.y, 0));
        markers.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, place.x, place.y, 0));
        assertResult("invoke " + String.format(SUCCESS, "Code 128", "second"));
    }

    @Test
    public void continuousScanSendsEveryCodeUntilClosed() throws Exception {
        ScannerActivity scanner = host.start("{\"isContinuous\":true,\"scanningInterval\":500}");
        StandInCamera.show(scanner, "QR Code:one");
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        StandInCamera.show(scanner, "QR Code:two");
        ShadowLooper.idleMainLooper();
        scanner.findViewById(R.id.closeContainer).performClick();
        assertResult("keepAlive " + String.format(SUCCESS, "QR Code", "one").replace("false", "true"),
                "keepAlive " + String.format(SUCCESS, "QR Code", "two").replace("false", "true"),
                state("cancel", "USER_CANCEL"));
        assertNotNull(host.start("{}"));
    }

    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void torchButtonSwitchesTheTorchAndItsIcon() throws Exception {
        ImageView flash = host.start("{}").findViewById(R.id.flashButton);
        CameraInfo camera = backCamera();
        flash.performClick();
        FrameworkHost.await(() -> camera.getTorchState().getValue() == TorchState.ON
                && icon(flash) == R.drawable.ic_flashlight_on);
        assertEquals(TorchState.ON, (int) camera.getTorchState().getValue());
        assertEquals(R.drawable.ic_flashlight_on, icon(flash));
        flash.performClick();
        FrameworkHost.await(() -> camera.getTorchState().getValue() == TorchState.OFF
                && icon(flash) == R.drawable.ic_flashlight_off);
        assertEquals(TorchState.OFF, (int) camera.getTorchState().getValue());
        assertEquals(R.drawable.ic_flashlight_off, icon(flash));
    }

    private float zoomAfterPinch(String options) throws Exception {
        View preview = host.start(options).findViewById(R.id.previewView);
        long now = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(touch(now, MotionEvent.ACTION_DOWN, 1, 0));
        preview.dispatchTouchEvent(touch(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100));
        for (int span = 150; span <= 400; span += 50) {
            preview.dispatchTouchEvent(touch(now + span, MotionEvent.ACTION_MOVE, 2, span));
            ShadowLooper.idleMainLooper();
        }
        return backCamera().getZoomState().getValue().getZoomRatio();
    }

    private static MotionEvent touch(long time, int action, int pointers, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 160 + (i == 0 ? -span : span) / 2;
            coords[i].y = 200;
        }
        return MotionEvent.obtain(time, time, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void pinchZoomsOnlyWhenZoomIsOn() throws Exception {
        assertEquals(1f, zoomAfterPinch("{}"), 0.001f);
        host.stop();
        host.returnResult();
        assertTrue(zoomAfterPinch("{\"zoom\":true}") > 1.5f);
    }
}
