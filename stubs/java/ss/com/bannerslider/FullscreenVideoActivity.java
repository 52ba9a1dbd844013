// Stands in for the banner slider library's FullscreenVideoActivity: plays extra "videoUrl" in a
// loop on the whole screen.
package ss.com.bannerslider;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

public class FullscreenVideoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        String url = getIntent().getStringExtra("videoUrl");
        if (url != null) {
            videoView.setOnPreparedListener(mp -> mp.setLooping(true));
            videoView.setVideoPath(url);
            videoView.start();
        }
    }
}
