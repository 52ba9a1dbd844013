/*
 * Shows light effects in a RecyclerView, one row per Item with its name and an icon. Each bind
 * reads the Item at that position: its isSelected flag marks the row layout as selected and picks
 * which of the two drawables is shown. A tap only reports the Item to the Listener. The adapter
 * never changes isSelected itself, so the caller must update the flags and notify the adapter
 * before rows redraw.
 */
package com.welnezo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.welnezo.R;

import java.util.ArrayList;
import java.util.Objects;

public class VideoLightEffectsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list is held by reference, so edits to it appear only after the adapter is
     * notified.
     */
    private final ArrayList<Item> mItem;
    private final LayoutInflater mLayoutInflater;
    private final Listener mListener;

    public VideoLightEffectsAdapter(Context context, ArrayList<Item> item, Listener listener) {
        mItem = item;
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_video_light_effects, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder h = (ViewHolder) holder;
        // The lambda captures the bind-time position, so the tap reports whichever Item sits at
        // that index when the row is clicked.
        h.layout.setOnClickListener(v -> mListener.onItemClick(mItem.get(position)));
        h.layout.setSelected(mItem.get(position).isSelected);
        h.mTxtName.setText(mItem.get(position).name);
        // Selected rows show iconClick and the others show icon; an Item with isSelected true
        // shows iconClick.
        h.mImgEffect.setImageDrawable(mItem.get(position).isSelected ? mItem.get(position).iconClick : mItem.get(position).icon);
    }

    @Override
    public int getItemCount() {
        return mItem.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTxtName;
        ImageView mImgEffect;
        ConstraintLayout layout;

        ViewHolder(View itemView) {
            super(itemView);
            mTxtName = itemView.findViewById(R.id.txt_name);
            mImgEffect = itemView.findViewById(R.id.img_effect);
            layout = itemView.findViewById(R.id.layout);
        }
    }

    public static class Item {
        public final String name;
        public final Drawable icon;
        public final Drawable iconClick;
        /**
         * This is the only mutable field; the caller flips it, then rebinds the affected rows.
         */
        public boolean isSelected;

        /**
         * The name and both drawables must be non-null, so binding never sets null text or a null
         * drawable.
         */
        public Item(String name, Drawable icon, Drawable iconClick, boolean isSelected) {
            Objects.requireNonNull(name, "name is null");
            Objects.requireNonNull(icon, "icon is null");
            Objects.requireNonNull(iconClick, "iconClick is null");
            this.name = name;
            this.icon = icon;
            this.iconClick = iconClick;
            this.isSelected = isSelected;
        }
    }

    public interface Listener {
        void onItemClick(Item item);
    }
}
