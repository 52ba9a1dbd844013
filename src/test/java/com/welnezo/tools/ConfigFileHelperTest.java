/*
 * Tests ConfigFileHelper's preset storage for model type 5. Presets are added, replaced when a
 * name repeats, listed, selected as a copy and deleted. Each result is checked by reading a new
 * ConfigFileHelper from the app's files, so the check proves what was written to disk rather than
 * what is held in memory. The second test checks that deleting one LED, or resetting all LEDs,
 * marks them deleted both in the model in memory and in the stored preset.
 */
package com.welnezo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pro series presets (type 5) as the save/choose/delete dialogs use them, read back from the files. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFileHelperTest {

    /**
     * Works on a clone, so setting the name and LED 0's colour leaves the helper's current model
     * unchanged.
     */
    static UserModel preset(ConfigFileHelper c, String name, int colour) {
        UserModel u = c.getCurrentUser(5).userModelClone();
        u.name = name;
        u.led.get(0).colorIndex = colour;
        return u;
    }

    @Test
    public void presetsAreSavedReplacedByNameSelectedAsCopiesAndDeleted() {
        ConfigFileHelper c = ConfigFileHelper.readNewConfigFile(RuntimeEnvironment.getApplication());
        UserModel current = c.getCurrentUser(5);
        // The default type-5 model has six LEDs, with LED 0's mode 0x01010101.
        assertEquals(6, current.led.size());
        assertEquals(0x01010101, current.led.get(0).mode);
        c.addUserModel(preset(c, "Red", 0), 5);
        // Added under type 6, yet listed under type 5 below, so both types read one preset list.
        c.addUserModel(preset(c, "Blue", 32), 6);
        // A repeated name replaces the stored preset in place: the list stays Red, Blue, and Red
        // now has colour 4.
        c.addUserModel(preset(c, "Red", 4), 5);

        ConfigFileHelper again = ConfigFileHelper.readNewConfigFile(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("Red", "Blue"), again.getAllUserModel(5));
        assertEquals(4, again.getUserModelByName("Red", 5).led.get(0).colorIndex);
        // Index 1 is Blue; the returned model is a separate object, and the choice is written, so
        // a fresh reader's current model has colour 32.
        UserModel chosen = again.selectCurrentUser(1, 5);
        assertNotSame(again.getUserModelByName("Blue", 5), chosen);
        assertEquals(32, ConfigFileHelper.readNewConfigFile(RuntimeEnvironment.getApplication()).getCurrentUser(5).led.get(0).colorIndex);
        // Index 0 is Red; once it is removed, only Blue remains.
        again.deleteUserModel(0, 5);
        assertEquals(Arrays.asList("Blue"), ConfigFileHelper.readNewConfigFile(RuntimeEnvironment.getApplication()).getAllUserModel(6));
    }

    @Test
    public void removingAnLedMarksItDeletedInTheModelAndInItsPreset() {
        ConfigFileHelper c = ConfigFileHelper.readNewConfigFile(RuntimeEnvironment.getApplication());
        UserModel u = preset(c, "Mine", 0);
        u.led.get(2).uuid = "AA:BB:CC:DD:EE:03";
        u.led.get(2).state = LedModel.LED_STAT_ADDED;
        // A clone is stored, so the preset and u are separate objects and the later file check
        // shows the preset itself was changed.
        c.addUserModel(u.userModelClone(), 5);
        c.deleteLedFromConfig(u, "AA:BB:CC:DD:EE:03");
        assertEquals(LedModel.LED_STAT_DELETED, u.led.get(2).state);
        LedModel saved = ConfigFileHelper.readNewConfigFile(RuntimeEnvironment.getApplication()).getUserModelByName("Mine", 5).led.get(2);
        assertEquals(LedModel.LED_STAT_DELETED, saved.state);
        assertEquals("AA:BB:CC:DD:EE:03", saved.uuid);

        // resetting all LEDs marks the preset's added ones deleted on disk too
        u.led.get(3).state = LedModel.LED_STAT_ADDED;
        c.addUserModel(u.userModelClone(), 5);
        // LED 3 was marked added only in the re-saved preset; the reset must mark it deleted on
        // disk.
        c.resetAllLedFromConfig(u);
        assertEquals(LedModel.LED_STAT_DELETED, ConfigFileHelper.readNewConfigFile(RuntimeEnvironment.getApplication()).getUserModelByName("Mine", 5).led.get(3).state);
    }
}
