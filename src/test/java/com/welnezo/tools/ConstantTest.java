package com.welnezo.tools;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The model rules the sub-screens (prism/cycle/scan, colour, LED menu) rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConstantTest {

    static UserModel model(int... modes) {
        UserModel m = new UserModel();
        for (int mode : modes) {
            LedModel l = new LedModel();
            l.mode = mode;
            l.isSelected = 1;
            l.state = LedModel.LED_STAT_ADDED;
            m.led.add(l);
        }
        return m;
    }

    @Test
    public void subModeIsWrittenAndReadInTheByteOfItsParentMode() {
        for (int head : new int[] {6, 7, 8}) {
            UserModel m = model(head << 24);
            Constant.updateDataBySunMode(m, 9);
            assertEquals(9, Constant.getSunMode(m));
            assertEquals(head, m.led.get(0).mode >>> 24);
        }
        UserModel glow = model(0x01000000);
        Constant.updateDataBySunMode(glow, 9);
        assertEquals(0x01000000, glow.led.get(0).mode);
        assertEquals(1, Constant.getSunMode(glow));
    }

    @Test
    public void parentModeKeepsTheSubModesAndScanIsNotStoredOnProExteriorKits() {
        UserModel m = model(0x06030201, 0x06030201);
        m.led.get(1).isProSeriesExteriorKit = true;
        Constant.updateDataByParentMode(m, 8);
        assertEquals(0x08030201, m.led.get(0).mode);
        assertEquals(0x06030201, m.led.get(1).mode);
    }

    @Test
    public void colourGoesToSelectedLedsAndTheFirstSelectedIsShown() {
        UserModel m = model(0, 0, 0);
        m.led.get(0).isSelected = 0;
        Constant.updateColorIndex(m, 12);
        assertEquals(Arrays.asList(0, 12, 12), Constant.getColorIndexList(m));
        assertEquals(12, Constant.selectIndex(m));
        m.isTopShow = 1;
        m.led.get(1).state = LedModel.LED_STAT_DELETED;
        m.led.get(2).colorIndex = 20;
        assertEquals(20, Constant.selectIndex(m));
        assertEquals(0x30, Constant.selectIndex(null));
    }

    @Test
    public void ledMenuOffersTheOppositeStateAndUngroupWhenAllAreSelected() {
        Context c = RuntimeEnvironment.getApplication();
        UserModel m = model(0, 0);
        m.led.get(0).isOn = 1;
        assertEquals(Arrays.asList("Off", "Move", "Rename", "Ungroup"), Constant.getLstItemMenuString(c, 5, m, 0));
        m.led.get(1).isSelected = 0;
        assertEquals(Arrays.asList("On", "Move", "Rename", "Select", "Length"), Constant.getLstItemMenuString(c, 3, m, 1, true));
    }

    @Test
    public void tappingTheSelectedLedTogglesItAndAnotherSelectsItAlone() {
        UserModel m = model(0, 0);
        m.led.get(0).isOn = 1;
        Constant.updateCurrentModelTempData(m, 0);
        assertEquals(0, m.led.get(0).isOn);
        m.led.get(1).isSelected = 0;
        Constant.updateCurrentModelTempData(m, 1);
        assertEquals(0, m.led.get(0).isSelected);
        assertEquals(1, m.led.get(1).isOn);
    }
}
