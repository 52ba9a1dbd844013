/*
 * Runs ProSeriesActivity against a fake LED of type 5, with Home playing HomeActivity's part: the
 * bound service and one scan round that connects the LED. Each test calls Home.start, builds the
 * screen, runs Home.scan and then waits for frames. cmd 1 carries the password, cmd 0 the mode and
 * on/off state, and cmd 2 a new password. Home.stop closes the cached database after each test.
 */
package com.welnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.welnezo.device.FakeDevice;
import com.welnezo.device.FakeDevices;
import com.welnezo.tools.Constant;
import com.welnezo.tools.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProSeriesActivityTest {

    @After
    public void stop() throws Exception {
        Home.stop();
    }

    @Test
    public void connectsWithTheStoredPasswordThenModesAndOnOffReachTheLed() throws Exception {
        SharedPreferencesUtil.setPrefString(RuntimeEnvironment.getApplication(), Constant.PROSERIESPASSWORD, "1234");
        Home.start("5,,,1234");
        ActivityController<ProSeriesActivity> screen = Robolectric.buildActivity(ProSeriesActivity.class, new Intent()).setup();
        ProSeriesActivity a = screen.get();
        Home.scan();
        FakeDevice led = FakeDevices.ofType(5);
        assertTrue(FakeDevices.await(() -> led.last(0) != null, 5000));
        // The cmd 1 frame carries the four password characters in bytes 3 to 6.
        assertEquals("1234", new String(led.last(1).data, 3, 4));
        assertEquals(0x10, led.last(0).data[3]); // glow

        a.findViewById(R.id.button_blink).performClick();
        // Mode byte 3 goes from glow (0x10) to blink (0x20); switching off sets it to 0.
        assertTrue(FakeDevices.await(() -> led.last(0).data[3] == 0x20, 3000));
        a.findViewById(R.id.toggle_button).performClick();
        assertTrue(FakeDevices.await(() -> led.last(0).data[3] == 0, 3000));

        // The colour screen's photo match asks for a reconnect while this screen is stopped; no switch
        // receiver outlives the screen.
        screen.pause().stop();
        // The package is set so the broadcast reaches only this app's receivers.
        a.sendBroadcast(new Intent(ColorSelectActivity.BROADCAST_RECONNECT).setPackage(a.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen goes through its full lifecycle to destroy before the registered receivers
        // are checked.
        screen.restart().resume().pause().stop().destroy();
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(receiver.getBroadcastReceiver() instanceof SwitchAutoSyncClass);
        }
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
        // The new password goes out in a cmd 2 frame, in bytes 3 to 6, and is also stored under
        // PROSERIESPASSWORD.
        assertTrue(FakeDevices.await(() -> led.last(2) != null, 3000));
        assertEquals("4321", new String(led.last(2).data, 3, 4));
        assertEquals("4321", SharedPreferencesUtil.getPrefString(a, Constant.PROSERIESPASSWORD, ""));
    }
}
