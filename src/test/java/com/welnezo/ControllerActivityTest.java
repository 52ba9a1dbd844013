/*
 * Runs the switch-controller pairing flow against fake BLE devices: a switch of type 4 and a pro
 * series LED of type 5, whose password is stored first. Setup reaches the controller screen
 * through the home tile, selects switch 3 and the pro series LED, and waits for the LED to
 * connect. Each test then confirms and checks one outcome: the frames the switch receives, the
 * tips pager, a pairing error or a timeout. Every activity opened is kept so teardown can destroy
 * whatever is still alive.
 */
package com.welnezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.welnezo.device.FakeDevice;
import com.welnezo.device.FakeDevices;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.tools.Constant;
import com.welnezo.tools.SharedPreferencesUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Pairing a pro series LED to switch 3 of the switch controller from the home screen's switch tile, with the home screen's own scan rounds. */
@RunWith(RobolectricTestRunner.class)
public class ControllerActivityTest {
    /**
     * Kept in opening order and destroyed in reverse order by stop().
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    ControllerActivity a;
    FakeDevice sw, led;

    /**
     * Builds the activity named by the intent's component and takes it through setup, so it is
     * created, started and resumed before use.
     */
    private <T extends Activity> T open(Intent intent) throws Exception {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screens.add(c);
        @SuppressWarnings("unchecked") T screen = (T) c.get();
        return screen;
    }

    /** Runs the app in step with the clock (a home scan round every 8 s) until condition holds, at most 30 s. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 100 ms step, so one that is already true returns at
        // once without advancing.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Screens.runFor(100))
            if (condition.getAsBoolean()) return true;
        return false;
    }

    /** Taps a home tile until a scan round has found its device and the tile opens its screen; returns that screen. */
    private <T extends Activity> T tile(Activity home, int id) throws Exception {
        // A one-element array because the lambda can only write through an effectively final
        // reference.
        Intent[] next = new Intent[1];
        assertTrue(await(() -> {
            // The tile is tapped again on every step because it starts nothing until a scan round
            // has found its device.
            home.findViewById(id).performClick();
            return (next[0] = shadowOf(home).getNextStartedActivity()) != null;
        }));
        return open(next[0]);
    }

    @Before
    public void pickSwitch3AndAProSeriesLed() throws Exception {
        SharedPreferencesUtil.setPrefString(RuntimeEnvironment.getApplication(), Constant.PROSERIESPASSWORD, "2468");
        Home.start("4;5,,,2468");
        sw = FakeDevices.ofType(4);
        led = FakeDevices.ofType(5);
        a = tile(open(Screens.intentFor(".HomeActivity")), R.id.switch_controller);
        a.findViewById(R.id.controller_switch3).performClick();
        a.findViewById(R.id.switch_pro_series).performClick();
        assertTrue(await(() -> led.last(0) != null)); // the next scan round connects it: password checked, LED added
        a.findViewById(R.id.controller_car_btn_1).performClick();
    }

    @After
    public void stop() throws Exception {
        // Screens a test has already destroyed, as the first test does after pairing, are skipped
        // so none is destroyed twice.
        for (int i = screens.size() - 1; i >= 0; i--) if (!screens.get(i).get().isDestroyed()) screens.get(i).pause().stop().destroy();
        Home.stop();
    }

    @Test
    public void pairsThenAChangeOnTheProSeriesScreenReachesTheSwitch() throws Exception {
        a.findViewById(R.id.controller_confirm).performClick();
        // Waits for a 0xF4 frame at the switch before checking the 0xF1, 0xF2 and 0x45 frames it
        // received.
        assertTrue(await(() -> sw.last(0xF4) != null));
        assertArrayEquals(new byte[] {(byte) 0xF1, 6, 4, '2', '4', '6', '8'}, Arrays.copyOf(sw.last(0xF1).data, 7)); // switch 3, family 4, password
        assertArrayEquals(new byte[] {(byte) 0xF2, (byte) 0xC0, 0, 0, 0, 0, 5}, Arrays.copyOf(sw.last(0xF2).data, 7));
        assertEquals(0x10, sw.last(0x45).data[3]); // the LED's glow settings, relayed
        Intent[] testing = new Intent[1];
        assertTrue(await(() -> (testing[0] = shadowOf(a).getNextStartedActivity()) != null));
        // The testing screen is told which switch was paired.
        assertEquals(3, testing[0].getByteExtra("Switch_Index", (byte) 0));
        ControllerTestingActivity done = open(testing[0]);
        done.findViewById(R.id.done_pairing).performClick(); // a new home screen, the others closed
        Intent home = shadowOf(done).getNextStartedActivity();
        for (ActivityController<? extends Activity> c : screens) c.pause().stop().destroy();

        // The frames seen so far are kept so the waits below detect new ones by reference, not by
        // content.
        FakeDevice.Frame synced = sw.last(0xF4), connected = led.last(0);
        ProSeriesActivity pro = tile(open(home), R.id.proseries);
        assertTrue(await(() -> led.last(0) != connected)); // the next scan round connects the LED
        pro.findViewById(R.id.button_strobe).performClick();
        assertTrue(await(() -> sw.last(0xF4) != synced));
        // The sync after a change on the pro series screen repeats the pairing frames, except that
        // the second byte of 0xF1 is 0 instead of 6.
        assertArrayEquals(new byte[] {(byte) 0xF1, 0, 4, '2', '4', '6', '8'}, Arrays.copyOf(sw.last(0xF1).data, 7));
        assertArrayEquals(new byte[] {(byte) 0xF2, (byte) 0xC0, 0, 0, 0, 0, 5}, Arrays.copyOf(sw.last(0xF2).data, 7));
        assertEquals(0x30, sw.last(0x45).data[3]); // strobe
    }

    @Test
    public void aPairingErrorFromTheSwitchClosesTheSelectedLedService() throws Exception {
        // The fake switch answers the pairing with an error.
        sw.pairingError = 1;
        a.findViewById(R.id.controller_confirm).performClick();
        assertTrue(await(() -> sw.last(0xF1) != null && BleServiceConfig.isServiceClose(5)));
    }

    @Test
    public void aSilentSwitchEndsInTheTimeoutWarning() throws Exception {
        a.findViewById(R.id.tvtips).performClick();
        ControllerTipsActivity tips = open(shadowOf(a).getNextStartedActivity());
        // The tips screen has five pages.
        assertEquals(5, ((ViewPager) tips.findViewById(R.id.tips_view_pager)).getAdapter().getCount());
        a.findViewById(R.id.controller_confirm).performClick();
        // The switch stops answering. The main looper is then run 30 s ahead so the pairing timer
        // expires and the warning dialog appears.
        sw.drop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(a.getString(R.string.switch_controller_pairing_timed_out),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
