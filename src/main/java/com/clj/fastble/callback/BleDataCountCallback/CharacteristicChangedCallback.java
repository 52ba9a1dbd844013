/*
 * Callback interface receiving changed bytes with their BleDevice, plus a notify-success signal.
 */
package com.clj.fastble.callback.BleDataCountCallback;

import com.clj.fastble.data.BleDevice;

public interface CharacteristicChangedCallback {
    void change(byte[] data, BleDevice device);

    void notifySuccess(BleDevice device);
}
