package com.beldevan.scanner.util;

import android.graphics.Color;
import android.text.TextUtils;

/**
 * Colour text from the scan options.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * Parses {@code #RRGGBB} or {@code #AARRGGBB}; null, empty or unparsable text gives the fallback.
     */
    public static int parseColor(String value, int fallback) {
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }
        try {
            return Color.parseColor(value.trim());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
