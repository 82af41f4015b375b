/*
 * Drives ScanConfig.fromJSONObject with fastjson-parsed JSON and checks the result through its
 * getters. The tests cover format names mapped to flag lists and back, which of two alias keys
 * wins, how numbers are clamped, colour parsing with its fallbacks, and a Parcel round trip.
 * Robolectric supplies the Android classes, such as Parcel, that a plain JVM lacks.
 */
package com.beldevan.scanner.model;

import android.os.Parcel;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScanConfigTest {
    private static ScanConfig parse(String json) {
        return ScanConfig.fromJSONObject(JSON.parseObject(json));
    }

    @Test
    public void formatNamesMapToFlagsAndBack() {
        // Names match case-insensitively after trimming, a repeated name adds its flag once, the
        // unknown "Foo" is dropped, and first-appearance order is kept.
        assertEquals(List.of(256, 32), parse("{\"barcodeFormats\":[\"qr code\",\" QR Code\",\"Foo\",\"EAN-13\"]}")
                .getBarcodeFormats());
        // An empty barcodeFormats list falls back to codeTypes.
        assertEquals(List.of(4096), parse("{\"barcodeFormats\":[],\"codeTypes\":[\"aztec\"]}").getBarcodeFormats());
        // When no name is recognised, the default list 256, 1, 32 is returned rather than an empty
        // one.
        assertEquals(List.of(256, 1, 32), parse("{\"barcodeFormats\":[\"Foo\"]}").getBarcodeFormats());
        assertEquals("EAN-13", ScanConfig.formatName(32));
        // A flag with no known format, such as 0, has no name.
        assertNull(ScanConfig.formatName(0));
    }

    @Test
    public void keysTakePrecedenceAndValuesClamp() {
        // Each pair names the same setting twice: scanGrid beats isGridLine, gridScanLineColumn
        // beats gridLineColumn, scanningInterval beats scanTimeSpace and perTipTitle beats
        // cameraPermissionTitle.
        ScanConfig config = parse("{\"scanGrid\":false,\"isGridLine\":true,\"gridScanLineColumn\":12,"
                + "\"gridLineColumn\":40,\"gridLineHeight\":90,\"scanningInterval\":-5,\"scanTimeSpace\":300,"
                + "\"timeout\":-1,\"hintTextSize\":0,\"perTipTitle\":\"  \",\"cameraPermissionTitle\":\"Camera\"}");
        assertFalse(config.isGridStyle());
        assertEquals(12, config.getGridLineColumn());
        assertEquals(90, config.getGridLineHeight());
        // The -5 interval wins over 300 and is then clamped up to 0; a timeout of -1 clamps to 0
        // the same way.
        assertEquals(0, config.getScanningIntervalMs());
        assertEquals(0, config.getTimeoutMillis());
        // A hint size of 0 is not used; the 14 sp default takes its place.
        assertEquals(14f, config.getHintTextSizeSp(), 0f);
        // The blank perTipTitle counts as absent, so the alias value "Camera" is used.
        assertEquals("Camera", config.getPermissionTitle());
        assertTrue(config.shouldShowPermissionBanner());

        // With only the secondary keys present, their values apply. With no permission text at
        // all, no banner is shown.
        ScanConfig defaults = parse("{\"isGridLine\":true,\"scanTimeSpace\":300}");
        assertTrue(defaults.isGridStyle());
        assertEquals(300, defaults.getScanningIntervalMs());
        assertFalse(defaults.shouldShowPermissionBanner());
    }

    @Test
    public void coloursParseOrFallBack() {
        ScanConfig config = parse("{\"scanColor\":\"#80ff0000\",\"markerColor\":\"#00FF00\","
                + "\"hintTextColor\":\"not a colour\",\"statusBarColor\":\"\"}");
        // An 8-digit colour keeps its alpha, and a 6-digit one becomes opaque (alpha FF).
        assertEquals(0x80FF0000, config.getScanColor());
        assertEquals(0xFF00FF00, config.getMarkerColor());
        // An unparseable hint colour falls back to opaque white, while an empty status bar colour
        // gives 0.
        assertEquals(0xFFFFFFFF, config.getHintTextColor());
        assertEquals(0, config.getStatusBarColor());
    }

    @Test
    public void parcelRoundTripKeepsEveryValue() {
        ScanConfig config = parse("{\"isShowBeep\":true,\"isFacingFront\":true,\"hintText\":\"Aim\","
                + "\"perTipContent\":\"Why\",\"isContinuous\":true,\"timeout\":900,\"statusBarDarkMode\":true,"
                + "\"barcodeFormats\":[\"PDF417\",\"ITF\"]}");
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before reading, or CREATOR would start reading
        // at the end of the written data.
        parcel.setDataPosition(0);
        ScanConfig copy = ScanConfig.CREATOR.createFromParcel(parcel);
        // Vibration is on even though the JSON never sets it, and that default survives the round
        // trip.
        assertTrue(copy.isBeepEnabled() && copy.isFacingFront() && copy.isContinuousScanEnabled()
                && copy.isStatusBarDarkMode() && copy.isVibrateEnabled());
        assertEquals("Aim", copy.getHintText());
        assertEquals("Why", copy.getPermissionDesc());
        // perTipTitle was never given, so the title stays null rather than becoming an empty
        // string.
        assertNull(copy.getPermissionTitle());
        assertEquals(900, copy.getTimeoutMillis());
        // Format order "PDF417", "ITF" is kept as 2048, 128.
        assertEquals(List.of(2048, 128), copy.getBarcodeFormats());
        // The scan colour and multi-code text were never set, so their defaults must also survive
        // the parcel.
        assertEquals(config.getScanColor(), copy.getScanColor());
        assertEquals(config.getMultiCodeText(), copy.getMultiCodeText());
    }
}
