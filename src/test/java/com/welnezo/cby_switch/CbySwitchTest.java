/*
 * Robolectric end-to-end tests of the switch panel screens against a fake panel from FakeDevices:
 * opening the panel from the home tile and driving keys, flash speed, backlight, colour, momentary
 * mode, low-voltage protection, master, renaming and icons; a firmware update from a remote-config
 * link served by a local HttpServer; the all-states reply with master off; and update failures.
 * open records each controller so closeScreens can destroy them newest first, and newInstall
 * clears the database singleton and the remote config fetch time before and after each test. await
 * advances work with Screens.runFor between checks. Results are read from the frames and key,
 * backlight, voltage and master state the fake panel recorded, and from the saved CbySwitch rows.
 */
package com.welnezo.cby_switch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;
import com.welnezo.ColorSelectActivity;
import com.welnezo.HomeActivity;
import com.welnezo.R;
import com.welnezo.Screens;
import com.welnezo.data.CbySwitchIcon;
import com.welnezo.data.LEDColor;
import com.welnezo.data.LEDType;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CbySwitch;
import com.welnezo.db.entity.CbySwitchKey.KeyState;
import com.welnezo.device.FakeDevice;
import com.welnezo.device.FakeDevices;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CbySwitchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of every screen the test opened, for closeScreens.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    @After
    public void newInstall() throws Exception { // no database instance or remote config fetch time left from another test
        Field instance = AppDatabase.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // lastFetch is an instance field, so it is set on the remote config singleton.
        Field lastFetch = FirebaseRemoteConfig.class.getDeclaredField("lastFetch");
        lastFetch.setAccessible(true);
        lastFetch.set(FirebaseRemoteConfig.getInstance(), -1L);
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup runs create, start and resume, so the returned screen is visible and interactive.
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    @After
    public void closeScreens() { // a home screen left open would go on scanning and pruning devices in the next test
        // Newest first, so a screen opened on top is torn down before the one under it.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
    }

    /**
     * Polls for up to 30000 ms of wall-clock time, running Screens.runFor(100) before each check;
     * false on timeout makes the caller's assertTrue fail.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            Screens.runFor(100);
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** Home screen finds the panel; its switch tile opens CbySwitchActivity, which connects and reads the panel. */
    private CbySwitchActivity openPanel(FakeDevice panel) throws Exception {
        Screens.host(app);
        HomeActivity home = open(HomeActivity.class, null);
        // A one-element array lets the lambda hand back the intent it caught.
        Intent[] started = new Intent[1];
        // the switch tile opens the panel's screen once the home scan round has found it
        assertTrue(await(() -> {
            // Clicked on every poll, since clicks before the scan finds the panel start nothing.
            home.findViewById(R.id.switch_controller).performClick();
            return (started[0] = shadowOf(app).getNextStartedActivity()) != null;
        }));
        Intent intent = started[0];
        // The tile passes LED type 10, the type the fake panel was installed as.
        assertEquals(10, intent.getIntExtra(CbySwitchActivity.LED_TYPE, 0));
        CbySwitchActivity act = open(CbySwitchActivity.class, intent);
        // asks the switch's and the control node's versions, all states and the backlight, and shows them
        assertTrue(await(() -> panel.frames().stream().filter(f -> f.cmd == 0x01).count() == 2
                && panel.last(0x23) != null && panel.last(0x11) != null && act.findViewById(R.id.view_master).isSelected()));
        return act;
    }

    @Test
    public void switchPanelFromTheHomeTile() throws Exception {
        // install returns the fake devices it created; this test uses the first.
        FakeDevice panel = FakeDevices.install(app, "10").get(0);
        CbySwitchActivity act = openPanel(panel);
        // The bar starts at 9, the last index of the ten brightness levels below.
        assertEquals(9, ((SeekBar) act.findViewById(R.id.brightness)).getProgress());
        // key 2 tapped: selected and on (state 1, low nibble of the first key byte)
        RecyclerView rv = act.findViewById(R.id.rv_light);
        // getChildAt(1) is the second key; only ACTION_DOWN is sent.
        rv.getChildAt(1).findViewById(R.id.v_item).dispatchTouchEvent(
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(await(() -> panel.keys[0] == 0x01));
        // flash mode (state 5) shows the speed bar
        act.findViewById(R.id.cl_flash).performClick();
        assertTrue(await(() -> panel.keys[0] == 0x05 && act.findViewById(R.id.speed).getVisibility() == View.VISIBLE));
        SeekBar speed = act.findViewById(R.id.speed);
        // The progress is read back rather than assumed, since drag maps a fraction of the
        // laid-out width to a step.
        drag(speed, 0.75f);
        int flashSpeed = speed.getProgress();
        // flash speed of key 2 (numbered from 1), sent as the interval 20 - speed
        assertTrue(await(() -> panel.last(0x22) != null && panel.last(0x22).data[4] == 2 && panel.last(0x22).data[5] == 20 - flashSpeed));
        // backlight brightness (a level byte of the 57-byte 0x10 frame) and colour (from the colour screen)
        SeekBar brightness = act.findViewById(R.id.brightness);
        // The level byte must equal the table entry for the bar's progress, e.g. progress 5 must
        // give 128.
        drag(brightness, 0.5f);
        int[] levels = {0, 25, 45, 63, 95, 128, 160, 191, 225, 255};
        assertTrue(await(() -> panel.last(0x10) != null && panel.last(0x10).data.length == 57
                && (panel.backlight[6] & 0xFF) == levels[brightness.getProgress()]));
        act.findViewById(R.id.select_color).performClick();
        Intent color = shadowOf(app).getNextStartedActivity();
        ColorSelectActivity colors = open(ColorSelectActivity.class, color);
        long t = SystemClock.uptimeMillis();
        // Touching the wheel previews the colour on the backlight before confirming.
        colors.findViewById(R.id.color_wheel).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 250, 150, 0));
        assertTrue(await(() -> (panel.backlight[10] & panel.backlight[11] & panel.backlight[12]) != -1)); // no longer white
        colors.findViewById(R.id.color_confirm).performClick();
        // panel.backlight lacks the frame's four header bytes, so its bytes 6 and 10 to 12 are
        // frame bytes 10 and 14 to 16; the previewed colour is captured here.
        LEDColor sent = LEDColor.parseRgbColor(panel.backlight[10] & 0xFF, panel.backlight[11] & 0xFF, panel.backlight[12] & 0xFF);
        assertTrue(await(() -> colors.isFinishing()));
        // The colour screen's result, code 7, is handed back by hand; afterwards the saved panel
        // holds the previewed colour.
        shadowOf(act).receiveResult(color, 7, new Intent());
        // blockingFirst takes the first row the DAO's stream emits.
        CbySwitch saved = AppDatabase.getInstance(app).deviceDao().getCbySwitch(LEDType.TYPE_CBY_SWITCH_8).blockingFirst();
        assertEquals(sent, saved.color);
        assertEquals(flashSpeed, saved.keyList.get(1).keyFlashSpeed); // key 2's speed as the panel reported it back
        // momentary (after its warning): on while held (3), off when let go (2)
        act.findViewById(R.id.cl_momentary).performClick();
        // txt_ok accepts the warning dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_ok).performClick();
        assertTrue(await(() -> panel.keys[0] == 0x02));
        Screens.runFor(500); // the key is drawn again in its new mode
        // The key view is fetched after the redraw so the touches reach the current view.
        View key2 = rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.v_item);
        t = SystemClock.uptimeMillis();
        key2.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(await(() -> panel.keys[0] == 0x03));
        key2.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(await(() -> panel.keys[0] == 0x02));
        // developer mode (title held 10 s): the low-voltage window reads (0x25) and sets (0x24) the protection
        act.findViewById(R.id.img_nav_title).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // No ACTION_UP is sent, so the title stays held while the looper advances 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // txt_ok accepts the developer-mode dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_ok).performClick();
        act.findViewById(R.id.img_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_low_voltage).performClick();
        View window = shadowOf(app).getLatestPopupWindow().getContentView();
        assertTrue(await(() -> ((TextView) window.findViewById(R.id.txt_recover_h)).getText().toString().contains("11.5V")));
        window.findViewById(R.id.btn_plus1).performClick(); // recovery voltage 11.5 V -> 11.6 V
        window.findViewById(R.id.save_ok).performClick();
        // The voltage is stored in tenths, so 11.6 V arrives as 116 in voltage[1].
        assertTrue(await(() -> panel.voltage[1] == 116));
        act.findViewById(R.id.view_master).performClick();
        // Tapping the master view turns the panel's master off.
        assertTrue(await(() -> !panel.master));
        // the selected key renamed and saved in the database
        act.findViewById(R.id.img_edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_rename).performClick();
        // edt_name exists only once rename mode is shown.
        assertTrue(await(() -> act.findViewById(R.id.edt_name) != null));
        ((EditText) act.findViewById(R.id.edt_name)).setText("Fog");
        act.findViewById(R.id.txt_save).performClick();
        assertTrue(await(() -> "Fog".equals(AppDatabase.getInstance(app).deviceDao()
                .getCbySwitch(LEDType.TYPE_CBY_SWITCH_8).blockingFirst().keyList.get(1).keyName)));
        // and given the third icon of the grid
        assertTrue(await(() -> act.findViewById(R.id.img_edit).getVisibility() == View.VISIBLE));
        act.findViewById(R.id.img_edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_edit_icon).performClick();
        // More than two children, so the third icon has been laid out before it is clicked.
        assertTrue(await(() -> act.findViewById(R.id.rv_icon) != null && ((RecyclerView) act.findViewById(R.id.rv_icon)).getChildCount() > 2));
        ((RecyclerView) act.findViewById(R.id.rv_icon)).getChildAt(2).findViewById(R.id.img_icon).performClick();
        act.findViewById(R.id.txt_save).performClick();
        assertTrue(await(() -> AppDatabase.getInstance(app).deviceDao().getCbySwitch(LEDType.TYPE_CBY_SWITCH_8)
                .blockingFirst().keyList.get(1).keyIcon == CbySwitchIcon.ICON_3));
        // or a photo from the picker, which stops the screen while it is open
        assertTrue(await(() -> act.findViewById(R.id.img_edit).getVisibility() == View.VISIBLE));
        act.findViewById(R.id.img_edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_edit_icon).performClick();
        assertTrue(await(() -> act.findViewById(R.id.txt_photo) != null));
        act.findViewById(R.id.txt_photo).performClick();
        // The photo tap may start other activities first, so requests are popped until the
        // ACTION_GET_CONTENT picker.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        while (!Intent.ACTION_GET_CONTENT.equals(pick.getAction())) pick = shadowOf(act).getNextStartedActivityForResult().intent;
        screens.stream().filter(screen -> screen.get() == act).findFirst().get().pause().stop().start().resume();
        // The result carries an android.resource URI of one of the app's drawables as the picked
        // image.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("android.resource://com.welnezo/" + R.drawable.property_1_ic_solid_rgb)));
        // The key's icon becomes PHOTO_URI once the picked image is saved.
        assertTrue(await(() -> AppDatabase.getInstance(app).deviceDao().getCbySwitch(LEDType.TYPE_CBY_SWITCH_8)
                .blockingFirst().keyList.get(1).keyIcon == CbySwitchIcon.PHOTO_URI));
    }

    @Test
    public void firmwareFromRemoteConfigLinkIsSentInChunks() throws Exception {
        // Seeded Random gives the same bytes every run: 300 for the switch part and 200 for the
        // control node part.
        byte[] sw = new byte[300], ctrl = new byte[200];
        new Random(1).nextBytes(sw);
        new Random(2).nextBytes(ctrl);
        // Port 0 lets the system choose a free port; base is built from the bound port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The update info is JSON held as a string value under the remote-config key, hence
        // JSONObject.quote; both parts are offered as version 2 with links to this server.
        String info = "{\"switch\":\"2\",\"switch_file_link\":\"" + base + "/sw.bin\",\"ctrl\":\"2\",\"ctrl_file_link\":\"" + base + "/ctrl.bin\"}";
        serve(server, "/config.json", ("{\"cby_sw02_sw03_OTA_Info_v1\":" + org.json.JSONObject.quote(info) + "}").getBytes());
        serve(server, "/sw.bin", sw);
        serve(server, "/ctrl.bin", ctrl);
        server.start();
        // The local config URL is set as a system property and cleared in finally so later tests
        // do not see it.
        System.setProperty("remoteconfig.url", base + "/config.json");
        try {
            FakeDevice panel = FakeDevices.install(app, "10").get(0); // firmware v1, generation 1
            CbySwitchActivity act = openPanel(panel);
            // The update icon shows once the offered version is newer than the panel's.
            assertTrue(await(() -> act.findViewById(R.id.img_update).getVisibility() == View.VISIBLE));
            act.findViewById(R.id.img_setting).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.txt_update_firmware).performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            CbySwitchOTAActivity ota = open(CbySwitchOTAActivity.class, intent);
            ota.findViewById(R.id.txt_update_now).performClick();
            assertTrue(await(() -> ota.findViewById(R.id.cl_state_success).getVisibility() == View.VISIBLE));
            // Each part's reassembled chunks must equal its served file byte for byte.
            assertArrayEquals(sw, received(panel, 1));
            assertArrayEquals(ctrl, received(panel, 2));
        } finally {
            System.clearProperty("remoteconfig.url");
            server.stop(0);
        }
    }

    @Test
    public void allStatesReplyWhileMasterIsOffTurnsNoKeyOn() throws Exception {
        Screens.host(app);
        // Opened directly with LED type 11, which shows six keys.
        CbySwitchActivity act = open(CbySwitchActivity.class, new Intent().putExtra(CbySwitchActivity.LED_TYPE, 11));
        // Waits for six rows before any reply is sent.
        assertTrue(await(() -> ((RecyclerView) act.findViewById(R.id.rv_light)).getChildCount() == 6));
        // master off; packed states 1,5 | 4,2 | 0,6 (odd = on); flash intervals 5
        byte[] reply = {0x5E, 1, (byte) 0xA3, 14, 0, 0x15, 0x42, 0x06, 0, 0, 0, 0, 5, 5, 5, 5, 5, 5, 0};
        for (int i = 0; i < 2; i++) { // the first reply after connecting is kept in memory only
            // setPackage limits the broadcast to this app's receivers.
            app.sendBroadcast(new Intent("ACTION_CBY_SWITCH_KEY_ALL_STATE_CHANGE").putExtra("CHARACTERISTIC_DATA", reply).setPackage(app.getPackageName()));
            Screens.runFor(100);
        }
        // Waits until the saved row shows master off.
        assertTrue(await(() -> !AppDatabase.getInstance(app).deviceDao().getCbySwitch(LEDType.TYPE_CBY_SWITCH_6).blockingFirst().isOn));
        CbySwitch saved = AppDatabase.getInstance(app).deviceDao().getCbySwitch(LEDType.TYPE_CBY_SWITCH_6).blockingFirst();
        KeyState[] expected = {KeyState.CONSTANT_ON, KeyState.CONSTANT_ON, KeyState.FLASH_OFF, KeyState.MOMENTARY_OFF,
                KeyState.CONSTANT_OFF, KeyState.STROBE_OFF};
        for (int i = 0; i < 6; i++) {
            assertEquals(expected[i], saved.keyList.get(i).keyState);
            // Interval 5 from the reply is stored as flash speed 15, the inverse of the 20 - speed
            // the screen sends.
            assertEquals(15, saved.keyList.get(i).keyFlashSpeed);
        }
    }

    @Test
    public void firmwareUpdateFailsOnMissingFileAndOnErrorResult() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // 256 zero bytes served for the second round.
        serve(server, "/sw.bin", new byte[256]);
        server.start();
        Screens.host(app);
        try {
            // Two rounds: a path with no handler, so the download fails, then a real file whose
            // update the switch rejects.
            for (String path : new String[] {"/missing.bin", "/sw.bin"}) {
                // Only the switch URL is set; the control URL is empty.
                Intent intent = new Intent().putExtra(CbySwitchOTAActivity.MAC, "C0:00:00:00:00:0A")
                        .putExtra(CbySwitchActivity.SER_UUID, "8D96B001-2221-64C2-0001-9ACC4838521C")
                        .putExtra(CbySwitchOTAActivity.OTA_SWITCH_URL, base + path).putExtra(CbySwitchOTAActivity.OTA_CONTROL_URL, "");
                CbySwitchOTAActivity ota = open(CbySwitchOTAActivity.class, intent);
                ota.findViewById(R.id.txt_update_now).performClick();
                if (path.equals("/sw.bin")) { // downloaded; the switch answers the end frame with error 2
                    Screens.runFor(500);
                    // The 0x84 reply carries one data byte, 2; the fail state must show right
                    // after.
                    app.sendBroadcast(new Intent("ACTION_CBY_SWITCH_VERSION_UPDATE_STATE").setPackage(app.getPackageName())
                            .putExtra("CHARACTERISTIC_DATA", new byte[] {0x5E, 1, (byte) 0x84, 1, 2, 0}));
                    Screens.runFor(100);
                    assertEquals(View.VISIBLE, ota.findViewById(R.id.cl_state_fail).getVisibility());
                }
                // Both rounds must end in the fail state, never the success one.
                assertTrue(await(() -> ota.findViewById(R.id.cl_state_fail).getVisibility() == View.VISIBLE));
                assertEquals(View.GONE, ota.findViewById(R.id.cl_state_success).getVisibility());
            }
        } finally {
            server.stop(0);
        }
    }

    private static void drag(SeekBar bar, float at) {
        // Maps the fraction to x inside the padding, e.g. paddings 10 and 10 on a 220-pixel bar at
        // 0.75 give 10 + 0.75 * 200 = 160, at half the height.
        float x = bar.getPaddingLeft() + at * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()), y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50 ms later at the same point set the progress without a move.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void serve(HttpServer server, String path, byte[] body) {
        // HttpServer routes a request by path prefix; each answer is status 200 with the whole
        // body as the fixed length, and closing the stream ends the exchange.
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** The file chunks (0x03) the panel got for one part (1 switch, 2 control node) between its file check (0x02: length, CRC32) and end frame (0x04). */
    private static byte[] received(FakeDevice panel, int part) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] check = null;
        // step 0 waits for the file check, 1 collects chunks, 2 means the end frame came.
        int step = 0;
        // Each chunk's payload starts at byte 6, after the four header bytes and the two-byte
        // chunk index, and stops before the checksum byte, hence length - 7.
        for (FakeDevice.Frame f : panel.frames()) {
            // data[1] is the target byte, so frames for the other part are skipped.
            if (f.data[1] != part) continue;
            if (f.cmd == 0x02 && step == 0) {
                check = f.data;
                step = 1;
            } else if (f.cmd == 0x03 && step == 1) out.write(f.data, 6, f.data.length - 7);
            else if (f.cmd == 0x04 && step == 1) step = 2;
        }
        // Fails unless a check frame was followed by an end frame for this part.
        assertEquals(2, step);
        CRC32 crc = new CRC32();
        crc.update(out.toByteArray());
        // Bytes 4 to 11 of the check frame read as one little-endian long with the length in the
        // low 32 bits and the CRC32 in the high 32, e.g. 300 | crc << 32 for the switch part.
        assertEquals(out.size() | crc.getValue() << 32, ByteBuffer.wrap(check, 4, 8).order(ByteOrder.LITTLE_ENDIAN).getLong());
        return out.toByteArray();
    }
}
