/*
 * Callback interface that delivers an activity count as a String.
 */
package com.clj.fastble.callback.BleDataCountCallback;

public interface BleActivityCountCallback {
    public void  getActivityCount(String count);
}
