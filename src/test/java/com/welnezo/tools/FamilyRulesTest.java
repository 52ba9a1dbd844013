/*
 * Checks the light bar and under glow frames built by PackageCmdData, comparing the bytes that
 * PackageCmdDataTest's plain returns. It also checks where ConfigFileHelper puts a newly connected
 * LED in a model and in that model's stored preset. CMD is shared by all frame tests, and cmdSn is
 * a static field, so its value carries from one frame to the next.
 */
package com.welnezo.tools;

import static org.junit.Assert.assertArrayEquals;
import static com.welnezo.tools.PackageCmdDataTest.plain;
import static org.junit.Assert.assertEquals;

import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.service.BleCmd;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the light bar, series and under glow screens rest on: their frames and where a connected LED goes. */
@RunWith(RobolectricTestRunner.class)
public class FamilyRulesTest {
    private static final BleCmd CMD = new BleCmd("8D96A001-0005-64C2-0001-9ACC4838521C", "8D96B001-0005-64C2-0001-9ACC4838521C", "AA:00:00:00:00:01", 0, null);

    static LedModel led(int mode, int brightness, int speed, int colour) {
        LedModel l = new LedModel();
        l.isOn = 1;
        l.mode = mode;
        l.brightness = brightness;
        l.speed = speed;
        l.colorIndex = colour;
        return l;
    }

    @Test
    public void lightBarFrameCarriesModeBrightnessColourSpeedAndAnOffLedOnlyItsHeader() {
        // Starting at 9, the first frame carries 9 in byte 1; after three frames, cmdSn reads 12.
        PackageCmdData.cmdSn = 9;
        LedModel l = led(3, 80, 30, 12);
        l.isTruckUnderGlow = true;
        // Expected first 8 bytes: 0x42, sequence 9, 0, mode 3, brightness 80, flag 1 (requested by
        // true), colour 12 and speed 30.
        assertArrayEquals(new byte[] {0x42, 9, 0, 3, 80, 1, 12, 30}, Arrays.copyOf(plain(PackageCmdData.getLightbarBuff(CMD, l, true)), 8));
        assertEquals(0, plain(PackageCmdData.getLightbarBuff(CMD, l))[5]); // master flag only when asked
        l.isOn = 0;
        // For an LED that is off, every byte from 1 to 19 is expected to be zero.
        assertArrayEquals(new byte[19], Arrays.copyOfRange(plain(PackageCmdData.getLightbarBuff(CMD, l)), 1, 20));
        assertEquals(12, PackageCmdData.cmdSn); // advanced by the off frame too
    }

    @Test
    public void underGlowFrameHoldsFourSlotsWithOnAndSelectedInBit7() {
        UserModel m = new UserModel();
        m.led.addAll(Arrays.asList(led(0x02000000, 80, 30, 5), led(0x06020000, 50, 0, 7), led(0x01000000, 100, 100, 9), led(0x01000000, 100, 0, 1)));
        m.led.get(0).isSelected = 1;
        m.led.get(2).isSmartExteriorKit = true; // 80 %, but 60 % for glow in a colour not a multiple of 4
        m.led.get(3).isOn = 0;
        m.led.get(3).isSelected = 1; // an LED that is off is never selected
        byte[] p = plain(PackageCmdData.getUnderGlowBuff(CMD, m));
        // Four 4-byte slots from byte 3 to byte 18, one per LED in list order, each ending with
        // that LED's colour index: 5, 7, 9 and 1.
        assertArrayEquals(new byte[] {0x20, (byte) (0x80 | 80), (byte) (0x80 | 70), 5, 0x62, (byte) 0xB2, 0x64, 7,
                0x10, (byte) (0x80 | 60), 0, 9, 0x10, 100, 100, 1}, Arrays.copyOfRange(p, 3, 19));
        p = plain(PackageCmdData.getUnderGlowBuff(CMD, m, true, true)); // phone music: speed 0, every lit LED selected
        assertEquals((byte) 0x80, p[5]);
        assertEquals((byte) 0x80, p[9]);
        assertEquals(0x40, p[11]);
    }

    @Test
    public void connectedLedTakesItsOwnSlotElseTheFirstFreeThenTheFirstDeletedAndGoesIntoItsPreset() {
        ConfigFileHelper c = ConfigFileHelper.readNewConfigFile(RuntimeEnvironment.getApplication());
        UserModel m = c.getCurrentUser(3);
        m.name = "Mine";
        m.led.get(1).uuid = "AA:00:00:00:00:02";
        m.led.get(1).state = LedModel.LED_STAT_DELETED;
        m.led.get(2).state = LedModel.LED_STAT_DELETED;
        // The preset is stored first, so each placement below can also be written into it.
        c.addUserModel(m.userModelClone(), 3);
        c.addLedListToConfigByMac(m, "AA:00:00:00:00:02"); // its own slot, 1
        c.addLedListToConfigByMac(m, "AA:00:00:00:00:05"); // free slot 0
        c.addLedListToConfigByMac(m, "AA:00:00:00:00:06"); // free slot 3 before deleted slot 2
        c.addLedListToConfigByMac(m, "AA:00:00:00:00:08");
        // Final order: 05 in slot 0, 02 back in its own slot 1, 08 in the deleted slot 2 and 06 in
        // the free slot 3.
        assertEquals(Arrays.asList("AA:00:00:00:00:05", "AA:00:00:00:00:02", "AA:00:00:00:00:08", "AA:00:00:00:00:06"),
                Arrays.asList(m.led.get(0).uuid, m.led.get(1).uuid, m.led.get(2).uuid, m.led.get(3).uuid));
        // The stored preset shows slot 1 with the reconnected MAC and marked added again.
        UserModel saved = ConfigFileHelper.readNewConfigFile(RuntimeEnvironment.getApplication()).getUserModelByName("Mine", 3);
        assertEquals("AA:00:00:00:00:02", saved.led.get(1).uuid);
        assertEquals(LedModel.LED_STAT_ADDED, saved.led.get(1).state);

        UserModel glow = c.getCurrentUser(7); // the under glow's four channels are one device
        // With the flag set, the one MAC is written to every LED of the type-7 model.
        c.addLedListToConfigByMac(glow, "AA:00:00:00:00:07", true);
        for (LedModel l : glow.led) assertEquals("AA:00:00:00:00:07", l.uuid);
    }
}
