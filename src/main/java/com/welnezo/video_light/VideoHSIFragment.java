/*
 * Lets the user set hue and saturation for a video light on a colour panel or by typing them in a
 * dialog, and also follows device state, showing the values as degrees and percent. The panel
 * starts from the stored hue, saturation and brightness. While a drag lasts, a repeating task
 * sends the shown values every 500 ms, and releasing sends the final colour. isTouch makes the
 * next device update after a user change be ignored, so the echo does not move the panel.
 * setTextColor is the only place mHsiH and mHsiS change, and the periodic sender reads them.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.welnezo.BaseFragment;
import com.welnezo.R;
import com.welnezo.video_light.tools.ColorSeekPanel;
import com.welnezo.video_light.tools.VideoLightControl;

public class VideoHSIFragment extends BaseFragment {

	private TextView txtHue, txtSaturation;
	private ColorSeekPanel colorSeekPanel;
	private ImageView imgPower;
	/**
	 * Last hue in degrees and saturation in percent shown on screen; the periodic sender reads
	 * these.
	 */
	private int mHsiH;
	private int mHsiS;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_video_hsi, container, false);
		txtHue = view.findViewById(R.id.txt_hue);
		txtSaturation = view.findViewById(R.id.txt_saturation);
		colorSeekPanel = view.findViewById(R.id.colorSeekPanel);

		colorSeekPanel.setColorSeekPanelChangeListener(colorSeekPanelChangeListener);
		// Saturation is stored as 0-100 but HSV needs 0-1, so hue 200 and saturation 50 become
		// {200, 0.5, brightness}.
		final float[] hsb = {VideoLightControl.getsInstance().getItem().mHsiH, VideoLightControl.getsInstance().getItem().mHsiS / 100f, VideoLightControl.getsInstance().getBrightness()};
		colorSeekPanel.setColor(Color.HSVToColor(hsb));
		// Rounding rather than truncating keeps a float product just under a whole number from
		// showing one percent less.
		setTextColor((int) hsb[0], Math.round(hsb[1] * 100));

		imgPower = view.findViewById(R.id.img_power);
		imgPower.setSelected(VideoLightControl.getsInstance().isPower());
		imgPower.setOnClickListener(v -> {
			v.setSelected(!v.isSelected());
			VideoLightControl.getsInstance().setPower(v.isSelected());
		});
		txtHue.setOnClickListener(v -> showSetHSIDialog());
		txtSaturation.setOnClickListener(v -> showSetHSIDialog());
		VideoLightControl.getsInstance().addListener(stateListener);
		return view;
	}

	/**
	 * Set by any panel change and cleared by the next onStateChanged, which it makes return early.
	 */
	private boolean isTouch = false;
	private final Handler mHandler = new Handler();
	private final ColorSeekPanel.OnColorSeekPanelChangeListener colorSeekPanelChangeListener = new ColorSeekPanel.OnColorSeekPanelChangeListener() {
		@Override
		public void onColorChanged(final ColorSeekPanel circleSeekBar, final int color, final boolean fromUser) {
			setColor(color);
			isTouch = true;
		}

		@Override
		public void onStartTrackingTouch(final ColorSeekPanel circleSeekBar) {
			// The first send waits 500 ms, so a short tap sends only the final colour on release.
			mHandler.postDelayed(runnable, 500);
		}

		@Override
		public void onStopTrackingTouch(final ColorSeekPanel circleSeekBar) {
			// Stops the periodic sends before sending the exact colour under the finger at
			// release.
			mHandler.removeCallbacks(runnable);
			isTouch = true;
			int color = circleSeekBar.getColor();
			setColor(color);
			final float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			// Saturation is sent as a whole percent and truncated, so 0.505 becomes 50.
			VideoLightControl.getsInstance().setDeviceHSL((int) hsv[0], (int) (hsv[1] * 100));
		}
	};

	/**
	 * Converts an ARGB colour to HSV and shows the hue truncated to whole degrees and the
	 * saturation to whole percent.
	 */
	private void setColor(final int color) {
		final float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		setTextColor((int) hsv[0], (int) (hsv[1] * 100));
	}

	private final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			VideoLightControl.getsInstance().setDeviceHSL(mHsiH, mHsiS);
			// Reschedules itself, so sending repeats every 500 ms until onStopTrackingTouch
			// removes it.
			mHandler.postDelayed(this, 500);
		}
	};

	private final VideoLightControl.StateListener stateListener = new VideoLightControl.StateListener() {

		@Override
		public void onSearchChange(final String mac, final boolean isSearch) {

		}

		@Override
		public void onConnectChanged(final String mac, final boolean isConnect) {

		}

		@Override
		public void onStateChanged(final VideoLightControl.Device device) {
			if (isTouch) {
				isTouch = false;
				return;
			}
			// Rebuilds the panel colour from the device's hue and saturation with the current
			// brightness.
			final float[] hsb = {device.mHsiH, device.mHsiS / 100f, VideoLightControl.getsInstance().getBrightness()};
			colorSeekPanel.setColor(Color.HSVToColor(hsb));
			setTextColor(device.mHsiH, device.mHsiS);
		}

		@Override
		public void onPowerChange(final String mac, final boolean isOn) {
			imgPower.setSelected(isOn);
		}
	};

	private void setTextColor(final int h, final int s) {
		mHsiH = h;
		mHsiS = s;
		final String head = mHsiH + "°";
		final String saturation = mHsiS + "%";
		txtHue.setText(head);
		txtSaturation.setText(saturation);
	}

	private void showSetHSIDialog() {
		final View contentView = getLayoutInflater().inflate(R.layout.dialog_video_light_hsi, null);
		final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(contentView).show();
		final EditText edtHue = contentView.findViewById(R.id.edt_hue);
		final EditText edtSaturation = contentView.findViewById(R.id.edt_saturation);
		// Prefills the fields with the shown values minus their unit signs.
		edtHue.setText(txtHue.getText().toString().replace("°", ""));
		edtSaturation.setText(txtSaturation.getText().toString().replace("%", ""));
		setEditTextRange(edtHue, 0, 360);
		setEditTextRange(edtSaturation, 0, 100);
		contentView.findViewById(R.id.txt_cancel).setOnClickListener(v -> alertDialog.dismiss());
		contentView.findViewById(R.id.txt_ok).setOnClickListener(v -> {
			int hue = Integer.parseInt(edtHue.getText().toString());
			hue = hue < 0 ? 0 : hue > 360 ? 360 : hue;
			int saturation = Integer.parseInt(edtSaturation.getText().toString());
			saturation = saturation < 0 ? 0 : saturation > 100 ? 100 : saturation;
			final float[] hsb = {hue, saturation / 100f, VideoLightControl.getsInstance().getBrightness()};
			colorSeekPanel.setColor(Color.HSVToColor(hsb));
			// setTextColor runs after setColor so that the typed integers are stored and shown,
			// not values recovered from the converted colour.
			setColor(Color.HSVToColor(hsb));
			setTextColor(hue, saturation);
			VideoLightControl.getsInstance().setDeviceHSL(hue, saturation);
			alertDialog.dismiss();
		});
	}

	private void setEditTextRange(final EditText editText, final int min, final int max) {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				// Setting text here re-enters this watcher, and each rewrite below yields a value
				// the next pass leaves alone. For example, an empty field becomes "0".
				if (s.toString().isEmpty()) {
					editText.setText(String.valueOf(0));
					editText.setSelection(1);
				} else {
					final int num = Integer.parseInt(s.toString());
					// Drops one leading zero, so typing after a lone "0" gives "07" and then "7".
					if (s.toString().substring(0, 1).contains("0") && s.length() > 1) {
						editText.setText(s.toString().substring(1));
						editText.setSelection(s.length() - 1);
						return;
					}
					// An out-of-range number is replaced by the nearest limit, so typing "400"
					// into the hue field gives "360".
					if (num < min) {
						editText.setText(String.valueOf(min));
						editText.setSelection(s.length() - 1);
					} else if (num > max) {
						editText.setText(String.valueOf(max));
						editText.setSelection(editText.getText().length());
					}
				}
			}

			@Override
			public void afterTextChanged(final Editable s) {

			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the addListener call in onCreateView.
		VideoLightControl.getsInstance().removeListener(stateListener);
	}
}
