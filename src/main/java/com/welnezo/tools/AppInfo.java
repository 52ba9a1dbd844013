package com.welnezo.tools;

import android.content.Context;

import java.io.File;

public class AppInfo {

    /**
     * The external cache folder when storage is mounted, else the internal one.
     */
    public static File getAppCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }
}
