// Stands in for FastBle's com.clj.fastble.BleManager (library not served): connects, writes (20-byte packets, one GATT
// operation at a time), turns on every notify/indicate characteristic and scans, over Android's BLE API.
// Callbacks run on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleConnectCallback;
import com.clj.fastble.callback.BleDataCountCallback.CharacteristicChangedCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.BleLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleManager {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static final String WRITE = "0000ffe1-0000-1000-8000-00805f9b34fb";
    private static final int PACKET = 20;
    private static final BleManager INSTANCE = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Conn> conns = new ConcurrentHashMap<>();
    private final List<CharacteristicChangedCallback> changedCallbacks = new CopyOnWriteArrayList<>();
    private final ArrayList<String> chooseControlList = new ArrayList<>();
    private final Map<String, BleDevice> scanned = new LinkedHashMap<>();
    private final Runnable stopScan = this::cancelScan;
    private Context context;
    private BluetoothAdapter adapter;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private BleScanCallback scanCallback;
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;
    private volatile boolean enableSend = true;
    private String lastMode;
    private final String groupId = "0000";

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public BleManager enableLog(boolean enable) {
        BleLog.isPrint = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int time) {
        operateTimeout = time;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BleDataComponent getDataComonent() {
        return BleDataComponent.getDataComonent();
    }

    // ---- scan ----

    private final BluetoothAdapter.LeScanCallback leScanCallback = (device, rssi, record) -> {
        if (!advertises(record, scanRule.getServiceUuids())) return;
        handler.post(() -> {
            BleScanCallback cb = scanCallback;
            if (cb == null) return;
            BleDevice bleDevice = new BleDevice(device, rssi);
            cb.onLeScan(bleDevice);
            if (scanned.put(bleDevice.getMac(), bleDevice) == null) cb.onScanning(bleDevice);
        });
    };

    /** Scans for devices advertising one of the rule's service UUIDs until the rule's time-out or cancelScan(). */
    public void scan(BleScanCallback callback) {
        boolean ok = scanCallback == null && adapter != null && adapter.isEnabled() && adapter.startLeScan(leScanCallback);
        if (ok) {
            scanCallback = callback;
            scanned.clear();
            if (scanRule.getScanTimeOut() > 0) handler.postDelayed(stopScan, scanRule.getScanTimeOut());
        }
        callback.onScanStarted(ok);
    }

    public void cancelScan() {
        BleScanCallback cb = scanCallback;
        if (cb == null) return;
        scanCallback = null;
        handler.removeCallbacks(stopScan);
        adapter.stopLeScan(leScanCallback);
        cb.onScanFinished(new ArrayList<>(scanned.values()));
    }

    /** True when the advertisement lists one of uuids as a 16- or 128-bit service UUID (or no uuids are asked). */
    private static boolean advertises(byte[] rec, UUID[] uuids) {
        if (uuids == null || uuids.length == 0) return true;
        for (int i = 0; rec != null && i + 1 < rec.length && rec[i] != 0; i += (rec[i] & 0xFF) + 1) {
            int type = rec[i + 1], size = type == 2 || type == 3 ? 2 : type == 6 || type == 7 ? 16 : 0;
            for (int p = i + 2; size > 0 && p + size <= Math.min(rec.length, i + 1 + (rec[i] & 0xFF)); p += size) {
                ByteBuffer b = ByteBuffer.wrap(rec, p, size).order(ByteOrder.LITTLE_ENDIAN);
                UUID uuid = size == 2 ? new UUID(((b.getShort() & 0xFFFFL) << 32) | 0x1000L, 0x800000805f9b34fbL)
                        : new UUID(b.getLong(p + 8), b.getLong(p));
                if (Arrays.asList(uuids).contains(uuid)) return true;
            }
        }
        return false;
    }

    // ---- connection ----

    public void connect(String mac, BleConnectCallback callback) {
        connect(new BleDevice(adapter.getRemoteDevice(mac), 0), callback, reConnectCount);
    }

    private void connect(BleDevice device, BleConnectCallback callback, int retries) {
        Conn old = conns.get(device.getMac());
        if (old != null) {
            old.cb = callback;
            if (old.connected) handler.post(() -> callback.onConnectSuccess(old.dev, old.gatt, BluetoothGatt.GATT_SUCCESS));
            return;
        }
        BleLog.d("connect " + device.getMac());
        Conn c = new Conn(device, callback, retries);
        conns.put(device.getMac(), c);
        handler.post(callback::onStartConnect);
        handler.postDelayed(c.timeout, connectOverTime);
        BluetoothGatt gatt = device.getDevice().connectGatt(context, false, c, BluetoothDevice.TRANSPORT_LE);
        if (c.gatt == null) c.gatt = gatt;
    }

    public boolean isConnected(String mac) {
        return getConnectedDevice(mac) != null;
    }

    public BleDevice getConnectedDevice(String mac) {
        Conn c = mac == null ? null : conns.get(mac);
        return c != null && c.connected ? c.dev : null;
    }

    public void disconnect(BleDevice device) {
        disconnect(device.getMac());
    }

    public void disconnect(String mac) {
        Conn c = conns.get(mac);
        if (c == null) return;
        c.active = true;
        if (c.gatt != null) c.gatt.disconnect();
        c.end(0, "disconnected");
    }

    public void disconnectAllDevice() {
        for (String mac : new ArrayList<>(conns.keySet())) disconnect(mac);
    }

    // ---- data ----

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        write(bleDevice.getMac(), uuidService, uuidWrite, data, true, callback);
    }

    public void write(String mac, byte[] data, boolean split, BleWriteCallback callback) {
        write(mac, SERVICE, WRITE, data, split, callback);
    }

    private void write(String mac, String uuidService, String uuidWrite, byte[] data, boolean split, BleWriteCallback cb) {
        Conn c = conns.get(mac);
        BluetoothGattService s = c == null || !c.connected ? null : c.gatt.getService(UUID.fromString(uuidService));
        BluetoothGattCharacteristic ch = s == null ? null : s.getCharacteristic(UUID.fromString(uuidWrite));
        if (ch == null) {
            if (cb != null) handler.post(() -> cb.onWriteFailure(new BleException("no connection or characteristic " + uuidWrite)));
            return;
        }
        int size = split ? PACKET : Math.max(1, data.length), total = Math.max(1, (data.length + size - 1) / size);
        synchronized (c) {
            for (int i = 0; i < total; i++)
                c.ops.add(new Op(ch, Arrays.copyOfRange(data, i * size, Math.min(data.length, i * size + size)), i + 1, total, cb));
        }
        c.next();
    }

    public void addCharacteristicChangedCallback(CharacteristicChangedCallback callback) {
        changedCallbacks.add(callback);
    }

    public void removeCharacteristicChangedCallback(CharacteristicChangedCallback callback) {
        changedCallbacks.remove(callback);
    }

    // ---- selection and send state used by BleDataComponent ----

    public void addChooseMac(String mac) {
        if (!chooseControlList.contains(mac)) chooseControlList.add(mac);
    }

    public void removeChooseMac(String mac) {
        chooseControlList.remove(mac);
    }

    public void clearChooseMac() {
        chooseControlList.clear();
    }

    public ArrayList<String> getChooseControlList() {
        return chooseControlList;
    }

    public boolean isEnableSend() {
        return enableSend;
    }

    public void setEnableSend(boolean enable) {
        enableSend = enable;
    }

    public void setLastMode(String mode) {
        lastMode = mode;
    }

    public String getGroupId() {
        return groupId;
    }

    private static class Op {
        final Object target;
        final byte[] value;
        final int current, total;
        final BleWriteCallback cb;

        Op(Object target, byte[] value, int current, int total, BleWriteCallback cb) {
            this.target = target;
            this.value = value;
            this.current = current;
            this.total = total;
            this.cb = cb;
        }
    }

    /** One device's GATT connection and its queue of writes. */
    private class Conn extends BluetoothGattCallback {
        final BleDevice dev;
        final int retries;
        final ArrayDeque<Op> ops = new ArrayDeque<>();
        final Runnable timeout = () -> end(-1, "connect time out");
        final Runnable opTimeout = () -> done(false);
        volatile BleConnectCallback cb;
        volatile BluetoothGatt gatt;
        volatile boolean connected, active;
        boolean busy;

        Conn(BleDevice dev, BleConnectCallback cb, int retries) {
            this.dev = dev;
            this.cb = cb;
            this.retries = retries;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            BleLog.d("onConnectionStateChange " + dev.getMac() + " status " + status + " state " + newState);
            gatt = g;
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!g.discoverServices()) end(status, "discoverServices failed");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                end(status, "connection state " + newState + ", status " + status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                end(status, "service discovery status " + status);
                return;
            }
            handler.removeCallbacks(timeout);
            connected = true;
            handler.post(() -> cb.onConnectSuccess(dev, g, status));
            synchronized (this) {
                for (BluetoothGattService s : g.getServices()) {
                    for (BluetoothGattCharacteristic ch : s.getCharacteristics()) {
                        int p = ch.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE);
                        BluetoothGattDescriptor d = ch.getDescriptor(CCC);
                        if (p != 0 && g.setCharacteristicNotification(ch, true) && d != null)
                            ops.add(new Op(d, p == BluetoothGattCharacteristic.PROPERTY_INDICATE ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 1, 1, null));
                    }
                }
            }
            next();
        }

        void next() {
            Op op;
            synchronized (this) {
                if (busy || ops.isEmpty()) return;
                busy = true;
                op = ops.peek();
            }
            handler.postDelayed(opTimeout, operateTimeout);
            boolean ok;
            if (op.target instanceof BluetoothGattDescriptor) {
                ((BluetoothGattDescriptor) op.target).setValue(op.value);
                ok = gatt.writeDescriptor((BluetoothGattDescriptor) op.target);
            } else {
                ((BluetoothGattCharacteristic) op.target).setValue(op.value);
                ok = gatt.writeCharacteristic((BluetoothGattCharacteristic) op.target);
            }
            if (!ok) done(false);
        }

        void done(boolean ok) {
            Op op;
            synchronized (this) {
                op = ops.poll();
                busy = false;
            }
            handler.removeCallbacks(opTimeout);
            if (op != null && op.cb != null) handler.post(() -> {
                if (ok) op.cb.onWriteSuccess(op.current, op.total, op.value);
                else op.cb.onWriteFailure(new BleException("write failed"));
            });
            if (op != null && ok && op.target instanceof BluetoothGattDescriptor) handler.post(() -> {
                for (CharacteristicChangedCallback cb : changedCallbacks) cb.notifySuccess(dev);
            });
            if (connected) next();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            done(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            done(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            onCharacteristicChanged(g, ch, ch.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            byte[] v = value.clone();
            handler.post(() -> {
                for (CharacteristicChangedCallback cb : changedCallbacks) cb.change(v, dev);
            });
        }

        /** Ends this connection once: reports the disconnect, or retries / reports the failed connect. */
        void end(int status, String why) {
            if (!conns.remove(dev.getMac(), this)) return;
            BleLog.i("end " + dev.getMac() + ": " + why);
            handler.removeCallbacks(timeout);
            handler.removeCallbacks(opTimeout);
            boolean wasConnected = connected;
            connected = false;
            if (gatt != null) gatt.close();
            synchronized (this) {
                for (Op op : ops) if (op.cb != null) handler.post(() -> op.cb.onWriteFailure(new BleException(why)));
                ops.clear();
            }
            BleConnectCallback callback = cb;
            if (wasConnected) handler.post(() -> callback.onDisConnected(active, dev, gatt, status));
            else if (active) return;
            else if (retries > 0) handler.postDelayed(() -> connect(dev, callback, retries - 1), reConnectInterval);
            else handler.post(() -> callback.onConnectFail(dev, new BleException(why)));
        }
    }
}
