/*
 * Drives a group of Bluetooth LE car lights from one screen that shows a car image with six light
 * buttons, eight mode buttons and brightness and speed sliders. Every user action edits the
 * in-memory UserModel in currentModelTemp, and addCmd turns each LedModel into a BleCmd queued in
 * the shared BleCmdList under that light's MAC. bleReceiver drives the connection sequence:
 * discovered services trigger a password check, a passed check adds the light to the config and
 * sends its current state, and a disconnect removes it again. Music mode drives brightness from
 * the microphone or from a playing song: sampled levels feed calculateAvgAndSendCommand, which
 * writes into the lastCurrentModelTemp clone, while a handler polls the lights' voltage. onStart
 * registers bleReceiver and SwitchAutoSyncClass and onStop unregisters them, so the receivers only
 * run between those two calls.
 */
package com.welnezo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.welnezo.application.TypesApplication;
import com.welnezo.data.BleDevice;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.jni.TypesJni;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.service.BlueToothService;
import com.welnezo.tools.BroadcastUtil;
import com.welnezo.tools.ConfigFileHelper;
import com.welnezo.tools.Constant;
import com.welnezo.tools.Datagram;
import com.welnezo.tools.FirebaseEvent;
import com.welnezo.tools.LogUtil;
import com.welnezo.tools.PackageCmdData;
import com.welnezo.tools.SharedPreferencesUtil;
import com.welnezo.tools.TipsUtil;
import com.welnezo.tools.UIHelper;
import com.welnezo.view.DeveloperHintPopupWindow;
import com.welnezo.view.LowVProtectionListener;
import com.welnezo.view.LowVProtectionPopupWindow;
import com.welnezo.view.MtOKInfoDialog;
import com.welnezo.view.SavePopupWindow;
import com.welnezo.view.StatusPopupWindow;
import com.welnezo.view.TypesButtonClickLisener;
import com.welnezo.view.TypesConfirmDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ProSeriesActivity extends BaseActivity {
	/**
	 * Simple class name, used as the log tag when the bound Bluetooth service fails to initialize.
	 */
	private final String LOG_TAG = getClass().getSimpleName();
	/**
	 * Passed with TURN_OFF_ALL to AssistantClass in onCreate, which uses them to recognise
	 * assistant intents aimed at this screen.
	 */
	public static final String LED_TYPE = "PRO_SERIES";
	public static final String TURN_OFF_ALL = "TYPE_H_TURN_OFF_ALL";
	/**
	 * Parses assistant intents, shows the preset list dialog and refreshes shortcuts; it calls
	 * back into setTurnOffAll, presetItemClick, deletePresetItem and createPreset.
	 */
	private AssistantClass mAssistantClass;
	private DeveloperHintPopupWindow developer_hint_popup_window;
	private LowVProtectionPopupWindow low_v_protection_popup_window;
	private AlertDialog save_preset_dialog;
	private UIHelper uiHelper;
	private ConfigFileHelper config;
	/**
	 * Names of the saved presets for light type 5. It is reloaded from config before each use, so
	 * a position picked in a dialog matches the config's own order.
	 */
	private ArrayList<String> modelList = new ArrayList<String>();
	private BleDeviceList deviceList;
	private BleCmdList bleCmdList;
	private BlueToothService mService = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Index of the car button whose long-press menu was opened last. The menu listener lis, the
	 * rename popup and the request-9 result all read it, so it must stay valid until those finish.
	 */
	private int longClickPos;
	/**
	 * Entries of the open long-press menu; lis maps the clicked position back to an action by
	 * comparing the entry with string resources.
	 */
	private ArrayList<String> lstItemMenuString;
	/**
	 * Six buttons in layout order. A button's index in this list is also the index of its light in
	 * currentModelTemp.led.
	 */
	private ArrayList<Button> carButtons;
	/**
	 * Mode buttons in a fixed order. Index i stands for mode number i+1, so the music button at
	 * index 4 is mode 5, and prism, cycle and scan are modes 6, 7 and 8.
	 */
	private ArrayList<Button> modeButtons;
	private TypesApplication application;
	private Context context;
	private NotificationManager notificationManager;
	private ImageView car_shape;
	private TextView current_model;
	private TextView save_preset;
	private ToggleButton toggle_button;
	private ImageView select_car;
	private TextView select_color;
	private SeekBar brightness;
	private SeekBar speed;
	/**
	 * The microphone is sampled as 8000 Hz mono 16-bit PCM in startRecording.
	 */
	private final static int RECORDER_SAMPLERATE = 8000;
	private final static int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private final static int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * The same codes serve as activity request codes and as permission request codes, so
	 * onActivityResult and onRequestPermissionsResult both branch on them (4097 and 4098).
	 */
	private final static int REQUEST_MUSIC_LIST = 4097;
	private final static int REQUEST_RECORD_AUDIO = REQUEST_MUSIC_LIST + 1;
	private TextView decibelsText;
	private View playerView;
	private View colorView;
	private Button playerSingleColor;
	private Button playerMultiColor;
	private Button colorViewSingleColor;
	private Button colorViewMultiColor;
	private TextView songTitle;
	private TextView currentTime;
	private TextView durationTime;
	private SeekBar processSeekBar;
	/**
	 * Position of the current song in songTitles and songPaths. playNextSong and playPreviousSong
	 * wrap it at both ends.
	 */
	private int isPlayingIndex = 0;
	private ImageButton backwardButton;
	private ImageButton playButton;
	private ImageButton forwardButton;
	/**
	 * Zero-based index of the active mode button, compared everywhere as activeMode+1 against mode
	 * numbers. It is overwritten by updateViewByCurrentModel and setViewLedDetails, so the initial
	 * 1 only lasts until the first redraw.
	 */
	private int activeMode = 1;
	/**
	 * Static, so it is shared by every instance of this activity. onStart and the reconnect
	 * receiver reload it from the application only when it is null, and presetItemClick replaces
	 * it and hands the new object back to the application.
	 */
	private static UserModel currentModelTemp = null;
	private StatusPopupWindow status_popup_window;
	private SavePopupWindow rename_popoup_window;
	private SharedPreferences mPreferences;
	/**
	 * Count of screen openings kept in shared preferences. onCreate reads it before incrementing,
	 * so 0 means the first opening (which shows the assistant notice), and the value 1 afterwards
	 * sends the assistant icon to the tips screen.
	 */
	private int openTimes = 0;
	private ImageView img_google_assistant;
	/**
	 * Text last confirmed in the set-password dialog. It is written to preferences again when a
	 * light reports that it accepted the new password.
	 */
	private String password = "";
	private Button tv_confirm;
	private AlertDialog enterPasswordAlert;
	private EditText et_setpassword;
	private TextView btn_setpassword;
	/**
	 * The ordertype values for addPswCmdByMac. sendCheckPasswordCmd uses them to choose which
	 * devices qualify: checked ones for SETPASSWORD, connected ones for CHECKPASSWORD.
	 */
	private final int CHECKPASSWORD = 1;
	private final int SETPASSWORD = 2;
	private MessageDialog mMessageDialog;
    /**
     * Car image path. It is kept in the activity's own preferences under IMAGE_PATH_KEY and also
     * copied into the shared PREFS_NAME file.
     */
    private String currentCarImagePath = null;
    private final String IMAGE_PATH_KEY = "carImagePathProSeries";
    private final String PREFS_NAME = "com.welnezo.preferences";
	/**
	 * Preference key that records "success" or "fail" for the last password check reported by
	 * bleReceiver.
	 */
	private static final String VERIFYSTATE4 = "verifyfail4";
	/**
	 * Stored password. An empty value means no password is set; that selects the inactive
	 * password-button style, the reminder dialog after a successful check, and the rule that keeps
	 * confirm disabled on empty input.
	 */
	private String initPassword;
    private final String TAG = "Type_S_LED";
	private final String CLASS_NAME = "ProSeriesActivity - ";
	/**
	 * The recorder buffer holds 256 samples of 2 bytes each, which is 512 bytes.
	 */
	private final int BufferElements2Rec = 256;
    private final int BytesPerElement = 2; // 2 bytes in 16bit format
    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    /**
     * Loop flag for the sampling thread. It is volatile because stopRecording clears it from the
     * UI thread while the sampling thread is reading it.
     */
    private volatile boolean isRecording = false;
    /**
     * Running level average. The value 100.0 is a marker meaning not yet seeded;
     * calculateAvgAndSendCommand then replaces it with the first sample.
     */
    private double average;
    /**
     * Sum of up to eleven samples; it is divided by avgCount to refresh average and then reset.
     */
    private double averageTemp;
    private double avgCount;
    /**
     * Counts calls to calculateAvgAndSendCommand; every eleventh call picks a new random colour
     * and re-arms the setColor flags.
     */
    private int colorCount;
    /**
     * One-shot flags, one per light slot, so a multi-colour light takes the new colour index once
     * per colour cycle and keeps it between cycles.
     */
    private boolean setColor1;
    private boolean setColor2;
    private boolean setColor3;
    private boolean setColor4;
    private boolean setColor5;
    private boolean setColor6;
    /**
     * Names of the first six lights, captured in initParameters. They match lights in
     * lastCurrentModelTemp to their one-shot colour flags.
     */
    private String ledName1;
    private String ledName2;
    private String ledName3;
    private String ledName4;
    private String ledName5;
    private String ledName6;
    private Thread avgThread;
    /**
     * Latest level sample. The sampling thread or the visualizer callback writes it, and
     * calculateAvgAndSendCommand reads it.
     */
    private double avg1;
    /**
     * Used only for the timed 40 ms wait between microphone samples; stopRecording's interrupt
     * breaks that wait.
     */
    private final Object mLock = new Object();
    private Visualizer visualizer;
    private Timer playTimer;
    private MediaPlayer mediaPlayer;
    private ArrayList<String> songTitles = new ArrayList<String>();
    private ArrayList<String> songPaths = new ArrayList<String>();
    /**
     * Working copy used in music mode. Per-sample brightness and colour are written into it
     * instead of currentModelTemp, so the user's settings are kept. While it is null,
     * calculateAvgAndSendCommand returns without sending anything.
     */
    private UserModel lastCurrentModelTemp;
    /**
     * The voltage poll repeats every 300000 ms (five minutes). The answers are judged 10000 ms
     * (ten seconds) after each poll.
     */
    private static final int LOW_V_PROTECTION_CHECK_PERIOD = 300000;
	private static final int LOW_V_PROTECTION_CHECK_TIMEOUT = 10000;
	/**
	 * MAC to the six values from the last voltage answer: current, recovery, low level, low time,
	 * very-low level, very-low time. The low-voltage popup and the long-press menu read it.
	 */
	private final Map<String, int[]> mLedVoltageInfo = new HashMap<>();
	/**
	 * MAC to {mcu version, bt version} from the last version answer; showBTStatusWindow reads it.
	 */
	private final Map<String, int[]> mLedVersionInfo = new HashMap<>();
	/**
	 * Same layout as mLedVoltageInfo, but cleared at each poll, so the timeout check only judges
	 * answers that arrived after that poll.
	 */
	private final Map<String, int[]> mLedLowVProtectionInfo = new HashMap<>();
	/**
	 * Set after the title is held for ten seconds. It adds the voltage and status entries to the
	 * long-press menu and allows version queries.
	 */
	private boolean mDeveloperFunctionEnabled = false;
	private SwitchAutoSyncClass switchAutoSyncClass;
	private Dialog mLowVProtectionDialog;
	/**
	 * Colour index from the BROADCAST_COLOR_CHANGE broadcast. -1 means none, and then
	 * single-colour music uses each light's own colour. It is reset when the colour screen
	 * returns.
	 */
	private int mColorSelectedIndex = -1;
	/**
	 * The set-password dialog. A non-null value means it is open; that blocks a second copy and
	 * the reminder dialog.
	 */
	private Dialog dialog;
	/**
	 * Intent of the running music foreground service, kept so the service can be stopped or
	 * replaced.
	 */
	private Intent mServiceIntent = null;
	/**
	 * Snapshot taken before a mode change. backToPreviousModel restores only each light's mode
	 * from it.
	 */
	private UserModel mPreviousModel = null;
	/**
	 * MAC to device name, filled when a password check passes; status events need the name.
	 */
	private final Map<String, String> mBleNameMap = new HashMap<>();

    /**
     * Handles the light and connection actions listed in addBroadCastReceiver. It only runs
     * between onStart and onStop.
     */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			String macAddress = intent.getStringExtra("GATT_ADDR");

			// Mirrors the Bluetooth adapter state on the power toggle.
			if(action.equals("com.cloudlink.bleled.BLUETOOTH_CHANGED")){
				if (!mBluetoothAdapter.isEnabled()) {
					toggle_button.setChecked(false);
				}else{
					toggle_button.setChecked(true);
				}
			}

			// A light passed its password check. It must pass the access check for its service
			// first; otherwise nothing below changes.
			if (action.equals("com.cloudlink.bleled.ACTION_DATA_AVAILABLE.4")){
				Log.e(TAG, CLASS_NAME + "第四个灯密码验证成功的广播");
				String address = intent.getStringExtra("pswchecksuccessaddress");
				String deviceName = intent.getStringExtra("pswchecksuccessdevicename");
				boolean isAccessible = false;
				// isFdProSeries picks which of the two service UUIDs this MAC belongs to; the same
				// choice recurs in every command builder.
				if(isFdProSeries(address)){
					isAccessible = deviceList.isAccessible(address, "8D96A001-0109-64C2-0001-9ACC4838521C", deviceName);
				}else{
					isAccessible = deviceList.isAccessible(address, "8D96A001-0106-64C2-0001-9ACC4838521C", deviceName);
				}
				if(!isAccessible ){
					Log.e(TAG, CLASS_NAME+"bleReceiver -> return");
					return;
				}
				// The order matters. The name is stored before saveStatusWithFirstTime looks it
				// up, the light is added to the config before the view is redrawn, and only then
				// is the model's current state sent to this MAC.
				mBleNameMap.put(address, deviceName);
				saveStatusWithFirstTime(address);
				config.addLedListToConfigByMac(currentModelTemp, address);
				Log.e(TAG, CLASS_NAME+"第四种灯已经连接的个数 :"+getTopLedList().size());
				deviceList.getDevice(address).setChecked(true);
				updateViewByCurrentModel(currentModelTemp);

				addCmdByMac(currentModelTemp, address);

				SharedPreferencesUtil.setPrefString(getApplicationContext(), VERIFYSTATE4, "success");
				// Prompts for a password only when none is stored and neither this reminder nor
				// the set-password dialog exists, so several lights passing at once produce a
				// single prompt.
				if((initPassword == null || initPassword.length() == 0)&& enterPasswordAlert == null && dialog==null){
					final AlertDialog.Builder build = new AlertDialog.Builder(ProSeriesActivity.this);
					build.setMessage(getString(R.string.pro_series_set_password_remind));
					build.setNegativeButton(getString(R.string.set_password), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The reminder is cleared here before the set-password dialog opens,
							// so a later successful check can prompt again if a password is still
							// missing.
							enterPasswordAlert.dismiss();
							enterPasswordAlert = null;
							setPasswordDialog();
						}
					});
					build.setCancelable(false);
					enterPasswordAlert = build.create();
					enterPasswordAlert.show();
					enterPasswordAlert.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(getResources().getBoolean(R.bool.AllCamps));
				}

				// The version query waits 500 ms and only runs in developer mode. The version
				// answer then chains a voltage query.
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					if (mDeveloperFunctionEnabled) {
						sendGetVersionCmdByLedMac(address);
					}
				}, 500);
			}

			// A failed check disconnects the light at once and records the failure.
			if(action.equals("passwordcheckfail4")){
				Log.e("received", "第四个灯密码验证失败的广播");
				String address = intent.getStringExtra("passwordcheckfailaddress");
				Log.e("seriespswchecksuccess", "验证失败的灯mac = "+address);
				Log.e("testconnectled4", "第四种灯密码校验失败的设备地址 :"+address);
				deviceList.disconnect(address);
				SharedPreferencesUtil.setPrefString(getApplicationContext(), VERIFYSTATE4, "fail");
			}

			// The light accepted the new password. It is persisted, and the button style follows
			// whether it is empty (inactive style) or not (active style).
			if(action.equals("setpasswordsuccess4")){
				intent.getStringExtra("setpasswordok");
				SharedPreferencesUtil.setPrefString(ProSeriesActivity.this, Constant.PROSERIESPASSWORD, password);
				if(password.equals("")){
					btn_setpassword.setBackgroundResource(R.drawable.smart_view_button);
					btn_setpassword.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.password_dialog_selector,0,0,0);
				}else{
					btn_setpassword.setBackgroundResource(R.drawable.smart_view_button_active);
					btn_setpassword.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.password_dialog_selector_active,0, 0, 0);
				}
				initPassword = password;
				Log.d(TAG, CLASS_NAME + "ACTION_DATA_SETPASSWORDSUCCESS4 -> initPassword set:" + !TextUtils.isEmpty(initPassword));
			}

			// After new voltage settings are accepted, the values are read back, so an open popup
			// refreshes from the get-voltage answer.
			if(action.equals("set_voltage_success4")){
				String address = intent.getStringExtra("address");
				sendGetCurrentVoltageCmdByLedMac(address);
			}

			// Parses six integers; a missing or non-numeric extra throws NumberFormatException and
			// the whole update is skipped. One array is stored in both maps: the menu reads one,
			// the low-voltage check reads the other.
			if(action.equals("get_voltage_success4")){
				try{
					String address = intent.getStringExtra("address");
					int[] data = new int[6];
					int currentV = Integer.parseInt(intent.getStringExtra("currentVoltage"));
					int recoveryV = Integer.parseInt(intent.getStringExtra("recoverV"));
					int lLevelV = Integer.parseInt(intent.getStringExtra("lLevel"));
					int lTime = Integer.parseInt(intent.getStringExtra("lTime"));
					int llLevel = Integer.parseInt(intent.getStringExtra("llLevel"));
					int llTime = Integer.parseInt(intent.getStringExtra("llTime"));
					data[0] = currentV;
					data[1] = recoveryV;
					data[2] = lLevelV;
					data[3] = lTime;
					data[4] = llLevel;
					data[5] = llTime;
					mLedVoltageInfo.put(address, data);
					mLedLowVProtectionInfo.put(address, data);
					Log.d(TAG, CLASS_NAME + "ACTION_DATA_GET_VOLTAGE_SUCCESS4 -> currentVoltage:" + currentV);

					// Only an already open popup is refreshed; it is never opened here.
					if (low_v_protection_popup_window != null && low_v_protection_popup_window.isShowing()) {
						low_v_protection_popup_window.refresh(ProSeriesActivity.this,
								data[0], data[1], data[2], data[3], data[4], data[5]);
					}
				}catch (NumberFormatException numberFormatException){
					numberFormatException.printStackTrace();
				}

			}

			// Stores {mcu, bt} and then asks for voltage, so developer mode gathers both kinds of
			// data for each light.
			if(action.equals("get_version_success4")){
				try{
					String address = intent.getStringExtra("address");
					int[] data = new int[2];
					int mcuVersion = Integer.parseInt(intent.getStringExtra("mcuVersion"));
					data[0] = mcuVersion;
					int btVersion = Integer.parseInt(intent.getStringExtra("btVersion"));
					data[1] = btVersion;
					mLedVersionInfo.put(address, data);
					sendGetCurrentVoltageCmdByLedMac(address);
					Log.d(TAG, CLASS_NAME + "ACTION_DATA_GET_VERSION_SUCCESS4" +
							" -> mcuVersion:" + mcuVersion + ", btVersion: " + btVersion);
				}catch (NumberFormatException numberFormatException){
					numberFormatException.printStackTrace();
				}

			}

			// Services found on a newly connected light: the password check (ordertype 1) is
			// queued before any lighting command goes to it.
			if ("com.cloudlink.bleled.ACTION_GATT_SERVICES_DISCOVERED".equals(action)){
				Log.e("testconnectled4", "第四种灯密码校验发送命令的设备地址 :"+macAddress);
				addPswCmdByMac(currentModelTemp, macAddress, 1);
				Log.e("seriesbarcoloradd", "发送密码验证命令"+ macAddress);

			}

			// A dropped light is removed from the current model's config and the buttons are
			// redrawn.
			if ("com.cloudlink.bleled.ACTION_GATT_DISCONNECTED".equals(action)){
				if(macAddress != null){
					config.deleteLedFromConfig(currentModelTemp, macAddress);
					updateViewByCurrentModel(currentModelTemp);
				}
			}

    	}
    };
    /**
     * Records the colour picked on the colour screen for use by single-colour music mode.
     */
    private final BroadcastReceiver mColorSelectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equals("BROADCAST_COLOR_CHANGE")) {
				mColorSelectedIndex = intent.getIntExtra("EXTRA_COLOR", -1);
			}
		}
	};
	/**
	 * On a reconnect broadcast, repeats what onStart does: register receivers, reload the model
	 * when needed, redraw, rebuild the auto-sync receiver, and stop the music service unless music
	 * mode is active.
	 */
	private final BroadcastReceiver mReConnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			addBroadCastReceiver();
			if(currentModelTemp==null) {
				if(application==null) {
					application = ((TypesApplication) getApplication());
				}
				currentModelTemp = application.getOpProSeriesModelObj();
			}

			updateViewByCurrentModel(currentModelTemp);
			Log.d(TAG, CLASS_NAME + "onStart -> updateViewByCurrentModel");
			initSwitchAutoSyncClass();
			// 5 is the music mode
			if((activeMode+1) != 5){
				stopMusicForegroundService();
			}
		}
	};
	/**
	 * Binds the Bluetooth service. If the service cannot initialize, the screen closes.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder rawBinder) {
			mService = ((BlueToothService.LocalBinder) rawBinder).getService();
			if (!mService.initialize()) {
				Log.e(LOG_TAG, "Unable to initialize Bluetooth");
				finish();
			}
		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	/**
	 * A long press opens the per-light menu for the pressed button's index.
	 */
	private final View.OnLongClickListener mCarButtonsLongListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			Button button = (Button) v;
			int index = carButtons.indexOf(button);
			creatItemLongClickMenu(index);
			return true;
		}
	};
	/**
	 * Tapping a light button changes the selection through Constant.updateCurrentModelTempData,
	 * shows that light's settings, and sends that light's state.
	 */
	private final View.OnClickListener mCarButtonsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button button = (Button) v;
			int index = carButtons.indexOf(button);
			// Captured before the selection update below changes the model, so auto-sync later
			// depends on the state before this tap.
			boolean isselected = currentModelTemp.led.get(index).isSelected == 1;
			boolean isOff = currentModelTemp.led.get(index).isOn == 0;
			LedModel model = currentModelTemp.led.get(index);

			Constant.updateCurrentModelTempData(currentModelTemp, index);

			// setViewLedDetails recomputes activeMode from the tapped light, so the checks below
			// test that light's own mode.
			setViewLedDetails(index);
			uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);

			// 5 is the music mode
			if((activeMode+1) != 5) {
				if (playerView.getVisibility() == View.VISIBLE || colorView.getVisibility() == View.VISIBLE) {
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
			}else{
				if(playerView.getVisibility()==View.VISIBLE || colorView.getVisibility()==View.VISIBLE) {
					// Still in music mode: the working copy is re-cloned so the sampling loop uses
					// the new selection.
					lastCurrentModelTemp = currentModelTemp.userModelClone();
				}
			}
			// Prism and cycle always run at brightness 100; scan only does so for its sub-modes 7
			// to 11 (see setScanModelBrightnessMax).
			switch ((activeMode+1)){
				case 6: // prism
					brightness.setProgress(100);
					Constant.updateCurrentModelTempData(currentModelTemp, 0,100);
					break;
				case 7: // cycle
					brightness.setProgress(100);
					Constant.updateCurrentModelTempData(currentModelTemp, 0,100);
					break;
				case 8: // scan
					setScanModelBrightnessMax();
					break;
				default:
					break;
			}
			addCmd(model);

			// Auto-sync runs only when the light was already selected or was off before the tap.
			if(isselected || isOff) {
				startAutoSync();
			}
		}
	};
	/**
	 * Applies the tapped mode to the model and sends it. Prism, cycle and scan first open their
	 * own screens; music first asks for a source.
	 */
	private final View.OnClickListener mModeButtonsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button button = (Button) v;
			int index = modeButtons.indexOf(button);

			activeMode = index;
			// Snapshot taken before the mode is applied, so backToPreviousModel can undo it if a
			// dialog or permission is refused.
			mPreviousModel = currentModelTemp.userModelClone();
			Constant.updateDataByParentMode(currentModelTemp, activeMode+1);
			uiHelper.setViewModeBtnBackground(modeButtons, index);
			uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);

			Intent intent;
			// Request codes 11, 12 and 13 come back to onActivityResult; result 6 redraws and
			// result 7 starts auto-sync.
			switch ((activeMode+1)){
				case 5: // music: the source is chosen in a dialog before any command is sent
					showMusicModeAlertDialog();
					return;
				case 6: // prism
					brightness.setProgress(100);
					Constant.updateCurrentModelTempData(currentModelTemp, 0,100);
					intent = new Intent(context, ModePrismCycleActivity.class);
					intent.putExtra("orginUserModel", currentModelTemp);
					intent.putExtra("ledModel", "ProSeries");
					startActivityForResult(intent, 11);
					break;
				case 7: // cycle
					brightness.setProgress(100);
					Constant.updateCurrentModelTempData(currentModelTemp, 0,100);
					intent = new Intent(context, ModePrismCycleActivity.class);
					intent.putExtra("orginUserModel", currentModelTemp);
					intent.putExtra("ledModel", "ProSeries");
					startActivityForResult(intent, 12);
					break;
					case 8: // scan
							// Looks only at lights that are added and selected, and splits them by
							// the exterior-kit flag. Example: two selected lights that are both
							// exterior kit block scan mode; one exterior and one other light let
							// it proceed with includeProSeriesExteriorKit true.
							boolean isNotContainFogLampScanLed;
							boolean isContainFogLampScanLed;
							if(currentModelTemp != null) {
								isContainFogLampScanLed = false;
								isNotContainFogLampScanLed = false;
								for (int i = 0; i < currentModelTemp.led.size(); i++) {
									LedModel dataModel = currentModelTemp.led.get(i);
									if (dataModel.state == LedModel.LED_STAT_ADDED) {
										if(dataModel.isSelected==1){
											if(dataModel.isProSeriesExteriorKit){
												isContainFogLampScanLed = true;
											}else{
												isNotContainFogLampScanLed = true;
											}
										}
									}
								}
							}else{
								isContainFogLampScanLed = false;
								isNotContainFogLampScanLed = false;
							}
							// Scan is refused only when every selected added light is an exterior
							// kit. The dialog reverts the mode, and the return skips sending
							// anything.
							if(isContainFogLampScanLed && !isNotContainFogLampScanLed) {
								AlertDialog dialog = new AlertDialog.Builder(context)
										.setMessage(R.string.pro_series_fog_light_scan_not_support_msg)
										.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												backToPreviousModel();
											}
										}).setCancelable(false).create();
								dialog.show();
								dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
								return;
							}
							setScanModelBrightnessMax();
							intent = new Intent(context, ModeScanActivity.class);
							intent.putExtra("orginUserModel", currentModelTemp);
							intent.putExtra("ledModel", "ProSeries");
							intent.putExtra("includeProSeriesExteriorKit", isContainFogLampScanLed);
							startActivityForResult(intent, 13);
							break;
				default:
					break;
			}
			// Reached for every mode except music and the refused scan. The whole model is queued,
			// including for prism, cycle and scan while their screens open.
			addCmd(currentModelTemp);

			// Prism, cycle and scan sync later from onActivityResult, so only the other modes sync
			// here.
			if(((activeMode+1)!=6) && ((activeMode+1)!=7) && ((activeMode+1)!=8)) {
				startAutoSync();
			}

			// Leaving music mode stops playback, recording and voltage polling, and hides both
			// music panels.
			if((activeMode+1)!=5){
				playToEndTime();
				stopRecording();
				stopLowVProtectionCheck();
				if (playerView.getVisibility() ==View.VISIBLE) {
					playerView.setVisibility(View.INVISIBLE);
				}
				if (colorView.getVisibility() ==View.VISIBLE) {
					colorView.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	/**
	 * Sets up the screen in order: bind the service, build the views, read the stored settings,
	 * then register receivers. initPassword has to be read before initView because initView styles
	 * the password button from it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		// Bound before the layout is set; mService stays null until onServiceConnected runs.
		initService();
		setContentView(R.layout.activity_pro_series);

		Toolbar toolbar = findViewById(R.id.app_toolbar);
		setSupportActionBar(toolbar);
		Button home_button = toolbar.findViewById(R.id.home_button);
		home_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
		}
		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		application = (TypesApplication)getApplication();		
		deviceList = BleDeviceList.getInstance();
		bleCmdList = BleCmdList.getInstance();
		// Opens services 5 and 6, the two ledType values that getTopLedList and the cancel check
		// treat as this screen's lights.
		BleServiceConfig.openService(5);
		BleServiceConfig.openService(6);

		/*jni module*/
		TypesJni typesJni = new TypesJni();

		uiHelper = new UIHelper(this,typesJni);
		config = ConfigFileHelper.getInstance(this);
        // Activity-private preferences; onActivityResult also writes the car image path here.
        mPreferences = getPreferences(Context.MODE_PRIVATE);
        currentCarImagePath = mPreferences.getString(IMAGE_PATH_KEY, null);
		currentModelTemp = application.getOpProSeriesModelObj();
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		openTimes = sharedPreferences.getInt("OPEN_TIMES", 0);
		// openTimes is read before the increment below, so only the very first opening shows the
		// assistant notice.
		if(openTimes==0){
			findViewById(R.id.txt_notice_assistant).setVisibility(View.VISIBLE);
		}
		// Copies the image path into the shared file and stores the incremented open count with
		// apply, which writes asynchronously.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(IMAGE_PATH_KEY, currentCarImagePath);
		openTimes++;
		editor.putInt("OPEN_TIMES", openTimes);
		editor.apply();

		// Read before initView so the password button can be styled.
		initPassword = SharedPreferencesUtil.getPrefString(getApplicationContext(), Constant.PROSERIESPASSWORD, "");
		initTitle();
		initView();
		// Message 0 turns on developer mode, asks every light in the model for its version, and
		// shows the hint window. The isDestroyed check drops a message that arrives after the
		// screen has closed.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0 && !isDestroyed()) {
					mDeveloperFunctionEnabled = true;
					if (currentModelTemp != null) {
						for (int i = 0; i < currentModelTemp.led.size(); i++) {
							LedModel ledModel = currentModelTemp.led.get(i);
							sendGetVersionCmdByLedMac(ledModel.uuid);
						}
					}
					showDeveloperHintWindow();
				}
			}
		};
		// holding the title for ten seconds enables the developer functions
		findViewById(R.id.img_nav_title).setOnTouchListener((v, event) -> {
			// Press down schedules message 0 ten seconds (10000 ms) later; release or cancel
			// removes it, so a shorter hold does nothing. Returning true consumes every touch on
			// the title.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					handler.sendEmptyMessageDelayed(0, 10000);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					handler.removeMessages(0);
					break;
			}
			return true;
		});
		// The colour and reconnect receivers live from onCreate until onDestroy, unlike
		// bleReceiver, which lives from onStart to onStop.
		IntentFilter filter = new IntentFilter();
		filter.addAction("BROADCAST_COLOR_CHANGE");
		// API 33 and above require an export flag; RECEIVER_NOT_EXPORTED limits delivery to
		// broadcasts from inside the app.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mColorSelectedReceiver, filter, RECEIVER_NOT_EXPORTED);
			registerReceiver(mReConnectReceiver, new IntentFilter("BROADCAST_RECONNECT"), RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mColorSelectedReceiver, filter);
			registerReceiver(mReConnectReceiver, new IntentFilter("BROADCAST_RECONNECT"));
		}

		// When the app goes to the background, all lights are disconnected unless music mode is
		// running, and their status is saved.
		BroadcastUtil.registerToBackground(this, () -> {
			if ((activeMode + 1) != 5) {
				deviceList.disconnectAll();
			}
			saveStatus(FirebaseEvent.SaveType.TO_BACKGROUND);
		});

		// The launching intent may itself be an assistant request, so it is handled once the
		// helper exists.
		mAssistantClass = new AssistantClass(context,LED_TYPE, TURN_OFF_ALL);
		getAssistantIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		getAssistantIntent(intent);
	}

	/**
	 * Reloads the preset names first, so the index an assistant request passes to presetItemClick
	 * refers to the config's current order.
	 */
	private void getAssistantIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		modelList.clear();
		modelList = config.getAllUserModel(5);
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
	
    @Override  
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
	/**
	 * Finds the views and sets their listeners. The order of modeButtons fixes the mode numbering,
	 * and the order of carButtons fixes which light each button controls.
	 */
	private void initView() {
		btn_setpassword = (TextView) findViewById(R.id.btn_setpassword);
		btn_setpassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPasswordDialog();
			}
		});
		toggle_button = (ToggleButton) findViewById(R.id.toggle_button);
		toggle_button.setOnCheckedChangeListener(toggleBtnListener);
		select_car = (ImageView) findViewById(R.id.select_car);
		select_car.setOnClickListener(mListener);
		((ImageView) findViewById(R.id.select_car2)).setOnClickListener(mListener);
		car_shape = (ImageView) findViewById(R.id.car_shape);

		save_preset = (TextView) findViewById(R.id.save_preset);
		current_model = (TextView) findViewById(R.id.current_model);
		select_color = (TextView) findViewById(R.id.select_color);
		img_google_assistant = (ImageView) findViewById(R.id.img_google_assistant);
		brightness = (SeekBar) findViewById(R.id.brightness);
		speed = (SeekBar) findViewById(R.id.speed);
		Button glowbutton = (Button) findViewById(R.id.button_glow);
		Button blinkbutton = (Button) findViewById(R.id.button_blink);
		Button strobebutton = (Button) findViewById(R.id.button_strobe);
		Button fadebutton = (Button) findViewById(R.id.button_fade);
		Button musicbutton = (Button) findViewById(R.id.button_music);
		Button prismbutton = (Button) findViewById(R.id.button_prism);
		Button cyclebutton = (Button) findViewById(R.id.button_cycle);
		Button sunbutton = (Button) findViewById(R.id.button_scan);
		// Eight buttons; index + 1 is the mode number checked throughout (5 music, 6 prism, 7
		// cycle, 8 scan).
		modeButtons = new ArrayList<Button>();
		modeButtons.add(glowbutton);
		modeButtons.add(blinkbutton);
		modeButtons.add(strobebutton);
		modeButtons.add(fadebutton);
		modeButtons.add(musicbutton);
		modeButtons.add(prismbutton);
		modeButtons.add(cyclebutton);
		modeButtons.add(sunbutton);
		for (int i = 0; i < modeButtons.size(); i++) {
			modeButtons.get(i).setOnClickListener(mModeButtonsListener);
		}

		Button car_1 = (Button) findViewById(R.id.car_btn_1);
		Button car_2 = (Button) findViewById(R.id.car_btn_2);
		Button car_3 = (Button) findViewById(R.id.car_btn_3);
		Button car_4 = (Button) findViewById(R.id.car_btn_4);
		Button car_5 = (Button) findViewById(R.id.car_btn_5);
		Button car_6 = (Button) findViewById(R.id.car_btn_6);
		carButtons = new ArrayList<Button>();
		carButtons.add(car_1);
		carButtons.add(car_2);
		carButtons.add(car_3);
		carButtons.add(car_4);
		carButtons.add(car_5);
		carButtons.add(car_6);
		Log.d(TAG, CLASS_NAME + "initView -> initPassword set:" + !TextUtils.isEmpty(initPassword));
		// A null initPassword leaves the layout's default style; an empty one selects the inactive
		// style.
		if (initPassword != null && initPassword.equals("")){
			btn_setpassword.setBackgroundResource(R.drawable.smart_view_button);
			btn_setpassword.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.password_dialog_selector,0,0,0);
		} else if (initPassword != null && !initPassword.equals("")){
			btn_setpassword.setBackgroundResource(R.drawable.smart_view_button_active);
			btn_setpassword.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.password_dialog_selector_active,0,0,0);
		}
		findButtonView();

		// Player panel (local song) and colour panel (microphone) are the two music-mode panels;
		// at most one is made visible at a time.
		decibelsText = (TextView) findViewById(R.id.decibelsText);
		playerView = findViewById(R.id.pro_series_music_player);
		playerSingleColor = (Button) playerView.findViewById(R.id.player_single_color);
		playerSingleColor.setOnClickListener(new playerViewColorSelectedOnClick());
		playerMultiColor = (Button) playerView.findViewById(R.id.player_multi_color);
		playerMultiColor.setOnClickListener(new playerViewColorSelectedOnClick());
		songTitle = (TextView) findViewById(R.id.song_title);
        currentTime = (TextView) findViewById(R.id.current_time);
        durationTime = (TextView) findViewById(R.id.duration_time);
        processSeekBar = (SeekBar) findViewById(R.id.process_seek_bar);
        processSeekBar.setOnSeekBarChangeListener(new processSeekBar());
		ImageButton libraryButton = (ImageButton) findViewById(R.id.library_button);
		libraryButton.setOnClickListener(new playerLibraryOnClick());
		playButton = (ImageButton) findViewById(R.id.play_button);
		playButton.setOnClickListener(new playButtonOnClick());
		backwardButton = (ImageButton) findViewById(R.id.backward_button);
		backwardButton.setOnClickListener(new forwardAndBackwardButtonOnClick());
		forwardButton = (ImageButton) findViewById(R.id.forward_button);
		forwardButton.setOnClickListener(new forwardAndBackwardButtonOnClick());
		colorView = findViewById(R.id.pro_series_music_color);
		colorViewSingleColor = (Button) colorView.findViewById(R.id.single_color);
		colorViewSingleColor.setOnClickListener(new colorViewColorSelectedOnClick());
		colorViewMultiColor = (Button) colorView.findViewById(R.id.multi_color);
		colorViewMultiColor.setOnClickListener(new colorViewColorSelectedOnClick());
	}

	/**
	 * The first light's isMusicMultiColor flag alone decides which choice is highlighted, and only
	 * on the visible panel (the player if shown, otherwise the colour panel). An empty light list
	 * highlights multi-colour.
	 */
	private void setColorSelectedButton(){
		if(currentModelTemp!= null && currentModelTemp.led.size()>0 && !currentModelTemp.led.get(0).isMusicMultiColor){
			if(playerView.getVisibility()==View.VISIBLE){
				playerSingleColor.setBackgroundResource(R.drawable.mode_selected);
				playerSingleColor.setTextColor(context.getResources().getColor(R.color.background));
				playerMultiColor.setBackgroundResource(R.drawable.mode_unselected);
				playerMultiColor.setTextColor(context.getResources().getColor(R.color.white));
			}else{
				colorViewSingleColor.setBackgroundResource(R.drawable.mode_selected);
				colorViewSingleColor.setTextColor(context.getResources().getColor(R.color.background));
				colorViewMultiColor.setBackgroundResource(R.drawable.mode_unselected);
				colorViewMultiColor.setTextColor(context.getResources().getColor(R.color.white));
			}
		}else{
			if(playerView.getVisibility()==View.VISIBLE){
				playerSingleColor.setBackgroundResource(R.drawable.mode_unselected);
				playerSingleColor.setTextColor(context.getResources().getColor(R.color.white));
				playerMultiColor.setBackgroundResource(R.drawable.mode_selected);
				playerMultiColor.setTextColor(context.getResources().getColor(R.color.background));
			}else{
				colorViewSingleColor.setBackgroundResource(R.drawable.mode_unselected);
				colorViewSingleColor.setTextColor(context.getResources().getColor(R.color.white));
				colorViewMultiColor.setBackgroundResource(R.drawable.mode_selected);
				colorViewMultiColor.setTextColor(context.getResources().getColor(R.color.background));
			}
		}
		uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
	}
	
    /**
     * Registers bleReceiver for the connection, password, voltage and version actions. It is
     * called from onStart and from the reconnect receiver.
     */
    private void addBroadCastReceiver() {
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.cloudlink.bleled.BLUETOOTH_CHANGED");
		filter.addAction("com.cloudlink.bleled.ACTION_GATT_DISCONNECTED");
		filter.addAction("com.cloudlink.bleled.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction("passwordcheckfail4");
		filter.addAction("com.cloudlink.bleled.ACTION_DATA_AVAILABLE.4");
		filter.addAction("setpasswordsuccess4");
		filter.addAction("set_voltage_success4");
		filter.addAction("get_voltage_success4");
		filter.addAction("get_version_success4");
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(bleReceiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(bleReceiver, filter);
		}
    }
    
    private void initService() {
    	Intent bindIntent = new Intent(this, BlueToothService.class);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns the MACs of connected lights of both service UUIDs. ledType 5 or 6 selects this
     * screen's lights, and connectState 3 is the state sendCheckPasswordCmd treats as connected.
     */
    private ArrayList<String> getTopLedList() {
    	ArrayList<String> topList = new ArrayList<String>();
    	
    	BleDeviceList bleDeviceList = BleDeviceList.getInstance();
		ArrayList<BleDevice> deviceList = bleDeviceList.getDeviceList("8D96A001-0106-64C2-0001-9ACC4838521C");
		deviceList.addAll(bleDeviceList.getDeviceList("8D96A001-0109-64C2-0001-9ACC4838521C"));
		BleDevice bleDevice = null;
		for (int i=0; i<deviceList.size(); i++){
			bleDevice = deviceList.get(i);
			if ((bleDevice.ledType == 5 ||
					bleDevice.ledType == 6) &&
					bleDevice.connectState == 3) {
				Constant.addConnectedTop(topList, bleDevice.mac);
			}
		}
    	
    	return topList;
    }
	/**
	 * Queues a password command for each light of the model that has a known device and an open
	 * service. SETPASSWORD goes to checked devices, CHECKPASSWORD to connected ones.
	 */
	public void sendCheckPasswordCmd(UserModel ledModel, int ordertype){
		boolean isClosePid4;
		String uuidStr = BleServiceConfig.CAR_PRO_SERIES_DEVICE_NAME.get(0);
		for(LedModel led : ledModel.led){
			BleDevice device = deviceList.getDevice(led.uuid);
			if(device == null){
				continue;
			}
			if(isFdProSeries(led.uuid)){
				isClosePid4 = BleServiceConfig.isServiceClose("8D96A001-0109-64C2-0001-9ACC4838521C" , uuidStr);
			}else{
				isClosePid4 = BleServiceConfig.isServiceClose("8D96A001-0106-64C2-0001-9ACC4838521C" , uuidStr);
			}
			if(isClosePid4){
				continue;
			}
			// Example: with SETPASSWORD, a connected but unchecked device is skipped; with
			// CHECKPASSWORD, a checked but disconnected one is skipped.
			if((ordertype == SETPASSWORD && device.isChecked())||( ordertype == CHECKPASSWORD && device.connectState == 3)){
				addPswCmdByMac(ledModel, led.uuid, ordertype);
			}
		}
	}
	/**
	 * Builds one password command for a MAC. The service and characteristic pair is picked by
	 * isFdProSeries, and nothing is queued for a null MAC or a closed service.
	 */
	private void addPswCmdByMac(UserModel current, String mac, int ordertype) {
		boolean isClosePid4;
		String uuidStr = BleServiceConfig.CAR_PRO_SERIES_DEVICE_NAME.get(0);
		if(mac == null){
			return;
		}
		if(isFdProSeries(mac)){
			isClosePid4 = BleServiceConfig.isServiceClose("8D96A001-0109-64C2-0001-9ACC4838521C" , uuidStr);
		}else{
			isClosePid4 = BleServiceConfig.isServiceClose("8D96A001-0106-64C2-0001-9ACC4838521C" , uuidStr);
		}
		if(isClosePid4){
			return;
		}
		BleCmd cmd;
		if(isFdProSeries(mac)){
			cmd = new BleCmd("8D96A001-0109-64C2-0001-9ACC4838521C", "8D96B001-0109-64C2-0001-9ACC4838521C", mac, 0, null);
		}else{
			cmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", mac, 0, null);
		}
		// ordertype and light type 5 are packed into the payload. This is the only builder that
		// queues through addPasswordCmd instead of addTopCmd.
		cmd.data= PackageCmdData.getSeriesBuffOfCheckPswd(this, cmd, ordertype, 5);
		String datastring = Datagram.byteArrayToString(cmd.data);
		Log.e("setpassword", "第四种灯密码验证"+datastring);
		Log.e("testconnectled4", "第四种灯密码校验发送命令的设备地址和命令 :"+mac + "==="+datastring);
		bleCmdList.addPasswordCmd(cmd, mac);
	}

    private void initTitle() {
    	TipsUtil.initTitle(this, 5);
    }

	/**
	 * Switching on tries to enable the adapter. If enable() returns false the switch flips back;
	 * otherwise the services reopen and every checked light gets its state again. Switching off
	 * turns all lights off.
	 */
	private final CompoundButton.OnCheckedChangeListener toggleBtnListener = new ForbidClickListener(){

		@Override
		public void onForbidClickListener(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				if (!mBluetoothAdapter.enable()) {		
					toggle_button.setChecked(false);
				} else{
					openProSeriesBar();
				}
			} else {
				closeAllLight();
			}
		}

	};

	/**
	 * Sets the shared click handler on the header views, the tap and long-press handlers on each
	 * car button, and the slider listeners.
	 */
	private void findButtonView() {
		save_preset.setOnClickListener(mListener);
		current_model.setOnClickListener(mListener);
		select_color.setOnClickListener(mListener);
		img_google_assistant.setOnClickListener(mListener);
		((TextView) findViewById(R.id.share_dialog)).setOnClickListener(mListener);
		for (int i = 0; i < carButtons.size(); i++) {
			carButtons.get(i).setOnClickListener(mCarButtonsListener);
			carButtons.get(i).setOnLongClickListener(mCarButtonsLongListener);
		}

		toggle_button.setOnCheckedChangeListener(toggleBtnListener);
		addSeekBarChangeListener();
	}
	
	/**
	 * Both sliders only change the model while dragging; commands go out once, on release, for the
	 * whole model.
	 */
	private void addSeekBarChangeListener() {
		brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar paramSeekBar, int paramInt,
					boolean isUser) {
				// Progress set from code (setProgress when switching lights or modes) is ignored,
				// so only user drags change the model.
				if (!isUser) {
					return;
				}
				// While a music panel is visible, brightness comes from the sound level, so slider
				// moves are not stored.
				if (colorView.getVisibility() != View.VISIBLE && playerView.getVisibility() != View.VISIBLE) {
					switch ((activeMode+1)){
						case 6: // prism
							MtOKInfoDialog.showInfo(context, R.string.Prism);
							paramSeekBar.setProgress(100);
							Constant.updateCurrentModelTempData(currentModelTemp, 0,100);
							break;
						case 7: // cycle
							MtOKInfoDialog.showInfo(context, R.string.Cycle);
							paramSeekBar.setProgress(100);
							Constant.updateCurrentModelTempData(currentModelTemp, 0,100);
							break;
						case 8: // scan
							// Constant.getSunMode gives a 1-based scan sub-mode. Example: 9
							// becomes sunIndex 8, which is in 7..11, so brightness is pinned at
							// 100; sub-mode 3 (index 2) stores the dragged value.
							int sunIndex = (Constant.getSunMode(currentModelTemp)) - 1;
							if((sunIndex >=  7) && (sunIndex <=  11)){
								MtOKInfoDialog.showInfo(context, R.string.Scan);
								Log.e("witchscanmodelselected", String.valueOf(sunIndex));
								paramSeekBar.setProgress(100);
								Constant.updateCurrentModelTempData(currentModelTemp, 0,100);
							}else{
								Constant.updateCurrentModelTempData(currentModelTemp, 0,paramInt);
							}
							break;
						default:
							Constant.updateCurrentModelTempData(currentModelTemp, 0,paramInt);
							break;
					}
				} else {
					Log.e(TAG, "ProSeriesActivity - onProgressChanged -> colorView or playerView is visibility...return");
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// Sent even in prism and cycle, where the stored brightness is the pinned 100.
				addCmd(currentModelTemp);
				// Auto-sync is skipped for prism and cycle, and for scan sub-modes 7..11, where
				// the brightness was pinned.
				if (((activeMode+1)!=6) && ((activeMode+1)!=7)) {
					if((activeMode+1)==8){
						int sunIndex = (Constant.getSunMode(currentModelTemp)) - 1;
						if((sunIndex <  7) || (sunIndex >  11)){
							startAutoSync();
						}
					}else{
						startAutoSync();
					}
				}
			}
			
		});
		
		// Speed is field 1 of Constant.updateCurrentModelTempData and is stored in every mode
		// while no music panel is visible.
		speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar paramSeekBar, int paramInt,
										  boolean isUser) {
				if (!isUser) {
					return;
				}
				if (colorView.getVisibility() != View.VISIBLE && playerView.getVisibility() != View.VISIBLE) {
					Constant.updateCurrentModelTempData(currentModelTemp, 1,paramInt);
					Log.e("progress", String.valueOf(paramInt));
				}else{
						Log.e(TAG, "ProSeriesActivity - onProgressChanged -> colorView or playerView is visibility...return");
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				int progress = arg0.getProgress();
				Log.d(TAG, CLASS_NAME + "speed onStopTrackingTouch -> progress:" + String.valueOf(progress));
				addCmd(currentModelTemp);
				startAutoSync();
			}
			
		});
	}
	
	/**
	 * Queues a voltage query. Nothing is sent for a null MAC, a closed service, or a MAC that
	 * isFdProSeries finds, so only lights of the first service UUID are queried.
	 */
	private void sendGetCurrentVoltageCmdByLedMac(String mac) {
		boolean isClosePid4;
		String uuidStr = BleServiceConfig.CAR_PRO_SERIES_DEVICE_NAME.get(0);
		if(mac == null){
			return;
		}
		if(isFdProSeries(mac)){
			isClosePid4 = BleServiceConfig.isServiceClose("8D96A001-0109-64C2-0001-9ACC4838521C" , uuidStr);
		}else{
			isClosePid4 = BleServiceConfig.isServiceClose("8D96A001-0106-64C2-0001-9ACC4838521C" , uuidStr);
		}
		if(isClosePid4){
			return;
		}
		if(isFdProSeries(mac)){
			return;
		}
		BleCmd cmd;
		if(isFdProSeries(mac)){
			cmd = new BleCmd("8D96A001-0109-64C2-0001-9ACC4838521C", "8D96B001-0109-64C2-0001-9ACC4838521C", mac, 0, null);
		}else{
			cmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", mac, 0, null);
		}
		// The answer comes back as get_voltage_success4 and fills both voltage maps.
		cmd.data = PackageCmdData.getCurrentVoltage(cmd, false);
		bleCmdList.addTopCmd(cmd, mac);
	}
	/**
	 * Queues a version query under the same conditions as the voltage query. Its answer,
	 * get_version_success4, fills mLedVersionInfo and then triggers a voltage query.
	 */
	private void sendGetVersionCmdByLedMac(String mac) {
		boolean isClosePid4;
		String uuidStr = BleServiceConfig.CAR_PRO_SERIES_DEVICE_NAME.get(0);
		if(mac == null){
			return;
		}
		if(isFdProSeries(mac)){
			isClosePid4 = BleServiceConfig.isServiceClose("8D96A001-0109-64C2-0001-9ACC4838521C" , uuidStr);
		}else{
			isClosePid4 = BleServiceConfig.isServiceClose("8D96A001-0106-64C2-0001-9ACC4838521C" , uuidStr);
		}
		if(isClosePid4){
			return;
		}
		if(isFdProSeries(mac)){
			return;
		}
		BleCmd cmd;
		if(isFdProSeries(mac)){
			cmd = new BleCmd("8D96A001-0109-64C2-0001-9ACC4838521C", "8D96B001-0109-64C2-0001-9ACC4838521C", mac, 0, null);
		}else{
			cmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", mac, 0, null);
		}
		cmd.data = PackageCmdData.getVersion(cmd, false);
		bleCmdList.addTopCmd(cmd, mac);
	}

	/**
	 * Opens the low-voltage settings popup for a light, filled with its last six cached voltage
	 * values. Nothing is shown when no voltage answer has been cached for that MAC.
	 */
	private void showLowVProtectionWindow(final LedModel model) {
		int height = getWindow().getDecorView().getMeasuredHeight();
		int width = getWindow().getDecorView().getMeasuredWidth();
		if (low_v_protection_popup_window != null) {
			low_v_protection_popup_window.dismissPopupWindow();
		}
		int[] arrayOfInt = mLedVoltageInfo.get(model.uuid);
		if(arrayOfInt == null){
			return;
		}
		// The popup takes the six cached values in map order plus light type 5.
		low_v_protection_popup_window = new LowVProtectionPopupWindow(this, width, height,
				arrayOfInt[0], arrayOfInt[1], arrayOfInt[2], arrayOfInt[3], arrayOfInt[4], arrayOfInt[5], 5);
		low_v_protection_popup_window.setListener(new LowVProtectionListener() {

			@Override
			public void onOkClick(int recoveryV, int lLevel, int lTime, int llLevel, int llTime) {
				Log.d(TAG, "onOkClick: recoveryV: " +
						recoveryV + ", lLevel: " + lLevel +
						", lTime: " + lTime + ", llLevel: " + llLevel +
						", llTime: " + llTime);
				// OK sends the five settings; the set_voltage_success4 answer then triggers a
				// read-back that refreshes this popup.
				sendVoltageCmdByLedModel(model, recoveryV, lLevel, lTime, llLevel, llTime);
				low_v_protection_popup_window.dismissPopupWindow();
			}

			@Override
			public void onCancelClick() {
				low_v_protection_popup_window.dismissPopupWindow();
			}

		});
		low_v_protection_popup_window.showPopupWindow();
		// A fresh query right after showing, so the popup updates once the light answers.
		sendGetCurrentVoltageCmdByLedMac(model.uuid);
	}

	/**
	 * Queues the new low-voltage thresholds for one light. Nothing is sent when the light has no
	 * MAC or its service is closed.
	 */
	private void sendVoltageCmdByLedModel(LedModel ledModel, int recoveryV, int lLevel, int lTime, int llLevel, int llTime) {
		boolean isClosePid4;
		String uuidStr = BleServiceConfig.CAR_PRO_SERIES_DEVICE_NAME.get(0);
		if(ledModel == null || ledModel.uuid == null){
			return;
		}
		if(isFdProSeries(ledModel.uuid)){
			isClosePid4 = BleServiceConfig.isServiceClose("8D96A001-0109-64C2-0001-9ACC4838521C" , uuidStr);
		}else{
			isClosePid4 = BleServiceConfig.isServiceClose("8D96A001-0106-64C2-0001-9ACC4838521C" , uuidStr);
		}
		if(isClosePid4){
			return;
		}
		BleCmd cmd;
		if(isFdProSeries(ledModel.uuid)){
			cmd = new BleCmd("8D96A001-0109-64C2-0001-9ACC4838521C", "8D96B001-0109-64C2-0001-9ACC4838521C", ledModel.uuid, 0, null);
		}else{
			cmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", ledModel.uuid, 0, null);
		}
		cmd.data = PackageCmdData.setVoltage(cmd, false, recoveryV, lLevel, lTime, llLevel, llTime,ledModel);
		bleCmdList.addTopCmd(cmd, ledModel.uuid);
	}

	/**
	 * Informs the user that developer mode is on; both buttons just close it.
	 */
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

	/**
	 * Shows one light's cached version numbers. Nothing is shown until a version answer has been
	 * stored.
	 */
	private void showBTStatusWindow(final LedModel model) {
		int height = getWindow().getDecorView().getMeasuredHeight();
		int width = getWindow().getDecorView().getMeasuredWidth();
		if (status_popup_window != null) {
			status_popup_window.dismissPopupWindow();
		}
		int[] arrayOfInt = mLedVersionInfo.get(model.uuid);
		if(arrayOfInt == null){
			return;
		}
		// The string takes the bt version (index 1) first and the mcu version (index 0) second.
		String str = context.getString(R.string.version_message,  String.valueOf(arrayOfInt[1]),String.valueOf(arrayOfInt[0]));
		status_popup_window = new StatusPopupWindow(this, width, height, str);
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

	/**
	 * Needs both RECORD_AUDIO and MODIFY_AUDIO_SETTINGS. With isRequestPermission set, it asks
	 * under REQUEST_RECORD_AUDIO, and onRequestPermissionsResult continues the flow.
	 */
	private boolean checkAudioRecordPermission(boolean isRequestPermission) {
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
			if (isRequestPermission){ 
				requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, REQUEST_RECORD_AUDIO);
			}
			return false;
		}
		return true;
	}

	/**
	 * Only API 33 and above need READ_MEDIA_AUDIO and RECORD_AUDIO here; below that it always
	 * returns true. The request also asks for POST_NOTIFICATIONS, which the check itself ignores.
	 */
	private boolean checkReadMediaAudioPermission(boolean isRequestPermission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				if (isRequestPermission) {
					requestPermissions(new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}, REQUEST_MUSIC_LIST);
				}
				return false;
			}
		}
		return true;
	}


	/**
	 * Asks where music mode takes its sound from. The working copy is cloned first so sampling has
	 * a model to write into. The dialog cannot be dismissed, so one of the three paths always
	 * runs.
	 */
	private void showMusicModeAlertDialog() {
		if (currentModelTemp != null) {
			lastCurrentModelTemp = currentModelTemp.userModelClone();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.button_eq));
		builder.setPositiveButton(getString(R.string.pro_series_local_music), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (checkReadMediaAudioPermission(true)) {
					Intent intent = new Intent(ProSeriesActivity.this, MusicListViewActivity.class);
					startActivityForResult(intent, REQUEST_MUSIC_LIST);
				}
			}
		});
		builder.setNegativeButton(getString(R.string.pro_series_microphone), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (checkAudioRecordPermission(true)) {
					checkMicrophonePermissionAndStartVoiceRecording();
				}
			}
		});
		builder.setNeutralButton(getString(R.string.pro_series_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				backToPreviousModel();
			}
		});
		// Cancel is the only way out without a source, and it restores the previous modes.
		builder.setCancelable(false);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
		alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
	}

	/**
	 * Undoes a mode change by copying each light's mode from mPreviousModel, up to the shorter of
	 * the two lists. Other fields changed since the snapshot stay as they are. The redraw then
	 * stops music if the restored mode is not 5.
	 */
	private void backToPreviousModel() {
		if(mPreviousModel != null) {
			for (int i = 0; i < mPreviousModel.led.size() && i < currentModelTemp.led.size(); i++) {
				currentModelTemp.led.get(i).mode = mPreviousModel.led.get(i).mode;
			}
			mPreviousModel = null;
			updateViewByCurrentModel(currentModelTemp);
		}
	}

	/**
	 * Scan sub-modes 7 to 11 (sunIndex after subtracting 1) run at full brightness, so the slider
	 * and the model are forced to 100; other sub-modes keep their value.
	 */
	public void setScanModelBrightnessMax(){
		int sunIndex = (Constant.getSunMode(currentModelTemp)) - 1;
		Log.e(TAG, "ProSeriesActivity - setScanModelBrightnessMax -> scansonIndex:" + String.valueOf(sunIndex));
		if((sunIndex >=  7) && (sunIndex <=  11)){
			brightness.setProgress(100);
			Constant.updateCurrentModelTempData(currentModelTemp, 0,100);
		}
	}

	/**
	 * Selects every light before switching them on, so the command reaches all lights and not just
	 * the current selection.
	 */
	private void setTurnOnAll() {
		if (currentModelTemp != null) {
			Constant.setAllSelected(currentModelTemp, 1);
			Constant.setAllOnOff(currentModelTemp, 1);
			addCmd(currentModelTemp);
			updateViewByCurrentModel(currentModelTemp);
		}
	}

	/**
	 * Same as setTurnOnAll but switches every light off; the assistant and the preset dialog use
	 * it.
	 */
	private void setTurnOffAll() {
		if (currentModelTemp != null) {
			Constant.setAllSelected(currentModelTemp, 1);
			Constant.setAllOnOff(currentModelTemp, 0);
			addCmd(currentModelTemp);
			updateViewByCurrentModel(currentModelTemp);
		}
	}
	
	/**
	 * Reloads the preset names to check for a duplicate. A duplicate needs confirmation, and the
	 * save dialog stays open until the user confirms.
	 */
	private void saveModel(final String newName) {
		modelList.clear();
		modelList = config.getAllUserModel(5);
		if (Constant.isModelExist(modelList, newName)) {
			showConfirmOverrideDialog(newName);
		} else {
			createPreset(newName);
			save_preset_dialog.dismiss();
		}
	}

	/**
	 * OK overwrites the preset; cancel leaves the save dialog open for another name.
	 */
	private void showConfirmOverrideDialog(final String newName) {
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
	}

	/**
	 * Renames the current model and stores a clone made by userModelClone, then records the music
	 * source when music mode is active.
	 */
	private void createPreset(String newName){
		currentModelTemp.name = newName;
		config.addUserModel(currentModelTemp.userModelClone(), 5);
		saveMusicModeWithPreset(newName);
	}

	/**
	 * In music mode only, records under the preset name whether it plays a local song or the
	 * microphone; the visible panel decides which. updateViewByCurrentModel reads this to restart
	 * the same source.
	 */
	private void saveMusicModeWithPreset(String newName){
		Log.d(TAG, "ProSeriesActivity - saveMusicModeWithPreset -> newName:" +
				newName + " activeMode:" + activeMode);
		if((activeMode + 1) == 5){
			ArrayList<HashMap<String, String>> musicModePreset = readMusicModePresetFile();
			if(musicModePreset != null){
				Boolean isModeExist = false;
				for (int i = 0 ; i < musicModePreset.size(); i++){
					HashMap<String, String> preset = musicModePreset.get(i);
					// Each list entry is a map keyed by preset name; an existing entry for the
					// name is updated in place and the file rewritten.
					Iterator presetName =  preset.keySet().iterator();
					while(presetName.hasNext()){
						String tempPresetName=(String) presetName.next();
						if(tempPresetName.equals(newName)){
							if(playerView.getVisibility() == View.VISIBLE){
								preset.put(newName, "Local Music");
							}else if(colorView.getVisibility() == View.VISIBLE){
								preset.put(newName, "Microphone");
							}
							writeMusicModePresetToFile(musicModePreset);
							isModeExist = true;
							break;
						}
					}
				}
				// A new name gets its own single-entry map. If neither panel is visible the map
				// stays empty but is still appended.
				if(!isModeExist){
					HashMap<String, String> preset = new HashMap<String, String>();
					if(playerView.getVisibility() == View.VISIBLE){
						preset.put(newName, "Local Music");
					}else if(colorView.getVisibility() == View.VISIBLE){
						preset.put(newName, "Microphone");
					}
					musicModePreset.add(preset);
					writeMusicModePresetToFile(musicModePreset);
				}
			}else{
				musicModePreset = new ArrayList<HashMap<String, String>>();
				HashMap<String, String> preset = new HashMap<String, String>();
				if(playerView.getVisibility() == View.VISIBLE){
					preset.put(newName, "Local Music");
				}else if(colorView.getVisibility() == View.VISIBLE){
					preset.put(newName, "Microphone");
				}
				musicModePreset.add(preset);
				writeMusicModePresetToFile(musicModePreset);
			}
			Log.d(TAG, "ProSeriesActivity - saveMusicModeWithPreset -> musicModePreset:" + musicModePreset);
		}
	}

	/**
	 * Removes the preset's key but leaves its now-empty map in the list, then rewrites the file.
	 */
	private void deleteMusicModeWithPreset(String deleteName){
		ArrayList<HashMap<String, String>> musicModePreset = readMusicModePresetFile();
		if(musicModePreset != null){
			for (int i = 0 ; i < musicModePreset.size(); i++){
				HashMap<String, String> preset = musicModePreset.get(i);
				Iterator presetName =  preset.keySet().iterator();
				while(presetName.hasNext()){
					String tempPresetName=(String) presetName.next();
					if(tempPresetName.equals(deleteName)){
						preset.remove(deleteName);
						writeMusicModePresetToFile(musicModePreset);
						break;
					}
				}
			}
		}
	}

	/**
	 * Reads the list written by writeMusicModePresetToFile from app-private storage using Java
	 * serialization. A missing or unreadable file yields an empty list.
	 */
	private ArrayList<HashMap<String, String>> readMusicModePresetFile(){
		ArrayList<HashMap<String, String>> musicModePreset = new ArrayList<HashMap<String, String>>();
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = openFileInput("ProSeries_Music_Mode_Preset");
			ois = new ObjectInputStream(fis);
			Object musicModePresetObject = ois.readObject();
			if (musicModePresetObject != null) {
				// Unchecked cast; the file only ever receives the list type written by
				// writeMusicModePresetToFile.
				musicModePreset = (ArrayList<HashMap<String, String>>) musicModePresetObject;
				Log.d(TAG, "ProSeriesActivity - writeMusicModePresetToFile -> musicModePreset:" + musicModePreset);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return musicModePreset;
	}

	/**
	 * Serializes the whole list into the app-private file; MODE_PRIVATE replaces the previous
	 * contents. Failures are only logged.
	 */
	private void writeMusicModePresetToFile(ArrayList<HashMap<String, String>> musicModePreset){
		FileOutputStream fos = null;
		ObjectOutputStream os = null;
		try {
			fos = openFileOutput("ProSeries_Music_Mode_Preset", Context.MODE_PRIVATE);
			os = new ObjectOutputStream(fos);
			os.writeObject(musicModePreset);
			Log.d(TAG, "ProSeriesActivity - writeMusicModePresetToFile -> musicModePreset...finish");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Marks each light whose device is checked as added and sends its stored state. Lights without
	 * a known device are skipped.
	 */
	public void refreshStatus(UserModel currentModel) {
		BleDeviceList bleDeviceList = BleDeviceList.getInstance();
		BleDevice device = null;
		for (LedModel item : currentModel.led) {
			device = bleDeviceList.getDevice(item.uuid);
			if (device == null){
				continue;
			}
			if(device.isChecked()){
				item.state = LedModel.LED_STAT_ADDED;
				addCmd(item);
			}
		}
	}
	
	/**
	 * Used when Bluetooth is switched back on: reopens services 5 and 6 before resending, then
	 * redraws.
	 */
	protected void openProSeriesBar(){
		BleServiceConfig.openService(5);
		BleServiceConfig.openService(6);
		refreshStatus(currentModelTemp);
		updateViewByCurrentModel(currentModelTemp);
	}


	/**
	 * One click handler for the header views, dispatched on view id.
	 */
	private final View.OnClickListener mListener =  new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.save_preset:
				showSavePresetDialog();
				break;
			case R.id.img_google_assistant:
				// openTimes is 1 only on the very first opening (incremented from 0 in onCreate),
				// so only then does the assistant icon show the tips; later it falls through to
				// the preset list.
				if(openTimes==1) {
					startActivity(new Intent(ProSeriesActivity.this, AssistantTipsActivity.class));
					return;
				}
				// later opens fall through to the preset list
			case R.id.current_model:
				// A null result from config is replaced with an empty list so the dialog can still
				// show.
				modelList.clear();
				modelList = config.getAllUserModel(5);
				if(modelList == null){
					modelList = new ArrayList<String>();
				}
				mAssistantClass.showPresetListDialog(modelList,new AssistantClass.Listener() {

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
						deletePresetItem(position);
					}

					@Override
					public void onAddPresetClick(String presetName) {
						createPreset(presetName);
					}
				});
				break;
			case R.id.select_car2:
			case R.id.select_car:
				intent = new Intent(context, CarSelectActivity.class);
				intent.putExtra("LEDTYPE", 5);
				// Falls back to the stored path when no image has been picked in this session; the
				// result comes back as request 8.
				intent.putExtra("carImagePath", currentCarImagePath != null ? currentCarImagePath : mPreferences.getString(IMAGE_PATH_KEY, currentCarImagePath));
				startActivityForResult(intent, 8);
				break;
			case R.id.select_color:
				// Prism and cycle choose their own colours, so an explanation is shown instead of
				// the colour screen (request 5).
				if(((activeMode+1)==6) || ((activeMode+1)==7)){
					switch ((activeMode+1)){
						case 6:
							MtOKInfoDialog.showInfo(context, R.string.info_mode_prism);
							break;
						case 7:
							MtOKInfoDialog.showInfo(context, R.string.info_mode_cycle);
							break;
					}
				}else{
					intent = new Intent(context, ColorSelectActivity.class);
					intent.putExtra("LEDTYPE", 5);
					startActivityForResult(intent, 5);
				}
				break;					
			case R.id.share_dialog:
				WebviewActivity.openWebsite(ProSeriesActivity.this, "https://smartled-feed.example/");
				break;
			}
		}
	};

	/**
	 * The dialog is kept in save_preset_dialog so saveModel and the override confirmation can
	 * close it.
	 */
	private void showSavePresetDialog() {
		View view = getLayoutInflater().inflate(R.layout.layout_save_preset_new, null);
		save_preset_dialog = new AlertDialog.Builder(this).setView(view).show();
		final EditText keyInput = (EditText) view.findViewById(R.id.save_model_name);
		((View) view.findViewById(R.id.save_cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save_preset_dialog.dismiss();
			}
		});
		((View) view.findViewById(R.id.save_ok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveModel(keyInput.getText().toString());
			}
		});
	}

	/**
	 * Reloads the names and ignores indexes outside the list before asking for confirmation.
	 */
	private void deletePresetItem(int index) {
		modelList.clear();
		modelList = config.getAllUserModel(5);
		if(index >= modelList.size() || index < 0){
			return;
		}
		showConfirmDeleteDialog(index);
	}
	private void showConfirmDeleteDialog(final int index) {
		TypesConfirmDialog.showConfirm(this, R.string.confirm_delete);
		TypesConfirmDialog.setOnButtonClickLisener(new TypesButtonClickLisener() {
			@Override
			public void onOkButtonClick() {
				deletePreset(index);
			}

			@Override
			public void onCancelButtonClick() {

			}
		});
	}
	/**
	 * The name is read before the config entry is deleted, since later entries shift down. The
	 * list is then reloaded and the dialog row removed at the same index.
	 */
	private void deletePreset(int index) {
		deleteMusicModeWithPreset(modelList.get(index));
		config.deleteUserModel(index, 5);
		modelList.clear();
		modelList = config.getAllUserModel(5);
		mAssistantClass.removePresetItem(index);
	}
    /**
     * Switches to a saved preset. Positions beyond the names loaded last are ignored. Any music
     * playback, recording and voltage polling stops first.
     */
    private void presetItemClick(int position) {
		if(position >= modelList.size()){
			return;
		}
		playToEndTime();
		stopRecording();
		stopLowVProtectionCheck();
		if (playerView.getVisibility() ==View.VISIBLE) {
			playerView.setVisibility(View.INVISIBLE);
		}
		if (colorView.getVisibility() ==View.VISIBLE) {
			colorView.setVisibility(View.INVISIBLE);
		}
		// Clearing the working copy lets updateViewByCurrentModel restart the preset's stored
		// music source even when the name matches.
		lastCurrentModelTemp = null;
		// The old model is cloned before replacement so selectPrset can carry connection states
		// over and disconnect lights the new preset lacks.
		UserModel oldModel = currentModelTemp.userModelClone();
		currentModelTemp = config.selectCurrentUser(position, 5);
        application.setOpProSeriesModelObj(currentModelTemp);
        selectPrset(oldModel,currentModelTemp);
    }

    /**
     * Carries connection state from the old model into the new one by MAC. Example: old A and B
     * added, new A and C gives A added, C deleted, and B disconnected.
     */
    public void selectPrset(UserModel oldModel,UserModel currentModel){
        int i = 0;
        // Every light starts as deleted, so only MACs also present in the old model become added.
        for(i = 0; i < currentModel.led.size(); i ++){
            currentModel.led.get(i).state = LedModel.LED_STAT_DELETED;
        }
        for(i = 0; i < oldModel.led.size(); i ++){
            LedModel item = oldModel.led.get(i);
            if(item.uuid == null){
            	continue;
            }
            boolean found = false;
            for (int j = 0; j < currentModel.led.size(); j++) {
                LedModel jtem = currentModel.led.get(j);
                if(jtem.uuid == null){
                	continue;
                }
                if(item.uuid.equals(jtem.uuid))
                {
                	jtem.state = item.state;
                    found = true;
                    break;
                }
            }
            // An old light missing from the new preset is disconnected.
            if (!found) {
               if(item.uuid != null){
					deviceList.disconnect(item.uuid);
               }
            }
       }
        // Copies the updated states into the config entry of the same name and saves the file
        // before redrawing.
        UserModel currentUserModel =	config.getUserModelByName(currentModel.name, currentModel.isTopShow);
        if (currentUserModel != null) {
			currentUserModel.userModelCopy(currentModel);
        }
        config.writeConfigFile();
        updateViewByCurrentModel(currentModel);
        mAssistantClass.closePresetDialog();
        // The command goes from a clone with every light selected, so each light receives the
        // preset without changing the stored selection.
        UserModel modelTemp = currentModel.userModelClone();
        for (int j = 0; j < modelTemp.led.size(); j++) {
            modelTemp.led.get(j).isSelected = 1;
        }
        addCmd(modelTemp);
        startAutoSync();
    }

	/**
	 * Builds the long-press menu. Constant supplies the base entries; the voltage and status
	 * entries are added only in developer mode and only once that light has answered the matching
	 * query.
	 */
	private void creatItemLongClickMenu(final int position) {
		longClickPos = position;
		lstItemMenuString = Constant.getLstItemMenuString(this, 5, currentModelTemp, position);
		LedModel ledModel = currentModelTemp.led.get(position);
		String item_low_v_protection = context.getString(R.string.menu_low_v_protection);
		String item_status = context.getString(R.string.menu_status);
		context.getString(R.string.menu_log);
		if (mDeveloperFunctionEnabled && ledModel.uuid != null && mLedVoltageInfo.containsKey(ledModel.uuid)) {
			lstItemMenuString.add(item_low_v_protection);
		}

		if (mDeveloperFunctionEnabled && ledModel.uuid != null && mLedVersionInfo.containsKey(ledModel.uuid)) {
			lstItemMenuString.add(item_status);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
				R.layout.list_menu_item, R.id.menu_item, lstItemMenuString);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setAdapter(adapter, lis);
		builder.setCancelable(true);

		
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.getListView().setBackgroundColor(
				getResources().getColor(R.color.brand_primary));
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();
	}

	/**
	 * Dispatches the chosen entry by comparing its text with string resources. The reset entry
	 * just closes the menu.
	 */
	private final DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			String strItem = lstItemMenuString.get(which);
			if (!strItem.equals(context.getString(R.string.menu_reset))) {
				if (strItem.equals(context.getString(R.string.menu_on))) {
					currentModelTemp.led.get(longClickPos).isOn = 1;
					uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
					// The light's on flag changes in the model, but the command goes from a clone
					// where only this light is marked selected.
					UserModel temp = getCloneModelLedIsSelected();
					addCmd(temp);
					// Refreshes the music working copy so the sampling loop keeps the new on or
					// off state.
					if(playerView.getVisibility()==View.VISIBLE || colorView.getVisibility()==View.VISIBLE) {
						lastCurrentModelTemp = currentModelTemp.userModelClone();
					}
				}else if(strItem.equals(context.getString(R.string.menu_off))){
					currentModelTemp.led.get(longClickPos).isOn = 0;
					uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
					UserModel temp = getCloneModelLedIsSelected();
					addCmd(temp);
					if(playerView.getVisibility()==View.VISIBLE || colorView.getVisibility()==View.VISIBLE) {
						lastCurrentModelTemp = currentModelTemp.userModelClone();
					}
				}else if (strItem.equals(context.getString(R.string.menu_move))) {
					// Request 9 returns to onActivityResult, which repositions the button when the
					// light has a point.
					Intent intent = new Intent(context, MovePostionActivity.class);
					intent.putExtra("LEDTYPE", 5);
					intent.putExtra("OPINDEX", longClickPos);
					intent.putExtra("carImagePath", currentCarImagePath != null ? currentCarImagePath : mPreferences.getString(IMAGE_PATH_KEY, currentCarImagePath));
					startActivityForResult(intent, 9);
				} else if (strItem.equals(context.getString(R.string.menu_rename))) {
					showRenamePopoupWindow();
				} else if (strItem.equals(context.getString(R.string.menu_select))) {
					// Clears the shared protocol string before opening multi-select (request 4);
					// ungroup and the music stop paths clear it too.
					PackageCmdData.newProtocol = "";
					Intent intent = new Intent(context, MultipleSelectActivity.class);
					intent.putExtra("LEDTYPE", 5);
					intent.putExtra("carImagePath", currentCarImagePath!= null ? 
							currentCarImagePath : mPreferences.getString(IMAGE_PATH_KEY, currentCarImagePath));
					startActivityForResult(intent, 4);
				} else if (strItem.equals(context.getString(R.string.menu_ungroup))) {
					// Ungroup clears the selection of all lights. The value getTopLedList returns
					// is not used here.
					PackageCmdData.newProtocol = "";
					getTopLedList();
					Constant.setTopAllSelected(currentModelTemp, 0);
					uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
					if(playerView.getVisibility()==View.VISIBLE || colorView.getVisibility()==View.VISIBLE) {
						lastCurrentModelTemp = currentModelTemp.userModelClone();
					}

				} else if (strItem.equals(context.getString(R.string.menu_low_v_protection))) {
					showLowVProtectionWindow(currentModelTemp.led.get(longClickPos));
				} else if (strItem.equals(context.getString(R.string.menu_status))) {
					showBTStatusWindow(currentModelTemp.led.get(longClickPos));
				} else if (strItem.equals(context.getString(R.string.menu_log))) {
					LogUtil.showDialog(ProSeriesActivity.this);
				}
			}
			dialog.dismiss();
		}

		// Clone in which only the long-pressed light is selected.
		public UserModel getCloneModelLedIsSelected() {
			UserModel temp = currentModelTemp.userModelClone();
			for (int i = 0; i < temp.led.size(); i++) {
				temp.led.get(i).isSelected = 0;
			}
			temp.led.get(longClickPos).isSelected=1;
			return temp;
		}
	};
	
	/**
	 * The rename popup is created once and reused. OK applies the name only when uiHelper accepts
	 * it against the current model, and the input is cleared each time it opens.
	 */
	private void showRenamePopoupWindow() {
		int height = getWindow().getDecorView().getMeasuredHeight();
		int width = getWindow().getDecorView().getMeasuredWidth();
		if (rename_popoup_window == null) {
			rename_popoup_window = new SavePopupWindow(context, width, height,
					R.string.title_rename);
			rename_popoup_window
					.setOnButtonClickListener(new TypesButtonClickLisener() {

						@Override
						public void onOkButtonClick() {
							if (uiHelper
									.isRenameVailed(
											rename_popoup_window
													.getKeyInputString(),
											currentModelTemp)) {
								currentModelTemp.led.get(longClickPos).name = rename_popoup_window
										.getKeyInputString();
								Button button = carButtons.get(longClickPos);
								button.setText(rename_popoup_window.getKeyInputString());
								rename_popoup_window.dismissPopupWindow();
							}
						}

						@Override
						public void onCancelButtonClick() {
							rename_popoup_window.dismissPopupWindow();
						}

					});
		}
		rename_popoup_window.setkeyInputString("");
		rename_popoup_window.showPopupWindow();
	}
      
	/**
	 * Handles the screens started here: 8 car image, 5 colour, 4 multi-select, 9 move, 11/12/13
	 * prism/cycle/scan, the music list, and the return from app settings for the microphone.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only a non-cancelled car pick is applied; the path goes to both preference files and the
		// image is redrawn.
		if(resultCode != RESULT_CANCELED  && 8 == requestCode){
			currentModelTemp.typeId = data.getIntExtra("typeId", 0);
			currentCarImagePath = data.getStringExtra("carImagePath");
			SharedPreferences.Editor editor = mPreferences.edit();
	    	editor.putString(IMAGE_PATH_KEY, currentCarImagePath);
	    	editor.apply();
	    	SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			editor = sharedPreferences.edit();
			editor.putString(IMAGE_PATH_KEY, currentCarImagePath);
			editor.apply();
			uiHelper.setViewCarTypeImage(car_shape, currentModelTemp,currentCarImagePath);
		} else if(5 == requestCode){
			// The colour index from the broadcast applies only while the colour screen is open, so
			// it is reset however that screen returned. Result 7 means colours changed.
			mColorSelectedIndex = -1;
			if(resultCode == 7){
				uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
				startAutoSync();
				if(playerView.getVisibility()==View.VISIBLE || colorView.getVisibility()==View.VISIBLE) {
					lastCurrentModelTemp = currentModelTemp.userModelClone();
				}
			}
		}else if(4 == requestCode){
			if(resultCode == 7){
				uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
				startAutoSync();
				if(playerView.getVisibility()==View.VISIBLE || colorView.getVisibility()==View.VISIBLE) {
					lastCurrentModelTemp = currentModelTemp.userModelClone();
				}
			}
		}else if(9 == requestCode){
			if(resultCode == 7){
				if(currentModelTemp.led.get(longClickPos).point != -1){
					uiHelper.updateCarBtnPosition(carButtons.get(longClickPos), currentModelTemp.led.get(longClickPos), currentModelTemp.typeId, currentModelTemp, car_shape);
				}				
			}
		}else if(11 == requestCode){
			// For the mode screens, result 6 redraws from the model and result 7 starts auto-sync.
			if(resultCode == 6){
				updateViewByCurrentModel(currentModelTemp);
			}else if(resultCode == 7){
				Log.e("COLOUR_CHANGE", String.valueOf(requestCode));
				startAutoSync();
			}
		}else if(12 == requestCode){
			if(resultCode == 6){
				updateViewByCurrentModel(currentModelTemp);
			}else if(resultCode == 7){
				Log.e("COLOUR_CHANGE", String.valueOf(requestCode));
				startAutoSync();
			}
		}else if(13 == requestCode){
			if(resultCode == 6){
				updateViewByCurrentModel(currentModelTemp);
			}else if(resultCode == 7){
				Log.d("Type_S_LED", "ProSeriesActivity - onActivityResult -> COLOR_SCAN_BTNBG_CHANGE");
				uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
				startAutoSync();
			}
		}else if(REQUEST_MUSIC_LIST == requestCode){
			// A song was picked: the microphone panel and recording close, the player shows, and
			// the returned lists replace the current playlist.
			if(resultCode == RESULT_OK){
				if(colorView.getVisibility()==View.VISIBLE){
					colorView.setVisibility(View.INVISIBLE);
					stopRecording();
					stopLowVProtectionCheck();
				}
				if(playerView.getVisibility()==View.INVISIBLE) {
					playerView.setVisibility(View.VISIBLE);
				}
				String songTitle = data.getStringExtra("song_title");
				isPlayingIndex = data.getIntExtra("position", 0);
				songTitles = data.getStringArrayListExtra("song_title_array");
				songPaths = data.getStringArrayListExtra("song_path_array");
				// An existing player is released first; setupSongInformationToPlayer then creates
				// a new one.
				if(mediaPlayer != null){
					playToEndTime();
				}
				setupSongInformationToPlayer(songTitles.get(isPlayingIndex));
				playMusic(songTitle, songPaths.get(isPlayingIndex));
				startLowVProtectionCheck(true);
				// After music starts, the snapshot is taken of the music state, so a later cancel
				// returns to music mode.
				mPreviousModel = currentModelTemp.userModelClone();
			} else if(resultCode == RESULT_CANCELED){
				backToPreviousModel();
			}
		}else if(REQUEST_RECORD_AUDIO == requestCode){
			// Coming back from the settings screen re-offers the source choice.
			showMusicModeAlertDialog();
		}
		super.onActivityResult(requestCode,resultCode,data);
	}

	/**
	 * Rechecks the permissions instead of reading grantResults. On denial it explains and offers
	 * the app's settings page; cancel undoes the mode change.
	 */
	@Override
	public void onRequestPermissionsResult(int permissionCode, String[] permissions, int[] grantResults) {
		if (permissionCode == REQUEST_MUSIC_LIST) {
			if (!checkReadMediaAudioPermission(false)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(getString(R.string.pro_series_local_music));
				builder.setMessage(getString(R.string.msg_local_music_permission_description));
				builder.setNegativeButton(getString(R.string.button_cancel), (dialogInterface, which) ->{
					backToPreviousModel();
				});
				builder.setPositiveButton(getString(R.string.button_confirm), (dialogInterface, which) ->{
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", getApplication().getPackageName(), null);
					intent.setData(uri);
					// Started with the same code, so the return lands in onActivityResult's
					// REQUEST_MUSIC_LIST branch.
					startActivityForResult(intent, permissionCode);
				});
				builder.setCancelable(false);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
			} else {
				Intent intent = new Intent(ProSeriesActivity.this, MusicListViewActivity.class);
				startActivityForResult(intent, REQUEST_MUSIC_LIST);
			}
		} else if (permissionCode == REQUEST_RECORD_AUDIO) {
			// With the microphone permission granted, recording starts at once.
			if (!checkAudioRecordPermission(false)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(getString(R.string.pro_series_notification_channel_name));
				builder.setMessage(getString(R.string.pro_series_microphone_permission_description));
				builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						backToPreviousModel();
					}
				});
				builder.setPositiveButton(getString(R.string.button_confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getApplication().getPackageName(), null);
						intent.setData(uri);
						startActivityForResult(intent, REQUEST_RECORD_AUDIO);
					}
				});
				builder.setCancelable(false);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
						.setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
						.setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
			} else {
				checkMicrophonePermissionAndStartVoiceRecording();
			}
		}
	}

	/**
	 * Redraws the screen from a model and applies its mode. In music mode it may restart the
	 * preset's stored source; in any other mode it stops everything music-related.
	 */
	private void updateViewByCurrentModel(UserModel model){
		if(model != null){
			uiHelper.setViewCarTypeImage(car_shape, model, currentCarImagePath);
			if(carButtons.size() != 0){
				uiHelper.setViewSeriesCarButtonsColor(carButtons, model, car_shape);
			}
			uiHelper.setViewSeekBarProgress(speed, brightness, model);
			// activeMode is recalculated from the model, so later checks follow the model rather
			// than the last tapped button.
			activeMode = uiHelper.setViewModeButtonsBackground(modeButtons, model);
			Log.d(TAG, CLASS_NAME + "updateViewByCurrentModel -> activeMode:" +
					activeMode);
			if((activeMode+1)==5){
				Log.d(TAG, CLASS_NAME + "updateViewByCurrentModel -> currentModelTemp.name:" +
						model.name);
				ArrayList<HashMap<String, String>> musicModePreset = readMusicModePresetFile();
				if(musicModePreset != null){
					// The source is restored only when there is no working copy or it belongs to a
					// preset with another name, so repeated redraws do not restart the microphone.
					if(lastCurrentModelTemp == null || !lastCurrentModelTemp.name.equalsIgnoreCase(model.name)){
						lastCurrentModelTemp = model.userModelClone();
						Log.d(TAG, CLASS_NAME + "updateViewByCurrentModel -> lastCurrentModelTemp copy currentModelTemp");
						for (int i = 0 ; i < musicModePreset.size(); i++){
							HashMap<String, String> preset = musicModePreset.get(i);
							Iterator presetName =  preset.keySet().iterator();
							while(presetName.hasNext()){
								String tempPresetName=(String) presetName.next();
								if(tempPresetName.equals(model.name)){
									String value = preset.get(tempPresetName);
									Log.d(TAG, CLASS_NAME + "updateViewByCurrentModel -> " +
											"value:" + value);
									// Local music shows the player with the last played title,
									// rescans the Download folder and shows the duration. It does
									// not start playback.
									if(value.equalsIgnoreCase("Local Music")){
										if(colorView.getVisibility()==View.VISIBLE){
											colorView.setVisibility(View.INVISIBLE);
											stopRecording();
											stopLowVProtectionCheck();
										}
										if(playerView.getVisibility()==View.INVISIBLE){
											playerView.setVisibility(View.VISIBLE);
										}
										setColorSelectedButton();
										SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
										String songName = sharedPreferences.getString("ProSeries_Last_Song", null);
										if(songName != null){
											songTitle.setText(songName);
											songTitle.requestFocus();
											checkMediaLibraryPermissions();
											updateViewOfDurationTime();
										}
									}else if(value.equalsIgnoreCase("Microphone")){
										// Microphone presets switch panels and start recording
										// right away.
										checkMicrophonePermissionAndStartVoiceRecording();
									}
									break;
								}
							}
						}
					}
				}else{
					Log.e(TAG, CLASS_NAME + "updateViewByCurrentModel -> musicModePreset is null");
				}
			}else{
				// Outside music mode, playback, recording and polling stop, and the working copy
				// is dropped.
				playToEndTime();
				stopRecording();
				stopLowVProtectionCheck();
				if (playerView.getVisibility() ==View.VISIBLE) {
					playerView.setVisibility(View.INVISIBLE);
				}
				if (colorView.getVisibility() ==View.VISIBLE) {
					colorView.setVisibility(View.INVISIBLE);
				}
				lastCurrentModelTemp = null;
			}
		}
	}
	
	/**
	 * Shows one light's speed, brightness and mode.
	 */
	private void setViewLedDetails(int index) {
		speed.setProgress(currentModelTemp.led.get(index).speed);
		brightness.setProgress(currentModelTemp.led.get(index).brightness);
		// The top byte of mode holds the 1-based mode number. Example: 0x05xxxxxx gives 5, so
		// activeMode is 4 (music).
		activeMode = ((currentModelTemp.led.get(index).mode >> 24) & 0xFF) - 1;
		uiHelper.setViewModeBtnBackground(modeButtons, activeMode);
		Log.d(TAG, CLASS_NAME + "setViewLedDetails -> activeMode:" + activeMode);
	}
	
	/**
	 * Queues a command for every light of the model in list order.
	 */
	protected void addCmd(UserModel current) {
		for (int i = 0; i < current.led.size(); i++) {
			addCmd(current, i);
		}
	}

	protected void addCmd(UserModel current, int location) {
		addCmd(current.led.get(location));
	}

	protected void addCmd(LedModel model) {
		addCmd(model, false);
	}

	/**
	 * Builds one lighting command for a light. Nothing is queued when the light has no MAC or its
	 * service is closed.
	 */
	protected void addCmd(LedModel model, boolean isMusicPlayer) {
		boolean isClosePid4;
		String uuidStr = BleServiceConfig.CAR_PRO_SERIES_DEVICE_NAME.get(0);
		if(model == null|| model.uuid ==null){
		 return;
		}
		if(isFdProSeries(model.uuid)){
			isClosePid4 = BleServiceConfig.isServiceClose("8D96A001-0109-64C2-0001-9ACC4838521C" , uuidStr);
		}else{
			isClosePid4 = BleServiceConfig.isServiceClose("8D96A001-0106-64C2-0001-9ACC4838521C" , uuidStr);
		}
		if(isClosePid4){
			return;
		}
		BleCmd cmd;
		if(isFdProSeries(model.uuid)){
			cmd = new BleCmd("8D96A001-0109-64C2-0001-9ACC4838521C", "8D96B001-0109-64C2-0001-9ACC4838521C", model.uuid, 0, null);
		}else{
			cmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", model.uuid, 0, null);
		}
		// isMusicPlayer is true only for the music sampling path. addTopCmd queues the command
		// under the light's MAC.
		cmd.data = PackageCmdData.getSeriesBuff(cmd, model, isMusicPlayer);
		bleCmdList.addTopCmd(cmd, model.uuid);
	}

	/**
	 * Looks up the model's entry for this MAC and sends it; used right after a light passes its
	 * password check.
	 */
	protected void addCmdByMac(UserModel current, String mac) {
		LedModel ledModel = config.getModelFormConfig(current, mac);
		addCmd(ledModel);
	}
	/**
	 * Turns every light off from a clone, so the stored on flags survive for the next switch-on.
	 * The off commands are queued before the services close and the config is reset.
	 */
	private void closeAllLight() {
		if (currentModelTemp != null) {
			UserModel backModel = currentModelTemp.userModelClone();
			for (LedModel temp : backModel.led) {
				temp.isSelected = 1;
			}
			Constant.setAllOnOff(backModel, 0);
			addCmd(backModel);
			BleServiceConfig.closeService(5);
			BleServiceConfig.closeService(6);
			config.resetAllLedFromConfig(currentModelTemp);
			updateViewByCurrentModel(currentModelTemp);
		}
	}
	/**
	 * Replaces the auto-sync receiver with a fresh one bound to the current model. Unregistering
	 * an old one that is already gone throws, which is caught and logged.
	 */
	private void initSwitchAutoSyncClass(){
		try {
			if (switchAutoSyncClass != null)
				unregisterReceiver(switchAutoSyncClass);
		} catch (Exception e) {
			Log.e(TAG, "ProSeriesActivity - initSwitchAutoSyncClass -> refreshUIReceiver is already unregistered");
		}
		switchAutoSyncClass = new SwitchAutoSyncClass();
		switchAutoSyncClass.init(this, 5, bleCmdList, deviceList, currentModelTemp,null);
		switchAutoSyncClass.intentActivity(null, null, null, null, null, null, this);
		IntentFilter filter = switchAutoSyncClass.addSwitchControllerBroadcastReceiver(this);
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(switchAutoSyncClass, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(switchAutoSyncClass, filter);
		}
		Log.d(TAG, CLASS_NAME + "initSwitchAutoSyncClass -> refreshUIReceiver register");
	}
	/**
	 * Re-binds the auto-sync helper to the current model, which a preset switch may have replaced,
	 * then syncs the selected lights on a new thread. Nothing runs when no light is selected.
	 */
	private void startAutoSync(){
		if(switchAutoSyncClass!=null){
			switchAutoSyncClass.init(this, 5, bleCmdList, deviceList, currentModelTemp,null);
			final ArrayList<String> ledArray = new ArrayList<String>();

			for(int i=0;i<currentModelTemp.led.size();i++){
				if(currentModelTemp.led.get(i).isSelected==1){
					ledArray.add(currentModelTemp.led.get(i).uuid);
				}
			}
			if(ledArray.size()>0){
				runOnWorkThread(new Runnable() {
					@Override
					public void run() {
						switchAutoSyncClass.startSyncLED(ProSeriesActivity.this, ledArray);
					}
				});
			}
		}
	}
	/**
	 * Starts a new thread for each call.
	 */
	private void runOnWorkThread(Runnable runnable){
		new Thread(runnable).start();
	}
	/**
	 * Shows or hides the auto-sync progress message on the UI thread, so it can be called from any
	 * thread. The dialog is created once and reused.
	 */
	public void showDialogMessage(final boolean isVisibility) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isVisibility) {
					if (mMessageDialog == null) {
						mMessageDialog = new MessageDialog(ProSeriesActivity.this);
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
			}
		});
	}

	/**
	 * Registers bleReceiver, reloads the model if the static one is gone, redraws, and rebuilds
	 * the auto-sync receiver. The music service stops unless music mode is active.
	 */
	protected void onStart() {
		super.onStart();
		addBroadCastReceiver();
		if(currentModelTemp==null) {
			if(application==null) {
				application = ((TypesApplication) getApplication());
			}
			currentModelTemp = application.getOpProSeriesModelObj();
		}
		updateViewByCurrentModel(currentModelTemp);
		Log.d(TAG, CLASS_NAME + "onStart -> updateViewByCurrentModel");
		initSwitchAutoSyncClass();
		if((activeMode+1) != 5){
			stopMusicForegroundService();
		}
	}

	/**
	 * Unregisters the two receivers registered in onStart; if onStart had not registered them, the
	 * unregister calls would throw.
	 */
	protected void onStop() {
		BroadcastUtil.sendActivityOnStop(this);
		super.onStop();
		unregisterReceiver(bleReceiver);
		unregisterReceiver(switchAutoSyncClass);
	}
	
	/**
	 * Leaving the screen closes services 5 and 6, resets the config, disconnects every light,
	 * saves the config, restores the 500 ms send interval and stops music.
	 */
	public void finish() {
		super.finish();
		BleServiceConfig.closeService(5);
		BleServiceConfig.closeService(6);
		config.resetAllLedFromConfig(currentModelTemp);
		deviceList.disconnectAll();
		application.saveConfigFile();
		changeSendCommandTime("Normal");
		playToEndTime();
		stopRecording();
		if (playerView.getVisibility() ==View.VISIBLE) {
			playerView.setVisibility(View.INVISIBLE);
		}
		if (colorView.getVisibility() ==View.VISIBLE) {
			colorView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Unbinds the service and unregisters the receivers registered in onCreate, after stopping
	 * music and saving status.
	 */
	public void onDestroy() {

		unbindService(mServiceConnection);
		changeSendCommandTime("Normal");
		playToEndTime();
		stopRecording();
		stopLowVProtectionCheck();
		BroadcastUtil.unregisterToBackground(this);
		saveStatus(FirebaseEvent.SaveType.HOME_BACK);
		unregisterReceiver(mColorSelectedReceiver);
		unregisterReceiver(mReConnectReceiver);
		super.onDestroy();
	}
	/**
	 * Opens the password dialog unless one is already open. It takes 90% of the display width and
	 * 60% of its height and cannot be dismissed from outside.
	 */
	public void setPasswordDialog(){
		if(dialog == null){
			dialog = new Dialog(this,R.style.DialogTheme);
			final View dialogView = getLayoutInflater().inflate(R.layout.setpassword, null);
			dialog.setContentView(dialogView);

			dialog.show();
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			params.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.9);
			params.height = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.6);
			dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
			dialog.getWindow().setAttributes(params);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			final View tv_cancel = dialogView.findViewById(R.id.tv_cancel);
			tv_confirm = (Button) dialogView.findViewById(R.id.tv_confirm);
			TextView tv_note = (TextView) dialogView.findViewById(R.id.tv_note);
			tv_note.setText(R.string.pro_series_set_password_note);
			et_setpassword = (EditText) dialogView.findViewById(R.id.et_setpassword);
			// Prefilled with the stored password.
			String str = SharedPreferencesUtil.getPrefString(getApplicationContext(), Constant.PROSERIESPASSWORD, "");
			et_setpassword.setText(str);
			et_setpassword.addTextChangedListener(new EditChangedListener());
			tv_cancel.setOnClickListener(mySetPasswordListener);
			tv_confirm.setOnClickListener(mySetPasswordListener);
			// Without a stored password, confirm starts disabled and the keyboard is forced open
			// 200 ms later, once the dialog is laid out.
			if((initPassword == null || initPassword.length() == 0)){
				et_setpassword.setFocusable(true);
				et_setpassword.requestFocus();
				tv_confirm.setEnabled(false);
				tv_confirm.setAlpha(0.6f);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm =(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
					}
				}, 200);
			}
		}
	}

	/**
	 * Cancel and confirm for the password dialog.
	 */
	private final View.OnClickListener mySetPasswordListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.tv_cancel:
					// Looks for any connected light of type 5 or 6 on either service UUID.
					boolean isConnected = false;
					ArrayList<BleDevice> deviceList = BleDeviceList.getInstance().getDeviceList("8D96A001-0106-64C2-0001-9ACC4838521C");
					deviceList.addAll(BleDeviceList.getInstance().getDeviceList("8D96A001-0109-64C2-0001-9ACC4838521C"));
					for(int i =0;i < deviceList.size();i++){
						BleDevice device = deviceList.get(i);
						if(device.ledType == 5 || device.ledType == 6){
							if(device.connectState == 3){
								isConnected = true;
								break;
							}
						}
					}
					if(isConnected){
						// With a light connected and no stored password, cancel calls
						// setPasswordDialog, which returns at once because dialog is still set, so
						// the dialog stays open.
						if((initPassword == null || initPassword.length() == 0)){
							setPasswordDialog();
						}else{
							dialog.dismiss();
							dialog = null;
						}
					}else{
						dialog.dismiss();
						dialog = null;
					}
					break;
				case R.id.tv_confirm:
					/*密码确定，记录密码*/
					password = et_setpassword.getText().toString().trim();
					// The trimmed text is stored in two preference keys before being sent.
					password.getBytes();
					SharedPreferencesUtil.setPrefString(getApplicationContext(), Constant.PROSERIESPASSWORD, ProSeriesActivity.this.password);
					SharedPreferencesUtil.setPrefString(ProSeriesActivity.this, "setpassword", ProSeriesActivity.this.password);
					// The command goes from a clone with all lights selected; sendCheckPasswordCmd
					// still sends only to checked devices.
					UserModel currentModel = currentModelTemp.userModelClone();
					Constant.setTopAllSelected(currentModel,1);
					sendCheckPasswordCmd(currentModel, SETPASSWORD);
					if(password.equals("")){
						btn_setpassword.setBackgroundResource(R.drawable.smart_view_button);
						btn_setpassword.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.password_dialog_selector,0,0,0);
					}else {
						btn_setpassword.setBackgroundResource(R.drawable.smart_view_button_active);
						btn_setpassword.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.password_dialog_selector_active,0,0,0);
					}
					dialog.dismiss();
					dialog = null;
					// Set right away; bleReceiver sets it again when a light confirms.
					initPassword = ProSeriesActivity.this.password;
					break;
			}
		}
	};
	/*设置密码的输入框监听*/
	public class EditChangedListener implements TextWatcher {

		private CharSequence temp;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			temp = s;
		}

		/**
		 * Empty input can be confirmed only when a password is already stored, which clears it.
		 * Example: stored password and cleared field gives confirm enabled; no stored password and
		 * empty field gives confirm disabled.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(s.length()==0){
						if(initPassword != null && initPassword.length() != 0){
							tv_confirm.setEnabled(true);
							tv_confirm.setAlpha(1.0f);
						}else{
							tv_confirm.setEnabled(false);
							tv_confirm.setAlpha(0.6f);
						}
					}else{
						tv_confirm.setEnabled(true);
						tv_confirm.setAlpha(1.0f);
					}
				}

			});

		}

		@Override
		public void afterTextChanged(Editable s) {
			tv_confirm.setTextColor(Color.WHITE);
		}
	}
	/**
	 * Plays a song file and hooks it to the lights. The screen stays on, the foreground service
	 * restarts with the title, music-mode parameters and the 200 ms send interval are set, and the
	 * visualizer is attached. It expects the player that setupSongInformationToPlayer created.
	 */
	private void playMusic(String songTitle, String path) {
		Log.d(TAG, CLASS_NAME + "playMusic -> title:" + songTitle + " path:" + path);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startMusicForegroundService(ForegroundService.MusicModeType.MEDIA_PLAYER, songTitle);
		initParameters();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer paramMediaPlayer) {
				Log.d(TAG, CLASS_NAME + "playMusic -> onCompletion");
				playToEndTime();
				// move on to the next song after a short delay
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						playNextSong();
					}
				}, 500);
			}
			
		});
		// An IOException from the source only logs, leaving the player not started.
		try {
            mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer.start();
			ProSeriesActivity.this.runOnUiThread(new Runnable(){
	            
	            @Override
	            public void run() {
	            	playButton.setBackground(getResources().getDrawable(R.drawable.music_pause));
	            }
	        });
			updateViewOfDurationTime();
			updateViewOfCurrentTime();
			initVisualizer(mediaPlayer);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Creates the player or stops and resets the existing one. The title is saved as the last song
	 * and shown, with the play icon.
	 */
	private void setupSongInformationToPlayer(final String title){
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        ProSeriesActivity.this.runOnUiThread(new Runnable(){
            
            @Override
            public void run() {
                saveLastSong(title);
				songTitle.setText(title);
				songTitle.requestFocus();
            	playButton.setBackground(getResources().getDrawable(R.drawable.musicplay));
            }
        });
    }
    /**
     * updateViewByCurrentModel shows this title when a local-music preset is reopened.
     */
    private void saveLastSong(String songName){
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("ProSeries_Last_Song", songName);
		editor.apply();
	}
	/**
	 * Attaches a visualizer to the player's audio session. It captures FFT data only, at the
	 * smallest capture size and the highest rate. A failure releases it and leaves the field null;
	 * the play button then replays the song instead of resuming.
	 */
	private void initVisualizer(MediaPlayer paramMediaPlayer) {
		int audioSessionId = paramMediaPlayer.getAudioSessionId();
		try {
			if (visualizer == null) {
				visualizer = new Visualizer(audioSessionId);
			}
			visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
			visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
				public void onFftDataCapture(Visualizer arg0, byte[] fftData, int samplingRate) {
					// Frames whose bytes after the first two are all zero keep the previous level.
					// Levels below 1 are scaled by 100. Example: 0.5 becomes 50.
					if(isGetMusic(fftData)){
						avg1 = getMusicDb(fftData);
					}
					if(avg1 < 1.0){
			            avg1 = avg1*100;
			        }
			        calculateAvgAndSendCommand();
                }

				public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveformData, int samplingRate) {
					Log.e(TAG, "ProSeriesActivity - onWaveFormDataCapture -> ");
				}
			}, Visualizer.getMaxCaptureRate(), false, true);
			visualizer.setEnabled(true);
		} catch (Exception e) {
			Log.e(TAG, "ProSeriesActivity - initVisualizer -> ex:" + e.getMessage());
			if (visualizer != null) {
				visualizer.release();
				visualizer = null;
			}
		}
	}
	/**
	 * Returns the largest FFT magnitude scaled to 0..1 by dividing by 253 and capping at 1.
	 */
	private double getMusicDb(byte[] fftData){
		double dB;
		// The visualizer's FFT layout puts the real DC term in byte 0 and the real Nyquist term in
		// byte 1, with real and imaginary pairs after that.
		int[] model = new int[fftData.length / 2 + 1];
		model[0] = Math.abs(fftData[1]);
		int j = 2;
		for (int i = 1; j < fftData.length;) {
			model[i] = (int) Math.hypot(fftData[j], fftData[j + 1]);
			j += 2;
			++i;
		}
		// maxIndex holds the largest magnitude, not its position. Example: a pair (90, 90) gives
		// hypot 127.28, cast to 127, then 127/253, about 0.50.
		int maxIndex = 0;
		for(int i = 0; i < model.length; i++){
			if(model[i] > maxIndex){
				maxIndex = model[i];
			}
		}

		dB = ((maxIndex / (double)253));
		if(1 < dB){
			dB = 1;
		}
		return dB;
	}
	
	/**
	 * True when any byte after the first two is non-zero, meaning the frame carries sound.
	 */
	private boolean isGetMusic(byte[] fftData){
		for(int i = 2; i < fftData.length; i++){
			if(fftData[i] != 0){
				return true;
			}
		}
		return false;
	}
	/**
	 * Resets the averaging and colour-cycle state before each song or recording. The first six
	 * light names are captured for matching, and the send interval switches to 200 ms.
	 */
	private void initParameters() {
		colorCount = 0;
		setColor1 = true;
		setColor2 = true;
		setColor3 = true;
		setColor4 = true;
		setColor5 = true;
		setColor6 = true;
		avgCount = 0.0;
		// 100.0 marks the average as unseeded; the first sample replaces it.
		average = 100.0;
		averageTemp = 0.0;
		avg1 = 0.0;
		if(currentModelTemp.led.size() > 0 )
			ledName1 = currentModelTemp.led.get(0).name;
		if(currentModelTemp.led.size() > 1 )
			ledName2 = currentModelTemp.led.get(1).name;
		if(currentModelTemp.led.size() > 2 )
			ledName3 = currentModelTemp.led.get(2).name;
		if(currentModelTemp.led.size() > 3 )
			ledName4 = currentModelTemp.led.get(3).name;
		if(currentModelTemp.led.size() > 4 )
			ledName5 = currentModelTemp.led.get(4).name;
		if(currentModelTemp.led.size() > 5 )
			ledName6 = currentModelTemp.led.get(5).name;
		setColorSelectedButton();
		changeSendCommandTime("Music");
	}
	/**
	 * Restarts the shared command send timer with 200 ms in music mode or 500 ms otherwise. The
	 * count of music-mode lights is only logged.
	 */
	private void changeSendCommandTime(String mode){
		if(bleCmdList.sendTimer != null){
			bleCmdList.sendTimer.cancel();
			bleCmdList.sendTimer.purge();
			bleCmdList.sendTimer = null;
		}
		if(mode.equalsIgnoreCase("Music")){
			int musicModelCount = 0;
			for(int i = 0;i < currentModelTemp.led.size(); i ++){
				int modeValue = (currentModelTemp.led.get(i).mode >> 24) & 0xFF;
				if (modeValue == 5) {
					musicModelCount = musicModelCount + 1;
				}
			}
			Log.d(TAG, CLASS_NAME + "changeSendCommandTime -> musicModeCount:" + musicModelCount);
			bleCmdList.cmdTime = 200;
		}else{
			PackageCmdData.newProtocol = "";
			bleCmdList.cmdTime = 500;
		}
		bleCmdList.startSendTimer();
	}
	/**
	 * Shows the song length and uses it as the seek bar's maximum, in milliseconds. Example:
	 * 3723000 ms gives 1 h 2 min 3 s, "01:02:03"; 215000 ms gives "03:35".
	 */
	private void updateViewOfDurationTime(){
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				long duration = 0;
				if(mediaPlayer != null){
					duration = mediaPlayer.getDuration();
					processSeekBar.setMax(mediaPlayer.getDuration());
				}
				int hour = (int) (duration / (60 * 60 * 1000));
				int minute = (int) ((duration - hour * 60 * 60 * 1000) / (60 * 1000));
				int second = (int) ((duration - hour * 60 * 60 * 1000 - minute * 60 * 1000) / (1000));
				if(hour > 0){
					durationTime.setText(String.format("%02d:%02d:%02d", hour, minute, second));
				}else{
					durationTime.setText(String.format("%02d:%02d", minute, second));
				}
			}
			
		});
	}
    /**
     * Replaces any running position timer with one that ticks every second on its own thread and
     * posts the position to the UI.
     */
    private void updateViewOfCurrentTime(){
        if (playTimer != null) {
        	playTimer.cancel();
        	playTimer.purge();
        	playTimer = null;
        }
        playTimer = new Timer();
        TimerTask timerTask = new TimerTask(){
            @Override
            public void run() {
                int mCurrentPosition = 0;
                try{
                    // Copied to a local so a concurrent playToEndTime setting the field to null
                    // cannot hit this tick. A released player throws IllegalStateException, which
                    // ends the tick.
                    MediaPlayer player = mediaPlayer;
                    if (player == null) {
                        return;
                    }
                    mCurrentPosition = player.getCurrentPosition();
                }catch (IllegalStateException e){
                    e.printStackTrace();
                    return;
                }
                final int positionTemp = mCurrentPosition;
                int hour = (int) (positionTemp / (60 * 60 * 1000));
                int minute = (int) ((positionTemp - hour * 60 * 60 * 1000) / (60 * 1000));
                int second = (int) ((positionTemp - hour * 60 * 60 * 1000 - minute * 60 * 1000) / (1000));
                ProSeriesActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        if(hour > 0){
                        	currentTime.setText(String.format("%02d:%02d:%02d", hour, minute, second));
                        }else{
                        	currentTime.setText(String.format("%02d:%02d", minute, second));
                        }
                        processSeekBar.setProgress(positionTemp);
                        // Once playback has paused or ended, the timer stops itself and the time
                        // shows zero.
                        if(mediaPlayer != null && !mediaPlayer.isPlaying()){
                            if (playTimer != null) {
                            	playTimer.cancel();
                            	playTimer.purge();
                            	playTimer = null;
                            }
                            if(hour > 0){
                            	currentTime.setText("00:00:00");
                            }else{
                            	currentTime.setText("00:00");
                            }
                        }
                    }
                    
                });
            }
            
        };
        playTimer.schedule(timerTask, 0, 1000);
    }
    /**
     * Wraps to the first song after the last. Example: index 2 of 3 songs becomes 3, which is
     * above 2, so it becomes 0. With false, an already scheduled voltage poll is left alone.
     */
    private void playNextSong(){
    	isPlayingIndex++;
    	if(isPlayingIndex > songTitles.size() - 1){
    		isPlayingIndex = 0;
    	}
    	setupSongInformationToPlayer(songTitles.get(isPlayingIndex));
    	playMusic(songTitles.get(isPlayingIndex), songPaths.get(isPlayingIndex));
    	startLowVProtectionCheck(false);
    }
    /**
     * Wraps to the last song before the first. Example: index 0 becomes -1, then size - 1.
     */
    private void playPreviousSong(){
    	isPlayingIndex--;
    	if(isPlayingIndex < 0){
    		isPlayingIndex = songTitles.size() - 1;
    	}
    	setupSongInformationToPlayer(songTitles.get(isPlayingIndex));
    	playMusic(songTitles.get(isPlayingIndex), songPaths.get(isPlayingIndex));
    	startLowVProtectionCheck(false);
    }
	/**
	 * Stops and releases the player and visualizer, cancels the position timer, restores the play
	 * icon and lets the screen sleep. Every field involved is null afterwards, so calling it again
	 * does nothing more.
	 */
	private void playToEndTime(){
		Log.d(TAG, CLASS_NAME + "playToEndTime...stop player");
		PackageCmdData.newProtocol = "";
    	if(mediaPlayer != null){
    		if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
    		mediaPlayer.reset();
    		mediaPlayer.release();
			mediaPlayer = null;
        }
    	if (playTimer != null) {
        	playTimer.cancel();
        	playTimer.purge();
        	playTimer = null;
        }
    	if(visualizer != null){
    		visualizer.setEnabled(false);
    		visualizer.release();
			visualizer = null;
    	}
    	ProSeriesActivity.this.runOnUiThread(new Runnable(){
            
            @Override
            public void run() {
            	playButton.setBackground(getResources().getDrawable(R.drawable.musicplay));
            }
        });  
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	/**
	 * Asks for the audio permissions with request code 0, or lists the songs when they are already
	 * granted.
	 */
	private void checkMediaLibraryPermissions(){
		if ((checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) ||
				(checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED)) {
			requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
					Manifest.permission.MODIFY_AUDIO_SETTINGS}, 0);
		} else {
			getSongList();
		}
	}
	/**
	 * Rebuilds the playlist from the Download folder on external storage and points isPlayingIndex
	 * at the title shown. It then stops playback and prepares the player for that title without
	 * starting it.
	 */
	private void getSongList(){
		String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
		sdCard = Environment.getExternalStorageDirectory().getAbsolutePath().toString();
		String path = sdCard + "/Download/";
		File rootFolder = new File(path);
		File[] songList = rootFolder.listFiles();
		isPlayingIndex = 0;
		// listFiles returns null when the folder is missing or cannot be read; the old playlist is
		// kept then.
		if(songList == null){
			Log.e(TAG, "ProSeriesActivity - getSongList -> songList is null");
			return;
		}
		if(songList.length == 0){
			Log.e(TAG, "ProSeriesActivity - getSongList -> songList.length is 0");
			return;
		}
		songTitles = new ArrayList<String>();
		songPaths = new ArrayList<String>();
		for(int i = 0; i < songList.length; i++){
			String songTitle = songList[i].getName();
			String songPath = path + songList[i].getName();
			// Only regular files whose names end with ".mp3" are kept. The title matching the shown
			// one, ignoring case, sets the index; the last match wins.
			if(songList[i].isFile() && songPath.endsWith(".mp3")){
				songTitles.add(songTitle);
				songPaths.add(songPath);
			}
		}
		for (int i = 0; i < songTitles.size(); i++){
			String songTitle = songTitles.get(i);
			if(this.songTitle.getText().toString().equalsIgnoreCase(songTitle)){
				isPlayingIndex = i;
				Log.d(TAG, CLASS_NAME + "getSongList -> isPlayingIndex:" + isPlayingIndex);
			}
		}
		// The player is stopped before the seek bar and duration are reset.
		playToEndTime();
		processSeekBar.setProgress(0);
		durationTime.setText("00:00");
		if(songTitle != null){
			setupSongInformationToPlayer(songTitle.getText().toString());
		}
	}

	/**
	 * Requests the audio permissions, or switches from the player panel to the colour panel,
	 * starts recording and polls voltage at once.
	 */
	private void checkMicrophonePermissionAndStartVoiceRecording(){
		if ((checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) ||
				(checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED)) {
			requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
					Manifest.permission.MODIFY_AUDIO_SETTINGS}, REQUEST_RECORD_AUDIO);
		} else {
			if(playerView.getVisibility()==View.VISIBLE){
				playToEndTime();
				playerView.setVisibility(View.INVISIBLE);
			}
			colorView.setVisibility(View.VISIBLE);
			startRecording();
			startLowVProtectionCheck(true);
		}
	}

	/**
	 * Starts the foreground service, opens the microphone with a 512-byte buffer, then starts the
	 * sampling thread. isRecording is set before that thread starts, so its loop runs.
	 */
	private void startRecording(){
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		startMusicForegroundService(ForegroundService.MusicModeType.MICROPHONE, "");
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                RECORDER_SAMPLERATE, RECORDER_CHANNELS,
                RECORDER_AUDIO_ENCODING, BufferElements2Rec * BytesPerElement);
		recorder.startRecording();
		isRecording = true;
		initParameters();
		avgThread = new Thread(new Runnable(){
			@Override
			public void run() {
				startGetDecibels();
			}
		}, "Get avg Thread");
		avgThread.start();
	}
	/**
	 * Sampling loop. Each pass reads 256 samples, turns their mean square into a level with
	 * 10·log10, and feeds it to calculateAvgAndSendCommand, then waits 40 ms (about 25 passes per
	 * second).
	 */
	private void startGetDecibels(){
		short sData[] = new short[BufferElements2Rec];
		while (isRecording) {
			// Read into a local so a recorder cleared by stopRecording ends the loop instead of
			// being used.
			AudioRecord activeRecorder = this.recorder;
			if (activeRecorder == null) {
				break;
			}
			int bufferReadResult = activeRecorder.read(sData, 0, BufferElements2Rec);
			long v = 0;
			for (int i = 0; i < BufferElements2Rec; i++) {
				v += sData[i] * sData[i];
			}
			// Example: samples all 100 give a mean square of 10000 and a level of 40.
			double amplitude = v / (double) bufferReadResult;
			avg1 = (10 * Math.log10(amplitude));
			// Levels above 43 are folded down. Example: 50 becomes 40 - 7 = 33.
			if(avg1 > 43){
				avg1 = 40 - (avg1 - 43);
			}
			synchronized(mLock){
				try {
					ProSeriesActivity.this.runOnUiThread(new Runnable(){

						@Override
						public void run() {
							decibelsText.setText("avg:"+avg1);
						}

					});
					calculateAvgAndSendCommand();
					// stopRecording interrupts this wait. The exception is caught, and the loop
					// then sees isRecording false and exits.
					mLock.wait(40);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Turns the latest level into a brightness and colour for each music-mode light of the working
	 * copy and sends them. Both models must exist.
	 */
	private void calculateAvgAndSendCommand(){
		if (lastCurrentModelTemp == null) {
			Log.e(TAG, CLASS_NAME + "calculateAvgAndSendCommand -> lastCurrentModelTemp is null");
			return;
		}
		if (currentModelTemp == null) {
			Log.e(TAG, CLASS_NAME + "calculateAvgAndSendCommand -> currentModelTemp is null");
			return;
		}
		int tempColorIndex = 0;
		// The first call after initParameters seeds the average with the current level and picks a
		// colour.
		if(average == 100.0){
			average = avg1;
			tempColorIndex = automaticChangeColor();
		}
		// Eleven samples are summed. On the eleventh, avgCount becomes 11, so the average is
		// refreshed as the sum over 11 and the counters restart.
		if(avgCount < 11){
			averageTemp = averageTemp + avg1;
			avgCount++;
		}
		if(avgCount > 10){
			average = averageTemp / avgCount;
			averageTemp = 0.0;
			avgCount = 0.0;
		}	
		// Every eleventh call picks a new colour and re-arms each light's one-shot flag. On the
		// other calls tempColorIndex stays 0, but the cleared flags keep it from being applied.
		if(colorCount < 11){
			colorCount++;
		}
		if(colorCount > 10){
			tempColorIndex = automaticChangeColor();
			colorCount = 0;
			setColor1 = true;
			setColor2 = true;
			setColor3 = true;
			setColor4 = true;
			setColor5 = true;
			setColor6 = true;
		}
		// The gap between the average and the current level picks the brightness. Example: average
		// 35 and level 32.5 give 2.5, so 60.
		double valueTemp = average - avg1;
		float result = offsetResult(valueTemp);

		// With the microphone active, fixed level bands override that. Example: level 32.5 falls
		// in 30..33 and gives 30; above 40 gives 0; below 30 keeps the gap result.
		if(null!=recorder){
			if(avg1>40){
				result = 0;
			}else if(avg1>=30 && avg1<33){
				result = 30;
			}else if(avg1>=33 && avg1<36){
				result = 20;
			}else if(avg1>=36 && avg1<40){
				result = 5;
			}
		}

		// Only lights whose mode byte is 5 follow the music; others are neither changed nor sent.
		for(int i = 0;i < lastCurrentModelTemp.led.size(); i ++){
			int modeValue = (lastCurrentModelTemp.led.get(i).mode >> 24) & 0xFF;
			if (modeValue == 5) {
				lastCurrentModelTemp.led.get(i).brightness = (int)result;
				// Multi-colour lights are matched to their flag by the names captured in
				// initParameters and take the new colour once per cycle.
				if(lastCurrentModelTemp.led.get(i).isMusicMultiColor){
					if(lastCurrentModelTemp.led.get(i).name.equalsIgnoreCase(ledName1)){
						if(setColor1){
							lastCurrentModelTemp.led.get(i).colorIndex = tempColorIndex;
							setColor1 = false;
						}
					}else if(lastCurrentModelTemp.led.get(i).name.equalsIgnoreCase(ledName2)){
						if(setColor2){
							lastCurrentModelTemp.led.get(i).colorIndex = tempColorIndex;
							setColor2 = false;
						}
					}else if(lastCurrentModelTemp.led.get(i).name.equalsIgnoreCase(ledName3)){
						if(setColor3){
							lastCurrentModelTemp.led.get(i).colorIndex = tempColorIndex;
							setColor3 = false;
						}
					}else if(lastCurrentModelTemp.led.get(i).name.equalsIgnoreCase(ledName4)){
						if(setColor4){
							lastCurrentModelTemp.led.get(i).colorIndex = tempColorIndex;
							setColor4 = false;
						}
					}else if(lastCurrentModelTemp.led.get(i).name.equalsIgnoreCase(ledName5)){
						if(setColor5){
							lastCurrentModelTemp.led.get(i).colorIndex = tempColorIndex;
							setColor5 = false;
						}
					}else if(lastCurrentModelTemp.led.get(i).name.equalsIgnoreCase(ledName6)){
						if(setColor6){
							lastCurrentModelTemp.led.get(i).colorIndex = tempColorIndex;
							setColor6 = false;
						}
					}
				}else{
					// Single-colour lights use the broadcast colour, or else the colour of the
					// light at the same index in currentModelTemp.
					if(mColorSelectedIndex != -1){
						lastCurrentModelTemp.led.get(i).colorIndex = mColorSelectedIndex;
					}else{
						lastCurrentModelTemp.led.get(i).colorIndex = currentModelTemp.led.get(i).colorIndex;
					}
				}
				// Sent with isMusicPlayer true.
				addCmd(lastCurrentModelTemp.led.get(i), true);
			}
		}
	}
	/**
	 * Math.random gives [0,1), so min + r·11 lies in [1,12) and the int is 1 to 11. The result is
	 * that times 4, one of 4, 8, …, 44.
	 */
	private int automaticChangeColor(){
		double min = 1;
		double max = 11;	
		int colorindex = (int)(min + (Math.random() * ((max - min)+1)));
		return colorindex * 4;
	}
    /**
     * Packs each sample as two bytes, low byte first, and zeroes the input array as it goes.
     */
    private byte[] short2byte(short[] sData) {
    	int shortArraySize = sData.length;
    	byte[] bytes = new byte[shortArraySize * 2];
    	for (int i = 0; i < shortArraySize; i++) {
    	    bytes[i * 2] = (byte) (sData[i] & 0x00FF);
    	    bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
    	    sData[i] = 0;
    	}
    	return bytes;
    }
    /**
     * Writes raw 16-bit PCM from the recorder to Download/myRecord.pcm for as long as isRecording
     * stays true.
     */
    private void writeAudioDataToFile() {
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath().toString()+"/Download/myRecord.pcm";
        short sData[] = new short[BufferElements2Rec];
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        while (isRecording) {
        	recorder.read(sData, 0, BufferElements2Rec);
        	System.out.println("Short writing to file" + sData.toString());
            try {
                byte[] bData = short2byte(sData);
                os.write(bData, 0, BufferElements2Rec * BytesPerElement);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * isRecording is cleared before the recorder is released, so the sampling loop stops reading.
	 * The interrupt breaks its current wait. The screen flag and the foreground service are
	 * cleared even when nothing was recording.
	 */
	private void stopRecording(){
		PackageCmdData.newProtocol = "";
		if(null != recorder){
            isRecording = false;
            recorder.stop();
            recorder.release();
            recorder=null;
            recordingThread = null;
            avgThread.interrupt();
            avgThread = null;
        }
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		stopMusicForegroundService();
	}

    /**
     * Reports the status of each light in the stored model that is added or flagged as needing it,
     * clearing the flag. Lights with no known device name are skipped.
     */
    private void saveStatus(FirebaseEvent.SaveType saveType) {
        UserModel currentModel = application.readOpProSeriesModelObj();
        for (int i = 0; i < currentModel.led.size(); i++) {
            LedModel ledModel = currentModel.led.get(i);
            if (ledModel.state == LedModel.LED_STAT_ADDED || TypesApplication.getInstance().needSaveStatus(ledModel.uuid)) {
                TypesApplication.getInstance().setNeedSaveStatus(ledModel.uuid, false);
                String bleName = mBleNameMap.get(ledModel.uuid);
                if (bleName != null) {
                    FirebaseEvent.saveStatusWithSaveType(this, saveType, FirebaseEvent.Type.H, i + 1, ledModel, bleName);
                }
            }
        }
    }

    /**
     * Reports only the first time a MAC is added and only when both name and MAC are known. The
     * slot number is the first position still in the none state, plus 1.
     */
    private void saveStatusWithFirstTime(String macAddress) {
        String bleName = mBleNameMap.get(macAddress);
        if (!application.isFirstAddDevice(macAddress) || TextUtils.isEmpty(bleName) || TextUtils.isEmpty(macAddress)) {
            return;
        }
        UserModel currentModel = currentModelTemp.userModelClone();
        for (int i = 0; i < currentModel.led.size(); i++) {
            if (currentModel.led.get(i).state == LedModel.LED_STAT_NONE) {
                FirebaseEvent.saveStatusWithFirstTime(this, true, FirebaseEvent.Type.H,
						bleName, macAddress, i + 1);
                break;
            }
        }
    }

	/**
	 * Marks the queue as being in query mode and starts voltage polling. With triggerNow false, a
	 * poll already scheduled keeps its timing; otherwise polling restarts immediately.
	 */
	private void startLowVProtectionCheck(boolean triggerNow) {
		bleCmdList.bigQuery = true;
		if (!triggerNow && mLowVProtectionHandler.hasMessages(0)) {
			return;
		}
		mLowVProtectionHandler.removeMessages(0);
		mLowVProtectionHandler.removeMessages(1);
		mLowVProtectionHandler.sendEmptyMessage(0);
	}

	/**
	 * Leaves query mode and removes any pending poll and evaluation.
	 */
	private void stopLowVProtectionCheck() {
		bleCmdList.bigQuery = false;
		mLowVProtectionHandler.removeMessages(0);
		mLowVProtectionHandler.removeMessages(1);
	}

	// message 0 polls the voltage of the music-mode lights, message 1 evaluates the answers
	private final Handler mLowVProtectionHandler = new Handler(Looper.getMainLooper()) {
		// Message 0 polls, message 1 judges the answers. Messages arriving after the screen is
		// destroyed are dropped.
		@Override
		public void handleMessage(Message msg) {
			if (isDestroyed()) {
				return;
			}
			switch (msg.what) {
				case 0:
					// Cleared so only answers to this poll are judged ten seconds later.
					mLedLowVProtectionInfo.clear();
					if(currentModelTemp != null) {
						for (int i = 0; i < currentModelTemp.led.size(); i++) {
							LedModel ledModel = currentModelTemp.led.get(i);
							int modeValue = (ledModel.mode >> 24) & 0xFF;
							if (modeValue == 5) {
								sendGetCurrentVoltageCmdByLedMac(ledModel.uuid);
							}
						}
					}
					// Reschedules itself every five minutes and the evaluation ten seconds after
					// this poll.
					sendEmptyMessageDelayed(0, LOW_V_PROTECTION_CHECK_PERIOD);
					sendEmptyMessageDelayed(1, LOW_V_PROTECTION_CHECK_TIMEOUT);
					break;

				case 1:
					if(currentModelTemp == null){
						return;
					}
					ArrayList<LedModel> list = new ArrayList<LedModel>();
					boolean isTri = false;
					for (Map.Entry<String, int[]> entry : mLedLowVProtectionInfo.entrySet()) {
						String str = entry.getKey();
						int[] info = entry.getValue();
						int currentV = info[0];
						int llLevel = info[4];
						int lLevel = info[2];
						// A very-low threshold of 0 is treated as unset. Example: current 100 with
						// very-low 105 triggers a stop; current 110 with low 115 and very-low 105
						// only warns.
						if (llLevel != 0 && currentV < llLevel) {
							for(int i = 0; i < currentModelTemp.led.size(); i ++){
								LedModel ledModel = currentModelTemp.led.get(i);
								if(str.equals(ledModel.uuid)){
									list.add(ledModel);
									break;
								}
							}
							isTri = true;
						} else if (lLevel != 0 && currentV < lLevel) {
							for(int i = 0; i < currentModelTemp.led.size(); i ++){
								LedModel ledModel = currentModelTemp.led.get(i);
								if(str.equals(ledModel.uuid)){
									list.add(ledModel);
									break;
								}
							}
						}
					}
					// Any light below a threshold shows one alert at a time. Only a very-low
					// reading also stops music and closes its panels.
					if (list.size() > 0){
						if (isTri){
							playToEndTime();
							stopRecording();
							stopLowVProtectionCheck();
							if (playerView.getVisibility() ==View.VISIBLE) {
								playerView.setVisibility(View.INVISIBLE);
							}
							if (colorView.getVisibility() == View.VISIBLE) {
								colorView.setVisibility(View.INVISIBLE);
							}
						}
						if(mLowVProtectionDialog == null || !mLowVProtectionDialog.isShowing()){
							mLowVProtectionDialog = new AlertDialog.Builder(ProSeriesActivity.this)
									.setTitle(R.string.pro_series_low_voltage_alert_title)
									.setMessage(R.string.pro_series_low_voltage_alert_message)
									.setPositiveButton(R.string.button_ok, null).show();
						}
					}

					break;
			}
		}
	};

	/**
	 * Replaces any running music foreground service with one for this source and title.
	 * "ProSeries" is passed as the screen name, the class name without "Activity".
	 */
	private void startMusicForegroundService(ForegroundService.MusicModeType musicModeType, String songTitle){
		if(mServiceIntent != null){
			stopService(mServiceIntent);
		}
		mServiceIntent = new Intent(this, ForegroundService.class);
		mServiceIntent.putExtra("Mode", musicModeType.value);
		mServiceIntent.putExtra("Song_title", songTitle);
		mServiceIntent.putExtra("Activity",
				getClass().getSimpleName().replace("Activity",""));
		ContextCompat.startForegroundService(this, mServiceIntent);
	}

	/**
	 * Stops the music service if one was started here; otherwise does nothing.
	 */
	private void stopMusicForegroundService(){
		if (mServiceIntent != null){
			stopService(mServiceIntent);
			mServiceIntent = null;
		}
	}

	/**
	 * True when the MAC is in the device list of the second service UUID. Every command builder
	 * uses it to pick the service and characteristic pair; null is false.
	 */
	private static boolean isFdProSeries(final String s) {
		if (s != null) {
			ArrayList<BleDevice> deviceList = BleDeviceList.getInstance().getDeviceList("8D96A001-0109-64C2-0001-9ACC4838521C");
			Iterator<BleDevice> iterator = deviceList.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().mac.equals(s)) {
					return true;
				}
			}
		}

		return false;
	}

    /**
     * Maps the average-minus-level gap to a brightness: gaps from 0 to 6 rise in steps of 10 from
     * 40 to 90, larger gaps give 100. Negative gaps between -4 and -0.5 give 30, 20, 10 or 5, and
     * gaps below -4 give 0.
     */
    private float offsetResult(double valueTemp) {
    	float result = 0.0f;
    	if(valueTemp > 0){
    		if(valueTemp > 0 && valueTemp < 1){
    			result = 40.0f;
    		}else if(valueTemp > 1 && valueTemp < 2){
    			result = 50.0f;
    		}else if(valueTemp > 2 && valueTemp < 3){
    			result = 60.0f;
    		}else if(valueTemp > 3 && valueTemp < 4){
    			result = 70.0f;
    		}else if(valueTemp > 4 && valueTemp < 5){
    			result = 80.0f;
    		}else if(valueTemp > 5 && valueTemp < 6){
    			result = 90.0f;
    		}else{
    			result = 100.0f;
    		}
    	}else if(valueTemp < 0){
    		if(valueTemp > -4 && valueTemp < -3){
    			result = 30.0f;
    		}else if(valueTemp > -3 && valueTemp < -2){
    			result = 20.0f;
    		}else if(valueTemp > -2 && valueTemp < -1){
    			result = 10.0f;
    		}else if(valueTemp > -1 && valueTemp < -0.5){
    			result = 5.0f;
    		}
    	}
    	return result;
	}

	/**
	 * Refreshes the assistant shortcuts every time the screen returns to the front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mAssistantClass.refreshShortcut(this);
	}

	/**
	 * Sets single or multi colour on both the stored model and the music working copy so they
	 * agree, then updates the highlighted button.
	 */
	private class playerViewColorSelectedOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.player_multi_color:
					if (currentModelTemp != null) {
						for (LedModel ledModel : currentModelTemp.led) {
							ledModel.isMusicMultiColor = true;
						}
					}
					if(lastCurrentModelTemp != null){
						for (LedModel ledModel : lastCurrentModelTemp.led) {
							ledModel.isMusicMultiColor = true;
						}
					}
					break;
				case R.id.player_single_color:
					if (currentModelTemp != null) {
						for (LedModel ledModel : currentModelTemp.led) {
							ledModel.isMusicMultiColor = false;
						}
					}
					if(lastCurrentModelTemp != null){
						for (LedModel ledModel : lastCurrentModelTemp.led) {
							ledModel.isMusicMultiColor = false;
						}
					}
					break;
			}
			setColorSelectedButton();
		}
	}

	/**
	 * Same as the player panel's handler, for the microphone colour panel.
	 */
	private class colorViewColorSelectedOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.multi_color:
					if (currentModelTemp != null) {
						for (LedModel ledModel : currentModelTemp.led) {
							ledModel.isMusicMultiColor = true;
						}
					}
					if(lastCurrentModelTemp != null){
						for (LedModel ledModel : lastCurrentModelTemp.led) {
							ledModel.isMusicMultiColor = true;
						}
					}
					break;
				case R.id.single_color:
					if (currentModelTemp != null) {
						for (LedModel ledModel : currentModelTemp.led) {
							ledModel.isMusicMultiColor = false;
						}
					}
					if(lastCurrentModelTemp != null){
						for (LedModel ledModel : lastCurrentModelTemp.led) {
							ledModel.isMusicMultiColor = false;
						}
					}
					break;
			}
			setColorSelectedButton();
		}
	}

	/**
	 * Disables both skip buttons, stops the player, switches song after 1000 ms and re-enables the
	 * buttons at 1500 ms, so taps in between are ignored.
	 */
	private class forwardAndBackwardButtonOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ProSeriesActivity.this.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					backwardButton.setAlpha((float)0.6);
					backwardButton.setEnabled(false);
					forwardButton.setAlpha((float)0.6);
					forwardButton.setEnabled(false);
				}

			});
			playToEndTime();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					int id = v.getId();
					switch (id) {
						case R.id.backward_button:
							playPreviousSong();
							break;

						case R.id.forward_button:
							playNextSong();
							break;
					}
				}

			}, 1000);
			handler.postDelayed(new Runnable(){

				@Override
				public void run() {
					ProSeriesActivity.this.runOnUiThread(new Runnable(){

						@Override
						public void run() {
							backwardButton.setAlpha((float)1);
							backwardButton.setEnabled(true);
							forwardButton.setAlpha((float)1);
							forwardButton.setEnabled(true);
						}

					});
				}

			}, 1500);
		}

	}

	/**
	 * Toggles play and pause. Nothing happens without a player; after a song ends, playToEndTime
	 * has already released it.
	 */
	private class playButtonOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(mediaPlayer != null){
				if(mediaPlayer.isPlaying()){
					PackageCmdData.newProtocol = "";
					mediaPlayer.pause();
					ProSeriesActivity.this.runOnUiThread(new Runnable(){
			            
			            @Override
			            public void run() {
			            	playButton.setBackground(getResources().getDrawable(R.drawable.musicplay));
			            }
			        });
					if (visualizer != null)
						visualizer.setEnabled(false);
					if (playTimer != null) {
			        	playTimer.cancel();
			        	playTimer.purge();
			        	playTimer = null;
			        }
					stopLowVProtectionCheck();
				}else{
					// Without a visualizer, the song is played again from the start, which also
					// attaches one; otherwise playback resumes.
					if(visualizer == null){
						playMusic(ProSeriesActivity.this.songTitles.get(isPlayingIndex), ProSeriesActivity.this.songPaths.get(isPlayingIndex));
					}else{
						mediaPlayer.start();
						visualizer.setEnabled(true);
					}
					startLowVProtectionCheck(true);
					ProSeriesActivity.this.runOnUiThread(new Runnable(){

			            @Override
			            public void run() {
			            	playButton.setBackground(getResources().getDrawable(R.drawable.music_pause));
			            }
			        });
					updateViewOfDurationTime();
					updateViewOfCurrentTime();
				}
			}
		}

	}

	/**
	 * Opens the song list; a pick returns through onActivityResult with REQUEST_MUSIC_LIST.
	 */
	private class playerLibraryOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ProSeriesActivity.this, MusicListViewActivity.class);
			ProSeriesActivity.this.startActivityForResult(intent, REQUEST_MUSIC_LIST);
		}

	}

	/**
	 * During a drag only the time label follows; the player seeks once, when the drag ends.
	 */
	private class processSeekBar implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar arg0, int progress, boolean isUser) {
			if(!isUser){
				return;
			}
			final int hour = (int) (progress / (60 * 60 * 1000));
			final int minute = (int) ((progress - hour * 60 * 60 * 1000) / (60 * 1000));
			final int second = (int) ((progress - hour * 60 * 60 * 1000 - minute * 60 * 1000) / (1000));
			ProSeriesActivity.this.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if(hour > 0){
						currentTime.setText(String.format("%02d:%02d:%02d", hour, minute, second));
					}else{
						currentTime.setText(String.format("%02d:%02d", minute, second));
					}
				}
			});
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar arg0) {
			if(mediaPlayer != null){
				mediaPlayer.seekTo(arg0.getProgress());
			}
		}

	}

}
