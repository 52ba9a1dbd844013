// Stands in for the YModem library's com.bw.yml.YModemListener (not served): packets to send and the outcome.
package com.bw.yml;

public interface YModemListener {
    void onDataReady(byte[] data);

    void onProgress(int currentSent, int total);

    void onSuccess();

    void onFailed(String reason);
}
