/*
 * Checks the encrypted 0x45 LED frames that PackageCmdData builds. Each frame is decrypted with
 * Tea and its checksum is verified by plain, then chosen fields are compared with values set on a
 * LedModel or stored in shared preferences. The static PackageCmdData.cmdSn counter is shared by
 * all builds, so the test sets it before reading the sequence byte.
 */
package com.welnezo.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welnezo.data.LedModel;
import com.welnezo.service.BleCmd;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The 20-byte 0x45 frames of series / pro series / under glow LEDs, TEA-encrypted, checksum over bytes 1..18. */
@RunWith(RobolectricTestRunner.class)
public class PackageCmdDataTest {

    /**
     * Decrypts a copy of the frame, so the caller's array stays as built. It fails unless byte 19
     * equals the low byte of the sum of bytes 1 to 18, then returns the plain bytes.
     */
    static byte[] plain(byte[] frame) {
        byte[] p = Tea.tea_decrypt(frame.clone(), 20);
        int sum = 0;
        for (int i = 1; i < 19; i++) sum += p[i] & 0xFF;
        assertEquals((byte) sum, p[19]);
        return p;
    }

    static BleCmd cmd() {
        return new BleCmd("8D96A001-0109-64C2-0001-9ACC4838521C", "8D96B001-0109-64C2-0001-9ACC4838521C", "AA:BB:CC:DD:EE:01", 0, null);
    }

    @Test
    public void seriesFrameCarriesModeBrightnessInvertedSpeedColourAndLength() {
        LedModel led = new LedModel();
        led.isOn = 1;
        led.mode = 0x07000300; // cycle, sub mode 3
        led.brightness = 80;
        led.speed = 30;
        led.colorIndex = 12;
        led.length = 4;
        // The frame's byte 1 takes the current cmdSn, and building the frame then raises the
        // counter to 6.
        PackageCmdData.cmdSn = 5;
        byte[] p = plain(PackageCmdData.getSeriesBuff(cmd(), led));
        // Byte 3 is 0x73 for cycle mode 7 with sub mode 3 while on. Byte 5 holds the speed
        // inverted, 100 - 30 = 70.
        assertArrayEquals(new byte[] {0x45, 5, 0, 0x73, 80, 70, 12, 4}, Arrays.copyOf(p, 8));
        assertEquals(6, PackageCmdData.cmdSn);
        led.isOn = 0;
        // When switched off, the mode byte is 0 whatever the mode.
        assertEquals(0, plain(PackageCmdData.getSeriesBuff(cmd(), led))[3]);
        led.isOn = 1;
        led.mode = 0x05000000;
        // With the extra true flag and mode 0x05000000, the mode byte is 0x40 and byte 5 is 0.
        assertEquals(0x40, plain(PackageCmdData.getSeriesBuff(cmd(), led, true))[3]);
        assertEquals(0, plain(PackageCmdData.getSeriesBuff(cmd(), led, true))[5]);
    }

    @Test
    public void passwordFrameSendsTheStoredProSeriesPasswordOrTheNewOne() {
        SharedPreferencesUtil.setPrefString(RuntimeEnvironment.getApplication(), Constant.PROSERIESPASSWORD, "1234");
        SharedPreferencesUtil.setPrefString(RuntimeEnvironment.getApplication(), "setpassword", "987");
        BleCmd c = cmd();
        // Type 1 sends the stored pro series password and sets the command id to 1; unused
        // password bytes stay 0.
        byte[] p = plain(PackageCmdData.getSeriesBuffOfCheckPswd(RuntimeEnvironment.getApplication(), c, 1, 5));
        assertEquals(1, c.cmdId);
        assertArrayEquals(new byte[] {0x45, 1, '1', '2', '3', '4', 0}, new byte[] {p[0], p[2], p[3], p[4], p[5], p[6], p[7]});
        // Type 2 sends the value stored under setpassword instead.
        p = plain(PackageCmdData.getSeriesBuffOfCheckPswd(RuntimeEnvironment.getApplication(), c, 2, 5));
        assertArrayEquals(new byte[] {2, '9', '8', '7', 0}, Arrays.copyOfRange(p, 2, 7));
    }
}
