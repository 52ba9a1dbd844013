/*
 * Drives a colour-temperature picker for a video light, made of a vertical gradient image whose
 * usable area is a ring, three preset buttons and a power toggle, all working through the shared
 * VideoLightControl singleton. A touch inside the ring turns its height into a Kelvin value in
 * 100K steps, which is sent when the finger lifts. A preset tap sends its fixed value. Device
 * state comes back through stateListener, which moves the ring marker through setCctValue and
 * updates the preset highlight.
 */
package com.welnezo.video_light;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnezo.BaseFragment;
import com.welnezo.R;
import com.welnezo.video_light.tools.VideoLightControl;

public class VideoCCTFragment extends BaseFragment {

	private TextView txtCctFrequency, txt3200k, txt4000k, txt5600k;
	private ImageView imgPower, imgCctColor, imgRing;
	/**
	 * Last value computed from a touch inside the ring. It stays 0 until one is computed, and the
	 * release check relies on that to send nothing.
	 */
	private int mCCT;
	/**
	 * Both are -1 until set. mBitmapRadius gets half the image height on the first touch, and
	 * mCctX gets the column of the first drag inside the ring, remembering where the ring was last
	 * dragged.
	 */
	private int mBitmapRadius = -1, mCctX = -1;
	/**
	 * Stays 0 until the first window-focus callback measures the gradient image, and that 0 height
	 * is what makes the measuring run only once.
	 */
	private int mCctColorHeight = 0, mCctColorWight = 0;
	private int mRingWight = 0;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_video_cct, container, false);

		txtCctFrequency = view.findViewById(R.id.txt_cct_frequency);
		txt3200k = view.findViewById(R.id.txt_3200k);
		txt4000k = view.findViewById(R.id.txt_4000k);
		txt5600k = view.findViewById(R.id.txt_5600k);
		imgCctColor = view.findViewById(R.id.img_cct_color);
		imgRing = view.findViewById(R.id.img_ring);
		imgCctColor.setOnTouchListener(onTouchListener);
		imgPower = view.findViewById(R.id.img_power);
		// Shows the stored power state; each tap flips the selection and sends the new state to
		// the device.
		imgPower.setSelected(VideoLightControl.getsInstance().isPower());
		imgPower.setOnClickListener(v -> {
			v.setSelected(!v.isSelected());
			VideoLightControl.getsInstance().setPower(v.isSelected());
		});
		// Each preset button selects itself, clears the other two, shows its label and sends its
		// fixed Kelvin value.
		txt3200k.setOnClickListener(v -> {
			txt3200k.setSelected(true);
			txt4000k.setSelected(false);
			txt5600k.setSelected(false);
			txtCctFrequency.setText(getString(R.string.video_cct_3200k));
			VideoLightControl.getsInstance().setDeviceCCT(3200);
		});
		txt4000k.setOnClickListener(v -> {
			txt3200k.setSelected(false);
			txt4000k.setSelected(true);
			txt5600k.setSelected(false);
			txtCctFrequency.setText(getString(R.string.video_cct_4000k));
			VideoLightControl.getsInstance().setDeviceCCT(4000);
		});
		txt5600k.setOnClickListener(v -> {
			txt3200k.setSelected(false);
			txt4000k.setSelected(false);
			txt5600k.setSelected(true);
			txtCctFrequency.setText(getString(R.string.video_cct_5600k));
			VideoLightControl.getsInstance().setDeviceCCT(5600);
		});
		txtCctFrequency.setText(VideoLightControl.getsInstance().getItem().mCctFrequency + "K");
		// Added on every view creation and removed only in onDestroy.
		VideoLightControl.getsInstance().addListener(stateListener);

		// Views have no size yet during onCreateView, so the image and ring are measured on the
		// first focus change and the ring is then placed for the stored temperature.
		view.getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> {
			if (mCctColorHeight == 0) {
				mCctColorHeight = imgCctColor.getHeight();
				mCctColorWight = imgCctColor.getWidth();
				mRingWight = imgRing.getWidth() / 2;
				setCctValue(VideoLightControl.getsInstance().getItem().mCctFrequency);
			}
		});

		return view;
	}

	/**
	 * Skips exactly one call after a touch has sent a value, so the device's echo does not pull
	 * the ring away from the finger. Otherwise it converts Kelvin to a y position and picks an x
	 * inside the ring.
	 */
	private void setCctValue(final int cctValue) {
		if (isTouch) {
			isTouch = false;
			return;
		}
		txtCctFrequency.setText(cctValue + "K");
		// Inverse of the touch mapping. For example, 4000K gives temp 14, and with a 650px image y
		// = 650 - 650/65*14 = 510.
		final int temp = (cctValue - 2600) / 100;
		final float x = mCctX, y = (float) (mCctColorHeight - mCctColorHeight / 65.0 * temp);
		// If the remembered column falls outside the disc at this height, as it does while mCctX
		// and mBitmapRadius are still -1, the ring is centred horizontally. If the column lands in
		// the inner hole, the scan moves right from the centre to the first pixel outside the
		// hole; when none exists the ring is not moved.
		if (!isValid(x, y)) {
			setRing(mCctColorWight / 2.0f, (float) (mCctColorHeight - mCctColorHeight / 65.0 * temp));
		} else if (!isOutValid(x, y)) {
			for (int i = 0; i < mCctColorWight; i++) {
				if (isOutValid(mCctColorWight / 2 + i, (float) (mCctColorHeight - mCctColorHeight / 65.0 * temp))) {
					setRing(mCctColorWight / 2 + i, (float) (mCctColorHeight - mCctColorHeight / 65.0 * temp));
					break;
				}
			}
		} else {
			setRing(mCctX, (float) (mCctColorHeight - mCctColorHeight / 65.0 * temp));
		}
	}

	/**
	 * Offsets by half the ring's width so that (x, y) becomes the ring's centre, and shows the
	 * ring the first time it is placed.
	 */
	private void setRing(final float x, final float y) {
		final int radius = mRingWight;
		imgRing.setTranslationX(x - radius);
		imgRing.setTranslationY(y - radius);

		if (imgRing.getVisibility() == View.GONE) imgRing.setVisibility(View.VISIBLE);
	}

	/**
	 * True when the point lies strictly inside the disc of radius mBitmapRadius centred at
	 * (mBitmapRadius, mBitmapRadius).
	 */
	private boolean isValid(final float x, final float y) {
		return !(Math.pow(x - mBitmapRadius, 2) + Math.pow(y - mBitmapRadius, 2) >= Math.pow(mBitmapRadius, 2));
	}

	/**
	 * True when the point lies outside the inner hole, a circle centred on the image with a radius
	 * of half the power button's height. Together with isValid this bounds the ring-shaped touch
	 * area.
	 */
	private boolean isOutValid(final float x, final float y) {
		final int mRadius = imgPower.getHeight() / 2;
		return !(Math.pow(x - mCctColorWight / 2.0f, 2) + Math.pow(y - mCctColorHeight / 2.0f, 2) <= Math.pow(mRadius, 2));
	}

	/**
	 * Set when a touch sends a value, and consumed by the next setCctValue call.
	 */
	private boolean isTouch = false;
	private final View.OnTouchListener onTouchListener = (v, event) -> {
		if (mBitmapRadius == -1) mBitmapRadius = v.getHeight() / 2;
		final float x = event.getX(), y = event.getY();
		// Map the vertical position to a colour temperature in 100K steps from 2600K
		int temp = v.getHeight();
		final int temp2 = (int) Math.abs(y - temp);
		temp = (int) (temp2 / (temp / 65.0));

		// Only points inside the ring update the value and the marker. A DOWN inside it just moves
		// the ring, and only a drag clears the presets and records the column.
		if (isValid(x, y) && isOutValid(x, y)) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					mCCT = temp * 100 + 2600;
					txtCctFrequency.setText(mCCT + "K");
					txt3200k.setSelected(false);
					txt4000k.setSelected(false);
					txt5600k.setSelected(false);
					imgPower.setSelected(true);
					mCctX = (int) x;
					break;
				case MotionEvent.ACTION_UP:
					mCCT = temp * 100 + 2600;
					txtCctFrequency.setText(mCCT + "K");
					imgPower.setSelected(true);
					break;
			}
			setRing(event.getX(), event.getY());
		}
		// The device is sent the value only on ACTION_UP. If the finger lifts outside the ring,
		// the last value computed inside it is sent; nothing is sent if none was computed yet.
		if (event.getAction() == MotionEvent.ACTION_UP && mCCT != 0) {
			// Makes setCctValue ignore the state update that this send produces.
			isTouch = true;
			VideoLightControl.getsInstance().setDeviceCCT(mCCT);
		}
		v.performClick();
		return true;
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
			// Preset highlights are refreshed even when setCctValue skips the post-touch update,
			// and any value other than the three presets leaves all of them unselected.
			setCctValue(device.mCctFrequency);
			txt3200k.setSelected(false);
			txt4000k.setSelected(false);
			txt5600k.setSelected(false);
			switch (device.mCctFrequency) {
				case 3200:
					txt3200k.setSelected(true);
					break;
				case 4000:
					txt4000k.setSelected(true);
					break;
				case 5600:
					txt5600k.setSelected(true);
					break;
			}
		}

		@Override
		public void onPowerChange(final String mac, final boolean isOn) {
			imgPower.setSelected(isOn);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		VideoLightControl.getsInstance().removeListener(stateListener);
	}
}
