/*
 * Plays a looping video slide in a VideoView, with mute, unmute and fullscreen buttons taken from
 * the item layout. Binding sets the video path. Each time the player prepares, the listener
 * reapplies the sound state held in flag, switches which button shows, and seeks to the saved
 * currentPosition. Mute and unmute stop playback, which records the position, then reload the same
 * path and start again, so the listener runs with the new flag. playVideo always starts muted, and
 * stopVideo drops the player, so button clicks do nothing until the next prepare.
 */
package ss.com.bannerslider.viewholder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import ss.com.bannerslider.FullscreenVideoActivity;
import ss.com.bannerslider.R;

public class VideoSlideViewHolder extends RecyclerView.ViewHolder {

    public VideoView videoView;
    private Context mContext;
    private ImageButton mMuteButton;
    private ImageButton mFullscreenButton;
    private ImageButton mUnMuteButton;
    private String videoUrl;
    /**
     * Captured in onPrepared and cleared in stopVideo. A non-null value means there is a prepared
     * player the buttons may act on.
     */
    private MediaPlayer mMediaPlayer;
    private String TAG = "Type_S_LED";
    private String CLASS_NAME = "VideoSlideViewHolder - ";
    /**
     * Playback offset in milliseconds that stopVideo saves and the next prepare restores with
     * seekTo. Only the string bind resets it to 0, and only when it receives a different URL.
     */
    private int currentPosition = 0;
    // 0 = muted, 1 = sound on
    private int flag = 0;

    public VideoSlideViewHolder(View itemView) {
        super(itemView);

        mContext = itemView.getContext();
        videoView = (VideoView) itemView.findViewById(R.id.video_view);
        mFullscreenButton = (ImageButton) itemView.findViewById(R.id.fullscreen_button);
        mMuteButton = (ImageButton) itemView.findViewById(R.id.mute_button);
        mUnMuteButton = (ImageButton) itemView.findViewById(R.id.unmute_button);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                Log.d(TAG, CLASS_NAME + "onPrepared -> isPlaying:" + mp.isPlaying());
                mMediaPlayer = mp;
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
                mp.setLooping(true);
                // Example: with flag 0 and currentPosition 4200, mute is hidden, unmute is shown,
                // the player is silenced and playback resumes at 4200 ms. Flag 1 does the same at
                // full volume with the buttons swapped.
                if (flag == 0) {
                    mMuteButton.setVisibility(View.INVISIBLE);
                    mUnMuteButton.setVisibility(View.VISIBLE);
                    mp.setVolume(0f, 0f);
                    mp.seekTo(currentPosition);
                } else {
                    mMuteButton.setVisibility(View.VISIBLE);
                    mUnMuteButton.setVisibility(View.INVISIBLE);
                    mp.setVolume(1f, 1f);
                    mp.seekTo(currentPosition);
                }

            }
        });

        mFullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Silences the inline player so its sound does not overlap the fullscreen
                // playback, which receives the URL as the "videoUrl" extra.
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(0f, 0f);
                }
                // The holder's context must be an Activity, because the launch casts it to one in
                // order to start for a result.
                Intent intent = new Intent(mContext, FullscreenVideoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("videoUrl", videoUrl);
                ((Activity) mContext).startActivityForResult(intent, 3333);
            }
        });

        mMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaPlayer != null) {
                    mMuteButton.setVisibility(View.INVISIBLE);
                    mUnMuteButton.setVisibility(View.VISIBLE);
                    mMediaPlayer.setVolume(0f, 0f);
                    videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
                    flag = 0;
                    // Stopping saves the position and nulls the player. Reloading the path then
                    // triggers onPrepared again, which applies flag 0 and seeks back to where
                    // playback stopped.
                    stopVideo();
                    videoView.requestFocus();
                    videoView.setVideoPath(videoUrl);
                    videoView.start();
                }
            }
        });

        mUnMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaPlayer != null) {
                    mUnMuteButton.setVisibility(View.INVISIBLE);
                    mMuteButton.setVisibility(View.VISIBLE);
                    mMediaPlayer.setVolume(1f, 1f);
                    videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
                    // Follows the same reload path as mute, but with flag 1, so the next prepare
                    // plays at full volume.
                    flag = 1;
                    stopVideo();
                    videoView.requestFocus();
                    videoView.setVideoPath(videoUrl);
                    videoView.start();
                }
            }
        });
    }

    public void playVideo() {
        // Resets flag to 0 even if the user had unmuted, so playback always starts silent. Start
        // runs only once a URL has been bound.
        flag = 0;
        videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        if (videoUrl != null) {
            videoView.start();
        }
    }

    public void stopVideo() {
        // The position is read before stopPlayback, because stopping releases the player and the
        // offset would be lost.
        currentPosition = videoView.getCurrentPosition();
        videoView.stopPlayback();
        mMediaPlayer = null;
        videoView.clearFocus();
        Log.d(TAG, CLASS_NAME + "stopVideo -> currentPosition:" + currentPosition);
    }

    AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, CLASS_NAME + "onAudioFocusChange -> focusChange:" + focusChange);
        }
    };

    public void bindVideoSlide(Uri url) {
        if (url != null) {
            this.videoUrl = url.toString();
            videoView.requestFocus();
            videoView.setVideoURI(url);
        }
    }

    public void bindVideoSlide(String url) {
        if (url != null) {
            // Rebinding the same URL keeps the saved position, so the next prepare resumes there.
            // A new URL starts again from 0.
            if (!url.equals(this.videoUrl)) {
                currentPosition = 0;
            }
            this.videoUrl = url;
            AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            boolean mIsAudioFocus = mAudioManager.isMusicActive();
            Log.d(TAG, CLASS_NAME + "onPrepared -> isMusicActive:" + mIsAudioFocus);

            videoView.requestFocus();
            // Setting the path opens the video for preparation only. Playback waits for playVideo
            // or a button click.
            videoView.setVideoPath(url);
            Log.d(TAG, CLASS_NAME + "bindVideoSlide -> videoUrl:" + url);
        }
    }
}
