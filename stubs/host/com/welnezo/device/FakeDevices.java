// Host side (Robolectric): stands in for the real BLE devices around the phone (LED controllers, switch controller,
// switch panels, video light). install() puts them in range: Bluetooth on, each device advertised to the app's LE
// scans (BluetoothShadows.Adapter) while it has no open link and serving its GATT service when the app connects
// (FakeDevice).
package com.welnezo.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welnezo.service.BleServiceConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class FakeDevices {
    /** Names by ledType, as the app tells the families apart (BleServiceConfig name filters). */
    private static final String[] NAMES = {"Hub", "Dome", "Light Bar", "Series", "Switch Controller",
            BleServiceConfig.CAR_PRO_SERIES_DEVICE_NAME.get(1), "Pro Series FD", BleServiceConfig.CAR_UNDER_GLOW_DEVICE_NAME.get(0),
            BleServiceConfig.CAR_VIDEO_LIGHT_DEVICE_NAME.get(0), BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0),
            BleServiceConfig.CAR_CBY_SWITCH_DEVICE_NAME.get(0), BleServiceConfig.CAR_CBY_SWITCH_DEVICE_NAME.get(1),
            BleServiceConfig.CAR_INFINITE_GLOW_DEVICE_NAME.get(0)};
    private static final Map<String, FakeDevice> DEVICES = new LinkedHashMap<>();
    private static volatile int generation;

    private FakeDevices() {}

    /**
     * Puts the devices of the system property "devices" in range, else one of each family. Format:
     * "ledType[,address[,name[,password]]];..." e.g. -Ddevices=3,C0:00:00:00:00:03,Series,1234;9
     */
    public static synchronized List<FakeDevice> install(Context context) {
        return install(context, System.getProperty("devices", ""));
    }

    public static synchronized List<FakeDevice> install(Context context, String spec) {
        Application app = (Application) context.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BleServiceConfig.getServices(); // fills the infinite glow UUID map
        if (spec.trim().isEmpty()) {
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < NAMES.length; i++) all.append(i).append(';');
            spec = all.toString();
        }
        List<FakeDevice> added = new ArrayList<>();
        for (String entry : spec.split(";")) {
            if (entry.trim().isEmpty()) continue;
            String[] f = entry.trim().split(",", -1);
            int ledType = Integer.parseInt(f[0].trim());
            String address = f.length > 1 && !f[1].isEmpty() ? f[1].trim() : String.format(Locale.ENGLISH, "C0:00:00:00:00:%02X", ledType);
            String name = f.length > 2 && !f[2].isEmpty() ? f[2] : NAMES[ledType];
            BluetoothDevice device = adapter.getRemoteDevice(address);
            FakeDevice fake = new FakeDevice(ledType, address, name, f.length > 3 ? f[3] : "", device);
            shadowOf(device).setName(name);
            shadowOf(device).setGattConnectionInterceptor(fake::attach);
            DEVICES.put(address, fake);
            added.add(fake);
        }
        return added;
    }

    public static synchronized FakeDevice device(String address) {
        return DEVICES.get(address);
    }

    /** The first device of this family, or null. */
    public static synchronized FakeDevice ofType(int ledType) {
        for (FakeDevice d : DEVICES.values()) if (d.ledType == ledType) return d;
        return null;
    }

    public static synchronized Collection<FakeDevice> all() {
        return new ArrayList<>(DEVICES.values());
    }

    /** Runs the main looper (and lets background timers tick) until condition holds; false after timeoutMs. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    static synchronized void reset() {
        DEVICES.clear();
        generation++;
    }

    /**
     * Each device in range answers a started scan once, on the main thread while the scan still runs, one device every
     * 250 ms of real time as advertisements come in over the air (BlueToothService turns down connects 200 ms apart).
     * A device with an open GATT link is not heard, as a connected peripheral stops advertising until the link drops.
     */
    static synchronized void advertise(BluetoothAdapter adapter, BluetoothAdapter.LeScanCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        List<FakeDevice> inRange = new ArrayList<>(DEVICES.values());
        int scanGeneration = generation;
        Thread air = new Thread(() -> {
            for (FakeDevice d : inRange) {
                byte[] record = d.scanRecord();
                if (scanGeneration != generation) return;
                main.post(() -> {
                    if (!d.isConnected() && shadowOf(adapter).getLeScanCallbacks().contains(callback)) callback.onLeScan(d.device, -50, record);
                });
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "ble-advertising");
        air.setDaemon(true);
        air.start();
    }

    static synchronized List<BluetoothDevice> connected() {
        List<BluetoothDevice> list = new ArrayList<>();
        for (FakeDevice d : DEVICES.values()) if (d.isConnected()) list.add(d.device);
        return list;
    }
}
