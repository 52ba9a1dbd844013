package com.welnezo.custom_fit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.content.res.AppCompatResources;

import com.welnezo.AssistantClass;
import com.welnezo.AssistantTipsActivity;
import com.welnezo.BaseActivity;
import com.welnezo.CarSelectActivity;
import com.welnezo.ColorSelectActivity;
import com.welnezo.ModePrismCycleActivity;
import com.welnezo.ModeScanActivity;
import com.welnezo.MovePostionActivity;
import com.welnezo.MultipleSelectActivity;
import com.welnezo.R;
import com.welnezo.WebviewActivity;
import com.welnezo.application.TypesApplication;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.db.entity.CustomFitPreset;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BlueToothService;
import com.welnezo.tools.ConfigFileHelper;
import com.welnezo.tools.Constant;
import com.welnezo.tools.LogUtil;
import com.welnezo.tools.PackageCmdData;
import com.welnezo.tools.SharedPreferencesUtil;
import com.welnezo.tools.UIHelper;
import com.welnezo.view.LowVProtectionPopupWindow;
import com.welnezo.view.MtOKInfoDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Screen for a CustomFit LED set. Mode numbers in the code are activeMode + 1, so button index 0
 * is mode 1. Results from sub-screens come back by request code: 4 multiple select, 5 color, 8
 * car, 9 move, 11 prism, 12 cycle, 13 scan, 14 hyper.
 */
public class CustomFitActivity extends BaseActivity {
    /**
     * Static, so the working model is shared by every instance and outlives this one; the
     * reconnect receiver reloads it from the application when it is null.
     */
    private static UserModel currentModelTemp;
    private TypesApplication application;
    private SeekBar brightness;
    private ArrayList<Button> carButtons;
    private ImageView car_shape;
    private View colorView;
    private ConfigFileHelper config;
    private Context context;
    private TextView current_model;
    private BleDeviceList deviceList;
    private Dialog dialog;
    private ImageView imgHyperSetting;
    private ImageView img_google_assistant;
    private UserModel lastCurrentModelTemp;
    private int longClickPos;
    private LowVProtectionPopupWindow low_v_protection_popup_window;
    private ArrayList<String> lstItemMenuString;
    private AssistantClass mAssistantClass;
    private AlertDialog mCalibrationDialog;
    private View mCalibrationView;
    private String mCurrentAddress;
    private CustomFit mCustomFit;
    private AppDatabase mDatabase;
    private Dialog mLowVProtectionDialog;
    private SharedPreferences mPreferences;
    private View mViewMaster;
    private ArrayList<Button> modeButtons;
    private View playerView;
    private TextView save_preset;
    private ImageView select_car;
    private TextView select_color;
    private UIHelper uiHelper;
    private final String LOG_TAG = getClass().getSimpleName();
    private BlueToothService mService = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Zero-based index of the selected mode button; the starting value 1 means mode 2.
     */
    private int activeMode = 1;
    private String password = "";
    private final int SETPASSWORD = 3;
    private String initPassword = "";
    private String currentCarImagePath = null;
    private final String IMAGE_PATH_KEY = "carImagePathCustomFit";
    private final String PREFS_NAME = "com.welnezo.preferences";
    private final String TAG = "Type_S_LED";
    private final String CLASS_NAME = "CustomFitActivity - ";
    private final int BufferElements2Rec = 256;
    private final int BytesPerElement = 2;
    private AudioRecord recorder = null;
    private boolean isRecording = false;
    private Thread avgThread = null;
    private Thread musicThread = null;
    private final Object mLock = new Object();
    private ArrayList<String> songTitles = new ArrayList<>();
    private ArrayList<String> songPaths = new ArrayList<>();
    /**
     * Each array is {currentVoltage, recoverV, lLevel, lTime, llLevel, llTime}, keyed by LED
     * address. This map keeps the last reply for the status views.
     */
    private final Map<String, int[]> mLedVoltageInfo = new HashMap<>();
    private final Map<String, String[]> mLedVersionInfo = new HashMap<>();
    /**
     * Holds the same arrays as mLedVoltageInfo, but the low-voltage poll clears it each round, so
     * it only holds replies newer than the last request.
     */
    private final Map<String, int[]> mLedLowVProtectionInfo = new HashMap<>();
    private boolean mDeveloperFunctionEnabled = false;
    /**
     * -1 until a color broadcast arrives, and also when the broadcast carries no color extra.
     */
    private int mColorSelectedIndex = -1;
    private Intent mServiceIntent = null;
    private UserModel mPreviousModel = null;
    private List<CustomFitPreset> presetList = new ArrayList<>();
    /**
     * Indexes into currentModelTemp.led of the LEDs that act as one group; a tap or on/off on any
     * member applies to all of them.
     */
    private final HashSet<Integer> mGroupLedSet = new HashSet<>();
    private boolean mIsMusicMode = false;
    private boolean mStopMusicCmd = false;
    /**
     * Milliseconds that music commands stay suppressed after the master switch is toggled.
     */
    private final int mMusicCmdDelayTime = 300;
    private final Map<String, String> mBleNameMap = new HashMap<>();

