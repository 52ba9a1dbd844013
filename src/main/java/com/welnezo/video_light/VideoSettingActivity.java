/*
 * Hosts the light's settings screen: a shared brightness bar above a tabbed pager of colour-mode
 * pages. Selecting a page writes the matching mode to VideoLightControl. On opening, the saved
 * mode picks the starting page. A state listener keeps the brightness bar in step with the device
 * and closes the screen when the controlled device disconnects. Status is logged through
 * FirebaseEvent when the app goes to the background and when the screen is destroyed.
 */
package com.welnezo.video_light;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.welnezo.BaseActivity;
import com.welnezo.R;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.tools.BroadcastUtil;
import com.welnezo.tools.FirebaseEvent;
import com.welnezo.video_light.tools.VideoLightControl;

public class VideoSettingActivity extends BaseActivity implements VideoPhotoMatchFragment.listener {
    /**
     * Kept as a field so the state listener can move it when the device reports a new brightness.
     */
    private SeekBar sbBrightness;
    private ViewPager2 viewpager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_light_setting, R.color.background);

        findViewById(R.id.img_back).setOnClickListener(view -> finish());

        sbBrightness = findViewById(R.id.sb_brightness);
        TextView txtBrightness = findViewById(R.id.txt_brightness);
        // The percentage label follows every change, including ones set from code. setBrightness
        // is called only when the user releases the bar.
        sbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                txtBrightness.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                VideoLightControl.getsInstance().setBrightness(seekBar.getProgress());
            }
        });
        // The listener is attached first, so a change here also refreshes the percentage label.
        sbBrightness.setProgress(VideoLightControl.getsInstance().getItem().mBrightness);

        ImageView imgBrightness = findViewById(R.id.img_brightness);

        viewpager = findViewById(R.id.view_setting_list);
        // Keeps pages up to five positions from the current one alive instead of recreating them
        // on each tab switch.
        viewpager.setOffscreenPageLimit(5);
        viewpager.setAdapter(new VideoSettingAdapter(this));
        // Swiping is off, so pages change only through the tabs or setCurrentItem.
        viewpager.setUserInputEnabled(false);
        viewpager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Every page selection writes a mode to the controller, so switching tabs changes
                // how the light is driven.
                setCurrentPage(position);


                // Position 4, the photo-match tab, hides the brightness row; all other positions
                // show it.
                if (position == 4) {
                    imgBrightness.setVisibility(View.GONE);
                    sbBrightness.setVisibility(View.GONE);
                    txtBrightness.setVisibility(View.GONE);
                } else {
                    imgBrightness.setVisibility(View.VISIBLE);
                    sbBrightness.setVisibility(View.VISIBLE);
                    txtBrightness.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });
        int currentMode = VideoLightControl.getsInstance().getItem().mCurrentMode;
        // This reverses the mapping in setCurrentPage: mode 3 opens page 5, and any other mode
        // opens the page with the same index, so mode 1 opens page 1.
        viewpager.setCurrentItem(currentMode == 3 ? 5 : currentMode, false);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        // Tab titles follow page position, and any position past 4 gets the effects title.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewpager, (tab, position) -> {
            switch (position) {
                case 0:
                    tab.setText(getString(R.string.video_cct));
                    break;
                case 1:
                    tab.setText(getString(R.string.video_hsi));
                    break;
                case 2:
                    tab.setText(getString(R.string.video_rgb));
                    break;
                case 3:
                    tab.setText(getString(R.string.video_swatches));
                    break;
                case 4:
                    tab.setText(getString(R.string.video_photo_match));
                    break;
                default:
                    tab.setText(getString(R.string.video_effects));
                    break;
            }
        });
        tabLayoutMediator.attach();

        VideoLightControl.getsInstance().addListener(stateListener);

        // Logs status with the TO_BACKGROUND save type when the app goes to the background.
        BroadcastUtil.registerToBackground(this, () -> {
            saveStatus(FirebaseEvent.SaveType.TO_BACKGROUND);
        });
    }

    /**
     * Maps pages to device modes. Pages 0 and 1 send their own index, pages 2 to 4 all send mode
     * 2, and page 5 sends mode 3, so the swatches page is also mode 2. Other positions leave the
     * mode unchanged.
     */
    private void setCurrentPage(int position) {
        switch (position) {
            case 0:
            case 1:
                VideoLightControl.getsInstance().setCurrentMode(position);
                break;
            case 2:
            case 3:
            case 4:
                VideoLightControl.getsInstance().setCurrentMode(2);
                break;
            case 5:
                VideoLightControl.getsInstance().setCurrentMode(3);
                break;
        }
    }

    /** The photo-match page's colour is sent as RGB at the current brightness. */
    @Override
    public void onColorChange(int r, int g, int b) {
        VideoLightControl.getsInstance().setDeviceRGBW(r, g, b);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BroadcastUtil.sendActivityOnStop(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters the background receiver and the state listener, then logs status with
        // HOME_BACK.
        super.onDestroy();
        BroadcastUtil.unregisterToBackground(this);
        VideoLightControl.getsInstance().removeListener(stateListener);
        saveStatus(FirebaseEvent.SaveType.HOME_BACK);
    }

    /**
     * Gathers the device item, the first configured car video light name and the current page
     * index, and passes them to FirebaseEvent under type D.
     */
    private void saveStatus(FirebaseEvent.SaveType type) {
        VideoLightControl.Device item = VideoLightControl.getsInstance().getItem();
        String deviceName = BleServiceConfig.CAR_VIDEO_LIGHT_DEVICE_NAME.get(0);
        int currentItem = viewpager.getCurrentItem();
        FirebaseEvent.saveStatusWithSaveType(this, type, FirebaseEvent.Type.D, item, currentItem, deviceName);
    }

    private final VideoLightControl.StateListener stateListener = new VideoLightControl.StateListener() {
        @Override
        public void onStateChanged(VideoLightControl.Device device) {
            sbBrightness.setProgress(device.mBrightness);
        }

        @Override
        public void onConnectChanged(String macAddress, boolean isConnected) {
            // Closes the screen only when the device that dropped is the one being controlled;
            // other devices' disconnects are ignored.
            if (VideoLightControl.getsInstance().getCurrentMac().equals(macAddress) && !isConnected) {
                finish();
            }
        }

        @Override
        public void onPowerChange(String macAddress, boolean isPowerOn) {

        }

        @Override
        public void onSearchChange(String macAddress, boolean isSearching) {

        }
    };
}
