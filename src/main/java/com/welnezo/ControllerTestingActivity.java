/*
 * Shows the "pair another switch" screen, with an image picked by the Switch_Index extra. The
 * static switchTesting flag is true while this screen is open. Both exits clear the flag. Pairing
 * another switch returns RESULT_OK to the caller and finishes. Done pairing starts HomeActivity in
 * a cleared task.
 */
package com.welnezo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.welnezo.service.BleDeviceList;

public class ControllerTestingActivity extends BaseActivity {
    /**
     * Static, so every instance and any other class share it. onCreate sets it to true, and both
     * back() and the done listener set it to false.
     */
    public static boolean switchTesting;

    private static final int REQUEST_TESTING_END  = 200;

    private String TAG = "Type_S_LED";
    private String CLASS_NAME = "ControllerTestingActivity - ";

    private ImageView switchControllerImage;

    private BleDeviceList deviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake for as long as this window is showing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_controller_testing);

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);

        Button homeButton = toolbar.findViewById(R.id.home_button);
        homeButton.setOnClickListener(new backButtonOnClick());

        // The home button is wired to back() but is hidden, so it takes no taps unless code makes
        // it visible.
        homeButton.setVisibility(View.INVISIBLE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        switchTesting = true;

        switchControllerImage = findViewById(R.id.switch_image);

        Button pairButton = findViewById(R.id.pair_another_switch);
        // Reuses the back listener, so "pair another" goes back to the caller with RESULT_OK and
        // does not start a new screen.
        pairButton.setOnClickListener(new backButtonOnClick());

        Button doneButton = findViewById(R.id.done_pairing);
        doneButton.setOnClickListener(new donePairingOnClick());

        Intent intent = getIntent();
        // A missing extra gives 0, which matches no case in setSwitchControllerImage, so the image
        // from the layout stays.
        byte index = intent.getByteExtra("Switch_Index", (byte) 0);

        setSwitchControllerImage(index);
    }

    /**
     * Maps index 1, 2 or 3 to its drawable. Any other value, such as 0 or 4, leaves the current
     * image unchanged.
     */
    private void setSwitchControllerImage(byte index){
        switch (index) {
            case 1:
                switchControllerImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_another_switch_1));
                break;
            case 2:
                switchControllerImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_another_switch_2));
                break;
            case 3:
                switchControllerImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_another_switch_3));
                break;
        }
    }

    private class backButtonOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            back();
        }
    }

    private class donePairingOnClick implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Clears the flag before leaving, as back() does.
            switchTesting = false;

            Intent intent = new Intent(ControllerTestingActivity.this, HomeActivity.class);
            // CLEAR_TASK together with NEW_TASK removes this task's activities, this one included,
            // and makes HomeActivity the new root.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void back(){
        switchTesting = false;
        // The result must be set before finish() for the caller to receive it.
        setResult(RESULT_OK);
        finish();
    }
}
