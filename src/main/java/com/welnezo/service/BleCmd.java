/*
 * Carries one queued BLE read or write: the target service and characteristic UUIDs, a payload
 * buffer, and the state BleCmdList updates while resending it.
 */
package com.welnezo.service;

import java.util.ArrayList;

/**
 * add ble command packet
 */
public class BleCmd {
    public static final int WRITE = 0;
    public static final int READ = 1;

    public String serUuid;
    public String chaUuid;
    public String devMac;
    /**
     * Set to -1 by both constructors; in BleCmdList.cmdReceived a -1 on either side matches any
     * reply id.
     */
    public int cmdId;
    public byte[] data;    //max 20bytes limit
    public int retryTimes;
    public int cmdType;
    /**
     * MACs still waiting for a reply; starts empty and is filled by the BleCmdList add methods.
     */
    public ArrayList<String> devList;
    public boolean isSend;

    public BleCmd(String serUuid, String chaUuid, int cmdType, byte[] data) {
        retryTimes = 0;
        isSend = false;
        cmdId = -1;
        this.serUuid = serUuid;
        this.chaUuid = chaUuid;
        this.cmdType = cmdType;
        // The buffer is always 20 bytes: shorter input is zero-padded, and input over 20 bytes
        // makes System.arraycopy throw.
        this.data = new byte[20];
        devList = new ArrayList<>();
        if (data != null) {
            System.arraycopy(data, 0, this.data, 0, data.length);
        }
    }

    /**
     * Also records devMac, which BleCmdList.sendCmd uses for its connection check.
     */
    public BleCmd(String serUuid, String chaUuid, String devMac, int cmdType, byte[] data) {
        retryTimes = 0;
        isSend = false;
        cmdId = -1;
        this.serUuid = serUuid;
        this.chaUuid = chaUuid;
        this.devMac = devMac;
        this.cmdType = cmdType;
        this.data = new byte[20];
        devList = new ArrayList<>();
        if (data != null) {
            System.arraycopy(data, 0, this.data, 0, data.length);
        }
    }
}
