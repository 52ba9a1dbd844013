/*
 * Shows every effect mode in a list with at most one item highlighted, and sends the tapped item's
 * position to the device as the effect index. The list is built in EffectMode.values() order, so a
 * position, lastSelectItem and the device's mEffectIndex all refer to the same mode. Updates from
 * the device arrive through stateListener and move the highlight, while a tap moves it directly
 * before sending.
 */
package com.welnezo.video_light;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.welnezo.BaseFragment;
import com.welnezo.R;
import com.welnezo.adapter.VideoLightEffectsAdapter;
import com.welnezo.video_light.tools.EffectMode;
import com.welnezo.video_light.tools.VideoLightControl;

import java.util.ArrayList;
import java.util.Objects;

public class VideoEffectsFragment extends BaseFragment {
	private final ArrayList<VideoLightEffectsAdapter.Item> mDeviceList = new ArrayList<>();
	private VideoLightEffectsAdapter adapter;
	/**
	 * Position of the highlighted item, or -1 when no item is highlighted.
	 */
	private int lastSelectItem = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_video_effects, container, false);
		RecyclerView rvEffectsList = view.findViewById(R.id.rv_effects_list);
		adapter = new VideoLightEffectsAdapter(getContext(), mDeviceList, deviceListener);
		rvEffectsList.setAdapter(adapter);
		for (EffectMode item : EffectMode.values()) {
			mDeviceList.add(new VideoLightEffectsAdapter.Item(item.getName(requireContext()), Objects.requireNonNull(item.getIcon(requireContext())), Objects.requireNonNull(item.getIconClick(requireContext())), false));
		}
		// A negative stored index leaves nothing highlighted.
		lastSelectItem = VideoLightControl.getsInstance().getItem().mEffectIndex;
		if (lastSelectItem >= 0)
			mDeviceList.get(lastSelectItem).isSelected = true;
		adapter.notifyItemChanged(mDeviceList.size());
		VideoLightControl.getsInstance().addListener(stateListener);
		return view;
	}

	private final VideoLightControl.StateListener stateListener = new VideoLightControl.StateListener() {

		@Override
		public void onSearchChange(final String mac, final boolean isSearch) {

		}

		@Override
		public void onConnectChanged(final String mac, final boolean isConnect) {

		}

		@Override
		public void onStateChanged(VideoLightControl.Device device) {
			// Ignores repeated indexes, negative device indexes and any update while nothing is
			// highlighted yet, so after an unset start the first highlight comes from a tap.
			if (lastSelectItem == device.mEffectIndex) return;
			if (lastSelectItem == -1 || device.mEffectIndex < 0) return;

			// Clears the old row before selecting the new one so only one row stays highlighted,
			// and redraws each row that changed.
			mDeviceList.get(lastSelectItem).isSelected = false;
			adapter.notifyItemChanged(lastSelectItem);
			mDeviceList.get(device.mEffectIndex).isSelected = true;
			adapter.notifyItemChanged(device.mEffectIndex);
			lastSelectItem = device.mEffectIndex;
		}

		@Override
		public void onPowerChange(final String mac, final boolean isOn) {

		}
	};

	/**
	 * Moves the highlight only when a different item is tapped, but sends the effect on every tap,
	 * so re-tapping resends the current effect.
	 */
	private final VideoLightEffectsAdapter.Listener deviceListener = device -> {
		int index = mDeviceList.indexOf(device);
		if (index >= mDeviceList.size()) return;
		if (lastSelectItem != index) {
			if (lastSelectItem != -1) {
				mDeviceList.get(lastSelectItem).isSelected = false;
				adapter.notifyItemChanged(lastSelectItem);
			}
			mDeviceList.get(index).isSelected = true;
			adapter.notifyItemChanged(index);
			lastSelectItem = index;
		}
		VideoLightControl.getsInstance().setDeviceEffect(index);
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the addListener call in onCreateView.
		VideoLightControl.getsInstance().removeListener(stateListener);
	}
}
