/*
 * Robolectric tests that begin on ProSeriesActivity connected to a fake type 5 LED and follow it
 * into its sub-screens: the local music list, the colour wheel and the prism cycle. Setup stores
 * the device password, starts the fake home, builds the pro series screen and waits until the LED
 * has a last frame. open clicks a button, takes the intent the pro screen started, copies it
 * through a Parcel and builds the target screen from the copy. Each test then checks the bytes the
 * fake LED last received and the result the sub-screen returns.
 */
package com.welnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welnezo.application.TypesApplication;
import com.welnezo.device.FakeDevice;
import com.welnezo.device.FakeDevices;
import com.welnezo.tools.Constant;
import com.welnezo.tools.SharedPreferencesUtil;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

/** The sub-screens as the pro series screen opens them, previewing on its connected LED. */
@RunWith(RobolectricTestRunner.class)
public class SubScreensTest {
    /**
     * The screen under test and its fake LED, set anew before each test.
     */
    ProSeriesActivity pro;
    FakeDevice led;

    @Before
    public void connectAProSeriesLed() throws Exception {
        // The same password is stored in the app's preferences and passed to Home.start.
        SharedPreferencesUtil.setPrefString(RuntimeEnvironment.getApplication(), Constant.PROSERIESPASSWORD, "1234");
        Home.start("5,,,1234");
        pro = Robolectric.buildActivity(ProSeriesActivity.class, new Intent()).setup().get();
        Home.scan();
        led = FakeDevices.ofType(5);
        // Waits up to 5000 ms for the LED's first frame, so every test starts connected.
        assertTrue(FakeDevices.await(() -> led.last(0) != null, 5000));
    }

    <T extends Activity> T open(int button, Class<T> screen) {
        // Button 0 skips the click, for a screen the pro series screen has already started another
        // way.
        if (button != 0) pro.findViewById(button).performClick();
        Intent intent = shadowOf(pro).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain(); // extras reach the screen as copies, as through the system
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Intent.CREATOR rebuilds the intent from position 0, so the screen gets its own copies of
        // the extras.
        return Robolectric.buildActivity(screen, Intent.CREATOR.createFromParcel(parcel)).setup().get();
    }

    @After
    public void stop() throws Exception {
        // Stops the fake home so no device keeps running into the next test.
        Home.stop();
    }

    @Test
    public void aLocalSongFromDownloadPlaysWithTheMusicNotification() throws Exception {
        // An empty file in Download is enough for the list; ShadowMediaPlayer is told it lasts
        // 60000 ms with no preparation delay, so it can be played.
        File song = new File(Environment.getExternalStorageDirectory(), "Download/drive.mp3");
        song.getParentFile().mkdirs();
        song.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        pro.findViewById(R.id.button_music).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the request queued for open(0, ...) to pop, while the test keeps it to route
        // the result back.
        Intent request = shadowOf(pro).peekNextStartedActivity();
        MusicListViewActivity list = open(0, MusicListViewActivity.class);
        ListView songs = list.findViewById(R.id.song_list);
        // Clicking the first row sets RESULT_OK with the chosen song.
        songs.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(pro).receiveResult(request, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("drive.mp3", ((TextView) pro.findViewById(R.id.song_title)).getText().toString());
        assertEquals(View.VISIBLE, pro.findViewById(R.id.pro_series_music_player).getVisibility());
        // The pro screen starts other services as well, so starts are popped until
        // ForegroundService's.
        Intent notification;
        do notification = shadowOf(pro.getApplication()).getNextStartedService();
        while (!notification.getComponent().getClassName().equals(ForegroundService.class.getName()));
        assertEquals("drive.mp3", notification.getStringExtra("Song_title"));
        // Sound.last is the visualizer the screen created; its shadow lets the test choose the FFT
        // data.
        ShadowVisualizer sound = Shadow.extract(PhoneShadows.Sound.last);
        byte[] level = {60};
        // Each FFT bin is filled with level[0], held in an array so the anonymous class sees the
        // later change.
        sound.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                Arrays.fill(fft, level[0]);
                return 0;
            }
        });
        sound.triggerDataCapture(); // the first level is the baseline
        assertTrue(FakeDevices.await(() -> led.last(0).data[3] == 0x40, 3000)); // phone music
        level[0] = 10; // brighter below the baseline
        sound.triggerDataCapture();
        assertTrue(FakeDevices.await(() -> led.last(0).data[4] == 100, 3000));
    }

    @Test
    public void aTouchOnTheWheelPreviewsItsColourAndConfirmReturnsIt() throws Exception {
        ColorSelectActivity color = open(R.id.select_color, ColorSelectActivity.class);
        // An ACTION_UP at (280, 150) on the wheel previews the colour on the LED before any
        // confirm.
        color.findViewById(R.id.color_wheel).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 280, 150, 0));
        assertTrue(FakeDevices.await(() -> led.last(0).data[6] == 4, 3000)); // outer ring, 0..30 degrees
        color.findViewById(R.id.color_confirm).performClick();
        // Result code 7 marks a confirmed colour.
        assertEquals(7, shadowOf(color).getResultCode());
        assertEquals(4, shadowOf(color).getResultIntent().getIntExtra("SELECTED_COLOR_INDEX", -1));
        // Confirming also writes index 4 into the first LED of the pro series model.
        assertEquals(4, ((TypesApplication) pro.getApplication()).getOpProSeriesModelObj().led.get(0).colorIndex);
    }

    @Test
    public void prismPreviewsEachPatternAndCancelRestoresTheModel() throws Exception {
        ModePrismCycleActivity prism = open(R.id.button_prism, ModePrismCycleActivity.class);
        prism.findViewById(R.id.color_com_3).performClick();
        // Pattern button 3 previews as 0x63 in data[3].
        assertTrue(FakeDevices.await(() -> led.last(0).data[3] == 0x63, 3000));
        prism.findViewById(R.id.color_cancel).performClick();
        // Cancel returns result code 6 and sends pattern 0x61 again.
        assertEquals(6, shadowOf(prism).getResultCode());
        assertTrue(FakeDevices.await(() -> led.last(0).data[3] == 0x61, 3000));
    }
}
