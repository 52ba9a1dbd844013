/*
 * Runs a two-stage Bluetooth firmware update for a switch device: first the part reached through
 * the switch link, then the one through the control link. The user's buttons and broadcasts from
 * the Bluetooth layer drive it. Each stage downloads its image into the cache directory and queues
 * a file-check command carrying the size and CRC-32. The first prepare broadcast then starts a
 * background thread that sends the file in 128-byte packets, one per prepare broadcast. A
 * one-second watchdog on the main handler fails the update when about four ticks pass without a
 * prepare broadcast. A state broadcast ends the stage by moving on to the control part, reporting
 * success or reporting failure, and setUI swaps the visible layout to match.
 */
package com.welnezo.cby_switch;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.welnezo.BaseActivity;
import com.welnezo.R;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.service.BlueToothService;
import com.welnezo.tools.PackageCmdData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CbySwitchOTAActivity extends BaseActivity {
    /**
     * Selects which of the four state layouts setUI shows. The two updating states also decide
     * which part's label and version stay visible, and the reader thread stops sending once the
     * state is neither of them.
     */
    private enum SwitchOtaState {
        SWITCH_UPDATING,
        CONTROL_UPDATING,
        UPDATE_SUCCESS,
        UPDATE_FAIL,
        DEFAULT_STATE
    }
    private final String LOG_TAG = this.getClass().getSimpleName();

    /**
     * Intent extra keys that the caller fills in. A missing version is read as 0 and shown as
     * "v.0", and a missing or empty URL makes that part be skipped.
     */
    public static final String MAC = "CBY_SWITCH_OTA_MAC";
    public static final String OTA_SWITCH_URL = "CBY_SWITCH_OTA_SWITCH_URL";
    public static final String OTA_CONTROL_URL = "CBY_SWITCH_OTA_CONTROL_URL";
    public static final String OTA_SWITCH_VERSION = "CBY_SWITCH_OTA_SWITCH_VERSION";
    public static final String OTA_CONTROL_VERSION = "CBY_SWITCH_OTA_CONTROL_VERSION";

    /**
     * Both parts download to fixed names in the cache directory, so a retry overwrites the
     * previous image and readFile can reopen the same file by name.
     */
    private static final String SWITCH_UPDATE_FILE_NAME = "switch_update_file.bin";
    private static final String CONTROL_UPDATE_FILE_NAME = "control_update_file.bin";
    /**
     * Watchdog tick count. mOtaRunnable increments it once per second, and every prepare broadcast
     * and every startUpdate call reset it to 0.
     */
    private int mFlagFail = 0;

    /**
     * True while the control part is being updated. downloadFile, readFile and each OTA command
     * read it to choose the link, the file and the part flag.
     */
    private boolean mIsControl = false;

    private String mCurrentAddress;
    private String mSerUuid;
    private String mSwitchUpdateLink;
    private String mControlUpdateLink;

    /**
     * Handshake between the main thread and the reader thread. Each prepare broadcast sets it, and
     * the reader clears it before sending one packet, so at most one packet waits for a reply. It
     * is volatile so the reader's polling loop sees the broadcast's write.
     */
    private volatile boolean flagOTAFileGetCallBack;

    /**
     * Lets only the first prepare broadcast of a stage start readFile; startUpdate re-arms it for
     * each stage.
     */
    private boolean flagPrepare = true;

    private ConstraintLayout mClDefault;
    private ConstraintLayout mClUpdating;
    private ConstraintLayout mClFail;
    private ConstraintLayout mClSuccess;
    private TextView mTxtTitle;
    private TextView mTxtSwitchPanel;
    private TextView mTxtPowerHub;
    private TextView mTxtSwitchVersion;
    private TextView mTxtControlVersion;
    private ProgressBar mPbUpdating;
    private TextView mTxtUpdatingValue;
    private SwitchOtaState mCurrentOtaState = SwitchOtaState.DEFAULT_STATE;

    private BleCmdList mBleCmdList;
    private BlueToothService mService = null;

    private final Handler mHandler = new Handler();
    /**
     * Posted by startUpdate with mFlagFail at 0, it runs at once and then every second, taking the
     * count 0→1→2→3→4. On the fifth run, about four seconds in, it shows the failure layout and
     * stops re-posting itself. A prepare broadcast resets the count and restarts that window, so
     * the download with its first reply, and each packet's reply, must each arrive within it.
     */
    private final Runnable mOtaRunnable = new Runnable() {
        @Override
        public void run() {
            if (mFlagFail >= 4) {
                setUI(SwitchOtaState.UPDATE_FAIL);
            } else {
                mFlagFail++;
                mHandler.postDelayed(mOtaRunnable, 1000);
            }
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // If initialize fails, finish() ends the activity, and onDestroy then unbinds the
            // service and unregisters the receiver.
            mService = ((BlueToothService.LocalBinder) service).getService();
            if (!mService.initialize()) {
                Log.e(LOG_TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cby_switch_ota, R.color.background);

        mBleCmdList = BleCmdList.getInstance();
        initService();

        // The service UUID arrives under the literal key "SER_UUID" rather than one of the
        // constants above. Every command builder passes it to BleServiceConfig and BleCmd.
        mCurrentAddress = getIntent().getStringExtra(MAC);
        mSerUuid = getIntent().getStringExtra("SER_UUID");

        int switchVersion = getIntent().getIntExtra(OTA_SWITCH_VERSION, 0);
        int controlVersion = getIntent().getIntExtra(OTA_CONTROL_VERSION, 0);
        mSwitchUpdateLink = getIntent().getStringExtra(OTA_SWITCH_URL);
        mControlUpdateLink = getIntent().getStringExtra(OTA_CONTROL_URL);

        mTxtTitle = findViewById(R.id.txt_title_update_fw);
        mTxtSwitchPanel = findViewById(R.id.txt_switch_panel);
        mTxtPowerHub = findViewById(R.id.txt_power_hub);

        mTxtSwitchVersion = findViewById(R.id.txt_switch_version);
        String switchVersionStr = "v." + switchVersion;
        mTxtSwitchVersion.setText(switchVersionStr);

        mTxtControlVersion = findViewById(R.id.txt_control_version);
        String controlVersionStr = "v." + controlVersion;
        mTxtControlVersion.setText(controlVersionStr);

        //default layout
        mClDefault = findViewById(R.id.cl_state_default);
        TextView txtNotNow = findViewById(R.id.txt_not_now);
        txtNotNow.setOnClickListener(view -> finish());
        TextView txtUpdateNow = findViewById(R.id.txt_update_now);
        // Always starts with the switch part; downloadFile moves on to the control part by itself
        // when the switch link is empty.
        txtUpdateNow.setOnClickListener(view -> {
            startUpdate(false);
        });

        //updating layout
        mClUpdating = findViewById(R.id.cl_state_updating);

        //success layout
        mClSuccess = findViewById(R.id.cl_state_success);
        TextView txtOk = findViewById(R.id.txt_ok);
        txtOk.setOnClickListener(view -> finish());

        //fail layout
        mClFail = findViewById(R.id.cl_state_fail);
        TextView txtCancel = findViewById(R.id.txt_cancel);
        txtCancel.setOnClickListener(view -> finish());

        TextView txtTryAgain = findViewById(R.id.txt_try_again);
        // Restarts from the switch part. After a success reply has blanked mSwitchUpdateLink, that
        // start falls straight through to the control part.
        txtTryAgain.setOnClickListener(view -> {
            startUpdate(false);
        });

        mPbUpdating = findViewById(R.id.pb_updating);
        mTxtUpdatingValue = findViewById(R.id.txt_updating_value);

        setUI(SwitchOtaState.DEFAULT_STATE);
        // Registered once until onDestroy, so an update keeps running while the screen is stopped.
        addBroadCastReceiver();
    }

    private void initService() {
        Intent gattServiceIntent = new Intent(this, BlueToothService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Resets the watchdog count, the progress and the prepare flag before posting the watchdog,
     * because the previous stage may have left them at their final values. It then shows the
     * matching updating layout and starts the asynchronous download. The buttons call it with
     * false, and downloadFile or a success reply call it with true.
     */
    private void startUpdate(boolean isControl) {
        mIsControl = isControl;
        mFlagFail = 0;
        setOTAProgress(0);
        flagPrepare = true;
        mHandler.post(mOtaRunnable);
        setUI(isControl ? SwitchOtaState.CONTROL_UPDATING : SwitchOtaState.SWITCH_UPDATING);
        File folder = new File(getCacheDir(), isControl ? CONTROL_UPDATE_FILE_NAME : SWITCH_UPDATE_FILE_NAME);
        downloadFile((isControl ? mControlUpdateLink : mSwitchUpdateLink), folder);
    }

    private void setUI(SwitchOtaState state) {
        // runOnUiThread lets the OkHttp callback thread and the reader thread call this. The state
        // field is assigned inside the posted block, so it changes together with the UI. All four
        // layouts are hidden first, so exactly one is visible afterwards.
        runOnUiThread(() -> {
            mCurrentOtaState = state;
            mClDefault.setVisibility(View.GONE);
            mClUpdating.setVisibility(View.GONE);
            mClSuccess.setVisibility(View.GONE);
            mClFail.setVisibility(View.GONE);
            switch (mCurrentOtaState) {
                case SWITCH_UPDATING:
                    mTxtPowerHub.setVisibility(View.GONE);
                    mTxtControlVersion.setVisibility(View.GONE);
                    mTxtSwitchPanel.setVisibility(View.VISIBLE);
                    mTxtSwitchVersion.setVisibility(View.VISIBLE);
                    mTxtTitle.setText(R.string.label_update_firmware);
                    mClUpdating.setVisibility(View.VISIBLE);
                    break;
                case CONTROL_UPDATING:
                    mTxtSwitchPanel.setVisibility(View.GONE);
                    mTxtSwitchVersion.setVisibility(View.GONE);
                    mTxtPowerHub.setVisibility(View.VISIBLE);
                    mTxtControlVersion.setVisibility(View.VISIBLE);
                    mTxtTitle.setText(R.string.label_update_firmware);
                    mClUpdating.setVisibility(View.VISIBLE);
                    break;
                case DEFAULT_STATE:
                    mTxtSwitchPanel.setVisibility(View.VISIBLE);
                    mTxtSwitchVersion.setVisibility(View.VISIBLE);
                    mTxtPowerHub.setVisibility(View.VISIBLE);
                    mTxtControlVersion.setVisibility(View.VISIBLE);
                    mTxtTitle.setText(R.string.label_update_firmware_version);
                    mClDefault.setVisibility(View.VISIBLE);
                    break;
                case UPDATE_SUCCESS:
                    mTxtSwitchPanel.setVisibility(View.VISIBLE);
                    mTxtSwitchVersion.setVisibility(View.VISIBLE);
                    mTxtPowerHub.setVisibility(View.VISIBLE);
                    mTxtControlVersion.setVisibility(View.VISIBLE);
                    mTxtTitle.setText(R.string.label_update_firmware_version);
                    mClSuccess.setVisibility(View.VISIBLE);
                    break;
                case UPDATE_FAIL:
                    mTxtSwitchPanel.setVisibility(View.VISIBLE);
                    mTxtSwitchVersion.setVisibility(View.VISIBLE);
                    mTxtPowerHub.setVisibility(View.VISIBLE);
                    mTxtControlVersion.setVisibility(View.VISIBLE);
                    mTxtTitle.setText(R.string.label_update_firmware_version);
                    mClFail.setVisibility(View.VISIBLE);
                    break;
                default:
                    throw new IllegalArgumentException("unknown ota status");
            }
        });
    }

    public void downloadFile(String urlString, File destinationFile) {
        // An absent link means that part is skipped: the watchdog is stopped, the switch stage
        // hands over to the control stage, and the control stage ends in success. With both links
        // empty, Update now goes straight to the success layout.
        if (urlString == null || urlString.equals("")) {
            mHandler.removeCallbacks(mOtaRunnable);
            if (mIsControl) {
                setUI(SwitchOtaState.UPDATE_SUCCESS);
            } else {
                startUpdate(true);
            }
            return;
        }

        // A new client is built per call. enqueue runs the callbacks on an OkHttp background
        // thread, which is why results go through setUI.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(urlString).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Handle download failure
                setUI(SwitchOtaState.UPDATE_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        // Streams the body to the cache file in 8 KB chunks. Try-with-resources
                        // closes both streams before the file's length and CRC are read.
                        try (InputStream inputStream = responseBody.byteStream();
                             FileOutputStream outputStream = new FileOutputStream(destinationFile)) {

                            byte[] buffer = new byte[8192];
                            int bytesRead;

                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                        }

                        // Queues the file-check command with the downloaded size and CRC-32; the
                        // prepare broadcast that follows is what starts readFile. If writing
                        // throws before this line, no check is sent and only the watchdog can end
                        // the stage.
                        addCmdOTAFileCheck(mIsControl, destinationFile.length(), getCRC32(destinationFile));
                    }
                } else {
                    // A non-successful HTTP status closes the response and shows the failure
                    // layout at once.
                    response.close();
                    setUI(SwitchOtaState.UPDATE_FAIL);
                }
            }
        });
    }

    private void readFile() {
        // Runs on its own thread because it blocks: it polls the handshake flag every 100 ms
        // between packets and sleeps five seconds before the finish command.
        new Thread(() -> {
            File sourceFile = new File(getCacheDir(), mIsControl ? CONTROL_UPDATE_FILE_NAME : SWITCH_UPDATE_FILE_NAME);
            long fileSize = sourceFile.length();
            int numberOfPackets = 0;
            flagOTAFileGetCallBack = true;
            try {
                InputStream inputStream = new FileInputStream(sourceFile.getPath());
                byte[] buffer = new byte[128];
                int bytesRead;
                // Example: a 1000-byte file is read as seven 128-byte chunks and one 104-byte
                // chunk, sent as packets 0 to 7. An empty file reads -1 at once, so no packets are
                // sent and the progress division never runs.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    //add data packet
                    byte[] dataToSend;
                    // A short final chunk is copied to an exact-length array so the packet carries
                    // only the bytes just read. Full chunks are passed as the shared buffer
                    // itself.
                    if (bytesRead < buffer.length) {
                        dataToSend = new byte[bytesRead];
                        System.arraycopy(buffer, 0, dataToSend, 0, bytesRead);
                    } else {
                        dataToSend = buffer;
                    }
                    // Waits for the reply to the previous packet. It gives up and closes the
                    // stream if the activity is destroyed or the state has left both updating
                    // states, for example after the watchdog or a state broadcast showed failure.
                    while (!flagOTAFileGetCallBack) {
                        if (isDestroyed() || !(mCurrentOtaState == SwitchOtaState.CONTROL_UPDATING || mCurrentOtaState == SwitchOtaState.SWITCH_UPDATING)) {
                            inputStream.close();
                            return;
                        }
                        Thread.sleep(100);
                    }

                    flagOTAFileGetCallBack = false;
                    addCmdOTAFile(mIsControl, numberOfPackets, dataToSend);

                    numberOfPackets++;
                    // Progress counts every packet as 128 bytes: with a 1000-byte file, packet 1
                    // gives 128*100/1000 = 12 %. The 100L makes the multiplication and the
                    // division run in long.
                    setOTAProgress((int) (numberOfPackets * 128 * 100L / fileSize));
                }
                // After the last packet is handed over the watchdog is stopped, so the five-second
                // pause and the wait for the state broadcast cannot trip it.
                mHandler.removeCallbacks(mOtaRunnable);
                Thread.sleep(5000);
                inputStream.close();

                addCmdOTAFileFinish(mIsControl);
            } catch (FileNotFoundException e) {
                // Any read or interrupt failure is rethrown unchecked, which ends this thread
                // without sending the finish command.
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    /**
     * Posts to the UI thread because readFile calls it from its worker thread; startUpdate calls
     * it with 0 at the start of each stage.
     */
    private void setOTAProgress(int percent) {
        runOnUiThread(() -> {
            String stringBuilder = percent +
                    "%";
            mTxtUpdatingValue.setText(stringBuilder);
            mPbUpdating.setProgress(percent);
        });
    }

    /**
     * Computes the CRC-32 of the whole file in 1 KB chunks. The returned long holds the unsigned
     * 32-bit value, from 0 to 4294967295, that the file-check command carries.
     */
    private long getCRC32(File file) throws IOException {
        CRC32 crc32 = new CRC32();
        FileInputStream fileInputStream = new FileInputStream(file);

        byte[] buffer = new byte[1024];
        int bytesRead;

        while ((bytesRead = fileInputStream.read(buffer)) != -1) {
            crc32.update(buffer, 0, bytesRead);
        }

        fileInputStream.close();

        return crc32.getValue();
    }

    /**
     * send command get switch version
     */
    private void addCmdGetSwitchVersion() {
        // Does nothing without a device address or when BleServiceConfig reports the service
        // closed; the same two guards open every command builder below. It is queued after every
        // success or failure state reply to read the version back.
        if (mCurrentAddress != null && !mCurrentAddress.isEmpty()) {
            if (BleServiceConfig.isServiceClose(mSerUuid, null)) {
                return;
            }
            String chaUuid = "0000FF01-0000-1000-8000-00805F9B34FB";
            BleCmd cmd = new BleCmd(mSerUuid, chaUuid, mCurrentAddress, 0, null);//Initialize write command to be sent
            cmd.data = PackageCmdData.getCbySwitchVersion(cmd, false);

            mBleCmdList.addTopCmd(cmd, mCurrentAddress);
        }
    }

    /**
     * send command ota file check
     */
    private void addCmdOTAFileCheck(boolean isControl, long fileLength, long crc) {
        // Check if the address is not null and not empty
        if (mCurrentAddress != null && !mCurrentAddress.isEmpty()) {
            // Check if the service is in closing state
            if (BleServiceConfig.isServiceClose(mSerUuid, null)) {
                return;
            }

            // Create a BleCmd object for writing content
            BleCmd cmd = new BleCmd(
                    mSerUuid, // Service UUID
                    "0000FF01-0000-1000-8000-00805F9B34FB", // Characteristic UUID
                    mCurrentAddress, // Device address
                    0,
                    null
            );
            // The payload carries which part is being sent, the byte count and the CRC computed by
            // getCRC32.
            cmd.data = PackageCmdData.setCbySwitchOTAFileCheck(cmd, isControl, fileLength, crc);

            //Add a command to the command queue.
            mBleCmdList.addTopCmd(cmd, mCurrentAddress);
        }
    }

    /**
     * send command ota file
     */
    private void addCmdOTAFile(boolean isControl, int packageNumber, byte[] packageData) {
        // Check if the address is not null and not empty
        if (mCurrentAddress != null && !mCurrentAddress.isEmpty()) {
            // Check if the service is in closing state
            if (BleServiceConfig.isServiceClose(mSerUuid, null)) {
                return;
            }
            // Create a BleCmd object for writing content
            BleCmd cmd = new BleCmd(
                    mSerUuid, // Service UUID
                    "0000FF01-0000-1000-8000-00805F9B34FB", // Characteristic UUID
                    mCurrentAddress, // Device address
                    0,
                    null
            );
            // Numbers each packet from 0 in readFile's order, so the device sees a gap-free
            // sequence as long as every packet is acknowledged.
            cmd.data = PackageCmdData.setCbySwitchOTAFile(cmd, isControl, packageNumber, packageData);

            //Add a command to the command queue.
            mBleCmdList.reStartSendTimer(2000);
            // Only the packet command calls reStartSendTimer(2000) first and passes true to
            // addTopCmd; a state broadcast later sets the timer to 500.
            mBleCmdList.addTopCmd(cmd, mCurrentAddress, true);
        }
    }

    /**
     * send command ota file finish
     */
    private void addCmdOTAFileFinish(boolean isControl) {
        // Check if the address is not null and not empty
        if (mCurrentAddress != null && !mCurrentAddress.isEmpty()) {
            // Check if the service is in closing state
            if (BleServiceConfig.isServiceClose(mSerUuid, null)) {
                return;
            }

            // Create a BleCmd object for writing content
            BleCmd cmd = new BleCmd(
                    mSerUuid, // Service UUID
                    "0000FF01-0000-1000-8000-00805F9B34FB", // Characteristic UUID
                    mCurrentAddress, // Device address
                    0,
                    null
            );
            // Queued by readFile only after all packets and the five-second pause. The state
            // broadcast handled in bleReceiver then ends the stage.
            cmd.data = PackageCmdData.setCbySwitchOTAFileFinish(cmd, isControl);

            //Add a command to the command queue.
            mBleCmdList.addTopCmd(cmd, mCurrentAddress);
        }
    }

    private void addBroadCastReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        //BT
        intentFilter.addAction("ACTION_CBY_SWITCH_VERSION_UPDATE_PREPARE");
        intentFilter.addAction("ACTION_CBY_SWITCH_VERSION_UPDATE_STATE");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(bleReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(bleReceiver, intentFilter);
    }

    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The prepare broadcast is both the reply to the file check and the acknowledgement of
            // each packet. Each one releases one packet in readFile and resets the watchdog count.
            if (action.equals("ACTION_CBY_SWITCH_VERSION_UPDATE_PREPARE")) {
                // Set before readFile starts its thread, so this reply cannot count as the first
                // packet's acknowledgement.
                flagOTAFileGetCallBack = true;
                if (flagPrepare) {
                    readFile();
                    flagPrepare = false;
                }
                mFlagFail = 0;
            }
            if (action.equals("ACTION_CBY_SWITCH_VERSION_UPDATE_STATE")) {
                // The status is read from byte 4 and, on success, byte 1 picks the branch, so the
                // array must hold at least five bytes.
                byte[] data = intent.getByteArrayExtra("CHARACTERISTIC_DATA");
                mHandler.removeCallbacks(mOtaRunnable);
                mBleCmdList.reStartSendTimer(500);
                // Any state reply stops the watchdog. Values other than 0 and -1 to 6 change
                // nothing else, so the updating layout stays shown.
                switch (data[4]) {
                    case 0:
                        // When byte 1 is 0x01, the switch link is blanked so a later Try again
                        // skips to the control stage, and the control stage starts now. Otherwise
                        // the version is read again and success is shown.
                        if (data[1] == (byte) 0x01) {
                            mSwitchUpdateLink = "";
                            startUpdate(true);
                        } else {
                            addCmdGetSwitchVersion();
                            setUI(SwitchOtaState.UPDATE_SUCCESS);
                        }
                        break;
                    // Case -1 matches the byte 0xFF, since the switch compares signed byte values.
                    case -1:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        addCmdGetSwitchVersion();
                        setUI(SwitchOtaState.UPDATE_FAIL);
                        break;
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the binding, the receiver and the watchdog set up in onCreate and startUpdate. A
        // reader thread still running sees isDestroyed() and returns at its next wait.
        unbindService(mServiceConnection);
        unregisterReceiver(bleReceiver);
        mHandler.removeCallbacks(mOtaRunnable);
    }
}
