/*
 * Runs a multi-step BLE "auto sync" that hands LED presets to a switch controller. startSyncSwitch
 * or startSyncLED works out which LED MACs to sync and stores them in syncMacArray, then
 * pairingStep1 queues the first command to the controller at switchMac. After that, each broadcast
 * action handled in onReceive moves the process one step: step 2 sends the MAC list, step 3 sends
 * one LED's preset at a time, step 4 ends the session, and finish either starts a new round or
 * closes the progress dialog. syncMacArray, switchMac, currentModelTemp and the paired database
 * are static, so every instance of this receiver reads and changes the same values. init must run
 * before a sync starts, because the steps depend on selectedBleCmdList, selectLedType and jni.
 */
package com.welnezo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.welnezo.data.BleDevice;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.jni.TypesJni;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.tools.Constant;
import com.welnezo.tools.Datagram;
import com.welnezo.tools.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every command built here is 20 bytes. Byte 0 is an opcode, and byte 19 holds the low 8 bits of
 * the unsigned sum of bytes 1 to 18. For example, if bytes 1 to 3 are 0x00, 0xAA and 0xBB, the sum
 * is 0x165, so byte 19 is 0x65.
 */
public class SwitchAutoSyncClass extends BroadcastReceiver {
    /**
     * Created on first use by whichever entry point runs first, then shared by every instance. Its
     * rows 1 to 3 each hold up to three LED MACs paired with the controller.
     */
    private static SwitchPairedDatabase switchPairedDatabase;
    /**
     * local activity intent
     */
    private HomeActivity homeActivity;
    /**
     * Only the first non-null activity in showMessage's fixed order gets the dialog calls.
     * homeActivity is also used by pairingFinish to move to the next switch index.
     */
    private HubActivity hubActivity;
    private DomeActivity domeActivity;
    private LightBarActivity lightBarActivity;
    private SeriesActivity seriesActivity;
    private UnderGlowActivity underGlowActivity;
    private ProSeriesActivity proSeriesActivity;

    /**
     * auto sync switch variables
     */
    private String TAG = "Type_S_LED";
    private String CLASS_NAME = "SwitchAutoSyncClass - ";
    /**
     * Target address for every queued command. It keeps its last value, or the all-zero default,
     * when init finds no connected controller.
     */
    private static String switchMac = "00:00:00:00:00:00";
    private BleCmdList selectedBleCmdList;
    /**
     * Chooses the type byte and password in pairingStep1 and the preset builder in pairingStep3.
     * Values 0, 1, 2, 3, 5 and 7 are handled; any other value leaves those bytes zero.
     */
    private int selectLedType;
    private static UserModel currentModelTemp;
    /**
     * Queue of LED MACs still waiting to be synced. pairingStep2 reads it without changing it,
     * pairingStep3 takes entries off the front, and pairingFinish checks whether any are left.
     */
    private static ArrayList<String> syncMacArray;
    /**
     * Index into currentModelTemp.led of the LED being sent. If no LED matches, the value from the
     * previous send is kept.
     */
    private int settingIndex;
    private TypesJni jni;
    /**
     * Counts step 3 sends in the current round. It is reset in pairingStep1, and once it reaches
     * 3, step 3 skips to step 4.
     */
    private int step3Count;

    /**
     * This is for switching page change Activity, only non-null activities are kept
     */
    public void intentActivity(HomeActivity homeActivity, HubActivity hubActivity, DomeActivity domeActivity, LightBarActivity lightBarActivity,
                               SeriesActivity seriesActivity, UnderGlowActivity underGlowActivity, ProSeriesActivity proSeriesActivity) {
        // A null argument leaves the field as it was, so calling this again with nulls never
        // clears a page that was registered earlier.
        if (homeActivity != null) {
            this.homeActivity = homeActivity;
        }
        if (hubActivity != null) {
            this.hubActivity = hubActivity;
        }
        if (domeActivity != null) {
            this.domeActivity = domeActivity;
        }
        if (lightBarActivity != null) {
            this.lightBarActivity = lightBarActivity;
        }
        if (seriesActivity != null) {
            this.seriesActivity = seriesActivity;
        }
        if (underGlowActivity != null) {
            this.underGlowActivity = underGlowActivity;
        }
        if (proSeriesActivity != null) {
            this.proSeriesActivity = proSeriesActivity;
        }
    }

    /**
     * Use to get realtime switch controller broadcast message
     *
     * @param context context
     * @return IntentFilter
     */
    public IntentFilter addSwitchControllerBroadcastReceiver(Context context) {
        // Creates the shared database lazily, so the filter can be built before any sync method
        // has run.
        if (switchPairedDatabase == null) {
            switchPairedDatabase = new SwitchPairedDatabase(context, "switchPairedItem", null, 1);
        }
        // The five actions here are exactly the ones onReceive dispatches on.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("pairing_step_2");
        intentFilter.addAction("pairing_step_3");
        intentFilter.addAction("pairing_step_4");
        intentFilter.addAction("pairing_finish");
        intentFilter.addAction("pairing_fail");
        return intentFilter;
    }

