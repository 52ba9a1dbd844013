// Stands in for FastBle's com.clj.fastble.callback.BleWriteCallback (library not served): called on the main thread
// once per written packet (current of total, 20 bytes at most) or on failure.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
