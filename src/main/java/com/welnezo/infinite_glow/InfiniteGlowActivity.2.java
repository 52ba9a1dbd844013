package com.welnezo.infinite_glow;
import android.annotation.SuppressLint;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.welnezo.AssistantClass;
import com.welnezo.BaseActivity;
import com.welnezo.MusicListViewActivity;
import com.welnezo.R;
import com.welnezo.application.TypesApplication;
import com.welnezo.data.BleDevice;
import com.welnezo.data.LEDType;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.InfiniteGlow;
import com.welnezo.db.entity.InfiniteGlowPreset;
import com.welnezo.jni.TypesJni;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.tools.BroadcastUtil;
import com.welnezo.tools.ConfigFileHelper;
import com.welnezo.tools.FirebaseEvent;
import com.welnezo.tools.UIHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.List;

public class InfiniteGlowActivity extends BaseActivity {

    /**
     * Static, so the selected address outlives this activity instance. An empty string means no
     * device is selected.
     */
    public static String sCurrentAddress = "";
    /**
     * Static, so the latest user model survives when this screen is left and opened again.
     */
    private static UserModel currentModelTemp; // 今回の最新ユーザー設定(modelつまり車種や実際の車画面に戻っても同じものになっている)

    private Context context;
    private TextView decibelsText;
    private View colorView, playerView;
    private ImageView select_car;
    private TextView save_preset;
    private TextView current_model;
    private ImageButton playButton;
    private ImageButton backwardButton;
    private ImageButton forwardButton;
    private ImageView car_shape;
    private TextView select_color;

    private ImageView img_google_assistant;
    private SeekBar processSeekBar;

    private UIHelper uiHelper;
    private SeekBar brightness;
    private SeekBar speed;
    private ArrayList<Button> carButtons, modeButtons;
    private Button colorViewSingleColor, colorViewMultiColor, playerSingleColor, playerMultiColor;
    private TextView songTitle, currentTime, durationTime;
    private ConfigFileHelper config;
    private TypesApplication application;
    private BleDeviceList deviceList;
    private BleCmdList bleCmdList;

    private boolean mDeveloperFunctionEnabled;

    private TextView btn_setpassword;

    private String password, initPassword; // 暗証番号変数
    private int activeMode;

    private String currentCarImagePath;
    private SharedPreferences mPreferences;

    private BottomSheetDialog mDeviceListDialog;

    private View mViewMaster;
    private AppDatabase mDatabase;
    private InfiniteGlow mInfiniteGlow;
    private InfiniteGlowListAdapter mListAdapter;
    private List<InfiniteGlowListAdapter.Item> mDeviceItemList;
    private List<BleDevice> mScanDeviceList;
    private List<InfiniteGlowPreset> presetList;
    private TextView mTxtDeviceName;
    private Disposable mDisposable;
    private AssistantClass mAssistantClass;

    private InputMethodManager mInputMethodManager;
    private BluetoothAdapter mBluetoothAdapter;

    private final BroadcastReceiver bleReceiver;
    private final BroadcastReceiver mColorSelectedReceiver;
    private final BroadcastReceiver mReConnectReceiver;
    private final View.OnClickListener mModeButtonsListener;
    private final View.OnClickListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        initService();
        mDatabase = AppDatabase.getInstance(this);
        // On first launch the table is empty, so a placeholder row with empty address and name and
        // a six-byte password is inserted in the background.
        List<InfiniteGlow> infiniteGlowList = mDatabase.deviceDao().getInfiniteGlowDeviceList().blockingFirst();
        // 初回起動時の場合
        if (infiniteGlowList.isEmpty()) {
            InfiniteGlow infiniteGlow = new InfiniteGlow("", "",
                    LEDType.TYPE_A_INFINITE_GLOW_01, new byte[6]);
            Completable completable = mDatabase.deviceDao().insertInfiniteGlow(infiniteGlow);
            completable.subscribeOn(Schedulers.io()).subscribe();
        }
        mInfiniteGlow = mDatabase.deviceDao().getInfiniteGlowTemp().blockingFirst();
        currentModelTemp = mInfiniteGlow.getUserModel();
        presetList = mDatabase.deviceDao().getInfiniteGlowPresetListFromMac(sCurrentAddress).blockingFirst();
        BleServiceConfig.openService(12);