    /**
     * Keeps the sync settings and looks up the MAC of the connected switch controller
     */
    public void init(Context context, int selectLedType, BleCmdList selectedBleCmdList, BleDeviceList bleDevices, UserModel currentModelTemp, TypesJni jni) {
        // These values are read later, from broadcast callbacks. They must be set here before any
        // pairing step runs.
        this.selectLedType = selectLedType;
        this.selectedBleCmdList = selectedBleCmdList;
        // currentModelTemp is static, so this assignment changes the model seen by every instance.
        this.currentModelTemp = currentModelTemp;
        this.jni = jni;
        for (int i = 0; i < bleDevices.getAllDeviceList().size(); i++) {
            BleDevice bleDevice = bleDevices.getAllDeviceList().get(i);
            // Takes the first device with ledType 4 whose connect() call returns true, and stops
            // searching there.
            if (bleDevice.ledType == 4) {
                if (bleDevice.mBluetoothGatt != null && bleDevice.mBluetoothGatt.connect()) {
                    switchMac = bleDevice.mac;
                    Log.d(TAG, CLASS_NAME + "init -> switchMac:" + switchMac);
                    return;
                }
            }
        }
        // Reached only when no such device was found. switchMac then stays unchanged.
        if (context != null) {
            Log.e(TAG, CLASS_NAME + "init -> " + context.getString(R.string.switch_controller_not_connected));
        }
    }

    /**
     * @param context context
     * @param macArray Selected MAC array
     * @param selectSwitchIndex Selected LED type index
     * @return false - syncMacArray size == 0 , true - go to sync setting data
     */
    public boolean startSyncSwitch(Context context, ArrayList<String> macArray, int selectSwitchIndex) {
        // Check the switch controller is in different page, check fail when switch controller connection is disable
        if (!HomeActivity.switchConnection && context != null) {
            Log.e(TAG, CLASS_NAME + "startSyncSwitch -> " + context.getString(R.string.switch_controller_not_connected));
            return false;
        }

        if (switchPairedDatabase == null) {
            switchPairedDatabase = new SwitchPairedDatabase(context, "switchPairedItem", null, 1);
        }

        // On an empty database, three empty rows are seeded for switches 1 to 3 and false is
        // returned. This means the first call on a fresh install never starts a sync.
        if (switchPairedDatabase.count() == 0) {
            switchPairedDatabase.add(1, 4, "00:00:00:00:00:00", "00:00:00:00:00:00", "00:00:00:00:00:00", switchMac);
            switchPairedDatabase.add(2, 4, "00:00:00:00:00:00", "00:00:00:00:00:00", "00:00:00:00:00:00", switchMac);
            switchPairedDatabase.add(3, 4, "00:00:00:00:00:00", "00:00:00:00:00:00", "00:00:00:00:00:00", switchMac);
            return false;
        } else {
            if (syncMacArray == null) {
                syncMacArray = new ArrayList<String>();
            } else {
                syncMacArray.clear();
            }
            // Switch indexes 4, 5 and 6 map to database rows 1, 2 and 3. For example,
            // selectSwitchIndex 5 reads row 2.
            SwitchPairedInformation mSwitchInfo = switchPairedDatabase.querySwitchPairedInformation(selectSwitchIndex - 3);
            // The all-zero MAC marks an empty slot. Only filled slots are queued, in slot order,
            // so at most three MACs are queued.
            if (!mSwitchInfo.MacAddress1.equals("00:00:00:00:00:00")) {
                syncMacArray.add(mSwitchInfo.MacAddress1);
            }
            if (!mSwitchInfo.MacAddress2.equals("00:00:00:00:00:00")) {
                syncMacArray.add(mSwitchInfo.MacAddress2);
            }
            if (!mSwitchInfo.MacAddress3.equals("00:00:00:00:00:00")) {
                syncMacArray.add(mSwitchInfo.MacAddress3);
            }
            Log.d(TAG, CLASS_NAME + "startSyncSwitch -> macArray:" + macArray + " syncMacArray:" + syncMacArray);
            // macArray appears only in the log here. The queue comes entirely from the selected
            // database row.
            if (syncMacArray.size() == 0) {
                Log.e(TAG, CLASS_NAME + "startSyncSwitch -> syncMacArray is 0, do not need to sync");
                return false;
            } else {
                // The index is passed on so that pairingStep1 can write it into byte 1 of the
                // setup command.
                pairingStep1(context, selectSwitchIndex);
                return true;
            }
        }
    }

