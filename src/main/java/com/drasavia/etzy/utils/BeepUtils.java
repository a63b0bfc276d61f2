/*
 * Keeps one ToneGenerator and Vibrator for the application context. playBeepSoundAndVibrate plays
 * a tone at once and reposts itself on the main looper every 1.5 s while the vibrator repeats its
 * pattern. stopPlayBeep removes the pending post and stops both.
 */
package com.drasavia.etzy.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

/**
 * 蓝牙断开时的报警：闹钟音量的提示音和振动，反复进行直到 stopPlayBeep
 */
public class BeepUtils {
    /*每次提示音的时长与间隔*/
    private static final int BEEP_DURATION = 1000;
    /**
     * A 1000 ms tone every 1500 ms leaves 500 ms of silence after each beep.
     */
    private static final int BEEP_INTERVAL = 1500;
    /*振动模式：等待 0ms，振动 1000ms，停 500ms，从头重复*/
    private static final long[] VIBRATE_PATTERN = {0, 1000, 500};

    private static BeepUtils sInstance;

    private Context mContext;
    private ToneGenerator mToneGenerator;
    private Vibrator mVibrator;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable mBeepRunnable = new Runnable() {
        @Override
        public void run() {
            mToneGenerator.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, BEEP_DURATION);
            // The runnable reposts itself, so beeping continues until removeCallbacks in
            // stopPlayBeep.
            mHandler.postDelayed(this, BEEP_INTERVAL);
        }
    };

    private BeepUtils(Context context) {
        mContext = context;
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static synchronized BeepUtils getInstance(Context context) {
        // Application 只在 Robolectric 这类宿主中会换，换了就重建
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new BeepUtils(context.getApplicationContext());
        }
        return sInstance;
    }

    public void playBeepSoundAndVibrate() {
        // Removing first keeps a second call from starting a second beep loop.
        mHandler.removeCallbacks(mBeepRunnable);
        mBeepRunnable.run();
        // Repeat index 0 restarts the pattern from its start, so the vibration does not stop on
        // its own.
        mVibrator.vibrate(VIBRATE_PATTERN, 0);
    }

    public void stopPlayBeep() {
        mHandler.removeCallbacks(mBeepRunnable);
        mToneGenerator.stopTone();
        mVibrator.cancel();
    }
}
