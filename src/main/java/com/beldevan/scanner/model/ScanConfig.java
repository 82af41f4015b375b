/*
 * Holds every option of the scan screen and builds them from a loosely keyed JSON object, falling
 * back to defaults field by field. fromJSONObject reads each option through small opt helpers that
 * return a default when a key is absent, accepts older alias keys, and clamps or ignores
 * out-of-range values. Barcode format names are mapped to ML Kit bit flags through a name table
 * filled in the static block, and formatName looks a flag back up. The object travels as a
 * Parcelable, so writeToParcel and the Parcel constructor must handle the same fields in the same
 * order.
 */
package com.beldevan.scanner.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beldevan.scanner.util.ColorUtils;
import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 扫码配置。
 */
public class ScanConfig implements Parcelable {

    public static final String EXTRA_KEY = "extra_scan_config";

    /**
     * Keys are lower-cased names; fromJSONObject normalizes input the same way before looking it
     * up.
     */
    private static final Map<String, Integer> FORMAT_MAP = new HashMap<>();
    /**
     * The same table the other way round: format bit flag to its registered name.
     */
    private static final Map<Integer, String> FORMAT_NAMES = new HashMap<>();
    private static final String DEFAULT_COLOR = "#febf1d";

    // 码制名称到格式位值的映射
    static {
        // Each register call fills both tables at once, so a format added here is both accepted in
        // barcodeFormats and nameable through formatName.
        register("QR Code", Barcode.FORMAT_QR_CODE);
        register("Aztec", Barcode.FORMAT_AZTEC);
        register("Data Matrix", Barcode.FORMAT_DATA_MATRIX);
        register("PDF417", Barcode.FORMAT_PDF417);
        register("Code 39", Barcode.FORMAT_CODE_39);
        register("Code 93", Barcode.FORMAT_CODE_93);
        register("Code 128", Barcode.FORMAT_CODE_128);
        register("EAN-8", Barcode.FORMAT_EAN_8);
        register("EAN-13", Barcode.FORMAT_EAN_13);
        register("UPC-A", Barcode.FORMAT_UPC_A);
        register("UPC-E", Barcode.FORMAT_UPC_E);
        register("ITF", Barcode.FORMAT_ITF);
        register("Codabar", Barcode.FORMAT_CODABAR);
    }

    private boolean vibrateEnabled = true;
    private boolean beepEnabled = false;
    private boolean showFlashButton = true;
    private boolean zoomEnabled = false;
    private boolean facingFront = false;
    private boolean gridStyle = false;
    private boolean showResultMarkers = true;

    /**
     * The literal fallback is the same colour as DEFAULT_COLOR; markerColor starts from the same
     * value.
     */
    private int scanColor = ColorUtils.parseColor(DEFAULT_COLOR, 0xFFFEBF1D);
    private String hintText = "请扫描二维码";
    private int hintTextColor = Color.WHITE;
    private float hintTextSizeSp = 14f;
    private int gridLineColumn = 30;
    private int gridLineHeight = 200;

    private int markerColor = ColorUtils.parseColor(DEFAULT_COLOR, 0xFFFEBF1D);
    private int markerStrokeColor = Color.WHITE;
    private int markerArrowColor = Color.WHITE;

    private String permissionTitle;
    private String permissionDesc;
    private int permissionBackgroundColor = ColorUtils.parseColor("#FFFFFF", Color.WHITE);
    private int permissionTextColor = ColorUtils.parseColor("#000000", Color.BLACK);
    private String cancelButtonText = "取消";
    private String multiCodeText = "扫描到多个二维码，请选择一个点击";

    private boolean continuousScanEnabled = false;
    private long scanningIntervalMs = 1000L;

    /**
     * fromJSONObject replaces this list only when at least one listed name maps to a known format,
     * so JSON input never leaves it empty.
     */
    private List<Integer> barcodeFormats = defaultFormats();

    /**
     * Zero is the default; fromJSONObject clamps negative JSON values up to zero.
     */
    private long timeoutMillis = 0L;

