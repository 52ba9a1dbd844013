/*
 * Checks that Datagram.getServiceByScanRecord returns the series service UUID only when the
 * advertisement's 128-bit service list has its full length byte of 17. It must return null for a
 * shorter length or for a UUID it does not know. advert builds each record by hand, so the test
 * controls every byte.
 */
package com.welnezo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.welnezo.service.BleServiceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatagramTest {

    /** Flags, then a complete 128-bit service list (type 0x07, length 17), least significant byte first. */
    static byte[] advert(String uuid, int len) {
        byte[] rec = new byte[31];
        // 31 bytes is the legacy advertising payload size; the flags record has length 2, type 1
        // and value 6.
        rec[0] = 2; rec[1] = 1; rec[2] = 6;
        rec[3] = (byte) len; rec[4] = 7;
        String hex = uuid.replace("-", "");
        // Pairs are read from the end of the hex string, so rec[5] gets characters 30 to 31 and
        // rec[20] gets characters 0 to 1.
        for (int i = 0; i < 16; i++) rec[5 + i] = (byte) Integer.parseInt(hex.substring(30 - 2 * i, 32 - 2 * i), 16);
        return rec;
    }

    @Test
    public void serviceUuidIsReadOnlyFromAFullLengthServiceList() {
        assertEquals(BleServiceConfig.CAR_SERIES_SER_UUID,
                Datagram.getServiceByScanRecord(advert(BleServiceConfig.CAR_SERIES_SER_UUID, 17)));
        assertNull(Datagram.getServiceByScanRecord(advert(BleServiceConfig.CAR_SERIES_SER_UUID, 16)));
        assertNull(Datagram.getServiceByScanRecord(advert("00000000-0000-0000-0000-000000000001", 17)));
    }
}