    /**
     * To check which switch controller need to sync, and start sync
     *
     * @param context   context
     * @param macArray selected MAC array
     * @return true - start sync, false - syncMacArray size == 0 or sync not possible
     */
    public boolean startSyncLED(Context context, ArrayList<String> macArray) {
        BleCmd bleCmd = new BleCmd("8D96A001-0108-64C2-0001-9ACC4838521C", "8D96B001-0108-64C2-0001-9ACC4838521C", 0, null);
        BleDevice bleDevice = null;
        // The controller check also fails when the command resolves to a known device whose
        // isChecked() is false.
        if (bleCmd.devMac != null) {
            bleDevice = BleDeviceList.getInstance().getDevice(bleCmd.devMac);
        }
        // Check the switch controller is in different page or when switch controller connection is disable
        if (!HomeActivity.switchConnection && context != null || (bleDevice != null && !bleDevice.isChecked())) {
            Log.e(TAG, CLASS_NAME + "startSyncLED -> " + context.getString(R.string.switch_controller_not_connected));
            return false;
        }

        if (switchPairedDatabase == null) {
            switchPairedDatabase = new SwitchPairedDatabase(context, "switchPairedItem", null, 1);
        }

        // Seeds the same three empty rows as startSyncSwitch and returns false, so a fresh
        // database never syncs on the first call.
        if (switchPairedDatabase.count() == 0) {
            switchPairedDatabase.add(1, 4, "00:00:00:00:00:00", "00:00:00:00:00:00", "00:00:00:00:00:00", switchMac);
            switchPairedDatabase.add(2, 4, "00:00:00:00:00:00", "00:00:00:00:00:00", "00:00:00:00:00:00", switchMac);
            switchPairedDatabase.add(3, 4, "00:00:00:00:00:00", "00:00:00:00:00:00", "00:00:00:00:00:00", switchMac);
            return false;
        } else {
            if (syncMacArray == null) {
                syncMacArray = new ArrayList<String>();
            } else {
                syncMacArray.clear();
            }
            // Database rows are 1-based, so query index+1 is used. Each selected MAC that appears
            // in any slot of any row is queued once, in macArray order. For example, macArray [A,
            // B], with row 1 holding A and row 2 holding A and B, gives [A, B].
            for (int index = 0; index < switchPairedDatabase.count(); index++) {
                SwitchPairedInformation mSwitchInfo = switchPairedDatabase.querySwitchPairedInformation(index + 1);
                for (int i = 0; i < macArray.size(); i++) {
                    if (macArray.get(i).equals(mSwitchInfo.MacAddress1) || macArray.get(i).equals(mSwitchInfo.MacAddress2) || macArray.get(i).equals(mSwitchInfo.MacAddress3)) {
                        int j = 0;
                        // Linear duplicate check. When the loop runs to the end without a break, j
                        // equals the size and the MAC is new.
                        for (j = 0; j < syncMacArray.size(); j++) {
                            if (macArray.get(i).equals(syncMacArray.get(j))) {
                                break;
                            }
                        }
                        if (j == syncMacArray.size()) {
                            syncMacArray.add(macArray.get(i));
                        }
                    }
                }
            }
            Log.d(TAG, CLASS_NAME + "startSyncLED -> macArray:" + macArray + " syncMacArray:" + syncMacArray);
            if (syncMacArray.size() == 0) {
                Log.e(TAG, CLASS_NAME + "startSyncLED -> syncMacArray is 0, do not need to sync");
                return false;
            } else {
                // Index 0 leaves byte 1 of the setup command as 0, unlike the per-switch path.
                pairingStep1(context, 0);
                return true;
            }
        }
    }

