/*
 * Starts MainActivity under Robolectric with Bluetooth enabled and a real BluetoothLeService bound
 * to it, then lets tests drive the page's NativeBridge interface and play a seat through the
 * Bluetooth shadows. call invokes a handler and returns the last javascript: URL the page loaded,
 * and answer unpacks the reply string from that URL. connectSeat must run before notifyFrame and
 * lastWritten, because it sets gatt and the two characteristics they use. Each step ends by idling
 * the main looper so that posted work runs before the test looks.
 */
package com.drasavia.etzy;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.os.Looper;

import com.drasavia.jsbridge.BridgeWebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: MainActivity as the app joins it (BluetoothLeService really bound), its page's bridge, and a seat
 * behind Robolectric's Bluetooth shadows. Used by the web app's tests.
 */
class WebApp {

    /**
     * Address of the seat that connectSeat plays; the test file imports it statically.
     */
    static final String SEAT = "00:11:22:33:44:55";

    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothLeService service;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /**
     * gatt, notify and write stay null until connectSeat sets them.
     */
    BluetoothGatt gatt;
    BluetoothGattCharacteristic notify;
    BluetoothGattCharacteristic write;

    WebApp() {
        // Enabled before the service and activity start, so the app first sees Bluetooth as on;
        // the state test expects "true" before it turns the adapter off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.setupService(BluetoothLeService.class);
        // Routes bindService for BluetoothLeService to this instance's own binder, so the activity
        // talks to the service the test holds. This must come before buildActivity, since setup()
        // runs the activity's lifecycle, which binds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs what the lifecycle posted to the main looper, such as the service connection
        // callback.
        idle(0);
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task due by then; 0 runs only
     * what is already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Calls a handler as the page does and answers the javascript: URL the web view then loads. */
    String call(String name, String data) {
        BridgeWebView.JsInterface bridge = (BridgeWebView.JsInterface)
                shadowOf(page()).getJavascriptInterface("NativeBridge");
        // "cb" is the callback id that answer's prefix expects in the reply.
        bridge.call(name, data, "cb");
        idle(0);
        // If the handler loaded nothing, this is whatever URL the page loaded before, so a stale
        // reply can come back.
        return shadowOf(page()).getLastLoadedUrl();
    }

    android.webkit.WebView page() {
        return (android.webkit.WebView) activity.webView.getView();
    }

    /** The page's answer to the last call, as MainActivity gave it. */
    static String answer(String url) {
        // A reply is this prefix, a JSON value and a closing ")". For example,
        // ...onCallBack("cb","true") leaves "true" with its quotes after the last character is
        // cut, and the wrapping brackets make ["true"], whose getString(0) is true.
        String prefix = "javascript:window.NativeBridge_onCallBack(\"cb\",";
        if (url == null || !url.startsWith(prefix)) {
            // Any URL not meant for "cb", such as a performViewClick call, gives null rather than
            // an error.
            return null;
        }
        try {
            return new org.json.JSONArray("[" + url.substring(prefix.length(), url.length() - 1) + "]").getString(0);
        } catch (org.json.JSONException e) {
            throw new AssertionError(url);
        }
    }

    /** Connects the seat through the page, then lets the GATT connect and its services be found. */
    void connectSeat(String name) {
        call("NativeConnBluetooth", SEAT + "," + name);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SEAT);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        // Takes the newest GATT, because each connect adds one to the device's list; the reconnect
        // test expects two.
        gatt = shadowDevice.getBluetoothGatts().get(shadowDevice.getBluetoothGatts().size() - 1);
        BluetoothGattService gattService = new BluetoothGattService(
                UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(MainActivity.RECEIVE_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The notify characteristic carries the standard client characteristic configuration
        // descriptor, which is where notifications are switched on.
        notify.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        write = new BluetoothGattCharacteristic(MainActivity.SEND_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        gattService.addCharacteristic(notify);
        gattService.addCharacteristic(write);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // The service is registered before the connection is reported, so the discovery that
        // follows a connection can find it.
        shadowGatt.addDiscoverableService(gattService);
        shadowGatt.notifyConnection(SEAT);
        idle(0);
    }

    /** The seat notifies a status frame. */
    void notifyFrame(byte[] frame) {
        notify.setValue(frame);
        // Calls the app's GATT callback directly, as the stack does for a notification; notify
        // must already hold the frame.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        idle(0);
    }

    /** What the app last wrote to the seat's write characteristic, as hex. */
    String lastWritten() {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        StringBuilder hex = new StringBuilder();
        // A missing write gives "". Each byte becomes two upper-case digits as unsigned, so (byte)
        // 0xAE gives "AE", not a negative number.
        for (byte b : bytes == null ? new byte[0] : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
