package com.drasavia.jsbridge;

/**
 * Native code the page calls by name through BridgeWebView.
 */
public interface BridgeHandler {

    /**
     * Runs on the main thread.
     * @param data     the string the page sent
     * @param function answers the page's callback
     */
    void handler(String data, CallBackFunction function);
}
