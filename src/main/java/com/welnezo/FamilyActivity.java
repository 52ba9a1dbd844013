/*
 * Drives the control screen of one LED family: the four car buttons, the mode buttons, the
 * brightness and speed sliders and the colour screen all edit the working model currentModelTemp,
 * and each change is queued as BLE frames in the shared BleCmdList and then pushed to a paired
 * switch controller. Connection events arrive as broadcasts in bleReceiver, which is registered in
 * onStart and removed in onStop. For families with a password key, a connection first sends a
 * password check, and only a matching answer adds the LED and sends its state. Presets live in the
 * native TypesJni store for the family without a key (the hub) and in ConfigFileHelper otherwise,
 * and loading one rebuilds and resends the model. Sub-screens report back through onActivityResult
 * by request and result code, and finish closes the family's service and drops every connection.
 */
package com.welnezo;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.welnezo.application.TypesApplication;
import com.welnezo.data.BleDevice;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.jni.TypesJni;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.service.BleServiceData;
import com.welnezo.service.BlueToothService;
import com.welnezo.tools.ConfigFileHelper;
import com.welnezo.tools.Constant;
import com.welnezo.tools.PackageCmdData;
import com.welnezo.tools.SharedPreferencesUtil;
import com.welnezo.tools.TipsUtil;
import com.welnezo.tools.UIHelper;
import com.welnezo.view.MtOKInfoDialog;
import com.welnezo.view.SavePopupWindow;
import com.welnezo.view.TypesButtonClickLisener;
import com.welnezo.view.TypesConfirmDialog;

import java.util.ArrayList;

/**
 * The screen of one LED family, as the home screen opens it: hub (ledType 0, one frame for all
 * four LEDs through TypesJni, presets in led.cfg), light bar (2), series (3) and under glow (7)
 * (password check on connect, frames from PackageCmdData, presets in ConfigFileHelper). What
 * differs between families is switched on ledType, as ControllerActivity does; the subclasses
 * name the family.
 */
public abstract class FamilyActivity extends BaseActivity {
    /**
     * Log tag, with the concrete subclass name as a prefix on each message.
     */
    private final String TAG = "Type_S_LED";
    private final String CLASS_NAME = getClass().getSimpleName() + " - ";
    /**
     * Preferences file that holds the chosen car image path, one entry per assistant type.
     */
    private static final String PREFS_NAME = "com.welnezo.preferences";
    /**
     * Order codes passed to addPswCmdByMac: 1 checks the stored password, 2 sets a new one.
     */
    private static final int CHECKPASSWORD = 1;
    private static final int SETPASSWORD = 2;

    /**
     * Index into BleServiceConfig.getServices and the argument of every BleServiceConfig, TipsUtil
     * and PackageCmdData call; the values 0, 2, 3 and 7 pick the branches in this class.
     */
    protected final int ledType;
    /**
     * Passed to setContentView, so the layout must hold every id that initView looks up, including
     * the mode buttons of this family.
     */
    private final int layoutId;
    /** LED_TYPE of the assistant shortcuts, as HomeActivity forwards them. */
    private final String assistantType;
    /** Preference key of the family's password; null for the hub, which has none. */
    private final String passwordKey;
    /**
     * Service and first characteristic of the family's entry in BleServiceConfig; every BleCmd
     * this screen builds targets this pair.
     */
    private final String serUuid;
    private final String chaUuid;
    /** The password answers: the light bar's carry no suffix, the series and under glow's a 4. */
    private final String pswCheckAction;
    private final String answerSuffix;

    private TypesApplication application;
    private ConfigFileHelper config;
    private TypesJni jni;
    private UIHelper uiHelper;
    private BleDeviceList deviceList;
    /**
     * Shared command queue: hub frames go in through addCmd, per-LED frames through addTopCmd,
     * password frames through addPasswordCmd.
     */
    private BleCmdList bleCmdList;
    /**
     * Set when the bind completes and cleared when the service connection drops.
     */
    private BlueToothService mService = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private AssistantClass mAssistantClass;
    private SwitchAutoSyncClass switchAutoSyncClass;
    private MessageDialog mMessageDialog;
    private SharedPreferences mPreferences;
    /**
     * Restored from the key "carImagePath" plus assistantType, replaced by the CarSelectActivity
     * result, and passed to the sub-screens and the car image drawing; null until a car is chosen.
     */
    private String currentCarImagePath;
    /**
     * The object that getOpModel returns, shared with the application, so sub-screens see the same
     * edits; presetItemClick replaces it for password families and hands the new object back
     * through setOpModel.
     */
    private UserModel currentModelTemp;
    /**
     * Preset names as getPresets last returned them; dialog and assistant positions index into
     * this list, so it is read again before each use.
     */
    private ArrayList<String> modelList = new ArrayList<String>();
    /**
     * Texts of the last long-press menu; the menu listener maps the chosen row back to its text
     * here.
     */
    private ArrayList<String> lstItemMenuString;
    /**
     * The four LED buttons in layout order; a button's position in this list is the index of its
     * LED in currentModelTemp.led.
     */
    private final ArrayList<Button> carButtons = new ArrayList<Button>();
    /**
     * Filled in the order of modeIds, so a button's position here is the activeMode value it
     * stands for.
     */
    private final ArrayList<Button> modeButtons = new ArrayList<Button>();
    private ToggleButton toggle_button;
    private ImageView car_shape;
    private TextView led_mode;
    private SeekBar brightness;
    private SeekBar speed;
    /**
     * Kept as a field so the OK handlers inside the dialog can dismiss it.
     */
    private AlertDialog save_preset_dialog;
    private SavePopupWindow rename_popoup_window;
    /**
     * The last password entered in the set-password dialog; it goes to preferences under
     * passwordKey only when a device confirms it.
     */
    private String password = "";
    /**
     * LED index of the last long-pressed car button, read by the menu, the rename window and the
     * request 9 result.
     */
    private int longClickPos;
    /**
     * Zero-based index into modeButtons; activeMode + 1 is the mode number: for the hub, series
     * and under glow 1 glow, 2 blink, 3 strobe, 4 fade, 5 music, 6 prism, 7 cycle, 8 scan, for the
     * light bar 1 spot, 2 flood, 3 combo, 4 blink.
     */
    private int activeMode = -1;

