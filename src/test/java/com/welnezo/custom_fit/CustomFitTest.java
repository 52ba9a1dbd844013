/*
 * Drives the custom fit screens end to end under Robolectric against simulated kits, clicking real
 * views and dialogs. It then polls the frames each fake kit received and the database through
 * FakeDevices.await. Before and after each test, forgetProcess clears the singletons, scans,
 * command timer and static screen fields, so no state passes between tests. open records every
 * screen so that closeScreens can destroy them newest first. listWithConnectedKit and openControls
 * build the usual start, a stored kit connected by the list screen, and songThenMicrophone runs
 * the music check for any screen and kit.
 */
package com.welnezo.custom_fit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnezo.PhoneShadows;
import com.welnezo.R;
import com.welnezo.Screens;
import com.welnezo.application.TypesApplication;
import com.welnezo.data.ConnectState;
import com.welnezo.data.DirectionType;
import com.welnezo.data.LEDMode;
import com.welnezo.data.LEDType;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.dao.DeviceDao;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.db.entity.CustomFitLed;
import com.welnezo.device.FakeDevice;
import com.welnezo.device.FakeDevices;
import com.welnezo.infinite_glow.InfiniteGlowActivity;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.tools.SharedPreferencesUtil;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CustomFitTest {
    /**
     * This is the Robolectric application, used for intents, preferences and the database.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private DeviceDao dao;

    /** As a new process: no database, scanned device, queued command or screen state of an earlier test (nor for a later one). */
    public static void forgetProcess() throws Exception {
        // reset is not public, so it is reached by reflection and invoked as a static method.
        Method noDevices = FakeDevices.class.getDeclaredMethod("reset"); // no device of an earlier test in range
        noDevices.setAccessible(true);
        noDevices.invoke(null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Scan callbacks from screens of an earlier test stay registered on the shared adapter
        // unless they are stopped here.
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) adapter.stopLeScan(scan); // of closed screens
        // The timer is cancelled before the reference is cleared, so the dropped instance does not
        // keep sending.
        BleCmdList.getInstance().sendTimer.cancel();
        for (Class<?> c : new Class<?>[] {AppDatabase.class, BleDeviceList.class, BleCmdList.class}) {
            // AppDatabase keeps its singleton in a field with a different name from the other two
            // classes.
            Field f = c.getDeclaredField(c == AppDatabase.class ? "sInstance" : "instance");
            f.setAccessible(true);
            // A null field makes the next getInstance call build a fresh object.
            f.set(null, null);
        }
        // These static fields live as long as the JVM, so they are reset by hand to their starting
        // values.
        CustomFitActivity.deviceConnectState = ConnectState.DO_NOT_CONNECT;
        InfiniteGlowActivity.sCurrentAddress = "";
    }

    /**
     * The list is static and in opening order, so screens opened by a helper are closed by
     * tearDown as well.
     */
    private static final List<ActivityController<? extends Activity>> OPEN = new ArrayList<>();

    /** Starts a screen as the app does (the first with the app's service bound); it is closed after the test. */
    public static Activity open(Intent intent) throws Exception {
        // Only the first screen goes through Screens.launch, and later ones are built straight
        // from the class the intent names. The intent must therefore name an explicit component,
        // or getComponent returns null and the call fails.
        ActivityController<? extends Activity> c = OPEN.isEmpty() ? Screens.launch(intent) : Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        OPEN.add(c);
        return c.get();
    }

    public static void closeScreens() {
        // Screens are closed newest first, each through pause, stop and destroy, the order the
        // platform uses.
        for (int i = OPEN.size() - 1; i >= 0; i--) OPEN.get(i).pause().stop().destroy();
        OPEN.clear();
    }

    @Before
    public void setUp() throws Exception {
        forgetProcess();
        // The dao is taken after forgetProcess, so it belongs to the fresh database.
        dao = AppDatabase.getInstance(app).deviceDao();
    }

    @After
    public void tearDown() throws Exception {
        closeScreens();
        forgetProcess();
    }

    private static List<Integer> cmds(FakeDevice kit) {
        List<Integer> list = new ArrayList<>();
        // Command numbers are listed in the order the kit received them.
        for (FakeDevice.Frame f : kit.frames()) list.add(f.cmd);
        return list;
    }

    private static View dialogView(int id) {
        // Only the most recently shown alert dialog is searched.
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
    }

    /** Main looper clock and real time in small steps, so the app's scan executor and timers keep up. */
    private static void runFor(long ms) throws InterruptedException {
        // The loop takes ceil(ms / 100) steps. For example, 6500 ms gives 65 steps, which is 6.5 s
        // of looper time and about 325 ms of real sleep.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** Nothing found, try again, unlock the scanned kit with its factory password. */
    @Test
    public void addKitAfterTryAgainUnlockingItWithItsFactoryPassword() throws Exception {
        Activity add = open(new Intent(app, AddCustomFitActivity.class));
        // The first scan ends with no kit in range, which brings up the try-again dialog.
        runFor(6500);
        dialogView(R.id.txt_try_again).performClick(); // nothing found
        // The kit is installed only after the failed scan, so it can only be found by the retry.
        FakeDevice kit = FakeDevices.install(app, "9,C0:00:00:00:09:01,,654321").get(0);
        runFor(6500);
        RecyclerView rv = add.findViewById(R.id.rv_add_device_list);
        assertTrue(FakeDevices.await(() -> rv.getChildCount() == 1, 2000));
        View row = rv.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_lock).getVisibility());
        row.performClick();
        EditText password = (EditText) dialogView(R.id.edt_password);
        // A wrong password first must show the error text and leave the dialog open for a second
        // try.
        password.setText("123456");
        dialogView(R.id.txt_ok).performClick();
        assertEquals(View.VISIBLE, dialogView(R.id.txt_check_password_error_msg).getVisibility());
        password.setText("654321");
        dialogView(R.id.txt_ok).performClick();
        assertTrue(add.isFinishing());
        // The kit must be the only stored custom fit address and no longer count as a first add.
        assertEquals(List.of(kit.address), dao.getAddressListFromType(LEDType.TYPE_H_CUSTOM_FIT).blockingFirst());
        assertFalse(TypesApplication.getInstance().isFirstAddDevice(kit.address));
    }

    /** A saved kit, connected by the list screen (password, lengths, full state). */
    private Activity listWithConnectedKit(FakeDevice kit, String password) throws Exception {
        // The insert runs on the io scheduler and the test blocks until it is done, so the row
        // exists before the list opens.
        dao.insertUserModel(new CustomFit(kit.address, LEDType.TYPE_H_CUSTOM_FIT, password.getBytes()))
                .subscribeOn(Schedulers.io()).blockingAwait();
        Activity list = open(new Intent(app, CustomFitListActivity.class));
        // A scan that finds the row within 5 s connects it; if the first scan came before the row, the user turns it on.
        if (!FakeDevices.await(() -> kit.last(0) != null, 6000)) {
            ((RecyclerView) list.findViewById(R.id.rv_device_list)).getChildAt(0).findViewById(R.id.img_bluetooth_is_on).performClick();
        }
        // Command 0, the full state, is the last frame of the connect sequence, so waiting for it
        // means the whole sequence has run.
        assertTrue(FakeDevices.await(() -> kit.last(0) != null, 10000));
        return list;
    }

    /** The control screen as the list opens it for its first kit. */
    private Activity openControls(Activity list) throws Exception {
        ((RecyclerView) list.findViewById(R.id.rv_device_list)).getChildAt(0).findViewById(R.id.img_to_led_control).performClick();
        // The intent the list started is opened with the same helper, so it is closed after the
        // test.
        return open(shadowOf(list).getNextStartedActivity());
    }

    /** The list connects a kit, switches it, renames it and opens its controls; the state-3 frame carries this kit's password, not the one last set on another kit. */
    @Test
    public void listConnectsKitSwitchesItRenamesItAndOpensItsControls() throws Exception {
        FakeDevice kit = FakeDevices.install(app, "9,C0:00:00:00:09:02").get(0);
        // The byte holds -56, and the stored length must still read 200.
        kit.lengths[0] = (byte) 200; // a length above 127 reads unsigned
        SharedPreferencesUtil.setPrefString(app, "setpassword", "222222"); // set last on another kit
        Activity list = listWithConnectedKit(kit, "111111");
        // password (state 3), get lengths, set lengths, full state
        assertEquals(List.of(3, 0x11, 5, 0), cmds(kit));
        assertEquals("111111", kit.password);
        // The database is updated asynchronously after the lengths reply, so it is polled.
        assertTrue(FakeDevices.await(() -> ((CustomFit) dao.getDeviceFromMac(kit.address).blockingFirst()).getLedFromIndex(0).sectionLength0 == 200, 5000));
        RecyclerView rv = list.findViewById(R.id.rv_device_list);
        View row = rv.getChildAt(0);
        // Tapping the light state switches the kit off.
        row.findViewById(R.id.cl_light_state).performClick();
        assertTrue(FakeDevices.await(() -> !kit.on, 5000));

        row.findViewById(R.id.img_edit).performClick();
        dialogView(R.id.txt_rename).performClick();
        ((EditText) dialogView(R.id.edt_name)).setText("Truck");
        dialogView(R.id.txt_ok).performClick();
        // The rename reaches the database asynchronously, so it is polled as well.
        assertTrue(FakeDevices.await(() -> "Truck".equals(((CustomFit) dao.getDeviceFromMac(kit.address).blockingFirst()).name), 5000));

        row.findViewById(R.id.img_to_led_control).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(CustomFitActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(kit.address, open.getStringExtra("DEVICE_MAC"));
        // The control screen is told that the kit is already connected.
        assertEquals(ConnectState.IS_CONNECTED, open.getSerializableExtra("DEVICE_IS_CONNECT"));
    }

    /** The control screen switches mode, sets the password and saves a preset. */
    @Test
    public void controlScreenSwitchesModeSetsPasswordAndSavesPreset() throws Exception {
        FakeDevice kit = FakeDevices.install(app, "9,C0:00:00:00:09:03").get(0);
        Activity fit = openControls(listWithConnectedKit(kit, ""));
        fit.findViewById(R.id.button_blink).performClick();
        assertTrue(FakeDevices.await(() -> kit.last(0).data[5] == 0x20, 5000)); // LED 1: blink
        // The master view switches the kit off as a whole.
        fit.findViewById(R.id.view_master).performClick();
        assertTrue(FakeDevices.await(() -> !kit.on, 5000));

        fit.findViewById(R.id.btn_setpassword).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_setpassword)).setText("4321");
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertTrue(FakeDevices.await(() -> "4321".equals(kit.password), 5000));

        fit.findViewById(R.id.save_preset).performClick();
        ((EditText) dialogView(R.id.save_model_name)).setText("Night");
        dialogView(R.id.save_ok).performClick();
        // Exactly one preset must be stored for this kit.
        assertTrue(FakeDevices.await(() -> dao.getPresetListFromMac(kit.address).blockingFirst().size() == 1, 5000));
    }

    private CustomFit stored(FakeDevice kit) {
        // The row is read fresh on each call, so the polls below see later writes.
        return (CustomFit) dao.getDeviceFromMac(kit.address).blockingFirst();
    }

    /** Hyper mode calibrates, then sets a direction; cancel restores. */
    @Test
    public void hyperModeCalibratesThenSetsADirectionAndCancelRestores() throws Exception {
        FakeDevice kit = FakeDevices.install(app, "9,C0:00:00:00:09:04").get(0);
        Activity fit = openControls(listWithConnectedKit(kit, ""));
        fit.findViewById(R.id.txt_hyper_setting).performClick();
        dialogView(R.id.txt_calibration_1_start).performClick();
        // The calibration result is saved to the stored model.
        assertTrue(FakeDevices.await(() -> stored(kit).isCalibrate, 5000));
        assertEquals(2, kit.last(8).data[3]); // step 2 follows the device's step 1 reply
        dialogView(R.id.txt_calibration_4_ok).performClick();

        fit.findViewById(R.id.txt_hyper_setting).performClick();
        Activity hyper = open(shadowOf(fit).getNextStartedActivity());
        dialogView(R.id.txt_ok).performClick(); // first-open tips
        hyper.findViewById(R.id.cl_customization).performClick();
        assertTrue(FakeDevices.await(() -> stored(kit).led0.gSensorMode == CustomFitLed.GSensorMode.CUSTOMIZATION_MODE, 5000));
        // Switching to customization must also send a command 4 frame, the G-sensor frame checked
        // in the rules test.
        assertTrue(FakeDevices.await(() -> kit.last(4) != null, 5000));

        hyper.findViewById(R.id.ex_customization_list_view).findViewById(R.id.cl_customization_led).performClick();
        Intent modeIntent = shadowOf(hyper).getNextStartedActivity();
        // The first LED row of the customization list opens the mode picker for the accelerating
        // direction.
        assertEquals(DirectionType.ACCELERATING, modeIntent.getSerializableExtra(HyperSettingActivity.DIRECTION_TYPE));
        Activity mode = open(modeIntent);
        mode.findViewById(R.id.txt_strobe).performClick();
        mode.findViewById(R.id.txt_ok).performClick();
        assertTrue(FakeDevices.await(() -> stored(kit).led0.gSensorDirection1.mode == LEDMode.STROBE, 5000));

        // Cancel must bring back the state from before the edits, that is, battle mode and a
        // non-strobe accelerating mode, both in storage.
        hyper.findViewById(R.id.txt_cancel).performClick();
        assertTrue(FakeDevices.await(() -> stored(kit).led0.gSensorMode == CustomFitLed.GSensorMode.BATTLE_MODE
                && stored(kit).led0.gSensorDirection1.mode != LEDMode.STROBE, 5000));
    }

    /**
     * Music on a control screen (custom fit, infinite glow): a picked song shows the player and each sound capture
     * reaches the kit (frame 0, LED 1's brightness at data[brightness]); the microphone then stops the song and sends on.
     */
    public static void songThenMicrophone(Activity screen, FakeDevice kit, int brightness) throws Exception {
        // The permissions are granted up front, so neither the song picker nor the recording stops
        // to ask for them.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        File song = new File(Environment.getExternalStorageDirectory(), "Download/drive.mp3");
        song.getParentFile().mkdirs();
        song.createNewFile();
        // The empty file is registered as 60 s of media, so the shadow player can prepare and play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        screen.findViewById(R.id.button_music).performClick();
        // The positive button picks a song and the negative one, used further down, picks the
        // microphone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the screen start the song list before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(screen).getNextStartedActivity();
        Activity list = open(request);
        ((ListView) list.findViewById(R.id.song_list)).performItemClick(null, 0, 0);
        // The list's result is handed back to the screen as the system would do it.
        shadowOf(screen).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        View player = screen.findViewById(R.id.pro_series_music_player);
        assertEquals(View.VISIBLE, player.getVisibility());

        // A one-element array lets the anonymous source read the level the loop changes.
        byte[] level = {60};
        // This is the visualizer created when the song started playing.
        ShadowVisualizer sound = Shadow.extract(PhoneShadows.Sound.last);
        sound.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // Every FFT bin gets the same level.
                Arrays.fill(fft, level[0]);
                return 0;
            }
        });
        // Two captures are sent, first at level 60 and then at level 10.
        int[] sent = new int[2];
        for (int i = 0; i < 2; i++) {
            FakeDevice.Frame before = kit.last(0);
            sound.triggerDataCapture(); // the first level is the baseline; a quieter one is brighter
            // Each capture must produce a new command 0 frame, which is checked by identity
            // against the frame seen before.
            assertTrue(FakeDevices.await(() -> kit.last(0) != before, 3000));
            sent[i] = kit.last(0).data[brightness];
            level[0] = 10;
        }
        // The message shows both values if the check fails.
        assertTrue(Arrays.toString(sent), sent[1] > sent[0]);

        // An empty source gives the recorder default samples, so the microphone can start.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {});
        screen.findViewById(R.id.button_music).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, player.getVisibility()); // the song stopped with it
        // The microphone path must keep sending, producing two more new frames.
        for (int i = 0; i < 2; i++) {
            FakeDevice.Frame before = kit.last(0);
            assertTrue(FakeDevices.await(() -> kit.last(0) != before, 3000));
        }
    }

    /** Music from a song, then from the microphone, reaches the kit. */
    @Test
    public void musicFromASongThenTheMicrophoneReachesTheKit() throws Exception {
        FakeDevice kit = FakeDevices.install(app, "9,C0:00:00:00:09:05").get(0);
        // For a custom fit, LED 1's brightness is at data[6] of the frame.
        songThenMicrophone(openControls(listWithConnectedKit(kit, "")), kit, 6);
    }
}
