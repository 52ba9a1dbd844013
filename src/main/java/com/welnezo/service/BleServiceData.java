/*
 * Describes one BLE service entry: its service UUID, the characteristic UUIDs to use, a state of
 * SS_OPEN, SS_CLOSING or SS_CLOSED, whether connecting needs a password, and an optional name
 * filter choosing which devices the entry applies to. Static helpers turn a ledType number into
 * connection and LED count limits.
 */
package com.welnezo.service;

import com.welnezo.tools.Constant;

import java.util.ArrayList;

public class BleServiceData {
    private String serUuid;
    private int state;
    private boolean isAccessByPassword = false;
    private ArrayList<String> chaUuids;
    public static final int SS_OPEN = 0;//表示当前可操作和连接
    public static final int SS_CLOSING = 1;
    public static final int SS_CLOSED = 2;

    private DeviceNameFilter filter;

    public BleServiceData(String serUuid, int state) {
        this.setSerUuid(serUuid);
        this.setState(state);
        this.chaUuids = new ArrayList<>();
    }

    public boolean isAccessByPassword() {
        return isAccessByPassword;
    }

    public void setAccessByPassword(boolean accessByPassword) {
        isAccessByPassword = accessByPassword;
    }

    public void addCharacteristic(String uuid) {
        this.chaUuids.add(uuid);
    }

    public ArrayList<String> getChaUuids() {
        return chaUuids;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getSerUuid() {
        return serUuid;
    }

    public void setSerUuid(String uuid) {
        this.serUuid = uuid;
    }

    /**
     * Unlisted values, including negatives, fall back to Constant.LED_NUM; in BleServiceConfig's
     * order 5 and 6 are pro and pro fd, and 12 is infinite glow, which allows 6.
     */
    public static int getMaxLimitConnect(int ledType) {
        switch (ledType) {
            case 5:
            case 6:
                return Constant.LED_PRO_SERIES_NUM;
            case 7:
            case 10:
            case 11:
                return 1;
            case 9:
            case 12:
                return 6;
            default:
                break;
        }
        return Constant.LED_NUM;
    }

    /**
     * Matches getMaxLimitConnect except that 9 returns 1 instead of 6.
     */
    public static int getMaxLimitConnectForCar(int ledType){
        switch (ledType) {
            case 5:
            case 6:
                return Constant.LED_PRO_SERIES_NUM;
            case 7:
            case 9:
            case 10:
            case 11:
                return 1;
            case 12:
                return 6;
            default:
                break;
        }
        return Constant.LED_NUM;
    }

    /**
     * Here 7, 9 and 12 cap at 4, while 10 and 11 fall back to Constant.LED_NUM.
     */
    public static int getMaxLedCount(int ledType) {
        switch (ledType) {
            case 5:
            case 6:
                return Constant.LED_PRO_SERIES_NUM;
            case 7:
            case 9:
            case 12:
                return 4;
        }
        return Constant.LED_NUM;
    }

    /**
     * 设置DeviceName过滤器
     */
    public void setDeviceNameFilter(DeviceNameFilter deviceNameFilter) {
        this.filter = deviceNameFilter;
    }

    /**
     * With no filter set, every name, null included, is accepted.
     */
    public boolean isDeviceNameValid(String deviceName) {
        return filter == null || filter.valid(deviceName);
    }

    public interface DeviceNameFilter {
        boolean valid(String deviceName);
    }
}