    /**
     * Use to set sw controller LED type and password, then it will start auto sync
     *
     * @param context          content
     * @param selectSwitchIndex Selected LED type index
     */
    private void pairingStep1(Context context, int selectSwitchIndex) {
        // Starts a new round with step 3 allowed to send three presets again. The dialog is shown
        // until pairingFinish or pairingFail hides it.
        step3Count = 0;
        showMessage(true);

        BleCmd bleCmd = new BleCmd("8D96A001-0108-64C2-0001-9ACC4838521C", "8D96B001-0108-64C2-0001-9ACC4838521C", 0, null);
        byte[] ledSetData = new byte[20];
        // Byte 1 is the switch index: 0, 4, 5 or 6 are copied as is, and any other index leaves it
        // at 0.
        ledSetData[0] = (byte) 0xF1;
        switch (selectSwitchIndex) {
            case 0:
                ledSetData[1] = 0;
                break;
            case 4:
                ledSetData[1] = 4;
                break;
            case 5:
                ledSetData[1] = 5;
                break;
            case 6:
                ledSetData[1] = 6;
                break;
            default:
                break;
        }
        // Byte 2 is the LED type code. Type 0 sends 1, type 1 sends 2, type 2 sends 3, and types
        // 3, 5 and 7 all send 4, each reading its own stored password. Types 0 and 1 send no
        // password.
        switch (selectLedType) {
            case 0:
                ledSetData[2] = 1;
                break;
            case 1:
                ledSetData[2] = 2;
                break;
            case 2:
                ledSetData[2] = 3;
                // get password from SharedPreferences and covert to byte
                String lightBarPw = SharedPreferencesUtil.getPrefString(context, Constant.LIGHTBARPASSWORD, "");
                // The password bytes are copied from byte 3 onward. An empty stored value copies
                // nothing and leaves those bytes zero.
                byte passwordLightBar[] = lightBarPw.getBytes();
                Log.d(TAG, CLASS_NAME + "pairingStep1 -> LED_LIGHTBAR...password length:" + passwordLightBar.length);
                for (int k = 0; k < passwordLightBar.length; k++) {
                    ledSetData[3 + k] = passwordLightBar[k];
                }
                break;
            case 3:
                ledSetData[2] = 4;
                // get password from SharedPreferences and covert to byte
                String seriesPw = SharedPreferencesUtil.getPrefString(context, Constant.SERIESPASSWORD, "");
                byte passwordSeries[] = seriesPw.getBytes();
                Log.d(TAG, CLASS_NAME + "pairingStep1 -> LED_SERIES...password length:" + passwordSeries.length);
                for (int k = 0; k < passwordSeries.length; k++) {
                    ledSetData[3 + k] = passwordSeries[k];
                }
                break;
            case 7:
                ledSetData[2] = 4;
                // get password from SharedPreferences and covert to byte
                String underGlowPw = SharedPreferencesUtil.getPrefString(context, Constant.UNDERGLOWPASSWORD, "");
                byte passwordUnderGlow[] = underGlowPw.getBytes();
                Log.d(TAG, CLASS_NAME + "pairingStep1 -> LED_UNDER_GLOW...password length:" + passwordUnderGlow.length);
                for (int k = 0; k < passwordUnderGlow.length; k++) {
                    ledSetData[3 + k] = passwordUnderGlow[k];
                }
                break;
            case 5:
                ledSetData[2] = 4;
                // get password from SharedPreferences and covert to byte
                String proSeriesPw = SharedPreferencesUtil.getPrefString(context, Constant.PROSERIESPASSWORD, "");
                byte passwordProSeries[] = proSeriesPw.getBytes();
                Log.d(TAG, CLASS_NAME + "pairingStep1 -> LED_PRO_SERIES...password length:" + passwordProSeries.length);
                for (int k = 0; k < passwordProSeries.length; k++) {
                    ledSetData[3 + k] = passwordProSeries[k];
                }
                break;
        }
        // Byte 19 is still 0 at this point, so adding the sum gives the usual checksum, truncated
        // to 8 bits by the byte cast.
        int checkSum = 0;
        for (int i = 1; i < ledSetData.length - 1; i++) {
            checkSum += ledSetData[i] & 0xFF;
        }
        ledSetData[19] = (byte) (ledSetData[19] + checkSum);
        Log.d(TAG, CLASS_NAME + "pairingStep1 -> check setData, switch:" + ledSetData[1] + " type:" + ledSetData[2]);
        bleCmd.data = ledSetData;
        // addTopCmd is used for every step, so each pairing command goes to the controller's
        // command list ahead of commands already waiting.
        selectedBleCmdList.addTopCmd(bleCmd, switchMac);
    }

    /**
     * Use to maintain switch controller pair with LED mac until get error callback,
     * and go to the next step
     */
    private void pairingStep2() {
        Log.d(TAG, CLASS_NAME + "pairingStep2 -> start !!!!!!!!!!!");
        BleCmd bleCmd = new BleCmd("8D96A001-0108-64C2-0001-9ACC4838521C", "8D96B001-0108-64C2-0001-9ACC4838521C", 0, null);

        byte[] ledSetData = new byte[20];
        // Opcode 0xF2 carries up to three 6-byte MACs, filling bytes 1 to 6, 7 to 12 and 13 to 18.
        ledSetData[0] = (byte) 0xF2;

        for (int i = 0; i < syncMacArray.size(); i++) {
            int index = 0;
            String mac = syncMacArray.get(i);
            // Removing the colons leaves 12 hex digits, which are read two at a time. For example,
            // "AA:BB:CC:DD:EE:FF" becomes the byte strings "AA", "BB" and so on up to "FF".
            mac = mac.replace(":", "");
            Log.d(TAG, CLASS_NAME + "pairingStep2 -> i:" + i + " mac:" + mac);
            String macSetByte[] = new String[6];
            for (int j = 0; j < 6; j++) {
                macSetByte[j] = String.format("%s%s", mac.charAt(index), mac.charAt(index + 1));
                index += 2;
            }
            // Only queue positions 0, 1 and 2 have byte slots. A fourth or later MAC from
            // startSyncLED is parsed but not written.
            switch (i) {
                case 0:
                    for (int j = 0; j < 6; j++) {
                        ledSetData[j + 1] = (byte) Integer.parseInt(macSetByte[j], 16);
                    }
                    break;
                case 1:
                    for (int j = 0; j < 6; j++) {
                        ledSetData[j + 7] = (byte) Integer.parseInt(macSetByte[j], 16);
                    }
                    break;
                case 2:
                    for (int j = 0; j < 6; j++) {
                        ledSetData[j + 13] = (byte) Integer.parseInt(macSetByte[j], 16);
                    }
                    break;
            }
        }
        // set checksum
        int checkSum = 0;
        for (int i = 1; i < ledSetData.length - 1; i++) {
            checkSum += ledSetData[i] & 0xFF;
        }
        ledSetData[19] = (byte) checkSum;
        String data = Datagram.byteArrayToString(ledSetData);
        Log.d(TAG, CLASS_NAME + "pairingStep2 -> check setData:" + data);
        bleCmd.data = ledSetData;
        selectedBleCmdList.addTopCmd(bleCmd, switchMac);
    }

