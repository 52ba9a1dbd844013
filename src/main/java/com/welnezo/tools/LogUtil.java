/*
 * A lazily created singleton holds a text buffer and shows it in an AlertDialog with Share, Clear
 * and Cancel buttons. Share writes the buffer to a timestamped file in the app cache on a
 * background thread. It then opens a share chooser with a FileProvider URI. Every dialog change
 * goes through runOnUiThread, so the static entry points can be called from any thread.
 */
package com.welnezo.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LogUtil {
    private static final String TAG = LogUtil.class.getSimpleName();
    /**
     * Created on first use by getInstance and then reused by clear and showDialog.
     */
    private static LogUtil sInstance;
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);

    private final Thread mUiThread;
    private final Handler mHandler;
    private final StringBuilder mMessageBuilder = new StringBuilder();
    private AlertDialog mDialog;

    public static void clear() {
        final LogUtil instance = getInstance();
        instance.mMessageBuilder.setLength(0);
        instance.refresh();
    }

    public static void showDialog(Activity context) {
        final LogUtil instance = getInstance();
        instance.show(context);
    }

    public static void log(String message) {
    }

    /**
     * Formats bytes as "[0A, FF]" with comma-separated upper-case hex pairs; an empty array gives
     * "[]".
     */
    public static String toHexString(byte[] array) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < array.length; i++) {
            if (i == 0)
                sb.append(String.format("%02X", array[i]));
            else
                sb.append(String.format(", %02X", array[i]));
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * The class lock makes sure concurrent first calls still create only one instance.
     */
    private static LogUtil getInstance() {
        synchronized (LogUtil.class) {
            if (sInstance == null) {
                sInstance = new LogUtil();
            }
        }
        return sInstance;
    }

    /**
     * Captures the main thread and a handler on its looper so later work can be sent back to the
     * UI thread.
     */
    private LogUtil() {
        final Looper looper = Looper.getMainLooper();
        mUiThread = looper.getThread();
        mHandler = new Handler(looper);
    }

    /**
     * Updates the text only while the dialog is showing; otherwise the buffer is read again on the
     * next show.
     */
    private void refresh() {
        runOnUiThread(() -> {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.setMessage(mMessageBuilder.toString());
            }
        });
    }

    private void show(Activity context) {
        runOnUiThread(() -> {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // Any dialog already showing is dismissed first, so only one log dialog is open at a
            // time.
            mDialog = new AlertDialog.Builder(context)
                    .setMessage(mMessageBuilder.toString())
                    .setPositiveButton("Share", null)
                    .setNeutralButton("Clear", null)
                    .setNegativeButton("Cancel", null)
                    .show();
            // Listeners are set on the buttons after show, so Share and Clear run without the
            // default dismiss and the dialog stays open.
            mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                shareTextFile(context, mMessageBuilder.toString());
            });
            mDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
                clear();
            });

            final TextView message = (TextView) mDialog.findViewById(android.R.id.message);
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        });
    }

    private void shareTextFile(Activity context, String message) {
        new Thread(() -> {
            String prefix = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH)
                    .format(System.currentTimeMillis());
            String filename = prefix + ".log";

            // The file name has second precision, so a second share within the same second deletes
            // and rewrites that file.
            final File cacheDir = context.getCacheDir();
            final File textFile = new File(cacheDir, filename);
            //noinspection ResultOfMethodCallIgnored
            if (textFile.exists() && !textFile.delete()) {
                Log.e(TAG, textFile.getAbsolutePath() + " delete failed");
            } else //noinspection ResultOfMethodCallIgnored
                if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                    Log.e(TAG, cacheDir.getAbsolutePath() + " mkdirs failed");
                }
            // On a write error the method returns and no share chooser is shown.
            try (FileOutputStream stream = new FileOutputStream(textFile)) {
                stream.write(message.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            final Intent shareActivity = new Intent(Intent.ACTION_SEND);
            shareActivity.setType("text/plain");
            // The authority is the package name plus ".fileprovider" and must match a FileProvider
            // declared for the app.
            Uri textUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", textFile);
            shareActivity.putExtra(Intent.EXTRA_STREAM, textUri);
            runOnUiThread(() -> {
                // The chooser is started only if the activity has not been destroyed while the
                // file was being written.
                if (!context.isDestroyed()) {
                    context.startActivity(Intent.createChooser(shareActivity, "Share Log"));
                }
            });
        }).start();
    }

    /**
     * Runs the task at once when already on the main thread; otherwise it is posted to run there
     * later.
     */
    private void runOnUiThread(Runnable runnable) {
        if (Thread.currentThread() != mUiThread) {
            mHandler.post(runnable);
        } else {
            runnable.run();
        }
    }
}
