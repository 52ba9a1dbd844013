package com.welnezo.custom_fit;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.welnezo.AssistantClass;
import com.welnezo.BaseActivity;
import com.welnezo.ForegroundService;
import com.welnezo.MusicListViewActivity;
import com.welnezo.R;
import com.welnezo.application.TypesApplication;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.service.BleCmdList;
import com.welnezo.tools.FirebaseEvent;
import com.welnezo.tools.PackageCmdData;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

public class CustomFitActivity extends BaseActivity {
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

    private final Object mLock;

    private UserModel lastCurrentModelTemp;
    /**
     * Static, so it is shared by every instance of this activity and outlives it.
     */
    private static UserModel currentModelTemp;

    private final Map<String, String> mBleNameMap;

    private int mColorSelectedIndex;

    private boolean mIsMusicMode;
    private boolean mStopMusicCmd;


    private boolean isRecording;
    private AudioRecord recorder;
    private Timer playTimer;
    private Visualizer visualizer;
    private MediaPlayer mediaPlayer;
    private Intent mServiceIntent;

    private TextView durationTime;
    private SeekBar processSeekBar;
    private TextView currentTime;

    private ImageButton playButton;
    private ImageButton forwardButton;
    private ImageButton backwardButton;

    private double average;
    private double avgCount;

    private double averageTemp; // The Sum of average sample.
    private double avg1;
    private int colorCount;

    private TextView songTitle;
    private ArrayList<String> songTitles;
    private ArrayList<String> songPaths;

    private boolean setColor1;
    private boolean setColor2;
    private boolean setColor3;
    private boolean setColor4;
    private boolean setColor5;
    private boolean setColor6;

    private String ledName1;
    private String ledName2;
    private String ledName3;
    private String ledName4;
    private String ledName5;
    private String ledName6;

    private int isPlayingIndex;

    private Thread musicThread;
    private Thread avgThread;

    private BleCmdList bleCmdList;

    private CustomFit mCustomFit;

    private final Handler mLowVProtectionHandler;

    private View playerView;
    private View colorView;
    private TextView decibelsText;

    private AssistantClass mAssistantClass;

    private void getSongList() {
        // List the mp3 files in the Download folder.
        Environment.getExternalStorageDirectory().getAbsolutePath();
        String songPath = Environment.getExternalStorageDirectory().getAbsolutePath().toString() + "/Download/";
        File list = new File(songPath);
        File[] songList = list.listFiles();
        isPlayingIndex = 0;

        // On either early return, songTitles and songPaths keep whatever they held before.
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
            // Matching is case-sensitive and anywhere in the name, so "a.MP3" is skipped and
            // "a.mp3.bak" is kept.
            if (path.contains(".mp3")) {
                songTitles.add(fileName);
                songPaths.add(path);
            }
        }
        // The match against the shown title ignores case, and if several match, the last one wins.
        // With no match, playback starts at index 0.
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

