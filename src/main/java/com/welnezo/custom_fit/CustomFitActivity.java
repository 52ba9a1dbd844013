/*
 * Keeps one working UserModel, the static currentModelTemp, in step with three things: this
 * device's CustomFit database record, the on-screen controls and the LED hardware. Most user
 * actions edit that model, save it through saveCustomFit and queue a BLE command built by
 * PackageCmdData into the shared BleCmdList. BLE replies and connection events arrive as
 * broadcasts in bleReceiver, which fills the version and voltage caches, drives the calibration
 * dialog and triggers the length and password follow-ups. In music mode 5, either a MediaPlayer
 * with a Visualizer or an AudioRecord thread feeds a sound level into calculateAvgAndSendCommand,
 * which rewrites brightness and colour in lastCurrentModelTemp and streams it to the LEDs. While
 * music runs, a main-thread handler polls LED voltages and stops the music when a reply falls
 * below its configured limit.
 */
package com.welnezo.custom_fit;

import android.Manifest;
import android.Manifest.permission;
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
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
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
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.welnezo.AssistantClass;
import com.welnezo.AssistantTipsActivity;
import com.welnezo.BaseActivity;
import com.welnezo.CarSelectActivity;
import com.welnezo.ColorSelectActivity;
import com.welnezo.ForegroundService;
import com.welnezo.MessageDialog;
import com.welnezo.ModePrismCycleActivity;
import com.welnezo.ModeScanActivity;
import com.welnezo.MovePostionActivity;
import com.welnezo.MultipleSelectActivity;
import com.welnezo.MusicListViewActivity;
import com.welnezo.R;
import com.welnezo.WebviewActivity;
import com.welnezo.application.TypesApplication;
import com.welnezo.data.BleDevice;
import com.welnezo.data.ConnectState;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.db.entity.CustomFitLed;
import com.welnezo.db.entity.CustomFitPreset;
import com.welnezo.jni.TypesJni;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.service.BlueToothService;
import com.welnezo.tools.BroadcastUtil;
import com.welnezo.tools.ConfigFileHelper;
import com.welnezo.tools.Constant;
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
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for a custom-fit LED setup: per-LED buttons over a car image, mode buttons, speed and
 * brightness bars, and a local-music or microphone panel for music mode. Changes are saved to the
 * database and sent as BLE commands.
 * <p>
 * Screen for a CustomFit LED set. Mode numbers in the code are activeMode + 1, so button index 0
 * is mode 1. Results from sub-screens come back by request code: 4 multiple select, 5 color, 8
 * car, 9 move, 11 prism, 12 cycle, 13 scan, 14 hyper.
 */
public class CustomFitActivity extends BaseActivity {
    private final String LOG_TAG = getClass().getSimpleName();
    /**
     * Key of the device address extra, the same literal that onCreate reads from the launching
     * intent and passes on to the sub-screens.
     */
    public static final String DEVICE_MAC = "DEVICE_MAC";
    public static final String DEVICE_IS_CONNECT = "DEVICE_IS_CONNECT";
    public static final String TURN_OFF_ALL = "TURN_OFF_ALL";
    public static final String LED_TYPE = "CUSTOM_FIT";
    /**
     * Used both as the request code for the song list screen and as the permission request code in
     * checkReadMediaAudioPermission, so onActivityResult and onRequestPermissionsResult each
     * branch on it.
     */
    private static final int REQUEST_MUSIC_LIST = 0x1001;
    /**
     * Used for the microphone permission request and for the app settings screen opened after a
     * denial; returning from settings reopens the music source dialog.
     */
    private static final int REQUEST_RECORD_AUDIO = 0x1002;
    /**
     * Interval between voltage polling rounds in milliseconds: 300000 ms is 5 minutes.
     */
    private static final int LOW_V_PROTECTION_CHECK_PERIOD = 300000;
    /**
     * Delay from sending a polling round to checking its replies: 10000 ms is 10 seconds. A reply
     * that arrives after this check stays in mLedLowVProtectionInfo only until the next round
     * clears the map, so it is never checked.
     */
    private static final int LOW_V_PROTECTION_CHECK_TIMEOUT = 10000;

    /**
     * Same key that passwordCheckSuccess writes "success" under as a literal string.
     */
    private static final String VERIFYSTATE4 = "verifyfail4";
    /**
     * This is static, so one value is shared by every instance and outlives any single activity.
     * <p>
     * Static, so the value is shared by every instance of this activity and outlives any single
     * one of them.
     * <p>
     * Static, so the connection state outlives this activity instance and is shared by every
     * instance.
     */
    public static ConnectState deviceConnectState = ConnectState.DO_NOT_CONNECT;

    /**
     * mCalibrationView is inflated anew by each showHyperLightCalibrationDialog call. bleReceiver
     * only touches it while mCalibrationDialog is showing. mViewMaster is the master switch, and
     * the database subscription in onCreate sets its selected state from mCustomFit.isMasterOn().
     */
    private View mCalibrationView, mViewMaster;
    private TextView decibelsText;
    private TextView btn_setpassword, save_preset;
    /**
     * Password dialog. It is non-null while open, which makes setPasswordDialog refuse to open a
     * second one; the confirm and cancel buttons set it back to null.
     */
    private Dialog dialog;
    private SeekBar speed, brightness;
    private Button playerMultiColor, playerSingleColor;
    private Button colorViewMultiColor, colorViewSingleColor;
    private TextView songTitle;
    private Timer playTimer;
    /**
     * Position in songTitles and songPaths, which are parallel lists that hold one title and one
     * path per song at the same index.
     */
    private int isPlayingIndex;
    private View playerView;
    /**
     * view container
     */
    private View colorView;
    /**
     * Counts sound samples since the last random colour pick in calculateAvgAndSendCommand;
     * initParameters resets it to 0.
     */
    private int colorCount;
    /**
     * Created lazily in setupSongInformationToPlayer and released and nulled in playToEndTime, so
     * null means no song is loaded. playMusic needs it to be non-null on entry.
     */
    private MediaPlayer mediaPlayer;
    private ImageButton forwardButton, backwardButton;
    private ImageButton playButton;
    private SeekBar processSeekBar;
    private TextView currentTime, durationTime;
    private TextView select_color;
    private AlertDialog enterPasswordAlert;
    private TextView current_model;
    private ArrayList<String> modelList = new ArrayList<>();
    /**
     * Index i selects mode i + 1 for indexes 0 to 7. Index 8 is the hyper button, which the mode
     * listener maps to mode 10.
     */
    private ArrayList<Button> modeButtons;
    /**
     * One button per LED, in the same order as currentModelTemp.led, so a button's index in this
     * list is the LED index that the listeners and menus use.
     */
    private ArrayList<Button> carButtons;
    private BlueToothService mService = null;
    private ImageView car_shape, select_car, img_google_assistant;
    private BluetoothAdapter mBluetoothAdapter = null;

    // Sound Active control properties
    private Visualizer visualizer;
    /**
     * Zero-based mode: the mode number the code compares and sends is activeMode + 1, so 4 is
     * music mode 5 and 9 is hyper mode 10. updateViewByCurrentModel and setViewLedDetails
     * overwrite it from the model.
     */
    private int activeMode = 1;
    /**
     * Text last confirmed in the password dialog. It becomes the stored password and initPassword
     * only when bleReceiver gets setpasswordsuccess4; the confirm button also sets initPassword
     * right away.
     */
    private String password = "";
    private final int SETPASSWORD = 3;
    /**
     * Password in force as far as the screen knows. It pre-fills the dialog and decides whether an
     * empty entry may be confirmed, which lets an existing password be cleared.
     */
    private String initPassword = "";
    private ArrayList<String> songTitles = new ArrayList<>();
    private ArrayList<String> songPaths = new ArrayList<>();
    /**
     * Names of up to six LEDs, captured by initParameters. calculateAvgAndSendCommand matches
     * music-mode LEDs by these names to pick their one-shot colour flags.
     */
    private String ledName1, ledName2, ledName3, ledName4;
    private String ledName5, ledName6;
    private StatusPopupWindow status_popup_window;
    private DeveloperHintPopupWindow developer_hint_popup_window;
    private SavePopupWindow rename_popoup_window;
    private LowVProtectionPopupWindow low_v_protection_popup_window;
    /**
     * Same literal key that onCreate and onActivityResult use for the car image path in both
     * preference files.
     */
    private final String IMAGE_PATH_KEY = "carImagePathCustomFit";
    private final String PREFS_NAME = "com.welnezo.preferences";
    private MessageDialog mMessageDialog;
    private final String TAG = "Type_S_LED";
    private final String CLASS_NAME = "CustomFitActivity - ";

    private static final int RECORDER_SAMPLERATE = 8000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private final int BufferElements2Rec = 256;
    private final int BytesPerElement = 2;
    private AudioRecord recorder = null;
    /**
     * volatile because startGetDecibels reads it in its loop on the recording thread while
     * stopRecording clears it on the main thread.
     */
    private volatile boolean isRecording = false;

    /**
     * Sound-level state for calculateAvgAndSendCommand. avg1 is the latest sample. averageTemp and
     * avgCount accumulate samples. average is the baseline that each new sample is compared with,
     * and it starts at REFERENCE_VALUE to mean not set.
     */
    private double avgCount, averageTemp, avg1, average;
    private AlertDialog mCalibrationDialog;

    /**
     * Thread that sends the first music frame. Later frames are sent directly by whichever thread
     * calls calculateAvgAndSendCommand; playToEndTime interrupts this thread and nulls it.
     */
    private Thread musicThread = null;
    /**
     * Reads the microphone in startGetDecibels. stopRecording interrupts it and clears it after
     * stopping the recorder.
     */
    private Thread avgThread = null;
    /**
     * Monitor that startGetDecibels waits on for AUDIO_POLL_RATE_MS between samples; the wait
     * releases the monitor, and an interrupt ends it early.
     */
    private final Object mLock = new Object();

    private TypesApplication application;
    /**
     * Replaced as a whole by the preset subscription in onCreate. Positions reported by the preset
     * dialog and the assistant index into this list.
     */
    private List<CustomFitPreset> presetList = new ArrayList<>();
    private AlertDialog save_preset_dialog;
    /**
     * -1 means no colour broadcast has come in since the colour screen last returned. Otherwise,
     * single-colour music frames use this colour index in place of each LED's own.
     */
    private int mColorSelectedIndex = -1;

    /**
     * Each map holds one entry per key, and a later put with the same key replaces the earlier
     * array.
     * <p>
     * Each array is {currentVoltage, recoverV, lLevel, lTime, llLevel, llTime}, keyed by LED
     * address. This map keeps the last reply for the status views.
     */
    private final Map<String, int[]> mLedVoltageInfo = new HashMap<>();
    /**
     * LED address mapped to {mcuVersion, btVersion}. It is filled on get_version_success4 and its
     * presence enables the status entry in the long-press menu.
     */
    private final Map<String, String[]> mLedVersionInfo = new HashMap<>();
    /**
     * Holds the same arrays as mLedVoltageInfo, but is cleared at the start of every polling
     * round, so the check in message 1 only sees replies to that round.
     */
    private final Map<String, int[]> mLedLowVProtectionInfo = new HashMap<>();

    /**
     * Process-wide command queue. changeSendCommandTime replaces its sendTimer and cmdTime, and
     * the low-voltage check toggles its bigQuery flag.
     */
    private BleCmdList bleCmdList;
    private BleDeviceList deviceList;

