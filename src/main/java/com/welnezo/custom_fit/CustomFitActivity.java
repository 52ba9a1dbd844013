package com.welnezo.custom_fit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnezo.AssistantClass;
import com.welnezo.BaseActivity;
import com.welnezo.MessageDialog;
import com.welnezo.application.TypesApplication;
import com.welnezo.data.ConnectState;
import com.welnezo.data.UserModel;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.db.entity.CustomFitPreset;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BlueToothService;
import com.welnezo.tools.ConfigFileHelper;
import com.welnezo.tools.UIHelper;
import com.welnezo.view.DeveloperHintPopupWindow;
import com.welnezo.view.LowVProtectionPopupWindow;
import com.welnezo.view.SavePopupWindow;
import com.welnezo.view.StatusPopupWindow;
import io.reactivex.rxjava3.disposables.Disposable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Screen state for the custom fit controls. The blank final fields below have no value here, so
 * Java requires every constructor to assign each one exactly once.
 */
public class CustomFitActivity extends BaseActivity {
    /**
     * This uses getClass(), so a subclass logs under its own simple name, not this one.
     */
    private final String LOG_TAG = getClass().getSimpleName();
    public static final String DEVICE_MAC = "DEVICE_MAC";
    public static final String DEVICE_IS_CONNECT = "DEVICE_IS_CONNECT";
    public static final String TURN_OFF_ALL = "TURN_OFF_ALL";
    public static final String LED_TYPE = "CUSTOM_FIT";
    /**
     * These two codes must stay distinct so each returned result maps back to its own request.
     */
    private static final int REQUEST_MUSIC_LIST = 0x1001;
    private static final int REQUEST_RECORD_AUDIO = 0x1002;
    /**
     * Both values use the same unit, so one check period lasts 30 timeouts (300000 / 10000).
     */
    private static final int LOW_V_PROTECTION_CHECK_PERIOD = 300000;
    private static final int LOW_V_PROTECTION_CHECK_TIMEOUT = 10000;

    private static final String VERIFYSTATE4 = "verifyfail4";
    /**
     * This is static, so one value is shared by every instance and outlives any single activity.
     */
    public static ConnectState deviceConnectState = ConnectState.DO_NOT_CONNECT;

    private View mCalibrationView, mViewMaster;
    private TextView decibelsText;
    private TextView btn_setpassword, save_preset;
    private Dialog dialog;
    private SeekBar speed, brightness;
    private Button playerMultiColor, playerSingleColor;
    private Button colorViewMultiColor, colorViewSingleColor;
    private TextView songTitle;
    private Timer playTimer;
    private int isPlayingIndex;
    private View playerView;
    private View colorView;
    private int colorCount;
    private MediaPlayer mediaPlayer;
    private ImageButton forwardButton, backwardButton;
    private ImageButton playButton;
    private SeekBar processSeekBar;
    private TextView currentTime, durationTime;
    private TextView select_color;
    private AlertDialog enterPasswordAlert;
    private TextView current_model;
    private ArrayList<String> modelList = new ArrayList<>();
    private ArrayList<Button> modeButtons;
    private ArrayList<Button> carButtons;
    private BlueToothService mService = null;
    private ImageView car_shape, select_car, img_google_assistant;
    private BluetoothAdapter mBluetoothAdapter = null;

    private Visualizer visualizer;
    private int activeMode = 1;
    private String password = "";
    private final int SETPASSWORD;
    private String initPassword;
    private ArrayList<String> songTitles;
    private ArrayList<String> songPaths;
    private String ledName1, ledName2, ledName3, ledName4;
    private String ledName5, ledName6;
    private StatusPopupWindow status_popup_window;
    private DeveloperHintPopupWindow developer_hint_popup_window;
    private SavePopupWindow rename_popoup_window;
    private LowVProtectionPopupWindow low_v_protection_popup_window;
    private final String IMAGE_PATH_KEY;
    private final String PREFS_NAME;
    private MessageDialog mMessageDialog;
    private final String TAG;
    private final String CLASS_NAME;

    /**
     * At 8000 Hz mono with 16-bit PCM, each sample takes 2 bytes, so one second of audio is 16000
     * bytes.
     */
    private static final int RECORDER_SAMPLERATE = 8000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private final int BufferElements2Rec;
    private final int BytesPerElement;
    private AudioRecord recorder;
    private boolean isRecording = false;

    private double avgCount, averageTemp, avg1, average;
    private AlertDialog mCalibrationDialog;

    private Thread musicThread, avgThread;
    /**
     * This is final, so every block that synchronizes on it locks the same monitor.
     */
    private final Object mLock;

    private TypesApplication application;
    private List<CustomFitPreset> presetList;
    private AlertDialog save_preset_dialog;
    private int mColorSelectedIndex;

    /**
     * Each map holds one entry per key, and a later put with the same key replaces the earlier
     * array.
     */
    private final Map<String, int[]> mLedVoltageInfo;
    private final Map<String, String[]> mLedVersionInfo;
    private final Map<String, int[]> mLedLowVProtectionInfo;

    private BleCmdList bleCmdList;
    private BleDeviceList deviceList;

    private boolean setColor1, setColor2, setColor3, setColor4, setColor5, setColor6;
    private final View.OnClickListener masterListener;
    private final DialogInterface.OnClickListener lis;

    /**
     * This is a set, so adding the same index twice leaves a single entry.
     */
    private final HashSet<Integer> mGroupLedSet;

    private boolean mIsMusicMode;
    private boolean mStopMusicCmd;
    private final int mMusicCmdDelayTime;

    private SharedPreferences mPreferences;

    private Dialog mLowVProtectionDialog;
    private final Handler mLowVProtectionHandler;

    /**
     * This is static and shared across instances, unlike the per-instance lastCurrentModelTemp.
     */
    private static UserModel currentModelTemp;
    private UserModel lastCurrentModelTemp;

    /**
     * Calling dispose on these ends the subscription. Otherwise the callbacks can still run after
     * the screen is gone.
     */
    private Disposable mPresetDisposable;
    private AppDatabase mDatabase;

    private CustomFit mCustomFit;
    private boolean mDeveloperFunctionEnabled;

    private UserModel mPreviousModel;

    private AssistantClass mAssistantClass;

    private UIHelper uiHelper;
    private ConfigFileHelper config;

    private Context context;

    private int mBrightValue;
    private int mSpeedValue;

    private Intent mServiceIntent;

    private String mCurrentAddress;
    private String currentCarImagePath;

    private ArrayList<String> lstItemMenuString;
    private int longClickPos;

    private ImageView imgHyperSetting;
    private EditText et_setpassword;
    private Disposable mDisposable;
    private final Map<String, String> mBleNameMap;

    /**
     * These are final single instances. unregisterReceiver and unbindService only accept the same
     * object that was registered or bound.
     */
    private final BroadcastReceiver bleReceiver;
    private final BroadcastReceiver mColorSelectedReceiver;
    private final BroadcastReceiver mReConnectReceiver;
    private final ServiceConnection mServiceConnection;
    private final View.OnLongClickListener mCarButtonsLongListener;
    private final View.OnClickListener mCarButtonsListener;
    private final View.OnClickListener mModeButtonsListener;
    private final View.OnClickListener mListener;
}
