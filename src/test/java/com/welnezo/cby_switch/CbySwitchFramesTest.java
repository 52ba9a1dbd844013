/*
 * Unit tests of the byte frames PackageCmdData builds for the switch panel, compared byte for byte
 * with frames assembled by framed. Both tests pass the same BleCmd and cover key-state packing,
 * the master and flash interval frames, the backlight frame, and the firmware update and version
 * frames.
 */
package com.welnezo.cby_switch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.welnezo.data.LEDColor;
import com.welnezo.data.LEDType;
import com.welnezo.db.entity.CbySwitch;
import com.welnezo.db.entity.CbySwitchKey.KeyState;
import com.welnezo.service.BleCmd;
import com.welnezo.tools.PackageCmdData;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The plain 0x5E frames the switch screens send (PackageCmdData): 5E, target/sn, cmd, length, data, sum of all before. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CbySwitchFramesTest {
    /**
     * The same command object goes to every builder in both tests.
     */
    private final BleCmd cmd = new BleCmd("8D96B001-2221-64C2-0001-9ACC4838521C", "0000FF01-0000-1000-8000-00805F9B34FB", "C0:00:00:00:00:0A", 0, null);

    /**
     * Appends the checksum byte, the low eight bits of the sum of all given bytes; e.g.
     * framed(0x5E, 2, 0x04, 0) sums 94 + 2 + 4 + 0 = 100 and gives 5E 02 04 00 64.
     */
    private static byte[] framed(int... b) {
        byte[] f = new byte[b.length + 1];
        int sum = 0;
        // Each value is stored as a byte and that signed byte is summed, so values above 127 add
        // negatively; the final cast still gives the same value modulo 256.
        for (int i = 0; i < b.length; i++) sum += f[i] = (byte) b[i];
        f[b.length] = (byte) sum;
        return f;
    }

    @Test
    public void keyStatesPackTwoPerByteAndBacklightSendsItsLevelAndColour() {
        CbySwitch panel = new CbySwitch(LEDType.TYPE_CBY_SWITCH_8, "C0:00:00:00:00:0A", "SWITCH");
        panel.keyList.forEach(k -> k.keyState = KeyState.CONSTANT_OFF);
        panel.keyList.get(0).keyState = KeyState.FLASH_ON;
        panel.keyList.get(1).keyState = KeyState.CONSTANT_ON;
        panel.keyList.get(7).keyState = KeyState.STROBE_ON;
        // Two keys per byte, first in the high nibble: key 1 flash-on (5) and key 2 constant-on
        // (1) give 0x51, key 8 strobe-on (7) is the low nibble of the fourth byte, and length 6
        // counts the six data bytes.
        assertArrayEquals(framed(0x5E, 1, 0x20, 6, 0x51, 0, 0, 0x07, 0, 0), PackageCmdData.setCbySwitchBuff(cmd, panel));
        panel.isOn = false;
        // The master frame 0x21 puts the on flag, here 0, before the same key bytes, so its length
        // is 7.
        assertArrayEquals(framed(0x5E, 1, 0x21, 7, 0, 0x51, 0, 0, 0x07, 0, 0), PackageCmdData.setCbySwitchMasterBuff(cmd, false, panel));
        // Key 3 with speed 5 is sent as the interval 20 - 5 = 15.
        assertArrayEquals(framed(0x5E, 1, 0x22, 2, 3, 15), PackageCmdData.setCbySwitchFlashIntervalBuff(cmd, 3, 5));

        panel.brightness = 5;
        panel.color = LEDColor.parseRgbColor(255, 0, 0);
        byte[] backlight = PackageCmdData.setCbySwitchPanelBackLightBuff(cmd, panel);
        int[] rgb = panel.color.getRgb();
        // The backlight frame is always 57 bytes, its header carrying length byte 0x35.
        assertEquals(57, backlight.length);
        assertArrayEquals(new byte[] {0x5E, 1, 0x10, 0x35}, Arrays.copyOf(backlight, 4));
        // Brightness 5 is sent as 0x80 = 128, the sixth entry of the level table {0, 25, 45, 63,
        // 95, 128, ...} that CbySwitchTest also checks.
        assertEquals(0x80, backlight[10] & 0xFF);
        // The colour's red, green and blue sit at bytes 14 to 16.
        assertArrayEquals(new byte[] {(byte) rgb[0], (byte) rgb[1], (byte) rgb[2]}, Arrays.copyOfRange(backlight, 14, 17));
        int sum = 0;
        // The last byte is the low byte of the sum over bytes 0 to 55.
        for (int i = 0; i < 56; i++) sum += backlight[i];
        assertEquals((byte) sum, backlight[56]);
    }

    @Test
    public void firmwareFramesCarryLittleEndianLengthCrcAndChunkIndex() {
        // With the flag false the target is 1; length 0x12345 goes as four little-endian bytes 45
        // 23 01 00 and the CRC 0xDEADBEEF as EF BE AD DE.
        assertArrayEquals(framed(0x5E, 1, 0x02, 8, 0x45, 0x23, 0x01, 0, 0xEF, 0xBE, 0xAD, 0xDE),
                PackageCmdData.setCbySwitchOTAFileCheck(cmd, false, 0x12345, 0xDEADBEEFL));
        // With the flag true the target is 2; chunk index 300 = 0x12C goes as 2C 01, then the
        // three data bytes, length 5.
        assertArrayEquals(framed(0x5E, 2, 0x03, 5, 0x2C, 0x01, 7, 8, 9),
                PackageCmdData.setCbySwitchOTAFile(cmd, true, 300, new byte[] {7, 8, 9}));
        // The end (0x04) and version (0x01) frames carry no data, so their length byte is 0.
        assertArrayEquals(framed(0x5E, 2, 0x04, 0), PackageCmdData.setCbySwitchOTAFileFinish(cmd, true));
        assertArrayEquals(framed(0x5E, 2, 0x01, 0), PackageCmdData.getCbySwitchVersion(cmd, true));
    }
}
