package com.welnezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.welnezo.cby_switch.CbySwitchActivity;
import com.welnezo.device.FakeDevices;
import com.welnezo.service.BleDeviceList;
import com.welnezo.view.MtOKInfoDialog;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Issue 10 jobs 2, 4 (routing) and 6: the home scan, tiles, sub-menus, disclaimer, links. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @After
    public void close() {
        StartUpTest.closeAll();
    }


    /** Opens home with these devices in range and lets one 4-s scan round finish. */
    static Activity home(String devices) throws Exception {
        FakeDevices.install(RuntimeEnvironment.getApplication(), devices);
        Activity home = StartUpTest.open(".HomeActivity");
        FakeDevices.await(() -> BleDeviceList.getInstance().getSize() == devices.split(";").length, 20000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return home;
    }

    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return StartUpTest.next();
    }

    @Test
    public void scanLightsFamiliesAndTilesOpenTheirScreens() throws Exception {
        Activity home = home("3;4");
        assertEquals(SeriesActivity.class.getName(), click(home, R.id.series).getComponent().getClassName());
        Intent controller = click(home, R.id.switch_controller);
        assertEquals(ControllerActivity.class.getName(), controller.getComponent().getClassName());
        boolean[] lit = controller.getBooleanArrayExtra("backgroundView");
        assertTrue(lit[3] && lit[4] && !lit[0] && !lit[10]);
        assertTrue(controller.hasExtra("Switch_Mac_Address"));
        assertEquals(null, click(home, R.id.tvhub)); // no hub in range: its sub-menu opens
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_sub_hub).getVisibility());
        click(home, R.id.btn_sub_hub_close);
        assertEquals(View.GONE, home.findViewById(R.id.rl_sub_hub).getVisibility());
    }

    @Test
    public void switchPanelsOpenWithTheirLedType() throws Exception {
        Activity home = home("10;11");
        assertEquals(null, click(home, R.id.switch_controller)); // two kinds: the sub-menu
        Intent six = click(home, R.id.sub_cby_switch_6light);
        assertEquals(CbySwitchActivity.class.getName(), six.getComponent().getClassName());
        assertEquals(11, six.getIntExtra("LED_TYPE", 0));
        assertEquals(View.GONE, home.findViewById(R.id.rl_sub_switch_controller).getVisibility());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() throws Exception {
        Activity home = home("3");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MtOKInfoDialog.infoDialog = null;
        assertEquals(null, click(home, R.id.series));
        assertTrue(MtOKInfoDialog.infoDialog.isShowing());
        assertEquals(home.getString(R.string.info_enable_bluetooth),
                shadowOf(MtOKInfoDialog.infoDialog).getMessage().toString());
    }

    private static Dialog warning() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.cb_ischeck) != null) return d;
        return null;
    }

    @Test
    public void disclaimerShowsUntilTicked() throws Exception {
        StartUpTest.open(".HomeActivity");
        Dialog warning = warning();
        warning.findViewById(R.id.cb_ischeck).performClick();
        warning.findViewById(R.id.btn_agree).performClick();
        assertFalse(warning.isShowing());
        StartUpTest.open(".HomeActivity");
        assertEquals(null, warning());
    }

    @Test
    public void assistantIntentRoutesByLedType() throws Exception {
        Intent shortcut = new Intent().setClassName(RuntimeEnvironment.getApplication(), HomeActivity.class.getName())
                .putExtra("LED_TYPE", "SMART_EXTERIOR").putExtra("SHORTCUT_ID", "3_Party").putExtra("PRESET_NAME", "Party");
        StartUpTest.launch(shortcut);
        Intent series = StartUpTest.next();
        assertEquals(SeriesActivity.class.getName(), series.getComponent().getClassName());
        assertEquals("Party", series.getStringExtra("PRESET_NAME"));
        assertEquals("3_Party", series.getStringExtra("SHORTCUT_ID"));
    }

    @Test
    public void socialLinksOpenTheWebView() throws Exception {
        Activity home = home("3");
        assertEquals("https://www.facebook.com/examplebrand/",
                click(home, R.id.facebook_icon).getStringExtra("url"));
        assertEquals(WebviewActivity.class.getName(), click(home, R.id.share_icon).getComponent().getClassName());
    }
}
