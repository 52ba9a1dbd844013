/*
 * End-to-end tests that drive the real screens against a FakeDevice light installed for each test,
 * and assert on the frames the light receives. start records every activity controller so tearDown
 * can destroy them, and tearDown also clears the remembered addresses. This matters because
 * BleManager and VideoLightConnectManager are singletons that outlive a test. Helpers lay out
 * views at a fixed phone size, select settings pages, simulate drags and touches, and capture the
 * first frame sent after an action. Camera and remote-config behaviour are steered through the
 * camera.picture and remoteconfig.url system properties, which each test clears in a finally
 * block.
 */
package com.welnezo.video_light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.SeekBar;
import com.google.android.material.tabs.TabLayout;
import com.welnezo.video_light.tools.VideoLightControl;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;


import com.welnezo.R;
import com.welnezo.Screens;
import com.welnezo.device.FakeDevice;
import com.welnezo.device.FakeDevices;
import com.welnezo.video_light.tools.VideoLightConnectManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class VideoLightTest {
    /**
     * Controllers in the order started. tearDown destroys them newest first, so screens opened on
     * top close before the ones below.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * The fake light for this test. Its frames(), last(cmd), power, battery and version fields are
     * what the assertions read.
     */
    private FakeDevice light;

    @Before
    public void setUp() {
        light = FakeDevices.install(RuntimeEnvironment.getApplication(), "8").get(0);
    }

    /** The singletons (BleManager, VideoLightConnectManager) outlive a test: close its screens and forget its light. */
    @After
    public void tearDown() {
        // Each controller is paused, stopped and destroyed, walking backwards through the list.
        for (int i = started.size() - 1; i >= 0; i--) started.get(i).pause().stop().destroy();
        // Iterates over a copy, since removeAddress changes the manager's list during the loop.
        for (String address : new ArrayList<>(VideoLightConnectManager.getsInstance().getAddressList()))
            VideoLightConnectManager.getsInstance().removeAddress(address);
    }

    /**
     * Builds the activity from the intent and runs it through setup, so it is created, started and
     * resumed. It is recorded for tearDown.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * Polls the condition for up to 5000 ms and fails the test if it never holds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue(FakeDevices.await(condition, 5000));
    }

    /**
     * Lays out the list first so that a view holder for position 0 exists. Returns the child view
     * from the first row, or null while no row is bound.
     */
    private static View row(Activity activity, int id) {
        RecyclerView rv = activity.findViewById(R.id.rv_video_light_list);
        layout(rv);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(0);
        return holder == null ? null : holder.itemView.findViewById(id);
    }

    /**
     * Returns an empty string while no row exists, so await can poll before the light appears.
     */
    private static String rowState(Activity activity) {
        View v = row(activity, R.id.txt_state);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    /** From the home screen's series tile, add the light from a scan, the list connects it and shows its state; power, find, rename, delete. */
    @Test
    public void videoLightList() throws Exception {
        VideoLightActivity activity = addFromHome();
        assertEquals(View.GONE, activity.findViewById(R.id.txt_no_device_title).getVisibility());
        assertEquals("010002", VideoLightControl.getsInstance().getItem(light.address).getVersion()); // MCU 1, BLE 2

        // Tapping the power switch must reach the light and turn it off.
        row(activity, R.id.sw_power).performClick();
        await(() -> !light.on);
        // The find icon sends a 0x0145 frame; the wait is for one whose byte 3 is 0xFF.
        row(activity, R.id.img_light).performClick();
        await(() -> light.last(0x0145) != null && light.last(0x0145).data[3] == (byte) 0xFF);

        // The edit icon opens a menu dialog. Rename opens a second dialog, so each step reads the
        // latest dialog again.
        row(activity, R.id.img_edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_rename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edt_name)).setText("Key light");
        rename.findViewById(R.id.txt_ok).performClick();
        assertEquals("Key light", ((TextView) row(activity, R.id.txt_name)).getText().toString());

        // Delete goes through the menu and then a confirmation. It must empty the remembered
        // addresses, show the empty title and disconnect the light.
        row(activity, R.id.img_edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_ok).performClick();
        assertTrue(VideoLightConnectManager.getsInstance().getAddressList().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_no_device_title).getVisibility());
        await(() -> !light.isConnected());
    }

    /** From the home screen's series tile, adds the light from a scan; returns the list once it shows the light connected. */
    private VideoLightActivity addFromHome() throws Exception {
        // The home screen is added to started so tearDown closes it with the rest.
        ActivityController<? extends Activity> home = Screens.launch(Screens.intentFor(".HomeActivity"));
        started.add(home);
        Screens.runFor(6000); // one scan round finds the light
        // The series tile's started intent is used to open the list, because Robolectric only
        // records the intent and does not open the activity.
        home.get().findViewById(R.id.series).performClick();
        VideoLightActivity activity = start(VideoLightActivity.class, shadowOf(home.get()).getNextStartedActivity());
        activity.findViewById(R.id.txt_add_device).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        AddVideoLightActivity addActivity = start(AddVideoLightActivity.class, add);
        ListView found = addActivity.findViewById(R.id.lv_device_list);
        // Waits until the scan lists exactly one device, the fake light.
        await(() -> found.getAdapter().getCount() == 1);
        // Picking the first entry must finish the add screen at once.
        found.performItemClick(null, 0, 0);
        assertTrue(addActivity.isFinishing());
        // The row shows the battery percentage only once the light is connected and has reported
        // its state.
        await(() -> rowState(activity).equals(light.battery + "%"));
        return activity;
    }

    /** Photo match, camera allowed: the R/G/B texts show the centre of what the back camera sees, and "Colour from camera" sends it. */
    @Test
    public void colourFromCamera() throws Exception {
        // A 90x90 blue picture with a 30x30 square of rgb(200, 40, 120) in the middle. Only the
        // centre colour is expected to reach the texts.
        Bitmap seen = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        seen.eraseColor(Color.BLUE);
        new Canvas(seen).drawRect(new Rect(30, 30, 60, 60), new Paint() {{ setColor(Color.rgb(200, 40, 120)); }});
        File picture = File.createTempFile("seen", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            seen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // PhoneCamera reads camera.picture and delivers this picture, scaled and JPEG-encoded, as
        // the back camera's frames.
        System.setProperty("camera.picture", picture.getPath());
        // With the permission granted up front, the page uses the camera without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        try {
            VideoSettingActivity settings = openSettings(addFromHome());
            View match = page(settings, 4);
            TextView[] rgb = {match.findViewById(R.id.txt_red), match.findViewById(R.id.txt_green), match.findViewById(R.id.txt_blue)};
            // Waits until a camera frame has filled the blue text, the last of the three.
            await(() -> rgb[2].length() > 0);
            int[] shown = new int[3];
            for (int i = 0; i < 3; i++) shown[i] = Integer.parseInt(rgb[i].getText().toString());
            int[] centre = {200, 40, 120};
            for (int i = 0; i < 3; i++) assertEquals(centre[i], shown[i], 3); // JPEG keeps a plain area within a few steps
            int brightness = ((SeekBar) settings.findViewById(R.id.sb_brightness)).getProgress();
            // Each channel goes out as a high byte 0 and then the value, with the brightness bar's
            // progress last.
            assertArrayEquals(bytes(0, shown[0], 0, shown[1], 0, shown[2], 0, brightness),
                    sent(0x0121, () -> match.findViewById(R.id.txt_add_color).performClick()));
        } finally {
            // Clears the property so later tests see the plain grey default, and removes the temp
            // file.
            System.clearProperty("camera.picture");
            picture.delete();
        }
    }

    /** The values of the first frame the light receives after action, which must be a cmd frame. */
    private byte[] sent(int cmd, Runnable action) throws InterruptedException {
        // Counts the frames already received, so the first frame at that index or later is the one
        // caused by action.
        int since = light.frames().size();
        action.run();
        await(() -> light.frames().size() > since);
        // The frame must carry the expected command before its data is returned.
        assertEquals(cmd, light.frames().get(since).cmd);
        byte[] d = light.frames().get(since).data;
        // The first three data bytes are dropped, so callers compare only what follows.
        return Arrays.copyOfRange(d, 3, d.length);
    }

    /** Opens the settings of a remembered light from the list once it is connected. */
    private VideoSettingActivity openSettings() throws InterruptedException {
        // Remembering the address before the list opens makes the list connect to the light by
        // itself.
        VideoLightConnectManager.getsInstance().addAddress(light.address);
        VideoLightActivity list = start(VideoLightActivity.class, null);
        await(() -> rowState(list).equals(light.battery + "%"));
        return openSettings(list);
    }

    /** Opens the settings of the connected light in the list. */
    private VideoSettingActivity openSettings(VideoLightActivity list) {
        ((View) row(list, R.id.txt_name).getParent().getParent()).performClick();
        // Starts the settings screen from the intent the list launched.
        return start(VideoSettingActivity.class, shadowOf(list).getNextStartedActivity());
    }

    /** Brightness, CCT presets and ring, HSI wheel and dialog, RGB bars and dialog, swatches, photo match, effects. */
    @Test
    public void videoSettings() throws Exception {
        VideoSettingActivity settings = openSettings();
        // the light reports mode 2 (RGB), so the settings open on that page
        assertEquals(2, ((ViewPager2) settings.findViewById(R.id.view_setting_list)).getCurrentItem());
        SeekBar bar = settings.findViewById(R.id.sb_brightness);
        View cct = page(settings, 0);
        View ring = cct.findViewById(R.id.img_cct_color);
        // A tap far from the ring's centre.
        touch(ring, MotionEvent.ACTION_UP, 1, 1); // a first tap off the ring sends no 0 K
        assertEquals(2600, VideoLightControl.getsInstance().getItem().mCctFrequency);
        // Dragging brightness to 40 sends the stored CCT as two big-endian bytes, 0x0A28 = 2600,
        // then brightness as 0, 40.
        assertArrayEquals(bytes(0x0A, 0x28, 0, 40), sent(0x0111, () -> drag(bar, 40)));

        // The 5600 K preset sends 0x15E0 = 5600 at the same brightness.
        assertArrayEquals(bytes(0x15, 0xE0, 0, 40), sent(0x0111, () -> cct.findViewById(R.id.txt_5600k).performClick()));
        // A touch at the ring's top middle selects 0x20D0 = 8400 K, which the text then shows.
        assertArrayEquals(bytes(0x20, 0xD0, 0, 40), sent(0x0111, () -> touch(ring, MotionEvent.ACTION_UP, ring.getWidth() / 2f, ring.getHeight() / 10f)));
        assertEquals("8400K", ((TextView) cct.findViewById(R.id.txt_cct_frequency)).getText().toString());

        View hsi = page(settings, 1);
        View wheel = hsi.findViewById(R.id.colorSeekPanel);
        // A press and release at the wheel's left edge, halfway down, picks a hue.
        byte[] v = sent(0x0143, () -> {
            touch(wheel, MotionEvent.ACTION_DOWN, 1, wheel.getHeight() / 2f);
            touch(wheel, MotionEvent.ACTION_UP, 1, wheel.getHeight() / 2f);
        });
        // The sent hue, read from its two big-endian bytes, must match the shown text with a
        // degree sign.
        assertEquals(((TextView) hsi.findViewById(R.id.txt_hue)).getText().toString(), ((v[0] & 0xFF) << 8 | v[1] & 0xFF) + "°");
        hsi.findViewById(R.id.txt_hue).performClick();
        Dialog hsiDialog = ShadowDialog.getLatestDialog();
        ((EditText) hsiDialog.findViewById(R.id.edt_hue)).setText("300");
        ((EditText) hsiDialog.findViewById(R.id.edt_saturation)).setText("50");
        // The dialog sends hue 300 as 1, 44 (1 × 256 + 44), saturation 50, then brightness 40.
        assertArrayEquals(bytes(1, 44, 0, 50, 0, 40), sent(0x0143, () -> hsiDialog.findViewById(R.id.txt_ok).performClick()));

        View rgb = page(settings, 2);
        // Dragging the red bar to 200 sends that red with green and blue 0, still at brightness
        // 40.
        assertArrayEquals(bytes(0, 200, 0, 0, 0, 0, 0, 40), sent(0x0121, () -> drag(rgb.findViewById(R.id.sb_red), 200)));
        // Tapping a channel's value text opens the RGB input dialog.
        rgb.findViewById(R.id.txt_green).performClick();
        Dialog rgbDialog = ShadowDialog.getLatestDialog();
        ((EditText) rgbDialog.findViewById(R.id.edt_red)).setText("10");
        ((EditText) rgbDialog.findViewById(R.id.edt_green)).setText("20");
        ((EditText) rgbDialog.findViewById(R.id.edt_blue)).setText("30");
        assertArrayEquals(bytes(0, 10, 0, 20, 0, 30, 0, 40), sent(0x0121, () -> rgbDialog.findViewById(R.id.txt_ok).performClick()));
        // the light echoes its state: mode 2 with the colour, which the RGB page shows
        await(() -> VideoLightControl.getsInstance().getItem().mCurrentMode == 2);
        // The echoed state must have refreshed the page's green text to the value just sent.
        assertEquals("20", ((TextView) rgb.findViewById(R.id.txt_green)).getText().toString());

        RecyclerView swatches = page(settings, 3).findViewById(R.id.rv_swatches_list);
        // Crimson scaled by 40 %: 0xDC = 220 gives 88, 0x14 = 20 gives 8, and 0x3C = 60 gives 24.
        assertArrayEquals(bytes(0, 88, 0, 8, 0, 24, 0, 40), // Crimson DC143C at 40 %
                sent(0x0121, () -> swatches.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout).performClick()));

        // turned (rebuilt with its saved pages), the photo match page still reaches the light
        settings = (VideoSettingActivity) started.get(started.size() - 1).recreate().get();
        View match = page(settings, 4);
        match.findViewById(R.id.txt_select_photo).performClick();
        // Other for-result starts may come first, so the loop skips them until the content
        // picker's intent.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        while (!Intent.ACTION_GET_CONTENT.equals(pick.getAction())) pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        // Returns a drawable resource URI as the picked photo.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("android.resource://com.welnezo/" + R.drawable.property_1_ic_solid_rgb)));
        ImageView image = match.findViewById(R.id.img_select_photo);
        // Lays out the image view so its size is set before the touch.
        layout(image.getRootView());
        int pixel = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0); // a plain placeholder
        // A touch at (5, 5) sends that spot's colour at brightness 40.
        assertArrayEquals(bytes(0, Color.red(pixel), 0, Color.green(pixel), 0, Color.blue(pixel), 0, 40),
                sent(0x0121, () -> touch(image, MotionEvent.ACTION_UP, 5, 5)));

        RecyclerView effects = page(settings, 5).findViewById(R.id.rv_effects_list);
        // The effect at list position 3 sends 0, 3, then 0, 0, then brightness 40.
        assertArrayEquals(bytes(0, 3, 0, 0, 0, 40),
                sent(0x0140, () -> effects.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.layout).performClick()));
        // the light reports the effect (numbered from 1); the next brightness change keeps it
        await(() -> VideoLightControl.getsInstance().getItem().mCurrentMode == 3);
        // A brightness change while an effect runs resends the 0x0140 effect frame, now with
        // brightness 60, rather than a CCT frame.
        assertArrayEquals(bytes(0, 3, 0, 0, 0, 60), sent(0x0140, () -> drag(bar, 60)));
    }

    /**
     * Mimics a finished drag: the new progress, then the stop-tracking callback that a real
     * release fires, called by hand.
     */
    private static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * Sends one touch event with zero times and meta state through the view's normal dispatch.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Remote config names a newer version, the light's row offers it, the file is downloaded and sent by YModem. */
    @Test
    public void videoLightFirmwareUpdate() throws Exception {
        // 300 bytes, each the low byte of its index. This is more than two 128-byte blocks, so the
        // last block is only partly filled.
        byte[] firmware = new byte[300];
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) i;
        // Port 0 lets the system choose a free port, which base reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The OTA info is itself a JSON string nested inside the config JSON, under
        // videoLight_OTA_Info.
        String info = new JSONObject().put("version", "G3PDevices_V020002").put("url", base + "/fw.bin").put("isEnforceUpdate", false).toString();
        serve(server, "/config.json", new JSONObject().put("videoLight_OTA_Info", info).toString().getBytes());
        serve(server, "/fw.bin", firmware);
        server.start();
        // Set only for this test and cleared in finally.
        System.setProperty("remoteconfig.url", base + "/config.json");
        try {
            VideoLightConnectManager.getsInstance().addAddress(light.address);
            VideoLightActivity list = start(VideoLightActivity.class, null);
            // Waits until the row's update icon exists and is visible, which shows the offer was
            // made.
            await(() -> row(list, R.id.img_update) != null && row(list, R.id.img_update).getVisibility() == View.VISIBLE);
            row(list, R.id.img_edit).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.txt_update_firmware).performClick();
            VideoLightOTAActivity ota = start(VideoLightOTAActivity.class, shadowOf(list).getNextStartedActivity());
            ota.findViewById(R.id.txt_update_now).performClick();
            await(() -> ota.findViewById(R.id.txt_success).getVisibility() == View.VISIBLE);
            // After the update, the stored version matches the offered name's tail, 020002.
            assertEquals("020002", VideoLightControl.getsInstance().getItem(light.address).getVersion());
            await(() -> row(list, R.id.img_update).getVisibility() == View.GONE); // the list no longer offers it
            assertEquals(2, light.mcuVersion);
            assertNotNull(light.last(0x0151));
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // Collects 128 data bytes from offset 3 of each YModem block frame (cmd 0x01) whose
            // block number, raw[1], is not 0, skipping the header block.
            for (FakeDevice.Frame f : light.frames()) if (f.cmd == 0x01 && f.raw[1] != 0) received.write(f.raw, 3, 128);
            // The 300 firmware bytes arrive as three blocks of 384 bytes; the padding after byte
            // 300 is cut off before comparing.
            assertArrayEquals(firmware, Arrays.copyOf(received.toByteArray(), firmware.length));
        } finally {
            System.clearProperty("remoteconfig.url");
            server.stop(0);
        }
    }

    /** A failed download never starts the update: the screen turns to its failure view after four idle seconds. */
    @Test
    public void firmwareDownloadFailureShowsFailView() throws Exception {
        // The server has no handlers, so the request for /missing.bin cannot succeed.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            // Opens the update screen directly with the light's MAC, the offered version and a URL
            // that fails, skipping the list.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoLightOTAActivity.class)
                    .putExtra(VideoLightOTAActivity.MAC, light.address).putExtra(VideoLightOTAActivity.OTA_VERSION, "G3PDevices_V020002")
                    .putExtra(VideoLightOTAActivity.OTA_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.bin");
            VideoLightOTAActivity ota = start(VideoLightOTAActivity.class, intent);
            ota.findViewById(R.id.txt_update_now).performClick();
            await(() -> "download fail".equals(ShadowToast.getTextOfLatestToast()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500)); // four 1-s checks, then 1 s to close
            assertEquals(View.VISIBLE, ota.findViewById(R.id.txt_fail).getVisibility());
            assertTrue(ota.isFinishing());
            // No 0x0151 frame may have reached the light.
            assertNull(light.last(0x0151));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Answers every request on the path with status 200, the exact body length, the body, and then
     * closes the exchange.
     */
    private static void serve(HttpServer server, String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /**
     * Selects the tab and idles the main looper so ViewPager2 creates the page's fragment, found
     * by its "f" + index tag. Then lays the page out so its views have sizes.
     */
    private static View page(VideoSettingActivity settings, int index) {
        TabLayout tabs = settings.findViewById(R.id.tabLayout);
        tabs.getTabAt(index).select();
        shadowOf(Looper.getMainLooper()).idle();
        View view = settings.getSupportFragmentManager().findFragmentByTag("f" + index).requireView();
        layout(view.getRootView());
        return view;
    }

    /**
     * Measures and lays out at exactly 1080 x 1920, so views get real sizes for touches and the
     * recycler binds its rows.
     */
    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * Keeps the low 8 bits of each int, so 200 and 0xFF become the signed bytes -56 and -1 as sent
     * on the wire.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }
}
