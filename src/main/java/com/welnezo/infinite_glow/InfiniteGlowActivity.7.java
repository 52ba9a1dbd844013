package com.welnezo.infinite_glow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.welnezo.AssistantClass;
import com.welnezo.BaseActivity;
import com.welnezo.ForegroundService;
import com.welnezo.R;
import com.welnezo.application.TypesApplication;
import com.welnezo.data.BleDevice;
import com.welnezo.data.ConnectState;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.InfiniteGlow;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.tools.FirebaseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 手机界面
 */
public class InfiniteGlowActivity extends BaseActivity {
    private TypesApplication application;
    private BleCmdList bleCmdList;
    private Context context;
    private BleDeviceList deviceList;
    private AssistantClass mAssistantClass;
    private AppDatabase mDatabase;
    private InfiniteGlow mInfiniteGlow;
    private InputMethodManager mInputMethodManager;
    private String initPassword;
    private final Map<String, String> mBleNameMap;
    private final Handler mLowVProtectionHandler;
    private final View.OnClickListener mDeleteConfirmListener;
    private final InfiniteGlowListAdapter.Listener infiniteGlowClickListener;

    /**
     * 保存灯的信息
     */
    private void saveStatus(FirebaseEvent.SaveType saveType) {
        //已匹配灯珠就持续保存
        UserModel userModel = mInfiniteGlow.getUserModel();

        // Only devices whose address is already stored are saved. blockingFirst waits on the
        // calling thread for the first emission.
        boolean isMatch = mDatabase.deviceDao().getInfiniteGlowAddressList().blockingFirst().contains(mInfiniteGlow.address);
        if (!isMatch) {
            return;
        }

        for (int i = 0; i < userModel.led.size(); i++) {
            LedModel led = userModel.led.get(i);
            if (led.state == LedModel.LED_STAT_ADDED || TypesApplication.getInstance().needSaveStatus(led.uuid)) { //如果灯珠被添加或者需要保存状态
                // The flag is cleared before the name lookup. An LED whose uuid has no name in
                // mBleNameMap is skipped and not retried.
                TypesApplication.getInstance().setNeedSaveStatus(led.uuid, false);
                String name = mBleNameMap.get(led.uuid);
                if (name != null) {
                    // i + 1 passes the LED's position as 1-based.
                    FirebaseEvent.saveStatusWithSaveType(this, saveType, FirebaseEvent.Type.A, i + 1, led, name);
                }
            }

        }
    }

