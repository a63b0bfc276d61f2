/*
 * Hosts a BridgeWebView that shows a bundled HTML page and registers named native handlers for it,
 * so page scripts can read and write settings in the "etzy" SharedPreferences, scan for and
 * connect to BLE seats through the bound BluetoothLeService, and send hex commands through Send
 * and SendDelay. GATT broadcasts arrive in mGattUpdateReceiver, which tracks mConnected, picks the
 * notify and write characteristics, keeps the last packet in mLastSeatData and counts packets for
 * a heartbeat that rescans and reconnects when a 10-second window passes with no data. Seat
 * history lives as a JSON array of "地址:<address>名称:<name>" strings under "ConnectDevices" and is
 * mirrored in mHistoryDevices. A timed demo and a speech assistant drive the same commands, and
 * every Send hides seat state from the page for 3 seconds.
 */
package com.drasavia.etzy;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.tts.client.SpeechError;
import com.drasavia.etzy.application.MyApplication;
import com.drasavia.etzy.asr.listeners.OnSpeakListener;
import com.drasavia.etzy.asr.manager.AsrManager;
import com.drasavia.etzy.asr.manager.TtsManager;
import com.drasavia.etzy.bleCommunication.constant.CommandHex;
import com.drasavia.etzy.bubblePop.BubblePopupWindow;
import com.drasavia.etzy.constant.IConstant;
import com.drasavia.etzy.utils.BeepUtils;
import com.drasavia.etzy.utils.SharedPrefUtil;
import com.drasavia.etzy.utils.SystemUtil;
import com.drasavia.etzy.zxing.ScanActivity;
import com.drasavia.jsbridge.BridgeHandler;
import com.drasavia.jsbridge.BridgeWebView;
import com.drasavia.jsbridge.CallBackFunction;
import com.drasavia.jsbridge.DefaultHandler;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

import static com.drasavia.etzy.utils.ParseUtil.getHexBytes;

/**
 * One activity holds the WebView bridge, the BLE link, the demo sequence and the voice assistant;
 * they share mConnected, mDeviceAddress and the "ConnectDevices" preference, so a change in one
 * path shows up in the others.
 */
public class MainActivity extends BaseActivity {

    /**
     * Kept as a Context so the anonymous bridge handlers and initDialog can build toasts and
     * dialogs without writing MainActivity.this.
     */
    private Context context = this;
    private String mCompany;
    /**
     * Set in onCreate and handed out by getInstance; nothing shown resets it, so it points at the
     * most recently created instance.
     */
    private static MainActivity mInstance;

    private final static String TAG = "BaseActivity";

    /**
     * Request code passed with ACTION_REQUEST_ENABLE in turnOnBluetooth; onActivityResult has no
     * case for it, so the answer falls to the default branch and is not acted on.
     */
    private static final int REQUEST_CODE_FOR_OPEN_BLUETOOTH = 0x9999;

    // 蓝牙收发数据的特征值 UUID
    public static final UUID RECEIVE_UUID = UUID.fromString(SampleGattAttributes.NOTIFY_DATA);
    public static final UUID SEND_UUID = UUID.fromString(SampleGattAttributes.WRITE_DATA);
    /**
     * Both characteristics stay null until ACTION_GATT_SERVICES_DISCOVERED reaches
     * displayGattServices; Send and displayData write through mSendDataCharacteristic, so writes
     * before discovery pass null to writeData.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic, mSendDataCharacteristic;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected or onDestroy; handlers
     * that use it check for null first, and NativeConnBluetooth answers "无法连接" in that case.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Address of the seat to keep connected, loaded from SharedPrefUtil in onCreate; an empty
     * string means no seat, which makes onResume, reconnectBlueTooth and the disconnect alert skip
     * their work.
     */
    private String mDeviceAddress;
    private String mDeviceName;

    String language;
    String series;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    BridgeWebView webView;
    BridgeWebView webviewshow;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Sorted set of "地址:..名称:.." strings filled by mLeScanCallback; the set drops exact duplicates
     * only, and it is cleared only by NativeUpdataLanya, so results pile up across scans until
     * then.
     */
    TreeSet<String> mScannedDevices;
    /**
     * Address-to-name map rebuilt by initHistoryDevices whenever the stored history changes, so
     * scan callbacks can look up a saved name without reading SharedPreferences.
     */
    private HashMap<String, String> mHistoryDevices = new HashMap<>();

    Bitmap bitmap;
    String path_pic;
    CallBackFunction pic_up_success;
    private CallBackFunction carema_val;
    private CallBackFunction gallery_val;

    /**
     * Either "webView" or "webviewshow"; onKeyDown uses it to decide which of the two views the
     * back key steers, and NativeToAd switches it to the second view.
     */
    String show_which = "webView";
    /**
     * Written by NativeBack; only the value "can_go" lets the back key step back in the main
     * page's history, any other value sends the app to the home screen.
     */
    String go_back;
    /**
     * Holds "NoData" until the first notification, then the last packet as space-separated
     * upper-case hex ending in a newline, as built by displayData.
     */
    private String mLastSeatData = "NoData";
    /**
     * Packets received since the last heartbeat tick; displayData increments it and
     * BlueToothHeartBeatHandler reads and zeroes it, both under mGetBlueToothDataCountLocker.
     */
    private int mGetBlueToothDataCount = 0;
    /**
     * Makes the disconnect dialog, beep and spoken warning happen once per loss of link;
     * ACTION_GATT_CONNECTED clears it so the next drop warns again.
     */
    private boolean mBlueToothDisconnectAlert = false;
    private Object mGetBlueToothDataCountLocker = new Object();

    /**
     * Message code for the heartbeat handler, which ignores messages with any other what value.
     */
    private int BLE_HEART_BEAT = 9999;
    /**
     * Heartbeat period in milliseconds; onCreate waits three periods (30000 ms) before the first
     * check, later checks come every 10000 ms.
     */
    private int BLE_HEART_BEAT_TIME = 10000;
    private final BlueToothHeartBeatHandler mBleHeartBeatHandler = new BlueToothHeartBeatHandler(this);
    private boolean isReconnecting = false;

    /**
     * Delay in milliseconds before the backrest stop commands are sent a second time.
     */
    private final long sendBleDataDelayTime = 150;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//禁止锁屏

        setContentView(R.layout.activity_main);
        // One private preference file holds language, skin, series, VoiceMute, ConnectDevices,
        // ImageSave and headIcon; editor is shared by all handlers and each write uses commit,
        // which writes synchronously.
        sp = getSharedPreferences("etzy", Activity.MODE_PRIVATE);
        editor = sp.edit();

        mInstance = this;

        // If any one of the three permissions is missing, both location permissions are requested
        // with code 147; the audio request waits for that answer in onRequestPermissionsResult so
        // only one system dialog is open at a time.
        if (!SystemUtil.checkNeedPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                || !SystemUtil.checkNeedPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                || !SystemUtil.checkNeedPermission(this, Manifest.permission.RECORD_AUDIO)) {
            // 无位置定位权限；录音权限在它答复后再申请（onRequestPermissionsResult）
            SystemUtil.requestPermission(this, 147, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // The company key chooses which logo paths NativeGetCompanyLogo returns; COMPANY_B is used
        // when nothing has been stored.
        mCompany = SharedPrefUtil.instance(this).getString(IConstant.SP_COMPANY, IConstant.COMPANY_B);

        // Read before bindService so onServiceConnected can connect to the saved seat as soon as
        // the service is bound.
        mDeviceAddress = SharedPrefUtil.instance(this).getString(IConstant.SP_LAST_BLE_ADDRESS, "");
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // Binding completes asynchronously, so mBluetoothLeService is still null while this method
        // runs and bridge calls made before onServiceConnected see no service.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);  //Bind to the BLE service
        // Registered once here and unregistered in onDestroy, so GATT broadcasts are received even
        // while the activity is stopped.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter()); // 只注册一次，onDestroy 中注销
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth; NativeBluetooth and
        // NativeSetBluetooth show a toast in that case.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        mScannedDevices = new TreeSet<>();

        vDemoLayout = findViewById(R.id.layout_demo);
        vDemoState = findViewById(R.id.tv_demo_state);
        webView = findViewById(R.id.webView);
        webviewshow = findViewById(R.id.webViewshow);

        // From JELLY_BEAN the setter is called directly; on older levels it is looked up by
        // reflection, and a missing method only prints a stack trace.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        } else {
            try {
                Method m = webView.getSettings().getClass().getMethod(
                        "setAllowUniversalAccessFromFileURLs", boolean.class);
                if (m != null) {
                    m.invoke(webView.getSettings(), true);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setJavaScriptEnabled(true);

        webviewshow.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);


        webView.getSettings().setUseWideViewPort(true);
        WebSettings setting = webView.getSettings();

        setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        setting.setLoadWithOverviewMode(true);
        setting.setAllowFileAccess(true);
        // LOAD_NO_CACHE makes the page fetch resources fresh each time, while app cache, DOM
        // storage and database storage stay on for data the page keeps itself.
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // DefaultHandler receives bridge messages that name no registered handler.
        webView.setDefaultHandler(new DefaultHandler());

        // The page's alert() calls are shown as a native AlertDialog with one "Yes" button;
        // result.cancel() finishes the script call straight away, and returning true stops the
        // WebView showing its own dialog.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext()).setTitle("  ").setMessage(message)
                        .setPositiveButton("Yes", null);
                builder.create().show();
                result.cancel();
                return true;


            }

        });
        // The page comes from the app's assets, so the page files are shipped inside the APK
        // rather than loaded over the network.
        webView.loadUrl("file:///android_asset/index.html");

        // Handler names registered here must match the names the page calls; a name the page uses
        // that is not registered goes to the DefaultHandler set above.
        registerHandler();
        // 设置一个定期检测当前蓝牙连接情况的 Handler
        mBleHeartBeatHandler.sendEmptyMessageDelayed(BLE_HEART_BEAT, BLE_HEART_BEAT_TIME * 3);

        // 初始化蓝牙断开时的提示框
        initDialog();

        // Tapping the demo state view ends the demo at once: it sends the heat stop, vent stop and
        // one more fixed command, removes queued demo steps and hides the bubble and layout; stop
        // commands already queued by SendDelay on mSendCommandDelayHandler still run.
        vDemoState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Send(getHexBytes(CommandHex.HEAT_STOP), 0);
                Send(getHexBytes(CommandHex.VENT_STOP),0);
                Send(getHexBytes("3C6806AE01FFF70000"),0);

