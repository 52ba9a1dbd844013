/*
 * Shows a selectable list of colour swatches read from the ColorCard.json asset. Gson parses the
 * file into a GelModel. Each entry becomes a ColorModel and then an unselected adapter item.
 * Tapping a swatch moves the single selection to it and sends its colour to the light, with each
 * channel scaled by the current brightness.
 */
package com.welnezo.video_light;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.welnezo.BaseFragment;
import com.welnezo.R;
import com.welnezo.adapter.VideoLightSwatchesAdapter;
import com.welnezo.video_light.tools.ColorModel;
import com.welnezo.video_light.tools.GelModel;
import com.welnezo.video_light.tools.VideoLightControl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class VideoSwatchesFragment extends BaseFragment {
    private VideoLightSwatchesAdapter adapter;
    private final ArrayList<VideoLightSwatchesAdapter.Item> mDeviceList = new ArrayList<>();
    private final List<ColorModel> colorModelList = new ArrayList<>();
    /**
     * Index of the selected item in mDeviceList, or -1 while nothing has been selected.
     */
    private int lastSelectItem = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video_swatches, container, false);

        RecyclerView mSwatchesList = view.findViewById(R.id.rv_swatches_list);
        adapter = new VideoLightSwatchesAdapter(getContext(), mDeviceList, deviceListener);
        mSwatchesList.setAdapter(adapter);

        // gson 解析 Assets里的json數據
        getSwatchesColorList();

        // Every parsed swatch starts unselected; an empty or failed parse leaves the list empty.
        for (ColorModel colorModel : colorModelList) {
            mDeviceList.add(new VideoLightSwatchesAdapter.Item(colorModel.getName(),
                    colorModel.getDesc(), colorModel.getColor(), false));
        }

        adapter.notifyItemChanged(mDeviceList.size());

        return view;
    }

    /**
     * Reads the whole asset line by line into one string without the line breaks, parses it, then
     * replaces colorModelList with its entries. On an IOException only the stack trace is printed,
     * and the list keeps its earlier contents.
     */
    private void getSwatchesColorList() {
        AssetManager assetManager = getResources().getAssets();
        try {
            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open("ColorCard.json"), "UTF-8"));
            String line;
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
            bf.close();

            String json = stringBuilder.toString();
            GelModel gelModel = new Gson().fromJson(json, GelModel.class);
            colorModelList.clear();
            for (GelModel.DataDTO mData : gelModel.data) {
                ColorModel colorModel = new ColorModel();
                colorModel.setColor(mData.color);
                colorModel.setName(mData.name);
                colorModel.setDesc(mData.description);
                colorModelList.add(colorModel);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    private final VideoLightSwatchesAdapter.Listener deviceListener = (item) -> {
        // Clears the previous selection before marking the tapped item, so at most one item shows
        // as selected.
        if (lastSelectItem != -1 ) {
            mDeviceList.get(lastSelectItem).isSelected = false;
            adapter.notifyItemChanged(lastSelectItem);
        }
        int position = mDeviceList.indexOf(item);
        mDeviceList.get(position).isSelected = true;
        adapter.notifyItemChanged(position);
        lastSelectItem = position;

        // Send the swatch colour scaled by the current brightness
        int color = Color.parseColor(item.colorHex);
        // Shifting and masking pull each channel from the packed colour; "#FF8000" gives 255, 128
        // and 0.
        int red = color >> 16 & 0xFF;
        int green = color >> 8 & 0xFF;
        int blue = color & 0xFF;

        // Brightness is read as a percentage, so 50 becomes 0.5 and "#FF8000" is sent as 128, 64
        // and 0 after rounding.
        double brightness = (double) VideoLightControl.getsInstance().getBrightness() / 100;
        VideoLightControl.getsInstance().setDeviceRGBW(
                (int) Math.round(red * brightness),
                (int) Math.round(green * brightness),
                (int) Math.round(blue * brightness));
    };

}
