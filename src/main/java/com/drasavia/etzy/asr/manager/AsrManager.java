/*
 * Keeps one SpeechRecognizer and two flags, mWakeUpOn and mRecognizing, that decide what each
 * recognizer result means. Every start goes through listen, which cancels the current session and
 * starts a new one with the same intent, so only one session runs at a time. While mRecognizing is
 * set, results and errors go to the Handler as command text. Otherwise, with wake-up on, final
 * results are scanned for the wake word and listening restarts. initialize must run first, because
 * the callbacks send to its Handler and the stop methods call the recognizer.
 */
package com.drasavia.etzy.asr.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * 说明：语音唤醒与识别，由系统的 SpeechRecognizer 完成（中文），结果以消息发给 initialize 传入的 Handler。
 * 唤醒：反复听，听到唤醒词发 7001；识别：一句话，部分结果发 10002，最终结果发 10003，出错发 10004。
 * 识别结束后，若唤醒开着，继续听唤醒词。
 */
public class AsrManager {

    /*唤醒词：助手的名字，说"小沃小沃"*/
    private static final String WAKE_UP_WORD = "小沃";

    /*发给 Handler 的消息*/
    private static final int MSG_WAKE_UP_SUCCESS = 7001;
    /**
     * Sent when wake-up ends, either through stopWakeUp or because the recognizer cannot listen.
     */
    private static final int MSG_WAKE_UP_EXIT = 7003;
    private static final int MSG_RECOGNIZE_PARTIAL = 10002;
    private static final int MSG_RECOGNIZE_FINAL = 10003;
    private static final int MSG_RECOGNIZE_ERROR = 10004;

    /**
     * One shared instance, and each initialize call replaces its recognizer and Handler.
     */
    private static AsrManager sInstance;

    private Handler mHandler;
    private SpeechRecognizer mRecognizer;
    private Intent mRecognizeIntent;
    /*唤醒是否开着*/
    private boolean mWakeUpOn = false;
    /*是否在识别命令（识别时不听唤醒词）*/
    private boolean mRecognizing = false;

    public static synchronized AsrManager getInstance() {
        if (sInstance == null) {
            sInstance = new AsrManager();
        }
        return sInstance;
    }

    public void initialize(Context context, Handler handler) {
        // A repeated initialize destroys the old recognizer so its listener stops reporting to the
        // old Handler. Both flags are reset, so wake-up must be started again.
        if (mRecognizer != null) {
            mRecognizer.destroy();
        }
        mHandler = handler;
        mWakeUpOn = false;
        mRecognizing = false;

        mRecognizeIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mRecognizeIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        mRecognizeIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
        // Asks the service for onPartialResults calls, which feed MSG_RECOGNIZE_PARTIAL.
        mRecognizeIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        mRecognizeIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());

        mRecognizer = SpeechRecognizer.createSpeechRecognizer(context.getApplicationContext());
        mRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onError(int error) {
                // An error during a command ends that command and sends the error code as arg1. If
                // wake-up is on, the wake loop then resumes.
                if (mRecognizing) {
                    mRecognizing = false;
                    mHandler.obtainMessage(MSG_RECOGNIZE_ERROR, error, 0).sendToTarget();
                    if (mWakeUpOn) {
                        listen();
                    }
                } else if (mWakeUpOn) {
                    // Only these two codes mean the session ended without usable speech.
                    // Restarting on them keeps the wake loop running.
                    if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                        // 没听到话，接着听
                        listen();
                    } else {
                        // 听不了（无权限、无识别服务等），唤醒结束
                        mWakeUpOn = false;
                        mHandler.sendEmptyMessage(MSG_WAKE_UP_EXIT);
                    }
                }
            }

            @Override
            public void onResults(Bundle results) {
                ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (mRecognizing) {
                    mRecognizing = false;
                    // The best text goes out as msg.obj. It is "" when the list is null or empty,
                    // so the Handler always gets a String.
                    mHandler.obtainMessage(MSG_RECOGNIZE_FINAL, bestText(texts)).sendToTarget();
                    if (mWakeUpOn) {
                        listen();
                    }
                } else if (mWakeUpOn) {
                    if (texts != null) {
                        for (String text : texts) {
                            // A substring test on every alternative, so the wake word inside
                            // longer speech also wakes; for example "小沃小沃打开" matches. At most one
                            // message is sent per result.
                            if (text.contains(WAKE_UP_WORD)) {
                                mHandler.sendEmptyMessage(MSG_WAKE_UP_SUCCESS);
                                break;
                            }
                        }
                    }
                    // Listening restarts whether or not the word was found, so the loop continues
                    // until stopWakeUp or a command changes the flags.
                    listen();
                }
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                // Partial results outside a command are dropped, because the wake loop looks only
                // at final results.
                if (mRecognizing) {
                    ArrayList<String> texts = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    mHandler.obtainMessage(MSG_RECOGNIZE_PARTIAL, bestText(texts)).sendToTarget();
                }
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
    }

    public void startListenWakeUp() {
        // During a command only the flag is set. The callback that ends the command then starts
        // the wake loop.
        mWakeUpOn = true;
        if (!mRecognizing) {
            listen();
        }
    }

    public void stopWakeUp() {
        mWakeUpOn = false;
        if (!mRecognizing) {
            mRecognizer.cancel();
        }
        // The exit message is sent even when wake-up was already off.
        mHandler.sendEmptyMessage(MSG_WAKE_UP_EXIT);
    }

    public void startRecognize() {
        // The flag is set before listen, so callbacks of the new session count as a command.
        // listen cancels any running wake session first.
        mRecognizing = true;
        listen();
    }

    /**
     * 停止识别命令；唤醒开着时回到听唤醒词
     */
    public void stopRecognize() {
        if (mRecognizing) {
            mRecognizing = false;
            if (mWakeUpOn) {
                listen();
            } else {
                mRecognizer.cancel();
            }
        }
    }

    private void listen() {
        // 还没 initialize（权限结果先到）时只记下开关，onStart 会再开始
        if (mRecognizer == null) {
            return;
        }
        // Cancelling first ends any running session, so each call begins a fresh one.
        mRecognizer.cancel();
        mRecognizer.startListening(mRecognizeIntent);
    }

    /*识别结果按可信度排列，取第一个*/
    private static String bestText(ArrayList<String> texts) {
        return (texts == null || texts.isEmpty()) ? "" : texts.get(0);
    }
}
