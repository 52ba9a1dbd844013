package com.welnezo.custom_fit;
import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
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
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.content.res.AppCompatResources;
import com.welnezo.BaseActivity;
import com.welnezo.ForegroundService;
import com.welnezo.MessageDialog;
import com.welnezo.R;
import com.welnezo.application.TypesApplication;
import com.welnezo.data.BleDevice;
import com.welnezo.data.UserModel;
import com.welnezo.db.entity.CustomFit;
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
import io.reactivex.rxjava3.disposables.Disposable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CustomFitActivity extends BaseActivity {
    private static final int PASSWORD_TYPE_SET = 3;

    private static final String CustomFitCmdChars = "0000FF01-0000-1000-8000-00805F9B34FB";
    private static final String CustomFitServiceName = "8D96B001-1111-64C2-0001-9ACC4838521C";

    private EditText et_setpassword;

    // Sound Active control properties
    private Visualizer visualizer;
    private MediaPlayer mediaPlayer;
    private ArrayList<String> songTitles;

    private ArrayList<String> songPaths;

    // Music mode control properties -------------------------------------------//
    private final static int MUSICMODE = 5;

    private int colorCount;
    private boolean setColor1;
    private boolean setColor2;
    private boolean setColor3;
    private boolean setColor4;
    private boolean setColor5;
    private boolean setColor6;
    private ConfigFileHelper config;
    private double avgCount;
    private double average;
    private double averageTemp;
    private TextView songTitle;
    private TextView currentTime;
    private TextView durationTime;
    private double avg1;
    private Timer playTimer;
    private SeekBar processSeekBar;
    private ImageButton playButton;
    private View colorView;
    private View playerView;
    private String ledName1;
    private String ledName2;
    private String ledName3;
    private String ledName4;
    private String ledName5;
    private String ledName6;

    private int isPlayingIndex;
    private Thread musicThread;

    private int activeMode = 1;
    private String password = "";
    private TypesApplication application;
    private static UserModel currentModelTemp;
    private BleDeviceList deviceList;
    private String initPassword;
    private BleCmdList bleCmdList;
    private Dialog dialog;

    private final BroadcastReceiver mColorSelectedReceiver;
    private final BroadcastReceiver mReConnectReceiver;

    private final ServiceConnection mServiceConnection;

    private Disposable mDisposable;

    private MessageDialog mMessageDialog;

    public void showDialogMessage(final boolean show) {
        // Runs on the UI thread. The message dialog is created once, reused, and shown only when
        // not already visible.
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

    private Disposable mPresetDisposable;
    private CustomFit mCustomFit;
    private String mCurrentAddress;
    private final BroadcastReceiver bleReceiver;

    ///////////////////////////////////////////////////////////
    //                                                       //
    // ----------  Data convert for ble data tool.          //
    //                                                       //
    ///////////////////////////////////////////////////////////
    private void addSetModeLengthCmd(CustomFit customFit) {
        // No command is queued while the custom-fit service is closed for the first custom-fit
        // device name.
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
        super.onStart();

        addBroadCastReceiver();

        // currentModelTemp is static, so it is loaded from the application only when no instance
        // has set it yet.
        if (currentModelTemp == null) {
            if (application == null) application = (TypesApplication) getApplication();
            currentModelTemp = application.getOpCustomFitModelObj();
        }

        updateViewByCurrentModel(currentModelTemp);

        Log.d("Type_S_LED", "CustomFitActivity - onStart -> updateViewByCurrentModel");

        // Stop the music foreground service unless music mode is active.
        if (activeMode + 1 != MUSICMODE) stopMusicForegroundService();
    }

    @Override
    protected void onStop() {
        BroadcastUtil.sendActivityOnStop(this);
        super.onStop();
        // Unregistering a receiver that is not registered throws, so bleReceiver must be
        // registered again on every start.
        unregisterReceiver(bleReceiver);
    }

    @Override
    public void finish() {
        // After closing, LEDs are restored from config, the fit is saved, BLE pacing returns to
        // normal and playback and recording stop.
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

    @Override
    public void onDestroy() {
        // onDestroy repeats the stop steps. Each step in playToEndTime checks for null first, so
        // after finish only the button and the screen flag are touched again.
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
        // Only one password dialog at a time. Confirm and cancel both set dialog back to null.
        if (dialog != null) return;

        dialog = new Dialog(this, R.style.DialogTheme);
        View setPasswordView = getLayoutInflater().inflate(R.layout.setpassword, null);
        dialog.setContentView(setPasswordView);
        dialog.show();
        final WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // 90% of display width and 60% of height, e.g. 1080x2340 gives 972x1404.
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
        // Password is limited to 6 characters.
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
                        // Confirm is disabled only when the field is empty and no password exists.
                        // With an existing password, an empty field can be confirmed and stores an
                        // empty password.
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
                // The new password is stored under two preference keys, sent to the device as a
                // set request, and copied onto the saved fit and the scanned device entry.
                password = et_setpassword.getText().toString().trim();
                password.getBytes();
                SharedPreferencesUtil.setPrefString(getApplicationContext(), Constant.CUSTOMFITPASSWORD, password);
                SharedPreferencesUtil.setPrefString(CustomFitActivity.this, "setpassword", password);
                UserModel userModel = currentModelTemp.userModelClone();
                // Selection is set on the value from userModelClone, not on currentModelTemp
                // itself.
                Constant.setTopAllSelected(userModel, 1);
                sendCheckPasswordCmd(userModel, PASSWORD_TYPE_SET);
                checkPasswordButton(password);
                mCustomFit.password = password.getBytes();
                saveCustomFit(mCustomFit);
                BleDevice bleDevice = deviceList.getDevice(mCustomFit.address);
                if (bleDevice != null) {
                    bleDevice.scanPassword = password.getBytes();
                }
                dialog.dismiss();
                dialog = null;
                // Next time the dialog opens, it is prefilled with this password.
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
        // With no password yet, the field gets focus and the keyboard is toggled 200 ms later,
        // after the dialog is showing.
        if (initPassword == null || initPassword.length() == 0) {
            et_setpassword.setFocusable(true);
            et_setpassword.requestFocus();
            tv_confirm.setEnabled(false);
            tv_confirm.setAlpha(0.6f);
            new Handler().postDelayed(() -> {
                InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }, 200);
        }
    }

    private void playMusic(String title, String songPath) {
        Log.d("Type_S_LED", "CustomFitActivity - playMusic -> title:" + title + " path:" + songPath);
        // The screen stays on while a song plays; playToEndTime clears the flag.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startMusicForegroundService(ForegroundService.MusicModeType.MEDIA_PLAYER, title);

        initParameters();
        // On completion everything is stopped and released first. The next song starts 500 ms
        // later through playNextSong, which rebuilds the player.
        mediaPlayer.setOnCompletionListener(player -> {
            Log.d("Type_S_LED", "CustomFitActivity - playMusic -> onCompletion");
            playToEndTime();
            new Handler().postDelayed(() -> playNextSong(), 500);
        });
        try {
            // setDataSource needs the player in its idle state, so it is reset first. If loading
            // fails with IOException the error is only logged, and the button, times and
            // visualizer are not updated.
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

    private void saveLastSong(String title) {
        String prefName = "com.welnezo.preferences";
        SharedPreferences sharedPreferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();

        String SONG_LAST_TITLE = "CustomFit_Last_Song";
        sharedPreferenceEditor.putString(SONG_LAST_TITLE, title);
        sharedPreferenceEditor.apply();
    }

    private void initVisualizer(MediaPlayer mediaPlayer) {
        int audiosessionId = mediaPlayer.getAudioSessionId();
        try {
            // An existing visualizer is reused. playToEndTime releases it and sets it to null, so
            // the next song builds one on the new audio session.
            if (visualizer == null) {
                visualizer = new Visualizer(audiosessionId);
            }

            // Uses the smallest capture size the device supports.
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

                    // A 0..1 rate is scaled to 0..100, e.g. 0.5 becomes 50. On a silent frame avg1
                    // keeps its previous value.
                    if (avg1 < 1.0) {
                        avg1 *= 100;
                    }

                    calculateAvgAndSendCommand();
                }
            }, Visualizer.getMaxCaptureRate(), false, true);
            visualizer.setEnabled(true);
        } catch (Exception e) {
            Log.e("Type_S_LED", "CustomFitActivity - initVisualizer -> ex:" + e.getMessage());
            initVisualizer(mediaPlayer);
        }
    }

    /**
     * Visualizer FFT layout: bytes[0] is the DC real part, bytes[1] the real part at half the
     * sampling rate, then real/imaginary pairs per bin. A 128-byte capture gives a 65-entry
     * magnitude array. The result is the largest magnitude over 253, capped at 1, e.g. a peak of
     * 127 gives about 0.502.
     */
    private double getMusicDb(byte[] bytes) {
        byte[] model = new byte[bytes.length / 2 + 1];
        // The half-rate term has no imaginary part, so its magnitude is its absolute value.
        model[0] = (byte) Math.abs(bytes[1]);

        int j = 1;
        for (int i = 2; i < bytes.length; i += 2) {

            model[j] = (byte) Math.hypot(bytes[i], bytes[i + 1]);
            j++;
        }

        byte max = 0;
        for (byte x : model) {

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
     * Entries 0 and 1 are skipped, so a frame counts as music only when some bin past them is
     * nonzero.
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

    private void initParameters() {
        colorCount = 0;
        setColor1 = true;
        setColor2 = true;
        setColor3 = true;
        setColor4 = true;
        setColor5 = true;
        setColor6 = true;
        avgCount = 0;
        average = 100;
        averageTemp = 0;
        avg1 = 0;
        // Names are read for up to six LEDs. With fewer LEDs, the remaining names keep whatever
        // they held before.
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
        // Every song start switches BLE pacing to the music interval.
        changeSendCommandTime("Music");
    }

    private void changeSendCommandTime(String type) {
        // The old send timer is stopped before a new one is started, so only one timer paces BLE
        // commands.
        if (bleCmdList.sendTimer != null) {
            bleCmdList.sendTimer.cancel();
            bleCmdList.sendTimer.purge();
            bleCmdList.sendTimer = null;
        }
        if (type.equalsIgnoreCase("Music")) {
            int count = 0;
            for (int i = 0; i < currentModelTemp.led.size(); i++) {
                // The mode number sits in the top byte of each LED's mode word, e.g. 0x05000000 >>
                // 24 & 0xff gives 5, which is MUSICMODE. The count is only logged and does not
                // change the interval.
                int s = (currentModelTemp.led.get(i).mode >> 24) & 0xff;
                if (s == MUSICMODE) {
                    count++;
                }
            }
            Log.d("Type_S_LED", "CustomFitActivity - changeSendCommandTime -> musicModeCount:" + count);
            // Music mode sends at a 200 interval instead of the normal 500, so LEDs track the
            // audio more closely.
            bleCmdList.cmdTime = 200;
        } else {// Normal
            // Leaving music mode clears PackageCmdData.newProtocol, as playToEndTime does.
            PackageCmdData.newProtocol = "";
            bleCmdList.cmdTime = 500;
        }
        bleCmdList.startSendTimer();
    }

    private void updateViewOfDurationTime() {
        runOnUiThread(() -> {
            long time = 0;
            if (mediaPlayer != null) {
                time = mediaPlayer.getDuration();
                processSeekBar.setMax(mediaPlayer.getDuration());
            }
            // Milliseconds to clock text, e.g. 3,725,000 gives "01:02:05", and 125,000 gives
            // "02:05".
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

    private void updateViewOfCurrentTime() {
        // Any previous clock timer is cancelled so only one updates the view.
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
                    // The player can be reset or released while this tick runs. If it is in an
                    // illegal state, the tick is skipped.
                    time = mediaPlayer.getCurrentPosition();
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
                    // Once playback is no longer running, the timer stops itself and resets the
                    // clock text.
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

        // Ticks every second starting now, on the Timer's own thread. That is why view updates go
        // through runOnUiThread.
        playTimer.schedule(task, 0, 1000);
    }

    private void playNextSong() {
        isPlayingIndex++;
        // Wraps to the first song after the last. The list must not be empty, or get(0) throws.
        if (isPlayingIndex > songTitles.size() - 1) {
            isPlayingIndex = 0;
        }
        // setupSongInformationToPlayer must run before playMusic. It creates a new MediaPlayer
        // when playToEndTime has released it and set it to null, and playMusic uses mediaPlayer
        // directly.
        setupSongInformationToPlayer(songTitles.get(isPlayingIndex));
        playMusic(songTitles.get(isPlayingIndex), songPaths.get(isPlayingIndex));
        startLowVProtectionCheck(false);
    }

    private void playPreviousSong() {
        isPlayingIndex--;
        // Wraps to the last song before the first.
        if (isPlayingIndex < 0) {
            isPlayingIndex = songTitles.size() - 1;
        }
        // Same order as in playNextSong: recreate and reset the player before playMusic uses it.
        setupSongInformationToPlayer(songTitles.get(isPlayingIndex));
        playMusic(songTitles.get(isPlayingIndex), songPaths.get(isPlayingIndex));
        startLowVProtectionCheck(false);
    }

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
        // with code 0.
        if ((checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) || (checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED)) {
            String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};
            requestPermissions(permissions, 0);
        } else {
            getSongList();
        }
    }
}