    /**
     * One flag per name in ledName1 to ledName6. True lets the next music frame give that LED the
     * newly picked colour, after which the flag stays false until the next pick sets all six
     * again.
     */
    private boolean setColor1, setColor2, setColor3, setColor4, setColor5, setColor6;
    /**
     * Master switch. Turning it on enables Bluetooth and sends every LED on; turning it off sends
     * every LED off. mStopMusicCmd is raised for mMusicCmdDelayTime (300 ms) so music frames
     * produced in that window do not overwrite the on/off command.
     */
    private final View.OnClickListener masterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mStopMusicCmd = true;
            v.setSelected(!v.isSelected());
            if (v.isSelected()) {
                // If the adapter cannot be enabled, the switch is put back to off and no command
                // is sent.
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
    /**
     * Handles the long-press menu. Entries are matched by their localized text, so the strings
     * from Constant.getLstItemMenuString must equal these resources. longClickPos, set by
     * creatItemLongClickMenu, names the LED the entry acts on.
     */
    private final DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {

        // Copies the working model with only the long-pressed LED selected, so the command built
        // from it addresses that LED while currentModelTemp keeps its own selection.
        public UserModel getCloneModelLedIsSelected(){
            UserModel temp = currentModelTemp.userModelClone();
            for (int i = 0; i < temp.led.size(); ++i) {
                temp.led.get(i).isSelected = 0;
            }
            temp.led.get(longClickPos).isSelected = 1;
            return temp;
        }

         // Any entry other than reset acts and then the dialog is dismissed; reset only dismisses
         // it.
         @Override
         public void onClick(DialogInterface dialog, int which) {
             String indexString = lstItemMenuString.get(which);
             if (!indexString.equals(context.getString(R.string.menu_reset)) ){
                 if (indexString.equals(context.getString(R.string.menu_on))){
                     // Turning on a grouped LED turns on every member of its group, so a group
                     // never shows mixed on/off states from this menu.
                     currentModelTemp.led.get(longClickPos).isOn = 1;
                     if (mGroupLedSet.contains(longClickPos)) {
                         for (int ledNum : mGroupLedSet) {
                             currentModelTemp.led.get(ledNum).isOn = 1;
                         }
                     }
                     uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
                     UserModel temp = getCloneModelLedIsSelected();
                     addCmd(temp);
                     // While a music panel is open, frames are built from lastCurrentModelTemp, so
                     // it is re-copied to carry the new on/off state; otherwise the next frame
                     // would undo the change.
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
                     // The move screen saves the new position to the database and returns result 7
                     // under request 9, where the button for longClickPos is repositioned.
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
                     // The multiple-select screen saves the new group to the database. Result 7
                     // under request 4 rebuilds mGroupLedSet and sends equalized lengths.
                     Intent i = new Intent(context, MultipleSelectActivity.class);
                     i.putExtra("LEDTYPE", 9);
                     i.putExtra("carImagePath", (currentCarImagePath != null) ? currentCarImagePath : mPreferences.getString(IMAGE_PATH_KEY, currentCarImagePath));
                     i.putExtra("DEVICE_MAC", mCurrentAddress);
                     startActivityForResult(i, 4);
                 } else if (indexString.equals(context.getString(R.string.menu_ungroup))) {
                     PackageCmdData.newProtocol = "";
                     // Ungroup deselects the connected LEDs, empties groupItems in the record,
                     // saves it and clears mGroupLedSet.
                     getTopLedList();
                     Constant.setTopAllSelected(currentModelTemp, 0);
                     uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
                     mCustomFit.setDataFromUserModel(currentModelTemp);
                     mCustomFit.groupItems = "";
                     saveCustomFit(mCustomFit);
                     mGroupLedSet.clear();
                     if (playerView.getVisibility() == View.VISIBLE || colorView.getVisibility() == View.VISIBLE) {
                         lastCurrentModelTemp = currentModelTemp.userModelClone();
                     }
                     // Reads the stored record synchronously and sends its section lengths without
                     // setGroupLength, so each LED gets its own stored lengths again.
                     CustomFit temp = ((CustomFit)mDatabase.deviceDao().
                             getDeviceFromMac(mCurrentAddress).blockingFirst());
                     addSetModeLengthCmd(temp);

                 } else if (indexString.equals(context.getString(R.string.menu_low_v_protection))){
                     // This entry appears only in developer mode and only after a voltage reply
                     // has been cached for the LED.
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

    /**
     * This is a set, so adding the same index twice leaves a single entry.
     * <p>
     * Indexes into currentModelTemp.led of the LEDs that act as one group; a tap or on/off on any
     * member applies to all of them.
     */
    private final HashSet<Integer> mGroupLedSet = new HashSet<>();

    private boolean mIsMusicMode = false;
    private boolean mStopMusicCmd = false;
    private final int mMusicCmdDelayTime = 300;

    private SharedPreferences mPreferences;

    private Dialog mLowVProtectionDialog;
    // what 0: requests voltages of LEDs in mode 5 and reschedules itself; what 1: checks the replies against the low-voltage levels
    private final Handler mLowVProtectionHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages can still be queued after destroy, because only stopLowVProtectionCheck
            // removes them; isDestroyed drops them.
            if (isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    mLedLowVProtectionInfo.clear();
                    if (currentModelTemp != null) {
                        for (int i = 0; i < currentModelTemp.led.size(); i++) {
                            LedModel ledModel = currentModelTemp.led.get(i);
                            // The top byte of mode is the mode number; for example, 0x05000000
                            // gives 5. Only LEDs in music mode are polled.
                            if (((ledModel.mode >> 24) & 0xff) == 5) {
                                sendGetCurrentVoltageCmdByLedMac(ledModel.uuid);
                            }
                        }
                    }
                    // Schedules the next round in 5 minutes and this round's check in 10 seconds.
                    // Message 0 therefore repeats until stopLowVProtectionCheck or
                    // startLowVProtectionCheck removes it.
                    sendEmptyMessageDelayed(0, LOW_V_PROTECTION_CHECK_PERIOD);
                    sendEmptyMessageDelayed(1, LOW_V_PROTECTION_CHECK_TIMEOUT);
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
                        // A non-zero llLevel is the stronger limit: falling below it alerts and
                        // also stops the music. For example, currentVoltage 110 with llLevel 115
                        // stops the music; with llLevel 0 and lLevel 120, only the alert is shown.
                        // A level of 0 turns its check off.
                        if (llLevel != 0 && currentVoltage < llLevel) {
                            for (int i = 0; i < currentModelTemp.led.size(); i++) {
                                LedModel ledModel = currentModelTemp.led.get(i);
                                if (macAddress.equals(ledModel.uuid)) {
                                    alertList.add(ledModel);
                                    break;
                                }
                            }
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
                        // Stopping ends playback, recording and polling and hides both panels. The
                        // LEDs' stored mode is left as it was.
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
                        // Builds a new alert only if none is showing, so a later round does not
                        // stack a second dialog on the first.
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

    /**
     * This is static and shared across instances, unlike the per-instance lastCurrentModelTemp.
     * <p>
     * Static, so the working model is shared by every instance and outlives this one; the
     * reconnect receiver reloads it from the application when it is null.
     * <p>
     * Static as well: the subscription in onCreate and the developer handler both read and replace
     * it.
     * <p>
     * Static, so the working model survives activity recreation and is shared by all instances.
     * Every send path in this class reads it.
     * <p>
     * Static field shared by all instances of the activity and kept across them while the process
     * lives.
     * <p>
     * Static, so it is shared by every instance of this activity and outlives it.
     */
    private static UserModel currentModelTemp;
    /**
     * Copy of the working model that music frames are built from. calculateAvgAndSendCommand
     * rewrites its brightness and colours in place and returns at once while it is null. It is
     * cleared when leaving music mode or loading a preset.
     */
    private UserModel lastCurrentModelTemp;

    private Disposable mPresetDisposable;
    private AppDatabase mDatabase;

    /**
     * Database record for this device. The subscription in onCreate replaces it on every database
     * change, and saveCustomFit writes it back.
     */
    private CustomFit mCustomFit;
    /**
     * Set by holding the title image for 10 seconds. It unlocks the version and low-voltage
     * entries in the long-press menu and the version request after each verification.
     */
    private boolean mDeveloperFunctionEnabled = false;

    /**
     * Snapshot taken before a mode switch and after a song starts. backToPreviousModel copies its
     * modes back when music setup is cancelled or denied, then clears it.
     */
    private UserModel mPreviousModel = null;

    private AssistantClass mAssistantClass;

    private UIHelper uiHelper;
    private ConfigFileHelper config;

    private Context context;

    /**
     * Bar values last taken from the model. In mode 10, both bars snap back to these values so the
     * user cannot move them.
     */
    private int mBrightValue;
    private int mSpeedValue;

    /**
     * Intent of the music foreground service. Non-null means a service was started and not yet
     * stopped, and startMusicForegroundService stops that one before starting another.
     */
    private Intent mServiceIntent = null;

    private String mCurrentAddress;
    /**
     * Null until a car is picked on the car screen. Callers fall back to the value stored under
     * IMAGE_PATH_KEY when it is null.
     */
    private String currentCarImagePath = null;

    private ArrayList<String> lstItemMenuString;
    /**
     * LED index of the last long press. The menu listener, the rename popup and the move result
     * all read it later, so it must stay unchanged until those finish.
     */
    private int longClickPos;

    private ImageView imgHyperSetting;
    private EditText et_setpassword;
    private Disposable mDisposable;
    /**
     * LED address mapped to its advertised name, filled in passwordCheckSuccess. saveStatus
     * reports only LEDs found here.
     */
    private final Map<String, String> mBleNameMap = new HashMap<>();

    /**
     * Registered by addBroadCastReceiver in onStart and unregistered in onStop, so device replies
     * are handled only while the screen is started. Each action string is distinct, so an intent
     * enters at most one branch.
     */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String mac = intent.getStringExtra("GATT_ADDR");
            // The device acknowledged the password sent from the dialog. Only now is it saved to
            // preferences and to the record as the stored password.
            if (action.equals("setpasswordsuccess4")){
                SharedPreferencesUtil.setPrefString(CustomFitActivity.this, Constant.CUSTOMFITPASSWORD, password);
                checkPasswordButton(password);
                mCustomFit.password = password.getBytes();
                saveCustomFit(mCustomFit);
                initPassword = password;
                Log.d(TAG, CLASS_NAME + "ACTION_DATA_SETPASSWORDSUCCESS4 -> initPassword:" + initPassword);
            }
            if (action.equals("set_voltage_success4")) {
                String address = intent.getStringExtra("address");
                // After a successful write of new limits, the values are read back; that reply
                // refreshes the open popup below.
                sendGetCurrentVoltageCmdByLedMac(address);
            }
            if (action.equals("get_voltage_success4")) {
                // Integer.parseInt throws NumberFormatException for a missing or non-numeric
                // extra. That skips the whole reply, so no partly filled array is stored.
                try {
                    String address = intent.getStringExtra("address");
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
                    // The same array object goes into both maps: mLedVoltageInfo keeps it for the
                    // menu and popup, and mLedLowVProtectionInfo keeps it for the next polling
                    // check.
                    mLedVoltageInfo.put(address, values);
                    mLedLowVProtectionInfo.put(address, values);
                    Log.d(TAG, CLASS_NAME + "ACTION_DATA_GET_VOLTAGE_SUCCESS4 -> currentVoltage:" + currentVoltage);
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
                    // btVersion comes from the scanned device entry, not from the reply. A voltage
                    // request follows so that the low-voltage menu entry can appear as well.
                    String btVersion = deviceList.getDevice(address).btVersion;
                    mLedVersionInfo.put(address, new String[]{mcuVersion, btVersion});
                    sendGetCurrentVoltageCmdByLedMac(address);
                    Log.d(TAG, CLASS_NAME + "ACTION_DATA_GET_VERSION_SUCCESS4 -> mcuVersion:" + mcuVersion + ", btVersion: " + btVersion);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            if (action.equals("com.cloudlink.bleled.ACTION_GATT_SERVICES_DISCOVERED")){
                // Once services are discovered, the device is asked for its original section
                // lengths; the reply comes back as ACTION_CUSTOM_FIT_GET_LENGTH.
                addGetOriginalLengthCmd();
            }
            if (action.equals("com.cloudlink.bleled.ACTION_GATT_DISCONNECTED")){
                // Removes the disconnected LED from the config and redraws. Disconnect broadcasts
                // without an address are ignored.
                if (mac != null) {
                    config.deleteLedFromConfig(currentModelTemp, mac);
                    updateViewByCurrentModel(currentModelTemp);
                }
            }
            if (action.equals("ACTION_DATA_CALIBRATION_STEP1")){
                // The device finished calibration step 1, so step 2 is requested at once; the
                // dialog keeps showing its spinner meanwhile.
                setCustomFitCalibration(currentModelTemp, CustomFitCorrectionState.STEP_2);
            }
            if (action.equals("ACTION_DATA_CALIBRATION_STEP2")) {
                // Calibration is stored as done, so the next switch to mode 10 skips the
                // calibration dialog. The dialog moves from group 2 (in progress, spinner stopped)
                // to group 4 (done).
                mCustomFit.isCalibrate = true;
                saveCustomFit(mCustomFit);
                if (mCalibrationDialog != null && mCalibrationDialog.isShowing()){
                    mCalibrationView.findViewById(R.id.gp_calibration_2).setVisibility(View.GONE);
                    calibrationAnimation((ImageView) mCalibrationView.findViewById(R.id.img_calibration_2), false);
                    mCalibrationView.findViewById(R.id.gp_calibration_4).setVisibility(View.VISIBLE);
                }
            }
            if (action.equals("ACTION_DATA_CALIBRATION_FAIL")) {
                // Failure shows group 3, whose try-again button resends step 1.
                if (mCalibrationDialog != null && mCalibrationDialog.isShowing()){
                    mCalibrationView.findViewById(R.id.gp_calibration_2).setVisibility(View.GONE);
                    mCalibrationView.findViewById(R.id.gp_calibration_3).setVisibility(View.VISIBLE);
                }
            }
            if (action.equals("ACTION_CUSTOM_FIT_GET_LENGTH")) {
                // Reply to addGetOriginalLengthCmd. A clone of the stored record gets equal
                // lengths for its group members and is sent, so the stored per-LED lengths are not
                // changed.
                CustomFit temp = ((CustomFit)mDatabase.deviceDao().
                        getDeviceFromMac(mCurrentAddress).blockingFirst()).cloneCustomFit();
                setGroupLength(temp);
                addSetModeLengthCmd(temp);
            }
            if (action.equals("ACTION_CUSTOM_FIT_SET_LENGTH")) {
                // The device accepted the lengths, which completes the connection setup in
                // passwordCheckSuccess.
                String address = intent.getStringExtra("DEVICE_ADDRESS");
                String title = intent.getStringExtra("DEVICE_NAME");
                passwordCheckSuccess(address, title);
            }
        }
    };
    /**
     * Registered once in onCreate and unregistered in onDestroy, so colour picks are seen even
     * while a sub-screen covers this one.
     */
    private final BroadcastReceiver mColorSelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("BROADCAST_COLOR_CHANGE")){
                mColorSelectedIndex = intent.getIntExtra("EXTRA_COLOR", -1);
            }
        }
    };
    /**
     * Repeats what onStart does when a reconnect broadcast arrives: it registers bleReceiver,
     * restores the working model from the application if needed, redraws, and stops the music
     * service outside mode 5.
     */
    private final BroadcastReceiver mReConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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
            // The screen cannot work without the Bluetooth service, so a failed initialize closes
            // it.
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
     * Returns true so the long press is consumed and the short-click listener does not also run.
     */
    private final View.OnLongClickListener mCarButtonsLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Button b = (Button) v;
            int index = carButtons.indexOf(b);
            creatItemLongClickMenu(index);
            return true;
        }
    };
    /**
     * Tapping an LED selects it, and its whole group if it is grouped. The bars and mode buttons
     * are moved to that LED's values, music panels are stopped or refreshed to match its mode, and
     * the whole model is sent.
     */
    private final View.OnClickListener mCarButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button b = (Button) v;
            int index = carButtons.indexOf(b);
            byte isSelected = currentModelTemp.led.get(index).isSelected;
            byte isOn = currentModelTemp.led.get(index).isOn;
            LedModel iniData = currentModelTemp.led.get(index);
            Constant.updateCurrentModelTempData(currentModelTemp, index);
            // Moves the bars and mode buttons to the tapped LED's own speed, brightness and mode,
            // so activeMode below is that LED's mode and not the previous one.
            setViewLedDetails(index);

            // A grouped LED selects the whole group and gives it the same on/off state
            if (mGroupLedSet.contains(index)) {
                for (int ledNum : mGroupLedSet) {
                    currentModelTemp.led.get(ledNum).isSelected = 1;
                    currentModelTemp.led.get(ledNum).isOn = iniData.isOn;
                }
            }

            uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
            // mIsMusicMode follows the tapped LED, so music frames stop being sent as soon as an
            // LED outside mode 5 is chosen.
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
                    // The tapped LED is in music mode, so the frame source is refreshed with the
                    // new selection.
                    lastCurrentModelTemp = currentModelTemp.userModelClone();
                }
            }
            // Prism and cycle always run at full brightness. Scan runs at full brightness only for
            // scenes 7 to 11 (see setScanModelBrightnessMax).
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
    /**
     * Mode buttons. Leaving hyper mode needs confirmation, and hyper mode needs calibration first.
     * Prism, cycle, scan and hyper open their settings screens, and music opens the source dialog
     * instead of sending a command.
     */
    private final View.OnClickListener mModeButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button b = (Button) v;
            int index = modeButtons.indexOf(b);
            // In hyper mode activeMode is 9, so index + 1 == 9 holds only for the hyper button at
            // index 8. Any other button asks for confirmation, and showModeSwitchDialog clicks it
            // again after changing activeMode so this guard no longer applies.
            if ((activeMode + 1) == 10 && activeMode != (index + 1)) {
                showModeSwitchDialog(index);
                return;
            }
            activeMode = index;
            // Index 8 is the hyper button. Incrementing makes activeMode 9, which is mode 10, so
            // mode 9 is never chosen from these buttons.
            if (activeMode == 8) {
                activeMode++;
            }
            // Saved before anything changes, so a cancelled music setup can restore every LED's
            // earlier mode.
            mPreviousModel = currentModelTemp.userModelClone();

            // Without calibration, only the calibration dialog is shown. The mode, buttons and
            // LEDs stay as they were, so the user must tap hyper again afterwards.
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
                    case 5:
                        // Music sends nothing yet. The source dialog starts the player or the
                        // microphone, and cancelling it restores mPreviousModel.
                        showMusicModeAlertDialog();
                        return;
                    case 6:
                        // The settings screen gets the model in the intent. Result 6 redraws from
                        // currentModelTemp, and result 7 only logs for prism and cycle but reloads
                        // the record for scan (request 13).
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
                        // Puts every LED into the group. For six LEDs, groupItems becomes
                        // "0,1,2,3,4,5,", the comma list that onCreate and setGroupLength search
                        // with contains.
                        for (int i = 0; i < currentModelTemp.led.size(); ++i) {
                            currentModelTemp.led.get(i).isSelected = 1;
                            builder.append(i).append(",");
                            mGroupLedSet.add(i);
                        }
                        mCustomFit.groupItems = builder.toString();
                        saveCustomFit(mCustomFit);
                        CustomFit temp = mCustomFit.cloneCustomFit();
                        // The group's lengths are equalized on a clone and sent before the hyper
                        // screen opens, so the stored record keeps each LED's own lengths.
                        setGroupLength(temp);
                        addSetModeLengthCmd(temp);

