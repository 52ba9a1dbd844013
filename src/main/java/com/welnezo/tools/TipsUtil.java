package com.welnezo.tools;

import android.app.Activity;

import com.welnezo.R;

public class TipsUtil {

    /**
     * Titles a light screen by its ledType (1 dome, 5 pro series, 9 custom fit, 12 infinite glow);
     * other types keep the manifest label.
     */
    public static void initTitle(Activity activity, int ledType) {
        switch (ledType) {
            case 1: activity.setTitle(R.string.title_dome); break;
            case 5: activity.setTitle(R.string.title_pro_series); break;
            case 9: activity.setTitle(R.string.title_custom_fit); break;
            case 12: activity.setTitle(R.string.title_infinite_glow); break;
        }
    }
}
