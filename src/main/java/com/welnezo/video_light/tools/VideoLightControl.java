/*
 * Caches per-light state keyed by MAC and turns UI changes into BLE orders for the currently
 * chosen light. Device objects are created lazily by getItem. setCurrentMac must pick a light
 * first, since most setters read and write the Device for mCurrentMac. Each colour setter compares
 * against the cached values, skips the send when nothing changed, stores the new values, sends an
 * order through BleManager's data component, then marks the light powered and clears any search
 * flag through the listener callbacks. setItem and the full Device constructor take bulk values
 * where -1 means keep the current value.
 */
package com.welnezo.video_light.tools;

import android.graphics.Color;
import android.util.Log;

import com.clj.fastble.BleManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

public class VideoLightControl {
    private static VideoLightControl sInstance;
    /**
     * Iterated directly by every notify method, so adding or removing a listener from inside a
     * callback throws ConcurrentModificationException; the order of calls is unspecified.
     */
    private final HashSet<StateListener> mListenerSet = new HashSet<>();
    /**
     * One Device per MAC, filled by getItem and setItem and never removed.
     */
    private final HashMap<String,Device> mDeviceMap = new HashMap<>();

    /**
     * Target of every setter without a mac parameter; it is null until setCurrentMac runs, and
     * getItem then creates a Device under the null key.
     */
    private String mCurrentMac;

    public void setBrightness(int progress) {
        Device device = Objects.requireNonNull(getItem(mCurrentMac),"this Device is null");
        int currentMode = device.mCurrentMode;
        // Mode numbers are 0 colour temperature, 1 hue and saturation, 2 RGB and 3 effect; any
        // other value reaches the effect branch because default sits directly above case 3 with no
        // break.
        switch (currentMode) {
            case 1:
                setDeviceHSL(device.mHsiH,device.mHsiS,progress);
                break;
            case 2:
                float[] hsv = new float[3];
                // The base colour is kept so the stored RGB stays at full value and later
                // brightness changes start from it, not from the already dimmed colour.
                int baseRed = device.mRGBWRed;
                int baseGreen = device.mRGBWGreen;
                int baseBlue = device.mRGBWBlue;
                Color.RGBToHSV(device.mRGBWRed, device.mRGBWGreen, device.mRGBWBlue,hsv);
                // For example, red (255,0,0) at progress 50 becomes about (127,0,0). The scaled
                // colour is written back first, so setDeviceRGBW's change check sees only the
                // brightness, and the base colour is put back afterwards.
                hsv[2] = (float) progress / 100;
                int color = Color.HSVToColor(hsv);
                device.mRGBWRed = Color.red(color);
                device.mRGBWGreen = Color.green(color);
                device.mRGBWBlue = Color.blue(color);
                setDeviceRGBW(device.mRGBWRed,device.mRGBWGreen,device.mRGBWBlue,progress);
                device.mRGBWRed = baseRed;
                device.mRGBWGreen = baseGreen;
                device.mRGBWBlue = baseBlue;
                break;
            case 0:
                setDeviceCCT(device.mCctFrequency,progress);
                break;
            default:
            case 3:
                setDeviceEffect(device.mEffectIndex,progress);
                break;
        }
        // Brightness is stored again after the mode setter because the effect branch does not
        // record it, and onStateChanged then hands out the updated current Device.
        notifyPowerChanged(mCurrentMac,true);
        device.mBrightness = progress;
        notifyStateChanged();
    }

    public void setCurrentMode(int mode) {
        // Only records the mode and sends nothing; the next setBrightness uses it to choose which
        // order to send.
        getItem(mCurrentMac).mCurrentMode = mode;
    }

    public int getBrightness(){
        return getItem(mCurrentMac).mBrightness;
    }

    public void setCurrentMac(String mCurrentMac) {
        // BleManager's chosen-MAC list is reset to hold only this address before the field
        // changes, so the two stay in step.
        BleManager.getInstance().clearChooseMac();
        BleManager.getInstance().addChooseMac(mCurrentMac);
        this.mCurrentMac = mCurrentMac;
    }

    public String getCurrentMac() {
        return mCurrentMac;
    }

    public void setPower(boolean power) {
        getItem(mCurrentMac).mIsPower = power;
        // The power order carries the MAC explicitly, with 0x01 for on and 0x00 for off.
        BleManager.getInstance().getDataComonent().sendOnShutdownOrder(mCurrentMac,power ? (byte) 0x01 :  (byte) 0x00);
        notifyPowerChanged(mCurrentMac,power);
    }

    public boolean isPower() {
        return getItem(mCurrentMac).mIsPower;
    }



    public boolean isSearch() {
        return getItem(mCurrentMac).mIsSearch;
    }

    public void setSearch(String mac,boolean mSearch) {
        // Find-light uses 0xFF to start and 0x00 to stop; the flag is set locally but no listener
        // is told.
        getItem(mac).mIsSearch = mSearch;
        BleManager.getInstance().getDataComonent().sendFindLightOrder(mac, mSearch ? (byte) 0xFF : (byte) 0x00);
    }


