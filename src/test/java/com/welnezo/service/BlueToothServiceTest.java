/*
 * Runs BlueToothService against a device installed through FakeDevices, with "1234" stored as the
 * series password in shared preferences. The service is initialised, the series service is opened,
 * and the device is registered in BleDeviceList and connected. A password-check command is then
 * queued in BleCmdList. The test waits for the ACTION_DATA_AVAILABLE4 broadcast naming the
 * device's address, then checks the bytes the device received and that the command queue drains.
 */
package com.welnezo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.welnezo.data.BleDevice;
import com.welnezo.device.FakeDevice;
import com.welnezo.device.FakeDevices;
import com.welnezo.tools.Constant;
import com.welnezo.tools.PackageCmdData;
import com.welnezo.tools.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's BLE service against the device stand-in: a series controller connects and takes the stored password. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlueToothServiceTest {

    @After
    public void tearDown() { // the singletons outlive the test: stop the send timer, forget the device
        // The timer is cancelled first so nothing queued is sent while the device list is being
        // cleared.
        BleCmdList.getInstance().cancelSendTimer();
        BleDeviceList.getInstance().clearDeviceList();
    }

    @Test
    public void seriesConnectsAndPasswordCheckPasses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeDevice led = FakeDevices.install(app, "3,,,1234").get(0);
        // Set before the check command is built; the password bytes the device receives are
        // compared with this value below.
        SharedPreferencesUtil.setPrefString(app, Constant.SERIESPASSWORD, "1234");
        BlueToothService service = Robolectric.setupService(BlueToothService.class);
        assertTrue(service.initialize());
        BleServiceConfig.openService(3);
        BleDevice device = new BleDevice(led.address, led.name, BleServiceConfig.CAR_SERIES_SER_UUID);
        // Registered before connecting; connectState is polled on this same object.
        BleDeviceList.getInstance().addDevice(device);

        service.connectInUIThread(device);
        // Polls for up to 5 s until connectState reaches 3.
        assertTrue(FakeDevices.await(() -> device.connectState == 3, 5000));

        BleCmd cmd = new BleCmd(BleServiceConfig.CAR_SERIES_SER_UUID, BleServiceConfig.CAR_SERIES_CHA_UUID, led.address, 0, null);
        cmd.data = PackageCmdData.getSeriesBuffOfCheckPswd(app, cmd, 1, 3);
        BleCmdList.getInstance().addPasswordCmd(cmd, led.address);
        // Success is seen only as a broadcast whose pswchecksuccessaddress extra equals this
        // device's address.
        assertTrue(FakeDevices.await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                BlueToothService.ACTION_DATA_AVAILABLE4.equals(i.getAction()) && led.address.equals(i.getStringExtra("pswchecksuccessaddress"))), 5000));
        // Bytes 3 to 6 of the frame last(1) returns must spell the stored password.
        assertEquals("1234", new String(led.last(1).data, 3, 4));
        // The command must leave the queue within 2 s once the check has passed.
        assertTrue(FakeDevices.await(() -> BleCmdList.getInstance().getCmdList().isEmpty(), 2000));
    }
}
