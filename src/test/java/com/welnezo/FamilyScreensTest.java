package com.welnezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.welnezo.db.AppDatabase;
import com.welnezo.device.BluetoothShadows;
import com.welnezo.device.FakeDevice;
import com.welnezo.device.FakeDevices;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.tools.ConfigFileHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSeekBar;

/** Each family tile of the home screen opens its screen, which connects to the device and sends the family's frames. */
@RunWith(RobolectricTestRunner.class)
public class FamilyScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FakeDevice dev;
    private Activity screen;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** The app's singletons outlive a test: the screens are closed and the lists dropped. */
    @After
    public void leave() throws Exception {
        for (ActivityController<? extends Activity> c : opened) c.close();
        Screens.runFor(300); // the disconnects reach the app
        BleCmdList.getInstance().cancelSendTimer();
        BleDeviceList.getInstance().clearDeviceList();
        for (Field f : new Field[] {ConfigFileHelper.class.getDeclaredField("instance"), AppDatabase.class.getDeclaredField("sInstance")}) {
            f.setAccessible(true);
            if (f.get(null) instanceof AppDatabase) ((AppDatabase) f.get(null)).close();
            f.set(null, null);
        }
        BleServiceConfig.initBleServiceConfig();
        BluetoothShadows.Adapter.reset(); // Robolectric runs no resetter of a custom shadow: the devices would stay in range
    }

    /** Home screen with one device of ledType in range: after a scan round, taps the tile and opens what it starts; waits for the first settings frame. */
    private void open(int ledType, int tile, int settingsCmd) throws Exception {
        dev = FakeDevices.install(app, String.valueOf(ledType)).get(0);
        opened.add(Screens.launch(Screens.intentFor(".HomeActivity")));
        Activity home = opened.get(0).get();
        Screens.runFor(4500);
        home.findViewById(tile).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        opened.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
        screen = opened.get(1).get();
        assertTrue(FakeDevices.await(() -> dev.last(settingsCmd) != null, 15000));
        Screens.runFor(500);
    }

    /** The decoded frame the device got last after action. */
    private byte[] sent(Runnable action) throws InterruptedException {
        int n = dev.frames().size();
        action.run();
        assertTrue(FakeDevices.await(() -> dev.frames().size() > n, 5000));
        Screens.runFor(300);
        return dev.last().data;
    }

    /** The switch at the top turns every LED off. */
    private final Runnable allOff = () -> ((CompoundButton) screen.findViewById(R.id.toggle_button)).setChecked(false);

    private Runnable click(int id) {
        return () -> screen.findViewById(id).performClick();
    }

    private Runnable seek(int id, int progress) {
        return () -> {
            SeekBar bar = screen.findViewById(id);
            SeekBar.OnSeekBarChangeListener l = ((ShadowSeekBar) Shadow.extract(bar)).getOnSeekBarChangeListener();
            bar.setProgress(progress);
            l.onProgressChanged(bar, progress, true);
            l.onStopTrackingTouch(bar);
        };
    }

    /** Opens the colour screen as the family screen does, picks off the centre of the wheel and confirms; returns the index chosen. */
    private int chooseColour() throws Exception {
        click(R.id.select_color).run();
        ShadowActivity.IntentForResult req = shadowOf(screen).getNextStartedActivityForResult();
        opened.add(Robolectric.buildActivity(ColorSelectActivity.class, req.intent).setup());
        Activity colour = opened.get(opened.size() - 1).get();
        colour.findViewById(R.id.color_wheel).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 250, 150, 0));
        Screens.runFor(300);
        colour.findViewById(R.id.color_confirm).performClick();
        Intent data = shadowOf(colour).getResultIntent();
        shadowOf(screen).receiveResult(req.intent, shadowOf(colour).getResultCode(), data);
        Screens.runFor(500);
        return data.getIntExtra("SELECTED_COLOR_INDEX", -1);
    }

    /** Save preset dialog of the hub, light bar, series and under glow. */
    private void savePreset(String name) {
        click(R.id.save_preset).run();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.save_model_name)).setText(name);
        d.findViewById(R.id.save_ok).performClick();
    }

    /** The preset list (row 0 turns all off) and a tap on preset i. */
    private Runnable choosePreset(int i) {
        return () -> {
            click(R.id.current_model).run();
            Dialog d = ShadowDialog.getLatestDialog();
            RecyclerView list = d.findViewById(R.id.rv_preset);
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            list.findViewHolderForAdapterPosition(i + 1).itemView.performClick();
        };
    }

    /** The dome's save and preset list are popup windows. */
    private void saveDomePreset(String name) {
        click(R.id.save_preset).run();
        View v = shadowOf(app).getLatestPopupWindow().getContentView();
        ((EditText) v.findViewById(R.id.save_model_name)).setText(name);
        v.findViewById(R.id.save_ok).performClick();
    }

    private Runnable chooseDomePreset(int i) {
        return () -> {
            click(R.id.current_model).run();
            ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.model_list_view);
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        };
    }

    @Test
    public void hubTileOpensTheHubWhichSendsOneFrameForItsFourLeds() throws Exception {
        open(0, R.id.tvhub, 2);
        assertEquals((byte) 0xE4, dev.last().data[4]); // LED 1 on at 100
        assertEquals(0x64, sent(click(R.id.car_btn_1))[4]); // the selected LED tapped: off
        assertEquals((byte) 0xE4, sent(click(R.id.car_btn_1))[4]);
        assertEquals(2, sent(click(R.id.button_blink))[1] & 0x0F);
        assertEquals((byte) (0x80 | 40), sent(seek(R.id.brightness, 40))[4]);
        assertEquals(30, sent(seek(R.id.speed, 30))[5]);
        int colour = chooseColour();
        assertEquals(colour, dev.last().data[6]);
        savePreset("P1");
        assertEquals(3, sent(click(R.id.button_strobe))[1] & 0x0F);
        byte[] f = sent(choosePreset(0));
        assertEquals(2, f[1] & 0x0F);
        assertEquals(colour, f[6]);
        f = sent(allOff);
        for (int i = 0; i < 4; i++) assertEquals(0, f[4 + 3 * i] & 0x80);
    }

    @Test
    public void domeTileOpensTheDomeWhichSendsAFramePerLed() throws Exception {
        open(1, R.id.tvdome, 3);
        assertEquals(3, dev.last().data[5]); // on, selected
        assertEquals(0, sent(click(R.id.car_top_1))[5]);
        assertEquals(3, sent(click(R.id.car_top_1))[5]);
        assertEquals(2, sent(click(R.id.button_blink))[1]);
        assertEquals(40, sent(seek(R.id.brightness, 40))[3]);
        assertEquals(30, sent(seek(R.id.speed, 30))[4]);
        int colour = chooseColour();
        assertEquals(colour, dev.last().data[2]);
        saveDomePreset("P1");
        assertEquals(3, sent(click(R.id.button_strobe))[1]);
        byte[] f = sent(chooseDomePreset(0));
        assertEquals(2, f[1]);
        assertEquals(colour, f[2]);
        assertArrayEquals(new byte[19], Arrays.copyOfRange(sent(allOff), 1, 20));
    }

    /**
     * Light bar, series, under glow: TEA frames with mode [3], brightness [4], speed [5] (light bar [7]) and colour [6]
     * of LED 1; sent only after the password check (cmd 1).
     */
    private void family(int ledType, int tile, int mode, int modeByte, int blinkByte, int off, int on, int bright, int speedAt, int speed) throws Exception {
        open(ledType, tile, 0);
        assertEquals(1, dev.frames().get(0).cmd);
        assertEquals(off, sent(click(R.id.car_btn_1))[4]);
        assertEquals(on, sent(click(R.id.car_btn_1))[4]);
        assertEquals(modeByte, sent(click(mode))[3]);
        assertEquals(bright, sent(seek(R.id.brightness, 40))[4]);
        assertEquals(speed, sent(seek(R.id.speed, 30))[speedAt]);
        int colour = chooseColour();
        assertEquals(colour, dev.last().data[6]);
        savePreset("P1");
        assertEquals(blinkByte, sent(click(R.id.button_blink))[3]);
        byte[] f = sent(choosePreset(0));
        assertEquals(modeByte, f[3]);
        assertEquals(colour, f[6]);
        assertEquals(ledType == 7 ? 40 : 0, sent(allOff)[4]); // the under glow keeps its settings with bit 7 (on) clear
    }

    @Test
    public void utilityTileOpensTheLightBar() throws Exception {
        family(2, R.id.utility, R.id.button_flood, 2, 4, 0, 100, 40, 7, 30);
    }

    @Test
    public void seriesTileOpensTheSeries() throws Exception {
        family(3, R.id.series, R.id.button_strobe, 0x30, 0x20, 0, 100, 40, 5, 70); // speed sent as 100 - speed
    }

    @Test
    public void seriesTileOpensTheUnderGlowWhenOnlyItIsInRange() throws Exception {
        family(7, R.id.series, R.id.button_strobe, 0x30, 0x20, 0x64, (byte) 0xE4, (byte) (0x80 | 40), 5, (byte) (0x80 | 70)); // bit 7: on / selected
    }
}