    public void setDeviceCCT(int kelvin) {
        setDeviceCCT(kelvin,getItem(mCurrentMac).mBrightness);
    }

    public void setDeviceCCT(int kelvin,int brightness) {
        Device device = getItem(mCurrentMac);
        // An unchanged temperature and brightness skip both the send and the notifications.
        if (device.mCctFrequency == kelvin && device.mBrightness == brightness) {
            return;
        }
        device.mCctFrequency = kelvin;
        device.mBrightness = brightness;
        // The temperature goes out as two bytes, high then low: 5600 gives 21 and 224, since 21 *
        // 256 + 224 = 5600.
        int kelvinH = kelvin / 256;
        int kelvinL = kelvin % 256;
        BleManager.getInstance().getDataComonent().sendCCTOrder(kelvinH, kelvinL, -1, brightness, false);
        notifyPowerChanged(mCurrentMac,true);
        checkSearch();
    }

    /**
     * Any colour or effect change ends search mode in the cache and tells listeners, without
     * sending a stop order to the light.
     */
    private void checkSearch() {
        if (getItem(mCurrentMac).mIsSearch) {
            notifySearchChanged(mCurrentMac,false);
        }
    }

    public void setDeviceHSL(int h,int s) {
        setDeviceHSL(h, s,getItem(mCurrentMac).mBrightness);
    }

    public void setDeviceHSL(int h,int s,int brightness) {
        Device device = getItem(mCurrentMac);
        if (device.mHsiH == h && device.mHsiS == s && device.mBrightness == brightness) {
            return;
        }
        device.mHsiH = h;
        device.mHsiS = s;
        device.mBrightness = brightness;

        // Hue goes out as high and low bytes, so 300 splits into 1 and 44; saturation and
        // brightness are sent as single values.
        int colorHigh = h / 256;
        int colorLow = h % 256;
        BleManager.getInstance().getDataComonent().sendHsiOrder(colorHigh, colorLow, s, brightness, false);
        notifyPowerChanged(mCurrentMac,true);
        checkSearch();
    }

    public void setDeviceRGBW(int r, int g, int b) {
        setDeviceRGBW(r, g, b,getItem(mCurrentMac).mBrightness);
    }

    public void setDeviceRGBW(int r, int g, int b,int brightness) {
        Device device = getItem(mCurrentMac);
        if (device.mRGBWRed == r && device.mRGBWGreen == g
                && device.mRGBWBlue == b && device.mBrightness == brightness) {
            return;
        }
        device.mRGBWRed = r;
        device.mRGBWGreen = g;
        device.mRGBWBlue = b;
        device.mBrightness = brightness;

        // Channels in 0..255 give a high byte of 0 and the channel itself as the low byte, so 200
        // gives 0 and 200; larger values carry into the high byte.
        int redHigh = r / 256;
        int redLow = r % 256;
        int greenHigh = g / 256;
        int greenLow = g % 256;
        int blueHigh = b / 256;
        int blueLow = b % 256;
        BleManager.getInstance().getDataComonent().sendRgbwOrder(redHigh, redLow,
                greenHigh, greenLow, blueHigh, blueLow, -1, -1, brightness, false);
        notifyPowerChanged(mCurrentMac,true);
        checkSearch();
    }

    public void setDeviceEffect(int pro) {
        setDeviceEffect(pro,getItem(mCurrentMac).mBrightness);
    }

    /**
     * Unlike the other setters this has no change check and does not update mBrightness, so the
     * same effect is resent on every call.
     */
    public void setDeviceEffect(int pro,int brightness) {
        getItem(mCurrentMac).mEffectIndex = pro;
        Log.d("Vic","index " + pro);
        BleManager.getInstance().getDataComonent().sendModle(pro, brightness);
        notifyPowerChanged(mCurrentMac,true);
        checkSearch();
    }

    public Device getItem() {
        return getItem(mCurrentMac);
    }

    /**
     * Looking up an unknown MAC registers a fresh Device with default values, so this never
     * returns null.
     */
    public Device getItem(String mac) {
        Device device = mDeviceMap.get(mac);
        if (device == null) {
            // new
            device = new Device(mac);
            mDeviceMap.put(mac,device);
        }
        return device;
    }

    /**
     * A value of -1 in any of the int fields, or a null isPower, keeps the current value.
     * Listeners are notified only for the current MAC.
     */
    public void setItem(String mac,Boolean isPower,boolean isSearch,int brightness,int currentMode,int cctFrequency,int hsiH,int hsiS,int rgbwRed,int rgbwGreen,int rgbwBlue,int effectIndex) {
        // Unlike getItem, a new Device is stored only after its fields are filled.
        Device device = mDeviceMap.get(mac);
        if (device == null) {
            device = new Device(mac);
        }
        if (isPower != null) device.mIsPower = isPower;
        device.setItem(brightness,currentMode,cctFrequency,hsiH,hsiS,rgbwRed,rgbwGreen,rgbwBlue,effectIndex);
        mDeviceMap.put(mac,device);
        if (mac.equals(mCurrentMac)) {
            notifyStateChanged();
        }
    }

