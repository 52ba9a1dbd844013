/*
 * Checks, with no device, the 60-byte frames built for custom fit kits and that cloned or
 * preset-loaded models are independent copies. The frame helper decrypts each buffer and asserts
 * its fixed first byte, the command number at index 2 and the checksum in byte 59. Each test then
 * reads fields at fixed offsets or edits a copy and checks that the source keeps its value.
 */
package com.welnezo.custom_fit;

import static org.junit.Assert.assertEquals;

import com.welnezo.data.LEDMode;
import com.welnezo.data.LEDType;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.db.entity.CustomFitLed;
import com.welnezo.db.entity.CustomFitPreset;
import com.welnezo.db.entity.InfiniteGlow;
import com.welnezo.service.BleCmd;
import com.welnezo.tools.PackageCmdData;
import com.welnezo.tools.Tea;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the custom fit and infinite glow screens rest on: the 60-byte frames and the snapshots that cancel restores. */
@RunWith(RobolectricTestRunner.class)
public class CustomFitRulesTest {
    /**
     * One address is shared by the kit models and every command, so both describe the same device.
     */
    private static final String ADDRESS = "C0:00:00:00:09:10";

    /** Decrypts a 60-byte frame and checks its header and checksum (bytes 1..58). */
    private static byte[] frame(byte[] sent, int cmd) {
        byte[] d = Tea.tea_decrypt(sent, 60);
        int sum = 0;
        // Each byte is masked to 0..255 so that values above 127 do not add as negatives, and only
        // the low byte of the sum is compared; for example, 0xFF plus 0x02 gives 257, whose low
        // byte is 0x01.
        for (int i = 1; i < 59; i++) sum += d[i] & 0xFF;
        assertEquals(0x45, d[0]);
        assertEquals(cmd, d[2]);
        assertEquals(sum & 0xFF, d[59] & 0xFF);
        return d;
    }

    private static BleCmd cmd() {
        // A new command is built for each frame, so no buffer state carries over from one frame to
        // the next.
        return new BleCmd("8D96B001-1111-64C2-0001-9ACC4838521C", "0000FF01-0000-1000-8000-00805F9B34FB", ADDRESS, 0, null);
    }

    @Test
    public void framesCarryLengthsPerLedAndSwapAcceleratingWithDeceleratingWhenReversed() {
        CustomFit fit = new CustomFit(ADDRESS, LEDType.TYPE_H_CUSTOM_FIT, new byte[6]);
        fit.led2.sectionLength0 = 30;
        fit.led2.sectionLength1 = 12;
        // In the command 5 frame, the two section lengths of LED index 2 land in bytes 9 and 10.
        byte[] lengths = frame(PackageCmdData.setCustomFitLengthBuff(cmd(), fit), 5);
        assertEquals(30, lengths[9]);
        assertEquals(12, lengths[10]);

        fit.led0.gSensorMode = CustomFitLed.GSensorMode.CUSTOMIZATION_MODE;
        fit.led0.gSensorDirection1.mode = LEDMode.STROBE; // accelerating
        fit.led0.gSensorDirection2.mode = LEDMode.FADE; // decelerating
        byte[] ahead = frame(PackageCmdData.getCustomGSensorBuff(cmd(), fit), 4);
        // This holds only because the G-sensor frame is built right after the lengths frame in
        // this test.
        assertEquals(lengths[1] + 1, ahead[1]); // next sequence number
        assertEquals((byte) LEDMode.STROBE.getCustomFitValue(), ahead[11]);
        assertEquals((byte) LEDMode.FADE.getCustomFitValue(), ahead[16]);
        fit.isReverse = true;
        // With isReverse set, the same two modes must trade places between bytes 11 and 16.
        byte[] reversed = frame(PackageCmdData.getCustomGSensorBuff(cmd(), fit), 4);
        assertEquals((byte) LEDMode.FADE.getCustomFitValue(), reversed[11]);
        assertEquals((byte) LEDMode.STROBE.getCustomFitValue(), reversed[16]);
    }

    @Test
    public void editsOfACloneLeaveTheSnapshotThatCancelRestoresAndTheLoadedPreset() {
        CustomFit fit = new CustomFit(ADDRESS, LEDType.TYPE_H_CUSTOM_FIT, new byte[6]);
        // The preset is built from clones of the fit's own LEDs, so it starts out equal to the
        // fit.
        CustomFitPreset preset = new CustomFitPreset(ADDRESS, "Night", fit.led0.cloneLED(), fit.led1.cloneLED(), fit.led2.cloneLED(), fit.led3.cloneLED());
        int brightness = preset.led0.brightness;
        fit.loadPreset(preset);
        // Raising the fit's brightness after loadPreset must leave the preset's LED unchanged,
        // which proves the load copied the values.
        fit.led0.brightness = brightness + 10;
        assertEquals(brightness, preset.led0.brightness);

        LEDMode mode = fit.led0.gSensorDirection1.mode;
        CustomFit edited = fit.cloneCustomFit();
        // The new mode always differs from the current one, so the check below would catch any
        // shared direction object.
        edited.led0.gSensorDirection1.mode = mode == LEDMode.STROBE ? LEDMode.FADE : LEDMode.STROBE;
        edited.led0.gSensorMode = CustomFitLed.GSensorMode.CUSTOMIZATION_MODE;
        assertEquals(mode, fit.led0.gSensorDirection1.mode);
        // The untouched original must still be in BATTLE_MODE, the mode a new fit starts with.
        assertEquals(CustomFitLed.GSensorMode.BATTLE_MODE, fit.led0.gSensorMode);

        InfiniteGlow glow = new InfiniteGlow(ADDRESS, "Glow", LEDType.TYPE_A_INFINITE_GLOW_03, new byte[6]);
        int length = glow.getLedFromIndex(0).length;
        // Growing the clone's first LED by 12 must leave the original's length unchanged.
        glow.cloneInfiniteGlow().getLedFromIndex(0).length = length + 12;
        assertEquals(length, glow.getLedFromIndex(0).length);
    }
}