    /**
     * Example: ledType 3 gives answerSuffix "4" and a check action ending ".4"; ledType 2 leaves
     * both without suffix. The service entry for ledType and its first characteristic are read
     * here, so the entry must exist when the subclass is built.
     */
    protected FamilyActivity(int ledType, int layoutId, String assistantType, String passwordKey) {
        this.ledType = ledType;
        this.layoutId = layoutId;
        this.assistantType = assistantType;
        this.passwordKey = passwordKey;
        BleServiceData ser = BleServiceConfig.getServices().get(ledType);
        serUuid = ser.getSerUuid();
        chaUuid = ser.getChaUuids().get(0);
        answerSuffix = ledType == 2 ? "" : "4";
        pswCheckAction = "com.cloudlink.bleled.ACTION_DATA_AVAILABLE" + (ledType == 2 ? "" : ".4");
    }

    /** The application's working model of the family, which the sub-screens edit too. */
    protected abstract UserModel getOpModel(TypesApplication application);

    /**
     * Called after presetItemClick has loaded a new model object, so the application and
     * sub-screens stop holding the replaced one.
     */
    protected abstract void setOpModel(TypesApplication application, UserModel model);

    /** Registers this screen with SwitchAutoSyncClass.intentActivity in its own parameter. */
    protected abstract void intentActivity(SwitchAutoSyncClass switchAutoSyncClass);

