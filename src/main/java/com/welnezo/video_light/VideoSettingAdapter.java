package com.welnezo.video_light;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;


/**
 * The six pages of VideoSettingActivity, in its tab order: CCT, HSI, RGB, swatches, photo match
 * and effects.
 */
public class VideoSettingAdapter extends FragmentStateAdapter {

    public VideoSettingAdapter(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new VideoCCTFragment();
            case 1:
                return new VideoHSIFragment();
            case 2:
                return new VideoRGBFragment();
            case 3:
                return new VideoSwatchesFragment();
            case 4:
                // A picked colour goes to the activity, its listener, also after a restore.
                return new VideoPhotoMatchFragment();
            default:
                return new VideoEffectsFragment();
        }
    }

    @Override
    public int getItemCount() {
        return 6;
    }
}
