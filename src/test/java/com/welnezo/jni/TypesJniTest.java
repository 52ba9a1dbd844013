/*
 * Exercises the native "types" library through TypesJni. It reads the current models of type 0 and
 * type 1 and adds and deletes type-1 LEDs by MAC. It saves, selects and deletes named presets,
 * builds send frames and maps colours to ids both ways. Finally it writes led.cfg and reads it
 * back. current() initialises a new TypesJni with the config path and fills a fresh UserModel. The
 * single test mixes separate TypesJni instances for saving, writing, initialising and reading, so
 * it relies on the library keeping its state across instances. Each step depends on the state the
 * steps before it left.
 */
package com.welnezo.jni;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.welnezo.data.LEDColor;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.tools.Constant;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// TypesApplication (which loads the library and holds the two models) is not in the build yet:
// its led.cfg calls are made here as it makes them.
@RunWith(RobolectricTestRunner.class)
public class TypesJniTest {
    static {
        // If the library cannot be found, loading the class throws UnsatisfiedLinkError and every
        // test in it fails.
        System.loadLibrary("types");
    }

    private UserModel current(String cfg, int type) {
        TypesJni jni = new TypesJni();
        jni.clInit(cfg);
        UserModel u = new UserModel();
        // The model type is narrowed to a byte, as the native method takes it.
        jni.clGetCurrentUser(u, (byte) type);
        return u;
    }

    @Test
    public void presetsLedsFramesAndLedCfgSurviveRestart() {
        String cfg = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + "/led.cfg";
        UserModel hubModel = current(cfg, 0);
        UserModel top = current(cfg, 1);
        TypesJni jni = new TypesJni();
        // A fresh type-1 model starts shown, with Constant.MAX_TOP LED slots.
        assertEquals(1, top.isTopShow);
        assertEquals(Constant.MAX_TOP, top.led.size());

        // dome LEDs by MAC (DomeAct / ControllerActivity)
        jni.clAddTopLed(top, "AA:00:00:00:00:01");
        jni.clAddTopLed(top, "AA:00:00:00:00:02");
        jni.clDeleteTopLed(top, "AA:00:00:00:00:01");
        jni.clAddTopLed(top, "AA:00:00:00:00:03");
        // Trace so far: 01 took slot 0 and 02 slot 1. Deleting 01 marked slot 0 deleted but kept
        // its uuid, and 03 then went to slot 2 rather than back into slot 0.
        assertEquals(LedModel.LED_STAT_DELETED, top.led.get(0).state);
        assertEquals("AA:00:00:00:00:01", top.led.get(0).uuid);
        assertEquals("AA:00:00:00:00:03", top.led.get(2).uuid);
        jni.clAddTopLed(top, "AA:00:00:00:00:04");
        assertEquals("AA:00:00:00:00:04", top.led.get(3).uuid);
        jni.clAddTopLed(top, "AA:00:00:00:00:05");
        // 04 fills slot 3, and the fifth MAC is expected in slot 0, the deleted one.
        assertEquals("AA:00:00:00:00:05", top.led.get(0).uuid);

        // presets (DomeAct saveModel / item click / delete)
        top.name = "red";
        top.led.get(1).colorIndex = 0;
        // clAddUser stores the model under top.name as it is now, so "red" keeps colorIndex 0 on
        // LED 1 and "blue" keeps 32.
        jni.clAddUser(top);
        top.name = "blue";
        top.led.get(1).colorIndex = 32;
        jni.clAddUser(top);
        ArrayList<String> names = new ArrayList<>();
        jni.clGetAllUsers(names, (byte) 1);
        assertEquals(Arrays.asList("red", "blue"), names);
        // Selecting "red" and reading the current model again restores its name, colour and LED
        // state.
        jni.clSelectUser("red", (byte) 1);
        jni.clGetCurrentUser(top, (byte) 1);
        assertEquals("red", top.name);
        assertEquals(0, top.led.get(1).colorIndex);
        assertEquals(LedModel.LED_STAT_ADDED, top.led.get(1).state);
        byte[] topFrame = new byte[20];
        // Fills a 20-byte frame for LED index 1; the last argument changes byte 3, expected 100
        // for 0 and 0 for 1, while byte 0 stays 3.
        jni.csGetTopsSendData(top, 1, topFrame, (byte) 0);
        assertEquals(3, topFrame[0]);
        assertEquals(100, topFrame[3]);
        assertEquals(1, topFrame[5]);
        jni.csGetTopsSendData(top, 1, topFrame, (byte) 1);
        assertEquals(3, topFrame[0]);
        assertEquals(0, topFrame[3]);
        jni.clDeleteUser("blue", (byte) 1);
        names.clear();
        jni.clGetAllUsers(names, (byte) 1);
        assertEquals(Arrays.asList("red"), names);

        // hub frame (ControllerActivity addCmd for LED_TYPES)
        UserModel hub = hubModel.userModelClone();
        Constant.setAllSelected(hub, 1);
        hub.led.get(2).colorIndex = 5;
        hub.led.get(2).brightness = 80;
        hub.led.get(3).isOn = 0;
        byte[] frame = new byte[20];
        // Expected: byte 3 is 0x0F; LED 2's brightness 80 with bit 7 set is at byte 10 and its
        // colour 5 at byte 12; byte 13, the slot after it, holds 100.
        jni.csGetTypesSendData(hub, frame, (byte) 0);
        assertEquals(0x0F, frame[3]);
        assertEquals((byte) (0x80 | 80), frame[4 + 3 * 2]);
        assertEquals(5, frame[6 + 3 * 2]);
        assertEquals(100, frame[4 + 3 * 3]);
        int sum = 0;
        // Byte 19 must equal the sum of bytes 1 to 18 truncated to one byte; masking with 0xFF
        // adds them as unsigned.
        for (int i = 1; i < 19; i++) sum += frame[i] & 0xFF;
        assertEquals((byte) sum, frame[19]);

        // Every LEDColor must map by ordinal to its RGB with alpha masked off, and its colour must
        // map back to the same ordinal.
        for (LEDColor c : LEDColor.values()) {
            assertEquals(c.getColor() & 0xFFFFFF, jni.cpGetColorById((byte) c.ordinal()));
            assertEquals(c.ordinal(), jni.cpGetIdByColor(c.getColor()));
        }

        // led.cfg read back after a restart
        top.led.get(2).mode = LedModel.MODE_FADE;
        // The models are saved and led.cfg written; clInit and clReadFile on new instances then
        // reload it, with 0 expected from clReadFile.
        new TypesJni().clSaveTempUser(hubModel, top);
        jni.clWriteFile();
        new TypesJni().clInit(cfg);
        assertEquals(0, new TypesJni().clReadFile());
        names.clear();
        jni.clGetAllUsers(names, (byte) 1);
        assertEquals(Arrays.asList("red"), names);
        // The reloaded current type-1 model keeps the selected preset's name, the uuid in slot 2
        // and the mode set just before saving.
        UserModel reread = current(cfg, 1);
        assertEquals("red", reread.name);
        assertEquals("AA:00:00:00:00:03", reread.led.get(2).uuid);
        assertEquals(LedModel.MODE_FADE, reread.led.get(2).mode);
    }
}
