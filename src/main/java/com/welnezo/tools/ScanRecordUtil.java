/*
 * parseFromBytes walks the record once, reading each structure's length byte, type byte and data,
 * and fills the name and the manufacturer map as it goes. Parsing stops quietly at the first zero
 * length or at a structure that would run past the array, keeping what was read before it. A later
 * name structure replaces an earlier one, and a repeated company id keeps the last data. A null
 * record gives an empty result.
 */
package com.welnezo.tools;

import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the advertising structures (length, type, data) of a raw scan record: the local name
 * (0x08/0x09) and manufacturer data (0xFF, keyed by the little-endian company id).
 */
public class ScanRecordUtil {
    private final byte[] mBytes;
    private final SparseArray<byte[]> mManufacturerSpecificData = new SparseArray<>();
    private String mDeviceName;

    private ScanRecordUtil(byte[] bytes) {
        mBytes = bytes;
    }

    public static ScanRecordUtil parseFromBytes(byte[] scanRecord) {
        ScanRecordUtil record = new ScanRecordUtil(scanRecord);
        int p = 0;
        while (scanRecord != null && p < scanRecord.length) {
            // The length counts the type byte plus the data, read unsigned so values above 127
            // stay positive.
            int length = scanRecord[p++] & 0xFF;
            // For example, length 10 with only 5 bytes left after it ends parsing instead of
            // reading out of range.
            if (length == 0 || p + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[p] & 0xFF;
            if (type == 0x08 || type == 0x09) {
                record.mDeviceName = new String(scanRecord, p + 1, length - 1, StandardCharsets.UTF_8);
            } else if (type == 0xFF && length >= 3) {
                // The id's low byte comes first: bytes 0x34 0x12 give 0x1234; length >= 3
                // guarantees both id bytes exist.
                int id = (scanRecord[p + 1] & 0xFF) | (scanRecord[p + 2] & 0xFF) << 8;
                record.mManufacturerSpecificData.put(id, Arrays.copyOfRange(scanRecord, p + 3, p + length));
            }
            // p points at the type byte here, so adding length lands on the next structure's
            // length byte.
            p += length;
        }
        return record;
    }

    public SparseArray<byte[]> getManufacturerSpecificData() {
        return mManufacturerSpecificData;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public byte[] getBytes() {
        return mBytes;
    }
}
