/*
 * Binds each remembered light's Item into a row and forwards power, find, edit and row taps to the
 * Listener. The adapter writes isPowerOn and isSearch back into the Item before calling the
 * Listener. Because the Item belongs to the caller's list, that list reflects the toggled state.
 * Controls depend on isConnect: a disconnected row disables the switch and the find icon and
 * ignores row taps.
 */
package com.welnezo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welnezo.R;

import java.util.ArrayList;

/**
 * Rows of the remembered video lights. It holds the caller's list, so changes need a notify call.
 */
public class VideoLightAdapter extends RecyclerView.Adapter<VideoLightAdapter.ViewHolder> {
    private final ArrayList<Item> mItem;
    private final LayoutInflater mLayoutInflater;
    private final Listener mListener;

    public VideoLightAdapter(Context context, ArrayList<Item> item, Listener listener) {
        mItem = item;
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_video_light, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder h, int position) {
        Item item = mItem.get(position);
        // An empty name falls back to the MAC address, so a light named "" is listed under its
        // mac.
        h.mTxtName.setText(item.name.isEmpty() ? item.mac : item.name);
        // A connected row shows the battery with a percent sign, so "80" becomes "80%"; a
        // disconnected one shows the disconnect label instead.
        h.mTxtState.setText(item.isConnect ? item.battery + "%" : h.itemView.getContext().getString(R.string.label_disconnect));
        h.mImgUpdate.setVisibility(item.needUpdate ? View.VISIBLE : View.GONE);
        // Power and find only work on a connected light.
        h.mSwPower.setOnCheckedChangeListener(null);
        // The old listener is removed just before setChecked. Restoring a recycled row's state
        // therefore cannot fire onPowerClick for the previous item or for a change the user never
        // made.
        h.mSwPower.setChecked(item.isPowerOn);
        h.mSwPower.setEnabled(item.isConnect);
        // The new state is stored in the Item first, so a later rebind shows what the user chose.
        h.mSwPower.setOnCheckedChangeListener((v, isChecked) -> {
            item.isPowerOn = isChecked;
            mListener.onPowerClick(item, isChecked);
        });
        h.mImgLight.setEnabled(item.isConnect);
        h.mImgLight.setSelected(item.isSearch);
        h.mImgLight.setOnClickListener(v -> {
            // Each tap flips isSearch and the icon follows it, so the Listener gets the new value:
            // false becomes true on the first tap.
            item.isSearch = !item.isSearch;
            v.setSelected(item.isSearch);
            mListener.onLightClick(item, item.isSearch);
        });
        h.mImgEdit.setOnClickListener(v -> mListener.onEditClick(item));
        h.itemView.setOnClickListener(v -> {
            // Row taps on a disconnected light are ignored, while the edit icon works in either
            // state.
            if (item.isConnect) mListener.onItemClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return mItem.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTxtName, mTxtState;
        ImageView mImgUpdate, mImgLight, mImgEdit;
        SwitchCompat mSwPower;

        ViewHolder(View itemView) {
            super(itemView);
            mTxtName = itemView.findViewById(R.id.txt_name);
            mTxtState = itemView.findViewById(R.id.txt_state);
            mImgUpdate = itemView.findViewById(R.id.img_update);
            mImgLight = itemView.findViewById(R.id.img_light);
            mImgEdit = itemView.findViewById(R.id.img_edit);
            mSwPower = itemView.findViewById(R.id.sw_power);
        }
    }

    public static class Item {
        public String name, mac, battery;
        public boolean isConnect, isPowerOn, isSearch, needUpdate;
        /**
         * temperature travels with the Item but is not shown by this adapter.
         */
        public int temperature;

        public Item(String name, String mac, boolean isConnect, String battery, int temperature,
                    boolean isPowerOn, boolean isSearch, boolean needUpdate) {
            this.name = name;
            this.mac = mac;
            this.isConnect = isConnect;
            this.battery = battery;
            this.temperature = temperature;
            this.isPowerOn = isPowerOn;
            this.isSearch = isSearch;
            this.needUpdate = needUpdate;
        }
    }

    public interface Listener {
        void onEditClick(Item item);

        void onItemClick(Item item);

        void onPowerClick(Item item, boolean powerOn);

        void onLightClick(Item item, boolean search);
    }
}
