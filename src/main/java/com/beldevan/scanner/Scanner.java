/*
 * Bridges a UniApp JavaScript call to ScannerActivity and turns what it returns into JSON
 * callbacks. startScan checks the request, stores the callback, and launches the activity with a
 * ScanConfig extra. A single-shot result comes back through onActivityResult. In continuous mode,
 * results also arrive early through a ResultReceiver passed in the intent. Both paths meet in
 * emitPayload. The session state (scanningInProgress, scanCallback, continuousResultReceiver) is
 * set in startScan and cleared only by finishSession, so a second scan is refused until the first
 * one ends.
 */
package com.beldevan.scanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.beldevan.scanner.model.ScanConfig;
import com.beldevan.scanner.ui.ScannerActivity;
import com.beldevan.scanner.util.PermissionPreferences;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * \u626b\u7801\u6a21\u5757\u7684\u6838\u5fc3\u5165\u53e3\uff0c\u8d1f\u8d23\u5904\u7406 UniApp \u6865\u63a5\u8bf7\u6c42\uff0c
 * \u5e76\u542f\u52a8 ScannerActivity \u56de\u4f20\u626b\u7801\u7ed3\u679c\u3002
 */
public class Scanner extends UniModule {
    /**
     * The continuous-mode receiver is stored in the launch intent under this key.
     */
    public static final String EXTRA_RESULT_RECEIVER = "com.beldevan.scanner.extra_result_receiver";

    /**
     * onActivityResult matches this code to pick out scan results; any other request code goes to
     * the superclass.
     */
    private static final int REQUEST_CODE_SCAN = 13362;
    private static final String EXTRA_SCAN_CONFIG = "extra_scan_config";
    /**
     * The JSON result string is read under this key both from the result intent and from the
     * receiver's bundle.
     */
    private static final String EXTRA_SCAN_RESULT = "extra_scan_result";

    /**
     * This flag is true from just before launch until finishSession, and emitPayload and
     * handleContinuousPayload drop anything that arrives while it is false.
     */
    private boolean scanningInProgress;
    private UniJSCallback scanCallback;
    private ResultReceiver continuousResultReceiver;

    /**
     * Three checks run in order and each returns at once with an error, leaving session state
     * untouched: no Activity context (CONTEXT_MISSING), a scan already running (SCANNER_BUSY),
     * then a permanently denied camera permission (PERMISSION_DENIED).
     */
    @UniJSMethod(uiThread = true)
    public void startScan(JSONObject options, UniJSCallback callback) {
        Activity activity = extractActivity();
        if (activity == null) {
            respondImmediate(callback, buildError("CONTEXT_MISSING"));
            return;
        }

        if (scanningInProgress) {
            respondImmediate(callback, buildError("SCANNER_BUSY"));
            return;
        }

        if (isCameraPermissionPermanentlyDenied(activity)) {
            respondImmediate(callback, buildError("PERMISSION_DENIED"));
            return;
        }

        // The callback is stored before launch so that the catch block's emitAndFinish can still
        // report to it.
        scanCallback = callback;

        Intent intent = new Intent(activity, ScannerActivity.class);
        ScanConfig config = ScanConfig.fromJSONObject(options);
        intent.putExtra(EXTRA_SCAN_CONFIG, config);

        // A single-shot scan drops any receiver left over from an earlier continuous session.
        if (config.isContinuousScanEnabled()) {
            attachContinuousReceiver(intent);
        } else {
            releaseContinuousReceiver();
        }

        try {
            // The flag is set before launch so that a failed launch, handled through
            // emitAndFinish, still clears it.
            scanningInProgress = true;
            activity.startActivityForResult(intent, REQUEST_CODE_SCAN);
            activity.overridePendingTransition(R.anim.scanner_enter, R.anim.scanner_hold);
        } catch (Exception e) {
            emitAndFinish(buildError("SCAN_FAILED"));
        }
    }

    /**
     * Returns true only when the permission is not granted, has been requested before, the API
     * level is at least M, and no rationale should be shown. The prior-request check matters
     * because the rationale is also false before the first request ever happens.
     */
    private boolean isCameraPermissionPermanentlyDenied(@Nullable Activity activity) {
        if (activity == null) {
            return false;
        }
        if (hasCameraPermission(activity)) {
            return false;
        }
        if (!PermissionPreferences.wasCameraPermissionRequested(activity)) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
    }

    /**
     * Always answers with a failure-shaped payload: close/SCAN_STOPPED if the activity accepted
     * the exit request, otherwise error/SCAN_FAILED. It does not itself clear the session state.
     */
    @UniJSMethod(uiThread = true)
    public void stopScan(UniJSCallback callback) {
        JSONObject payload;
        if (ScannerActivity.requestExitFromModule()) {
            payload = buildFailurePayload(buildStatePayload("close", "SCAN_STOPPED"));
        } else {
            payload = buildFailurePayload(buildStatePayload("error", "SCAN_FAILED"));
        }
        respondImmediate(callback, payload);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SCAN) {
            JSONObject payload = parseResultIntent(data);
            emitPayload(payload);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private Activity extractActivity() {
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            return (Activity) mUniSDKInstance.getContext();
        }
        return null;
    }

