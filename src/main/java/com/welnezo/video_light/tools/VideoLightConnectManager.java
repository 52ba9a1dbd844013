/*
 * Process-wide registry of saved light addresses and their names, kept in a private
 * SharedPreferences file and broadcast to listeners. init loads the address set from one key and
 * each name from a key equal to its address. The add, remove and rename methods then update
 * memory, write back with apply() and notify listeners. init must run before any of them, because
 * mPreferences is null until it does.
 */
package com.welnezo.video_light.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.welnezo.application.TypesApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VideoLightConnectManager {
    private static final String VIDEO_LIGHT_DEVICE_LIST = "VIDEO_LIGHT_DEVICE_LIST";
    private final static String KEY_ADDRESS_SET = "KEY_ADDRESS_SET";
    private static VideoLightConnectManager sInstance;
    private final HashSet<ConnectListener> mListenerSet = new HashSet<>();
    private final HashSet<String> mAddressSet = new HashSet<>();
    private final HashMap<String,String> mDeviceName = new HashMap<>();
    private SharedPreferences mPreferences;


    /**
     * Creation is guarded by the class lock, so concurrent first calls share one instance; init is
     * not called here.
     */
    public static VideoLightConnectManager getsInstance() {
        synchronized (VideoLightConnectManager.class) {
            if (sInstance == null) {
                sInstance = new VideoLightConnectManager();
            }
        }
        return sInstance;
    }


    public void init(Context context) {
        mPreferences = context.getSharedPreferences(VIDEO_LIGHT_DEVICE_LIST,Context.MODE_PRIVATE);
        // Copying into mAddressSet keeps later edits away from the set that getStringSet returns,
        // which SharedPreferences does not allow callers to modify.
        mAddressSet.addAll(mPreferences.getStringSet(KEY_ADDRESS_SET,new HashSet<>()));
        for (String address : mAddressSet) {
            // Each name is stored under the address itself as key; a missing entry loads as an
            // empty string.
            mDeviceName.put(address,mPreferences.getString(address,""));
        }
    }


    public void addListener(ConnectListener listener) {
        mListenerSet.add(listener);
    }

    public void removeListener(ConnectListener listener) {
        mListenerSet.remove(listener);
    }

    public void addAddress(String address) {
        // A duplicate address is ignored: nothing is saved and no listener is told.
        if (mAddressSet.add(address)) {
            saveAddressDb();
            // add
            TypesApplication.getInstance().saveVendorDevice(address,false,true);
            notifyChanged();
        }
    }

    public void removeAddress(String address) {
        if (mAddressSet.remove(address)) {
            // removeDevice
            removeDeviceName(address);
            TypesApplication.getInstance().saveVendorDevice(address,true,true);
            saveAddressDb();
            notifyChanged();
        }
    }

    /**
     * Returns the live internal set, so changes made by a caller alter the list without saving or
     * notifying.
     */
    public Set<String> getAddressList() {
        return mAddressSet;
    }

    public String getDeviceName(String mac) {
        String name = mDeviceName.get(mac);
        return name != null ? name : "";
    }

    public void addDeviceName(String mac,String deviceName) {
        mDeviceName.put(mac,deviceName);
        saveDeviceNameDb(mac,deviceName);
        notifyNameChanged(mac,deviceName);
    }

    /**
     * Stores an empty string instead of deleting the key, which getDeviceName reports the same way
     * as an unknown address.
     */
    public void removeDeviceName(String mac) {
        mDeviceName.put(mac,"");
        saveDeviceNameDb(mac,"");
        notifyNameChanged(mac,"");
    }

    public void saveAddressDb() {
        mPreferences.edit().putStringSet(KEY_ADDRESS_SET,mAddressSet).apply();
    }

    public void saveDeviceNameDb(String mac,String deviceName) {
        mPreferences.edit().putString(mac,deviceName).apply();
    }

    private void notifyChanged() {
        // Listeners get a snapshot list of addresses but the live name map.
        List<String> list = new ArrayList<>(mAddressSet);
        for (ConnectListener listener : mListenerSet) {
            listener.onAddressChanged(list,mDeviceName);
        }
    }

    private void notifyNameChanged(String mac,String deviceName) {
        for (ConnectListener listener : mListenerSet) {
            listener.onDeviceNameChanged(mac,deviceName);
        }
    }


    public interface ConnectListener {
        void onAddressChanged(List<String> list,HashMap<String,String> mDeviceName);
        void onDeviceNameChanged(String mac,String deviceName);
    }
}
