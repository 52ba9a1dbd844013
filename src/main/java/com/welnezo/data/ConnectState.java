/*
 * Connection states, each flagged by whether it counts as connected; only IS_CONNECTED reports
 * true.
 */
package com.welnezo.data;

public enum ConnectState {
    IS_CONNECTED(true),
    WAIT_CONNECT(false),
    DO_NOT_CONNECT(false);

    private final boolean isConnect;

    ConnectState(boolean isConnect) {
        this.isConnect = isConnect;
    }

    public boolean getIsConnect() {
        return isConnect;
    }
}
