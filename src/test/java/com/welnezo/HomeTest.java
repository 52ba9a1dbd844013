/*
 * Drives HomeActivity under Robolectric with fake Bluetooth devices from FakeDevices and checks
 * which screen each tap starts, taking the started intent from StartUpTest.next() and reading its
 * extras. home() installs the devices, opens the home screen, waits until BleDeviceList holds one
 * entry per device and then moves the main looper's clock past a scan round. The banner tests
 * point the "remoteconfig.url" system property at a JSON file written by the test, and clear it
 * again in finally. The last video test also serves the file from a loopback socket.
 */
package com.welnezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.welnezo.cby_switch.CbySwitchActivity;
import com.welnezo.device.FakeDevices;
import com.welnezo.service.BleDeviceList;
import com.welnezo.tools.AppInfo;
import com.welnezo.view.MtOKInfoDialog;

import ss.com.bannerslider.FullscreenVideoActivity;
import ss.com.bannerslider.viewholder.VideoSlideViewHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;

/** The home scan, tiles, sub-menus (routing), disclaimer, links. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Runs after every test, failed ones included, so each test starts from whatever
     * StartUpTest.closeAll leaves behind.
     */
    @After
    public void close() {
        StartUpTest.closeAll();
    }


    /** Opens home with these devices in range and lets one 4-s scan round finish. */
    static Activity home(String devices) throws Exception {
        FakeDevices.install(RuntimeEnvironment.getApplication(), devices);
        Activity home = StartUpTest.open(".HomeActivity");
        // The expected count is the number of ';'-separated entries, so "3;4" waits for 2 devices.
        // The boolean from await is not asserted here.
        FakeDevices.await(() -> BleDeviceList.getInstance().getSize() == devices.split(";").length, 20000);
        // idleFor moves Robolectric's clock 5 s ahead on the main looper, so the delayed tasks of
        // the 4-s round run without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return home;
    }

    /**
     * Clicks, idles the main looper so posted work runs, then returns the next started intent.
     * Tests compare it with null where a tap should only change views.
     */
    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return StartUpTest.next();
    }

    @Test
    public void scanLightsFamiliesAndTilesOpenTheirScreens() throws Exception {
        // Each entry is an LED type, as FamilyScreensTest installs String.valueOf(ledType). Here
        // that means types 3 and 4.
        Activity home = home("3;4");
        assertEquals(SeriesActivity.class.getName(), click(home, R.id.series).getComponent().getClassName());
        Intent controller = click(home, R.id.switch_controller);
        assertEquals(ControllerActivity.class.getName(), controller.getComponent().getClassName());
        // backgroundView is indexed by LED type. Only the types in range, 3 and 4, are expected to
        // be true; 0 and 10 serve as absent samples.
        boolean[] lit = controller.getBooleanArrayExtra("backgroundView");
        assertTrue(lit[3] && lit[4] && !lit[0] && !lit[10]);
        assertTrue(controller.hasExtra("Switch_Mac_Address"));
        // With no hub in range the tile starts no screen and shows its sub-menu instead.
        assertEquals(null, click(home, R.id.tvhub)); // no hub in range: its sub-menu opens
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_sub_hub).getVisibility());
        click(home, R.id.btn_sub_hub_close);
        assertEquals(View.GONE, home.findViewById(R.id.rl_sub_hub).getVisibility());
    }

    @Test
    public void switchPanelsOpenWithTheirLedType() throws Exception {
        Activity home = home("10;11");
        // Types 10 and 11 are both in range, so the tile cannot pick one screen and shows the
        // switch sub-menu.
        assertEquals(null, click(home, R.id.switch_controller)); // two kinds: the sub-menu
        Intent six = click(home, R.id.sub_cby_switch_6light);
        assertEquals(CbySwitchActivity.class.getName(), six.getComponent().getClassName());
        // The six-light entry passes LED type 11 as an int extra. The sub-menu is then expected to
        // close.
        assertEquals(11, six.getIntExtra("LED_TYPE", 0));
        assertEquals(View.GONE, home.findViewById(R.id.rl_sub_switch_controller).getVisibility());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() throws Exception {
        Activity home = home("3");
        // Bluetooth is switched off only after the scan round, so the devices are already listed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Clearing the static dialog reference ensures the assertions below see the dialog created
        // by this tap, not one left from earlier.
        MtOKInfoDialog.infoDialog = null;
        assertEquals(null, click(home, R.id.series));
        assertTrue(MtOKInfoDialog.infoDialog.isShowing());
        assertEquals(home.getString(R.string.info_enable_bluetooth),
                shadowOf(MtOKInfoDialog.infoDialog).getMessage().toString());
    }

    /**
     * The disclaimer is found as the showing dialog that contains the cb_ischeck box. It returns
     * null when no such dialog is showing.
     */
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
        // A second opening after agreeing with the box ticked must show no disclaimer, so the
        // choice has to outlast the activity.
        StartUpTest.open(".HomeActivity");
        assertEquals(null, warning());
    }

    @Test
    public void assistantIntentRoutesByLedType() throws Exception {
        // An assistant shortcut names the family by a string LED_TYPE. It must route to
        // SeriesActivity and pass PRESET_NAME and SHORTCUT_ID through unchanged.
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
        // The social icon passes the page address as the "url" extra; the share icon opens
        // WebviewActivity.
        assertEquals("https://www.facebook.com/examplebrand/",
                click(home, R.id.facebook_icon).getStringExtra("url"));
        assertEquals(WebviewActivity.class.getName(), click(home, R.id.share_icon).getComponent().getClassName());
    }

    @Test
    public void bannerSliderShowsCachedBannersAndOpensTheirLink() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Banners are looked up in <cache dir>/<app_name>/SlideShow. The names end in the
        // image_ids from the config below, a1 and clip7, so both count as already cached.
        File dir = new File(AppInfo.getAppCacheDir(app), app.getString(R.string.app_name) + "/SlideShow");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "BANNER_US_SHOPIFY_a1.jpg"))) {
            // A real 40x20 JPEG is written so the image page has something it can decode.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        File video = new File(dir, "BANNER_US_SHOPIFY_clip7.mp4");
        // The video only has to exist: the test checks the path handed to the player, not its
        // contents.
        Files.write(video.toPath(), new byte[64]);
        File config = new File(app.getFilesDir(), "remote_config.json"); // what the Remote Config server answers
        // The key's value is itself a JSON array held in a string, so its quotes are escaped
        // twice. One entry has a link_url, the other a video_url.
        Files.write(config.toPath(), ("{\"banner_image_us_shopify\":\"[{\\\"image_id\\\":\\\"a1\\\","
                + "\\\"image_url\\\":\\\"https://cdn.example/a1.jpg\\\",\\\"link_url\\\":\\\"https://shop.example/a1\\\"},"
                + "{\\\"image_id\\\":\\\"clip7\\\",\\\"video_url\\\":\\\"https://cdn.example/clip7.mp4\\\"}]\"}").getBytes());
        // The property sends the app's config fetch to this file.
        System.setProperty("remoteconfig.url", config.toURI().toString());
        try {
            Activity home = StartUpTest.open(".HomeActivity");
            ViewGroup slider = home.findViewById(R.id.slider);
            ViewPager2 pager = (ViewPager2) slider.getChildAt(0);
            // Two items are expected: the image page at position 0 and the video page at 1.
            FakeDevices.await(() -> pager.getAdapter().getItemCount() == 2, 10000);
            RecyclerView pages = (RecyclerView) pager.getChildAt(0);
            // The slider needs a measure and layout pass before the RecyclerView binds pages;
            // without it findViewHolderForAdapterPosition returns null.
            layOut(slider);
            // Tapping the image page should start an ACTION_VIEW intent for its link_url.
            pages.findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent link = StartUpTest.next();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("https://shop.example/a1", link.getDataString());

            // Jumping without smooth scroll and laying out again makes the holder for position 1
            // exist.
            pager.setCurrentItem(1, false);
            layOut(slider);
            VideoSlideViewHolder page = (VideoSlideViewHolder) pages.findViewHolderForAdapterPosition(1);
            page.itemView.findViewById(R.id.fullscreen_button).performClick();
            ShadowActivity.IntentForResult fullscreen = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(3333, fullscreen.requestCode);
            assertEquals(FullscreenVideoActivity.class.getName(), fullscreen.intent.getComponent().getClassName());
            // The extra holds the cached file's local path, not the video_url from the config.
            assertEquals(video.getPath(), fullscreen.intent.getStringExtra("videoUrl"));
            Activity player = StartUpTest.launch(fullscreen.intent).get();
            // The player's first content child is the VideoView. It must have the cached path and
            // be in the started state.
            ShadowVideoView screen = shadowOf((VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0));
            assertEquals(video.getPath(), screen.getVideoPath());
            assertEquals(ShadowVideoView.START, screen.getCurrentVideoState());
        } finally {
            // The property is cleared even on failure so later tests do not read this config.
            System.clearProperty("remoteconfig.url");
        }
    }

    /** A video download that breaks off leaves no part of the file, which would count as cached. */
    @Test
    public void aBrokenVideoDownloadLeavesNoFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // This is where the app would cache the video with image_id clip8.
        File video = new File(AppInfo.getAppCacheDir(app), app.getString(R.string.app_name) + "/SlideShow/clip8.mp4");
        // Registering free blocks for the cache dir gives the download room to proceed.
        ShadowStatFs.registerStats(AppInfo.getAppCacheDir(app), 100000, 50000, 50000); // room for downloads
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 takes any free port. The backlog is 1 and the socket binds to loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            File config = new File(app.getFilesDir(), "remote_config.json");
            Files.write(config.toPath(), ("{\"banner_image_us_shopify\":\"[{\\\"image_id\\\":\\\"clip8\\\","
                    + "\\\"video_url\\\":\\\"http://127.0.0.1:" + server.getLocalPort() + "/clip8.mp4\\\"}]\"}").getBytes());
            System.setProperty("remoteconfig.url", config.toURI().toString());
            Thread serve = new Thread(() -> {
                // The chunk size 400 is hex for 1024 bytes, but only 100 are sent. The server
                // keeps the socket open until the app has written those 100 bytes to the file, so
                // the drop comes mid-download.
                try (Socket client = server.accept()) { // 100 of 1024 bytes, then the connection drops
                    client.getInputStream().read(new byte[4096]);
                    client.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n" + "x".repeat(100)).getBytes());
                    client.getOutputStream().flush();
                    while (video.length() < 100) Thread.sleep(10);
                } catch (Exception e) {
                    // The exception ends only this thread; the test sees it as the thread dying.
                    throw new RuntimeException(e);
                }
            });
            // A daemon thread cannot keep the JVM running if accept never returns.
            serve.setDaemon(true);
            serve.start();
            StartUpTest.open(".HomeActivity");
            // When the server thread has ended, the partial file has been written and the
            // connection closed.
            assertTrue(FakeDevices.await(() -> !serve.isAlive(), 20000));
            // The app must then delete the partial file rather than leave it to count as cached.
            assertTrue(FakeDevices.await(() -> !video.exists(), 5000));
        } finally {
            System.clearProperty("remoteconfig.url");
        }
    }

    private static void layOut(View slider) {
        // Exact 720x360 specs give the pages a fixed size.
        slider.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, 720, 360);
    }

    @Test
    public void newMemberEventHighlightsItsIcon() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File events = new File(app.getFilesDir(), "firestore/profiles/member/events.json");
        events.getParentFile().mkdirs();
        // Two member events are stored with different issueDate seconds. The later one is
        // 1760000000.
        Files.write(events.toPath(), "[{\"issueDate\":{\"seconds\":1700000000}},{\"issueDate\":{\"seconds\":1760000000}}]".getBytes());
        Activity home = home("3");
        ImageView icon = home.findViewById(R.id.img_larry_chen);
        // The icon switching to its highlighted drawable shows that an event newer than the stored
        // time was found. The stored time defaults to 0 on a first run.
        assertTrue(FakeDevices.await(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_larry_chen, 10000));
        assertEquals(WebviewActivity.class.getName(), click(home, R.id.img_larry_chen).getComponent().getClassName());
        // After the tap, the preference holds the larger issueDate of the two events.
        assertEquals(1760000000L, app.getSharedPreferences("com.welnezo.preferences", Context.MODE_PRIVATE).getLong("memberLastUpdateTime", 0));
    }
}
