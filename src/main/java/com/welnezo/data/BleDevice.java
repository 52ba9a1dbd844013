/*
 * Holds one BLE device's scan and connection data. The constructor derives its service description
 * and LED type from the advertised UUID and name through BleServiceConfig. isChecked combines
 * connection state with a password flag.
 */
package com.welnezo.data;

import android.bluetooth.BluetoothGatt;

import com.welnezo.service.BleServiceConfig;
import com.welnezo.service.BleServiceData;

//This type is designed to connect device
public class BleDevice {
    /**
     * LED product type codes, stored in ledType.
     */
    public static final int LED_TYPES = 0;
    public static final int LED_TOP = 1;
    public static final int LED_LIGHTBAR = 2;
    public static final int LED_SERIES = 3;
    public static final int LED_CONTROLLER = 4;
    public static final int LED_PRO_SERIES = 5;
    public static final int LED_FD_PRO_SERIES = 6;
    public static final int LED_UNDER_GLOW = 7;
    public static final int LED_VIDEO_LIGHT = 8;
    public static final int LED_CUSTOM_FIT = 9;
    public static final int LED_CBY_SWITCH_8_LIGHT = 10;
    public static final int LED_CBY_SWITCH_6_LIGHT = 11;
    public static final int LED_INFINITE_GLOW = 12;

    /**
     * Reconnect counter bounds; reConnectTime starts at RESET_RECONNECT, 0.
     */
    public static final int MAX_RECONNECT = 3;
    public static final int RESET_RECONNECT = 0;

    /**
     * Connection state codes held in connectState; isChecked treats only STATE_DISCOVEYSERVICE as
     * usable.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCOVEYSERVICE = 3;
    public static final int STATE_SCAN = -1;

    public String mac;
    public String name;
    public BleServiceData service;
    public int connectState = STATE_DISCONNECTED;
    public BluetoothGatt mBluetoothGatt = null;
    public int ledType;
    public int reConnectTime = RESET_RECONNECT;
    public String btVersion;
    public String mcuVersion;
    public byte[] scanPassword;
    private boolean isChecked = false;

    public BleDevice() {

    }

    //not include connected device data
    public BleDevice(String mac, String name, String uuid) {
        // Only for scan results: empty version strings and no scan password.
        this(mac, name, uuid, "", "", null);
    }

    public BleDevice(String mac, String name, String uuid, String btVersion, String mcuVersion, byte[] scanPassword) {
        this.mac = mac;
        // A null name is stored as an empty string.
        if (name == null) {
            this.name = "";
        } else {
            this.name = name;
        }
        // Receives the raw name parameter, which may be null, not the normalized field.
        this.service = BleServiceConfig.getService(uuid, name);
        this.ledType = BleServiceConfig.getLedTypeByUUID(uuid, name);
        this.btVersion = btVersion;
        this.mcuVersion = mcuVersion;
        this.scanPassword = scanPassword;
    }

    public boolean isChecked() {
        // Reports false unless services are discovered; in that state service must be non-null.
        if (connectState != STATE_DISCOVEYSERVICE) {
            return false;
        }
        // Only password-protected services depend on setChecked; all others report true once
        // discovered.
        if (service.isAccessByPassword()) {
            return isChecked;
        }
        return true;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
