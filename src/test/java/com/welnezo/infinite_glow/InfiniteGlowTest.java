package com.welnezo.infinite_glow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnezo.R;
import com.welnezo.Screens;
import com.welnezo.custom_fit.CustomFitTest;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.dao.DeviceDao;
import com.welnezo.db.entity.InfiniteGlow;
import com.welnezo.device.FakeDevice;
import com.welnezo.device.FakeDevices;
import com.welnezo.service.BleDeviceList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InfiniteGlowTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private DeviceDao dao;

    @Before
    public void setUp() throws Exception {
        CustomFitTest.forgetProcess();
        dao = AppDatabase.getInstance(app).deviceDao();
    }

    @After
    public void tearDown() throws Exception {
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss(); // a sheet left open is laid out in the next test
        CustomFitTest.closeScreens();
        CustomFitTest.forgetProcess();
    }

    /** Runs the clock (the home screen's scan rounds) for up to 15 s until done holds. */
    private static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) Screens.runFor(100);
        return done.getAsBoolean();
    }

    /** Once a scan round of the home screen has lit its tile, the tile opens the infinite glow screen. */
    private static Activity fromHome() throws Exception {
        Activity home = CustomFitTest.open(Screens.intentFor(".HomeActivity"));
        assertTrue(runUntil(() -> {
            home.findViewById(R.id.tvhub).performClick();
            return shadowOf(home).peekNextStartedActivity() != null;
        }));
        Activity glow = CustomFitTest.open(shadowOf(home).getNextStartedActivity());
        // the round that lit the tile marked its kits seen; the sheet lists those that a later round hears
        assertTrue(runUntil(() -> BleDeviceList.getInstance().getAllScanDeviceList().size() == FakeDevices.all().size()));
        return glow;
    }

    /** Opens the device sheet; returns its list, laid out. */
    private static RecyclerView deviceSheet(Activity glow) {
        glow.findViewById(R.id.cl_switch_device).performClick();
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ShadowDialog.getLatestDialog().findViewById(R.id.rv_device_list);
    }

    private static List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) names.add(((TextView) rv.getChildAt(i).findViewById(R.id.txt_name)).getText().toString());
        return names;
    }

    /** Home scans, the sheet connects the kit, keeps it listed once saved (the temp row is the one dropped), strip length. */
    @Test
    public void sheetConnectsScannedKitKeepsItAndSetsStripLength() throws Exception {
        FakeDevice kit = FakeDevices.install(app, "12,,YAD_IG03").get(0);
        Activity glow = fromHome();

        RecyclerView rv = deviceSheet(glow);
        assertEquals(List.of("DELUXE LED KIT"), names(rv));
        rv.getChildAt(0).findViewById(R.id.img_control).performClick();
        assertTrue(FakeDevices.await(() -> kit.last(0) != null, 10000));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(List.of("DELUXE LED KIT"), names(deviceSheet(glow))); // saved on connecting, still listed
        ShadowDialog.getLatestDialog().dismiss();

        glow.findViewById(R.id.car_btn_1).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) if (glow.getString(R.string.menu_length).equals(items.getItem(i))) shadowOf(menu).clickOnItem(i);
        Activity length = CustomFitTest.open(shadowOf(glow).getNextStartedActivity());
        length.findViewById(R.id.txt_length_36).performClick();
        assertTrue(FakeDevices.await(() -> kit.last(5) != null && kit.last(5).data[6] == 36, 5000));
        length.findViewById(R.id.txt_confirm).performClick();
        assertTrue(FakeDevices.await(() -> dao.getInfiniteGlowFromMac(kit.address).blockingFirst().getLedFromIndex(0).length == 36, 5000));
    }

    /** Connects the kit named in the device sheet; returns once the kit has its state frame. */
    private static void connect(Activity glow, String name, FakeDevice kit) throws Exception {
        RecyclerView rv = deviceSheet(glow);
        FakeDevice.Frame before = kit.last(0);
        rv.getChildAt(names(rv).indexOf(name)).findViewById(R.id.img_control).performClick();
        assertTrue(FakeDevices.await(() -> kit.last(0) != before, 10000));
    }

    /** Each kit's stored row (never the working row, id 1) keeps its settings and name across a switch. */
    @Test
    public void eachKitKeepsItsOwnSettingsAndNameAcrossASwitch() throws Exception {
        List<FakeDevice> kits = FakeDevices.install(app, "12,C0:00:00:00:0C:01,YAD_IG03;12,C0:00:00:00:0C:02,TPS_IG02");
        FakeDevice deluxe = kits.get(0), other = kits.get(1);
        Activity glow = fromHome();
        connect(glow, "DELUXE LED KIT", deluxe);

        SeekBar bar = glow.findViewById(R.id.brightness);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onProgressChanged(bar, 63, true);
        drag.onStopTrackingTouch(bar);
        assertTrue(FakeDevices.await(() -> deluxe.last(0).data[5] == 63, 5000));
        RecyclerView rv = deviceSheet(glow);
        View row = rv.getChildAt(names(rv).indexOf("DELUXE LED KIT"));
        row.findViewById(R.id.img_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = row.findViewById(R.id.edt_name);
        name.requestFocus();
        name.setText("Tailgate Glow");
        name.clearFocus();
        ShadowDialog.getLatestDialog().dismiss();

        connect(glow, "TPS_IG02", other);
        connect(glow, "Tailgate Glow", deluxe);
        assertTrue(FakeDevices.await(() -> {
            InfiniteGlow row1 = dao.getInfiniteGlowFromMac(deluxe.address).blockingFirst();
            return row1.id != 1 && "Tailgate Glow".equals(row1.name) && row1.getLedFromIndex(0).brightness == 63;
        }, 5000));
        assertEquals(63, deluxe.last(0).data[5]); // LED 1's brightness, sent again on reconnecting
        assertEquals(List.of("Tailgate Glow", "TPS_IG02"), names(deviceSheet(glow))); // each kit once
    }

    /** Music from a song, then from the microphone, reaches the kit. */
    @Test
    public void musicFromASongThenTheMicrophoneReachesTheKit() throws Exception {
        FakeDevice kit = FakeDevices.install(app, "12,,YAD_IG03").get(0);
        Activity glow = fromHome();
        connect(glow, "DELUXE LED KIT", kit);
        ShadowDialog.getLatestDialog().dismiss();
        CustomFitTest.songThenMicrophone(glow, kit, 5);
    }
}
