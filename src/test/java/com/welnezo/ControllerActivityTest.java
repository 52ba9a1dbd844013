package com.welnezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.welnezo.device.FakeDevice;
import com.welnezo.device.FakeDevices;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.tools.Constant;
import com.welnezo.tools.SharedPreferencesUtil;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Pairing a pro series LED to switch 2 of the switch controller, as the home screen's switch tile opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneShadows.Gatt.class) // connect() on a live link, as the switch controller checks use it
public class ControllerActivityTest {
    ControllerActivity a;
    FakeDevice sw, led;

    @Before
    public void pickSwitch2AndAProSeriesLed() throws Exception {
        SharedPreferencesUtil.setPrefString(RuntimeEnvironment.getApplication(), Constant.PROSERIESPASSWORD, "1234");
        Home.start("4;5,,,1234");
        boolean[] found = new boolean[13];
        found[4] = found[5] = true;
        Intent intent = new Intent().putExtra("backgroundView", found).putExtra("Switch_Mac_Address", "C0:00:00:00:00:04");
        HomeActivity.pairingMode = "Switch_Pairing_Mode"; // set by the home tile that opens this screen
        a = Robolectric.buildActivity(ControllerActivity.class, intent).setup().get();
        Home.scan();
        sw = FakeDevices.ofType(4);
        led = FakeDevices.ofType(5);
        assertTrue(FakeDevices.await(sw::isConnected, 5000));
        a.findViewById(R.id.controller_switch2).performClick();
        a.findViewById(R.id.switch_pro_series).performClick();
        Home.scan();
        assertTrue(FakeDevices.await(() -> led.last(0) != null, 5000)); // password checked, LED added
        a.findViewById(R.id.controller_car_btn_1).performClick();
    }

    @After
    public void stop() throws Exception {
        Home.stop();
    }

    @Test
    public void pairsThenOffersToPairAnother() throws Exception {
        a.findViewById(R.id.controller_confirm).performClick();
        assertTrue(FakeDevices.await(() -> sw.last(0xF4) != null, 8000));
        assertArrayEquals(new byte[] {(byte) 0xF1, 5, 4, '1', '2', '3', '4'}, Arrays.copyOf(sw.last(0xF1).data, 7)); // switch 2, family 4, password
        assertArrayEquals(new byte[] {(byte) 0xF2, (byte) 0xC0, 0, 0, 0, 0, 5}, Arrays.copyOf(sw.last(0xF2).data, 7));
        assertEquals(0x10, sw.last(0x45).data[3]); // the LED's glow settings, relayed

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent testing = shadowOf(a).getNextStartedActivity();
        assertEquals(2, testing.getByteExtra("Switch_Index", (byte) 0));
        ControllerTestingActivity done = Robolectric.buildActivity(ControllerTestingActivity.class, testing).setup().get();
        done.findViewById(R.id.pair_another_switch).performClick();
        shadowOf(a).receiveResult(testing, shadowOf(done).getResultCode(), null);
        assertFalse(ControllerActivity.isPairing);
        assertFalse(BleServiceConfig.isServiceClose(4));

        a.findViewById(R.id.tvtips).performClick();
        ControllerTipsActivity tips = Robolectric.buildActivity(ControllerTipsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(5, ((ViewPager) tips.findViewById(R.id.tips_view_pager)).getAdapter().getCount());
    }

    @Test
    public void aSilentSwitchEndsInTheTimeoutWarning() throws Exception {
        a.findViewById(R.id.controller_confirm).performClick();
        sw.drop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(a.getString(R.string.switch_controller_pairing_timed_out),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
