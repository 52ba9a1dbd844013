/*
 * Callback interface handing over step counts through two int-taking methods.
 */
package com.clj.fastble.callback.BleDataCountCallback;

public interface BleStepCallback {
    /**
     * 返回当前运动步数
     * @param stepCount 步数
     */
     void getStep(int stepCount);

    void getOneceStep(int stepCount);
}