    public void setIsConnect(String mac,boolean isConnect) {
        // Listeners hear onConnectChanged on every call, even when the stored flag did not change.
        getItem(mac).setIsConnect(isConnect);
        notifyConnectChanged(mac,isConnect);
    }

    public void setVersion(String mac,String version) {
        getItem(mac).setVersion(version);
        // Notifies for the given MAC, not only for the current one as setItem does.
        notifyStateChanged(mac);
    }

    public void addListener(StateListener listener) {
        mListenerSet.add(listener);
    }

    public void removeListener(StateListener listener) {
        mListenerSet.remove(listener);
    }

    private void notifyPowerChanged(String mac,boolean isPower) {
        // The cache is updated before the callbacks run, so a listener that reads isPower() or the
        // Device sees the new value.
        getItem(mac).mIsPower = isPower;
        for (StateListener listener : mListenerSet) {
            listener.onPowerChange(mac,isPower);
        }
    }

    private void notifyStateChanged() {
        for (StateListener listener : mListenerSet) {
            listener.onStateChanged(getItem());
        }
    }

    private void notifyStateChanged(String mac) {
        for (StateListener listener : mListenerSet) {
            listener.onStateChanged(getItem(mac));
        }
    }

    private void notifyConnectChanged(String mac,boolean isConnect) {
        for (StateListener listener : mListenerSet) {
            listener.onConnectChanged(mac,isConnect);
        }
    }

    private void notifySearchChanged(String mac,boolean isSearch) {
        getItem(mac).mIsSearch = isSearch;
        for (StateListener listener : mListenerSet) {
            listener.onSearchChange(mac,isSearch);
        }
    }

    public static VideoLightControl getsInstance() {
        // The class lock guards only creation; the maps and the listener set are used without
        // locking.
        synchronized (VideoLightControl.class) {
            if (sInstance == null) {
                sInstance = new VideoLightControl();
            }
        }
        return sInstance;
    }

    public interface StateListener {
        void onPowerChange(String mac,boolean power);
        void onSearchChange(String mac,boolean search);
        void onConnectChanged(String mac,boolean isConnect);
        void onStateChanged(Device device);
    }

    /**
     * Mutable cached state of one light; VideoLightControl reads and writes its public fields
     * directly.
     */
    public static class Device {
        public String version = "";
        public String mMac;
        public boolean mIsPower = false;
        public boolean mIsSearch = false;
        public boolean mIsConnect = false;
        /**
         * Defaults describe a new light: full brightness, mode 0 at a temperature value of 2600,
         * hue 0 at saturation 100, pure red RGB and no effect.
         */
        public int mBrightness = 100;
        public int mCurrentMode = 0;
        public int mCctFrequency = 2600;
        public int mHsiH = 0;
        public int mHsiS = 100;
        public int mRGBWRed = 255;
        public int mRGBWGreen = 0;
        public int mRGBWBlue = 0;
        /**
         * -1 is also setItem's keep-current marker, so setItem can never set the index back to -1.
         */
        public int mEffectIndex = -1;

        public Device(String mac) {
            mMac = mac;
        }

        public Device(String mac,boolean isPower,boolean isSearch,int brightness,int currentMode,int cctFrequency,int hsiH,int hsiS,int rgbwRed,int rgbwGreen,int rgbwBlue,int effectIndex) {
            mMac = mac;
            mIsPower = isPower;
            mIsSearch = isSearch;
            // Routing through setItem means any -1 argument keeps that field's default.
            setItem(brightness,currentMode,cctFrequency,hsiH,hsiS,rgbwRed,rgbwGreen,rgbwBlue,effectIndex);
        }

        public void setItem(int brightness,int currentMode,int cctFrequency,int hsiH,int hsiS,int rgbwRed,int rgbwGreen,int rgbwBlue,int effectIndex) {
            // Each argument equal to -1 leaves its field unchanged, so setItem(50, -1, -1, -1, -1,
            // -1, -1, -1, -1) changes only the brightness.
            mBrightness = brightness == -1 ? mBrightness : brightness;
            mCurrentMode = currentMode == -1 ? mCurrentMode : currentMode;
            mCctFrequency = cctFrequency == -1 ? mCctFrequency : cctFrequency;
            mHsiH = hsiH == -1 ? mHsiH : hsiH;
            mHsiS = hsiS == -1 ? mHsiS : hsiS;
            mRGBWRed = rgbwRed == -1 ? mRGBWRed : rgbwRed;
            mRGBWGreen = rgbwGreen == -1 ? mRGBWGreen : rgbwGreen;
            mRGBWBlue = rgbwBlue == -1 ? mRGBWBlue : rgbwBlue;
            mEffectIndex = effectIndex == -1 ? mEffectIndex : effectIndex;
        }

        public void setIsConnect(boolean isConnect) {
            if (mIsConnect != isConnect) {
                mIsConnect = isConnect;
            }
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getVersion() {
            return version;
        }
    }
}
