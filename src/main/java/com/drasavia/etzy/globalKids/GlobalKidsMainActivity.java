/*
 * Runs the main screen for a Bluetooth LE seat. A held left or right arrow moves the seat, three
 * heat and three vent levels run for a chosen number of minutes, and a voice assistant accepts the
 * same commands. onCreate asks for permissions, sets up dialogs, scanning and the connect manager,
 * then reconnects the remembered device after five seconds. Commands become bytes through
 * CommandSender and are written to the send characteristic found during service discovery;
 * notifications come back as bytes, become a hex string and repaint the power and level views. The
 * mConnected flag gates every command, and other screens drive scanning, connecting, skin, avatar,
 * name and language through EventBus.
 */
package com.drasavia.etzy.globalKids;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.tts.client.SpeechError;
import com.blakequ.bluetooth_manager_lib.connect.BluetoothConnectManager;
import com.blakequ.bluetooth_manager_lib.connect.BluetoothSubScribeData;
import com.blakequ.bluetooth_manager_lib.connect.ConnectState;
import com.blakequ.bluetooth_manager_lib.connect.ConnectStateListener;
import com.blakequ.bluetooth_manager_lib.containers.BluetoothLeDeviceStore;
import com.blakequ.bluetooth_manager_lib.event.UpdateEvent;
import com.blakequ.bluetooth_manager_lib.scan.BluetoothScanManager;
import com.blakequ.bluetooth_manager_lib.scan.ScanOverListener;
import com.blakequ.bluetooth_manager_lib.scan.bluetoothcompat.ScanCallbackCompat;
import com.blakequ.bluetooth_manager_lib.scan.bluetoothcompat.ScanResultCompat;
import com.blakequ.bluetooth_manager_lib.util.BluetoothUtils;
import com.drasavia.etzy.BluetoothLeService;
import com.drasavia.etzy.R;
import com.drasavia.etzy.SampleGattAttributes;
import com.drasavia.etzy.application.MyApplication;
import com.drasavia.etzy.asr.listeners.OnSpeakListener;
import com.drasavia.etzy.asr.manager.AsrManager;
import com.drasavia.etzy.asr.manager.TtsManager;
import com.drasavia.etzy.bleCommunication.constant.CommandHex;
import com.drasavia.etzy.bleCommunication.constant.CommandSender;
import com.drasavia.etzy.bleCommunication.constant.CommandType;
import com.drasavia.etzy.bleCommunication.listener.OnScanBleDeviceResultListener;
import com.drasavia.etzy.constant.IConstant;
import com.drasavia.etzy.eventbus.BleConnectDeviceEvent;
import com.drasavia.etzy.eventbus.BleConnectResultEvent;
import com.drasavia.etzy.eventbus.BleStartScanEvent;
import com.drasavia.etzy.eventbus.BleStopScanEvent;
import com.drasavia.etzy.eventbus.ChangeAvatarEvent;
import com.drasavia.etzy.eventbus.ChangeLanguageEvent;
import com.drasavia.etzy.eventbus.ChangeNameEvent;
import com.drasavia.etzy.eventbus.ChangeSkinEvent;
import com.drasavia.etzy.globalKids.dialog.GlobalKidsActionDialog;
import com.drasavia.etzy.globalKids.dialog.GlobalKidsTimeDialog;
import com.drasavia.etzy.globalKids.dialog.OnAlertDialogClickListener;
import com.drasavia.etzy.globalKids.dialog.OnAlertTimeDialogClickListener;
import com.drasavia.etzy.utils.BeepUtils;
import com.drasavia.etzy.utils.LanguageUtil;
import com.drasavia.etzy.utils.SharedPrefUtil;
import com.drasavia.etzy.utils.SystemUtil;
import com.drasavia.etzy.widget.CircleImageView;
import com.orhanobut.logger.Logger;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fills in the findViews, setViewListener and initData hooks of GlobalBaseActivity and calls them
 * itself from onCreate in that order; vActionRootView, assigned in findViews, is a field of that
 * base class.
 */
public class GlobalKidsMainActivity extends GlobalBaseActivity {

    private static final String TAG = GlobalKidsMainActivity.class.getSimpleName();

    private TextView vSetting;
    private TextView vPower;
    private CircleImageView vUserImage;
    private TextView vUserName;
    private ImageView vLogo;

    private ImageView vSeatLeftButton;
    private ImageView vSeatRightButton;

    private ImageView vHeatCloseButton;
    private TextView vHeatOne;
    private TextView vHeatTwo;
    private TextView vHeatThree;

    private ImageView vVentCloseButton;
    private TextView vVentOne;
    private TextView vVentTwo;
    private TextView vVentThree;

    private RelativeLayout vAssistantLayout;
    private TextView vAssistantMessage;
    private ImageView vMuteImage;

    /**
     * Minutes left on the heat timer. The doHeat methods set it from the chosen time, and
     * HeatTimeHandler takes one off per tick, one minute apart, sending HEAT_STOP once it reaches
     * zero.
     */
    private int mHeatTime = 0;
    /**
     * Message code the heat handler looks for; a message with any other what value falls into its
     * stop branch.
     */
    private int HEAT_HEART_BEAT = 8888;
    /**
     * Built in a field initializer, so it is bound to the thread that creates the activity (the
     * main thread). Its ticks therefore never run at the same time as click handlers or view
     * updates.
     */
    private final HeatTimeHandler mHeatTimeHandler = new HeatTimeHandler(this);

    /**
     * Vent counterpart of mHeatTime, counted down by VentTimeHandler in the same one-minute steps.
     */
    private int mVentTime = 0;
    /**
     * Message code the vent handler looks for; any other value sends VENT_STOP.
     */
    private int VENT_HEART_BEAT = 7777;
    /**
     * Separate from the heat handler so that cancelling one timer with
     * removeCallbacksAndMessages(null) leaves the other running.
     */
    private final VentTimeHandler mVentTimeHandler = new VentTimeHandler(this);

    /**
     * Set in initConnectManager; connectDevice, onDestroy and displayGattServices all call it, so
     * it must be set before the first connect attempt.
     */
    private BluetoothConnectManager connectManager;
    private BluetoothScanManager scanManager;

    /**
     * Holds the devices found in the current scan; startScan empties it before each new scan.
     */
    private BluetoothLeDeviceStore mDeviceStore;
    /**
     * Static, so a listener set through setOnScanBleDeviceResultListener outlives any one instance
     * of this screen; it gets the full device list after every named scan result.
     */
    private static OnScanBleDeviceResultListener mOnScanBleDeviceResultListener;

    /**
     * The three dialogs are built once in initDialog and reused; the null checks before show()
     * cover calls made before initDialog has run.
     */
    private AlertDialog disconnectDialog;
    private AlertDialog requestOpenBleDialog;
    private AlertDialog reStartBleDialog;

