/*
 * Drives a RecyclerView of presets followed by one extra add row. getItemCount reports one more
 * position than there are items, getItemViewType maps that last position to TYPE_ADD, and only
 * real rows are bound. Every tap is forwarded to the Listener with the Item and, where asked, its
 * current adapter position; the adapter itself changes no data. isEdit applies to all rows at
 * once, and switching it rebinds the whole list.
 */
package com.welnezo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnezo.R;

import java.util.ArrayList;

/**
 * Preset rows of AssistantClass (row 0 is "turn off all") and a last row that adds a preset. It
 * holds the caller's list, so changes need a notify call.
 */
public class PresetListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 0, TYPE_ADD = 1;
    private final ArrayList<Item> mItem;
    private final LayoutInflater mLayoutInflater;
    private final Listener mListener;
    private boolean isEdit = false;

    public PresetListAdapter(Context context, ArrayList<Item> item, Listener listener) {
        mItem = item;
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The position equal to mItem.size() is the add row: with 3 presets, positions 0–2 are
        // items and 3 is the add row.
        return position < mItem.size() ? TYPE_ITEM : TYPE_ADD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ADD) {
            View view = mLayoutInflater.inflate(R.layout.item_preset_add, parent, false);
            // The add row carries no per-item data, so its click is set once when the view is
            // created.
            view.setOnClickListener(v -> mListener.onAddPresetClick());
            return new RecyclerView.ViewHolder(view) {
            };
        }
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_preset, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The add row's holder is a plain anonymous holder with nothing to bind.
        if (!(holder instanceof ViewHolder)) return;
        ViewHolder h = (ViewHolder) holder;
        Item item = mItem.get(position);
        h.mTxtName.setText(item.name);
        h.mTxtShortcut.setText(item.isAddShortcut ? R.string.preset_added_shortcut : R.string.preset_add_shortcut);
        h.mTxtShortcut.setSelected(item.isAddShortcut);
        // Listeners are set again on every bind, so a recycled holder reports the item it now
        // shows. The position is read at tap time with getBindingAdapterPosition because the bound
        // position can be stale after inserts or removals.
        h.mTxtShortcut.setOnClickListener(v -> {
            // A preset already linked to a shortcut takes the edit path; any other takes the add
            // path with its position.
            if (item.isAddShortcut) mListener.onEditShortcutClick(item);
            else mListener.onAddShortcutClick(item, h.getBindingAdapterPosition());
        });
        // In edit mode a row offers delete (row 0: reset) instead of running the preset.
        h.mImgDelete.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        h.mImgDelete.setOnClickListener(v -> mListener.onDeletePresetClick(item, h.getBindingAdapterPosition()));
        h.itemView.setOnClickListener(v -> {
            // In edit mode a row tap does nothing, leaving the delete icon as the only active
            // control.
            if (!isEdit) mListener.onItemClick(item, h.getBindingAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        // The extra position is the add row, so an empty list still shows one row.
        return mItem.size() + 1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTxtName, mTxtShortcut;
        ImageView mImgDelete;

        ViewHolder(View itemView) {
            super(itemView);
            mTxtName = itemView.findViewById(R.id.txt_name);
            mTxtShortcut = itemView.findViewById(R.id.txt_shortcut);
            mImgDelete = itemView.findViewById(R.id.img_delete);
        }
    }

    public static class Item {
        public String name;
        public boolean isAddShortcut;

        public Item(String name, boolean isAddShortcut) {
            this.name = name;
            this.isAddShortcut = isAddShortcut;
        }
    }

    public interface Listener {
        void onItemClick(Item item, int position);

        void onAddShortcutClick(Item item, int position);

        void onEditShortcutClick(Item item);

        void onAddPresetClick();

        void onDeletePresetClick(Item item, int position);
    }
}
