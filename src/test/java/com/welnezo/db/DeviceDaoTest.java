/*
 * Checks that rows written through DeviceDao survive a simulated process restart: an infinite glow
 * kit with a preset, a custom fit device with edited nested LED settings and a preset, and a CBY
 * switch with one edited key. Each write goes through run, so it has finished before the next step
 * reads. After the writes, the test closes the database and clears AppDatabase's cached singleton
 * by reflection, so getInstance opens a new one. It then reads every row back through the DAO's
 * Flowables and compares field by field.
 */
package com.welnezo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.welnezo.data.LEDType;
import com.welnezo.db.dao.DeviceDao;
import com.welnezo.db.entity.CbySwitch;
import com.welnezo.db.entity.CbySwitchKey;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.db.entity.CustomFitLed;
import com.welnezo.db.entity.CustomFitPreset;
import com.welnezo.db.entity.InfiniteGlow;
import com.welnezo.db.entity.InfiniteGlowPreset;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subscribers.TestSubscriber;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceDaoTest {
    /**
     * Address keys for the custom fit and infinite glow rows; the same strings are the lookup keys
     * after the restart.
     */
    private static final String FIT = "11:22:33:44:55:66";
    private static final String GLOW = "AA:BB:CC:00:11:22";

    /**
     * Blocks the test thread until the write completes; blockingAwait rethrows the Completable's
     * error, so a failed insert fails the test here.
     */
    private static void run(Completable completable) {
        completable.subscribeOn(Schedulers.io()).blockingAwait();
    }

    @Test
    public void savedDevicesPresetsAndSwitchKeysComeBackAfterRestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceDao dao = AppDatabase.getInstance(context).deviceDao();

        run(dao.insertInfiniteGlow(new InfiniteGlow("", "", LEDType.TYPE_A_INFINITE_GLOW_01, new byte[6]))); // the working row, id 1
        // A Flowable emits the table as it is (the working row is no kit's), then again after the insert changes it.
        TestSubscriber<List<String>> addresses = dao.getInfiniteGlowAddressList().test();
        // The first emission is the table before the kit exists, so the second awaitCount can only
        // be met by the change the next insert causes.
        addresses.awaitCount(1);
        run(dao.insertInfiniteGlow(new InfiniteGlow(GLOW, "Glow", LEDType.TYPE_A_INFINITE_GLOW_04, new byte[6])));
        addresses.awaitCount(2);
        // values() holds every emission since subscribing, in order, so this checks both the empty
        // list and the list holding only GLOW.
        assertEquals(List.of(List.of(), List.of(GLOW)), addresses.values());
        // Ends the subscription so it no longer observes the table during the writes that follow.
        addresses.cancel();
        // The stored kit row is fetched so the preset is built from that row's own LED list.
        InfiniteGlow glow = dao.getInfiniteGlowFromMac(GLOW).blockingFirst();
        run(dao.insertInfiniteGlowPreset(new InfiniteGlowPreset("Warm", GLOW, glow.ledList)));

        CustomFit fit = new CustomFit(FIT, LEDType.TYPE_H_CUSTOM_FIT, new byte[] {1, 2, 3, 4, 5, 6});
        // Non-default values on the device and on nested LED fields, so the read-back proves
        // nested objects are persisted, not only top-level columns.
        fit.isReverse = true;
        fit.led2.gSensorMode = CustomFitLed.GSensorMode.CUSTOMIZATION_MODE;
        fit.led2.gSensorDirection4.enable = true;
        run(dao.insertUserModel(fit));
        // Each LED is cloned so the preset holds separate objects; the fourth LED is passed as
        // null and must come back null.
        run(dao.insertPreset(new CustomFitPreset(FIT, "Night", fit.led0.cloneLED(), fit.led1.cloneLED(),
                fit.led2.cloneLED(), null)));

        run(dao.insertCbySwitch(new CbySwitch(LEDType.TYPE_CBY_SWITCH_8, "AA:BB:CC:DD:EE", "SWITCH")));
        // The switch is read back so the edit and update act on the stored row and its key list,
        // which holds eight keys after the restart.
        CbySwitch cbySwitch = dao.getCbySwitch(LEDType.TYPE_CBY_SWITCH_8).blockingFirst();
        cbySwitch.keyList.get(3).keyName = "Fog";
        cbySwitch.keyList.get(3).keyState = CbySwitchKey.KeyState.PWM_60;
        run(dao.updateCbySwitch(cbySwitch));

        // Restart: close the database and drop the cached instance, as a new process would.
        AppDatabase.getInstance(context).close();
        // sInstance is static, so set is given null as its target; clearing it makes the next
        // getInstance build a fresh database object.
        Field instance = AppDatabase.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        dao = AppDatabase.getInstance(context).deviceDao();

        CustomFit storedFit = dao.getDeviceFromMac(FIT).blockingFirst();
        assertTrue(storedFit.isReverse);
        assertEquals(6, storedFit.password.length);
        assertEquals(CustomFitLed.GSensorMode.CUSTOMIZATION_MODE, storedFit.led2.gSensorMode);
        assertTrue(storedFit.led2.gSensorDirection4.enable);
        assertEquals(List.of(FIT), dao.getAddressListFromType(LEDType.TYPE_H_CUSTOM_FIT).blockingFirst());
        CustomFitPreset preset = dao.getPresetListFromMac(FIT).blockingFirst().get(0);
        assertEquals("Night", preset.presetName);
        assertEquals("2", preset.led1.name);
        // A null LED slot in a preset must stay null, not turn into a default LED.
        assertEquals(null, preset.led3);

        InfiniteGlow storedGlow = dao.getInfiniteGlowFromMac(GLOW).blockingFirst();
        assertEquals(LEDType.TYPE_A_INFINITE_GLOW_04, storedGlow.ledType);
        assertEquals(18, storedGlow.ledList.get(1).length);
        assertEquals("Warm", dao.getInfiniteGlowPresetListFromMac(GLOW).blockingFirst().get(0).name);

        // A different query from the getCbySwitch used before the restart, so this also shows the
        // list query sees the updated keys.
        CbySwitch storedSwitch = dao.getCbySwitchList(LEDType.TYPE_CBY_SWITCH_8).blockingFirst().get(0);
        assertEquals(8, storedSwitch.keyList.size());
        assertEquals("Fog", storedSwitch.keyList.get(3).keyName);
        assertEquals(CbySwitchKey.KeyState.PWM_60, storedSwitch.keyList.get(3).keyState);
    }
}
