/*
 * Loads images for the banner slider through one Picasso instance backed by an OkHttp client with
 * a disk cache. Every instance shares that static Picasso, which is built by whichever constructor
 * call runs first.
 */
package com.welnezo.service;

import android.content.Context;
import android.widget.ImageView;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import ss.com.bannerslider.ImageLoadingService;

public class PicassoImageLoadingService implements ImageLoadingService {

    public static Picasso picassoWithCache;
    public Context context;

    public PicassoImageLoadingService(Context context) {
        this.context = context;
        if (picassoWithCache != null) {
            return;
        }
        // Sets a 15 MiB limit (15 × 1,048,576 = 15,728,640 bytes), stored in a subfolder of the
        // app cache directory.
        final int cacheSize = 1024 * 1024 * 15;
        File httpCacheDirectory = new File(context.getCacheDir(), "TypeSAuto");
        Cache cache = new Cache(httpCacheDirectory, cacheSize);
        OkHttpClient.Builder builder = new OkHttpClient.Builder().cache(cache);
        OkHttp3Downloader downloader = new OkHttp3Downloader(builder.build());
        // This static field is set by the first construction, so all instances load through the
        // same one.
        picassoWithCache = new Picasso.Builder(context).downloader(downloader).build();
    }

    @Override
    public void loadImage(String url, ImageView imageView) {
        picassoWithCache.load(url).into(imageView);
    }

    @Override
    public void loadImage(int resource, ImageView imageView) {
        picassoWithCache.load(resource).into(imageView);
    }

    @Override
    public void loadImage(String url, int placeHolder, int errorDrawable, ImageView imageView) {
        picassoWithCache.load(url)
                .placeholder(placeHolder)
                .error(errorDrawable)
                .into(imageView);
    }
}
