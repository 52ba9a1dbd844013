// Host side (Robolectric): stands in for one real BLE device (LED controller, switch controller, switch panel or
// video light) of the family ledType (its index in BleServiceConfig). It serves its GATT service to the app,
// records each frame written to it, decoded (tools.Tea, the PackageCmdData / BleDataComponent layouts), keeps a
// small state, and answers with the notifications the app waits for.
package com.welnezo.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.utils.DataHandleUtils;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.tools.Tea;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FakeDevice {
    private static final java.util.concurrent.Executor STACK = java.util.concurrent.Executors.newSingleThreadExecutor();
    static final UUID CCC = UUID.fromString(BleServiceConfig.CAR_DESCRIPTOR_UUID);
    private static final String FFE = "0000FFE%d-0000-1000-8000-00805F9B34FB";

    /** One frame the app wrote: the characteristic, the bytes as sent, the decoded bytes and its command code. */
    public static class Frame {
        public final UUID characteristic;
        public final byte[] raw, data;
        public final int cmd;

        Frame(UUID characteristic, byte[] raw, byte[] data, int cmd) {
            this.characteristic = characteristic;
            this.raw = raw;
            this.data = data;
            this.cmd = cmd;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "cmd %02X: %s", cmd, hex(data));
        }
    }

    public final int ledType;
    public final String address, name, serviceUuid, writeUuid, notifyUuid;
    public final BluetoothDevice device;
    private final List<Frame> frames = new CopyOnWriteArrayList<>();
    private final List<BluetoothGatt> gatts = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    // state the app can change and read back
    public volatile String password;
    public volatile boolean on = true;
    public int mcuVersion = 1, bleVersion = 2, generation = 1, battery = 80;
    /** current, recover, low level, low time (s), very low level, very low time (s); levels in 0.1 V */
    public final int[] voltage = {124, 115, 110, 300, 105, 60};
    /** custom fit: two section lengths per LED */
    public final byte[] lengths = {20, 20, 20, 20, 20, 20, 20, 20};
    /** switch panel: master, packed key states (two per byte, even keys high nibble), flash intervals, backlight */
    public volatile boolean master = true;
    public final byte[] keys = new byte[6], intervals = new byte[12];
    public byte[] backlight = new byte[52];
    /** video light: mode (state byte 1) and the value bytes of its last mode command */
    public int videoMode = 2;
    public byte[] videoValue = new byte[6];
    /** switch controller: LED family code and count paired to each of its 3 switches; the pairing in progress */
    public final byte[] paired = new byte[6];
    private final List<String> pairedMacs = new ArrayList<>();
    private int pairingSwitch, pairingCount;
    /** switch controller: the error code its pairing-start (F1) reply carries; 0 for none */
    public volatile int pairingError;
    private ByteArrayOutputStream packets, ymodem;
    private int ymodemStep; // 0 block 0 awaited, 1 data blocks, 2 after EOT

    FakeDevice(int ledType, String address, String name, String password, BluetoothDevice device) {
        this.ledType = ledType;
        this.address = address;
        this.name = name;
        this.password = password;
        this.device = device;
        serviceUuid = ledType == 12 ? BleServiceConfig.CAR_INFINITE_GLOW_SER_UUID_MAP.get(name)
                : BleServiceConfig.getServices().get(ledType).getSerUuid();
        writeUuid = ledType == 8 ? String.format(FFE, 1) : BleServiceConfig.getServices().get(ledType).getChaUuids().get(0);
        notifyUuid = ledType <= 1 ? null : ledType == 8 ? String.format(FFE, 2)
                : writeUuid.startsWith("8D96B001") ? "8D96B002" + writeUuid.substring(8) : writeUuid.replace("FF01", "FF02");
        Arrays.fill(intervals, (byte) 10);
        backlight[6] = (byte) 0xFF; // brightness 255, white
        backlight[10] = backlight[11] = backlight[12] = (byte) 0xFF;
    }

    public List<Frame> frames() {
        return new ArrayList<>(frames);
    }

    /** The last frame written, or null. */
    public Frame last() {
        return frames.isEmpty() ? null : frames.get(frames.size() - 1);
    }

    /** The last frame with this command code, or null. */
    public Frame last(int cmd) {
        for (int i = frames.size() - 1; i >= 0; i--) if (frames.get(i).cmd == cmd) return frames.get(i);
        return null;
    }

    public boolean isConnected() {
        for (BluetoothGatt gatt : gatts) if (shadowOf(gatt).isConnected()) return true;
        return false;
    }

    /** Drops every connection as if the device went out of range. */
    public void drop() {
        for (BluetoothGatt gatt : gatts) if (shadowOf(gatt).isConnected()) shadowOf(gatt).notifyDisconnection(address);
    }

    /** Advertising data (flags, 128-bit service UUID, manufacturer data but for the video light, name). */
    byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 1, 6}, 0, 3);
        UUID uuid = UUID.fromString(serviceUuid);
        out.write(17);
        out.write(7);
        for (int i = 0; i < 16; i++) out.write((int) ((i < 8 ? uuid.getLeastSignificantBits() : uuid.getMostSignificantBits()) >>> (8 * (i % 8))));
        if (ledType != 8) {
            byte[] data = new byte[18]; // company id, then the 16 bytes the app reads
            data[8] = (byte) mcuVersion;
            data[10] = (byte) bleVersion;
            byte[] pw = password.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(pw, 0, data, 12, Math.min(6, pw.length));
            out.write(19);
            out.write(0xFF);
            out.write(data, 0, 18);
        }
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.write(n.length + 1);
        out.write(9);
        out.write(n, 0, n.length);
        return Arrays.copyOf(out.toByteArray(), Math.max(62, out.size()));
    }

    /** Serves the family's service on a new GATT client of the app and connects it. */
    void attach(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(writeUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = null;
        if (notifyUuid != null) {
            notify = new BluetoothGattCharacteristic(UUID.fromString(notifyUuid), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            shadowOf(gatt).allowCharacteristicNotification(notify);
        }
        if (ledType == 4) service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BleServiceConfig.CONTROLLER_READ_UUID),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        if (ledType == 8) service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(String.format(FFE, 3)),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).setGattCallback(new Link(shadowOf(gatt).getGattCallback(), gatt, notify));
        gatts.removeIf(g -> shadowOf(g).isClosed());
        gatts.add(gatt);
        main.post(() -> {
            if (!shadowOf(gatt).isClosed()) shadowOf(gatt).notifyConnection(address);
        });
    }

    /** Passes every callback on to the app's; a written frame goes to the device first, its replies follow as notifications. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        final BluetoothGatt gatt;
        final BluetoothGattCharacteristic notify;

        Link(BluetoothGattCallback app, BluetoothGatt gatt, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.gatt = gatt;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            for (byte[] reply : receive(characteristic.getUuid(), characteristic.getValue().clone())) {
                main.post(() -> {
                    BluetoothGattDescriptor ccc = notify.getDescriptor(CCC);
                    if (!shadowOf(gatt).isConnected() || !Arrays.equals(ccc.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
                    notify.setValue(reply);
                    app.onCharacteristicChanged(gatt, notify, reply);
                });
            }
            // as a phone's stack does, on its own thread (in order) once the write call has returned
            STACK.execute(() -> app.onCharacteristicWrite(g, characteristic, status));
        }
    }

    /** Takes one written frame; returns the notifications to send back. */
    synchronized List<byte[]> receive(UUID characteristic, byte[] value) {
        List<byte[]> replies = new ArrayList<>();
        if (ledType == 8) {
            video(characteristic, value, replies);
        } else if (ledType == 4) {
            controller(characteristic, value, replies);
        } else if (ledType == 10 || ledType == 11) {
            panel(characteristic, value, replies);
        } else if (ledType == 9 || ledType == 12) {
            replies.add(tea60(characteristic, value));
        } else if (ledType <= 1 || value.length != 20) { // hub, dome: plain frames, no notify characteristic
            frames.add(new Frame(characteristic, value, value, value[0]));
            if (ledType <= 1 && value.length == 20) on = ledType == 0 ? (value[4] | value[7] | value[10] | value[13]) < 0 : (value[5] & 1) != 0;
        } else {
            replies.add(tea20(characteristic, value));
        }
        return replies;
    }

    /** Light bar, series, pro series, under glow: 20-byte TEA frames [0] header, [1] sn, [2] cmd, [3..] data, [19] sum. */
    private byte[] tea20(UUID characteristic, byte[] value) {
        byte[] d = Tea.tea_decrypt(value, 20), r = new byte[20];
        frames.add(new Frame(characteristic, value, d, d[2]));
        System.arraycopy(d, 0, r, 0, 3);
        switch (d[2]) {
            case 0:
                on = any(d, 3, 8);
                break;
            case 1:
                r[3] = (byte) (text(d, 3).equals(password) ? 0 : 1);
                break;
            case 2:
                password = text(d, 3);
                break;
            case 3:
                setVoltage(d);
                break;
            case 7:
                putVoltage(r);
                break;
            case 8:
                r[3] = (byte) mcuVersion;
                r[4] = (byte) bleVersion;
                break;
        }
        r[19] = sum(r, 1, 19);
        return Tea.tea_encrypt(r, 20);
    }

    /** Custom fit, infinite glow: 60-byte TEA frames [0] header, [1] sn, [2] cmd, [3] status or data, [59] sum. */
    private byte[] tea60(UUID characteristic, byte[] value) {
        byte[] d = Tea.tea_decrypt(value, 60), r = new byte[60];
        frames.add(new Frame(characteristic, value, d, d[2]));
        System.arraycopy(d, 0, r, 0, 3);
        switch (d[2]) {
            case 0:
                on = false;
                for (int i = 0; i < 4; i++) on |= d[3 + i * 10] >= 2;
                break;
            case 3:
                password = text(d, 4);
                break;
            case 5:
                System.arraycopy(d, 5, lengths, 0, 8);
                break;
            case 7:
                setVoltage(d);
                break;
            case 0x11:
                System.arraycopy(lengths, 0, r, 4, 8);
                break;
            case 0x12:
                r[3] = (byte) (text(d, 4).equals(password) ? 0 : 1);
                break;
            case 0x16:
                r[3] = (byte) mcuVersion;
                r[4] = (byte) bleVersion;
                break;
            case 0x17:
                putVoltage(r);
                break;
        }
        r[59] = sum(r, 1, 59);
        return Tea.tea_encrypt(r, 60);
    }

    /** Switch controller: plain frames [0] command (FB query, F1..F4 pairing, else an LED's settings relayed); reply [0] command, [1] error. */
    private void controller(UUID characteristic, byte[] d, List<byte[]> replies) {
        int cmd = d[0] & 0xFF;
        frames.add(new Frame(characteristic, d, d, cmd));
        byte[] r = new byte[20];
        r[0] = d[0];
        if (cmd == 0xFB) {
            System.arraycopy(paired, 0, r, 3, 6);
        } else if (cmd == 0xF1) {
            pairingSwitch = Math.max(0, Math.min(2, d[1] - 4)); // switches 1..3 are sent as 4..6
            paired[pairingSwitch * 2] = d[2];
            r[1] = (byte) pairingError;
        } else if (cmd == 0xF2) {
            pairedMacs.clear();
            for (int p = 1; p + 6 <= 19; p += 6) if (any(d, p, p + 6)) pairedMacs.add(mac(d, p));
            pairingCount = pairedMacs.size();
        } else if (cmd == 0xF4) {
            paired[pairingSwitch * 2 + 1] = (byte) pairingCount;
        } else {
            r[0] = (byte) 0xF3; // one LED's settings stored: reply with its MAC
            String mac = pairedMacs.isEmpty() ? "00:00:00:00:00:00" : pairedMacs.remove(0);
            for (int i = 0; i < 6; i++) r[2 + i] = (byte) Integer.parseInt(mac.substring(i * 3, i * 3 + 2), 16);
        }
        replies.add(r);
    }

    /** Switch panels: plain frames 5E, sn, cmd, length, data, sum; replies carry the report code (cmd | 0x80 or 0xA0 group). */
    private void panel(UUID characteristic, byte[] d, List<byte[]> replies) {
        int cmd = d[2] & 0xFF, keyCount = ledType == 10 ? 8 : 6;
        frames.add(new Frame(characteristic, d, d, cmd));
        switch (cmd) {
            case 0x01:
                replies.add(panelReply(d, 0x81, mcuVersion, generation, d[1]));
                break;
            case 0x02:
            case 0x03:
                replies.add(panelReply(d, 0x83, 0));
                break;
            case 0x04:
                replies.add(panelReply(d, 0x84, 0));
                break;
            case 0x10:
                backlight = Arrays.copyOfRange(d, 4, 56);
                // fall through: report the backlight
            case 0x11:
                replies.add(panelReply(d, 0x91, backlight));
                break;
            case 0x20:
                System.arraycopy(d, 4, keys, 0, 6);
                replies.add(panelReply(d, 0xA0, keys));
                break;
            case 0x21:
                master = d[4] != 0;
                System.arraycopy(d, 5, keys, 0, 6);
                replies.add(panelReply(d, 0xA1, concat(new byte[]{(byte) (master ? 1 : 0)}, keys)));
                break;
            case 0x22:
                intervals[(d[4] & 0x0F) - 1] = d[5]; // keys numbered from 1
                replies.add(panelReply(d, 0xA2, Arrays.copyOf(intervals, keyCount)));
                break;
            case 0x23:
                replies.add(panelReply(d, 0xA3, concat(new byte[]{(byte) (master ? 1 : 0)}, keys, new byte[1], Arrays.copyOf(intervals, keyCount))));
                break;
            case 0x24:
                int[] v = {d[4] & 0xFF, d[5] & 0xFF, (d[6] & 0xFF) | (d[7] & 0xFF) << 8, d[8] & 0xFF, (d[9] & 0xFF) | (d[10] & 0xFF) << 8};
                System.arraycopy(v, 0, voltage, 1, 5);
                // fall through: report the voltage
            case 0x25:
                replies.add(panelReply(d, 0xA4, voltage[1], voltage[2], voltage[3], voltage[3] >> 8, voltage[4], voltage[5], voltage[5] >> 8, 1, voltage[0]));
                break;
        }
    }

    private static byte[] panelReply(byte[] d, int code, int... data) {
        byte[] b = new byte[data.length];
        for (int i = 0; i < data.length; i++) b[i] = (byte) data[i];
        return panelReply(d, code, b);
    }

    private static byte[] panelReply(byte[] d, int code, byte[] data) {
        byte[] r = concat(new byte[]{0x5E, d[1], (byte) code, (byte) data.length}, data, new byte[1]);
        r[r.length - 1] = sum(r, 0, r.length - 1);
        return r;
    }

    /**
     * Video light: FastBle packets F1 DD len 0000 0000 [seq] part, joined into 04 000000000000 cmd(2) len value
     * CRC(2) 0B (len and value escaped, 34 00 / 34 04 / 34 0B); after cmd 0151 the raw bytes are YModem blocks.
     */
    private void video(UUID characteristic, byte[] p, List<byte[]> replies) {
        if (ymodem != null) {
            ymodem(characteristic, p, replies);
            return;
        }
        if (p.length < 8 || (p[0] & 0xFF) != 0xF1 || (p[1] & 0xFF) != 0xDD) {
            frames.add(new Frame(characteristic, p, p, -1));
            return;
        }
        boolean split = packets != null || p.length == 19;
        if (packets == null) packets = new ByteArrayOutputStream();
        packets.write(p, split ? 8 : 7, p.length - (split ? 8 : 7));
        if (split && (p[7] & 0x0F) != (p[7] >> 4 & 0x0F)) return; // more parts follow
        byte[] f = packets.toByteArray();
        packets = null;
        // f: 04, six zeros, cmd (2), then escaped length and value, CRC (2), 0B
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(f, 1, 8);
        int[] at = {9};
        int len = unescape(f, at);
        plain.write(len);
        for (int i = 0; i < len; i++) plain.write(unescape(f, at));
        byte[] body = plain.toByteArray(), data = Arrays.copyOfRange(body, 6, body.length);
        int cmd = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
        boolean crcOk = at[0] + 2 <= f.length && DataHandleUtils.getCRC(body).equals(String.format("%02X%02X", f[at[0]], f[at[0] + 1]));
        frames.add(new Frame(characteristic, f, data, crcOk ? cmd : -1));
        if (!crcOk) return;
        byte[] v = Arrays.copyOfRange(data, 3, data.length);
        switch (cmd) {
            case 0x0151:
                ymodem = new ByteArrayOutputStream();
                ymodemStep = 0;
                replies.add(new byte[]{0x43});
                return;
            case 0x0102:
                if (v.length > 0 && v[0] == 0) {
                    replies.add(videoPacket(0x11, 24, 16, new byte[]{(byte) mcuVersion, 0, (byte) bleVersion}));
                    replies.add(videoPacket(0x10, 22, 21, new byte[]{(byte) battery}));
                    return;
                }
                break;
            case 0x0100:
                on = v.length > 0 && v[0] != 0;
                break;
            case 0x0105:
                videoValue[5] = v.length > 1 ? v[1] : 0;
                break;
            case 0x0111: case 0x0112: case 0x0121: case 0x0122: case 0x0140: case 0x0143:
                videoMode = cmd == 0x0143 ? 1 : cmd == 0x0140 ? 3 : cmd < 0x0120 ? 0 : 2;
                videoValue = Arrays.copyOf(v, 6);
                break;
            default:
                return;
        }
        // state in two packets: stateData[0..9] in the 0x21 packet at 12, [10..11] in the 0x22 packet at 11
        byte[] state = new byte[12];
        state[1] = (byte) videoMode;
        System.arraycopy(videoValue, 0, state, 2, 6);
        if (videoMode == 3) state[3]++; // the effect is reported numbered from 1
        state[8] = (byte) battery;
        state[9] = (byte) (on ? 0 : 2);
        state[11] = (byte) 0xFF;
        replies.add(videoPacket(0x21, 22, 12, Arrays.copyOf(state, 10)));
        replies.add(videoPacket(0x22, 13, 11, Arrays.copyOfRange(state, 10, 12)));
    }

    private static byte[] videoPacket(int type, int size, int at, byte[] data) {
        byte[] r = new byte[size];
        r[0] = (byte) 0xF1;
        r[1] = (byte) 0xDD;
        r[2] = (byte) (size - 3);
        r[10] = (byte) type;
        System.arraycopy(data, 0, r, at, data.length);
        return r;
    }

    private static int unescape(byte[] f, int[] at) {
        int b = f[at[0]++] & 0xFF;
        if (b == 0x34 && at[0] < f.length && (f[at[0]] == 0 || f[at[0]] == 4 || f[at[0]] == 0x0B)) {
            int next = f[at[0]++] & 0xFF;
            return next == 0 ? 0x34 : next;
        }
        return b;
    }

    /** YModem receiver: block 0 (name, size) gets ACK C, data blocks ACK, EOT ACK C, the empty block 0 ACK and ends. */
    private void ymodem(UUID characteristic, byte[] p, List<byte[]> replies) {
        ymodem.write(p, 0, p.length);
        byte[] b = ymodem.toByteArray();
        int size = b[0] == 0x01 ? 133 : b[0] == 0x02 ? 1029 : 1;
        if (b.length < size) return;
        ymodem.reset();
        ymodem.write(b, size, b.length - size);
        frames.add(new Frame(characteristic, Arrays.copyOf(b, size), Arrays.copyOf(b, size), b[0]));
        if (size == 1 || ymodemStep == 0) {
            ymodemStep = size == 1 ? 2 : 1;
            replies.add(new byte[]{0x06, 0x43});
        } else {
            replies.add(new byte[]{0x06});
            if (ymodemStep == 2) {
                ymodem = null; // end of the batch: the new firmware runs
                mcuVersion++;
            }
        }
    }

    private void setVoltage(byte[] d) {
        voltage[1] = d[4] & 0xFF;
        voltage[2] = d[5] & 0xFF;
        voltage[3] = (d[6] & 0xFF) << 8 | (d[7] & 0xFF);
        voltage[4] = d[8] & 0xFF;
        voltage[5] = (d[9] & 0xFF) << 8 | (d[10] & 0xFF);
    }

    private void putVoltage(byte[] r) {
        int[] v = {voltage[0], voltage[1], voltage[2], voltage[3] >> 8, voltage[3], voltage[4], voltage[5] >> 8, voltage[5]};
        for (int i = 0; i < v.length; i++) r[3 + i] = (byte) v[i];
    }

    /** The text from offset up to the first zero byte (at most 16 bytes): a password as the app sends it. */
    private static String text(byte[] d, int offset) {
        int end = offset;
        while (end < offset + 16 && end < d.length - 1 && d[end] != 0) end++;
        return new String(d, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static boolean any(byte[] d, int from, int to) {
        for (int i = from; i < to; i++) if (d[i] != 0) return true;
        return false;
    }

    private static byte sum(byte[] d, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) s += d[i] & 0xFF;
        return (byte) s;
    }

    private static String mac(byte[] d, int p) {
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X", d[p], d[p + 1], d[p + 2], d[p + 3], d[p + 4], d[p + 5]);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    static String hex(byte[] d) {
        StringBuilder s = new StringBuilder();
        for (byte b : d) s.append(String.format("%02X ", b));
        return s.toString().trim();
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s %s (ledType %d)", address, name, ledType);
    }
}
