/*
 * Keeps a static, lazily built table of the BLE services the app knows, each a BleServiceData with
 * its service UUID, characteristic UUIDs and an open, closing or closed state. A device is matched
 * to an entry by its advertised service UUID together with its name, because several entries share
 * one UUID and only name filters tell them apart. An entry's position in the list serves as the
 * ledType taken by openService, closeService and isServiceClose, and getLedTypeByUUID yields that
 * index. Every public method other than initBleServiceConfig builds the table first when it is
 * still null.
 */
package com.welnezo.service;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BleServiceConfig {
    private static String TAG = "Type_S_LED";
    private static String CLASS_NAME = "BleServiceConfig - ";

    //series
    public static final String CAR_SERIES_SER_UUID = "8D96A001-0106-64C2-0001-9ACC4838521C";
    public static final String CAR_SERIES_CHA_UUID = "8D96B001-0106-64C2-0001-9ACC4838521C";
    public static final String CAR_SERIES_NOTIFY_UUID = "8D96B002-0106-64C2-0001-9ACC4838521C";

    //pro
    public static final String CAR_PRO_SERIES_SER_UUID = "8D96A001-0106-64C2-0001-9ACC4838521C";
    /**
     * The series, pro and under glow UUID triples are identical, so a lookup by UUID alone cannot
     * separate these devices; the name filters set in initBleServiceConfig do it.
     */
    public static final String CAR_PRO_SERIES_CHA_UUID = "8D96B001-0106-64C2-0001-9ACC4838521C";
    public static final String CAR_PRO_SERIES_NOTIFY_UUID = "8D96B002-0106-64C2-0001-9ACC4838521C";

    //pro fd
    public static final String CAR_PRO_SERIES_FD_SER_UUID = "8D96A001-0109-64C2-0001-9ACC4838521C";
    public static final String CAR_PRO_SERIES_FD_CHA_UUID = "8D96B001-0109-64C2-0001-9ACC4838521C";
    public static final String CAR_PRO_SERIES_FD_NOTIFY_UUID = "8D96B002-0109-64C2-0001-9ACC4838521C";

    //under glow
    public static final String CAR_UNDER_GLOW_SER_UUID = "8D96A001-0106-64C2-0001-9ACC4838521C";
    public static final String CAR_UNDER_GLOW_CHA_UUID = "8D96B001-0106-64C2-0001-9ACC4838521C";
    public static final String CAR_UNDER_GLOW_NOTIFY_UUID = "8D96B002-0106-64C2-0001-9ACC4838521C";

    //types
    public static final String CAR_TYPES_SER_UUID = "8D96A001-0003-64C2-0001-9ACC4838521C";
    public static final String CAR_TYPES_CHA_UUID = "8D96B001-0003-64C2-0001-9ACC4838521C";

    //top
    public static final String CAR_TOP_SER_UUID = "8D96A001-0004-64C2-0001-9ACC4838521C";
    public static final String CAR_TOP_CHA_UUID = "8D96B002-0004-64C2-0001-9ACC4838521C";

    //light bar
    public static final String CAR_LIGHTBAR_SER_UUID = "8D96A001-0005-64C2-0001-9ACC4838521C";
    public static final String CAR_LIGHTBAR_CHA_UUID = "8D96B001-0005-64C2-0001-9ACC4838521C";
    public static final String CAR_LIGHTBAR_NOTIFY_UUID = "8D96B002-0005-64C2-0001-9ACC4838521C";

    //video light
    public static final String CAR_VIDEO_LIGHT_SER_UUID = "0000FFE0-0000-1000-8000-00805F9B34FB";
    public static final String CAR_VIDEO_LIGHT_NOTIFY_UUID = "0000FFE2-0000-1000-8000-00805F9B34FB";

    //controller
    public static final String CONTROLLER_SER_UUID = "8D96A001-0108-64C2-0001-9ACC4838521C";
    public static final String CONTROLLER_CHA_UUID = "8D96B001-0108-64C2-0001-9ACC4838521C";
    public static final String CONTROLLER_NOTIFY_UUID = "8D96B002-0108-64C2-0001-9ACC4838521C";
    public static final String CONTROLLER_READ_UUID = "8D96B003-0108-64C2-0001-9ACC4838521C";

    //custom fit
    public static final String CAR_CUSTOM_FIT_SER_UUID = "8D96B001-1111-64C2-0001-9ACC4838521C";
    public static final String CAR_CUSTOM_FIT_CHA_UUID = "0000FF01-0000-1000-8000-00805F9B34FB";
    public static final String CAR_CUSTOM_FIT_NOTIFY_UUID = "0000FF02-0000-1000-8000-00805F9B34FB";

    //car switch 6
    public static final String CAR_CBY_SWITCH_6_SER_UUID = "8D96B001-2222-64C2-0001-9ACC4838521C";
    /**
     * Switch, custom fit and infinite glow entries share these characteristic and notify UUIDs and
     * differ only by service UUID; both switch variants use this one characteristic constant.
     */
    public static final String CAR_CBY_SWITCH_CHA_UUID = "0000FF01-0000-1000-8000-00805F9B34FB";
    public static final String CAR_CBY_SWITCH_NOTIFY_UUID = "0000FF02-0000-1000-8000-00805F9B34FB";
    //car switch 8
    public static final String CAR_CBY_SWITCH_8_SER_UUID = "8D96B001-2221-64C2-0001-9ACC4838521C";

    /**
     * This is the standard Client Characteristic Configuration descriptor, which a client writes
     * to turn notifications or indications on or off.
     */
    public static final String CAR_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    //infinite glow
    public static final String CAR_INFINITE_GLOW_01_SER_UUID = "8D96B001-3331-64C2-0001-9ACC4838521C";
    public static final String CAR_INFINITE_GLOW_02_SER_UUID = "8D96B001-3332-64C2-0001-9ACC4838521C";
    public static final String CAR_INFINITE_GLOW_03_SER_UUID = "8D96B001-3333-64C2-0001-9ACC4838521C";
    public static final String CAR_INFINITE_GLOW_04_SER_UUID = "8D96B001-3334-64C2-0001-9ACC4838521C";
    public static final String CAR_INFINITE_GLOW_CHA_UUID = "0000FF01-0000-1000-8000-00805F9B34FB";
    public static final String CAR_INFINITE_GLOW_NOTIFY_UUID = "0000FF02-0000-1000-8000-00805F9B34FB";
    /**
     * Maps each infinite glow device name to its own service UUID. It stays empty until
     * initBleServiceConfig runs, and getService and getLedTypeByUUID use its values as the set of
     * infinite glow UUIDs.
     */
    public static final HashMap<String, String> CAR_INFINITE_GLOW_SER_UUID_MAP = new HashMap<>();
    //carExterior
    public static final String CAR_EXTERIOR_DEVICE_NAME = "Smart Exterior Kit";
    public static final String CAR_PRO_EXTERIOR_DEVICE_NAME = "TYPE_S_LED_PSL_01";
    //device name list
    public static final List<String> CAR_FOG_LIGHT_DEVICE_NAME = Arrays.asList("TYPE_S_LED_FL_01", "TYPE_S_LED_FL_02");
    /**
     * Contains CAR_PRO_EXTERIOR_DEVICE_NAME, so that name is rejected by the series filter and
     * accepted by the pro one.
     */
    public static final List<String> CAR_PRO_SERIES_DEVICE_NAME = Arrays.asList("ProKit", "ProSeries", CAR_PRO_EXTERIOR_DEVICE_NAME);
    public static final List<String> CAR_UNDER_GLOW_DEVICE_NAME = Collections.singletonList("TYPE_S_LED_UG_01");
    public static final List<String> CAR_VIDEO_LIGHT_DEVICE_NAME = Collections.singletonList("TPS_LED_VL_01");
    public static final List<String> CAR_CUSTOM_FIT_DEVICE_NAME = Collections.singletonList("CUST_FIT");
    public static final List<String> CAR_CBY_SWITCH_DEVICE_NAME = Arrays.asList("TPS_SW02", "YAD_SW03");
    public static final List<String> CAR_INFINITE_GLOW_DEVICE_NAME = Arrays.asList("TPS_IG01", "TPS_IG02", "YAD_IG03", "YAD_IG04");
    public static final String CAR_TRUCK_UNDER_GLOW_DEVICE_NAME = "TYPE_S_LED_TUG_01";
    /**
     * The index of each entry is its ledType, so the numeric cases in BleServiceData's limit
     * methods depend on the add order in initBleServiceConfig.
     */
    private static ArrayList<BleServiceData> services;

    /**
     * Rebuilds the list from scratch with every entry SS_CLOSED, so a second call drops any open
     * states, while the map puts just overwrite equal values. Resulting order: 0 types, 1 top, 2
     * light bar, 3 series, 4 controller, 5 pro, 6 pro fd, 7 under glow, 8 video light, 9 custom
     * fit, 10 switch 8, 11 switch 6, 12 infinite glow.
     */
    public static void initBleServiceConfig() {
        services = new ArrayList<>();
        BleServiceData ser;

        ser = new BleServiceData(CAR_TYPES_SER_UUID, BleServiceData.SS_CLOSED);
        ser.addCharacteristic(CAR_TYPES_CHA_UUID);
        services.add(ser);

        ser = new BleServiceData(CAR_TOP_SER_UUID, BleServiceData.SS_CLOSED);
        ser.addCharacteristic(CAR_TOP_CHA_UUID);
        services.add(ser);

        ser = new BleServiceData(CAR_LIGHTBAR_SER_UUID, BleServiceData.SS_CLOSED);
        ser.addCharacteristic(CAR_LIGHTBAR_CHA_UUID);
        ser.setAccessByPassword(true);
        services.add(ser);

        //series
        ser = new BleServiceData(CAR_SERIES_SER_UUID, BleServiceData.SS_CLOSED);
        ser.addCharacteristic(CAR_SERIES_CHA_UUID);
        // Accepts a null name or any name not claimed by the pro or under glow lists; for example
        // "ProKit" fails here and is matched by the pro entry at index 5, while a null name can
        // only match here.
        ser.setDeviceNameFilter(deviceName -> deviceName == null || (!CAR_PRO_SERIES_DEVICE_NAME.contains(deviceName) && !CAR_UNDER_GLOW_DEVICE_NAME.contains(deviceName)));
        ser.setAccessByPassword(true);
        services.add(ser);

        //controller
        ser = new BleServiceData(CONTROLLER_SER_UUID, BleServiceData.SS_CLOSED);
        ser.addCharacteristic(CONTROLLER_CHA_UUID);
        services.add(ser);

        //pro
        ser = new BleServiceData(CAR_PRO_SERIES_SER_UUID, BleServiceData.SS_CLOSED);
        ser.addCharacteristic(CAR_PRO_SERIES_CHA_UUID);
        ser.setDeviceNameFilter(deviceName -> deviceName != null && CAR_PRO_SERIES_DEVICE_NAME.contains(deviceName));
        ser.setAccessByPassword(true);//设置连接需要密码
        services.add(ser);

        //pro fd
        ser = new BleServiceData(CAR_PRO_SERIES_FD_SER_UUID, BleServiceData.SS_CLOSED);
        ser.addCharacteristic(CAR_PRO_SERIES_FD_CHA_UUID);
        ser.setAccessByPassword(true);
        services.add(ser);

        ser = new BleServiceData(CAR_UNDER_GLOW_SER_UUID, BleServiceData.SS_CLOSED);
        ser.addCharacteristic(CAR_UNDER_GLOW_CHA_UUID);
        ser.setDeviceNameFilter(deviceName -> deviceName != null && CAR_UNDER_GLOW_DEVICE_NAME.contains(deviceName));
        ser.setAccessByPassword(true);
        services.add(ser);

        // No characteristic is added, so getChaUuids is empty for this entry.
        ser = new BleServiceData(CAR_VIDEO_LIGHT_SER_UUID, BleServiceData.SS_CLOSED);
        services.add(ser);

        //custom fit
        ser = new BleServiceData(CAR_CUSTOM_FIT_SER_UUID, BleServiceData.SS_CLOSED);
        ser.addCharacteristic(CAR_CUSTOM_FIT_CHA_UUID);
        services.add(ser);

        //cby switch
        ser = new BleServiceData(CAR_CBY_SWITCH_8_SER_UUID, BleServiceData.SS_CLOSED);
        ser.addCharacteristic(CAR_CBY_SWITCH_CHA_UUID);
        services.add(ser);

        ser = new BleServiceData(CAR_CBY_SWITCH_6_SER_UUID, BleServiceData.SS_CLOSED);
        ser.addCharacteristic(CAR_CBY_SWITCH_CHA_UUID);
        services.add(ser);

        //infinite glow
        ser = new BleServiceData(CAR_INFINITE_GLOW_01_SER_UUID, BleServiceData.SS_CLOSED);
        ser.addCharacteristic(CAR_INFINITE_GLOW_CHA_UUID);
        // This single entry stands for all four infinite glow devices; it holds the 01 UUID, and
        // getService substitutes the device's own UUID from the map.
        ser.setDeviceNameFilter(deviceName -> deviceName != null && CAR_INFINITE_GLOW_DEVICE_NAME.contains(deviceName));
        services.add(ser);
        // Pairs names with UUIDs in list order, so "YAD_IG03" maps to the 03 UUID.
        CAR_INFINITE_GLOW_SER_UUID_MAP.put(CAR_INFINITE_GLOW_DEVICE_NAME.get(0), CAR_INFINITE_GLOW_01_SER_UUID);
        CAR_INFINITE_GLOW_SER_UUID_MAP.put(CAR_INFINITE_GLOW_DEVICE_NAME.get(1), CAR_INFINITE_GLOW_02_SER_UUID);
        CAR_INFINITE_GLOW_SER_UUID_MAP.put(CAR_INFINITE_GLOW_DEVICE_NAME.get(2), CAR_INFINITE_GLOW_03_SER_UUID);
        CAR_INFINITE_GLOW_SER_UUID_MAP.put(CAR_INFINITE_GLOW_DEVICE_NAME.get(3), CAR_INFINITE_GLOW_04_SER_UUID);
    }

    /**
     * Hands out the shared list itself, so any change a caller makes to it is seen by every later
     * lookup.
     */
    public static ArrayList<BleServiceData> getServices() {
        if (services == null) {
            initBleServiceConfig();
        }
        return services;
    }

    /**
     * An unknown UUID, or a name every matching entry rejects, gives null from getService, which
     * counts as closed.
     */
    public static boolean isServiceClose(String ledSerUUID, String deviceName) {
        BleServiceData ser = getService(ledSerUUID, deviceName);
        return isServiceClose(ser);
    }

    /**
     * ledType must lie from 0 to the list size minus one; passing the -1 that getLedTypeByUUID
     * returns on no match throws IndexOutOfBoundsException.
     */
    public static boolean isServiceClose(int ledType) {
        if (services == null) {
            initBleServiceConfig();
        }
        BleServiceData ser = services.get(ledType);
        return isServiceClose(ser);
    }

    private static boolean isServiceClose(BleServiceData ser) {
        // SS_CLOSING counts as closed too, so only SS_OPEN reports false.
        return ser == null || ser.getState() == BleServiceData.SS_CLOSED || ser.getState() == BleServiceData.SS_CLOSING;
    }

    /**
     * Walks the list in order and returns the first entry whose filter accepts the name and whose
     * UUID equals ledSerUUID, or null when none does.
     */
    public static BleServiceData getService(String ledSerUUID, String deviceName) {
        if (services == null) {
            initBleServiceConfig();
        }
        for (BleServiceData service : services) {
            if (service.isDeviceNameValid(deviceName)) {
                if (service.getSerUuid().equals(ledSerUUID)) {
                    return service;
                } else if (CAR_INFINITE_GLOW_SER_UUID_MAP.containsValue(ledSerUUID) && CAR_INFINITE_GLOW_SER_UUID_MAP.containsValue(service.getSerUuid())) {
                    // infinite glow devices each use their own service uuid
                    int state = service.getState();
                    // Only the index 12 entry reaches this branch, since no other entry's UUID is
                    // a map value. For example, the 02 UUID with name "TPS_IG02" fails the
                    // equality check above, and this returns a new object with the 02 UUID and a
                    // copy of the entry's state but no characteristics, filter or password flag;
                    // setState on it leaves the list entry unchanged.
                    return new BleServiceData(CAR_INFINITE_GLOW_SER_UUID_MAP.get(deviceName), state);
                }
            }
        }
        return null;
    }

    /**
     * Returns the first SS_OPEN entry in list order, so when several are open the lowest ledType
     * wins; null when none is.
     */
    public static BleServiceData getOpenedService() {
        if (services == null) {
            initBleServiceConfig();
        }
        for (BleServiceData service : services) {
            if (service.getState() == BleServiceData.SS_OPEN) {
                return service;
            }
        }
        return null;
    }

    /**
     * Moves the entry to SS_CLOSING rather than SS_CLOSED, which isServiceClose already reports as
     * closed; same index rule as isServiceClose(int).
     */
    public static void closeService(int ledType) {
        if (services == null) {
            initBleServiceConfig();
        }
        BleServiceData ser = services.get(ledType);
        if (ser == null) {
            Log.e(TAG, CLASS_NAME + "closeService -> ser is null");
            return;
        }
        ser.setState(BleServiceData.SS_CLOSING);
    }

    /**
     * Same index rule as isServiceClose(int).
     */
    public static void openService(int ledType) {
        if (services == null) {
            initBleServiceConfig();
        }
        BleServiceData ser = services.get(ledType);
        if (ser == null) {
            Log.e(TAG, CLASS_NAME + "openService -> ser is null");
            return;
        }
        ser.setState(BleServiceData.SS_OPEN);
    }

    /**
     * Matches like getService but returns the index, or -1. Any of the four infinite glow UUIDs
     * gives 12 when the name passes that entry's filter. The 0106 UUID with a null name gives 3
     * (series), and with "TYPE_S_LED_UG_01" it skips series and pro by their filters and gives 7.
     */
    public static int getLedTypeByUUID(String ledSerUUID, String deviceName) {
        if (services == null) {
            initBleServiceConfig();
        }
        for (int i = 0; i < services.size(); i++) {
            BleServiceData ser = services.get(i);
            if (ser.isDeviceNameValid(deviceName)) {
                if (ser.getSerUuid().equals(ledSerUUID)) {
                    return i;
                } else if (CAR_INFINITE_GLOW_SER_UUID_MAP.containsValue(ledSerUUID) && CAR_INFINITE_GLOW_SER_UUID_MAP.containsValue(ser.getSerUuid())) {
                    return i;
                }
            }
        }
        return -1;
    }
}