        // Keeps mInfiniteGlow and currentModelTemp in step with every later change to the temp
        // record. Results are delivered on the main thread, so this callback cannot run before
        // onCreate returns and initView has set mViewMaster, save_preset and current_model.
        mDisposable = mDatabase.deviceDao().getInfiniteGlowTemp()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(infiniteGlow -> {
                    mInfiniteGlow = infiniteGlow;
                    currentModelTemp = infiniteGlow.getUserModel();

                    mViewMaster.setSelected(mInfiniteGlow.isMasterOn());

                    // The tag records which address the enabled state was last set for, so the
                    // buttons are only recomputed when sCurrentAddress changes. An empty address
                    // disables both buttons.
                    if (save_preset.getTag() == null || !save_preset.getTag().equals(sCurrentAddress)) {
                        save_preset.setTag(sCurrentAddress);
                        save_preset.setEnabled(!sCurrentAddress.isEmpty());
                        current_model.setEnabled(!sCurrentAddress.isEmpty());
                    }
                });

        setContentView(R.layout.activity_infinite_glow);

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);

        toolbar.findViewById(R.id.home_button).setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }));

        // 下記を設定するとタイトルが消える
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
        }
        // Returns null on devices without Bluetooth.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        application = (TypesApplication) getApplication();
        deviceList = BleDeviceList.getInstance();
        bleCmdList = BleCmdList.getInstance();

        TypesJni typesJni = new TypesJni();
        uiHelper = new UIHelper(this, typesJni);
        config = ConfigFileHelper.getInstance(this);

        // These preferences belong to this activity only, apart from the app-wide ones used in
        // checkOpenTimes.
        mPreferences = getPreferences(MODE_PRIVATE);
        currentCarImagePath = mPreferences.getString("carImagePathInfiniteGlow", null);

        initTitle();
        initView();

        // タイトル画像の長押しで開発者機能を有効にする
        Handler mHandler1 = new Handler(Looper.getMainLooper()) {
            @SuppressLint("HandlerLeak")
            @Override
            public void handleMessage(@NonNull Message msg) {
                // The message can arrive after the activity has been destroyed, so it is ignored
                // then.
                if (msg.what == 0 && !isDestroyed()) {
                    mDeveloperFunctionEnabled = true;
                    if (currentModelTemp != null) {
                        for (int i = 0; i < currentModelTemp.led.size(); i++) {
                            final LedModel mled = currentModelTemp.led.get(i);
                            sendGetVersionCmdByLedMac(mled.uuid);
                        }
                    }
                    //建立对话框
                    showDeveloperHintWindow();
                }
            }
        };

        findViewById(R.id.img_nav_title).setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Releasing or cancelling the touch before 10 seconds removes the pending
                    // message, so shorter presses do nothing.
                    mHandler1.sendEmptyMessageDelayed(0, 10 * 1000);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mHandler1.removeMessages(0);
                    break;
            }
            // Returning true consumes ACTION_DOWN, so the matching ACTION_UP or ACTION_CANCEL is
            // also delivered here.
            return true;
        });

        final IntentFilter colorChangeIntentFilter = new IntentFilter();
        colorChangeIntentFilter.addAction("BROADCAST_COLOR_CHANGE");

        // From API 33 the receivers are registered with RECEIVER_NOT_EXPORTED, so other apps
        // cannot send them broadcasts. Older versions lack this overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mColorSelectedReceiver, colorChangeIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(mReConnectReceiver, new IntentFilter("BROADCAST_RECONNECT"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mColorSelectedReceiver, colorChangeIntentFilter);
            registerReceiver(mReConnectReceiver, new IntentFilter("BROADCAST_RECONNECT"));
        }

        // 接続状態を保存
        BroadcastUtil.registerToBackground(this, () -> {
            saveInfiniteGlow(mInfiniteGlow);
            if (activeMode + 1 != 5) {
                deviceList.disconnectAll();
            }
            saveStatus(FirebaseEvent.SaveType.TO_BACKGROUND);
        });

        checkOpenTimes();

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mAssistantClass = new AssistantClass(context, "INFINITE_GLOW", sCurrentAddress, "INFINITE_GLOWTURN_OFF_ALL");
        getAssistantIntent(getIntent());
    }

    /**
     * Counts how often this screen has been opened. The assistant notice is shown only when the
     * stored count is still 0, that is, on the very first open.
     */
    private void checkOpenTimes() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.welnezo.preferences", Context.MODE_PRIVATE);
        openTimes = sharedPreferences.getInt("OPEN_TIMES", 0);

        if (openTimes == 0) {
            findViewById(R.id.txt_notice_assistant).setVisibility(View.VISIBLE);
        }

        // Pre-increment stores the new count, so after the first open the saved value is 1.
        sharedPreferences.edit().putInt("OPEN_TIMES", ++openTimes).apply();
    }

    private int openTimes;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getAssistantIntent(intent);
    }

    /**
     * A LED_ADDRESS extra that differs from the current one disconnects the old device and makes
     * the new address current before anything else is loaded.
     */
    private void getAssistantIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        ArrayList<String> presetNameList = new ArrayList<>();
        String address = intent.getStringExtra("LED_ADDRESS");
        if (address != null && !sCurrentAddress.equals(address)) {
            deviceList.disconnect(sCurrentAddress);
            sCurrentAddress = address;
        }
        // Recreated so the assistant handler holds the address that may have just been changed.
        mAssistantClass = new AssistantClass(context, "INFINITE_GLOW", sCurrentAddress, "INFINITE_GLOWTURN_OFF_ALL");

        // The temp record and device name are replaced only when the address has a stored row;
        // otherwise the previous data stays shown.
        if (mDatabase.deviceDao().getInfiniteGlowAddressList().blockingFirst().contains(sCurrentAddress)) {
            InfiniteGlow infiniteGlow = mDatabase.deviceDao().getInfiniteGlowFromMac(sCurrentAddress).blockingFirst();
            mInfiniteGlow.setDataFromInfiniteGlow(infiniteGlow);
            currentModelTemp = mInfiniteGlow.getUserModel();
            mTxtDeviceName.setText(infiniteGlow.name);
        }
        // Presets are looked up by the address from the extra, not by sCurrentAddress.
        presetList = mDatabase.deviceDao().getInfiniteGlowPresetListFromMac(address).blockingFirst();

        for (InfiniteGlowPreset preset : presetList) {
            presetNameList.add(preset.name);
        }

        // The preset position refers to presetNameList, which has the same order as presetList.
        mAssistantClass.checkAssistantIntent(intent, presetNameList, new AssistantClass.IntentCallback() {
            @Override
            public void isTurnOffAll() {
                setTurnOffAll();
            }

            @Override
            public void isPreset(String presetName, int position) {
                presetItemClick(position);
            }
        });
    }

    /**
     * アクションバーのアイテムが選択された際のコールバックメソッド
     *
     * @param item 選択されたアイテム情報
     * @return true:そのまま処理を終了, false:別途伝播処理が行われる
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity but the event is still passed to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        btn_setpassword = findViewById(R.id.btn_setpassword);
        btn_setpassword.setOnClickListener(view -> {
            setPasswordDialog();
        });

        mViewMaster = findViewById(R.id.view_master);
        mTxtDeviceName = findViewById(R.id.txt_device_name);
        final View clSwitchDevice = findViewById(R.id.cl_switch_device);
        clSwitchDevice.setOnClickListener(view -> toDeviceListPage());

        select_car = findViewById(R.id.select_car);
        select_car.setOnClickListener(mListener);
        ImageView select_car2 = findViewById(R.id.select_car2);
        select_car2.setOnClickListener(mListener);
        car_shape = findViewById(R.id.car_shape);
        save_preset = findViewById(R.id.save_preset);

        current_model = findViewById(R.id.current_model);
        select_color = findViewById(R.id.select_color);
        img_google_assistant = findViewById(R.id.img_google_assistant);
        brightness = findViewById(R.id.brightness);
        speed = findViewById(R.id.speed);
        Button glow = findViewById(R.id.button_glow);
        Button blink = findViewById(R.id.button_blink);
        Button strobe = findViewById(R.id.button_strobe);
        Button fade = findViewById(R.id.button_fade);
        Button music = findViewById(R.id.button_music);
        Button prism = findViewById(R.id.button_prism);
        Button cycle = findViewById(R.id.button_cycle);
        Button scan = findViewById(R.id.button_scan);

        modeButtons = new ArrayList<>();
        modeButtons.add(glow);
        modeButtons.add(blink);
        modeButtons.add(strobe);
        modeButtons.add(fade);
        modeButtons.add(music);
        modeButtons.add(prism);
        modeButtons.add(cycle);
        modeButtons.add(scan);
        // All mode buttons share one listener, which tells them apart by the clicked view.
        for (int i = 0; i < modeButtons.size(); i++) {
            modeButtons.get(i).setOnClickListener(mModeButtonsListener);
        }

        Button car_btn_1 = findViewById(R.id.car_btn_1);
        Button car_btn_2 = findViewById(R.id.car_btn_2);
        Button car_btn_3 = findViewById(R.id.car_btn_3);
        Button car_btn_4 = findViewById(R.id.car_btn_4);
        Button car_btn_5 = findViewById(R.id.car_btn_5);
        Button car_btn_6 = findViewById(R.id.car_btn_6);

        carButtons = new ArrayList<>();
        carButtons.add(car_btn_1);
        carButtons.add(car_btn_2);
        carButtons.add(car_btn_3);
        carButtons.add(car_btn_4);
        carButtons.add(car_btn_5);
        carButtons.add(car_btn_6);

        Log.d("Type_S_LED", "InfiniteGlowActivity - initView -> initPassword:" + initPassword);
        checkPasswordButton(initPassword);

        findButtonView();

        decibelsText = findViewById(R.id.decibelsText);
        playerView = findViewById(R.id.pro_series_music_player);
        Button single_color = playerView.findViewById(R.id.player_single_color);
        playerSingleColor = single_color;
        single_color.setOnClickListener(new playerViewColorSelectedOnClick());
        Button multi_color = playerView.findViewById(R.id.player_multi_color);
        playerMultiColor = multi_color;
        multi_color.setOnClickListener(new playerViewColorSelectedOnClick());
        songTitle = findViewById(R.id.song_title);
        currentTime = findViewById(R.id.current_time);
        durationTime = findViewById(R.id.duration_time);
        processSeekBar = findViewById(R.id.process_seek_bar);
        processSeekBar.setOnSeekBarChangeListener(new processSeekBar());
        ImageButton musicLibraryButton = findViewById(R.id.library_button);
        playerLibraryOnClick playerLibraryOnClickListener = new playerLibraryOnClick();
        musicLibraryButton.setOnClickListener(playerLibraryOnClickListener);
        playButton = findViewById(R.id.play_button);
        playButton.setOnClickListener(new playButtonOnClick());
        backwardButton = findViewById(R.id.backward_button);
        backwardButton.setOnClickListener(new forwardAndBackwardButtonOnClick());
        forwardButton = findViewById(R.id.forward_button);
        forwardButton.setOnClickListener(new forwardAndBackwardButtonOnClick());
        colorView = findViewById(R.id.pro_series_music_color);
        Button single_color1 = colorView.findViewById(R.id.single_color);
        colorViewSingleColor = single_color1;
        single_color1.setOnClickListener(new colorViewColorSelectedOnClick());
        Button multi_color1 = colorView.findViewById(R.id.multi_color);
        colorViewMultiColor = multi_color1;
        multi_color1.setOnClickListener(new colorViewColorSelectedOnClick());
    }

    //暗証番号をチェック
    private void checkPasswordButton(String pass) {
        // A null or empty password is treated as not set.
        if (pass == null || pass.isEmpty()) {
            // 　設定してない場合
            btn_setpassword.setBackgroundResource(R.drawable.smart_view_button);
            btn_setpassword.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.password_dialog_selector, 0, 0, 0);
        } else {
            // 　設定済みの状態
            btn_setpassword.setBackgroundResource(R.drawable.smart_view_button_active);
            btn_setpassword.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.password_dialog_selector_active, 0, 0, 0);
        }
    }


    /**
     * すべてのシングルカラーのボタンの色を変更
     * 選択中はmode_selected
     * 非選択中はmode_unselected
     */
    private void setColorSelectedButton() {
        // The choice between single and multi colour follows only the first LED. A null model or
        // an empty LED list counts as multi colour.
        if (currentModelTemp != null && !currentModelTemp.led.isEmpty() && !currentModelTemp.led.get(0).isMusicMultiColor) {
            // Only the panel currently in use is restyled: the player when it is visible,
            // otherwise the colour view.
            if (playerView.getVisibility() == View.VISIBLE) {
                playerSingleColor.setBackgroundResource(R.drawable.mode_selected);
                playerSingleColor.setTextColor(ContextCompat.getColor(context, R.color.background));
                playerMultiColor.setBackgroundResource(R.drawable.mode_unselected);
                playerMultiColor.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                colorViewSingleColor.setBackgroundResource(R.drawable.mode_selected);
                colorViewSingleColor.setTextColor(ContextCompat.getColor(context, R.color.background));
                colorViewMultiColor.setBackgroundResource(R.drawable.mode_unselected);
                colorViewMultiColor.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
        } else {
            if (playerView.getVisibility() == View.VISIBLE) {
                playerSingleColor.setBackgroundResource(R.drawable.mode_unselected);
                playerSingleColor.setTextColor(ContextCompat.getColor(context, R.color.white));
                playerMultiColor.setBackgroundResource(R.drawable.mode_selected);
                playerMultiColor.setTextColor(ContextCompat.getColor(context, R.color.background));
            } else {
                colorViewSingleColor.setBackgroundResource(R.drawable.mode_unselected);
                colorViewSingleColor.setTextColor(ContextCompat.getColor(context, R.color.white));
                colorViewMultiColor.setBackgroundResource(R.drawable.mode_selected);
                colorViewMultiColor.setTextColor(ContextCompat.getColor(context, R.color.background));
            }
        }
        uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
    }

    /**
     * Routed by the first LED's uuid, so led must hold at least one entry. The current address
     * goes through mInfiniteGlow. Any other address is written only if a stored row for it already
     * exists; otherwise nothing is saved.
     */
    private void saveInfiniteGlow(UserModel userModel) {
        if (userModel.led.get(0).uuid.equals(sCurrentAddress)) {
            mInfiniteGlow.setDataFromUserModel(userModel);
            saveInfiniteGlow(mInfiniteGlow);
        } else {
            final String address = userModel.led.get(0).uuid;
            if (mDatabase.deviceDao().getInfiniteGlowAddressList().blockingFirst().contains(address)) {
                InfiniteGlow infiniteGlow = mDatabase.deviceDao().getInfiniteGlowFromMac(address).blockingFirst();
                infiniteGlow.setDataFromUserModel(userModel);
                saveInfiniteGlow(infiniteGlow);
            }
        }
    }

    /**
     * The update runs in the background. Only the row with id 1 is also copied into the stored row
     * for sCurrentAddress. The copy is taken from the in-memory object, so it does not wait for
     * the first update to finish.
     */
    private void saveInfiniteGlow(InfiniteGlow infiniteGlow) {
        Completable completable = mDatabase.deviceDao().updateInfiniteGlow(infiniteGlow);
        completable.subscribeOn(Schedulers.io()).subscribe();
        if (infiniteGlow.id != 1) {
            return;
        }
        if (mDatabase.deviceDao().getInfiniteGlowAddressList().blockingFirst().contains(sCurrentAddress)) {
            final InfiniteGlow selectedDbDevice = mDatabase.deviceDao().getInfiniteGlowFromMac(sCurrentAddress).blockingFirst();
            selectedDbDevice.setDataFromInfiniteGlow(infiniteGlow);
            Completable completable1 = mDatabase.deviceDao().updateInfiniteGlow(selectedDbDevice);
            completable1.subscribeOn(Schedulers.io()).subscribe();
        }
    }


    private void addBroadCastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cloudlink.bleled.BLUETOOTH_CHANGED");
        intentFilter.addAction("com.cloudlink.bleled.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.cloudlink.bleled.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("passwordcheckfail4");
        intentFilter.addAction("setpasswordsuccess4");
        intentFilter.addAction("set_voltage_success4");
        intentFilter.addAction("get_voltage_success4");
        intentFilter.addAction("get_version_success4");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bleReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bleReceiver, intentFilter);
        }
    }

    /**
     * synchronized stops two callers from both passing the address check and scheduling a
     * duplicate insert at the same moment. A row is added only for an address not yet stored.
     */
    private synchronized void insertInfiniteGlow(String address, String advName, LEDType ledType, byte[] password) {
        if (mDatabase.deviceDao().getInfiniteGlowAddressList().blockingFirst().contains(address)) {
            return;
        }
        InfiniteGlow infiniteGlow = new InfiniteGlow(address, advName, ledType, password);
        Completable completable = mDatabase.deviceDao().insertInfiniteGlow(infiniteGlow);
        completable.subscribeOn(Schedulers.io())
                .doOnComplete(() -> {
                    saveStatusWithFirstTime(address);
                    boolean isApp = (ledType == LEDType.TYPE_A_INFINITE_GLOW_01) || (ledType == LEDType.TYPE_A_INFINITE_GLOW_02);
                    application.saveVendorDevice(address, false, isApp);

                    if (mDeviceListDialog != null && mDeviceListDialog.isShowing()) {
                        final int itemOldSize = mDeviceItemList.size();

                        mScanDeviceList.clear();
                        mScanDeviceList.addAll(deviceList.getAllScanDeviceList());
                        final List<InfiniteGlowListAdapter.Item> deviceItemList = getItemList();
                        mDeviceItemList.clear();
                        mDeviceItemList.addAll(deviceItemList);

                        // Covers the larger of the old and new sizes so rows that appeared or
                        // vanished are redrawn. For example, 3 old items and 5 new ones refresh
                        // positions 0 to 4.
                        runOnUiThread(() -> mListAdapter.notifyItemRangeChanged(0, Math.max(itemOldSize, mDeviceItemList.size())));
                    }
                }).subscribe();
    }

    private class playerLibraryOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(InfiniteGlowActivity.this, MusicListViewActivity.class);
            // The chosen track comes back through onActivityResult with request code 4097.
            startActivityForResult(intent, 4097);
        }
    }
}