    private int statusBarColor = ColorUtils.parseColor("#00000000", Color.TRANSPARENT);
    private boolean statusBarDarkMode = false;

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added on one side but
     * not the other shifts every later read.
     */
    protected ScanConfig(Parcel in) {
        vibrateEnabled = in.readByte() != 0;
        beepEnabled = in.readByte() != 0;
        showFlashButton = in.readByte() != 0;
        zoomEnabled = in.readByte() != 0;
        facingFront = in.readByte() != 0;
        gridStyle = in.readByte() != 0;
        showResultMarkers = in.readByte() != 0;
        scanColor = in.readInt();
        hintText = in.readString();
        hintTextColor = in.readInt();
        hintTextSizeSp = in.readFloat();
        gridLineColumn = in.readInt();
        gridLineHeight = in.readInt();
        markerColor = in.readInt();
        markerStrokeColor = in.readInt();
        markerArrowColor = in.readInt();
        permissionTitle = in.readString();
        permissionDesc = in.readString();
        permissionBackgroundColor = in.readInt();
        permissionTextColor = in.readInt();
        cancelButtonText = in.readString();
        // Empty texts coming back from the parcel are replaced with the built-in defaults, so
        // after unparcelling these two labels are never empty.
        if (TextUtils.isEmpty(cancelButtonText)) {
            cancelButtonText = "取消";
        }
        multiCodeText = in.readString();
        if (TextUtils.isEmpty(multiCodeText)) {
            multiCodeText = "扫描到多个二维码，请选择一个点击";
        }
        continuousScanEnabled = in.readByte() != 0;
        scanningIntervalMs = in.readLong();
        timeoutMillis = in.readLong();
        statusBarColor = in.readInt();
        statusBarDarkMode = in.readByte() != 0;
        // The format list arrives as a count followed by that many ints, matching writeToParcel.
        int formatSize = in.readInt();
        barcodeFormats = new ArrayList<>();
        for (int i = 0; i < formatSize; i++) {
            barcodeFormats.add(in.readInt());
        }
    }

    public ScanConfig() {
        this.barcodeFormats = defaultFormats();
    }

    /**
     * 把 JSON 配置转换成扫码配置模型。
     */
    public static ScanConfig fromJSONObject(JSONObject json) {
        // A null JSON object yields a config with all defaults.
        ScanConfig config = new ScanConfig();
        if (json == null) {
            return config;
        }
        config.vibrateEnabled = optBoolean(json, "isShowVibrate", true);
        config.beepEnabled = optBoolean(json, "isShowBeep", false);
        config.showFlashButton = optBoolean(json, "isShowFlashlight", true);
        config.zoomEnabled = optBoolean(json, "zoom", false);
        config.facingFront = optBoolean(json, "isFacingFront", false);
        // The newer key wins over the older alias: with only {"isGridLine": true} gridStyle
        // becomes true, but {"scanGrid": false, "isGridLine": true} leaves it false.
        config.gridStyle = optBoolean(json, "scanGrid",
                optBoolean(json, "isGridLine", config.gridStyle));
        // Same precedence: {"gridLineColumn": 20} gives 20, gridScanLineColumn overrides it when
        // present, and with neither key the default 30 stays.
        config.gridLineColumn = optInt(json, "gridScanLineColumn",
                optInt(json, "gridLineColumn", config.gridLineColumn));
        config.gridLineHeight = optInt(json, "gridScanLineHeight",
                optInt(json, "gridLineHeight", config.gridLineHeight));

        // Each colour is parsed from its string key, with the current value passed as the fallback
        // argument.
        config.markerColor = ColorUtils.parseColor(json.getString("markerColor"), config.markerColor);
        config.markerStrokeColor = ColorUtils.parseColor(json.getString("markerStrokeColor"), config.markerStrokeColor);
        config.markerArrowColor = ColorUtils.parseColor(json.getString("markerArrowColor"), config.markerArrowColor);

        config.scanColor = ColorUtils.parseColor(json.getString("scanColor"), config.scanColor);
        config.hintText = getStringOrDefault(json.getString("hintText"), config.hintText);
        config.hintTextColor = ColorUtils.parseColor(json.getString("hintTextColor"), config.hintTextColor);
        // A size of zero or below is ignored, so {"hintTextSize": -2} keeps 14 sp.
        float hintSize = optFloat(json, "hintTextSize", config.hintTextSizeSp);
        config.hintTextSizeSp = hintSize <= 0 ? config.hintTextSizeSp : hintSize;

        // Blank or whitespace-only strings become null here, so firstNonEmpty below treats them as
        // absent.
        String titleFromJson = trimOrNull(json.getString("perTipTitle"));
        String descFromJson = trimOrNull(json.getString("perTipContent"));
        String cameraTitle = trimOrNull(json.getString("cameraPermissionTitle"));
        String cameraDesc = trimOrNull(json.getString("cameraPermissionDesc"));

        // The perTip keys take precedence over the cameraPermission keys; when neither is set the
        // field keeps its default of null.
        config.permissionTitle = firstNonEmpty(titleFromJson, cameraTitle, config.permissionTitle);
        config.permissionDesc = firstNonEmpty(descFromJson, cameraDesc, config.permissionDesc);
        config.permissionBackgroundColor = ColorUtils.parseColor(json.getString("permissionBackgroundColor"),
                config.permissionBackgroundColor);
        config.permissionTextColor = ColorUtils.parseColor(json.getString("permissionTextColor"),
                config.permissionTextColor);

        String cancelText = trimOrNull(json.getString("cancelButtonText"));
        config.cancelButtonText = getStringOrDefault(cancelText, config.cancelButtonText);

        // 总是显示result_markers，不通过配置控制
        config.showResultMarkers = true;

        config.multiCodeText = getStringOrDefault(json.getString("multiCodeText"), config.multiCodeText);
        config.continuousScanEnabled = optBoolean(json, "isContinuous", false);

        // scanningInterval is preferred over scanTimeSpace; only when one of them is present is
        // the 1000 ms default replaced, and negative values clamp to 0, so {"scanTimeSpace": -5}
        // gives 0.
        Long intervalLong = firstPresentLong(json, "scanningInterval", "scanTimeSpace");

        if (intervalLong != null) {
            config.scanningIntervalMs = Math.max(0L, intervalLong);
        }
        // Negative timeouts clamp to 0, e.g. {"timeout": -100} gives 0.
        config.timeoutMillis = Math.max(0L, optLong(json, "timeout", 0L));
        config.statusBarColor = ColorUtils.parseColor(json.getString("statusBarColor"), config.statusBarColor);
        config.statusBarDarkMode = optBoolean(json, "statusBarDarkMode", config.statusBarDarkMode);

        // codeTypes is read only when barcodeFormats is missing or empty.
        JSONArray formats = json.getJSONArray("barcodeFormats");
        if (formats == null || formats.isEmpty()) {
            formats = json.getJSONArray("codeTypes");
        }
        if (formats != null && !formats.isEmpty()) {
            List<Integer> mapped = new ArrayList<>();
            for (int i = 0; i < formats.size(); i++) {
                // Names are trimmed and lower-cased before lookup, unknown names are skipped and
                // repeats dropped: [" QR Code ", "qr code", "Foo"] maps to a single FORMAT_QR_CODE
                // entry.
                String code = formats.getString(i);
                if (TextUtils.isEmpty(code)) {
                    continue;
                }
                Integer value = FORMAT_MAP.get(normalizeKey(code));
                if (value != null && !mapped.contains(value)) {
                    mapped.add(value);
                }
            }
            // If no name matched, the default list set by the constructor is kept.
            if (!mapped.isEmpty()) {
                config.barcodeFormats = mapped;
            }
        }
        return config;
    }