    /**
     * Registered without a handler, so each branch runs on the main thread and may touch views and
     * currentModelTemp directly.
     */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String addr = intent.getStringExtra("GATT_ADDR");
            if (action.equals("com.cloudlink.bleled.BLUETOOTH_CHANGED")) {
                // Keeps the toggle in step with the adapter when Bluetooth is switched elsewhere.
                toggle_button.setChecked(mBluetoothAdapter.isEnabled());
            } else if (action.equals("com.cloudlink.bleled.ACTION_GATT_SERVICES_DISCOVERED")) {
                // The hub answers at once; the other families first check the stored password, and
                // the answer comes back as ACTION_DATA_AVAILABLE[.4] or passwordcheckfail[4].
                if (passwordKey == null) {
                    addTypesCmd(getAllSelectedClone(), 0);
                    updateViewByCurrentModel(currentModelTemp);
                } else {
                    addPswCmdByMac(addr, CHECKPASSWORD);
                }
            } else if (action.equals("com.cloudlink.bleled.ACTION_GATT_DISCONNECTED")) {
                // Only password families keep connected LEDs in the config; a null address leaves
                // everything as it is.
                if (passwordKey != null && addr != null) {
                    config.deleteLedFromConfig(currentModelTemp, addr);
                    updateViewByCurrentModel(currentModelTemp);
                }
            } else if (action.equals(pswCheckAction)) {
                String mac = intent.getStringExtra("pswchecksuccessaddress");
                // A device that BleDeviceList does not accept for this service and name is
                // ignored: nothing is added or sent.
                if (!deviceList.isAccessible(mac, serUuid, intent.getStringExtra("pswchecksuccessdevicename"))) {
                    return;
                }
                // The under glow's four LEDs are the channels of one device, so all take its
                // address.
                config.addLedListToConfigByMac(currentModelTemp, mac, ledType == 7);
                // Checked devices are what refreshStatus and the set-password dialog later send
                // to.
                deviceList.getDevice(mac).setChecked(true);
                updateViewByCurrentModel(currentModelTemp);
                // The LED is looked up by address after it has been added; if none matches, no
                // frame is sent. The light bar and series frames are built from the LED alone,
                // while the under glow frame is built from the whole all-selected model.
                LedModel led = config.getModelFormConfig(currentModelTemp, mac);
                if (led != null) {
                    addCmd(ledType == 7 ? getAllSelectedClone() : currentModelTemp, led);
                }
            } else if (action.equals("passwordcheckfail" + answerSuffix)) {
                // A wrong password ends the connection; the LED was never added.
                deviceList.disconnect(intent.getStringExtra("passwordcheckfailaddress"));
            } else if (action.equals("setpasswordsuccess" + answerSuffix)) {
                // The password is stored only now, once a device has confirmed it.
                SharedPreferencesUtil.setPrefString(FamilyActivity.this, passwordKey, password);
            }
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // If the service cannot initialize Bluetooth, the screen closes at once.
            mService = ((BlueToothService.LocalBinder) service).getService();
            if (!mService.initialize()) {
                Log.e(TAG, CLASS_NAME + "Unable to initialize Bluetooth");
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
        // Bound first with BIND_AUTO_CREATE so the service is created if needed; onDestroy unbinds
        // it.
        bindService(new Intent(this, BlueToothService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        setContentView(layoutId);
        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Home goes through finish, which runs the family's cleanup below.
        toolbar.findViewById(R.id.home_button).setOnClickListener(v -> finish());

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        application = (TypesApplication) getApplication();
        deviceList = BleDeviceList.getInstance();
        bleCmdList = BleCmdList.getInstance();
        // Opened here because addCmd, addTypesCmd and addPswCmdByMac drop every frame while the
        // service is closed.
        BleServiceConfig.openService(ledType);
        jni = new TypesJni();
        uiHelper = new UIHelper(this, jni);
        config = ConfigFileHelper.getInstance(this);
        mPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        currentCarImagePath = mPreferences.getString("carImagePath" + assistantType, null);
        // Taken before the assistant intent is handled, since both turn-off-all and preset
        // selection act on it.
        currentModelTemp = getOpModel(application);
        TipsUtil.initTitle(this, ledType);
        initView();
        // Built before getAssistantIntent, which needs it; "_TURN_OFF_ALL" appended to
        // assistantType is the action it treats as turn off all.
        mAssistantClass = new AssistantClass(this, assistantType, assistantType + "_TURN_OFF_ALL");
        // This runs before onStart, so switchAutoSyncClass is still null here and a preset chosen
        // this way sends its frames without a switch controller sync.
        getAssistantIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getAssistantIntent(intent);
    }

    /**
     * Handles the assistant shortcuts that HomeActivity forwards: turn every LED off, or select a
     * preset by name.
     */
    private void getAssistantIntent(Intent intent) {
        // Read again so that the index the callback reports refers to the current preset list.
        modelList = getPresets();
        mAssistantClass.checkAssistantIntent(intent, modelList, new AssistantClass.IntentCallback() {
            @Override
            public void isTurnOffAll() {
                setTurnOffAll();
            }

            @Override
            public void isPreset(String presetName, int index) {
                presetItemClick(index);
            }
        });
    }

    private void initView() {
        toggle_button = findViewById(R.id.toggle_button);
        toggle_button.setOnCheckedChangeListener(toggleBtnListener);
        car_shape = findViewById(R.id.car_shape);
        led_mode = findViewById(R.id.led_mode);
        brightness = findViewById(R.id.brightness);
        speed = findViewById(R.id.speed);
        // These four ids are told apart by the switch in mListener.
        for (int id : new int[]{R.id.select_car, R.id.save_preset, R.id.current_model, R.id.select_color}) {
            findViewById(id).setOnClickListener(mListener);
        }
        // Only families with a password key look up btn_setpassword, so the hub layout is never
        // asked for it.
        if (passwordKey != null) {
            findViewById(R.id.btn_setpassword).setOnClickListener(v -> setPasswordDialog());
        }
        // The long-press index comes from carButtons, so the order of these ids fixes which LED
        // each button controls.
        for (int id : new int[]{R.id.car_btn_1, R.id.car_btn_2, R.id.car_btn_3, R.id.car_btn_4}) {
            Button button = findViewById(id);
            button.setOnClickListener(mCarButtonsListener);
            button.setOnLongClickListener(v -> {
                creatItemLongClickMenu(carButtons.indexOf(v));
                return true;
            });
            carButtons.add(button);
        }
        // The light bar has four modes and the other families eight; the order here gives each
        // button its mode number, as activeMode describes.
        int[] modeIds = ledType == 2
                ? new int[]{R.id.button_spot, R.id.button_flood, R.id.button_combo, R.id.button_blink}
                : new int[]{R.id.button_glow, R.id.button_blink, R.id.button_strobe, R.id.button_fade,
                R.id.button_music, R.id.button_prism, R.id.button_cycle, R.id.button_scan};
        for (int id : modeIds) {
            Button button = findViewById(id);
            button.setOnClickListener(mModeButtonsListener);
            modeButtons.add(button);
        }
        // Both sliders share one listener, which tells them apart by identity.
        brightness.setOnSeekBarChangeListener(seekBarChangeListener);
        speed.setOnSeekBarChangeListener(seekBarChangeListener);
    }

    /** Prism and cycle run at full brightness and take no colour. */
    private boolean isPrismOrCycle() {
        // Indices 5 and 6 are mode 6 (prism) and mode 7 (cycle); the light bar is excluded because
        // its four modes have no such entries.
        return ledType != 2 && (activeMode == 5 || activeMode == 6);
    }

    private final View.OnClickListener mCarButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Example: a click on the third button gives index 2, the third LED of the model.
            int index = carButtons.indexOf(v);
            // Read before the model changes: sync starts only if the LED was selected or off.
            boolean isselected = currentModelTemp.led.get(index).isSelected == 1;
            boolean isOff = currentModelTemp.led.get(index).isOn == 0;
            Constant.updateCurrentModelTempData(currentModelTemp, index);
            // Shows the clicked LED's speed, brightness and mode on the sliders and mode buttons.
            setViewLedDetails(index);
            setViewCarButtonsColor();
            // Sends the whole model; addCmd keeps only LEDs that are selected and added.
            addCmd(currentModelTemp);
            if (isselected || isOff) {
                startAutoSync();
            }
        }
    };

