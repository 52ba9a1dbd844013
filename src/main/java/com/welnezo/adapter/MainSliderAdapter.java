package com.welnezo.adapter;

import android.content.Context;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import ss.com.bannerslider.SlideType;
import ss.com.bannerslider.adapters.SliderAdapter;
import ss.com.bannerslider.viewholder.ImageSlideViewHolder;
import ss.com.bannerslider.viewholder.VideoSlideViewHolder;

/**
 * Slides of the home banner from the local slide show files. As in SaveSlideShowPhotoClass, a
 * path containing ".jpg" is a photo and any other a video. A null list gives no slides.
 */
public class MainSliderAdapter extends SliderAdapter {
    private final ArrayList<String> mPaths;

    public MainSliderAdapter(Context context, ArrayList<String> paths) {
        mPaths = paths;
    }

    @Override
    public int getItemCount() {
        return mPaths == null ? 0 : mPaths.size();
    }

    @Override
    public SlideType getSlideType(int position) {
        return mPaths.get(position).contains(".jpg") ? SlideType.IMAGE : SlideType.VIDEO;
    }

    @Override
    public void onBindSlide(int position, RecyclerView.ViewHolder viewHolder) {
        String path = mPaths.get(position);
        if (viewHolder instanceof ImageSlideViewHolder) {
            ((ImageSlideViewHolder) viewHolder).bindImageSlide(Uri.fromFile(new File(path)));
        } else {
            ((VideoSlideViewHolder) viewHolder).bindVideoSlide(path);
        }
    }
}
