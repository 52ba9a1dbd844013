/*
 * Callback interface whose one method reports a boolean success for syncDate.
 */
package com.clj.fastble.callback.BleDataCountCallback;

public interface BleDateCallback {
    void syncDate(boolean isSuccess);
}