                mPlayDemoHandler.removeCallbacksAndMessages(null);
                if (popWindow != null) {
                    popWindow.removeBubbleView();
                    popWindow.dismiss();
                }
                vDemoLayout.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Registers every bridge name the page can call, each with a data string and a callback for
     * the reply; it also starts the voice assistant and loads stored history, so it must run after
     * the views are found in onCreate.
     */
    void registerHandler() {
        // 接收来自js的数据，并且返回 语言 与 机型
        webView.registerHandler("NativeGetLanguage", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction Callback) {

                // "none" means the user never picked a language; any stored value other than
                // "none", "CN" or "TW" is answered as English below.
                language = sp.getString(IConstant.SP_LANGUAGE, "none");
                series = sp.getString("series", "");


                // The reply is JSON built by string concatenation. With nothing stored and a
                // device country of "US" the reply is type "none", language and local both "US";
                // with "CN" stored, series "X1" and no skin, it is type and language "CN", series
                // "X1", local the device country and skin "orange".
                if (language.equals("none")) {
                    language = getResources().getConfiguration().locale.getCountry();
                    Callback.onCallBack("{\"type\":\"none\",\"series\":\"" + series + "\",\"language\":\"" + language + "\",\"local\":\"" + language + "\",\"skin\":\"" + sp.getString(IConstant.SP_SKIN, "orange") + "\"}");

                } else if (language.equals("CN")) {
                    Callback.onCallBack("{\"type\":\"" + language + "\",\"series\":\"" + series + "\",\"language\":\"" + language + "\",\"local\":\"" + getResources().getConfiguration().locale.getCountry() + "\",\"skin\":\"" + sp.getString(IConstant.SP_SKIN, "orange") + "\"}");
                } else if (language.equals("TW")) {
                    Callback.onCallBack("{\"type\":\"" + language + "\",\"series\":\"" + series + "\",\"language\":\"" + language + "\",\"local\":\"" + getResources().getConfiguration().locale.getCountry() + "\",\"skin\":\"" + sp.getString(IConstant.SP_SKIN, "orange") + "\"}");
                } else {
                    Callback.onCallBack("{\"type\":\"EN\",\"series\":\"" + series + "\",\"language\":\"EN\",\"local\":\"" + getResources().getConfiguration().locale.getCountry() + "\",\"skin\":\"" + sp.getString(IConstant.SP_SKIN, "orange") + "\"}");
                }


            }

        });


        // 设置语言
        webView.registerHandler("NativeSetLanguage", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction Callback) {

                // Stores whatever string the page sends; NativeGetLanguage decides later how to
                // treat it.
                editor.putString(IConstant.SP_LANGUAGE, data);
                editor.commit();
                Callback.onCallBack("success");
            }

        });

        // A handler under the empty name that does nothing; calls with an empty name reach it and
        // get no reply.
        webView.registerHandler("", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction Callback) {
            }

        });

        // 设置皮肤
        webView.registerHandler("NativeSetSkin", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction Callback) {
                // The skin is saved for the next NativeGetLanguage reply, which echoes it as
                // "skin"; the page gets no callback here.
                editor.putString(IConstant.SP_SKIN, data);
                editor.commit();
            }

        });


        //  设置返回上一页
        webView.registerHandler("NativeBack", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                // Only stored here; onKeyDown reads it when the back key is pressed.
                go_back = data;
            }
        });

        // 查看本地蓝牙开启状态
        webView.registerHandler("NativeBluetooth", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                if (mBluetoothAdapter == null) {
                    Toast.makeText(context, "当前设备不支持蓝牙功能！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Replies with the adapter state as the string "true" or "false".
                boolean is_open = mBluetoothAdapter.isEnabled();
                Callback.onCallBack(is_open + "");
            }
        });
        // 设置本地蓝牙开启
        webView.registerHandler("NativeSetBluetooth", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                if (mBluetoothAdapter == null) {
                    Toast.makeText(context, "当前设备不支持蓝牙功能！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // turnOnBluetooth only shows the system enable request, and "true" is sent back
                // before the user answers, so the reply does not confirm Bluetooth is on.
                turnOnBluetooth();
                Callback.onCallBack("true");
            }
        });

        // 刷新蓝牙的 handler
        webView.registerHandler("NativeScan", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Log.e("seatlog", "NativeScan begin");
                // Scanning starts only with both location permissions granted; otherwise one
                // permission request is sent and mRequestPermission blocks repeat requests until
                // onRequestPermissionsResult resets it. No reply is sent, because results collect
                // in mScannedDevices for NativeStopScan.
                if (SystemUtil.checkNeedPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && SystemUtil.checkNeedPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                } else if (!mRequestPermission) {
                    mRequestPermission = true;
                    // 无位置定位权限
                    SystemUtil.requestPermission(MainActivity.this, 147, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            }
        });


        // 关闭蓝牙刷新的时候的回调
        webView.registerHandler("NativeStopScan", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                // Stopping the scan and replying happen together; the reply is the set's toString,
                // a bracketed comma-space list such as "[地址:AA:BB:CC:DD:EE:FF名称:Seat]", not a JSON
                // array.
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                Log.e("seatlog", "NativeStopScan list:" + mScannedDevices.toString());
                Callback.onCallBack(mScannedDevices.toString());

            }
        });

        // 连接蓝牙 判断连接是否成功
        webView.registerHandler("NativeConnBluetooth", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Log.i("ljback", data);
                List list = new ArrayList<String>();
                // The page sends "address,name"; text before the first comma is the address and
                // the rest is the name, so "AA:BB:CC:DD:EE:FF,My Seat" gives that address and "My
                // Seat". Data with no comma makes substring throw, because indexOf returns -1.
                String address = data.substring(0, data.indexOf(","));
                String bt_name = data.substring(data.indexOf(",") + 1, data.length());
                Boolean connected;
                if (mBluetoothLeService != null) {
                    // Only when connect returns true are the address and name saved and the
                    // history updated; the actual link state arrives later through
                    // mGattUpdateReceiver.
                    connected = mBluetoothLeService.connect(address);
                    Log.i("isconned", connected + "");
                    if (connected) {
                        // 将当前连接到的蓝牙保存到 SP 中
                        SharedPrefUtil.instance(MainActivity.this).putString(IConstant.SP_LAST_BLE_NAME, bt_name);
                        SharedPrefUtil.instance(MainActivity.this).putString(IConstant.SP_LAST_BLE_ADDRESS, address);
                        mDeviceName = bt_name;
                        mDeviceAddress = address;

                        String historyDevicesJson = sp.getString("ConnectDevices", "NoData");
                        Log.i("device", historyDevicesJson);
                        // "NoData" is the default used when no history exists, so the new seat
                        // becomes the first entry.
                        if (historyDevicesJson.equals("NoData")) {
                            list.add("地址:" + address + "名称:" + bt_name);
                        } else {
                            // The check runs on the raw JSON text; if the address appears
                            // anywhere, the call answers at once and the stored entry, including
                            // its old name, is left as it was.
                            if (historyDevicesJson.contains(address)) {
                                Callback.onCallBack(connected.toString());
                                return;
                            }
                            try {
                                JSONArray jsonArray = new JSONArray(historyDevicesJson);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    list.add(jsonArray.getString(i));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Guards against an identical "地址..名称.." string; an existing entry for
                            // the same address with another name was already handled by the check
                            // above.
                            if (!list.contains("地址:" + address + "名称:" + bt_name))
                                list.add("地址:" + address + "名称:" + bt_name);
                        }
                        Log.i("device", list.toString());

                        // The list is copied into a fresh JSONArray, saved, and fed to
                        // initHistoryDevices so the in-memory map matches the stored text.
                        JSONArray arrJson = new JSONArray();

                        for (int i = 0; i < list.size(); i++) {
                            try {
                                arrJson.put(i, list.get(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        String listJson = arrJson.toString();
                        editor.putString("ConnectDevices", listJson);
                        editor.commit();
                        initHistoryDevices(listJson);

                    }
                    Callback.onCallBack(connected.toString());
                } else {
                    // Sent when the service is not bound yet, instead of "true" or "false".
                    Callback.onCallBack("无法连接");
                }


            }
        });

        // 查询蓝牙连接状态
        webView.registerHandler("NativeStateLanya", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                // Replies "1" when mConnected is set and "0" otherwise.
                Log.e("seatlog", "Lanya State mConnected state is " + mConnected);
                if (mConnected) {
                    Callback.onCallBack("1");
                } else {
                    Callback.onCallBack("0");
                }

            }
        });


        // 获取座椅
        webView.registerHandler("NativeGetSeats", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                // Each history entry gets the seat's photo path appended after "头像:", for example
                // "地址:AA:BB:CC:DD:EE:FF名称:Seat头像:img/hp_head.png" when no photo file exists.
                String value = sp.getString("ConnectDevices", "NoData");

                try {
                    JSONArray jsonArray = new JSONArray(value);
                    JSONArray arrJson = new JSONArray();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String temp = jsonArray.getString(i);
                        // Characters 3 to 19 are the 17-character address that follows the
                        // three-character prefix "地址:", so entries must keep that exact layout.
                        String address = temp.substring(3, 20);
                        File file = getDevicePhoto(address);
                        arrJson.put(i, temp + "头像:" + (file.exists() ? file.getAbsolutePath() : "img/hp_head.png"));
                    }
                    // Any exception, including "NoData" not parsing as JSON, is swallowed, and the
                    // page then receives the stored value unchanged.
                    value = arrJson.toString();

                } catch (Exception e) {
                }
                Log.i("NativeGetSeats", "value is " + value);
                Callback.onCallBack(value);

            }
        });

        // 设置消音
        webView.registerHandler("NativeSetMute", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                // Flips the stored flag regardless of the data sent, sends no reply, and logs the
                // value from before the flip.
                boolean mute = sp.getBoolean("VoiceMute", false);
                editor.putBoolean("VoiceMute", !mute);
                editor.commit();
                Log.e(TAG, "NativeSetMute" + mute);
            }

        });
        // 获取消音状态
        webView.registerHandler("NativeGetMute", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                boolean mute = sp.getBoolean("VoiceMute", false);
                // Reports the stored flag as "MuteOn" or "MuteOff"; the flag defaults to off.
                Callback.onCallBack(mute ? "MuteOn" : "MuteOff");
            }
        });

        // 启用锁定功能
        webView.registerHandler("NativeSetLock", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                // The page supplies the command as a hex string and it is sent once, with no
                // repeat.
                Send(getHexBytes(data),0);
            }
        });

        // 靠背向前
        webView.registerHandler("NativeSeatLeft", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Log.e("seatlog11", "NativeSeatLeft");
                // Each movement command is sent now and again 100 ms later through SendDelay; the
                // second copy is sent only if the link is still up when it runs.
                Send(getHexBytes("3C6906AE01BFFF4000"), 0);
                SendDelay(getHexBytes("3C6906AE01BFFF4000"), 100);
            }
        });
        // 靠背停止
        webView.registerHandler("NativeSeatLeft_S", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Log.e("seatlog11", "NativeSeatLeft_S");
                // The stop command is repeated after sendBleDataDelayTime (150 ms); the same stop
                // bytes are used for both backrest directions.
                Send(getHexBytes("3C6906AE01BFFF0000"), 0);
                SendDelay(getHexBytes("3C6906AE01BFFF0000"), sendBleDataDelayTime);
            }
        });
        // 靠背向后
        webView.registerHandler("NativeSeatRight", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Log.e("seatlog11", "NativeSeatRight");
                Send(getHexBytes("3C6906AE01BFFF8000"), 0);
                SendDelay(getHexBytes("3C6906AE01BFFF8000"), 100);
            }
        });
        // 靠背停止
        webView.registerHandler("NativeSeatRight_S", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Log.e("seatlog11", "NativeSeatRight_S");
                Send(getHexBytes("3C6906AE01BFFF0000"), 0);
                SendDelay(getHexBytes("3C6906AE01BFFF0000"), sendBleDataDelayTime);
            }
        });

        // 座椅向前
        webView.registerHandler("NativeISOLeft", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Log.e("seatlog11", "NativeISOLeft");
                // Seat movement uses CommandHex constants and repeats after 100 ms; the matching
                // stop handlers below repeat after 200 ms.
                Send(getHexBytes(CommandHex.SEAT_LEFT), 0);
                SendDelay(getHexBytes(CommandHex.SEAT_LEFT), 100);
            }
        });
        // 座椅停止
        webView.registerHandler("NativeISOLeft_S", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Log.e("seatlog11", "NativeISOLeft_S");
                Send(getHexBytes(CommandHex.SEAT_LEFT_STOP), 0);
                SendDelay(getHexBytes(CommandHex.SEAT_LEFT_STOP), 200);
            }
        });

        // 座椅向后
        webView.registerHandler("NativeISORight", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Log.e("seatlog11", "NativeISORight");
                Send(getHexBytes(CommandHex.SEAT_RIGHT), 0);
                SendDelay(getHexBytes(CommandHex.SEAT_RIGHT), 100);
            }
        });
        // 座椅停止
        webView.registerHandler("NativeISORight_S", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Log.e("seatlog11", "NativeISORight_S");
                Send(getHexBytes(CommandHex.SEAT_RIGHT_STOP), 0);
                SendDelay(getHexBytes(CommandHex.SEAT_RIGHT_STOP), 200);
            }
        });

        // 关闭加热
        webView.registerHandler("NativeHClose", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                // The heat stop repeats after 500 ms, while every other heat and vent level in
                // this group repeats after 100 ms.
                Send(getHexBytes(CommandHex.HEAT_STOP), 0);
                SendDelay(getHexBytes(CommandHex.HEAT_STOP), 500);
            }
        });
        //加热1档
        webView.registerHandler("NativeH1", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Send(getHexBytes(CommandHex.HEAT_ONE), 0);
                SendDelay(getHexBytes(CommandHex.HEAT_ONE), 100);
            }
        });
        //加热2档
        webView.registerHandler("NativeH2", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Send(getHexBytes(CommandHex.HEAT_TWO), 0);
                SendDelay(getHexBytes(CommandHex.HEAT_TWO), 100);
            }
        });
        //加热3档
        webView.registerHandler("NativeH3", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Send(getHexBytes(CommandHex.HEAT_THREE), 0);
                SendDelay(getHexBytes(CommandHex.HEAT_THREE), 100);
            }
        });

        //通风关闭
        webView.registerHandler("NativeVClose", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Send(getHexBytes(CommandHex.VENT_STOP), 0);
                SendDelay(getHexBytes(CommandHex.VENT_STOP), 100);
            }
        });
        //通风1档
        webView.registerHandler("NativeV1", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Send(getHexBytes(CommandHex.VENT_ONE), 0);
                SendDelay(getHexBytes(CommandHex.VENT_ONE), 100);
            }
        });
        //通风2档
        webView.registerHandler("NativeV2", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Send(getHexBytes(CommandHex.VENT_TWO), 0);
                SendDelay(getHexBytes(CommandHex.VENT_TWO), 100);
            }
        });
        //通风3档
        webView.registerHandler("NativeV3", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Send(getHexBytes(CommandHex.VENT_THREE), 0);
                SendDelay(getHexBytes(CommandHex.VENT_THREE), 100);
            }
        });

        // 发送页面传入的记忆指令
        webView.registerHandler("NativeSetMem", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                // Unlike the fixed M1–M3 handlers below, the memory command bytes here come from
                // the page.
                Send(getHexBytes(data), 0);
            }
        });

        // M1
        webView.registerHandler("NativeM1", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                // M1, M2 and M3 each send one fixed command once; dealResult sends the same three
                // for the spoken "角度" commands and demo step 12 sends the M1 command.
                Send(getHexBytes("3C6806AE01FFFE0001"), 0);
            }
        });
        // M2
        webView.registerHandler("NativeM2", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Send(getHexBytes("3C6806AE01FFFD0002"), 0);
            }
        });
        // M3
        webView.registerHandler("NativeM3", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Send(getHexBytes("3C6806AE01FFFB0004"), 0);
            }
        });

        // 解绑
        webView.registerHandler("NativeRemoveLanya", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                // 把绑定过的消息从 SP 中删除
                String value = sp.getString("ConnectDevices", "NoData");
                // Only when the removed seat is the current one and the service is bound are the
                // saved address and name cleared, the link closed and mConnected cleared; with
                // mDeviceAddress empty, later disconnect broadcasts and heartbeat ticks no longer
                // warn or reconnect.
                if (!TextUtils.equals(data, mDeviceAddress) || mBluetoothLeService == null) {
                    // 因为当前连接的蓝牙不需要解绑，不做处理
                } else {
                    // 解绑时删除当前的数据,并且断开当前的蓝牙
                    SharedPrefUtil.instance(MainActivity.this).putString(IConstant.SP_LAST_BLE_ADDRESS, "");
                    SharedPrefUtil.instance(MainActivity.this).putString(IConstant.SP_LAST_BLE_NAME, "");
                    mDeviceAddress = "";
                    mDeviceName = "";
                    mBluetoothLeService.disconnect();
                    mConnected = false;
                    // 连接的蓝牙断开，需要弹框提示用户
                    if (!mBlueToothDisconnectAlert && disconnectDialog != null && !disconnectDialog.isShowing() && mBluetoothLeService != null) {
                        disconnectDialog.show();
                        // 当前有在工作的 activity 的时候，进行提示
                        if (MyApplication.mActivityCount > 0) {
                            Log.e("seatlog", "mActivityCount > 0");
                            BeepUtils.getInstance(MainActivity.this).playBeepSoundAndVibrate();
                        }
                        TtsManager.getInstance().speak(getString(R.string.disconnect_bluetooth_msg));
                        mBlueToothDisconnectAlert = true;
                    }
                }
                try {
                    // Entries are removed by substring match, so every entry that contains the
                    // data string anywhere is dropped, whether or not it was the connected seat.
                    if (!value.equals("NoData") && value.contains(data)) {
                        JSONArray arrJson = new JSONArray();
                        JSONArray jsonArray = new JSONArray(value);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (!jsonArray.getString(i).contains(data)) {
                                arrJson.put(jsonArray.getString(i));
                            }
                        }
                        String listJson = arrJson.toString();
                        editor.putString("ConnectDevices", listJson);
                        editor.commit();
                        initHistoryDevices(listJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        webView.registerHandler("NativeUpdataLanya", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                // The page sends a whole new history array, which replaces the stored one without
                // any check on its contents.
                Log.e("seatlog", "NativeUpdataLanya is " + data);
                editor.putString("ConnectDevices", data);
                editor.commit();
                try {
                    if (data.contains(mDeviceAddress)) {
                        JSONArray jsonArray = new JSONArray(data);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (jsonArray.getString(i).contains(mDeviceAddress)) {
                                // 更新当前账号的数据
                                if (jsonArray.getString(i).length() > 23) {
                                    // Index 23 skips the 3-character "地址:", the 17-character
                                    // address and the 3-character "名称:", so
                                    // "地址:AA:BB:CC:DD:EE:FF名称:Seat" gives "Seat".
                                    mDeviceName = jsonArray.getString(i).substring(23);
                                    SharedPrefUtil.instance(MainActivity.this).putString(IConstant.SP_LAST_BLE_NAME, mDeviceName);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 更新全局的数据
                initHistoryDevices(data);
                // Clearing the scan set makes the next scan list devices under the updated names
                // from mHistoryDevices.
                mScannedDevices.clear();
            }
        });

        // 连接蓝牙的name返回
        webView.registerHandler("NativeGetConnectDeviceName", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                // Replies "disconnect" when no seat is saved or the link is down; otherwise it
                // sends the name, cut to its first 10 characters when longer.
                if (!TextUtils.isEmpty(mDeviceAddress)) {
                    if (mConnected) {
                        if (mDeviceName.length() > 10) {
                            Callback.onCallBack(mDeviceName.substring(0, 10));
                        } else {
                            Callback.onCallBack(mDeviceName);
                        }
                    } else {
                        Callback.onCallBack("disconnect");
                    }
                } else {
                    Callback.onCallBack("disconnect");
                }


            }
        });


        // 返回座椅获取到的状态
        webView.registerHandler("NativeGetDataByLy", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                // For 3 seconds after any Send the page gets an empty string, so it does not show
                // state read before the command took effect.
                if (stopShowState) {
                    Callback.onCallBack("");
                } else {
                    // URL-encoding turns spaces into "+" and the newline into "%0A", and both are
                    // then removed; "3D 01 \n" becomes "3D+01+%0A" and is sent as "3D01".
                    String btData = URLEncoder.encode(mLastSeatData).replaceAll("\\+", "").replaceAll("%0A", "");
                    Log.e(TAG, "NativeGetDataByLy data: " + btData);
                    Callback.onCallBack(btData);
                }
            }
        });

        // 保存座椅背景
        webView.registerHandler("NativeSaveImg", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Log.i("NativeSetImg", data);
                // Stored as given; NativeGetImg returns it unchanged, or "NoData" when nothing was
                // saved.
                editor.putString("ImageSave", data);
                editor.commit();
            }
        });


        // 座椅背景获取
        webView.registerHandler("NativeGetImg", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                String value = sp.getString("ImageSave", "NoData");
                Log.i("NativeGetImg", value);
                Callback.onCallBack(value);
            }
        });

        // 广告
        webView.registerHandler("NativeToAd", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                Log.i("guanggao", "===" + data + "---");
                // The main page is hidden and the second WebView loads the URL from the page;
                // show_which tells onKeyDown to steer the second view until back returns to the
                // main one.
                webView.setVisibility(View.GONE);
                webviewshow.loadUrl(data);
                webviewshow.setVisibility(View.VISIBLE);
                show_which = "webviewshow";

            }
        });

        // 打开页面
        webView.registerHandler("NativeOpenUrl", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                // Opens the page-supplied URI in whatever app handles ACTION_VIEW; startActivity
                // throws ActivityNotFoundException when none does.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(data);
                intent.setData(content_url);
                startActivity(intent);
            }
        });

        webView.registerHandler("", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction Callback) {
            }

        });

        // 退出app
        webView.registerHandler("NativeAppOut", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                // Ends the whole process immediately, so onPause, onStop and onDestroy do not run
                // and no stop commands are sent.
                System.exit(1);
            }
        });

        // 获取当前蓝牙连接的头像
        webView.registerHandler("NativeGetHeadIcon", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                // The photo is looked up by the current address; "img/hp_head.png" is the
                // page-relative fallback when no file exists.
                File headIcon = getDevicePhoto(mDeviceAddress);
                String result = "img/hp_head.png";
                if (headIcon.exists()) {
                    result = headIcon.getAbsolutePath();
                }
                Log.d("seatlog", "headIcon is " + result);
                Callback.onCallBack(result);
            }
        });

        webView.registerHandler("NativeSavePic", new BridgeHandler() {

            @Override
            public void handler(String data, final CallBackFunction Callback) {
                // Uploads the cropped photo as a multipart form with fields a=setpic, address and
                // pic; photopath is set only by the REQUEST_CROP branch of onActivityResult, so a
                // crop must have finished first.
                RequestParams params = new RequestParams(BaseActivity.IMG_URL);
                Log.i("qwer", BaseActivity.IMG_URL);
                params.addBodyParameter("a", "setpic");
                params.addBodyParameter("address", mPhotoSeatAddress);
                params.addBodyParameter("pic", new File(photopath));
                params.setMultipart(true);

                x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        Log.i("uploadlog", result);
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            String path = "";
                            if (jsonObj.has("path")) {
                                path = jsonObj.getString("path");
                            }
                            // Every backslash is removed from the returned path before it is saved
                            // under "headIcon"; the page then gets "success".
                            path = path.replaceAll("\\\\", "");
                            editor.putString("headIcon", path);
                            editor.commit();
                            Callback.onCallBack("success");
                        } catch (Exception e) {
                            // A reply that is not valid JSON ends here and the page gets "fail";
                            // an empty "path" still counts as success.
                            Callback.onCallBack("fail");
                        }
                    }

                    @Override
                    public void onError(Throwable throwable, boolean isOnCallback) {
                        // Network or server errors also reply "fail"; cancellation and completion
                        // send nothing.
                        Callback.onCallBack("fail");
                    }

                    @Override
                    public void onCancelled(org.xutils.common.Callback.CancelledException e) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });


            }
        });


        webView.registerHandler("NativePhoto", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction Callback) {
                // The seat address names the file the crop will write through getDevicePhoto, and
                // the callback is kept so onActivityResult can answer after the crop.
                mPhotoSeatAddress = data;
                Log.i("pic_up_id", mPhotoSeatAddress);
                mAlbumCallback = Callback;
                openAlbum();

            }
        });
        webView.registerHandler("NativeCamera", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction Callback) {
                // Same as NativePhoto, but the camera callback is kept and the photo source will
                // be the camera.
                mPhotoSeatAddress = data;
                Log.i("pic_up_id", mPhotoSeatAddress);
                mCameraCallback = Callback;
                openCamera();
            }
        });

        // 跳转到扫描页
        webView.registerHandler("NativeToScanQRCode", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction Callback) {
                // Opens the QR scan screen; the page gets no reply.
                Intent intent = new Intent(MainActivity.this, ScanActivity.class);
                startActivity(intent);
            }
        });


        // 演示
        webView.registerHandler("NativeToDemo", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction Callback) {
                // 蓝牙连接或者断开都显示演示界面
                vDemoLayout.setVisibility(View.VISIBLE);
                // Clearing the stop flag lets each step schedule the next; step 0 starts after
                // 1000 ms.
                mPlayDemoStopped = false;
                mPlayDemoHandler.sendEmptyMessageDelayed(0, 1000);
            }
        });

        // 跳转到免责声明
        webView.registerHandler("NativeToAgreement", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction Callback) {

                // Opens a fixed web page in an external app through ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse("http://www.seatmaker.example/newsinfo/424902.html");
                intent.setData(content_url);
                startActivity(intent);
            }
        });

        // 获取ad图片
        webView.registerHandler("NativeGetAdInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                // Always answers with the same bundled image path, whatever data is sent.
                Callback.onCallBack("img/ad.jpg");
            }
        });


        // 设置series
        webView.registerHandler("NativeSetSeries", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                // Saved for NativeGetLanguage, which returns it as "series".
                editor.putString("series", data);
                editor.commit();
            }
        });

        // 根据当前的公司来取logo
        webView.registerHandler("NativeGetCompanyLogo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction Callback) {
                // The data names what is wanted: "company" returns mCompany itself, while "home",
                // "about" and "ad" map the company to an image path. Data or a company value
                // outside these cases gets no reply.
                if (TextUtils.equals(data, "company")) {
                    Callback.onCallBack(mCompany);
                } else if (TextUtils.equals(data, "home")) {
                    if (TextUtils.equals(mCompany, IConstant.COMPANY_A)) {
                        Callback.onCallBack("img/hp_logo_a.png");
                    } else if (TextUtils.equals(mCompany, IConstant.COMPANY_B)) {
                        Callback.onCallBack("img/hp_logo_b.png");
                    } else if (TextUtils.equals(mCompany, IConstant.COMPANY_VOLKSWAGEN)) {
                        Callback.onCallBack("img/hp_logo_babycabin.png");
                    } else if (TextUtils.equals(mCompany, IConstant.COMPANY_BENTLEY)) {
                        Callback.onCallBack("img/hp_logo_babycabin.png");
                    }
                } else if (TextUtils.equals(data, "about")) {
                    if (TextUtils.equals(mCompany, IConstant.COMPANY_A)) {
                        Callback.onCallBack("img/ab_logo_a.png");
                    } else if (TextUtils.equals(mCompany, IConstant.COMPANY_B)) {
                        Callback.onCallBack("img/hp_logo_b.png");
                    } else if (TextUtils.equals(mCompany, IConstant.COMPANY_VOLKSWAGEN)) {
                        Callback.onCallBack("img/ab_logo_babycabin.png");
                    } else if (TextUtils.equals(mCompany, IConstant.COMPANY_BENTLEY)) {
                        Callback.onCallBack("img/ab_logo_babycabin.png");
                    }
                } else if (TextUtils.equals(data, "ad")) {
                    if (TextUtils.equals(mCompany, IConstant.COMPANY_A) || TextUtils.equals(mCompany, IConstant.COMPANY_B)) {
                        Callback.onCallBack("img/home_ad_foru.png");
                    } else if (TextUtils.equals(mCompany, IConstant.COMPANY_VOLKSWAGEN) || TextUtils.equals(mCompany, IConstant.COMPANY_BENTLEY)) {
                        Callback.onCallBack("img/home_ad_babycabin.jpg");
                    }
                }
            }
        });

        // Test button that calls the page's performViewClick with "heat_1", the same call the
        // voice assistant makes.
        findViewById(R.id.btn_test).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                performViewClick("heat_1");
            }

        });

        // The voice assistant is set up here, so it starts when onCreate calls registerHandler.
        initVoice();

        // Fills mHistoryDevices from stored history at startup so scans can show saved names
        // straight away.
        String connect = sp.getString("ConnectDevices", "NoData");
        if (!connect.equals("NoData")) {
            initHistoryDevices(connect);
        }
    }


    // 初始化本地保存的蓝牙连接历史，省去每次查 SP 比较耗时
    private void initHistoryDevices(String connect) {
        try {
            // The map is cleared before parsing, so text that fails as JSON leaves it empty, and
            // an entry that fails part-way leaves only the entries read before it.
            mHistoryDevices.clear();
            JSONArray jsonArray = new JSONArray(connect);
            for (int i = 0; i < jsonArray.length(); i++) {
                String temp = jsonArray.getString(i);
                int namePos = temp.indexOf("名称");
                // The address runs from 3 characters after "地址" up to "名称", and the name starts 3
                // characters after "名称"; "地址:AA:BB:CC:DD:EE:FF名称:Seat" maps AA:BB:CC:DD:EE:FF to
                // Seat. An entry without "名称" makes substring throw, which this catch does not
                // handle.
                String address = temp.substring(temp.indexOf("地址") + 3, namePos);
                String name = temp.substring(namePos + 3);
                mHistoryDevices.put(address, name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void performViewClick(String id) {
        // Runs the page's JavaScript function performViewClick with the id in single quotes, so
        // the page UI follows commands given by voice or the test button.
        webView.loadUrl("javascript:performViewClick('" + id + "')");
    }

    //初始化蓝牙服务，创建一个与服务关联的连接
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If initialize fails, finish is called; otherwise a saved address is connected at
            // once, which is why onCreate reads mDeviceAddress before binding.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e("conn", "Unable to initialize Bluetooth");
                finish();
            }
            if (!TextUtils.isEmpty(mDeviceAddress)) {
                mBluetoothLeService.connect(mDeviceAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service process goes away unexpectedly; later handler calls see null
            // and skip the service.
            mBluetoothLeService = null;
        }
    };

    // 扫描到的蓝牙设备，优先使用历史记录中保存的名称
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results are handled on the UI thread, the same thread as the bridge handlers
            // that read and clear mScannedDevices.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A saved name takes priority over the advertised one; a device with neither
                    // is left out of the list.
                    String name = mHistoryDevices.get(device.getAddress());
                    if (TextUtils.isEmpty(name)) {
                        name = device.getName();
                    }
                    if (!TextUtils.isEmpty(name)) {
                        String deviceInfo = "地址:" + device.getAddress() + "名称:" + name;
                        Log.d("seatlog", "Add " + deviceInfo);
                        mScannedDevices.add(deviceInfo);
                    }
                }
            });
        }
    };

    private static final int REQUEST_CAMERA = 3000;// 拍照
    private static final int REQUEST_ALBUM = 3001;// 选择照片
    private static final int REQUEST_CROP = 3002;// 照片裁切


    //打开相册
    private void openAlbum() {
        // Picks an image from the shared media store; the result comes back as REQUEST_ALBUM.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_ALBUM);
    }

    //打开照相
    private static File mPhotoFile = null;

    private void openCamera() {

        // The file is only a path with a timestamp name; nothing is written until the camera app
        // saves the picture.
        mPhotoFile = getEmptyImageFile();
        if (mPhotoFile == null) {
            return;
        }

        // The permission request and the camera launch below happen in the same call, without
        // waiting for the answer; onRequestPermissionsResult has no case for code 145.
        SystemUtil.requestPermission(this, 145, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String state = Environment.getExternalStorageState();  //拿到sdcard是否可用的状态码
        if (state.equals(Environment.MEDIA_MOUNTED)) {  //如果sdcard可用
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, mPhotoFile.getName());
                pictureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            } else {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                pictureUri = Uri.fromFile(mPhotoFile);  //指定图片输出地址
            }
            // If the MediaStore insert returns null, no camera is started and the page's callback
            // never gets a reply.
            if (pictureUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);   //将拍取的照片保存到指定URI
                startActivityForResult(intent, REQUEST_CAMERA);
            }
        }
    }

    //裁切照片
    private void startPhotoZoom(Uri uri) {
        // Sends the image to a crop activity using the action string
        // "com.android.camera.action.CROP"; the result returns as REQUEST_CROP.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        //下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY 是裁剪图片宽高
        intent.putExtra("outputX", MyApplication.SCREEN_W);
        // Asks for a square crop whose side equals the screen width from MyApplication.
        intent.putExtra("outputY", MyApplication.SCREEN_W);
        intent.putExtra("return-data", false);
        // The cropped image goes to the seat's photo file in the external cache folder, the same
        // file NativeGetSeats and NativeGetHeadIcon look for; getDevicePhoto never returns null,
        // so the crop always starts.
        File file = getDevicePhoto(mPhotoSeatAddress);
        if (file == null) {
            return;
        } else {
            mImageUri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            startActivityForResult(intent, REQUEST_CROP);
        }

    }

    private final static int PHOTO_REQUEST_CAREMA = 1;// 拍照
    private final static int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
    private final static int PHOTO_REQUEST_CUT = 3;// 结果
    private final static int CROP_PICTURE = 2;
    private static final int RESULT_IMAGE = 100;
    private static final int RESULT_CAMERA = 200;
    /**
     * Filesystem path of the last cropped image, read by NativeSavePic as the upload file.
     */
    private String photopath;
    CallBackFunction mAlbumCallback;
    CallBackFunction mCameraCallback;
    private String mPhotoSeatAddress;
    private Uri imageUri;
    private Uri outputUri;
    private Uri cropImageUri;
    private Uri mImageUri;
    private Uri pictureUri;

    /**
     * 1 after an album pick and 2 after a camera shot; the crop result goes to the callback that
     * matches this value.
     */
    int mPhotoSource;
    File tempFile;

    // 拍照或选图后进行裁切，裁切完成后把图片地址回传给页面
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera and album results both lead to a crop, and only a finished crop answers the page;
        // a cancelled step (resultCode not RESULT_OK) leaves the page's callback unanswered.
        switch (requestCode) {
            case REQUEST_CAMERA:
                mPhotoSource = 2;
                if (pictureUri != null && resultCode == RESULT_OK) {
                    startPhotoZoom(pictureUri);
                }
                break;
            case REQUEST_ALBUM:
                mPhotoSource = 1;
                if (data != null && resultCode == RESULT_OK) {
                    startPhotoZoom(data.getData());
                }
                break;
            case REQUEST_CROP:
                if (mImageUri != null && resultCode == RESULT_OK) {
                    if (mPhotoSource == 1) {
                        mAlbumCallback.onCallBack(mImageUri.toString());
                    } else if (mPhotoSource == 2) {
                        mCameraCallback.onCallBack(mImageUri.toString());
                    }
                    photopath = mImageUri.toString().substring(7);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 返回一个用于拍照的空白文件
     */
    public static File getEmptyImageFile() {
        // The folder under external storage is created on first use with mkdir; its result is not
        // checked.
        File rootDir = new File(Environment.getExternalStorageDirectory(), "Boohee");
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }
        String photoName = System.currentTimeMillis() + ".jpg";
        return new File(rootDir, photoName);
    }

    @SuppressWarnings("resource")
    public static File saveImage(Bitmap bmp) {
        File rootDir = new File(Environment.getExternalStorageDirectory(), "Boohee");
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }
        String photoName = System.currentTimeMillis() + ".jpg";
        File photoFile = new File(rootDir, photoName);
        try (FileOutputStream fos = new FileOutputStream(photoFile)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 15, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return photoFile;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In the main view with history to go back to, only go_back "can_go" steps back; otherwise
        // the home screen is brought up and the activity keeps running.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            if (show_which.equals("webView")) {
                if ("can_go".equals(go_back)) {
                    webView.goBack();
                    return true;
                } else {
                    //不执行父类点击事件，回到桌面
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                    return true;
                }
            }

        }
        if (keyCode == KeyEvent.KEYCODE_BACK && show_which.equals("webviewshow")) {

            // History is cleared before the check, so canGoBack normally reports false and back
            // returns straight to the main page.
            webviewshow.clearHistory();
            webviewshow.clearView();

            if (webviewshow.canGoBack()) {
                webviewshow.goBack();
                return true;
            } else {

                show_which = "webView";
                webviewshow.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                return true;
            }

        }

        // Reached when the main page has no history; the default back handling then finishes the
        // activity.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Walks every characteristic of every discovered service; a match on RECEIVE_UUID with the
     * notify property turns notifications on, which is what produces the ACTION_DATA_AVAILABLE
     * broadcasts.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        //查找RX特征值
        for (BluetoothGattService gattService : gattServices) {
            Log.d("service_uuid", "service_uuid" + gattService.getUuid().toString());
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if (gattCharacteristic.getUuid().equals(RECEIVE_UUID) &&
                        (gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    mNotifyCharacteristic = gattCharacteristic;
                    mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
                }
                if (gattCharacteristic.getUuid().equals(SEND_UUID) &&
                        (0x01 | gattCharacteristic.getProperties()) > 0) {
                    // The write characteristic is set to write without response, and it is the one
                    // Send writes every command to.
                    gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    mSendDataCharacteristic = gattCharacteristic;
                }
            }
        }
    }

    // 当返回读取到的蓝牙数据
    private void displayData(byte[] data) {
        if (data != null) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                // Each byte becomes two upper-case hex digits and a space, so bytes 0x3D and 0x01
                // give "3D 01 " before the newline is added.
                stringBuilder.append(String.format("%02X ", data[i]));
            }
            mLastSeatData = stringBuilder.append("\n").toString();

            // 这个需要回复数据
            mBluetoothLeService.writeData(mSendDataCharacteristic, data);
            Log.e("seatlog", mLastSeatData);

            // 已经收到过回复，计数供心跳检测使用
            synchronized (mGetBlueToothDataCountLocker) {
                mGetBlueToothDataCount++;
            }

        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Asks the service to connect to the saved seat each time the activity returns to the
        // front, if the service is bound.
        if (mBluetoothLeService != null && !TextUtils.isEmpty(mDeviceAddress)) {
            final boolean result = mBluetoothLeService.connect(mDeviceAddress);
            Log.d("onResume", "Connect request result=" + result);
        }
    }


    // 页面暂停时发送停止指令
    @Override
    protected void onPause() {
        super.onPause();
        // 判断app是否在前台
        if (isAppOnForeground()) {
            Log.i("onPause", "app后台运行中");
            Send(getHexBytes("3C6906AE01BFFF0000"), 0);
            Send(getHexBytes("3C6906AE01BFFF0000"), 0);
            Send(getHexBytes("3C6906AE01EFFF0000"), 0);
            Send(getHexBytes("3C6906AE01EFFF0000"), 0);
            // Registers a handler that answers "onPause"; it is registered again on each such
            // pause.
            webView.registerHandler("NativeGetDataByLy1", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction Callback) {
                    Callback.onCallBack("onPause");
                }
            });

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Wake-word listening runs only between onStart and onStop, so the assistant listens only
        // while the activity is visible.
        AsrManager.getInstance().startListenWakeUp();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AsrManager.getInstance().stopRecognize();
        AsrManager.getInstance().stopWakeUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes onCreate's setup: the receiver, pending heartbeat ticks, any reconnect scan, and
        // the service binding.
        unregisterReceiver(mGattUpdateReceiver);
        mBleHeartBeatHandler.removeCallbacksAndMessages(null);
        if (mReconnectScanCallback != null) {
            mBluetoothAdapter.stopLeScan(mReconnectScanCallback); // 找到座椅时要用的服务马上解绑
        }
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }



    String oldresult = "";
    int oldflag = 0;
    int oldlen = 0;

    /**
     * Pulls one 9-byte frame starting at byte 0x3D out of a notification and returns it as "FF"
     * plus 18 upper-case hex digits; a packet holding no 0x3D returns just "FF".
     */
    public String byteToString(byte[] b) {
        String result = "FF";
        // Finishing a split frame: the first 9 - oldlen bytes of this packet are appended to the
        // cached hex and returned without the "FF" prefix. For oldlen 3, six bytes are taken, so
        // this packet needs at least six bytes.
        if (oldflag == 1) {
            String joined = oldresult;
            for (int a = 0; a < 9 - oldlen; a++) {
                String hex = Integer.toHexString(b[a] & 0xFF);
                if (hex.length() == 1) {
                    hex = '0' + hex;
                }
                joined += hex.toUpperCase();
            }
            oldflag = 0;
            oldlen = 0;
            oldresult = "";
            return joined;
        }
        String hex = "";
        int headerIndex = 0;
        //查找3D
        for (headerIndex = 0; headerIndex < b.length; headerIndex++) {
            hex = Integer.toHexString(b[headerIndex] & 0xFF);
            if (hex.equals("3d")) {
                break;
            }
        }
        // When no byte matched, hex holds the last byte scanned, or is empty for an empty array,
        // so the check fails and "FF" is returned.
        if (!hex.equals("3d")) {
            // 没有找到数据头，不需要处理
        } else {
            if (b.length - headerIndex >= 9) {
                for (int a = headerIndex; a < headerIndex + 9; a++) {
                    hex = Integer.toHexString(b[a] & 0xFF);
                    if (hex.length() == 1) {
                        hex = '0' + hex;
                    }
                    result += hex.toUpperCase();

                }
            } else {
                // 数据不完整，先缓存，等待下一包拼接
                oldflag = 1;
                // Fewer than 9 bytes follow the header: the partial hex is cached, and the next
                // call completes it while this call returns "FF". A 5-byte packet with 0x3D at
                // index 2 caches 3 bytes and sets oldlen to 3.
                oldlen = b.length - headerIndex;
                for (int a = headerIndex; a < b.length; a++) {
                    String byteHex = Integer.toHexString(b[a] & 0xFF);
                    if (byteHex.length() == 1) {
                        byteHex = '0' + byteHex;
                    }
                    oldresult += byteHex.toUpperCase();
                }
            }

        }
        return result;
    }

    /**
     * The second argument is not used; every write goes to mSendDataCharacteristic, and nothing is
     * sent unless mConnected is set and the service is bound.
     */
    public void Send(byte sent[], int bleCharacteristicType) {
        if (mConnected) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.writeData(mSendDataCharacteristic, sent);
            }
        }
        // Runs even when nothing was written, so any command attempt hides seat state from the
        // page for 3 seconds.
        pauseShowState();
    }

    public void SendDelay(final byte sent[], long delay) {
        // The delayed copy runs through Send, so it checks the link again when it fires and starts
        // a new 3-second pause.
        mSendCommandDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("seatlog11", "SendDelay");
                Send(sent, 0);
            }
        }, delay);
    }

    private void updateConnectionState(final int resourceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Set only by the GATT broadcasts and cleared by NativeRemoveLanya; every command path checks
     * it before writing.
     */
    private boolean mConnected = false;

    //广播接收器
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A connect clears the alert flag and reloads the display name from the saved
            // last-seat name.
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                mConnected = true;
                mBlueToothDisconnectAlert = false;
                // 如果在连接状态，显示名称
                mDeviceName = SharedPrefUtil.instance(MainActivity.this).
                        getString(IConstant.SP_LAST_BLE_NAME, "");
                Log.e("seatlog", "mConnected state is " + mConnected);
                // 更新菜单项，显示蓝牙连接状态
                invalidateOptionsMenu();
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                mConnected = false;
                Log.e("seatlog", "mConnected state is " + mConnected);
                // The warning needs a saved address, a bound service, a dialog not already shown
                // and no earlier alert for this drop; the beep also needs
                // MyApplication.mActivityCount above zero, while the spoken message does not.
                if (!mBlueToothDisconnectAlert && disconnectDialog != null
                        && !TextUtils.isEmpty(mDeviceAddress)
                        && !disconnectDialog.isShowing()
                        && mBluetoothLeService != null) {
                    disconnectDialog.show();
                    // 当前有在工作的 activity 的时候，进行提示
                    if (MyApplication.mActivityCount > 0) {
                        Log.e("seatlog", "mActivityCount > 0");
                        BeepUtils.getInstance(MainActivity.this).playBeepSoundAndVibrate();
                    }
                    TtsManager.getInstance().speak(getString(R.string.disconnect_bluetooth_msg));
                    mBlueToothDisconnectAlert = true;
                }
                // 更新菜单项，显示蓝牙连接状态
                invalidateOptionsMenu();
                // A reconnect to the saved address is requested straight after every disconnect
                // broadcast, in addition to the heartbeat's rescan.
                if (!TextUtils.isEmpty(mDeviceAddress)) {
                    mBluetoothLeService.connect(mDeviceAddress);
                }
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Service discovery must complete before commands can be sent, because this call
                // fills mSendDataCharacteristic.
                displayGattServices(mBluetoothLeService.getSupportedGattServices());
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                // The packet bytes travel in the EXTRA_DATA extra and are stored, echoed back and
                // counted by displayData.
                displayData(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
            }
        }

    };

    //根据action过滤
    private static IntentFilter makeGattUpdateIntentFilter() {
        // Lists the four actions handled by mGattUpdateReceiver; an action left out here would
        // never reach it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * Looks for this package's process in the running process list at IMPORTANCE_FOREGROUND; a
     * null list is treated as not in the foreground.
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives other classes the instance stored in onCreate, so they can call its public methods
     * such as connectToBlueTooth.
     */
    public static MainActivity getInstance() {
        return mInstance;
    }

    //使用蓝牙链接
    public void connectToBlueTooth(String name, String address) {
        // Like NativeConnBluetooth it connects and appends to "ConnectDevices", but it does not
        // save the last address or name, leaves mDeviceAddress and mHistoryDevices unchanged, and
        // shows "设备已存在" when the address is already stored.
        List list = new ArrayList<String>();
        Boolean connected;
        if (mBluetoothLeService != null) {
            connected = mBluetoothLeService.connect(address);
            Log.i("isconned", connected + "");
            if (connected) {

                String historyDevicesJson = sp.getString("ConnectDevices", "NoData");
                Log.i("device", historyDevicesJson);
                if (historyDevicesJson.equals("NoData")) {

                    list.add("地址:" + address + "名称:" + name);

                } else {
                    if (historyDevicesJson.contains(address)) {
                        Toast.makeText(context, "设备已存在", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        JSONArray jsonArray = new JSONArray(historyDevicesJson);


                        for (int i = 0; i < jsonArray.length(); i++) {
                            list.add(jsonArray.getString(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!list.contains("地址:" + address + "名称:" + name))
                        list.add("地址:" + address + "名称:" + name);

                }
                Log.i("device", list.toString());

                JSONArray arrJson = new JSONArray();

                for (int i = 0; i < list.size(); i++) {
                    try {
                        arrJson.put(i, list.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Log.i("device", arrJson.toString());

                editor.putString("ConnectDevices", arrJson.toString());
                editor.commit();
                Log.i("device", sp.getString("ConnectDevices", "NoData"));
            }
        }
    }

    /**
     * Callback of the current reconnect scan, kept so the next heartbeat or onDestroy can stop it.
     */
    private BluetoothAdapter.LeScanCallback mReconnectScanCallback;

    private void reconnectBlueTooth() {
        // Without a bound service or a saved seat there is nothing to reconnect, so heartbeat
        // ticks do nothing in that state.
        if (mBluetoothLeService == null || TextUtils.isEmpty(mDeviceAddress)) {
            return;
        }
        Log.e("seatlog", "BLE try reconnect");
        // The old GATT client is closed before a fresh scan, and a connect is made only once the
        // saved address shows up in scan results.
        mBluetoothLeService.close();
        if (mReconnectScanCallback != null) {
            // A scan left over from an earlier heartbeat is stopped so only one reconnect scan
            // runs at a time.
            mBluetoothAdapter.stopLeScan(mReconnectScanCallback); // 上一次心跳的扫描还没找到座椅
        }
        mBluetoothAdapter.startLeScan(mReconnectScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (TextUtils.equals(device.getAddress(), mDeviceAddress)) {
                    Log.e("seatlog", "BLE device discovered");
                    mBluetoothLeService.connect(mDeviceAddress);
                    // The scan stops itself once the seat is found, and the saved name is re-read
                    // with the same index-23 rule as NativeUpdataLanya.
                    mBluetoothAdapter.stopLeScan(this);
                    try {
                        String historyDevicesJson = sp.getString("ConnectDevices", "NoData");
                        Log.i("seatlog device", "reconnectBlueTooth:" + historyDevicesJson);
                        if (historyDevicesJson.contains(mDeviceAddress)) {
                            JSONArray jsonArray = new JSONArray(historyDevicesJson);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                if (jsonArray.getString(i).contains(mDeviceAddress)) {
                                    // 更新当前账号的数据
                                    if (jsonArray.getString(i).length() > 23) {
                                        mDeviceName = jsonArray.getString(i).substring(23);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // mRequestPermission is cleared after every code, so NativeScan can ask for location again
        // on its next call.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openAlbum();
                } else {
                    Toast.makeText(this, "你没有开启权限", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 147:
                //位置定位权限
                if (!SystemUtil.verifyNecessaryPermissions(permissions, grantResults)) {
                    // 跳转到系统设置权限页面，或者直接关闭页面，不让他继续访问
                    SystemUtil.showSetPermissionDialog(MainActivity.this, getResources().getString(R.string.open_location_permission), false, true);
                }
                // 无录音权限：同时发出的第二个申请会被拒绝，所以等位置权限答复后再申请
                if (!SystemUtil.checkNeedPermission(this, Manifest.permission.RECORD_AUDIO)) {
                    // The audio request is made after the location answer arrives, and its own
                    // answer comes back as code 149.
                    SystemUtil.requestPermission(this, 149, Manifest.permission.RECORD_AUDIO);
                }
                break;
            case 149:
                if (SystemUtil.verifyNecessaryPermissions(permissions, grantResults)) {
                    // Granting audio starts wake-word listening at once, since onStart ran before
                    // the permission existed.
                    AsrManager.getInstance().startListenWakeUp();
                } else {
                    SystemUtil.showSetPermissionDialog(MainActivity.this, getResources().getString(R.string.open_audio_permission), false, true);
                }
                break;
            default:
                break;
        }
        mRequestPermission = false;
    }

    private void turnOnBluetooth() {
        // Shows the system dialog asking the user to turn Bluetooth on; the result returns under
        // REQUEST_CODE_FOR_OPEN_BLUETOOTH.
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(intent, REQUEST_CODE_FOR_OPEN_BLUETOOTH);
    }

    /**
     * Created on the main thread with the activity, so SendDelay runnables run on the UI thread
     * alongside the bridge handlers.
     */
    private Handler mSendCommandDelayHandler = new Handler();
    private PlayDemoHandler mPlayDemoHandler = new PlayDemoHandler(this);
    private RelativeLayout vDemoLayout;
    private TextView vDemoState;
    private BubblePopupWindow popWindow = new BubblePopupWindow(this);
    /**
     * Set by the final demo step and cleared by NativeToDemo; while it is true a demo step does
     * not schedule the next one.
     */
    private boolean mPlayDemoStopped = false;

    /**
     * Dialog
     */
    private AlertDialog disconnectDialog;

    private void initDialog() {
        // The dialog cannot be cancelled by back or an outside tap; only its button closes it, and
        // that button also stops the beep started on disconnect.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getResources().getString(R.string.disconnect_bluetooth_msg));
        builder.setNegativeButton(getResources().getString(R.string.i_known), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                BeepUtils.getInstance(MainActivity.this).stopPlayBeep();
            }
        });
        builder.setCancelable(false);
        disconnectDialog = builder.create();

    }

    private boolean stopShowState;

    /**
     * Each call cancels the pending reset and posts a new one, so the pause runs 3 seconds from
     * the latest send; sends at 0 s and 2 s keep state hidden until 5 s.
     */
    private void pauseShowState() {
        Log.e("MainActivity", "pauseShowState stopShowState is " + stopShowState);
        stopShowState = true;
        mStopShowStateHandler.removeCallbacksAndMessages(null);
        mStopShowStateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopShowState = false;
            }
        }, 3000);
    }

    private Handler mStopShowStateHandler = new Handler();

    private boolean mRequestPermission = false;

    private File getDevicePhoto(String address) {
        // Colons are removed from the address to name the file, so "AA:BB:CC:DD:EE:FF" maps to
        // AABBCCDDEEFF.jpg in the external cache folder; an empty or null address maps to
        // empty_address.jpg.
        String fileName = TextUtils.isEmpty(address) ? "empty_address" : address.replaceAll(":", "");
        return new File(getExternalCacheDir(), fileName + ".jpg");
    }

    private class BlueToothHeartBeatHandler extends Handler {
        private final WeakReference<Activity> mActivity;

        public BlueToothHeartBeatHandler(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = mActivity.get();
            // Each tick zeroes the packet count if any packet came in; otherwise it starts
            // reconnectBlueTooth. With packets at 12 s and 18 s, the 30 s tick sees 2 and resets,
            // and the 40 s tick sees 0 and reconnects.
            if (activity != null && msg.what == BLE_HEART_BEAT) {
                Log.e("seatlog", "BLE_HEART_BEAT");
                synchronized (mGetBlueToothDataCountLocker) {
                    if (mGetBlueToothDataCount > 0) {
                        mGetBlueToothDataCount = 0;
                    } else {
                        Log.e("seatlog", "BLE disconnect");
                        reconnectBlueTooth();
                    }
                }
                // The tick always re-posts itself, whether or not a seat is connected, until
                // onDestroy removes pending messages.
                mBleHeartBeatHandler.sendEmptyMessageDelayed(BLE_HEART_BEAT, BLE_HEART_BEAT_TIME);
            }
        }
    }

    private class PlayDemoHandler extends Handler {

        private final WeakReference<Activity> mActivity;

        public PlayDemoHandler(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = mActivity.get();
            if (activity != null) {
                LayoutInflater inflater = getLayoutInflater();
                View demoView = inflater.inflate(R.layout.layout_pop_demo, null);
                // Non-movement steps wait 3000 ms; the four movement steps queue a stop after 6000
                // ms and wait 6500 ms, so the demo ends 4 × 6.5 + 9 × 3 = 53 s after step 0, 54 s
                // after NativeToDemo.
                int delayTime = 3000;
                TextView vContent = demoView.findViewById(R.id.tv_content);
                switch (msg.what) {
                    case 0:
                        vContent.setText("靠背向后调整");
                        popWindow.removeBubbleView();
                        popWindow.dismiss();
                        popWindow.setBubbleView(demoView);
                        popWindow.show(vDemoState, Gravity.TOP,
                                (int) (MyApplication.SCREEN_W * 0.7), (int) (MyApplication.SCREEN_H * 0.26));
                        Send(getHexBytes("3C6906AE01BFFF8000"), 0);
                        SendDelay(getHexBytes("3C6906AE01BFFF0000"), 6000);
                        delayTime = 6500;
                        break;
                    case 1:
                        vContent.setText("靠背向前调整");
                        popWindow.removeBubbleView();
                        popWindow.dismiss();
                        popWindow.setBubbleView(demoView);
                        popWindow.show(vDemoState, Gravity.TOP,
                                (int) (MyApplication.SCREEN_W * 0.2), (int) (MyApplication.SCREEN_H * 0.26));
                        Send(getHexBytes("3C6906AE01BFFF4000"), 0);
                        SendDelay(getHexBytes("3C6906AE01BFFF0000"), 6000);
                        delayTime = 6500;
                        break;
                    case 2:
                        vContent.setText("座椅向后调整");
                        popWindow.removeBubbleView();
                        popWindow.dismiss();
                        popWindow.setBubbleView(demoView);
                        popWindow.show(vDemoState, Gravity.TOP,
                                (int) (MyApplication.SCREEN_W * 0.7), (int) (MyApplication.SCREEN_H * 0.45));
                        Send(getHexBytes(CommandHex.SEAT_RIGHT), 0);
                        SendDelay(getHexBytes(CommandHex.SEAT_RIGHT_STOP), 6000);
                        delayTime = 6500;
                        break;
                    case 3:
                        vContent.setText("座椅向前调整");
                        popWindow.removeBubbleView();
                        popWindow.dismiss();
                        popWindow.setBubbleView(demoView);
                        popWindow.show(vDemoState, Gravity.TOP,
                                0, (int) (MyApplication.SCREEN_H * 0.45));
                        Send(getHexBytes(CommandHex.SEAT_LEFT), 0);
                        SendDelay(getHexBytes(CommandHex.SEAT_LEFT_STOP), 6000);
                        delayTime = 6500;
                        break;
                    case 4:
                        vContent.setText("座椅一档加热");
                        popWindow.removeBubbleView();
                        popWindow.dismiss();
                        popWindow.setBubbleView(demoView);
                        popWindow.show(vDemoState, Gravity.TOP,
                                0, (int) (MyApplication.SCREEN_H * 0.83));
                        Send(getHexBytes(CommandHex.HEAT_ONE), 0);
                        break;
                    case 5:
                        vContent.setText("座椅二档加热");
                        popWindow.removeBubbleView();
                        popWindow.dismiss();
                        popWindow.setBubbleView(demoView);
                        popWindow.show(vDemoState, Gravity.TOP,
                                0, (int) (MyApplication.SCREEN_H * 0.88));
                        Send(getHexBytes(CommandHex.HEAT_TWO), 0);
                        break;
                    case 6:
                        vContent.setText("座椅三档加热");
                        popWindow.removeBubbleView();
                        popWindow.dismiss();
                        popWindow.setBubbleView(demoView);
                        popWindow.show(vDemoState, Gravity.TOP,
                                0, (int) (MyApplication.SCREEN_H * 0.93));
                        Send(getHexBytes(CommandHex.HEAT_THREE), 0);
                        break;
                    case 7:
                        vContent.setText("座椅关闭加热");
                        popWindow.removeBubbleView();
                        popWindow.dismiss();
                        popWindow.setBubbleView(demoView);
                        popWindow.show(vDemoState, Gravity.TOP,
                                0, (int) (MyApplication.SCREEN_H * 0.72));
                        Send(getHexBytes(CommandHex.HEAT_STOP), 0);
                        break;
                    case 8:
                        vContent.setText("座椅一级通风");
                        popWindow.removeBubbleView();
                        popWindow.dismiss();
                        popWindow.setBubbleView(demoView);
                        popWindow.show(vDemoState, Gravity.TOP,
                                (int) (MyApplication.SCREEN_W * 0.35), (int) (MyApplication.SCREEN_H * 0.83));
                        Send(getHexBytes(CommandHex.VENT_ONE), 0);
                        break;
                    case 9:
                        vContent.setText("座椅二级通风");
                        popWindow.removeBubbleView();
                        popWindow.dismiss();
                        popWindow.setBubbleView(demoView);
                        popWindow.show(vDemoState, Gravity.TOP,
                                (int) (MyApplication.SCREEN_W * 0.35), (int) (MyApplication.SCREEN_H * 0.88));
                        Send(getHexBytes(CommandHex.VENT_TWO), 0);
                        break;
                    case 10:
                        vContent.setText("座椅三级通风");
                        popWindow.removeBubbleView();
                        popWindow.dismiss();
                        popWindow.setBubbleView(demoView);
                        popWindow.show(vDemoState, Gravity.TOP,
                                (int) (MyApplication.SCREEN_W * 0.35), (int) (MyApplication.SCREEN_H * 0.93));
                        Send(getHexBytes(CommandHex.VENT_THREE), 0);
                        break;
                    case 11:
                        vContent.setText("座椅通风关闭");
                        popWindow.removeBubbleView();
                        popWindow.dismiss();
                        popWindow.setBubbleView(demoView);
                        popWindow.show(vDemoState, Gravity.TOP,
                                (int) (MyApplication.SCREEN_W * 0.35), (int) (MyApplication.SCREEN_H * 0.72));
                        Send(getHexBytes(CommandHex.VENT_STOP), 0);
                        break;
                    case 12:
                        vContent.setText("记忆座椅位置");
                        popWindow.removeBubbleView();
                        popWindow.dismiss();
                        popWindow.setBubbleView(demoView);
                        popWindow.show(vDemoState, Gravity.TOP,
                                (int) (MyApplication.SCREEN_W * 0.7), (int) (MyApplication.SCREEN_H * 0.83));
                        Send(getHexBytes("3C6806AE01FFFE0001"), 0);
                        break;
                    default:
                        // Step 13 ends the demo: it sends the heat stop, the vent stop and one
                        // more fixed command, sets the stop flag and returns without scheduling
                        // another step.
                        mPlayDemoStopped = true;
                        popWindow.removeBubbleView();
                        popWindow.dismiss();
                        Send(getHexBytes(CommandHex.HEAT_STOP), 0);
                        Send(getHexBytes(CommandHex.VENT_STOP),0);
                        Send(getHexBytes("3C6806AE01FFF70000"),0);
                        return;
                }
                // Only here is the next step queued, which is why removing this handler's messages
                // in the demo-state click stops the sequence.
                if (!mPlayDemoStopped) {
                    Log.e(TAG, "sendEmptyMessageDelayed");
                    mPlayDemoHandler.sendEmptyMessageDelayed(msg.what + 1, delayTime);
                }
            }
        }
    }

    /**
     * Receives AsrManager's result codes on the main thread; while MyApplication.mActivityCount is
     * zero or less every message is dropped.
     */
    protected Handler asrHandler = new Handler() {

        public void handleMessage(Message msg) {
            Log.d("MainActivityHandler", "Message what is " + msg.what);
            if (MyApplication.mActivityCount <= 0) {
                Log.e("MainActivityHandler", "App is in background, skip handle result.");
                return;
            }
            switch (msg.what) {
                case 10002: { // 识别结果(部分)
                    String result = (msg.obj == null) ? "" : msg.obj.toString();
                    callRecognizePartial(result);
                    break;
                }
                case 10003: { // 识别结果(最终版，每段话结束显示最终结果)
                    String result = (msg.obj == null) ? "" : msg.obj.toString();
                    callRecognizeFinal(result);
                    break;
                }
                case 10004: { // 识别错误
                    callRecognizeError();
                    break;
                }
                case 7001: { // 唤醒词识别到
                    callWakeUpSuccess();
                    break;
                }
                case 7003: { // 唤醒退出
                    callWakeUpExit();
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private TextView vAssistantMessage;
    private RelativeLayout vAssistantLayout;

    /**
     * Finds the assistant views, starts TTS and ASR with asrHandler as the result target, and
     * makes a tap on the overlay hide it.
     */
    private void initVoice() {
        // 显示语音助理界面
        vAssistantLayout = findViewById(R.id.layout_assistant);
        vAssistantMessage = findViewById(R.id.tv_assistant_message);

        TtsManager.getInstance().initialize(this);
        // The greeting is spoken 3500 ms after setup, and only if VoiceMute is still off at that
        // moment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!sp.getBoolean("VoiceMute", false)) {
                    TtsManager.getInstance().speak("主人，您好！我们又见面啦，小沃很开心为您服务！");
                }
            }
        }, 3500);
        vAssistantLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAsrView();
            }
        });

        AsrManager.getInstance().initialize(this, asrHandler);
    }

    private Handler delayHideAsrHandler = new Handler();

    // 唤醒成功，展现语音助理界面
    private void callWakeUpSuccess() {
        Log.e(TAG, "callWakeUpSuccess");
        // Showing the view also starts its 10-second auto-hide, and the spoken reply is followed
        // by recognition through callTtsAndStartRecognize.
        showAsrView();
        vAssistantMessage.setText("主人，在的");
        callTtsAndStartRecognize("主人，在的");
    }

    private void callTtsAndStartRecognize(String sentence) {
        // Recognition stops when speech starts and resumes when it finishes or fails, so the
        // recognizer is not running while the app is talking; each step runs on the UI thread.
        TtsManager.getInstance().speak(sentence, new OnSpeakListener() {
            @Override
            public void onStart(String utteranceId) {
                Log.e(TAG, "TTS onStart " + utteranceId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AsrManager.getInstance().stopRecognize();
                    }
                });
            }

            @Override
            public void onFinish(String utteranceId) {
                Log.e(TAG, "TTS onFinish " + utteranceId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AsrManager.getInstance().startRecognize();
                    }
                });
            }

            @Override
            public void onError(String utteranceId, SpeechError error) {
                Log.e(TAG, "TTS onError " + utteranceId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AsrManager.getInstance().startRecognize();
                    }
                });
            }
        });
    }

    // 唤醒结束
    private void callWakeUpExit() {
        Log.e(TAG, "callWakeUpExit");
    }

    // 实时识别结果返回，显示识别内容
    private void callRecognizePartial(String result) {
        Log.e(TAG, "callRecognizePartial result is " + result);
        // Partial results are shown as they arrive and are not acted on.
        vAssistantMessage.setText(result);
    }

    // 最终识别结果，只保留中文后延迟处理
    private void callRecognizeFinal(final String result) {
        // Keeps only characters from U+4E00 to U+9FA5, so digits, Latin letters and punctuation
        // are dropped: "加热1档。" becomes "加热档", and only Chinese numerals can match a command.
        String regex = "[^\\u4e00-\\u9fa5]";
        Log.e(TAG, "callRecognizeFinal result is " + result);
        final String replaceResult = result.replaceAll(regex, "");
        Log.e(TAG, "callRecognizeFinal replace result is " + replaceResult);
        vAssistantMessage.setText(replaceResult);
        // 处理配置结果

        asrHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dealResult(replaceResult);
            }
        }, 800);
    }

    private void dealResult(String result) {
        // Words the recognizer often confuses are mapped to the expected ones in order, so "加热两挡"
        // becomes "加热二档". Because "打" and "到" also become "档", the case labels include "档开童锁" and
        // "调节档位置一".
        switch (result.replaceAll("挡", "档").replaceAll("道", "档").replaceAll("刀", "档")
                .replaceAll("岛", "档").replaceAll("等", "档").replaceAll("倒", "档")
                .replaceAll("党", "档").replaceAll("大", "档").replaceAll("打", "档")
                .replaceAll("两", "二").replaceAll("到", "档").replaceAll("痛风", "通风")
                .replaceAll("冲锋", "通风").replaceAll("东风", "通风").replaceAll("投诉", "童锁")
                .replaceAll("通缩", "童锁").replaceAll("嘉乐", "加热")) {
            case "加热一档":
            case "一档加热":
                // Each command case sends the command only when connected, shows and speaks a
                // confirmation, updates the page with performViewClick, and stops recognition;
                // when disconnected it asks for a Bluetooth connection.
                if (mConnected) {
                    Send(getHexBytes(CommandHex.HEAT_ONE), 0);
                    vAssistantMessage.setText("主人，已经为您调节到加热一档");
                    TtsManager.getInstance().speak("主人，已经为您调节到加热一档");
                    performViewClick("heat_1");
                } else {
                    vAssistantMessage.setText("主人，请连接蓝牙！");
                    TtsManager.getInstance().speak("主人，请连接蓝牙！");
                }
                AsrManager.getInstance().stopRecognize();
                break;
            case "加热二档":
            case "二档加热":
                if (mConnected) {
                    Send(getHexBytes(CommandHex.HEAT_TWO), 0);
                    vAssistantMessage.setText("主人，已经为您调节到加热二档");
                    TtsManager.getInstance().speak("主人，已经为您调节到加热二档");
                    performViewClick("heat_2");
                } else {
                    vAssistantMessage.setText("主人，请连接蓝牙！");
                    TtsManager.getInstance().speak("主人，请连接蓝牙！");
                }
                AsrManager.getInstance().stopRecognize();
                break;
            case "三档加热":
            case "加热三档":
                if (mConnected) {
                    Send(getHexBytes(CommandHex.HEAT_THREE), 0);
                    vAssistantMessage.setText("主人，已经为您调节到加热三档");
                    TtsManager.getInstance().speak("主人，已经为您调节到加热三档");
                    performViewClick("heat_3");
                } else {
                    vAssistantMessage.setText("主人，请连接蓝牙！");
                    TtsManager.getInstance().speak("主人，请连接蓝牙！");
                }
                AsrManager.getInstance().stopRecognize();
                break;
            case "关闭加热":
                if (mConnected) {
                    Send(getHexBytes(CommandHex.HEAT_STOP), 0);
                    vAssistantMessage.setText("主人，已经为您关闭加热");
                    TtsManager.getInstance().speak("主人，已经为您关闭加热");
                    performViewClick("heat_close");
                } else {
                    vAssistantMessage.setText("主人，请连接蓝牙！");
                    TtsManager.getInstance().speak("主人，请连接蓝牙！");
                }
                AsrManager.getInstance().stopRecognize();
                break;
            case "通风一档":
            case "一档通风":
                if (mConnected) {
                    Send(getHexBytes(CommandHex.VENT_ONE), 0);
                    vAssistantMessage.setText("主人，已经为您调节到通风一档");
                    TtsManager.getInstance().speak("主人，已经为您调节到通风一档");
                    performViewClick("vent_1");
                    // The vent cases click two page elements, one id with a "b_" prefix, so both
                    // the main and "b_" vent controls on the page change.
                    performViewClick("b_vent_1");
                } else {
                    vAssistantMessage.setText("主人，请连接蓝牙！");
                    TtsManager.getInstance().speak("主人，请连接蓝牙！");
                }
                AsrManager.getInstance().stopRecognize();
                break;
            case "通风二档":
            case "二档通风":
                if (mConnected) {
                    Send(getHexBytes(CommandHex.VENT_TWO), 0);
                    vAssistantMessage.setText("主人，已经为您调节到通风二档");
                    TtsManager.getInstance().speak("主人，已经为您调节到通风二档");
                    performViewClick("vent_2");
                    performViewClick("b_vent_2");
                } else {
                    vAssistantMessage.setText("主人，请连接蓝牙！");
                    TtsManager.getInstance().speak("主人，请连接蓝牙！");
                }
                AsrManager.getInstance().stopRecognize();
                break;
            case "通风三档":
            case "三档通风":
                if (mConnected) {
                    Send(getHexBytes(CommandHex.VENT_THREE), 0);
                    vAssistantMessage.setText("主人，已经为您调节到通风三档");
                    TtsManager.getInstance().speak("主人，已经为您调节到通风三档");
                    performViewClick("vent_3");
                    performViewClick("b_vent_3");
                } else {
                    vAssistantMessage.setText("主人，请连接蓝牙！");
                    TtsManager.getInstance().speak("主人，请连接蓝牙！");
                }
                AsrManager.getInstance().stopRecognize();
                break;
            case "关闭通风":
                if (mConnected) {
                    Send(getHexBytes(CommandHex.VENT_STOP), 0);
                    vAssistantMessage.setText("主人，已经为您关闭通风");
                    TtsManager.getInstance().speak("主人，已经为您关闭通风");
                    performViewClick("vent_close");
                    performViewClick("b_vent_state");
                } else {
                    vAssistantMessage.setText("主人，请连接蓝牙！");
                    TtsManager.getInstance().speak("主人，请连接蓝牙！");
                }
                AsrManager.getInstance().stopRecognize();
                break;
            case "调节到位置一":
            case "调节档位置一":
            case "角度一档":
                if (mConnected) {
                    Send(getHexBytes("3C6806AE01FFFE0001"), 0);
                    vAssistantMessage.setText("主人，已经为您调节到角度一档");
                    TtsManager.getInstance().speak("主人，已经为您调节到角度一档");
                } else {
                    vAssistantMessage.setText("主人，请连接蓝牙！");
                    TtsManager.getInstance().speak("主人，请连接蓝牙！");
                }
                AsrManager.getInstance().stopRecognize();
                break;
            case "调节到位置二":
            case "调节档位置二":
            case "角度二档":
                if (mConnected) {
                    Send(getHexBytes("3C6806AE01FFFD0002"), 0);
                    vAssistantMessage.setText("主人，已经为您调节到角度二档");
                    TtsManager.getInstance().speak("主人，已经为您调节到角度二档");
                } else {
                    vAssistantMessage.setText("主人，请连接蓝牙！");
                    TtsManager.getInstance().speak("主人，请连接蓝牙！");
                }
                AsrManager.getInstance().stopRecognize();
                break;
            case "调节到位置三":
            case "调节档位置三":
            case "角度三档":
                if (mConnected) {

                    Send(getHexBytes("3C6806AE01FFFB0004"), 0);
                    vAssistantMessage.setText("主人，已经为您调节到角度三档");
                    TtsManager.getInstance().speak("主人，已经为您调节到角度三档");
                } else {
                    vAssistantMessage.setText("主人，请连接蓝牙！");
                    TtsManager.getInstance().speak("主人，请连接蓝牙！");
                }
                AsrManager.getInstance().stopRecognize();
                break;
            case "打开童锁":
            case "档开童锁":
                // The child-lock cases send no BLE command here; they click the page's lock
                // control, which decides what to send.
                if (mConnected) {
                    vAssistantMessage.setText("主人，已经为您打开童锁");
                    TtsManager.getInstance().speak("主人，已经为您打开童锁");
                    performViewClick("hp_lock_on");
                } else {
                    vAssistantMessage.setText("主人，请连接蓝牙！");
                    TtsManager.getInstance().speak("主人，请连接蓝牙！");
                }
                AsrManager.getInstance().stopRecognize();
                break;
            case "关闭童锁":
                if (mConnected) {
                    vAssistantMessage.setText("主人，已经为您关闭童锁");
                    TtsManager.getInstance().speak("主人，已经为您关闭童锁");
                    performViewClick("hp_lock_off");
                } else {
                    vAssistantMessage.setText("主人，请连接蓝牙！");
                    TtsManager.getInstance().speak("主人，请连接蓝牙！");
                }
                AsrManager.getInstance().stopRecognize();
                break;
            case "取消":
                // Cancel hides the assistant after 3 seconds and returns early, so the 10-second
                // hide at the end is not scheduled.
                delayHideAsrView(3000);
                vAssistantMessage.setText("主人，再见");
                TtsManager.getInstance().speak("主人，再见");
                AsrManager.getInstance().stopRecognize();
                return; // 不走方法末尾的 10 秒隐藏
            default:
                vAssistantMessage.setText("主人，没有听明白您的意思");
                // An unmatched phrase is answered aloud and recognition restarts after the reply,
                // letting the user try again.
                callTtsAndStartRecognize("主人，没有听明白您的意思");
                break;
        }
        // Rescheduling the hide after each handled phrase keeps the assistant visible for 10
        // seconds from the latest answer.
        delayHideAsrView(10000);
    }

    // 识别出现异常
    private void callRecognizeError() {
        Log.e(TAG, "callRecognizeError");
    }

    private void showAsrView() {
        // Shows the assistant and starts the 10-second timer, so it closes on its own if nothing
        // more is said.
        vAssistantLayout.setVisibility(View.VISIBLE);
        delayHideAsrView(10000);
    }

    private void delayHideAsrView(long delayTime) {
        // Only one hide is pending at a time; each call replaces the previous timer, and when it
        // fires it hides the view and stops recognition.
        delayHideAsrHandler.removeCallbacksAndMessages(null);
        delayHideAsrHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                vAssistantLayout.setVisibility(View.GONE);
                AsrManager.getInstance().stopRecognize();
            }
        }, delayTime);
    }

    private void hideAsrView() {
        // A tap hides the view, stops any speech and stops recognition; the delayed hide already
        // posted still runs later and hides the view again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vAssistantLayout.setVisibility(View.GONE);
                // 主动点击取消按钮时，停止所有 TTS
                TtsManager.getInstance().stopSpeak();
                AsrManager.getInstance().stopRecognize();
            }
        });
    }

}