    private final View.OnClickListener mModeButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activeMode = modeButtons.indexOf(v);
            // Brightness is forced to 100 in both slider and model before the mode is written; the
            // slider change sends nothing because it is not from the user.
            if (isPrismOrCycle()) {
                brightness.setProgress(100);
                Constant.updateCurrentModelTempData(currentModelTemp, Constant.BRIGHTNESS_CHANGE, 100);
            }
            // Series and under glow keep the mode number in the top byte and their sub mode below
            // it; the hub and light bar keep the number itself.
            if (ledType == 3 || ledType == 7) {
                // Example: the series strobe button is index 2, so updateDataByParentMode gets 3;
                // the light bar combo button is also index 2 and stores MODE_CHANGE 3.
                Constant.updateDataByParentMode(currentModelTemp, activeMode + 1);
            } else {
                Constant.updateCurrentModelTempData(currentModelTemp, Constant.MODE_CHANGE, activeMode + 1);
            }
            setModeView(activeMode);
            setViewCarButtonsColor();
            // The new mode is sent before any sub-screen opens.
            addCmd(currentModelTemp);
            // Prism, cycle and scan of the series and under glow are set up in their sub-screens,
            // which answer with 6 (cancel) or 7 (confirm); sync waits for the 7.
            if ((ledType == 3 || ledType == 7) && activeMode >= 5) {
                // Index 7 (scan) opens the scan screen and 5 or 6 the prism/cycle screen; request
                // codes become 11, 12 or 13, and the sub-screen gets the model as the extra
                // "orginUserModel".
                Intent intent = new Intent(FamilyActivity.this, activeMode == 7 ? ModeScanActivity.class : ModePrismCycleActivity.class);
                intent.putExtra("orginUserModel", currentModelTemp);
                intent.putExtra("ledModel", ledType == 3 ? "Series" : "UnderGlow");
                startActivityForResult(intent, activeMode + 6);
            } else {
                startAutoSync();
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Changes made by code (setProgress) send nothing.
            if (!fromUser) {
                return;
            }
            // Speed has no prism or cycle limit and is only written to the model here; the frame
            // goes out on release.
            if (seekBar == speed) {
                Constant.updateCurrentModelTempData(currentModelTemp, Constant.SPEED_CHANGE, progress);
                return;
            }
            // In prism or cycle the brightness snaps back to 100 and the model records 100 rather
            // than the dragged value.
            if (isPrismOrCycle()) {
                MtOKInfoDialog.showInfo(FamilyActivity.this, activeMode == 5 ? R.string.Prism : R.string.Cycle);
                seekBar.setProgress(100);
                progress = 100;
            }
            Constant.updateCurrentModelTempData(currentModelTemp, Constant.BRIGHTNESS_CHANGE, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // One frame and one sync per drag, sent on release, rather than one for each progress
            // step.
            addCmd(currentModelTemp);
            startAutoSync();
        }
    };

    private final View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.save_preset:
                    showSavePresetDialog();
                    break;
                case R.id.current_model:
                    // Read again so the dialog positions match the list the delete check uses.
                    modelList = getPresets();
                    mAssistantClass.showPresetListDialog(modelList, new AssistantClass.Listener() {
                        @Override
                        public void onTurnOffAllClick() {
                            setTurnOffAll();
                        }

                        @Override
                        public void onPresetItemClick(int position) {
                            presetItemClick(position);
                        }

                        @Override
                        public void onDeleteItemClick(int position) {
                            modelList = getPresets();
                            // The list is read a third time so a position that no longer exists
                            // after another change is ignored.
                            if (position >= 0 && position < modelList.size()) {
                                showConfirmDeleteDialog(position);
                            }
                        }

                        @Override
                        public void onAddPresetClick(String presetName) {
                            createPreset(presetName);
                        }
                    });
                    break;
                case R.id.select_car:
                    intent = new Intent(FamilyActivity.this, CarSelectActivity.class);
                    intent.putExtra("LEDTYPE", ledType);
                    intent.putExtra("carImagePath", currentCarImagePath);
                    // Request 8 comes back with typeId and carImagePath, handled first in
                    // onActivityResult.
                    startActivityForResult(intent, 8);
                    break;
                case R.id.select_color:
                    if (isPrismOrCycle()) {
                        MtOKInfoDialog.showInfo(FamilyActivity.this, activeMode == 5 ? R.string.info_mode_prism : R.string.info_mode_cycle);
                    } else {
                        intent = new Intent(FamilyActivity.this, ColorSelectActivity.class);
                        intent.putExtra("LEDTYPE", ledType);
                        // Request 5 has no branch of its own in onActivityResult; its result is
                        // handled by the result code alone, so 7 recolours and syncs and 6
                        // redraws.
                        startActivityForResult(intent, 5);
                    }
                    break;
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener toggleBtnListener = new ForbidClickListener() {
        @Override
        public void onForbidClickListener(CompoundButton button, boolean checked) {
            if (!checked) {
                // Off sends the off frames and closes the family's service.
                closeAllLight();
            } else if (!mBluetoothAdapter.enable()) {
                // If the adapter refuses to turn on, the toggle is set back to off.
                toggle_button.setChecked(false);
            } else {
                // The service is opened again before refreshStatus, or its frames would be
                // dropped.
                BleServiceConfig.openService(ledType);
                refreshStatus();
                updateViewByCurrentModel(currentModelTemp);
            }
        }
    };

