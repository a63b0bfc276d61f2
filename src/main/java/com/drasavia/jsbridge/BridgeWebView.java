package com.drasavia.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * X5 WebView whose page calls native handlers by name.
 * <p>
 * The page side:
 * <ul>
 * <li>call: {@code window.NativeBridge.call(handlerName, data, callbackId)}, all three strings;</li>
 * <li>answer: native loads {@code javascript:window.NativeBridge_onCallBack("callbackId","data")}, both
 * arguments JS string literals (JSON-quoted, each '%' written as the JS escape backslash-u0025 so the
 * javascript: URL's percent-decoding leaves the data alone); the page defines
 * {@code window.NativeBridge_onCallBack(id, data)}.</li>
 * </ul>
 * A name with no registered handler goes to the default handler.
 */
public class BridgeWebView extends WebView {

    /**
     * The page reaches this object as window.NativeBridge.
     */
    private static final String JS_INTERFACE_NAME = "NativeBridge";

    private final Map<String, BridgeHandler> mHandlers = new HashMap<>();
    private BridgeHandler mDefaultHandler = new DefaultHandler();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context) {
        super(context);
        addJavascriptInterface(new JsInterface(), JS_INTERFACE_NAME);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors add the interface, so a view inflated from XML has it too.
        addJavascriptInterface(new JsInterface(), JS_INTERFACE_NAME);
    }

    /**
     * A later handler of the same name replaces the earlier one.
     */
    public void registerHandler(String handlerName, BridgeHandler handler) {
        mHandlers.put(handlerName, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        mDefaultHandler = handler;
    }

    /**
     * As a JS string literal that survives the javascript: URL's percent-decoding.
     */
    private static String jsString(String s) {
        return JSONObject.quote(s).replace("%", "\\u0025");
    }

    /**
     * The page's window.NativeBridge; its calls arrive on a WebView thread and run on the main thread.
     */
    public class JsInterface {

        @JavascriptInterface
        public void call(final String handlerName, final String data, final String callbackId) {
            // JavascriptInterface methods run on a WebView thread, while handlers and loadUrl run
            // on the main thread.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // mHandlers is read only here, on the main thread. HashMap is unsynchronized,
                    // so handlers are registered on the main thread too.
                    BridgeHandler handler = mHandlers.get(handlerName);
                    if (handler == null) {
                        // An unregistered name gets the default handler.
                        handler = mDefaultHandler;
                    }
                    handler.handler(data, new CallBackFunction() {
                        @Override
                        public void onCallBack(String answer) {
                            // callbackId is quoted as well, so the page gets back exactly the id
                            // it sent.
                            loadUrl("javascript:window.NativeBridge_onCallBack(" + jsString(callbackId)
                                    + "," + jsString(answer) + ")");
                        }
                    });
                }
            });
        }
    }
}
