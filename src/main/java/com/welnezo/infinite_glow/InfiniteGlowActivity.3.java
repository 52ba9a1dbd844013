package com.welnezo.infinite_glow;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.welnezo.AssistantClass;
import com.welnezo.BaseActivity;
import com.welnezo.R;
import com.welnezo.data.BleDevice;
import com.welnezo.data.LEDType;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.InfiniteGlow;
import com.welnezo.db.entity.InfiniteGlowPreset;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.service.BlueToothService;
import com.welnezo.tools.ConfigFileHelper;
import com.welnezo.tools.Constant;
import com.welnezo.tools.PackageCmdData;
import com.welnezo.tools.SharedPreferencesUtil;
import com.welnezo.tools.TipsUtil;
import com.welnezo.view.DeveloperHintPopupWindow;
import com.welnezo.view.LowVProtectionListener;
import com.welnezo.view.LowVProtectionPopupWindow;
import com.welnezo.view.MtOKInfoDialog;
import com.welnezo.view.StatusPopupWindow;
import com.welnezo.view.TypesButtonClickLisener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class InfiniteGlowActivity extends BaseActivity {


    private AssistantClass mAssistantClass ;

    private ConfigFileHelper config;

    private BleCmdList bleCmdList;
    private InfiniteGlow mInfiniteGlow;
    private List<InfiniteGlowPreset> presetList;

    private BleDeviceList deviceList;

    public static String sCurrentAddress = "";
    private final HashSet<Integer> mGroupLedSet;
    private final Map<String, UserModel> mDeviceModelMap;

    private AppDatabase mDatabase;
    private static UserModel currentModelTemp;
    private int activeMode ;

    private Context context;
    private String initPassword;
    private List<InfiniteGlowListAdapter.Item> mDeviceItemList;
    private TextView mTxtDeviceName;

    private SeekBar brightness;
    private ArrayList<Button> carButtons;
    private View colorView;
    private TextView current_model;
    private DeveloperHintPopupWindow developer_hint_popup_window;
    private ImageView img_google_assistant;
    private LowVProtectionPopupWindow low_v_protection_popup_window;
    private View mViewMaster;
    private View playerView;
    private TextView save_preset;
    private TextView select_color;
    private SeekBar speed;
    private StatusPopupWindow status_popup_window;
    private final Map<String, int[]> mLedVoltageInfo;
    private final Map<String, String[]> mLedVersionInfo;
    private boolean mDeveloperFunctionEnabled;
    private final ServiceConnection mServiceConnection;
    private final View.OnLongClickListener mCarButtonsLongListener;
    private final View.OnClickListener mCarButtonsListener;
    private final View.OnClickListener mListener;
    private final View.OnClickListener masterListener;

    private void checkPassword(String address, String deviceName, String serUuid, byte[] scanPassword) {
        // This throws for any UUID outside the four known ones, before the device can be
        // disconnected or accepted. Keep it in step with getSerUuid.
        LEDType ledType = getInfiniteGlowType(serUuid);
        List<String> addressList = mDatabase.deviceDao().getInfiniteGlowAddressList().blockingFirst();
        byte[] storedPassword = new byte[6];
        // A known address takes its password from the database. Otherwise the last list item with
        // a matching mac wins. If neither matches, the fresh array is compared.
        if (addressList.contains(address)) {
            storedPassword = mDatabase.deviceDao().getInfiniteGlowFromMac(address).blockingFirst().password;
        } else {
            for (InfiniteGlowListAdapter.Item item : mDeviceItemList) {
                if (item.mac.equals(address)) {
                    storedPassword = item.databasePassword;
                }
            }
        }
        // Reject when another device is already active or the password does not match
        if ((!sCurrentAddress.isEmpty() && !sCurrentAddress.equals(address))
                || !passwordEqual(scanPassword, storedPassword)) {
            deviceList.disconnect(address);
        } else {
            // Only these two advertised names are replaced. Every other name is stored as
            // received.
            if (deviceName.equals("YAD_IG03")) {
                deviceName = "DELUXE LED KIT";
            } else if (deviceName.equals("YAD_IG04")) {
                deviceName = "UNDERGLOW LED KIT";
            }
            // passwordCheckSuccess loads this address's row from the database with blockingFirst,
            // so the insert has to run before it.
            insertInfiniteGlow(address, deviceName, ledType, storedPassword);
            // trim() strips leading and trailing characters up to U+0020, including NUL padding,
            // so scan bytes "1234" plus two NULs become "1234". The bytes later stored from this
            // string are then 4 long, not 6.
            initPassword = new String(scanPassword).trim();
            passwordCheckSuccess(address, serUuid);
        }
    }

    // Maps the BLE service UUID to the LED type
    private LEDType getInfiniteGlowType(String serUuid) {
        switch (serUuid) {
            case "8D96B001-3334-64C2-0001-9ACC4838521C":
                return LEDType.TYPE_A_INFINITE_GLOW_04;
            case "8D96B001-3333-64C2-0001-9ACC4838521C":
                return LEDType.TYPE_A_INFINITE_GLOW_03;
            case "8D96B001-3332-64C2-0001-9ACC4838521C":
                return LEDType.TYPE_A_INFINITE_GLOW_02;
            case "8D96B001-3331-64C2-0001-9ACC4838521C":
                return LEDType.TYPE_A_INFINITE_GLOW_01;
            default:
                throw new IllegalArgumentException("unknown serUuid");
        }
    }

    private void passwordCheckSuccess(String address, String serUuid) {
        if (deviceList.getDevice(address) != null
                && deviceList.isAccessible(address, serUuid, deviceList.getDevice(address).name)) {
            // The address is set here, before getTopLedList and updateViewByCurrentModel run, and
            // may be cleared again below.
            sCurrentAddress = address;
            mAssistantClass = new AssistantClass(context, "INFINITE_GLOW", sCurrentAddress,
                    "INFINITE_GLOWTURN_OFF_ALL");
            InfiniteGlow glow = mDatabase.deviceDao().getInfiniteGlowFromMac(address).blockingFirst();
            glow.password = initPassword.getBytes();
            UserModel deviceModel = mDeviceModelMap.get(address);
            if (deviceModel != null) {
                glow.setDataFromUserModel(deviceModel);
            }
            mInfiniteGlow.setDataFromInfiniteGlow(glow);
            currentModelTemp = mInfiniteGlow.getUserModel();
            saveInfiniteGlow(mInfiniteGlow);
            presetList = mDatabase.deviceDao().getInfiniteGlowPresetListFromMac(sCurrentAddress).blockingFirst();
            mGroupLedSet.clear();
            // This rebuilds the group set from indices whose decimal string is in groupItems. With
            // 4 LEDs and groupItems holding "0" and "2", the set is {0, 2}. Entries at or past
            // led.size() are ignored.
            for (int i = 0; i < currentModelTemp.led.size(); i++) {
                if (mInfiniteGlow.groupItems.contains(String.valueOf(i))) {
                    mGroupLedSet.add(i);
                }
            }
            config.addLedListToConfigByMac(currentModelTemp, address, true);
            Log.e("Type_S_LED",
                    "InfiniteGlowActivity - \u7b2c\u56db\u79cd\u706f\u5df2\u7ecf\u8fde\u63a5\u7684\u4e2a\u6570 :"
                    + getTopLedList().size());
            // getDevice was checked for null above, but only at entry. This assumes the device is
            // still listed.
            deviceList.getDevice(address).setChecked(true);
            updateViewByCurrentModel(currentModelTemp);
            // If no top LED counts as connected, the active address is cleared. checkPassword then
            // no longer rejects other devices as a second active one.
            if (getTopLedList().isEmpty()) {
                sCurrentAddress = "";
            }
            mTxtDeviceName.setText(!getTopLedList().isEmpty() ? glow.name : "");
            checkPasswordButton(initPassword);
            // Send the current model with every LED selected
            UserModel allSelectedModel = currentModelTemp.userModelClone();
            for (LedModel led : allSelectedModel.led) {
                led.isSelected = 1;
            }
            addCmd(allSelectedModel);
            addSetModeLengthCmd(mInfiniteGlow);
            SharedPreferencesUtil.setPrefString(getApplicationContext(), "verifyfail4", "success");
            // The developer flag is read when the runnable runs, 500 ms after posting, not when it
            // is posted.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (mDeveloperFunctionEnabled) {
                    sendGetVersionCmdByLedMac(address);
                }
            }, 500L);
            return;
        }
        Log.e("Type_S_LED", "InfiniteGlowActivity - bleReceiver -> return");
    }

    private ArrayList<String> getTopLedList() {
        ArrayList<String> topLedList = new ArrayList<>();
        // getSerUuid throws unless mInfiniteGlow.ledType is one of the four types.
        String serUuid = getSerUuid(mInfiniteGlow.ledType);
        // The loop walks a new list built from the device list at this moment. A device counts
        // only when both its ledType and connectState match.
        ArrayList<BleDevice> devices = new ArrayList<>(BleDeviceList.getInstance().getDeviceList(serUuid));
        for (int i = 0; i < devices.size(); i++) {
            BleDevice device = devices.get(i);
            if (device.ledType == 12 && device.connectState == 3) {
                Constant.addConnectedTop(topLedList, device.mac);
            }
        }
        return topLedList;
    }

    /**
     * This is the inverse of getInfiniteGlowType. Both tables must list the same four pairs.
     */
    private String getSerUuid(LEDType ledType) {
        switch (ledType) {
            case TYPE_A_INFINITE_GLOW_01:
                return "8D96B001-3331-64C2-0001-9ACC4838521C";
            case TYPE_A_INFINITE_GLOW_02:
                return "8D96B001-3332-64C2-0001-9ACC4838521C";
            case TYPE_A_INFINITE_GLOW_03:
                return "8D96B001-3333-64C2-0001-9ACC4838521C";
            case TYPE_A_INFINITE_GLOW_04:
                return "8D96B001-3334-64C2-0001-9ACC4838521C";
            default:
                throw new IllegalArgumentException("unknown led type");
        }
    }

    public void sendCheckPasswordCmd(UserModel current, int pswOrderType) {
        addPswCmdByMac(current, sCurrentAddress, pswOrderType);
    }

    private void addPswCmdByMac(UserModel current, String mac, int pswOrderType) {
        // If the mac is null, the service is closed or the device is unknown, nothing is queued
        // and nothing is saved.
        if (mac != null && !BleServiceConfig.isServiceClose(12) && deviceList.getDevice(mac) != null) {
            String serUuid = deviceList.getDevice(mac).service.getSerUuid();
            BleCmd cmd = new BleCmd(serUuid, "0000FF01-0000-1000-8000-00805F9B34FB", mac, 0, null);
            cmd.data = PackageCmdData.getInfiniteGlowOfCheckPswd(this, cmd, pswOrderType);
            Log.e("setpassword", "\u7b2c\u56db\u79cd\u706f\u5bc6\u7801\u9a8c\u8bc1");
            Log.e("testconnectled4",
                    "\u7b2c\u56db\u79cd\u706f\u5bc6\u7801\u6821\u9a8c\u53d1\u9001\u547d\u4ee4\u7684\u8bbe\u5907\u5730\u5740\u548c\u547d\u4ee4 :"
                    + mac);
            bleCmdList.addPasswordCmd(cmd, mac);
            saveInfiniteGlow(currentModelTemp);
        }
    }

    private boolean checkAudioRecordPermission(boolean request) {
        // This returns false if either permission is missing, even when a request is sent. The
        // grant arrives later through the permission result callback with request code 4098.
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(android.Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            if (request) {
                String[] permissions = new String[]{
                        android.Manifest.permission.RECORD_AUDIO,
                        android.Manifest.permission.MODIFY_AUDIO_SETTINGS
                };
                requestPermissions(permissions, 4098);
            }
            return false;
        } else {
            return true;
        }
    }

    private boolean checkReadMediaAudioPermission(boolean request) {
        // Below TIRAMISU this always returns true and requests nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (request) {
                    String[] permissions = new String[]{
                            android.Manifest.permission.READ_MEDIA_AUDIO,
                            android.Manifest.permission.RECORD_AUDIO,
                            android.Manifest.permission.POST_NOTIFICATIONS,
                    };
                    // POST_NOTIFICATIONS is requested along with the others, but only the first
                    // two decide the return value.
                    requestPermissions(permissions, 4097);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private void initTitle() {
        TipsUtil.initTitle(this, 12);
    }
    // 初始化按钮
    private void findButtonView() {
        save_preset.setOnClickListener(mListener);
        current_model.setOnClickListener(mListener);
        select_color.setOnClickListener(mListener);
        img_google_assistant.setOnClickListener(mListener);

        TextView mTxtShareDialogs =findViewById(R.id.share_dialog);
        mTxtShareDialogs.setOnClickListener(mListener);

        // Every car button shares the same click and long-click listeners, so the handlers must
        // work out which button was pressed.
        for (int i = 0; i < carButtons.size(); i++) {
            carButtons.get(i).setOnClickListener(mCarButtonsListener);
            carButtons.get(i).setOnLongClickListener(mCarButtonsLongListener);
        }

        mViewMaster.setOnClickListener(masterListener);


        addSeekBarChangeListener();
    }
    // SeekBar callbacks
    private void addSeekBarChangeListener() {
        brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // This also stops re-entry. The setProgress(100) calls below fire this callback
                // again with fromUser false, and it returns here.
                if (!fromUser) return;

                if (colorView.getVisibility() == View.VISIBLE || playerView.getVisibility() == View.VISIBLE) {
                    Log.e("Type_S_LED", "InfiniteGlowActivity - onProgressChanged -> colorView or playerView is visibility...return");
                    return;
                }
                // These modes keep full brightness
                switch (activeMode + 1)  {
                    case 6:
                        MtOKInfoDialog.showInfo(context,R.string.Prism);
                        seekBar.setProgress(100);
                        Constant.updateCurrentModelTempData(currentModelTemp, 0, 100);
                        break;
                    case 7:
                        MtOKInfoDialog.showInfo(context,R.string.Cycle);
                        seekBar.setProgress(100);
                        Constant.updateCurrentModelTempData(currentModelTemp, 0, 100);
                        break;
                    case 8:
                        // The pattern is the getSunMode value minus one. Only patterns 7 to 11
                        // inclusive are pinned to 100, so getSunMode returning 9 gives pattern 8
                        // and is pinned, while 12 gives 11 and is also pinned.
                        int currentPattern = Constant.getSunMode(currentModelTemp) - 1;
                        if (currentPattern >= 7 && currentPattern <= 11){
                            MtOKInfoDialog.showInfo(context,R.string.Scan);
                            Log.e("witchscanmodelselected",String.valueOf(currentPattern));
                            seekBar.setProgress(100);
                            Constant.updateCurrentModelTempData(currentModelTemp, 0, 100);
                        }else{
                            Constant.updateCurrentModelTempData(currentModelTemp, 0, progress);
                        }
                        break;
                    default:
                        Constant.updateCurrentModelTempData(currentModelTemp, 0, progress);
                        break;

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // While dragging, only currentModelTemp changes. One command goes out when the
                // touch ends, even if the overlay check above skipped every update.
                addCmd(currentModelTemp);
            }
        });

        speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;

                if (colorView.getVisibility() == View.VISIBLE || playerView.getVisibility() == View.VISIBLE) {
                    Log.e("Type_S_LED", "InfiniteGlowActivity - onProgressChanged -> colorView or playerView is visibility...return");
                    return;
                }

                // This uses the same helper as brightness but with index 1. As with brightness,
                // the command is sent only on stop tracking.
                Constant.updateCurrentModelTempData(currentModelTemp, 1, progress);
                Log.e("progress", String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("Type_S_LED", "InfiniteGlowActivity - speed onStopTrackingTouch -> progress:" + seekBar.getProgress());
                addCmd(currentModelTemp);
            }
        });
    }

    private void initService() {
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(InfiniteGlowActivity.this, BlueToothService.class);
        // BIND_AUTO_CREATE starts the service if it is not running and keeps it alive while this
        // binding lasts.
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void sendGetCurrentVoltageCmdByLedMac(String ledMac) {
        if (ledMac == null) {
            return;
        }
        if (deviceList.getDevice(ledMac) == null) {
            return;
        }
        if (BleServiceConfig.isServiceClose(12)) {
            return;
        }

        String ledUuid = deviceList.getDevice(ledMac).service.getSerUuid();
        BleCmd cmd = new BleCmd(ledUuid, "0000FF01-0000-1000-8000-00805F9B34FB", ledMac, 0, null);
        cmd.data = PackageCmdData.getInfiniteGlowVoltage(cmd);
        bleCmdList.addTopCmd(cmd, ledMac);
        saveInfiniteGlow(currentModelTemp);
    }

    private void sendGetVersionCmdByLedMac(String ledMac) {
        if (ledMac == null) {
            return;
        }
        if (deviceList.getDevice(ledMac) == null){
            return;
        }
        if (BleServiceConfig.isServiceClose(12)) {
            return;
        }

        String serUuid = deviceList.getDevice(ledMac).service.getSerUuid();
        BleCmd cmd = new BleCmd(serUuid, "0000FF01-0000-1000-8000-00805F9B34FB", ledMac, 0, null);
        cmd.data = PackageCmdData.getInfiniteGlowVersion(cmd);
        bleCmdList.addTopCmd(cmd, ledMac);
        saveInfiniteGlow(currentModelTemp);
    }

    // 低压保护逻辑
    private void showLowVProtectionWindow(LedModel ledModel) {
        int height = getWindow().getDecorView().getMeasuredHeight();
        int width = getWindow().getDecorView().getMeasuredWidth();

        // Any earlier popup is dismissed first, even if the method then returns without showing a
        // new one.
        if (low_v_protection_popup_window != null) {
            low_v_protection_popup_window.dismissPopupWindow();
        }

        // The cached array is keyed by the LED's uuid and must hold at least 6 values. Without it,
        // no window is shown and no voltage query is sent.
        int[] voltageInfo = mLedVoltageInfo.get(ledModel.uuid);
        if (voltageInfo == null) {
            return;
        }
        low_v_protection_popup_window = new LowVProtectionPopupWindow(
                this, width, height, voltageInfo[0],
                voltageInfo[1], voltageInfo[2], voltageInfo[3], voltageInfo[4], voltageInfo[5], 12);
        low_v_protection_popup_window.setListener(new LowVProtectionListener() {
            @Override
            public void onOkClick(int recoveryV, int lLevel, int lTime, int llLevel, int llTime) {
                Log.d("Type_S_LED", "onOkClick: recoveryV: " + recoveryV + ", lLevel: " + lLevel + ", lTime: " + lTime + ", llLevel: " + llLevel + ", llTime: " + llTime);
                // The five values entered in the window go to the device as one command. The
                // window is closed only after the command is queued.
                sendVoltageCmdByLedModel(ledModel, recoveryV, lLevel, lTime, llLevel, llTime);
                low_v_protection_popup_window.dismissPopupWindow();
            }

            @Override
            public void onCancelClick() {
                low_v_protection_popup_window.dismissPopupWindow();
            }
        });
        low_v_protection_popup_window.showPopupWindow();
        // The current voltage is queried after the window is shown, using the LED's uuid as the
        // device mac.
        sendGetCurrentVoltageCmdByLedMac(ledModel.uuid);
    }

    private void sendVoltageCmdByLedModel(LedModel ledModel, int recoveryV, int lLevel, int lTime, int llLevel, int llTime) {
        if (ledModel == null) {
            return;
        }
        if (ledModel.uuid == null) {
            return;
        }
        if (BleServiceConfig.isServiceClose(12)) {
            return;
        }

        String ledUuid = deviceList.getDevice(ledModel.uuid).service.getSerUuid();
        BleCmd cmd = new BleCmd(ledUuid, "0000FF01-0000-1000-8000-00805F9B34FB", ledModel.uuid, 0, null);
        cmd.data = PackageCmdData.setInfiniteGlowVoltage(cmd, recoveryV, lLevel, lTime, llLevel, llTime);
        bleCmdList.addTopCmd(cmd, ledModel.uuid);
        saveInfiniteGlow(currentModelTemp);
    }

    private void showDeveloperHintWindow() {
        int height = getWindow().getDecorView().getMeasuredHeight();
        int width = getWindow().getDecorView().getMeasuredWidth();
        if (developer_hint_popup_window != null) {
            developer_hint_popup_window.dismissPopupWindow();
        }

        developer_hint_popup_window = new DeveloperHintPopupWindow(this, width, height);
        developer_hint_popup_window.setOnButtonClickListener(new TypesButtonClickLisener() {
            @Override
            public void onOkButtonClick() {
                developer_hint_popup_window.dismissPopupWindow();
            }

            @Override
            public void onCancelButtonClick() {
                developer_hint_popup_window.dismissPopupWindow();
            }
        });
        developer_hint_popup_window.showPopupWindow();
    }

    private void showBTStatusWindow(LedModel ledModel) {
        int height = getWindow().getDecorView().getMeasuredHeight();
        int width = getWindow().getDecorView().getMeasuredWidth();
        if (status_popup_window != null) {
            status_popup_window.dismissPopupWindow();
        }

        BleDevice d = deviceList.getDevice(ledModel.uuid);
        String[] versionInfo = mLedVersionInfo.get(ledModel.uuid);
        // This needs a known device, a non-empty btVersion and cached version info. Otherwise the
        // old popup stays dismissed and nothing new appears.
        if (d == null || d.btVersion.isEmpty() || versionInfo == null) {
            return;
        }

        // Only the first entry of the cached version array is shown, together with the device's
        // btVersion.
        String message = context.getString(R.string.version_message, d.btVersion, versionInfo[0]);

        status_popup_window = new StatusPopupWindow(this, width, height, message);
        status_popup_window.setOnButtonClickListener(new TypesButtonClickLisener() {
            @Override
            public void onOkButtonClick() {
                status_popup_window.dismissPopupWindow();
            }

            @Override
            public void onCancelButtonClick() {
                status_popup_window.dismissPopupWindow();
            }
        });
        status_popup_window.showPopupWindow();
    }
}
