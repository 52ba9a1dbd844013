// Host side (Robolectric): stands in for the phone's Bluetooth radio seeing the FakeDevices. Registered for every
// test in src/test/resources/robolectric.properties (shadows=...).
package com.welnezo.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothManager;

public final class BluetoothShadows {
    private BluetoothShadows() {}

    /** A started LE scan hears the devices in range. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @RealObject private BluetoothAdapter adapter;

        @Implementation
        @Override
        protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
            boolean started = super.startLeScan(serviceUuids, callback);
            // Robolectric's own shadow only records a started scan; this one also passes the
            // adapter and callback to FakeDevices.advertise, and only once the scan has started.
            if (started) FakeDevices.advertise(adapter, callback);
            return started;
        }

        @Resetter
        public static void reset() {
            ShadowBluetoothAdapter.reset();
            FakeDevices.reset();
        }
    }

    /** The devices with an open GATT connection count as connected (getConnectedDevices(GATT)). */
    @Implements(BluetoothManager.class)
    public static class Manager extends ShadowBluetoothManager {
        @Implementation
        @Override
        protected List<BluetoothDevice> getDevicesMatchingConnectionStates(int profile, int[] states) {
            List<BluetoothDevice> list = new ArrayList<>(super.getDevicesMatchingConnectionStates(profile, states));
            for (int state : states == null ? new int[0] : states) {
                // Beyond the devices Robolectric's shadow was told of, a GATT query for connected
                // devices also gets FakeDevices.connected().
                if (profile == BluetoothProfile.GATT && state == BluetoothProfile.STATE_CONNECTED) list.addAll(FakeDevices.connected());
            }
            return list;
        }

        @Resetter
        public static void reset() {
            ShadowBluetoothManager.reset();
        }
    }
}
