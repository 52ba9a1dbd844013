package com.welnezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.welnezo.data.BleDevice;
import com.welnezo.db.AppDatabase;
import com.welnezo.device.BluetoothShadows;
import com.welnezo.device.FakeDevices;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.service.BlueToothService;
import com.welnezo.tools.ConfigFileHelper;
import com.welnezo.tools.Datagram;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;

/** Plays HomeActivity's part around the screens it opens: the bound BlueToothService and its scan, which connects what it hears. */
final class Home {
    static BlueToothService service;

    static void start(String devices) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a test is a fresh app process: the app's statics and the devices in range outlive a test in this JVM
        BleDeviceList.getInstance().clearDeviceList();
        clear(SwitchAutoSyncClass.class, "switchPairedDatabase");
        clear(ConfigFileHelper.class, "instance");
        HomeActivity.switchConnection = ControllerActivity.pairWay3 = ControllerActivity.isPairing = false;
        BleServiceConfig.initBleServiceConfig(); // every service closed
        BluetoothShadows.Adapter.reset();
        FakeDevices.install(app, devices);
        Screens.host(app);
        service = BleDeviceList.getInstance().btService;
    }

    /** Ends the app process: the cached database goes, as the next test's app is a new process. */
    static void stop() throws ReflectiveOperationException {
        AppDatabase db = (AppDatabase) clear(AppDatabase.class, "sInstance");
        if (db != null) db.close();
    }

    private static Object clear(Class<?> cls, String staticField) throws ReflectiveOperationException {
        Field f = cls.getDeclaredField(staticField);
        f.setAccessible(true);
        Object old = f.get(null);
        f.set(null, null);
        return old;
    }

    /** One scan round as HomeActivity.mLeScanCallback handles it: a device heard is connected when its service is open. */
    static void scan() throws InterruptedException {
        Thread.sleep(250); // rounds are 8 s apart; BlueToothService refuses connects within 200 ms of the last
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<String> heard = new HashSet<>();
        BluetoothAdapter.LeScanCallback callback = (device, rssi, record) -> {
            heard.add(device.getAddress());
            String uuid = Datagram.getServiceByScanRecord(record);
            BleDevice d = BleDeviceList.getInstance().getDevice(device.getAddress());
            if (d == null) BleDeviceList.getInstance().addDevice(d = new BleDevice(device.getAddress(), device.getName(), uuid));
            if (!BleServiceConfig.isServiceClose(uuid, device.getName())) service.connectInUIThread(d);
        };
        adapter.startLeScan(callback);
        // advertisements come in 250 ms apart; a device with an open link is not heard
        FakeDevices.await(() -> FakeDevices.all().stream().allMatch(d -> d.isConnected() || heard.contains(d.address)), 5000);
        adapter.stopLeScan(callback);
    }
}
