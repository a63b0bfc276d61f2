/*
 * Lists nearby Bluetooth seats and connects to the one the user taps. Scanning is requested with
 * BleStartScanEvent when the screen opens, on pull-to-refresh, and after the user enables
 * Bluetooth; it is stopped with BleStopScanEvent on destroy. Scan results come back through a
 * listener registered on GlobalKidsMainActivity and are merged with saved history by
 * DeviceHistoryManager.formatDeviceNames before reaching the adapter. Tapping a device posts
 * BleConnectDeviceEvent and saves the device to history. A BleConnectResultEvent then opens the
 * main screen on success or shows a toast on failure.
 */
package com.drasavia.etzy.globalKids;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.blakequ.bluetooth_manager_lib.device.BluetoothLeDevice;
import com.drasavia.etzy.R;
import com.drasavia.etzy.bleCommunication.listener.OnScanBleDeviceListener;
import com.drasavia.etzy.bleCommunication.listener.OnScanBleDeviceResultListener;
import com.drasavia.etzy.eventbus.BleConnectDeviceEvent;
import com.drasavia.etzy.eventbus.BleConnectResultEvent;
import com.drasavia.etzy.eventbus.BleStartScanEvent;
import com.drasavia.etzy.eventbus.BleStopScanEvent;
import com.drasavia.etzy.eventbus.ChangeSkinEvent;
import com.drasavia.etzy.globalKids.adapter.DeviceListAdapter;
import com.drasavia.etzy.models.SeatInfo;
import com.drasavia.etzy.utils.LanguageUtil;

import java.util.List;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GlobalKidsAddSeatActivity extends GlobalBaseActivity implements OnScanBleDeviceListener {

    private DeviceListAdapter mBlueToothDeviceAdapter;
    /**
     * Null when the phone has no Bluetooth adapter; initData checks this before asking to enable
     * Bluetooth.
     */
    BluetoothAdapter mBluetoothAdapter;
    private SwipeRefreshLayout mSwipeRefreshView;
    private RecyclerView mRecyclerView;
    private TextView vRestartView;
    private AlertDialog requestOpenBleDialog;
    /**
     * Addresses already logged by onScanDevice. Being a set, it logs each address once until a
     * refresh clears it.
     */
    private TreeSet<String> mBleDeviceAddressSet = new TreeSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtil.initLanguage(this);
        setContentView(R.layout.globalkids_activity_addchair);
        // Fetched before initData, which reads it to decide whether to warn or ask to enable
        // Bluetooth.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        findViews();
        setViewListener();
        initData();
        // The first scan is requested only after initData has created the adapter, because the
        // result listener pushes devices into it.
        EventBus.getDefault().register(this);
        // 进入界面后默认进行扫描
        EventBus.getDefault().post(new BleStartScanEvent());
    }

    @Override
    protected void findViews() {
        vBack = findViewById(R.id.action_back);
        vActionTitle = findViewById(R.id.action_title);
        vActionRootView = findViewById(R.id.action_root);
        vRestartView = findViewById(R.id.tv_restart_bluetooth);
        mRecyclerView = findViewById(R.id.recycler_view);
        mSwipeRefreshView = findViewById(R.id.swipe_layout);
        mSwipeRefreshView.setVisibility(View.VISIBLE);
        // A refresh empties both the list and the logged-address set before scanning again, so
        // devices reappear as new. The spinner is hidden after a fixed 2 s, not when the scan
        // ends.
        mSwipeRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mBlueToothDeviceAdapter != null) {
                    mBlueToothDeviceAdapter.clear();
                }
                mBleDeviceAddressSet.clear();
                EventBus.getDefault().post(new BleStartScanEvent());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshView.setRefreshing(false);
                    }
                }, 2000);
            }
        });
    }

    @Override
    protected void setViewListener() {
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        vRestartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // 监听扫描结果，刷新列表用
        GlobalKidsMainActivity.setOnScanBleDeviceResultListener(new OnScanBleDeviceResultListener() {
            @Override
            public void onScanDeviceList(List<BluetoothLeDevice> bluetoothLeDeviceList) {
                List<SeatInfo> seatInfoList = DeviceHistoryManager.formatDeviceNames(GlobalKidsAddSeatActivity.this, bluetoothLeDeviceList);
                mBlueToothDeviceAdapter.refreshDevice(seatInfoList);
            }
        });
    }

    @Override
    protected void initData() {
        vActionTitle.setText(getResources().getText(R.string.menu_add_seat));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mBlueToothDeviceAdapter = new DeviceListAdapter(this);
        mRecyclerView.setAdapter(mBlueToothDeviceAdapter);
        mBlueToothDeviceAdapter.setOnItemClickListener(new DeviceListAdapter.OnItemClickListener() {
            @Override
            public void onClick(String deviceName, final String deviceAddress, int deviceType) {
                Toast.makeText(GlobalKidsAddSeatActivity.this, getResources().getString(R.string.connecting_device)+deviceName, Toast.LENGTH_SHORT).show();
                // 连接点击的设备
                EventBus.getDefault().post(new BleConnectDeviceEvent(deviceName, deviceAddress));
                // 开始连接后，记录到历史设备
                SeatInfo seatInfo = new SeatInfo(deviceName, deviceAddress);
                DeviceHistoryManager.replaceDevice(GlobalKidsAddSeatActivity.this, seatInfo);
            }
        });

        // initDialog must run before the Bluetooth check below, which shows the dialog only if it
        // exists.
        showSkin();
        initDialog();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, getResources().getString(R.string.device_bluetooth_disabled), Toast.LENGTH_SHORT).show();
        } else {
            // If Bluetooth is not enabled, show a dialog asking the user to turn it on.
            if (!mBluetoothAdapter.isEnabled()) {
                // The isShowing test keeps the dialog from being shown twice.
                if (requestOpenBleDialog != null && !requestOpenBleDialog.isShowing()) {
                    requestOpenBleDialog.show();
                }
            }
        }
    }

    private void initDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.open_bluetooth));
        builder.setNegativeButton(getResources().getString(R.string.alert_button_ok_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                turnOnBluetooth();
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.alert_button_cancel_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Not cancelable, so the user must pick a button. The OK choice sits on the negative
        // button and asks the system to enable Bluetooth.
        builder.setCancelable(false);
        requestOpenBleDialog = builder.create();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scan this screen started; the address set is then cleared and dropped.
        EventBus.getDefault().post(new BleStopScanEvent());
        mBleDeviceAddressSet.clear();
        mBleDeviceAddressSet = null;
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangeSkinEvent event) {
        showSkin();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleConnectResultEvent event) {
        if (event != null) {
            if (event.isSuccess) {
                Intent intent = new Intent();
                intent.setClass(GlobalKidsAddSeatActivity.this, GlobalKidsMainActivity.class);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(this, getResources().getString(R.string.connecting_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // add returns false for an address already in the set, so each device is logged once per
        // scan session.
        if (mBleDeviceAddressSet.add(device.getAddress())) {
            Log.i("AddSeat", "地址："+device.getAddress()+"，名称："+device.getName());
        }
    }

    private void turnOnBluetooth() {
        // 9999 is the request code that onActivityResult matches.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 9999);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK, meaning the user agreed to enable Bluetooth, triggers a rescan; a
        // refusal leaves the list as it is.
        if (requestCode == 9999 && resultCode == Activity.RESULT_OK) {
            // 打开蓝牙后，用户没有主动进行刷新时，也会发起刷新列表动作
            EventBus.getDefault().post(new BleStartScanEvent());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
