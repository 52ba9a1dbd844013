// Stands in for FastBle's com.clj.fastble.callback.BleScanPresenterImp (library not served): each advertisement
// that passes the scan rule.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

public interface BleScanPresenterImp {
    void onLeScan(BleDevice bleDevice);
}
