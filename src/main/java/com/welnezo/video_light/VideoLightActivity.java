/*
 * Shows the paired video lights as a list, keeps each light connected over BLE and turns its
 * notifications into row state. Paired addresses come from VideoLightConnectManager and are diffed
 * into mPairedAddressSet and mDeviceList, which backs the adapter. connectRunnable connects every
 * paired address not already in mIsConnectMac, and connectCallback re-posts it after each failure
 * or disconnect. change() parses incoming packets into battery, firmware version and light state,
 * which also flow into VideoLightControl. A firmware version from Firebase Remote Config, fetched
 * asynchronously, is compared with each device's version to mark rows for update and, when
 * enforced, to force the OTA screen.
 */
package com.welnezo.video_light;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleConnectCallback;
import com.clj.fastble.callback.BleDataCountCallback.CharacteristicChangedCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.welnezo.BaseActivity;
import com.welnezo.R;
import com.welnezo.adapter.VideoLightAdapter;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.tools.BroadcastUtil;
import com.welnezo.tools.FirebaseEvent;
import com.welnezo.video_light.tools.VideoLightConnectManager;
import com.welnezo.video_light.tools.VideoLightControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public class VideoLightActivity extends BaseActivity implements CharacteristicChangedCallback {

    /**
     * Backs the adapter row for row, so every index passed to a notify call is a position in this
     * list.
     */
    private final ArrayList<VideoLightAdapter.Item> mDeviceList = new ArrayList<>();
    /**
     * The addresses that connectRunnable tries to connect, synced from VideoLightConnectManager at
     * start and in onAddressChanged.
     */
    private final Set<String> mPairedAddressSet = new HashSet<>();
    /**
     * Holds addresses with a connection attempt under way or done, so connectRunnable never starts
     * a second connect for the same light; failure and disconnect remove the address so the next
     * run retries it. saveStatus also reads it.
     */
    private final Set<String> mIsConnectMac = new HashSet<>();
    /**
     * Assembled from two notifications and shared by all devices: a 0x21 packet fills bytes 0 to 9
     * and a later 0x22 packet fills bytes 10 and 11 before the whole buffer is parsed, so the 0x21
     * packet must come first for the state to be whole.
     */
    private final byte[] stateData = new byte[12];
    /**
     * Set in onDestroy so a connectRunnable that is already queued does nothing.
     */
    private boolean isDestroy = false;
    private boolean mOTAIsEnforceUpdate = false;
    /**
     * Empty until the remote config fetch succeeds; onStateChanged skips the version comparison
     * while mLatestVersion is empty.
     */
    private String mLatestVersion = "", mOTAUrl = "";
    private VideoLightAdapter adapter;
    private VideoLightControl.StateListener mStateListener;
    private AlertDialog mNeedUpdateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_light, R.color.background);

        // 修改狀態列顏色
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.background));

        // 返回按鈕
        findViewById(R.id.img_back).setOnClickListener(view -> finish());

        // 新增裝置
        findViewById(R.id.txt_add_device).setOnClickListener(view ->
                startActivity(new Intent(VideoLightActivity.this, AddVideoLightActivity.class)));

        // 設置到背景的行為
        BroadcastUtil.registerToBackground(VideoLightActivity.this,
                () -> saveStatus(FirebaseEvent.SaveType.TO_BACKGROUND));

        // 設定首頁列表
        RecyclerView rv_videoLightList = findViewById(R.id.rv_video_light_list);
        // The adapter holds this list itself, which is why every change below mutates mDeviceList
        // and then notifies by index.
        adapter = new VideoLightAdapter(VideoLightActivity.this, mDeviceList, deviceListener);
        rv_videoLightList.setAdapter(adapter);

        // Firebase Remote Config
        remoteConfigOTAInfo();

        // 同步已配對的裝置列表
        mPairedAddressSet.addAll(VideoLightConnectManager.getsInstance().getAddressList());
        // Each paired address gets a row that starts disconnected, with the same defaults that
        // onAddressChanged uses for newly added addresses.
        for (String address : mPairedAddressSet) {
            mDeviceList.add(new VideoLightAdapter.Item(VideoLightConnectManager.getsInstance().getDeviceName(address),
                    address, false, "100", 0, false, false, false));
        }
        if (mPairedAddressSet.size() != 0) {
            findViewById(R.id.txt_no_device_title).setVisibility(View.GONE);
            findViewById(R.id.txt_no_device_msg).setVisibility(View.GONE);
        }

        // Registered before checkConnectDevice so that packets from the first connections already
        // reach change().
        BleManager.getInstance().addCharacteristicChangedCallback(this);
        checkConnectDevice();
        adapter.notifyItemChanged(mDeviceList.size());

        // 設定監聽器
        VideoLightConnectManager.getsInstance().addListener(mConnectListener);
        // The listener is kept in a field because onDestroy must pass the same instance to
        // removeListener.
        VideoLightControl.getsInstance().addListener(mStateListener = new VideoLightControl.StateListener() {
            @Override
            public void onStateChanged(VideoLightControl.Device device) {
                for (VideoLightAdapter.Item item : mDeviceList) {
                    if (item.mac.equals(device.mMac)) {
                        int index = mDeviceList.indexOf(item);
                        mDeviceList.get(index).isSearch = false;
                        // Comparison needs both versions; an empty device version, for example
                        // from a 21-byte 0x11 packet, leaves needUpdate unchanged.
                        if (!mLatestVersion.equals("") && !device.getVersion().equals("")) {
                            // The first 12 characters of the remote version are dropped before
                            // comparing; a remote string shorter than 12 characters throws here.
                            // Any difference, ignoring case, counts as needing an update, not only
                            // an older version.
                            String latestVersion = mLatestVersion.substring(12);
                            boolean isUpdate = !latestVersion.equalsIgnoreCase(device.getVersion());
                            mDeviceList.get(index).needUpdate = isUpdate;
                            // Rescans every row, so a forced-update dialog can appear as soon as a
                            // connected device reports a differing version.
                            checkUpdateList();
                        }
                        adapter.notifyItemChanged(index);
                    }
                }
            }

            @Override
            public void onPowerChange(String mac, boolean power) {
                for (VideoLightAdapter.Item item : mDeviceList) {
                    if (item.mac.equals(mac)) {
                        int index = mDeviceList.indexOf(item);
                        mDeviceList.get(index).isPowerOn = power;
                        adapter.notifyItemChanged(index);
                    }
                }
            }

            @Override
            public void onConnectChanged(String mac, boolean isConnect) {
            }

            @Override
            public void onSearchChange(String mac, boolean isSearch) {
                for (VideoLightAdapter.Item item : mDeviceList) {
                    if (item.mac.equals(mac)) {
                        int index = mDeviceList.indexOf(item);
                        mDeviceList.get(index).isSearch = isSearch;
                        adapter.notifyItemChanged(index);
                    }
                }
            }
        });
    }

    // 確認是否需要更新
    private void checkUpdateList() {
        // Only acts when the remote config enforces updates and a row is both connected and
        // flagged. At most one dialog is shown, since a dialog that is still showing blocks new
        // ones and the loop breaks after creating one.
        for (int index = 0; index < mDeviceList.size(); index++) {
            VideoLightAdapter.Item item = mDeviceList.get(index);
            if (mOTAIsEnforceUpdate && (item.isConnect && item.needUpdate)) {
                if (mNeedUpdateDialog == null || !mNeedUpdateDialog.isShowing()) {
                    View view = getLayoutInflater().inflate(R.layout.dialog_video_light_enforce_update, null);
                    // Not cancelable, so the update button, which opens the OTA screen for that
                    // row's address, is the only way out.
                    mNeedUpdateDialog = new AlertDialog.Builder(this).setView(view).setCancelable(false).show();

                    view.findViewById(R.id.txt_update).setOnClickListener(v -> {
                        intoVideoLightOTA(item.mac);
                        mNeedUpdateDialog.dismiss();
                    });

                    break;
                }
            }
        }
    }

    // 檢查連線裝置
    private final Handler connectHandler = new Handler();
    /**
     * Adds each address to mIsConnectMac before calling connect, so a second post of this runnable
     * while the attempt is pending skips it. Retries come only from connectCallback re-posting,
     * with no delay between attempts.
     */
    private final Runnable connectRunnable = () -> {
        if (!isDestroy) {
            for (String address : mPairedAddressSet) {
                if (!mIsConnectMac.contains(address)) {
                    mIsConnectMac.add(address);
                    BleManager.getInstance().connect(address, this.connectCallback);
                }
            }
        }
    };
    private void checkConnectDevice() {
        // Posted rather than run directly, so callers inside BLE callbacks return before new
        // connects start.
        connectHandler.post(connectRunnable);
    }

    // 設定裝置操作彈出視窗
    private void showPopWindow(String mac, String deviceName, boolean isConnect, boolean needUpdate) {
        View view = LayoutInflater.from(VideoLightActivity.this).inflate(R.layout.popup_layout, null);
        Dialog dialog = new Dialog(VideoLightActivity.this);

        view.findViewById(R.id.txt_delete).setOnClickListener(v -> {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_video_light_delete, null);
            AlertDialog alertDialog = new AlertDialog.Builder(this).setView(dialogView).show();

            dialogView.findViewById(R.id.txt_cancel).setOnClickListener(v2 -> alertDialog.dismiss());

            dialogView.findViewById(R.id.txt_ok).setOnClickListener(v2 -> {
                // Removes the pairing in the connect manager and drops the BLE link; the row
                // itself leaves the list only through onAddressChanged.
                VideoLightConnectManager.getsInstance().removeAddress(mac);
                BleManager.getInstance().disconnect(mac);
                alertDialog.dismiss();
                dialog.dismiss();
            });
        });

        if (!isConnect) {
            view.findViewById(R.id.img_rename).setEnabled(false);
            view.findViewById(R.id.txt_rename).setEnabled(false);
            view.findViewById(R.id.img_update_firmware).setEnabled(false);
            view.findViewById(R.id.txt_update_firmware).setEnabled(false);
        } else {
            view.findViewById(R.id.txt_rename).setOnClickListener(v -> {
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_video_light_rename, null);
                AlertDialog alertDialog = new AlertDialog.Builder(this).setView(dialogView).show();
                EditText edt_name = dialogView.findViewById(R.id.edt_name);
                edt_name.setText(deviceName);

                dialogView.findViewById(R.id.txt_cancel).setOnClickListener(v2 -> alertDialog.dismiss());

                dialogView.findViewById(R.id.txt_ok).setOnClickListener(v2 -> {
                    String name = String.valueOf(edt_name.getText());
                    // Only the connect manager's name is changed here; rows take new names in
                    // onDeviceNameChanged.
                    VideoLightConnectManager.getsInstance().addDeviceName(mac, name);
                    alertDialog.dismiss();
                    dialog.dismiss();
                });
            });

            if (needUpdate) {
                view.findViewById(R.id.img_update_firmware).setEnabled(true);
                view.findViewById(R.id.txt_update_firmware).setEnabled(true);

                view.findViewById(R.id.txt_update_firmware).setOnClickListener(v -> {
                    intoVideoLightOTA(mac);
                    dialog.dismiss();
                });
            } else {
                view.findViewById(R.id.img_update_firmware).setEnabled(false);
                view.findViewById(R.id.txt_update_firmware).setEnabled(false);
            }
        }

        dialog.setContentView(view);
        // The width is set before show so the dialog spans the screen; gravity is applied after
        // show to pin it to the bottom.
        Objects.requireNonNull(dialog.getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);
    }

    // 進入 OTA
    private void intoVideoLightOTA(String address) {
        // Passes whatever remote config values are current, which are empty strings and false if
        // the fetch has not succeeded yet.
        Intent intent = new Intent(this, VideoLightOTAActivity.class);
        intent.putExtra(VideoLightOTAActivity.MAC, address);
        intent.putExtra(VideoLightOTAActivity.OTA_VERSION, mLatestVersion);
        intent.putExtra(VideoLightOTAActivity.OTA_URL, mOTAUrl);
        intent.putExtra(VideoLightOTAActivity.OTA_IS_ENFORCE_UPDATE, mOTAIsEnforceUpdate);
        startActivity(intent);
    }

    // 連接監聽器
    private final BleConnectCallback connectCallback = new BleConnectCallback() {
        @Override
        public void onStartConnect() {
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            // Clearing the address lets the re-posted runnable try it again, so an unreachable
            // paired light is retried repeatedly.
            mIsConnectMac.remove(bleDevice.getMac());
            checkConnectDevice();
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // A link to an address that is no longer paired is dropped; only addresses with a row
            // receive the setup commands below.
            if (!mPairedAddressSet.contains(bleDevice.getMac())) BleManager.getInstance().disconnect(bleDevice);
            VideoLightControl.getsInstance().setIsConnect(bleDevice.getMac(), true);
            for (VideoLightAdapter.Item item : mDeviceList) {
                if (item.mac.equals(bleDevice.getMac())) {
                    // 取得裝置資訊
                    BleManager.getInstance().getDataComonent().sendDeviceInfoOrder((byte) 0, bleDevice.getMac());
                    BleManager.getInstance().getDataComonent().sendDeviceInfoOrder((byte) 2, bleDevice.getMac());
                    // 預設開關
                    BleManager.getInstance().getDataComonent().sendOnShutdownOrder(item.mac, (byte) 0x01);
                    BleManager.getInstance().getDataComonent().sendFindLightOrder(item.mac, (byte) 0x00);
                    // 初始化Power狀態
                    VideoLightControl.getsInstance().getItem(bleDevice.getMac()).mIsPower = true;
                    mDeviceList.get(mDeviceList.indexOf(item)).isConnect = true;
                    mDeviceList.get(mDeviceList.indexOf(item)).isPowerOn = true;
                    adapter.notifyItemChanged(mDeviceList.indexOf(item));
                    mIsConnectMac.add(bleDevice.getMac());
                }
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // Clearing the address and re-posting the runnable makes a paired light reconnect
            // after any disconnect until onDestroy sets isDestroy.
            mIsConnectMac.remove(bleDevice.getMac());
            VideoLightControl.getsInstance().setIsConnect(bleDevice.getMac(), false);
            checkConnectDevice();
            for (VideoLightAdapter.Item item : mDeviceList) {
                if (item.mac.equals(bleDevice.getMac())) {
                    mDeviceList.get(mDeviceList.indexOf(item)).isConnect = false;
                    adapter.notifyItemChanged(mDeviceList.indexOf(item));
                    BleManager.getInstance().removeChooseMac(bleDevice.getMac());
                }
            }
        }
    };

    // 裝置狀態監聽器
    @Override
    public void notifySuccess(BleDevice bleDevice) {

    }

    @Override
    public void change(byte[] data, BleDevice device) {
        // Two hex characters per byte with no separators, so byte i sits at characters 2i and 2i+1
        // of hexData.
        String hexData = HexUtil.formatHexString(data, false);

        // Byte 10 selects the packet kind; packets of 10 bytes or fewer are ignored.
        if (data.length > 10) {
            switch (data[10]) {
                case 0x11: {
                    if (data.length > 20) {
                        // Skips the first 16 bytes and drops the last 5. For a 24-byte packet,
                        // hexData has 48 characters and the substring is characters 32 to 37, the
                        // hex of bytes 16 to 18.
                        String version = hexData.substring(32, hexData.length()-10).toUpperCase();
                        VideoLightControl.getsInstance().setVersion(device.getMac(), version);
                    }
                    break;
                }

                case 0x10: {
                    // contains matches anywhere in the string, including across byte boundaries.
                    // The battery is read unsigned from byte 21, giving 0 to 255; a packet shorter
                    // than 22 bytes throws at data[21].
                    if (!hexData.contains("01b2")) {   // 1 0 1 1 0 0 1 0
                        String battery = String.format(Locale.ENGLISH, "%d", data[21] & 0xFF);
                        setDeviceBatteryAndTemperature(device.getMac(), null, battery, null);
                    }
                    break;
                }

                case 0x21: {
                    // Copies bytes 12 to 21 into stateData[0..9]; nothing is parsed until the
                    // matching 0x22 packet arrives.
                    System.arraycopy(data, 12, stateData, 0, 10);
                    break;
                }

                case 0x22: {
                    // Copies bytes 11 and 12 into stateData[10..11], completing the 12-byte buffer
                    // that setDeviceState reads.
                    System.arraycopy(data, 11, stateData, 10, 2);
                    setDeviceState(device.getMac(), stateData);
                }
            }
        }
    }

    /**
     * Battery is always overwritten, while a null isPowerOn or temperature leaves that field of
     * the row unchanged.
     */
    private void setDeviceBatteryAndTemperature(String mac, Boolean isPowerOn, String battery, Integer temperature) {
        for (VideoLightAdapter.Item item : mDeviceList) {
            if (Objects.equals(item.mac, mac)) {
                int index = mDeviceList.indexOf(item);
                mDeviceList.get(index).battery = battery;
                if (isPowerOn != null) mDeviceList.get(index).isPowerOn = isPowerOn;
                if (temperature != null) mDeviceList.get(index).temperature = temperature;
                adapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * Reads stateData: byte 1 picks the mode and bytes 2 to 7 hold its values, while bytes 8 and
     * 9, from bytes 20 and 21 of the 0x21 packet, hold battery and temperature. Values the mode
     * does not use stay -1.
     */
    private void setDeviceState(String mac, byte[] data) {
        int cctFrequency = -1, hue = -1, saturation = -1, red = -1;
        int green = -1, blue = -1, effectIndex = -1;
        Boolean isPowerOn = null;
        // brightness stays 0xFF for mode 0x02 and for unknown modes, because only modes 0x00, 0x01
        // and 0x03 copy data[11].
        byte brightness = (byte) 0xFF;

        switch (data[1]) {
            case 0x00:
                // Big-endian 16-bit value: bytes 0x13 and 0x88 give (0x13 << 8) + 0x88 = 4864 +
                // 136 = 5000.
                cctFrequency = ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
                brightness = data[11];
                break;

            case 0x01:
                hue = ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
                saturation = (data[5] & 0xFF);
                brightness = data[11];
                break;

            case 0x02:
                red = (data[3] & 0xFF);
                green = (data[5] & 0xFF);
                blue = (data[7] & 0xFF);
                break;

            case 0x03:
                // data[3] is read signed here, so 1 gives index 0 and 0 gives -1.
                effectIndex = (data[3] - 1);
                brightness = data[11];
                break;

        }

        String battery = String.valueOf(data[8] & 0xFF);
        int temperature = (data[9] & 0xFF);
        // Only the values 2 and 4 mark the light as off; for any other value isPowerOn stays null
        // and the row's power flag is left as it was.
        if (temperature == 2 || temperature == 4) isPowerOn = false;

        setDeviceBatteryAndTemperature(mac, isPowerOn, battery, temperature);
        // The same parsed values, including a possibly null isPowerOn, are stored in
        // VideoLightControl for the other screens.
        VideoLightControl.getsInstance().setItem(mac, isPowerOn, false, brightness,
                data[1], cctFrequency, hue, saturation, red, green, blue, effectIndex);
    }

    private final VideoLightConnectManager.ConnectListener mConnectListener = new VideoLightConnectManager.ConnectListener() {
        @Override
        public void onAddressChanged(List<String> addressList, HashMap<String, String> deviceNameMap) {

            // Diffs the new list against the current set: removeAddressList ends with addresses
            // that disappeared and addAddressList with ones that are new.
            ArrayList<String> removeAddressList = new ArrayList<>(mPairedAddressSet);
            ArrayList<String> addAddressList = new ArrayList<>();
            for (String address : addressList) {
                removeAddressList.remove(address);
                if (!mPairedAddressSet.contains(address)) addAddressList.add(address);
            }

            for (String address : removeAddressList) {
                mPairedAddressSet.remove(address);
            }

            // The break ends the iteration right after a removal, which avoids iterating a list
            // that has just been changed; as a result, one row at most leaves the list per call.
            for (VideoLightAdapter.Item item : mDeviceList) {
                int index = mDeviceList.indexOf(item);
                if (removeAddressList.contains(item.mac)) {
                    mDeviceList.remove(index);
                    BleManager.getInstance().disconnect(item.mac);
                    adapter.notifyItemRemoved(index);
                    break;
                }
            }

            for (String address : addAddressList) {
                if (!mPairedAddressSet.contains(address)) {
                    mPairedAddressSet.add(address);
                    String name = VideoLightConnectManager.getsInstance().getDeviceName(address);
                    mDeviceList.add(new VideoLightAdapter.Item(name, address, false, "100", 0, false, false, false));
                    adapter.notifyItemInserted(mDeviceList.size() - 1);
                }
            }
            if (mPairedAddressSet.size() == 0) {
                findViewById(R.id.txt_no_device_title).setVisibility(View.VISIBLE);
                findViewById(R.id.txt_no_device_msg).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.txt_no_device_title).setVisibility(View.GONE);
                findViewById(R.id.txt_no_device_msg).setVisibility(View.GONE);
            }
            // New addresses get a connection attempt; addresses already in mIsConnectMac are
            // skipped.
            checkConnectDevice();
            BleManager.getInstance().setEnableSend(true);
        }

        @Override
        public void onDeviceNameChanged(String address, String deviceName) {
            for (VideoLightAdapter.Item item : mDeviceList) {
                if (item.mac.equals(address)) {
                    int index = mDeviceList.indexOf(item);
                    mDeviceList.get(index).name = deviceName;
                    adapter.notifyItemChanged(index);
                }
            }
        }
    };

    // 點擊事件監聽器
    private final VideoLightAdapter.Listener deviceListener = new VideoLightAdapter.Listener() {
        @Override
        public void onEditClick(VideoLightAdapter.Item device) {
            showPopWindow(device.mac, device.name, device.isConnect, device.needUpdate);
        }

        @Override
        public void onItemClick(VideoLightAdapter.Item device) {
            // The current address is set first because VideoSettingActivity works on the light
            // that VideoLightControl marks as current.
            VideoLightControl.getsInstance().setCurrentMac(device.mac);
            startActivity(new Intent(VideoLightActivity.this, VideoSettingActivity.class));
        }

        @Override
        public void onPowerClick(VideoLightAdapter.Item device, boolean powerOn) {
            // The local power state changes before the command is sent and does not wait for any
            // reply.
            VideoLightControl.getsInstance().getItem(device.mac).mIsPower = powerOn;
            BleManager.getInstance().getDataComonent().sendOnShutdownOrder(device.mac, powerOn ? (byte) 0x01 : (byte) 0x00);
        }

        @Override
        public void onLightClick(VideoLightAdapter.Item device, boolean search) {
            // 0xFF starts find-light and 0x00 stops it, matching the mIsSearch flag that
            // saveStatus later checks.
            BleManager.getInstance().getDataComonent().sendFindLightOrder(device.mac, search ? (byte) 0xFF : (byte) 0x00);
            VideoLightControl.getsInstance().getItem(device.mac).mIsSearch = search;
        }
    };

    /**
     * Fetches at most once per 3600 seconds, using the XML defaults until then. The key holds JSON
     * with version, url and isEnforceUpdate. A missing key or a wrong type throws and is ignored,
     * leaving any earlier fields already set. checkUpdateList is not called here, so enforcement
     * applies at the next state change or onStart.
     */
    private void remoteConfigOTAInfo() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        String OTAInfo = FirebaseRemoteConfig.getInstance().getString("videoLight_OTA_Info");
                        try {
                            JSONObject jObject = new JSONObject(OTAInfo);
                            mLatestVersion = (String) jObject.get("version");
                            mOTAUrl = (String) jObject.get("url");
                            mOTAIsEnforceUpdate = (boolean) jObject.get("isEnforceUpdate");
                        } catch (Throwable ignore) {
                        }
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rechecks on every return to the screen, so a forced update is offered again if it still
        // applies.
        checkUpdateList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BroadcastUtil.sendActivityOnStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastUtil.unregisterToBackground(VideoLightActivity.this);
        // Set before the listeners are removed and before disconnectAllDevice, so disconnect
        // callbacks that re-post connectRunnable no longer start connects.
        isDestroy = true;

        VideoLightConnectManager.getsInstance().removeListener(mConnectListener);
        VideoLightControl.getsInstance().removeListener(mStateListener);
        // 紀錄使用工具
        saveStatus(FirebaseEvent.SaveType.HOME_BACK);

        BleManager.getInstance().disconnectAllDevice();
        // Drops any runnable still queued, on top of the isDestroy check inside it.
        connectHandler.removeCallbacks(connectRunnable);

        BleManager.getInstance().removeCharacteristicChangedCallback(this);
    }

    // 儲存裝置資訊資料
    private void saveStatus(FirebaseEvent.SaveType saveType) {
        // Only lights currently in find-light mode are logged, each under the first configured
        // device name.
        for (String mac: mIsConnectMac) {
            VideoLightControl.Device device = VideoLightControl.getsInstance().getItem(mac);
            if (device.mIsSearch) {
                String deviceName = BleServiceConfig.CAR_VIDEO_LIGHT_DEVICE_NAME.get(0);
                FirebaseEvent.saveStatusWithSaveType(this, saveType, FirebaseEvent.Type.D, device,
                        6, deviceName);
            }
        }
    }
}
