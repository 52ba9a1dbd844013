/*
 * Declares the Room reads and writes for the custom fit, infinite glow and cby switch device
 * tables and for the custom fit and infinite glow preset tables. Room generates the body of each
 * abstract method. Reads return Flowables that emit again whenever the queried table changes, so
 * callers observe the data rather than poll it. Writes return Completables that run only once they
 * are subscribed. Inserts use REPLACE, so inserting a row whose primary key already exists
 * overwrites that row. In the infinite glow table, the row with id 1 acts as a temporary entry
 * that the mac and address queries skip.
 */
package com.welnezo.db.dao;

import androidx.annotation.NonNull;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.welnezo.data.LEDType;
import com.welnezo.db.entity.CbySwitch;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.db.entity.CustomFitPreset;
import com.welnezo.db.entity.InfiniteGlow;
import com.welnezo.db.entity.InfiniteGlowPreset;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;

import java.util.List;

/**
 * Room implements every annotated abstract method of this class. When a single-row query finds no
 * match, its Flowable emits nothing rather than null, and it emits only once a matching row
 * appears.
 */
@Dao
public abstract class DeviceDao
{
    ///####################### CUSTOM FIT ##########################
    @Query("SELECT * FROM CustomFit ORDER BY name Desc")
    abstract public @NonNull Flowable<List<CustomFit>> getCustomFitDeviceList();

    /**
     * Address is CustomFit's primary key, so LIMIT 1 never drops a second match. If no device has
     * this mac, nothing is emitted.
     */
    @Query("SELECT * FROM CustomFit WHERE address = :mac LIMIT 1")
    abstract public @NonNull Flowable<CustomFit> getCustomFitFromMac(String mac);

    /**
     * There is no ORDER BY, so the order of devices in the emitted list is not fixed.
     */
    @Query("SELECT * FROM CustomFit WHERE led_type = :type")
    abstract public @NonNull Flowable<List<CustomFit>> getDeviceListFromType(LEDType type);

    /**
     * Runs the same query as getCustomFitFromMac, so both methods emit the same device for a given
     * mac.
     */
    @Query("SELECT * FROM CustomFit WHERE address = :mac LIMIT 1")
    abstract public @NonNull Flowable<CustomFit> getDeviceFromMac(String mac);

    /**
     * Emits only the address column of each device of the given type. When no device has that
     * type, it emits an empty list, not nothing.
     */
    @Query("SELECT address FROM CustomFit WHERE led_type = :type")
    abstract public @NonNull Flowable<List<String>> getAddressListFromType(LEDType type);

    ///INSERT
    @Insert (onConflict = OnConflictStrategy.REPLACE)
    abstract public @NonNull Completable insertUserModel(CustomFit customFit);

    ///UPDATE
    @Update (onConflict = OnConflictStrategy.REPLACE)
    abstract public @NonNull Completable updateUserModel(CustomFit customFit);

    ///DELETE
    @Delete
    abstract public @NonNull Completable deleteUserModel(CustomFit customFit);

    ///#################### CUSTOM FIT PRESET TABLE ####################

    @Query("SELECT * FROM CustomFitPreset ORDER BY preset_name ASC")
    abstract public @NonNull Flowable<List<CustomFitPreset>> getCustomFitPresetList();

    /**
     * Custom fit presets belong to a device through preset_address, not address.
     * deletePresetListFromMac filters on the same column.
     */
    @Query("SELECT * FROM CustomFitPreset WHERE preset_address = :mac ORDER BY preset_name ASC")
    abstract public @NonNull Flowable<List<CustomFitPreset>> getPresetListFromMac(String mac);

    ///INSERT
    @Insert (onConflict = OnConflictStrategy.REPLACE)
    abstract public @NonNull Completable insertPreset(CustomFitPreset preset);

    ///UPDATE
    @Update
    abstract public @NonNull Completable updatePreset(CustomFitPreset preset);

    ///DELETE
    @Delete
    abstract public @NonNull Completable deletePreset(CustomFitPreset preset);

    ///DELETE - Delete all presets from mac
    @Query ("DELETE FROM CustomFitPreset WHERE preset_address = :mac")
    abstract public @NonNull Completable deletePresetListFromMac(String mac);