    /** LEDs whose device is checked become added and get their state sent. */
    private void refreshStatus() {
        // The hub keeps no per-LED state, so one frame with every LED selected covers them.
        if (passwordKey == null) {
            addTypesCmd(getAllSelectedClone(), 0);
            return;
        }
        for (LedModel led : currentModelTemp.led) {
            BleDevice device = deviceList.getDevice(led.uuid);
            if (device != null && device.isChecked()) {
                // Marking the LED added lets later addCmd(model) calls include it.
                led.state = LedModel.LED_STAT_ADDED;
                addCmd(currentModelTemp, led);
            }
        }
    }

    /**
     * The off frames are queued on an all-selected copy before the service is closed, because
     * addCmd drops frames once it is closed.
     */
    private void closeAllLight() {
        UserModel sendModel = getAllSelectedClone();
        if (passwordKey == null) {
            addTypesCmd(sendModel, 1);
        } else {
            // Only the copy is switched off; the working model keeps its on/off flags, so the next
            // send after reopening carries the earlier state.
            Constant.setAllOnOff(sendModel, 0);
            addCmd(sendModel);
            config.resetAllLedFromConfig(currentModelTemp);
        }
        BleServiceConfig.closeService(ledType);
        updateViewByCurrentModel(currentModelTemp);
    }

    private void setTurnOffAll() {
        // Unlike closeAllLight, this changes the working model itself and leaves the service open,
        // so later sends keep the LEDs off.
        Constant.setAllSelected(currentModelTemp, 1);
        Constant.setAllOnOff(currentModelTemp, 0);
        addCmd(currentModelTemp);
        updateViewByCurrentModel(currentModelTemp);
    }

    private UserModel getAllSelectedClone() {
        // The working model's selection flags stay as they are; only the copy has all four LEDs
        // selected.
        UserModel sendModel = currentModelTemp.userModelClone();
        Constant.setAllSelected(sendModel, 1);
        return sendModel;
    }

    /** The hub's presets are in led.cfg (module 0), the others' in ConfigFileHelper. */
    private ArrayList<String> getPresets() {
        if (passwordKey != null) {
            // ConfigFileHelper keeps a separate preset list for each ledType.
            return config.getAllUserModel(ledType);
        }
        ArrayList<String> list = new ArrayList<String>();
        // The native store fills the list with its preset names from module 0.
        jni.clGetAllUsers(list, (byte) 0);
        return list;
    }

    private void showSavePresetDialog() {
        View view = getLayoutInflater().inflate(R.layout.layout_save_preset_new, null);
        save_preset_dialog = new AlertDialog.Builder(this).setView(view).show();
        final EditText keyInput = view.findViewById(R.id.save_model_name);
        view.findViewById(R.id.save_cancel).setOnClickListener(v -> save_preset_dialog.dismiss());
        view.findViewById(R.id.save_ok).setOnClickListener(v -> {
            final String newName = keyInput.getText().toString();
            // An invalid name leaves the dialog open for another try.
            if (!uiHelper.isModeNameVailed(newName)) {
                return;
            }
            // The name is checked against a fresh list, so a preset saved from another path still
            // counts as existing.
            if (!Constant.isModelExist(getPresets(), newName)) {
                createPreset(newName);
                save_preset_dialog.dismiss();
                return;
            }
            // An existing name needs confirmation; cancel leaves the save dialog open.
            TypesConfirmDialog.showConfirm(this, R.string.confirm_override);
            TypesConfirmDialog.setOnButtonClickLisener(new TypesButtonClickLisener() {
                @Override
                public void onOkButtonClick() {
                    createPreset(newName);
                    save_preset_dialog.dismiss();
                }

                @Override
                public void onCancelButtonClick() {
                }
            });
        });
    }

    /** Stores the working model under newName; a preset of that name is overwritten. */
    private void createPreset(String newName) {
        // The working model takes the new name, so it carries that name from now on.
        currentModelTemp.name = newName;
        if (passwordKey != null) {
            // The config store receives both new and existing names through addUserModel, while
            // the native store needs clUpdateUser for a name it already has and clAddUser
            // otherwise.
            config.addUserModel(currentModelTemp.userModelClone(), ledType);
        } else if (Constant.isModelExist(getPresets(), newName)) {
            jni.clUpdateUser(currentModelTemp);
        } else {
            jni.clAddUser(currentModelTemp);
        }
    }

    private void showConfirmDeleteDialog(final int index) {
        TypesConfirmDialog.showConfirm(this, R.string.confirm_delete);
        TypesConfirmDialog.setOnButtonClickLisener(new TypesButtonClickLisener() {
            @Override
            public void onOkButtonClick() {
                if (passwordKey != null) {
                    config.deleteUserModel(index, ledType);
                } else {
                    // The native store deletes by name, taken from modelList at the given
                    // position.
                    jni.clDeleteUser(modelList.get(index), (byte) 0);
                }
                modelList = getPresets();
                // The dialog list drops the same row so its positions stay aligned with modelList.
                mAssistantClass.removePresetItem(index);
            }

            @Override
            public void onCancelButtonClick() {
            }
        });
    }

