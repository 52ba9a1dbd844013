/*
 * Shows push notifications from Firebase Cloud Messaging and manages which FCM topics the device
 * is subscribed to. A country topic (AU, NZ or US) is stored in private SharedPreferences, and
 * vendor topics are subscribed both plainly and combined with that stored country. Each public
 * registration call starts its own thread, and later steps run in Task completion listeners, so
 * only steps chained inside a listener have a fixed order. When the stored country changes, the
 * combined topics for enabled vendors move from the old country to the new one. Incoming messages
 * that carry only a notification payload are turned into a system notification that opens
 * HomeActivity.
 */
package com.welnezo.service;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welnezo.HomeActivity;
import com.welnezo.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class FcmService extends FirebaseMessagingService {
    /**
     * Constant names double as topic names through toString(), and getFcmCountry maps them back.
     */
    public enum FcmCountry {
        AU, NZ, US
    }

    /**
     * Each constant wraps the vendor string used as a topic. getFcmVendor maps back only the first
     * two constants' strings.
     */
    public enum FcmVendor {
        AUTO_ZONE("AutoZone"),
        WALMART("Walmart"),
        AUTO_ZONE_WALMART("AutoZone_Walmart");

        private final String mVendor;

        private FcmVendor(String vendor) {
            mVendor = vendor;
        }

        /**
         * Builds the combined topic name, so for country NZ the result is "NZ_" followed by the
         * vendor string.
         */
        public String getCountryVendor(FcmCountry country) {
            return country + "_" + mVendor;
        }

        public String getVendor() {
            return mVendor;
        }
    }

    private static final String CLASS_NAME = "FcmService - ";
    private static final String TAG = "Type_S_LED";
    /**
     * One preferences file holds both the stored country and the latest token.
     */
    private static final String SHARED_PREF_FCM = "SHARED_PREF_FCM";
    private static final String FCM_COUNTRY = "FCM_COUNTRY";
    private static final String FCM_TOKEN = "FCM_TOKEN";

    private static final String NORMAL_CHANNEL = "NORMAL_CHANNEL";

    @Override
    public void onNewToken(@NonNull final String token) {
        super.onNewToken(token);
        Log.d(TAG, CLASS_NAME + "onNewToken");
        saveToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Only pure notification messages are shown here. Any message with data entries is ignored
        // by this method.
        if (remoteMessage.getNotification() != null && remoteMessage.getData().isEmpty()) {
            buildNotification(remoteMessage.getNotification(), null);
        }
    }

    public static void registerCountry(FcmCountry fcmCountry,
                                       boolean hasAutoZone, boolean hasWalmart, Context context) {
        new Thread(() -> {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_FCM, Context.MODE_PRIVATE);
            // An empty string means no country has been stored yet.
            String oldFcmCountry = sharedPreferences.getString(FCM_COUNTRY, "");
            if (oldFcmCountry.isEmpty()) {
                // On first registration only the country topic is subscribed. The country is saved
                // only after success, so a failed attempt leaves the preference empty and the next
                // call tries again.
                FirebaseMessaging.getInstance().subscribeToTopic(fcmCountry.toString()).addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        sharedPreferences.edit().putString(FCM_COUNTRY, fcmCountry.toString()).apply();
                        Log.d(TAG, CLASS_NAME + "registerCountry: " + fcmCountry);
                    }
                });
            } else if (!oldFcmCountry.equals(fcmCountry.toString())) {
                // Runs only when the stored country differs, so registering the same country again
                // does nothing. The old-topic unsubscribe is not awaited before the new subscribe
                // starts.
                unregisterCountry(oldFcmCountry);
                FirebaseMessaging.getInstance().subscribeToTopic(fcmCountry.toString()).addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        sharedPreferences.edit().putString(FCM_COUNTRY, fcmCountry.toString()).apply();
                        Log.d(TAG, CLASS_NAME + "registerCountry: " + fcmCountry);

                        // Move the vendor topics from the old country to the new one
                        Set<String> vendorSet = getVendorSet(hasAutoZone, hasWalmart);
                        // Vendor topics are moved only after the new country subscription
                        // succeeds. For example, with stored "AU", new NZ and both flags true, AU_
                        // plus each vendor string is unsubscribed and NZ_ plus each vendor string
                        // is subscribed.
                        if (vendorSet.isEmpty()) return;
                        // These unsubscribes and the subscribes below run on separate threads with
                        // no fixed order between them. They touch topics for different countries.
                        unregisterAllCountryVendors(getFcmCountry(oldFcmCountry), hasAutoZone, hasWalmart);
                        for (String vendor : vendorSet) {
                            FcmVendor fcmVendor = getFcmVendor(vendor);
                            if (fcmVendor != null) {
                                registerCountryVendor(fcmVendor, fcmCountry);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Subscribes the plain vendor topic, then the combined topic for the stored country. If no
     * country is stored, the empty string maps to US.
     */
    public static void registerVendor(FcmVendor fcmVendor, Context context) {
        new Thread(() -> {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_FCM, Context.MODE_PRIVATE);
            FirebaseMessaging.getInstance().subscribeToTopic(fcmVendor.getVendor()).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.d(TAG, CLASS_NAME + "registerVendor: " + fcmVendor);
                    String fcmCountryStr = sharedPreferences.getString(FCM_COUNTRY, "");
                    registerCountryVendor(fcmVendor, getFcmCountry(fcmCountryStr));
                }
            });
        }).start();
    }

    /**
     * Mirrors registerVendor: removes the plain vendor topic, then the combined topic for the
     * stored country, which defaults to US when none is stored.
     */
    public static void unregisterVendor(FcmVendor fcmVendor, Context context) {
        new Thread(() -> {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_FCM, Context.MODE_PRIVATE);
            FirebaseMessaging.getInstance().unsubscribeFromTopic(fcmVendor.getVendor()).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.d(TAG, CLASS_NAME + "unregisterVendor: " + fcmVendor);
                    String fcmCountryStr = sharedPreferences.getString(FCM_COUNTRY, "");
                    unregisterCountryVendor(fcmVendor, getFcmCountry(fcmCountryStr));
                }
            });
        }).start();
    }

    /**
     * Matching ignores case, and any other input falls back to US. For example, "nz" gives NZ,
     * while "" or "FR" gives US.
     */
    public static FcmCountry getFcmCountry(String countryStr) {
        if (countryStr.equalsIgnoreCase(FcmCountry.AU.toString())) {
            return FcmCountry.AU;
        } else if (countryStr.equalsIgnoreCase(FcmCountry.NZ.toString())) {
            return FcmCountry.NZ;
        } else {
            return FcmCountry.US;
        }
    }

    /**
     * A failed subscribe only skips the log line. Nothing retries it or records the failure.
     */
    private static void registerCountryVendor(FcmVendor fcmVendor, FcmCountry fcmCountry) {
        new Thread(() -> {
            String countryVendor = fcmVendor.getCountryVendor(fcmCountry);
            FirebaseMessaging.getInstance().subscribeToTopic(countryVendor).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.d(TAG, CLASS_NAME + "registerCountryVendor: " + countryVendor);
                }
            });
        }).start();
    }

    /**
     * Runs on the caller's thread; registerCountry does not wait for the result.
     */
    private static void unregisterCountry(String oldFcmCountry) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(oldFcmCountry).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d(TAG, CLASS_NAME + "unregisterCountry: " + oldFcmCountry);
            }
        });
    }

    private static void unregisterAllCountryVendors(FcmCountry fcmCountry, boolean hasAutoZone, boolean hasWalmart) {
        new Thread(() -> {
            Set<String> vendorSet = getVendorSet(hasAutoZone, hasWalmart);
            if (vendorSet.isEmpty()) return;

            for (String vendor : vendorSet) {
                FcmVendor fcmVendor = getFcmVendor(vendor);
                // requireNonNull cannot fail here, because getVendorSet yields only the two
                // strings that getFcmVendor maps. The listener logs on every completion, whether
                // it succeeded or failed.
                String countryVendor = Objects.requireNonNull(fcmVendor).getCountryVendor(fcmCountry);
                FirebaseMessaging.getInstance().unsubscribeFromTopic(countryVendor)
                        .addOnCompleteListener(task -> Log.d(TAG, CLASS_NAME + "unregisterAllCountryVendors: " + countryVendor));
            }
        }).start();
    }

    private static void unregisterCountryVendor(FcmVendor fcmVendor, FcmCountry oldFcmCountry) {
        new Thread(() -> {
            String countryVendor = fcmVendor.getCountryVendor(oldFcmCountry);
            FirebaseMessaging.getInstance().unsubscribeFromTopic(countryVendor).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.d(TAG, CLASS_NAME + "unregisterCountryVendor: " + countryVendor);
                }
            });
        }).start();
    }

    /**
     * Uses an exact, case-sensitive match. Any other string, including the combined constant's,
     * gives null.
     */
    private static FcmVendor getFcmVendor(String vendor) {
        if (vendor.equals(FcmVendor.AUTO_ZONE.getVendor())) {
            return FcmVendor.AUTO_ZONE;
        } else if (vendor.equals(FcmVendor.WALMART.getVendor())) {
            return FcmVendor.WALMART;
        }
        return null;
    }

    /**
     * With both flags true, the set holds two vendor strings in unspecified order. With both false
     * it is empty, and callers return early.
     */
    private static Set<String> getVendorSet(boolean hasAutoZone, boolean hasWalmart) {
        Set<String> vendorSet = new HashSet<>();
        if (hasAutoZone) {
            vendorSet.add(FcmVendor.AUTO_ZONE.getVendor());
        }
        if (hasWalmart) {
            vendorSet.add(FcmVendor.WALMART.getVendor());
        }
        return vendorSet;
    }

    private void saveToken(String token) {
        // Saves the token under FCM_TOKEN on a new thread, so onNewToken returns without waiting
        // for the write.
        new Thread(() ->
                getSharedPreferences(SHARED_PREF_FCM, Context.MODE_PRIVATE).edit().putString(FCM_TOKEN, token).apply()).start();
    }

    private void buildNotification(final RemoteMessage.Notification notification, PendingIntent intent) {
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        // FLAG_UPDATE_CURRENT updates the extras of an existing matching PendingIntent.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        if (intent == null) {
            Intent intentHome = new Intent(FcmService.this, HomeActivity.class);
            // Tapping the notification clears any existing activity stack and starts HomeActivity
            // as a new task.
            intentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent = PendingIntent.getActivity(FcmService.this, 0, intentHome, flag);
        }
        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(FcmService.this, NORMAL_CHANNEL)
                .setSmallIcon(R.drawable.types_icon)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(intent)
                .setAutoCancel(true);

        // Download the notification image and show it as large icon and big picture
        if (notification.getImageUrl() != null) {
            try {
                // The image is downloaded synchronously on the calling thread. On an IOException
                // the error is logged and the notification is still posted, without a picture.
                URL url = new URL(notification.getImageUrl().toString());
                HttpURLConnection httpsURLConnection = (HttpURLConnection) url.openConnection();
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.connect();
                try (InputStream inputStream = httpsURLConnection.getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    // Passing a null big large icon hides the large icon in the expanded view, so
                    // the picture does not appear twice.
                    builder.setLargeIcon(bitmap).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon((Bitmap) null));
                }
            } catch (IOException e) {
                Log.e(TAG, CLASS_NAME + "buildNotification: get image fail " + e.getMessage());
            }
        }

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on the first notification and reused afterwards.
        if (notificationManager.getNotificationChannel(NORMAL_CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(NORMAL_CHANNEL, NORMAL_CHANNEL, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("desc");
            notificationManager.createNotificationChannel(channel);
        }
        // On Android 13 and later without the POST_NOTIFICATIONS permission, the notification is
        // dropped after only logging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, CLASS_NAME + "buildNotification: notification permission deny");
            return;
        }
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // The fixed id 0 means each new notification replaces the one still showing.
        notificationManagerCompat.notify(0, builder.build());
    }
}
