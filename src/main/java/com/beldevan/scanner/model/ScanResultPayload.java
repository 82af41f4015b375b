/*
 * Carries the outcome of one scan back to the caller and renders it as a JSON object with status,
 * version, multiple, format, content and message. success builds a result holding a decoded value,
 * while state builds any other outcome with format and content cleared. The fluent setters turn
 * null into a fixed value, so status, message, format and content are never null when toJson reads
 * them.
 */
package com.beldevan.scanner.model;

import com.alibaba.fastjson.JSONObject;
import com.beldevan.scanner.ScannerConstants;

import java.io.Serializable;

/**
 * 面向客户端的结果载荷。
 * <p>
 * 内容类型约定：
 * <ul>
 * <li>成功：{@code SCAN_SUCCESS}</li>
 * <li>失败：{@code SCAN_FAILED}</li>
 * <li>摄像头异常：{@code CAMERA_OPEN_FAILED}</li>
 * <li>无摄像头权限：{@code PERMISSION_DENIED}</li>
 * <li>用户取消：{@code USER_CANCEL}</li>
 * <li>超时：{@code SCAN_TIMEOUT}</li>
 * </ul>
 *
 * {
 * "status": "success",
 * "version": "版本号",
 * "multiple": "是否多码",
 * "format": "码制",
 * "content": "内容",
 * "message": "消息"
 * }
 */
public class ScanResultPayload implements Serializable {

    /**
     * The status values give the broad outcome; the MESSAGE values below give the specific reason
     * within it.
     */
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_CANCEL = "cancel";
    public static final String STATUS_ERROR = "error";
    public static final String STATUS_CLOSE = "close";

    public static final String MESSAGE_SUCCESS = "SCAN_SUCCESS";
    public static final String MESSAGE_FAILED = "SCAN_FAILED";
    public static final String MESSAGE_CAMERA_ERROR = "CAMERA_OPEN_FAILED";
    public static final String MESSAGE_PERMISSION_DENIED = "PERMISSION_DENIED";
    public static final String MESSAGE_USER_CANCEL = "USER_CANCEL";
    public static final String MESSAGE_SCAN_STOPPED = "SCAN_STOPPED";
    public static final String MESSAGE_TIMEOUT = "SCAN_TIMEOUT";

    public static final String EXTRA_RESULT = "extra_scan_result";

    public static final String EXTRA_RESULT_CODE = "extra_scan_result_code";

    private String status = STATUS_SUCCESS;
    private String message = MESSAGE_SUCCESS;
    private String format = "";
    private String content = "";
    private boolean multiple = false;

    /**
     * Example: success("QR Code", "abc", false) yields status success, message SCAN_SUCCESS,
     * format "QR Code" and content "abc".
     */
    public static ScanResultPayload success(String format, String content, boolean multiple) {
        return new ScanResultPayload()
                .setStatus(STATUS_SUCCESS)
                .setMessage(MESSAGE_SUCCESS)
                .setFormat(format)
                .setContent(content)
                .setMultiple(multiple);
    }

    /**
     * Example: state(STATUS_CANCEL, MESSAGE_USER_CANCEL, false) yields status cancel, message
     * USER_CANCEL and empty format and content.
     */
    public static ScanResultPayload state(String status, String message, boolean multiple) {
        return new ScanResultPayload()
                .setStatus(status)
                .setMessage(message)
                .setMultiple(multiple)
                .setFormat("")
                .setContent("");
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", status);
        // The version comes from ScannerConstants rather than from the instance, so every payload
        // reports the same value.
        jsonObject.put("version", ScannerConstants.VERSION);
        jsonObject.put("multiple", multiple);
        jsonObject.put("format", format == null ? "" : format);
        jsonObject.put("content", content == null ? "" : content);
        jsonObject.put("message", message);
        return jsonObject;
    }

    public String toJsonString() {
        return toJson().toJSONString();
    }


    public ScanResultPayload setStatus(String status) {
        // A null status is reported as an error instead of being left null.
        this.status = status == null ? STATUS_ERROR : status;
        return this;
    }

    public ScanResultPayload setMessage(String message) {
        // A null message becomes empty text, unlike status, which falls back to STATUS_ERROR.
        this.message = message == null ? "" : message;
        return this;
    }

    public ScanResultPayload setFormat(String format) {
        this.format = format == null ? "" : format;
        return this;
    }

    public ScanResultPayload setContent(String content) {
        this.content = content == null ? "" : content;
        return this;
    }


    public ScanResultPayload setMultiple(boolean multiple) {
        this.multiple = multiple;
        return this;
    }

    public String getStatus() {
        return status;
    }
}
