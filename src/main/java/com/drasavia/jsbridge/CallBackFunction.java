package com.drasavia.jsbridge;

/**
 * Answers one page call; call it on the main thread.
 */
public interface CallBackFunction {

    /**
     * data becomes the page callback's second argument, quoted as a JS string.
     */
    void onCallBack(String data);
}
