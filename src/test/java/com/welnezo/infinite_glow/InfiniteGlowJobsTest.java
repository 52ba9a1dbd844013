package com.welnezo.infinite_glow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnezo.R;
import com.welnezo.Screens;
import com.welnezo.custom_fit.CustomFitJobsTest;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.dao.DeviceDao;
import com.welnezo.device.FakeDevice;
import com.welnezo.device.FakeDevices;
import com.welnezo.service.BleDeviceList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InfiniteGlowJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private DeviceDao dao;

    @Before
    public void setUp() throws Exception {
        CustomFitJobsTest.forgetProcess();
        dao = AppDatabase.getInstance(app).deviceDao();
    }

    @After
    public void tearDown() throws Exception {
        CustomFitJobsTest.closeScreens();
        CustomFitJobsTest.forgetProcess();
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

    /** Job 5: home scans, the sheet connects the kit, keeps it listed once saved (the temp row is the one dropped), strip length. */
    @Test
    public void sheetConnectsScannedKitKeepsItAndSetsStripLength() throws Exception {
        FakeDevice kit = FakeDevices.install(app, "12,,YAD_IG03").get(0);
        CustomFitJobsTest.open(Screens.intentFor(".HomeActivity")); // scans
        assertTrue(FakeDevices.await(() -> BleDeviceList.getInstance().getAllScanDeviceList().size() == 1, 10000));
        Activity glow = CustomFitJobsTest.open(new Intent(app, InfiniteGlowActivity.class));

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
        Activity length = CustomFitJobsTest.open(shadowOf(glow).getNextStartedActivity());
        length.findViewById(R.id.txt_length_36).performClick();
        assertTrue(FakeDevices.await(() -> kit.last(5) != null && kit.last(5).data[6] == 36, 5000));
        length.findViewById(R.id.txt_confirm).performClick();
        assertTrue(FakeDevices.await(() -> dao.getInfiniteGlowFromMac(kit.address).blockingFirst().getLedFromIndex(0).length == 36, 5000));
    }
}
