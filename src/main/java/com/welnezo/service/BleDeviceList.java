/*
 * Keeps the single shared list of known BleDevice entries and the operations other classes run on
 * it: lookup by MAC, filtering by service or connectState, connection limits per LED type, and
 * disconnecting. connectState is a plain int: disconnect sets it to 0, and the states 3, -1 and 1
 * form the set that the scan and find methods accept. Public methods that touch the list are
 * synchronized on the instance, and BleCmdList reads it through addDeviceToCmd and getDevice to
 * choose where commands go.
 */
package com.welnezo.service;

import android.util.Log;

import com.welnezo.application.TypesApplication;
import com.welnezo.data.BleDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manage connected ble devices' list
 */
public class BleDeviceList {
    private String TAG = "Type_S_LED";
    private String CLASS_NAME = "BleDeviceList - ";

    private static BleDeviceList instance = null;
    private ArrayList<BleDevice> deviceList;
    /**
     * Used by disconnect and isAccessible to broadcast and to disconnect on the UI thread; it must
     * be set before those run.
     */
    public BlueToothService btService;

    private BleDeviceList() {
        deviceList = new ArrayList<>();
    }

    public static BleDeviceList getInstance() {
        if (instance == null) {
            instance = new BleDeviceList();
        }
        return instance;
    }

    public int getSize() {
        return deviceList.size();
    }

    /**
     * Returns true when another connection of this LED type should be refused; types 5 and 6 share
     * one count. With a limit of 2 and two counted devices, the MAC is allowed only if it is one
     * of them; three counted devices block it, and one does not.
     */
    synchronized public boolean blockThisConnect(int ledType, String mac) {
        int limit = BleServiceData.getMaxLimitConnect(ledType);
        List<BleDevice> devices;
        if (ledType == 5 || ledType == 6) {
            devices = getConnectedDevice(5);
            devices.addAll(getConnectedDevice(6));
        } else {
            devices = getConnectedDevice(ledType);
        }

        if (devices.size() == limit) {
            for (BleDevice bleDevice : devices) {
                if (mac != null && mac.equals(bleDevice.mac)) {
                    return false;
                }
            }
            return true;
        }

        return devices.size() > limit;
    }

    synchronized public int getConnectedSize() {
        int cnt = 0;
        for (BleDevice device : deviceList) {
            if (device.connectState == 3) {
                cnt++;
            }
        }

        return cnt;
    }

    private List<BleDevice> getConnectedDevice(int ledType) {
        List<BleDevice> devices = new ArrayList<>();
        for (BleDevice device : deviceList) {
            // Filtering on isChecked means a device counts here while it is checked, whatever its
            // connectState.
            if (device.ledType == ledType && device.isChecked()) {
                devices.add(device);
            }
        }

        return devices;
    }

    /**
     * A null list leaves the current entries in place; otherwise the entries are replaced by those
     * of list.
     */
    synchronized public void setDeviceList(ArrayList<BleDevice> list) {
        if (list == null) {
            return;
        }
        deviceList.clear();
        deviceList.addAll(list);
    }

    /**
     * Add connected device to BleCmd object
     */
    synchronized public void addDeviceToCmd(BleCmd cmd) {
        for (int i = 0; i < deviceList.size(); i++) {
            BleDevice tmp = deviceList.get(i);
            // A device qualifies when its service has the command's characteristic and the same
            // service UUID; the command keeps any MACs it already had.
            if (tmp.service.getChaUuids().contains(cmd.chaUuid) && cmd.serUuid.equals(tmp.service.getSerUuid())) {
                cmd.devList.add(tmp.mac);
            }
        }
    }

    synchronized public void clearDeviceList() {
        deviceList.clear();
    }

    synchronized public void removeDevice(BleDevice device) {
        if (device == null) {
            return;
        }
        deviceList.remove(device);
    }

    /**
     * Add new device to BleDeviceList object
     */
    synchronized public void addDevice(BleDevice device) {
        for (int i = 0; i < deviceList.size(); i++) {
            BleDevice dev = deviceList.get(i);
            // Devices are unique by MAC; when the MAC is present the existing entry is kept and
            // the new one ignored.
            if (dev.mac.equals(device.mac)) {
                return;
            }
        }

        deviceList.add(device);
    }

