/*
 * Backs a ListView of preset names. getView reuses a row view when one is given, writes the name
 * and colours it by comparing it with currentName. Only updateList sets currentName, so no row is
 * highlighted before the first updateList call.
 */
package com.welnezo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnezo.R;

import java.util.ArrayList;

/**
 * The preset list of the dome screen: one row per preset name, the loaded preset in the brand
 * colour.
 */
public class ModelListAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<String> modelList;
    private String currentName;

    public ModelListAdapter(Context context, ArrayList<String> modelList) {
        this.context = context;
        this.modelList = modelList;
    }

    /**
     * Neither assignment redraws anything by itself; the caller must call notifyDataSetChanged
     * afterwards for the new names or highlight to show.
     */
    public void updateList(ArrayList<String> modelList, String currentName) {
        this.modelList = modelList;
        this.currentName = currentName;
    }

    @Override
    public int getCount() {
        // modelList must not be null, since the constructor and updateList store it as given.
        return modelList.size();
    }

    @Override
    public Object getItem(int position) {
        return modelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_menu_item, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.menu_item);
        String model = modelList.get(position);
        name.setText(model);
        // A row matches only when its name equals currentName, so with a null currentName every
        // row is white, and duplicate names would all be highlighted.
        name.setTextColor(context.getResources().getColor(model.equals(currentName) ? R.color.brand_primary : R.color.white));
        return convertView;
    }
}