    ///#################### INFINITE GLOW DEVICE TABLE ####################

    @Query("SELECT * FROM InfiniteGlow ORDER BY name DESC")
    abstract public @NonNull Flowable<List<InfiniteGlow>> getInfiniteGlowDeviceList();

    /**
     * Matches on address with LIMIT 1, so at most one row is emitted even if several share the
     * address; the temporary row (id 1) is never the one.
     */
    @Query("SELECT * FROM InfiniteGlow WHERE address = :mac AND id != 1 LIMIT 1")
    abstract public @NonNull Flowable<InfiniteGlow> getInfiniteGlowFromMac(String mac);

    /**
     * The temporary row is the one with id 1.
     */
    @Query("SELECT * FROM InfiniteGlow WHERE id = 1 LIMIT 1")
    abstract public @NonNull Flowable<InfiniteGlow> getInfiniteGlowTemp();

    /**
     * Lists every infinite glow address but the temporary row's.
     */
    @Query("SELECT address FROM InfiniteGlow WHERE id != 1")
    abstract public @NonNull Flowable<List<String>> getInfiniteGlowAddressList();

    ///INSERT
    @Insert (onConflict = OnConflictStrategy.REPLACE)
    abstract public @NonNull Completable insertInfiniteGlow(InfiniteGlow model);

    ///UPDATE
    @Update
    abstract public @NonNull Completable updateInfiniteGlow(InfiniteGlow model);

    ///DELETE
    @Query("DELETE FROM InfiniteGlow WHERE address = :mac")
    abstract public @NonNull Completable deleteInfiniteGlowFromMac(String mac);

    ///#################### INFINITE GLOW PRESET TABLE ####################

    @Query("SELECT * FROM InfiniteGlowPreset ORDER BY name ASC")
    abstract public @NonNull Flowable<List<InfiniteGlowPreset>> getInfiniteGlowPresetList();

    /**
     * Filters on address, unlike custom fit presets, which use preset_address.
     * deleteInfiniteGlowPresetListFromMac uses the same column, so for a given mac both methods
     * act on the same rows.
     */
    @Query("SELECT * FROM InfiniteGlowPreset WHERE address = :mac ORDER BY name ASC")
    abstract public @NonNull Flowable<List<InfiniteGlowPreset>> getInfiniteGlowPresetListFromMac(String mac);

    ///INSERT
    @Insert (onConflict = OnConflictStrategy.REPLACE)
    abstract public @NonNull Completable insertInfiniteGlowPreset(InfiniteGlowPreset preset);

    ///UPDATE
    @Update
    abstract public @NonNull Completable updateInfiniteGlowPreset(InfiniteGlowPreset preset);

    ///DELETE
    @Delete
    abstract public @NonNull Completable deleteInfiniteGlowPreset(InfiniteGlowPreset preset);

    ///DELETE - Delete all presets from mac
    @Query ("DELETE FROM InfiniteGlowPreset WHERE address = :mac")
    abstract public @NonNull Completable deleteInfiniteGlowPresetListFromMac(String mac);

    ///#################### CBY SWITCH DEVICE TABLE ####################

    @Query("SELECT * FROM CbySwitch WHERE led_type = :type LIMIT 1")
    abstract public @NonNull Flowable<CbySwitch> getCbySwitch(LEDType type);

    /**
     * Lists every switch of the type sorted by name, whereas getCbySwitch emits one row of the
     * type with no ordering. Both filter on led_type, not on address.
     */
    @Query("SELECT * FROM CbySwitch WHERE led_type = :type ORDER BY name ASC")
    abstract public @NonNull Flowable<List<CbySwitch>> getCbySwitchList(LEDType type);

    ///INSERT
    @Insert (onConflict = OnConflictStrategy.REPLACE)
    abstract public @NonNull Completable insertCbySwitch(CbySwitch model);

    ///UPDATE
    @Update
    abstract public @NonNull Completable updateCbySwitch(CbySwitch madel);

    ///DELETE
    @Delete
    abstract public @NonNull Completable deleteCbySwitch(CbySwitch model);
}
