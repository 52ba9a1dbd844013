/*
 * Drives the home screen. It requests runtime permissions, binds BlueToothService and runs a
 * repeating BLE scan whose results decide which product buttons are highlighted and where each
 * click goes. After the service connects, an 8-second timer posts to a main-thread handler that
 * starts a 4-second LE scan. The scan callback fills the shared BleDeviceList singleton and asks
 * the service to connect. When the scan ends, unseen devices are pruned and refreshHomeView
 * updates the buttons. A banner slider is built from Firebase Remote Config JSON: missing images
 * or videos are downloaded to local storage, and the slider is rebuilt once every pending download
 * has been counted. The activity also migrates stored LED positions through the native TypesJni
 * config, runs switch-controller auto sync row by row from SwitchPairedDatabase, and routes
 * voice-assistant shortcut intents to the matching product screen.
 */
package com.welnezo;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.welnezo.adapter.MainSliderAdapter;
import com.welnezo.application.TypesApplication;
import com.welnezo.cby_switch.CbySwitchActivity;
import com.welnezo.custom_fit.CustomFitListActivity;
import com.welnezo.data.BleDevice;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.db.AppDatabase;
import com.welnezo.infinite_glow.InfiniteGlowActivity;
import com.welnezo.jni.TypesJni;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.service.BlueToothService;
import com.welnezo.service.FcmService;
import com.welnezo.service.PicassoImageLoadingService;
import com.welnezo.tools.Constant;
import com.welnezo.tools.Datagram;
import com.welnezo.tools.FirebaseEvent;
import com.welnezo.tools.ScanRecordUtil;
import com.welnezo.tools.SharedPreferencesUtil;
import com.welnezo.video_light.VideoLightActivity;
import com.welnezo.view.MtOKInfoDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import ss.com.bannerslider.Slider;
import ss.com.bannerslider.event.OnSlideClickListener;

