/*
 * Queues BLE commands and resends them on a timer until each target device replies or a retry
 * limit is hit. The add methods drop an older queued command that targets the same characteristic,
 * fill the new command's devList with device MACs and append it at the tail. sendCmd, run by a
 * daemon Timer every cmdTime milliseconds, writes every queued command to each MAC in its devList.
 * cmdReceived removes a MAC once a matching reply arrives and drops the command when no MACs
 * remain. The singleton is created lazily, and its btService must be set before any add method
 * queues anything.
 */
package com.welnezo.service;

import android.util.Log;

import com.welnezo.data.BleDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manage ble command send to connected BLE devices
 */
public class BleCmdList {
    private String TAG = "Type_S_LED";
    private String CLASS_NAME = "BleCmdList - ";

    /**
     * Limit on retryTimes; sendCmd counts every tick on which a command is written, and for one
     * service each skipped tick as well.
     */
    public static final int MAX_RETRY_TIMES = 20;
    private static BleCmdList instance = null;

    public Timer sendTimer;
    public BlueToothService btService;
    public boolean bigQuery = false;
    private ArrayList<BleCmd> cmdList;

    /**
     * Period of the send timer in milliseconds; the default 500 selects fixed-rate scheduling in
     * startSendTimer.
     */
    public int cmdTime = 500;

    private BleCmdList() {
        cmdList = new ArrayList<>();
        startSendTimer();
    }

    /**
     * 如果有指定对应的时间就用指定的对时器
     */

