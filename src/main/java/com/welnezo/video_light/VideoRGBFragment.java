/*
 * Lets the user set the light's red, green and blue levels, either by dragging three seek bars or
 * by typing numbers into a dialog. The fields mRed, mGreen and mBlue hold the current levels. They
 * are seeded from VideoLightControl's device item when the view is built. After that, seek bar
 * releases, the dialog's OK button and device state callbacks all write these fields and refresh
 * the labels and bars. Only seek bar releases and dialog confirmations send a colour with
 * setDeviceRGBW; state callbacks only update what is shown.
 */
package com.welnezo.video_light;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnezo.BaseFragment;
import com.welnezo.R;
import com.welnezo.video_light.tools.VideoLightControl;

public class VideoRGBFragment extends BaseFragment {
    private SeekBar sbRed, sbGreen, sbBlue;
    private TextView txtRed, txtGreen, txtBlue;
    /**
     * Current channel levels. The release handlers, the dialog and the state listener set them;
     * mid-drag label updates do not. Each send uses all three together, so changing one channel
     * resends the other two unchanged.
     */
    private int mRed, mGreen, mBlue;
    private final Handler mHandler = new Handler();
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            VideoLightControl.getsInstance().setDeviceRGBW(mRed, mGreen, mBlue);
            mHandler.postDelayed(this, 500);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_video_rgb, container, false);

        txtRed = view.findViewById(R.id.txt_red);
        txtGreen = view.findViewById(R.id.txt_green);
        txtBlue = view.findViewById(R.id.txt_blue);

        // The view opens on the colour the device item last recorded, not on zero.
        mRed = VideoLightControl.getsInstance().getItem().mRGBWRed;
        mGreen = VideoLightControl.getsInstance().getItem().mRGBWGreen;
        mBlue = VideoLightControl.getsInstance().getItem().mRGBWBlue;

        txtRed.setText(String.valueOf(mRed));
        txtGreen.setText(String.valueOf(mGreen));
        txtBlue.setText(String.valueOf(mBlue));

        // Tapping any of the three labels opens the same dialog, which edits all three channels at
        // once.
        txtRed.setOnClickListener(v -> showSetRGBDialog());
        txtGreen.setOnClickListener(v -> showSetRGBDialog());
        txtBlue.setOnClickListener(v -> showSetRGBDialog());

        sbRed = view.findViewById(R.id.sb_red);
        sbGreen = view.findViewById(R.id.sb_green);
        sbBlue = view.findViewById(R.id.sb_blue);

        // The bars are filled before their listeners are attached, so no change callbacks run
        // here; the labels were already set above.
        sbRed.setProgress(mRed);
        sbGreen.setProgress(mGreen);
        sbBlue.setProgress(mBlue);

        sbRed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                txtRed.setText(String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                txtRed.setText(String.valueOf(seekBar.getProgress()));
            }

            // Release is the only point where a drag reaches the device, so one drag gives one
            // setDeviceRGBW call.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mRed = seekBar.getProgress();
                txtRed.setText(String.valueOf(mRed));
                VideoLightControl.getsInstance().setDeviceRGBW(mRed, mGreen, mBlue);
            }
        });

        sbGreen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                txtGreen.setText(String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                txtGreen.setText(String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mGreen = seekBar.getProgress();
                txtGreen.setText(String.valueOf(mGreen));
                VideoLightControl.getsInstance().setDeviceRGBW(mRed, mGreen, mBlue);
            }
        });

        sbBlue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                txtBlue.setText(String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                txtBlue.setText(String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mBlue = seekBar.getProgress();
                txtBlue.setText(String.valueOf(mBlue));
                VideoLightControl.getsInstance().setDeviceRGBW(mRed, mGreen, mBlue);
            }
        });

        // Registered here and removed in onDestroy, so the fragment follows state changes for that
        // span.
        VideoLightControl.getsInstance().addListener(stateListener);
        return view;
    }

    /**
     * Splits a packed colour into its three channels, stores them and refreshes the labels and
     * bars. It does not send anything; the caller does.
     */
    private void setColor(int color) {
        mRed = Color.red(color);
        mGreen = Color.green(color);
        mBlue = Color.blue(color);

        mRed = Math.round(mRed);
        mGreen = Math.round(mGreen);
        mBlue = Math.round(mBlue);

        txtRed.setText(String.valueOf(mRed));
        txtGreen.setText(String.valueOf(mGreen));
        txtBlue.setText(String.valueOf(mBlue));

        sbRed.setProgress(mRed);
        sbGreen.setProgress(mGreen);
        sbBlue.setProgress(mBlue);
    }

    /**
     * Clamps a parsed number into 0..255: null or negative gives 0, and 300 gives 255.
     */
    private int getRGBValue(Integer value) {
        if (value == null || value < 0) {
            return 0;
        } else{
            return Math.min(value, 255);
        }
    }

    /**
     * Builds a dialog prefilled with the labels' current text. Each field gets a range watcher,
     * and OK turns the three numbers into a colour that is shown and sent.
     */
    private void showSetRGBDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_video_light_rgb, null);

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).show();

        EditText etRed = view.findViewById(R.id.edt_red);
        EditText etGreen = view.findViewById(R.id.edt_green);
        EditText etBlue = view.findViewById(R.id.edt_blue);

        etRed.setText(txtRed.getText());
        etGreen.setText(txtGreen.getText());
        etBlue.setText(txtBlue.getText());

        setEditTextRange(etRed, 0, 255);
        setEditTextRange(etGreen, 0, 255);
        setEditTextRange(etBlue, 0, 255);

        view.findViewById(R.id.txt_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.txt_ok).setOnClickListener(v -> {
            // Each field is clamped again after parsing. For example, 120, 40 and 255 pack into
            // one colour that setColor splits back into the same three values.
            int red = getRGBValue(Integer.parseInt(etRed.getText().toString()));
            int green = getRGBValue(Integer.parseInt(etGreen.getText().toString()));
            int blue = getRGBValue(Integer.parseInt(etBlue.getText().toString()));
            setColor(Color.rgb(red, green, blue));

            VideoLightControl.getsInstance().setDeviceRGBW(mRed, mGreen, mBlue);
            dialog.dismiss();
        });
    }

    /**
     * Keeps typed text within min..max by rewriting the field as it changes. Each setText passes
     * through this watcher again, so fixes apply repeatedly until the text is stable.
     */
    private void setEditTextRange(EditText editText, int min, int max) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An emptied field becomes "0" with the cursor after it, so the field never stays
                // blank.
                if (s.toString().isEmpty()) {
                    editText.setText(String.valueOf(0));
                    editText.setSelection(1);
                } else {
                    int text = Integer.parseInt(s.toString());

                    // A leading zero is dropped while more digits follow; re-entry through the
                    // watcher turns "007" into "07" and then "7".
                    if (s.toString().substring(0, 1).contains("0") && s.length() > 1) {
                        editText.setText(s.toString().substring(1));
                        editText.setSelection(s.length() - 1);
                    } else if (text < min) {
                        editText.setText(String.valueOf(min));
                        editText.setSelection(s.length() - 1);
                    } else if (text > max) {
                        editText.setText(String.valueOf(max));
                        editText.setSelection(editText.getText().length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }


        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removal pairs with the registration in onCreateView, so the listener stops touching this
        // fragment's views.
        VideoLightControl.getsInstance().removeListener(stateListener);
    }

    private final VideoLightControl.StateListener stateListener = new VideoLightControl.StateListener() {
        @Override
        public void onStateChanged(VideoLightControl.Device device) {
            // The device's reported levels replace the local ones. The resulting setProgress calls
            // reach only onProgressChanged, so nothing is sent back to the device.
            mRed = device.mRGBWRed;
            mGreen = device.mRGBWGreen;
            mBlue = device.mRGBWBlue;
            txtRed.setText(String.valueOf(mRed));
            txtGreen.setText(String.valueOf(mGreen));
            txtBlue.setText(String.valueOf(mBlue));
            sbRed.setProgress(mRed);
            sbGreen.setProgress(mGreen);
            sbBlue.setProgress(mBlue);
        }

        @Override
        public void onConnectChanged(String macAddress, boolean isConnected) {

        }

        @Override
        public void onPowerChange(String macAddress, boolean isPowerOn) {

        }

        @Override
        public void onSearchChange(String macAddress, boolean isSearching) {

        }
    };
}