    /**
     * Use to send LED setting data to sw controller, each time it sends
     * the setting data of one LED and then waits for the callback to go to the next step
     */
    private void pairingStep3() {
        Log.d(TAG, CLASS_NAME + "pairingStep3 -> start !!!!!!!!!!!");
        String pairingMac = null;

        // Takes at most one MAC per call and at most three per round. When the queue is empty or
        // the cap is reached, pairingMac stays null and the session ends through step 4.
        if (step3Count < 3) {
            if (syncMacArray.size() > 0) {
                pairingMac = syncMacArray.get(0);
                syncMacArray.remove(0);
            }
            step3Count++;
        }
        if (pairingMac != null) {
            // The clone is used only by the type 0 native call. The other types read
            // currentModelTemp or its LED directly.
            UserModel model = currentModelTemp.userModelClone();
            BleCmd bleCmd = new BleCmd("8D96A001-0108-64C2-0001-9ACC4838521C", "8D96B001-0108-64C2-0001-9ACC4838521C", 0, null);
            byte[] ledSetData = new byte[20];
            for (int i = 0; i < currentModelTemp.led.size(); i++) {
                // LED entries are matched by uuid against the MAC. When several match, the last
                // one wins.
                if (pairingMac.equals(currentModelTemp.led.get(i).uuid)) {
                    settingIndex = i;
                }
            }
            LedModel tempModel = currentModelTemp.led.get(settingIndex);
            // command used only to build the LED setting data, the data is sent through bleCmd
            BleCmd settingCmd;
            // settingCmd only serves to build the 20-byte preset. Only its data is copied into
            // bleCmd, which always uses the same UUID pair as the other pairing steps.
            switch (selectLedType) {
                case 0:
                    settingCmd = new BleCmd("8D96A001-0003-64C2-0001-9ACC4838521C", "8D96B001-0003-64C2-0001-9ACC4838521C", 0, null);
                    // The native call fills settingCmd.data from the model. Byte 3 is then
                    // overwritten, so byte 19 has to be recalculated after it.
                    jni.csGetTypesSendData(model, settingCmd.data, (byte) 0);
                    Log.d(TAG, CLASS_NAME + "pairingStep3 -> LED_TYPES setting data:" + Datagram.byteArrayToString(settingCmd.data));
                    // set index
                    settingCmd.data[3] = (byte) 0xF;
                    // set checksum
                    settingCmd.data[19] = 0;
                    for (int i = 1; i < settingCmd.data.length - 1; i++) {
                        // Compound assignment to a byte truncates on every addition, so the final
                        // value is still the low 8 bits of the sum.
                        settingCmd.data[19] += settingCmd.data[i] & 0xFF;
                    }
                    Log.d(TAG, CLASS_NAME + "pairingStep3 -> LED_TYPES setting data:" + Datagram.byteArrayToString(settingCmd.data));
                    for (int i = 0; i < settingCmd.data.length; i++) {
                        ledSetData[i] = (byte) (settingCmd.data[i] & 0xFF);
                    }
                    break;
                case 1:
                    settingCmd = new BleCmd("8D96A001-0004-64C2-0001-9ACC4838521C", "8D96B002-0004-64C2-0001-9ACC4838521C", tempModel.uuid, 0, null);
                    // This type is filled from the full model and the matched LED index. The sum
                    // of bytes 1 to 18 is then added to whatever byte 19 the native call left.
                    jni.csGetTopsSendData(currentModelTemp, settingIndex, settingCmd.data, (byte) 0);
                    for (int i = 0; i < settingCmd.data.length; i++) {
                        ledSetData[i] = (byte) (settingCmd.data[i] & 0xFF);
                    }
                    // set checksum
                    int checkSum = 0;
                    for (int i = 1; i < ledSetData.length - 1; i++) {
                        checkSum += ledSetData[i] & 0xFF;
                    }
                    ledSetData[19] = (byte) (ledSetData[19] + checkSum);
                    break;
                case 2:
                    settingCmd = new BleCmd("8D96A001-0005-64C2-0001-9ACC4838521C", "8D96B001-0005-64C2-0001-9ACC4838521C", tempModel.uuid, 0, null);
                    settingCmd.data = getLightBarSettingData(tempModel);
                    for (int i = 0; i < settingCmd.data.length; i++) {
                        ledSetData[i] = (byte) (settingCmd.data[i] & 0xFF);
                    }
                    break;
                case 7:
                    settingCmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", tempModel.uuid, 0, null);
                    settingCmd.data = getUnderGlowSettingData(currentModelTemp);
                    for (int i = 0; i < settingCmd.data.length; i++) {
                        ledSetData[i] = (byte) (settingCmd.data[i] & 0xFF);
                    }
                    break;
                case 5:
                    // A uuid that matches a listed 0109 device picks the first command, and any
                    // other uuid picks the second. Both paths build the preset with
                    // getSeriesSettingData.
                    if (isFdProSeries(tempModel.uuid)) {
                        settingCmd = new BleCmd("8D96A001-0109-64C2-0001-9ACC4838521C", "8D96B001-0109-64C2-0001-9ACC4838521C", tempModel.uuid, 0, null);
                        settingCmd.data = getSeriesSettingData(tempModel);
                        for (int i = 0; i < settingCmd.data.length; i++) {
                            ledSetData[i] = (byte) (settingCmd.data[i] & 0xFF);
                        }
                    } else {
                        settingCmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", tempModel.uuid, 0, null);
                        settingCmd.data = getSeriesSettingData(tempModel);
                        for (int i = 0; i < settingCmd.data.length; i++) {
                            ledSetData[i] = (byte) (settingCmd.data[i] & 0xFF);
                        }
                    }
                    break;
                case 3:
                    settingCmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", tempModel.uuid, 0, null);
                    settingCmd.data = getSeriesSettingData(tempModel);
                    for (int i = 0; i < settingCmd.data.length; i++) {
                        ledSetData[i] = (byte) (settingCmd.data[i] & 0xFF);
                    }
                    break;
            }
            // If selectLedType matched no case, ledSetData is still all zero and is queued that
            // way.
            String data = Datagram.byteArrayToString(ledSetData);
            Log.d(TAG, CLASS_NAME + "pairingStep3 -> check setData:" + data);
            bleCmd.data = ledSetData;
            selectedBleCmdList.addTopCmd(bleCmd, switchMac);
        } else {
            // Step 4 is called directly, without a broadcast, to close the session.
            Log.e(TAG, CLASS_NAME + "pairingStep3 -> 4.pairingMac is null...try to end auto sync");
            pairingStep4();
        }
    }
    /**
     * Opcode 0x42 preset. When the LED is off, bytes 1 to 18 stay zero and the checksum is 0. When
     * it is on, the mode's low byte, brightness, color index and speed go into bytes 3, 4, 6 and
     * 7.
     */
    private byte[] getLightBarSettingData(LedModel ledModel){
        byte[] lightBarPreset = new byte[20];
        Arrays.fill(lightBarPreset, (byte) 0);
        lightBarPreset[0] = 0x42;
        if(ledModel.isOn != 0) {
            lightBarPreset[1] = (byte) 0;
            lightBarPreset[2] = 0;
            lightBarPreset[3] = (byte) (ledModel.mode & 0xFF);
            lightBarPreset[4] = (byte) ledModel.brightness;
            lightBarPreset[5] = 0;
            lightBarPreset[6] = (byte) ledModel.colorIndex;
            lightBarPreset[7] = (byte) ledModel.speed;
        }
        int checkSum = 0;
        for (int i = 1; i < lightBarPreset.length - 1; i++) {
            checkSum += (lightBarPreset[i] & 0xFF);
        }
        lightBarPreset[19] = (byte) (checkSum & 0xFF);

        return lightBarPreset;
    }