    private void saveStatusWithFirstTime(String address) {
        String name = mBleNameMap.get(address);

        //是否第一次添加设备
        if (application.isFirstAddDevice(address)) {
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(address)) {
                FirebaseEvent.saveStatusWithFirstTime(this, true, FirebaseEvent.Type.A, name, address, 1);
            }
        }
    }

    /**
     * With immediate, pending messages 0 and 1 are dropped and polling restarts now. Otherwise a
     * pending message 0 means polling is already queued, and nothing changes.
     */
    private void startLowVProtectionCheck(boolean immediate) {
        // bigQuery stays true while polling runs; stopLowVProtectionCheck resets it.
        bleCmdList.bigQuery = true;
        //如果需要立即开始查询先移除上一个事件
        if (immediate) {
            mLowVProtectionHandler.removeMessages(0);
            mLowVProtectionHandler.removeMessages(1);
        } else {
            //不是立即开始查询 如果消息队列已有查询消息任务则不查询
            if (mLowVProtectionHandler.hasMessages(0)) {
                return;
            }
            mLowVProtectionHandler.removeMessages(0);
            mLowVProtectionHandler.removeMessages(1);
        }
        //开始定时查询
        mLowVProtectionHandler.sendEmptyMessage(0);
    }

    private void stopLowVProtectionCheck() {
        bleCmdList.bigQuery = false;
        mLowVProtectionHandler.removeMessages(0);
        mLowVProtectionHandler.removeMessages(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (BleServiceConfig.isServiceClose(12)) {
            BleServiceConfig.openService(12);
        }
        mAssistantClass.refreshShortcut(this); //更新shortcut
    }

    /**
     * Static and shared by all instances. An empty string means no device is selected.
     */
    public static String sCurrentAddress = "";
    private List<InfiniteGlowListAdapter.Item> mDeviceItemList;
    private BottomSheetDialog mDeviceListDialog;
    private List<BleDevice> mScanDeviceList;
    private final HashMap<String, Timer> mConnectTimerMap;
    private final Map<String, UserModel> mDeviceModelMap;
    private InfiniteGlowListAdapter mListAdapter;
    private RecyclerView mRvDeviceList;
    private ImageView mImgSearch, mImgDelete;
    private Group mGSearching, mGDeviceTitle, mGDeleteTitle;
    private TextView mTxtScan;

    private void toDeviceListPage() {
        // Opening the list again while it is showing does nothing.
        if (mDeviceListDialog != null && mDeviceListDialog.isShowing()) {
            return;
        }
        final View view = View.inflate(context, R.layout.dialog_infinite_glow_device_list, null);
        mDeviceListDialog = new BottomSheetDialog(this, R.style.DialogTheme) {
            @Override
            public void dismiss() {
                mListAdapter.setDelete(false);
                hideSoftInput(view); //关闭键盘
                if (mScanAnimationTimer != null) {
                    mScanAnimationTimer.cancel();
                    mScanAnimationTimer.purge();
                    mScanAnimationTimer = null;
                }
                for (InfiniteGlowListAdapter.Item item : mDeviceItemList) {
                    // Each pending auto-disconnect timer is cancelled, and its entry is nulled so
                    // a later list rebuild creates a fresh Timer.
                    if (mConnectTimerMap.get(item.mac) != null) {
                        Objects.requireNonNull(mConnectTimerMap.get(item.mac)).cancel();
                        Objects.requireNonNull(mConnectTimerMap.get(item.mac)).purge();
                        mConnectTimerMap.put(item.mac, null);
                    }
                    // Closing the list keeps only the controlled device connected. Every other
                    // connected device is disconnected and its model saved.
                    if (item.isConnect.getIsConnect() && !item.mac.equals(sCurrentAddress)) {
                        deviceList.disconnect(item.mac);//不是当前控制的其他灯珠断开连接
                        UserModel userModel = mDeviceModelMap.get(item.mac);
                        if (userModel != null) {
                            saveInfiniteGlow(userModel); //保存状态
                        }
                    }
                }
                super.dismiss();
            }
        };
        mDeviceListDialog.setContentView(view);
        mDeviceListDialog.show();
        //获得手机扫描到的设备
        if (mScanDeviceList != null) {
            mScanDeviceList.clear();
        }
        // The list is copied, so later scans do not change it until the scan button refills it.
        mScanDeviceList = new ArrayList<>(deviceList.getAllScanDeviceList());
        if (mDeviceItemList != null) {
            mDeviceItemList.clear();
        }
        mDeviceItemList = new ArrayList<>(getItemList());
        mRvDeviceList = view.findViewById(R.id.rv_device_list);
        mRvDeviceList.setLayoutManager(new LinearLayoutManager(this));
        mListAdapter = new InfiniteGlowListAdapter(this, mDeviceItemList, infiniteGlowClickListener, mInputMethodManager);
        mRvDeviceList.setAdapter(mListAdapter);

        findListButtonView(view);

        // The "no device" view and the delete icon depend on whether the rebuilt list is empty.
        // The delete icon also stays hidden while delete mode is on.
        mClNoDevice.setVisibility(mDeviceItemList.isEmpty() ? View.VISIBLE : View.GONE);
        mImgDelete.setVisibility(mDeviceItemList.isEmpty() || mListAdapter.mIsDelete ? View.GONE : View.VISIBLE);
    }

    private void findListButtonView(View view) {
        mImgDelete = view.findViewById(R.id.img_delete);
        mImgSearch = view.findViewById(R.id.img_searching);
        mGDeviceTitle = view.findViewById(R.id.g_device_title);
        mGDeleteTitle = view.findViewById(R.id.g_delete_title);
        mGSearching = view.findViewById(R.id.g_searching);
        mClNoDevice = view.findViewById(R.id.cl_no_device);
        mTxtDelConfirm = view.findViewById(R.id.txt_confirm_deletion);
        mTxtScan = view.findViewById(R.id.txt_scan);
        //关闭弹窗
        view.findViewById(R.id.cl_back).setOnClickListener(view1 -> mDeviceListDialog.dismiss());
        //搜索设备
        mTxtScan.setOnClickListener(view1 -> {
            hideSoftInput(view); //关闭键盘
            mTxtScan.setEnabled(false);
            scanAnimation(); //扫描动画
            //刷新设备
            int itemSize = mDeviceItemList.size();
            mScanDeviceList.clear();
            mScanDeviceList.addAll(deviceList.getAllScanDeviceList());
            List<InfiniteGlowListAdapter.Item> newItemList = getItemList();
            //更新ui
            mDeviceItemList.clear();
            mDeviceItemList.addAll(newItemList);
            // The range spans the larger of the old and new counts. For example, 3 old items and 5
            // new ones refresh positions 0 to 4.
            mListAdapter.notifyItemRangeChanged(0, Math.max(itemSize, mDeviceItemList.size()));
        });
        //删除选项
        mImgDelete.setOnClickListener(view1 -> {
            hideSoftInput(view); //关闭键盘
            mRvDeviceList.smoothScrollToPosition(0);
            mListAdapter.setDelete(true);
            mTxtDelConfirm.setEnabled(false);
            mGDeviceTitle.setVisibility(View.INVISIBLE);
            mGDeleteTitle.setVisibility(View.VISIBLE);
        });
        //返回
        view.findViewById(R.id.cl_delete_back).setOnClickListener(view1 -> {
            mGDeviceTitle.setVisibility(View.VISIBLE);
            mGDeleteTitle.setVisibility(View.GONE);
            for (InfiniteGlowListAdapter.Item item : mDeviceItemList) {
                item.isSelectDelete = false;
            }
            mListAdapter.setDelete(false);
        });
        //删除确认
        mTxtDelConfirm.setOnClickListener(mDeleteConfirmListener);
        view.setOnClickListener(view12 -> hideSoftInput(view12));
        // Returns false so the touch still reaches the list for scrolling.
        mRvDeviceList.setOnTouchListener((view13, motionEvent) -> {
            hideSoftInput(view13);
            return false;
        });
    }

    private void autoSelectDevice() {
        // Selects the first connected item that deviceList still knows. It only runs when no
        // device is selected yet.
        if (!sCurrentAddress.isEmpty()) { //sCurrentAddress非""时表示已有选中的设备
            return;
        }
        for (int i = 0; i < mDeviceItemList.size(); i++) {
            InfiniteGlowListAdapter.Item item = mDeviceItemList.get(i);
            if (item.isConnect.getIsConnect()) {
                BleDevice scanDevice = deviceList.getDevice(item.mac);
                if (scanDevice != null) {
                    sCurrentAddress = item.mac;
                    String uuid = scanDevice.service.getSerUuid();
                    // The stored password bytes are turned into a string and trimmed of
                    // surrounding whitespace.
                    initPassword = new String(item.databasePassword).trim();
                    passwordCheckSuccess(item.mac, uuid);
                    item.isControl = true;
                    mListAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    private List<InfiniteGlowListAdapter.Item> getItemList() {
        List<InfiniteGlowListAdapter.Item> deviceItemList = new ArrayList<>();
        List<InfiniteGlow> databaseDeviceList = mDatabase.deviceDao().getInfiniteGlowDeviceList().blockingFirst();
        List<String> infiniteGlowAddressList = mDatabase.deviceDao().getInfiniteGlowAddressList().blockingFirst();
        // The first stored entry is always dropped from the list, so it is never shown. An empty
        // result from the database makes this call throw.
        databaseDeviceList.remove(0);
        for (InfiniteGlow infiniteGlow : databaseDeviceList) {
            byte[] scanPassword = new byte[6];
            ConnectState connect = ConnectState.DO_NOT_CONNECT;
            boolean masterIsOn;
            BleDevice scanDevice = deviceList.getDevice(infiniteGlow.address);
            InfiniteGlowListAdapter.DeviceScanState scanState = InfiniteGlowListAdapter.DeviceScanState.IS_UNDETECTED;
            if (scanDevice != null) { //数据库里的地址正在被扫描到
                scanPassword = scanDevice.scanPassword;
                // A connectState of 3 maps to IS_CONNECTED. A device other than the one being
                // controlled is DO_NOT_CONNECT, and with nothing selected it is WAIT_CONNECT.
                connect = scanDevice.connectState == 3 ? ConnectState.IS_CONNECTED :
                        !sCurrentAddress.isEmpty() && !sCurrentAddress.equals(infiniteGlow.address) ? ConnectState.DO_NOT_CONNECT : ConnectState.WAIT_CONNECT;
                scanState = InfiniteGlowListAdapter.DeviceScanState.IS_DATABASE;
                // A device in state 1 that is not the controlled one is dropped, so that only the
                // selected device stays linked.
                if (scanDevice.connectState == 1 && !sCurrentAddress.isEmpty() && !sCurrentAddress.equals(infiniteGlow.address)) {
                    deviceList.disconnect(scanDevice.mac); //不是正在控制的设备, 断开连接
                }
            }
            //如果这个灯没连上看本地有没有数据, 有数据用本地否则用关的
            if (!connect.getIsConnect()) {
                masterIsOn = false;
                // The previous mDeviceItemList is read here to carry the on/off state forward, so
                // this method has to run before that list is cleared. The scan button calls it
                // first and clears afterwards.
                for (InfiniteGlowListAdapter.Item item : mDeviceItemList) { //找本地有没有这个灯的数据
                    if (item.mac.equals(infiniteGlow.address)) {
                        masterIsOn = item.lightIsOn;
                        break;
                    }
                }
            } else { //已连接时由数据库中获取灯亮灭状态
                masterIsOn = infiniteGlow.isMasterOn();
            }
            //从数据库中读灯名和地址
            deviceItemList.add(new InfiniteGlowListAdapter.Item(infiniteGlow.name, infiniteGlow.address, masterIsOn, connect, sCurrentAddress.equals(infiniteGlow.address), infiniteGlow.password, scanPassword, scanState));
            mDeviceModelMap.put(infiniteGlow.address, infiniteGlow.getUserModel());
            int index = deviceItemList.size() - 1;
            setAutoDisconnectTimer(deviceItemList.get(index), index, masterIsOn, infiniteGlow.name);
        }
        for (BleDevice device : mScanDeviceList) {
            String uuid = device.service.getSerUuid();
            //未被数据库记录的扫描设备加入列表
            if (!BleServiceConfig.CAR_INFINITE_GLOW_SER_UUID_MAP.containsValue(uuid) || infiniteGlowAddressList.contains(device.mac)) { //不是设备的uuid, 或该设备已保存
                continue;
            }
            byte[] scanPassword = new byte[6];
            // A scanned device not yet saved keeps the password typed earlier, taken from the
            // previous list. Otherwise it gets six zero bytes.
            for (InfiniteGlowListAdapter.Item item : mDeviceItemList) {
                if (item.mac.equals(device.mac)) {
                    scanPassword = item.databasePassword;
                    break;
                }
            }
            ConnectState connectState = sCurrentAddress.isEmpty() ? ConnectState.WAIT_CONNECT : ConnectState.DO_NOT_CONNECT;
            String name;
            if (device.name.equals("YAD_IG03")) {
                name = "DELUXE LED KIT";
            } else if (device.name.equals("YAD_IG04")) {
                name = "UNDERGLOW LED KIT";
            } else {
                name = device.name;
            }

            deviceItemList.add(new InfiniteGlowListAdapter.Item(name, device.mac, false, connectState, false, scanPassword, device.scanPassword, InfiniteGlowListAdapter.DeviceScanState.IS_SCAN));
            int index = deviceItemList.size() - 1;
            setAutoDisconnectTimer(deviceItemList.get(index), index, false, name);
        }
        return deviceItemList;
    }

    private Timer mScanAnimationTimer;
    private TextView mTxtDelConfirm;
    private ConstraintLayout mClNoDevice;

    /**
     * 内嵌在弹窗里的扫描动画
     */
    private void scanAnimation() {
        Animation rotate = AnimationUtils.loadAnimation(context, R.anim.rotate_restart_d3);
        rotate.setInterpolator(new LinearInterpolator());
        // An active timer means a scan animation is already running, so repeated taps do not stack
        // timers.
        if (mScanAnimationTimer != null) {
            return;
        }
        mImgSearch.startAnimation(rotate);
        mGSearching.setVisibility(View.VISIBLE);
        mClNoDevice.setVisibility(View.GONE);
        mRvDeviceList.setVisibility(View.GONE);
        mImgDelete.setVisibility(View.GONE);
        mScanAnimationTimer = new Timer();
        // After 2000 ms the task hides the searching view and restores the list on the UI thread,
        // then clears the timer so the next scan can start.
        mScanAnimationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //动画结束
                mImgSearch.clearAnimation();
                //回到ui线程
                runOnUiThread(() -> {
                    mTxtScan.setEnabled(true);
                    mGSearching.setVisibility(View.GONE);
                    mRvDeviceList.setVisibility(View.VISIBLE);
                    mClNoDevice.setVisibility(mDeviceItemList.isEmpty() ? View.VISIBLE : View.GONE);
                    mImgDelete.setVisibility(!mDeviceItemList.isEmpty() ? View.VISIBLE : View.GONE);
                });

                cancel();
                mScanAnimationTimer.cancel();
                mScanAnimationTimer.purge();
                mScanAnimationTimer = null;
            }
        }, 2000);
    }

    /**
     * 关闭键盘等
     *
     * @param view 起始view
     */
    private void hideSoftInput(View view) {
        // Edit and lock positions reset to -1 only while an input method is active.
        if (!mInputMethodManager.isActive()) {
            return;
        }
        mListAdapter.setEditPosition(-1);
        mListAdapter.setLockPosition(-1, true);
        if (view != null) {
            view.clearFocus();
            mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showUndetectedTipDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_infinite_glow_undetected_tips, null);
        Dialog dialog = new AlertDialog.Builder(context).setView(view).show();
        hideSoftInput(mDeviceListDialog.getCurrentFocus());
        view.findViewById(R.id.txt_ok).setOnClickListener(view1 -> dialog.dismiss());
        // The background is only made transparent when the dialog has a window.
        if (dialog.getWindow() == null) {
            return;
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void computeConnect() {
        int connectNum = 0;
        String connectedDevice = "";
        for (InfiniteGlowListAdapter.Item item : mDeviceItemList) {
            if (item.isConnect.getIsConnect()) {
                connectNum++;
                if (connectedDevice.isEmpty()) {
                    connectedDevice = item.mac;
                }
            }
        }
        // At six or more connections, the first connected item in list order is disconnected.
        if (connectNum >= 6) {
            deviceList.disconnect(connectedDevice);
        }
    }

    private void setAutoDisconnectTimer(final InfiniteGlowListAdapter.Item item, int position, boolean lightOn, String name) {
        // The map keeps one Timer per address. A null value means the last one was cancelled, and
        // a cancelled Timer cannot schedule again, so a new one is made.
        if (!mConnectTimerMap.containsKey(item.mac) || mConnectTimerMap.get(item.mac) == null) {
            mConnectTimerMap.put(item.mac, new Timer());
        }
        final Timer timer = Objects.requireNonNull(mConnectTimerMap.get(item.mac), "timer is null");
        // Runs once after 5 seconds on the Timer thread. If the item has not connected by then, it
        // is disconnected and reset to its stored name and light state.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!item.isConnect.getIsConnect()) {
                    deviceList.disconnect(item.mac);
                    item.name = name;
                    item.lightIsOn = lightOn;
                    item.isConnect = ConnectState.DO_NOT_CONNECT;
                    BleDevice device = deviceList.getDevice(item.mac);
                    // A stored device that is no longer being scanned goes back to undetected.
                    // Scan-only items keep their state.
                    if (device == null && item.scanState == InfiniteGlowListAdapter.DeviceScanState.IS_DATABASE) {
                        item.scanState = InfiniteGlowListAdapter.DeviceScanState.IS_UNDETECTED;
                    }
                    // position was captured when the timer was set. The row being edited or locked
                    // is not refreshed, so text entry is not disturbed.
                    if (position != mListAdapter.mEditPosition && position != mListAdapter.mLockPosition) {
                        //RecyclerView正在计算布局时不能直接刷新, 延后post
                        if (mRvDeviceList.isComputingLayout()) {
                            mRvDeviceList.post(() -> runOnUiThread(() -> mListAdapter.notifyItemChanged(position)));
                        } else {
                            runOnUiThread(() -> mListAdapter.notifyItemChanged(position));
                        }
                    }
                }
                //结束定时器
                cancel();
                timer.cancel();
                timer.purge();
                // Set to null instead of removed, matching the check in setAutoDisconnectTimer and
                // the dialog's dismiss.
                mConnectTimerMap.put(item.mac, null);
            }
        }, 5 * 1000);
    }

    private void scrollToTop(int position) {
        // position is measured from the first visible child. Scrolling only happens when that row
        // is currently laid out, and it starts after 100 ms.
        int firstItem = mRvDeviceList.getChildLayoutPosition(mRvDeviceList.getChildAt(0));
        // 然后区分情况
        int count = position - firstItem;
        if (count < 0 || count >= mRvDeviceList.getChildCount()) {
            return;
        }
        final int top = mRvDeviceList.getChildAt(count).getTop();
        new Handler().postDelayed(() -> mRvDeviceList.smoothScrollBy(0, top), 100);
    }

    private Intent mServiceIntent;

    private void startMusicForegroundService(ForegroundService.MusicModeType musicModeType, String songTitle) {
        // Any running service is stopped first, so only one intent with the newest extras is
        // active.
        if (mServiceIntent != null) {
            stopService(mServiceIntent);
        }
        mServiceIntent = new Intent(this, ForegroundService.class);
        mServiceIntent.putExtra("Mode", musicModeType.value);
        mServiceIntent.putExtra("Song_title", songTitle);
        // The class name minus "Activity" gives "InfiniteGlow".
        mServiceIntent.putExtra("Activity", getClass().getSimpleName().replace("Activity", ""));
        ContextCompat.startForegroundService(this, mServiceIntent);
    }

    private void stopMusicForegroundService() {
        if (mServiceIntent != null) {
            stopService(mServiceIntent);
            mServiceIntent = null;
        }
    }

    // 手机扫描遍历密码, 不足六位补齐
    private static boolean passwordEqual(byte[] okDevicePwd, byte[] inputPassword) {
        if (Arrays.equals(okDevicePwd, new byte[6])) { // 全0密码直接视为匹配
            return true;
        }

        // Shorter arrays are padded with zeros at the end, so {1,2,3} equals {1,2,3,0,0,0}. Arrays
        // longer than six are compared as they are.
        if (okDevicePwd.length < 6) {
            okDevicePwd = passwordTo6Bytes(okDevicePwd); //补全到6位
        }
        if (inputPassword.length < 6) {
            inputPassword = passwordTo6Bytes(inputPassword); //补全到6位
        }

        return Arrays.equals(okDevicePwd, inputPassword);
    }

    // 不足6位的密码补全到6位
    private static byte[] passwordTo6Bytes(byte[] pwd) {
        byte[] entirePwd = new byte[6];
        // Copies at most six bytes. Missing bytes stay 0.
        System.arraycopy(pwd, 0, entirePwd, 0, Math.min(pwd.length, 6));
        return entirePwd;
    }

    /**
     * Maps a reading to a step value. For example, 0.5 gives 40, 2.5 gives 60, 7 gives 100, -2.5
     * gives 20, -0.7 gives 5, and -5 or 0 gives 0.
     */
    private float offsetResult(double dumpsysResult) {
        if (dumpsysResult > 0) { //正数
            if (dumpsysResult < 1) {
                return 40;
            } else if (dumpsysResult > 1 && dumpsysResult < 2) {
                return 50;
            } else if (dumpsysResult > 2 && dumpsysResult < 3) {
                return 60;
            } else if (dumpsysResult > 3 && dumpsysResult < 4) {
                return 70;
            } else if (dumpsysResult > 4 && dumpsysResult < 5) {
                return 80;
            } else if (dumpsysResult > 5 && dumpsysResult < 6) {
                return 90;
            }
            return 100;
        } else if (dumpsysResult < 0) { //负数
            if (dumpsysResult > -4 && dumpsysResult < -3) {
                return 30;
            }
            if (dumpsysResult > -3 && dumpsysResult < -2) {
                return 20;
            }
            if (dumpsysResult > -2 && dumpsysResult < -1) {
                return 10;
            }
            if (dumpsysResult > -1 && dumpsysResult < -0.5) {
                return 5;
            }
        }
        return 0;
    }
}
