package com.welnezo.infinite_glow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.welnezo.BaseActivity;
import com.welnezo.MessageDialog;
import com.welnezo.MusicListViewActivity;
import com.welnezo.R;
import com.welnezo.application.TypesApplication;
import com.welnezo.data.BleDevice;
import com.welnezo.data.UserModel;
import com.welnezo.db.entity.InfiniteGlow;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.tools.BroadcastUtil;
import com.welnezo.tools.ConfigFileHelper;
import com.welnezo.tools.Constant;
import com.welnezo.tools.FirebaseEvent;
import com.welnezo.tools.PackageCmdData;
import com.welnezo.tools.SharedPreferencesUtil;
import com.welnezo.tools.UIHelper;
import io.reactivex.rxjava3.disposables.Disposable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class InfiniteGlowActivity extends BaseActivity {
    private Context context;
    private UIHelper uiHelper;
    private TypesApplication application;
    private BleCmdList bleCmdList;
    private BleDeviceList deviceList;
    private SharedPreferences mPreferences;

    private String currentCarImagePath;
    private ArrayList<Button> carButtons;
    private static UserModel currentModelTemp;
    private UserModel mPreviousModel;
    private UserModel lastCurrentModelTemp;

    private List<BleDevice> mScanDeviceList;
    private List<InfiniteGlowListAdapter.Item> mDeviceItemList;

    private InfiniteGlow mInfiniteGlow;
    private int longClickPos;
    public static String sCurrentAddress = "";

    private int mColorSelectedIndex;

    private MessageDialog mMessageDialog;
    private ConfigFileHelper config;
    private final BroadcastReceiver mColorSelectedReceiver;
    private final BroadcastReceiver bleReceiver;
    private final BroadcastReceiver mReConnectReceiver;
    private final ServiceConnection mServiceConnection;

    private SeekBar brightness;
    private SeekBar speed;
    private ImageView car_shape;
    private View colorView;
    private View playerView;
    private TextView songTitle;
    private ArrayList<Button> modeButtons;
    private int isPlayingIndex;
    private int mBrightValue;
    private int mSpeedValue;
    private int activeMode;
    private Disposable mDisposable;
    private MediaPlayer mediaPlayer;
    private String password;
    private String initPassword;
    private ArrayList<String> songTitles;
    private ArrayList<String> songPaths;
    private final HashSet<Integer> mGroupLedSet;
    private boolean mIsMusicMode;
    private boolean mStopMusicCmd;
    private final Handler mMusicHandler;
    private final Runnable mMusicRunnable;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 0 is RESULT_CANCELED, so any other result from request 8 applies the new car type.
        if (0 != resultCode && 8 == requestCode) {
            currentModelTemp.typeId = data.getIntExtra("typeId", 0x00);
            saveInfiniteGlow(currentModelTemp);
            currentCarImagePath = data.getStringExtra("carImagePath");
            // save car img path
            SharedPreferences.Editor editor1 = mPreferences.edit();
            editor1.putString("carImagePathInfiniteGlow", currentCarImagePath);
            editor1.apply();
            // The path is written to both preference stores, so readers of either see it.
            SharedPreferences.Editor editor = getSharedPreferences("com.welnezo.preferences", Context.MODE_PRIVATE).edit();
            editor.putString("carImagePathInfiniteGlow", currentCarImagePath);
            editor.apply();

            uiHelper.setViewCarTypeImage(car_shape, currentModelTemp, currentCarImagePath);
        } else if(5 == requestCode) {
            // The selected color index is reset however the picker returned.
            mColorSelectedIndex = -1;
            if(7 == resultCode) {
                uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
                saveInfiniteGlow(currentModelTemp);

                // With a music panel open, the snapshot is refreshed so updateViewByCurrentModel
                // sees the same name and does not replay the preset.
                if(playerView.getVisibility() == View.VISIBLE || colorView.getVisibility() == View.VISIBLE) {
                    lastCurrentModelTemp = currentModelTemp.userModelClone();
                }
            }
        } else if(4 == requestCode) {
            if(7 == resultCode) {
                uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
                saveInfiniteGlow(mInfiniteGlow);
                mGroupLedSet.clear();
                for(int i = 0; i < currentModelTemp.led.size(); i++) {
                    // groupItems holds LED indices as strings. Only indices below led.size() go
                    // into the set.
                    if(mInfiniteGlow.groupItems.contains(String.valueOf(i))) {
                        mGroupLedSet.add(i);
                    }
                }

                if(playerView.getVisibility() == View.VISIBLE || colorView.getVisibility() == View.VISIBLE) {
                    lastCurrentModelTemp = currentModelTemp.userModelClone();
                }
            }
        } else if(requestCode == 9) {
            // The button is moved only when the LED has a placed point.
            if(resultCode == 7 && currentModelTemp.led.get(longClickPos).point != -1) {
                uiHelper.updateCarBtnPosition(carButtons.get(longClickPos), currentModelTemp.led.get(longClickPos), currentModelTemp.typeId, currentModelTemp, car_shape);
                saveInfiniteGlow(currentModelTemp);
            }
        } else if(11 == requestCode) {
            // For requests 11 to 13, result 6 redraws from the model and result 7 persists it.
            if(6 == resultCode) {
                updateViewByCurrentModel(currentModelTemp);
            } else if (7 == resultCode) {
                Log.e("COLOUR_CHANGE", String.valueOf(requestCode));
                saveInfiniteGlow(currentModelTemp);
            }
        } else if(12 == requestCode) {
            if(6 == resultCode) {
                updateViewByCurrentModel(currentModelTemp);
            } else if(7 == resultCode) {
                saveInfiniteGlow(currentModelTemp);
                Log.e("COLOUR_CHANGE", String.valueOf(requestCode));
            }
        } else if(13 == requestCode) {
            if(6 == resultCode) {
                updateViewByCurrentModel(currentModelTemp);
            } else if(7 == resultCode) {
                Log.d("Type_S_LED", "InfiniteGlowActivity - onActivityResult -> COLOR_SCAN_BTNBG_CHANGE");
                uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
                saveInfiniteGlow(currentModelTemp);
            }
        } else if (requestCode == 4097){
            // A cancelled music pick rolls the model back to mPreviousModel. OK replaces the
            // microphone panel with the player.
            if (resultCode == RESULT_CANCELED) {
                backToPreviousModel();
            } else if (resultCode == RESULT_OK){
                if (colorView.getVisibility() == View.VISIBLE) {
                    colorView.setVisibility(View.INVISIBLE);
                    stopRecording();
                    stopLowVProtectionCheck();
                }

                if(playerView.getVisibility() == View.INVISIBLE) {
                    playerView.setVisibility(View.VISIBLE);
                }
                String currentSongTitle = data.getStringExtra("song_title");
                // Position defaults to 0 and indexes both returned lists.
                isPlayingIndex = data.getIntExtra("position", 0);
                songTitles = data.getStringArrayListExtra("song_title_array");
                songPaths = data.getStringArrayListExtra("song_path_array");

                // Any song already loaded is stopped before the new one is set up.
                if(mediaPlayer != null) {
                    playToEndTime();
                }
                setupSongInformationToPlayer(songTitles.get(isPlayingIndex));
                playMusic(currentSongTitle, songPaths.get(isPlayingIndex));
                startLowVProtectionCheck(true);
                // This snapshot is what backToPreviousModel restores on a later cancel.
                mPreviousModel = currentModelTemp.userModelClone();
            }
        } else if (requestCode == 4098) {
           // The return from the app settings page opened for the microphone permission shows the
           // music mode choice again.
           showMusicModeAlertDialog();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4097) {
            // If read permission is still missing, the user is offered the settings page.
            // Otherwise the music list opens.
            if (!checkReadMediaAudioPermission(false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.pro_series_local_music));
                builder.setMessage(getString(R.string.msg_local_music_permission_description));
                builder.setNegativeButton(getString(R.string.button_cancel), (dialogInterface, i) -> backToPreviousModel());
                builder.setPositiveButton(getString(R.string.button_confirm), (dialogInterface, i) -> {
                    Intent intent1 = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent1.setData(Uri.fromParts("package", getApplication().getPackageName(), null));
                    startActivityForResult(intent1, requestCode);
                });
                // The dialog cannot be dismissed without a choice. Cancel rolls back the model,
                // and confirm opens the app settings under the same request code.
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();

                // getButton returns the buttons only after show(), so styling must follow it.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
            } else {
                Intent intent = new Intent(InfiniteGlowActivity.this, MusicListViewActivity.class);
                startActivityForResult(intent, 4097);
            }
        } else if (requestCode == 4098) {
            if(!checkAudioRecordPermission(false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.pro_series_notification_channel_name));
                builder.setMessage(getString(R.string.pro_series_microphone_permission_description));
                builder.setNegativeButton(getString(R.string.button_cancel), (dialogInterface, i) -> backToPreviousModel());
                builder.setPositiveButton(getString(R.string.button_confirm), (dialogInterface, i) -> {
                    Intent intent1 = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent1.setData(Uri.fromParts("package", getApplication().getPackageName(), null));
                    startActivityForResult(intent1, 4098);
                });
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
            } else {
                checkMicrophonePermissionAndStartVoiceRecording();
            }
        }
    }

    private void updateViewByCurrentModel(UserModel currentModelTemp) {
        if (currentModelTemp != null) {
            uiHelper.setViewCarTypeImage(car_shape, currentModelTemp, currentCarImagePath);
            if(!carButtons.isEmpty()) {
                Log.e("Type_S_LED", "updateViewByCurrentModel: car btn");
                uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
            }
            uiHelper.setViewSeekBarProgress(speed, brightness, currentModelTemp);
            // activeMode is zero-based.
            activeMode = uiHelper.setViewModeButtonsBackground(modeButtons, currentModelTemp);
            Log.d("Type_S_LED", "InfiniteGlowActivity - updateViewByCurrentModel -> activeMode:" + activeMode);
            mSpeedValue = speed.getProgress();
            mBrightValue = brightness.getProgress();
            // mode index 4 is the music mode
            mIsMusicMode = (activeMode + 1) == 5;
            if ((activeMode + 1) == 5) {
                Log.d("Type_S_LED", "InfiniteGlowActivity - updateViewByCurrentModel -> currentModelTemp.name:" + currentModelTemp.name);
                ArrayList<HashMap<String, String>> musicModePreset = readMusicModePresetFile();
                if (musicModePreset != null) {
                    // The preset is applied only when music mode is entered for a different model
                    // name, compared without case. A repeat call for the same model, such as from
                    // onStart, does not restart playback or recording.
                    if (lastCurrentModelTemp == null || !lastCurrentModelTemp.name.equalsIgnoreCase(currentModelTemp.name)) {
                        lastCurrentModelTemp = currentModelTemp.userModelClone();
                        Log.d("Type_S_LED", "InfiniteGlowActivity - updateViewByCurrentModel -> lastCurrentModelTemp copy currentModelTemp");
                        for (int i = 0; i < musicModePreset.size(); i++) {
                            HashMap<String, String> map = musicModePreset.get(i);
                            for (Object o : map.keySet()) {
                                // Keys are matched to the model name with case, unlike the name
                                // check above and the value checks below.
                                if (o.equals(currentModelTemp.name)) {
                                    String value = Objects.requireNonNull(map.get(o));
                                    Log.d("Type_S_LED", "InfiniteGlowActivity - updateViewByCurrentModel -> value:" + value);
                                    if (value.equalsIgnoreCase("Local Music")) {
                                        if (colorView.getVisibility() == View.VISIBLE) {
                                            colorView.setVisibility(View.INVISIBLE);
                                            stopRecording();
                                            stopLowVProtectionCheck();
                                        }
                                        if (playerView.getVisibility() == View.INVISIBLE) {
                                            playerView.setVisibility(View.VISIBLE);
                                        }
                                        setColorSelectedButton();
                                        // The last song title is restored only when one was
                                        // stored.
                                        String currentSongTitle = getSharedPreferences("com.welnezo.preferences", Context.MODE_PRIVATE)
                                                .getString("InfiniteGlow_Last_Song", null);
                                        if (currentSongTitle != null) {
                                            songTitle.setText(currentSongTitle);
                                            songTitle.requestFocus();
                                            checkMediaLibraryPermissions();
                                            updateViewOfDurationTime();
                                        }
                                    } else if (value.equalsIgnoreCase("Microphone")) {
                                        checkMicrophonePermissionAndStartVoiceRecording();
                                    }
                                    // This break leaves only the key loop. The outer loop still
                                    // scans the remaining preset maps, so a name found in several
                                    // maps is acted on once per map.
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    Log.e("Type_S_LED", "InfiniteGlowActivity - updateViewByCurrentModel -> musicModePreset is null");
                }
            } else {
                playToEndTime();
                stopRecording();
                stopLowVProtectionCheck();
                if (playerView.getVisibility() == View.VISIBLE) {
                    playerView.setVisibility(View.INVISIBLE);
                }
                if(colorView.getVisibility() == View.VISIBLE) {
                    colorView.setVisibility(View.INVISIBLE);
                }
                // Clearing the snapshot makes the next entry into music mode apply the preset
                // again.
                lastCurrentModelTemp = null;
            }

        }
    }

    private void setViewLedDetails(int position) {
        // The seek bars and mode buttons follow the LED at this position.
        mSpeedValue = currentModelTemp.led.get(position).speed;
        mBrightValue = currentModelTemp.led.get(position).brightness;
        speed.setProgress(mSpeedValue);
        brightness.setProgress(mBrightValue);
        // The top byte of mode holds a 1-based mode number, so 0x03xxxxxx gives activeMode 2. The
        // lower 24 bits are ignored here.
        activeMode = ((currentModelTemp.led.get(position).mode >> 24) & 0xFF) - 0x01;
        uiHelper.setCustomFitModeBtnBackground(modeButtons, activeMode);
        Log.d("Type_S_LED", "InfiniteGlowActivity - setViewLedDetails -> activeMode:" + activeMode);
    }

    protected void addCmd(UserModel current) {
        addCmd(current, false, false, false);
    }

    protected void addCmdIsMusic(UserModel current) {
        // This is the same as addCmd with the music flag set.
        addCmd(current, true, false, false);
    }

    protected void addCmdOnlyLight(UserModel current, boolean onLight) {
       // The music flag and the delayed runnable apply only when this model targets the same
       // device as the current model's first LED.
       if (Objects.equals(current.led.get(0).uuid, currentModelTemp.led.get(0).uuid)) {
            mStopMusicCmd = true;
        }
        addCmd(current, false, false, onLight);
        if (Objects.equals(current.led.get(0).uuid, currentModelTemp.led.get(0).uuid)) {
            // Removing before posting means calls within 400 ms of each other leave a single
            // pending run.
            mMusicHandler.removeCallbacks(mMusicRunnable);
            mMusicHandler.postDelayed(mMusicRunnable, 400L);
        }
    }

    protected void addCmd(UserModel current, boolean music, boolean needReSend, boolean onLight) {
        // The current model is persisted, not the argument, before any command is built.
        saveInfiniteGlow(currentModelTemp);
        // The target is the first LED's uuid. Nothing is sent when the list is empty, the uuid is
        // null, service 12 is closed or the device is not in the list.
        if(!current.led.isEmpty()) {
            String uuid = current.led.get(0).uuid;
            if (null != uuid && !BleServiceConfig.isServiceClose(12)) {
                if (null != deviceList.getDevice(uuid)) {
                    String serUuid = deviceList.getDevice(uuid).service.getSerUuid();
                    BleCmd cmd = new BleCmd(serUuid, "0000FF01-0000-1000-8000-00805F9B34FB", uuid, 0, null);
                    cmd.data = PackageCmdData.getInfiniteGlowBuff(cmd, current, music, needReSend, onLight);
                    bleCmdList.addTopCmd(cmd, uuid);
                }
            }
        }
    }

    private void addSetModeLengthCmd(InfiniteGlow infiniteGlow) {
        // The service uuid comes from the LED type, and the target device is the stored address.
        String serUuid = getSerUuid(infiniteGlow.ledType);

        if (null != serUuid && !BleServiceConfig.isServiceClose(12)) {
            BleCmd cmd = new BleCmd(serUuid, "0000FF01-0000-1000-8000-00805F9B34FB", infiniteGlow.address, 0, null);
            cmd.data = PackageCmdData.setInfiniteGlowLengthBuff(cmd, infiniteGlow);
            bleCmdList.addTopCmd(cmd, infiniteGlow.address);
        }
    }

    public void showDialogMessage(final boolean isShow) {
        // The dialog is touched only on the UI thread, so this may be called from any thread. One
        // dialog is created lazily and reused.
        runOnUiThread(() -> {
            if (isShow) {
                if (null == mMessageDialog)
                    mMessageDialog = new MessageDialog(InfiniteGlowActivity.this);
                if (!mMessageDialog.isShowing()) {
                    // The tip text is reset every time the dialog is shown.
                    mMessageDialog.tvTips.setText(getString(R.string.switch_controller_auto_sync));
                    mMessageDialog.show();
                }
            } else {
                if (null != mMessageDialog && mMessageDialog.isShowing()) {
                    mMessageDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        addBroadCastReceiver();
        // currentModelTemp is static and outlives this instance. It is loaded from the application
        // only when it is still null.
        if (null == currentModelTemp) {
            if (null == application) {
                application = (TypesApplication) getApplication();
            }
            currentModelTemp = application.getOpInfiniteGlowModelObj();
        }
        updateViewByCurrentModel(currentModelTemp);
        Log.d("Type_S_LED", "InfiniteGlowActivity - onStart -> updateViewByCurrentModel");
        // The music foreground service is kept only while music mode is active.
        if ((activeMode + 1) != 5) stopMusicForegroundService();
    }

    @Override
    protected void onStop() {
        BroadcastUtil.sendActivityOnStop(this);
        super.onStop();
        // bleReceiver is released on every stop, so it must be registered again on every start.
        unregisterReceiver(bleReceiver);
    }

    @Override
    public void finish() {
        super.finish();
        // Service 12 is closed first, so addCmd and addSetModeLengthCmd queue nothing during the
        // teardown below.
        BleServiceConfig.closeService(12);
        // The model is saved before the LEDs are reset from config.
        saveInfiniteGlow(currentModelTemp);
        config.resetAllLedFromConfig(currentModelTemp);
        deviceList.disconnectAll();
        sCurrentAddress = "";
        changeSendCommandTime("Normal");
        playToEndTime();
        stopRecording();
        stopLowVProtectionCheck();
        if (playerView.getVisibility() == View.VISIBLE) {
            playerView.setVisibility(View.INVISIBLE);
        }
        if(colorView.getVisibility() == View.VISIBLE) {
            colorView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        unbindService(mServiceConnection);
        if(mScanDeviceList != null) {
            mScanDeviceList.clear();
        }
        if(mDeviceItemList != null) {
            mDeviceItemList.clear();
        }
        // The same teardown also runs in finish, so these calls must tolerate a second call.
        changeSendCommandTime("Normal");
        playToEndTime();
        stopRecording();
        stopLowVProtectionCheck();
        BroadcastUtil.unregisterToBackground(this);
        saveStatus(FirebaseEvent.SaveType.HOME_BACK);
        unregisterReceiver(mColorSelectedReceiver);
        unregisterReceiver(mReConnectReceiver);
        super.onDestroy();
        // Dispose runs after super and requires mDisposable to be set.
        mDisposable.dispose();
    }

    private EditText et_setpassword;
    private InputMethodManager mInputMethodManager;
    private Dialog dialog;
    public void setPasswordDialog() {
        // The null check prevents a second dialog. Confirm and cancel reset the field so it can
        // open again.
        if (dialog == null) {
           dialog = new Dialog(this, R.style.DialogTheme);
            View viewDialog = getLayoutInflater().inflate(R.layout.setpassword, null);
            dialog.setContentView(viewDialog);
            dialog.show();
            if (null == dialog.getWindow()) return;
            final WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // The dialog is sized to 90% of the display width and 60% of its height. For example,
            // a 1080 px wide screen gives 972 px.
            layoutParams.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.9);
            layoutParams.height = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.6);
            dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            dialog.getWindow().setAttributes(layoutParams);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            View tv_cancel = viewDialog.findViewById(R.id.tv_cancel);
            Button tv_confirm = viewDialog.findViewById(R.id.tv_confirm);
            TextView tv_note = viewDialog.findViewById(R.id.tv_note);
            tv_note.setText(R.string.msg_custom_fit_check_password);
            et_setpassword = viewDialog.findViewById(R.id.et_setpassword);
            et_setpassword.setHint(R.string.label_1_6_characters_sign);
            // Input is capped at 6 characters.
            InputFilter[] inputFilters = {new InputFilter.LengthFilter(6)};
            et_setpassword.setFilters(inputFilters);
            String psw = initPassword;
            et_setpassword.setText(psw);
            et_setpassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    runOnUiThread(()-> {
                        // An empty field can be confirmed only when a password already exists.
                        if (s.length() == 0) {
                            if (initPassword != null && !initPassword.isEmpty()) {
                                tv_confirm.setEnabled(true);
                                tv_confirm.setAlpha(1);
                            } else {
                                tv_confirm.setEnabled(false);
                                tv_confirm.setAlpha(0.6f);
                            }
                        } else {
                            tv_confirm.setEnabled(true);
                            tv_confirm.setAlpha(1);
                        }
                    });
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            tv_confirm.setOnClickListener(v -> {
                // The trimmed text is stored under two keys.
                password = et_setpassword.getText().toString().trim();
                SharedPreferencesUtil.setPrefString(getApplicationContext(), Constant.INFINITEGLOWPASSWORD, password);
                SharedPreferencesUtil.setPrefString(this, "setpassword", password);
                // A clone is used so that marking all LEDs selected does not change
                // currentModelTemp.
                UserModel userModel = currentModelTemp.userModelClone();
                Constant.setTopAllSelected(userModel, 1);
                sendCheckPasswordCmd(userModel, 3);
                checkPasswordButton(password);
                dialog.dismiss();dialog = null;
                // The next dialog is prefilled with this value.
                initPassword = password;
            });
            tv_cancel.setOnClickListener(v -> {
                dialog.dismiss();dialog = null;
            });
            // With no password yet, the field takes focus, confirm stays disabled, and the
            // keyboard is raised after 200 ms.
            if (initPassword == null || initPassword.isEmpty()) {
                et_setpassword.setFocusable(true);
                et_setpassword.requestFocus();
                tv_confirm.setEnabled(false);
                tv_confirm.setAlpha(0.6f);
                new Handler().postDelayed(()->mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS), 200);
            }
        }
    }
}