    /**
     * Opcode 0x45 preset for a single LED. Byte 3 packs the mode's top byte into the high nibble.
     * Groups 6, 7 and 8 add their sub-pattern from mode bytes 2, 1 and 0 respectively; for
     * example, mode 0x06030000 gives (6<<4)+3 = 0x63.
     */
    private byte[] getSeriesSettingData(LedModel ledModel){
        byte[] seriesPreset = new byte[20];
        Arrays.fill(seriesPreset, (byte) 0);
        seriesPreset[0] = (byte) 0x45;
        if(ledModel.isOn != 0) {
            seriesPreset[1] = 0;
            seriesPreset[2] = 0;
            if(((ledModel.mode >> 24) & 0xFF) == 6){
                seriesPreset[3] = (byte) ((((ledModel.mode >> 24) & 0xFF) << 4) + ((ledModel.mode >> 16) & 0xFF));
            }else if(((ledModel.mode >> 24) & 0xFF) == 7){
                seriesPreset[3] = (byte) ((((ledModel.mode >> 24) & 0xFF) << 4) + ((ledModel.mode >> 8) & 0xFF));
            }else if(((ledModel.mode >> 24) & 0xFF) == 8){
                seriesPreset[3] = (byte) ((((ledModel.mode >> 24) & 0xFF) << 4) + (ledModel.mode & 0xFF));
            }else {
                seriesPreset[3] = (byte) (((ledModel.mode >> 24) & 0xFF) << 4);
            }
            // Brightness is cast to a signed byte and then scaled. For example, 100 becomes 60
            // (0.6), 80 (0.8) or 70 (0.7) depending on the kit flags and, for group 1, on
            // colorIndex.
            if (ledModel.isSmartExteriorKit) {
                if (((ledModel.mode >> 24) & 0xFF) == 1
                        && (ledModel.colorIndex % 4 != 0 || ledModel.colorIndex == 48)) {
                    seriesPreset[4] = (byte) (0.6 * (byte)ledModel.brightness);
                } else {
                    seriesPreset[4] = (byte) (0.8 * (byte)ledModel.brightness);
                }
            } else if (ledModel.isSmartFogLight) {
                seriesPreset[4] = (byte) (0.7 * (byte)ledModel.brightness);
            } else {
                seriesPreset[4] = (byte) ledModel.brightness ;
            }
            // Speed is inverted before sending, so a stored speed of 30 is sent as 70.
            seriesPreset[5] = (byte) (100 - ledModel.speed);
            seriesPreset[6] = (byte) ledModel.colorIndex;
            seriesPreset[7] = (byte) ledModel.length;
        }
        int checkSum = 0;
        for (int i = 1; i < seriesPreset.length - 1; i++) {
            checkSum += (seriesPreset[i] & 0xFF);
        }
        seriesPreset[19] = (byte) (checkSum & 0xFF);

        return seriesPreset;
    }

