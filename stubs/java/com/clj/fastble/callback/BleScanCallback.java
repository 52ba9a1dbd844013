// Stands in for FastBle's com.clj.fastble.callback.BleScanCallback (library not served): BleManager.scan reports
// on the main thread the start, each new device once, and the devices found when the scan ends.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback implements BleScanPresenterImp {
    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);

    @Override
    public void onLeScan(BleDevice bleDevice) {
    }
}
