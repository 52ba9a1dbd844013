/*
 * Shows colour swatches in a RecyclerView, each row with a name, a description and a view filled
 * with the Item's colour. Binding converts colorHex with Color.parseColor and marks the row layout
 * selected from isSelected. Taps go to the Listener with the bound Item. Only the caller changes
 * selection state, and it must then notify the adapter so rows rebind.
 */
package com.welnezo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.welnezo.R;

import java.util.ArrayList;
import java.util.Objects;

public class VideoLightSwatchesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list is held by reference; the adapter keeps no copy of it.
     */
    private final ArrayList<Item> mItem;
    private final LayoutInflater mLayoutInflater;
    private final Listener mListener;

    public VideoLightSwatchesAdapter(Context context, ArrayList<Item> item, Listener listener) {
        mItem = item;
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_video_light_swatches, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder h = (ViewHolder) holder;
        h.mTxtName.setText(mItem.get(position).name);
        h.mTxtDescription.setText(mItem.get(position).colorDescription);
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB", so "#FF0000" fills the
        // view red. A malformed string throws IllegalArgumentException here at bind time, because
        // Item does not check the format.
        h.viewColor.setBackgroundColor(Color.parseColor(mItem.get(position).colorHex));
        // The position is captured when the row is bound, so the tap reports the Item found at
        // that index at click time.
        h.layout.setOnClickListener(v -> mListener.onItemClick(mItem.get(position)));
        h.layout.setSelected(mItem.get(position).isSelected);
    }

    @Override
    public int getItemCount() {
        return mItem.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTxtName;
        TextView mTxtDescription;
        View viewColor;
        ConstraintLayout layout;

        ViewHolder(View itemView) {
            super(itemView);
            mTxtName = itemView.findViewById(R.id.txt_name);
            mTxtDescription = itemView.findViewById(R.id.txt_description);
            viewColor = itemView.findViewById(R.id.view_color);
            layout = itemView.findViewById(R.id.layout);
        }
    }

    public static class Item {
        public final String name;
        public final String colorDescription;
        public final String colorHex;
        /**
         * This field is mutable so the caller can move the selection between items and then
         * rebind.
         */
        public boolean isSelected;

        /**
         * The constructor rejects null strings, but the format of colorHex is not checked until
         * the row is bound.
         */
        public Item(String name, String colorDescription, String colorHex, boolean isSelected) {
            Objects.requireNonNull(name, "name is null");
            Objects.requireNonNull(colorDescription, "colorDescription is null");
            Objects.requireNonNull(colorHex, "colorHex is null");
            this.name = name;
            this.colorDescription = colorDescription;
            this.colorHex = colorHex;
            this.isSelected = isSelected;
        }
    }

    public interface Listener {
        void onItemClick(Item item);
    }
}