    /**
     * Opcode 0x45 preset covering the whole model. LED i takes four bytes starting at 3+4i:
     * pattern, brightness, speed and color. With four LEDs the last one ends at byte 18, just
     * before the checksum.
     */
    private byte[] getUnderGlowSettingData(UserModel userModel){
        byte[] underGlowPreset = new byte[20];
        Arrays.fill(underGlowPreset, (byte) 0);
        underGlowPreset[0] = 0x45;
        underGlowPreset[1] = 0;
        underGlowPreset[2] = 0;
        // at most 4 LEDs, 4 bytes each
        for (int i = 0; i < userModel.led.size() && i < 4; i++) {
            LedModel ledModel = userModel.led.get(i);
            int pattern = 0;
            // Group 6, 7 or 8 adds its sub-pattern as in getSeriesSettingData. Group 5 is sent as
            // 16, except for an exterior kit with the hardware mic enabled, which keeps 5*16 = 80.
            if (((ledModel.mode >> 24) & 0xFF) == 6){
                pattern = ((ledModel.mode >> 24) & 0xFF) * 16 + ((ledModel.mode >> 16) & 0xFF);
            }else if (((ledModel.mode >> 24) & 0xFF) == 7){
                pattern = ((ledModel.mode >> 24) & 0xFF) * 16 + ((ledModel.mode >> 8) & 0xFF);
            }else if (((ledModel.mode >> 24) & 0xFF) == 8){
                pattern = ((ledModel.mode >> 24) & 0xFF) * 16 + (ledModel.mode & 0xFF);
            }else {
                if (ledModel.isSmartExteriorKit && ledModel.isHardwareMicEnable) {
                    pattern = ((ledModel.mode >> 24) & 0xFF) * 16;
                } else if (((ledModel.mode >> 24) & 0xFF) == 5) {
                    pattern = 16;
                } else {
                    pattern = ((ledModel.mode >> 24) & 0xFF) * 16;
                }
            }
            int brightness = 0;
            if (ledModel.isSmartExteriorKit) {
                if (((ledModel.mode >> 24) & 0xFF) == 1
                        && (ledModel.colorIndex % 4 != 0 || ledModel.colorIndex == 48)) {
                    brightness = (int) (0.6 * (byte) ledModel.brightness);
                } else {
                    brightness = (int) (0.8 * (byte) ledModel.brightness);
                }
            } else if (ledModel.isSmartFogLight) {
                brightness = (int) (0.7 * (byte) ledModel.brightness);
            } else {
                brightness = ledModel.brightness;
            }
            int speed = 100 - ledModel.speed;
            if (i == 0) {
                underGlowPreset[5] = (byte) (100 - ledModel.speed);
                underGlowPreset[6] = (byte) ledModel.colorIndex;
                underGlowPreset[7] = (byte) ledModel.length;
            }
            int mColorIndex = ledModel.colorIndex;
            boolean isOn = ledModel.isOn == 1;
            boolean isSelected = isOn && ledModel.isSelected == 1;
            underGlowPreset[(i * 4) + 3] = (byte) pattern;
            // The high bit of the brightness byte flags on, and the low 7 bits hold the value. For
            // example, brightness 80 with the LED on gives 0x50|0x80 = 0xD0.
            underGlowPreset[(i * 4) + 4] = (byte) ((brightness & 0x7f) | (isOn ? 0x80 : 0));
            // The high bit flags an LED that is both on and selected. The low 7 bits hold the
            // inverted speed.
            underGlowPreset[(i * 4) + 5] = (byte) ((speed & 0x7f) | (isSelected ? 0x80 : 0));
            underGlowPreset[(i * 4) + 6] = (byte) mColorIndex;
        }
        int checkSum = 0;
        for (int i = 1; i < underGlowPreset.length - 1; i++) {
            checkSum += (underGlowPreset[i] & 0xFF);
        }
        underGlowPreset[19] = (byte) (checkSum & 0xFF);

        return underGlowPreset;
    }

