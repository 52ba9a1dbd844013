/*
 * Sets up process-wide state at startup and holds it for the life of the app. It loads the native
 * library, configures BLE scanning and the video-light manager, and caches nine UserModel objects,
 * one per light product family. Two of these models come from the native config file through
 * TypesJni and seven from ConfigFileHelper. readConfigFile fills all nine at once, each lazy
 * getter calls it on first use, and saveConfigFile writes them back. It also keeps two vendor
 * address sets in SharedPreferences: initVendorDevice builds them once, saveVendorDevice keeps
 * them current, and FcmService vendors are registered or unregistered as the sets gain or lose
 * real addresses.
 */
package com.welnezo.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.google.firebase.FirebaseApp;
import com.welnezo.data.LEDType;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CbySwitch;
import com.welnezo.db.entity.InfiniteGlow;
import com.welnezo.jni.TypesJni;
import com.welnezo.service.FcmService;
import com.welnezo.tools.ConfigFileHelper;
import com.welnezo.video_light.tools.VideoLightConnectManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class TypesApplication extends Application {
    /**
     * Assigned in onCreate, so getInstance returns null before the Application has been created.
     */
    private static TypesApplication application;

    public ArrayList<UserModel> userModelList = new ArrayList<>();

    /**
     * These cached models are filled together by readConfigFile; a getter reloads all of them when
     * its own field is still null.
     */
    private UserModel opTopModelObj = null;
    private UserModel opTypesModelObj = null;
    private UserModel opLightbarModelObj = null;
    private UserModel opSeriesModelObj = null;
    private UserModel opProSeriesModelObj = null;
    private UserModel opUnderGlowModelObj = null;
    private UserModel opCustomFitModelObj = null;
    private UserModel opCbySwitchModelObj = null;
    private UserModel opInfiniteGlowModelObj = null;
    public int startedActivityCount = 0;

    /**
     * Holds addresses flagged by setNeedSaveStatus; needSaveStatus consumes each flag.
     */
    private final HashSet<String> needSaveStatusMap = new HashSet<>();
    /**
     * The SharedPreferences file name; the next two constants are keys inside it for the two
     * vendor address sets.
     */
    public static final String DEVICE_VENDOR = "SHARE_PREF_DEVICE_VENDOR";
    public static final String AUTO_ZONE_DEVICE = "AUTO_ZONE_DEVICE";
    public static final String WALMART_DEVICE = "WALMART_DEVICE";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("TypesApplication", "application is created");
        application = this;
        FirebaseApp.initializeApp(this);
        // Loads the native "types" library, which must be in place before any native method it
        // backs is called.
        System.loadLibrary("types");

        // BLEManager
        BleManager.getInstance().init(this);
        // Allows one reconnect attempt after 5000 ms, and sets 5000 ms limits for connecting and
        // for each operation.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setConnectOverTime(5000)
                .setOperateTimeout(5000);

        // Scans report only devices that advertise this single service UUID.
        BleManager.getInstance().initScanRule(new BleScanRuleConfig.Builder()
                .setScanTimeOut(0)
                .setServiceUuids(new UUID[]{UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")})
                .build());

        VideoLightConnectManager.getsInstance().init(this);
    }

    public static TypesApplication getInstance() {
        return application;
    }

    /**
     * True adds the address and false clears it; adding twice has the same effect as adding once,
     * because the store is a set.
     */
    public void setNeedSaveStatus(String address, boolean key) {
        if (key) {
            needSaveStatusMap.add(address);
        } else {
            needSaveStatusMap.remove(address);
        }
    }

    /**
     * Reads and clears the flag in one step: after setNeedSaveStatus(a, true), the first call
     * returns true and later calls return false until the flag is set again.
     */
    public boolean needSaveStatus(String address) {
        return needSaveStatusMap.remove(address);
    }

    /**
     * Synchronized with readConfigFile, so a caller never sees a half-loaded set of models; throws
     * IllegalStateException if loading still leaves the field null.
     */
    public synchronized UserModel getOpTopModelObj() {
        if (opTopModelObj == null) {
            readConfigFile();
            if (opTopModelObj == null)
                throw new IllegalStateException("opTopModelObj == null after readConfigFile()");
        }
        return opTopModelObj;
    }

    /**
     * Builds a fresh model straight from led.cfg with selector 1, the same one readConfigFile
     * stores in opTopModelObj, and leaves the cache untouched; clInit must run before
     * clGetCurrentUser.
     */
    public synchronized UserModel readOpTopModelObj() {
        UserModel currentUser = new UserModel();
        String configPath = getFilesDir().getAbsolutePath() + "/led.cfg";
        TypesJni typesJni = new TypesJni();
        typesJni.clInit(configPath);
        typesJni.clGetCurrentUser(currentUser, (byte) 1);
        return currentUser;
    }

    /**
     * Replaces the cached model without locking; saveConfigFile passes whichever object is cached
     * at that moment to the native layer.
     */
    public void setOpTopModelObj(UserModel opTopModelObj) {
        this.opTopModelObj = opTopModelObj;
    }

    public synchronized UserModel getOpTypesModelObj() {
        if (opTypesModelObj == null) {
            readConfigFile();
            if (opTypesModelObj == null)
                throw new IllegalStateException("opTypesModelObj == null after readConfigFile()");
        }
        return opTypesModelObj;
    }

    /**
     * Same as readOpTopModelObj, but selector 0 matches opTypesModelObj.
     */
    public synchronized UserModel readOpTypesModelObj() {
        UserModel currentUser = new UserModel();
        String configPath = getFilesDir().getAbsolutePath() + "/led.cfg";
        TypesJni typesJni = new TypesJni();
        typesJni.clInit(configPath);
        typesJni.clGetCurrentUser(currentUser, (byte) 0);
        return currentUser;
    }

    public void setOpTypesModelObj(UserModel opTypesModelObj) {
        this.opTypesModelObj = opTypesModelObj;
    }

    public synchronized UserModel getOpLightbarModelObj() {
        if (opLightbarModelObj == null) {
            readConfigFile();
            if (opLightbarModelObj == null)
                throw new IllegalStateException("opLightbarModelObj == null after readConfigFile()");
        }
        return opLightbarModelObj;
    }

    /**
     * Reads through ConfigFileHelper.readNewConfigFile and returns user 2, the index
     * readConfigFile uses for opLightbarModelObj; the cached field is not changed.
     */
    public synchronized UserModel readOpLightbarModelObj() {
        return ConfigFileHelper.readNewConfigFile(this).getCurrentUser(2);
    }

    public void setOpLightbarModelObj(UserModel opLightbarModelObj) {
        this.opLightbarModelObj = opLightbarModelObj;
    }

    public synchronized UserModel getOpSeriesModelObj() {
        if (opSeriesModelObj == null) {
            readConfigFile();
            if (opSeriesModelObj == null)
                throw new IllegalStateException("opSeriesModelObj == null after readConfigFile()");
        }
        return opSeriesModelObj;
    }

    public synchronized UserModel readOpSeriesModelObj() {
        return ConfigFileHelper.readNewConfigFile(this).getCurrentUser(3);
    }

    public void setOpSeriesModelObj(UserModel opSeriesModelObj) {
        this.opSeriesModelObj = opSeriesModelObj;
    }

    public synchronized UserModel getOpProSeriesModelObj() {
        if (opProSeriesModelObj == null) {
            readConfigFile();
            if (opProSeriesModelObj == null)
                throw new IllegalStateException("opProSeriesModelObj == null after readConfigFile()");
        }
        return opProSeriesModelObj;
    }

    public synchronized UserModel readOpProSeriesModelObj() {
        return ConfigFileHelper.readNewConfigFile(this).getCurrentUser(5);
    }

    public void setOpProSeriesModelObj(UserModel opProSeriesModelObj) {
        this.opProSeriesModelObj = opProSeriesModelObj;
    }

    public synchronized UserModel getOpUnderGlowModelObj() {
        if (opUnderGlowModelObj == null) {
            readConfigFile();
            if (opUnderGlowModelObj == null)
                throw new IllegalStateException("opUnderGlowModelObj == null after readConfigFile()");
        }
        return opUnderGlowModelObj;
    }

    public synchronized UserModel readOpUnderGlowModelObj() {
        return ConfigFileHelper.readNewConfigFile(this).getCurrentUser(7);
    }

    public void setOpUnderGlowModelObj(UserModel opUnderGlowModelObj) {
        this.opUnderGlowModelObj = opUnderGlowModelObj;
    }

    public synchronized UserModel getOpCustomFitModelObj() {
        if (opCustomFitModelObj == null) {
            readConfigFile();
            if (opCustomFitModelObj == null)
                throw new IllegalStateException("opCustomFitModelObj == null after readConfigFile()");
        }
        return opCustomFitModelObj;
    }

    public synchronized UserModel readOpCustomFitModelObj() {
        return ConfigFileHelper.readNewConfigFile(this).getCurrentUser(9);
    }

    public void setOpCustomFitModelObj(UserModel customFitModelObj) {
        this.opCustomFitModelObj = customFitModelObj;
    }

    public synchronized UserModel getOpCbySwitchModelObj() {
        if (opCbySwitchModelObj == null) {
            readConfigFile();
            if (opCbySwitchModelObj == null)
                throw new IllegalStateException("opCbySwitchModelObj == null after readConfigFile()");
        }
        return opCbySwitchModelObj;
    }

    public synchronized UserModel readOpCbySwitchModelObj() {
        return ConfigFileHelper.readNewConfigFile(this).getCurrentUser(10);
    }

    public void setOpCbySwitchModelObj(UserModel customFitModelObj) {
        this.opCbySwitchModelObj = customFitModelObj;
    }

    /**
     * As with the other getters, a miss reloads all nine fields, not just this one.
     */
    public synchronized UserModel getOpInfiniteGlowModelObj() {
        if (opInfiniteGlowModelObj == null) {
            readConfigFile();
            if (opInfiniteGlowModelObj == null)
                throw new IllegalStateException("opInfiniteGlowModelObj == null after readConfigFile()");
        }
        return opInfiniteGlowModelObj;
    }

    public synchronized UserModel readOpInfiniteGlowModelObj() {
        return ConfigFileHelper.readNewConfigFile(this).getCurrentUser(12);
    }

    public void setOpInfiniteGlowModelObj(UserModel customFitModelObj) {
        this.opInfiniteGlowModelObj = customFitModelObj;
    }

    /**
     * Loads every model in one pass. The native config at led.cfg yields the types model (selector
     * 0) and the top model (selector 1). ConfigFileHelper must run its own readConfigFile before
     * its getCurrentUser calls supply indices 2, 3, 5, 7, 9, 10 and 12. Each call replaces all
     * nine cached objects, so references handed out earlier no longer match the cache.
     */
    public synchronized void readConfigFile() {
        String configPath = getFilesDir().getAbsolutePath() + "/led.cfg";
        TypesJni typesJni = new TypesJni();
        typesJni.clInit(configPath);
        opTypesModelObj = new UserModel();
        typesJni.clGetCurrentUser(opTypesModelObj, (byte) 0);
        opTopModelObj = new UserModel();
        typesJni.clGetCurrentUser(opTopModelObj, (byte) 1);

        ConfigFileHelper configFileHelper = ConfigFileHelper.getInstance(this);
        configFileHelper.readConfigFile();
        opLightbarModelObj = configFileHelper.getCurrentUser(2);
        opSeriesModelObj = configFileHelper.getCurrentUser(3);
        opProSeriesModelObj = configFileHelper.getCurrentUser(5);
        opUnderGlowModelObj = configFileHelper.getCurrentUser(7);
        opCustomFitModelObj = configFileHelper.getCurrentUser(9);
        opCbySwitchModelObj = configFileHelper.getCurrentUser(10);
        opInfiniteGlowModelObj = configFileHelper.getCurrentUser(12);
    }

    /**
     * Passes the cached types and top models to the native layer, then has ConfigFileHelper write
     * its data; both fields are expected to be loaded first.
     */
    public synchronized void saveConfigFile() {
        TypesJni typesJni = new TypesJni();
        typesJni.clSaveTempUser(opTypesModelObj, opTopModelObj);
        ConfigFileHelper.getInstance(this).writeConfigFile();
    }

    /**
     * Builds a vendor set only when its stored set is empty. A computed set that finds no devices
     * is stored as the literal "null" entry, so it is not rebuilt on later calls. The method reads
     * the cached models' fields directly, so they must be loaded, for example by readConfigFile,
     * before it runs. Each blockingFirst call blocks the calling thread until its DAO query emits.
     */
    public void initVendorDevice(Context context) {
        SharedPreferences pre = getSharedPreferences(DEVICE_VENDOR, Context.MODE_PRIVATE);
        // The stored sets are copied because a set returned by getStringSet must not be modified
        // in place.
        HashSet<String> autoZoneSet = new HashSet<>(pre.getStringSet(AUTO_ZONE_DEVICE, new HashSet<>()));
        HashSet<String> walmartSet = new HashSet<>(pre.getStringSet(WALMART_DEVICE, new HashSet<>()));

        // If both sets are already stored, with addresses or the "null" marker, there is nothing
        // to do.
        if (!autoZoneSet.isEmpty() && !walmartSet.isEmpty()) {
            return;
        }

        AppDatabase appDatabase = AppDatabase.getInstance(context);
        List<InfiniteGlow> infiniteGlowList = appDatabase.deviceDao().getInfiniteGlowDeviceList().blockingFirst();
        // Dropping the first entry here means that device is added to neither vendor set below.
        if (!infiniteGlowList.isEmpty()) {
            infiniteGlowList.remove(0);
        }

        if (autoZoneSet.isEmpty()) {
            for (LedModel ledModel : opTopModelObj.led) {
                // Skips LED entries whose uuid has fewer than two characters, such as an empty
                // string.
                if (ledModel.uuid.length() > 1) {
                    autoZoneSet.add(ledModel.uuid);
                }
            }
            for (LedModel ledModel : opLightbarModelObj.led) {
                if (ledModel.uuid.length() > 1) {
                    autoZoneSet.add(ledModel.uuid);
                }
            }
            for (LedModel ledModel : opSeriesModelObj.led) {
                if (ledModel.uuid.length() > 1) {
                    autoZoneSet.add(ledModel.uuid);
                }
            }
            for (LedModel ledModel : opProSeriesModelObj.led) {
                if (ledModel.uuid.length() > 1) {
                    autoZoneSet.add(ledModel.uuid);
                }
            }
            for (LedModel ledModel : opUnderGlowModelObj.led) {
                if (ledModel.uuid.length() > 1) {
                    autoZoneSet.add(ledModel.uuid);
                }
            }
            // Also counts addresses from the video-light manager, the custom-fit devices and one
            // switch type.
            autoZoneSet.addAll(VideoLightConnectManager.getsInstance().getAddressList());

            autoZoneSet.addAll(appDatabase.deviceDao().getAddressListFromType(LEDType.TYPE_H_CUSTOM_FIT).blockingFirst());
            for (CbySwitch cbySwitch : appDatabase.deviceDao().getCbySwitchList(LEDType.TYPE_CBY_SWITCH_8).blockingFirst()) {
                autoZoneSet.add(cbySwitch.address);
            }

            for (InfiniteGlow infiniteGlow : infiniteGlowList) {
                if (infiniteGlow.ledType == LEDType.TYPE_A_INFINITE_GLOW_01 ||
                        infiniteGlow.ledType == LEDType.TYPE_A_INFINITE_GLOW_02) {
                    autoZoneSet.add(infiniteGlow.address);
                }
            }

            // An empty result is still stored, as the single entry "null", so the set counts as
            // built on later runs; the vendor is registered only when real addresses were found.
            if (autoZoneSet.isEmpty()) {
                autoZoneSet.add("null");
            } else {
                FcmService.registerVendor(FcmService.FcmVendor.AUTO_ZONE, this);
            }
            pre.edit().putStringSet(AUTO_ZONE_DEVICE, autoZoneSet).apply();
        }

        // The second set is built from the other switch type and the other two glow types.
        if (walmartSet.isEmpty()) {
            for (CbySwitch cbySwitch : appDatabase.deviceDao().getCbySwitchList(LEDType.TYPE_CBY_SWITCH_6).blockingFirst()) {
                walmartSet.add(cbySwitch.address);
            }

            for (InfiniteGlow infiniteGlow : infiniteGlowList) {
                if (infiniteGlow.ledType == LEDType.TYPE_A_INFINITE_GLOW_03 ||
                        infiniteGlow.ledType == LEDType.TYPE_A_INFINITE_GLOW_04) {
                    walmartSet.add(infiniteGlow.address);
                }
            }

            if (walmartSet.isEmpty()) {
                walmartSet.add("null");
            } else {
                FcmService.registerVendor(FcmService.FcmVendor.WALMART, this);
            }
            pre.edit().putStringSet(WALMART_DEVICE, walmartSet).apply();
        }

        // Registers the combined vendor only when both sets hold real addresses, whether they were
        // just built or already stored.
        if (!autoZoneSet.contains("null") && !walmartSet.contains("null")) {
            FcmService.registerVendor(FcmService.FcmVendor.AUTO_ZONE_WALMART, this);
        }
    }

    /**
     * Keeps one stored set current as devices are added or removed; the last flag selects the
     * first set when true and the second when false.
     */
    public void saveVendorDevice(String address, boolean isDelete, boolean isAutoZone) {
        SharedPreferences pre = getSharedPreferences(DEVICE_VENDOR, Context.MODE_PRIVATE);
        HashSet<String> autoZoneSet = new HashSet<>(pre.getStringSet(AUTO_ZONE_DEVICE, new HashSet<>()));
        HashSet<String> walmartSet = new HashSet<>(pre.getStringSet(WALMART_DEVICE, new HashSet<>()));

        if (isAutoZone) {
            if (isDelete) {
                autoZoneSet.remove(address);
                // Removing the last real address leaves the set empty, so the marker goes back in
                // and both this vendor and the combined vendor are unregistered.
                if (autoZoneSet.isEmpty()) {
                    autoZoneSet.add("null");
                    FcmService.unregisterVendor(FcmService.FcmVendor.AUTO_ZONE, this);
                    FcmService.unregisterVendor(FcmService.FcmVendor.AUTO_ZONE_WALMART, this);
                }
            } else {
                // An address already in either set is ignored, so one device never counts for both
                // vendors.
                if (autoZoneSet.contains(address) || walmartSet.contains(address)) {
                    return;
                }
                autoZoneSet.add(address);
                // remove("null") returns true only if the set held the marker, meaning this is its
                // first real address. For example, {"null"} plus "AA" becomes {"AA"}: the vendor
                // is registered, and the combined vendor is too if the other set holds real
                // addresses.
                if (autoZoneSet.remove("null")) {
                    FcmService.registerVendor(FcmService.FcmVendor.AUTO_ZONE, this);
                    if (!walmartSet.contains("null") && !walmartSet.isEmpty()) {
                        FcmService.registerVendor(FcmService.FcmVendor.AUTO_ZONE_WALMART, this);
                    }
                }
            }
            pre.edit().putStringSet(AUTO_ZONE_DEVICE, autoZoneSet).apply();
        } else {
            // Mirrors the branch above for the second set.
            if (isDelete) {
                walmartSet.remove(address);
                if (walmartSet.isEmpty()) {
                    walmartSet.add("null");
                    FcmService.unregisterVendor(FcmService.FcmVendor.WALMART, this);
                    FcmService.unregisterVendor(FcmService.FcmVendor.AUTO_ZONE_WALMART, this);
                }
            } else {
                if (autoZoneSet.contains(address) || walmartSet.contains(address)) {
                    return;
                }
                walmartSet.add(address);
                if (walmartSet.remove("null")) {
                    FcmService.registerVendor(FcmService.FcmVendor.WALMART, this);
                    if (!autoZoneSet.contains("null") && !autoZoneSet.isEmpty()) {
                        FcmService.registerVendor(FcmService.FcmVendor.AUTO_ZONE_WALMART, this);
                    }
                }
            }
            pre.edit().putStringSet(WALMART_DEVICE, walmartSet).apply();
        }
    }

    /**
     * True only when the first set holds real addresses; a set that was never built and the "null"
     * marker both give false.
     */
    public boolean haveAutoZone() {
        SharedPreferences pre = getSharedPreferences(DEVICE_VENDOR, Context.MODE_PRIVATE);
        Set<String> devices = pre.getStringSet(AUTO_ZONE_DEVICE, new HashSet<>());
        return !devices.contains("null") && !devices.isEmpty();
    }

    public boolean haveWalmart() {
        SharedPreferences pre = getSharedPreferences(DEVICE_VENDOR, Context.MODE_PRIVATE);
        Set<String> devices = pre.getStringSet(WALMART_DEVICE, new HashSet<>());
        return !devices.contains("null") && !devices.isEmpty();
    }

    /**
     * Returns false when the address appears in either stored set. Because the marker is a member,
     * the string "null" also returns false, while a null address matches no entry and returns
     * true.
     */
    public boolean isFirstAddDevice(String address) {
        SharedPreferences pre = getSharedPreferences(DEVICE_VENDOR, Context.MODE_PRIVATE);
        HashSet<String> autoZoneSet = new HashSet<>(pre.getStringSet(AUTO_ZONE_DEVICE, new HashSet<>()));
        autoZoneSet.addAll(pre.getStringSet(WALMART_DEVICE, new HashSet<>()));
        for (String device : autoZoneSet) {
            if (Objects.equals(address, device)) {
                return false;
            }
        }
        return true;
    }
}
