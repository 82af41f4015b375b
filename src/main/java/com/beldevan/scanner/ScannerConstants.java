/*
 * Holds the version string that every Scanner payload puts in its version field; the private
 * constructor prevents instances.
 */
package com.beldevan.scanner;

/**
 * \u626b\u7801\u6a21\u5757\u76f8\u5173\u7684\u5e38\u7528\u5e38\u91cf\u805a\u5408\u7c7b\uff0c
 * \u7528\u4e8e\u6536\u53e3\u7248\u672c\u53f7\u7b49\u5168\u5c40\u4f7f\u7528\u7684\u6587\u672c\u6807\u8bc6\u3002
 */
public final class ScannerConstants {
    public static final String VERSION = "1.1.13";

    private ScannerConstants() {
        // \u5de5\u5177\u7c7b\u7981\u6b62\u5b9e\u4f8b\u5316
    }
}