    /**
     * Ends auto sync on the switch controller
     */
    private void pairingStep4() {
        Log.d(TAG, CLASS_NAME + "pairingStep4 -> start !!!!!!!!!!!");
        BleCmd bleCmd = new BleCmd("8D96A001-0108-64C2-0001-9ACC4838521C", "8D96B001-0108-64C2-0001-9ACC4838521C", 0, null);
        byte[] ledSetData = new byte[20];
        // Opcode 0xF4 with fixed bytes 0, 0xAA and 0xBB, which gives a checksum of 0x65.
        ledSetData[0] = (byte) 0xF4;
        ledSetData[1] = (byte) 0;
        ledSetData[2] = (byte) 0xAA;
        ledSetData[3] = (byte) 0xBB;
        // set checksum
        int checkSum = 0;
        for (int i = 1; i < ledSetData.length - 1; i++) {
            checkSum += ledSetData[i] & 0xFF;
        }
        ledSetData[19] = (byte) checkSum;
        String data = Datagram.byteArrayToString(ledSetData);
        Log.d(TAG, CLASS_NAME + "pairingStep4 -> check setData:" + data);
        bleCmd.data = ledSetData;
        selectedBleCmdList.addTopCmd(bleCmd, switchMac);
    }

    /**
     * Check remaining syncMacArray size, it will continue pairingStep1 if it's not 0,
     * otherwise it continues with the next switch index or hides the dialog
     *
     * @param context content
     */
    private void pairingFinish(Context context) {
        Log.d(TAG, CLASS_NAME + "pairingFinish -> Auto sync Finish !!!!!!!!!!!");
        // MACs left after three presets start another round from pairingStep1, with step3Count
        // reset and switch index 0.
        if (syncMacArray.size() != 0) {
            Log.d(TAG, CLASS_NAME + "pairingFinish -> syncMacArray size is not 0, syncMacArray:" + syncMacArray + ", start to pairingStep1");
            pairingStep1(context, 0);
        } else {
            if (homeActivity != null) {
                // With a home page registered, indexes below 6 are advanced and home restarts the
                // sync. The method returns without hiding the dialog, so the dialog stays open
                // across switches.
                if (homeActivity.switchSyncIndex < 6) {
                    homeActivity.switchSyncIndex++;
                    homeActivity.startAutoSync();
                    return;
                } else {
                    HomeActivity.getSwitchPairedInformation(switchMac);
                }
            }
            // Reached when nothing is left to sync, either with no home page or after index 6.
            showMessage(false);
        }
    }

    /**
     * The error code is received but does not change the outcome: the dialog is always hidden.
     */
    private void pairingFail(int errorCode) {
        showMessage(false);
    }

    private void showMessage(final boolean isShow) {
        // Only the first non-null page in this order is notified. homeActivity is last, so it is
        // used only when no device page is registered.
        if (hubActivity != null) {
            hubActivity.showDialogMessage(isShow);
        } else if (domeActivity != null) {
            domeActivity.showDialogMessage(isShow);
        } else if (lightBarActivity != null) {
            lightBarActivity.showDialogMessage(isShow);
        } else if (seriesActivity != null) {
            seriesActivity.showDialogMessage(isShow);
        } else if (underGlowActivity != null) {
            underGlowActivity.showDialogMessage(isShow);
        } else if (proSeriesActivity != null) {
            proSeriesActivity.showDialogMessage(isShow);
        } else if (homeActivity != null) {
            homeActivity.showDialogMessage(isShow);
        }
    }

    /**
     * True only when str equals the MAC of a device listed under the 0109 service UUID. A null
     * value returns false.
     */
    private static boolean isFdProSeries(String str) {
        if (str == null) {
            return false;
        }
        for (BleDevice bleDevice : BleDeviceList.getInstance().getDeviceList("8D96A001-0109-64C2-0001-9ACC4838521C")) {
            if (bleDevice.mac.equals(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Broadcast receiver section
     * @param context context
     * @param intent intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Each action runs one step. Steps 2, 3 and 4 depend on syncMacArray and
        // selectedBleCmdList already having been set by a start method and init.
        if (action.equals("pairing_step_2")) {
            pairingStep2();
        } else if (action.equals("pairing_step_3")) {
            pairingStep3();
        } else if (action.equals("pairing_step_4")) {
            pairingStep4();
        } else if (action.equals("pairing_finish")) {
            pairingFinish(context);
        } else if (action.equals("pairing_fail")) {
            // A missing extra gives -1.
            int error_code = intent.getIntExtra("error_code", -1);
            pairingFail(error_code);
        }
    }
}
