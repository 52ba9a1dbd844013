package com.welnezo.infinite_glow;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import androidx.appcompat.content.res.AppCompatResources;
import com.welnezo.BaseActivity;
import com.welnezo.R;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.tools.PackageCmdData;
import java.util.ArrayList;
import java.util.Timer;

@SuppressWarnings("SpellCheckingInspection")
public class InfiniteGlowActivity extends BaseActivity {

    private ArrayList<String> songTitles;
    private ArrayList<String> songPaths;
    private MediaPlayer mediaPlayer;

    private ImageButton backwardButton, playButton, forwardButton;

    private Timer playTimer;
    private int isPlayingIndex;
    private Visualizer visualizer;
    private UserModel lastCurrentModelTemp;
    /**
     * This is static, so it outlives this activity instance and is shared with any other instance.
     */
    private static UserModel currentModelTemp;

    private class playButtonOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mediaPlayer == null)
                return;

            if (mediaPlayer.isPlaying()) {
                PackageCmdData.newProtocol = "";
                mediaPlayer.pause();
                runOnUiThread(() -> playButton.setBackground(AppCompatResources.getDrawable(InfiniteGlowActivity.this, R.drawable.musicplay)));
                visualizer.setEnabled(false);

                // A cancelled Timer cannot be rescheduled, so it is dropped and recreated on the
                // next play.
                if (playTimer != null) {
                    playTimer.cancel();
                    playTimer.purge();
                    playTimer = null;
                }

                // Stop Background check
                stopLowVProtectionCheck();
            } else {
                // A null visualizer means no track has been prepared yet, so playback starts from
                // scratch; otherwise the paused player and visualizer resume.
                if (visualizer == null) {
                    // songTitles and songPaths are parallel lists, and isPlayingIndex must be a
                    // valid index into both.
                    playMusic(songTitles.get(isPlayingIndex), songPaths.get(isPlayingIndex));
                } else {
                    mediaPlayer.start();
                    visualizer.setEnabled(true);
                }

                // Start Background check when playing;
                startLowVProtectionCheck(true);

                runOnUiThread(() -> playButton.setBackground(AppCompatResources.getDrawable(InfiniteGlowActivity.this, R.drawable.music_pause)));
                updateViewOfDurationTime();
                updateViewOfCurrentTime();
            }
        }
    }

    private class forwardAndBackwardButtonOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            runOnUiThread(() -> {
                backwardButton.setAlpha(0.6f);
                backwardButton.setEnabled(false);
                forwardButton.setAlpha(0.6f);
                forwardButton.setEnabled(false);
            });

            playToEndTime();
            // new Handler() binds to the calling thread's looper; click callbacks run on the main
            // thread, so both delayed tasks do too.
            Handler handler = new Handler();
            // The track switch waits 1000 ms so that playToEndTime can finish first.
            handler.postDelayed(() -> {
                switch (v.getId()) {
                    default:
                        break;
                    case R.id.backward_button:
                        playPreviousSong();
                        break;
                    case R.id.forward_button:
                        playNextSong();
                        break;
                }
            }, 1000);

            // The buttons are re-enabled 500 ms after the switch runs, so repeated taps cannot
            // queue overlapping track changes.
            handler.postDelayed(() -> runOnUiThread(() -> {
                backwardButton.setAlpha(1f);
                backwardButton.setEnabled(true);
                forwardButton.setAlpha(1f);
                forwardButton.setEnabled(true);
            }), 1500);
        }
    }

    private class colorViewColorSelectedOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                default:
                    break;
                // Both the current and the last model get the same flag so they stay consistent; a
                // null model is skipped.
                case R.id.multi_color: {
                    if (currentModelTemp != null) {
                        for (LedModel item : currentModelTemp.led) {
                            item.isMusicMultiColor = true;
                        }
                    }

                    if (lastCurrentModelTemp != null) {
                        for (LedModel item : lastCurrentModelTemp.led) {
                            item.isMusicMultiColor = true;
                        }
                    }
                    break;
                }

                case R.id.single_color: {
                    if (currentModelTemp != null) {
                        for (LedModel item : currentModelTemp.led) {
                            item.isMusicMultiColor = false;
                        }
                    }

                    if (lastCurrentModelTemp != null) {
                        for (LedModel item : lastCurrentModelTemp.led) {
                            item.isMusicMultiColor = false;
                        }
                    }
                    break;
                }
            }

            // This also runs for unknown view ids, where no flag changes.
            setColorSelectedButton();
        }
    }

}
