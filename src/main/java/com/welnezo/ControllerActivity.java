/*
 * Lets the user pick one group of Bluetooth LED lights by type, connect to them, choose lights on
 * a car diagram, and pair those lights with one of three slots of a switch controller. A type
 * click loads that type's user model into currentModelTemp, opens the matching BleServiceConfig
 * service, registers bleReceiver for that type's actions and starts a 30 second connection
 * timeout; bleReceiver then counts the lights that report in, adds them to the model and repaints
 * the car buttons. The confirm button starts pairing, which queues 20-byte frames for the switch
 * through bleCmdList: pairingStep1, then on broadcasts to refreshUIReceiver pairingStep2,
 * pairingStep3 once per chosen light and pairingStep4, ending in pairingFinish or pairingFail.
 * selectedLedType, currentModelTemp, buttonSelectedMap, settingIndex and switchMac are shared by
 * these steps, and stopConnectionAndCleanUI returns them to the no-selection state.
 */
package com.welnezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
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
import com.welnezo.tools.Datagram;
import com.welnezo.tools.FirebaseEvent;
import com.welnezo.tools.PackageCmdData;
import com.welnezo.tools.SharedPreferencesUtil;
import com.welnezo.tools.UIHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ControllerActivity extends BaseActivity {

    /**
     * TAG and CLASS_NAME are only joined into log messages throughout the class.
     */
    private String TAG = "Type_S_LED";
    private String CLASS_NAME = "ControllerActivity - ";

    /**
     * Replaced by a fresh getDefaultAdapter() result whenever a BLUETOOTH_CHANGED broadcast finds
     * Bluetooth enabled; isEnabled() on it decides whether that broadcast tears everything down.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    private BlueToothService mService = null;
    private SharedPreferences mPreferences;

    private Context context;
    private TypesApplication application;
    private TypesJni jni;
    private UIHelper uiHelper;
    private BleCmdList bleCmdList;
    private BleDeviceList deviceList;
    /**
     * Obtained while the activity object is constructed, before onCreate; its file is read in
     * onCreate, and bleReceiver, disconnectLED and addCmdByMac use it to add, look up, delete and
     * reset LED entries of currentModelTemp by MAC.
     */
    private ConfigFileHelper config = ConfigFileHelper.getInstance(this);

    /**
     * Static, so it outlives this instance and is reset in onCreate. -1 means no type; the values
     * set here are 0, 1, 2, 3, 5 and 7, matching the case comments LED_TYPES, LED_TOP,
     * LED_LIGHTBAR, LED_SERIES, LED_PRO_SERIES and LED_UNDER_GLOW, and the value is also used as
     * an index into isShowArray.
     */
    public static int selectedLedType;
    /**
     * Holds the type the last completed click settled on. Outside a click it equals
     * selectedLedType: the click stores it at the end, disconnectLED copies selectedLedType into
     * it and stopConnectionAndCleanUI sets both to -1, which is what lets the same-type check and
     * openLEDService tell a repeat click from a change of type.
     */
    private int lastSelectedLedType;
    /**
     * The user model of the selected type, taken from TypesApplication by seCurrentUserModelTemp;
     * car button i stands for led.get(i) of this model, and buttonSelectedMap is keyed by the uuid
     * values of its lights.
     */
    private static UserModel currentModelTemp = null;
    /**
     * Saved image path for the car of the selected type, read from mPreferences under
     * IMAGE_PATH_KEY when a type is clicked and handed to UIHelper; null when nothing is stored
     * under that key.
     */
    private String currentCarImagePath = null;
    private String IMAGE_PATH_KEY = "";

    /**
     * True from the confirm click until pairingFinish, pairingFail, onStop or an OK result from
     * the testing screen; it is public static, so other classes can read it.
     */
    public static boolean isPairing = false;
    /**
     * One flag per LED type index, read at indexes 0 to 7, so it needs at least eight entries;
     * true means that type's button is shown active. It comes from the backgroundView extra of the
     * starting intent and of refreshTypeButtonView broadcasts, and a null array makes
     * refreshTypeButtonView do nothing.
     */
    private boolean[] isShowArray;

    /**
     * Filled by initCarButtons with the four car buttons in fixed order, so a button's position in
     * this list is the index of its light in currentModelTemp.led; lights past index 3 have no
     * button.
     */
    private ArrayList<Button> carButtons;
    private Button carBtn1;
    private Button carBtn2;
    private Button carBtn3;
    private Button carBtn4;

    private ImageView switchControllerImage;
    private Button switch1;
    private Button switch2;
    private Button switch3;
    private ImageView carShape;
    private Button confirm;

    private MessageDialog mMessageDialog;

    /**
     * Switch slot 1, 2 or 3 picked with the switch buttons; pairingStep1 sends it plus 3, and
     * pairingFinish passes it to the analytics event and the testing screen.
     */
    public static byte switchIndex;

    /**
     * Static table of the three switch slots, opened in onCreate; it is seeded with one row per
     * slot on first use and re-queried row by row after each finished pairing.
     */
    public static SwitchPairedDatabase switchPairedDatabase;

    /**
     * MAC address of the switch controller that every pairing frame is queued for;
     * confirmButtonOnClick sets it from the first connected device with ledType 4, and onCreate
     * also writes its starting value into the seeded rows.
     */
    private String switchMac = "00:00:00:00:00:00";
    /**
     * Index into currentModelTemp.led of the light that pairingStep3 handed to the switch last;
     * sendTypeSettingValues and pairingStep4 read it.
     */
    private int settingIndex = 0;
    /**
     * Counts the lights pairingStep3 has taken in the current pairing; confirmButtonOnClick resets
     * it to 0 and nothing in this class decrements it.
     */
    public static int pairingMacIndex = 0;
    /**
     * Keyed by LedModel.uuid; true marks a car button chosen for pairing, false or a missing key
     * means not chosen. disableButtonSelected writes false, the click listener and bleReceiver
     * write true, and pairingStep3 removes the key of each light it sends.
     */
    private Map<String, Boolean> buttonSelectedMap = new HashMap<>();

    // LED Password function
    private String password = "";
    /**
     * Name of the private SharedPreferences file opened in onCreate; only the car image paths are
     * read from it, while the passwords and verify states go through SharedPreferencesUtil.
     */
    private final String PREFS_NAME = "com.welnezo.preferences";
    /**
     * Passed as the order argument of addPswCmdByMac whenever a lightbar or series light's
     * services are discovered, so the password check is the first command such a light gets.
     */
    private int CHECKPASSWORD = 1;
    /**
     * Preference keys where bleReceiver stores "success" or "fail" after a password check:
     * VERIFYSTATE for the lightbar, VERIFYSTATE4 for series, pro series and under glow, which
     * report through the ".4" actions.
     */
    private static final String VERIFYSTATE = "verifyfail";
    private static final String VERIFYSTATE4 = "verifyfail4";

    //for pairing way 3.
    public static boolean pairWay3 = false;
    private static final boolean USE_PAIR_WAY_3 = true;

    //Led Connection timed out
    private Handler connectionTimeoutHandler = new Handler();

    //Pairing timed out
    private Handler pairingTimeoutHandler = new Handler();

    //Connect Monitor
    private HashSet<String> waitConnectedMac = new HashSet<>();
    /**
     * Together with waitConnectedMac these decide when the connecting dialog closes: each
     * successful light adds one to ledConnectedCount, each reported or failed light leaves
     * waitConnectedMac, and the dialog goes once the count reaches ledConnectedMax or nothing is
     * left to wait for. Example: max 4 and two scanned lights, one succeeding and one failing its
     * password, closes the dialog on the failure with a count of 1.
     */
    private int ledConnectedCount;
    private int ledConnectedMax;

    //Switch Controller Testing
    private static final int REQUEST_TESTING_END = 200;

    /**
     * Copies of isShowArray[3] and isShowArray[7] kept by refreshTypeButtonView; when both are
     * true the series button opens the sub-series panel instead of choosing a type.
     */
    private boolean mHasExterior;
    private boolean mHasUnderGlow;

    // UI
    private RelativeLayout mRlSubSeries;
    /**
     * Type buttons; sub_series and sub_under_glow sit inside the mRlSubSeries panel and choose
     * types 3 and 7 when exterior and under-glow lights are both present.
     */
    private TextView tvhub, tvdome, utility, series, under_glow, pro_series, sub_series, sub_under_glow;
    private TextView tips;

    /**
     * Registered from onStart to onStop, so pairing broadcasts that arrive while the screen is
     * stopped are not handled. The pairing actions drive the sequence by calling the next step's
     * frame builder, and switch_connected fills in the switch MAC text.
     */
    private BroadcastReceiver refreshUIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("refreshTypeButtonView")) {
                // A refreshed array replaces the old one whole, and the next refreshTypeButtonView
                // call repaints all seven type views from it.
                isShowArray = intent.getBooleanArrayExtra("backgroundView");
                refreshTypeButtonView();
            } else if (action.equals("pairing_step_2")) {
                pairingStep2();
            } else if (action.equals("pairing_step_3")) {
                pairingStep3();
            } else if (action.equals("pairing_step_4")) {
                pairingStep4();
            } else if (action.equals("pairing_finish")) {
                pairingFinish();
            } else if (action.equals("pairing_fail")) {
                // Defaults to -1 when the broadcast carries no error_code extra.
                int errorCode = intent.getIntExtra("error_code", -1);
                pairingFail(errorCode);
            } else if (action.equals("switch_connected")) {
                String mac = intent.getStringExtra("Switch_Mac_Address");
                if (switchMacAddressText != null) {
                    switchMacAddressText.setText(mac);
                }
            }
        }
    };

    // Switch Controller MAC address in the scan mode
    private TextView switchMacAddressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on while this window is visible, across the 30 second connection and
        // pairing waits.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_controller);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);

        // Closes the service of the selected type and drops every BLE connection before leaving;
        // with no type chosen selectedLedType is -1, which closeLEDService ignores.
        Button homeButton = toolbar.findViewById(R.id.home_button);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLEDService(selectedLedType);
                deviceList.disconnectAll();
                finish();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Version 1 of the switchPairedItem table. On an empty table three rows are added for
        // slots 1 to 3 with placeholder addresses; otherwise each stored row is queried by its
        // 1-based id.
        switchPairedDatabase = new SwitchPairedDatabase(this, "switchPairedItem", null, 1);
        if (switchPairedDatabase.count() == 0) {
            switchPairedDatabase.add(1, 4, "00:00:00:00:00:00", "00:00:00:00:00:00", "00:00:00:00:00:00", switchMac);
            switchPairedDatabase.add(2, 4, "00:00:00:00:00:00", "00:00:00:00:00:00", "00:00:00:00:00:00", switchMac);
            switchPairedDatabase.add(3, 4, "00:00:00:00:00:00", "00:00:00:00:00:00", "00:00:00:00:00:00", switchMac);
        } else {
            for (int i = 0; i < switchPairedDatabase.count(); ++i) {
                switchPairedDatabase.querySwitchPairedInformation(i + 1);
            }
        }

        // These fields are static or survive across clicks, so a new activity starts them from
        // slot 1, no type and an empty selection.
        switchIndex = 1;
        selectedLedType = -1;
        lastSelectedLedType = -1;
        buttonSelectedMap.clear();

        context = this;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        application = (TypesApplication) getApplication();
        bleCmdList = BleCmdList.getInstance();
        jni = new TypesJni();
        uiHelper = new UIHelper(this, jni);

        mPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        config.readConfigFile();

        // bindService is asynchronous, so mService stays null until onServiceConnected runs;
        // initView does not depend on it.
        initService();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Registers refreshUIReceiver for the pairing actions and switch_connected. It unregisters
     * first, because onStart can run more than once per instance; when the receiver is not
     * registered, unregisterReceiver throws and the exception is only logged.
     */
    private void addSwitchControllerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction("refreshTypeButtonView");
        filter.addAction("pairing_step_2");
        filter.addAction("pairing_step_3");
        filter.addAction("pairing_step_4");
        filter.addAction("pairing_finish");
        filter.addAction("pairing_fail");

        filter.addAction("switch_connected");

        try {
            if (refreshUIReceiver != null) {
                unregisterReceiver(refreshUIReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG, CLASS_NAME + "addRefreshUIBroadcastReceiver -> refreshUIReceiver is already unregistered");
        }

        // From API 33 a runtime receiver needs an export flag; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps away from it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(refreshUIReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(refreshUIReceiver, filter);
        }

        Log.d(TAG, CLASS_NAME + "addRefreshUIBroadcastReceiver -> refreshUIReceiver register");
    }

    /**
     * Looks up and wires the views once from onCreate; all type buttons share
     * typeSelectionOnClick, which tells them apart by view id.
     */
    private void initView() {
        // Car Type Buttons
        switchControllerImage = findViewById(R.id.switch_image);

        switch1 = findViewById(R.id.controller_switch1);
        // Each switch button gets its own listener instance, but all of them only set switchIndex
        // and the matching controller image.
        switch1.setOnClickListener(new switchButtonsOnClick());

        switch2 = findViewById(R.id.controller_switch2);
        switch2.setOnClickListener(new switchButtonsOnClick());

        switch3 = findViewById(R.id.controller_switch3);
        switch3.setOnClickListener(new switchButtonsOnClick());

        // Car Type Button
        tvhub = findViewById(R.id.switch_tvhub);
        tvhub.setOnClickListener(new typeSelectionOnClick());

        tvdome = findViewById(R.id.switch_tvdome);
        tvdome.setOnClickListener(new typeSelectionOnClick());

        utility = findViewById(R.id.switch_utility);
        utility.setOnClickListener(new typeSelectionOnClick());

        series = findViewById(R.id.switch_series);
        series.setOnClickListener(new typeSelectionOnClick());

        under_glow = findViewById(R.id.switch_under_glow);
        under_glow.setOnClickListener(new typeSelectionOnClick());

        pro_series = findViewById(R.id.switch_pro_series);
        pro_series.setOnClickListener(new typeSelectionOnClick());

            // sub series
        sub_series = findViewById(R.id.sub_series);
        // Sub buttons close the panel themselves before picking type 3 or 7 in
        // typeSelectionOnClick.
        sub_series.setOnClickListener(new typeSelectionOnClick());

        sub_under_glow = findViewById(R.id.sub_under_glow);
        sub_under_glow.setOnClickListener(new typeSelectionOnClick());

        mRlSubSeries = findViewById(R.id.rl_sub_series);
        // The close button only hides the panel; the chosen type stays as it was.
        findViewById(R.id.btn_sub_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRlSubSeries.setVisibility(View.GONE);
            }
        });

        // tips
        tips = findViewById(R.id.tvtips);
        tips.setOnClickListener(new tipsOnClick());

        // The BleDeviceList singleton; assigned here, before any click can reach the listeners
        // that read it.
        deviceList = BleDeviceList.getInstance();

        carShape = (ImageView) findViewById(R.id.car_shape);
        initCarButtons();

        confirm = (Button) findViewById(R.id.controller_confirm);
        confirm.setOnClickListener(new confirmButtonOnClick());

        mMessageDialog = new MessageDialog(this);

        // The starting intent supplies the first isShowArray and the switch MAC; the address view
        // is found and filled here but left invisible.
        Intent intent = getIntent();
        isShowArray = intent.getBooleanArrayExtra("backgroundView");
        refreshTypeButtonView();

        switchMacAddressText = findViewById(R.id.switch_mac_address);
        switchMacAddressText.setText(intent.getStringExtra("Switch_Mac_Address"));
        switchMacAddressText.setVisibility(View.INVISIBLE);
    }

    /**
     * Rebuilds carButtons from the four layout buttons, resets each to the small_btn_shape
     * background and reattaches mCarButtonsListener. disconnectLED calls it too, which wipes every
     * colour and selection look painted for the previous type.
     */
    private void initCarButtons() {
        if (carButtons == null) {
            carButtons = new ArrayList<>();
        } else {
            carButtons.clear();
        }

        carButtons.clear();

        carBtn1 = null;
        carBtn2 = null;
        carBtn3 = null;
        carBtn4 = null;

        carBtn1 = (Button) findViewById(R.id.controller_car_btn_1);
        carBtn1.setBackground(getResources().getDrawable(R.drawable.small_btn_shape));

        carBtn2 = (Button) findViewById(R.id.controller_car_btn_2);
        carBtn2.setBackground(getResources().getDrawable(R.drawable.small_btn_shape));

        carBtn3 = (Button) findViewById(R.id.controller_car_btn_3);
        carBtn3.setBackground(getResources().getDrawable(R.drawable.small_btn_shape));

        carBtn4 = (Button) findViewById(R.id.controller_car_btn_4);
        carBtn4.setBackground(getResources().getDrawable(R.drawable.small_btn_shape));

        carButtons.add(carBtn1);
        carButtons.add(carBtn2);
        carButtons.add(carBtn3);
        carButtons.add(carBtn4);

        for (int i = 0; i < carButtons.size(); i++) {
            carButtons.get(i).setOnClickListener(mCarButtonsListener);
        }
    }

    /**
     * Reloads the application config and points currentModelTemp at the model of selectedLedType.
     * For -1 it returns at once; for a value without a case, such as 4 or 6, currentModelTemp
     * keeps the previous model.
     */
    private void seCurrentUserModelTemp() {
        if (selectedLedType == -1) {
            Log.e(TAG, CLASS_NAME + "seCurrentUserModelTemp -> selectedLedType is -1");
            return;
        }

        switch (selectedLedType) {
            case 0: //LED_TYPES
                application.readConfigFile();
                currentModelTemp = application.getOpTypesModelObj();
                break;
            case 1: //LED_TOP
                application.readConfigFile();
                currentModelTemp = application.getOpTopModelObj();
                break;
            case 2: //LED_LIGHTBAR
                application.readConfigFile();
                currentModelTemp = application.getOpLightbarModelObj();
                break;
            case 3: //LED_SERIES
                application.readConfigFile();
                currentModelTemp = application.getOpSeriesModelObj();
                break;
            case 5: // LED_PRO_SERIES
                application.readConfigFile();
                currentModelTemp = application.getOpProSeriesModelObj();
                break;
            case 7: //LED_UNDER_GLOW
                application.readConfigFile();
                currentModelTemp = application.getOpUnderGlowModelObj();
                break;
            default:
                break;
        }

        Log.d(TAG, CLASS_NAME + "seCurrentUserModelTemp -> currentModelTemp.typeId:" + currentModelTemp.typeId);
    }

    /**
     * Repaints the car image and button colours for the current type on the UI thread, lightbar
     * using its own image call and series types skipping colours when there are no buttons. It
     * then resets every button whose light is not marked true in buttonSelectedMap to the
     * unselected look; since disableButtonSelected writes false, lights that had no key come out
     * with one. Example: a model with five lights and four buttons leaves the fifth light
     * untouched.
     */
    private void updateViewByCurrentModel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (selectedLedType) {
                    case 0: //LED_TYPES
                    case 1: //LED_TOP
                        uiHelper.setViewCarTypeImage(carShape, currentModelTemp, currentCarImagePath);
                        uiHelper.setViewCarButtonsColor(carButtons, currentModelTemp, carShape);
                        break;
                    case 2: //LED_LIGHTBAR
                        uiHelper.setViewLightbarCarTypeImage(carShape, currentModelTemp, currentCarImagePath);
                        uiHelper.setViewCarButtonsColor(carButtons, currentModelTemp, carShape);
                        break;
                    case 3: //LED_SERIES
                    case 5: //LED_PRO_SERIES
                    case 7: //LED_UNDER_GLOW
                        uiHelper.setViewCarTypeImage(carShape, currentModelTemp, currentCarImagePath);
                        if (carButtons.size() != 0) {
                            uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, carShape);
                        }
                        break;

                }
                if (currentModelTemp != null && buttonSelectedMap != null) {
                    for (int i = 0; i < currentModelTemp.led.size(); i++) {
                        if (i >= carButtons.size()) {
                            continue;
                        }

                        Button btn = carButtons.get(i);
                        LedModel ledModel = currentModelTemp.led.get(i);
                        Boolean isBtnSelected = buttonSelectedMap.get(ledModel.uuid);
                        if (isBtnSelected != null && isBtnSelected) {
                            continue;
                        }

                        disableButtonSelected(btn, ledModel);
                    }
                }
            }
        });
    }

    /**
     * Starts a new selection with every light of currentModelTemp unselected. A null model leaves
     * the map empty, and two lights sharing a uuid collapse into one key.
     */
    private void initButtonSelectionMap() {

        buttonSelectedMap.clear();

        if (currentModelTemp != null) {
            for (int i = 0; i < currentModelTemp.led.size(); i++) {
                LedModel ledModel = currentModelTemp.led.get(i);
                Log.d(TAG, CLASS_NAME + "initButtonSelectionMap -> ledModel mac:" + ledModel.uuid + " isSelected:" + ledModel.isSelected);
                buttonSelectedMap.put(ledModel.uuid, false);
            }

            Log.d(TAG, CLASS_NAME + "initButtonSelectionMap -> buttonSelectedMap:" + buttonSelectedMap);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here pairs with the unregister in onStop, so the receiver is live only
        // while the screen is started.
        addSwitchControllerBroadcastReceiver();
    }

    /**
     * onStop also runs when ControllerTipsActivity or ControllerTestingActivity is opened on top,
     * so those screens drop both receivers, end any pairing and disconnect the lights too; coming
     * back requires picking a type again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        try {
            if (refreshUIReceiver != null) {
                unregisterReceiver(refreshUIReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG, CLASS_NAME + "onStop -> refreshUIReceiver is already unregistered");
        }

        try {
            if (bleReceiver != null) {
                unregisterReceiver(bleReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG, CLASS_NAME + "onStop -> bleReceiver is already unregistered");
        }

        // Clears the pairing flag; pending timeout runnables are removed in onDestroy.
        isPairing = false;

        carShape.setImageDrawable(getResources().getDrawable(R.drawable.switch_car));

        stopConnectionAndCleanUI();
    }

    /**
     * Removes any pending 30 second timeout before the activity goes, so neither runnable runs
     * against a destroyed activity, then unbinds the service bound in initService.
     */
    @Override
    public void onDestroy() {
        if (this.connectionTimeoutHandler != null) {
            this.connectionTimeoutHandler.removeCallbacksAndMessages(null);
        }

        if (this.pairingTimeoutHandler != null) {
            this.pairingTimeoutHandler.removeCallbacksAndMessages(null);
        }

        unbindService(mServiceConnection);
        super.onDestroy();
    }

    private void initService() {
        Intent bindIntent = new Intent(this, BlueToothService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Maps the type flags onto the seven views in buttons order. View 3, the series button, is
     * active when either exterior (3) or under glow (7) exists, view 4 follows type 5, and views 5
     * and 6 in the sub panel follow 3 and 7. Example: flags 3 false and 7 true make series and
     * sub_under_glow active and sub_series inactive.
     */
    private void refreshTypeButtonView() {

        if (isShowArray == null) return;

        refreshImageView(0, isShowArray[0] ? 1 : 0);
        refreshImageView(1, isShowArray[1] ? 1 : 0);
        refreshImageView(2, isShowArray[2] ? 1 : 0);
        refreshImageView(3, isShowArray[3] || isShowArray[7] ? 1 : 0);
        refreshImageView(4, isShowArray[5] ? 1 : 0);
        refreshImageView(5, isShowArray[3] ? 1 : 0);
        refreshImageView(6, isShowArray[7] ? 1 : 0);

        mHasExterior = isShowArray[3];
        mHasUnderGlow = isShowArray[7];
    }

    /**
     * View ids in the order refreshImageView indexes them; this index is not the LED type number.
     */
    int[] buttons = new int[]{R.id.switch_tvhub, R.id.switch_tvdome, R.id.switch_utility,
            R.id.switch_series, R.id.switch_pro_series, R.id.sub_series, R.id.sub_under_glow};

    /**
     * Indexed by isActive: 0 is the inactive background, 1 the active one.
     */
    int[] backgrounds = new int[]{R.drawable.smart_view_button, R.drawable.smart_view_button_active};

    /**
     * Row i gives the inactive and active top icons for buttons[i]; sub_series reuses the series
     * pair.
     */
    int[][] drawables = new int[][]{{R.drawable.smart_hub_selector_s, R.drawable.smart_hub_active_selector_s},
            {R.drawable.smart_dome_selector_s, R.drawable.smart_dome_active_selector_s},
            {R.drawable.smart_offroad_selector_s, R.drawable.smart_offroad_active_selector_s},
            {R.drawable.smart_series_selector_s, R.drawable.smart_series_active_selector_s},
            {R.drawable.smart_pro_series_selector_s, R.drawable.smart_pro_series_active_selector_s},
            {R.drawable.smart_series_selector_s, R.drawable.smart_series_active_selector_s},
            {R.drawable.smart_under_glow_selector_s, R.drawable.smart_under_glow_active_selector_s}};

    /**
     * Sets the view's background and top icon for the given state. Because that background
     * replaces any selected highlight, it reapplies the highlight whenever the chosen type is
     * still available.
     */
    private void refreshImageView(int index, int isActive) {
        TextView view = findViewById(buttons[index]);
        view.setBackgroundResource(backgrounds[isActive]);
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawables[index][isActive], 0, 0);

        if (selectedLedType != -1) {
            if (isShowArray[selectedLedType]) {
                refreshLEDTypeSelectedStatus();
            }
        }
    }

    /**
     * Puts the selected background on the view of selectedLedType; type 7 highlights under_glow,
     * not the sub-panel button, and -1 or any other value changes nothing.
     */
    private void refreshLEDTypeSelectedStatus() {
        switch (selectedLedType) {
            case 0: //LED_TYPES
                tvhub.setBackgroundResource(R.drawable.smart_view_button_selected);
                break;
            case 1: //LED_TOP
                tvdome.setBackgroundResource(R.drawable.smart_view_button_selected);
                break;
            case 2: //LED_LIGHTBAR
                utility.setBackgroundResource(R.drawable.smart_view_button_selected);
                break;
            case 3: //LED_SERIES
                series.setBackgroundResource(R.drawable.smart_view_button_selected);
                break;
            case 5: //LED_PRO_SERIES
                pro_series.setBackgroundResource(R.drawable.smart_view_button_selected);
                break;
            case 7: //LED_UNDER_GLOW
                under_glow.setBackgroundResource(R.drawable.smart_view_button_selected);
                break;
        }
    }

    // UI Listener
    private class switchButtonsOnClick implements View.OnClickListener {
        /**
         * Records which switch slot the next pairing targets and shows the matching controller
         * picture; an unknown id leaves switchIndex unchanged.
         */
        @Override
        public void onClick(final View v) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (v.getId()) {
                        case R.id.controller_switch1:
                            switchControllerImage.setImageDrawable(getResources().getDrawable(R.drawable.sc_select1));
                            switchIndex = 1;
                            break;
                        case R.id.controller_switch2:
                            switchControllerImage.setImageDrawable(getResources().getDrawable(R.drawable.sc_select2));
                            switchIndex = 2;
                            break;
                        case R.id.controller_switch3:
                            switchControllerImage.setImageDrawable(getResources().getDrawable(R.drawable.sc_select3));
                            switchIndex = 3;
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Handles a click on a type button. It maps the view to a type and image key, ignores a click
     * on the type already chosen, loads the model, and then either connects to the lights of an
     * available type or disconnects and clears the choice when the type is not available.
     */
    private class typeSelectionOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.switch_tvhub:
                    selectedLedType = 0;
                    IMAGE_PATH_KEY = "carImagePathHub";
                    break;
                case R.id.switch_tvdome:
                    selectedLedType = 1;
                    IMAGE_PATH_KEY = "carImagePathDome";
                    break;
                case R.id.switch_utility:
                    selectedLedType = 2;
                    IMAGE_PATH_KEY = "carImagePathLightbar";
                    break;
                // With both exterior and under-glow lights present this only opens the panel and
                // leaves selectedLedType as it was, so the same-type check below returns; with
                // neither present nothing changes either.
                case R.id.switch_series: {
                    if (mHasExterior && mHasUnderGlow) {
                        mRlSubSeries.setVisibility(View.VISIBLE);
                    } else {
                        if (mHasExterior) {
                            selectedLedType = 3;
                            IMAGE_PATH_KEY = "carImagePathSeries";
                        } else if (mHasUnderGlow) {
                            selectedLedType = 7;
                            IMAGE_PATH_KEY = "carImagePathUnderGlow";
                        }
                    }
                }
                break;
                case R.id.switch_pro_series:
                    selectedLedType = 5;
                    IMAGE_PATH_KEY = "carImagePathProSeries";
                    break;
                case R.id.sub_series:
                    mRlSubSeries.setVisibility(View.GONE);
                    selectedLedType = 3;
                    IMAGE_PATH_KEY = "carImagePathSeries";
                    break;
                case R.id.sub_under_glow:
                    mRlSubSeries.setVisibility(View.GONE);
                    selectedLedType = 7;
                    IMAGE_PATH_KEY = "carImagePathUnderGlow";
                    break;
                default:
                    break;
            }

            // A second click on the active type does nothing, so reconnecting to the same type
            // needs another type picked first or a reset through stopConnectionAndCleanUI.
            if (selectedLedType == lastSelectedLedType) {
                Log.e(TAG, CLASS_NAME + "typeSelectionOnClick -> the same selectedLedType...return");
                return;
            }

            currentCarImagePath = mPreferences.getString(IMAGE_PATH_KEY, null);
            Log.d(TAG, CLASS_NAME + "typeSelectionOnClick -> selectedLedType:" + selectedLedType
                    + " IMAGE_PATH_KEY:" + IMAGE_PATH_KEY + " currentCarImagePath:" + currentCarImagePath);

            seCurrentUserModelTemp();

            // reset all selected background.
            for (int i = 0; i < isShowArray.length; i++) {

                // Every available type is first set back to the plain active background so only
                // the new choice ends with the selected one.
                if (isShowArray[i]) {
                    switch (i) {

                        case 0: //LED_TYPES
                            tvhub.setBackgroundResource(R.drawable.smart_view_button_active);
                            break;
                        case 1: //LED_TOP
                            tvdome.setBackgroundResource(R.drawable.smart_view_button_active);
                            break;
                        case 2: //LED_LIGHTBAR
                            utility.setBackgroundResource(R.drawable.smart_view_button_active);
                            break;
                        case 3: //LED_SERIES
                            series.setBackgroundResource(R.drawable.smart_view_button_active);
                            break;
                        case 5: //LED_PRO_SERIES
                            pro_series.setBackgroundResource(R.drawable.smart_view_button_active);
                            break;
                        case 7: //LED_UNDER_GLOW
                            under_glow.setBackgroundResource(R.drawable.smart_view_button_active);
                            break;
                    }

                }
            }

            // Unavailable types still reach this point and are handled by the else branch below.
            boolean isShow = isShowArray[selectedLedType];
            Log.d(TAG, CLASS_NAME + "typeSelectionOnClick -> selectedLedType:" + selectedLedType + " isShow:" + isShow);
            if (isShow) {
                if (selectedLedType == 2) {
                    // The password for the chosen type is loaded so a later set-password success
                    // can store it back; types 0, 1 and 5 take the last branch and read
                    // PROSERIESPASSWORD.
                    password = SharedPreferencesUtil.getPrefString(getApplicationContext(), Constant.LIGHTBARPASSWORD, "");
                } else if (selectedLedType == 3) {
                    password = SharedPreferencesUtil.getPrefString(getApplicationContext(), Constant.SERIESPASSWORD, "");
                } else if (selectedLedType == 7) {
                    password = SharedPreferencesUtil.getPrefString(getApplicationContext(), Constant.UNDERGLOWPASSWORD, "");
                } else {
                    password = SharedPreferencesUtil.getPrefString(getApplicationContext(), Constant.PROSERIESPASSWORD, "");
                }

                refreshLEDTypeSelectedStatus();

                try {
                    // The receiver is dropped before addBroadCastReceiver registers it again with
                    // an action filter for the new type.
                    if (bleReceiver != null) {
                        unregisterReceiver(bleReceiver);
                    }
                } catch (Exception e) {
                    Log.e(TAG, CLASS_NAME + "typeSelectionOnClick -> bleReceiver is already unregistered");
                }

                // A type change starts a fresh connection round with no counts and no awaited
                // MACs.
                isPairing = false;
                ledConnectedCount = 0;
                ledConnectedMax = 0;
                waitConnectedMac.clear();

                if (currentModelTemp.led != null) {
                    // The awaited set is built from the scan list: every scanned device of the
                    // chosen type, and for pro series (5) also devices reporting ledType 6.
                    ledConnectedMax = BleServiceData.getMaxLimitConnect(selectedLedType);

                    //wait Connect mac
                    ArrayList<BleDevice> arraybleDevices = deviceList.getAllScanDeviceList();
                    for (int i = 0; i < arraybleDevices.size(); i++) {
                        BleDevice arraybleDevice = arraybleDevices.get(i);
                        int ledType = arraybleDevice.ledType;

                        Log.d(TAG, CLASS_NAME + "typeSelectionOnClick -> deviceList...ledType:" + ledType);

                        if (ledType == selectedLedType) {
                            waitConnectedMac.add(arraybleDevice.mac);
                        } else if (selectedLedType == 5 && ledType == 6) {
                            waitConnectedMac.add(arraybleDevice.mac);
                        }
                    }

                    Log.d(TAG, CLASS_NAME + "typeSelectionOnClick -> waitConnectedMac: " + String.valueOf(waitConnectedMac));
                }

                // The receiver is registered before the service is opened, so the first connection
                // broadcasts of the new type find it in place; addBroadCastReceiver also reads
                // selectedLedType, which is already set here.
                addBroadCastReceiver();

                openLEDService(selectedLedType);

                if (mMessageDialog == null) {
                    mMessageDialog = new MessageDialog(ControllerActivity.this);
                }

                // mMessageDialog may have been nulled by an earlier dismiss, so it is recreated
                // before the connecting message is shown.
                if (mMessageDialog != null && !mMessageDialog.isShowing()) {
                    mMessageDialog.tvTips.setText(getString(R.string.connecting_message));
                    mMessageDialog.show();
                }
            } else {
                // An unavailable type tears down the previous connection, restores the empty car
                // and leaves nothing selected; lastSelectedLedType then becomes -1 too.
                disconnectLED();

                carShape.setImageDrawable(getResources().getDrawable(R.drawable.switch_car));

                for (int i = 0; i < carButtons.size(); i++) {
                    carButtons.get(i).setVisibility(View.INVISIBLE);
                }

                selectedLedType = -1;
            }

            lastSelectedLedType = selectedLedType;
        }
    }

    private class tipsOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opening the tips screen stops this one, which runs onStop and its clean-up.
            Intent intent = new Intent(context, ControllerTipsActivity.class);
            startActivity(intent);
        }
    }

    private class confirmButtonOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Pairing starts only after three checks, each of which shows a message that a Timer
            // dismisses after 3000 ms: a type must be chosen, at least one light must be marked in
            // buttonSelectedMap, and a switch controller must be connected.
            if (selectedLedType == -1) {
                Log.e(TAG, CLASS_NAME + "confirmButtonOnClick -> selectedLedType:" + selectedLedType + "...return");

                if (!isDestroyed()) { // avoid leaking the dialog window
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getString(R.string.switch_controller_not_any_type_selected));

                    final Dialog dialog = builder.show();
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 3000);
                }
                return;
            }

            // Counts lights of the current model marked true; keys for uuids not in the model are
            // not counted.
            int selectedCount = 0;
            for (int i = 0; i < currentModelTemp.led.size(); i++) {
                String pairingMac = currentModelTemp.led.get(i).uuid;
                if (buttonSelectedMap != null) {
                    Boolean isBtnSelected = buttonSelectedMap.get(pairingMac);
                    if (isBtnSelected != null) {
                        if (isBtnSelected) {
                            selectedCount++;
                        }
                    }
                }
            }

            Log.d(TAG, CLASS_NAME + "confirmButtonOnClick -> selectedCount:" + selectedCount);

            if (selectedCount == 0) {
                if (!isDestroyed()) { // avoid leaking the dialog window
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getString(R.string.switch_controller_not_any_led_selected));

                    final Dialog dialog = builder.show();
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 3000);
                }
                return;
            }

            // The switch is the first device in the full list with ledType 4 whose BluetoothGatt
            // object exists and whose connect() call returns true.
            BleDevice switchDevice = null;
            for (int i = 0; i < deviceList.getAllDeviceList().size(); i++) {
                BleDevice arraybleDevice = deviceList.getAllDeviceList().get(i);

                if (arraybleDevice.ledType == 4 &&
                        arraybleDevice.mBluetoothGatt != null && arraybleDevice.mBluetoothGatt.connect()) {
                    switchDevice = arraybleDevice;
                    break;
                }
            }

            if (switchDevice == null) {
                if (!isDestroyed()) { // avoid leaking the dialog window
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getString(R.string.switch_controller_not_connected));

                    final Dialog dialog = builder.show();
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 3000);
                }
                return;
            }

            if (mMessageDialog == null) {
                mMessageDialog = new MessageDialog(ControllerActivity.this);
            }

            if (mMessageDialog != null && !mMessageDialog.isShowing()) {
                mMessageDialog.tvTips.setText(getString(R.string.pairing_message));
                mMessageDialog.show();
            }

            // pairingMacIndex restarts at 0 and switchMac is fixed here, so every frame of this
            // pairing goes to this one switch.
            isPairing = true;
            pairingMacIndex = 0;
            switchMac = switchDevice.mac;

            Log.d(TAG, CLASS_NAME + "confirmButtonOnClick -> switchMac:" + switchMac);
            // 0xF1 is the first frame's command byte; pairingStep1 sends the slot and the type
            // code with it.
            pairingStep1(selectedLedType, (byte) 0xF1, switchIndex);

            if (pairingTimeoutHandler == null) {
                pairingTimeoutHandler = new Handler();
            }
            // If neither pairing_finish nor pairing_fail arrives within 30 seconds, the run tears
            // down the connection and warns; pairingFinish, pairingFail, Bluetooth going off and
            // onDestroy remove it first.
            pairingTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopConnectionAndCleanUI();

                    if (isDestroyed()) return;

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getString(R.string.warning_title));
                    builder.setMessage(getString(R.string.switch_controller_pairing_timed_out));
                    builder.setNegativeButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes anything still queued on the pairing handler once the
                            // warning is confirmed.
                            if (pairingTimeoutHandler != null) {
                                pairingTimeoutHandler.removeCallbacksAndMessages(null);
                            }
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));

                }
            }, 30000);

        }
    }

    /**
     * Toggles a car button between chosen and not chosen for pairing and paints the matching look.
     * Types 0 and 7 ignore taps because bleReceiver marks all their lights chosen on connect. The
     * tapped button's list index picks the light from currentModelTemp.led.
     */
    private View.OnClickListener mCarButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            if (selectedLedType == 0 || selectedLedType == 7) {
                return;
            }

            Button btn = (Button) v;
            int index = carButtons.indexOf(btn);
            LedModel ledModel = currentModelTemp.led.get(index);

            Boolean isBtnSelected;
            if (buttonSelectedMap != null) {
                isBtnSelected = buttonSelectedMap.get(ledModel.uuid);

                // A chosen button is turned back through disableButtonSelected, which also writes
                // false for it.
                if (isBtnSelected != null && isBtnSelected) {
                    disableButtonSelected(btn, ledModel);
                } else {

                    // An off light gets a dimmed look: the lightbar draws a grey fill with a
                    // visible stroke, other types use the off-selected shape.
                    if (ledModel.isOn == 0) {
                        if (selectedLedType == 2) {//light bar
                            byte colorIndex = (byte) ledModel.colorIndex;
                            int rgb = jni.cpGetColorById(colorIndex);
                            GradientDrawable drawable = UIHelper.getBtnDrawable(btn, ledModel, rgb, 2);
                            // a white color gets a grey stroke
                            if ((rgb | 0xff000000) == Color.WHITE) {
                                // OR-ing in 0xff000000 forces full alpha, so a white colour
                                // compares equal to Color.WHITE whatever alpha bits the native
                                // lookup returned; example: 0x00FFFFFF becomes 0xFFFFFFFF and
                                // takes this branch.
                                drawable.setStroke(5, 0xFF7F7F7F);
                            } else {
                                drawable.setStroke(5, 0xFFFFFFFF);
                            }
                            drawable.setColor(0xFF7F7F7F);
                            btn.setBackground(drawable);
                        } else {
                            btn.setBackgroundResource(R.drawable.btn_shapebarselectedoff);
                        }
                    } else {
                        switch (selectedLedType) {
                            case 0: // COM.TYPES
                                if (ledModel.mode == 6 || ledModel.mode == 7 || ledModel.mode == 8) {
                                    btn.setBackgroundResource(R.drawable.rgb_selected);
                                } else {
                                    // when ledModel.colorIndex equals 48, it needs to be white background.
                                    if (ledModel.colorIndex == 48) {
                                        // Index 48 takes a separate white background instead of an
                                        // entry of shapeSelectedBgID.
                                        btn.setBackgroundResource(R.drawable.btn_shapewhiteselectedbg);
                                    } else {
                                        btn.setBackgroundResource(uiHelper.shapeSelectedBgID[ledModel.colorIndex]);
                                    }
                                }
                                break;
                            case 1: // COM.TOP
                                if (ledModel.mode == 5 || ledModel.mode == 6) {
                                    btn.setBackgroundResource(R.drawable.rgb_selected);
                                } else {
                                    // when ledModel.colorIndex equals 48, it needs to be white background.
                                    if (ledModel.colorIndex == 48) {
                                        btn.setBackgroundResource(R.drawable.btn_shapewhiteselectedbg);
                                    } else {
                                        btn.setBackgroundResource(uiHelper.shapeSelectedBgID[ledModel.colorIndex]);
                                    }
                                }
                                break;
                            case 2: //COM.LIGHTBAR
                                byte colorIndex = (byte) ledModel.colorIndex;
                                int rgb = jni.cpGetColorById(colorIndex);
                                GradientDrawable drawable = UIHelper.getBtnDrawable(btn, ledModel, rgb, 2);
                                // a white color gets a grey stroke
                                if ((rgb | 0xff000000) == Color.WHITE) {
                                    drawable.setStroke(5, 0xFF7F7F7F);
                                } else {
                                    drawable.setStroke(5, 0xFFFFFFFF);
                                }
                                drawable.setColor(0xFF000000 | rgb);
                                // The selected lightbar look is the light's own colour at full
                                // alpha with a visible stroke; disableButtonSelected draws the
                                // same colour with a transparent stroke.
                                btn.setBackground(drawable);
                                break;
                            case 3: //LED_SERIES
                            case 5: //LED_PRO_SERIES
                            case 7: //LED_UNDER_GLOW
                                // A light whose MAC is in the device list under the 0109 UUID is
                                // refused with an alert and is not marked, in all three series
                                // cases.
                                if (isFdProSeries(ledModel.uuid)) {
                                    AlertDialog alert_info = new AlertDialog.Builder(ControllerActivity.this)
                                            .setTitle(R.string.switch_pro_series_not_able_to_pair_alert_title)
                                            .setMessage(R.string.switch_pro_series_not_able_to_pair_alert_message)
                                            .setPositiveButton(R.string.button_ok, null)
                                            .create();
                                    alert_info.show();
                                    alert_info.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
                                    return;
                                }

                                // The top byte of mode selects the effect family. The RGB image is
                                // used for families 6 and 7, for values whose masked bits equal
                                // 0x0800000F, and for family 5 with multicolour music and no
                                // hardware mic. Example: mode 0x0800000F has family 8, passes the
                                // mask test and shows rgb_selected; mode 0x03000000 takes the
                                // colour background.
                                if (((ledModel.mode >> 24) & 0xFF) == 6 || ((ledModel.mode >> 24) & 0xFF) == 7
                                        || (ledModel.mode & 0x0F0000FF) == 0x0800000F || (((ledModel.mode >> 24) & 0xFF) == 5
                                        && ledModel.isMusicMultiColor && !ledModel.isHardwareMicEnable)) {
                                    btn.setBackgroundResource(R.drawable.rgb_selected);
                                } else {
                                    // when ledModel.colorIndex equals 48, it needs to be white background.
                                    if (ledModel.colorIndex == 48) {
                                        btn.setBackgroundResource(R.drawable.btn_shapewhiteselectedbg);
                                    } else {
                                        btn.setBackgroundResource(uiHelper.shapeSelectedBgID[ledModel.colorIndex]);
                                    }
                                }
                                break;
                        }
                    }

                    // Marked only after painting; the refusal above returns before reaching this.
                    buttonSelectedMap.put(ledModel.uuid, true);
                }

                Log.d(TAG, CLASS_NAME + "mCarButtonsListener -> buttonSelectedMap:" + String.valueOf(buttonSelectedMap));
            }

            int selectedCount = 0;
            String pairingMac = null;

            // Recounts chosen lights after the toggle; pairingMac here is only a loop variable.
            for (int i = 0; i < currentModelTemp.led.size(); i++) {
                pairingMac = currentModelTemp.led.get(i).uuid;
                isBtnSelected = buttonSelectedMap.get(pairingMac);
                if (isBtnSelected != null) {
                    if (isBtnSelected) {
                        selectedCount++;
                    }
                }
            }

            // At most three lights can be chosen: the fourth pick is reverted at once and a
            // warning shown. Example: with three chosen, a fourth tap raises the count to 4,
            // disableButtonSelected sets it back to false and three remain.
            if (selectedCount > 3 && selectedLedType != 0 && selectedLedType != 7) {
                disableButtonSelected(btn, ledModel);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.warning_title));
                builder.setMessage(getString(R.string.switch_controller_maxed_out_3_led));
                builder.setNegativeButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
            }
        }
    };

    // BLE Service
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Stores the bound service; if it fails to initialize Bluetooth, the activity closes
        // itself. onServiceDisconnected clears the reference.
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((BlueToothService.LocalBinder) rawBinder).getService();
            if (!mService.initialize()) {
                Log.e(TAG, CLASS_NAME + "Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    /**
     * Handles connection and password broadcasts for the chosen type; addBroadCastReceiver
     * registers it with only the actions that type needs. After a Bluetooth on/off check it
     * dispatches on selectedLedType, so with -1 nothing beyond that check runs.
     */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(TAG, CLASS_NAME + "bleReceiver -> action:" + action);

            // GATT_ADDR is the device address used by the discovery and disconnect branches; the
            // data-available and password-fail branches read their MAC from other extras.
            String gatt_addr = intent.getStringExtra("GATT_ADDR");

            if (action.equals("com.cloudlink.bleled.BLUETOOTH_CHANGED")) {
                Log.i(TAG, CLASS_NAME + "bleReceiver -> BLUETOOTH_CHANGED:" + mBluetoothAdapter.isEnabled());
                // Bluetooth switched off ends everything: the switch is disconnected, lights and
                // UI are reset, and both 30 second timeouts are removed so neither fires
                // afterwards.
                if (!mBluetoothAdapter.isEnabled()) {
                    disconnectSwitchController();

                    //for 30 sec connection timed out
                    stopConnectionAndCleanUI();
                    if (connectionTimeoutHandler != null) {
                        connectionTimeoutHandler.removeCallbacksAndMessages(null);
                    }

                    //for 30 sec pairing timed out
                    if (pairingTimeoutHandler != null) {
                        pairingTimeoutHandler.removeCallbacksAndMessages(null);
                    }

                    return;
                } else {
                    // When Bluetooth is on, the adapter is refreshed and the same broadcast still
                    // goes through the type switch.
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }
            }

            switch (selectedLedType) {
                case 0: //LED_TYPES
                    if (action.equals("com.cloudlink.bleled.ACTION_GATT_SERVICES_DISCOVERED")) {

                        Log.d(TAG, CLASS_NAME + "bleReceiver -> LED_TYPES...ACTION_GATT_SERVICES_DISCOVERED");

                        // Types: mark all leds as selected
                        UserModel notifyUserModel = currentModelTemp.userModelClone();
                        // The clone has every light marked selected (value 1) before the types
                        // command is built from it with select bit 0; currentModelTemp itself is
                        // not passed to setAllSelected.
                        Constant.setAllSelected(notifyUserModel, 1);
                        addCmd(notifyUserModel, 0);
                        updateViewByCurrentModel();

                        //for led connection count
                        waitConnectedMac.remove(gatt_addr);

                        // Every discovery counts one connected light, whether or not its MAC was
                        // in the awaited set.
                        ledConnectedCount++;
                        if (mMessageDialog != null && mMessageDialog.isShowing()) {
                            Log.d(TAG, CLASS_NAME + "bleReceiver -> LED_TYPES...ACTION_GATT_SERVICES_DISCOVERED...ledConnectedCount:" + ledConnectedCount + " waitConnectedMac:" + waitConnectedMac);

                            // Example: with ledConnectedMax 2 and three awaited MACs, the dialog
                            // closes at the second discovery; with max 4 and one awaited MAC it
                            // closes at the first.
                            if (ledConnectedCount >= ledConnectedMax || waitConnectedMac.isEmpty()) {
                                mMessageDialog.dismiss();
                                // Nulling the dialog makes the next connecting or pairing step
                                // build a new one.
                                mMessageDialog = null;

                                connectionTimeoutHandler.removeCallbacksAndMessages(null);
                            }
                        }

                        // The map is rebuilt unselected, then every light that has a button is
                        // reset, painted with the selected look and marked true, so all type 0
                        // lights go into pairing.
                        initButtonSelectionMap();
                        for (int i = 0; i < currentModelTemp.led.size(); i++) {
                            if (i >= carButtons.size()) {
                                break;
                            }

                            Button btn = carButtons.get(i);
                            LedModel ledModel = currentModelTemp.led.get(i);

                            // reset to initial state, avoid any double status.
                            disableButtonSelected(btn, ledModel);

                            //set the button image
                            if (ledModel.mode == 6 || ledModel.mode == 7 || ledModel.mode == 8) {
                                btn.setBackgroundResource(R.drawable.rgb_selected);
                            } else {
                                // when ledModel.colorIndex equals 48, it needs to be white background.
                                if (ledModel.colorIndex == 48) {
                                    btn.setBackgroundResource(R.drawable.btn_shapewhiteselectedbg);
                                } else {
                                    btn.setBackgroundResource(uiHelper.shapeSelectedBgID[ledModel.colorIndex]);
                                }
                            }

                            buttonSelectedMap.put(ledModel.uuid, true);
                        }
                    }
                    break;
                case 1: //LED_TOP
                    if (action.equals("com.cloudlink.bleled.ACTION_GATT_SERVICES_DISCOVERED")) {

                        // The native call adds the light at gatt_addr to the top model before the
                        // view repaint and before its command is queued by MAC.
                        jni.clAddTopLed(currentModelTemp, gatt_addr);
                        updateViewByCurrentModel();
                        addCmd(currentModelTemp, gatt_addr, 0);

                        //for led Connection
                        waitConnectedMac.remove(gatt_addr);

                        ledConnectedCount++;
                        if (mMessageDialog != null && mMessageDialog.isShowing()) {
                            Log.d(TAG, CLASS_NAME + "bleReceiver -> LED_TOP...ACTION_GATT_SERVICES_DISCOVERED...ledConnectedCount:" + ledConnectedCount + " waitConnectedMac:" + waitConnectedMac);

                            if (ledConnectedCount >= ledConnectedMax || waitConnectedMac.isEmpty()) {
                                mMessageDialog.dismiss();
                                mMessageDialog = null;

                                connectionTimeoutHandler.removeCallbacksAndMessages(null);
                            }
                        }

                        // Top lights start unselected after each discovery; the user picks them
                        // with the car buttons.
                        initButtonSelectionMap();

                        for (int i = 0; i < currentModelTemp.led.size(); i++) {
                            if (i >= carButtons.size()) {
                                break;
                            }

                            Button btn = carButtons.get(i);
                            LedModel ledModel = currentModelTemp.led.get(i);

                            // reset to initial state, avoid any double status.
                            disableButtonSelected(btn, ledModel);
                        }
                    } else if (action.equals("com.cloudlink.bleled.ACTION_GATT_DISCONNECTED")) {

                        // A disconnect removes the light from the model through the native call
                        // and repaints; the counts and awaited set are not touched.
                        jni.clDeleteTopLed(currentModelTemp, gatt_addr);
                        updateViewByCurrentModel();
                    }
                    break;
                case 2: //LED_LIGHTBAR
                    if (action.equals("com.cloudlink.bleled.ACTION_DATA_AVAILABLE")) {

                        Log.d(TAG, CLASS_NAME + "bleReceiver -> LED_LIGHTBAR...ACTION_DATA_AVAILABLE");

                        // A passed password check reports its MAC and device name in these extras;
                        // the light is added to the model only when deviceList accepts it under
                        // the 0005 UUID, otherwise the broadcast is dropped.
                        String mac = intent.getStringExtra("pswchecksuccessaddress");
                        String devName = intent.getStringExtra("pswchecksuccessdevicename");
                        if (deviceList.isAccessible(mac, "8D96A001-0005-64C2-0001-9ACC4838521C", devName)) {
                            config.addLedListToConfigByMac(currentModelTemp, mac); // add led list to current model.(not sent yet)
                        } else {
                            Log.e(TAG, CLASS_NAME + "bleReceiver -> LED_LIGHTBAR...deviceList.isAccessible is false");
                            return;
                        }

                        // Marks the device as having passed the check before its command is
                        // queued.
                        deviceList.getDevice(mac).setChecked(true);

                        updateViewByCurrentModel(); // before than add command, should call this one first.
                        addCmdByMac(currentModelTemp, mac);

                        SharedPreferencesUtil.setPrefString(getApplicationContext(), VERIFYSTATE, "success");

                        //for led Connection
                        waitConnectedMac.remove(mac);

                        ledConnectedCount++;
                        if (mMessageDialog != null && mMessageDialog.isShowing()) {
                            Log.d(TAG, CLASS_NAME + "bleReceiver -> LED_LIGHTBAR...ACTION_DATA_AVAILABLE...ledConnectedCount:" + ledConnectedCount + " waitConnectedMac:" + waitConnectedMac);
                            if (ledConnectedCount >= ledConnectedMax || waitConnectedMac.isEmpty()) {
                                mMessageDialog.dismiss();
                                mMessageDialog = null;
                                connectionTimeoutHandler.removeCallbacksAndMessages(null);
                            }
                        }

                        initButtonSelectionMap();
                        for (int i = 0; i < currentModelTemp.led.size(); i++) {
                            if (i >= carButtons.size()) {
                                break;
                            }

                            Button btn = carButtons.get(i);
                            LedModel ledModel = currentModelTemp.led.get(i);

                            // reset to initial state, avoid any double status.
                            disableButtonSelected(btn, ledModel);
                        }
                    } else if (action.equals("com.cloudlink.bleled.ACTION_GATT_DISCONNECTED")) {

                        // A disconnect without an address is ignored; otherwise the light leaves
                        // the config for currentModelTemp and the view is repainted.
                        if (gatt_addr != null) {
                            //Set the device disconnectd - need reconnect
                            config.deleteLedFromConfig(currentModelTemp, gatt_addr);
                            updateViewByCurrentModel();
                        }
                    } else if (action.equals("com.cloudlink.bleled.ACTION_GATT_SERVICES_DISCOVERED")) {

                        // On discovery a lightbar light is first sent the password check; the
                        // result arrives later as data-available or passwordcheckfail.
                        addPswCmdByMac(currentModelTemp, gatt_addr, CHECKPASSWORD);
                    } else if (action.equals("passwordcheckfail")) {

                        String mac = intent.getStringExtra("passwordcheckfailaddress");
                        Log.e(TAG, CLASS_NAME + "bleReceiver -> LED_LIGHTBAR...ACTION_DATA_PASSWORDCHECKFAIL...address" + mac);

                        //for led Connection
                        waitConnectedMac.remove(mac);

                        // A failed light is dropped from the awaited set and disconnected but does
                        // not add to ledConnectedCount, so only an empty awaited set or the count
                        // already reached can close the dialog here.
                        deviceList.disconnect(mac);

                        SharedPreferencesUtil.setPrefString(getApplicationContext(), VERIFYSTATE, "fail");

                        if (mMessageDialog != null && mMessageDialog.isShowing()) {
                            Log.d(TAG, CLASS_NAME + "bleReceiver -> LED_LIGHTBAR...ACTION_DATA_PASSWORDCHECKFAIL...ledConnectedCount:" + ledConnectedCount + " waitConnectedMac:" + waitConnectedMac);
                            if (ledConnectedCount >= ledConnectedMax || waitConnectedMac.isEmpty()) {
                                mMessageDialog.dismiss();
                                mMessageDialog = null;
                                connectionTimeoutHandler.removeCallbacksAndMessages(null);
                            }
                        }
                    } else if (action.equals("setpasswordsuccess")) {

                        // The password loaded at type selection becomes the stored lightbar
                        // password once the light confirms it was set.
                        SharedPreferencesUtil.setPrefString(ControllerActivity.this, Constant.LIGHTBARPASSWORD, password);
                    }
                    break;
                case 3: //LED_SERIES
                case 5: //LED_PRO_SERIES
                    if (action.equals("com.cloudlink.bleled.ACTION_DATA_AVAILABLE.4")) {

                        Log.e(TAG, CLASS_NAME + "bleReceiver -> LED_SERIES...ACTION_DATA_AVAILABLE4");

                        String mac = intent.getStringExtra("pswchecksuccessaddress");
                        String devName = intent.getStringExtra("pswchecksuccessdevicename");
                        // For pro series, a MAC in the 0109 device list is checked against that
                        // UUID; any other light is checked against the 0106 UUID that series
                        // lights use.
                        if (selectedLedType == 5 && isFdProSeries(mac)) {
                            if (deviceList.isAccessible(mac, "8D96A001-0109-64C2-0001-9ACC4838521C", devName)) {
                                config.addLedListToConfigByMac(currentModelTemp, mac); // add led list to current model.(not sent yet)
                            } else {
                                Log.e(TAG, CLASS_NAME + "bleReceiver -> LED_SERIES...deviceList.isAccessible is false");
                                return;
                            }
                        } else {
                            if (deviceList.isAccessible(mac, "8D96A001-0106-64C2-0001-9ACC4838521C", devName)) {
                                config.addLedListToConfigByMac(currentModelTemp, mac); // add led list to current model.(not sent yet)
                            } else {
                                Log.e(TAG, CLASS_NAME + "bleReceiver -> LED_SERIES...deviceList.isAccessible is false");
                                return;
                            }
                        }

                        // Same flow as the lightbar branch: mark checked, repaint before queueing
                        // the command, store success under VERIFYSTATE4 and count the light.
                        deviceList.getDevice(mac).setChecked(true);

                        updateViewByCurrentModel(); // before than add command, should call this one first.
                        addCmdByMac(currentModelTemp, mac);

                        SharedPreferencesUtil.setPrefString(getApplicationContext(), VERIFYSTATE4, "success");

                        //for led Connection
                        waitConnectedMac.remove(mac);

                        ledConnectedCount++;
                        if (mMessageDialog != null && mMessageDialog.isShowing()) {
                            Log.d(TAG, CLASS_NAME + "bleReceiver -> LED_SERIES...ACTION_DATA_AVAILABLE4...ledConnectedCount:" + ledConnectedCount + " waitConnectedMac:" + waitConnectedMac);
                            if (ledConnectedCount >= ledConnectedMax || waitConnectedMac.isEmpty()) {
                                mMessageDialog.dismiss();
                                mMessageDialog = null;
                                connectionTimeoutHandler.removeCallbacksAndMessages(null);
                            }
                        }

                        // Series and pro series lights start unselected after each successful
                        // check and are picked by hand.
                        initButtonSelectionMap();
                        for (int i = 0; i < currentModelTemp.led.size(); i++) {
                            if (i >= carButtons.size()) {
                                break;
                            }

                            Button btn = carButtons.get(i);
                            LedModel ledModel = currentModelTemp.led.get(i);

                            // reset to initial state, avoid any double status.
                            disableButtonSelected(btn, ledModel);
                        }
                    } else if (action.equals("com.cloudlink.bleled.ACTION_GATT_DISCONNECTED")) {

                        if (gatt_addr != null) {
                            //Set the device disconnectd - need reconnect
                            config.deleteLedFromConfig(currentModelTemp, gatt_addr);
                            updateViewByCurrentModel();
                        }
                    } else if (action.equals("setpasswordsuccess4")) {

                        // The same action serves series and pro series, so the stored key follows
                        // selectedLedType.
                        if (selectedLedType == 5) {
                            SharedPreferencesUtil.setPrefString(ControllerActivity.this, Constant.PROSERIESPASSWORD, password);
                        } else {
                            SharedPreferencesUtil.setPrefString(ControllerActivity.this, Constant.SERIESPASSWORD, password);
                        }
                    } else if (action.equals("com.cloudlink.bleled.ACTION_GATT_SERVICES_DISCOVERED")) {

                        addPswCmdByMac(currentModelTemp, gatt_addr, CHECKPASSWORD);
                    } else if (action.equals("passwordcheckfail4")) {

                        String typeName = selectedLedType == 5 ? "LED_PRO_SERIES" : "LED_SERIES";
                        String mac = intent.getStringExtra("passwordcheckfailaddress");
                        Log.e(TAG, CLASS_NAME + "bleReceiver -> " + typeName + "...ACTION_DATA_PASSWORDCHECKFAIL4...address" + mac);

                        //for led Connection
                        waitConnectedMac.remove(mac);

                        // As for the lightbar, a failed series light leaves the awaited set
                        // without being counted.
                        deviceList.disconnect(mac);

                        SharedPreferencesUtil.setPrefString(getApplicationContext(), VERIFYSTATE4, "fail");

                        if (mMessageDialog != null && mMessageDialog.isShowing()) {
                            Log.d(TAG, CLASS_NAME + "bleReceiver -> " + typeName + "...ACTION_DATA_PASSWORDCHECKFAIL4...ledConnectedCount:" + ledConnectedCount + " waitConnectedMac:" + waitConnectedMac);
                            if (ledConnectedCount >= ledConnectedMax || waitConnectedMac.isEmpty()) {
                                mMessageDialog.dismiss();
                                mMessageDialog = null;
                                connectionTimeoutHandler.removeCallbacksAndMessages(null);
                            }
                        }
                    }
                    break;
                case 7: //LED_UNDER_GLOW
                    if (action.equals("com.cloudlink.bleled.ACTION_DATA_AVAILABLE.4")) {
                        Log.e(TAG, CLASS_NAME + "bleReceiver -> LED_UNDER_GLOW...ACTION_DATA_AVAILABLE4");

                        String mac = intent.getStringExtra("pswchecksuccessaddress");
                        String devName = intent.getStringExtra("pswchecksuccessdevicename");
                        if (deviceList.isAccessible(mac, "8D96A001-0106-64C2-0001-9ACC4838521C", devName)) {
                            // Under glow adds the light with an extra true argument to the config
                            // call.
                            config.addLedListToConfigByMac(currentModelTemp, mac, true); // add led list to current model.(not sent yet)
                        } else {
                            Log.e(TAG, CLASS_NAME + "bleReceiver -> LED_UNDER_GLOW...deviceList.isAccessible is false");
                            return;
                        }

                        deviceList.getDevice(mac).setChecked(true);

                        updateViewByCurrentModel(); // before than add command, should call this one first.

                        // One command covers the whole under-glow model: the clone has every light
                        // marked selected, and addCmd builds its buffer from all lights, with the
                        // first light giving the target MAC.
                        UserModel notifyUserModel = currentModelTemp.userModelClone();
                        Constant.setAllSelected(notifyUserModel, 1);
                        addCmd(notifyUserModel, notifyUserModel.led.get(0));

                        SharedPreferencesUtil.setPrefString(getApplicationContext(), VERIFYSTATE4, "success");

                        //for led Connection
                        waitConnectedMac.remove(mac);

                        ledConnectedCount++;
                        if (mMessageDialog != null && mMessageDialog.isShowing()) {
                            Log.d(TAG, CLASS_NAME + "bleReceiver -> LED_UNDER_GLOW...ACTION_DATA_AVAILABLE4...ledConnectedCount:" + ledConnectedCount + " waitConnectedMac:" + waitConnectedMac);
                            if (ledConnectedCount >= ledConnectedMax || waitConnectedMac.isEmpty()) {
                                mMessageDialog.dismiss();
                                mMessageDialog = null;
                                connectionTimeoutHandler.removeCallbacksAndMessages(null);
                            }
                        }

                        // As with type 0, every under-glow light that has a button is marked true
                        // right after being reset, so all of them go into pairing while their look
                        // stays the unselected one.
                        initButtonSelectionMap();

                        for (int i = 0; i < currentModelTemp.led.size(); i++) {
                            if (i >= carButtons.size()) {
                                break;
                            }

                            Button btn = carButtons.get(i);
                            LedModel ledModel = currentModelTemp.led.get(i);

                            // reset to initial state, avoid any double status.
                            disableButtonSelected(btn, ledModel);

                            buttonSelectedMap.put(ledModel.uuid, true);
                        }
                    } else if (action.equals("passwordcheckfail4")) {
                        String mac = intent.getStringExtra("passwordcheckfailaddress");
                        Log.e(TAG, CLASS_NAME + "bleReceiver -> LED_UNDER_GLOW...ACTION_DATA_PASSWORDCHECKFAIL4...address" + mac);

                        //for led Connection
                        waitConnectedMac.remove(mac);

                        // A failed under-glow light is disconnected, leaves the awaited set and is
                        // not counted.
                        deviceList.disconnect(mac);

                        SharedPreferencesUtil.setPrefString(getApplicationContext(), VERIFYSTATE4, "fail");

                        if (mMessageDialog != null && mMessageDialog.isShowing()) {
                            Log.d(TAG, CLASS_NAME + "bleReceiver -> LED_UNDER_GLOW...ACTION_DATA_PASSWORDCHECKFAIL4...ledConnectedCount:" + ledConnectedCount + " waitConnectedMac:" + waitConnectedMac);
                            if (ledConnectedCount >= ledConnectedMax || waitConnectedMac.isEmpty()) {
                                mMessageDialog.dismiss();
                                mMessageDialog = null;
                                connectionTimeoutHandler.removeCallbacksAndMessages(null);
                            }
                        }
                    } else if (action.equals("setpasswordsuccess4")) {
                        // Under glow stores its confirmed password under its own key.
                        SharedPreferencesUtil.setPrefString(ControllerActivity.this, Constant.UNDERGLOWPASSWORD, password);
                    } else if (action.equals("com.cloudlink.bleled.ACTION_GATT_SERVICES_DISCOVERED")) {
                        addPswCmdByMac(currentModelTemp, gatt_addr, CHECKPASSWORD);
                    } else if (action.equals("com.cloudlink.bleled.ACTION_GATT_DISCONNECTED")) {
                        // A disconnect without an address is ignored; otherwise the light leaves
                        // the config and the view is repainted.
                        if (gatt_addr != null) {
                            //Set the device disconnectd - need reconnect
                            config.deleteLedFromConfig(currentModelTemp, gatt_addr);
                            updateViewByCurrentModel();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Builds the action filter for the chosen type: the Bluetooth, disconnect and discovery
     * actions for every type, plus data, password-fail and set-password actions for lightbar, and
     * the ".4" variants for series, pro series and under glow. Types 0 and 1 get only the common
     * three.
     */
    private void addBroadCastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cloudlink.bleled.BLUETOOTH_CHANGED");

        filter.addAction("com.cloudlink.bleled.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.cloudlink.bleled.ACTION_GATT_SERVICES_DISCOVERED"); //for LED_TYPES, LED_SERIES, LED_TOP

        switch (selectedLedType) {
            case 2: //LED_LIGHTBAR
                filter.addAction("com.cloudlink.bleled.ACTION_DATA_AVAILABLE");
                filter.addAction("passwordcheckfail");
                filter.addAction("setpasswordsuccess");
                break;
            case 3: //LED_SERIES
            case 5: //LED_PRO_SERIES
            case 7: //LED_UNDER_GLOW
                filter.addAction("passwordcheckfail4");
                filter.addAction("com.cloudlink.bleled.ACTION_DATA_AVAILABLE.4");
                filter.addAction("setpasswordsuccess4");
                break;
        }

        // An exception from unregistering a receiver that is not registered is only logged.
        try {
            if (bleReceiver != null) {
                unregisterReceiver(bleReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG, CLASS_NAME + "addBroadCastReceiver -> bleReceiver is already unregistered");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bleReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bleReceiver, filter);
        }
    }

    /**
     * Builds the types command with the native encoder, passing serSelectBit as a byte, and queues
     * it through bleCmdList.addCmd, which takes no MAC; nothing is queued while service 0 is
     * closed.
     */
    protected void addCmd(UserModel um, int serSelectBit) {
        if (BleServiceConfig.isServiceClose(0)) {
            Log.e(TAG, CLASS_NAME + "addCmd -> BleDevice.LED_TYPES service is close...return");
            return;
        }

        BleCmd bleCmd = new BleCmd("8D96A001-0003-64C2-0001-9ACC4838521C", "8D96B001-0003-64C2-0001-9ACC4838521C", 0x00, null);
        jni.csGetTypesSendData(um, bleCmd.data, (byte) serSelectBit);

        bleCmdList.addCmd(bleCmd);
    }

    /**
     * Queues one command per light that is selected (1) and in LED_STAT_ADDED state, through
     * addCmdByMac. The type's service must be open; pro series goes ahead if either service 5 or 6
     * is open.
     */
    private void addCmd(UserModel um) {
        switch (selectedLedType) {
            case 2: //LED_LIGHTBAR
                if (BleServiceConfig.isServiceClose(2)) {
                    Log.e(TAG, CLASS_NAME + "addCmd -> BleDevice.LED_LIGHTBAR service is close...return");
                    return;
                }
                break;
            case 3: //LED_SERIES
                if (BleServiceConfig.isServiceClose(3)) {
                    Log.e(TAG, CLASS_NAME + "addCmd -> BleDevice.LED_SERIES service is close...return");
                    return;
                }
                break;
            case 7: //LED_UNDER_GLOW
                if (BleServiceConfig.isServiceClose(7)) {
                    Log.e(TAG, CLASS_NAME + "addCmd -> BleDevice.LED_UNDER_GLOW service is close...return");
                    return;
                }
                break;
            case 5: //LED_PRO_SERIES
                if (BleServiceConfig.isServiceClose(5) && BleServiceConfig.isServiceClose(6)) {
                    Log.e(TAG, CLASS_NAME + "addCmd -> BleDevice.LED_SERIES && BleDevice.LED_FD_PRO_SERIES service are close...return");
                    return;
                }
                break;
        }

        for (int i = 0; i < um.led.size(); i++) {
            LedModel model = um.led.get(i);
            if (model.isSelected == 1 && model.state == LedModel.LED_STAT_ADDED) { // skip the led light info which is not selected and not added.
                addCmdByMac(um, model.uuid);
            }
        }
    }

    /**
     * Queues a top command for one light. The light's index in the model comes from its MAC, and
     * an unknown MAC (-1) queues nothing.
     */
    protected void addCmd(UserModel um, String modelMac, int serSelectBit) {
        if (BleServiceConfig.isServiceClose("8D96A001-0004-64C2-0001-9ACC4838521C", null)) {
            Log.e(TAG, CLASS_NAME + "addCmd -> BleServiceConfig.CAR_TOP_SER_UUID service is close...return");
            return;
        }

        BleCmd topCmd;
        int macIndex = Constant.getDeviceIndexFornConfig(um, modelMac);
        if (macIndex == -1) {
            Log.e(TAG, CLASS_NAME + "addCmd -> -1...return");
            return;
        }

        topCmd = new BleCmd("8D96A001-0004-64C2-0001-9ACC4838521C", "8D96B002-0004-64C2-0001-9ACC4838521C", modelMac, 0, null);

        jni.csGetTopsSendData(um, macIndex, topCmd.data, (byte) serSelectBit);

        byte[] none = {0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        // An encoded buffer equal to none, whose first byte is 0x03 and the rest zero, is cleared
        // to all zeros before queueing.
        if (Arrays.equals(topCmd.data, none)) {
            for (int i = 0; i < topCmd.data.length; i++) {
                topCmd.data[i] = 0;
            }
        }

        Log.d(TAG, CLASS_NAME + "addCmd -> mac:" + modelMac + " data:" + Datagram.byteArrayToString(topCmd.data));

        bleCmdList.addTopCmd(topCmd, modelMac);
    }

    /**
     * Closes the service of the previous type, not the new one, then records the new type as last,
     * resets the added state of the types model and the config entries of the current model, drops
     * all connections and restores the default car buttons.
     */
    private void disconnectLED() {
        closeLEDService(lastSelectedLedType);

        lastSelectedLedType = selectedLedType;
        Constant.resetAllAddedStatus(application.getOpTypesModelObj());

        if (currentModelTemp != null) {
            config.resetAllLedFromConfig(currentModelTemp);
        }

        deviceList.disconnectAll();
        initCarButtons();
    }

    /**
     * Opens the chosen type's service when no other type is active. When switching from another
     * type it disconnects first and calls itself again 1000 ms later from a Timer thread; by then
     * disconnectLED has made lastSelectedLedType equal selectedLedType, so the retry takes the
     * first branch. Example: from 2 to 3, service 2 is closed, last becomes 3, and the retry opens
     * service 3.
     */
    private void openLEDService(final int type) {
        Log.d(TAG, CLASS_NAME + "openLEDService -> type:" + type + " lastSelectedLedType:" + lastSelectedLedType);

        if (lastSelectedLedType == -1 || lastSelectedLedType == selectedLedType) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Buttons start visible only for types 0 and 7, whose lights are all taken
                    // into pairing; other types start with them hidden.
                    switch (type) {
                        case 0:
                        case 7:
                            for (int i = 0; i < carButtons.size(); i++) {
                                carButtons.get(i).setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            for (int i = 0; i < carButtons.size(); i++) {
                                carButtons.get(i).setVisibility(View.INVISIBLE);
                            }
                            break;
                    }
                }
            });

            updateViewByCurrentModel();

            // Pro series opens services 5 and 6 together, matching closeLEDService and the
            // either-open check in addCmd.
            switch (type) {
                case 0:
                    BleServiceConfig.openService(0);
                    break;
                case 1:
                    BleServiceConfig.openService(1);
                    break;
                case 2:
                    BleServiceConfig.openService(2);
                    break;
                case 3:
                    BleServiceConfig.openService(3);
                    break;
                case 5:
                    BleServiceConfig.openService(5);
                    BleServiceConfig.openService(6);
                    break;
                case 7:
                    BleServiceConfig.openService(7);
                    break;
            }

            if (connectionTimeoutHandler == null) {
                connectionTimeoutHandler = new Handler();
            }
            // If the lights do not report in within 30 seconds, the run tears the connection down
            // and shows the timeout warning; bleReceiver removes it once the connecting dialog
            // closes. isDestroyed is checked after the clean-up so no dialog is built for a
            // destroyed activity.
            connectionTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopConnectionAndCleanUI();

                    if (isDestroyed()) return;

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getString(R.string.warning_title));
                    builder.setMessage(getString(R.string.switch_controller_connection_timed_out));
                    builder.setNegativeButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
                }
            }, 30000);
        } else {
            disconnectLED();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    openLEDService(type);
                }
            }, 1000);
        }
    }

    /**
     * Returns the screen to the no-type state: dialog closed, lights disconnected, empty car,
     * hidden buttons, both type fields -1, type views repainted without a selected highlight and
     * the selection map rebuilt all false. Timeouts, Bluetooth off, pairing failure and onStop all
     * end here.
     */
    private void stopConnectionAndCleanUI() {
        if (mMessageDialog != null && mMessageDialog.isShowing()) {
            mMessageDialog.dismiss();
            mMessageDialog = null;
        }

        disconnectLED();

        carShape.setImageDrawable(getResources().getDrawable(R.drawable.switch_car));

        for (int i = 0; i < carButtons.size(); i++) {
            carButtons.get(i).setVisibility(View.INVISIBLE);
        }

        selectedLedType = -1;
        lastSelectedLedType = -1;
        refreshTypeButtonView();

        initButtonSelectionMap();
    }

    /**
     * Mirror of the service opening in openLEDService; -1, 4 and other values close nothing.
     */
    private void closeLEDService(int type) {
        switch (type) {
            case 0:
                BleServiceConfig.closeService(0);
                break;
            case 1:
                BleServiceConfig.closeService(1);
                break;
            case 2:
                BleServiceConfig.closeService(2);
                break;
            case 3:
                BleServiceConfig.closeService(3);
                break;
            case 5: //LED_PRO_SERIES
                BleServiceConfig.closeService(5);
                BleServiceConfig.closeService(6);
                break;
            case 7: //LED_UNDER_GLOW
                BleServiceConfig.closeService(7);
                break;
        }
    }

    /**
     * Queues the top command of light i only if it is selected and added, addressed by that
     * light's uuid.
     */
    protected void addCmd(UserModel um, int i, int serSelectBit) {
        LedModel model = um.led.get(i);
        if (model.isSelected == 1 && model.state == LedModel.LED_STAT_ADDED) { // skip the led light info which is not selected and not added.

            BleCmd topCmd = new BleCmd("8D96A001-0004-64C2-0001-9ACC4838521C", "8D96B002-0004-64C2-0001-9ACC4838521C", model.uuid, 0, null);
            jni.csGetTopsSendData(um, i, topCmd.data, (byte) serSelectBit);

            Log.e(TAG, CLASS_NAME + "addCmd -> mac:" + model.uuid + " data:" + Datagram.byteArrayToString(topCmd.data));

            bleCmdList.addTopCmd(topCmd, model.uuid);
        }
    }

    /**
     * Builds and queues one command for a single light after the same service check as the
     * model-wide addCmd. A null light or uuid, as addCmdByMac passes when the MAC is not in the
     * config, queues nothing.
     */
    protected void addCmd(UserModel um, LedModel model) {
        switch (selectedLedType) {
            case 2: //LED_LIGHTBAR
                if (BleServiceConfig.isServiceClose(2)) {
                    Log.e(TAG, CLASS_NAME + "addCmd -> BleDevice.LED_LIGHTBAR service is close...return");
                    return;
                }
                break;
            case 3: //LED_SERIES
                if (BleServiceConfig.isServiceClose(3)) {
                    Log.e(TAG, CLASS_NAME + "addCmd -> BleDevice.LED_SERIES service is close...return");
                    return;
                }
                break;
            case 7: //LED_UNDER_GLOW
                if (BleServiceConfig.isServiceClose(7)) {
                    Log.e(TAG, CLASS_NAME + "addCmd -> BleDevice.LED_UNDER_GLOW service is close...return");
                    return;
                }
                break;
            case 5: //LED_PRO_SERIES
                if (BleServiceConfig.isServiceClose(5) && BleServiceConfig.isServiceClose(6)) {
                    Log.e(TAG, CLASS_NAME + "addCmd -> BleDevice.LED_SERIES && BleDevice.LED_FD_PRO_SERIES service are close...return");
                    return;
                }
                break;
        }

        if (model == null || model.uuid == null) {
            Log.e(TAG, CLASS_NAME + "model:" + model);
            return;
        }

        BleCmd bleCmd = null;
        switch (selectedLedType) {
            case 2: //for lightbar
                bleCmd = new BleCmd("8D96A001-0005-64C2-0001-9ACC4838521C", "8D96B001-0005-64C2-0001-9ACC4838521C", model.uuid, 0, null);

                bleCmd.data = PackageCmdData.getLightbarBuff(bleCmd, model);
                break;
            case 3:
                bleCmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", model.uuid, 0, null);

                bleCmd.data = PackageCmdData.getSeriesBuff(bleCmd, model);
                break;
            case 7: //LED_UNDER_GLOW
                bleCmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", model.uuid, 0, null);

                // Under glow packs the whole user model into one buffer; model only supplies the
                // MAC.
                bleCmd.data = PackageCmdData.getUnderGlowBuff(bleCmd, um);
                break;
            case 5: //LED_PRO_SERIES
                // Pro series lights in the 0109 device list get that UUID pair, others the 0106
                // pair, with the same series buffer.
                if (isFdProSeries(model.uuid)){
                    bleCmd = new BleCmd("8D96A001-0109-64C2-0001-9ACC4838521C", "8D96B001-0109-64C2-0001-9ACC4838521C", model.uuid, 0, null);
                }else {
                    bleCmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", model.uuid, 0, null);
                }

                bleCmd.data = PackageCmdData.getSeriesBuff(bleCmd, model);
                break;
        }

        bleCmdList.addTopCmd(bleCmd, model.uuid);
    }

    /**
     * Resolves the MAC to its LedModel in the config and hands it to addCmd.
     */
    protected void addCmdByMac(UserModel um, String mac) {
        LedModel model = config.getModelFormConfig(um, mac);
        addCmd(um, model);
    }

    /**
     * Builds the password-check command for one light, with the same per-type UUID choice as
     * addCmd, and queues it with addPasswordCmd; order is passed through to the buffer builders.
     */
    private void addPswCmdByMac(UserModel um, String mac, int order) {
        BleCmd bleCmd = null;
        switch (selectedLedType) {
            case 2: //for lightbar
                bleCmd = new BleCmd("8D96A001-0005-64C2-0001-9ACC4838521C", "8D96B001-0005-64C2-0001-9ACC4838521C", mac, 0, null);
                bleCmd.data = PackageCmdData.getLightbarBuffOfCheckPswd(this, bleCmd, order);
                break;
            case 3: //LED_SERIES
                bleCmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", mac, 0, null);
                bleCmd.data = PackageCmdData.getSeriesBuffOfCheckPswd(this, bleCmd, order, selectedLedType);
                break;
            case 7: //LED_UNDER_GLOW
                bleCmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", mac, 0, null);
                bleCmd.data = PackageCmdData.getSeriesBuffOfCheckPswd(this, bleCmd, order, selectedLedType);
                break;
            case 5: //LED_PRO_SERIES
                if (isFdProSeries(mac)){
                    bleCmd = new BleCmd("8D96A001-0109-64C2-0001-9ACC4838521C", "8D96B001-0109-64C2-0001-9ACC4838521C", mac, 0, null);
                }else {
                    bleCmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", mac, 0, null);
                }

                bleCmd.data = PackageCmdData.getSeriesBuffOfCheckPswd(this, bleCmd, order, selectedLedType);
                break;
            default:
                break;
        }

        String cmdData = Datagram.byteArrayToString(bleCmd.data);
        Log.e(TAG, CLASS_NAME + "addPswCmdByMac -> mac:" + mac + " data:" + cmdData);

        bleCmdList.addPasswordCmd(bleCmd, mac);
    }

    /**
     * Paints the unselected look for a light and writes false for it in buttonSelectedMap. Off
     * lights get a grey lightbar shape or the off shape; on lights use the type's RGB image for
     * animated modes or the colour background from shapeBgID, with the lightbar drawn in its own
     * colour and a transparent stroke.
     */
    private void disableButtonSelected(Button btn, LedModel ledModel) {
        if (ledModel.isOn == 0) {
            if (selectedLedType == 2) {//light bar
                /* load the color. */
                byte colorIndex = (byte) ledModel.colorIndex;
                int rgb = jni.cpGetColorById(colorIndex);

                // clear the button color
                GradientDrawable drawable = UIHelper.getBtnDrawable(btn, ledModel, rgb, 2);
                // A transparent stroke marks not chosen; the selected lightbar look draws a
                // visible stroke.
                drawable.setStroke(5, 0x00000000);
                drawable.setColor(0xFF7F7F7F);
                btn.setBackground(drawable);
            } else {
                btn.setBackgroundResource(R.drawable.btn_shapebaroff);
            }
        } else {
            switch (selectedLedType) {
                case 0: //LED_TYPES rgb => true 6, 7, 8
                    if (ledModel.mode == 6 || ledModel.mode == 7 || ledModel.mode == 8) {
                        btn.setBackgroundResource(R.drawable.rgb_unselected);
                    } else {
                        btn.setBackgroundResource(uiHelper.shapeBgID[ledModel.colorIndex]);
                    }
                    break;
                case 1: //LED_TOP rgb => true 5, 6,
                    if (ledModel.mode == 5 || ledModel.mode == 6) {
                        btn.setBackgroundResource(R.drawable.rgb_unselected);
                    } else {
                        btn.setBackgroundResource(uiHelper.shapeBgID[ledModel.colorIndex]);
                    }
                    break;
                case 2: //LED_LIGHTBAR
                    /* load the color. */
                    byte colorIndex = (byte) ledModel.colorIndex;
                    int rgb = jni.cpGetColorById(colorIndex);
                    Log.d(TAG, CLASS_NAME + "disableButtonSelected -> ledModel mac:" + ledModel.uuid);
                    GradientDrawable drawable = UIHelper.getBtnDrawable(btn, ledModel, rgb, 2);
                    drawable.setStroke(5, 0x00000000);
                    drawable.setColor(0xFF000000 | rgb);
                    btn.setBackground(drawable);
                    break;
                case 3: //LED_SERIES rgb => true 6, 7
                case 5: //LED_PRO_SERIES
                case 7: //LED_UNDER_GLOW
                    // Same mode test as the selected look in the click listener, so selected and
                    // unselected buttons agree on which lights show the RGB image.
                    if (((ledModel.mode >> 24) & 0xFF) == 6 || ((ledModel.mode >> 24) & 0xFF) == 7
                            || (ledModel.mode & 0x0F0000FF) == 0x0800000F || (((ledModel.mode >> 24) & 0xFF) == 5
                                && ledModel.isMusicMultiColor && !ledModel.isHardwareMicEnable)) {
                        btn.setBackgroundResource(R.drawable.rgb_unselected);
                    } else {
                        btn.setBackgroundResource(uiHelper.shapeBgID[ledModel.colorIndex]);
                    }
                    break;
            }
        }

        // The text colour is reset together with the background.
        btn.setTextColor(getResources().getColor(R.color.background));
        buttonSelectedMap.put(ledModel.uuid, false);
    }

    /**
     * Queues the first pairing frame to switchMac. Layout: byte 0 command, byte 1 slot plus 3,
     * byte 2 type code, bytes from 3 the stored password for password types, byte 19 checksum.
     * Example: slot 2 with top lights gives bytes 0xF1, 5, 2 and checksum 7.
     */
    private void pairingStep1(int ledType, byte commendID, byte conToID) {
        BleCmd cmd = new BleCmd("8D96A001-0108-64C2-0001-9ACC4838521C", "8D96B001-0108-64C2-0001-9ACC4838521C", 0x00, null);

        byte[] setData = new byte[20];
        setData[0] = commendID;
        // Slots 1, 2 and 3 become 4, 5 and 6.
        setData[1] = (byte) (conToID + 3);

        // Set on every call; this class never sets it back.
        pairWay3 = true;

        // Type codes: 0 gives 1, 1 gives 2, 2 gives 3, and series, pro series and under glow all
        // give 4.
        switch (ledType) {
            case 0: //LED_TYPES
                setData[2] = (byte) 1;
                break;
            case 1: //LED_TOP
                setData[2] = (byte) 2;
                break;
            case 2: //LED_LIGHTBAR
                setData[2] = (byte) 3;
                final byte[] passwordToByte1 = SharedPreferencesUtil.getPrefString(getApplicationContext(), Constant.LIGHTBARPASSWORD, "").getBytes();
                Log.d(TAG, CLASS_NAME + "setTypeConnection -> LED_LIGHTBAR...password length:" + passwordToByte1.length);
                // Password bytes are copied from index 3, so 16 bytes fill up to index 18, just
                // before the checksum byte.
                for (int i = 0; i < passwordToByte1.length; ++i) {
                    setData[3 + i] = passwordToByte1[i];
                }
                break;
            case 3: //LED_SERIES
                setData[2] = (byte) 4;
                final byte[] passwordToByte = SharedPreferencesUtil.getPrefString(getApplicationContext(), Constant.SERIESPASSWORD, "").getBytes();
                Log.d(TAG, CLASS_NAME + "setTypeConnection -> LED_SERIES...password length:" + passwordToByte.length);
                for (int i = 0; i < passwordToByte.length; ++i) {
                    setData[3 + i] = passwordToByte[i];
                }
                break;
            case 5: //LED_PRO_SERIES
                setData[2] = (byte) 4;
                final byte[] passwordToByte2 = SharedPreferencesUtil.getPrefString(getApplicationContext(), Constant.PROSERIESPASSWORD, "").getBytes();
                Log.d(TAG, CLASS_NAME + "setTypeConnection -> LED_SERIES...password length:" + passwordToByte2.length);
                for (int i = 0; i < passwordToByte2.length; ++i) {
                    setData[3 + i] = passwordToByte2[i];
                }
                break;
            case 7: //LED_UNDER_GLOW
                setData[2] = (byte) 4;
                final byte[] passwordToByte3 = SharedPreferencesUtil.getPrefString(getApplicationContext(), Constant.UNDERGLOWPASSWORD, "").getBytes();
                Log.d(TAG, CLASS_NAME + "setTypeConnection -> LED_UNDER_GLOW...password length:" + passwordToByte3.length);
                for (int i = 0; i < passwordToByte3.length; ++i) {
                    setData[3 + i] = passwordToByte3[i];
                }
                break;
        }

        // Checksum: the low byte of the sum of bytes 1 to 18; += on a byte casts back, so overflow
        // wraps. Example: a sum of 300 stores 44 (0x2C).
        for (int i = 1; i < 19; ++i) {
            setData[19] += (setData[i] & 0xFF);
        }

        String str = Datagram.byteArrayToString(setData);
        Log.d(TAG, CLASS_NAME + "setTypeConnection -> check setData:" + str);

        cmd.data = setData;

        // addTopCmd with switchMac queues the frame for the switch, not for a light.
        bleCmdList.addTopCmd(cmd, switchMac);
    }

    /**
     * Second pairing frame, command 0xF2: up to three light MACs as six bytes each at offsets 1, 7
     * and 13, then the checksum. Type 0 takes the MACs of all ledType 0 devices in the full list;
     * other types take the chosen uuids in model order.
     */
    private void pairingStep2() {
        Log.d(TAG, CLASS_NAME + "pairingStep2 -> start !!!!!!!!!!!");

        BleCmd cmd = new BleCmd("8D96A001-0108-64C2-0001-9ACC4838521C", "8D96B001-0108-64C2-0001-9ACC4838521C", 0x00, null);

        byte[] setData = new byte[20];
        setData[0] = (byte) 0xF2;

        ArrayList<String> mMac = new ArrayList<>();

        if (selectedLedType == 0) {
            for (int i = 0; i < deviceList.getAllDeviceList().size(); i++) {
                BleDevice arraybleDevice = deviceList.getAllDeviceList().get(i);
                if (arraybleDevice.ledType == 0) {
                    mMac.add(arraybleDevice.mac);
                }
            }
        } else {
            for (int i = 0; i < currentModelTemp.led.size(); i++) {
                String mac = currentModelTemp.led.get(i).uuid;
                if (mac != null) {
                    Boolean isBtnSelected = buttonSelectedMap.get(mac);
                    if (isBtnSelected != null && isBtnSelected) {
                        mMac.add(mac);
                    }
                }
            }
        }

        for (int i = 0; i < mMac.size(); i++) {

            String mac = mMac.get(i);
            Log.d(TAG, CLASS_NAME + "pairingStep2 -> i:" + i + " mac:" + mac);
            String macStr = mac.replace(":", "");

            String[] macStr2 = new String[6];

            int index = 0;
            // The MAC is split into six two-character hex pairs after its colons are removed;
            // example: 12:34:56:78:9A:BC becomes 0x12, 0x34, 0x56, 0x78, 0x9A and 0xBC.
            macStr2[0] = String.format("%s%s", macStr.charAt(index++), macStr.charAt(index++));
            macStr2[1] = String.format("%s%s", macStr.charAt(index++), macStr.charAt(index++));
            macStr2[2] = String.format("%s%s", macStr.charAt(index++), macStr.charAt(index++));
            macStr2[3] = String.format("%s%s", macStr.charAt(index++), macStr.charAt(index++));
            macStr2[4] = String.format("%s%s", macStr.charAt(index++), macStr.charAt(index++));
            macStr2[5] = String.format("%s%s", macStr.charAt(index++), macStr.charAt(index++));
            // Only the first three MACs are written; any further one is parsed and left out of the
            // frame.
            switch (i) {
                case 0:
                    for (int j = 0; j < macStr2.length; j++) {
                        setData[1 + j] = (byte) Integer.parseInt(macStr2[j], 16);
                    }
                    break;
                case 1:
                    for (int j = 0; j < macStr2.length; j++) {
                        setData[7 + j] = (byte) Integer.parseInt(macStr2[j], 16);
                    }
                    break;
                case 2:
                    for (int j = 0; j < macStr2.length; j++) {
                        setData[13 + j] = (byte) Integer.parseInt(macStr2[j], 16);
                    }
                    break;
            }
        }

        for (int i = 1; i < 19; ++i) {
            setData[19] += (setData[i] & 0xFF);
        }

        String str = Datagram.byteArrayToString(setData);
        Log.d(TAG, CLASS_NAME + "pairingStep2 -> check setData:" + str);

        cmd.data = setData;

        bleCmdList.addTopCmd(cmd, switchMac);
    }

    /**
     * Hands the next chosen light to the switch, once per pairing_step_3 broadcast. It finds the
     * first light marked true, records its index in settingIndex, disconnects it from the phone
     * and sends its current settings; when no light is left it sends the closing frame through
     * pairingStep4.
     */
    public void pairingStep3() {
        Log.d(TAG, CLASS_NAME + "pairingStep3 -> start !!!!!!!!!!!");

        // find the first selected led to pair
        String pairingMac = null;
        for (int i = 0; i < currentModelTemp.led.size(); i++) {
            String uuid = currentModelTemp.led.get(i).uuid;
            if (uuid != null) {
                Boolean isBtnSelected = buttonSelectedMap.get(uuid);
                if (isBtnSelected != null) {
                    if (isBtnSelected) {
                        // For type 0 the target is the last ledType 0 device in the full list,
                        // since the inner loop does not stop at the first match.
                        if (selectedLedType == 0) {
                            for (int j = 0; j < deviceList.getAllDeviceList().size(); j++) {
                                BleDevice arraybleDevice = deviceList.getAllDeviceList().get(j);
                                if (arraybleDevice.ledType == 0) {
                                    pairingMac = arraybleDevice.mac;
                                }
                            }
                        } else {
                            pairingMac = uuid;
                        }
                        settingIndex = i;
                        pairingMacIndex++;

                        Log.d(TAG, CLASS_NAME + "pairingStep3 -> 1.led model name:" + currentModelTemp.led.get(settingIndex).name + " pairingMac:" + pairingMac + " settingIndex:" + settingIndex + " pairingMacIndex:" + pairingMacIndex);

                        // Removing the key makes the next call move on to the next chosen light.
                        // Type 0 keeps its key, but sendTypeSettingValues clears the whole map for
                        // type 0, so the next call finds nothing and ends pairing.
                        if (selectedLedType != 0) { // clear current pair mac.
                            buttonSelectedMap.remove(uuid);
                        }

                        Log.d(TAG, CLASS_NAME + "pairingStep3 -> 2.buttonSelectedMap:" + buttonSelectedMap);
                        break;
                    }
                }
            }
        }
        if (pairingMac != null) {
            if (deviceList == null) {
                Log.e(TAG, CLASS_NAME + "pairingStep3 -> 5.deviceList is null");
                return;
            }

            String pairMac = pairingMac;
            for (int i = 0; i < deviceList.getAllDeviceList().size(); i++) {
                BleDevice device = deviceList.getAllDeviceList().get(i);

                if (device.mac.equals(pairMac)) {
                    // The light is disconnected and its connectState set to -1 before its settings
                    // go to the switch.
                    deviceList.disconnect(device);
                    deviceList.getAllDeviceList().get(i).connectState = -1;

                    Log.e(TAG, CLASS_NAME + "pairingStep3 -> 3.disconnect device mac:" + device.mac);
                    break;
                }
            }
            sendTypeSettingValues(selectedLedType, settingIndex);
            return;
        }

        Log.e(TAG, CLASS_NAME + "pairingStep3 -> 4.pairingMac is null...try to end pairing mode");

        pairingStep4();
    }

    /**
     * Builds a 20-byte frame with the current settings of light index and queues it to switchMac
     * with the 0108 UUID pair used by all pairing frames; the per-type BleCmd objects only carry
     * the buffer that is copied into setData.
     */
    private void sendTypeSettingValues(int ledType, int index) {
        BleCmd cmd = new BleCmd("8D96A001-0108-64C2-0001-9ACC4838521C", "8D96B001-0108-64C2-0001-9ACC4838521C", 0x00, null);

        byte[] setData = new byte[20];
        // um is a clone of the model used for the type 0 encoding; the other types read
        // currentModelTemp.
        UserModel um = currentModelTemp.userModelClone();

        LedModel ledModel = currentModelTemp.led.get(index);

        switch (ledType) {
            case 0: //LED_TYPES
                BleCmd sendAPPCmd = new BleCmd("8D96A001-0003-64C2-0001-9ACC4838521C", "8D96B001-0003-64C2-0001-9ACC4838521C", 0x00, null);
                jni.csGetTypesSendData(um, sendAPPCmd.data, (byte) 0x00);
                Log.d(TAG, CLASS_NAME + "sendTypeSettingValues -> LED_TYPES setting data:" + Datagram.byteArrayToString(sendAPPCmd.data));

                // Byte 3 is forced to 0x0F and byte 19 zeroed, then the checksum is recomputed
                // over bytes 1 to 18 because byte 3 changed.
                sendAPPCmd.data[3] = (byte) 0x0F;
                sendAPPCmd.data[19] = (byte) 0x00;

                for (int i = 1; i < sendAPPCmd.data.length - 1; ++i) {
                    sendAPPCmd.data[19] += (sendAPPCmd.data[i] & 0xFF);
                }

                for (int i = 0; i < sendAPPCmd.data.length; ++i) {
                    setData[i] = (byte) (sendAPPCmd.data[i] & 0xFF);
                }

                // Clearing the map ends the light loop of pairingStep3 after this one frame.
                buttonSelectedMap.clear();
                break;
            case 1: //LED_TOP
                BleCmd cmd0 = new BleCmd("8D96A001-0004-64C2-0001-9ACC4838521C", "8D96B002-0004-64C2-0001-9ACC4838521C", ledModel.uuid, 0x00, null);

                jni.csGetTopsSendData(currentModelTemp, index, cmd0.data, (byte) 0);
                for (int i = 0; i < cmd0.data.length; ++i) {
                    setData[i] = (byte) (cmd0.data[i] & 0xFF);
                }

                for (int i = 1; i < 19; ++i) {
                    setData[19] += (setData[i] & 0xFF);
                }
                break;
            case 2: //LED_LIGHTBAR

                BleCmd cmd1 = new BleCmd("8D96A001-0005-64C2-0001-9ACC4838521C", "8D96B001-0005-64C2-0001-9ACC4838521C", ledModel.uuid, 0x00, null);
                cmd1.data = getLightBarSettingData(ledModel);

                for (int i = 0; i < cmd1.data.length; ++i) {
                    setData[i] = (byte) (cmd1.data[i] & 0xFF);
                }

                break;
            case 3: { //LED_SERIES
                BleCmd cmd2 = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", ledModel.uuid, 0x00, null);
                cmd2.data = getSeriesSettingData(ledModel);

                for (int i = 0; i < cmd2.data.length; ++i) {
                    setData[i] = (byte) (cmd2.data[i] & 0xFF);
                }
            }
                break;
            case 5: { //LED_PRO_SERIES

                BleCmd cmd2;
                if (isFdProSeries(ledModel.uuid)){
                    cmd2 = new BleCmd("8D96A001-0109-64C2-0001-9ACC4838521C", "8D96B001-0109-64C2-0001-9ACC4838521C", ledModel.uuid, 0x00, null);
                }else {
                    cmd2 = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", ledModel.uuid, 0x00, null);
                }

                cmd2.data = getSeriesSettingData(ledModel);

                for (int i = 0; i < cmd2.data.length; ++i) {
                    setData[i] = (byte) (cmd2.data[i] & 0xFF);
                }
            }

                break;
            case 7: { //LED_UNDER_GLOW
                BleCmd cmd2 = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", ledModel.uuid, 0x00, null);
                cmd2.data = getUnderGlowSettingData(currentModelTemp);

                for (int i = 0; i < cmd2.data.length; ++i) {
                    setData[i] = (byte) (cmd2.data[i] & 0xFF);
                }
            }

            break;
        }

        String str = Datagram.byteArrayToString(setData);
        Log.d(TAG, CLASS_NAME + "sendTypeSettingValues -> check setData:" + str);

        cmd.data = setData;

        bleCmdList.addTopCmd(cmd, switchMac);
    }

    /**
     * Lightbar settings frame with header 0x42. For an on light, byte 3 is the low byte of mode, 4
     * brightness, 6 colour index and 7 speed; an off light leaves bytes 1 to 18 zero. Byte 19 is
     * the low byte of the sum of bytes 1 to 18. Example: mode 2, brightness 100, colour 5 and
     * speed 50 sum to 157, stored as 0x9D.
     */
    private byte[] getLightBarSettingData(LedModel ledModel) {
        byte[] data = new byte[20];
        Arrays.fill(data, (byte) 0x00);
        data[0] = (byte) 0x42;

        if (ledModel.isOn != 0) {
            data[1] = 0;

            data[2] = 0;

            data[3] = (byte) (ledModel.mode & 0xFF);

            data[4] = (byte) ledModel.brightness;

            data[5] = 0;

            data[6] = (byte) ledModel.colorIndex;

            data[7] = (byte) ledModel.speed;
        }

        int result = 0;
        for (int i = 1; i < data.length - 1; ++i) {
            result += (data[i] & 0xFF);
        }
        data[19] = (byte) (result & 0xFF);

        return data;
    }

    /**
     * Series settings frame with header 0x45; an off light leaves bytes 1 to 18 zero. Byte 3 holds
     * the mode family in its high nibble, plus for families 6, 7 and 8 a sub-value from byte 2, 1
     * or 0 of mode. Example: mode 0x06030000 gives family 6 and sub-value 3, so byte 3 is 0x63.
     */
    private byte[] getSeriesSettingData(LedModel ledModel) {
        byte[] data = new byte[20];
        Arrays.fill(data, (byte) 0x00);
        data[0] = (byte) 0x45;
        if (ledModel.isOn != 0) {
            data[1] = (byte) 0x0;

            data[2] = (byte) 0x0;

            if (((ledModel.mode >> 24) & 0xFF) == 6) {
                data[3] = (byte) ((((ledModel.mode >> 24) & 0xFF) << 4) + ((ledModel.mode >> 16) & 0xFF));
            } else if (((ledModel.mode >> 24) & 0xFF) == 7) {
                data[3] = (byte) ((((ledModel.mode >> 24) & 0xFF) << 4) + ((ledModel.mode >> 8) & 0xFF));
            } else if (((ledModel.mode >> 24) & 0xFF) == 8) {
                data[3] = (byte) ((((ledModel.mode >> 24) & 0xFF) << 4) + ((ledModel.mode) & 0xFF));
            } else {
                data[3] = (byte) (((ledModel.mode >> 24) & 0xFF) << 4);
            }

            // Brightness is scaled for two kinds of light: an exterior kit in family 1 whose
            // colour index is not divisible by 4, or is 48, takes 0.6, other exterior kits 0.8,
            // and fog lights 0.7. Example: brightness 100 at 0.6 stores 60.
            if (ledModel.isSmartExteriorKit) {
                if (((ledModel.mode >> 24) & 0xFF) == 1 && (ledModel.colorIndex % 4 != 0 || ledModel.colorIndex == 48)) {
                    data[4] = (byte) ((byte) ledModel.brightness * 0.6);
                } else {
                    data[4] = (byte) ((byte) ledModel.brightness * 0.8);
                }
            } else if (ledModel.isSmartFogLight) {
                data[4] = (byte) ((byte) ledModel.brightness * 0.7);
            } else {
                data[4] = (byte) ledModel.brightness;
            }

            // Speed is sent inverted; example: speed 30 stores 70.
            data[5] = (byte) (100 - ledModel.speed);

            data[6] = (byte) ledModel.colorIndex;

            data[7] = (byte) ledModel.length;
        }

        int result = 0;
        for (int i = 1; i < data.length - 1; ++i) {
            result += (data[i] & 0xFF);
        }
        data[19] = (byte) (result & 0xFF);

        return data;
    }

    /**
     * Under-glow settings frame with header 0x45 for up to four lights of the model, light i
     * written from offset 3 + 4*i with the same mode, brightness, speed, colour and length
     * encoding as the series frame. Bit 7 of the brightness byte marks the light on and bit 7 of
     * the speed byte marks it on and selected. Byte 19 is the usual checksum.
     */
    private byte[] getUnderGlowSettingData(UserModel um) {
        byte[] data = new byte[20];
        Arrays.fill(data, (byte) 0x00);
        data[0] = (byte) 0x45;

        data[1] = (byte) 0x0;

        data[2] = (byte) 0x0;

        for (int i = 0; i < um.led.size() && i < 4; ++i) {

            LedModel ledModel = um.led.get(i);

            if (((ledModel.mode >> 24) & 0xFF) == 6) {
                data[3 + i * 4] = (byte) ((((ledModel.mode >> 24) & 0xFF) << 4) + ((ledModel.mode >> 16) & 0xFF));
            } else if (((ledModel.mode >> 24) & 0xFF) == 7) {
                data[3 + i * 4] = (byte) ((((ledModel.mode >> 24) & 0xFF) << 4) + ((ledModel.mode >> 8) & 0xFF));
            } else if (((ledModel.mode >> 24) & 0xFF) == 8) {
                data[3 + i * 4] = (byte) ((((ledModel.mode >> 24) & 0xFF) << 4) + ((ledModel.mode) & 0xFF));
            } else {
                // Family 5 is sent as 0x10 unless the light is an exterior kit with its hardware
                // mic enabled; example: family 5 without the mic gives 0x10, with it 0x50.
                if (ledModel.isSmartExteriorKit && ledModel.isHardwareMicEnable || ((ledModel.mode >> 24) & 0xFF) != 5) {
                    data[3 + i * 4] = (byte) (((ledModel.mode >> 24) & 0xFF) << 4);
                } else {
                    data[3 + i * 4] = (byte) 0x10;
                }
            }

            if (ledModel.isSmartExteriorKit) {
                if (((ledModel.mode >> 24) & 0xFF) == 1 && (ledModel.colorIndex % 4 != 0 || ledModel.colorIndex == 48)) {
                    data[4 + i * 4] = (byte) ((byte) ledModel.brightness * 0.6);
                } else {
                    data[4 + i * 4] = (byte) ((byte) ledModel.brightness * 0.8);
                }
            } else if (ledModel.isSmartFogLight) {
                data[4 + i * 4] = (byte) ((byte) ledModel.brightness * 0.7);
            } else {
                data[4 + i * 4] = (byte) ledModel.brightness;
            }

            data[5 + i * 4] = (byte) (100 - ledModel.speed);

            data[6 + i * 4] = (byte) ledModel.colorIndex;

            data[7 + i * 4] = (byte) ledModel.length;

            // on and selected flags
            int on = ledModel.isOn == 1 ? 1 : 0;
            int isSelected = ((on == 1) && (ledModel.isSelected == 1)) ? 1 : 0;

            // Bit 7 of the brightness byte is cleared and then set for an on light; example:
            // brightness 60 (0x3C) on becomes 0xBC.
            data[4 + i * 4] = (byte) ((byte) data[4 + i * 4] & (0x7f));
            if (on == 1) {
                data[4 + i * 4] |= 0x80;
            }
            // Bit 7 of the speed byte carries selection, which counts only when the light is also
            // on.
            data[5 + i * 4] = (byte) ((byte) data[5 + i * 4] & (0x7f));
            if (isSelected == 1) {
                data[5 + i * 4] |= 0x80;
            }
        }

        int result = 0;
        for (int i = 1; i < data.length - 1; ++i) {
            result += (data[i] & 0xFF);
        }
        data[19] = (byte) (result & 0xFF);

        return data;
    }

    /**
     * Closing pairing frame: command 0xF4 with bytes 0x00, 0xAA and 0xBB. Checksum example: 0xAA +
     * 0xBB = 357, stored as 0x65.
     */
    private void pairingStep4() {
        Log.d(TAG, CLASS_NAME + "pairingStep4 -> start !!!!!!!!!!!");

        BleCmd cmd = new BleCmd("8D96A001-0108-64C2-0001-9ACC4838521C", "8D96B001-0108-64C2-0001-9ACC4838521C", 0x00, null);

        byte[] setData = new byte[20];
        LedModel ledModel = currentModelTemp.led.get(settingIndex);

        setData[0] = (byte) 0xF4;        // Command
        setData[1] = (byte) 0x00;
        setData[2] = (byte) 0xAA;
        setData[3] = (byte) 0xBB;

        for (int i = 1; i < 19; ++i) {
            setData[19] += (setData[i] & 0xFF);
        }

        String str = Datagram.byteArrayToString(setData);
        Log.d(TAG, CLASS_NAME + "pairingStep4 -> check setData:" + str);

        cmd.data = setData;

        bleCmdList.addTopCmd(cmd, switchMac);
    }

    /**
     * Pairing succeeded: stops the pairing timeout, shows the completed text and resets counts and
     * selection. Only when the dialog is still showing does it also, after 1000 ms, close the
     * dialog, record the pair type and slot, open ControllerTestingActivity for the slot and
     * disconnect the switch.
     */
    private void pairingFinish() {
        pairingTimeoutHandler.removeCallbacksAndMessages(null);

        Log.d(TAG, CLASS_NAME + "pairingFinish -> Pairing Finish !!!!!!!!!!!");

        if (mMessageDialog != null && mMessageDialog.isShowing()) {
            mMessageDialog.tvTips.setText(getString(R.string.pairing_completed));

            // The receiver calls this on the main thread, so this Handler posts the delayed run
            // back to it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mMessageDialog != null) {
                        mMessageDialog.dismiss();
                        mMessageDialog = null;
                    }

                    //add firebase event
                    FirebaseEvent.PairedType pairType = null;
                    // Series and under glow both record type D; pro series and 6 record H.
                    switch (selectedLedType) {
                        case 0: //LED_TYPES
                            pairType = FirebaseEvent.PairedType.A;
                            break;
                        case 1: //LED_TOP
                            pairType = FirebaseEvent.PairedType.B;
                            break;
                        case 2: //LED_LIGHTBAR
                            pairType = FirebaseEvent.PairedType.C;
                            break;
                        case 3: //LED_SERIES
                            pairType = FirebaseEvent.PairedType.D;
                            break;
                        case 5: //LED_PRO_SERIES
                        case 6: //LED_FD_PRO_SERIES
                            pairType = FirebaseEvent.PairedType.H;
                            break;
                        case 7: //LED_UNDER_GLOW
                            pairType = FirebaseEvent.PairedType.D;
                            break;
                    }
                    FirebaseEvent.SwitchIndex switchNum = null;
                    switch (switchIndex) {
                        case 1:
                            switchNum = FirebaseEvent.SwitchIndex._1;
                            break;
                        case 2:
                            switchNum = FirebaseEvent.SwitchIndex._2;
                            break;
                        case 3:
                            switchNum = FirebaseEvent.SwitchIndex._3;
                            break;
                    }
                    // The event is saved only when both the type and the slot are known.
                    if (pairType != null && switchNum != null) {
                        FirebaseEvent.saveStatusWithSaveType(ControllerActivity.this, FirebaseEvent.SaveType.CONFIRM, pairType, switchNum);
                    }
                    //add switch controller test activity
                    Intent intent = new Intent(context, ControllerTestingActivity.class);
                    intent.putExtra("Switch_Index", switchIndex);
                    // The testing screen's OK result reopens the switch service in
                    // onActivityResult.
                    startActivityForResult(intent, REQUEST_TESTING_END);
                    disconnectSwitchController();
                }
            }, 1000);
        }

        // These resets run whether or not the dialog was showing.
        isPairing = false;
        ledConnectedCount = 0;
        ledConnectedMax = 0;
        waitConnectedMac.clear();

        initButtonSelectionMap();

        // Each slot row is queried again after pairing, by 1-based id.
        for (int i = 0; i < switchPairedDatabase.count(); ++i) {
            switchPairedDatabase.querySwitchPairedInformation(i + 1);
        }
    }

    /**
     * Pairing failed: stops the timeout and the dialog, resets counts, and returns to the no-type
     * state through stopConnectionAndCleanUI.
     */
    private void pairingFail(int errorCode) {
        pairingTimeoutHandler.removeCallbacksAndMessages(null);

        if (mMessageDialog != null && mMessageDialog.isShowing()) {
            mMessageDialog.dismiss();
            mMessageDialog = null;
        }

        isPairing = false;
        ledConnectedCount = 0;
        ledConnectedMax = 0;
        waitConnectedMac.clear();

        stopConnectionAndCleanUI();
    }

    /**
     * Disconnects every device with ledType 4 whose GATT exists and whose connect() returns true,
     * marks it -1, closes service 4 and clears the shown switch MAC. Service 4 stays closed until
     * the testing screen returns OK.
     */
    private void disconnectSwitchController() {
        if (deviceList != null) {
            for (int i = 0; i < deviceList.getAllDeviceList().size(); i++) {
                BleDevice arraybleDevice = deviceList.getAllDeviceList().get(i);

                if (arraybleDevice.ledType == 4 &&
                        arraybleDevice.mBluetoothGatt != null && arraybleDevice.mBluetoothGatt.connect()) {
                    deviceList.disconnect(arraybleDevice);
                    deviceList.getAllDeviceList().get(i).connectState = -1;

                    Log.e(TAG, CLASS_NAME + "disconnectSwitchController -> disconnect LED_CONTROLLER");
                }
            }
        }

        BleServiceConfig.closeService(4);
        Log.e(TAG, CLASS_NAME + "disconnectSwitchController -> LED_CONTROLLER...closeService");

        switchMacAddressText.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_TESTING_END (200) marks the testing screen started in pairingFinish; any other
        // result leaves service 4 closed.
        if (requestCode == REQUEST_TESTING_END && resultCode == Activity.RESULT_OK) {
            isPairing = false;
            BleServiceConfig.openService(4);
        }
    }

    /**
     * True when the MAC matches a device listed under the 0109 UUID in BleDeviceList; a null MAC
     * or no match gives false. Static, so it reads the singleton directly.
     */
    private static boolean isFdProSeries(String mac) {
        if (mac != null) {
            for (BleDevice item : BleDeviceList.getInstance().getDeviceList("8D96A001-0109-64C2-0001-9ACC4838521C")) {
                if (item.mac.equals(mac)) {
                    return true;
                }
            }
        }

        return false;
    }
}