    /**
     * STEP_2 is requested once the device reports that calibration step 1 is done.
     */
    private enum CustomFitCorrectionState {
        STEP_1,
        STEP_2,
        STEP_CANCEL,
        DEFAULT
    }

    private final View.OnClickListener masterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Music commands stay blocked while the master switch changes state, and are released
            // mMusicCmdDelayTime (300 ms) later.
            mStopMusicCmd = true;
            v.setSelected(!v.isSelected());
            if (v.isSelected()) {
                // enable() returns false only on an immediate failure, so the switch is put back
                // to off and nothing is sent. This path returns before the delayed reset below is
                // posted.
                if (!mBluetoothAdapter.enable()) {
                    mViewMaster.setSelected(false);
                    return;
                } else {
                    openCustomFit();
                }
            } else {
                closeAllLight();
            }
            new Handler().postDelayed(() -> mStopMusicCmd = false, mMusicCmdDelayTime);
        }
    };

    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // May be null; only the disconnect branch uses it, and it skips null.
            String mac = intent.getStringExtra("GATT_ADDR");
            // The stored password, the entity and initPassword change only after the device
            // confirms. Until then the new value lives only in the password field.
            if (action.equals("setpasswordsuccess4")){
                SharedPreferencesUtil.setPrefString(CustomFitActivity.this, Constant.CUSTOMFITPASSWORD, password);
                checkPasswordButton(password);
                mCustomFit.password = password.getBytes();
                saveCustomFit(mCustomFit);
                initPassword = password;
                Log.d(TAG, CLASS_NAME + "ACTION_DATA_SETPASSWORDSUCCESS4 -> initPassword:" + initPassword);
            }
            // Reads the voltage back after a set, so an open window shows what the device now
            // holds.
            if (action.equals("set_voltage_success4")) {
                String address = intent.getStringExtra("address");
                sendGetCurrentVoltageCmdByLedMac(address);
            }
            if (action.equals("get_voltage_success4")) {
                try {
                    String address = intent.getStringExtra("address");
                    // Any missing or non-numeric extra makes parseInt throw NumberFormatException,
                    // so the whole reply is dropped and neither map changes.
                    int[] values = new int[6];
                    int currentVoltage = Integer.parseInt(intent.getStringExtra("currentVoltage"));
                    int recoverVoltage = Integer.parseInt(intent.getStringExtra("recoverV"));
                    int lLevel = Integer.parseInt(intent.getStringExtra("lLevel"));
                    int lTime = Integer.parseInt(intent.getStringExtra("lTime"));
                    int llLevel = Integer.parseInt(intent.getStringExtra("llLevel"));
                    int llTime = Integer.parseInt(intent.getStringExtra("llTime"));
                    values[0] = currentVoltage;
                    values[1] = recoverVoltage;
                    values[2] = lLevel;
                    values[3] = lTime;
                    values[4] = llLevel;
                    values[5] = llTime;
                    mLedVoltageInfo.put(address, values);
                    // The same array goes into both maps, so changing one entry in place changes
                    // the other.
                    mLedLowVProtectionInfo.put(address, values);
                    Log.d(TAG, CLASS_NAME + "ACTION_DATA_GET_VOLTAGE_SUCCESS4 -> currentVoltage:" + currentVoltage);
                    // The popup is only refreshed while it is showing; otherwise the values wait
                    // in the maps.
                    if (low_v_protection_popup_window != null && low_v_protection_popup_window.isShowing()) {
                        low_v_protection_popup_window.refresh(CustomFitActivity.this, values[0], values[1], values[2], values[3], values[4], values[5]);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            if (action.equals("get_version_success4")) {
                try {
                    String address = intent.getStringExtra("address");
                    String mcuVersion = intent.getStringExtra("mcuVersion");
                    String btVersion = deviceList.getDevice(address).btVersion;
                    mLedVersionInfo.put(address, new String[]{mcuVersion, btVersion});
                    // The version reply is followed by a voltage request, so the status view ends
                    // up with both sets of values for this address.
                    sendGetCurrentVoltageCmdByLedMac(address);
                    Log.d(TAG, CLASS_NAME + "ACTION_DATA_GET_VERSION_SUCCESS4 -> mcuVersion:" + mcuVersion + ", btVersion: " + btVersion);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            if (action.equals("com.cloudlink.bleled.ACTION_GATT_SERVICES_DISCOVERED")){
                // Asks for the original strip length once a connection's services are known.
                addGetOriginalLengthCmd();
            }
            if (action.equals("com.cloudlink.bleled.ACTION_GATT_DISCONNECTED")){
                if (mac != null) {
                    // A disconnected LED is removed from the current model's config and the view
                    // is redrawn without it.
                    config.deleteLedFromConfig(currentModelTemp, mac);
                    updateViewByCurrentModel(currentModelTemp);
                }
            }
            if (action.equals("ACTION_DATA_CALIBRATION_STEP1")){
                setCustomFitCalibration(currentModelTemp, CustomFitCorrectionState.STEP_2);
            }
            if (action.equals("ACTION_DATA_CALIBRATION_STEP2")) {
                // Calibration is stored as done before the dialog changes, so the flag is kept
                // even when the dialog is already closed. Hyper mode opens without calibration
                // only once this flag is set.
                mCustomFit.isCalibrate = true;
                saveCustomFit(mCustomFit);
                if (mCalibrationDialog != null && mCalibrationDialog.isShowing()){
                    // The dialog moves from the step-2 group to the step-4 group; on failure it
                    // moves to the step-3 group instead.
                    mCalibrationView.findViewById(R.id.gp_calibration_2).setVisibility(View.GONE);
                    calibrationAnimation((ImageView) mCalibrationView.findViewById(R.id.img_calibration_2), false);
                    mCalibrationView.findViewById(R.id.gp_calibration_4).setVisibility(View.VISIBLE);
                }
            }
            if (action.equals("ACTION_DATA_CALIBRATION_FAIL")) {
                if (mCalibrationDialog != null && mCalibrationDialog.isShowing()){
                    mCalibrationView.findViewById(R.id.gp_calibration_2).setVisibility(View.GONE);
                    mCalibrationView.findViewById(R.id.gp_calibration_3).setVisibility(View.VISIBLE);
                }
            }
            if (action.equals("ACTION_CUSTOM_FIT_GET_LENGTH")) {
                // blockingFirst waits on this thread until the database emits the entity for
                // mCurrentAddress. Group lengths are set on a clone, so the stored entity is left
                // as it is.
                CustomFit temp = ((CustomFit)mDatabase.deviceDao().
                        getDeviceFromMac(mCurrentAddress).blockingFirst()).cloneCustomFit();
                setGroupLength(temp);
                addSetModeLengthCmd(temp);
            }
            if (action.equals("ACTION_CUSTOM_FIT_SET_LENGTH")) {
                String address = intent.getStringExtra("DEVICE_ADDRESS");
                String title = intent.getStringExtra("DEVICE_NAME");
                // Setting the length is the last step before connection setup continues as after a
                // successful password check.
                passwordCheckSuccess(address, title);
            }
        }
    };

    private final BroadcastReceiver mColorSelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("BROADCAST_COLOR_CHANGE")){
                mColorSelectedIndex = intent.getIntExtra("EXTRA_COLOR", -1);
            }
        }
    };

    private final BroadcastReceiver mReConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receivers are registered again, then the view is rebuilt from the model. The music
            // foreground service is kept only while mode 5 (music) is active.
            addBroadCastReceiver();
            if (currentModelTemp == null){
                if (application == null){
                    application = (TypesApplication) getApplication();
                }
                currentModelTemp = application.getOpCustomFitModelObj();
            }
            updateViewByCurrentModel(currentModelTemp);
            Log.d(TAG, CLASS_NAME + "onStart -> updateViewByCurrentModel");
            if ((activeMode + 1) != 5) {
                stopMusicForegroundService();
            }
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((BlueToothService.LocalBinder) rawBinder).getService();
            // The activity cannot work without an initialised service, so it closes.
            if (!mService.initialize()) {
                Log.e(LOG_TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    private final View.OnLongClickListener mCarButtonsLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Button b = (Button) v;
            // indexOf gives the LED index because carButtons follows the order of
            // currentModelTemp.led.
            int index = carButtons.indexOf(b);
            creatItemLongClickMenu(index);
            return true;
        }
    };

    private final View.OnClickListener mCarButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button b = (Button) v;
            int index = carButtons.indexOf(b);
            byte isSelected = currentModelTemp.led.get(index).isSelected;
            byte isOn = currentModelTemp.led.get(index).isOn;
            // Same object as the list entry, so the group below copies this LED's on/off state as
            // left by updateCurrentModelTempData.
            LedModel iniData = currentModelTemp.led.get(index);
            Constant.updateCurrentModelTempData(currentModelTemp, index);
            setViewLedDetails(index);

            // A grouped LED selects the whole group and gives it the same on/off state
            if (mGroupLedSet.contains(index)) {
                for (int ledNum : mGroupLedSet) {
                    currentModelTemp.led.get(ledNum).isSelected = 1;
                    currentModelTemp.led.get(ledNum).isOn = iniData.isOn;
                }
            }

            uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
            // Leaving a non-music mode stops playback, recording and the low-voltage poll and
            // hides the panels. In music mode with a panel open, the model is only snapshotted
            // into lastCurrentModelTemp.
            mIsMusicMode = ((activeMode + 1) == 5);
            if ((activeMode + 1) != 5) {
                if (playerView.getVisibility() == View.VISIBLE
                        || colorView.getVisibility() == View.VISIBLE) {
                    playToEndTime();
                    stopRecording();
                    stopLowVProtectionCheck();
                    if (playerView.getVisibility() == View.VISIBLE) {
                        playerView.setVisibility(View.INVISIBLE);
                    }
                    if (colorView.getVisibility() == View.VISIBLE) {
                        colorView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                if (playerView.getVisibility() == View.VISIBLE
                        || colorView.getVisibility() == View.VISIBLE) {
                    lastCurrentModelTemp = currentModelTemp.userModelClone();
                }
            }
            // Prism and cycle run at full brightness, so the slider and the model are set to 100;
            // scan sets its own maximum.
            switch (activeMode + 1) {
                case 6:
                case 7:
                    brightness.setProgress(100);
                    Constant.updateCurrentModelTempData(currentModelTemp, 0, 100);
                    break;
                case 8:
                    setScanModelBrightnessMax();
                    break;
                default:
                    break;
            }
            addCmd(currentModelTemp);
        }
    };

    private final View.OnClickListener mModeButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button b = (Button) v;
            int index = modeButtons.indexOf(b);
            // While in hyper mode (activeMode 9), any button but hyper asks before switching and
            // changes nothing yet. The hyper button is index 8, and 8 + 1 equals activeMode 9, so
            // it passes.
            if ((activeMode + 1) == 10 && activeMode != (index + 1)) {
                showModeSwitchDialog(index);
                return;
            }
            activeMode = index;
            // Button index 8 maps to activeMode 9, mode 10 (hyper); there is no button for mode 9.
            if (activeMode == 8) {
                activeMode++;
            }
            // Snapshot of the model before the mode change.
            mPreviousModel = currentModelTemp.userModelClone();

            // Hyper mode needs calibration first. Until then only the calibration dialog opens,
            // and no mode data, button state or command is applied.
            if ((activeMode + 1) == 10 && !mCustomFit.isCalibrate) {
                showHyperLightCalibrationDialog();
            } else {
                if ((activeMode + 1) == 10) {
                    setAllSelected(currentModelTemp, true);
                }
                Constant.updateDataByParentMode(currentModelTemp, (activeMode + 1));
                uiHelper.setCustomFitModeBtnBackground(modeButtons, index);
                uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
                imgHyperSetting.setImageDrawable(AppCompatResources.getDrawable(
                        CustomFitActivity.this, activeMode + 1 == 10 ? R.drawable.ic_hyper_s : R.drawable.ic_hyper));

                mIsMusicMode = ((activeMode + 1) == 5);

                switch (activeMode + 1) {
                    // Music returns here: no command is sent and playback is not stopped; the
                    // dialog takes over.
                    case 5:
                        showMusicModeAlertDialog();
                        return;
                    case 6:
                        brightness.setProgress(100);
                        Constant.updateCurrentModelTempData(currentModelTemp, 0, 100);
                        Intent prism = new Intent(context, ModePrismCycleActivity.class);
                        prism.putExtra("orginUserModel", currentModelTemp);
                        prism.putExtra("ledModel", "CustomFit");
                        prism.putExtra("DEVICE_MAC", mCurrentAddress);
                        startActivityForResult(prism, 11);
                        break;
                    case 7:
                        brightness.setProgress(100);
                        Constant.updateCurrentModelTempData(currentModelTemp, 0, 100);
                        Intent cycle = new Intent(context, ModePrismCycleActivity.class);
                        cycle.putExtra("orginUserModel", currentModelTemp);
                        cycle.putExtra("ledModel", "CustomFit");
                        cycle.putExtra("DEVICE_MAC", mCurrentAddress);
                        startActivityForResult(cycle, 12);
                        break;
                    case 8:
                        setScanModelBrightnessMax();
                        Intent scan = new Intent(context, ModeScanActivity.class);
                        scan.putExtra("orginUserModel", currentModelTemp);
                        scan.putExtra("ledModel", "CustomFit");
                        scan.putExtra("DEVICE_MAC", mCurrentAddress);
                        startActivityForResult(scan, 13);
                        break;
                    case 10:
                        // Hyper mode drives all LEDs as a single group
                        Intent hyper = new Intent(context, HyperSettingActivity.class);
                        hyper.putExtra("ledModel", "CustomFit");
                        hyper.putExtra("DEVICE_MAC", mCurrentAddress);
                        StringBuilder builder = new StringBuilder();
                        mGroupLedSet.clear();
                        // Every LED is selected and grouped. For 3 LEDs groupItems becomes
                        // "0,1,2," with a trailing comma.
                        for (int i = 0; i < currentModelTemp.led.size(); ++i) {
                            currentModelTemp.led.get(i).isSelected = 1;
                            builder.append(i).append(",");
                            mGroupLedSet.add(i);
                        }
                        mCustomFit.groupItems = builder.toString();
                        saveCustomFit(mCustomFit);
                        // The set-length command is built from a clone taken after saving, so the
                        // stored entity already has the new group.
                        CustomFit temp = mCustomFit.cloneCustomFit();
                        setGroupLength(temp);
                        addSetModeLengthCmd(temp);

                        startActivityForResult(hyper, 14);
                        break;
                    default:
                        break;
                }
                addCmd(currentModelTemp);
                // Stops playback, recording and the low-voltage poll and hides the player and
                // color panels when a non-music mode is applied.
                if ((activeMode + 1) != 5) {
                    playToEndTime();
                    stopRecording();
                    stopLowVProtectionCheck();
                    if (playerView.getVisibility() == View.VISIBLE) {
                        playerView.setVisibility(View.INVISIBLE);
                    }
                    if (colorView.getVisibility() == View.VISIBLE) {
                        colorView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    };

    private final View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.select_car:
                case R.id.select_car2:
                    Intent i = new Intent(context, CarSelectActivity.class);
                    i.putExtra("LEDTYPE", 9);
                    // Falls back to the saved path. currentCarImagePath is null on that branch, so
                    // the result is null when no path was ever saved.
                    i.putExtra("carImagePath", (currentCarImagePath != null) ? currentCarImagePath : mPreferences.getString(IMAGE_PATH_KEY, currentCarImagePath));
                    startActivityForResult(i, 8);
                    break;

                case R.id.select_color:
                    // Prism and cycle pick their own colors, so only an info note is shown; hyper
                    // shows the G-sensor tip instead of a color picker.
                    if ((activeMode + 1) == 6 || (activeMode + 1) == 7) {
                        switch (activeMode + 1) {
                            case 6:
                                MtOKInfoDialog.showInfo(context, R.string.info_mode_prism);
                                break;
                            case 7:
                                MtOKInfoDialog.showInfo(context, R.string.info_mode_cycle);
                                break;
                            default:
                                break;
                        }
                    } else if ((activeMode + 1) == 10) {
                        showGsensorTip();
                    } else {
                        Intent intent = new Intent(context, ColorSelectActivity.class);
                        intent.putExtra("LEDTYPE", 9);
                        intent.putExtra("DEVICE_MAC", mCurrentAddress);
                        startActivityForResult(intent, 5);
                    }
                    break;

                case R.id.share_dialog:
                    WebviewActivity.openWebsite(CustomFitActivity.this,
                            "https://feedback.example/");
                    break;
                case R.id.img_google_assistant:
                    // On the first opening the tips screen is shown instead of the preset list.
                    if (mCustomFit.openTimes == 1) {
                        startActivity(new Intent(CustomFitActivity.this, AssistantTipsActivity.class));
                        return;
                    }
                    // otherwise falls through to the preset list
                case R.id.current_model:
                    List<String> items = new ArrayList<>();
                    for (CustomFitPreset presets : presetList) {
                        items.add(presets.presetName);
                    }
                    mAssistantClass.showPresetListDialog(items, new AssistantClass.Listener() {
                        @Override
                        public void onPresetItemClick(int position) {
                            presetItemClick(position);
                        }

                        @Override
                        public void onDeleteItemClick(int position) {
                            // Ignores positions that no longer match the list.
                            if (position < presetList.size() && position >= 0) {
                                showConfirmDeleteDialog(position);
                            }
                        }

                        @Override
                        public void onTurnOffAllClick() {
                            setTurnOffAll();
                        }

                        @Override
                        public void onAddPresetClick(String presetName) {
                            savePreset(presetName);
                        }
                    });
                    break;

                case R.id.save_preset:
                    showSavePresetDialog();
                    break;
                default:
                    break;
            }
        }
    };

    private final DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {

        // Clone with only the long-pressed LED selected, so the command addresses that LED while
        // the selection in currentModelTemp stays as it is.
        public UserModel getCloneModelLedIsSelected(){
            UserModel temp = currentModelTemp.userModelClone();
            for (int i = 0; i < temp.led.size(); ++i) {
                temp.led.get(i).isSelected = 0;
            }
            temp.led.get(longClickPos).isSelected = 1;
            return temp;
        }

         @Override
         public void onClick(DialogInterface dialog, int which) {
             String indexString = lstItemMenuString.get(which);
             // Reset has no branch here; it only closes the dialog. Items are matched by their
             // localized text, so menu strings must stay distinct.
             if (!indexString.equals(context.getString(R.string.menu_reset)) ){
                 if (indexString.equals(context.getString(R.string.menu_on))){
                     currentModelTemp.led.get(longClickPos).isOn = 1;
                     if (mGroupLedSet.contains(longClickPos)) {
                         for (int ledNum : mGroupLedSet) {
                             currentModelTemp.led.get(ledNum).isOn = 1;
                         }
                     }
                     uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
                     UserModel temp = getCloneModelLedIsSelected();
                     addCmd(temp);
                     if (playerView.getVisibility() == View.VISIBLE || colorView.getVisibility() == View.VISIBLE) {
                         lastCurrentModelTemp = currentModelTemp.userModelClone();
                     }

                 }else if (indexString.equals(context.getString(R.string.menu_off))){
                     currentModelTemp.led.get(longClickPos).isOn = 0;
                     if (mGroupLedSet.contains(longClickPos)) {
                         for (int ledNum : mGroupLedSet) {
                             currentModelTemp.led.get(ledNum).isOn = 0;
                         }
                     }
                     uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
                     UserModel temp = getCloneModelLedIsSelected();
                     addCmd(temp);
                     if (playerView.getVisibility() == View.VISIBLE || colorView.getVisibility() == View.VISIBLE) {
                         lastCurrentModelTemp = currentModelTemp.userModelClone();
                     }

                 } else if (indexString.equals(context.getString(R.string.menu_move))){
                     Intent i = new Intent(context, MovePostionActivity.class);
                     i.putExtra("LEDTYPE", 9);
                     i.putExtra("OPINDEX", longClickPos);
                     i.putExtra("carImagePath", (currentCarImagePath != null) ? currentCarImagePath : mPreferences.getString(IMAGE_PATH_KEY, currentCarImagePath));
                     i.putExtra("DEVICE_MAC", mCurrentAddress);
                     startActivityForResult(i, 9);
                 } else if (indexString.equals(context.getString(R.string.menu_rename))){
                     showRenamePopoupWindow();
                 } else if (indexString.equals(context.getString(R.string.menu_select))){
                     PackageCmdData.newProtocol = "";
                     Intent i = new Intent(context, MultipleSelectActivity.class);
                     i.putExtra("LEDTYPE", 9);
                     i.putExtra("carImagePath", (currentCarImagePath != null) ? currentCarImagePath : mPreferences.getString(IMAGE_PATH_KEY, currentCarImagePath));
                     i.putExtra("DEVICE_MAC", mCurrentAddress);
                     startActivityForResult(i, 4);
                 } else if (indexString.equals(context.getString(R.string.menu_ungroup))) {
                     PackageCmdData.newProtocol = "";
                     getTopLedList();
                     Constant.setTopAllSelected(currentModelTemp, 0);
                     uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
                     // The model is copied into the entity and the group cleared before saving,
                     // then the entity is read back from the database (blocking) to build the
                     // set-length command.
                     mCustomFit.setDataFromUserModel(currentModelTemp);
                     mCustomFit.groupItems = "";
                     saveCustomFit(mCustomFit);
                     mGroupLedSet.clear();
                     if (playerView.getVisibility() == View.VISIBLE || colorView.getVisibility() == View.VISIBLE) {
                         lastCurrentModelTemp = currentModelTemp.userModelClone();
                     }
                     CustomFit temp = ((CustomFit)mDatabase.deviceDao().
                             getDeviceFromMac(mCurrentAddress).blockingFirst());
                     addSetModeLengthCmd(temp);

                 } else if (indexString.equals(context.getString(R.string.menu_low_v_protection))){
                     showLowVProtectionWindow(currentModelTemp.led.get(longClickPos));
                 }else if (indexString.equals(context.getString(R.string.menu_status))){
                     showBTStatusWindow(currentModelTemp.led.get(longClickPos));
                 }else if (indexString.equals(context.getString(R.string.menu_log))){
                     LogUtil.showDialog(CustomFitActivity.this);
                 }
             }
             dialog.dismiss();
         }

    };

    // what 0: requests voltages of LEDs in mode 5 and reschedules itself; what 1: checks the replies against the low-voltage levels
    private final Handler mLowVProtectionHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Delayed messages can arrive after the activity is gone; they are ignored then.
            if (isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // Old replies are dropped so the check 10 s later only sees answers to this
                    // round.
                    mLedLowVProtectionInfo.clear();
                    if (currentModelTemp != null) {
                        for (int i = 0; i < currentModelTemp.led.size(); i++) {
                            LedModel ledModel = currentModelTemp.led.get(i);
                            // The top byte of mode holds the parent mode; for 0x05123456, shifting
                            // by 24 and masking gives 5 (music), so only LEDs in music mode are
                            // polled.
                            if (((ledModel.mode >> 24) & 0xff) == 5) {
                                sendGetCurrentVoltageCmdByLedMac(ledModel.uuid);
                            }
                        }
                    }
                    // The poll repeats every 300000 ms (5 min), and each round gets 10000 ms (10
                    // s) for replies before they are checked.
                    sendEmptyMessageDelayed(0, 300000);
                    sendEmptyMessageDelayed(1, 10000);
                    break;
                case 1:
                    if (currentModelTemp == null) {
                        return;
                    }
                    List<LedModel> alertList = new ArrayList<>();
                    boolean stop = false;
                    Iterator<Map.Entry<String, int[]>> iterator = mLedLowVProtectionInfo.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, int[]> entry = iterator.next();
                        String macAddress = entry.getKey();
                        int[] volValue = entry.getValue();
                        int currentVoltage = volValue[0];
                        int llLevel = volValue[4];
                        int lLevel = volValue[2];
                        // A level of 0 turns that threshold off. Below llLevel, music is stopped
                        // and the alert shown; below only lLevel, just the alert. For example,
                        // voltage 110 with llLevel 115 stops, while llLevel 0 and lLevel 120 only
                        // alert.
                        if (llLevel != 0 && currentVoltage < llLevel) {
                            for (int i = 0; i < currentModelTemp.led.size(); i++) {
                                LedModel ledModel = currentModelTemp.led.get(i);
                                if (macAddress.equals(ledModel.uuid)) {
                                    alertList.add(ledModel);
                                    break;
                                }
                            }
                            // Set even when the address matches no LED in the model, but it only
                            // takes effect when alertList is not empty.
                            stop = true;
                        } else if (lLevel != 0 && currentVoltage < lLevel) {
                            for (int i = 0; i < currentModelTemp.led.size(); i++) {
                                LedModel ledModel = currentModelTemp.led.get(i);
                                if (macAddress.equals(ledModel.uuid)) {
                                    alertList.add(ledModel);
                                    break;
                                }
                            }
                        }
                    }
                    if (alertList.size() > 0) {
                        if (stop) {
                            playToEndTime();
                            stopRecording();
                            stopLowVProtectionCheck();
                            if (playerView.getVisibility() == View.VISIBLE) {
                                playerView.setVisibility(View.INVISIBLE);
                            }
                            if (colorView.getVisibility() == View.VISIBLE) {
                                colorView.setVisibility(View.INVISIBLE);
                            }
                        }
                        // At most one alert dialog is shown at a time; a still-open dialog is not
                        // replaced.
                        if (mLowVProtectionDialog == null || !mLowVProtectionDialog.isShowing()) {
                            mLowVProtectionDialog = new AlertDialog.Builder(CustomFitActivity.this)
                                    .setTitle(R.string.pro_series_low_voltage_alert_title)
                                    .setMessage(R.string.custom_fit_low_voltage_alert_message)
                                    .setPositiveButton(R.string.button_ok, null)
                                    .show();
                        }
                    }
                    break;
            }
        }
    };
}