    /**
     * Loads the preset into the working model. LEDs found in both presets (by uuid) keep their
     * state, old ones missing from the new preset are disconnected, and the whole preset is sent.
     */
    private void presetItemClick(int position) {
        // A position past the end of the list, as a stale assistant index could give, is ignored.
        if (position >= modelList.size()) {
            return;
        }
        // Snapshot of the old LEDs, needed to carry their connection state into the new preset.
        UserModel oldModel = currentModelTemp.userModelClone();
        if (passwordKey == null) {
            // The native store selects by name and then fills the existing currentModelTemp, so
            // the hub needs no setOpModel.
            jni.clSelectUser(modelList.get(position), (byte) 0);
            jni.clGetCurrentUser(currentModelTemp, (byte) 0);
        } else {
            currentModelTemp = config.selectCurrentUser(position, ledType);
            setOpModel(application, currentModelTemp);
            for (LedModel led : currentModelTemp.led) {
                // Every new LED starts deleted; only those matched below take over the old state.
                // Example: old A and B added, new preset A and C: A stays added, C stays deleted,
                // B is disconnected.
                led.state = LedModel.LED_STAT_DELETED;
            }
            for (LedModel old : oldModel.led) {
                LedModel led = old.uuid == null ? null : config.getModelFormConfig(currentModelTemp, old.uuid);
                if (led != null) {
                    led.state = old.state;
                } else {
                    deviceList.disconnect(old.uuid);
                }
            }
        }
        updateViewByCurrentModel(currentModelTemp);
        mAssistantClass.closePresetDialog();
        // Sent on an all-selected copy; for password families only LEDs marked added produce
        // frames.
        addCmd(getAllSelectedClone());
        startAutoSync();
    }

    private void creatItemLongClickMenu(int position) {
        longClickPos = position;
        // The five-argument form adds "Length" for a smart exterior kit of the series.
        lstItemMenuString = Constant.getLstItemMenuString(this, ledType, currentModelTemp, position,
                currentModelTemp.led.get(position).isSmartExteriorKit);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setAdapter(new ArrayAdapter<String>(this, R.layout.list_menu_item, R.id.menu_item, lstItemMenuString), lis)
                .setCancelable(true)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
    }

