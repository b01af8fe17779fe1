/*
 * Plays a short beep on the notification stream only when the ringer is in normal mode, then
 * vibrates for 200 ms whenever a vibrator service exists.
 */
package com.melnotra.melnotra_zh.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.os.VibrationEffect;

import com.melnotra.melnotra_zh.utils.LogUtil;

/**
 * 扫码成功提示：响铃模式下播放提示音，并振动
 */
public final class BeepManager {

    private static final int VIBRATE_DURATION = 200;

    private final Context mContext;

    public BeepManager(Context context) {
        mContext = context;
    }

    public void playBeepSoundAndVibrate() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            try {
                // The tone plays for 150 ms and the generator is released 300 ms later on the main
                // looper, after the tone ends. A RuntimeException from creating or playing it is
                // only logged, so the vibration still runs.
                final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                new Handler(mContext.getMainLooper()).postDelayed(tone::release, 300);
            } catch (RuntimeException e) {
                LogUtil.e("beep error:" + e);
            }
        }
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // API 26 and up use a one-shot VibrationEffect at default amplitude; older systems use
            // the plain duration call.
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_DURATION, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(VIBRATE_DURATION);
            }
        }
    }
}
