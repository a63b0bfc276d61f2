// Stand-in for the BLE manager library that is not served (com.blakequ bluetooth_manager_lib):
// written from this app's calls. One subscription: read a characteristic or get its notifications.
package com.blakequ.bluetooth_manager_lib.connect;

import java.util.UUID;

public class BluetoothSubScribeData {

    private final UUID mCharacteristicUUID;
    // true: notify subscription; false: read subscription
    private final boolean mNotify;

    private BluetoothSubScribeData(UUID characteristicUUID, boolean notify) {
        mCharacteristicUUID = characteristicUUID;
        mNotify = notify;
    }

    public UUID getCharacteristicUUID() {
        return mCharacteristicUUID;
    }

    public boolean isNotify() {
        return mNotify;
    }

    /**
     * The last setter called decides the subscription.
     */
    public static class Builder {

        private UUID mCharacteristicUUID;
        private boolean mNotify;

        public Builder setCharacteristicRead(UUID characteristicUUID) {
            mCharacteristicUUID = characteristicUUID;
            mNotify = false;
            return this;
        }

        public Builder setCharacteristicNotify(UUID characteristicUUID) {
            mCharacteristicUUID = characteristicUUID;
            mNotify = true;
            return this;
        }

        public BluetoothSubScribeData build() {
            return new BluetoothSubScribeData(mCharacteristicUUID, mNotify);
        }
    }
}
