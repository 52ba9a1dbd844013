/*
 * Callback interface with one method receiving a boolean success flag.
 */
package com.clj.fastble.callback.BleDataCountCallback;

public interface BleAlarmClockCallback {
    void setClockSuccess(boolean isSuccess);
}
