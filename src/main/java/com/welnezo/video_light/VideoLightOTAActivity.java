/*
 * Runs a firmware update for one connected Bluetooth light, chosen by the MAC address passed in
 * the intent. The firmware file is downloaded first while a timer fills the progress bar to 80%.
 * The YModem transfer over BLE fills the remaining 20%, and it starts only when the device sends a
 * single 0x43 byte through the characteristic-changed callback. A one-second watchdog counts ticks
 * without a successful BLE write and switches to the failure screen after four of them. Losing the
 * connection to that device, or a failure, closes the screen after a one-second delay.
 */
package com.welnezo.video_light;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;

import com.bw.yml.Lg;
import com.bw.yml.YModem;
import com.bw.yml.YModemListener;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleDataCountCallback.CharacteristicChangedCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Response;
import com.welnezo.BaseActivity;
import com.welnezo.R;
import com.welnezo.video_light.tools.VideoLightControl;

import java.io.File;

public class VideoLightOTAActivity extends BaseActivity implements CharacteristicChangedCallback {
    /**
     * Intent extra keys this activity reads in onCreate.
     */
    public static String MAC = "VIDEO_LIGHT_OTA_MAC";
    public static String OTA_VERSION = "VIDEO_LIGHT_OTA_OTA_VERSION";
    public static String OTA_URL = "VIDEO_LIGHT_OTA_OTA_URL";
    public static String OTA_IS_ENFORCE_UPDATE = "VIDEO_LIGHT_OTA_OTA_IS_ENFORCE_UPDATE";
    private Group mGroupDefault;
    private Group mGroupUpdating;
    private Group mGroupSuccess;
    private Group mGroupFail;
    private String mMac;
    private String latestVersion;
    private BleDevice bleDevice;
    /**
     * Created in firmwareUpdate; from then on, incoming notifications are forwarded to it while
     * isStarted is true.
     */
    private YModem yModem;
    /**
     * Set on the first data block the transfer hands out for writing, and cleared on success or
     * failure, so a second 0x43 byte does not restart an update that is already running.
     */
    private boolean isStarted;
    private File file;
    private final String FILE_NAME = "G3PDevices";
    /**
     * Watchdog tick counter: mOtaRunnable increments it each second and each successful BLE write
     * resets it to 0.
     */
    private int flagFail = 0;
    /**
     * Simulated download percentage, stepped from 1 to 80 by mDownloadRunnable.
     */
    private int flagDownload = 0;
    private String mDownloadUrl = "";
    private ProgressBar pbUpdating;
    private TextView txtUpdatingValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_light_ota, R.color.background);
        mGroupDefault = findViewById(R.id.gp_state_default);
        mGroupUpdating = findViewById(R.id.gp_state_updating);
        mGroupSuccess = findViewById(R.id.gp_state_success);
        mGroupFail = findViewById(R.id.gp_state_fail);
        findViewById(R.id.txt_not_now).setOnClickListener(view -> finish());
        TextView txtUpdateNow = findViewById(R.id.txt_update_now);
        mMac = getIntent().getStringExtra(MAC);
        latestVersion = getIntent().getStringExtra(OTA_VERSION);
        mDownloadUrl = getIntent().getStringExtra(OTA_URL);
        // If set, the update starts at once, without waiting for the user to tap update.
        boolean isEnforceUpdate = getIntent().getBooleanExtra(OTA_IS_ENFORCE_UPDATE, false);
        pbUpdating = findViewById(R.id.pb_updating);
        txtUpdatingValue = findViewById(R.id.txt_updating_value);
        TextView txtVersion = findViewById(R.id.txt_version);
        txtVersion.setText(getString(R.string.video_light_version) + "\n" + latestVersion);
        txtUpdateNow.setOnClickListener(view -> startUpdate());
        // Registered here and removed in onDestroy, so notifications reach change() only while
        // this screen exists.
        BleManager.getInstance().addCharacteristicChangedCallback(this);
        // May be null if the MAC is not currently connected, and firmwareUpdate then does nothing.
        bleDevice = BleManager.getInstance().getConnectedDevice(mMac);
        VideoLightControl.getsInstance().addListener(stateListener);
        if (isEnforceUpdate) {
            startUpdate();
        }
    }

    private void backToDeviceList() {
        // The one-second delay keeps the failure or disconnect state visible before the activity
        // closes.
        new Handler().postDelayed(this::finish, 1000);
    }

    private void downLoad() {
        String url = mDownloadUrl;
        String path = getCacheDir() + "/download";
        // Tagged with this activity so onDestroy can cancel the request by tag.
        OkGo.<File>get(url).tag(this).execute(new FileCallback(path, FILE_NAME) {
            @Override
            public void onSuccess(Response<File> response) {
                file = response.body();
                // Starts the watchdog when the file arrives, so an update that never begins still
                // ends on the failure screen about four seconds later.
                mHandler.post(mOtaRunnable);
                if (bleDevice != null && BleManager.getInstance().isConnected(bleDevice.getMac()))
                    BleManager.getInstance().getDataComonent().sendUpdateOrder(bleDevice.getMac());
            }

            @Override
            public void onError(Response<File> response) {
                super.onError(response);
                // Posting the watchdog on error too means a failed download reaches setUI(3) and
                // closes the screen after about four seconds.
                mHandler.post(mOtaRunnable);
                Toast.makeText(VideoLightOTAActivity.this, "download fail", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startUpdate() {
        downLoad();
        // Progress display starts together with the real download and is independent of its actual
        // progress.
        mDownloadHandler.post(mDownloadRunnable);
        setUI(1);
    }

    /**
     * 1 shows the updating group, 2 the success group, 3 the failure group (and schedules finish),
     * and any other value the default group; every group is hidden first, so only one is visible.
     */
    private void setUI(int net) {
        mGroupDefault.setVisibility(View.GONE);
        mGroupUpdating.setVisibility(View.GONE);
        mGroupSuccess.setVisibility(View.GONE);
        mGroupFail.setVisibility(View.GONE);
        switch (net) {
            case 1:
                mGroupUpdating.setVisibility(View.VISIBLE);
                break;
            case 2:
                mGroupSuccess.setVisibility(View.VISIBLE);
                break;
            case 3:
                mGroupFail.setVisibility(View.VISIBLE);
                backToDeviceList();
                break;
            default:
                mGroupDefault.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void change(byte[] value, BleDevice bleDevice) {
        String s = HexUtil.formatHexString(value, false);
        // A single 0x43 byte is the YModem receiver's request to start a CRC transfer; it is
        // honoured only from the device this screen targets and only when no transfer is running.
        if ("43" .equals(s) && bleDevice.getMac().equals(this.bleDevice.getMac()) && !isStarted) {
            firmwareUpdate(this.file);
        } else {
            // Every other notification, such as ACK or NAK bytes, feeds the running transfer so it
            // can send the next block or resend one.
            if (yModem != null && isStarted) yModem.onReceiveData(value);
        }
    }

    @Override
    public void notifySuccess(BleDevice bleDevice) {

    }

    private void firmwareUpdate(File file) {
        // A null file means the download has not finished or failed, so the device's start request
        // is ignored.
        if (file == null) return;
        if (bleDevice != null) {
            yModem = new YModem.Builder()
                    .with(this)
                    .filePath(file.getAbsolutePath())
                    .fileName(file.getName() + ".bin")
                    .checkMd5("")
                    .sendSize(128)
                    .callback(new YModemListener() {
                        @Override
                        public void onDataReady(byte[] sendBuffer) {
                            isStarted = true;
                            Lg.f("发送数据： " + HexUtil.formatHexString(sendBuffer, true));
                            // Each block is written to one fixed service/characteristic pair on
                            // the target device.
                            BleManager.getInstance().write(bleDevice,
                                    "0000ffe0-0000-1000-8000-00805f9b34fb",
                                    "0000ffe1-0000-1000-8000-00805f9b34fb",
                                    sendBuffer, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            flagFail = 0;
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                        }

                        @Override
                        public void onProgress(int index, int count) {
                            // Maps transfer progress onto the 80 to 100 range left after the
                            // download phase: for example index 64 of count 128 gives 0.5 × 20 +
                            // 80 = 90%.
                            int plus = (int) (((float) index / count) * 20) + 80;
                            String txt = plus + "%";
                            txtUpdatingValue.setText(txt);
                            pbUpdating.setProgress(plus);
                        }

                        @Override
                        public void onSuccess() {
                            isStarted = false;
                            // Stopping the watchdog here keeps it from replacing the success
                            // screen with the failure screen.
                            mHandler.removeCallbacks(mOtaRunnable);
                            setUI(2);
                            // Stores the version string with its first 12 characters removed, so
                            // latestVersion must have at least 12 characters.
                            VideoLightControl.getsInstance().setVersion(mMac, latestVersion.substring(12));
                        }

                        @Override
                        public void onFailed(String error) {
                            isStarted = false;
                        }
                    }).build();
            yModem.start();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the download and stops the transfer, the callbacks and both timers, so none of
        // them reach this activity's views after it is destroyed.
        OkGo.getInstance().cancelTag(this);
        VideoLightControl.getsInstance().removeListener(stateListener);
        if (yModem != null)
            yModem.stop();
        BleManager.getInstance().removeCharacteristicChangedCallback(this);
        mHandler.removeCallbacks(mOtaRunnable);
        mDownloadHandler.removeCallbacks(mDownloadRunnable);
    }

    private final Handler mHandler = new Handler();
    private final Runnable mOtaRunnable = new Runnable() {
        @Override
        public void run() {
            // Four ticks without a write reset fail the update: the run that sees 4 is the fifth,
            // about four seconds after the first post.
            if (flagFail >= 4) {
                setUI(3);
                return;
            }
            flagFail++;
            mHandler.postDelayed(this, 1000);
        }
    };
    private final Handler mDownloadHandler = new Handler();
    private final Runnable mDownloadRunnable = new Runnable() {
        @Override
        public void run() {
            flagDownload++;
            String txt = flagDownload + "%";
            txtUpdatingValue.setText(txt);
            pbUpdating.setProgress(flagDownload);
            // Reposts every 10 ms until the value reaches 80, so this phase takes about 0.8
            // seconds.
            if (flagDownload < 80)
                mDownloadHandler.postDelayed(this, 10);
        }
    };

    private final VideoLightControl.StateListener stateListener = new VideoLightControl.StateListener() {
        @Override
        public void onStateChanged(VideoLightControl.Device device) {

        }

        @Override
        public void onPowerChange(String s, boolean b) {

        }

        @Override
        public void onConnectChanged(String s, boolean b) {
            // Only a disconnect of this screen's own device closes the screen.
            if (mMac.equals(s) && !b)
                backToDeviceList();
        }

        @Override
        public void onSearchChange(String s, boolean b) {

        }
    };
}