/**
 * Serves as the click listener for every home button and for the slider. Its state lives in
 * instance fields that are read and written from Timer threads, download threads and worker
 * threads as well as the main thread, for example isRefreshSlider, downloadCount and
 * flagPermission.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, OnSlideClickListener {
    /**
     * Permission set for devices below Android 12. checkBluetoothPermission picks one of the three
     * arrays by SDK level.
     */
    private static final String[] REQUIRE_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
    };
    /**
     * Android 12 set. It adds the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions to the
     * older list.
     */
    private static final String[] REQUIRE_PERMISSIONS_SDK_S = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };
    /**
     * Android 13 and later. It drops the two storage permissions and adds POST_NOTIFICATIONS, the
     * only permission whose denial the result callback tolerates.
     */
    private static final String[] REQUIRE_PERMISSIONS_SDK_TIRAMISU = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS
    };
    private final HomeActivity act = this;
    /**
     * Static so product screens can read it. It is set to "Switch_Single_Sync" or
     * "Switch_Pairing_Mode" when this activity opens certain product screens or starts auto sync.
     */
    public static String pairingMode;
    /**
     * Recomputed at the end of every refreshImageView call. The sync button starts auto sync only
     * while it is true.
     */
    public static boolean switchConnection = false;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BlueToothService mService = null;
    private BleDeviceList deviceList;
    /**
     * True from startLeScan until the 4-second stop. It blocks a second overlapping scan and tells
     * stopLeDevice that a scan is running.
     */
    private boolean isScanning = false;
    public Timer timer = null;
    /**
     * MAC addresses advertised during the current scan round. It is cleared when a round starts or
     * stops, and read after the round to drop devices that went silent.
     */
    private HashSet<String> mScanAddressSet = new HashSet<>();
    /**
     * Counts home-key presses reported by the close-system-dialogs broadcast; the count is only
     * logged.
     */
    private int homeKeyPressCount = 0;
    private Dialog dialog;
    /**
     * Read from the "warning" preference, defaulting to true. The warning dialog's checkbox
     * rewrites that preference for the next launch.
     */
    private Boolean isWarningEnabled;
    private final String TAG = "Type_S_LED";
    private final String CLASS_NAME = "HomeActivity - ";
    private final String PREFS_NAME = "com.welnezo.preferences";
    /**
     * Per-product presence flags, set together with isShowArray in refreshHomeView. onClick reads
     * them to choose between opening a screen directly and showing a sub-panel.
     */
    private boolean hasTvHub, hasExterior, hasController, hasProSeries, hasUnderGlow, hasVideoLight, hasCustomFit, hasCbySwitch8light,
            hasCbySwitch6light, hasInfiniteGlow;
    private TypesApplication application;
    /**
     * Defaults used until getSocialMediaLink replaces them with non-empty values from Remote
     * Config.
     */
    private String mFacebookUrl = "https://www.facebook.com/examplebrand/",
            mInstagramUrl = "https://www.instagram.com/examplebrand/";
    private TextView mTxtSubTvHub, mTxtSubSeries, mTxtSubCbySwitch8light, mTxtSubCbySwitch6light, mTxtSubProSeries,
            mTxtSubCustomFit, mTxtSubSwitchController;
    private RelativeLayout mRlSubHub, mRlSubSwitch, mRlSubSeries, mRlSubProSeries;
    /**
     * Request code for the location settings screen opened by checkGPS. onActivityResult does not
     * branch on any request code.
     */
    private final int REQUEST_ENABLE_GPS = 293;
    /**
     * Set when the native config reads back with status 0. verCompatibility migrates LED positions
     * only when it is true.
     */
    private boolean isConfigFileExist = false;
    /**
     * Non-null while a GPS prompt is pending, which stops onResume from building a second one.
     */
    private AlertDialog.Builder gpsAlert = null;
    private ImageView imgLarryChen;
    /**
     * Banner image IDs in the order of the Remote Config array. It is final, so each round clears
     * and refills the same list. It fixes the slider order and the ID sent with banner analytics.
     */
    private final ArrayList<String> cloudImagesID = new ArrayList<>();
    /**
     * One link per banner, parallel to cloudImagesID. An empty string marks a banner without a
     * link.
     */
    private List<String> linkList = new ArrayList<>();
    /**
     * Banner collection last chosen by setupSliderViews. refreshHomeView compares it with a fresh
     * getSliderCollection result to decide on a rebuild, and DownloadPhoto puts it in saved photo
     * names.
     */
    private FirebaseEvent.CollectionName collectionName = FirebaseEvent.CollectionName.BANNER_US_AUTOZONE;
    private SaveSlideShowPhotoClass saveSlideShowPhotoClass;
    /**
     * Lets onResume skip the slider rebuild that immediately follows the one done in onCreate or
     * in the permission callback.
     */
    private boolean firstStart = true;
    /**
     * downloadTotal counts banners missing locally in one setupSliderViews round. downloadCount
     * counts finished downloads, and the slider is rebuilt when the two are equal.
     */
    private int downloadCount, downloadTotal;
    /**
     * The paired-switch row queried is switchSyncIndex - 3, so the starting value 4 maps to row 1.
     */
    public int switchSyncIndex = 4;
    /**
     * Filled from the "switch_connected" broadcast and passed to ControllerActivity.
     */
    private String switchMacAddress;
    private SwitchAutoSyncClass switchAutoSyncClass;
    private MessageDialog mMessageDialog;
    private AppDatabase mDatabase;
    /**
     * Seconds of the newest member event. It is loaded from preferences, raised by the Firestore
     * query and written back only when the event image is tapped.
     */
    private Long larryChenLastUpdateTime;
    private Slider slider;
    private Timer checkBleTimer;
    /**
     * True during a slider rebuild's 5-second window; setupSliderViews calls inside that window
     * return immediately.
     */
    private boolean isRefreshSlider = false;

    /**
     * Sets up UI listeners and starts the work that does not need permissions. Bluetooth setup,
     * service binding and the scan cycle wait for the permission result callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this.getApplication());

        // Launches the permission request first. Its callback binds the service, so nothing
        // Bluetooth-related runs until the user answers.
        checkBluetoothPermission();

        mDatabase = AppDatabase.getInstance(this);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        final FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.log("Type S LED FirebaseCrashlytics");
        firebaseCrashlytics.setUserId("support@vendor.example");
        //////////////////////////////////////////////
        final Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        final Button switchSyncButton = toolbar.findViewById(R.id.switch_sync_button);
        // Auto sync needs a connected controller. The receiver is created once. It is then
        // unregistered (the exception thrown when it was never registered is logged and ignored)
        // and registered again, so repeated taps leave a single registration.
        switchSyncButton.setOnClickListener(v -> {
            if (switchConnection) {
                if (switchAutoSyncClass == null) {
                    switchAutoSyncClass = new SwitchAutoSyncClass();
                    switchAutoSyncClass.intentActivity(HomeActivity.this, null, null, null, null,
                            null,null);
                }
                IntentFilter intentFilter = switchAutoSyncClass.addSwitchControllerBroadcastReceiver(HomeActivity.this);
                try {
                    if (switchAutoSyncClass != null)
                        unregisterReceiver(switchAutoSyncClass);
                }
                catch (Exception e) {
                    Log.e(TAG, CLASS_NAME + "switchSyncButton -> refreshUIReceiver is already unregistered");
                }
                // From Android 13 the receiver is registered as not exported, so other apps cannot
                // deliver broadcasts to it.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
                    registerReceiver(switchAutoSyncClass,intentFilter,RECEIVER_NOT_EXPORTED);
                }else {
                    registerReceiver(switchAutoSyncClass, intentFilter);
                }
                Log.d(TAG, CLASS_NAME + "switchSyncButton -> refreshUIReceiver register");
                // Restarts from the first paired-switch row (4 - 3 = 1).
                switchSyncIndex = 4;
                startAutoSync();
            }
            else {
                AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(HomeActivity.this);
                myAlertDialog.setTitle(R.string.warning_title);
                myAlertDialog.setMessage(R.string.switch_controller_not_connected);
                myAlertDialog.setPositiveButton(android.R.string.ok, null);
                myAlertDialog.setOnDismissListener(DialogInterface::dismiss);
                Dialog dialog = myAlertDialog.create();
                dialog.show();
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                        .setAllCaps(getResources().getBoolean(R.bool.AllCamps));
            }
        });
        switchSyncButton.setVisibility(View.INVISIBLE);
        final ImageView setting = toolbar.findViewById(R.id.app_setting);
        setting.setOnClickListener(v -> {
            startActivity(new Intent(HomeActivity.this, HomeSettingActivity.class));
            // finish() removes this activity from the back stack while the settings screen opens.
            finish();
        });
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayShowTitleEnabled(false);
        ///////////////////////////////////////////////
        mMessageDialog = new MessageDialog(HomeActivity.this);
        ImageView logo_imageView = findViewById(R.id.logo_image_View);
        logo_imageView.setOnClickListener(v -> {
                    String linkTypesAuto = "https://vendor.example?utm_source=direct&utm_medium=link&utm_campaign=app";
                    WebviewActivity.openWebsite(act, linkTypesAuto);
                }
        );
        isWarningEnabled = SharedPreferencesUtil.getBoolean(getApplicationContext(), "warning", true);
        // Null on hardware without Bluetooth; checkAndOpenBluetooth then finishes the activity.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        application = (TypesApplication) getApplication();
        // Daemon timer that later carries the 8-second scan trigger scheduled in
        // onServiceConnected.
        timer = new Timer(true);

        ((TextView) findViewById(R.id.tvhub)).setOnClickListener(act);
        mTxtSubTvHub = findViewById(R.id.sub_tvhub);
        mTxtSubTvHub.setOnClickListener(act);
        findViewById(R.id.sub_infinite_glow).setOnClickListener(act);
        mRlSubHub = findViewById(R.id.rl_sub_hub);
        findViewById(R.id.btn_sub_hub_close).setOnClickListener(act);
        ((TextView) findViewById(R.id.tvdome)).setOnClickListener(act);
        ((TextView) findViewById(R.id.utility)).setOnClickListener(act);
        ((TextView) findViewById(R.id.series)).setOnClickListener(act);
        ((TextView) findViewById(R.id.proseries)).setOnClickListener(act);
        ((TextView) findViewById(R.id.switch_controller)).setOnClickListener(act);
        mRlSubSwitch = findViewById(R.id.rl_sub_switch_controller);
        findViewById(R.id.btn_sub_switch_controller_close).setOnClickListener(act);
        mTxtSubSwitchController = findViewById(R.id.sub_switch_controller);
        mTxtSubSwitchController.setOnClickListener(act);
        mTxtSubCbySwitch8light = findViewById(R.id.sub_cby_switch_8light);
        mTxtSubCbySwitch8light.setOnClickListener(act);
        mTxtSubCbySwitch6light = findViewById(R.id.sub_cby_switch_6light);
        mTxtSubCbySwitch6light.setOnClickListener(act);
        ((ImageView) findViewById(R.id.facebook_icon)).setOnClickListener(act);
        ((ImageView) findViewById(R.id.instagram_icon)).setOnClickListener(act);
        ((ImageView) findViewById(R.id.share_icon)).setOnClickListener(act);
        mRlSubSeries = findViewById(R.id.rl_sub_series);
        findViewById(R.id.btn_sub_close).setOnClickListener(act);
        mRlSubProSeries = findViewById(R.id.rl_sub_pro_series);
        findViewById(R.id.btn_sub_pro_series_close).setOnClickListener(act);
        mTxtSubSeries = findViewById(R.id.sub_series);
        mTxtSubSeries.setOnClickListener(act);
        findViewById(R.id.sub_under_glow).setOnClickListener(act);
        findViewById(R.id.sub_video_light).setOnClickListener(act);
        mTxtSubProSeries = findViewById(R.id.sub_pro_series);
        mTxtSubProSeries.setOnClickListener(act);
        mTxtSubCustomFit = findViewById(R.id.sub_custom_fit);
        mTxtSubCustomFit.setOnClickListener(act);
        imgLarryChen = findViewById(R.id.img_larry_chen);
        imgLarryChen.setOnClickListener(act);

        // getUserCountry returns a lower-case SIM or network code, or null. The event image is
        // made visible only when a code is found and it is neither AU nor NZ; otherwise it keeps
        // its layout visibility.
        String country = getUserCountry(getApplicationContext());
        if (country != null &&
                (!country.equalsIgnoreCase("AU") && !country.equalsIgnoreCase("NZ")))
            imgLarryChen.setVisibility(View.VISIBLE);

        // BleDeviceList is a shared singleton. Emptying it here stops devices from an earlier
        // instance from lighting up buttons before the first scan.
        deviceList = BleDeviceList.getInstance();
        deviceList.clearDeviceList();

        // Reads the native LED config and runs the version migration. It runs again after
        // permissions are granted.
        getInfoFromConfig();
        addRegisterReceiver();
        if (isWarningEnabled)
            showWarningPager();
        saveSlideShowPhotoClass = new SaveSlideShowPhotoClass(this);
        // Slider needs its image loader installed before any slider is given an adapter.
        Slider.init(new PicassoImageLoadingService(this));
        slider = findViewById(R.id.slider);
        firstStart = true;
        isRefreshSlider = false;
        // First slider build. Because firstStart is true, the onResume that follows skips its own
        // rebuild.
        setupSliderViews();
        checkBleTimer = new Timer();
        // Runs every 5 seconds on the timer's own thread. It does nothing until the permission
        // callback sets flagPermission; after that it keeps asking the user to turn Bluetooth on
        // while it is off.
        checkBleTimer.schedule(new TimerTask() {
            public void run() {
                if (flagPermission) {
                    checkAndOpenBluetooth();
                }
            }
        }, 0, 5000);
        getSocialMediaLink();
        getAssistantIntent(getIntent());

        // Push registration takes its country from the configuration locale (checkPhoneCountry),
        // unlike the SIM- or network-based getUserCountry used for the event image.
        final FcmService.FcmCountry fcmCountry = FcmService.getFcmCountry(checkPhoneCountry());
        FcmService.registerCountry(fcmCountry, application.haveAutoZone(),
                application.haveWalmart(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        getAssistantIntent(intent);
    }

    /**
     * Handles a shortcut intent only when it carries all three of LED_TYPE, SHORTCUT_ID and
     * PRESET_NAME; if any one is missing the intent is ignored. Called from onCreate and from
     * onNewIntent.
     */
    private void getAssistantIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null)
            return;
        if (intent.getStringExtra("LED_TYPE") != null &&
                intent.getStringExtra("SHORTCUT_ID") != null &&
                intent.getStringExtra("PRESET_NAME") != null) {
            FirebaseEvent.selectContentWithVoiceControl(this);
            // The new intent forwards the preset name and shortcut ID. LED_ADDRESS is added only
            // for the two types that open a specific device.
            Intent newIntent = new Intent();
            newIntent.putExtra("PRESET_NAME", intent.getStringExtra("PRESET_NAME"));
            newIntent.putExtra("SHORTCUT_ID", intent.getStringExtra("SHORTCUT_ID"));
            // An unlisted type string starts nothing. Most branches also set pairingMode to single
            // sync, but UNDER_GLOW, CUSTOM_FIT and INFINITE_GLOW leave it unchanged.
            switch (Objects.requireNonNull(intent.getStringExtra("LED_TYPE"))) {
                case "SMART_HUB":
                    newIntent.setClass(this, HubActivity.class);
                    startActivity(newIntent);
                    pairingMode = "Switch_Single_Sync";
                    break;
                case "SMART_EXTERIOR":
                    newIntent.setClass(this, SeriesActivity.class);
                    startActivity(newIntent);
                    pairingMode = "Switch_Single_Sync";
                    break;
                case "UNDER_GLOW":
                    newIntent.setClass(this, UnderGlowActivity.class);
                    startActivity(newIntent);
                    break;
                case "SMART_OFF_ROAD":
                    newIntent.setClass(this, LightBarActivity.class);
                    startActivity(newIntent);
                    pairingMode = "Switch_Single_Sync";
                    break;
                case "SMART_DOME":
                    newIntent.setClass(this, DomeActivity.class);
                    startActivity(newIntent);
                    pairingMode = "Switch_Single_Sync";
                    break;
                case "PRO_SERIES":
                    newIntent.setClass(this, ProSeriesActivity.class);
                    startActivity(newIntent);
                    pairingMode = "Switch_Single_Sync";
                    break;
                case "CUSTOM_FIT":
                    newIntent.putExtra("LED_ADDRESS", intent.getStringExtra("LED_ADDRESS"));
                    newIntent.setClass(this, CustomFitListActivity.class);
                    startActivity(newIntent);
                    break;
                case "INFINITE_GLOW":
                    newIntent.putExtra("LED_ADDRESS", intent.getStringExtra("LED_ADDRESS"));
                    newIntent.setClass(this, InfiniteGlowActivity.class);
                    startActivity(newIntent);
                    break;
            }
        }
    }

    /**
     * Chooses the permission array by SDK level, checking the newest level first, and hands it to
     * mPermissionsLauncher, whose callback continues setup.
     */
    private void checkBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mPermissionsLauncher.launch(REQUIRE_PERMISSIONS_SDK_TIRAMISU);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPermissionsLauncher.launch(REQUIRE_PERMISSIONS_SDK_S);
        } else {
            mPermissionsLauncher.launch(REQUIRE_PERMISSIONS);
        }
    }

    /**
     * Opens this app's system details page. mSettingLauncher repeats the permission request when
     * the user comes back.
     */
    private void openSettingPage() {
        Uri uri = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        mSettingLauncher.launch(intent);
    }

    /**
     * Cannot be cancelled, so the user must either retry the request or go to settings. Both paths
     * lead back into checkBluetoothPermission.
     */
    private void showPermissionsDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.notify_coarse_location_failed_title)
                .setMessage(R.string.notify_coarse_location_failed_text)
                .setPositiveButton(R.string.button_confirm, (dialog, which) -> {
                    checkBluetoothPermission();
                })
                .setNegativeButton(R.string.btn_settings, (dialog, which) -> {
                    openSettingPage();
                })
                .setCancelable(false)
                .show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setAllCaps(getResources().getBoolean(R.bool.AllCamps));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setAllCaps(getResources().getBoolean(R.bool.AllCamps));
    }

    /**
     * Loads the saved event time (0 if never saved) and asks Firestore for the events collection
     * sorted by issueDate, newest first. Only the first document returned is examined.
     */
    private void checkLarryChenUpdateTime() {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        larryChenLastUpdateTime = sp.getLong("memberLastUpdateTime", 0);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference collectionReference = db.collection("profiles/member/events");
        collectionReference
                .orderBy("issueDate", Query.Direction.DESCENDING)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            Iterator<QueryDocumentSnapshot> iterator = task.getResult().iterator();
                            if (iterator.hasNext()) {
                                QueryDocumentSnapshot document = iterator.next();
                                Map<String, Object> map = document.getData();
                                Timestamp timestamp = (Timestamp)map.get("issueDate");
                                // Example: saved 1000 and newest issueDate 1500 seconds. The
                                // highlighted image is set and 1500 is kept in memory; it reaches
                                // preferences only when the image is tapped.
                                if (larryChenLastUpdateTime < timestamp.getSeconds()) {
                                    larryChenLastUpdateTime = timestamp.getSeconds();
                                    imgLarryChen.setImageResource(R.drawable.ic_larry_chen);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Country of the current configuration locale, which can be an empty string. Callers compare
     * it ignoring case.
     */
    private String checkPhoneCountry() {
        Locale myLocale = getApplication().getResources().getConfiguration().locale;
        String country = myLocale.getCountry();
        Log.d(TAG, CLASS_NAME + "checkCountry -> country:" + country);
        return country;
    }

    /**
     * An AU or NZ locale picks its own collection first. Otherwise the two application flags
     * decide: exactly one flag set picks that flag's US collection, and both set or both clear
     * picks the remaining US collection. checkPhoneCountry can run twice here, logging each time.
     */
    private FirebaseEvent.CollectionName getSliderCollection() {
        return checkPhoneCountry().equalsIgnoreCase("AU") ?
                FirebaseEvent.CollectionName.BANNER_AUS :
                checkPhoneCountry().equalsIgnoreCase("NZ") ?
                        FirebaseEvent.CollectionName.BANNER_NZ :
                        application.haveAutoZone() && !application.haveWalmart() ?
                                FirebaseEvent.CollectionName.BANNER_US_AUTOZONE :
                                !application.haveAutoZone() && application.haveWalmart() ?
                                        FirebaseEvent.CollectionName.BANNER_US_WALMART :
                                        FirebaseEvent.CollectionName.BANNER_US_SHOPIFY;
    }

    /**
     * Shows the cached local banners at once, then fetches the Remote Config list and downloads
     * whatever is missing. The rebuilt slider appears later through refreshSlideShowPhotos.
     */
    private void setupSliderViews() {
        // Guard against overlapping rebuilds. The Timer at the end releases it after 5 seconds,
        // whether or not the fetch has finished.
        if (isRefreshSlider) {
            Log.e(TAG, CLASS_NAME + "setupSliderViews -> refreshing slider...");
            return;
        }
        Log.d(TAG, CLASS_NAME + "setupSliderViews -> refresh slider...");
        isRefreshSlider = true;
        final ArrayList<String> storageImages = saveSlideShowPhotoClass.getAllPhotoShowFromFolder(HomeActivity.this);
        MainSliderAdapter adapter = new MainSliderAdapter(this, storageImages);
        slider.setAdapter(adapter);
        setupSlideClickListener();

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Remote Config fetches are limited to one per hour; within that window fetchAndActivate
        // serves cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        collectionName = getSliderCollection();
        String cfgName;
        // Maps the collection to its Remote Config key. The default branch covers the remaining US
        // collection.
        switch (collectionName) {
            case BANNER_NZ:
                cfgName = "banner_image_nz";
                break;
            case BANNER_AUS:
                cfgName = "banner_image_aus";
                break;
            case BANNER_US_WALMART:
                cfgName = "banner_image_us_walmart";
                break;
            case BANNER_US_SHOPIFY:
                cfgName = "banner_image_us_shopify";
                break;
            default:
                cfgName = "banner_image_us_autozone";
        }
        // Per-round state is reset before the asynchronous fetch: fresh link list, zero counters
        // and an emptied cloudImagesID.
        final ArrayList<String> cloudImages = new ArrayList<>();
        linkList = new ArrayList<>();
        downloadCount = 0;
        downloadTotal = 0;
        if (cloudImagesID != null)
            cloudImagesID.clear();
        // The listener is tied to this activity and runs on the main thread. A failed fetch leaves
        // the slider on its cached images.
        firebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(HomeActivity.this, task -> {
                    if (!task.isSuccessful()) {
                        return;
                    }
                    // Expected value: a JSON array of objects with image_id, either video_url or
                    // image_url, and an optional link_url.
                    String jsonStr = firebaseRemoteConfig.getString(cfgName);
                    try {
                        JSONArray jsonArray = new JSONArray(jsonStr);
                        for (int index = 0; index < jsonArray.length(); index++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(index);
                            String image_id = jsonObj.getString("image_id");
                            if (cloudImagesID == null)
                                break;
                            cloudImagesID.add(image_id);
                            // A banner counts as cached when some local path contains its image ID
                            // as a substring. Example: three entries with one already cached gives
                            // downloadTotal 2, and refreshSlideShowPhotos runs when the second
                            // download finishes.
                            if (storageImages != null) {
                                boolean isFindLocalFile = false;
                                for (int i = 0; i < storageImages.size(); i++) {
                                    if (storageImages.get(i).contains(image_id)) {
                                        isFindLocalFile = true;
                                        break;
                                    }
                                }
                                if (!isFindLocalFile) {
                                    downloadTotal++;
                                    Log.d(TAG, CLASS_NAME + "setupSliderViews -> 2.downloadTotal:" + downloadTotal);
                                    // video_url takes precedence over image_url, and isPhoto false
                                    // routes the entry to DownloadVideo.
                                    if (jsonObj.has("video_url")) {
                                        saveSlideShowPhoto(jsonObj.getString("video_url"), image_id, false);
                                    } else {
                                        saveSlideShowPhoto(jsonObj.getString("image_url"), image_id, true);
                                    }
                                }
                            } else {
                                // With no local folder list at all, every entry is downloaded.
                                downloadTotal++;
                                Log.d(TAG, CLASS_NAME + "setupSliderViews -> 3.downloadTotal:" + downloadTotal);
                                if (jsonObj.has("video_url")) {
                                    saveSlideShowPhoto(jsonObj.getString("video_url"), image_id, false);
                                } else {
                                    saveSlideShowPhoto(jsonObj.getString("image_url"), image_id, true);
                                }
                            }

                            if (jsonObj.has("video_url"))
                                cloudImages.add(jsonObj.getString("video_url"));
                            else
                                cloudImages.add(jsonObj.getString("image_url"));

                            // linkList gets exactly one entry per image ID, which keeps positions
                            // aligned for onSlideClick.
                            if (jsonObj.has("link_url"))
                                linkList.add(jsonObj.getString("link_url"));
                            else
                                linkList.add("");
                        }
                    } catch (Throwable ignored) {

                    }
                    // With nothing to download, the slider is rebuilt now from local files. A
                    // parse error part way through leaves the lists as filled so far and still
                    // reaches this check.
                    if (downloadTotal == 0) {
                        Log.d(TAG, CLASS_NAME + "setupSliderViews -> downloadTotal is 0...start refresh slide show photos");
                        refreshSlideShowPhotos();
                    }
                    Log.d(TAG, CLASS_NAME + "setupSliderViews -> cloudImagesID:" + cloudImagesID);
                })
        ;

        // Releases the guard after 5 seconds on a Timer thread; every unguarded call creates a new
        // Timer.
        new Timer().schedule(new TimerTask() {
            public void run() {
                isRefreshSlider = false;
                Log.e(TAG, CLASS_NAME + "setupSliderViews -> refreshing stop...");
            }
        }, 5000);
    }

    /**
     * Registers the close-system-dialogs receiver, unregistering first so repeated calls leave one
     * registration. The exception for a receiver that was never registered is logged and ignored.
     */
    private void addRegisterReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);//"android.intent.action.CLOSE_SYSTEM_DIALOGS"
        try {
            if (mHomeKeyEventReceiver != null)
                unregisterReceiver(mHomeKeyEventReceiver);
        }
        catch (Exception e) {
            Log.e(TAG, CLASS_NAME + "addRegisterReceiver -> mHomeKeyEventReceiver is already unregistered");
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
            registerReceiver(mHomeKeyEventReceiver, intentFilter,RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(mHomeKeyEventReceiver, intentFilter);
        }
        Log.d(TAG, CLASS_NAME + "addRegisterReceiver -> mHomeKeyEventReceiver register");
    }

    /**
     * Every close-system-dialogs broadcast ends in disconnectSwitchController, whether or not it
     * came from the home key. The "homekey" reason also increments the counter.
     */
    private final BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        final String SYSTEM_REASON = "reason";
        final String SYSTEM_HOME_KEY = "homekey";
        final String SYSTEM_HOME_KEY_LONG = "recentapps";

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    homeKeyPressCount = homeKeyPressCount + 1;
                    Log.e("activitylive", "按了Home键");
                    Log.e("activitylive", String.valueOf(homeKeyPressCount));
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {

                }
                disconnectSwitchController();
            }
        }
    };

    /**
     * Builds and shows the dialog only once per activity instance. Later calls do nothing, because
     * dialog stays non-null after it is dismissed.
     */
    private void showWarningPager() {
        if (dialog == null) {
            dialog = new Dialog(this, R.style.DialogTheme);
            View view = this.getLayoutInflater().inflate(R.layout.warningpager, null);
            dialog.setContentView(view);
            dialog.show();
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // Width is 90% of the display width; for example, a 1080-pixel display gives a
            // 972-pixel dialog.
            layoutParams.width = (int) (this.getWindowManager().getDefaultDisplay().getWidth() * 0.9);
            dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            dialog.getWindow().setAttributes(layoutParams);
            // Touches outside the dialog do not close it; the agree button dismisses it.
            dialog.setCanceledOnTouchOutside(false);
            View agreeButton = view.findViewById(R.id.btn_agree);
            CheckBox checkBox = view.findViewById(R.id.cb_ischeck);
            // Checking the box writes warning=false, so the next onCreate skips the dialog;
            // unchecking writes true again.
            checkBox.setOnClickListener(v -> {
                        if (checkBox.isChecked()) {
                            SharedPreferencesUtil.setBoolean(getApplicationContext(), "warning", false);
                        } else {
                            SharedPreferencesUtil.setBoolean(getApplicationContext(), "warning", true);
                        }
                    }

            );
            agreeButton.setOnClickListener(v -> dialog.dismiss());
        }
    }

    /**
     * Set by the permission callback. The 5-second Bluetooth check waits for it.
     */
    private boolean flagPermission = false;
    /**
     * Binds with BIND_AUTO_CREATE so the service is created if needed. The scan timer starts in
     * mServiceConnection once the binding completes.
     */
    private void initService() {
        Intent bindIntent = new Intent(this, BlueToothService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Loads led.cfg from the app's files directory into the native layer, then has the application
     * read the config and set up vendor devices. verCompatibility runs last because it depends on
     * isConfigFileExist, which is set here.
     */
    private void getInfoFromConfig() {
        if (application == null) {
            application = (TypesApplication) getApplication();
        }

        String configPath = application.getFilesDir().getAbsolutePath() + "/led.cfg";
        TypesJni mJni = new TypesJni();

        mJni.clInit(configPath);
        // A clReadFile status of 0 is taken as a successful read.
        if (mJni.clReadFile() == 0) {
            isConfigFileExist = true;
        }
        application.readConfigFile();
        application.initVendorDevice(this);

        verCompatibility();
    }

    /**
     * Called from every onStart. Any earlier registration is removed first, so each start leaves
     * one registration of bleReceiver.
     */
    private void addBroadCastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cloudlink.bleled.BLUETOOTH_CHANGED");
        filter.addAction("com.cloudlink.bleled.SERVICE_SERVICE_OPEN");
        filter.addAction("switch_connected");
        try {
            if (bleReceiver != null)
                unregisterReceiver(bleReceiver);
        }
        catch (Exception e) {
            Log.e(TAG, CLASS_NAME + "addBroadCastReceiver -> bleReceiver is already unregistered");
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
            registerReceiver(bleReceiver, filter,RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(bleReceiver, filter);
        }
        Log.d(TAG, CLASS_NAME + "addBroadCastReceiver -> bleReceiver register");
    }

    /**
     * Treats a top task whose package starts with com.android.settings as a system dialog in view.
     * Any exception, or a missing ActivityManager, gives false.
     */
    private boolean isSystemDialogShowing() {
        boolean shown = false;

        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List tasks = am.getRunningTasks(1);

                if (tasks != null && tasks.size() > 0) {
                    ActivityManager.RunningTaskInfo task = (ActivityManager.RunningTaskInfo)tasks.get(0);
                    if (task.topActivity.getPackageName().startsWith("com.android.settings"))
                        shown = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return shown;
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires. Any denied permission other than POST_NOTIFICATIONS shows the
     * retry dialog and stops. Otherwise setup continues in order: bind the service, open the GATT
     * server, rebuild the slider, reload the config, and finally allow the Bluetooth check.
     */
    private final ActivityResultLauncher<String[]> mPermissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                for (Map.Entry<String, Boolean> r : result.entrySet()) {
                    if (!r.getValue() && !Objects.equals(r.getKey(), Manifest.permission.POST_NOTIFICATIONS)) {
                        showPermissionsDialog();
                        return;
                    }
                }
                initService();
                checkConnectedDevice();
                // firstStart is set again so the onResume after the permission dialog skips its
                // rebuild. The call below returns early if the onCreate rebuild is still inside
                // its 5-second window.
                firstStart = true;
                setupSliderViews();
                getInfoFromConfig();
                flagPermission = true;
            }
    );
    /**
     * Coming back from the app's settings page always repeats the permission request, whatever the
     * result.
     */
    private final ActivityResultLauncher<Intent> mSettingLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> checkBluetoothPermission()
    );

    /**
     * Runs on the checkBleTimer thread. Without an adapter the activity finishes. With the adapter
     * off, the enable prompt opens only when no settings screen is on top and the app is in the
     * foreground, so the 5-second ticks do not launch it over that screen.
     */
    private void checkAndOpenBluetooth() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            finish();
            return;
        }

        if (!mBluetoothAdapter.isEnabled() && !isSystemDialogShowing() && !isBackground(this)) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Constant.REQUEST_ENABLE_BT);
        }
    }

    /**
     * Acts only while a scan is marked as running. An IllegalStateException from stopLeScan is
     * printed and ignored.
     */
    private void stopLeDevice() {
        if (mBluetoothAdapter != null && isScanning && mLeScanCallback != null) {
            Log.d(TAG, CLASS_NAME + "stopLeDevice");
            isScanning = false;
            mScanAddressSet.clear();
            try {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One scan round. It requires the adapter on, no scan running and startedActivityCount at
     * least 1. The 4-second stop is queued before the scan starts. With the 8-second trigger this
     * gives scanning from 0 to 4 s, idle from 4 to 8 s, and the next round at 8 s.
     */
    private void startScanLeDevice() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && !isScanning
                && application.startedActivityCount >= 1) {
            if (!this.isDestroyed()) {
                mHandler.postDelayed(() -> {
                    // If the activity is destroyed during the 4 seconds, this task does nothing;
                    // onDestroy's stopLeDevice stops the scan instead.
                    if (this.isDestroyed())
                        return;
                    // Buttons refresh before the prune below, so a device dropped in this round
                    // still counts toward the highlights until the next round.
                    isScanning = false;
                    refreshHomeView();
                    if (deviceList != null) {
                        try {
                            Log.d(TAG, CLASS_NAME + "startScanLeDevice -> 4s...stopLeScan--connected count: " + deviceList.getConnectedSize()
                                    + " deviceList.size:" + deviceList.getSize());
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }

                        // drop devices that were not seen in this scan round and are not in state 3
                        List<BleDevice> devices = deviceList.getAllScanDeviceList();
                        for (BleDevice device : devices) {
                            if (device.connectState != 3 &&
                                    !mScanAddressSet.contains(device.mac)) {
                                deviceList.removeDevice(device);
                            }
                        }
                    }
                }, 4 * 1000);

                // The flag and the address set are reset before startLeScan, so callbacks from
                // this round fill an empty set.
                isScanning = true;
                mScanAddressSet.clear();
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        } else {
            // Buttons refresh even without a scan, so with Bluetooth off every highlight is
            // cleared.
            refreshHomeView();
            Log.e(TAG, CLASS_NAME + "startScanLeDevice -> 1.mBluetoothAdapter.isEnabled():" + mBluetoothAdapter.isEnabled() + "...isScanning:" + isScanning);
            Log.e(TAG, CLASS_NAME + "startScanLeDevice -> 2.application.startedActivityCount:" + application.startedActivityCount + "...return");
        }
    }

    /**
     * On connect, a failed initialize finishes the activity. Otherwise an 8-second fixed-rate task
     * on the daemon timer posts message 1, which mHandler turns into startScanLeDevice on the main
     * thread.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((BlueToothService.LocalBinder) rawBinder).getService();
            if (!mService.initialize()) {
                Log.e("HomeActivity", "Unable to initialize Bluetooth");
                finish();
            } else {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null) {
                    // The timer is created in onCreate and set to null in onDestroy; it is
                    // recreated here if it is missing.
                    if (timer == null) {
                        timer = new Timer(true);
                    }
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            if (!isDestroyed()){
                                Message message = mHandler.obtainMessage();
                                message.what = 1;
                                mHandler.sendMessage(message);
                            }
                        }
                    }, 0, 8000);
                }
            }
        }

        // Only clears mService. The scan callback then skips recording and connecting until the
        // service is bound again.
        public void onServiceDisconnected(ComponentName classname) {
            Log.e(TAG, CLASS_NAME + "onServiceDisconnected mService = null");
            mService = null;
        }
    };

    /**
     * Uses the main looper so scanning and the button refresh it triggers run on the UI thread.
     * what=1 is the only message it acts on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    startScanLeDevice();
                    break;
            }
        }
    };

    /**
     * BLUETOOTH_CHANGED starts a scan round when the adapter is on and stops any scan when it is
     * off. switch_connected records the controller address for ControllerActivity.
     */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, CLASS_NAME + "bleReceiver -> action:" + action);
            switch (action) {
                case "com.cloudlink.bleled.BLUETOOTH_CHANGED":
                    Log.i(TAG, CLASS_NAME + "bleReceiver -> BLUETOOTH_CHANGED:" + mBluetoothAdapter.isEnabled());
                    if (mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        startScanLeDevice();
                    } else {
                        stopLeDevice();
                    }
                    break;
                case "switch_connected":
                    switchMacAddress = intent.getStringExtra("Switch_Mac_Address");
                    break;
            }
        }
    };

    /**
     * Filters each advertisement to known product types, records it in deviceList and in the
     * round's address set, then decides whether and how to connect it.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
            // The service UUID is read from the scan record. Devices with the hard-coded name get
            // a fixed UUID instead, and an advertisement without a UUID is ignored.
            String serUuid = Datagram.getServiceByScanRecord(scanRecord);
            if (device != null && device.getName() != null) {
                if(device.getName().equals("TPS_LED_VL_01")){
                    serUuid = "0000FFE0-0000-1000-8000-00805F9B34FB";
                }
            }
            if (serUuid == null) {
                return;
            }
            String deviceName = device.getName();
            // -1 means the UUID and name match no known product. blockThisConnect rejects an
            // address deviceList refuses, which the log reports as the connection limit.
            int ledType = BleServiceConfig.getLedTypeByUUID(serUuid, deviceName);
            if (ledType == -1 || deviceList.blockThisConnect(ledType, device.getAddress())) {
                Log.e(TAG, CLASS_NAME + "mLeScanCallback -> serUuid:" + serUuid + ", deviceName: " + deviceName + " connect cnt is up to limit");
                return;
            }

            // Without a bound service nothing is recorded or connected, so devices seen before the
            // service connects are not added to the list.
            if (mService != null && mBluetoothAdapter.isEnabled()) {
                BleDevice bleDevice = deviceList.getDevice(device.getAddress());

                // the first 16-byte manufacturer data entry carries firmware versions and the scan password
                SparseArray<byte[]> mselList = ScanRecordUtil.parseFromBytes(scanRecord).getManufacturerSpecificData();
                byte[] mselByteArray = null;
                // Uses the first manufacturer entry that is exactly 16 bytes long; entries of
                // other lengths are skipped.
                for (int i = 0; i < mselList.size(); i++) {
                    byte[] data = mselList.valueAt(i);
                    if (data != null && data.length == 16) {
                        mselByteArray = data;
                        break;
                    }
                }
                // Without such an entry, a new device is created with no versions or password, and
                // a known device is left unchanged.
                if (mselByteArray == null) {
                    if (bleDevice == null) {
                        bleDevice = new BleDevice(device.getAddress(), device.getName(), serUuid);
                        deviceList.addDevice(bleDevice);
                    }
                }
                else {
                    // Byte layout read here: 6-7 firmware version, 8-9 BLE firmware version, 10-15
                    // scan password. Example: bytes 6..9 = 1, 2, 3, 10 give "1.2" and "3.10". The
                    // & 0xFF mask keeps values above 127 positive.
                    byte[] scanPassword = new byte[6];
                    System.arraycopy(mselByteArray, 10, scanPassword, 0, 6);
                    String fwVersion = (mselByteArray[6] & 0xFF) + "." + (mselByteArray[7] & 0xFF);
                    String bleFwVersion = (mselByteArray[8] & 0xFF) + "." + (mselByteArray[9] & 0xFF);

                    // A new device stores the versions and the password. A known device only
                    // refreshes its password and keeps the versions it was created with.
                    if (bleDevice == null) {
                        bleDevice = new BleDevice(device.getAddress(), device.getName(), serUuid, fwVersion, bleFwVersion, scanPassword);
                        deviceList.addDevice(bleDevice);
                    }
                    else {
                        bleDevice.scanPassword = scanPassword;
                    }
                }

                mScanAddressSet.add(bleDevice.mac);
                // Each sighting adds the address to this round's set and resets connectState to
                // -1, which the 4-second prune reads.
                bleDevice.connectState = -1;

                // Automatic connection skips closed services, type 4 (handled below), type 9, and
                // every device while ControllerActivity is pairing. Type 12 goes through the
                // password check in connectInfiniteGlow.
                if (!BleServiceConfig.isServiceClose(serUuid, deviceName) &&
                        bleDevice.ledType != 4 &&
                        !ControllerActivity.isPairing &&
                        bleDevice.ledType != 9) {
                    if (bleDevice.ledType == 12)
                        connectInfiniteGlow(bleDevice);
                    else
                        mService.connectInUIThread(bleDevice);
                }

                // Type 4 connects only while the app is in the foreground and controller testing
                // is off. Service state 0 stops here. Otherwise the service is opened, and the
                // connection goes through mService when there is no GATT or
                // BluetoothGatt.connect() rejects the reconnect request.
                if (bleDevice.ledType == 4 && !isBackground(HomeActivity.this) && !ControllerTestingActivity.switchTesting) {
                    if (bleDevice.service.getState() == 0){
                        return;
                    }
                    Log.d(TAG, CLASS_NAME + "mLeScanCallback -> LED_CONTROLLER...bleDevice.service.getState():" + bleDevice.service.getState());
                    BleServiceConfig.openService(4);
                    if (bleDevice.mBluetoothGatt == null)
                        mService.connectInUIThread(bleDevice);
                    else if (!bleDevice.mBluetoothGatt.connect())
                        mService.connectInUIThread(bleDevice);
                    else
                        Log.d(TAG, CLASS_NAME + "mLeScanCallback -> LED_CONTROLLER...bleDevice.connectState:" + bleDevice.connectState + " bleDevice.mBluetoothGatt.connect():" + bleDevice.mBluetoothGatt.connect());
                }
            }
        }
    };

    /**
     * While InfiniteGlowActivity holds a non-empty current address, only that device may connect.
     * Otherwise a device advertising a password connects only if its MAC is stored in the database
     * and the stored password matches.
     */
    private void connectInfiniteGlow(BleDevice device) {
        if (!InfiniteGlowActivity.sCurrentAddress.isEmpty() &&
                !device.mac.equals(InfiniteGlowActivity.sCurrentAddress))
            return;

        byte[] scanPassword = device.scanPassword;
        // A scan password equal to six zero bytes connects without the database lookup.
        if (Arrays.equals(scanPassword, new byte[6])) {
            mService.connectInUIThread(device);
            return;
        }

        String mac = device.mac;
        // The Room queries are read with blockingFirst, which blocks its thread, so they run on a
        // new thread. connectInUIThread is then called from that thread.
        new Thread(() -> {
            if (!mDatabase.deviceDao().getInfiniteGlowAddressList().blockingFirst().contains(mac))
                return;

            byte[] password = mDatabase.deviceDao().getInfiniteGlowFromMac(mac).blockingFirst().password;
            if (passwordEqual(scanPassword, password)) {
                mService.connectInUIThread(device);
            }
        }).start();
    }

    /**
     * Compares a scanned password with a stored one after zero-padding shorter arrays to six
     * bytes. Example: stored {1,2,3} becomes {1,2,3,0,0,0} and matches a scan of {1,2,3,0,0,0}.
     * Arrays longer than six bytes are compared as they are.
     */
    private static boolean passwordEqual(byte[] scanPassword, byte[] password) {
        if (Arrays.equals(scanPassword, new byte[6]))
            return true;

        if (scanPassword.length < 6)
            scanPassword = passwordTo6Bytes(scanPassword);

        if (password.length < 6)
            password = passwordTo6Bytes(password);

        return Arrays.equals(scanPassword, password);
    }

    /**
     * Copies at most six bytes into a zero-filled six-byte array, so short input is padded on the
     * right with zeros.
     */
    private static byte[] passwordTo6Bytes(byte[] password) {
        byte[] tmp = new byte[6];
        System.arraycopy(password, 0, tmp, 0, Math.min(password.length, 6));
        return tmp;
    }

    /**
     * Finds this app's process by package name; any importance other than IMPORTANCE_FOREGROUND
     * counts as background. A null process list, or no matching process, returns false, so callers
     * treat the app as foreground.
     */
    private static boolean isBackground(final Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                return appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Opens a GATT server so remote devices can connect to the phone. When a device that is not in
     * deviceList connects, the phone connects back as a client, disconnects as soon as that link
     * is up and closes the client on disconnect.
     */
    private void checkConnectedDevice() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothManager.openGattServer(this, new BluetoothGattServerCallback() {
            @Override
            public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    List<BleDevice> bleDevices = deviceList.getAllDeviceList();
                    for (BleDevice bleDevice : bleDevices) {
                        // Devices already in deviceList are left alone; the MAC comparison ignores
                        // case.
                        if (device.getAddress().equalsIgnoreCase(bleDevice.mac))
                            return;
                    }

                    device.connectGatt(HomeActivity.this, false, new BluetoothGattCallback() {
                        @Override
                        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                gatt.disconnect();
                            }
                            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                gatt.close();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds a 20-byte query whose byte 0 is 0xFB and bytes 1-18 stay zero. The running sum is
     * over zeros, so byte 19 ends as 0; rewriting it on each pass leaves the final total.
     * addTopCmd queues the command on BleCmdList for the given MAC, using fixed service and
     * characteristic UUIDs.
     */
    public static void getSwitchPairedInformation(String mMacAddress) {
        int checkSum = 0;
        BleCmd bleCmd = new BleCmd("8D96A001-0108-64C2-0001-9ACC4838521C", "8D96B001-0108-64C2-0001-9ACC4838521C", 0, null);
        byte[] byCmd = new byte[20];
        byCmd[0] = (byte) 0xFB;
        // last byte holds the checksum of bytes 1..18
        for (int index = 1; index < 19; index++) {
            checkSum += byCmd[index] & 0xFF;
            byCmd[19] = (byte) (checkSum & 0xFF);
        }

        bleCmd.data = byCmd;

        BleCmdList bleCmdList = BleCmdList.getInstance();
        bleCmdList.addTopCmd(bleCmd, mMacAddress);
    }

    /**
     * Only logs the reply. bytes[1] is a status: 0 means success, and anything else is logged as
     * an error code. On success bytes[2] selects the layout: 0 gives three LED-type/count pairs at
     * bytes 3-8, and 1 gives a MAC at bytes 3-8 plus a config byte at 9. %02X prints a negative
     * byte as its unsigned value, for example -5 as FB.
     */
    public static void parseSwitchPairedInformation(final String mDeviceMac, byte[] bytes) {
        Log.d("Type_S_LED", "HomeActivity - parseSwitchPairedInformation -> " + Datagram.byteArrayToString(bytes));
        if (bytes[1] == 0x00) {
            switch (bytes[2]) {
            case 0x00:
                String switch1PairedInformation = "Switch 1 - Led Type:" + String.format("%02X", bytes[3])
                        + " count:" + String.format("%02X", bytes[4]);
                Log.d("Type_S_LED", "HomeActivity - parseSwitchPairedInformation -> " + switch1PairedInformation);
                String switch2PairedInformation = "Switch 2 - Led Type:" + String.format("%02X", bytes[5])
                        + " count:" + String.format("%02X", bytes[6]);
                Log.d("Type_S_LED", "HomeActivity - parseSwitchPairedInformation -> " + switch2PairedInformation);
                String switch3PairedInformation = "Switch 3 - Led Type:" + String.format("%02X", bytes[7])
                        + " count:" + String.format("%02X", bytes[8]);
                Log.d("Type_S_LED", "HomeActivity - parseSwitchPairedInformation -> " + switch3PairedInformation);
                break;
            case 0x01:
                String ledMac = "ledMac:" + String.format("%02X:%02X:%02X:%02X:%02X:%02X", bytes[3], bytes[4],
                        bytes[5], bytes[6], bytes[7], bytes[8]);
                String config = " config:" + String.format("%02X", bytes[9]);
                Log.d("Type_S_LED", "HomeActivity - parseSwitchPairedInformation -> " + ledMac + config);
                break;
            }
        } else {
            String errorMessage = "error:" + String.format("%02X", bytes[1]);
            Log.e("Type_S_LED", "HomeActivity - parseSwitchPairedInformation -> " + errorMessage);
        }
    }

    /**
     * One slot per service index 0-12, parallel to buttons and drawables. It is sent to
     * ControllerActivity and to in-app receivers as "backgroundView".
     */
    boolean[] isShowArray = new boolean[]{
            false, false, false, false, false, false, false, false, false, false, false, false, false
    };

    /**
     * Recomputes which product types deviceList has service data for, by BleServiceConfig index.
     * It then redraws the buttons, broadcasts the array inside the app and rebuilds the slider if
     * the banner collection has changed.
     */
    private void refreshHomeView() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            isShowArray[0] = hasTvHub = deviceList.isFindServiceData(BleServiceConfig.getServices().get(0));
            // Dome (1) and utility (2) keep no presence flag; their buttons always open their
            // screens directly.
            isShowArray[1] = deviceList.isFindServiceData(BleServiceConfig.getServices().get(1));
            isShowArray[2] = deviceList.isFindServiceData(BleServiceConfig.getServices().get(2));
            isShowArray[3] = hasExterior = deviceList.isFindServiceData(BleServiceConfig.getServices().get(3));
            isShowArray[4] = hasController = deviceList.isFindServiceData(BleServiceConfig.getServices().get(4));
            // Pro series covers two services, 5 and 6. Slot 6 is always false and has no button.
            isShowArray[5] = hasProSeries = deviceList.isFindServiceData(BleServiceConfig.getServices().get(5)) ||
                    deviceList.isFindServiceData(BleServiceConfig.getServices().get(6));
            isShowArray[6] = false;
            isShowArray[7] = hasUnderGlow = deviceList.isFindServiceData(BleServiceConfig.getServices().get(7));
            isShowArray[8] = hasVideoLight = deviceList.isFindServiceData(BleServiceConfig.getServices().get(8));
            isShowArray[9] = hasCustomFit = deviceList.isFindServiceData(BleServiceConfig.getServices().get(9));
            isShowArray[10] = hasCbySwitch8light = deviceList.isFindServiceData(BleServiceConfig.getServices().get(10));
            isShowArray[11] = hasCbySwitch6light = deviceList.isFindServiceData(BleServiceConfig.getServices().get(11));
            isShowArray[12] = hasInfiniteGlow = deviceList.isFindServiceData(BleServiceConfig.getServices().get(12));
        }
        else {
            // With Bluetooth off, every highlight and every presence flag is cleared.
            Arrays.fill(isShowArray, false);
            hasTvHub = hasExterior = hasUnderGlow = hasVideoLight = hasProSeries =
                            hasCustomFit = hasController = hasCbySwitch8light = hasCbySwitch6light = hasInfiniteGlow = false;
        }

        // Covers all 13 slots, because buttons has the same length as isShowArray.
        for (int index = 0; index < buttons.length; index++) {
            refreshImageView(index, (isShowArray[index]) ? 1 : 0);
        }

        // setPackage limits delivery to receivers inside this app.
        Intent intent = new Intent("refreshTypeButtonView");
        intent.putExtra("backgroundView", isShowArray);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        // Locale or application flags can change while the app runs. A different collection
        // triggers a slider rebuild, still subject to the 5-second guard.
        if (!collectionName.equals(getSliderCollection())) {
            setupSliderViews();
        }
    }

    /**
     * Button view ID for each service index; 0 marks slot 6, which has no button.
     */
    int[] buttons = new int[]{
            R.id.tvhub, R.id.tvdome, R.id.utility, R.id.series, R.id.switch_controller, R.id.proseries, 0, R.id.sub_under_glow,
            R.id.sub_video_light, R.id.sub_custom_fit, R.id.sub_cby_switch_8light, R.id.sub_cby_switch_6light, R.id.sub_infinite_glow
    };

    /**
     * Index 0 is inactive and 1 is active, so isShow doubles as the index.
     */
    int[] backgrounds = new int[]{R.drawable.smart_view_button, R.drawable.smart_view_button_active};

    /**
     * Top drawables per slot as [inactive, active] pairs. Slot 9 reuses the pro series pair and
     * slot 12 the hub pair.
     */
    int[][] drawables = new int[][]{
            {R.drawable.smart_hub_selector, R.drawable.smart_hub_active_selector},
            {R.drawable.smart_dome_selector, R.drawable.smart_dome_active_selector},
            {R.drawable.smart_offroad_selector, R.drawable.smart_offroad_active_selector},
            {R.drawable.smart_series_selector, R.drawable.smart_series_active_selector},
            {R.drawable.smart_switch_selector, R.drawable.smart_switch_active_selector},
            {R.drawable.smart_pro_series_selector, R.drawable.smart_pro_series_active_selector},
            {0, 0},
            {R.drawable.smart_under_glow_selector, R.drawable.smart_under_glow_active_selector},
            {R.drawable.video_light_selector, R.drawable.video_light_active_selector},
            {R.drawable.smart_pro_series_selector, R.drawable.smart_pro_series_active_selector},
            {R.drawable.smart_8light_switch_selector, R.drawable.smart_8light_switch_active_selector},
            {R.drawable.smart_6light_switch_selector, R.drawable.smart_6light_switch_active_selector},
            {R.drawable.smart_hub_selector, R.drawable.smart_hub_active_selector}
    };

    /**
     * Sets the background and top drawable from the slot's state. A grouped parent button lights
     * up when any member type is present, while its sub-button shows only the slot's own state.
     * Example: under glow present and exterior absent gives an active series button with an
     * inactive exterior sub-button.
     */
    private void refreshImageView(int index, int isShow) {
        TextView textView = (TextView) this.findViewById(buttons[index]);
        if (textView == null)
            return;
        textView.setBackgroundResource(backgrounds[isShow]);
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawables[index][isShow], 0, 0);
        if (buttons[index] == R.id.series) {
            boolean flag = hasExterior || hasUnderGlow || hasVideoLight;
            textView.setBackgroundResource(backgrounds[flag ? 1 : 0]);
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawables[index][flag ? 1 : 0], 0, 0);

            mTxtSubSeries.setBackgroundResource(backgrounds[isShow]);
            mTxtSubSeries.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawables[index][isShow], 0, 0);
        }
        else if (buttons[index] == R.id.proseries) {
            boolean flag = isShow == 1 || hasCustomFit;
            textView.setBackgroundResource(backgrounds[flag ? 1 : 0]);
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawables[index][flag ? 1 : 0], 0, 0);

            mTxtSubProSeries.setBackgroundResource(backgrounds[isShow]);
            mTxtSubProSeries.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawables[index][isShow], 0, 0);
        }
        else if (buttons[index] == R.id.switch_controller) {
            boolean flag = hasController || hasCbySwitch8light || hasCbySwitch6light;
            textView.setBackgroundResource(backgrounds[flag ? 1 : 0]);
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawables[index][flag ? 1 : 0], 0, 0);

            mTxtSubSwitchController.setBackgroundResource(backgrounds[isShow]);
            mTxtSubSwitchController.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawables[index][isShow], 0, 0);
        }
        else if (buttons[index] == R.id.tvhub) {
            boolean flag = hasTvHub || hasInfiniteGlow;
            textView.setBackgroundResource(backgrounds[flag ? 1 : 0]);
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawables[index][flag ? 1 : 0], 0, 0);

            mTxtSubTvHub.setBackgroundResource(backgrounds[isShow]);
            mTxtSubTvHub.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawables[index][isShow], 0, 0);
        }
        else {
            textView.setBackgroundResource(backgrounds[isShow]);
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawables[index][isShow], 0, 0);
        }

        // Recomputed on every call, so after a full refresh pass it reflects the controller state
        // seen at the last slot.
        switchConnection = checkSwitchConnection();
    }

    /**
     * True when any type-4 device has a GATT whose connect() returns true. connect() asks the
     * stack to reconnect, so this check can itself start a reconnection.
     */
    private boolean checkSwitchConnection() {
        boolean isConnect = false;

        for (int i = 0; i < deviceList.getAllDeviceList().size(); i++) {
            BleDevice bleDevice = deviceList.getAllDeviceList().get(i);
            if (bleDevice.ledType == 4) {
                if (bleDevice.mBluetoothGatt != null && bleDevice.mBluetoothGatt.connect()) {
                    isConnect = true;
                }
            }
        }

        return isConnect;
    }

    /**
     * Disconnects each type-4 device whose connect() returns true and resets its state to -1. Any
     * type-4 entry in the list also triggers disconnectAll. closeService(4) runs even when
     * deviceList is null.
     */
    private void disconnectSwitchController() {
        if (deviceList != null) {
            for (int i = 0; i < deviceList.getAllDeviceList().size(); i++) {
                BleDevice bleDevice = deviceList.getAllDeviceList().get(i);
                if (bleDevice.ledType == 4) {
                    if (bleDevice.mBluetoothGatt != null && bleDevice.mBluetoothGatt.connect()) {
                        deviceList.disconnect(bleDevice);
                        deviceList.getAllDeviceList().get(i).connectState = -1;
                        Log.e(TAG, CLASS_NAME + "disconnectSwitchController -> disconnect LED_CONTROLLER");
                    }
                    deviceList.disconnectAll();
                }
            }
        }

        BleServiceConfig.closeService(4);
        Log.e(TAG, CLASS_NAME + "disconnectSwitchController -> LED_CONTROLLER...closeService");
    }

    /**
     * Every click, including the social and close buttons, first requires Bluetooth to be on.
     * Otherwise an info dialog appears and nothing else happens.
     */
    @Override
    public void onClick(View v) {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            MtOKInfoDialog.showInfo(act, R.string.info_enable_bluetooth);
            return;
        }

        switch (v.getId()) {
            case R.id.btn_sub_hub_close: {
                mRlSubHub.setVisibility(View.GONE);
                break;
            }
            case R.id.btn_sub_switch_controller_close: {
                mRlSubSwitch.setVisibility(View.GONE);
                break;
            }
            case R.id.btn_sub_close: {
                mRlSubSeries.setVisibility(View.GONE);
                break;
            }
            case R.id.btn_sub_pro_series_close: {
                mRlSubProSeries.setVisibility(View.GONE);
                break;
            }
            case R.id.facebook_icon:
                WebviewActivity.openWebsite(act, mFacebookUrl);
                break;
            case R.id.instagram_icon:
                WebviewActivity.openWebsite(act, mInstagramUrl);
                break;
            // Grouped buttons open a screen directly when exactly one member type is present; none
            // or several open the sub-panel instead. Example: pro series and custom fit both
            // present shows the panel.
            case R.id.proseries:
                if (hasProSeries && !hasCustomFit) {
                    startActivity(new Intent(act, ProSeriesActivity.class));
                    pairingMode = "Switch_Single_Sync";
                }
                else if (!hasProSeries && hasCustomFit) {
                    startActivity(new Intent(act, CustomFitListActivity.class));
                }
                else {
                    mRlSubProSeries.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.share_icon:
                WebviewActivity.openWebsite(act, "https://feed.vendor.example");
                break;
            // The controller screen gets the current presence array and the last controller MAC.
            // This is the only path that sets pairing mode.
            case R.id.switch_controller: {
                if (hasController && !hasCbySwitch8light && !hasCbySwitch6light) {
                    Intent intent = new Intent(act, ControllerActivity.class);
                    intent.putExtra("backgroundView", isShowArray);
                    intent.putExtra("Switch_Mac_Address", switchMacAddress);
                    startActivity(intent);
                    pairingMode = "Switch_Pairing_Mode";
                }
                else if (!hasController && hasCbySwitch8light && !hasCbySwitch6light) {
                    Intent intent = new Intent(HomeActivity.this, CbySwitchActivity.class);
                    // LED_TYPE 10 and 11 select the two CbySwitchActivity variants, matching
                    // service indexes 10 and 11.
                    intent.putExtra("LED_TYPE", 10);
                    startActivity(intent);
                }
                else if (!hasController && !hasCbySwitch8light && hasCbySwitch6light) {
                    Intent intent = new Intent(HomeActivity.this, CbySwitchActivity.class);
                    intent.putExtra("LED_TYPE", 11);
                    startActivity(intent);
                }
                else {
                    mRlSubSwitch.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.series:
                if (hasExterior && !hasUnderGlow && !hasVideoLight) {
                    startActivity(new Intent(act, SeriesActivity.class));
                    pairingMode = "Switch_Single_Sync";
                }
                else if (!hasExterior && hasUnderGlow && !hasVideoLight) {
                    startActivity(new Intent(act, UnderGlowActivity.class));
                    pairingMode = "Switch_Single_Sync";
                }
                else if (!hasExterior && !hasUnderGlow && hasVideoLight) {
                    startActivity(new Intent(act, VideoLightActivity.class));
                }
                else {
                    mRlSubSeries.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.sub_video_light:
                mRlSubSeries.setVisibility(View.GONE);
                startActivity(new Intent(act, VideoLightActivity.class));
                break;
            case R.id.sub_under_glow:
                mRlSubSeries.setVisibility(View.GONE);
                startActivity(new Intent(act, UnderGlowActivity.class));
                pairingMode = "Switch_Single_Sync";
                break;
            case R.id.utility:
                startActivity(new Intent(act, LightBarActivity.class));
                pairingMode = "Switch_Single_Sync";
                break;
            case R.id.tvdome:
                startActivity(new Intent(act, DomeActivity.class));
                pairingMode = "Switch_Single_Sync";
                break;
            case R.id.tvhub:
                if (hasTvHub && !hasInfiniteGlow) {
                    Intent intent = new Intent(act, HubActivity.class);
                    pairingMode = "Switch_Single_Sync";
                    startActivity(intent);
                }
                else if (!hasTvHub && hasInfiniteGlow) {
                    startActivity(new Intent(act, InfiniteGlowActivity.class));
                }
                else {
                    mRlSubHub.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.sub_tvhub: {
                mRlSubHub.setVisibility(View.GONE);
                Intent intent = new Intent(act, HubActivity.class);
                pairingMode = "Switch_Single_Sync";
                startActivity(intent);
                break;
            }
            case R.id.sub_switch_controller: {
                mRlSubSwitch.setVisibility(View.GONE);
                Intent intent = new Intent(act, ControllerActivity.class);
                intent.putExtra("backgroundView", isShowArray);
                intent.putExtra("Switch_Mac_Address", switchMacAddress);
                startActivity(intent);
                pairingMode = "Switch_Pairing_Mode";
                break;
            }
            case R.id.sub_cby_switch_8light: {
                mRlSubSwitch.setVisibility(View.GONE);
                Intent intent = new Intent(this, CbySwitchActivity.class);
                intent.putExtra("LED_TYPE", 10);
                startActivity(intent);
                break;
            }
            case R.id.sub_cby_switch_6light: {
                mRlSubSwitch.setVisibility(View.GONE);
                Intent intent = new Intent(this, CbySwitchActivity.class);
                intent.putExtra("LED_TYPE", 11);
                startActivity(intent);
                break;
            }
            case R.id.sub_series: {
                mRlSubSeries.setVisibility(View.GONE);
                startActivity(new Intent(act, SeriesActivity.class));
                pairingMode = "Switch_Single_Sync";
                break;
            }
            case R.id.sub_pro_series: {
                mRlSubProSeries.setVisibility(View.GONE);
                startActivity(new Intent(act, ProSeriesActivity.class));
                pairingMode = "Switch_Single_Sync";
                break;
            }
            case R.id.sub_custom_fit: {
                mRlSubProSeries.setVisibility(View.GONE);
                Intent intent = new Intent(act, CustomFitListActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.sub_infinite_glow: {
                mRlSubHub.setVisibility(View.GONE);
                startActivity(new Intent(act, InfiniteGlowActivity.class));
                break;
            }
            // Tapping resets the image to its normal state and saves the newest event time, so the
            // next onStart query highlights only later events.
            case R.id.img_larry_chen:
                imgLarryChen.setImageResource(R.drawable.ic_larry_chen_normal);
                SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                sp.edit().putLong("memberLastUpdateTime", larryChenLastUpdateTime).apply();
                WebviewActivity.openWebsite(act,"https://events.example/member");
                break;
            default:
                break;
        }
    }

    /**
     * Returning from any started activity, including the Bluetooth and location prompts, resumes
     * slider video.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (slider != null)
            slider.playVideoIfPossible();
    }

    /**
     * Rebuilds the slider on every resume except the one right after onCreate or a granted
     * permission request, then checks GPS.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!firstStart) {
            setupSliderViews();
        }
        firstStart = false;
        checkGPS();
        if (slider != null)
            slider.playVideoIfPossible();
    }

    /**
     * Prompts only when the GPS provider is off and no prompt is pending. gpsAlert is cleared only
     * from the button handler.
     */
    private void checkGPS() {
        if (!Settings.Secure.isLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER) && gpsAlert == null) {
            gpsAlert = new AlertDialog.Builder(this);
            gpsAlert.setMessage(R.string.request_coarse_location_text);
            gpsAlert.setPositiveButton(android.R.string.ok, null);
            gpsAlert.setPositiveButton(getString(R.string.button_ok), (dialog, which) -> {
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_ENABLE_GPS);
                gpsAlert = null;
            });
            gpsAlert.show();
        }
    }

    /**
     * Syncs one paired-switch row, row switchSyncIndex - 3 from SwitchPairedDatabase. A row whose
     * three MACs are all zero is skipped by recursing with the next index. At the last row the
     * progress dialog closes and a toast reports completion. Example: count 2 and index 4 gives
     * empty row 1, then index 5 gives empty row 2, and 2 == 5 - 3 ends the sync. A count of 0 is
     * only logged.
     */
    public void startAutoSync() {
        pairingMode = "Switch_Single_Sync";
        BleCmdList bleCmdList = BleCmdList.getInstance();
        TypesJni typesJni = new TypesJni();
        TypesApplication typesApplication = (TypesApplication) getApplication();
        UserModel userModel = null;
        SwitchPairedDatabase switchPairedDatabase = new SwitchPairedDatabase(HomeActivity.this,
                "switchPairedItem", null, 1);
        if (switchPairedDatabase.count() != 0) {
            Log.d(TAG, CLASS_NAME + "startAutoSync -> switchSyncIndex:" + switchSyncIndex);
            ArrayList<String> macAddressList = new ArrayList<>();
            SwitchPairedInformation switchPairedInformation = switchPairedDatabase.querySwitchPairedInformation(switchSyncIndex - 3);
            if (switchPairedInformation.MacAddress1.equals("00:00:00:00:00:00")
                    && switchPairedInformation.MacAddress2.equals("00:00:00:00:00:00")
                    && switchPairedInformation.MacAddress3.equals("00:00:00:00:00:00")) {

                if (switchPairedDatabase.count() != switchSyncIndex - 3) {
                    Log.e(TAG, CLASS_NAME + "startAutoSync -> no led need to sync, try to next");
                    switchSyncIndex = switchSyncIndex + 1;
                    startAutoSync();
                } else {
                    showDialogMessage(false);
                    Toast.makeText(this, "auto sync completed.", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            int ledType = switchPairedInformation.LedType;
            Log.d(TAG, CLASS_NAME + "startAutoSync -> information.LedType:" + switchPairedInformation.LedType);
            // Each LED type reloads the config and passes its user model to switchAutoSyncClass.
            // Types 5 and 6 share the type-5 setup, and types outside the list leave userModel
            // null.
            switch (ledType) {
                case 0: {
                    typesApplication.readConfigFile();
                    userModel = typesApplication.getOpTypesModelObj();
                    switchAutoSyncClass.init(HomeActivity.this, 0, bleCmdList, deviceList, userModel,
                            typesJni);
                    String syncMac = "";
                    // For type 0 the MAC comes from deviceList, not from the model. With several
                    // type-0 devices the last one wins, and with none an empty string is queued.
                    for (int i = 0; i < deviceList.getAllDeviceList().size(); i++) {
                        BleDevice bleDevice = deviceList.getAllDeviceList().get(i);
                        if (bleDevice.ledType == 0) {
                            syncMac = bleDevice.mac;
                        }
                    }
                    macAddressList.add(syncMac);
                    break;
                }
                case 1: {
                    typesApplication.readConfigFile();
                    userModel = typesApplication.getOpTopModelObj();
                    switchAutoSyncClass.init(HomeActivity.this, 1, bleCmdList, deviceList, userModel,
                            typesJni);
                    break;
                }
                case 2: {
                    typesApplication.readConfigFile();
                    userModel = typesApplication.getOpLightbarModelObj();
                    switchAutoSyncClass.init(HomeActivity.this, 2, bleCmdList, deviceList, userModel, null);
                    break;
                }
                case 3: {
                    typesApplication.readConfigFile();
                    userModel = typesApplication.getOpSeriesModelObj();
                    switchAutoSyncClass.init(HomeActivity.this, 3, bleCmdList, deviceList, userModel, null);
                    break;
                }
                case 5:
                case 6: {
                    typesApplication.readConfigFile();
                    userModel = typesApplication.getOpProSeriesModelObj();
                    switchAutoSyncClass.init(HomeActivity.this, 5, bleCmdList, deviceList, userModel, null);
                    break;
                }
                case 7: {
                    typesApplication.readConfigFile();
                    userModel = typesApplication.getOpUnderGlowModelObj();
                    switchAutoSyncClass.init(HomeActivity.this, 7, bleCmdList, deviceList, userModel, null);
                    break;
                }
            }

            // Other types sync the LEDs marked selected in the model, using each LED's uuid field
            // as the address. A null userModel makes requireNonNull throw NullPointerException
            // here.
            if (switchPairedInformation.LedType != 0) {
                for (int i = 0; i < Objects.requireNonNull(userModel).led.size(); i++) {
                    if (userModel.led.get(i).isSelected == 1) {
                        macAddressList.add(userModel.led.get(i).uuid);
                    }
                }
            }

            // Sync runs on a new worker thread. With no addresses nothing starts, and this method
            // does not move on to the next row.
            if (macAddressList.size() > 0) {
                runOnWorkThread(() -> switchAutoSyncClass.startSyncSwitch(HomeActivity.this, macAddressList, switchSyncIndex));
            }
        } else {
            Log.d(TAG, CLASS_NAME + "startAutoSync -> switchPairedDatabase.count is 0");
        }
    }

    /**
     * Each call starts its own thread, with no pooling or ordering between calls.
     */
    private void runOnWorkThread(Runnable r) {
        new Thread(r).start();
    }

    /**
     * Posts to the UI thread so worker threads can call it. The dialog is created lazily and is
     * not shown a second time while it is already visible.
     */
    public void showDialogMessage(final boolean isShow) {
        runOnUiThread(() -> {
            if (isShow) {
                if (mMessageDialog == null) {
                    mMessageDialog = new MessageDialog(HomeActivity.this);
                }
                if (!mMessageDialog.isShowing()) {
                    mMessageDialog.tvTips.setText(getString(R.string.switch_controller_auto_sync));
                    mMessageDialog.show();
                }
            } else {
                if (mMessageDialog != null && mMessageDialog.isShowing()) {
                    mMessageDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Each start re-registers bleReceiver and re-queries the newest member event.
     */
    @Override
    protected void onStart() {
        super.onStart();
        addBroadCastReceiver();
        checkLarryChenUpdateTime();
    }

    /**
     * Unregisters the auto-sync receiver registered by the sync button; one that is not registered
     * is logged and ignored. Slider video stops while the screen is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (switchAutoSyncClass != null)
                unregisterReceiver(switchAutoSyncClass);
        }
        catch (Exception e) {
            Log.e(TAG, CLASS_NAME + "switchSyncButton -> refreshUIReceiver is already unregistered");
        }
        if (slider != null) {
            slider.stopVideoIfPossible();
            Log.e(TAG, CLASS_NAME + "onStop -> slider.stopVideoIfPossible");
        }
    }

    /**
     * Stops the scan and cancels both timers, so no further scan triggers or Bluetooth checks
     * fire. The controller is disconnected before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        stopLeDevice();
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (checkBleTimer != null) {
            checkBleTimer.cancel();
            checkBleTimer = null;
        }
        disconnectSwitchController();

        super.onDestroy();
    }

    /**
     * One-time LED position migration. When loadConfig returns null for the version file and the
     * native config was read, both native modules and both application models get their points
     * shifted. The marker is saved on every call, so a later load has a file to read.
     */
    private void verCompatibility() {
        String cfgFile = application.getFilesDir().getAbsolutePath() + "/versionconfig.dat";
        Properties settings = Constant.loadConfig(getApplicationContext(), cfgFile);
        if (settings == null) {
            if (isConfigFileExist) {
                TypesJni typesJni = new TypesJni();
                resetLedPositonBeforeVer1333(typesJni, (byte) 0);
                resetLedPositonBeforeVer1333(typesJni, (byte) 1);
                resetLedPosition(application.getOpTypesModelObj());
                resetLedPosition(application.getOpTopModelObj());
                Log.e("properties", "重置point");
            }
        }
        Properties properties = new Properties();
        properties.put("newVersionUpgrade", "1333");
        Constant.saveConfig(getApplicationContext(), cfgFile, properties);
    }

    /**
     * Walks every user in the given native module: selects it, reads it into one reused UserModel,
     * shifts the points and writes the result back with clUpdateUser.
     */
    private void resetLedPositonBeforeVer1333(TypesJni jni, byte module) {
        UserModel usrModel = new UserModel();
        ArrayList<String> userList = new ArrayList<>();

        jni.clGetAllUsers(userList, module);
        for (String usr : userList) {
            jni.clSelectUser(usr, module);
            jni.clGetCurrentUser(usrModel, module);

            resetLedPosition(usrModel);

            jni.clUpdateUser(usrModel);
        }
    }

    /**
     * point packs the X grid in its upper 16 bits and Y in the lower 16. Tablets shift by (50, 35)
     * and phones by (100, 70). Example on a phone: 0x000A0014 gives X 10 and Y 20, which become
     * 110 and 90, repacked as 0x006E005A.
     */
    private void resetLedPosition(UserModel usrModel) {
        for (LedModel ledModel : usrModel.led) {
            int gridX = (ledModel.point >> 16) & 0xFFFF;
            int gridY = ledModel.point & 0xFFFF;

            if (Constant.isTablet(this)) {
                gridX += 50;
                gridY += 35;
            }
            else {
                gridX += 100;
                gridY += 70;
            }

            int newPoint = gridX << 16 | gridY;
            ledModel.point = newPoint;
        }
    }

    /**
     * Starts an asynchronous download. Photos are decoded and saved as JPEG, and videos are
     * streamed to an .mp4 file; both count toward downloadCount when they finish.
     */
    private void saveSlideShowPhoto(final String urlStr, final String image_id, boolean isPhoto) {
        Log.d(TAG, CLASS_NAME + "saveSlideShowPhoto -> urlStr:" + urlStr);
        if (isPhoto) {
            DownloadPhoto downloadPhoto = new DownloadPhoto();
            downloadPhoto.imageID = image_id;
            downloadPhoto.execute(urlStr);
        }
        else {
            DownloadVideo downloadVideo = new DownloadVideo();
            downloadVideo.imageID = image_id;
            downloadVideo.execute(urlStr);
        }
    }

    /**
     * Expects a JSON object with facebookUrl and instagramUrl; an empty value keeps the default. A
     * missing facebookUrl throws before instagramUrl is read, so both defaults stay. All parse
     * errors are ignored.
     */
    public void getSocialMediaLink() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        String st =  FirebaseRemoteConfig.getInstance().getString("social_media_link");
                        try {
                            JSONObject jsonObject = new JSONObject(st);
                            String str = (String) jsonObject.get("facebookUrl");
                            if(!str.equals("")) {
                                mFacebookUrl = (String) jsonObject.get("facebookUrl");
                            }
                            String str1 = (String) jsonObject.get("instagramUrl");
                            if(!str1.equals("")) {
                                mInstagramUrl = (String) jsonObject.get("instagramUrl");
                            }
                        } catch (Throwable ignored) {

                        }
                    }
                });
    }

    /**
     * The result is lower-case, so callers compare with equalsIgnoreCase. Any exception, such as a
     * null TelephonyManager, also yields null.
     */
    public static String getUserCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // network country is not used on CDMA phones
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Deletes cached files of the current collection whose path contains none of the current cloud
     * IDs, then builds the slider from what remains, ordered by cloudImagesID. It is called from
     * download threads as well as the main thread, so the adapter is set through runOnUiThread.
     */
    private void refreshSlideShowPhotos() {
        ArrayList<String> storageImages = saveSlideShowPhotoClass.getAllPhotoShowFromFolder(this);
        if (storageImages != null) {
            boolean isFindLocalFile;
            for (String localFile : storageImages) {
                // Paths without the collection name are never deleted here. DownloadPhoto puts the
                // name in its file names, while DownloadVideo writes imageID.mp4 without it.
                if (!localFile.contains(collectionName.toString()))
                    continue;

                isFindLocalFile = false;
                for (int i = 0; i < cloudImagesID.size(); i++) {
                    if (localFile.contains(cloudImagesID.get(i))) {
                        isFindLocalFile = true;
                        break;
                    }
                }

                if (!isFindLocalFile)
                    saveSlideShowPhotoClass.deleteFile(this, localFile);
            }

            final ArrayList<String> list = arrangeLocalPhotoWithCLoudPhoto(saveSlideShowPhotoClass.getAllPhotoShowFromFolder(HomeActivity.this));
            Log.d(TAG, CLASS_NAME + "refreshSlideShowPhotos -> storageImages.size:" + (list != null ? list.size() : "null"));
            runOnUiThread(() -> {
                MainSliderAdapter adapter = new MainSliderAdapter(HomeActivity.this, list);
                slider.setAdapter(adapter);
                setupSlideClickListener();
            });
        }
    }

    /**
     * Streams the video straight to <slideshow dir><imageID>.mp4 in 1 KB chunks. downloadCount is
     * only advanced after a complete copy; an IOException skips it and deletes the partial file.
     */
    private class DownloadVideo extends AsyncTask<String, Void, String> {
        public String imageID;

        @Override
        protected String doInBackground(String... strings) {
            String result = null;
            InputStream input = null;
            FileOutputStream fileOutput = null;
            File outputFile = null;
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                // The video name has no collection prefix, unlike the photo names written by
                // DownloadPhoto.
                String path = saveSlideShowPhotoClass.photoPathFromSlideShow(HomeActivity.this) + imageID + ".mp4";
                Log.d(TAG, CLASS_NAME + "DownloadVideo -> path:" + path);
                int downloadedSize = 0;

                byte[] buffer = new byte[1024];
                outputFile = new File(path);
                fileOutput = new FileOutputStream(outputFile);
                input = connection.getInputStream();

                int bufferLength = 0;
                while ((bufferLength = input.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                    downloadedSize += bufferLength;
                }
                Log.d(TAG, CLASS_NAME + "DownloadVideo -> downloadedSize:" + downloadedSize);
                fileOutput.close();

                downloadCount++;
                Log.d(TAG, CLASS_NAME + "DownloadVideo -> downloadCount:" + downloadCount + " downloadTotal:" + downloadTotal);
                // The download that brings downloadCount up to downloadTotal triggers the rebuild,
                // from this background thread.
                if (downloadCount == downloadTotal) {
                    Log.d(TAG, CLASS_NAME + "DownloadVideo -> download finish...start refresh slide show");
                    refreshSlideShowPhotos();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                if (outputFile != null) outputFile.delete();
            }
            try {
                if (input != null)
                    input.close();
                if (fileOutput != null)
                    fileOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // result stays null; the task is run only for its side effects.
            return result;
        }
    }

    /**
     * Downloads and decodes the image in the background. onPostExecute then writes it on a
     * separate thread as <collection>_<imageID>.jpg at JPEG quality 70.
     */
    private class DownloadPhoto extends AsyncTask<String, Void, Bitmap> {
        public String imageID;

        @Override
        protected Bitmap doInBackground(String... strings) {
            String imageUrl = strings[0];
            Bitmap bitmap = null;
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                if (input != null)
                    input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // A failed download or an image that cannot be decoded returns here without touching
            // downloadCount.
            if (result == null) {
                Log.e(TAG, CLASS_NAME + "DownloadImage -> result is null");
                return;
            }

            try {
                String path = saveSlideShowPhotoClass.photoPathFromSlideShow(HomeActivity.this) + collectionName.toString() + "_" + imageID + ".jpg";
                Log.d(TAG, CLASS_NAME + "DownloadImage -> path:" + path);
                File outputFile = new File(path);
                // The output file is opened on the main thread. An IOException here also leaves
                // downloadCount unchanged.
                FileOutputStream fileOutput = new FileOutputStream(outputFile);
                new Thread(() -> {
                    boolean saveResult = result.compress(Bitmap.CompressFormat.JPEG, 70, fileOutput);
                    Log.d(TAG, CLASS_NAME + "DownloadImage -> onPostExecute saveResult:" + saveResult);
                    // downloadCount advances even when compress returns false. The last counted
                    // download starts refreshSlideShowPhotos from this thread.
                    downloadCount++;
                    Log.d(TAG, CLASS_NAME + "DownloadImage -> onPostExecute downloadCount:" + downloadCount + " downloadTotal:" + downloadTotal);
                    if (downloadCount == downloadTotal) {
                        Log.d(TAG, CLASS_NAME + "DownloadImage -> download finish...start refresh slide show");
                        refreshSlideShowPhotos();
                    }
                    try {
                        fileOutput.flush();
                        fileOutput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reattached after every adapter change.
     */
    private void setupSlideClickListener() {
        slider.setOnSlideClickListener(HomeActivity.this);
    }

    /**
     * Orders local files by the cloud ID order, adding every path that contains each ID. Example:
     * IDs [b2, a1] with files [x_a1.jpg, x_b2.jpg] give [x_b2.jpg, x_a1.jpg]. A path that matches
     * two IDs is added twice, and null input returns null.
     */
    private ArrayList<String> arrangeLocalPhotoWithCLoudPhoto(ArrayList<String> storageImages) {
        if (storageImages == null) {
            return null;
        }

        final ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < cloudImagesID.size(); i++) {
            for (int index = 0; index < storageImages.size(); index++) {
                if (storageImages.get(index).contains(cloudImagesID.get(i))) {
                    list.add(storageImages.get(index));
                }
            }
        }

        return list;
    }

    /**
     * position indexes linkList and cloudImagesID, which line up with the slider while each cloud
     * ID has exactly one local file. Any exception, such as an index past the end of the lists, is
     * ignored. Slides without a link do nothing, and analytics receives the 1-based position.
     */
    @Override
    public void onSlideClick(int position) {
        Log.d(TAG, "onSlideClick for slide " + position);
        try {
            String link = linkList.get(position);
            String imageID = cloudImagesID.get(position);
            if (!TextUtils.isEmpty(link)) {
                Uri webpage = Uri.parse(link);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                FirebaseEvent.selectContentWithBanner(HomeActivity.this, FirebaseEvent.Page.HOME, position + 1,
                        imageID, collectionName);
                startActivity(intent);
            }
        }catch (Exception ignored){

        }
    }

    /**
     * Encodes the UTF-8 bytes as lower-case hex with commons-codec; for example "AB" gives "4142".
     */
    public String stringToHex(String base) {
        return String.valueOf(
                org.apache.commons.codec.binary.Hex.encodeHex(base.getBytes(StandardCharsets.UTF_8)));
    }
}