    /**
     * A null intent gives SCAN_FAILED, unparseable JSON gives PARSE_ERROR, and a missing or empty
     * string gives INVALID_RESULT.
     */
    private JSONObject parseResultIntent(Intent data) {
        if (data == null) {
            return buildError("SCAN_FAILED");
        }

        String payload = data.getStringExtra(EXTRA_SCAN_RESULT);
        if (!TextUtils.isEmpty(payload)) {
            try {
                return JSONObject.parseObject(payload);
            } catch (Exception e) {
                return buildError("PARSE_ERROR");
            }
        }
        return buildError("INVALID_RESULT");
    }

    private void respondImmediate(UniJSCallback callback, JSONObject payload) {
        if (callback != null) {
            callback.invoke(payload);
        }
    }

    private JSONObject buildError(String message) {
        JSONObject object = new JSONObject();
        object.put("status", "error");
        object.put("version", ScannerConstants.VERSION);
        object.put("message", message);
        return object;
    }

    /**
     * Releasing first keeps at most one receiver referenced. The main-looper handler makes
     * onReceiveResult run on the main thread.
     */
    private void attachContinuousReceiver(Intent intent) {
        releaseContinuousReceiver();
        Handler handler = new Handler(Looper.getMainLooper());
        continuousResultReceiver = new ContinuousResultReceiver(handler);
        intent.putExtra(EXTRA_RESULT_RECEIVER, continuousResultReceiver);
    }

    /**
     * Only the module's reference is dropped. A receiver still held by a running activity can
     * fire, but handleContinuousPayload ignores it once scanningInProgress is false.
     */
    private void releaseContinuousReceiver() {
        continuousResultReceiver = null;
    }

    /**
     * A success with multiple=true uses invokeAndKeepAlive and keeps the session open for more
     * results. Every other outcome invokes once and ends the session. For example,
     * {"status":"success","multiple":true,"content":"abc"} is sent on with format "" and message
     * SCAN_SUCCESS.
     */
    private void emitPayload(JSONObject payload) {
        if (!scanningInProgress) {
            return;
        }

        JSONObject normalizedPayload = normalizePayload(payload);
        boolean success = TextUtils.equals("success", normalizedPayload.getString("status"));
        boolean multiple = normalizedPayload.getBooleanValue("multiple");

        JSONObject output = success ? buildSuccessPayload(normalizedPayload) : buildFailurePayload(normalizedPayload);

        // With no callback to notify, the session still ends, so the scanner does not stay busy.
        if (scanCallback == null) {
            finishSession();
            return;
        }

        if (success && multiple) {
            scanCallback.invokeAndKeepAlive(output);
        } else {
            scanCallback.invoke(output);
            finishSession();
        }
    }

    /**
     * The passed object is modified in place. A null payload becomes an empty object, which later
     * maps to error/SCAN_FAILED.
     */
    private JSONObject normalizePayload(JSONObject payload) {
        JSONObject normalized = payload != null ? payload : new JSONObject();
        if (!normalized.containsKey("version")) {
            normalized.put("version", ScannerConstants.VERSION);
        }
        return normalized;
    }

    /**
     * Only the six listed keys are copied, so any other field in the payload is dropped. The
     * version is always the current constant.
     */
    private JSONObject buildSuccessPayload(JSONObject payload) {
        JSONObject object = new JSONObject();
        object.put("status", "success");
        object.put("version", ScannerConstants.VERSION);
        object.put("multiple", payload.getBooleanValue("multiple"));
        object.put("format", safeString(payload.getString("format")));
        object.put("content", safeString(payload.getString("content")));
        object.put("message", safeString(payload.getString("message"), "SCAN_SUCCESS"));
        return object;
    }

    /**
     * Example: {"status":"close"} with no message becomes close/SCAN_FAILED, and an empty status
     * becomes error.
     */
    private JSONObject buildFailurePayload(JSONObject payload) {
        String status = safeString(payload.getString("status"), "error");
        String message = safeString(payload.getString("message"), "SCAN_FAILED");
        return buildStatePayload(status, message);
    }

    private JSONObject buildStatePayload(String status, String message) {
        JSONObject object = new JSONObject();
        object.put("status", status);
        object.put("version", ScannerConstants.VERSION);
        object.put("message", message);
        return object;
    }

    private void emitAndFinish(JSONObject payload) {
        if (scanCallback != null) {
            scanCallback.invoke(payload);
        }
        finishSession();
    }

    private void finishSession() {
        scanningInProgress = false;
        scanCallback = null;
        releaseContinuousReceiver();
    }

    private String safeString(String value) {
        return safeString(value, "");
    }

    /**
     * A null or empty value yields the fallback, and a null fallback yields "".
     */
    private String safeString(String value, String fallback) {
        if (TextUtils.isEmpty(value)) {
            return fallback == null ? "" : fallback;
        }
        return value;
    }

    private boolean hasCameraPermission(@Nullable Context context) {
        if (context == null) {
            return false;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private class ContinuousResultReceiver extends ResultReceiver {
        ContinuousResultReceiver(@Nullable Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String payload = resultData == null ? null : resultData.getString(EXTRA_SCAN_RESULT);
            handleContinuousPayload(payload);
        }
    }

    /**
     * Payloads go through emitPayload, so a continuous result that is not both success and
     * multiple ends the session. Text that is not JSON is skipped silently.
     */
    private void handleContinuousPayload(String payload) {
        if (!scanningInProgress || TextUtils.isEmpty(payload)) {
            return;
        }
        try {
            JSONObject result = JSONObject.parseObject(payload);
            if (result != null) {
                emitPayload(result);
            }
        } catch (Exception ignored) {
            // \u975e JSON \u65f6\u76f4\u63a5\u5ffd\u7565
        }
    }
}
