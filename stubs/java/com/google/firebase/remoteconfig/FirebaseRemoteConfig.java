// Stands in for Firebase Remote Config (firebase-config is not served). Defaults come from the
// app's <defaultsMap> XML; fetchAndActivate reads a JSON object of key/value pairs from the URL in
// system property "remoteconfig.url" (e.g. http://127.0.0.1:8080/config.json or a file: URL),
// at most once per minimum fetch interval. With the property unset nothing is fetched.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

public class FirebaseRemoteConfig {
    private static final String TAG = "RemoteConfig";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private long lastFetch = -1;
    private FirebaseApp fetchedFor;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int xmlRes) {
        Map<String, String> map = new HashMap<>();
        try (XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(xmlRes)) {
            String tag = null, key = null, value = null;
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (e == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (e == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (e == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(parser.getName()) && key != null)
                        map.put(key, value == null ? "" : value);
                    if ("entry".equals(parser.getName()))
                        key = value = null;
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(map);
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        String url = System.getProperty("remoteconfig.url");
        long now = SystemClock.elapsedRealtime();
        synchronized (this) {
            // Activated values and the last fetch time are dropped for each new FirebaseApp, so
            // after a restart getString gives defaults until the next fetch. Firebase keeps
            // activated values and its fetch throttling across restarts.
            if (fetchedFor != FirebaseApp.getInstance()) { // a new app process has fetched nothing yet
                fetchedFor = FirebaseApp.getInstance();
                lastFetch = -1;
                active.clear();
            }
        }
        if (url == null || url.isEmpty()
                || (lastFetch >= 0 && now - lastFetch < settings.minimumFetchIntervalInSeconds * 1000))
            return Tasks.forResult(false);
        return Tasks.call(r -> new Thread(r).start(), () -> {
            try (InputStream in = new URL(url).openStream()) {
                JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                synchronized (this) {
                    active.clear();
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        active.put(key, json.get(key).toString());
                    }
                    lastFetch = now;
                }
                Log.d(TAG, "fetched " + active.size() + " values from " + url);
                // This gives true after every successful fetch, even when the values are
                // unchanged. Firebase gives false when the fetched values were already active.
                return true;
            }
        });
    }

    public synchronized String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value == null ? "" : value;
    }
}
