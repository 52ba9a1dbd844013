/*
 * Lets a context run a callback when the app goes to the background. Each activity sends an
 * app-private broadcast when it stops. Each registered context receives it and, on a later pass of
 * the handler's looper, runs its runnable only if the app's process is not in the foreground. A
 * static map allows exactly one receiver per context. Each registerToBackground must be paired
 * with unregisterToBackground, or the map keeps the context.
 */
package com.welnezo.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;

public class BroadcastUtil {
    private static final HashMap<Context, BroadcastReceiver> TO_BACKGROUND_RECEIVER_MAP = new HashMap<>();

    private static final String ACTION_ACTIVITY_ON_STOP = "ACTION_ACTIVITY_ON_STOP";

    public static void sendActivityOnStop(@NonNull final Activity activity) {
        Intent intentActivityStop = new Intent(ACTION_ACTIVITY_ON_STOP);
        // The extra holds the stopped activity's class; the receiver below does not read it.
        intentActivityStop.putExtra("activity", activity.getClass());
        // Limiting the broadcast to this package keeps other apps from receiving it.
        intentActivityStop.setPackage(activity.getPackageName());
        activity.sendBroadcast(intentActivityStop);
    }

    public static void registerToBackground(@NonNull final Context context, @NonNull Runnable runnable) {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Posts the foreground check to run later on the handler's looper instead of
                // inside onReceive.
                new Handler().post(() -> {
                    if (isBackground(c)) runnable.run();
                });
            }
        };
        // Registering the same context twice throws, but by then the map already holds the new
        // receiver in place of the old one.
        if (TO_BACKGROUND_RECEIVER_MAP.put(context, broadcastReceiver) != null) {
            throw new IllegalStateException("this context is already registered.");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, the receiver is marked not exported so only this app's
            // broadcasts reach it.
            context.registerReceiver(broadcastReceiver, new IntentFilter(ACTION_ACTIVITY_ON_STOP), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(broadcastReceiver, new IntentFilter(ACTION_ACTIVITY_ON_STOP));
        }
    }

    public static void unregisterToBackground(@NonNull final Context context) {
        BroadcastReceiver broadcastReceiver = TO_BACKGROUND_RECEIVER_MAP.remove(context);
        // Unregistering a context that was never registered, or unregistering it twice, throws.
        if (broadcastReceiver == null) {
            throw new IllegalStateException("this context is not registered.");
        }
        context.unregisterReceiver(broadcastReceiver);
    }

    // True when this app's process is found and is not in the foreground
    private static boolean isBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> tasks = activityManager.getRunningAppProcesses();
        // A null process list counts as foreground, so the runnable is not run.
        if (tasks == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo task : tasks) {
            if (!task.processName.equals(context.getPackageName())) {
                continue;
            }
            return task.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
        return false;
    }
}