                        startActivityForResult(hyper, 14);
                        break;
                    default:
                        break;
                }
                // Sends the new mode, then closes any music playback or recording, because the
                // mode chosen here is not music.
                addCmd(currentModelTemp);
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
                    i.putExtra("carImagePath", (currentCarImagePath != null) ? currentCarImagePath : mPreferences.getString(IMAGE_PATH_KEY, currentCarImagePath));
                    startActivityForResult(i, 8);
                    break;

                case R.id.select_color:
                    // In prism and cycle mode an info dialog replaces the colour screen, and in
                    // hyper mode the G-sensor tip does. The colour screen opens only for the other
                    // modes and returns under request 5.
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
                    // checkOpenTimes has already incremented openTimes, so 1 here means the screen
                    // is in its first opening; the tips screen is shown instead of the preset
                    // list.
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
                    // The dialog reports positions in presetList. Deleting checks the range first,
                    // and selecting is checked inside presetItemClick.
                    mAssistantClass.showPresetListDialog(items, new AssistantClass.Listener() {
                        @Override
                        public void onPresetItemClick(int position) {
                            presetItemClick(position);
                        }

                        @Override
                        public void onDeleteItemClick(int position) {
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

    /**
     * STEP_2 is requested once the device reports that calibration step 1 is done.
     * <p>
     * CustomFit 校准状态
     */
    private enum CustomFitCorrectionState {
        STEP_1,
        STEP_2,
        STEP_CANCEL,
        DEFAULT
    }

    private class playerLibraryOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(CustomFitActivity.this, MusicListViewActivity.class);
            // The chosen song comes back through onActivityResult under request code
            // REQUEST_MUSIC_LIST.
            startActivityForResult(intent, REQUEST_MUSIC_LIST);
        }
    }

    /**
     * Order matters. The record, presets and working model are loaded synchronously before
     * setContentView, because initView reads initPassword and the later setup reads mCustomFit.
     * checkDeviceIsConnected and the assistant intent run last, once the views exist.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Binding starts here, but mService is set only later in onServiceConnected, so nothing in
        // onCreate can use it.
        initService();
        mCurrentAddress = getIntent().getStringExtra("DEVICE_MAC");

        ConnectState isConnect = (ConnectState) getIntent().getSerializableExtra("DEVICE_IS_CONNECT");
        mDatabase = AppDatabase.getInstance(this);
        // blockingFirst waits on the main thread for the first database emission. The
        // subscriptions that follow keep the field current afterwards.
        mCustomFit = mDatabase.deviceDao().getDeviceFromMac(mCurrentAddress).blockingFirst();
        presetList = mDatabase.deviceDao().getPresetListFromMac(mCurrentAddress).blockingFirst();
        mPresetDisposable = mDatabase.deviceDao().getPresetListFromMac(mCurrentAddress)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(presetList -> this.presetList = presetList);
        currentModelTemp = mCustomFit.getUserModel();
        // Emissions are delivered through the main thread's queue, so they run after onCreate
        // returns and mViewMaster, set in initView, already exists. Each emission replaces
        // mCustomFit and the static working model.
        mDisposable = mDatabase.deviceDao().getDeviceFromMac(mCurrentAddress)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(customFit -> {
                    this.mCustomFit = customFit;
                    currentModelTemp = mCustomFit.getUserModel();
                    mViewMaster.setSelected(mCustomFit.isMasterOn());
        });
        // groupItems is a comma list such as "0,2,". Each LED index whose digit appears in it
        // joins mGroupLedSet, so grouping survives reopening the screen.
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
        // Activity-private preferences, kept separate from the shared file that onActivityResult
        // also writes the car image path to.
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
                                    sendGetVersionCmdByLedMac(led.uuid);
                                }
                            }
                            showDeveloperHintWindow();
                        }
                        break;
                }
            }
        };
        // Only a press held for 10 s without lifting lets message 0 fire; lifting or cancelling
        // removes it. Returning true consumes every touch on the title image.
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
            return true;
        });
        // These two receivers live from here to onDestroy. On API 33 and later they are registered
        // as not exported, so only broadcasts from this app reach them.
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST_COLOR_CHANGE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mColorSelectedReceiver, filter, RECEIVER_NOT_EXPORTED);
            registerReceiver(mReConnectReceiver, new IntentFilter("BROADCAST_RECONNECT"), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mColorSelectedReceiver, filter);
            registerReceiver(mReConnectReceiver, new IntentFilter("BROADCAST_RECONNECT"));
        }
        // When the app goes to the background outside music mode, all BLE devices are disconnected
        // and the state is set to WAIT_CONNECT. In music mode the connection stays, so the LEDs
        // keep following the sound.
        BroadcastUtil.registerToBackground(this, () -> {
            if (activeMode + 1 != 0x05) {
                // 目前不是music mode的情況
                deviceList.disconnectAll();
                deviceConnectState = ConnectState.WAIT_CONNECT;
            }
            saveStatus(FirebaseEvent.SaveType.TO_BACKGROUND); // 紀錄進入後台的情況
        });

        checkDeviceIsConnected(isConnect);
        checkOpenTimes();

        String turnOffAllKey = "CUSTOM_FIT_" + mCustomFit + "_TURN_OFF_ALL";
        mAssistantClass = new AssistantClass(context, "CUSTOM_FIT", mCurrentAddress, turnOffAllKey);
        // A launch intent from the assistant or a shortcut is handled the same way as one
        // delivered later through onNewIntent.
        getAssistantIntent(getIntent());
    }

    /**
     * For an intent that says not connected, the passed state is kept unless the device is missing
     * from BleDeviceList, which forces DO_NOT_CONNECT. For a connected device, the
     * post-verification setup runs at once with the device's scanned name.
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
     * openTimes 0 means the first opening, which shows the assistant notice. The count is
     * incremented and saved asynchronously, so it reads 1 for the rest of the first session.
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
     * Passes the current preset names so AssistantClass can match the intent against them. A
     * matched preset number goes to presetItemClick, which ignores numbers past the end of the
     * list.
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
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the views and listeners. carButtons and modeButtons must be filled before
     * findButtonView attaches listeners to them, and before any redraw.
     */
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
        // A SeekBar keeps progress within 0 to its maximum, so setProgress(100) elsewhere shows
        // the bar at its end while the model itself receives 100.
        brightness.setMax(75);
        speed = findViewById(R.id.speed);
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
        checkPasswordButton(initPassword);
        findButtonView();
        decibelsText = findViewById(R.id.decibelsText);

        // playerView is the local-music panel and colorView the microphone panel. The code that
        // shows one of them first hides the other, and the visible one tells later code which
        // source is active.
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

    /**
     * A non-empty password gives the button its active look; null and empty both show the plain
     * look.
     */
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
     * LED 0's isMusicMultiColor decides for all LEDs, because the colour listeners set the flag on
     * every LED; an empty or null model shows multi colour. The styling goes to the player panel
     * if it is visible, otherwise to the microphone panel.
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
     * Copies the model's values into mCustomFit and then writes the record, so the record always
     * reflects the model that was passed.
     */
    private void saveCustomFit(UserModel userModel) {
        mCustomFit.setDataFromUserModel(userModel);
        saveCustomFit(mCustomFit);
    }

    /**
     * The write runs on the io scheduler and this call returns at once. The saved record comes
     * back into mCustomFit through the subscription in onCreate.
     */
    private void saveCustomFit(CustomFit customFit) {
        mDatabase.deviceDao().updateUserModel(customFit)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * Called from onStart and from the reconnect receiver. It builds the filter of device reply
     * actions that bleReceiver handles, and onStop unregisters it.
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
     * Gives every grouped LED among the first four the lengths of the member with the largest
     * sectionLength0, so the group runs as one strip. Example: groupItems "0,2," with led0 at 30/5
     * and led2 at 40/8 sets both to 40/8. It changes the passed object, so callers pass a clone.
     * An empty group returns unchanged.
     */
    private void setGroupLength(CustomFit customFit) {
        String group = customFit.groupItems;
        if (group.isEmpty()) {
            return;
        }
        // A later member with an equal sectionLength0 does not replace an earlier one, because the
        // test is strictly greater; length1 always comes from the same LED as length0.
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

    /**
     * Four view groups form the dialog's steps: 1 intro, 2 in progress with a spinner, 3 failed, 4
     * done. The buttons here move from 1 to 2 and from 3 to 2, and bleReceiver moves from 2 to 3
     * or to 4 as the device replies.
     */
    private void showHyperLightCalibrationDialog() {
        mCalibrationView = getLayoutInflater().inflate(R.layout.dialog_hyper_light_calibration, null);
        mCalibrationDialog = new AlertDialog.Builder(this)
                .setView(mCalibrationView)
                .setCancelable(false)
                .show();

        // An empty ColorDrawable makes the dialog window's own background transparent, so only the
        // inflated layout shows.
        mCalibrationDialog.getWindow().setBackgroundDrawable(new ColorDrawable());

        mCalibrationView.findViewById(R.id.txt_calibration_1_skip).setOnClickListener(v -> mCalibrationDialog.dismiss());

        // Cancelling during step 2 tells the device to abort, through the step-2 builder with its
        // cancel flag set, before closing.
        mCalibrationView.findViewById(R.id.txt_calibration_2_cancel).setOnClickListener(v -> {
            setCustomFitCalibration(currentModelTemp, CustomFitCorrectionState.STEP_CANCEL);
            mCalibrationDialog.dismiss();
        });

        mCalibrationView.findViewById(R.id.txt_calibration_3_skip).setOnClickListener(v -> mCalibrationDialog.dismiss());

        mCalibrationView.findViewById(R.id.txt_calibration_4_ok).setOnClickListener(v -> mCalibrationDialog.dismiss());

        mCalibrationView.findViewById(R.id.txt_calibration_1_start).setOnClickListener(v -> {
            setCustomFitCalibration(currentModelTemp, CustomFitCorrectionState.STEP_1);
            mCalibrationView.findViewById(R.id.gp_calibration_1).setVisibility(View.GONE);
            mCalibrationView.findViewById(R.id.gp_calibration_2).setVisibility(View.VISIBLE);
            calibrationAnimation((ImageView) mCalibrationView.findViewById(R.id.img_calibration_2), true);
        });

        mCalibrationView.findViewById(R.id.txt_calibration_3_try_again).setOnClickListener(v -> {
            // Try again resends STEP_1 and moves to group 2, as start does, restarting the
            // rotation.
            setCustomFitCalibration(currentModelTemp, CustomFitCorrectionState.STEP_1);
            mCalibrationView.findViewById(R.id.gp_calibration_3).setVisibility(View.GONE);
            mCalibrationView.findViewById(R.id.gp_calibration_2).setVisibility(View.VISIBLE);
            calibrationAnimation((ImageView) mCalibrationView.findViewById(R.id.img_calibration_2), true);
        });
    }

    private void calibrationAnimation(ImageView imageView, boolean play) {
        Animation rotateFromLeftToRight = AnimationUtils.loadAnimation(this,
                R.anim.rotate_restart);
        rotateFromLeftToRight.setInterpolator(new LinearInterpolator());
        if (play) {
            imageView.startAnimation(rotateFromLeftToRight);
        } else {
            imageView.clearAnimation();
        }
    }

    /*设置G-sensor校准状态*/
    private void setCustomFitCalibration(UserModel userModel, CustomFitCorrectionState customFitCorrectionState) {
        // Sends one G-sensor calibration command to LED 0's address at the front of the queue.
        // Nothing is sent for a null or empty model, a null address or a closed service. STEP_2
        // and STEP_CANCEL share one builder that differs only by its cancel flag.
        String carDeviceBroadName = BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0);
        if (userModel == null ||
                userModel.led.size() == 0) return;

        String uuid = userModel.led.get(0).uuid;
        if (uuid == null ||
                BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", carDeviceBroadName))
            return;

        BleCmd cmd = new BleCmd(
                "8D96B001-1111-64C2-0001-9ACC4838521C",
                "0000FF01-0000-1000-8000-00805F9B34FB",
                uuid,
                0,
                null);

        switch (customFitCorrectionState) {
            case STEP_1:
                cmd.data = PackageCmdData.getCustomFitGSensorCalibrationStep1(cmd);
                break;
            case STEP_2:
                cmd.data = PackageCmdData.getCustomFitGSensorCalibrationStep2(cmd, false);
                break;
            case STEP_CANCEL:
                cmd.data = PackageCmdData.getCustomFitGSensorCalibrationStep2(cmd, true);
                break;
            case DEFAULT:
                cmd.data = PackageCmdData.getCustomFitGSensorCalibrationDefault(cmd);
                break;
        }
        bleCmdList.addTopCmd(cmd, uuid);
    }

    /**
     * Runs once a device passes verification: it records the device's name, adds its LEDs to the
     * config, marks it checked, redraws, resends the saved state and sets IS_CONNECTED. If
     * isAccessible refuses the device, only a log line is written.
     */
    private void passwordCheckSuccess(String address, String deviceName) {
        if (deviceList.isAccessible(address, "8D96B001-1111-64C2-0001-9ACC4838521C", deviceName)) {
            mBleNameMap.put(address, deviceName);
            config.addLedListToConfigByMac(currentModelTemp, address, true);

            Log.e("Type_S_LED", "CustomFitActivity - 第四种灯已经连接的个数 :" + getTopLedList().size());

            deviceList.getDevice(address).setChecked(true);

            updateViewByCurrentModel(currentModelTemp);

            //设备连接成功之后 下发颜色 模式 明暗等
            UserModel userModel = currentModelTemp.userModelClone();
            // A clone with every LED selected carries the whole saved state to the newly verified
            // device, while the working model keeps its current selection.
            setAllSelected(userModel, true);
            addCmd(userModel);

            SharedPreferencesUtil.setPrefString(getApplicationContext(), "verifyfail4", "success");
            // 开发者模式下获取版本号
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (mDeveloperFunctionEnabled) {
                    sendGetVersionCmdByLedMac(address);
                }
            }, 500L);
            // Set only after the commands above are queued; a device that fails isAccessible
            // leaves the state unchanged.
            deviceConnectState = ConnectState.IS_CONNECTED;
        } else {
            Log.e("Type_S_LED", "CustomFitActivity - bleReceiver -> return");
        }
    }

    private void initService() {
        Intent serviceIntent = new Intent(this, BlueToothService.class);
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Collects the addresses of devices listed under the CustomFit service whose ledType is 9, the
     * same type passed as LEDTYPE to the sub-screens, and whose connectState equals 3.
     */
    private ArrayList<String> getTopLedList() {
        ArrayList<String> ledList = new ArrayList<>();
        ArrayList<BleDevice> bleDeviceList = BleDeviceList.getInstance()
                .getDeviceList("8D96B001-1111-64C2-0001-9ACC4838521C");
        for (int i = 0; i < bleDeviceList.size(); i++) {
            BleDevice device = bleDeviceList.get(i);
            if (device.ledType == 9 && device.connectState == 3)
                Constant.addConnectedTop(ledList, device.mac);
        }
        return ledList;
    }

    public void sendCheckPasswordCmd(UserModel current, int pswOrderType) {
        // The check is addressed to LED 0, as the other whole-device commands are. A model with no
        // LEDs throws here.
        addPswCmdByMac(current, current.led.get(0).uuid, pswOrderType);
    }

    /**
     * Password commands go through addPasswordCmd rather than addTopCmd. The working model is
     * saved after queueing, whatever the device answers.
     */
    private void addPswCmdByMac(UserModel current, String mac, int pswOrderType) {
        String carDeviceBroadName = BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0);
        if (mac == null ||
                BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", carDeviceBroadName))
            return;

        BleCmd cmd = new BleCmd(
                "8D96B001-1111-64C2-0001-9ACC4838521C",
                "0000FF01-0000-1000-8000-00805F9B34FB",
                mac,
                0,
                null);

        cmd.data = PackageCmdData.getCustomFitOfCheckPswd(this, cmd, pswOrderType);
        Log.e("setpassword", "第四种灯密码验证");
        Log.e("testconnectled4", "第四种灯密码校验发送命令的设备地址 :" + mac);
        bleCmdList.addPasswordCmd(cmd, mac);
        saveCustomFit(currentModelTemp);
    }

    private void initTitle() {
        TipsUtil.initTitle(this, 9);
    }

    /**
     * Besides the click listeners, attaches the master switch and the bar listeners; initView must
     * have set every field used here first.
     */
    private void findButtonView() {
        save_preset.setOnClickListener(mListener);
        current_model.setOnClickListener(mListener);
        select_color.setOnClickListener(mListener);
        img_google_assistant.setOnClickListener(mListener);
        TextView share_image = findViewById(R.id.share_dialog);
        share_image.setOnClickListener(mListener);
        for (int i = 0; i < carButtons.size(); i++) {
            carButtons.get(i).setOnClickListener(mCarButtonsListener);
            carButtons.get(i).setOnLongClickListener(mCarButtonsLongListener);
        }

        mViewMaster.setOnClickListener(masterListener);

        addSeekBarChangeListener();
    }

    /**
     * Both bars change the model while dragging and send one command when the drag ends. In mode
     * 10 the bars are locked, and while a music panel is open, changes are ignored because music
     * frames control brightness.
     */
    private void addSeekBarChangeListener() {
        brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This check comes before fromUser, so in mode 10 even programmatic changes snap
                // back to mBrightValue.
                if ((activeMode + 1) == 10) {
                    seekBar.setProgress(mBrightValue);
                    return;
                }

                // Programmatic changes, such as redraws from the model, must not write back into
                // the model.
                if (!fromUser) {
                    return;
                }

                if (colorView.getVisibility() == View.VISIBLE || playerView.getVisibility() == View.VISIBLE) {
                    Log.e("Type_S_LED", "CustomFitActivity - onProgressChanged -> colorView or playerView is visibility...return");
                    return;
                }

                switch (activeMode + 1) {
                    case 6:
                        MtOKInfoDialog.showInfo(context, R.string.Prism);
                        seekBar.setProgress(100);
                        Constant.updateCurrentModelTempData(currentModelTemp, 0, 100);
                        break;
                    case 7:
                        MtOKInfoDialog.showInfo(context, R.string.Cycle);
                        seekBar.setProgress(100);
                        Constant.updateCurrentModelTempData(currentModelTemp, 0, 100);
                        break;
                    case 8:
                        // Scene numbers are one-based, so sceneId 7 to 11 are scenes 8 to 12 as
                        // getSunMode reports them; for example, getSunMode 9 gives sceneId 8,
                        // which is forced to 100.
                        int sceneId = Constant.getSunMode(currentModelTemp);
                        sceneId = sceneId - 1;
                        // sceneId 7 to 11: show a dialog and keep the brightness at 100
                        if (sceneId >= 7 && sceneId <= 11) {
                            MtOKInfoDialog.showInfo(context, R.string.Scan);
                            Log.e("witchscanmodelselected", String.valueOf(sceneId));
                            seekBar.setProgress(100);
                            Constant.updateCurrentModelTempData(currentModelTemp, 0, 100);
                        } else {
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
                if ((activeMode + 1) == 10) {
                    showGsensorTip();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if ((activeMode + 1) == 10) {
                    return;
                }
                // One command per gesture: the model already holds the final value from
                // onProgressChanged.
                addCmd(currentModelTemp);
            }
        });


        speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if ((activeMode + 1) == 10) {
                    seekBar.setProgress(mSpeedValue);
                    return;
                }

                if (!fromUser) {
                    return;
                }

                if (colorView.getVisibility() == View.VISIBLE || playerView.getVisibility() == View.VISIBLE) {
                    Log.e("Type_S_LED", "CustomFitActivity - onProgressChanged -> colorView or playerView is visibility...return");
                    return;
                }

                // Field 1 is speed, where the brightness bar uses field 0 of the same setter.
                Constant.updateCurrentModelTempData(currentModelTemp, 1, progress);
                Log.e("progress", String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if ((activeMode + 1) == 10) {
                    showGsensorTip();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if ((activeMode + 1) == 10) {
                    return;
                }

                Log.d("Type_S_LED", "CustomFitActivity - speed onStopTrackingTouch -> progress:" + seekBar.getProgress());
                addCmd(currentModelTemp);
            }
        });
    }

    /**
     * Sets every LED's byte flag to 1 or 0; an empty list changes nothing.
     */
    private void setAllSelected(UserModel userModel, boolean isSelected) {
        for (LedModel ledModel : userModel.led) {
            ledModel.isSelected = (byte) (isSelected ? 1 : 0);
        }
    }

    /**
     * Shown only when a bar or the colour button is used in mode 10. It offers a way into the
     * hyper settings.
     */
    private void showGsensorTip() {
        View view = getLayoutInflater().inflate(R.layout.dialog_custom_fit_gsensor_tip, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .show();
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        view.findViewById(R.id.txt_cancel).setOnClickListener(v -> {
            dialog.dismiss();
        });
        view.findViewById(R.id.txt_go_hyper).setOnClickListener(v -> {
            dialog.dismiss();
            // This tip appears only in mode 10, where activeMode is 9, so activeMode - 1 is index
            // 8, the hyper button, and clicking it reopens the hyper settings.
            modeButtons.get(activeMode - 1).callOnClick();
        });
    }

    /**
     * Asks before leaving hyper mode. On confirm, activeMode is set to the new index first, so the
     * re-click no longer meets the mode-10 guard in the mode listener.
     */
    private void showModeSwitchDialog(int newType) {
        View view = getLayoutInflater().inflate(R.layout.dialog_custom_fit_confirm_mode_switch, null);
        TextView txt_msg = view.findViewById(R.id.txt_msg);
        String strMessage = getString(R.string.msg_confirm_mode_switch);
        SpannableString spanStr = new SpannableString(strMessage);
        // The first nine characters of the message are bold.
        spanStr.setSpan(new StyleSpan(Typeface.BOLD), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt_msg.setText(spanStr);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .show();
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view.findViewById(R.id.txt_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.txt_confirm).setOnClickListener(v -> {
            dialog.dismiss();
            activeMode = newType;
            modeButtons.get(newType).callOnClick();
        });
    }

    /*下发一个获取当前电压命令*/
    private void sendGetCurrentVoltageCmdByLedMac(String mac) {
        // Queues a voltage request for one LED at the front of the queue; the reply comes back as
        // get_voltage_success4. The working model is saved after queueing.
        String carDeviceBroadName = BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0);
        if (mac == null ||
                BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", carDeviceBroadName))
            return;

        BleCmd cmd = new BleCmd(
                "8D96B001-1111-64C2-0001-9ACC4838521C",
                "0000FF01-0000-1000-8000-00805F9B34FB",
                mac,
                0,
                null);

        cmd.data = PackageCmdData.getCustomFitVoltage(cmd);
        bleCmdList.addTopCmd(cmd, mac);
        saveCustomFit(currentModelTemp);
    }

    /**
     * 车灯连接成功后 去获取版本号
     */
    private void sendGetVersionCmdByLedMac(String mac) {
        // Queues a version request for one LED; the reply comes back as get_version_success4,
        // which then also asks for the voltage.
        String carDeviceBroadName = BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0);
        if (mac == null ||
                BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", carDeviceBroadName))
            return;

        BleCmd cmd = new BleCmd(
                "8D96B001-1111-64C2-0001-9ACC4838521C",
                "0000FF01-0000-1000-8000-00805F9B34FB",
                mac,
                0,
                null);

        cmd.data = PackageCmdData.getCustomFitVersion(cmd);
        bleCmdList.addTopCmd(cmd, mac);
        saveCustomFit(currentModelTemp);
    }

    /**
     * Opens the low-voltage editor with the last cached reply for this LED and returns without
     * showing anything if no reply is cached. A fresh voltage request follows, and its reply
     * refreshes the open popup through bleReceiver.
     */
    private void showLowVProtectionWindow(LedModel model) {
        int height = getWindow().getDecorView().getMeasuredHeight();
        int width = getWindow().getDecorView().getMeasuredWidth();

        if (low_v_protection_popup_window != null) {
            low_v_protection_popup_window.dismissPopupWindow();
        }

        // The array order is {currentVoltage, recoverV, lLevel, lTime, llLevel, llTime}, matching
        // the popup constructor's arguments.
        int[] deviceInfo = mLedVoltageInfo.get(model.uuid);
        if (null == deviceInfo)
            return;

        low_v_protection_popup_window = new LowVProtectionPopupWindow(
                this, width, height, deviceInfo[0], deviceInfo[1], deviceInfo[2], deviceInfo[3], deviceInfo[4], deviceInfo[5], 9);
        low_v_protection_popup_window.setListener(new LowVProtectionListener() {
            @Override
            public void onOkClick(int recoveryV, int lLevel, int lTime, int llLevel, int llTime) {
                Log.d("Type_S_LED", "onOkClick: recoveryV: " + recoveryV + ", lLevel: " + lLevel + ", lTime: " + lTime + ", llLevel: " + llLevel + ", llTime: " + llTime);

                // The device answers a successful write with set_voltage_success4, which triggers
                // a read-back.
                sendVoltageCmdByLedModel(model, recoveryV, lLevel, lTime, llLevel, llTime);
                low_v_protection_popup_window.dismissPopupWindow();
            }

            @Override
            public void onCancelClick() {
                low_v_protection_popup_window.dismissPopupWindow();
            }
        });
        low_v_protection_popup_window.showPopupWindow();

        sendGetCurrentVoltageCmdByLedMac(model.uuid);
    }

    /**
     * Builds and queues the command that writes new recovery and low-voltage limits for one LED.
     * Nothing is sent for a null model or address or a closed service.
     */
    private void sendVoltageCmdByLedModel(
            LedModel model,
            int recoveryV,
            int lLevel,
            int lTime,
            int llLevel,
            int llTime) {

        String carDeviceBroadName = BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0);
        if (model == null || model.uuid == null ||
                BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", carDeviceBroadName)) return;

        BleCmd bleCmd = new BleCmd(
                "8D96B001-1111-64C2-0001-9ACC4838521C",
                "0000FF01-0000-1000-8000-00805F9B34FB",
                model.uuid,
                0,
                null);

        bleCmd.data = PackageCmdData.setCustomFitVoltage(
                bleCmd,
                recoveryV,
                lLevel,
                lTime,
                llLevel,
                llTime);
        bleCmdList.addTopCmd(bleCmd, model.uuid);
        saveCustomFit(currentModelTemp);
    }


    /**
     * Shows the developer-mode notice after the 10-second title press; any earlier notice is
     * dismissed first, so only one is on screen.
     */
    private void showDeveloperHintWindow() {
        int height = getWindow().getDecorView().getMeasuredHeight();
        int width = getWindow().getDecorView().getMeasuredWidth();

        if (developer_hint_popup_window != null)
            developer_hint_popup_window.dismissPopupWindow();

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
     * Shows the Bluetooth and MCU versions of one LED. It needs a scanned device with a non-empty
     * btVersion and a cached version reply; otherwise nothing is shown.
     */
    private void showBTStatusWindow(LedModel mModel) {
        int height = getWindow().getDecorView().getMeasuredHeight();
        int width = getWindow().getDecorView().getMeasuredWidth();

        if (status_popup_window != null)
            status_popup_window.dismissPopupWindow();

        BleDevice mDevice = deviceList.getDevice(mModel.uuid);
        String[] s = mLedVersionInfo.get(mModel.uuid);
        if (mDevice == null || mDevice.btVersion.isEmpty() || s == null) {
            return;
        }

        String info = context.getString(R.string.version_message, mDevice.btVersion, s[0]);
        status_popup_window = new StatusPopupWindow(this, width, height, info);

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
     * 檢查是否有麥克風權限
     *
     * @param isRequest 是否向使用者要求權限
     * @return 是否有權限
     */
    private boolean checkAudioRecordPermission(boolean isRequest) {
        // Both microphone and audio-settings permissions must be granted. When isRequest is set,
        // the result comes to onRequestPermissionsResult under REQUEST_RECORD_AUDIO.
        if (checkSelfPermission(permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED //麥克風權限
                && checkSelfPermission(permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED) { //修改音訊設定權限
            return true; //權限都過了回傳true
        }
        //否則 權限未全部取得
        if (isRequest) {
            requestPermissions(new String[]{permission.RECORD_AUDIO, permission.MODIFY_AUDIO_SETTINGS}, REQUEST_RECORD_AUDIO);
        }
        return false;
    }

    private boolean checkReadMediaAudioPermission(boolean isRequest) {
        // Below API 33 no media-audio permission is checked and the method returns true. From 33
        // on, notification permission is requested too, for the music foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (isRequest) requestPermissions(new String[]{
                        permission.READ_MEDIA_AUDIO,
                        permission.RECORD_AUDIO,
                        permission.POST_NOTIFICATIONS
                }, REQUEST_MUSIC_LIST);
                return false;
            }
        }
        return true;
    }

    /**
     * Asks whether music mode listens to local music or the microphone. The dialog cannot be
     * dismissed without a choice, and cancel restores the earlier modes. lastCurrentModelTemp is
     * snapshotted first because both sources build their frames from it.
     */
    private void showMusicModeAlertDialog() {
        if (currentModelTemp != null) {
            lastCurrentModelTemp = currentModelTemp.userModelClone(); //上一個活躍的 LED 模式
        }

        AlertDialog.Builder musicModeAlertDialogBuilder = new AlertDialog.Builder(context);

        musicModeAlertDialogBuilder.setTitle(getString(R.string.button_eq));

        // 本機音源
        musicModeAlertDialogBuilder.setPositiveButton(getString(R.string.pro_series_local_music), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The song list opens at once only if permission is already held; otherwise it
                // opens from onRequestPermissionsResult after the grant.
                if (checkReadMediaAudioPermission(true)){
                    Intent intent = new Intent(CustomFitActivity.this, MusicListViewActivity.class);
                    startActivityForResult(intent, REQUEST_MUSIC_LIST);
                }
            }
        });

        // 麥克風
        musicModeAlertDialogBuilder.setNegativeButton(getString(R.string.pro_series_microphone), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (checkAudioRecordPermission(true)){
                    checkMicrophonePermissionAndStartVoiceRecording();
                }
            }
        });

        // on cancel
        musicModeAlertDialogBuilder.setNeutralButton(getString(R.string.pro_series_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                backToPreviousModel();
            }
        });

        musicModeAlertDialogBuilder.setCancelable(false);
        AlertDialog mMusicModeAlertDialog = musicModeAlertDialogBuilder.create();

        mMusicModeAlertDialog.show();

        mMusicModeAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
        mMusicModeAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
        mMusicModeAlertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setAllCaps(false);
    }

    //回到 mPreviousModel 所保存的模式
    private void backToPreviousModel() {
        // Copies only the mode of each LED back, up to the shorter list, then redraws; the redraw
        // also recomputes activeMode and stops music if the restored mode is not 5.
        if (mPreviousModel != null) {
            // 直接更新 mode
            for (int i = 0; i < mPreviousModel.led.size() && i < currentModelTemp.led.size(); i++) {
                currentModelTemp.led.get(i).mode = mPreviousModel.led.get(i).mode;
            }

            mPreviousModel = null;
            updateViewByCurrentModel(currentModelTemp);
        }
    }

    /**
     * 場景模式索引 7 到 11 時，將亮度調整為100
     */
    public void setScanModelBrightnessMax() {
        // getSunMode returns a one-based scene, so scansonIndex is zero-based; for example, scene
        // 10 gives index 9, which forces brightness to 100.
        int sunMode = Constant.getSunMode(currentModelTemp);

        int scansonIndex = sunMode - 1;
        Log.e("Type_S_LED", "CustomFitActivity - setScanModelBrightnessMax -> scansonIndex:" + scansonIndex);
        if (scansonIndex >= 7 && scansonIndex <= 11) {
            brightness.setProgress(100);
            Constant.updateCurrentModelTempData(currentModelTemp, 0, 100);
        }
    }

    /**
     * Selects and turns on every LED in the working model, sends it and redraws.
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
     * Turns every LED off in the working model but sends a clone with all LEDs selected, so the
     * command reaches every LED without changing the working model's selection. Music frames pause
     * for 300 ms.
     */
    private void setTurnOffAll() {
        if (currentModelTemp != null) {
            mStopMusicCmd = true;
            Constant.setAllOnOff(currentModelTemp, 0);
            UserModel userModelClone = currentModelTemp.userModelClone();
            Constant.setAllSelected(userModelClone, 1);
            addCmd(userModelClone);
            updateViewByCurrentModel(currentModelTemp);

            int totalMode = activeMode + 1;
            if (totalMode == 5) {
                lastCurrentModelTemp = currentModelTemp.userModelClone(); //上一個活躍的 LED 模式
            }

            new Handler().postDelayed(() -> mStopMusicCmd = false, 300);
        }
    }

    /**
     * Turns every LED on and sends a clone with all LEDs selected, through the only-light command
     * path with the on flag.
     */
    protected void openCustomFit() {
        if (currentModelTemp != null) {
            // 把4個燈全部開啟，其他值不要動
            Constant.setAllOnOff(currentModelTemp, 1);

            UserModel userModelClone = currentModelTemp.userModelClone();
            for (LedModel led : userModelClone.led) {
                int testMode5 = (led.mode >> 24) & 0xFF; //mode 最高位元組
                if (testMode5 == 5) {
                    // Music-mode LEDs start at brightness 10 in the sent clone only; the saved
                    // model keeps its own brightness until music frames take over.
                    led.brightness = 10;
                }
                led.isSelected = 1;
            }
            addCmdOnlyLight(userModelClone, true);
            updateViewByCurrentModel(currentModelTemp);
            saveCustomFit(currentModelTemp);

            int totalMode = activeMode + 1;
            if (totalMode == 5) {
                lastCurrentModelTemp = currentModelTemp.userModelClone(); //上一個活躍的 LED 模式
            }
        }
    }

    /**
     * Counterpart of openCustomFit: every LED off, sent as an all-selected clone through the
     * only-light path with the on flag cleared.
     */
    private void closeAllLight() {
        if (currentModelTemp != null) {
            // 把4個燈全部關閉，其他值不要動
            Constant.setAllOnOff(currentModelTemp, 0);
            UserModel userModelClone = currentModelTemp.userModelClone();
            for (LedModel led : userModelClone.led) {
                led.isSelected = 1;
            }

            addCmdOnlyLight(userModelClone, false);
            updateViewByCurrentModel(currentModelTemp);
            saveCustomFit(currentModelTemp);

            int totalMode = activeMode + 1;
            if (totalMode == 5) {
                lastCurrentModelTemp = currentModelTemp.userModelClone(); //上一個活躍的 LED 模式
            }
        }
    }

    /**
     * The confirm dialog is shown first and the listener attached afterwards; its OK button
     * overwrites an existing preset.
     */
    private void showConfirmOverrideDialog(TypesButtonClickLisener typesButtonClickLisener) {
        TypesConfirmDialog.showConfirm(this, R.string.confirm_override);
        TypesConfirmDialog.setOnButtonClickLisener(typesButtonClickLisener);
    }


    /**
     * 儲存所選模式的音樂模式以及儲存預設值。
     *
     * @param newName 音樂模式的名稱
     */
    private void saveMusicModeWithPreset(String newName) {
        // Records in a private file whether a music-mode preset uses local music or the
        // microphone, judged by which panel is visible. The file holds a list of single-entry maps
        // from preset name to "Local Music" or "Microphone". Outside mode 5 nothing is written.
        Log.d("Type_S_LED", "CustomFitActivity - saveMusicModeWithPreset -> newName:" + newName + " activeMode:" + activeMode);
        int totalMode = activeMode + 1;

        if (totalMode == 5) {
            // readMusicModePresetFile returns an empty list rather than null when the file is
            // missing or unreadable.
            ArrayList<HashMap<String, String>> musicModePreset = readMusicModePresetFile();
            if (musicModePreset != null) {
                Boolean findModeNewName = false;
                for (int i = 0; i < musicModePreset.size(); i++) { //再比對有沒有與背景名稱相同的名稱
                    HashMap<String, String> iMusicModePreset = musicModePreset.get(i);
                    for (String name : iMusicModePreset.keySet()) {
                        if (name.equals(newName)) {
                            // An existing entry with this name is overwritten in place, and the
                            // whole list is rewritten to the file.
                            if (playerView.getVisibility() == View.VISIBLE)
                                iMusicModePreset.put(newName, "Local Music"); //覆蓋為本機音樂
                            else if (colorView.getVisibility() == View.VISIBLE)
                                iMusicModePreset.put(newName, "Microphone"); //覆蓋為麥克風
                            writeMusicModePresetToFile(musicModePreset);
                            findModeNewName = true;
                            break;
                        }
                    }
                }
                if (!findModeNewName) { //如果沒找到與背景名稱相同的名稱
                    HashMap<String, String> iMusicModePreset = new HashMap<>();
                    // If neither panel is visible, the new map stays empty but is still added to
                    // the list.
                    if (playerView.getVisibility() == View.VISIBLE)
                        iMusicModePreset.put(newName, "Local Music");
                    else if (colorView.getVisibility() == View.VISIBLE)
                        iMusicModePreset.put(newName, "Microphone");
                    musicModePreset.add(iMusicModePreset); //加一筆預設背景
                    writeMusicModePresetToFile(musicModePreset);
                }
            } else {
                musicModePreset = new ArrayList<>();
                HashMap<String, String> iMusicModePreset = new HashMap<>();
                if (playerView.getVisibility() == View.VISIBLE)
                    iMusicModePreset.put(newName, "Local Music");
                else if (colorView.getVisibility() == View.VISIBLE)
                    iMusicModePreset.put(newName, "Microphone");
                musicModePreset.add(iMusicModePreset);
                writeMusicModePresetToFile(musicModePreset);
            }
            Log.d("Type_S_LED", "CustomFitActivity - saveMusicModeWithPreset -> musicModePreset:" + musicModePreset);
        }
    }

    /**
     * 刪除所選模式的音樂模式以及刪除預設值。
     *
     * @param name 要刪除的音樂模式的名稱
     */
    private void deleteMusicModeWithPreset(String name) {
        // Removes the name from every map that holds it. The maps themselves stay in the list,
        // possibly empty, and the file is rewritten after each removal.
        ArrayList<HashMap<String, String>> musicModePreset = readMusicModePresetFile();
        if (musicModePreset != null) {
            for (int i = 0; i < musicModePreset.size(); i++) {
                HashMap<String, String> iMusicModePreset = musicModePreset.get(i);
                for (String testName : iMusicModePreset.keySet()) {
                    if (testName.equals(name)) {
                        iMusicModePreset.remove(name);
                        writeMusicModePresetToFile(musicModePreset);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 從檔案中讀取音樂模式
     */
    private ArrayList<HashMap<String, String>> readMusicModePresetFile() {
        // Every exception is caught, so a missing, corrupt or foreign file yields an empty list;
        // the streams are closed in finally either way.
        ObjectInputStream objectInputStream = null;
        FileInputStream fileInputStream = null;
        ArrayList<HashMap<String, String>> musicModePreset = new ArrayList<>();
        try {
            fileInputStream = openFileInput("CustomFit_Music_Mode_Preset");
            objectInputStream = new ObjectInputStream(fileInputStream);
            Object object = objectInputStream.readObject();
            if (object != null) {
                // Unchecked cast: the file is assumed to hold what writeMusicModePresetToFile
                // wrote, and a different list type only fails later when its entries are used.
                musicModePreset = (ArrayList<HashMap<String, String>>) object;
                Log.d("Type_S_LED", "CustomFitActivity - writeMusicModePresetToFile -> musicModePreset:" + musicModePreset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return musicModePreset;
    }

    /**
     * 將音樂模式寫入檔案
     */
    private void writeMusicModePresetToFile(ArrayList<HashMap<String, String>> musicModePreset) {
        // Replaces the whole private file with the given list. Failures are logged and the
        // previous content may be lost.
        ObjectOutputStream objectOutputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = openFileOutput("CustomFit_Music_Mode_Preset", MODE_PRIVATE);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(musicModePreset);
            Log.d("Type_S_LED", "CustomFitActivity - writeMusicModePresetToFile -> musicModePreset...finish");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The OK button passes the typed name to savePreset, which closes this dialog once the
     * database write completes.
     */
    private void showSavePresetDialog() {
        View dv = getLayoutInflater().inflate(R.layout.layout_save_preset_new, null);

        save_preset_dialog = new AlertDialog.Builder(this).setView(dv)
                .show();

        EditText save_model_name = dv.findViewById(R.id.save_model_name);

        dv.findViewById(R.id.save_cancel).setOnClickListener(v -> save_preset_dialog.dismiss());

        dv.findViewById(R.id.save_ok).setOnClickListener(v -> savePreset(save_model_name.getText().toString()));
    }

    /**
     * Saves the current record as a named preset. A name already in presetList asks before
     * overwriting; otherwise a new row is inserted. The music source is recorded first, even if
     * the user then cancels the overwrite.
     */
    private void savePreset(String presetName) {
        // 若同名稱已儲存會詢問是否覆蓋
        saveMusicModeWithPreset(presetName);
        for (CustomFitPreset preset : presetList) {
            if (presetName.equals(preset.presetName)) {
                showConfirmOverrideDialog(new TypesButtonClickLisener() {
                    @Override
                    public void onOkButtonClick() {
                        preset.savePresetFromCustomFit(mCustomFit);
                        mDatabase.deviceDao().updatePreset(preset)
                                .subscribeOn(Schedulers.io())
                                .doOnComplete(() -> {
                                    if (save_preset_dialog != null && save_preset_dialog.isShowing())
                                        save_preset_dialog.dismiss();
                                })
                                .subscribe();
                    }

                    @Override
                    public void onCancelButtonClick() {

                    }
                });
                return;
            }
        }
        // A new preset copies led0 to led3 of the record, so it holds four LEDs.
        CustomFitPreset newPreset = new CustomFitPreset(mCurrentAddress, presetName, mCustomFit.led0.cloneLED(), mCustomFit.led1.cloneLED(),
                mCustomFit.led2.cloneLED(), mCustomFit.led3.cloneLED());

        mDatabase.deviceDao().insertPreset(newPreset)
                .subscribeOn(Schedulers.io())
                .doOnComplete(() -> {
                    if (save_preset_dialog != null && save_preset_dialog.isShowing())
                        save_preset_dialog.dismiss();
                })
                .subscribe();
    }

    private void showConfirmDeleteDialog(final int position) {
        TypesConfirmDialog.showConfirm(this, R.string.confirm_delete);
        TypesConfirmDialog.setOnButtonClickLisener(new TypesButtonClickLisener() {
            @Override
            public void onOkButtonClick() {
                deletePreset(position);
            }

            @Override
            public void onCancelButtonClick() {

            }
        });
    }

    /**
     * The music entry is removed by name before the row is deleted. presetList itself is refreshed
     * by the database subscription, and the dialog item is removed on the main thread once the
     * delete completes.
     */
    private void deletePreset(int position) {
        // 刪除該模式的音樂模式以及刪除預設值
        deleteMusicModeWithPreset(presetList.get(position).presetName);
        mDatabase.deviceDao().deletePreset(presetList.get(position))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> mAssistantClass.removePresetItem(position))
                .subscribe();
    }

    /**
     * Stops music, recording and polling and hides both panels before loading, so the preset
     * starts from a clean state. Negative positions are not checked here.
     */
    private void presetItemClick(int position) {
        if (position >= presetList.size()) return;

        playToEndTime();
        stopRecording();
        stopLowVProtectionCheck();

        if (playerView.getVisibility() == View.VISIBLE) {
            // 關閉播放介面
            playerView.setVisibility(View.INVISIBLE);
        }

        if (colorView.getVisibility() == View.VISIBLE) {
            // 關閉麥克風介面
            colorView.setVisibility(View.INVISIBLE);
        }
        // Clearing lastCurrentModelTemp makes updateViewByCurrentModel treat the preset as new and
        // restore its music source.
        lastCurrentModelTemp = null; //清除上一個活躍的 LED 模式
        // The preset is loaded into mCustomFit and the working model is rebuilt from it before
        // selectPreset sends it.
        mCustomFit.loadPreset(presetList.get(position));
        currentModelTemp = mCustomFit.getUserModel();
        selectPreset(mCustomFit, presetList.get(position).presetName);
    }

    /**
     * Redraws from the preset, closes the preset dialog and sends all LEDs selected. Music frames
     * pause for 300 ms so they do not overwrite the preset.
     */
    private void selectPreset(CustomFit sCustomFit, String name) {
        mStopMusicCmd = true;

        UserModel userModelTemp = sCustomFit.getUserModel();

        userModelTemp.name = name;
        updateViewByCurrentModel(userModelTemp);
        mAssistantClass.closePresetDialog();

        for (int i = 0; i < userModelTemp.led.size(); i++) {
            userModelTemp.led.get(i).isSelected = 1;
        }

        // updateViewByCurrentModel has already set activeMode from the preset, so this is the
        // preset's mode; mode 10 also needs its G-sensor data sent.
        int totalMode = activeMode + 1;

        if (totalMode == 10) {
            setGSensorDetailCmd(sCustomFit);
        }
        addCmd(userModelTemp);
        new Handler().postDelayed(() -> mStopMusicCmd = false, 300);
    }


    /**
     * Sends the G-sensor settings of a clone with all LEDs selected to the device address; the
     * passed record is not changed.
     */
    private void setGSensorDetailCmd(CustomFit customFit){
        if(BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C",BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0)))
            return;
        BleCmd bleCmd = new BleCmd("8D96B001-1111-64C2-0001-9ACC4838521C", "0000FF01-0000-1000-8000-00805F9B34FB", mCurrentAddress, 0, null);
        CustomFit clone = customFit.cloneCustomFit();
        clone.setLedSelectedAll();
        bleCmd.data = PackageCmdData.getCustomGSensorBuff(bleCmd, clone);
        bleCmdList.addTopCmd(bleCmd, mCurrentAddress);
    }

    /**
     * Builds the long-press menu for one LED. The developer entries are added only when developer
     * mode is on and a voltage or version reply has been cached for that LED.
     */
    private void creatItemLongClickMenu(int ledPosition) {
        longClickPos = ledPosition;
        lstItemMenuString = Constant
                .getLstItemMenuString(this, 9,
                        currentModelTemp, ledPosition);
        LedModel lightModel = currentModelTemp.led.get(ledPosition);
        String lowVProtectionString = context.getString(R.string.menu_low_v_protection);
        String versionString = context.getString(R.string.menu_status);
        context.getString(R.string.menu_log);

        if (mDeveloperFunctionEnabled && lightModel.uuid != null && mLedVoltageInfo.containsKey(lightModel.uuid))
            lstItemMenuString.add(lowVProtectionString);
        if (mDeveloperFunctionEnabled && lightModel.uuid != null && mLedVersionInfo.containsKey(lightModel.uuid))
            lstItemMenuString.add(versionString);

        // In mode 10 the "ungroup" entry is greyed out and cannot be selected
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_menu_item, R.id.menu_item, lstItemMenuString) {
            // The ungroup label is read once for this adapter and used to find its row in the menu
            // list.
            final String ungroup = getString(R.string.menu_ungroup);

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The background is set on every row in mode 10 because list rows are reused;
                // resetting the other rows keeps the grey on the ungroup row only.
                if ((activeMode + 1 == 10) && lstItemMenuString.contains(ungroup)) {
                    int index = lstItemMenuString.indexOf(ungroup);
                    TextView tv = view.findViewById(R.id.menu_item);
                    if (position == index) {
                        tv.setBackgroundColor(getResources().getColor(R.color.custom_fit_gray2));
                    } else {
                        tv.setBackgroundColor(getResources().getColor(R.color.brand_primary));
                    }
                }
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                if ((activeMode + 1 == 10) && lstItemMenuString.contains(ungroup)) {
                    return position != lstItemMenuString.indexOf(ungroup);
                } else {
                    return super.isEnabled(position);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(adapter, lis);
        builder.setCancelable(true);

        AlertDialog menudialog = builder.create();
        menudialog.setCanceledOnTouchOutside(true);
        menudialog.setCancelable(true);
        menudialog.getListView().setBackgroundColor(getResources().getColor(R.color.brand_primary));
        menudialog.getWindow().setGravity(Gravity.CENTER);
        menudialog.show();
    }

    /**
     * The popup is created once and reused. Its OK handler reads longClickPos when pressed, so it
     * renames the LED last long-pressed; the input is cleared before each show.
     */
    private void showRenamePopoupWindow() {

            int view_height = getWindow().getDecorView().getMeasuredHeight();
            int view_width = getWindow().getDecorView().getMeasuredWidth();
            if (rename_popoup_window == null) {
                rename_popoup_window = new SavePopupWindow(context, view_width, view_height, R.string.title_rename);

                rename_popoup_window.setOnButtonClickListener(new TypesButtonClickLisener() {

                    @Override
                    public void onOkButtonClick() {

                        // The new name is applied only if uiHelper accepts it for this model;
                        // otherwise the popup stays open.
                        if (uiHelper.isRenameVailed(rename_popoup_window.getKeyInputString(), currentModelTemp)) {
                            currentModelTemp.led.get(longClickPos).name = rename_popoup_window.getKeyInputString();

                            carButtons.get(longClickPos).setText(rename_popoup_window.getKeyInputString());
                            mCustomFit.setDataFromUserModel(currentModelTemp);
                            saveCustomFit(mCustomFit);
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

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        // Car picked: the type id goes into the model and the record. The image path goes into
        // both preference files and redraws the car image. A cancelled car screen falls through to
        // the other branches, which do not match request 8.
        if (resultCode != RESULT_CANCELED && 8 == requestCode){
            int typeId = data.getIntExtra("typeId", 0);
            currentModelTemp.typeId = typeId;
            saveCustomFit(currentModelTemp);
            currentCarImagePath = data.getStringExtra("carImagePath");
            // The same key is written to both this activity's preferences and the shared
            // "com.welnezo.preferences" file.
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("carImagePathCustomFit", currentCarImagePath);
            editor.apply();

            SharedPreferences mOtherAppPreferences = getSharedPreferences("com.welnezo.preferences", MODE_PRIVATE);
            SharedPreferences.Editor otherAppEditor = mOtherAppPreferences.edit();
            otherAppEditor.putString("carImagePathCustomFit", currentCarImagePath);
            otherAppEditor.apply();

            uiHelper.setViewCarTypeImage(car_shape, currentModelTemp, currentCarImagePath);
        } else if (5 == requestCode) {
            // Result 7 means the colour screen saved new colours; the record is reloaded and the
            // buttons redrawn. Any colour index from the broadcast receiver is dropped first.
            mColorSelectedIndex = -1;
            if (7 == resultCode) {
                mCustomFit = mDatabase.deviceDao().getDeviceFromMac(mCurrentAddress).blockingFirst();
                currentModelTemp = mCustomFit.getUserModel();
                uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
                if (playerView.getVisibility() == View.VISIBLE || colorView.getVisibility() == View.VISIBLE){
                    lastCurrentModelTemp = currentModelTemp.userModelClone();
                }
            }
        } else if (4 == requestCode){
            if (7 == resultCode){
                // The new group is read from the reloaded record, and its members' lengths are
                // equalized on a clone and sent.
                mCustomFit = mDatabase.deviceDao().getDeviceFromMac(mCurrentAddress).blockingFirst();
                currentModelTemp = mCustomFit.getUserModel();
                uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
                mGroupLedSet.clear();
                for (int i = 0; i < currentModelTemp.led.size(); i++) {
                    if (mCustomFit.groupItems.contains(String.valueOf(i))) {
                        mGroupLedSet.add(i);
                    }
                }
                CustomFit clone = mCustomFit.cloneCustomFit();
                setGroupLength(clone);
                addSetModeLengthCmd(clone);
                if (playerView.getVisibility() == View.VISIBLE || colorView.getVisibility() == View.VISIBLE){
                    lastCurrentModelTemp = currentModelTemp.userModelClone();
                }
            }
        } else if (9 == requestCode){
            if (7 == resultCode){
                mCustomFit = mDatabase.deviceDao().getDeviceFromMac(mCurrentAddress).blockingFirst();
                currentModelTemp = mCustomFit.getUserModel();
                // A point of -1 leaves the button where it was.
                if (currentModelTemp.led.get(longClickPos).point != -1){
                    uiHelper.updateCarBtnPosition(carButtons.get(longClickPos), currentModelTemp.led.get(longClickPos), currentModelTemp.typeId, currentModelTemp, car_shape);
                }
            }
        } else if (11 == requestCode) {
            switch (resultCode) {
                case 6:
                    updateViewByCurrentModel(currentModelTemp);
                    break;
                case 7:
                    Log.e("COLOUR_CHANGE", String.valueOf(requestCode));
                    break;
            }
        } else if (12 == requestCode) {
            switch (resultCode) {
                case 6:
                    updateViewByCurrentModel(currentModelTemp);
                    break;
                case 7:
                    Log.e("COLOUR_CHANGE", String.valueOf(requestCode));
                    break;
            }
        } else if (13 == requestCode) {
            switch (resultCode) {
                case 6:
                    updateViewByCurrentModel(currentModelTemp);
                    break;
                case 7:
                    mCustomFit = mDatabase.deviceDao().getDeviceFromMac(mCurrentAddress).blockingFirst();
                    currentModelTemp = mCustomFit.getUserModel();
                    Log.d("Type_S_LED","CustomFitActivity - onActivityResult -> COLOR_SCAN_BTNBG_CHANGE");
                    uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
                    break;
            }
        } else if (requestCode == REQUEST_MUSIC_LIST){
            switch (resultCode) {
                // A song was chosen: the microphone panel is closed and the player shown. The
                // player is prepared with the chosen song and started, polling restarts, and the
                // model is snapshotted for a later cancel.
                case RESULT_OK:
                    if (colorView.getVisibility() == View.VISIBLE){
                        colorView.setVisibility(View.INVISIBLE);
                        stopRecording();
                        stopLowVProtectionCheck();
                    }

                    if (playerView.getVisibility() == View.INVISIBLE){
                        playerView.setVisibility(View.VISIBLE);
                    }
                    String songTitle = data.getStringExtra("song_title");
                    isPlayingIndex = data.getIntExtra("position", 0);
                    songTitles = data.getStringArrayListExtra("song_title_array");
                    songPaths = data.getStringArrayListExtra("song_path_array");
                    if (mediaPlayer != null) {
                        playToEndTime();
                    }
                    setupSongInformationToPlayer(songTitles.get(isPlayingIndex));
                    playMusic(songTitle, songPaths.get(isPlayingIndex));
                    startLowVProtectionCheck(true);
                    mPreviousModel = currentModelTemp.userModelClone();
                    break;
                case RESULT_CANCELED:
                    // Cancelling the song list, or returning from the settings screen without a
                    // result, restores the modes saved before music mode.
                    backToPreviousModel();
                    break;
            }
        } else if (requestCode == REQUEST_RECORD_AUDIO){
            // Back from the app settings for the microphone, the source dialog opens again so the
            // user can retry.
            showMusicModeAlertDialog();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * After a denial, a dialog offers the app's settings screen or restores the earlier modes;
     * after a grant, the chosen source starts directly.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_MUSIC_LIST){
            if (!checkReadMediaAudioPermission(false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString (R.string.pro_series_local_music));
                builder.setMessage(getString (R.string.msg_local_music_permission_description));
                builder.setNegativeButton(getString (R.string.button_cancel), (dialogInterface, which) -> backToPreviousModel());
                builder.setPositiveButton(getString (R.string.button_confirm), (dialogInterface, whichButton) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getApplication().getPackageName(), null);
                    intent.setData(uri);
                    // The settings screen is started with REQUEST_MUSIC_LIST as well, so
                    // returning from it lands in the REQUEST_MUSIC_LIST branch of onActivityResult.
                    startActivityForResult(intent, requestCode);
                });
                builder.setCancelable(false);

                AlertDialog dlg = builder.create();
                dlg.show();
                dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
            } else {
                startActivityForResult(new Intent(this, MusicListViewActivity.class), REQUEST_MUSIC_LIST);
            }
        } else if (requestCode == REQUEST_RECORD_AUDIO){
            if (!checkAudioRecordPermission(false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString (R.string.pro_series_notification_channel_name));
                builder.setMessage(getString (R.string.pro_series_microphone_permission_description));
                builder.setNegativeButton(getString (R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        backToPreviousModel();
                    }
                });
                builder.setPositiveButton(getString (R.string.button_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getApplication().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_RECORD_AUDIO);
                    }
                });
                builder.setCancelable(false);

                AlertDialog dlg = builder.create();
                dlg.show();
                dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
            } else {
                checkMicrophonePermissionAndStartVoiceRecording();
            }
        }
    }

    /**
     * Redraws everything from a model and derives activeMode from it. In music mode with a new or
     * differently named model, the stored source for that name is restored; outside music mode,
     * playback, recording and polling stop and lastCurrentModelTemp is cleared.
     */
    private void updateViewByCurrentModel(UserModel userModel) {
        if (userModel != null) {
            uiHelper.setViewCarTypeImage(car_shape, userModel, currentCarImagePath);
            if (carButtons.size() != 0){
                uiHelper.setViewSeriesCarButtonsColor(carButtons, userModel, car_shape);
            }
            uiHelper.setViewSeekBarProgress(speed, brightness, userModel);
            activeMode = uiHelper.setViewModeButtonsBackground(modeButtons, userModel);
            Log.d("Type_S_LED","CustomFitActivity - updateViewByCurrentModel -> activeMode:" + activeMode);
            mSpeedValue = speed.getProgress();
            mBrightValue = brightness.getProgress();
            mIsMusicMode = (activeMode + 1 == 5);
            if (activeMode + 1 == 5){
                Log.d("Type_S_LED","CustomFitActivity - updateViewByCurrentModel -> currentModelTemp.name:" + userModel.name);
                ArrayList<HashMap<String, String>> musicModePreset = readMusicModePresetFile();
                if (musicModePreset != null){
                    // The same model name is not restored twice, so repeated redraws do not
                    // restart recording or reload songs.
                    if (lastCurrentModelTemp == null || !lastCurrentModelTemp.name.equalsIgnoreCase(userModel.name)){
                        lastCurrentModelTemp = userModel.userModelClone();
                        Log.d("Type_S_LED","CustomFitActivity - updateViewByCurrentModel -> lastCurrentModelTemp copy currentModelTemp");
                        for (int i = 0; i < musicModePreset.size(); i++) {
                            HashMap<String, String> storedMap = musicModePreset.get(i);
                            for (Object key : storedMap.keySet()) {
                                if (key.equals(userModel.name)) {
                                    String value = storedMap.get(key);
                                    Log.d("Type_S_LED", "CustomFitActivity - updateViewByCurrentModel -> value:" + value);
                                    if (value.equalsIgnoreCase("Local Music")){
                                        if (colorView.getVisibility() == View.VISIBLE){
                                            colorView.setVisibility(View.INVISIBLE);
                                            stopRecording();
                                            stopLowVProtectionCheck();
                                        }

                                        if (playerView.getVisibility() == View.INVISIBLE){
                                            playerView.setVisibility(View.VISIBLE);
                                        }
                                        setColorSelectedButton();
                                        // Only the last title is restored; getSongList then
                                        // prepares the player for it without starting playback.
                                        String lastSongTitle = getSharedPreferences("com.welnezo.preferences", MODE_PRIVATE).getString("CustomFit_Last_Song", null);
                                        if (lastSongTitle != null){
                                            songTitle.setText(lastSongTitle);
                                            songTitle.requestFocus();
                                            checkMediaLibraryPermissions();
                                            updateViewOfDurationTime();
                                        }
                                    } else if (value.equalsIgnoreCase("Microphone")){
                                        checkMicrophonePermissionAndStartVoiceRecording();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    Log.e("Type_S_LED","CustomFitActivity - updateViewByCurrentModel -> musicModePreset is null");
                }
            } else {
                playToEndTime();
                stopRecording();
                stopLowVProtectionCheck();
                if (playerView.getVisibility() == View.VISIBLE){
                    playerView.setVisibility(View.INVISIBLE);
                }
                if (colorView.getVisibility() == View.VISIBLE){
                    colorView.setVisibility(View.INVISIBLE);
                }
                lastCurrentModelTemp = null;
            }
        }
    }

    /**
     * The mode is the top byte of the LED's mode value; for example, 0x05000000 gives mode 5, so
     * activeMode becomes 4.
     */
    private void setViewLedDetails(int light_position) {
        mSpeedValue = currentModelTemp.led.get(light_position).speed;
        mBrightValue = currentModelTemp.led.get(light_position).brightness;
        speed.setProgress(mSpeedValue);
        brightness.setProgress(mBrightValue);
        int mode = (((currentModelTemp.led.get(light_position).mode>>24) & 0xFF));
        activeMode = mode - 1 ;
        uiHelper.setCustomFitModeBtnBackground(modeButtons, activeMode);
        imgHyperSetting.setImageDrawable(AppCompatResources.getDrawable(this, (activeMode + 1 == 10) ? R.drawable.ic_hyper_s : R.drawable.ic_hyper));
        Log.d("Type_S_LED","CustomFitActivity - setViewLedDetails -> activeMode:" + activeMode);
    }

    /**
     * Plain state command: not a music frame, not only-light.
     */
    protected void addCmd(UserModel userModelTemp) {
        addCmd(userModelTemp, false, false, false);
    }

    /**
     * Music frame: isPhoneMusic is set so PackageCmdData builds the music variant.
     */
    protected void addCmdIsMusic(UserModel userModelTemp) {
        addCmd(userModelTemp, true, false, false);
    }

    protected void addCmdOnlyLight(UserModel userModelTemp, boolean onlyLightOn) {
        addCmd(userModelTemp, false, false, onlyLightOn);
    }

    /**
     * Saves the working model, not the argument, before sending. The whole model goes as one
     * command to LED 0's address at the front of the queue. Nothing is sent for a null or empty
     * model, a null LED 0 address or a closed service.
     */
    protected void addCmd(UserModel userModelTemp, boolean isPhoneMusic, boolean onlyLight, boolean onlyLightOn) {
        String strUUID;
        String typeName = BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0);
        saveCustomFit(currentModelTemp);
        if (userModelTemp != null && userModelTemp.led.size() != 0) {
            strUUID = userModelTemp.led.get(0).uuid;
            if (null == strUUID) {
                return;
            }
        } else {
            return;
        }
        if (BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", typeName)) {
            return;
        }
        BleCmd bleCmd = new BleCmd("8D96B001-1111-64C2-0001-9ACC4838521C", "0000FF01-0000-1000-8000-00805F9B34FB",
                strUUID, 0, null);
        bleCmd.data = PackageCmdData.getCustomFitBuff(bleCmd, userModelTemp, isPhoneMusic, onlyLight, onlyLightOn);
        bleCmdList.addTopCmd(bleCmd, strUUID);
    }

    /**
     * Asks the device for its original section lengths; the reply arrives as
     * ACTION_CUSTOM_FIT_GET_LENGTH.
     */
    private void addGetOriginalLengthCmd() {
        if (BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0))) {
            return;
        }
        BleCmd bleCmd = new BleCmd("8D96B001-1111-64C2-0001-9ACC4838521C", "0000FF01-0000-1000-8000-00805F9B34FB",
                mCurrentAddress, 0, null);
        bleCmd.data = PackageCmdData.getCustomFitOriginalLengthBuff(bleCmd);
        bleCmdList.addTopCmd(bleCmd, mCurrentAddress, true);
    }
    /**
     * Order type passed to sendCheckPasswordCmd when the dialog sets a new password.
     */
    private static final int PASSWORD_TYPE_SET = 3;

    /**
     * Same characteristic and service strings that the other command builders pass as literals.
     */
    private static final String CustomFitCmdChars = "0000FF01-0000-1000-8000-00805F9B34FB";
    private static final String CustomFitServiceName = "8D96B001-1111-64C2-0001-9ACC4838521C";

    // Music mode control properties -------------------------------------------//
    private final static int MUSICMODE = 5;

    /**
     * May be called from any thread because the work is posted to the UI thread. One dialog is
     * created and reused, and its text is set each time it is shown.
     */
    public void showDialogMessage(final boolean show) {
        runOnUiThread(() -> {
            if (show) {
                if (mMessageDialog == null) {
                    mMessageDialog = new MessageDialog(CustomFitActivity.this);
                }
                if (!mMessageDialog.isShowing()) {
                    String str = getString(R.string.switch_controller_auto_sync);
                    mMessageDialog.tvTips.setText(str);
                    mMessageDialog.show();
                }
            } else {
                if (mMessageDialog != null && mMessageDialog.isShowing()) {
                    mMessageDialog.dismiss();
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////
    //                                                       //
    // ----------  Data convert for ble data tool.          //
    //                                                       //
    ///////////////////////////////////////////////////////////
    private void addSetModeLengthCmd(CustomFit customFit) {
        // Sends the section lengths of the given record to the device address; callers pass a
        // clone that setGroupLength has already adjusted.
        if (BleServiceConfig.isServiceClose(CustomFitServiceName, BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0))) {
            return;
        }
        BleCmd cmd = new BleCmd(CustomFitServiceName, CustomFitCmdChars, mCurrentAddress, 0, null);
        cmd.data = PackageCmdData.setCustomFitLengthBuff(cmd, customFit);
        bleCmdList.addTopCmd(cmd, mCurrentAddress);
    }

    ///////////////////////////////////////////////////////////
    //                                                       //
    // ----------  Activity full life cycle implements..    //
    //                                                       //
    ///////////////////////////////////////////////////////////

    @Override
    protected void onStart() {
        // Registers bleReceiver, which onStop unregisters, restores the working model from the
        // application if the static field was cleared, and redraws.
        super.onStart();

        addBroadCastReceiver();

        if (currentModelTemp == null) {
            if (application == null) application = (TypesApplication) getApplication();
            currentModelTemp = application.getOpCustomFitModelObj();
        }

        updateViewByCurrentModel(currentModelTemp);

        Log.d("Type_S_LED", "CustomFitActivity - onStart -> updateViewByCurrentModel");

        // Stop the music foreground service unless music mode is active.
        if (activeMode + 1 != MUSICMODE) stopMusicForegroundService();
    }

    /**
     * Announces the stop before unregistering, so replies stop being handled while the screen is
     * not visible.
     */
    @Override
    protected void onStop() {
        BroadcastUtil.sendActivityOnStop(this);
        super.onStop();
        unregisterReceiver(bleReceiver);
    }

    /**
     * Runs cleanup when the screen is closed through finish: LEDs are reset in the config, the
     * record is saved, the normal send interval is restored and music stops.
     */
    @Override
    public void finish() {
        super.finish();
        config.resetAllLedFromConfig(currentModelTemp);
        saveCustomFit(mCustomFit);
        changeSendCommandTime("Normal");
        playToEndTime();
        stopRecording();
        stopLowVProtectionCheck();

        if (playerView.getVisibility() == View.VISIBLE) playerView.setVisibility(View.INVISIBLE);
        if (colorView.getVisibility() == View.VISIBLE) colorView.setVisibility(View.INVISIBLE);
    }

    /**
     * Unbinds the service and releases audio. The database subscriptions are disposed last, after
     * super.onDestroy, so no further emission touches the views.
     */
    @Override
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
        mDisposable.dispose();
        mPresetDisposable.dispose();
    }

    ///////////////////////////////////////////////////////////
    //                                                       //
    // -----------------  Password related.                 //
    //                                                       //
    ///////////////////////////////////////////////////////////

    public void setPasswordDialog() {
        // Entry is limited to 6 characters. The dialog takes 90% of the display width and 60% of
        // its height and cannot be cancelled by outside taps.
        if (dialog != null) return;

        dialog = new Dialog(this, R.style.DialogTheme);
        View setPasswordView = getLayoutInflater().inflate(R.layout.setpassword, null);
        dialog.setContentView(setPasswordView);
        dialog.show();
        final WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.9);
        params.height = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.6);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        dialog.getWindow().setAttributes(params);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        final View tv_cancel = setPasswordView.findViewById(R.id.tv_cancel);
        final Button tv_confirm = setPasswordView.findViewById(R.id.tv_confirm);
        TextView tv_note = setPasswordView.findViewById(R.id.tv_note);
        tv_note.setText(R.string.msg_custom_fit_check_password);
        et_setpassword = setPasswordView.findViewById(R.id.et_setpassword);
        et_setpassword.setHint(R.string.label_1_6_characters_sign);
        et_setpassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        et_setpassword.setText(initPassword);
        et_setpassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty entry can be confirmed only when a password already exists,
                        // which clears it; with no password, empty entry is refused.
                        if (s.length() == 0) {
                            if (initPassword == null || initPassword.length() == 0) {
                                tv_confirm.setEnabled(false);
                                tv_confirm.setAlpha(0.6f);

                            } else {
                                tv_confirm.setEnabled(true);
                                tv_confirm.setAlpha(1f);
                            }
                        } else {
                            tv_confirm.setEnabled(true);
                            tv_confirm.setAlpha(1f);
                        }
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password = et_setpassword.getText().toString().trim();
                password.getBytes();
                SharedPreferencesUtil.setPrefString(getApplicationContext(), Constant.CUSTOMFITPASSWORD, password);
                SharedPreferencesUtil.setPrefString(CustomFitActivity.this, "setpassword", password);
                UserModel userModel = currentModelTemp.userModelClone();
                Constant.setTopAllSelected(userModel, 1);
                // A clone with the connected LEDs selected carries the set-password command. The
                // device's success reply is handled in bleReceiver.
                sendCheckPasswordCmd(userModel, PASSWORD_TYPE_SET);
                checkPasswordButton(password);
                mCustomFit.password = password.getBytes();
                saveCustomFit(mCustomFit);
                BleDevice bleDevice = deviceList.getDevice(mCustomFit.address);
                if (bleDevice != null) {
                    // The scanned device entry also gets the new password, so later reconnects use
                    // it.
                    bleDevice.scanPassword = password.getBytes();
                }
                dialog.dismiss();
                dialog = null;
                initPassword = password;
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialog = null;
            }
        });
        if (initPassword == null || initPassword.length() == 0) {
            et_setpassword.setFocusable(true);
            et_setpassword.requestFocus();
            tv_confirm.setEnabled(false);
            tv_confirm.setAlpha(0.6f);
            // With no password yet, the keyboard is opened after 200 ms, once the dialog has laid
            // out and the field can take focus.
            new Handler().postDelayed(() -> {
                InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }, 200);
        }
    }

    /**
     * setupSongInformationToPlayer must run first, because this needs a non-null mediaPlayer for
     * the completion listener. Order: keep the screen on, start the foreground service, switch the
     * queue to music timing, prepare synchronously, start, then attach the Visualizer to the
     * player's session.
     */
    private void playMusic(String title, String songPath) {
        Log.d("Type_S_LED", "CustomFitActivity - playMusic -> title:" + title + " path:" + songPath);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startMusicForegroundService(ForegroundService.MusicModeType.MEDIA_PLAYER, title);

        initParameters();
        mediaPlayer.setOnCompletionListener(player -> {
            Log.d("Type_S_LED", "CustomFitActivity - playMusic -> onCompletion");
            playToEndTime();
            // At the end of a song the player is released, and the next song starts 500 ms later.
            new Handler().postDelayed(() -> playNextSong(), 500);
        });
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(songPath);
            mediaPlayer.prepare();
            mediaPlayer.start();

            runOnUiThread(() -> playButton.setBackground(AppCompatResources.getDrawable(CustomFitActivity.this, R.drawable.music_pause)));
            updateViewOfDurationTime();
            updateViewOfCurrentTime();
            initVisualizer(mediaPlayer);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the player if needed and resets it to idle, ready for setDataSource in playMusic.
     * The title is saved and shown on the UI thread.
     */
    private void setupSongInformationToPlayer(String title) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        runOnUiThread(() -> {
            saveLastSong(title);
            songTitle.setText(title);
            songTitle.requestFocus();
            playButton.setBackground(AppCompatResources.getDrawable(CustomFitActivity.this, R.drawable.musicplay));
        });
    }

    /**
     * Stored in the shared preferences file, where updateViewByCurrentModel reads it back for a
     * music preset using local music.
     */
    private void saveLastSong(String title) {
        String prefName = "com.welnezo.preferences";
        SharedPreferences sharedPreferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();

        String SONG_LAST_TITLE = "CustomFit_Last_Song";
        sharedPreferenceEditor.putString(SONG_LAST_TITLE, title);
        sharedPreferenceEditor.apply();
    }

    /**
     * Captures FFT data only, at the smallest capture size and the highest rate. Each capture
     * turns into a level and one call to calculateAvgAndSendCommand. If the Visualizer cannot be
     * set up, it is released and playback runs without sending frames.
     */
    private void initVisualizer(MediaPlayer mediaPlayer) {
        int audiosessionId = mediaPlayer.getAudioSessionId();
        try {
            if (visualizer == null) {
                visualizer = new Visualizer(audiosessionId);
            }

            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int i) {
                    Log.e("Type_S_LED", "CustomFitActivity - onWaveFormDataCapture -> ");
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] fft, int i) {
                    if (isGetMusic(fft)) {

                        avg1 = getMusicDb(fft);
                    }

                    // getMusicDb returns a rate between 0 and 1, scaled here to 0 to 100; for
                    // example, 0.5 becomes 50.
                    if (avg1 < 1.0) {
                        avg1 *= 100;
                    }

                    calculateAvgAndSendCommand();
                }
            }, Visualizer.getMaxCaptureRate(), false, true);
            visualizer.setEnabled(true);
        } catch (Exception e) {
            Log.e("Type_S_LED", "CustomFitActivity - initVisualizer -> ex:" + e.getMessage());
            if (visualizer != null) {
                visualizer.release();
                visualizer = null;
            }
        }
    }

    /**
     * Takes the magnitude of each (real, imaginary) byte pair with hypot, keeps the largest,
     * divides it by 253 and caps the result at 1. Example: a largest pair of (90, 90) gives 127,
     * and 127 / 253 gives about 0.50.
     */
    private double getMusicDb(byte[] bytes) {
        int[] model = new int[bytes.length / 2 + 1];
        model[0] = Math.abs(bytes[1]);

        int j = 1;
        for (int i = 2; i < bytes.length; i += 2) {

            model[j] = (int) Math.hypot(bytes[i], bytes[i + 1]);
            j++;
        }

        int max = 0;
        for (int x : model) {

            if (x > max) {
                max = x;
            }
        }

        double rate = (double) max / 253;
        if (rate > 1) {
            rate = 1;
        }

        return rate;
    }

    /**
     * Returns true as soon as any byte from index 2 on is non-zero; an all-zero tail means
     * silence, and avg1 keeps its last value.
     */
    private boolean isGetMusic(byte[] mBytes) {
        boolean isSend = false;
        for (int i = 2; i < mBytes.length; i++) {
            if (mBytes[i] != 0) {
                return true;
            }
        }

        return isSend;
    }

    /**
     * Resets all level and colour state before a source starts. It snapshots the first six LED
     * names for colour matching and switches the queue to music timing, which
     * changeSendCommandTime does by replacing its timer.
     */
    private void initParameters() {
        colorCount = 0;
        setColor1 = true;
        setColor2 = true;
        setColor3 = true;
        setColor4 = true;
        setColor5 = true;
        setColor6 = true;
        avgCount = 0;
        average = REFERENCE_VALUE;
        averageTemp = 0;
        avg1 = 0;
        if (currentModelTemp.led.size() > 0) {
            ledName1 = currentModelTemp.led.get(0).name;
        }
        if (currentModelTemp.led.size() > 1) {
            ledName2 = currentModelTemp.led.get(1).name;
        }
        if (currentModelTemp.led.size() > 2) {
            ledName3 = currentModelTemp.led.get(2).name;
        }
        if (currentModelTemp.led.size() > 3) {
            ledName4 = currentModelTemp.led.get(3).name;
        }
        if (currentModelTemp.led.size() > 4) {
            ledName5 = currentModelTemp.led.get(4).name;
        }
        if (currentModelTemp.led.size() > 5) {
            ledName6 = currentModelTemp.led.get(5).name;
        }
        setColorSelectedButton();
        changeSendCommandTime("Music");
    }

    /**
     * Music mode sends every 200 ms and normal mode every 500 ms. The old timer is cancelled
     * first, so only one send timer runs; the music LED count is only logged.
     */
    private void changeSendCommandTime(String type) {
        if (bleCmdList.sendTimer != null) {
            bleCmdList.sendTimer.cancel();
            bleCmdList.sendTimer.purge();
            bleCmdList.sendTimer = null;
        }
        if (type.equalsIgnoreCase("Music")) {
            int count = 0;
            for (int i = 0; i < currentModelTemp.led.size(); i++) {
                int s = (currentModelTemp.led.get(i).mode >> 24) & 0xff;
                if (s == MUSICMODE) {
                    count++;
                }
            }
            Log.d("Type_S_LED", "CustomFitActivity - changeSendCommandTime -> musicModeCount:" + count);
            bleCmdList.cmdTime = 200;
        } else {// Normal
            PackageCmdData.newProtocol = "";
            bleCmdList.cmdTime = 500;
        }
        bleCmdList.startSendTimer();
    }

    /**
     * Converts milliseconds to hours, minutes and seconds; for example, 3725000 ms gives 1 h 2 min
     * 5 s, shown as "01:02:05", and 125000 ms shows "02:05".
     */
    private void updateViewOfDurationTime() {
        runOnUiThread(() -> {
            long time = 0;
            if (mediaPlayer != null) {
                time = mediaPlayer.getDuration();
                processSeekBar.setMax(mediaPlayer.getDuration());
            }
            int hour = (int) (time / (1000 * 60 * 60));
            int minutes = (int) (time % (1000 * 60 * 60) / (1000 * 60));
            int seconds = (int) (time % (1000 * 60 * 60) % (1000 * 60) / 1000);
            if (hour > 0) {
                durationTime.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", hour, minutes, seconds));
            } else {
                durationTime.setText(String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds));
            }
        });
    }

    /**
     * Replaces any running timer with one that updates the position label and bar every second
     * from a timer thread. It stops itself once the player exists but is not playing.
     */
    private void updateViewOfCurrentTime() {
        if (playTimer != null) {
            playTimer.cancel();
            playTimer.purge();
            playTimer = null;
        }

        playTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                long time = 0;

                try {
                    // A local copy keeps the null check and the call on the same object while the
                    // UI thread may release and null the field.
                    MediaPlayer player = mediaPlayer;
                    if (player == null) {
                        return;
                    }
                    time = player.getCurrentPosition();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return;
                }

                int hour = (int) (time / (1000 * 60 * 60));
                int minutes = (int) (time % (1000 * 60 * 60) / (1000 * 60));
                int seconds = (int) (time % (1000 * 60 * 60) % (1000 * 60) / 1000);
                long finalTime = time;
                runOnUiThread(() -> {
                    if (hour > 0) {
                        currentTime.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", hour, minutes, seconds));
                    } else {
                        currentTime.setText(String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds));
                    }

                    processSeekBar.setProgress((int) finalTime);
                    if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                        if (playTimer != null) {
                            playTimer.cancel();
                            playTimer.purge();
                            playTimer = null;
                        }

                        if (hour > 0) {
                            currentTime.setText("00:00:00");
                        } else {
                            currentTime.setText("00:00");
                        }
                    }
                });
            }
        };

        playTimer.schedule(task, 0, 1000);
    }

    /**
     * Wraps around: with 3 songs, index 2 moves to 0. A song change keeps an already scheduled
     * polling round instead of restarting it.
     */
    private void playNextSong() {
        isPlayingIndex++;
        if (isPlayingIndex > songTitles.size() - 1) {
            isPlayingIndex = 0;
        }
        setupSongInformationToPlayer(songTitles.get(isPlayingIndex));
        playMusic(songTitles.get(isPlayingIndex), songPaths.get(isPlayingIndex));
        startLowVProtectionCheck(false);
    }

    /**
     * Wraps the other way: with 3 songs, index 0 moves to 2.
     */
    private void playPreviousSong() {
        isPlayingIndex--;
        if (isPlayingIndex < 0) {
            isPlayingIndex = songTitles.size() - 1;
        }
        setupSongInformationToPlayer(songTitles.get(isPlayingIndex));
        playMusic(songTitles.get(isPlayingIndex), songPaths.get(isPlayingIndex));
        startLowVProtectionCheck(false);
    }

    /**
     * Releases everything playback holds: the player, the position timer and the Visualizer. It
     * also interrupts the music thread, clears the keep-screen-on flag and resets the play button.
     * It can be called repeatedly, since each part is checked for null.
     */
    private void playToEndTime() {
        Log.d("Type_S_LED", "CustomFitActivity - playToEndTime...stop player");
        PackageCmdData.newProtocol = "";
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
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

        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }

        if (musicThread != null) {
            musicThread.interrupt();
            musicThread = null;
        }

        runOnUiThread(() -> playButton.setBackground(AppCompatResources.getDrawable(CustomFitActivity.this, R.drawable.musicplay)));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void checkMediaLibraryPermissions() {
        // Songs are loaded only when both permissions are granted; otherwise both are requested
        // with code REQUEST_CODE_PERMISSION.
        if ((checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) || (checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED)) {
            String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};
            requestPermissions(permissions, REQUEST_CODE_PERMISSION);
        } else {
            getSongList();
        }
    }
    private static final int REQUEST_CODE_PERMISSION = 0;

    private static final long DELAY_TIME = 1000;

    private static final int AUDIO_SOURCE_MICROPHONE = 1;
    private static final int AUDIO_SAMPLE_RATE = 8000;
    private static final int AUDIO_POLL_RATE_MS = 40;

    private static final double DECIBELS_THRESHOLD = 43.0f;
    private static final int OFFSET_THRESHOLD = 40;
    private static final int SCHEDULED_TIME = 10;
    private static final int REFERENCE_VALUE = 100; // Marks an average that is not set yet.

    private static final int INDEX_OF_SONGS = 4097;
    private static final int PLAY_COLOR_INTERVAL = 4;

    /**
     * Lists the Download folder on external storage. Afterwards it finds the displayed title's
     * index, stops any playback and prepares the player for that title without starting it. An
     * unreadable or empty folder leaves the earlier lists unchanged.
     */
    private void getSongList() {
        // List the mp3 files in the Download folder.
        Environment.getExternalStorageDirectory().getAbsolutePath();
        String songPath = Environment.getExternalStorageDirectory().getAbsolutePath().toString() + "/Download/";
        File list = new File(songPath);
        File[] songList = list.listFiles();
        isPlayingIndex = 0;

        if (songList == null) {
            Log.e("Type_S_LED", "CustomFitActivity - getSongList -> songList is null");
            return;
        }
        if (songList.length == 0) {
            Log.e("Type_S_LED", "CustomFitActivity - getSongList -> songList.length is 0");
            return;
        }
        songTitles = new ArrayList<>();
        songPaths = new ArrayList<>();

        for (File file: songList) {
            String fileName = file.getName();
            String path = songPath + file.getName();
            // Only regular files ending with ".mp3" match, case-sensitively, so "a.MP3" and
            // "a.mp3.bak" are skipped.
            if (file.isFile() && path.endsWith(".mp3")) {
                songTitles.add(fileName);
                songPaths.add(path);
            }
        }
        for (int i = 0; i < songTitles.size(); i++) {
            String fileName = songTitles.get(i);
            if (songTitle.getText().toString().equalsIgnoreCase(fileName)) {
                isPlayingIndex = i;
                Log.d("Type_S_LED", "CustomFitActivity - getSongList -> isPlayingIndex:" + isPlayingIndex);
            }
        }
        playToEndTime();
        processSeekBar.setProgress(0);
        durationTime.setText("00:00");
        if (songTitle != null) {
            setupSongInformationToPlayer(songTitle.getText().toString());
        }
    }

    /**
     * With both permissions held, the player panel is closed and the microphone panel shown; then
     * recording and polling start. Otherwise the request's result arrives under
     * REQUEST_RECORD_AUDIO.
     */
    private void checkMicrophonePermissionAndStartVoiceRecording() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, REQUEST_RECORD_AUDIO);
        } else {
            if (playerView.getVisibility() == View.VISIBLE) {
                playToEndTime();
                playerView.setVisibility(View.INVISIBLE);
            }
            colorView.setVisibility(View.VISIBLE);
            startRecording();
            // check low V protection.
            startLowVProtectionCheck(true);
        }
    }

    /**
     * The recorder uses mono 16-bit PCM at 8000 Hz with a 512-byte buffer. isRecording must be
     * true before the thread starts, or its loop would end at once.
     */
    private void startRecording() {
        // Screen always on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        startMusicForegroundService(ForegroundService.MusicModeType.MICROPHONE,"");


        //Initial recorder
        recorder = new AudioRecord(AUDIO_SOURCE_MICROPHONE, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 512);
        recorder.startRecording();
        isRecording = true;
        initParameters();

        //start avg Thread
        avgThread = new Thread(this::startGetDecibels, "Get avg Thread");
        avgThread.start();
    }

    /**
     * Each pass reads 256 samples and turns their mean square into decibels; for example, a mean
     * square of 10000 gives 40 dB. Values above 43 are folded down (50 becomes 40 - 7 = 33). A
     * frame is sent and the loop waits 40 ms, repeating until isRecording is cleared.
     */
    private void startGetDecibels() {
        final short[] buffer = new short[256];
        while (isRecording) {
            AudioRecord activeRecorder = this.recorder;
            if (activeRecorder == null) {
                break;
            }
            int bufferReadResult = activeRecorder.read(buffer, 0, buffer.length);
            long sum = 0;
            for (short v: buffer) {
                sum += (v * v);
            }
            double amplitude = (double) sum / bufferReadResult;

            avg1 = 10 * Math.log10(amplitude);
            if (avg1 > DECIBELS_THRESHOLD) {
                avg1 = OFFSET_THRESHOLD - (avg1 - DECIBELS_THRESHOLD);
            }
            // The lock is held only to wait on it; the wait releases it, so stopRecording's
            // interrupt ends the wait and the loop then sees isRecording false.
            synchronized (mLock) {
                try {
                    this.runOnUiThread(() -> decibelsText.setText("avg:" + avg1));

                    calculateAvgAndSendCommand();

                    mLock.wait(AUDIO_POLL_RATE_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Turns the latest level into a brightness for every music-mode LED in lastCurrentModelTemp
     * and sends it. The first sample becomes the baseline; after eleven samples the baseline
     * becomes their mean, and at the same count a new random colour is picked for multi-colour
     * LEDs.
     */
    private void calculateAvgAndSendCommand() {
        if (lastCurrentModelTemp == null) {
            Log.e("Type_S_LED", "CustomFitActivity - calculateAvgAndSendCommand -> lastCurrentModelTemp is null");
            return;
        }
        if (currentModelTemp == null) {
            Log.e("Type_S_LED", "CustomFitActivity - calculateAvgAndSendCommand -> currentModelTemp is null");
            return;
        }
        double result;

        int colorIndex = 0;

        // set the initial average value for first time received decibels sample.
        if (average == REFERENCE_VALUE) {
            // The first sample after initParameters replaces REFERENCE_VALUE as the baseline, and
            // a first colour is picked so multi-colour LEDs start with one.
            average = avg1;
            colorIndex = automaticChangeColor();
        }

        // Sum up ten decibels samples.
        if (avgCount < SCHEDULED_TIME + 1) {
            averageTemp += avg1;
            avgCount++;
        }

        // Set the average value every ten samples.
        if (avgCount > SCHEDULED_TIME) {
            // avgCount is 11 here, so the baseline becomes the mean of eleven samples.
            average = averageTemp / avgCount;
            averageTemp = 0;
            avgCount = 0;
        }

        // Change the color every ten samples.
        if (colorCount < SCHEDULED_TIME + 1) {
            colorCount++;
        }

        if (colorCount > SCHEDULED_TIME) {
            colorIndex = automaticChangeColor();
            colorCount = 0;

            setColor1 = true;
            setColor2 = true;
            setColor3 = true;
            setColor4 = true;
            setColor5 = true;
            setColor6 = true;
        }

        // Positive when the latest sample is below the baseline. For example, a baseline of 50 and
        // a sample of 47.5 give 2.5, which offsetResult turns into 60.
        result =  average - avg1;
        final float offset = offsetResult(result);

        // The microphone uses fixed bands of the folded level: above 40 gives 0, 30 to 33 gives
        // 30, 33 to 36 gives 20 and 36 to 40 gives 5. For example, 34 gives brightness 20;
        // anything below 30 uses the baseline offset.
        if (recorder != null) {
            if (avg1 > OFFSET_THRESHOLD) {
                result = 0;
            } else if (avg1 >= 30 && avg1 < 33) {
                result = 30;
            } else if (avg1 >= 33 && avg1 < 36) {
                result = 20;
            } else if (avg1 >= 36 && avg1 < 40) {
                result = 5;
            } else {
                result = offset;
            }
        } else {
            result = offset;
        }

        for (int i = 0; i < lastCurrentModelTemp.led.size(); i++) {
            LedModel led = lastCurrentModelTemp.led.get(i);
            int effectType = led.mode >> 24 & 0xFF;
            if (effectType == 0x05) {
                led.brightness = (int) result;
                // Each multi-colour LED takes the new colour once per pick, matched by name. An
                // LED whose name matches none of the six snapshots keeps its colour.
                if (led.isMusicMultiColor) {
                    if (led.name.equalsIgnoreCase(ledName1)) {
                        if (setColor1) {
                            led.colorIndex = colorIndex;
                            setColor1 = false;
                        }

                    } else if (led.name.equalsIgnoreCase(ledName2)) {
                        if (setColor2) {
                            led.colorIndex = colorIndex;
                            setColor2 = false;
                        }

                    } else if (led.name.equalsIgnoreCase(ledName3)) {
                        if (setColor3) {
                            led.colorIndex = colorIndex;
                            setColor3 = false;
                        }

                    } else if (led.name.equalsIgnoreCase(ledName4)) {
                        if (setColor4) {
                            led.colorIndex = colorIndex;
                            setColor4 = false;
                        }

                    } else if (led.name.equalsIgnoreCase(ledName5)) {
                        if (setColor5) {
                            led.colorIndex = colorIndex;
                            setColor5 = false;
                        }

                    } else if (led.name.equalsIgnoreCase(ledName6)) {
                        if (setColor6) {
                            led.colorIndex = colorIndex;
                            setColor6 = false;
                        }
                    }

                // Sync to single color
                } else {
                    // Single colour follows the last colour broadcast if there is one, otherwise
                    // the LED's colour in the working model at the same index.
                    if (mColorSelectedIndex != -1) {
                        led.colorIndex = mColorSelectedIndex;
                    } else {
                        led.colorIndex = currentModelTemp.led.get(i).colorIndex;
                    }

                }
            }
        }
        if (mIsMusicMode) {
            // A Thread can only be started once, and one that has ended runs nothing, so later
            // calls run the same body directly.
            if (musicThread == null) {
                musicThread = new Thread(() -> {
                    if (!mStopMusicCmd) {
                        addCmdIsMusic(lastCurrentModelTemp);
                    }

                });
                musicThread.start();
            } else if (!mStopMusicCmd) addCmdIsMusic(lastCurrentModelTemp);
        }
    }

    /**
     * Maps the distance from the baseline to a brightness. Results from 0 to 6 step from 40 to 90,
     * and 6 or more gives 100. Negative results step down from 30 to 5, and -4 or less gives 0.
     * Whole values fall through the open bounds: exactly 1 or 2 gives 100, and exactly -1, -2 or
     * -3 gives 0.
     */
    private float offsetResult(double result) {
        float offset = 0;
        if (result > 0) {
            if (result < 1) {
                return 40;
            } else if (result > 1 && result < 2) {
                return 50;

            } else if (result > 2 && result < 3) {
                return 60;

            } else if (result > 3 && result < 4) {
                return 70;

            } else if (result > 4 && result < 5) {
                return 80;

            } else if (result > 5 && result < 6) {
                return 90;

            } else {
                return 100;
            }
        } else if (result < 0) {
            if (result > -4 && result < -3)  {
                return 30;

            } else if (result > -3 && result < -2) {
                return 20;

            } else if (result > -2 && result < -1) {
                return 10;

            } else if (result > -1 && result < -0.5) {
                return 5;

            }
        }
        return offset;
    }

    private int automaticChangeColor() {
        // The cast truncates Math.random() * 11 + 1 to 1 to 11, so the result is a multiple of 4
        // from 4 to 44.
        return (int) (Math.random() * 11 + 1) * PLAY_COLOR_INTERVAL;
    }

    /**
     * Stops the recorder before releasing it and clears isRecording first, so the thread's next
     * loop test ends it. The keep-screen-on flag and the foreground service are cleared even when
     * nothing was recording.
     */
    private void stopRecording() {
        // reset command.
        PackageCmdData.newProtocol = "";

        if (recorder != null) {
            isRecording = false;
            recorder.stop();
            recorder.release();
            recorder = null;
            avgThread.interrupt();
            avgThread = null;
        }

        // Clear the screen always-on.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        stopMusicForegroundService();
    }

    /**
     * Reports each LED that was added or flagged as needing a save, clearing its flag first. LEDs
     * without a name in mBleNameMap, meaning they were not verified in this session, are skipped.
     */
    private void saveStatus(FirebaseEvent.SaveType saveType) {
        UserModel m = mCustomFit.getUserModel();
        int n = m.led.size();

        for (int i = 0; i < n; i++) {
            LedModel led = m.led.get(i);

            if (led.state != LedModel.LED_STAT_ADDED && !TypesApplication.getInstance().needSaveStatus(led.uuid)) continue;
            TypesApplication.getInstance().setNeedSaveStatus(led.uuid, false);

            String name = mBleNameMap.get(led.uuid);
            if (name != null) {
                FirebaseEvent.saveStatusWithSaveType(this, saveType, FirebaseEvent.Type.H, (i + 1), led, name, mCustomFit.led0.gSensorMode);
            }
        }
    }

    /**
     * refresh true restarts polling at once; false keeps an already scheduled round, which is how
     * song changes avoid extra requests. bigQuery is raised in both cases.
     */
    private void startLowVProtectionCheck(boolean refresh) {
        bleCmdList.bigQuery = true;

        if (!refresh && mLowVProtectionHandler.hasMessages(0)) {
            return;
        }

        mLowVProtectionHandler.removeMessages(0);
        mLowVProtectionHandler.removeMessages(1);
        mLowVProtectionHandler.sendEmptyMessage(0);
    }

    /**
     * Removes both pending messages, so no further round or check runs until
     * startLowVProtectionCheck.
     */
    private void stopLowVProtectionCheck() {
        bleCmdList.bigQuery = false;

        mLowVProtectionHandler.removeMessages(0);
        mLowVProtectionHandler.removeMessages(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAssistantClass.refreshShortcut(this);
    }

    /**
     * Only one music service runs at a time. The mode, song title and the class name without
     * "Activity" go to the service as extras.
     */
    private void startMusicForegroundService(ForegroundService.MusicModeType musicModeType, String songTitle) {
        if (mServiceIntent != null) {
            stopService(mServiceIntent);
        }
        mServiceIntent = new Intent(this, ForegroundService.class);
        mServiceIntent.putExtra("Mode", musicModeType.value);
        mServiceIntent.putExtra("Song_title", songTitle);
        mServiceIntent.putExtra("Activity", this.getClass().getSimpleName().replace("Activity",""));
        ContextCompat.startForegroundService(this, mServiceIntent);
    }

    private void stopMusicForegroundService() {
        if (mServiceIntent != null) {
            stopService(mServiceIntent);
            mServiceIntent = null;
        }
    }

    // The color of the player.
    private class playerViewColorSelectedOnClick implements View.OnClickListener {
        /**
         * Sets the flag on both models, so the view and the next music frame agree, then restyles
         * the buttons.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.player_single_color:
                    if (currentModelTemp != null) {
                        for (LedModel m: currentModelTemp.led) {
                            m.isMusicMultiColor = false;
                        }
                    }
                    if (lastCurrentModelTemp != null) {
                        for (LedModel m: lastCurrentModelTemp.led) {
                            m.isMusicMultiColor = false;
                        }
                    }

                    break;

                case R.id.player_multi_color:
                    if (currentModelTemp != null) {
                        for (LedModel m: currentModelTemp.led) {
                            m.isMusicMultiColor = true;
                        }
                    }
                    if (lastCurrentModelTemp != null) {
                        for (LedModel m: lastCurrentModelTemp.led) {
                            m.isMusicMultiColor = true;
                        }
                    }
                    break;
            }
            setColorSelectedButton();
        }
    }

    /**
     * Pause stops playback, frames, the position timer and polling. Resume restarts from the
     * current song through playMusic when the Visualizer was released, and otherwise continues
     * where it paused. With no player loaded, nothing happens.
     */
    private class playButtonOnClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    // reset command.
                    PackageCmdData.newProtocol = "";
                    mediaPlayer.pause();
                    runOnUiThread(() -> playButton.setBackground(AppCompatResources.getDrawable(CustomFitActivity.this, R.drawable.musicplay)));
                    if (visualizer != null)
                        visualizer.setEnabled(false);
                    if (playTimer != null) {
                        playTimer.cancel();
                        playTimer.purge();
                        playTimer = null;
                    }
                    stopLowVProtectionCheck();
                } else {
                    if (visualizer == null) {
                        playMusic(songTitles.get(isPlayingIndex),
                                songPaths.get(isPlayingIndex));
                    } else {
                        mediaPlayer.start();
                        visualizer.setEnabled(true);
                    }
                    startLowVProtectionCheck(true);
                    runOnUiThread(() -> playButton.setBackground(AppCompatResources.getDrawable(CustomFitActivity.this, R.drawable.music_pause)));
                    updateViewOfDurationTime();
                    updateViewOfCurrentTime();
                }
            }
        }
    }
    private class processSeekBar implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress is in milliseconds, set from the player's duration; for example, 75000
            // shows "01:15". The player seeks only when the drag ends.
            if (!fromUser) return;
            int hour = progress / 3600000;
            int minute = progress % 3600000 / 60000;
            int second = progress % 3600000 % 60000 / 1000;
            runOnUiThread(() -> {
                if (hour > 0) {
                    currentTime.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", hour, minute, second));
                } else {
                    currentTime.setText(String.format(Locale.ENGLISH, "%02d:%02d", minute, second));
                }
            });
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(seekBar.getProgress());
            }
        }
    }

    /**
     * Stops playback and disables both buttons. The song changes after 1000 ms and the buttons
     * come back after 1500 ms, so quick repeated taps cannot start overlapping songs.
     */
    private class forwardAndBackwardButtonOnClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            runOnUiThread(() -> {
                backwardButton.setAlpha(0.6f);
                backwardButton.setEnabled(false);
                forwardButton.setAlpha(0.6f);
                forwardButton.setEnabled(false);
            });

            playToEndTime();
            final int switchType = view.getId();
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                switch (switchType) {
                    case R.id.backward_button:
                        playPreviousSong();
                        break;

                    case R.id.forward_button:
                        playNextSong();
                        break;
                }
            }, DELAY_TIME);
            handler.postDelayed(() ->
                    runOnUiThread(() -> {
                        backwardButton.setAlpha(1f);
                        backwardButton.setEnabled(true);
                        forwardButton.setAlpha(1f);
                        forwardButton.setEnabled(true);
                    })
                       , DELAY_TIME * 3 / 2);
        }
    }

    /**
     * Same as the player panel's colour buttons, but for the microphone panel's single and multi
     * colour buttons.
     */
    private class colorViewColorSelectedOnClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.single_color:
                    if (currentModelTemp != null) {
                        for (LedModel m: currentModelTemp.led) {
                            m.isMusicMultiColor = false;
                        }
                    }
                    if (lastCurrentModelTemp != null) {
                        for (LedModel m: lastCurrentModelTemp.led) {
                            m.isMusicMultiColor = false;
                        }
                    }
                    break;

                case R.id.multi_color:
                    if (currentModelTemp != null) {
                        for (LedModel m: currentModelTemp.led) {
                            m.isMusicMultiColor = true;
                        }
                    }
                    if (lastCurrentModelTemp != null) {
                        for (LedModel m: lastCurrentModelTemp.led) {
                            m.isMusicMultiColor = true;
                        }
                    }
                    break;
            }
            setColorSelectedButton();
        }
    }
}
