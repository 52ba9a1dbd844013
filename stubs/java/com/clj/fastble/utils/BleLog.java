// Stands in for FastBle's com.clj.fastble.utils.BleLog (library not served): logs while BleManager.enableLog is on.
package com.clj.fastble.utils;

import android.util.Log;

public final class BleLog {
    private static final String TAG = "FastBle";
    public static boolean isPrint = true;

    public static void d(String msg) {
        if (isPrint) Log.d(TAG, msg);
    }

    public static void i(String msg) {
        if (isPrint) Log.i(TAG, msg);
    }
}