    /**
     * One of two writers of mConnected, fed by the connect manager; the GATT callback's
     * onConnectionStateChange is the other. CONNECTING counts as not connected. connectState
     * records 1 for CONNECTED and 2 for NORMAL.
     */
    private ConnectStateListener stateListener = new ConnectStateListener() {
        @Override
        public void onConnectStateChanged(String address, ConnectState state) {
            switch (state) {
                case NORMAL:
                    connectState = 2;
                    mConnected = false;
                    break;
                case CONNECTING:
                    mConnected = false;
                    break;
                case CONNECTED:
                    connectState = 1;
                    mConnected = true;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * May be null on hardware without Bluetooth; checkBlueToothEnable tests for that before
     * calling isEnabled.
     */
    BluetoothAdapter mBluetoothAdapter;

    /**
     * GATT handle for the address last passed to connectDevice. It is assigned even when connect
     * returns false, and sendData and displayData write through it.
     */
    private BluetoothGatt gatt;
    /**
     * mSendDataCharacteristic stays null until displayGattServices finds SEND_UUID after a
     * connection; sendData and displayData write to it without checking. mNotifyCharacteristic is
     * not assigned here.
     */
    private BluetoothGattCharacteristic mSendDataCharacteristic, mNotifyCharacteristic;

    /**
     * While true, showDeviceState drops incoming status reports; pauseShowState sets it for three
     * seconds after each local change.
     */
    private boolean stopShowState;

    /**
     * The receive UUID marks the characteristic to read or subscribe to; the send UUID marks the
     * one commands are written to. Both are matched in displayGattServices.
     */
    public static final UUID RECEIVE_UUID = UUID.fromString(SampleGattAttributes.NOTIFY_DATA);
    public static final UUID SEND_UUID = UUID.fromString(SampleGattAttributes.WRITE_DATA);
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    private String mDeviceAddress;
    // 真正连接的设备名字和地址
    private String mCurrentConnectDeviceName;
    /**
     * Filled from shared preferences at start and replaced on every BleConnectDeviceEvent;
     * onDestroy disconnects this address and the name view's reconnect click uses it.
     */
    private String mCurrentConnectDeviceAddress;
    private int connectState = 0;
    /**
     * Read by every command path, from click handlers and voice commands alike. Both state
     * callbacks write it on the main thread.
     */
    private boolean mConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtil.initLanguage(this);
        // Keeps the display on while this screen is shown, so the assistant and status stay
        // visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.globalkids_activity_main);

        if (!SystemUtil.checkNeedPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                !SystemUtil.checkNeedPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                !SystemUtil.checkNeedPermission(this, Manifest.permission.RECORD_AUDIO)) {
            // Request codes 147, 148 and 149 must match the cases in onRequestPermissionsResult. One
            // request is open at a time: the audio and storage requests follow from its result.
            SystemUtil.requestPermission(this, 147,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        } else if (!SystemUtil.checkNeedPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            SystemUtil.requestPermission(this, 148,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // getAdapter() may return null; checkBlueToothEnable reports that case with a toast
        // instead of dereferencing it.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // The views must exist before setViewListener, initData and the EventBus registration,
        // since all of them, and events delivered after registering, touch these views.
        findViews();
        setViewListener();
        initData();
        EventBus.getDefault().register(this);
        // Empty string when no device was saved; the name lookup then gets an empty address and
        // the delayed reconnect below is skipped.
        mCurrentConnectDeviceAddress = SharedPrefUtil.instance(getBaseContext()).getString(IConstant.SP_LAST_BLE_ADDRESS, "");
        mCurrentConnectDeviceName = DeviceHistoryManager.getDeviceName(this, mCurrentConnectDeviceAddress);

        // Must run before checkBlueToothEnable, which shows requestOpenBleDialog; called earlier,
        // the dialog would still be null and nothing would be shown.
        initDialog();
        checkBlueToothEnable();
        initScan();
        // connectDevice calls connectManager without a null check, so this has to run before the
        // delayed reconnect fires.
        initConnectManager();

        // The reconnect runs five seconds after start, and only when both a saved name and a saved
        // address are present.
        if (!TextUtils.isEmpty(mCurrentConnectDeviceName) && !TextUtils.isEmpty(mCurrentConnectDeviceAddress)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectDevice(mCurrentConnectDeviceName, mCurrentConnectDeviceAddress);
                }
            }, 5000);
        }

        // Starts the voice engines last, after the views the assistant writes to have been found.
        initVoice();
    }

    @Override
    protected void findViews() {
        vActionRootView = findViewById(R.id.action_root);
        vSetting = findViewById(R.id.tv_setting);
        vPower = findViewById(R.id.tv_power);
        vUserImage = findViewById(R.id.civ_user_photo);
        vUserName = findViewById(R.id.tv_user_name);
        vLogo = findViewById(R.id.iv_logo);

        vSeatLeftButton = findViewById(R.id.gb_home_seat_left);
        vSeatRightButton = findViewById(R.id.gb_home_seat_right);


        vHeatCloseButton = findViewById(R.id.iv_heat_close);
        vHeatOne = findViewById(R.id.iv_heat_1);
        vHeatTwo = findViewById(R.id.iv_heat_2);
        vHeatThree = findViewById(R.id.iv_heat_3);

        vVentCloseButton = findViewById(R.id.iv_vent_close);
        vVentOne = findViewById(R.id.iv_vent_1);
        vVentTwo = findViewById(R.id.iv_vent_2);
        vVentThree = findViewById(R.id.iv_vent_3);

        vAssistantLayout = findViewById(R.id.layout_assistant);
        vAssistantMessage = findViewById(R.id.tv_assistant_message);

        vMuteImage = findViewById(R.id.gb_mute);

        // setCompoundDrawables draws a drawable only within its bounds, so the 40×40 pixel bounds
        // must be set first or the icon would not appear.
        Drawable drawable = getResources().getDrawable(R.mipmap.setting);
        drawable.setBounds(0, 0, 40, 40);
        vSetting.setCompoundDrawables(drawable, null, null, null);

    }

    @Override
    protected void setViewListener() {

        // Opens the settings screen; no connection is needed.
        vSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GlobalKidsMainActivity.this, GlobalKidsSettingActivity.class);

                startActivity(intent);
            }
        });

        // Changing the avatar needs a connected device; without one only a toast is shown.
        vUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConnected) {
                    Intent intent = new Intent();
                    intent.setClass(GlobalKidsMainActivity.this, GlobalKidsChangePhotoActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(GlobalKidsMainActivity.this, getResources().getString(R.string.no_device_connect), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A touch listener rather than a click listener, so the seat moves only while the button
        // is held: DOWN sends the move command and UP sends the matching stop.
        vSeatLeftButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        vSeatLeftButton.setImageResource(R.mipmap.gb_left_button_on);
                        // checkBleConnect shows the add-seat dialog when disconnected, so pressing
                        // while disconnected opens that dialog and sends nothing.
                        if (checkBleConnect()) {
                            sendBleCommand(CommandType.SEAT_LEFT);
                        }
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                        vSeatLeftButton.setImageResource(R.mipmap.gb_left_button);
                        // The stop is sent without checkBleConnect, so releasing never opens a
                        // second dialog; sendBleCommand quietly returns false when there is no
                        // connection.
                        sendBleCommand(CommandType.SEAT_LEFT_STOP);
                        break;
                }
                // Returning true consumes the DOWN event, which is what makes Android deliver the
                // following UP to this listener.
                return true;
            }
        });

        // Mirror of the left button with the right-hand images and commands.
        vSeatRightButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        vSeatRightButton.setImageResource(R.mipmap.gb_right_button_on);
                        if (checkBleConnect()) {
                            sendBleCommand(CommandType.SEAT_RIGHT);
                        }
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        vSeatRightButton.setImageResource(R.mipmap.gb_right_button);
                        sendBleCommand(CommandType.SEAT_RIGHT_STOP);
                        break;
                    }
                }
                return true;
            }
        });

        // Turns heat off: the buttons reset to white only if the first HEAT_STOP went out.
        vHeatCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBleConnect()) {
                    // sendBleCommand returns false when disconnected or when sendData throws, and
                    // in either case the buttons keep their state.
                    if (sendBleCommand(CommandType.HEAT_STOP)) {
                        vHeatOne.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                        vHeatOne.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
                        vHeatTwo.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                        vHeatTwo.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
                        vHeatThree.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                        vHeatThree.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));

                        // Cancels the countdown so HeatTimeHandler does not keep resending the old
                        // level after the stop.
                        mHeatTimeHandler.removeCallbacksAndMessages(null);

                        // Two more copies follow at 400 and 800 ms, so HEAT_STOP is written three
                        // times in all.
                        sendBleCommandDelay(CommandType.HEAT_STOP, 400);
                        sendBleCommandDelay(CommandType.HEAT_STOP, 800);
                        // Holds off status reports for three seconds so one sent before the stop
                        // cannot repaint a level.
                        pauseShowState();
                    }
                }
            }
        });

        vHeatOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBleConnect()) {
                    // Asks for a duration first; the heat command goes out only when the time
                    // dialog calls back with its chosen string.
                    showActionTimeDialog(new OnAlertTimeDialogClickListener() {
                        @Override
                        public void onClick(String timeStr) {
                            doHeatOne(timeStr);
                        }
                    });
                }
            }
        });

        vHeatTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBleConnect()) {
                    showActionTimeDialog(new OnAlertTimeDialogClickListener() {
                        @Override
                        public void onClick(String timeStr) {
                            doHeatTwo(timeStr);
                        }
                    });
                }
            }
        });

        vHeatThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBleConnect()) {
                    showActionTimeDialog(new OnAlertTimeDialogClickListener() {
                        @Override
                        public void onClick(String timeStr) {
                            doHeatThree(timeStr);
                        }
                    });
                }
            }
        });

        // Vent counterpart of the heat close button: the same triple stop, timer cancel and
        // three-second hold on status updates.
        vVentCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBleConnect()) {
                    // As with heat, the vent buttons reset only when the first stop command was
                    // sent.
                    if (sendBleCommand(CommandType.VENT_STOP)) {
                        vVentOne.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                        vVentOne.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
                        vVentTwo.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                        vVentTwo.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
                        vVentThree.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                        vVentThree.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));

                        mVentTimeHandler.removeCallbacksAndMessages(null);

                        sendBleCommandDelay(CommandType.VENT_STOP, 400);
                        sendBleCommandDelay(CommandType.VENT_STOP, 800);
                        pauseShowState();
                    }
                }
            }
        });

        vVentOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBleConnect()) {
                    showActionTimeDialog(new OnAlertTimeDialogClickListener() {
                        @Override
                        public void onClick(String timeStr) {
                            doVentOne(timeStr);
                        }
                    });
                }
            }
        });

        vVentTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBleConnect()) {
                    showActionTimeDialog(new OnAlertTimeDialogClickListener() {
                        @Override
                        public void onClick(String timeStr) {
                            doVentTwo(timeStr);
                        }
                    });
                }
            }
        });

        vVentThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBleConnect()) {
                    showActionTimeDialog(new OnAlertTimeDialogClickListener() {
                        @Override
                        public void onClick(String timeStr) {
                            doVentThree(timeStr);
                        }
                    });
                }
            }
        });

        vLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Tapping the assistant panel hides it and cuts off both speech output and recognition.
        vAssistantLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAsrView();
            }
        });

        // Flips the stored GB_VoiceMute flag and updates the icon. initVoice reads the same key to
        // decide whether to play the greeting, and initData reads it to pick the starting icon.
        vMuteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isMute = SharedPrefUtil.instance(GlobalKidsMainActivity.this).getBoolean("GB_VoiceMute", false);
                isMute = !isMute;
                SharedPrefUtil.instance(GlobalKidsMainActivity.this).putBoolean("GB_VoiceMute", isMute);
                if (isMute) {
                    vMuteImage.setImageResource(R.mipmap.gb_icon_mute_on);
                } else {
                    vMuteImage.setImageResource(R.mipmap.gb_icon_mute_off);
                }
            }
        });
    }

    /**
     * Starts heat level one for timeStr minutes, which must parse as an int. It queues the first
     * tick at once and also sends the command directly, so it goes out twice at the start. With
     * "15" the command is resent at minutes 0 to 14 and HEAT_STOP follows at minute 15; with "0"
     * the first tick already sends HEAT_STOP.
     */
    private void doHeatOne(String timeStr) {
        // Keeps a single countdown chain. Without this, a chain from an earlier level would keep
        // ticking and resending its own command alongside the new one.
        mHeatTimeHandler.removeCallbacksAndMessages(null);

        mHeatTime = Integer.parseInt(timeStr);
        Message message = new Message();
        message.what = HEAT_HEART_BEAT;
        message.obj = CommandType.HEAT_ONE;
        // Delay 0 puts the first tick on the queue right away rather than running it inline, so it
        // is handled after this method returns.
        mHeatTimeHandler.sendMessageDelayed(message, 0);
        sendBleCommand(CommandType.HEAT_ONE);
        vHeatOne.setBackgroundResource(R.drawable.shape_button_round_bg_red);
        vHeatOne.setTextColor(getResources().getColor(R.color.white));
        vHeatTwo.setBackgroundResource(R.drawable.shape_button_round_bg_white);
        vHeatTwo.setTextColor(getResources().getColor(R.color.black));
        vHeatThree.setBackgroundResource(R.drawable.shape_button_round_bg_white);
        vHeatThree.setTextColor(getResources().getColor(R.color.black));
        // Highlights the chosen level at once; the three-second pause keeps an older device report
        // from repainting it straight back.
        pauseShowState();
    }

    /**
     * Same sequence as doHeatOne for level two; only the command and the highlighted view differ.
     */
    private void doHeatTwo(String timeStr) {
        mHeatTimeHandler.removeCallbacksAndMessages(null);

        mHeatTime = Integer.parseInt(timeStr);
        Message message = new Message();
        message.what = HEAT_HEART_BEAT;
        message.obj = CommandType.HEAT_TWO;
        mHeatTimeHandler.sendMessageDelayed(message, 0);
        sendBleCommand(CommandType.HEAT_TWO);
        vHeatOne.setBackgroundResource(R.drawable.shape_button_round_bg_white);
        vHeatOne.setTextColor(getResources().getColor(R.color.black));
        vHeatTwo.setBackgroundResource(R.drawable.shape_button_round_bg_red);
        vHeatTwo.setTextColor(getResources().getColor(R.color.white));
        vHeatThree.setBackgroundResource(R.drawable.shape_button_round_bg_white);
        vHeatThree.setTextColor(getResources().getColor(R.color.black));
        pauseShowState();
    }

    /**
     * Same sequence as doHeatOne for level three.
     */
    private void doHeatThree(String timeStr) {
        mHeatTimeHandler.removeCallbacksAndMessages(null);

        mHeatTime = Integer.parseInt(timeStr);
        Message message = new Message();
        message.what = HEAT_HEART_BEAT;
        message.obj = CommandType.HEAT_THREE;
        mHeatTimeHandler.sendMessageDelayed(message, 0);
        sendBleCommand(CommandType.HEAT_THREE);
        vHeatOne.setBackgroundResource(R.drawable.shape_button_round_bg_white);
        vHeatOne.setTextColor(getResources().getColor(R.color.black));
        vHeatTwo.setBackgroundResource(R.drawable.shape_button_round_bg_white);
        vHeatTwo.setTextColor(getResources().getColor(R.color.black));
        vHeatThree.setBackgroundResource(R.drawable.shape_button_round_bg_red);
        vHeatThree.setTextColor(getResources().getColor(R.color.white));
        pauseShowState();
    }

    /**
     * Vent level one for timeStr minutes, driven by VentTimeHandler; the active vent level is
     * shown in blue where heat uses red.
     */
    private void doVentOne(String timeStr) {
        mVentTimeHandler.removeCallbacksAndMessages(null);

        mVentTime = Integer.parseInt(timeStr);
        Message message = new Message();
        message.what = VENT_HEART_BEAT;
        message.obj = CommandType.VENT_ONE;
        mVentTimeHandler.sendMessageDelayed(message, 0);
        sendBleCommand(CommandType.VENT_ONE);
        vVentOne.setBackgroundResource(R.drawable.shape_button_round_bg_blue);
        vVentOne.setTextColor(getResources().getColor(R.color.white));
        vVentTwo.setBackgroundResource(R.drawable.shape_button_round_bg_white);
        vVentTwo.setTextColor(getResources().getColor(R.color.black));
        vVentThree.setBackgroundResource(R.drawable.shape_button_round_bg_white);
        vVentThree.setTextColor(getResources().getColor(R.color.black));
        pauseShowState();
    }

    /**
     * Same sequence as doVentOne for vent level two.
     */
    private void doVentTwo(String timeStr) {
        mVentTimeHandler.removeCallbacksAndMessages(null);

        mVentTime = Integer.parseInt(timeStr);
        Message message = new Message();
        message.what = VENT_HEART_BEAT;
        message.obj = CommandType.VENT_TWO;
        mVentTimeHandler.sendMessageDelayed(message, 0);
        sendBleCommand(CommandType.VENT_TWO);
        vVentOne.setBackgroundResource(R.drawable.shape_button_round_bg_white);
        vVentOne.setTextColor(getResources().getColor(R.color.black));
        vVentTwo.setBackgroundResource(R.drawable.shape_button_round_bg_blue);
        vVentTwo.setTextColor(getResources().getColor(R.color.white));
        vVentThree.setBackgroundResource(R.drawable.shape_button_round_bg_white);
        vVentThree.setTextColor(getResources().getColor(R.color.black));
        pauseShowState();
    }

    /**
     * Same sequence as doVentOne for vent level three.
     */
    private void doVentThree(String timeStr) {
        mVentTimeHandler.removeCallbacksAndMessages(null);

        mVentTime = Integer.parseInt(timeStr);
        Message message = new Message();
        message.what = VENT_HEART_BEAT;
        message.obj = CommandType.VENT_THREE;
        mVentTimeHandler.sendMessageDelayed(message, 0);
        sendBleCommand(CommandType.VENT_THREE);
        vVentOne.setBackgroundResource(R.drawable.shape_button_round_bg_white);
        vVentOne.setTextColor(getResources().getColor(R.color.black));
        vVentTwo.setBackgroundResource(R.drawable.shape_button_round_bg_white);
        vVentTwo.setTextColor(getResources().getColor(R.color.black));
        vVentThree.setBackgroundResource(R.drawable.shape_button_round_bg_blue);
        vVentThree.setTextColor(getResources().getColor(R.color.white));
        pauseShowState();
    }


    @Override
    protected void initData() {
        // Restores the avatar and skin, then sets the mute icon from the stored flag, which
        // defaults to not muted.
        DeviceHistoryManager.showBleAvatar(GlobalKidsMainActivity.this, vUserImage);
        showSkin();
        boolean isMute = SharedPrefUtil.instance(GlobalKidsMainActivity.this).getBoolean("GB_VoiceMute", false);
        if (isMute) {
            vMuteImage.setImageResource(R.mipmap.gb_icon_mute_on);
        } else {
            vMuteImage.setImageResource(R.mipmap.gb_icon_mute_off);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listens for the wake word only while the screen is visible. Until RECORD_AUDIO is
        // granted this call may get nowhere, which is why the permission result starts it again.
        AsrManager.getInstance().startListenWakeUp();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops recognition and wake-word listening whenever the screen leaves view.
        AsrManager.getInstance().stopRecognize();
        AsrManager.getInstance().stopWakeUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (connectManager != null) {
            // Disconnects the remembered address and unhooks the listener, since the connect
            // manager comes from getInstance and may outlive this activity.
            connectManager.disconnect(mCurrentConnectDeviceAddress);
            connectManager.removeConnectStateListener(stateListener);
        }
        // The heat and vent timers end with this screen instead of ticking on for it.
        mHeatTimeHandler.removeCallbacksAndMessages(null);
        mVentTimeHandler.removeCallbacksAndMessages(null);

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return to the screen, all six level buttons go back to white while connected; the
        // next status notification outside a pause repaints the active levels.
        if (mConnected) {
            vHeatOne.setBackgroundResource(R.drawable.shape_button_round_bg_white);
            vHeatOne.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
            vHeatTwo.setBackgroundResource(R.drawable.shape_button_round_bg_white);
            vHeatTwo.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
            vHeatThree.setBackgroundResource(R.drawable.shape_button_round_bg_white);
            vHeatThree.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));

            vVentOne.setBackgroundResource(R.drawable.shape_button_round_bg_white);
            vVentOne.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
            vVentTwo.setBackgroundResource(R.drawable.shape_button_round_bg_white);
            vVentTwo.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
            vVentThree.setBackgroundResource(R.drawable.shape_button_round_bg_white);
            vVentThree.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
        }
    }

    /**
     * Returns whether a device is connected. When none is, it shows a dialog whose confirm button
     * opens the add-seat screen, and returns false.
     */
    private boolean checkBleConnect() {
        if (!mConnected) {
            // 弹框添加新座椅
            GlobalKidsActionDialog actionDialog = new GlobalKidsActionDialog(this);
            actionDialog.setOnConfirmClickListener(new OnAlertDialogClickListener() {
                @Override
                public void onClick() {
                    Intent intent = new Intent();
                    intent.setClass(GlobalKidsMainActivity.this, GlobalKidsAddSeatActivity.class);
                    startActivity(intent);
                }
            });
            actionDialog.show();
            return false;
        }
        return true;
    }

    /**
     * Sends one command when connected and returns true. If sendData throws, the message is shown
     * in a toast and false is returned; false is also returned when not connected.
     */
    private boolean sendBleCommand(CommandType commandType) {
        Log.e("chenlin", commandType.toString());
        try {
            if (mConnected) {
                sendData(commandType);
                return true;
            }
        } catch (Exception e) {
            Toast.makeText(this, "发送指令失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Reads mConnected only when scheduling; the later write in sendDataDelay does not check it
     * again and has no try block around it.
     */
    private boolean sendBleCommandDelay(CommandType commandType, long delay) {
        if (mConnected) {
            sendDataDelay(commandType, delay);
            return true;
        }
        return false;
    }

    /**
     * A new time dialog is made on each call; the listener gets the chosen minutes as a string,
     * which the do methods pass to Integer.parseInt.
     */
    private void showActionTimeDialog(OnAlertTimeDialogClickListener listener) {
        // 弹框选择工作时间
        GlobalKidsTimeDialog actionDialog = new GlobalKidsTimeDialog(this);
        actionDialog.setOnConfirmClickListener(listener);
        actionDialog.show();
    }

    /**
     * Opens a three-second window in which showDeviceState ignores reports. A call made inside an
     * open window does not extend it: calls at 0 s and 2 s both end at 3 s.
     */
    private void pauseShowState() {
        if (!stopShowState) {
            stopShowState = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopShowState = false;
                }
            }, 3000);
        }
    }

    /**
     * Parses a status report given as a hex string, two characters per byte, and repaints power,
     * vent and heat. Reports under 18 characters, not starting with the fixed prefix, with a flag
     * byte other than FF, or arriving inside a pause are dropped.
     */
    private void showDeviceState(String state) {
        if (!stopShowState) {
            if (TextUtils.isEmpty(state) || state.length() < 18 || !state.startsWith("3D68AA")) {
                return;
            }

            // Byte 5 (characters 10–11) is power, byte 6 is the flag, byte 7 is vent and byte 8 is
            // heat. For an 18-character report those are its last four bytes.
            final String powerLevel = state.substring(10, 12);
            final String flag = state.substring(12, 14);
            final String ventState = state.substring(14, 16);
            final String heatState = state.substring(16, 18);
            Log.e("chenlin", "flag is :" + flag);
            Log.e("chenlin", "power is :" + powerLevel + ", vent is:" + ventState + ",heat is:" + heatState);

            if (!"FF".equals(flag)) {
                return;
            }
            // Called from the GATT callback thread through displayData, so view changes are posted
            // to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A power code matching none of the three constants leaves the previous text
                    // and icon unchanged.
                    switch (powerLevel) {
                        case CommandHex.LOW_POWER:
                            vPower.setText("20%");
                            vPower.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gb_icon_power_red), null, null, null);
                            break;
                        case CommandHex.HALF_POWER:
                            vPower.setText("50%");
                            vPower.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gb_icon_power_yellow), null, null, null);
                            break;
                        case CommandHex.FULL_POWER:
                            vPower.setText("100%");
                            vPower.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gb_icon_power_green), null, null, null);
                            break;
                    }

                    // Unlike power, an unknown vent code such as an off state clears all three
                    // buttons to white.
                    switch (ventState) {
                        case CommandHex.VENT_ONE_STATE:
                            vVentOne.setBackgroundResource(R.drawable.shape_button_round_bg_blue);
                            vVentOne.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.white));
                            vVentTwo.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                            vVentTwo.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
                            vVentThree.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                            vVentThree.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));

                            break;
                        case CommandHex.VENT_TWO_STATE:
                            vVentOne.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                            vVentOne.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
                            vVentTwo.setBackgroundResource(R.drawable.shape_button_round_bg_blue);
                            vVentTwo.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.white));
                            vVentThree.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                            vVentThree.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));

                            break;
                        case CommandHex.VENT_THREE_STATE:
                            vVentOne.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                            vVentOne.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
                            vVentTwo.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                            vVentTwo.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
                            vVentThree.setBackgroundResource(R.drawable.shape_button_round_bg_blue);
                            vVentThree.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.white));
                            break;
                        default:
                            vVentOne.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                            vVentOne.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
                            vVentTwo.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                            vVentTwo.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
                            vVentThree.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                            vVentThree.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
                            break;
                    }

                    // Same rule for heat: the known codes highlight one button in red, and any
                    // other code clears all three.
                    switch (heatState) {
                        case CommandHex.HEAT_ONE_STATE:
                            vHeatOne.setBackgroundResource(R.drawable.shape_button_round_bg_red);
                            vHeatOne.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.white));
                            vHeatTwo.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                            vHeatTwo.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
                            vHeatThree.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                            vHeatThree.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
                            break;
                        case CommandHex.HEAT_TWO_STATE:
                            vHeatOne.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                            vHeatOne.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
                            vHeatTwo.setBackgroundResource(R.drawable.shape_button_round_bg_red);
                            vHeatTwo.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.white));
                            vHeatThree.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                            vHeatThree.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
                            break;
                        case CommandHex.HEAT_THREE_STATE:
                            vHeatOne.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                            vHeatOne.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
                            vHeatTwo.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                            vHeatTwo.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
                            vHeatThree.setBackgroundResource(R.drawable.shape_button_round_bg_red);
                            vHeatThree.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.white));
                            break;
                        default:
                            vHeatOne.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                            vHeatOne.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
                            vHeatTwo.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                            vHeatTwo.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
                            vHeatThree.setBackgroundResource(R.drawable.shape_button_round_bg_white);
                            vHeatThree.setTextColor(GlobalKidsMainActivity.this.getResources().getColor(R.color.black));
                            break;
                    }
                }
            });
        }
    }

    /**
     * Builds the disconnect, enable-Bluetooth and restart-Bluetooth dialogs once. None can be
     * cancelled by back or outside taps, so the user must press a button.
     */
    private void initDialog() {
        AlertDialog.Builder disconnectBuilder = new AlertDialog.Builder(GlobalKidsMainActivity.this);
        disconnectBuilder.setMessage(getResources().getString(R.string.disconnect_bluetooth_msg));

        disconnectBuilder.setNegativeButton(
                getResources().getString(R.string.i_known),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Stops the beep and vibration that onConnectStateChange starts when the
                        // link drops.
                        BeepUtils.getInstance(GlobalKidsMainActivity.this).stopPlayBeep();
                    }
                });

        disconnectBuilder.setCancelable(false);

        disconnectDialog = disconnectBuilder.create();

        AlertDialog.Builder openBleBuilder = new AlertDialog.Builder(GlobalKidsMainActivity.this);
        openBleBuilder.setMessage(getResources().getString(R.string.open_bluetooth));

        openBleBuilder.setNegativeButton(
                getResources().getString(R.string.alert_button_ok_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Asks the system to turn Bluetooth on; the result is not read back here.
                        turnOnBluetooth();
                    }
                });

        openBleBuilder.setNeutralButton(
                getResources().getString(R.string.alert_button_cancel_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        openBleBuilder.setCancelable(false);
        requestOpenBleDialog = openBleBuilder.create();

        AlertDialog.Builder restartBleBuilder = new AlertDialog.Builder(GlobalKidsMainActivity.this);
        restartBleBuilder.setMessage(getResources().getString(R.string.restart_bluetooth));

        restartBleBuilder.setNegativeButton(
                getResources().getString(R.string.alert_button_ok_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setClass(GlobalKidsMainActivity.this, GlobalKidsAddSeatActivity.class);
                        // The refresh_ble extra is read by the add-seat screen; the restart dialog
                        // is built here but shown from nowhere in this class.
                        intent.putExtra("refresh_ble", true);
                        startActivity(intent);
                    }
                });

        restartBleBuilder.setNeutralButton(
                getResources().getString(R.string.alert_button_cancel_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        restartBleBuilder.setCancelable(false);
        reStartBleDialog = restartBleBuilder.create();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // On a denial, each case shows the settings dialog with the message for that permission
        // group.
        switch (requestCode) {
            case 147:
            {
                if (!SystemUtil.verifyNecessaryPermissions(permissions, grantResults)) {
                    SystemUtil.showSetPermissionDialog(GlobalKidsMainActivity.this,
                            getResources().getString(R.string.open_location_permission), false, true);
                }
                break;
            }
            case 148:
            {
                if (!SystemUtil.verifyNecessaryPermissions(permissions, grantResults)) {
                    SystemUtil.showSetPermissionDialog(GlobalKidsMainActivity.this,
                            getResources().getString(R.string.open_storage_permission), false, true);
                }
                break;
            }
            case 149:
            {
                if (!SystemUtil.verifyNecessaryPermissions(permissions, grantResults)) {
                    SystemUtil.showSetPermissionDialog(GlobalKidsMainActivity.this,
                            getResources().getString(R.string.open_audio_permission), false, true);
                } else {
                    // Wake-word listening starts here because onStart may already have run before
                    // the audio permission existed.
                    AsrManager.getInstance().startListenWakeUp();
                }
                break;
            }
            default:
                break;
        }
        // The next missing permission is asked only now: a request made while another is open is
        // refused.
        if (requestCode == 147 && !SystemUtil.checkNeedPermission(this, Manifest.permission.RECORD_AUDIO)) {
            SystemUtil.requestPermission(this, 149,
                    Manifest.permission.RECORD_AUDIO);
        } else if ((requestCode == 147 || requestCode == 149)
                && !SystemUtil.checkNeedPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            SystemUtil.requestPermission(this, 148,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangeSkinEvent event) {
        // Each handler runs on the main thread, since most of them touch views.
        showSkin();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangeAvatarEvent event) {
        DeviceHistoryManager.showBleAvatar(GlobalKidsMainActivity.this, vUserImage);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangeNameEvent event) {
        // Takes the new name from DeviceHistoryManager so that the label and the name used for
        // reconnecting stay the same.
        String name = DeviceHistoryManager.getConnectedDeviceName(this);
        vUserName.setText(name);
        mCurrentConnectDeviceName = name;

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangeLanguageEvent event) {
        // Recreating the activity reloads its strings in the new language through
        // LanguageUtil.initLanguage in onCreate.
        recreate();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleStartScanEvent event) {
        // Other screens start and stop scanning through these events, since this activity owns the
        // scan manager.
        startScan();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleStopScanEvent event) {
        stopScan();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleConnectDeviceEvent event) {
        if (event != null) {
            // The address and name are saved as the remembered device whatever the result, so a
            // failed attempt still replaces the device reconnected on the next start.
            boolean result = connectDevice(event.deviceName, event.deviceAddress);
            mCurrentConnectDeviceName = event.deviceName;
            mCurrentConnectDeviceAddress = event.deviceAddress;
            SharedPrefUtil.instance(getBaseContext()).putString(IConstant.SP_LAST_BLE_ADDRESS, mCurrentConnectDeviceAddress);
            SharedPrefUtil.instance(getBaseContext()).putString(IConstant.SP_LAST_BLE_NAME, mCurrentConnectDeviceName);

            Log.e("chenlin22", "connect:" + result);
            // Lets the requesting screen learn the result; the string argument is always empty
            // here.
            EventBus.getDefault().post(new BleConnectResultEvent(result, ""));
            if (result) {
                // On success connectDevice already stored this address; it is set again here.
                DeviceHistoryManager.setConnectedDeviceAddress(mCurrentConnectDeviceAddress);
            }
        }
    }

    /**
     * Scan results go into mDeviceStore and out to the static listener and an EventBus
     * SCAN_UPDATE.
     */
    private void initScan() {
        mDeviceStore = new BluetoothLeDeviceStore();
        scanManager = BluetoothScanManager.getInstance(this);

        // 扫描结束监听
        scanManager.setScanOverListener(new ScanOverListener() {
            @Override
            public void onScanOver() {
                scanManager.isPauseScanning();
            }
        });

        scanManager.setScanCallbackCompat(new ScanCallbackCompat() {
            @Override
            public void onScanResult(int callbackType, ScanResultCompat resultCompat) {
                super.onScanResult(callbackType, resultCompat);
                // Devices that advertise no name are skipped completely: not stored, logged or
                // reported.
                String deviceName = resultCompat.getScanRecord().getDeviceName();
                if (!TextUtils.isEmpty(deviceName)) {
                    Logger.i("scan device " + resultCompat.getLeDevice().getAddress() + " " + deviceName);
                    // Adding goes through the store, which keeps the list the listener receives
                    // after each result.
                    mDeviceStore.addDevice(resultCompat.getLeDevice());
                    if (mOnScanBleDeviceResultListener != null) {
                        mOnScanBleDeviceResultListener.onScanDeviceList(mDeviceStore.getDeviceList());
                    }
                    EventBus.getDefault().post(new UpdateEvent(UpdateEvent.Type.SCAN_UPDATE));
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResultCompat> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // Codes 6 and 5 get their own toasts; every other code gets a generic one.
                if (errorCode == 6) {
                    Toast.makeText(GlobalKidsMainActivity.this, "Location is closed, you should open first", Toast.LENGTH_LONG).show();
                } else if (errorCode == 5) {
                    Toast.makeText(GlobalKidsMainActivity.this, "You have not permission of location", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(GlobalKidsMainActivity.this, "Other exception", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Scans only when BLE is supported and enabled, and toasts otherwise. The store is cleared and
     * an update posted first, so listeners show an empty list before new results arrive.
     */
    public void startScan() {
        if (checkIsBleState()) {
            mDeviceStore.clear();
            EventBus.getDefault().post(new UpdateEvent(UpdateEvent.Type.SCAN_UPDATE));

            scanManager.startScanNow();
        }
    }

    /**
     * Only stops when a scan is running; the null check covers events delivered before initScan.
     */
    public void stopScan() {
        if (scanManager != null && scanManager.isScanning()) {
            scanManager.stopCycleScan();
        }
    }

    /**
     * Asks the connect manager to connect and returns its answer. On success a running scan is
     * stopped and the avatar and name are updated. The name view's click listener is removed,
     * since it is only used to reconnect after a drop.
     */
    public boolean connectDevice(String name, String address) {
        Log.e("chenlin", "connectDevice name is:" + name + ", address is:" + address);
        boolean success = connectManager.connect(address);
        if (success) {
            if (scanManager != null && scanManager.isScanning()) {
                scanManager.stopCycleScan();
            }
        }

        // Fetched even when connect returned false, so gatt always follows the latest address
        // tried.
        gatt = connectManager.getBluetoothGatt(address);

        if (success) {
            DeviceHistoryManager.setConnectedDeviceAddress(address);
            DeviceHistoryManager.showBleAvatar(GlobalKidsMainActivity.this, vUserImage);
            vUserName.setText(name);
            vUserName.setOnClickListener(null);
        }
        return success;
    }

    /**
     * Static setter; the stored listener stays until it is replaced, including by null.
     */
    public static void setOnScanBleDeviceResultListener(OnScanBleDeviceResultListener listener) {
        mOnScanBleDeviceResultListener = listener;
    }

    /**
     * 是否支持蓝牙并开启
     */
    private boolean checkIsBleState() {
        // Support is checked before the enabled state, so an unsupported device only ever gets the
        // first toast.
        if (!BluetoothUtils.getInstance(this).isBluetoothLeSupported(this)) {
            Toast.makeText(this,"bu zhi chi", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!BluetoothUtils.getInstance(this).isBluetoothIsEnable()) {
            Toast.makeText(this, "not enable", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Registers the state listener and a GATT callback. Reads and writes are reported as EventBus
     * UpdateEvents; notifications go to displayData; state changes and discovered services are
     * handed to the UI thread.
     */
    private void initConnectManager() {
        connectManager = BluetoothConnectManager.getInstance(this);
        connectManager.addConnectStateListener(stateListener);
        connectManager.setBluetoothGattCallback(new BluetoothGattCallback() { // set characteristic read and write
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Log.e("chenlin", "onCharacteristicRead");
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.e("chenlin", "success to read characteristic");
                    // Posts the characteristic with a read tag on success and a fail tag
                    // otherwise; the same pattern follows for writes.
                    EventBus.getDefault().post(new UpdateEvent(UpdateEvent.Type.BLE_DATA, characteristic, "read"));
                } else {
                    EventBus.getDefault().post(new UpdateEvent(UpdateEvent.Type.BLE_DATA, characteristic, "fail"));
                    Log.e("chenlin", "fail to read characteristic");
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                Log.e("chenlin", "onCharacteristicWrite");
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    EventBus.getDefault().post(new UpdateEvent(UpdateEvent.Type.BLE_DATA, characteristic, "write"));
                } else {
                    EventBus.getDefault().post(new UpdateEvent(UpdateEvent.Type.BLE_DATA, characteristic, "fail"));
                    Log.e("chenlin", "fail to write characteristic");
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                Log.e("chenlin", "onCharacteristicChanged");
                // Runs on the Bluetooth callback thread; displayData and showDeviceState post
                // their view work to the UI thread themselves.
                byte[] data = characteristic.getValue();
                displayData(data);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                GlobalKidsMainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Every state but STATE_CONNECTED counts as disconnected. The flag is updated
                        // on the UI thread, where the click handlers read it.
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            mConnected = true;
                        } else {
                            mConnected = false;
                        }
                        // Runs after the flag is set, so onConnectStateChange sees the new state
                        // in mConnected as well as in its argument.
                        onConnectStateChange(mConnected);

                        Log.e("chenlin", "mConnected state is " + mConnected);
                    }
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                // Characteristics are looked up only after a successful discovery; on the UI
                // thread, displayGattServices cannot run alongside command writes from the click
                // handlers.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    GlobalKidsMainActivity.this.runOnUiThread(new Runnable(){
                        public void run() {
                            displayGattServices(gatt.getServices());
                        }
                    });
                }
            }
        });
    }

    /**
     * Finds the two known characteristics. For the receive one, the subscription list is rebuilt
     * from what the characteristic supports (read, notify or both) and subscribing starts. The
     * send one is kept for writes without response.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        String uuid = null;
        if (gattServices == null) return;

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {// 遍历所有services
            uuid = gattService.getUuid().toString();
            Log.d("service_uuid", "service_uuid" + uuid);

            // 遍历所有characteristic
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                if (characteristic.getUuid().equals(RECEIVE_UUID)) {
                    connectManager.setServiceUUID(gattService.getUuid().toString());
                    // Clearing before adding leaves the subscription list holding only this
                    // characteristic's entries, even when services are discovered again.
                    connectManager.cleanSubscribeData();

                    if (BluetoothUtils.isCharacteristicRead(characteristic.getProperties())) {
                        connectManager.addBluetoothSubscribeData(new BluetoothSubScribeData.Builder().setCharacteristicRead(characteristic.getUuid()).build());
                    }

                    if (BluetoothUtils.isCharacteristicNotify(characteristic.getProperties())) {
                        connectManager.addBluetoothSubscribeData(new BluetoothSubScribeData.Builder().setCharacteristicNotify(characteristic.getUuid()).build());
                    }

                    // Subscribes with the field gatt from connectDevice, not the callback's own
                    // gatt parameter.
                    connectManager.startSubscribe(gatt);
                }

                if (characteristic.getUuid().equals(SEND_UUID)) {
                    int charaProp = characteristic.getProperties();
                    if ((charaProp | BluetoothGattCharacteristic.PROPERTY_BROADCAST) > 0) {
                        // No-response writes do not wait for a write acknowledgement before the
                        // next write.
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        mSendDataCharacteristic = characteristic;
                    }
                }
            }
        }
    }

    /**
     * Writes the received bytes back to the send characteristic, then converts them to the hex
     * string showDeviceState parses. Null data is ignored.
     */
    private void displayData(byte[] data) {
        if (data != null) {
            mSendDataCharacteristic.setValue(data);
            Log.e("chenlin", "displayData writeCharacteristic status:" + gatt.writeCharacteristic(mSendDataCharacteristic));
            StringBuilder stringBuilder = new StringBuilder();
            for(int i = 0; i< data.length; i++) {
                // Each byte becomes two uppercase hex digits, with negative bytes treated as
                // unsigned: {0x3D, -1} gives "3DFF".
                stringBuilder.append(String.format("%02X", data[i]));
            }

            String result = stringBuilder.toString();
            Log.e("chenlin", result);
            showDeviceState(result);
        }
    }


    /**
     * Returns true only when an adapter exists and is on. A missing adapter gives a toast; a
     * disabled one shows the enable dialog, unless it is already showing.
     */
    public boolean checkBlueToothEnable() {

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, getResources().getString(R.string.device_bluetooth_disabled), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            if (requestOpenBleDialog != null &&
                    !requestOpenBleDialog.isShowing()) {
                requestOpenBleDialog.show();
            }
            return false;
        }
        return true;
    }

    /**
     * Opens the system prompt to turn Bluetooth on; the user still has to accept it.
     */
    private void turnOnBluetooth() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivity(intent);
    }

    /**
     * Connected: shows the device name and removes the reconnect click. Disconnected: the name
     * view becomes a reconnect button and, at most once while the dialog is up, the disconnect
     * alert is shown and spoken.
     */
    public void onConnectStateChange(boolean connected) {
        if (connected) {
            vUserName.setText(mCurrentConnectDeviceName);
            vUserName.setOnClickListener(null);
        } else {
            vUserName.setText(getResources().getText(R.string.ble_disconnected_desc));
            vUserName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retries the remembered address; a false result only gives a toast, and
                    // success is picked up by the state callbacks.
                    boolean result = connectDevice(mCurrentConnectDeviceName, mCurrentConnectDeviceAddress);
                    if (!result) {
                        Toast.makeText(GlobalKidsMainActivity.this, getResources().getText(R.string.ble_connected_fail), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Skips a second copy of the dialog and any attempt to show it on a finishing or
            // destroyed activity, where showing a window is not allowed.
            if (disconnectDialog != null &&
                    !disconnectDialog.isShowing() &&
                    !isFinishing() &&
                    !isDestroyed()) {
                disconnectDialog.show();
                // Beep and vibration play only while MyApplication counts at least one active
                // activity; the spoken message plays either way.
                if (MyApplication.mActivityCount > 0) {
                    Log.e("chenlin", "mActivityCount > 0");
                    BeepUtils.getInstance(this).playBeepSoundAndVibrate();
                }
                TtsManager.getInstance().speak(getString(R.string.disconnect_bluetooth_msg));
            }
        }
    }

    /**
     * Posts the write to the main thread after delayMillis. It does not check the connection when
     * it runs.
     */
    public void sendDataDelay(final CommandType commandType, long delayMillis) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("chenlin", "sendDataDelay");
                sendData(commandType);
            }
        }, delayMillis);
    }

    /**
     * Looks up the bytes for the command and writes them through gatt. The result is always true,
     * even when data is null and nothing is written; the write's own result is discarded.
     */
    public boolean sendData(CommandType commandType) {
        byte[] data = CommandSender.getCommandByte(commandType);

        if (data != null) {
            mSendDataCharacteristic.setValue(data);
            gatt.writeCharacteristic(mSendDataCharacteristic);
        }
        return true;
    }

    /**
     * Sets up text-to-speech, plays a greeting one second later unless muted, and hands asrHandler
     * to the recognizer so its results come back here.
     */
    private void initVoice() {
        TtsManager.getInstance().initialize(GlobalKidsMainActivity.this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isMute = SharedPrefUtil.instance(GlobalKidsMainActivity.this).getBoolean("GB_VoiceMute", false);
                if (!isMute)
                    TtsManager.getInstance().speak("主人，您好！我们又见面啦，小沃很开心为您服务！");
            }
        }, 1000);
        AsrManager.getInstance().initialize(GlobalKidsMainActivity.this, asrHandler);
    }

    // 语音唤醒与识别结果的消息处理
    protected Handler asrHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("MainActivityHandler", "Message what is " + msg.what);
            if (MyApplication.mActivityCount <= 0) {
                Log.e("MainActivityHandler", "App is in background, skip handle result.");
                return;
            }
            // Codes not listed fall through with nothing done beyond the base handleMessage.
            switch (msg.what) {
                case 7001:
                    callWakeUpSuccess();
                    break;
                case 7003:
                    callWakeUpExit();
                    break;
                case 10002:
                    String partialResult = "";
                    // Partial and final results may come without text; they then go on as an empty
                    // string instead of null.
                    if (msg.obj != null) {
                        partialResult = msg.obj.toString();
                    }
                    callRecognizePartial(partialResult);
                    break;
                case 10003:
                    String finalResult = "";
                    if (msg.obj != null) {
                        finalResult = msg.obj.toString();
                    }
                    callRecognizeFinal(finalResult);
                    break;
                case 10004:
                    callRecognizeError();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Shared by every delayed hide, so one removeCallbacksAndMessages call can cancel the hide
     * that is pending.
     */
    private Handler delayHideAsrHandler = new Handler();

    /**
     * On the wake word: shows the panel with its ten-second auto-hide, writes the reply and speaks
     * it, then starts recognition once speaking ends.
     */
    private void callWakeUpSuccess() {
        Log.e(TAG, "callWakeUpSuccess");
        showAsrView();
        String result = "主人，在的";
        vAssistantMessage.setText(result);
        callTtsAndStartRecognize(result);
    }

    /**
     * Keeps recognition off while speaking: it stops when speech starts and restarts when speech
     * finishes or fails, so an error does not leave the assistant deaf.
     */
    private void callTtsAndStartRecognize(String content) {
        TtsManager.getInstance().speak(content, new OnSpeakListener() {
            @Override
            public void onStart(String utteranceId) {
                Log.e(TAG, "TTS onStart " + utteranceId);
                GlobalKidsMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AsrManager.getInstance().stopRecognize();
                    }
                });
            }

            @Override
            public void onFinish(String utteranceId) {
                Log.e(TAG, "TTS onFinish " + utteranceId);
                GlobalKidsMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AsrManager.getInstance().startRecognize();
                    }
                });
            }

            @Override
            public void onError(String utteranceId, SpeechError error) {
                Log.e(TAG, "TTS onError " + utteranceId);
                GlobalKidsMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AsrManager.getInstance().startRecognize();
                    }
                });
            }
        });
    }

    private void callWakeUpExit() {
        Log.e(TAG, "callWakeUpExit");
    }

    private void callRecognizePartial(String result) {
        Log.e(TAG, "callRecognizePartial result is " + result);
        // Partial text is shown live in the panel; nothing is matched until the final result
        // arrives.
        vAssistantMessage.setText(result);
    }

    /**
     * Matches the final recognized text against fixed phrases. Heat and vent levels run the same
     * do methods as the buttons with a 15-minute timer; the off phrases click the close buttons.
     * Every matched phrase stops recognition, and each needs a connection, otherwise a prompt to
     * connect is spoken.
     */
    private void callRecognizeFinal(String result) {
        Log.e(TAG, "callRecognizeFinal result is " + result);
        // Keeps only characters in the range U+4E00 to U+9FA5. Letters, digits, spaces and
        // punctuation are all removed, so a result with a trailing full stop still matches the
        // exact phrases below.
        String chineseOnly = result.replaceAll("[^\u4E00-\u9FA5]", "");
        Log.e(TAG, "callRecognizeFinal replace result is " + chineseOnly);
        // Rewrites characters and words that recognition may return in place of the expected ones
        // into the spellings the comparisons use. Replacements run in order on the whole string.
        String normalizedResult = chineseOnly.replaceAll("挡", "档").replaceAll("道", "档").replaceAll("刀", "档").replaceAll("岛", "档")
                .replaceAll("等", "档").replaceAll("倒", "档").replaceAll("党", "档").replaceAll("大", "档")
                .replaceAll("打", "档").replaceAll("两", "二").replaceAll("到", "档")
                .replaceAll("痛风", "通风").replaceAll("冲锋", "通风").replaceAll("东风", "通风")
                .replaceAll("投诉", "童锁").replaceAll("通缩", "童锁")
                .replaceAll("嘉乐", "加热");
        vAssistantMessage.setText(normalizedResult);
        // Comparisons use equals, so extra words around a phrase make it fall to the
        // not-understood branch.
        if ("加热一档".equals(normalizedResult) || "一档加热".equals(normalizedResult)) {
            if (mConnected) {
                doHeatOne("15");
                vAssistantMessage.setText("主人，已经为您调节到加热一档");
                TtsManager.getInstance().speak("主人，已经为您调节到加热一档");
            } else {
                vAssistantMessage.setText("主人，请连接蓝牙！");
                TtsManager.getInstance().speak("主人，请连接蓝牙！");
            }

            // Recognition stops after each handled command, so the next command needs the wake
            // word again.
            AsrManager.getInstance().stopRecognize();
        } else if ("加热二档".equals(normalizedResult) || "加热两档".equals(normalizedResult) ||
                "二档加热".equals(normalizedResult) || "两档加热".equals(normalizedResult)) {
            if (mConnected) {
                doHeatTwo("15");
                vAssistantMessage.setText("主人，已经为您调节到加热二档");
                TtsManager.getInstance().speak("主人，已经为您调节到加热二档");
            } else {
                vAssistantMessage.setText("主人，请连接蓝牙！");
                TtsManager.getInstance().speak("主人，请连接蓝牙！");
            }

            AsrManager.getInstance().stopRecognize();
        } else if ("加热三档".equals(normalizedResult) || "三档加热".equals(normalizedResult)) {
            if (mConnected) {
                doHeatThree("15");
                vAssistantMessage.setText("主人，已经为您调节到加热三档");
                TtsManager.getInstance().speak("主人，已经为您调节到加热三档");
            } else {
                vAssistantMessage.setText("主人，请连接蓝牙！");
                TtsManager.getInstance().speak("主人，请连接蓝牙！");
            }
            AsrManager.getInstance().stopRecognize();
        } else if ("关闭加热".equals(normalizedResult)) {
            if (mConnected) {
                // performClick runs the close button's own listener, so the triple stop, timer
                // cancel and button reset are shared with a tap.
                vHeatCloseButton.performClick();
                vAssistantMessage.setText("主人，已经为您调节到关闭加热");
                TtsManager.getInstance().speak("主人，已经为您调节到关闭加热");
            } else {
                vAssistantMessage.setText("主人，请连接蓝牙！");
                TtsManager.getInstance().speak("主人，请连接蓝牙！");
            }
            AsrManager.getInstance().stopRecognize();
        } else if ("通风一档".equals(normalizedResult) || "一档通风".equals(normalizedResult)) {
            if (mConnected) {
                doVentOne("15");
                vAssistantMessage.setText("主人，已经为您调节到通风一档");
                TtsManager.getInstance().speak("主人，已经为您调节到通风一档");
            } else {
                vAssistantMessage.setText("主人，请连接蓝牙！");
                TtsManager.getInstance().speak("主人，请连接蓝牙！");
            }
            AsrManager.getInstance().stopRecognize();
        } else if ("通风二档".equals(normalizedResult) || "通风两档".equals(normalizedResult) ||
                "二档通风".equals(normalizedResult) || "两档通风".equals(normalizedResult)) {
            if (mConnected) {
                doVentTwo("15");
                vAssistantMessage.setText("主人，已经为您调节到通风二档");
                TtsManager.getInstance().speak("主人，已经为您调节到通风二档");
            } else {
                vAssistantMessage.setText("主人，请连接蓝牙！");
                TtsManager.getInstance().speak("主人，请连接蓝牙！");
            }
            AsrManager.getInstance().stopRecognize();
        } else if ("通风三档".equals(normalizedResult) || "三档通风".equals(normalizedResult)) {
            if (mConnected) {
                doVentThree("15");
                vAssistantMessage.setText("主人，已经为您调节到通风三档");
                TtsManager.getInstance().speak("主人，已经为您调节到通风三档");
            } else {
                vAssistantMessage.setText("主人，请连接蓝牙！");
                TtsManager.getInstance().speak("主人，请连接蓝牙！");
            }
            AsrManager.getInstance().stopRecognize();
        } else if ("关闭通风".equals(normalizedResult)) {
            if (mConnected) {
                vVentCloseButton.performClick();
                vAssistantMessage.setText("主人，已经为您调节到关闭通风");
                TtsManager.getInstance().speak("主人，已经为您调节到关闭通风");
            } else {
                vAssistantMessage.setText("主人，请连接蓝牙！");
                TtsManager.getInstance().speak("主人，请连接蓝牙！");
            }
            AsrManager.getInstance().stopRecognize();
        } else if ("取消".equals(normalizedResult)) {
            // Returns before the 10-second delay at the end of this method, so the panel hides
            // after 3 s.
            delayHideAsrView(3000);
            // The farewell is spoken without restarting recognition.
            vAssistantMessage.setText("主人，再见");
            TtsManager.getInstance().speak("主人，再见");
            AsrManager.getInstance().stopRecognize();
            return;
        } else {
            // Unmatched text gets a spoken reply and recognition restarts after it, so the user
            // can try again inside the same panel session.
            vAssistantMessage.setText("主人，没有听明白您的意思");
            callTtsAndStartRecognize("主人，没有听明白您的意思");
        }

        // Every path that reaches here resets the auto-hide to ten seconds from this result.
        delayHideAsrView(10000);
    }

    private void callRecognizeError() {
        Log.e(TAG, "callRecognizeError");
    }

    /**
     * Shows the panel and arms its ten-second auto-hide, which stops recognition when it fires.
     */
    private void showAsrView() {
        vAssistantLayout.setVisibility(View.VISIBLE);
        delayHideAsrView(10000);
    }

    /**
     * Cancels any pending hide before posting the new one, so only the latest delay counts: a
     * ten-second hide replaced by a three-second one fires after three seconds.
     */
    private void delayHideAsrView(long delay) {
        delayHideAsrHandler.removeCallbacksAndMessages(null);
        delayHideAsrHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                vAssistantLayout.setVisibility(View.GONE);
                AsrManager.getInstance().stopRecognize();
            }
        }, delay);
    }

    /**
     * Posted to the UI thread; the panel hides at once and both speech and recognition stop, but a
     * delayed hide that is still pending is not cancelled.
     */
    private void hideAsrView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vAssistantLayout.setVisibility(View.GONE);
                TtsManager.getInstance().stopSpeak();
                AsrManager.getInstance().stopRecognize();
            }
        });
    }

    /**
     * Ticks the heat timer once a minute. While minutes remain it resends the level command
     * carried in msg.obj and queues the next tick; when none remain it sends HEAT_STOP and clears
     * its queue.
     */
    private class HeatTimeHandler extends Handler {
        private final WeakReference<Activity> mActivity;

        public HeatTimeHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = mActivity.get();
            // Both the minute count and the message code must hold; with mHeatTime at 0 the first
            // tick goes straight to the stop branch.
            if (activity != null && msg.what == HEAT_HEART_BEAT && mHeatTime > 0) {
                mHeatTime--;
                sendBleCommand((CommandType)msg.obj);
                Message message = new Message();
                message.what = HEAT_HEART_BEAT;
                message.obj = msg.obj;
                // The next tick carries the same command object, so the level stays the same for
                // the whole countdown.
                mHeatTimeHandler.sendMessageDelayed(message, 60 * 1000);
            } else {
                // Also reached after the activity reference is cleared; clearing the queue ends
                // this chain of ticks.
                sendBleCommand(CommandType.HEAT_STOP);
                mHeatTimeHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Vent counterpart of HeatTimeHandler: it resends the vent level every minute while mVentTime
     * is positive, then sends VENT_STOP.
     */
    private class VentTimeHandler extends Handler {
        private final WeakReference<Activity> mActivity;

        public VentTimeHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = mActivity.get();
            if (activity != null && msg.what == VENT_HEART_BEAT && mVentTime > 0) {
                mVentTime--;
                sendBleCommand((CommandType)msg.obj);
                Message message = new Message();
                message.what = VENT_HEART_BEAT;
                message.obj = msg.obj;
                mVentTimeHandler.sendMessageDelayed(message, 60 * 1000);
            } else {
                sendBleCommand(CommandType.VENT_STOP);
                mVentTimeHandler.removeCallbacksAndMessages(null);
            }
        }
    }
}