    private void checkMicrophonePermissionAndStartVoiceRecording() {
        // Both permissions are requested together when either is missing; capture starts only once
        // both are granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, REQUEST_CODE_PERMISSION);
        } else {
            // The file player is stopped and hidden first so it does not run alongside microphone
            // capture.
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

    private void startRecording() {
        // Screen always on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        startMusicForegroundService(ForegroundService.MusicModeType.MICROPHONE,"");


        //Initial recorder
        recorder = new AudioRecord(AUDIO_SOURCE_MICROPHONE, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 512);
        recorder.startRecording();
        // isRecording must be true before the thread starts, or its loop ends at once.
        isRecording = true;
        initParameters();

        //start avg Thread
        avgThread = new Thread(this::startGetDecibels, "Get avg Thread");
        avgThread.start();
    }

    private void startGetDecibels() {
        final short[] buffer = new short[256];
        while (isRecording) {
            int bufferReadResult = this.recorder.read(buffer, 0, buffer.length);
            long sum = 0;
            // v * v fits in an int (at most 2^30), and 256 of them fit easily in the long sum.
            for (short v: buffer) {
                sum += (v * v);
            }
            // The sum of squares divided by the samples read is the mean power, and 10 * log10
            // turns it into decibels: a steady amplitude of 100 gives 10000, so 40 dB.
            double amplitude = (double) sum / bufferReadResult;

            avg1 = 10 * Math.log10(amplitude);
            // Readings above 43 dB are folded back below 40, so 50 dB becomes 40 - 7 = 33 and loud
            // input lands in the lower brightness bands further down.
            if (avg1 > DECIBELS_THRESHOLD) {
                avg1 = OFFSET_THRESHOLD - (avg1 - DECIBELS_THRESHOLD);
            }
            synchronized (mLock) {
                try {
                    // The UI runnable reads the avg1 field when it runs, so the text can show a
                    // later sample than this one.
                    this.runOnUiThread(() -> decibelsText.setText("avg:" + avg1));

                    calculateAvgAndSendCommand();

                    // wait() needs the monitor held, hence the synchronized block. It paces the
                    // loop at about one sample per 40 ms and ends early on interrupt, after which
                    // isRecording decides whether the loop stops.
                    mLock.wait(AUDIO_POLL_RATE_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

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
            // average keeps its value between updates, so each sample is compared against the last
            // completed mean.
            average = averageTemp / SCHEDULED_TIME;
            averageTemp = 0;
            avgCount = 0;
        }

        // Change the color every ten samples.
        if (colorCount < SCHEDULED_TIME + 1) {
            colorCount++;
        }

        if (colorCount > SCHEDULED_TIME) {
            // Raising all six flags lets each LED named ledName1..6 take the new color once. On
            // calls that draw no color, colorIndex is 0, and the cleared flags keep that 0 from
            // reaching an LED that already took this round's color.
            colorIndex = automaticChangeColor();
            colorCount = 0;

            setColor1 = true;
            setColor2 = true;
            setColor3 = true;
            setColor4 = true;
            setColor5 = true;
            setColor6 = true;
        }

        // A positive result means this sample sits below the running average.
        result =  average - avg1;
        final float offset = offsetResult(result);

        if (recorder != null) {
            // While a recorder exists, absolute level bands override the offset: above 40 gives 0,
            // 30–33 gives 30, 33–36 gives 20 and 36–40 gives 5. Below 30, or exactly 40, keeps the
            // offset.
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
            // >> binds tighter than &, so this takes the top byte of mode; only LEDs whose top
            // byte is 0x05 get brightness and color from the sound level.
            int effectType = led.mode >> 24 & 0xFF;
            if (effectType == 0x05) {
                led.brightness = (int) result;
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
                    // -1 means no single color was chosen. The LED then takes the color at the
                    // same index in currentModelTemp, which relies on both models listing LEDs in
                    // the same order.
                    if (mColorSelectedIndex != -1) {
                        led.colorIndex = mColorSelectedIndex;
                    } else {
                        led.colorIndex = currentModelTemp.led.get(i).colorIndex;
                    }

                }
            }
        }
        if (mIsMusicMode) {
            // A Thread can only be started once, so later calls invoke run() directly instead of
            // start().
            if (musicThread == null) {
                musicThread = new Thread(() -> {
                    if (!mStopMusicCmd) {
                        addCmdIsMusic(lastCurrentModelTemp);
                    }

                });
                musicThread.start();
            } else musicThread.run();
        }
    }

    /**
     * Maps the gap between average and the current sample to a brightness. Gaps in (0,1) give 40,
     * and each further unit adds 10, up to 100 above 6. A gap of exactly 1, 2, 3, 4 or 5 misses
     * every open interval and also gives 100. Negative gaps between -4 and -0.5 give 30 down to 5.
     * Zero, -4 or below, and the exact negative boundaries give 0.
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
        // The cast applies before the multiply: random in [1, 12) truncates to 1..11, so the index
        // is one of 4, 8, ..., 44.
        return (int) (Math.random() * 11 + 1) * PLAY_COLOR_INTERVAL;
    }

    private void stopRecording() {
        // reset command.
        PackageCmdData.newProtocol = "";

        if (recorder != null) {
            // Clearing isRecording and then interrupting wakes the thread from its 40 ms wait, so
            // it sees the flag and leaves the loop.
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

    private void saveStatus(FirebaseEvent.SaveType saveType) {
        UserModel m = mCustomFit.getUserModel();
        int n = m.led.size();

        for (int i = 0; i < n; i++) {
            LedModel led = m.led.get(i);

            // Only newly added LEDs or ones flagged as needing a save are logged, and the flag is
            // cleared before logging. LEDs without a BLE name are skipped, and the index passed is
            // 1-based.
            if (led.state != LedModel.LED_STAT_ADDED && !TypesApplication.getInstance().needSaveStatus(led.uuid)) continue;
            TypesApplication.getInstance().setNeedSaveStatus(led.uuid, false);

            String name = mBleNameMap.get(led.uuid);
            if (name != null) {
                FirebaseEvent.saveStatusWithSaveType(this, saveType, FirebaseEvent.Type.H, (i + 1), led, name, mCustomFit.led0.gSensorMode);
            }
        }
    }

    private void startLowVProtectionCheck(boolean refresh) {
        bleCmdList.bigQuery = true;

        // With refresh false, an already pending check is left untouched. Otherwise both pending
        // message codes are dropped and a check is posted at once. bigQuery is set either way.
        if (!refresh && mLowVProtectionHandler.hasMessages(0)) {
            return;
        }

        mLowVProtectionHandler.removeMessages(0);
        mLowVProtectionHandler.removeMessages(1);
        mLowVProtectionHandler.sendEmptyMessage(0);
    }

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

    private void startMusicForegroundService(ForegroundService.MusicModeType musicModeType, String songTitle) {
        // Only one service intent is tracked, so the previous one is stopped before a new one
        // replaces it.
        if (mServiceIntent != null) {
            stopService(mServiceIntent);
        }
        mServiceIntent = new Intent(this, ForegroundService.class);
        mServiceIntent.putExtra("Mode", musicModeType.value);
        mServiceIntent.putExtra("Song_title", songTitle);
        // For this class the extra is "CustomFit".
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
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.player_single_color:
                    // Both model copies are updated so the single/multi color choice stays in step
                    // whichever one is read later.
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

    private enum CustomFitCorrectionState {
        STEP_1,
        STEP_2,
        STEP_CANCEL,
        DEFAULT
    }

    private class playerLibraryOnClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(CustomFitActivity.this, MusicListViewActivity.class);
            startActivityForResult(intent, INDEX_OF_SONGS);
        }
    }

    private class playButtonOnClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    // reset command.
                    PackageCmdData.newProtocol = "";
                    mediaPlayer.pause();
                    runOnUiThread(() -> playButton.setBackground(AppCompatResources.getDrawable(CustomFitActivity.this, R.drawable.musicplay)));
                    visualizer.setEnabled(false);
                    if (playTimer != null) {
                        playTimer.cancel();
                        playTimer.purge();
                        playTimer = null;
                    }
                    stopLowVProtectionCheck();
                } else {
                    // A null visualizer means no song has been prepared yet, so the current index
                    // is loaded. Otherwise playback resumes where it paused.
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
            // Only user drags update the label here. The actual seek waits for
            // onStopTrackingTouch, so the player is not moved on every step of the drag.
            if (!fromUser) return;
            // Progress is in milliseconds: 3,725,000 ms gives 1 h, 2 min, 5 s and shows as
            // 01:02:05. Under an hour only mm:ss is shown.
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

    private class forwardAndBackwardButtonOnClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            runOnUiThread(() -> {
                backwardButton.setAlpha(0.6f);
                backwardButton.setEnabled(false);
                forwardButton.setAlpha(0.6f);
                forwardButton.setEnabled(false);
            });

            // The buttons stay disabled for 1500 ms while the switch runs at 1000 ms, so a second
            // tap cannot queue another switch before the first has run.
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

    private class colorViewColorSelectedOnClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.single_color:
                    // Both model copies are updated so the single/multi color choice stays in step
                    // whichever one is read later.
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
