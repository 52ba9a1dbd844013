/*
 * Byte-level helpers for BLE packets and advertising scan records. They pack and unpack big-endian
 * 32-bit ints, copy UTF-8 names into send buffers and format bytes as hex text. They also pull a
 * zero-terminated device name out of a scan record. getService walks the advertising structures to
 * find a 128-bit service UUID, and getServiceByScanRecord accepts it only if it is a known
 * service.
 */
package com.welnezo.tools;

import android.util.Log;

import com.welnezo.service.BleServiceConfig;
import com.welnezo.service.BleServiceData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class Datagram {

    private static String TAG = "Type_S_LED";
    private static String CLASS_NAME = "Datagram - ";

    public Datagram() {
    }

    /**
     * Writes value big-endian into four bytes from off, so 0x11223344 becomes 11 22 33 44;
     * getIntFromBytes reads them back.
     */
    public static void setColorInt2SenderBuff(int value, byte[] rgb, int off) {
        rgb[off] = (byte) (value >> 24);
        rgb[off + 1] = (byte) ((value >> 16) & 0xFF);
        rgb[off + 2] = (byte) ((value >> 8) & 0xFF);
        rgb[off + 3] = (byte) (value & 0xFF);
    }

    public static int getIntFromBytes(byte[] data, int off) {
        int value = 0;
        value = (data[off] & 0xFF) << 24 | (data[off + 1] & 0xFF) << 16
                | (data[off + 2] & 0xFF) << 8 | (data[off + 3] & 0xFF);

        return value;
    }

    /**
     * Copies the UTF-8 bytes with no terminator or length prefix; buff must hold off plus the
     * encoded length.
     */
    public static void setNameInSenderBuff(String deviceNickName, byte[] buff, int off) {
        try {
            byte[] src = deviceNickName.getBytes("UTF-8");
            for (int i = 0; i < src.length; i++) {
                buff[off + i] = src[i];
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Each byte becomes two upper-case hex digits and a space, leaving a trailing space; returns
     * null for null or empty input.
     */
    public static String byteArrayToString(byte[] value) {
        if (value != null && value.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(
                    value.length);
            for (byte byteChar : value) {
                stringBuilder.append(String.format("%02X ", byteChar));
            }
            return stringBuilder.toString();
        } else {
            return null;
        }

    }

    /**
     * Searches from offset through maxLen for a zero byte, and the name ends just before it; for
     * example offset 2 with a zero at 7 decodes 5 bytes. With no zero byte, bytes from offset
     * through maxLen inclusive are decoded, which is why scanRecord must be longer than maxLen.
     */
    public static String getDeviceName(byte[] scanRecord, int offset, int maxLen) {
        String name = null;
        if (scanRecord != null && scanRecord.length > maxLen && offset >= 0 && offset < maxLen) {
            int end;
            for (end = offset; end <= maxLen; end++) {
                if (scanRecord[end] == 0) {
                    break;
                }
            }
            // stop before the terminating zero byte
            if (end <= maxLen)
                maxLen = end - 1;
            Log.d("jdoe", "end: " + maxLen + ", start: " + offset);
            try {
                name = new String(scanRecord, offset, maxLen - offset + 1, "UTF-8");
            } catch (Exception e) {
                Log.d(TAG, "getDeviceName: " + e);
            }
        }
        return name;
    }

    public static String getServiceByScanRecord(byte[] scanRecord) {
        String sUuid = getService(scanRecord, 9);
        if (isServiceExist(BleServiceConfig.getServices(), sUuid)) {
            return sUuid;
        } else {
            sUuid = getService(scanRecord, 5);
            if (isServiceExist(BleServiceConfig.getServices(), sUuid)) {
                return sUuid;
            }
        }
        return null;
    }

    /**
     * A UUID is known if it is a value of the infinite-glow map or equals any configured service's
     * UUID.
     */
    private static boolean isServiceExist(ArrayList<BleServiceData> services, String sUuid) {
        if (BleServiceConfig.CAR_INFINITE_GLOW_SER_UUID_MAP.containsValue(sUuid)) {
            return true;
        } else {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getSerUuid().equals(sUuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getService(byte[] scanRecord, int flag) {
        int startPos = -1;
        int endPos = -1;
        for (int i = 0; i < scanRecord.length; i++) {
            // Each advertising structure starts with a length byte that covers the type byte and
            // the data; zero-length bytes are skipped.
            int currentRecordLen = (scanRecord[i] & 0xFF);
            if (currentRecordLen == 0) {
                continue;
            } else {
                if (i + 1 >= scanRecord.length) {
                    break;
                }
                int currentRecordFlag = (scanRecord[i + 1] & 0xFF);
                if (currentRecordFlag != 0x07) {
                    // Jumping by the length, plus the loop's increment, lands on the next
                    // structure's length byte.
                    i = i + currentRecordLen;
                    continue;
                } else {
                    // Type 0x07 is the complete list of 128-bit service UUIDs; only length 17
                    // (type plus 16 bytes) that fits in the record is accepted, otherwise the
                    // search stops and null is returned.
                    if (i + currentRecordLen >= scanRecord.length || currentRecordLen != 17) {
                        break;
                    }
                    startPos = i + 2;
                    endPos = startPos + 16;
                    break;
                }
            }
        }
        if (startPos < 0)
            return null;
        byte[] sUuidByte = new byte[16];
        int sUuidByteCount = 15;
        // Advertised UUID bytes are little-endian, so they are stored in reverse to print most
        // significant first.
        for (int j = startPos; j < endPos; j++) {
            sUuidByte[sUuidByteCount] = scanRecord[j];
            sUuidByteCount--;
        }
        final StringBuilder stringBuilder = new StringBuilder(
                20);
        // Dashes before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 upper-case form once spaces are
        // removed.
        for (int i = 0; i < 16; i++) {
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                stringBuilder.append("-");
            }
            stringBuilder.append(String.format("%02X ", sUuidByte[i]));
        }
        return stringBuilder.toString().replace(" ", "");
    }
}