    public void startSendTimer(){
        if (sendTimer == null){
            sendTimer = new Timer(true);
        }

        Log.d(TAG, CLASS_NAME + "startSendTimer -> cmdTime:" + cmdTime);
        // With the default period the task runs at a fixed rate; any other period uses fixed-delay
        // scheduling, where each run is timed from the end of the previous one. Both start without
        // delay.
        if (cmdTime == 500) {
            sendTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    sendCmd();
                }
            }, 0, cmdTime);
        }else {
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    sendCmd();
                }
            };
            sendTimer.schedule(timerTask, 0, cmdTime);
        }
    }

    public void reStartSendTimer(int startTime) {
        cmdTime = startTime;

        if (sendTimer != null) {
            // The old timer is cancelled and replaced, and the new one always runs at a fixed rate
            // whatever the period.
            sendTimer.cancel();
        }

        sendTimer = new Timer(true);



        Log.d(TAG, CLASS_NAME + "reStartSendTimer -> cmdTime:" + cmdTime);



        sendTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sendCmd();
            }
        }, 0, cmdTime);



    }

    public void cancelSendTimer(){
        if (sendTimer != null){
            sendTimer.cancel();
            sendTimer = null;
            // Clearing the singleton makes the next getInstance build a fresh queue and timer;
            // nothing happens when no timer exists.
            instance = null;
        }
    }


    public static BleCmdList getInstance() {
        if (instance == null) {
            instance = new BleCmdList();
        }
        return instance;
    }

    public ArrayList<BleCmd> getCmdList() {
        return cmdList;
    }

    /**
     * Add new command to cmdList
     *
     * @param cmd   New Command
     */
    synchronized public void addCmd(BleCmd cmd) {
        if (btService == null){
            return;
        } else if (cmd.serUuid.equals("8D96A001-0003-64C2-0001-9ACC4838521C")) {//設定表UUID
            // Every device whose service and characteristic match is added to the command, and
            // every queued command on the same service and characteristic is removed whatever its
            // cmdId, so only the newest one remains.
            BleDeviceList bleDeviceList = BleDeviceList.getInstance();
            bleDeviceList.addDeviceToCmd(cmd);
            for (int i = 0; i < cmdList.size(); i++) {
                BleCmd bleCmd = cmdList.get(i);

                if (bleCmd.serUuid.equals(cmd.serUuid) && bleCmd.chaUuid.equals(cmd.chaUuid)) {
                    cmdList.remove(i);
                    i--;
                }
            }
            cmdList.add(cmd);
        } else {
            throw new IllegalArgumentException("Only CAR_TYPES_SER_UUID can use this api");
        }
    }

    /**
     * Add high priority command to cmdList
     *
     * @param cmd   New Command
     * @param devMac  Mac Address
     */
    synchronized public void addTopCmd(BleCmd cmd, String devMac) {
        addTopCmd(cmd, devMac, false);
    }

    /**
     * Add high priority command to cmdList
     *
     * @param cmd   New Command
     * @param devMac  Mac Address
     * @param forceAdd Override init checked status and execute current command
     */
    synchronized public void addTopCmd(BleCmd cmd, String devMac, boolean forceAdd) {
        if (btService == null){
            return;
        } else {
            BleDeviceList bleDeviceList = BleDeviceList.getInstance();
            BleDevice bleDevice = bleDeviceList.getDevice(devMac);

            // forceAdd only skips the checked test; an unknown MAC is always rejected.
            if (bleDevice == null || (!forceAdd && !bleDevice.isChecked())) {
                return;
            }

            cmd.devList.add(devMac);

            // Only the first queued command with the same service, characteristic, cmdId and MAC
            // is removed, together with any other MACs it still listed; the new command then goes
            // to the tail.
            for (int j = 0; j < cmdList.size(); j++) {
                BleCmd bleCmd = cmdList.get(j);

                if (bleCmd.serUuid.equals(cmd.serUuid) && bleCmd.chaUuid.equals(cmd.chaUuid) &&
                        bleCmd.cmdId == cmd.cmdId && bleCmd.devList.contains(devMac)) {

                    bleCmd.devList.remove(devMac);

                    cmdList.remove(j);
                    break;
                }
            }
            cmdList.add(cmd);
        }
    }

    /**
     * Add command to cmdList
     *
     * @param cmd   New Command
     * @param devMac  Mac Address
     */
    synchronized public void addPasswordCmd(BleCmd cmd, String devMac) {
        if (btService == null){
            return;
        } else {
            cmd.devList.add(devMac);
            for (int i = 0; i < cmdList.size(); i++) {
                BleCmd bleCmd = cmdList.get(i);

                if (bleCmd.serUuid.equals(cmd.serUuid) && bleCmd.chaUuid.equals(cmd.chaUuid) && bleCmd.cmdId == cmd.cmdId) {
                    // Unlike addTopCmd, an older match only loses this MAC and is kept for its
                    // other devices; a queued command for A and B followed by a new one for A
                    // leaves the old one listing B alone.
                    if (bleCmd.devList.contains(devMac)) {
                        bleCmd.devList.remove(devMac);
                        if (bleCmd.devList.size() == 0) {
                            cmdList.remove(i);
                        }
                        break;
                    }
                }
            }

            cmdList.add(cmd);
            Log.e("seriesbarcoloradd", "size = " + cmdList.size() + " mac = " + devMac );
        }

    }

    /**
     * Records a reply from devMac: only sent commands of the same type and service are checked,
     * the characteristic is not compared, and a cmdId of -1 on either side matches any id.
     */
    synchronized public void cmdReceived(String devMac, String serUuid, String chaUuid, int cmdType, int cmdId) {
        for (Iterator<BleCmd> iterator = cmdList.iterator(); iterator.hasNext(); ) {
            BleCmd bleCmd = iterator.next();

            if (bleCmd.isSend && bleCmd.cmdType == cmdType && bleCmd.serUuid.equals(serUuid)) {
                if (bleCmd.cmdId == -1 || cmdId == -1 || bleCmd.cmdId == cmdId) {
                    for (Iterator<String> deviceIterator = bleCmd.devList.iterator(); deviceIterator.hasNext(); ) {
                        String temp = deviceIterator.next();
                        if (temp.equals(devMac)) {
                            deviceIterator.remove();
                        }
                    }

                    if (bleCmd.devList.size() == 0) {
                        // A command is dropped once every device in its devList has replied.
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * A service in state SS_CLOSING with no queued command is set to SS_CLOSED, and its devices
     * are disconnected and removed.
     */
    private void checkClosingService() {
        if (BleServiceConfig.getServices() != null) {
            for (BleServiceData service : BleServiceConfig.getServices()) {
                if (service.getState() == BleServiceData.SS_CLOSING) {
                    if (!serviceHasCmd(service.getSerUuid())) {
                        service.setState(BleServiceData.SS_CLOSED);
                        BleDeviceList deviceList = BleDeviceList.getInstance();
                        deviceList.closeService(service.getSerUuid());
                    }
                }
            }
        }
    }

    synchronized private void sendCmd(){
        // Runs first so that services left closing are closed once their last command is gone.
        checkClosingService();

        for (int j = 0; j < cmdList.size(); j++) {
            BleCmd bleCmd = cmdList.get(j);
            //3D 燈只發一個封包
            if ("8D96A001-0106-64C2-0001-9ACC4838521C".equals(bleCmd.serUuid) && bleCmd.retryTimes % 2 != 0){
                bleCmd.retryTimes++;
                continue;
            }

            for (String mac : bleCmd.devList) {
                btService.writeLedCharacteristic(mac, bleCmd.serUuid, bleCmd.chaUuid, bleCmd.data);
            }

            bleCmd.isSend = true;
            bleCmd.retryTimes++;

            // The check uses the command's own devMac, not the MACs in devList.
            if (!btService.isDeviceConnected(bleCmd.devMac)){
                Log.i(TAG, "裝置已斷線, 直接移除命令: address: " + bleCmd.devMac);
                //不用disconnect, 已經斷線了
                cmdList.remove(j);
            } else if (bleCmd.retryTimes >= MAX_RETRY_TIMES) {
                // Too many retries: disconnect the command's devices and drop the command
                BleDeviceList bleDeviceList = BleDeviceList.getInstance();

                for(String mac : bleCmd.devList){
                    BleDevice bleDevice = bleDeviceList.getDevice(mac);
                    btService.disconnectInUIThread(bleDevice);
                    Log.e(TAG , CLASS_NAME + "sendCmd -> 命令超时断开的灯地址 :" + mac);
                }


                cmdList.remove(j);
            } else {
                continue;
            }
            // A removal shifts the next command into index j, so j is stepped back; the else
            // branch continues past this step for commands that stay queued.
            j--;
        }
    }

    /**
     * Used by checkClosingService to tell whether a closing service still has queued work.
     */
    private boolean serviceHasCmd(String serUuid) {
        for (BleCmd cmd : cmdList) {
            if (cmd.serUuid.equals(serUuid)) {
                return true;
            }
        }

        return false;
    }
}
