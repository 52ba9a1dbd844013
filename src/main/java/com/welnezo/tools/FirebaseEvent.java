/*
 * Each public method flattens its arguments into alternating name and value pairs and hands them
 * to log, which turns every value into text and sends one Firebase Analytics event. The
 * save_status overloads differ only in which fields of LedModel, CbySwitchKey, LEDColor or
 * VideoLightControl.Device they read and whether an index or a page is sent. Nothing is stored
 * between calls; each call fetches the analytics instance for the given activity.
 */
package com.welnezo.tools;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welnezo.data.LEDColor;
import com.welnezo.data.LedModel;
import com.welnezo.db.entity.CbySwitchKey;
import com.welnezo.db.entity.CustomFitLed;
import com.welnezo.video_light.tools.VideoLightControl;

/**
 * Analytics events of the light screens: device status when first added and when saved (confirm,
 * home/back, to background), switch pairing, banner and voice-control opens.
 */
public class FirebaseEvent {
    /**
     * Enum values reach the bundle through String.valueOf, so they are recorded by constant name,
     * and renaming a constant changes the logged text.
     */
    public enum Type {A, D, E, H}

    public enum SaveType {CONFIRM, HOME_BACK, TO_BACKGROUND}

    public enum PairedType {A, B, C, D, H}

    /**
     * The leading underscore is needed because Java names cannot begin with a digit, and it
     * appears in the logged value, e.g. "_2".
     */
    public enum SwitchIndex {_1, _2, _3}

    public enum Page {HOME}

    public enum CollectionName {BANNER_AUS, BANNER_NZ, BANNER_US_AUTOZONE, BANNER_US_SHOPIFY, BANNER_US_WALMART}

    public static void saveStatusWithFirstTime(Activity activity, boolean isFirstTime, Type type, String deviceName, String address, int index) {
        log(activity, "save_status_first_time", "first_time", isFirstTime, "type", type, "device_name", deviceName, "address", address, "index", index);
    }

    /**
     * The led fields are read before log runs, so a null led throws NullPointerException and
     * nothing is sent.
     */
    public static void saveStatusWithSaveType(Activity activity, SaveType saveType, Type type, int index, LedModel led, String deviceName) {
        log(activity, "save_status", "save_type", saveType, "type", type, "index", index, "device_name", deviceName,
                "on", led.isOn, "mode", led.mode, "color", led.colorIndex, "brightness", led.brightness, "speed", led.speed);
    }

    /**
     * A null gSensorMode does not fail; String.valueOf records it as the text "null".
     */
    public static void saveStatusWithSaveType(Activity activity, SaveType saveType, Type type, int index, LedModel led, String deviceName, CustomFitLed.GSensorMode gSensorMode) {
        log(activity, "save_status", "save_type", saveType, "type", type, "index", index, "device_name", deviceName,
                "on", led.isOn, "mode", led.mode, "color", led.colorIndex, "brightness", led.brightness, "speed", led.speed, "g_sensor_mode", gSensorMode);
    }

    /**
     * The switch key replaces the on, mode, brightness and speed fields of the LED overloads; the
     * color is logged by its text form.
     */
    public static void saveStatusWithSaveType(Activity activity, SaveType saveType, Type type, int index, CbySwitchKey key, LEDColor color, String deviceName) {
        log(activity, "save_status", "save_type", saveType, "type", type, "index", index, "device_name", deviceName,
                "key_icon", key.keyIcon, "key_state", key.keyState, "pwm", key.keyPwmValue, "color", color);
    }

    /**
     * Sends page in place of index, so reports for this device type group by page.
     */
    public static void saveStatusWithSaveType(Activity activity, SaveType saveType, Type type, VideoLightControl.Device device, int page, String deviceName) {
        log(activity, "save_status", "save_type", saveType, "type", type, "page", page, "device_name", deviceName,
                "on", device.mIsPower, "mode", device.mCurrentMode, "brightness", device.mBrightness, "effect", device.mEffectIndex);
    }

    /**
     * Only the pairing outcome is recorded, with no type or device name.
     */
    public static void saveStatusWithSaveType(Activity activity, SaveType saveType, PairedType pairedType, SwitchIndex switchIndex) {
        log(activity, "save_status", "save_type", saveType, "paired_type", pairedType, "switch_index", switchIndex);
    }

    public static void selectContentWithBanner(Activity activity, Page page, int position, String imageId, CollectionName collectionName) {
        // Uses Firebase's standard select_content event and its content_type and item_id names,
        // shared with the voice-control call and told apart by content_type.
        log(activity, FirebaseAnalytics.Event.SELECT_CONTENT, FirebaseAnalytics.Param.CONTENT_TYPE, "banner", "page", page,
                "position", position, FirebaseAnalytics.Param.ITEM_ID, imageId, "collection", collectionName);
    }

    public static void selectContentWithVoiceControl(Activity activity) {
        log(activity, FirebaseAnalytics.Event.SELECT_CONTENT, FirebaseAnalytics.Param.CONTENT_TYPE, "voice_control");
    }

    // keysAndValues: name, value, name, value...; each value is logged as its text
    private static void log(Activity activity, String event, Object... keysAndValues) {
        Bundle bundle = new Bundle();
        // The bound i + 1 < length drops a trailing name without a value: with five items, pairs
        // 0-1 and 2-3 are logged and item 4 is ignored.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            // Every value, numbers and booleans included, is stored as a string, so brightness 80
            // arrives as "80"; a non-String at an even position throws ClassCastException.
            bundle.putString((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        }
        FirebaseAnalytics.getInstance(activity).logEvent(event, bundle);
    }
}
