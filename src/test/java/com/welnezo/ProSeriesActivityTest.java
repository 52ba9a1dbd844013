package com.welnezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.welnezo.device.FakeDevice;
import com.welnezo.device.FakeDevices;
import com.welnezo.tools.Constant;
import com.welnezo.tools.SharedPreferencesUtil;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneShadows.Gatt.class) // connect() on a live link, as the switch controller checks use it
public class ProSeriesActivityTest {

    @After
    public void stop() throws Exception {
        Home.stop();
    }

    @Test
    public void connectsWithTheStoredPasswordThenModesAndOnOffReachTheLed() throws Exception {
        SharedPreferencesUtil.setPrefString(RuntimeEnvironment.getApplication(), Constant.PROSERIESPASSWORD, "1234");
        Home.start("5,,,1234");
        ProSeriesActivity a = Robolectric.buildActivity(ProSeriesActivity.class, new Intent()).setup().get();
        Home.scan();
        FakeDevice led = FakeDevices.ofType(5);
        assertTrue(FakeDevices.await(() -> led.last(0) != null, 5000));
        assertEquals("1234", new String(led.last(1).data, 3, 4));
        assertEquals(0x10, led.last(0).data[3]); // glow

        a.findViewById(R.id.button_blink).performClick();
        assertTrue(FakeDevices.await(() -> led.last(0).data[3] == 0x20, 3000));
        a.findViewById(R.id.toggle_button).performClick();
        assertTrue(FakeDevices.await(() -> led.last(0).data[3] == 0, 3000));
    }

    @Test
    public void aNewPasswordGoesToTheLedAndIsStored() throws Exception {
        Home.start("5");
        ProSeriesActivity a = Robolectric.buildActivity(ProSeriesActivity.class, new Intent()).setup().get();
        Home.scan();
        FakeDevice led = FakeDevices.ofType(5);
        assertTrue(FakeDevices.await(() -> led.last(0) != null, 5000));
        a.findViewById(R.id.btn_setpassword).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_setpassword)).setText("4321");
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertTrue(FakeDevices.await(() -> led.last(2) != null, 3000));
        assertEquals("4321", new String(led.last(2).data, 3, 4));
        assertEquals("4321", SharedPreferencesUtil.getPrefString(a, Constant.PROSERIESPASSWORD, ""));
    }

    @Test
    public void aChangedLedIsSyncedToTheSwitchItIsPairedTo() throws Exception {
        SharedPreferencesUtil.setPrefString(RuntimeEnvironment.getApplication(), Constant.PROSERIESPASSWORD, "1234");
        SwitchPairedDatabase paired = new SwitchPairedDatabase(RuntimeEnvironment.getApplication(), "switchPairedItem", null, 1);
        for (int i = 1; i <= 3; i++) // switch 3 was paired with the LED before
            paired.add(i, 4, i == 3 ? "C0:00:00:00:00:05" : "00:00:00:00:00:00", "00:00:00:00:00:00", "00:00:00:00:00:00", "C0:00:00:00:00:04");
        Home.start("4;5,,,1234");
        HomeActivity.pairingMode = "Switch_Single_Sync"; // set by the home tile that opens this screen
        ProSeriesActivity a = Robolectric.buildActivity(ProSeriesActivity.class, new Intent()).setup().get();
        Home.scan();
        FakeDevice sw = FakeDevices.ofType(4), led = FakeDevices.ofType(5);
        assertTrue(FakeDevices.await(() -> led.last(0) != null, 5000));
        a.findViewById(R.id.button_strobe).performClick();
        assertTrue(FakeDevices.await(() -> sw.last(0xF4) != null, 8000));
        assertArrayEquals(new byte[] {(byte) 0xF1, 0, 4, '1', '2', '3', '4'}, Arrays.copyOf(sw.last(0xF1).data, 7));
        assertArrayEquals(new byte[] {(byte) 0xF2, (byte) 0xC0, 0, 0, 0, 0, 5}, Arrays.copyOf(sw.last(0xF2).data, 7));
        assertEquals(0x30, sw.last(0x45).data[3]); // strobe
    }
}
