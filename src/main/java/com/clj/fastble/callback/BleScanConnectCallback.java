/*
 * Joins the connect callbacks with scan callbacks, adding abstract onScanFinished and an empty
 * default onLeScan.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

public abstract class BleScanConnectCallback extends BleConnectCallback implements BleScanPresenterImp {

    public abstract void onScanFinished(BleDevice scanResult);


    @Override
    public void onLeScan(BleDevice bleDevice) {

    }
}