    private static void register(String key, int value) {
        // Locale.US keeps the lower-casing independent of the device locale; the reverse table
        // below keeps the original spelling for reporting.
        FORMAT_MAP.put(key.toLowerCase(Locale.US), value);
        FORMAT_NAMES.put(value, key);
    }

    /**
     * The name a detected format is reported by, as barcodeFormats accepts it; null when unknown.
     */
    public static String formatName(int format) {
        // For example FORMAT_QR_CODE returns "QR Code", a spelling fromJSONObject accepts back in
        // any letter case.
        return FORMAT_NAMES.get(format);
    }

    private static String normalizeKey(String key) {
        if (key == null) {
            return "";
        }
        // Trimming and lower-casing here matches how register stored the keys.
        return key.trim().toLowerCase(Locale.US);
    }

    private static String getStringOrDefault(String value, String defaultValue) {
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    private static String trimOrNull(String value) {
        // Returns null for null, empty or whitespace-only input, otherwise the trimmed text.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Returns the first argument that is neither null nor empty, or null if there is none.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    // 默认识别 QR Code、Code 128 和 EAN-13
    private static List<Integer> defaultFormats() {
        List<Integer> list = new ArrayList<>();
        list.add(Barcode.FORMAT_QR_CODE);
        list.add(Barcode.FORMAT_CODE_128);
        list.add(Barcode.FORMAT_EAN_13);
        return list;
    }

    /**
     * Like the other opt helpers, returns the default both when json is null and when the key
     * yields null.
     */
    private static boolean optBoolean(JSONObject json, String key, boolean defaultValue) {
        if (json != null) {
            Boolean value = json.getBoolean(key);
            if (value != null) {
                return value;
            }
        }
        return defaultValue;
    }

    private static int optInt(JSONObject json, String key, int defaultValue) {
        if (json != null) {
            Integer value = json.getInteger(key);
            if (value != null) {
                return value;
            }
        }
        return defaultValue;
    }

    private static float optFloat(JSONObject json, String key, float defaultValue) {
        if (json != null) {
            Float value = json.getFloat(key);
            if (value != null) {
                return value;
            }
        }
        return defaultValue;
    }

    private static long optLong(JSONObject json, String key, long defaultValue) {
        if (json != null) {
            Long value = json.getLong(key);
            if (value != null) {
                return value;
            }
        }
        return defaultValue;
    }

    /**
     * Tries the keys in order and returns the first non-null value; empty keys are skipped, and
     * null means none of the keys was present.
     */
    private static Long firstPresentLong(JSONObject json, String... keys) {
        if (json == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            Long value = json.getLong(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public boolean isBeepEnabled() {
        return beepEnabled;
    }

    public boolean isShowFlashButton() {
        return showFlashButton;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public boolean isFacingFront() {
        return facingFront;
    }

    public boolean isGridStyle() {
        return gridStyle;
    }

    public int getScanColor() {
        return scanColor;
    }

    public String getHintText() {
        return hintText;
    }

    public int getHintTextColor() {
        return hintTextColor;
    }

    public float getHintTextSizeSp() {
        return hintTextSizeSp;
    }

    public int getGridLineColumn() {
        return gridLineColumn;
    }

    public int getGridLineHeight() {
        return gridLineHeight;
    }

    public int getMarkerColor() {
        return markerColor;
    }

    public int getMarkerStrokeColor() {
        return markerStrokeColor;
    }

    public int getMarkerArrowColor() {
        return markerArrowColor;
    }

    public String getPermissionTitle() {
        return permissionTitle;
    }

    public String getPermissionDesc() {
        return permissionDesc;
    }

    public int getPermissionBackgroundColor() {
        return permissionBackgroundColor;
    }

    public int getPermissionTextColor() {
        return permissionTextColor;
    }

    public String getCancelButtonText() {
        return cancelButtonText;
    }

    public String getMultiCodeText() {
        return multiCodeText;
    }

    public List<Integer> getBarcodeFormats() {
        // Returns the stored list itself, so a caller that modifies it changes this config.
        return barcodeFormats;
    }

    public boolean isContinuousScanEnabled() {
        return continuousScanEnabled;
    }

    public long getScanningIntervalMs() {
        return scanningIntervalMs;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public boolean shouldShowPermissionBanner() {
        // True when either the title or the description is non-empty, so one of the two is enough
        // to show the banner.
        return !TextUtils.isEmpty(permissionTitle) || !TextUtils.isEmpty(permissionDesc);
    }

    public boolean shouldShowResultMarkers() {
        return showResultMarkers;
    }

    public int getStatusBarColor() {
        return statusBarColor;
    }

    public boolean isStatusBarDarkMode() {
        return statusBarDarkMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (vibrateEnabled ? 1 : 0));
        dest.writeByte((byte) (beepEnabled ? 1 : 0));
        dest.writeByte((byte) (showFlashButton ? 1 : 0));
        dest.writeByte((byte) (zoomEnabled ? 1 : 0));
        dest.writeByte((byte) (facingFront ? 1 : 0));
        dest.writeByte((byte) (gridStyle ? 1 : 0));
        dest.writeByte((byte) (showResultMarkers ? 1 : 0));
        dest.writeInt(scanColor);
        dest.writeString(hintText);
        dest.writeInt(hintTextColor);
        dest.writeFloat(hintTextSizeSp);
        dest.writeInt(gridLineColumn);
        dest.writeInt(gridLineHeight);
        dest.writeInt(markerColor);
        dest.writeInt(markerStrokeColor);
        dest.writeInt(markerArrowColor);
        dest.writeString(permissionTitle);
        dest.writeString(permissionDesc);
        dest.writeInt(permissionBackgroundColor);
        dest.writeInt(permissionTextColor);
        dest.writeString(cancelButtonText);
        dest.writeString(multiCodeText);
        dest.writeByte((byte) (continuousScanEnabled ? 1 : 0));
        dest.writeLong(scanningIntervalMs);
        dest.writeLong(timeoutMillis);
        dest.writeInt(statusBarColor);
        dest.writeByte((byte) (statusBarDarkMode ? 1 : 0));
        dest.writeInt(barcodeFormats.size());
        for (Integer format : barcodeFormats) {
            dest.writeInt(format);
        }
    }

    /**
     * Rebuilds instances through the protected Parcel constructor.
     */
    public static final Creator<ScanConfig> CREATOR = new Creator<ScanConfig>() {
        @Override
        public ScanConfig createFromParcel(Parcel in) {
            return new ScanConfig(in);
        }

        @Override
        public ScanConfig[] newArray(int size) {
            return new ScanConfig[size];
        }
    };
}
