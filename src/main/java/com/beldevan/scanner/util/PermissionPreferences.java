package com.beldevan.scanner.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers that the scanner has asked for the camera permission, so that a later refusal without
 * rationale can be told apart from a first start.
 */
public final class PermissionPreferences {
    private static final String PREFS_NAME = "com.beldevan.scanner.permissions";
    private static final String KEY_CAMERA_REQUESTED = "camera_requested";

    private PermissionPreferences() {
    }

    public static boolean wasCameraPermissionRequested(Context context) {
        return prefs(context).getBoolean(KEY_CAMERA_REQUESTED, false);
    }

    public static void markCameraPermissionRequested(Context context) {
        prefs(context).edit().putBoolean(KEY_CAMERA_REQUESTED, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
