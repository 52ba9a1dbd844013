package com.welnezo.custom_fit;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.welnezo.AssistantClass;
import com.welnezo.BaseActivity;
import com.welnezo.MusicListViewActivity;
import com.welnezo.R;
import com.welnezo.application.TypesApplication;
import com.welnezo.data.ConnectState;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.db.entity.CustomFitLed;
import com.welnezo.db.entity.CustomFitPreset;
import com.welnezo.jni.TypesJni;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.tools.BroadcastUtil;
import com.welnezo.tools.ConfigFileHelper;
import com.welnezo.tools.FirebaseEvent;
import com.welnezo.tools.UIHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class CustomFitActivity extends BaseActivity {
    /**
     * Static, so the value is shared by every instance of this activity and outlives any single
     * one of them.
     */
    public static ConnectState deviceConnectState = ConnectState.DO_NOT_CONNECT;

    private SharedPreferences mPreferences;
    private String mCurrentAddress;
    private BluetoothAdapter mBluetoothAdapter = null;
    private TypesApplication application;
    /**
     * Static as well: the subscription in onCreate and the developer handler both read and replace
     * it.
     */
    private static UserModel currentModelTemp;
    private ArrayList<Button> modeButtons;
    private int activeMode = 1;
    private BleDeviceList deviceList;
    private ArrayList<Button> carButtons;
    private UIHelper uiHelper;
    private String currentCarImagePath;
    private TextView current_model;
    private TextView save_preset;
    private ImageView car_shape;
    private TextView select_color;
    private String password = "";
    private boolean mDeveloperFunctionEnabled;
    private ConfigFileHelper config;
    private String initPassword;
    private TextView btn_setpassword;
    private SeekBar brightness;
    private SeekBar speed;
    private ImageView img_google_assistant;
    private AssistantClass mAssistantClass;
    private Context context;
    private View colorView;
    private View playerView;
    private Button playerSingleColor;
    private Button playerMultiColor;
    private Button colorViewSingleColor;
    private Button colorViewMultiColor;
    private TextView songTitle;
    private TextView currentTime;
    private SeekBar processSeekBar;
    private TextView decibelsText;
    private ImageButton playButton;
    private ImageButton backwardButton;
    private ImageButton forwardButton;
    private TextView durationTime;
    private BleCmdList bleCmdList;
    private View mViewMaster;
    private List<CustomFitPreset> presetList;
    private ImageView select_car;
    private ImageView imgHyperSetting;

    private final HashSet<Integer> mGroupLedSet;
    private final BroadcastReceiver bleReceiver;
    private final BroadcastReceiver mColorSelectedReceiver;
    private final BroadcastReceiver mReConnectReceiver;
    private final View.OnClickListener mModeButtonsListener;
    private final View.OnClickListener mListener;
    private AppDatabase mDatabase;

    private CustomFit mCustomFit;

    private Disposable mDisposable;
    private Disposable mPresetDisposable;

    private class playerLibraryOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(CustomFitActivity.this, MusicListViewActivity.class);
            // The chosen song comes back through onActivityResult under request code 4097.
            startActivityForResult(intent, 4097);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        initService();
        mCurrentAddress = getIntent().getStringExtra("DEVICE_MAC");

        ConnectState isConnect = (ConnectState) getIntent().getSerializableExtra("DEVICE_IS_CONNECT");
        mDatabase = AppDatabase.getInstance(this);
        // blockingFirst runs on the calling thread, so mCustomFit and presetList are filled before
        // any later line reads them. The subscriptions below then keep both fields current.
        mCustomFit = mDatabase.deviceDao().getDeviceFromMac(mCurrentAddress).blockingFirst();
        presetList = mDatabase.deviceDao().getPresetListFromMac(mCurrentAddress).blockingFirst();
        mPresetDisposable = mDatabase.deviceDao().getPresetListFromMac(mCurrentAddress)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(presetList -> this.presetList = presetList);
        currentModelTemp = mCustomFit.getUserModel();
        // Emissions are delivered through the main looper, so the first one runs only after
        // onCreate returns. By then initView has assigned mViewMaster, which the callback
        // dereferences.
        mDisposable = mDatabase.deviceDao().getDeviceFromMac(mCurrentAddress)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(customFit -> {
                    this.mCustomFit = customFit;
                    currentModelTemp = mCustomFit.getUserModel();
                    mViewMaster.setSelected(mCustomFit.isMasterOn());
        });
        // Rebuilds mGroupLedSet from the index digits stored in groupItems. Only indexes below the
        // current LED count are checked.
        for (int i = 0; i < currentModelTemp.led.size(); i++) {
            if (mCustomFit.groupItems.contains(String.valueOf(i))) {
                mGroupLedSet.add(i);
            }
        }


        setContentView(R.layout.activity_custom_fit);

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        toolbar.findViewById(R.id.home_button)
                .setOnClickListener(view -> finish());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        application = (TypesApplication)getApplication();
        deviceList = BleDeviceList.getInstance();
        bleCmdList = BleCmdList.getInstance();
        TypesJni jni = new TypesJni();
        uiHelper = new UIHelper(this, jni);
        config = ConfigFileHelper.getInstance(this);
        mPreferences = getPreferences(MODE_PRIVATE);
        currentCarImagePath = mPreferences.getString("carImagePathCustomFit",null);
        initPassword = Arrays.equals(mCustomFit.password, new byte[]{0, 0, 0, 0, 0, 0}) ? "" : new String(mCustomFit.password);
        initTitle();
        initView();
        // Holding the title for 10 seconds enables the developer functions
        Handler mDeveloperHandler = new Handler(Looper.getMainLooper()){
            @Override public void handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case 0x00:
                        if (!isDestroyed()) {
                            mDeveloperFunctionEnabled = true;
                            if (currentModelTemp != null) {
                                for (int i = 0; i < currentModelTemp.led.size(); i++) {
                                    LedModel led = currentModelTemp.led.get(i);
                                    // Asks each LED for its version once developer mode turns on.
                                    // With no model loaded, only the hint window is shown.
                                    sendGetVersionCmdByLedMac(led.uuid);
                                }
                            }
                            showDeveloperHintWindow();
                        }
                        break;
                }
            }
        };
        findViewById(R.id.img_nav_title).setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDeveloperHandler.sendEmptyMessageDelayed(0x00, 10000);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mDeveloperHandler.removeMessages(0x00);
                    break;
            }
            // Returning true consumes ACTION_DOWN, so ACTION_UP and ACTION_CANCEL still reach this
            // listener and can cancel the pending message.
            return true;
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST_COLOR_CHANGE");
        // The overload that takes a flag only exists from API 33. Older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mColorSelectedReceiver, filter, RECEIVER_NOT_EXPORTED);
            registerReceiver(mReConnectReceiver, new IntentFilter("BROADCAST_RECONNECT"), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mColorSelectedReceiver, filter);
            registerReceiver(mReConnectReceiver, new IntentFilter("BROADCAST_RECONNECT"));
        }
        BroadcastUtil.registerToBackground(this, () -> {
            // activeMode indexes modeButtons, where music sits at position 4. So 4 + 1 = 5 means
            // music mode, and only then are connections kept while in the background.
            if (activeMode + 1 != 0x05) {
                // 目前不是music mode的情況
                deviceList.disconnectAll();
                deviceConnectState = ConnectState.WAIT_CONNECT;
            }
            saveStatus(FirebaseEvent.SaveType.TO_BACKGROUND); // 紀錄進入後台的情況
        });

        // The intent must carry DEVICE_IS_CONNECT. When it reports connected, deviceList must
        // already hold a device for this address, because its name is read without a null check.
        checkDeviceIsConnected(isConnect);
        checkOpenTimes();

        String turnOffAllKey = "CUSTOM_FIT_" + mCustomFit + "_TURN_OFF_ALL";
        mAssistantClass = new AssistantClass(context, "CUSTOM_FIT", mCurrentAddress, turnOffAllKey);
        getAssistantIntent(getIntent());
    }

    /**
     * When the device is not connected, the passed state is kept only if deviceList still knows
     * the address. Otherwise the state becomes DO_NOT_CONNECT.
     */
    private void checkDeviceIsConnected(ConnectState isConnect) {
        if (!isConnect.getIsConnect()) {
            deviceConnectState = isConnect;
            if (deviceList.getDevice(mCustomFit.address) == null) {
                deviceConnectState = ConnectState.DO_NOT_CONNECT;
            }
        } else {
            passwordCheckSuccess(mCustomFit.address,deviceList.getDevice(mCustomFit.address).name);
        }
    }

    /**
     * The notice is shown only on the very first open. The counter is then incremented and written
     * back asynchronously, without waiting for the result.
     */
    private void checkOpenTimes(){
        if (mCustomFit.openTimes == 0) {
            findViewById(R.id.txt_notice_assistant).setVisibility(View.VISIBLE);
        }
        mCustomFit.openTimes++;
        mDatabase.deviceDao().updateUserModel(mCustomFit)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getAssistantIntent(intent);
    }

    /**
     * Preset names are passed in presetList order, so the number reported back is used as an index
     * for presetItemClick. A null intent, which onNewIntent could supply, is ignored.
     */
    private void getAssistantIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        ArrayList<String> list = new ArrayList<>();
        for (CustomFitPreset preset : presetList) {
            list.add(preset.presetName);
        }
        mAssistantClass.checkAssistantIntent(intent, list, new AssistantClass.IntentCallback() {
            @Override
            public void isTurnOffAll() {
                setTurnOffAll();
            }

            @Override
            public void isPreset(String message, int number) {
                presetItemClick(number);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish() only schedules closing, so the call still falls through to super.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        btn_setpassword = findViewById(R.id.btn_setpassword);
        btn_setpassword.setOnClickListener(view -> setPasswordDialog());
        mViewMaster = findViewById(R.id.view_master);
        select_car = findViewById(R.id.select_car);
        select_car.setOnClickListener(mListener);
        ImageView selectCar2 = findViewById(R.id.select_car2);
        selectCar2.setOnClickListener(mListener);
        car_shape = findViewById(R.id.car_shape);
        save_preset = findViewById(R.id.save_preset);
        current_model = findViewById(R.id.current_model);
        select_color = findViewById(R.id.select_color);
        img_google_assistant = findViewById(R.id.img_google_assistant);
        brightness = findViewById(R.id.brightness);
        // The brightness bar ranges from 0 to 75.
        brightness.setMax(75);
        speed = findViewById(R.id.speed);
        // The list order defines the meaning of activeMode: index 4 must stay the music button for
        // the background check in onCreate. The hyper-setting view is added last.
        modeButtons = new ArrayList<>();
        modeButtons.add(findViewById(R.id.button_glow));
        modeButtons.add(findViewById(R.id.button_blink));
        modeButtons.add(findViewById(R.id.button_strobe));
        modeButtons.add(findViewById(R.id.button_fade));
        modeButtons.add(findViewById(R.id.button_music));
        modeButtons.add(findViewById(R.id.button_prism));
        modeButtons.add(findViewById(R.id.button_cycle));
        modeButtons.add(findViewById(R.id.button_scan));
        modeButtons.add(findViewById(R.id.txt_hyper_setting));
        imgHyperSetting = findViewById(R.id.img_hyper_setting);
        for (int i=0; i < modeButtons.size(); i++){
            Button b = modeButtons.get(i);
            b.setOnClickListener(mModeButtonsListener);
        }
        Button carButton1 = findViewById(R.id.car_btn_1);
        Button carButton2 = findViewById(R.id.car_btn_2);
        Button carButton3 = findViewById(R.id.car_btn_3);
        Button carButton4 = findViewById(R.id.car_btn_4);
        Button carButton5 = findViewById(R.id.car_btn_5);
        Button carButton6 = findViewById(R.id.car_btn_6);
        carButtons = new ArrayList<>();
        carButtons.add(carButton1);
        carButtons.add(carButton2);
        carButtons.add(carButton3);
        carButtons.add(carButton4);
        carButtons.add(carButton5);
        carButtons.add(carButton6);
        Log.d("Type_S_LED", "CustomFitActivity - initView -> initPassword:"+ initPassword);
        // Only sets the button's appearance from initPassword. An empty or null password shows the
        // inactive style.
        checkPasswordButton(initPassword);
        findButtonView();
        decibelsText = findViewById(R.id.decibelsText);

        playerView = findViewById(R.id.pro_series_music_player);
        playerSingleColor = playerView.findViewById(R.id.player_single_color);
        playerSingleColor.setOnClickListener(new playerViewColorSelectedOnClick());
        playerMultiColor = playerView.findViewById(R.id.player_multi_color);
        playerMultiColor.setOnClickListener(new playerViewColorSelectedOnClick());
        songTitle = findViewById(R.id.song_title);
        currentTime = findViewById(R.id.current_time);
        durationTime = findViewById(R.id.duration_time);
        processSeekBar = findViewById(R.id.process_seek_bar);
        processSeekBar.setOnSeekBarChangeListener(new processSeekBar());
        ImageButton libraryButton = findViewById(R.id.library_button);
        libraryButton.setOnClickListener(new playerLibraryOnClick());
        playButton = findViewById(R.id.play_button);
        playButton.setOnClickListener(new playButtonOnClick());
        backwardButton = findViewById(R.id.backward_button);
        backwardButton.setOnClickListener(new forwardAndBackwardButtonOnClick());
        forwardButton = findViewById(R.id.forward_button);
        forwardButton.setOnClickListener(new forwardAndBackwardButtonOnClick());

        colorView = findViewById(R.id.pro_series_music_color);
        colorViewSingleColor = colorView.findViewById(R.id.single_color);
        colorViewSingleColor.setOnClickListener(new colorViewColorSelectedOnClick());
        colorViewMultiColor = colorView.findViewById(R.id.multi_color);
        colorViewMultiColor.setOnClickListener(new colorViewColorSelectedOnClick());
    }

    private void checkPasswordButton(String password){
        if (password != null && !password.equals("")) {
            btn_setpassword.setBackgroundResource(com.welnezo.R.drawable.smart_view_button_active);
            btn_setpassword.setCompoundDrawablesRelativeWithIntrinsicBounds(com.welnezo.R.drawable.password_dialog_selector_active, 0,0,0);
        } else {
            btn_setpassword.setBackgroundResource(com.welnezo.R.drawable.smart_view_button);
            btn_setpassword.setCompoundDrawablesRelativeWithIntrinsicBounds(com.welnezo.R.drawable.password_dialog_selector,0,0,0);
        }
    }
    /**
     * The single/multi choice follows LED 0 only. With no model or no LEDs, multi-color is shown
     * as selected. Only the panel that is currently visible (player or color view) is restyled.
     */
    private void setColorSelectedButton(){
        if (currentModelTemp != null &&
                        currentModelTemp.led.size() > 0 &&
                        !currentModelTemp.led.get(0).isMusicMultiColor){
            if (playerView.getVisibility() == View.VISIBLE){
                playerSingleColor.setBackgroundResource(R.drawable.mode_selected);
                playerSingleColor.setTextColor(context.getResources().getColor(R.color.background));
                playerMultiColor.setBackgroundResource(R.drawable.mode_unselected);
                playerMultiColor.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                colorViewSingleColor.setBackgroundResource(R.drawable.mode_selected);
                colorViewSingleColor.setTextColor(context.getResources().getColor(R.color.background));
                colorViewMultiColor.setBackgroundResource(R.drawable.mode_unselected);
                colorViewMultiColor.setTextColor(context.getResources().getColor(R.color.white));
            }
        } else {
            if (playerView.getVisibility() == View.VISIBLE){
                playerSingleColor.setBackgroundResource(R.drawable.mode_unselected);
                playerSingleColor.setTextColor(context.getResources().getColor(R.color.white));
                playerMultiColor.setBackgroundResource(R.drawable.mode_selected);
                playerMultiColor.setTextColor(context.getResources().getColor(R.color.background));
            } else {
                colorViewSingleColor.setBackgroundResource(R.drawable.mode_unselected);
                colorViewSingleColor.setTextColor(context.getResources().getColor(R.color.white));
                colorViewMultiColor.setBackgroundResource(R.drawable.mode_selected);
                colorViewMultiColor.setTextColor(context.getResources().getColor(R.color.background));
            }
        }
        uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
    }

    /**
     * Copies the model into mCustomFit first, so the in-memory object and the stored row agree.
     * The write runs on the io scheduler without waiting for completion.
     */
    private void saveCustomFit(UserModel userModel) {
        mCustomFit.setDataFromUserModel(userModel);
        saveCustomFit(mCustomFit);
    }

    private void saveCustomFit(CustomFit customFit) {
        mDatabase.deviceDao().updateUserModel(customFit)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * bleReceiver receives only these actions. Any new BLE action it should handle must be added
     * here too.
     */
    private void addBroadCastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cloudlink.bleled.BLUETOOTH_CHANGED");
        intentFilter.addAction("com.cloudlink.bleled.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.cloudlink.bleled.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("passwordcheckfail4");
        intentFilter.addAction("com.cloudlink.bleled.ACTION_DATA_AVAILABLE.4");
        intentFilter.addAction("setpasswordsuccess4");
        intentFilter.addAction("set_voltage_success4");
        intentFilter.addAction("get_voltage_success4");
        intentFilter.addAction("get_version_success4");
        intentFilter.addAction("ACTION_DATA_CALIBRATION_STEP1");
        intentFilter.addAction("ACTION_DATA_CALIBRATION_STEP2");
        intentFilter.addAction("ACTION_DATA_CALIBRATION_DEFAULT");
        intentFilter.addAction("ACTION_DATA_CALIBRATION_FAIL");
        intentFilter.addAction("ACTION_CUSTOM_FIT_GET_LENGTH");
        intentFilter.addAction("ACTION_CUSTOM_FIT_SET_LENGTH");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bleReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bleReceiver, intentFilter);
        }
    }

    /**
     * Makes every LED in the group (indexes 0 to 3 found in groupItems) share the lengths of the
     * member with the largest sectionLength0. sectionLength1 is taken from that same LED, not
     * maximised separately. For example, with group "02", LED 0 at (10, 3) and LED 2 at (12, 1),
     * both end up at (12, 1). On a tie, the first LED wins. If no member has a sectionLength0
     * above 0, all members are set to (0, 0). The object is changed in place and is not saved
     * here. An empty group leaves it untouched.
     */
    private void setGroupLength(CustomFit customFit) {
        String group = customFit.groupItems;
        if (group.isEmpty()) {
            return;
        }
        int length0 = 0, length1 = 0;
        for (int i = 0; i < 4; i++) {        // 選取組別中最長的一個項目取其長度值
            if (group.contains(String.valueOf(i))) {
                CustomFitLed led = customFit.getLedFromIndex(i);
                if (led.sectionLength0 > length0) {
                    length0 = led.sectionLength0;
                    length1 = led.sectionLength1;
                }
            }
        }
        for (int i = 0; i < 4; i++) {       // 更新長度
            if (group.contains(String.valueOf(i))) {
                CustomFitLed led = customFit.getLedFromIndex(i);
                led.sectionLength0 = length0;
                led.sectionLength1 = length1;
            }
        }
    }
}
