package com.welnezo.custom_fit;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welnezo.BaseActivity;
import com.welnezo.R;
import com.welnezo.application.TypesApplication;
import com.welnezo.data.BleDevice;
import com.welnezo.data.ConnectState;
import com.welnezo.data.LEDType;
import com.welnezo.data.UserModel;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.db.entity.CustomFitLed;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.service.BlueToothService;
import com.welnezo.tools.Datagram;
import com.welnezo.tools.PackageCmdData;
import com.welnezo.tools.ScanRecordUtil;
import com.welnezo.tools.SharedPreferencesUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class CustomFitListActivity extends BaseActivity {
  private final String                          TAG                 = "Type_S_LED";
  private final String                          CLASS_NAME          = "CustomFitListActivity - ";
  /**
   * Cap on simultaneously connected devices; checked before connecting in blueToothConnect,
   * onItemClick and the connected broadcast, enforced on the other rows by computeConnectCount,
   * and shown in txt_connected_all_count.
   */
  public static final int                       MAX_CONNECT         = 6;

  /**
   * The adapter is built with this same list instance, so every change here must be followed by a
   * notify call on mListAdapter for the rows to redraw; getDeviceList clears and refills it from
   * mDeviceList.
   */
  private final ArrayList<CustomFitListAdapter.Item> deviceItemList = new ArrayList<>();// 顯示裝置列表
  /**
   * Address to database record, filled by getDeviceList; the password, rename and delete dialogs
   * read from it, and a missing key is treated as a device that is not in the database.
   */
  private final HashMap<String, CustomFit>   mUserModelMap        = new HashMap<>();
  /**
   * One pending 5-second connect timeout per address; the value is set back to null when the
   * timeout fires or the connected broadcast cancels it, so a null value means no timeout is
   * pending.
   */
  private final HashMap<String, Timer>       mConnectTimerMap     = new HashMap<>();
  /**
   * blueToothConnect only connects devices in this set; the scan callback and the password dialog
   * add to it, while a password mismatch in the scan callback or in getDeviceList removes from it.
   */
  private final Set<BleDevice>                  mPwdValidList        = new HashSet<>();// 有效密碼裝置列表
  /**
   * Latest snapshot of the database query, replaced on each emission before getDeviceList rebuilds
   * the rows.
   */
  private       List<CustomFit>              mDeviceList          = new ArrayList<>();

  /**
   * Hash of the most recently created instance; onDestroy closes service 9 only when the instance
   * being destroyed is still that latest one, so an older instance torn down after a newer one was
   * created leaves the service open.
   */
  private static int                            sHashcode;
  private BluetoothAdapter                      mBluetoothAdapter;
  private BlueToothService                      mService             = null;
  private BleDeviceList                         mBleDeviceList       = null;
  private CustomFitListAdapter                  mListAdapter;
  private BleCmdList                            mBleCmdList;
  private AppDatabase                           mDatabase;

  /**
   * Set when startScan begins and cleared by stopScan or the delayed stop, so stopScan does
   * nothing when no scan is running.
   */
  private boolean                               mIsScanning         = false;
  /**
   * Address of the row opened in CustomFitActivity; while set, getDeviceList copies
   * CustomFitActivity.deviceConnectState into that row, and onResume uses it to disconnect a
   * still-waiting device before clearing it.
   */
  private String                                mClickItemMac       = null;// 使用者選擇清單中的裝置 記錄他的MAC以便判斷連接狀態

  /**
   * Timer tasks run on the timer's own thread, so they post message 1 here and startScan runs on
   * the main looper instead.
   */
  private final Handler                         mHandler            = new Handler(Looper.getMainLooper()){ // 用來處理執行緒訊息
    @Override
    public void handleMessage(@NonNull Message msg) {
      if (msg.what == 1) { startScan();}
    }
  };
  /**
   * Daemon timer that drives the periodic scan; toAddDevicePage cancels and nulls it, and onResume
   * creates a new one when it is null.
   */
  private Timer                                 mTimer                = null;
  /**
   * Recomputed from deviceItemList by computeConnectCount; the cap checks read it.
   */
  private int                                   mConnectedCount       = 0;
  private InputMethodManager mInputMethodManager   = null;
  /**
   * Subscription to the device table, disposed in onDestroy so later emissions no longer touch the
   * views.
   */
  private Disposable         mCustomFitDisposable;

  private TextView mTxtConnectedCount;
  private TextView                              mTxtNoDeviceTitle;
  private TextView                              mTxtNoDeviceMsg;

  // 裝置列表點擊事件
  private final CustomFitListAdapter.Listener customFitClickListener = new CustomFitListListener();

  // 接收廣播訊息
  private final BroadcastReceiver               bleReceiver          = new CustomFitListBroadcastReceiver();

  // 連上Service
  private final ServiceConnection               mServiceConnection   = new CustetomFitServiceConnection();

  // LE的回傳資料
  private final BluetoothAdapter.LeScanCallback mLeScanCallback      = new LeScanCallback();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_custom_fit_list, R.color.background);

    // Records this instance as the latest one for the check in onDestroy.
    sHashcode = this.hashCode();

    // Binding is asynchronous: mService stays null until onServiceConnected runs.
    initService();

    findViewById(R.id.img_back).setOnClickListener(view -> finish());
    findViewById(R.id.txt_add_device).setOnClickListener(view -> toAddDevicePage());

    mBleDeviceList = BleDeviceList.getInstance();

    RecyclerView mRvDeviceList = findViewById(R.id.rv_device_list);
    // Hands the adapter the shared deviceItemList and the click listener; later list edits go
    // through this adapter's notify calls.
    mRvDeviceList.setAdapter(mListAdapter = new CustomFitListAdapter(this, deviceItemList, customFitClickListener));

    mTxtConnectedCount = findViewById(R.id.txt_connected_count);
    mTxtNoDeviceTitle = findViewById(R.id.txt_no_device_title);
    mTxtNoDeviceMsg = findViewById(R.id.txt_no_device_msg);

    ((TextView) findViewById(R.id.txt_connected_all_count)).setText(String.valueOf(MAX_CONNECT));
    // The true argument makes the timer thread a daemon, so it does not keep the process alive.
    mTimer                = new Timer(true);
    mInputMethodManager   = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    // 資料庫
    mDatabase = AppDatabase.getInstance(this);
    mBleCmdList = BleCmdList.getInstance();
    // 顯示所有CustomFit裝置
    mCustomFitDisposable = mDatabase.deviceDao().getDeviceListFromType(LEDType.TYPE_H_CUSTOM_FIT)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(deviceList -> {
        mDeviceList = deviceList;
        getDeviceList();
      });

    // Marks service 9 open in BleServiceConfig; finish and onDestroy close it again, and onResume
    // reopens it when it is found closed.
    BleServiceConfig.openService(9);

    // 透過聲控取得DeviceMac並進入控制頁
    Intent intent = getIntent();
    // Handles a launch that carries shortcut extras; onNewIntent repeats this for a reused
    // instance.
    getAssistantIntent(intent);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    getAssistantIntent(intent);
  }

  /**
   * Acts only when all three extras are present. It reads the first emission of the device list,
   * and for the first record whose address matches it opens CustomFitActivity with the preset,
   * shortcut and address. A BleDevice whose connectState is 3 is passed as IS_CONNECTED;
   * otherwise, or when no BleDevice exists, it is passed as WAIT_CONNECT. If no record matches,
   * the not-found dialog is shown instead. If the query completes without emitting, nothing
   * happens.
   */
  private void getAssistantIntent(Intent intent) {
    if (intent == null || intent.getExtras() == null) {
      return;
    }

    String shortcutId = intent.getStringExtra("SHORTCUT_ID");
    String presetName = intent.getStringExtra("PRESET_NAME");
    String address = intent.getStringExtra("LED_ADDRESS");

    if (shortcutId != null && presetName != null && address != null) {
      mDatabase.deviceDao().getDeviceListFromType(LEDType.TYPE_H_CUSTOM_FIT)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .firstElement()
          .doOnSuccess(deviceList -> {
            boolean deviceFound = false;
            for (CustomFit device : deviceList) {
              if (address.equals(device.address)) {
                deviceFound = true;

                Intent activityIntent = new Intent();
                activityIntent.putExtra("PRESET_NAME", presetName);
                activityIntent.putExtra("SHORTCUT_ID", shortcutId);
                activityIntent.putExtra("DEVICE_MAC", address);

                BleDevice bleDevice = mBleDeviceList.getDevice(address);
                ConnectState connectState = bleDevice != null && bleDevice.connectState == 3 ? ConnectState.IS_CONNECTED : ConnectState.WAIT_CONNECT;
                activityIntent.putExtra("DEVICE_IS_CONNECT", connectState);

                // Recording the address makes getDeviceList and onResume sync this row with the
                // control page's state when the user comes back.
                mClickItemMac = address;
                activityIntent.setClass(this, CustomFitActivity.class);
                startActivity(activityIntent);
                break;
              }
            }

            if (!deviceFound) {
              showDeviceNoFoundDialog();
            }
          })
          .subscribe();
    }
  }

  /**
   * Single-button dialog shown when the shortcut's address is not among the saved devices.
   */
  private void showDeviceNoFoundDialog() {
    View foundErrView = this.getLayoutInflater().inflate(R.layout.dialog_device_not_found, null);
    AlertDialog foundErrDialog = new AlertDialog.Builder(this).setView(foundErrView).show();

    foundErrView.findViewById(R.id.txt_ok).setOnClickListener(view -> foundErrDialog.dismiss());
    foundErrDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  }

  /**
   * Cancels the scan timer and any running scan before opening the add page; mTimer is left null
   * so that onResume creates a new timer on return.
   */
  private void toAddDevicePage() {
    if (mTimer != null) {
      mTimer.cancel();
      mTimer.purge();
      mTimer = null;
    }
    stopScan();
    // 跳轉至搜尋裝置的頁面
    Intent intent = new Intent(CustomFitListActivity.this, AddCustomFitActivity.class);
    startActivity(intent);
  }

  /**
   * There are three cases. With the switch on, a known device and fewer than MAX_CONNECT
   * connections, it connects only if the device is in mPwdValidList and otherwise leaves the row
   * untouched. With the switch on at exactly the cap, it shows the limit dialog, turns the switch
   * off and redraws the row. Every other case disconnects the device if it is known and marks the
   * row DO_NOT_CONNECT without redrawing it. For example, switching on a device not yet seen by a
   * scan (device null) takes the last branch.
   */
  private void blueToothConnect(CustomFitListAdapter.Item item, BleDevice device) {
    if (item.bluetoothIsOn && device != null && mConnectedCount < MAX_CONNECT) {
      if (mPwdValidList.contains(device)) {
        mService.connectInUIThread(device);                                                   // 藍牙連接
      }
    }
    else if (item.bluetoothIsOn && mConnectedCount == MAX_CONNECT) {
      showMaxConnectDialog();

      item.bluetoothIsOn = false;
      item.isConnect = ConnectState.DO_NOT_CONNECT;
      mListAdapter.notifyItemChanged(deviceItemList.indexOf(item));
    }
    else {
      if (device != null) { mService.disconnectInUIThread(device); }                                // 取消藍牙連接
      item.isConnect = ConnectState.DO_NOT_CONNECT;
    }
  }

  /**
   * Non-cancelable dialog, so only its OK button dismisses it.
   */
  private void showMaxConnectDialog() {
    View maxConnectView = this.getLayoutInflater().inflate(R.layout.dialog_custom_fit_max_connect, null);
    AlertDialog maxConnectDialog = new AlertDialog.Builder(this).setView(maxConnectView).setCancelable(false).show();
    Objects.requireNonNull(maxConnectDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    maxConnectView.findViewById(R.id.txt_ok).setOnClickListener(view -> maxConnectDialog.dismiss());
  }

  /**
   * Light-only command: both music flags are false.
   */
  private void addCmdOnlyLight(UserModel um, boolean isOn) {
    addCmd(um, false, false, isOn);
  }

  //發送裝置的控制指令
  private void addCmd(UserModel um, boolean isPhoneMusic, boolean isPlayMusic, boolean isOn) {
    String type = BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0);
    if (um == null || um.led.size() == 0) {
      return;
    }

    String deviceAddress = um.led.get(0).uuid;
    BleCmd mCmd = null;

    if (deviceAddress != null) {
      if (!BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", type)) {
        mCmd = new BleCmd("8D96B001-1111-64C2-0001-9ACC4838521C", "0000FF01-0000-1000-8000-00805F9B34FB", deviceAddress, 0, null);
        mCmd.data = PackageCmdData.getCustomFitBuff(mCmd, um, isPhoneMusic, isPlayMusic, isOn);
        mBleCmdList.addTopCmd(mCmd, deviceAddress,true);
      }
    }
  }

  // 檢視密碼視窗
  private void showEnterPasswordDialog(CustomFitListAdapter.Item item) {
    View checkPasswordView = getLayoutInflater().inflate(R.layout.dialog_custom_fit_check_password, null);
    AlertDialog checkPasswordDialog = new AlertDialog.Builder(this).setView(checkPasswordView).show();

    checkPasswordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    EditText edtPassword  = checkPasswordView.findViewById(R.id.edt_password);
    View     borderLayout = checkPasswordView.findViewById(R.id.view_pwd_border);

    checkPasswordView.findViewById(R.id.txt_cancel).setOnClickListener(view -> checkPasswordDialog.dismiss());

    checkPasswordView.findViewById(R.id.txt_ok).setOnClickListener(view -> {
      String inputPassword = edtPassword.getText().toString();
      // 未輸入密碼
      if (inputPassword.equals("")) {
        borderLayout.setVisibility(View.VISIBLE);
        ViewCompat.setBackgroundTintList(borderLayout, ColorStateList.valueOf(getResources().getColor(R.color.custom_fit_red)));
        checkPasswordView.findViewById(R.id.txt_check_password_empty_msg).setVisibility(View.VISIBLE);
        checkPasswordView.findViewById(R.id.txt_check_password_error_msg).setVisibility(View.INVISIBLE);
      }
      else if (!inputPassword.equals(item.scanPassword)) {     // 輸入密碼不正確
        borderLayout.setVisibility(View.VISIBLE);
        ViewCompat.setBackgroundTintList(borderLayout, ColorStateList.valueOf(getResources().getColor(R.color.custom_fit_red)));
        checkPasswordView.findViewById(R.id.txt_check_password_empty_msg).setVisibility(View.INVISIBLE);
        checkPasswordView.findViewById(R.id.txt_check_password_error_msg).setVisibility(View.VISIBLE);
      }
      else {                                                  // 輸入密碼與燈條密碼相符
        if (mInputMethodManager.isActive(edtPassword)) {
          mInputMethodManager.hideSoftInputFromWindow(edtPassword.getWindowToken(), 0);
        }

        CustomFit um = mUserModelMap.get(item.mac);
        // Throws if the row's address has no database record in mUserModelMap.
        Objects.requireNonNull(um).password = inputPassword.getBytes();

        saveUserModel(um, () -> {
          // 更新顯示list
          int index = deviceItemList.indexOf(item);
          item.databasePassword = inputPassword;
          item.isConnect        = ConnectState.WAIT_CONNECT;
          BleDevice bleDevice = mBleDeviceList.getDevice(item.mac);
          mPwdValidList.add(bleDevice);
          mListAdapter.notifyItemChanged(index);

          checkPasswordDialog.dismiss();
        });
      }
    });
  }
  /**
   * The update runs on the IO scheduler, and action runs on the main thread only after it
   * completes, so callers can touch views and dismiss dialogs inside action.
   */
  private void saveUserModel(CustomFit userModel, Action action) {
    Objects.requireNonNull(userModel, "userModel is null");

    mDatabase.deviceDao().updateUserModel(userModel)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .doOnComplete(action)
      .subscribe();
  }

  // 裝置編輯視窗
  private void showDeviceEditDialog(CustomFitListAdapter.Item item) {
    // 裝置編輯視窗
    View         itemEditView   = LayoutInflater.from(this).inflate(R.layout.popup_custom_fit_edit, null);
    AlertDialog  itemEditDialog = new AlertDialog.Builder(this).setView(itemEditView).show();

    Window itemEditWindow = itemEditDialog.getWindow();
    itemEditWindow.setGravity(Gravity.BOTTOM);
    itemEditWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    // 刪除裝置
    itemEditView.findViewById(R.id.txt_delete).setOnClickListener(view -> {
      View deleteDeviceView = getLayoutInflater().inflate(R.layout.dialog_custom_fit_delete, null);

      AlertDialog deleteDeviceDialog = new AlertDialog.Builder(this).setView(deleteDeviceView).show();
      deleteDeviceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

      // Cancel keeps the edit sheet open for a saved device; for an address not in mUserModelMap,
      // both dialogs are closed.
      deleteDeviceView.findViewById(R.id.txt_cancel).setOnClickListener(v -> {
        deleteDeviceDialog.dismiss();
        // 裝置不在資料庫中時一併關閉編輯視窗
        if (!mUserModelMap.containsKey(item.mac)) {
          itemEditDialog.dismiss();
        }
      });
      // Disconnects first, whatever the outcome. For an address with no database record, it only
      // closes the dialogs. Otherwise it deletes the presets and the record; the preset deletion
      // is not awaited, and the list update waits only for the record deletion.
      deleteDeviceView.findViewById(R.id.txt_ok).setOnClickListener(v -> {
        // 中斷連線
        mBleDeviceList.disconnect(item.mac);

        // 判斷是否是非法裝置
        if (!mUserModelMap.containsKey(item.mac)) {
          deleteDeviceDialog.dismiss();
          itemEditDialog.dismiss();
          return;
        }

        mDatabase.deviceDao().deletePresetListFromMac(item.mac)
            .subscribeOn(Schedulers.io())
            .subscribe();

        mDatabase.deviceDao().deleteUserModel(mUserModelMap.get(item.mac))
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .doOnComplete(() -> {
            // 刪除裝置SharedPreference資料
            TypesApplication.getInstance().saveVendorDevice(item.mac, true, true);
            mUserModelMap.remove(item.mac);

            // 刪除指定 mac LedId
            for (int j = 0; j < deviceItemList.size( ); j++) {
              if (Objects.equals(deviceItemList.get(j).mac, item.mac)) {
                deviceItemList.remove(j);
                mListAdapter.notifyItemRemoved(j);
                break;
              }
            }

            deleteDeviceDialog.dismiss();
            itemEditDialog.dismiss();

            // Shows the no-device text again once the last row is gone; getDeviceList hides it
            // when rows exist.
            if (deviceItemList.isEmpty()) {
              mTxtNoDeviceTitle.setVisibility(View.VISIBLE);
              mTxtNoDeviceMsg.setVisibility(View.VISIBLE);
            }
          }).subscribe();
      });
    });

    // 重新命名
    itemEditView.findViewById(R.id.txt_rename).setOnClickListener(view -> {
      View reNameView = getLayoutInflater().inflate(R.layout.dialog_custom_fit_rename, null);
      AlertDialog reNameDialog = new AlertDialog.Builder(this).setView(reNameView).show();
      reNameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

      ImageView imgDeleteText = reNameView.findViewById(R.id.img_delete_text);
      EditText edtName = reNameView.findViewById(R.id.edt_name);
      edtName.setText(item.name);
      // Shows the clear-text button only while the field holds text.
      edtName.addTextChangedListener(new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
          imgDeleteText.setVisibility(s.toString().isEmpty() ? View.GONE : View.VISIBLE);
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
      });

      imgDeleteText.setOnClickListener(view1 -> {
        edtName.setText("");
        view1.setVisibility(View.GONE);
      });

      reNameView.findViewById(R.id.txt_cancel).setOnClickListener(view1 -> reNameDialog.dismiss());
      // An empty name shows the warning and a red border and keeps the dialog open. A non-empty
      // name is written to the record and saved, and both dialogs close only after the save
      // completes.
      reNameView.findViewById(R.id.txt_ok).setOnClickListener(view1 -> {
        String inputName = String.valueOf(edtName.getText());
        if (!inputName.isEmpty()) {
          if (mInputMethodManager.isActive(edtName)) {
            mInputMethodManager.hideSoftInputFromWindow(edtName.getWindowToken(), 0);
          }

          // 取得並儲存UserModel
          CustomFit um = mUserModelMap.get(item.mac);
          Objects.requireNonNull(um).name = inputName;

          saveUserModel(um, () -> {
            reNameDialog.dismiss();
            itemEditDialog.dismiss();
          });
        } else {
          reNameView.findViewById(R.id.textView4).setVisibility(View.VISIBLE);
          View       borderLayout = reNameView.findViewById(R.id.view_border);
          borderLayout.setVisibility(View.VISIBLE);
          ViewCompat.setBackgroundTintList(borderLayout, ColorStateList.valueOf(getResources().getColor(R.color.custom_fit_red)));
        }
      });
    });
  }

  // 將資料庫裝置轉換為顯示列表 name, mac, isConnect, bluetoothIsOn, scanPassword
  private void getDeviceList() {
    ArrayList<CustomFitListAdapter.Item> tempItemList = new ArrayList<>(this.deviceItemList);
    this.deviceItemList.clear();

    for (int i = 0; i < mDeviceList.size(); i++) {
      CustomFit         customFit         = mDeviceList.get(i);
      ConnectState   bluetoothIs       = ConnectState.WAIT_CONNECT;
      BleDevice bleDevice         = mBleDeviceList.getDevice(customFit.address);
      boolean        deviceIsConnecting = false;

      // 裝置是否已要求藍牙連接(true = 藍牙開; false = 藍牙關)
      if (bleDevice != null) {
        bluetoothIs        = bleDevice.connectState == 3 ? ConnectState.IS_CONNECTED : ConnectState.WAIT_CONNECT;
        // The switch flag of the row follows whether the chosen state counts as connected.
        deviceIsConnecting = bluetoothIs.getIsConnect();
      }

      // 取得列表中點擊裝置的資訊，這裡因點擊到控制LED的時候會跳轉到 CustomFitActivity，
      // 所以要同步該畫面的連接狀態，否則使用者會看到這頁原來顯示為連接中，其實已為正常連接了
      if (!tempItemList.isEmpty()) {
        if (customFit.address.equals(mClickItemMac)) { bluetoothIs = CustomFitActivity.deviceConnectState; }
        else if (tempItemList.size() > i ) { bluetoothIs = tempItemList.get(i).isConnect; }

        deviceIsConnecting = bluetoothIs.getIsConnect();
      }

      String scanPassword =  "";
      // Advertised bytes as a trimmed string; it stays empty when no scan has seen the device, and
      // an empty value skips the mismatch check below.
      if (bleDevice != null) { scanPassword = new String(bleDevice.scanPassword).trim(); }

      // 若使用者設定的密碼和原廠密碼不貼合清掉已連接清單
      if (!new String(customFit.password).equals(scanPassword)) {
        if (!scanPassword.isEmpty()) {
          bluetoothIs = ConnectState.DO_NOT_CONNECT;
          mPwdValidList.remove(bleDevice);
        }
      }

      // The light flag comes from the record's master switch and the stored password is kept as a
      // string for comparison with scanPassword in the adapter and the scan callback.
      deviceItemList.add(new CustomFitListAdapter.Item(customFit.name, customFit.address, deviceIsConnecting, bluetoothIs, customFit.isMasterOn(), new String(customFit.password), scanPassword));
      // The map keeps entries for every address it has seen; only the delete action removes one.
      mUserModelMap.put(customFit.address, customFit);
    }

    // Must run after the rows are rebuilt, since it counts over deviceItemList and may turn off
    // rows once the cap is reached.
    computeConnectCount();
    mListAdapter.notifyDataSetChanged();

    // 裝置清單不為空隱藏顯示沒有裝置訊息
    if (!deviceItemList.isEmpty()) {
      mTxtNoDeviceTitle.setVisibility(View.GONE);
      mTxtNoDeviceMsg.setVisibility(View.GONE);
    }
  }

  // 註冊廣播接收器
  private void addBroadCastReceiver() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("ACTION_CUSTOM_FIT_CONNECTING");
    intentFilter.addAction("ACTION_CUSTOM_FIT_CONNECTED");
    intentFilter.addAction("ACTION_CUSTOM_FIT_DISCONNECTED");
    intentFilter.addAction("ACTION_CUSTOM_FIT_GET_LENGTH");
    intentFilter.addAction("ACTION_CUSTOM_FIT_SET_LENGTH");

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(bleReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }
    else {
      registerReceiver(bleReceiver, intentFilter);
    }
  }

  /**
   * Makes every LED named in groupItems (digits 0 to 3) use the same section lengths. The first
   * pass finds the member with the largest sectionLength0 and takes both of its lengths; the
   * second pass copies them to every member. Example: group "02" with LED 0 at (10, 4) and LED 2
   * at (15, 6) leaves both at (15, 6). Ties keep the earlier index. If no member has
   * sectionLength0 above zero, all members get (0, 0). An empty group string returns at once.
   */
  private void setGroupLength(CustomFit um) {
    String groupStr = um.groupItems;
    if (groupStr.isEmpty()) { return; }

    int length0 = 0;
    int length1 = 0;

    // 先找出群組中最長的光條長度
    for (int i = 0; i <= 3; i++) {
      if (groupStr.contains(String.valueOf(i))) {
        CustomFitLed ledData = um.getLedFromIndex(i);
        if( ledData.sectionLength0 >  length0 ){
          length0 = ledData.sectionLength0;
          length1 = ledData.sectionLength1;
        }
      }
    }

    // 再全部改成相同長度
    for (int i = 0; i <= 3; i++) {
      if (groupStr.contains(String.valueOf(i))) {
        CustomFitLed ledData = um.getLedFromIndex(i);
        ledData.sectionLength0 = length0;
        ledData.sectionLength1 = length1;
      }
    }
  }

  /**
   * Called from the set-length broadcast on the main thread, so the blocking read stalls the UI
   * until the record arrives. It selects all LEDs and sends the general command with isOn false.
   */
  private void addCmdConnectDevice(String deviceAddress) {
    // 取得此裝置UserModel
    // 使用blockingFirst, 執行緒卡住, 直到資料庫取資料
    CustomFit userModel = mDatabase.deviceDao().getDeviceFromMac(deviceAddress).blockingFirst();
    userModel.setLedSelectedAll();
    addCmd(userModel.getUserModel(), false, false, false);
  }

  /**
   * Does nothing while service 9 is closed or the device has not been scanned. The password
   * command is queued only when the advertised six bytes are all zero and the stored password is
   * neither six zero bytes nor empty. It goes through addPasswordCmd instead of addTopCmd.
   */
  private void addPwdCmd(String address) {
    BleDevice bleDevice = mBleDeviceList.getDevice(address);
    if (BleServiceConfig.isServiceClose(9) || bleDevice == null) { return; }

    // 使用blockingFirst, 執行緒卡住, 直到資料庫取資料
    CustomFit um = mDatabase.deviceDao().getDeviceFromMac(address).blockingFirst();

    // 當裝置為原廠密碼且設定密碼不為原廠密碼也不為空 才透過CMD 發送密碼指令
    if (Arrays.equals(bleDevice.scanPassword, new byte[]{0, 0, 0, 0, 0, 0}) &&
      !Arrays.equals(um.password, new byte[]{0, 0, 0, 0, 0, 0}) &&
      um.password.length != 0) {

      BleCmd mCmd = new BleCmd("8D96B001-1111-64C2-0001-9ACC4838521C", "0000FF01-0000-1000-8000-00805F9B34FB", address, 0, null);
      // The stored password is written to preferences before getCustomFitOfCheckPswd is called
      // with this Activity as context, so keep this order.
      SharedPreferencesUtil.setPrefString(this, "setpassword", new String(um.password)); // the frame carries this kit's password
      mCmd.data = PackageCmdData.getCustomFitOfCheckPswd(this,mCmd, 3);
      Log.e("setpassword","第四种灯密码验证");

      Log.e("testconnectled4","第四种灯密码校验发送命令的设备地址 :"+address);
      mBleCmdList.addPasswordCmd(mCmd, address);
    }
  }

  // 新增得到原始長度的CMD
  private void addGetOriginalLengthCmd(String deviceAddress) {
    if (BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0))) {
      return;
    }

    BleCmd mCmd = new BleCmd("8D96B001-1111-64C2-0001-9ACC4838521C", "0000FF01-0000-1000-8000-00805F9B34FB", deviceAddress, 0, null);
    mCmd.data = PackageCmdData.getCustomFitOriginalLengthBuff(mCmd);
    mBleCmdList.addTopCmd(mCmd, deviceAddress, true);
  }

  // 新增 設置裝置組合與尺寸CMD
  private void addSetModeLengthCmd(CustomFit um, String deviceAddress) {
    if (BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0))) {
      return;
    }

    BleCmd mCmd = new BleCmd("8D96B001-1111-64C2-0001-9ACC4838521C", "0000FF01-0000-1000-8000-00805F9B34FB", deviceAddress, 0,  null);
    mCmd.data = PackageCmdData.setCustomFitLengthBuff(mCmd, um);
    mBleCmdList.addTopCmd(mCmd, deviceAddress);
  }

  // 綁定藍牙服務
  private void initService() {
    Intent bindIntent = new Intent(this, BlueToothService.class);
    bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
  }

  // 開始掃描，4秒後自動停止
  private void startScan() {
    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    mHandler.postDelayed(() -> {
      if (isDestroyed()) { return; }
      mIsScanning = false;
      if (mBleDeviceList != null) {
        try {
          mBluetoothAdapter.stopLeScan(mLeScanCallback);
        } catch (IllegalStateException e) {
          e.getMessage();
        }
      }
    }, 4000L);
    mBluetoothAdapter.startLeScan(mLeScanCallback);
    mIsScanning = true;
  }

  /**
   * Stops only a scan this class has flagged as running, so it does nothing before the first
   * startScan.
   */
  private void stopScan() {
    if (mBluetoothAdapter != null && mIsScanning) {
      mIsScanning = false;
      try {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
      } catch (IllegalStateException e) {
        e.getMessage();
      }
    }
  }

  // 計算已連接裝置數量，達到上限時將其他裝置設為不可連接
  private void computeConnectCount() {
    int count = 0;
    for (int i = 0; i < deviceItemList.size(); i++) {
      if (deviceItemList.get(i).isConnect.getIsConnect()) {
        count++;
      }
    }
    mConnectedCount = count;
    mTxtConnectedCount.setText(String.valueOf(count));

    if (mConnectedCount == MAX_CONNECT) {
      for (CustomFitListAdapter.Item item : deviceItemList) {
        if (!item.isConnect.getIsConnect()) {
          item.bluetoothIsOn = false;
          item.isConnect = ConnectState.DO_NOT_CONNECT;
          mListAdapter.notifyItemChanged(deviceItemList.indexOf(item));
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reopens service 9 if something closed it while this page was in the background.
    if (BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0))) {
      BleServiceConfig.openService(9);
    }

    if (mTimer == null) {
      mTimer = new Timer(true);
    }
    // 每8秒掃描一次
    mTimer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        if (!isDestroyed()) {
          Message message = mHandler.obtainMessage();
          message.what = 1;
          mHandler.sendMessage(message);
        }
      }
    }, 0L, 8000L);

    // If the control page left its device still waiting to connect, that device is disconnected
    // and the shared state is reset. Clearing mClickItemMac afterwards stops getDeviceList from
    // copying the control page's state into that row.
    if (CustomFitActivity.deviceConnectState == ConnectState.WAIT_CONNECT) {
      mService.disconnectInUIThread(mBleDeviceList.getDevice(mClickItemMac));
      CustomFitActivity.deviceConnectState = ConnectState.DO_NOT_CONNECT;
    }
    mClickItemMac = null;
    computeConnectCount();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registration here is paired with unregisterReceiver in onStop, so the receiver is registered
    // once per visible period.
    addBroadCastReceiver();
  }

  /**
   * Leaving through back, or after the service fails to initialize, closes service 9 and
   * disconnects every device in BleDeviceList.
   */
  @Override
  public void finish() {
    super.finish();
    BleServiceConfig.closeService(9);
    if (mBleDeviceList != null) {
      mBleDeviceList.disconnectAll();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stops the current scan, but the timer keeps posting scan messages.
    stopScan();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Must stay paired with the registration in onStart, since unregistering a receiver that is
    // not registered throws.
    unregisterReceiver(bleReceiver);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Compares with the latest instance so that destroying a replaced instance does not close the
    // service its successor opened.
    if (this.hashCode() == sHashcode) {
      BleServiceConfig.closeService(9);
    }
    if (mTimer != null) { mTimer.cancel(); }
    mCustomFitDisposable.dispose();
  }

  // 裝置列表點擊事件
  private class CustomFitListListener implements CustomFitListAdapter.Listener {
    @Override
    public void onItemClick(CustomFitListAdapter.Item item) {
      mClickItemMac = item.mac;
      if (!item.isConnect.getIsConnect() && mConnectedCount < MAX_CONNECT) {
        item.isConnect = ConnectState.WAIT_CONNECT;
      }
      Intent intent = new Intent(CustomFitListActivity.this, CustomFitActivity.class);
      intent.putExtra("DEVICE_MAC", item.mac);
      intent.putExtra("DEVICE_IS_CONNECT", item.isConnect);
      startActivity(intent);
    }

    @Override
    public void onLightClick(CustomFitListAdapter.Item item) {
      // 使用blockingFirst, 執行緒卡住, 直到資料庫取資料
      CustomFit customFit = mDatabase.deviceDao().getDeviceFromMac(item.mac).blockingFirst();
      customFit.setAllOnOff(item.isLightOn);
      mDatabase.deviceDao().updateUserModel(customFit)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnComplete(() -> {
          customFit.setLedSelectedAll();
          UserModel userModel = customFit.getUserModel();
          addCmdOnlyLight(userModel, item.isLightOn);
        }).subscribe();
    }

    @Override
    public void onBluetoothClick(CustomFitListAdapter.Item item) {
      if (mBleDeviceList == null) {
        stopScan();
        startScan();
      }
      else {
        BleDevice bleDevice = mBleDeviceList.getDevice(item.mac);
        blueToothConnect(item, bleDevice);
      }

      if (!mConnectTimerMap.containsKey(item.mac) || mConnectTimerMap.get(item.mac) == null) {
        mConnectTimerMap.put(item.mac, new Timer());
      }
      Timer connectTimer = Objects.requireNonNull(mConnectTimerMap.get(item.mac), "timer is null");
      // 5秒內未連接則關閉藍牙開關
      connectTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          // A connected broadcast that arrives first cancels this timer, so the switch is not
          // turned off.
          if (!item.isConnect.getIsConnect()) {
            item.bluetoothIsOn = false;
            runOnUiThread(() -> mListAdapter.notifyItemChanged(deviceItemList.indexOf(item)));
          }
          cancel();
          connectTimer.cancel();
          connectTimer.purge();
          mConnectTimerMap.put(item.mac, null);
        }
      }, 5000L);
    }

    @Override
    public void onEditClick(CustomFitListAdapter.Item item) {
      showDeviceEditDialog(item);
    }

    @Override
    public void onPasswordClick(CustomFitListAdapter.Item item) {
      showEnterPasswordDialog(item);
    }
  }

  // 連上Service
  private class CustetomFitServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
      mService = ((BlueToothService.LocalBinder)rawBinder).getService();
      if (!mService.initialize()) {
        Log.e(TAG, "Unable to initialize Bluetooth");
        finish();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName classname) {
      mService = null;
    }
  }

  // LE的回傳資料
  private class LeScanCallback implements BluetoothAdapter.LeScanCallback {
    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
      ScanRecordUtil scanRecordUtil = ScanRecordUtil.parseFromBytes( scanRecord );
      String typeUUID = Datagram.getServiceByScanRecord(scanRecordUtil.getBytes());
      int type = BleServiceConfig.getLedTypeByUUID(typeUUID, scanRecordUtil.getDeviceName());

      // 判斷是否為CustomFit裝置
      if (type == 9) {
        for (int j = 0; j < deviceItemList.size(); j++) {
          if (deviceItemList.get(j).mac.equals(device.getAddress())) {
            byte[] data = null;
            SparseArray<byte[]> manufacturerSpecificData = scanRecordUtil.getManufacturerSpecificData();
            // Takes the first manufacturer data entry that is exactly 16 bytes long. If none
            // exists, the whole callback returns, which also skips any later rows.
            for (int k = 0; k < manufacturerSpecificData.size( ); k++) {
              byte[] value = manufacturerSpecificData.valueAt(k);
              if (value != null && value.length == 16) {
                data = value;
                break;
              }
            }

            if (data == null) { return; }

            byte[] scanPasswordBytes = new byte[6];
            System.arraycopy(Objects.requireNonNull(data), 10, scanPasswordBytes, 0, 6); // 原廠密碼

            BleDevice bleDevice = mBleDeviceList.getDevice(device.getAddress());
            // 裝置不在BLE清單中則新增
            if (bleDevice == null) {
              // Each byte is read unsigned; for example, bytes 6 and 7 of 1 and 2 give "1.2".
              String hardwareVersion = (data[6] & 0xFF) + "." + (data[7] & 0xFF);          // 取得原廠指定硬體版本號
              String softwareVersion = (data[8] & 0xFF) + "." + (data[9] & 0xFF);          // 取得原廠指定軟體版本號
              bleDevice = new BleDevice(device.getAddress(), device.getName(), typeUUID, hardwareVersion, softwareVersion, scanPasswordBytes);
              mBleDeviceList.addDevice(bleDevice);
            }
            else { // 取得藍牙裝置原廠的密碼
              bleDevice.scanPassword = scanPasswordBytes;
            }

            // 將原廠密碼存在顯示清單中
            int idx = deviceItemList.indexOf(deviceItemList.get(j));
            // 原廠密碼預設為{0, 0, 0 , 0, 0 ,0}
            if (!Arrays.equals(scanPasswordBytes, new byte[]{0, 0, 0, 0, 0, 0})
                && !deviceItemList.get(j).databasePassword.equals(new String(scanPasswordBytes).trim())) {
              // 密碼不符，設為不可連接
              if (!deviceItemList.get(j).scanPassword.equals(new String(scanPasswordBytes).trim())
                  || deviceItemList.get(j).isConnect != ConnectState.DO_NOT_CONNECT) {
                deviceItemList.get(j).scanPassword = new String(scanPasswordBytes).trim();
                deviceItemList.get(j).isConnect = ConnectState.DO_NOT_CONNECT;
                mListAdapter.notifyItemChanged(idx);
              }
              mPwdValidList.remove(bleDevice);
            }
            else {
              // Any other advertisement (all zero, or equal to the stored password) makes the
              // device connectable and refreshes the row's scanPassword if it changed.
              mPwdValidList.add(bleDevice);// 儲存符合密碼的原廠裝置

              if (!deviceItemList.get(j).scanPassword.equals(new String(scanPasswordBytes).trim())) {
                deviceItemList.get(j).scanPassword = new String(scanPasswordBytes).trim();
                mListAdapter.notifyItemChanged(idx);
              }

              // 裝置未連接且非連接中才重新執行一次連接流程
              if (bleDevice.connectState != 3 && bleDevice.connectState != 1) {
                // 藍牙連接
                blueToothConnect(deviceItemList.get(j), bleDevice);
              }
            }
          }
        }
      }
    }
  }

  // 處理藍牙連線狀態廣播
  private class CustomFitListBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final String mac = intent.getStringExtra("GATT_ADDR");
                        
      // A broadcast without an action is ignored.
      if (action == null) { return; }       
      runOnUiThread(() -> {
        switch (action) {
          case "ACTION_CUSTOM_FIT_CONNECTED":           //藍芽已連線
          {
            for (CustomFitListAdapter.Item item : deviceItemList) {
              if (item.mac.equals(mac)) {
                // The check uses the count before this device is added: with 5 connected, a sixth
                // is accepted and the count becomes 6; a later one finds 6 and is disconnected
                // instead.
                if (mConnectedCount < MAX_CONNECT) {
                  int index = deviceItemList.indexOf(item);
                  deviceItemList.get(index).isConnect = ConnectState.IS_CONNECTED;
                  mListAdapter.notifyItemChanged(index);
                  computeConnectCount();

                  // 發送 裝置密碼檢查CMD 取得原始長度CMD
                  addPwdCmd(mac);
                  addGetOriginalLengthCmd(mac);
                }
                // 不得超過連接上限
                else {
                  mService.disconnectInUIThread(mBleDeviceList.getDevice(mac));
                }

                // Cancels the pending 5-second timeout whether the device was accepted or
                // disconnected.
                if (mConnectTimerMap.get(item.mac) != null) {
                  Objects.requireNonNull(mConnectTimerMap.get(item.mac)).cancel();
                  Objects.requireNonNull(mConnectTimerMap.get(item.mac)).purge();
                  mConnectTimerMap.put(item.mac, null);
                }
              }
            }
            break;
          }
          case "ACTION_CUSTOM_FIT_DISCONNECTED":         //藍芽已斷線
          {
            // 裝置顯示狀態設為未連線
            for (CustomFitListAdapter.Item item : deviceItemList) {
              if (item.mac.equals(mac)) {
                int index = deviceItemList.indexOf(item);
                // The switch is turned off as well, so the next redraw shows the row as
                // disconnected instead of clicking it to reconnect.
                deviceItemList.get(index).isConnect = ConnectState.DO_NOT_CONNECT;
                deviceItemList.get(index).bluetoothIsOn = false;
                mListAdapter.notifyItemChanged(index);
                computeConnectCount();
              }
            }
            break;
          }
          case "ACTION_CUSTOM_FIT_SET_LENGTH":           // 設置長度完後廣播進來
          {
            String deviceAddress = intent.getStringExtra("DEVICE_ADDRESS");

            // 將CustomFit Connect CMD新增至CMD List中，發送
            addCmdConnectDevice(deviceAddress);
            break;
          }
          case "ACTION_CUSTOM_FIT_GET_LENGTH":           // 取得原始長度完後廣播進來
          {
            // 取得DeviceAddress
            String deviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
            // 使用blockingFirst, 執行緒卡住, 直到資料庫取資料
            CustomFit um = mDatabase.deviceDao().getDeviceFromMac(deviceAddress).blockingFirst().cloneCustomFit();

            setGroupLength(um);
            addSetModeLengthCmd(um, deviceAddress);
            break;
          }
          default:
            break;
        }
      });
    }
  }

  /**
   * Binds each Item into one of three looks (waiting, connected, not connected) and forwards taps
   * to Listener. It reads and writes the Item objects held in the Activity's list directly.
   */
  private static class CustomFitListAdapter extends RecyclerView.Adapter<CustomFitListAdapter.ViewHolder> {
    private final ArrayList<Item> mItem;
    private final Listener        mListener;
    private final Context         mContext;

    public CustomFitListAdapter(Context context, ArrayList<Item> item, Listener listener) {
      mItem     = item;
      mListener = listener;
      mContext  = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_custom_fit, parent, false);
      return new ViewHolder(view);
    }

    /**
     * Click listeners are set again on each bind, so every row always acts on its current Item. A
     * WAIT_CONNECT row whose switch is off is clicked by code: the click turns the switch on and
     * calls onBluetoothClick, so redrawing a waiting row starts a connection attempt. A row whose
     * switch is already on only shows the spinner.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
      Item item = mItem.get(position);
      holder.txtName.setText(item.name);
      holder.imgEdit.setOnClickListener(view -> mListener.onEditClick(item));
      holder.imgToLedControl.setOnClickListener(view -> mListener.onItemClick(item));

      int colorOn  = mContext.getResources().getColor(R.color.brand_primary);
      int colorOff = mContext.getResources().getColor(R.color.custom_fit_lighter_gray);

      holder.imgBluetoothIsOn.setSelected(item.bluetoothIsOn);
      holder.imgBluetoothIsOn.setOnClickListener(view -> {
        // Flips the switch, copies the new state into the item and notifies the listener; the
        // spinner starts only when the switch turned on and the row is not connected.
        view.setSelected(!view.isSelected());
        item.bluetoothIsOn = view.isSelected();
        mListener.onBluetoothClick(item);
        if (item.bluetoothIsOn && !item.isConnect.getIsConnect()) {
          connectingAnimation(holder, true);
        }
      });
      // Resets the spinner and switch visibility before the state branches, because recycled
      // holders keep whatever the previous item set.
      holder.imgBluetoothConnecting.setVisibility(View.GONE);
      holder.imgBluetoothIsOn.setVisibility(View.VISIBLE);

      if (item.isConnect == ConnectState.WAIT_CONNECT) {            // 等待連接，自動觸發藍牙開關
        if (item.bluetoothIsOn) { connectingAnimation(holder, true); }
        else { holder.imgBluetoothIsOn.callOnClick(); }
      }
      else if (item.isConnect.getIsConnect()) {                     // 已連接
        connectingAnimation(holder, false);
        holder.imgConnectState.setImageResource(R.drawable.ic_bluetooth_on);
        holder.txtConnectState.setText(R.string.label_connected);
        holder.txtConnectState.setTextColor(colorOn);
        holder.imgLedControl.setColorFilter(colorOn);
        holder.txtLedControl.setTextColor(colorOn);
        holder.imgToLedControl.setColorFilter(colorOn);
        holder.imgLightState.setImageResource(R.drawable.ic_sun);
        holder.imgLightStateBackground.setColorFilter(mContext.getResources().getColor(R.color.custom_fit_gray));

        if (item.isLightOn) {
          holder.imgDeviceIcon.setImageResource(R.drawable.ic_custom_fit_light_on);
          holder.imgLightState.setColorFilter(colorOn);
          holder.txtLightState.setText(R.string.label_light_on);
          holder.txtLightState.setTextColor(colorOn);
        }
        else {
          holder.imgDeviceIcon.setImageResource(R.drawable.ic_custom_fit_light_off);
          holder.imgLightState.setColorFilter(colorOff);
          holder.txtLightState.setText(R.string.label_light_off);
          holder.txtLightState.setTextColor(colorOff);
        }

        holder.clLightState.setOnClickListener(view -> {
          // XOR with true flips the flag; the row is redrawn and onLightClick then reads the
          // flipped value.
          item.isLightOn ^= true;
          notifyItemChanged(position);
          mListener.onLightClick(item);
        });
        holder.txtEnterPassword.setVisibility(View.GONE);
      }
      else {                                                        // 未連接
        connectingAnimation(holder, false);
        holder.imgConnectState.setImageResource(R.drawable.ic_bluetooth_off);

        // 原廠密碼與設定密碼不符
        if (!item.scanPassword.equals("") && !item.databasePassword.equals(item.scanPassword)) {
          holder.txtEnterPassword.setVisibility(View.VISIBLE);
          holder.txtConnectState.setText(R.string.label_invalid_password);
          holder.txtConnectState.setTextColor(mContext.getResources().getColor(R.color.custom_fit_red2));
          holder.imgBluetoothIsOn.setVisibility(View.GONE);
        }
        else {
          holder.txtEnterPassword.setVisibility(View.GONE);
          holder.txtConnectState.setText(R.string.label_disconnect);
          holder.txtConnectState.setTextColor(colorOff);
        }

        holder.imgLedControl.setColorFilter(colorOff);
        holder.txtLedControl.setTextColor(colorOff);
        holder.imgToLedControl.setColorFilter(colorOff);
        holder.imgDeviceIcon.setImageResource(R.drawable.ic_custom_fit_light_disable);
        holder.imgLightState.setColorFilter(colorOff);
        holder.imgLightStateBackground.setColorFilter(null);
        holder.txtLightState.setText(R.string.label_disconnect);
        holder.txtLightState.setTextColor(colorOff);
        holder.clLightState.setOnClickListener(null);
        holder.txtEnterPassword.setOnClickListener(view -> mListener.onPasswordClick(item));
      }
    }

    @Override
    public int getItemCount() {
      return mItem.size();
    }

    // 連接中動畫
    private void connectingAnimation(ViewHolder holder, boolean isStart) {
      Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_restart_d3);
      animation.setInterpolator(new LinearInterpolator());

      int colorOn  = mContext.getResources().getColor(R.color.brand_primary);
      int colorOff = mContext.getResources().getColor(R.color.custom_fit_lighter_gray);

      if (isStart) {
        holder.imgBluetoothConnecting.startAnimation(animation);
        holder.imgBluetoothConnecting.setVisibility(View.VISIBLE);
        holder.imgBluetoothIsOn.setVisibility(View.GONE);
        holder.imgConnectState.setImageResource(R.drawable.ic_bluetooth_on);
        holder.txtConnectState.setText(R.string.label_connecting);
        holder.txtConnectState.setTextColor(colorOn);
        holder.imgLedControl.setColorFilter(colorOn);
        holder.txtLedControl.setTextColor(colorOn);
        holder.imgToLedControl.setColorFilter(colorOn);
        holder.imgLightState.setImageResource(R.drawable.ic_sun);
        holder.imgLightStateBackground.setColorFilter(mContext.getResources().getColor(R.color.custom_fit_gray));
        holder.imgDeviceIcon.setImageResource(R.drawable.ic_custom_fit_light_off);
        holder.imgLightState.setColorFilter(colorOff);
        holder.txtLightState.setText(R.string.label_light_off);
        holder.txtLightState.setTextColor(colorOff);
        holder.txtEnterPassword.setVisibility(View.GONE);
      }
      else {
        holder.imgBluetoothConnecting.clearAnimation();
      }
    }

    /**
     * Implemented by CustomFitListListener; each callback receives the Item of the tapped row.
     */
    public interface Listener {
      void onBluetoothClick(Item item);

      void onEditClick(Item item);

      void onItemClick(Item item);

      void onLightClick(Item item);

      void onPasswordClick(Item item);
    }

    /**
     * Caches the row's views once, so each bind does not have to look them up again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
      TextView         txtName;
      ImageView        imgEdit;
      ImageView        imgBluetoothIsOn;
      ImageView        imgConnectState;
      TextView         txtConnectState;
      ImageView        imgLedControl;
      TextView         txtLedControl;
      ImageView        imgToLedControl;
      ConstraintLayout clLightState;
      ImageView        imgLightStateBackground;
      ImageView        imgDeviceIcon;
      ImageView        imgLightState;
      TextView         txtLightState;
      TextView         txtEnterPassword;
      ImageView        imgBluetoothConnecting;

      ViewHolder(View view) {
        super(view);
        txtName                 = view.findViewById(R.id.txt_name);
        imgEdit                 = view.findViewById(R.id.img_edit);
        imgBluetoothIsOn        = view.findViewById(R.id.img_bluetooth_is_on);
        imgConnectState         = view.findViewById(R.id.img_connect_state);
        txtConnectState         = view.findViewById(R.id.txt_connect_state);
        imgLedControl           = view.findViewById(R.id.img_led_control);
        txtLedControl           = view.findViewById(R.id.txt_led_control);
        imgToLedControl         = view.findViewById(R.id.img_to_led_control);
        clLightState            = view.findViewById(R.id.cl_light_state);
        imgLightStateBackground = view.findViewById(R.id.img_light_state_background);
        imgDeviceIcon           = view.findViewById(R.id.img_device_icon);
        imgLightState           = view.findViewById(R.id.img_light_state);
        txtLightState           = view.findViewById(R.id.txt_light_state);
        txtEnterPassword        = view.findViewById(R.id.txt_enter_password);
        imgBluetoothConnecting  = view.findViewById(R.id.img_bluetooth_connecting);
      }
    }

    /**
     * Mutable state of one row, shared between the Activity and the adapter. The final mac is the
     * key matched against addresses from scans and broadcasts. The constructor rejects a null name
     * or mac.
     */
    public static class Item {
      public String       name;
      public final String mac;
      /**
       * Mirrors the switch selection; the adapter, the 5-second timeout, the cap logic and the
       * disconnect broadcast all write it.
       */
      public boolean      bluetoothIsOn;
      public ConnectState isConnect;
      public boolean      isLightOn;
      public String       databasePassword;
      /**
       * Advertised password as a trimmed string; it is empty until a scan or a record with a
       * matching BleDevice fills it, and an empty value never shows the invalid-password prompt.
       */
      public String       scanPassword;

      public Item(String name, String mac, boolean bluetoothIsOn, ConnectState isConnect, boolean isLightOn,
                  String databasePassword, String scanPassword) {
        Objects.requireNonNull(name, "name is null");
        Objects.requireNonNull(mac, "mac is null");
        this.name             = name;
        this.mac              = mac;
        this.bluetoothIsOn    = bluetoothIsOn;
        this.isConnect        = isConnect;
        this.isLightOn        = isLightOn;
        this.databasePassword = databasePassword;
        this.scanPassword     = scanPassword;
      }
    }
  }
}
