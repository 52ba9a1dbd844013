package com.welnezo.infinite_glow;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.content.res.AppCompatResources;
import com.welnezo.BaseActivity;
import com.welnezo.ForegroundService;
import com.welnezo.R;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.service.BleCmdList;
import com.welnezo.tools.PackageCmdData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class InfiniteGlowActivity extends BaseActivity {

    private final Object mLock = new Object();
    private boolean isRecording = false, setColor1 = true, setColor2 = true, setColor3 = true, setColor4 = true, setColor5 = true, setColor6 = true;
    private UserModel lastCurrentModelTemp;
    private static UserModel currentModelTemp;
    private double average = 100.0, averageTemp = 0;
    private double avg1, avgCount;
    private String ledName1, ledName2, ledName3, ledName4, ledName5, ledName6;
    private int colorCount;
    private BleCmdList bleCmdList;

    /**
     * Resets the per-session sampling state before each playback or recording starts. average =
     * 100 marks "no average yet" for calculateAvgAndSendCommand. Requires currentModelTemp to be
     * non-null.
     */
    private void initParameters(){
        avg1 = 0;
        average = 100.0;
        averageTemp = 0;
        avgCount = 0;
        colorCount = 0;
        setColor1 = true;
        setColor2 = true;
        setColor3 = true;
        setColor4 = true;
        setColor5 = true;
        setColor6 = true;
        // Captures the names of at most the first six LEDs. Later LEDs are never matched by name
        // in calculateAvgAndSendCommand.
        if(!currentModelTemp.led.isEmpty())
            ledName1 = currentModelTemp.led.get(0).name;

        if(currentModelTemp.led.size() > 1)
            ledName2 = currentModelTemp.led.get(1).name;

        if(currentModelTemp.led.size() > 2)
            ledName3 = currentModelTemp.led.get(2).name;

        if(currentModelTemp.led.size() > 3)
            ledName4 = currentModelTemp.led.get(3).name;

        if(currentModelTemp.led.size() > 4)
            ledName5 = currentModelTemp.led.get(4).name;

        if(currentModelTemp.led.size() > 5)
            ledName6 = currentModelTemp.led.get(5).name;

        setColorSelectedButton();
        changeSendCommandTime("Music");
    }

    /**
     * Cancels any running send timer before starting a new one, so only one timer sends commands
     * at a time.
     */
    private void changeSendCommandTime(String mode){
        if(bleCmdList.sendTimer != null) {
            bleCmdList.sendTimer.cancel();
            bleCmdList.sendTimer.purge();
            bleCmdList.sendTimer = null;
        }

        if(mode.equalsIgnoreCase("Music")){
            int musicModeCount = 0;
            for(int i=0; i<currentModelTemp.led.size(); i++) {
                // The top byte of mode selects the LED mode; value 5 is the one treated as music
                // mode here and in calculateAvgAndSendCommand.
                int mode1 = (currentModelTemp.led.get(i).mode >> 24) & 0xff;
                if(mode1 == 5)
                    musicModeCount++;
            }
            Log.d("Type_S_LED","InfiniteGlowActivity - changeSendCommandTime -> musicModeCount:"+musicModeCount);
            // Music mode sends every 200 ms; any other mode clears newProtocol and sends every 500
            // ms.
            bleCmdList.cmdTime = 200;
        }
        else{
            PackageCmdData.newProtocol = "";
            bleCmdList.cmdTime = 500;
        }
        bleCmdList.startSendTimer();
    }

    private MediaPlayer mediaPlayer;
    private View playerView;
    private ImageButton playButton;
    private TextView songTitle, currentTime, durationTime;
    private SeekBar processSeekBar;
    private Visualizer visualizer;
    private ArrayList<String> songTitles;
    private ArrayList<String> songPaths;
    private int isPlayingIndex;
    private Timer playTimer;

    private void playMusic(String title, String Path){
        Log.d("Type_S_LED","InfiniteGlowActivity - playMusic -> title:"+title+" path:"+Path);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        startMusicForegroundService(ForegroundService.MusicModeType.MEDIA_PLAYER, title);

        initParameters();

        // On completion the player is released by playToEndTime. The next song starts 500 ms later
        // on a freshly created player.
        mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            Log.d("Type_S_LED","InfiniteGlowActivity - playMusic -> onCompletion");
            playToEndTime();
            new Handler().postDelayed(this::playNextSong, 500);
        });

        try {
            // MediaPlayer only accepts setDataSource in the idle state, so reset comes first even
            // on a reused player.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(Path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            runOnUiThread(()-> playButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.music_pause)));
            updateViewOfDurationTime();
            updateViewOfCurrentTime();

            initVisualizer(mediaPlayer);
        } catch (IOException e) {
            Log.e("Type_S_LED", "InfiniteGlowActivity - playMusic: "+e.getMessage());
        }
    }

    private void setupSongInformationToPlayer(String sName){
        if(mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        runOnUiThread(()-> {
            saveLastSong(sName);
            songTitle.setText(sName);
            songTitle.requestFocus();
            playButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.musicplay));
        });
    }

    private void saveLastSong(String sName){
        SharedPreferences sharedPref = getSharedPreferences("com.welnezo.preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("InfiniteGlow_Last_Song", sName);
        editor.apply();
    }

    private boolean mStopMusicCmd;
    private Thread musicThread;

    private void initVisualizer(MediaPlayer mediaPlayer) {
        int audioSessionId = mediaPlayer.getAudioSessionId();
        try {
            if(visualizer == null)
                visualizer = new Visualizer(audioSessionId);

            // Uses the smallest capture size the device allows.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    Log.e("Type_S_LED","InfiniteGlowActivity - onWaveFormDataCapture -> ");
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                    // If every bin from index 2 on is zero, avg1 keeps its previous value rather
                    // than dropping to silence.
                    if(isGetMusic(fft))
                        avg1 = getMusicDb(fft);

                    // getMusicDb returns 0..1, so it is rescaled to 0..100. For example, 0.5
                    // becomes 50.
                    if(avg1 < 1)
                        avg1 = avg1 * 100;
                    calculateAvgAndSendCommand();
                }
            }, Visualizer.getMaxCaptureRate(), false, true);
            visualizer.setEnabled(true);
        }catch (Exception ex) {
            Log.e("Type_S_LED","InfiniteGlowActivity - initVisualizer -> ex:"+ex.getMessage());
            // Retries by calling itself again on any failure, with no retry limit.
            initVisualizer(mediaPlayer);
        }
    }

    private double getMusicDb(byte[] fft){
        int model = 0;
        // Visualizer FFT bytes hold real and imaginary parts in pairs from index 2. Index 1 holds
        // the real value at half the sampling rate. This gives one magnitude per pair plus that
        // one.
        byte[] magnitudes = new byte[fft.length / 2 + 1];
        magnitudes[0] = (byte) Math.abs(fft[1]);
        for (int i = 2, j = 1; i < fft.length; i += 2, j++) {
            magnitudes[j] = (byte) Math.hypot(fft[i], fft[i + 1]);
        }
        for (int i = 0; i < magnitudes.length; i++) {
            if (magnitudes[i] > model) model = magnitudes[i];
        }

        // Scales the peak magnitude to 0..1, capped at 1. For example, a peak of 127 gives 127 /
        // 253 ≈ 0.50.
        double db = (double) model / 253.0;
        if(db > 1)
            db = 1.0;

        return db;
    }

    private boolean isGetMusic(byte[] bytes){
        // Starts at 2 to skip the two single real values at the front of the FFT.
        for (int i = 2; i < bytes.length; i++) {
            if(bytes[i] != 0)
                return true;
        }
        return false;
    }

    private void updateViewOfDurationTime() {
        runOnUiThread(()-> {
            long dur = 0;
            if(mediaPlayer != null) {
                dur = mediaPlayer.getDuration();
                processSeekBar.setMax(mediaPlayer.getDuration());
            }

            // Converts milliseconds to h/m/s. For example, 3725000 ms gives 1:02:05. Hours are
            // shown only when non-zero.
            int hr = (int) ((dur / 3600000));
            int min = (int) (dur % 3600000) / 60000;
            int sec = (int) ((dur % 3600000) % 60000 / 1000);

            if (hr > 0) {
                durationTime.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", hr, min, sec));
            }
            else {
                durationTime.setText(String.format(Locale.ENGLISH, "%02d:%02d", min, sec));
            }
        });
    }

    private void updateViewOfCurrentTime() {
        if(playTimer != null) {
            playTimer.cancel();
            playTimer.purge();
            playTimer = null;
        }

        playTimer = new Timer();
        TimerTask o = new TimerTask() {
            @Override
            public void run() {
                int dur;
                try {
                    // The player may be reset or released between ticks; the tick is skipped when
                    // the position cannot be read.
                    dur = mediaPlayer.getCurrentPosition();
                }catch (IllegalStateException e){
                    Log.e("Type_S_LED","InfiniteGlowActivity - updateViewOfCurrentTime: "+e.getMessage());
                    return;
                }

                int hr = (int) ((dur / 3600000));
                int min = (int) (dur % 3600000) / 60000;
                int sec = (int) ((dur % 3600000) % 60000 / 1000);

                runOnUiThread(()-> {
                    if (hr > 0)
                        currentTime.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", hr, min, sec));
                    else
                        currentTime.setText(String.format(Locale.ENGLISH, "%02d:%02d", min, sec));

                    processSeekBar.setProgress(dur);

                    // Once playback stops, the ticker cancels itself and the time display returns
                    // to zero.
                    if(mediaPlayer != null && !mediaPlayer.isPlaying()){
                        if(playTimer != null) {
                            playTimer.cancel();
                            playTimer.purge();
                            playTimer = null;
                        }
                        if (hr > 0)
                            currentTime.setText("00:00:00");
                        else
                            currentTime.setText("00:00");
                    }
                });

            }
        };
        // schedule(task, delay, repeat period)
        playTimer.schedule(o, 0, 1000);
    }

    private boolean mIsMusicMode;
    private int mColorSelectedIndex;

    private void playNextSong() {
        // Wraps to the first song after the last one.
        isPlayingIndex++;
        if(isPlayingIndex > songTitles.size() - 1)
            isPlayingIndex = 0;

        setupSongInformationToPlayer(songTitles.get(isPlayingIndex));
        playMusic(songTitles.get(isPlayingIndex), songPaths.get(isPlayingIndex));

        startLowVProtectionCheck(false);
    }

    private void playPreviousSong() {
        isPlayingIndex--;
        // Wraps to the last song before the first one.
        if(isPlayingIndex < 0)
            isPlayingIndex = songTitles.size() -1;

        setupSongInformationToPlayer(songTitles.get(isPlayingIndex));
        playMusic(songTitles.get(isPlayingIndex), songPaths.get(isPlayingIndex));

        startLowVProtectionCheck(false);
    }

    private void playToEndTime(){
        Log.d("Type_S_LED","InfiniteGlowActivity - playToEndTime...stop player");
        PackageCmdData.newProtocol = "";
        if(mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();

            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(playTimer != null) {
            playTimer.cancel();
            playTimer.purge();
            playTimer = null;
        }
        if(visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
        if(musicThread != null) {
            musicThread.interrupt();
            musicThread = null;
        }
        runOnUiThread(()-> {
            playButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.musicplay));
        });
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void checkMediaLibraryPermissions() {
        // From Android 13, reading audio files also needs READ_MEDIA_AUDIO.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if ((checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) ||
                    (checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) ||
                    (checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_MEDIA_AUDIO}, 0);
                return;
            }
        } else if ((checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) || (checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, 0);
            return;
        }

        // permissions granted, load the song list
        getSongList();
    }

    private void getSongList() {
        String path;

        String root_sd = Environment.getExternalStorageDirectory().getAbsolutePath();
        path = root_sd + "/Download/";
        File sd = new File(path);
        File[] songList = sd.listFiles();

        isPlayingIndex = 0;

        if(songList == null) {
            Log.e("Type_S_LED","InfiniteGlowActivity - getSongList -> songList is null");
            return;
        }

        if(songList.length == 0) {
            Log.e("Type_S_LED","InfiniteGlowActivity - getSongList -> songList.length is 0");
            return;
        }

        songTitles = new ArrayList<>();
        songPaths = new ArrayList<>();
        for (File file : songList) {
            String sName = file.getName();
            String songPath = path + file.getName();
            // Keeps only files whose path contains ".mp3". The match is case-sensitive.
            if (songPath.contains(".mp3")) {
                songTitles.add(sName);
                songPaths.add(songPath);
            }
        }

        // Restores the index of the title currently shown. If names repeat, the last match wins.
        for(int i=0; i< songTitles.size();i++){
            String md = songTitles.get(i);
            if(songTitle.getText().toString().equalsIgnoreCase(md)){
                isPlayingIndex = i;
                Log.d("Type_S_LED","InfiniteGlowActivity - getSongList -> isPlayingIndex:"+isPlayingIndex);
            }
        }
        // Stops and releases any current playback before a new player is prepared for the selected
        // title.
        playToEndTime();
        processSeekBar.setProgress(0);
        durationTime.setText("00:00");
        if(songTitle != null) {
            setupSongInformationToPlayer(songTitle.getText().toString());
        }
    }

    private View colorView;
    private AudioRecord recorder;
    private TextView decibelsText;


    private void checkMicrophonePermissionAndStartVoiceRecording() {
        if ((checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) || (checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, 0);
            return;
        }
        else{
            // Stops the music player before switching to the microphone source.
            if(playerView.getVisibility() == View.VISIBLE){
                playToEndTime();
                playerView.setVisibility(View.INVISIBLE);
            }
            colorView.setVisibility(View.VISIBLE);
            startRecording();
            startLowVProtectionCheck(true);
        }
    }

    private void startRecording(){
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        startMusicForegroundService(ForegroundService.MusicModeType.MICROPHONE, "");

        // audio source, sample rate, channel config, audio format, buffer size
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 512);
        recorder.startRecording();
        isRecording = true;
        initParameters();
        avgThread = new Thread(this::startGetDecibels, "Get avg Thread");
        avgThread.start();
    }

    private Thread avgThread;

    private void startGetDecibels(){
        short [] audioData = new short [256];
        while(isRecording) {
            int read = recorder.read(audioData, 0, 256);
            long sum = 0;
            for (int i = 0; i < 256; i++) {
                sum += (long) audioData[i] * (long) audioData[i];
            }
            // Mean-square energy in decibels. For example, samples all at 100 give 10 ·
            // log10(10000) = 40 dB. Values above 43 are folded back, so 50 dB becomes 33.
            double dB = Math.log10((double) sum / (double) read) * 10;
            avg1 = dB;

            if(dB > 43)
                avg1 = 40 - (dB - 43);

            // wait(40) paces the loop at about one pass per 40 ms. An interrupt ends the wait
            // early.
            synchronized (mLock) {
                try {
                    runOnUiThread(()-> decibelsText.setText("avg:"+avg1));
                    calculateAvgAndSendCommand();
                    mLock.wait(40);
                } catch (InterruptedException e) {
                    Log.e("Type_S_LED","InfiniteGlowActivity - startGetDecibels: "+e.getMessage());
                }
            }
        }
    }

    private void calculateAvgAndSendCommand(){
        if(lastCurrentModelTemp == null) {
            Log.e("Type_S_LED", "InfiniteGlowActivity - calculateAvgAndSendCommand -> lastCurrentModelTemp is null");
            return;
        }
        if(currentModelTemp == null) {
            Log.e("Type_S_LED", "InfiniteGlowActivity - calculateAvgAndSendCommand -> currentModelTemp is null");
            return;
        }

        int changeIndex = 0;
        // The first sample after initParameters seeds the average and picks a starting color.
        if(average == 100){
            average = avg1;
            changeIndex = automaticChangeColor();
        }
        // The running sum collects one sample per call. After 11 calls it is turned into the
        // average and cleared.
        if(avgCount < 11) {
            averageTemp += avg1;
            avgCount++;
        }
        if(avgCount > 10) {
            average = averageTemp / 10.0;
            averageTemp = 0;
            avgCount = 0;
        }
        // Every 11 calls a new color index is picked. Each flag is re-armed so each named LED
        // takes the new color once.
        if(colorCount < 11)
            colorCount++;
        if(colorCount > 10) {
            changeIndex = automaticChangeColor();
            colorCount = 0;
            setColor1 = true;
            setColor2 = true;
            setColor3 = true;
            setColor4 = true;
            setColor5 = true;
            setColor6 = true;
        }

        // Brightness comes from how far the current level falls from the running average.
        float valueResult = offsetResult(average - avg1);

        // In microphone mode a step table overrides it: above 40 gives 0, 30–33 gives 30, 33–36
        // gives 20, and 36–40 gives 5. Below 30 the offset result stays.
        if(recorder != null) {
            if (avg1 > 40)
                valueResult = 0;
            else if(avg1 >= 30 && avg1 < 33)
                valueResult = 30;
            else if(avg1 >= 33 && avg1 < 36)
                valueResult = 20;
            else if(avg1 >= 36 && avg1 < 40)
                valueResult = 5;
        }

        // Only LEDs in music mode (top mode byte 5) are changed.
        for(int i=0; i<lastCurrentModelTemp.led.size(); i++) {
            LedModel led = lastCurrentModelTemp.led.get(i);
            int mode = (led.mode >> 24) & 0xff;
            if(mode != 5)
                continue;

            led.brightness = (int) valueResult;
            if(led.isMusicMultiColor) {
                if (led.name.equalsIgnoreCase(ledName1)) {
                    if (setColor1) {
                        led.colorIndex = changeIndex;
                        setColor1 = false;
                    }
                } else if (led.name.equalsIgnoreCase(ledName2)) {
                    if (setColor2) {
                        led.colorIndex = changeIndex;
                        setColor2 = false;
                    }
                } else if (led.name.equalsIgnoreCase(ledName3)) {
                    if (setColor3) {
                        led.colorIndex = changeIndex;
                        setColor3 = false;
                    }
                } else if (led.name.equalsIgnoreCase(ledName4)) {
                    if (setColor4) {
                        led.colorIndex = changeIndex;
                        setColor4 = false;
                    }
                } else if (led.name.equalsIgnoreCase(ledName5)) {
                    if (setColor5) {
                        led.colorIndex = changeIndex;
                        setColor5 = false;
                    }
                } else if (led.name.equalsIgnoreCase(ledName6)) {
                    if (setColor6) {
                        led.colorIndex = changeIndex;
                        setColor6 = false;
                    }
                }
            }else{
                // -1 means no color was picked, so the stored color at the same index in
                // currentModelTemp is used. Both LED lists must share order and size.
                if(mColorSelectedIndex != -1)
                    led.colorIndex = mColorSelectedIndex;
                else
                    led.colorIndex = currentModelTemp.led.get(i).colorIndex;
            }
        }

        if(mIsMusicMode) {
            // The first call starts a thread. Later calls use run(), which executes the body on
            // the calling thread rather than a new one.
            if(musicThread == null) {
                musicThread = new Thread(()-> {
                    if (!mStopMusicCmd)
                        addCmdIsMusic(lastCurrentModelTemp);
                });
                musicThread.start();
            }else{
                musicThread.run();
            }
        }
    }

    private int automaticChangeColor(){
        int min = 1;
        int max = 11;
        // y lies in [1, 12). The cast applies before the multiply, so the result is 4, 8, … 44.
        // For example, y = 3.7 gives 12.
        double y = (Math.random() * ((max - min) + 1)) + min;
        int index = (int) y * 4;
        return index;
    }

    private void stopRecording(){
        PackageCmdData.newProtocol = "";
        if(recorder != null) {
            // isRecording is cleared first so the read loop exits. The interrupt then wakes its
            // pending wait.
            isRecording = false;
            recorder.stop();
            recorder.release();
            recorder = null;
            avgThread.interrupt();
            avgThread = null;
        }
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        stopMusicForegroundService();
    }
}
