/*
 * Callback interface with one method receiving a boolean success flag.
 */
package com.clj.fastble.callback;

public interface BleNoticiCallback {
    void noticiSuccess(boolean isSuccess);
}
