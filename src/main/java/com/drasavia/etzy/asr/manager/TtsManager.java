/*
 * Wraps one TextToSpeech engine and routes its progress for each utterance to OnSpeakListener
 * objects. speak numbers each utterance, stores its listener under that id and queues the text.
 * The progress listener and postError post to the main thread, look up the id and call onStart,
 * onFinish or onError. onFinish and onError remove the entry, and stopSpeak or a new initialize
 * clear the map, so later engine callbacks for those ids find nothing. initialize must run before
 * speak, which uses the engine.
 */
package com.drasavia.etzy.asr.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.baidu.tts.client.SpeechError;
import com.drasavia.etzy.asr.listeners.OnSpeakListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 说明：语音播报，由系统的 TextToSpeech 完成（中文）
 */
public class TtsManager {

    private static TtsManager sInstance;

    private TextToSpeech mTts;
    /**
     * Engine callbacks are posted here, which keeps reads and writes of mListeners on the main
     * thread. That also requires speak and stopSpeak to be called on the main thread, since they
     * change the map directly.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /*每句话的回调，以 utteranceId 对应；只在主线程读写*/
    private Map<String, OnSpeakListener> mListeners = new HashMap<>();
    /**
     * Ids run "utterance_1", "utterance_2" and so on. initialize does not reset the count, so ids
     * stay unique across engines.
     */
    private int mUtteranceCount = 0;

    public static synchronized TtsManager getInstance() {
        if (sInstance == null) {
            sInstance = new TtsManager();
        }
        return sInstance;
    }

    public void initialize(Context context) {
        if (mTts != null) {
            mTts.shutdown();
        }
        mListeners.clear();
        mTts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // Text queued before a successful onInit may not be spoken. A non-SUCCESS
                    // return from speak is reported through postError.
                    mTts.setLanguage(Locale.CHINA);
                }
            }
        });
        // 引擎的回调不在主线程，转到主线程后交给对应的 OnSpeakListener
        mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(final String utteranceId) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // get, not remove, because the entry must stay for onFinish or onError.
                        OnSpeakListener listener = mListeners.get(utteranceId);
                        if (listener != null) {
                            listener.onStart(utteranceId);
                        }
                    }
                });
            }

            @Override
            public void onDone(final String utteranceId) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        OnSpeakListener listener = mListeners.remove(utteranceId);
                        if (listener != null) {
                            listener.onFinish(utteranceId);
                        }
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
                // The older callback, which has no code, is reported as the generic
                // TextToSpeech.ERROR.
                onError(utteranceId, TextToSpeech.ERROR);
            }

            @Override
            public void onError(String utteranceId, int errorCode) {
                postError(utteranceId, errorCode);
            }
        });
    }

    public void speak(String text) {
        speak(text, null);
    }

    /**
     * 加入播报队列，listener 可为 null
     */
    public void speak(String text, OnSpeakListener listener) {
        mUtteranceCount++;
        String utteranceId = "utterance_" + mUtteranceCount;
        if (listener != null) {
            // The listener is stored before the engine call. Callbacks are posted to the main
            // thread and run after this method returns, so they find it.
            mListeners.put(utteranceId, listener);
        }
        // QUEUE_ADD appends after sentences already queued. A failed enqueue is reported through
        // the same main-thread path as an engine error.
        if (mTts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId) != TextToSpeech.SUCCESS) {
            postError(utteranceId, TextToSpeech.ERROR);
        }
    }

    /**
     * 停止播报并清空队列，已排队的句子不再回调
     */
    public void stopSpeak() {
        // Clearing first means callbacks that the stop causes for queued ids find no listener.
        mListeners.clear();
        mTts.stop();
    }

    private void postError(final String utteranceId, final int errorCode) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnSpeakListener listener = mListeners.remove(utteranceId);
                if (listener != null) {
                    // The code is wrapped in a SpeechError, so listeners get one type for both
                    // queue and engine failures.
                    listener.onError(utteranceId, new SpeechError(errorCode, "TextToSpeech error " + errorCode));
                }
            }
        });
    }
}
