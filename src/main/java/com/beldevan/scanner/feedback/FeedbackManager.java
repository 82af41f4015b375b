/*
 * Plays a short beep and a short vibration when a scan succeeds, each gated by a flag read once
 * from ScanConfig in the constructor. The constructor resolves the vibrator and creates a
 * ToneGenerator only when beeping is on. release frees the tone generator, after which
 * playSuccessFeedback can still vibrate but no longer beeps.
 */
package com.beldevan.scanner.feedback;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import com.beldevan.scanner.model.ScanConfig;

/**
 * 扫码成功时的震动和提示音反馈。
 */
public class FeedbackManager {

    private final boolean vibrateEnabled;
    private final boolean beepEnabled;
    private final Vibrator vibrator;
    /**
     * Stays null when beeping is disabled or after release, which is why it is not final and is
     * null-checked before every use.
     */
    private ToneGenerator toneGenerator;

    /**
     * 预先读取反馈配置。
     */
    public FeedbackManager(Context context, ScanConfig config) {
        vibrateEnabled = config.isVibrateEnabled();
        beepEnabled = config.isBeepEnabled();

        vibrator = resolveVibrator(context);
        if (beepEnabled) {
            // Volume 60 is on ToneGenerator's 0 to 100 scale, played on the music stream.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
        }
    }

    private Vibrator resolveVibrator(Context context) {
        // From API 31 the vibrator comes from VibratorManager; on older versions, or when the
        // manager is null, the legacy vibrator service is used, which can still return null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            if (manager != null) {
                return manager.getDefaultVibrator();
            }
        }
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void playSuccessFeedback() {
        if (beepEnabled && toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }

        // hasVibrator skips devices without vibration hardware; the vibration lasts 150 ms, the
        // same as the beep.
        if (vibrateEnabled && vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 新系统使用 VibrationEffect。
                vibrator.vibrate(VibrationEffect.createOneShot(150L, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                // 低版本兼容旧接口。
                vibrator.vibrate(150L);
            }
        }
    }

    /**
     * 释放音频资源。
     */
    public void release() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