    // 確認是否有該Service的燈
    // 列表中只有狀態 3、-1、1 才搜尋，查看是否有相等的service uuid
    // 已連線（3）直接return , 未連線將未連線(-1)改未連線(0)
    synchronized public boolean isFindService(String serUuid) {
        for (BleDevice bleDevice : deviceList) {
            if (bleDevice.service.getSerUuid().equals(serUuid)) {
                if (bleDevice.connectState == 3 || bleDevice.connectState == -1 || bleDevice.connectState == 1) {
                    if (bleDevice.connectState == -1) {
                        bleDevice.connectState = 0;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Like isFindService, but the device name must also be valid for the service, and two
     * different UUIDs still match when both are values of CAR_INFINITE_GLOW_SER_UUID_MAP. The
     * first match in state -1 is moved to 0 before true is returned.
     */
    synchronized public boolean isFindServiceData(BleServiceData service) {
        for (BleDevice device : deviceList) {
            // 改用 BleServiceData 的方法，根據名字和service uuid都比較
            if (service.isDeviceNameValid(device.name) &&
                    (device.connectState == 3
                            || device.connectState == -1
                            || device.connectState == 1)) {
                String serUuid = service.getSerUuid();
                if (device.service.getSerUuid().equals(serUuid)) {
                    if (device.connectState == -1) {
                        device.connectState = 0;
                    }
                    return true;
                }
                else if(BleServiceConfig.CAR_INFINITE_GLOW_SER_UUID_MAP.containsValue(serUuid)
                        && BleServiceConfig.CAR_INFINITE_GLOW_SER_UUID_MAP.containsValue(device.service.getSerUuid())) {
                    if (device.connectState == -1) {
                        device.connectState = 0;
                    }
                    return true;
                }
            }

        }
        return false;
    }

    synchronized public BleDevice getDevice(String uuid) {
        if (uuid != null) {
            for (BleDevice device : deviceList) {
                if (uuid.equals(device.mac)) {
                    return device;
                }
            }
        }
        return null;
    }

    synchronized public ArrayList<BleDevice> getAllScanDeviceList() {
        ArrayList<BleDevice> scanDevList = new ArrayList<>();
        for (BleDevice device : deviceList) {
            if (device.connectState == 3 || device.connectState == -1 || device.connectState == 1) {
                scanDevList.add(device);
            }
        }
        return scanDevList;
    }

    synchronized public ArrayList<BleDevice> getAllDeviceList() {
        // Returns the live list itself, so a caller's iteration is not covered by this lock.
        return deviceList;
    }

    synchronized public ArrayList<BleDevice> getDeviceList(String ssid) {
        ArrayList<BleDevice> devices = new ArrayList<>();
        for (BleDevice device : deviceList) {
            if (device.service.getSerUuid().equals(ssid)) {
                devices.add(device);
            }
        }
        return devices;
    }

    synchronized public void disconnect(String address) {
        disconnect(getDevice(address));
    }

    synchronized public void disconnect(BleDevice device) {
        // Without a GATT handle the device is left as it is, so its connectState does not change.
        if (device == null || device.mBluetoothGatt == null) {
            return;
        }

        // Marks the MAC as needing its status saved before the connection is closed.
        TypesApplication.getInstance().setNeedSaveStatus(device.mac, true);

        Log.e(TAG, CLASS_NAME + "disconnect -> device mac:" + device.mac + " connectState = " + device.connectState);

        device.mBluetoothGatt.close();
        device.connectState = 0;
        device.mBluetoothGatt = null;
        //斷線後改成 checkbox 未勾選
        device.setChecked(false);
        // For type 4, the device's service is also set to SS_CLOSED.
        if (device.ledType == 4) {
            device.service.setState(BleServiceData.SS_CLOSED);
        }
        if (device.ledType == 9) {
            btService.broadcastUpdate("ACTION_CUSTOM_FIT_DISCONNECTED", device.mac);
        }

        btService.broadcastUpdate("com.cloudlink.bleled.ACTION_GATT_DISCONNECTED", device.mac);
    }

    synchronized public void disconnectAll() {
        Log.e(TAG, CLASS_NAME + "disconnectAll -> application.deviceList.size =  " + deviceList.size());
        for (Iterator<BleDevice> iterator = deviceList.iterator(); iterator.hasNext(); ) {
            BleDevice bleDevice = iterator.next();
            // Type 4 devices are not disconnected here; any device, type 4 included, whose
            // connectState is 0 after this step is removed from the list.
            if (bleDevice.ledType != 4) {
                disconnect(bleDevice);
            }
            if (bleDevice.connectState == 0) {
                iterator.remove();
            }
        }
    }

    synchronized public void closeService(String serUuid) {
        for (Iterator<BleDevice> iterator = deviceList.iterator(); iterator.hasNext(); ) {
            BleDevice bleDevice = iterator.next();
            if (bleDevice.service.getSerUuid().equals(serUuid)) {
                // Devices of the service are removed only when they end up in state 0; one without
                // a GATT handle keeps its state and may stay listed.
                disconnect(bleDevice);
                if (bleDevice.connectState == 0) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Checks run in order: known MAC, matching service UUID, open service, then the per-type
     * limit. Each failure after the first disconnects the device on the UI thread before returning
     * false.
     */
    synchronized public boolean isAccessible(String address, String uuid, String deviceName) {
        BleDevice device = getDevice(address);
        if (device == null) {
            return false;
        } else if (!device.service.getSerUuid().equals(uuid)) {
            btService.disconnectInUIThread(device);
            return false;
        } else if (BleServiceConfig.isServiceClose(uuid, deviceName)){
            btService.disconnectInUIThread(device);
            return false;
        }
        else if (blockThisConnect(BleServiceConfig.getLedTypeByUUID(uuid, deviceName), address)) {
            Log.e("Connect", uuid + ", deviceName: " + deviceName + ": connect cnt is up to limit");
            btService.disconnectInUIThread(device);
            return false;
        }

        return true;
    }

}