    /** Menu entries are matched by their text, as Constant.getLstItemMenuString builds them. */
    private final DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The clicked row's text decides the action, and the LED is the one that was
            // long-pressed.
            String strItem = lstItemMenuString.get(which);
            LedModel led = currentModelTemp.led.get(longClickPos);
            Intent intent = null;
            if (strItem.equals(getString(R.string.menu_on)) || strItem.equals(getString(R.string.menu_off))) {
                // Example: choosing the on entry sets isOn to 1, the off entry sets 0.
                led.isOn = (byte) (strItem.equals(getString(R.string.menu_on)) ? 1 : 0);
                setViewCarButtonsColor();
                // Sent on a copy where only this LED is selected, so the others stay as they are.
                UserModel sendModel = currentModelTemp.userModelClone();
                Constant.setAllSelected(sendModel, 0);
                sendModel.led.get(longClickPos).isSelected = 1;
                addCmd(sendModel);
            } else if (strItem.equals(getString(R.string.menu_move))) {
                intent = new Intent(FamilyActivity.this, MovePostionActivity.class);
                intent.putExtra("OPINDEX", longClickPos);
                // Request 9 returns 7 when the position changed, and onActivityResult then moves
                // the button.
                startSubScreen(intent, 9);
            } else if (strItem.equals(getString(R.string.menu_rename))) {
                showRenamePopoupWindow();
            } else if (strItem.equals(getString(R.string.menu_select))) {
                // Request 4 returns 7 on confirm, which recolours the buttons and starts a sync.
                startSubScreen(new Intent(FamilyActivity.this, MultipleSelectActivity.class), 4);
            } else if (strItem.equals(getString(R.string.menu_ungroup))) {
                Constant.setTopAllSelected(currentModelTemp, 0);
                setViewCarButtonsColor();
            } else if (strItem.equals(getString(R.string.menu_length))) {
                intent = new Intent(FamilyActivity.this, ModeLengthActivity.class);
                intent.putExtra(ModeLengthActivity.EXTRA_ADDRESS, led.uuid);
                // Opened without a request code, so its return triggers no resend or sync here.
                startActivity(intent);
            }
            dialog.dismiss();
        }
    };

    /**
     * Sub-screens get the family and car image so they draw the same car as this screen.
     */
    private void startSubScreen(Intent intent, int requestCode) {
        intent.putExtra("LEDTYPE", ledType);
        intent.putExtra("carImagePath", currentCarImagePath);
        startActivityForResult(intent, requestCode);
    }

    private void showRenamePopoupWindow() {
        // Built once with the window size measured at first use and reused after that.
        if (rename_popoup_window == null) {
            rename_popoup_window = new SavePopupWindow(this, getWindow().getDecorView().getMeasuredWidth(),
                    getWindow().getDecorView().getMeasuredHeight(), R.string.title_rename);
            rename_popoup_window.setOnButtonClickListener(new TypesButtonClickLisener() {
                @Override
                public void onOkButtonClick() {
                    String name = rename_popoup_window.getKeyInputString();
                    // An invalid name keeps the window open.
                    if (uiHelper.isRenameVailed(name, currentModelTemp)) {
                        // Renames the LED in the working model and on its button at once.
                        currentModelTemp.led.get(longClickPos).name = name;
                        carButtons.get(longClickPos).setText(name);
                        rename_popoup_window.dismissPopupWindow();
                    }
                }

                @Override
                public void onCancelButtonClick() {
                    rename_popoup_window.dismissPopupWindow();
                }
            });
        }
        // Each opening starts from the LED's current name.
        rename_popoup_window.setkeyInputString(currentModelTemp.led.get(longClickPos).name);
        rename_popoup_window.showPopupWindow();
    }

    /**
     * The new password is sent to every checked device; it is stored under the family's key when
     * a device confirms it (setpasswordsuccess[4]).
     */
    private void setPasswordDialog() {
        View view = getLayoutInflater().inflate(R.layout.setpassword, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
        final EditText et_setpassword = view.findViewById(R.id.et_setpassword);
        // Prefilled with the stored password, or empty when none is stored.
        et_setpassword.setText(SharedPreferencesUtil.getPrefString(this, passwordKey, ""));
        view.findViewById(R.id.tv_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            password = et_setpassword.getText().toString().trim();
            // Written before any frame is built, since the set-password frames read the value
            // stored under this key.
            SharedPreferencesUtil.setPrefString(this, "setpassword", password);
            for (LedModel led : currentModelTemp.led) {
                BleDevice device = deviceList.getDevice(led.uuid);
                if (device != null && device.isChecked()) {
                    // Only LEDs whose device is present and checked receive the new password.
                    addPswCmdByMac(led.uuid, SETPASSWORD);
                }
            }
            dialog.dismiss();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled car selection changes nothing; otherwise typeId defaults to 0 when the extra
        // is missing.
        if (8 == requestCode && resultCode != RESULT_CANCELED) {
            currentModelTemp.typeId = data.getIntExtra("typeId", 0);
            currentCarImagePath = data.getStringExtra("carImagePath");
            // The chosen path is kept per assistant type so the next onCreate restores it.
            mPreferences.edit().putString("carImagePath" + assistantType, currentCarImagePath).apply();
            updateViewByCurrentModel(currentModelTemp);
        } else if (resultCode == 6) {
            // prism, cycle or scan cancelled: the sub-screen restored the model
            updateViewByCurrentModel(currentModelTemp);
        } else if (resultCode == 7 && 9 == requestCode) {
            LedModel led = currentModelTemp.led.get(longClickPos);
            // When the LED's point is -1 the button keeps its place.
            if (led.point != -1) {
                uiHelper.updateCarBtnPosition(carButtons.get(longClickPos), led, currentModelTemp.typeId, currentModelTemp, car_shape);
            }
        } else if (resultCode == 7) {
            setViewCarButtonsColor();
            startAutoSync();
        }
        // The base class is called after this screen's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateViewByCurrentModel(UserModel model) {
        if (ledType == 2) {
            uiHelper.setViewLightbarCarTypeImage(car_shape, model, currentCarImagePath);
            // set4ModeImage returns the one-based mode number, so 1 is subtracted to give the
            // button index; setViewModeButtonsBackground already returns the index.
            activeMode = uiHelper.set4ModeImage(new ArrayList<TextView>(modeButtons), led_mode, model) - 1;
        } else {
            uiHelper.setViewCarTypeImage(car_shape, model, currentCarImagePath);
            activeMode = uiHelper.setViewModeButtonsBackground(modeButtons, model);
        }
        setViewCarButtonsColor();
        // Set by code, so the slider listener sends nothing for these changes.
        uiHelper.setViewSeekBarProgress(speed, brightness, model);
    }

    private void setViewCarButtonsColor() {
        // The series and under glow buttons are coloured by their own helper.
        if (ledType == 3 || ledType == 7) {
            uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
        } else {
            uiHelper.setViewCarButtonsColor(carButtons, currentModelTemp, car_shape);
        }
    }

    private void setModeView(int mode) {
        if (ledType == 2) {
            uiHelper.setUtilityModeImage(new ArrayList<TextView>(modeButtons), led_mode, mode);
        } else {
            uiHelper.setViewModeBtnBackground(modeButtons, mode);
        }
    }

    private void setViewLedDetails(int index) {
        LedModel led = currentModelTemp.led.get(index);
        speed.setProgress(led.speed);
        brightness.setProgress(led.brightness);
        // Example: a series mode of 0x03 in the top byte gives activeMode 2 (strobe); a light bar
        // mode of 2 gives activeMode 1 (flood); a mode of 0 gives -1, no button.
        activeMode = (ledType == 3 || ledType == 7 ? (led.mode >> 24) & 0xFF : led.mode & 0xFF) - 1;
        setModeView(activeMode);
    }

    /** The hub's one frame for all LEDs goes to every hub; code 0 sets, 1 turns off. */
    private void addTypesCmd(UserModel model, int code) {
        // Nothing is queued while the family's service is closed.
        if (BleServiceConfig.isServiceClose(ledType)) {
            return;
        }
        BleCmd cmd = new BleCmd(serUuid, chaUuid, 0, null);
        // The native side fills cmd.data from the model, with the code byte choosing set or off.
        jni.csGetTypesSendData(model, cmd.data, (byte) code);
        bleCmdList.addCmd(cmd);
    }

    /**
     * Queues the frames for the LEDs that are selected and added; the under glow's one frame
     * carries all four. Nothing is queued while the family's service is closed.
     */
    protected void addCmd(UserModel model) {
        // The hub has one frame for all its LEDs, so the model goes through addTypesCmd.
        if (passwordKey == null) {
            addTypesCmd(model, 0);
            return;
        }
        for (LedModel led : model.led) {
            if (led.isSelected == 1 && led.state == LedModel.LED_STAT_ADDED) {
                addCmd(model, led);
                // Example: under glow with LEDs 1 and 3 selected and added sends one frame, built
                // at LED 1; the series would send two, one per LED.
                if (ledType == 7) {
                    return;
                }
            }
        }
    }

    protected void addCmd(UserModel model, LedModel led) {
        if (BleServiceConfig.isServiceClose(ledType)) {
            return;
        }
        // Each frame is addressed to the LED's device.
        BleCmd cmd = new BleCmd(serUuid, chaUuid, led.uuid, 0, null);
        if (ledType == 2) {
            cmd.data = PackageCmdData.getLightbarBuff(cmd, led);
        } else if (ledType == 3) {
            cmd.data = PackageCmdData.getSeriesBuff(cmd, led);
        } else {
            cmd.data = PackageCmdData.getUnderGlowBuff(cmd, model);
        }
        bleCmdList.addTopCmd(cmd, led.uuid);
    }

    /** Password frames: order 1 checks the stored password, 2 sets the one kept as "setpassword". */
    private void addPswCmdByMac(String mac, int order) {
        // A null address or a closed service queues nothing.
        if (mac == null || BleServiceConfig.isServiceClose(ledType)) {
            return;
        }
        BleCmd cmd = new BleCmd(serUuid, chaUuid, mac, 0, null);
        cmd.data = ledType == 2 ? PackageCmdData.getLightbarBuffOfCheckPswd(this, cmd, order)
                : PackageCmdData.getSeriesBuffOfCheckPswd(this, cmd, order, ledType);
        // Password frames are queued by address through their own queue call.
        bleCmdList.addPasswordCmd(cmd, mac);
    }

    /**
     * A fresh instance is made on each onStart and registered with its own filter; onStop
     * unregisters it.
     */
    private void initSwitchAutoSyncClass() {
        switchAutoSyncClass = new SwitchAutoSyncClass();
        switchAutoSyncClass.init(this, ledType, bleCmdList, deviceList, currentModelTemp, jni);
        intentActivity(switchAutoSyncClass);
        registerNotExported(switchAutoSyncClass, switchAutoSyncClass.addSwitchControllerBroadcastReceiver(this));
    }

    /**
     * Sends the settings of the selected LEDs to the switch controller they are paired with. The
     * hub is paired by the hub's own address.
     */
    private void startAutoSync() {
        if (switchAutoSyncClass == null) {
            return;
        }
        // Re-initialised before each sync because presetItemClick may have replaced
        // currentModelTemp.
        switchAutoSyncClass.init(this, ledType, bleCmdList, deviceList, currentModelTemp, jni);
        final ArrayList<String> ledArray = new ArrayList<String>();
        if (passwordKey == null) {
            // The hub syncs every device of its service; the other families sync the addresses of
            // their selected LEDs.
            for (BleDevice device : deviceList.getDeviceList(serUuid)) {
                ledArray.add(device.mac);
            }
        } else {
            for (LedModel led : currentModelTemp.led) {
                if (led.isSelected == 1) {
                    ledArray.add(led.uuid);
                }
            }
        }
        // With no address to sync, no thread is started.
        if (ledArray.size() > 0) {
            // The sync runs off the main thread.
            new Thread(() -> switchAutoSyncClass.startSyncLED(FamilyActivity.this, ledArray)).start();
        }
    }

    public void showDialogMessage(final boolean isVisibility) {
        // The dialog work is posted to the main thread, so this method may be called from any
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isVisibility) {
                    // One MessageDialog is created on first use and reused; it is shown only when
                    // not already showing.
                    if (mMessageDialog == null) {
                        mMessageDialog = new MessageDialog(FamilyActivity.this);
                    }
                    if (!mMessageDialog.isShowing()) {
                        mMessageDialog.tvTips.setText(getString(R.string.switch_controller_auto_sync));
                        mMessageDialog.show();
                    }
                } else if (mMessageDialog != null && mMessageDialog.isShowing()) {
                    mMessageDialog.dismiss();
                }
            }
        });
    }

    /** From API 33 the receivers are not exported, so only the app's own broadcasts reach them. */
    private void registerNotExported(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cloudlink.bleled.BLUETOOTH_CHANGED");
        filter.addAction("com.cloudlink.bleled.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.cloudlink.bleled.ACTION_GATT_SERVICES_DISCOVERED");
        // The password answers are listened for only by families that have a password.
        if (passwordKey != null) {
            filter.addAction(pswCheckAction);
            filter.addAction("passwordcheckfail" + answerSuffix);
            filter.addAction("setpasswordsuccess" + answerSuffix);
        }
        registerNotExported(bleReceiver, filter);
        // Redraws from the model each time the screen becomes visible, since sub-screens may have
        // changed it.
        updateViewByCurrentModel(currentModelTemp);
        initSwitchAutoSyncClass();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The assistant shortcuts are refreshed on every resume.
        mAssistantClass.refreshShortcut(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registrations made in onStart.
        unregisterReceiver(bleReceiver);
        // Both receivers were registered in onStart, so each start is matched by one removal here.
        unregisterReceiver(switchAutoSyncClass);
    }

    /**
     * Closes the family's service, drops every connection and marks the added LEDs deleted, so
     * the next visit connects them again.
     */
    @Override
    public void finish() {
        // The cleanup below runs inside the same call, after the base finish.
        super.finish();
        BleServiceConfig.closeService(ledType);
        if (passwordKey != null) {
            config.resetAllLedFromConfig(currentModelTemp);
        }
        deviceList.disconnectAll();
        // Saves the application's config file as the screen closes.
        application.saveConfigFile();
    }

    @Override
    public void onDestroy() {
        // Unbinds the service bound in onCreate before the base class tears down.
        unbindService(mServiceConnection);
        super.onDestroy();
    }
}
