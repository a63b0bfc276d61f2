// Stand-in for the BLE manager library that is not served (com.blakequ bluetooth_manager_lib):
// written from this app's calls, over Android's own Bluetooth classes.
package com.blakequ.bluetooth_manager_lib.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class BluetoothUtils {

    private static BluetoothUtils sInstance;

    private final BluetoothAdapter mBluetoothAdapter;

    private BluetoothUtils(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
    }

    public static synchronized BluetoothUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BluetoothUtils(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * True when the phone has a Bluetooth adapter and declares the BLE feature.
     */
    public boolean isBluetoothLeSupported(Context context) {
        return mBluetoothAdapter != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothIsEnable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public static boolean isCharacteristicRead(int properties) {
        return (properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
    }

    public static boolean isCharacteristicNotify(int properties) {
        return (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }
}
