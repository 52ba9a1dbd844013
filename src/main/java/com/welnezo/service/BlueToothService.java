/*
 * Runs an Android bound service that owns the BLE GATT connections to several families of light
 * and switch devices, writes commands to them and turns their notifications into broadcasts that
 * only this app receives. A device is connected through connectInUIThread and connect, which
 * refuses until initialize has filled mBluetoothAdapter. onConnectionStateChange then starts
 * service discovery, and onServicesDiscovered sets connectState to 3 and enables notifications;
 * writeLedCharacteristic sends nothing until that state is reached. Notifications pass through
 * onCharacteristicChanged, which decrypts and logs them by service UUID, then through
 * returnDataOperation and the per-family check methods, which match replies to pending BleCmdList
 * entries by sequence byte and broadcast the results. The BleDeviceList and BleCmdList singletons
 * point back to this service through their btService field, and an adapter-state receiver drops or
 * restores the Bluetooth handles as the adapter turns off and on.
 */
package com.welnezo.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.welnezo.ControllerActivity;
import com.welnezo.HomeActivity;
import com.welnezo.data.BleDevice;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.db.entity.CustomFitLed;
import com.welnezo.tools.Datagram;
import com.welnezo.tools.LogUtil;
import com.welnezo.tools.Tea;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Keeps only the system Bluetooth handles and a few flags itself; the per-device GATT object,
 * connectState, ledType and reconnect counter live in the BleDevice entries held by deviceList.
 */
public class BlueToothService extends Service{

  private final String TAG = "Type_S_LED";
  private final String CLASS_NAME = "BlueToothService - ";

  /**
   * Action strings for broadcasts; every broadcast helper below calls setPackage with this app's
   * package, so only receivers inside this app get them.
   */
  public final static String ACTION_GATT_CONNECTED = "com.cloudlink.bleled.ACTION_GATT_CONNECTED";
  public final static String ACTION_GATT_DISCONNECTED = "com.cloudlink.bleled.ACTION_GATT_DISCONNECTED"; //status
  public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.cloudlink.bleled.ACTION_GATT_SERVICES_DISCOVERED"; //status
  public final static String ACTION_DATA_AVAILABLE = "com.cloudlink.bleled.ACTION_DATA_AVAILABLE"; //data
  public final static String ACTION_DATA_AVAILABLE4= "com.cloudlink.bleled.ACTION_DATA_AVAILABLE.4"; //data
  /**
   * Key under which broadcastUpdateReturn stores the decrypted reply, converted to a string by
   * Datagram.byteArrayToString.
   */
  public final static String EXTRA_DATA = "com.cloudlink.bleled.EXTRA_DATA"; //broadcast data
  /**
   * Sent by writeLedCharacteristic, with the address under GATT_ADDR, when the device has no GATT
   * service or characteristic with the requested UUID.
   */
  public final static String DEVICE_DOES_NOT_SUPPORT_UART = "com.cloudlink.bleled.DEVICE_DOES_NOT_SUPPORT_UART"; //status
  /**
   * Sent when the adapter reaches STATE_ON and initialize succeeds, and again when it reaches
   * STATE_OFF after the handles have been cleared.
   */
  public final static String BLUETOOTH_CHANGED = "com.cloudlink.bleled.BLUETOOTH_CHANGED";
  public final static String SERVICE_OPEN    = "com.cloudlink.bleled.SERVICE_SERVICE_OPEN";
  public final static String SERVICE_CLOSE    = "com.cloudlink.bleled.SERVICE_CLOSE";
  /**
   * Extra keys used by the broadcastDataReturn overloads; CHARACTERISTIC_DATA carries the raw
   * switch reply bytes, which the CbySwitch path never decrypts.
   */
  public final static String DEVICE_NAME    = "DEVICE_NAME";
  public final static String DEVICE_ADDRESS    = "DEVICE_ADDRESS";
  public final static String CHARACTERISTIC_DATA    = "CHARACTERISTIC_DATA";


  /**
   * Connection actions sent only for devices with ledType 9, with the MAC under GATT_ADDR.
   */
  public final static String ACTION_CUSTOM_FIT_CONNECTING = "ACTION_CUSTOM_FIT_CONNECTING"; //status
  public final static String ACTION_CUSTOM_FIT_CONNECTED = "ACTION_CUSTOM_FIT_CONNECTED"; //status
  public final static String ACTION_CUSTOM_FIT_DISCONNECTED = "ACTION_CUSTOM_FIT_DISCONNECTED"; //status

  /**
   * SET_LENGTH follows a successful command 5 reply on the CustomFit service; GET_LENGTH is sent
   * only after the lengths from a command 17 reply have been written to the database.
   */
  public final static String ACTION_CUSTOM_FIT_SET_LENGTH = "ACTION_CUSTOM_FIT_SET_LENGTH"; //data
  public final static String ACTION_CUSTOM_FIT_GET_LENGTH = "ACTION_CUSTOM_FIT_GET_LENGTH"; //data

  /**
   * Each of these actions matches one reply command byte in checkCbySwitchDataOperation; for
   * example a reply whose byte 2 is 0xA0 produces ACTION_CBY_SWITCH_KEY_STATE_CHANGE.
   */
  public final static String ACTION_CBY_SWITCH_KEY_STATE_CHANGE = "ACTION_CBY_SWITCH_KEY_STATE_CHANGE";
  public final static String ACTION_CBY_SWITCH_MASTER_CHANGE = "ACTION_CBY_SWITCH_MASTER_CHANGE";
  public final static String ACTION_CBY_SWITCH_FLASH_INTERVAL_CHANGE = "ACTION_CBY_SWITCH_FLASH_INTERVAL_CHANGE";
  public final static String ACTION_CBY_SWITCH_KEY_ALL_STATE_CHANGE = "ACTION_CBY_SWITCH_KEY_ALL_STATE_CHANGE";
  public final static String ACTION_CBY_SWITCH_VOLTAGE_CHANGE = "ACTION_CBY_SWITCH_VOLTAGE_CHANGE";
  public final static String ACTION_CBY_SWITCH_BACK_LIGHT_CHANGE = "ACTION_CBY_SWITCH_BACK_LIGHT_CHANGE";
  public final static String ACTION_CBY_SWITCH_VERSION_UPDATE_PREPARE = "ACTION_CBY_SWITCH_VERSION_UPDATE_PREPARE";
  public final static String ACTION_CBY_SWITCH_VERSION_UPDATE_STATE = "ACTION_CBY_SWITCH_VERSION_UPDATE_STATE";
  public final static String ACTION_CBY_SWITCH_GET_VERSION = "ACTION_CBY_SWITCH_GET_VERSION";

  /**
   * In the fallback path the actions without a suffix are chosen when reply byte 0 is 66 and the
   * ones ending in 4 when it is 69; the CustomFit and InfiniteGlow paths use the 4 variants except
   * for the version reply, which also checks byte 0.
   */
  public final static String ACTION_DATA_GET_VERSION_SUCCESS = "get_version_success"; //data 第三类型灯返回的获取固件版本号成功
  public final static String ACTION_DATA_SET_VOLTAGE_SUCCESS = "set_voltage_success"; //data 第三类型灯返回的设定电压设置成功
  public final static String ACTION_DATA_GET_VOLTAGE_SUCCESS = "get_voltage_success"; //data 第三类型灯返回的获取电压成功
  public final static String ACTION_DATA_PASSWORDCHECKFAIL  = "passwordcheckfail"; //data 第三类型灯返回的密码校验失败
  public final static String ACTION_DATA_SETPASSWORDSUCCESS  = "setpasswordsuccess"; //data 第三类型灯返回的密码设置成功

  public final static String ACTION_DATA_GET_TUG01_MODE_SUCCESS  = "get_tug01_mode_success"; //data 第三类型/车灯  获取功能选项（读取模式）

  public final static String ACTION_DATA_GET_VERSION_SUCCESS4 = "get_version_success4"; //data 第四类型灯返回的获取固件版本号成功
  public final static String ACTION_DATA_SET_VOLTAGE_SUCCESS4 = "set_voltage_success4"; //data 第四类型灯返回的设定电压设置成功
  public final static String ACTION_DATA_GET_VOLTAGE_SUCCESS4 = "get_voltage_success4"; //data 第四类型灯返回的获取电压成功
  public final static String ACTION_DATA_PASSWORDCHECKFAIL4 = "passwordcheckfail4"; //data 第4类型灯返回的密码校验失败
  public final static String ACTION_DATA_SETPASSWORDSUCCESS4  = "setpasswordsuccess4"; //data 第四类型灯返回的密码设置成功
  /**
   * The four calibration actions come only from command 8 on the CustomFit service and are
   * broadcast without device name or address.
   */
  public final static String ACTION_DATA_CALIBRATION_FAIL  = "ACTION_DATA_CALIBRATION_FAIL"; //data 校准GSensor参数失败
  public final static String ACTION_DATA_CALIBRATION_STEP1  = "ACTION_DATA_CALIBRATION_STEP1"; //data 校准GSensor参数步骤1
  public final static String ACTION_DATA_CALIBRATION_STEP2  = "ACTION_DATA_CALIBRATION_STEP2"; //data 校准GSensor参数步骤2
  public final static String ACTION_DATA_CALIBRATION_DEFAULT  = "ACTION_DATA_CALIBRATION_DEFAULT"; //data 校准GSensor参数默认值

  /**
   * Created on the first onBind, which is also the only call that registers broadcastReceiver;
   * later binds return the same binder.
   */
  private IBinder mBinder;
  /**
   * Set to true when a connection change reports a non-success status or when the discovered
   * service has no characteristics; no code in this class sets it back to false.
   */
  public boolean isBleBySystemError = false;
  private BleCmdList bleCmdList;
  private BleDeviceList deviceList; //蓝牙设备列表

  /**
   * Static, so other classes can read it; each decrypted reply handler overwrites it with reply
   * byte 1, the sequence number of the latest reply. The -0108- pairing path does not touch it.
   */
  public static byte returnCmdSn;

	/**
	 * Filled lazily by initialize and set to null on STATE_OFF; connect, getConnectedDevices and
	 * getConnectedDevices2 all check for null before using them.
	 */
	public BluetoothManager mBluetoothManager;
	public BluetoothAdapter mBluetoothAdapter;
	
	
	/**
	 * Returns the service object itself, so a client bound in the same process calls its public
	 * methods directly.
	 */
	public class LocalBinder extends Binder {
    
		public BlueToothService getService() { 
   
             return BlueToothService.this; 
       } 
   } 
	
	/**
	 * Follows the adapter through BluetoothAdapter.ACTION_STATE_CHANGED; an intent without
	 * EXTRA_STATE yields -1 and matches no case.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
		  Log.d(TAG, CLASS_NAME+"broadcastReceiver -> action:"+intent.getAction());
		  
		  if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			    switch (state) {
			        // initialize fetches only the handles that are null, so after STATE_OFF has
			        // cleared both it obtains fresh ones; BLUETOOTH_CHANGED is sent only if both
			        // were obtained.
			        case BluetoothAdapter.STATE_ON:
			        if(initialize()){
			        	broadcastUpdate(BLUETOOTH_CHANGED);
			        }
			  	  break;
		        // The service indices are closed before disconnectAll runs; connect and the
		        // disconnect branch of onConnectionStateChange both skip reconnecting when
		        // BleServiceConfig.isServiceClose reports the device's service as closed.
		        case BluetoothAdapter.STATE_TURNING_OFF:
            		BleServiceConfig.closeService(0);
            		BleServiceConfig.closeService(1);
            		BleServiceConfig.closeService(2);
            		BleServiceConfig.closeService(3);
            		BleServiceConfig.closeService(5);
            		BleServiceConfig.closeService(6);
            		BleServiceConfig.closeService(7);
            		BleServiceConfig.closeService(8);
            		BleServiceConfig.closeService(9);
            		BleServiceConfig.closeService(10);
            		BleServiceConfig.closeService(11);
            		BleServiceConfig.closeService(12);

		        	deviceList.disconnectAll();
		        	break;
			    case BluetoothAdapter.STATE_OFF:
			    	if(mBluetoothAdapter!=null) {
				    	Log.e(TAG, CLASS_NAME+" broadcastReceiver -> STATE_OFF"+mBluetoothAdapter.isEnabled());
			    	}
		    	  // Clearing both handles makes connect return false and getConnectedDevices
		    	  // return null until the next STATE_ON calls initialize again.
		    	  mBluetoothManager = null;
		    	  mBluetoothAdapter = null;
		          broadcastUpdate(BLUETOOTH_CHANGED);
		    	  break;
			    } 
		     }
        }
	};
	/**
	 * Because registration happens only when mBinder is null, the receiver is registered once per
	 * service instance no matter how many clients bind.
	 */
	public IBinder onBind(Intent intent){
		if(mBinder ==null){
			 mBinder = new LocalBinder();
			addBoardcast();
		}
		return mBinder;
	}

	/**
	 * From Android 13 the registration passes RECEIVER_NOT_EXPORTED, so other apps cannot deliver
	 * intents to this receiver; older versions use the two-argument form, which has no such flag.
	 */
	private void addBoardcast() {

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(broadcastReceiver, filter);
		} else {
			registerReceiver(broadcastReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		}
	}

	@Override
	public void onCreate() {
	    super.onCreate();
    	// The config is initialised before the singletons are wired, and both singletons get this
    	// service through btService before any GATT callback can use deviceList or bleCmdList.
    	BleServiceConfig.initBleServiceConfig();
	    deviceList =BleDeviceList.getInstance();
	    deviceList.btService = this;

	    bleCmdList = BleCmdList.getInstance();
	    bleCmdList.btService = this;
	}

	/**
	 * Receives a CustomFit reply that onCharacteristicChanged has already decrypted with length 60
	 * and checked to be at least 4 bytes. For every pending BleCmdList entry it decrypts the
	 * stored command with length 60 and compares its byte 1 with reply byte 1; on a match it
	 * clears the command through cmdReceived and acts on reply byte 2. Example: a reply with byte
	 * 1 equal to 0x2A is handled only if some pending command decrypts to byte 1 equal to 0x2A;
	 * with no match nothing is broadcast.
	 */
	private void checkCustomFitDataOperation(BluetoothGattCharacteristic characteristic, String addr, String name, byte[] data) {
		String serviceUUID = characteristic.getService().getUuid().toString().toUpperCase();
		String charaUUID = characteristic.getUuid().toString().toUpperCase();
		returnCmdSn = data[1];
		byte cmdReceived = data[2];
		// Byte 3 is read as a signed value; zero means success in every branch that checks it.
		int status = data[3];
		for (int i = 0; i < bleCmdList.getCmdList().size(); i++) {
			byte[] sendData = bleCmdList.getCmdList().get(i).data;
			byte[] locationData = Tea.tea_decrypt(sendData, 60);
			byte locationCmdsn = locationData[1];
			if (returnCmdSn == locationCmdsn) {
				bleCmdList.cmdReceived(addr, serviceUUID, charaUUID, 0, cmdReceived);

				switch (data[2]) {
				case 0: // set RGB mode
					if (status == 0) {
						Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是CustomFit RGB设置成功");
					}
					break;
				case 3: // change password
					broadcastUpdateReturnSetPasswordOk(ACTION_DATA_SETPASSWORDSUCCESS4);
					break;
				case 5: // set channel mode length
					if(status == 0){
						broadcastDataReturn(new Intent(ACTION_CUSTOM_FIT_SET_LENGTH),name,addr);
						Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是設定各路通道模式長度成功: "+addr);
					}else {
						Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是設定各路通道模式長度失敗: "+addr);
					}
					break;
				case 7: // set voltage
					if (status == 0) {
						Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第四类型的灯设定电压设置成功: "+addr);
						broadcastUpdateReturn(ACTION_DATA_SET_VOLTAGE_SUCCESS4, addr, name, null);
					} else {
						Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第四类型的灯设定电压设置失败: "+addr);
					}
					break;
				// Example: the pending command decrypted with byte 3 equal to 2 and a reply status
				// of 0 give ACTION_DATA_CALIBRATION_STEP2; any non-zero status gives
				// ACTION_DATA_CALIBRATION_FAIL whatever step was sent.
				case 8: { // calibrate G-sensor; the step is taken from the sent command
					Intent intent;
					if(status == 0){
						if(locationData[3] == 1){
							intent = new Intent(ACTION_DATA_CALIBRATION_STEP1) ;
						}else if(locationData[3] == 2){
							intent = new Intent(ACTION_DATA_CALIBRATION_STEP2) ;
						}else {
							intent = new Intent(ACTION_DATA_CALIBRATION_DEFAULT) ;
						}
					}else {
						intent = new Intent(ACTION_DATA_CALIBRATION_FAIL) ;
					}
					Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是校準GSensor參數"+((status == 0) ? "成功: " :"失败: ")+addr);
					broadcastDataReturn(intent);
					break;
				}
				// The reply carries two length bytes for each of four LEDs starting at byte 4, so
				// 12 bytes are needed: LED 0 uses bytes 4 and 5, LED 2 uses bytes 8 and 9, and LED
				// 3 uses bytes 10 and 11.
				case 17: { // get channel lengths
					if (!hasMinLength(data, 12)) {
						break;
					}
					AppDatabase db = AppDatabase.getInstance(this);

					// blockingFirst holds the calling thread until the DAO emits the record for
					// this MAC; the update then runs on the io scheduler and the GET_LENGTH
					// broadcast is sent on the main thread only after it completes.
					CustomFit customFit = db.deviceDao().getDeviceFromMac(addr).blockingFirst();
					for(int j=0;j<4;j++){
						CustomFitLed customFitLed;
						customFitLed = customFit.getLedFromIndex(j);
						// Each byte is masked to its unsigned value, so 0x0A becomes 10 and 0xC8
						// becomes 200.
						customFitLed.sectionLength0 = Integer.parseInt(String.valueOf(data[4 + j*2] & 0xff),10);
						customFitLed.sectionLength1 = Integer.parseInt(String.valueOf(data[5 + j*2] & 0xff),10);
					}
					db.deviceDao().updateUserModel(customFit)
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.doOnComplete(()->broadcastDataReturn(new Intent(ACTION_CUSTOM_FIT_GET_LENGTH),name,addr))
							.subscribe();
					Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是各路通道長度成功");
					break;
				}
				case 18: // check password
					if (status == 0) {
						Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回第四种灯密码校验成功的设备地址: "+addr);
						broadcastUpdateReturn(ACTION_DATA_AVAILABLE4, characteristic, addr, name);
					}else{
						Log.e(TAG, CLASS_NAME+"returnDataOperation -> 验证失败调用发送广播的方法broadcastUpdateReturnFail");
						Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回  第四种灯密码校验失败的设备地址 :"+addr);
						broadcastUpdateReturnFail(ACTION_DATA_PASSWORDCHECKFAIL4, addr);
					}
					break;
				case 22: { // get firmware version
					if (!hasMinLength(data, 5)) {
						break;
					}
					// Builds a dotted version from two unsigned bytes, for example bytes 3 and 4
					// equal to 1 and 5 give "1.5"; the Bluetooth version is not in the reply and
					// is taken from the stored BleDevice.
					String mcuVersion = (data[3] & 0xff) + "." + (data[4] & 0xff);
					String btVersion = deviceList.getDevice(addr).btVersion;
					Map<String,String >voltageInformationMap = new HashMap<>();
					voltageInformationMap.put("mcuVersion",mcuVersion);
					voltageInformationMap.put("btVersion", btVersion);

					// Byte 0 picks the action: 66 gives the unsuffixed version action, 69 the one
					// ending in 4, and any other value broadcasts nothing although the pending
					// command has already been cleared.
					if (data[0] == 66) {
						Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第三类型的灯获取固件版本号成功: "+addr);
						broadcastUpdateReturn(ACTION_DATA_GET_VERSION_SUCCESS, addr, name, voltageInformationMap);
					} else if (data[0] == 69) {
						Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第四类型的灯获取固件版本号成功: "+addr);
						broadcastUpdateReturn(ACTION_DATA_GET_VERSION_SUCCESS4, addr, name, voltageInformationMap);
					}
					break;
				}
				case 23: { // get current voltage; byte 11 holds it when byte 3 is zero
					if (!hasMinLength(data, 11)) {
						break;
					}
					// Example: byte 3 equal to 0 in a 12-byte reply whose byte 11 is 124 reports
					// currentVoltage 124; in an 11-byte reply it stays 0.
					int currentVoltage1 = data[3] & 0xff;
					if (currentVoltage1 == 0 && data.length > 11) {
						currentVoltage1 = data[11] & 0xff;
					}
					int recoverV1, lLevel1, lTime1, llLevel1, llTime1;
					recoverV1 = data[4] & 0xff;
					lLevel1 = data[5] & 0xff;
					// Times are big-endian 16-bit values: bytes 6 and 7 equal to 0x01 and 0x2C
					// give 1 * 256 + 44 = 300.
					lTime1 = (data[6] & 0xff) * 256 + (data[7] & 0xff);
					llLevel1 = data[8] & 0xff;
					llTime1 = (data[9] & 0xff) * 256 + (data[10] & 0xff);
					Map<String, String> voltageInformationMap2 = new HashMap<>();
					voltageInformationMap2.put("currentVoltage", String.valueOf(currentVoltage1));
					voltageInformationMap2.put("recoverV", String.valueOf(recoverV1));
					voltageInformationMap2.put("lLevel", String.valueOf(lLevel1));
					voltageInformationMap2.put("lTime", String.valueOf(lTime1));
					voltageInformationMap2.put("llLevel", String.valueOf(llLevel1));
					voltageInformationMap2.put("llTime", String.valueOf(llTime1));
					Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第四类型的灯获取电压成功: "+addr);
					broadcastUpdateReturn(ACTION_DATA_GET_VOLTAGE_SUCCESS4, addr, name, voltageInformationMap2);
					break;
				}
				}
			}
		}

	}
	/**
	 * Handles a switch reply that is not decrypted and is at least 3 bytes long. Unlike the other
	 * families it does no sequence matching: it clears pending commands through cmdReceived with
	 * the unsigned command byte, for example 0xA0 becomes 160, and only then picks the action. The
	 * case labels are cast to byte because data[2] is signed, so 0x81 arrives as -127; command
	 * bytes without a case clear the pending command and broadcast nothing.
	 */
	private void checkCbySwitchDataOperation(BluetoothGattCharacteristic characteristic, String addr, String name, byte[] data){
		String serviceUUID = characteristic.getService().getUuid().toString().toUpperCase();
		String charaUUID = characteristic.getUuid().toString().toUpperCase();
		returnCmdSn = (byte) (data[1]);
		int cmdReceived = data[2] & 0xff;
		bleCmdList.cmdReceived(addr, serviceUUID, charaUUID, 0, cmdReceived);
		switch (data[2]){
			case (byte) 0x81:
				broadcastDataReturn(new Intent(ACTION_CBY_SWITCH_GET_VERSION),name,addr,data);
				break;
			case (byte) 0x83:
				broadcastDataReturn(new Intent(ACTION_CBY_SWITCH_VERSION_UPDATE_PREPARE),name,addr,data);
				break;
			case (byte) 0x84:
				broadcastDataReturn(new Intent(ACTION_CBY_SWITCH_VERSION_UPDATE_STATE),name,addr,data);
				break;
			case (byte) 0x91:
				broadcastDataReturn(new Intent(ACTION_CBY_SWITCH_BACK_LIGHT_CHANGE),name,addr,data);
				break;
			case (byte) 0xA4:
				broadcastDataReturn(new Intent(ACTION_CBY_SWITCH_VOLTAGE_CHANGE),name,addr,data);
				break;
			case (byte) 0xA3:
				broadcastDataReturn(new Intent(ACTION_CBY_SWITCH_KEY_ALL_STATE_CHANGE),name,addr,data);
				break;
			case (byte) 0xA2:
				broadcastDataReturn(new Intent(ACTION_CBY_SWITCH_FLASH_INTERVAL_CHANGE),name,addr,data);
				break;
			case (byte) 0xA1:
				broadcastDataReturn(new Intent(ACTION_CBY_SWITCH_MASTER_CHANGE),name,addr,data);
				break;
			case (byte) 0xA0:
				broadcastDataReturn(new Intent(ACTION_CBY_SWITCH_KEY_STATE_CHANGE),name,addr,data);
				break;
		}
	}
	/**
	 * Works like checkCustomFitDataOperation, decrypting each pending command with length 60 and
	 * matching on byte 1, but it has no handling for channel lengths or calibration, and a
	 * successful command 5 is only logged, not broadcast.
	 */
	private void checkInfiniteGlowDataOperation(BluetoothGattCharacteristic characteristic, String addr, String name, byte[] data) {
		String serviceUUID = characteristic.getService().getUuid().toString().toUpperCase();
		String charaUUID = characteristic.getUuid().toString().toUpperCase();
		returnCmdSn = data[1];
		byte cmdReceived = data[2];
		int status = data[3];
		for (int i = 0; i < bleCmdList.getCmdList().size(); i++) {
			byte[] sendData = bleCmdList.getCmdList().get(i).data;
			byte[] locationData = Tea.tea_decrypt(sendData, 60);
			byte locationCmdsn = locationData[1];
			if (returnCmdSn == locationCmdsn) {
				bleCmdList.cmdReceived(addr, serviceUUID, charaUUID, 0, cmdReceived);
				switch (data[2]) {
					case 0: // set RGB mode
						if (status == 0) {
							Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是InfiniteGlow RGB设置成功");
						}
						break;
					case 3: // change password
						broadcastUpdateReturnSetPasswordOk(ACTION_DATA_SETPASSWORDSUCCESS4);
						break;
					case 5: // set channel mode length
						if(status == 0){
							Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是設定各路通道模式長度成功: "+addr);
						}else {
							Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是設定各路通道模式長度失敗: "+addr);
						}
						break;
					case 7: // set voltage
						if (status == 0) {
							Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第四类型的灯设定电压设置成功: "+addr);
							broadcastUpdateReturn(ACTION_DATA_SET_VOLTAGE_SUCCESS4, addr, name, null);
						} else {
							Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第四类型的灯设定电压设置失败: "+addr);
						}
						break;
					case 18: // check password
						if (status == 0) {
							Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回第四种灯密码校验成功的设备地址: "+addr);
							broadcastUpdateReturn(ACTION_DATA_AVAILABLE4, characteristic, addr, name);
						}else{
							Log.e(TAG, CLASS_NAME+"returnDataOperation -> 验证失败调用发送广播的方法broadcastUpdateReturnFail");
							Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回  第四种灯密码校验失败的设备地址 :"+addr);
							broadcastUpdateReturnFail(ACTION_DATA_PASSWORDCHECKFAIL4, addr);
						}
						break;
					case 22: { // get firmware version
						if (!hasMinLength(data, 5)) {
							break;
						}
						String mcuVersion = (data[3] & 0xff) + "." + (data[4] & 0xff);
						String btVersion = deviceList.getDevice(addr).btVersion;
						Map<String,String >voltageInformationMap = new HashMap<>();
						voltageInformationMap.put("mcuVersion",mcuVersion);
						voltageInformationMap.put("btVersion", btVersion);

						if (data[0] == 66) {
							Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第三类型的灯获取固件版本号成功: "+addr);
							broadcastUpdateReturn(ACTION_DATA_GET_VERSION_SUCCESS, addr, name, voltageInformationMap);
						} else if (data[0] == 69) {
							Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第四类型的灯获取固件版本号成功: "+addr);
							broadcastUpdateReturn(ACTION_DATA_GET_VERSION_SUCCESS4, addr, name, voltageInformationMap);
						}
						break;
					}
					case 23: { // get current voltage; byte 11 holds it when byte 3 is zero
						if (!hasMinLength(data, 11)) {
							break;
						}
						int currentVoltage1 = data[3] & 0xff;
						if (currentVoltage1 == 0 && data.length > 11) {
							currentVoltage1 = data[11] & 0xff;
						}
						int recoverV1, lLevel1, lTime1, llLevel1, llTime1;
						recoverV1 = data[4] & 0xff;
						lLevel1 = data[5] & 0xff;
						lTime1 = (data[6] & 0xff) * 256 + (data[7] & 0xff);
						llLevel1 = data[8] & 0xff;
						llTime1 = (data[9] & 0xff) * 256 + (data[10] & 0xff);
						Map<String, String> voltageInformationMap2 = new HashMap<>();
						voltageInformationMap2.put("currentVoltage", String.valueOf(currentVoltage1));
						voltageInformationMap2.put("recoverV", String.valueOf(recoverV1));
						voltageInformationMap2.put("lLevel", String.valueOf(lLevel1));
						voltageInformationMap2.put("lTime", String.valueOf(lTime1));
						voltageInformationMap2.put("llLevel", String.valueOf(llLevel1));
						voltageInformationMap2.put("llTime", String.valueOf(llTime1));
						Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第四类型的灯获取电压成功: "+addr);
						broadcastUpdateReturn(ACTION_DATA_GET_VOLTAGE_SUCCESS4, addr, name, voltageInformationMap2);
						break;
					}
				}
			}
		}
	}
	/**
	 * Returns false and logs when data is null or shorter than length; for example an 10-byte
	 * reply checked against 11 fails. Callers then return, break out of their case or continue to
	 * the next pending command.
	 */
	private boolean hasMinLength(byte[] data, int length) {
		if (data == null || data.length < length) {
			Log.e(TAG, CLASS_NAME+"hasMinLength -> data too short, expected at least "+length);
			return false;
		}
		return true;
	}
	/**
	 * Builds the log line for a decrypted CustomFit reply; the caller guarantees at least 4 bytes.
	 * The status word comes from byte 3, but commands 17, 22 and 23 are printed without it because
	 * their byte 3 is part of the data, for example the MCU version in 22 and the voltage in 23.
	 */
	private String getCustomFitResultMessage(String deviceAddress, byte[] data) {
		String message = deviceAddress + " 收到: " + LogUtil.toHexString(data);
		String statusString;
		if(data[3] == 0) {
			statusString = "成功";
		}else {
			statusString = "失敗";
		}
		switch(data[2]) {
			case 0:
				message += " <-- 設定RGB模式 " + statusString;
				break;
			case 1:
				message += " <-- 設定各路通道長度(僅供測試，重啟無效) " + statusString;
				break;
			case 3:
				message += " <-- 修改密碼 " + statusString;
				break;
			case 4:
				message += " <-- 設定GSensor模式的參數" + statusString;
				break;
			case 5:
				message += " <-- 設定各路通道模式長度" + statusString;
				break;
			case 7:
				message += " <-- 設定電壓" + statusString;
				break;
			case 8:
				message += " <-- 校準GSensor參數" + statusString;
				break;
			case 16:
				message += " <-- 獲取RGB模式" + statusString;
				break;
			case 17:
				message += " <-- 獲取各路通道長度成功";
				break;
			case 18:
				message += " <-- 密碼校驗" + statusString;
				break;
			case 19:
				message += " <-- 獲取密碼" + statusString;
				break;
			case 20:
				message += " <-- 獲取GSensor模式的參數" + statusString;
				break;
			case 22:
				message += " <-- 獲取固件版本號成功";
				break;
			case 23:
				message += " <-- 獲取電壓成功";
				break;
			case 24:
				message += " <-- 獲取GSensor參數" + statusString;
				break;
			default:
				message += " <-- 未知命令";
				break;
		}
		return message;
	}
	/**
	 * Switch replies have no status byte, so every recognised command is labelled as a success;
	 * bytes at or above 0x80 need a byte cast to match the signed data[2].
	 */
	private String getCbySwitchResultMessage(String deviceAddress, byte[] data) {
		String message = deviceAddress + " 收到: " + LogUtil.toHexString(data);
		switch(data[2]) {

			/* 版本与升级相关协议 */
			case (byte) 0x81:
				message += " <-- 查詢版本號 成功";
				break;
			case (byte) 0x83:
				message += " <-- 設備上報升級準備就緒, 可以準備下發數據 成功";
				break;
			case (byte) 0x84:
				message += " <-- 設備上報升級狀態 成功";
				break;

			/* 控制端背光控制相关协议 */
			case (byte) 0x91:
				message += " <-- 設備上報背光狀態命令 成功";
				break;
			case (byte) 0x11:
				message += " <-- 查詢背光狀態命令 成功";
				break;
			case (byte) 0x10:
				message += " <-- 設定背光命令 成功";
				break;

			/* 控制端电池电压相关协议 */
			case (byte) 0x25:
				message += " <-- 下發查詢電壓命令 成功";
				break;
			case (byte) 0x24:
				message += " <-- 下發設定電壓命令 成功";
				break;
			case (byte) 0xA4:
				message += " <-- 上報當前電壓命令 成功";
				break;

			/* 控制端按键开关引脚高低相关控制协议 */
			case (byte) 0x23:
				message += " <-- 下發查詢控制端各路對應狀態命令 成功";
				break;
			case (byte) 0xA0:
				message += " <-- 上報各路輸出狀態命令 成功";
				break;
			case (byte) 0x20:
				message += " <-- 設定各路控制輸出命令 成功";
				break;
			case (byte) 0xA2:
				message += " <-- 設定閃爍間隔命令 成功";
				break;
			case (byte) 0xA1:
				message += " <-- 設備上報總開關鍵狀態命令 成功";
				break;
			case (byte) 0xA3:
				message += " <-- 上報控制端各路狀態命令 成功";
				break;
			case (byte) 0x21:
				message += " <-- 下發總開關鍵控制命令 成功";
				break;
			default:
				message += " <-- 未知命令";
				break;
		}
		return message;
	}
	/**
	 * Same rules as getCustomFitResultMessage for a decrypted InfiniteGlow reply, with 17, 22 and
	 * 23 printed without a status and command 21 recognised here only.
	 */
	private String getInfiniteGlowResultMessage(String deviceAddress, byte[] data) {
		String message = deviceAddress + " 收到: " + LogUtil.toHexString(data);
		String statusString;
		if(data[3] == 0) {
			statusString = "成功";
		}else {
			statusString = "失敗";
		}
		switch(data[2]) {
			case 0:
				message += " <-- 設定RGB模式 " + statusString;
				break;
			case 1:
				message += " <-- 設定各路通道長度(暫留, 不實現) " + statusString;
				break;
			case 3:
				message += " <-- 修改密碼 " + statusString;
				break;
			case 5:
				message += " <-- 設定各路通道模式長度" + statusString;
				break;
			case 7:
				message += " <-- 設定電壓" + statusString;
				break;
			case 16:
				message += " <-- 獲取RGB模式" + statusString;
				break;
			case 17:
				message += " <-- 獲取各路通道長度成功(暫留, 不實現)";
				break;
			case 18:
				message += " <-- 密碼校驗" + statusString;
				break;
			case 19:
				message += " <-- 獲取密碼" + statusString;
				break;
			case 21:
				message += " <-- 獲取各路通道模式長度" + statusString;
				break;
			case 22:
				message += " <-- 獲取固件版本號成功";
				break;
			case 23:
				message += " <-- 獲取電壓成功";
				break;
			default:
				message += " <-- 未知命令";
				break;
		}
		return message;
	}
	/**
	 * Puts the device address under the literal key GATT_ADDR; used for the connection actions,
	 * the services-discovered action and DEVICE_DOES_NOT_SUPPORT_UART.
	 */
	public void broadcastUpdate(final String action,String addr) {
        final Intent intent = new Intent(action);
        intent.putExtra("GATT_ADDR", addr);
        intent.setPackage(this.getPackageName());

		sendBroadcast(intent);
    }

	protected void broadcastUpdateReturnSetPasswordOk(String actionDataSetpasswordsuccess) {
        final Intent intent = new Intent(actionDataSetpasswordsuccess);
        // The extra is always the string "0"; receivers get no address with this action.
        intent.putExtra("setpasswordok", "0");
		intent.setPackage(this.getPackageName());
		sendBroadcast(intent);
		
	}
	
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
		intent.setPackage(this.getPackageName());

		sendBroadcast(intent);
    }
    //发送通用广播,带参数
	protected void broadcastDataReturn(Intent intent){
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Adds name and address under DEVICE_NAME and DEVICE_ADDRESS; used for the CustomFit
	 * channel-length results.
	 */
	protected void broadcastDataReturn(Intent intent,String name,String address){

		intent.putExtra(DEVICE_NAME,name);
		intent.putExtra(DEVICE_ADDRESS,address);

		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	/**
	 * Also attaches the reply bytes under CHARACTERISTIC_DATA; used only by the switch path, where
	 * those bytes are the raw notification value.
	 */
	protected void broadcastDataReturn(Intent intent,String name,String address,byte[] data){

    	intent.putExtra(DEVICE_NAME,name);
		intent.putExtra(DEVICE_ADDRESS,address);
		intent.putExtra(CHARACTERISTIC_DATA, data);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
    /**
     * Re-reads the characteristic's current raw value and decrypts its first 60 bytes for CustomFit
     * and Infinite Glow services or 20 otherwise, then sends it as a string together with the
     * address and name.
     */
    private void broadcastUpdateReturn(final String action, final BluetoothGattCharacteristic characteristic,String addr,String deviceName) {
        final Intent intent = new Intent(action);
        byte[] data = characteristic.getValue();
        String serviceUuid = characteristic.getService().getUuid().toString().toUpperCase();
        boolean sixtyByteReply = serviceUuid.equals("8D96B001-1111-64C2-0001-9ACC4838521C")
                || BleServiceConfig.CAR_INFINITE_GLOW_SER_UUID_MAP.containsValue(serviceUuid);
        data = Tea.tea_decrypt(data, sixtyByteReply ? 60 : 20);
		byte statusData = data[3];
        // Only password-check success paths call this method, which is why the address and name go
        // under the pswchecksuccess keys rather than the address and deviceName keys of the
        // map-based overload.
        String datastring = Datagram.byteArrayToString(data);

        intent.putExtra(EXTRA_DATA, datastring);
		intent.putExtra("pswchecksuccessaddress", addr);
		intent.putExtra("pswchecksuccessdevicename", deviceName);
        Log.e(TAG, CLASS_NAME+"broadcastUpdateReturn -> EXTRA_DATA:"+datastring);

		intent.setPackage(this.getPackageName());

		sendBroadcast(intent);
	}
/**
 * Each map entry becomes a string extra before address and deviceName are added; a null map, as
 * used for set-voltage success, yields an intent carrying only those two.
 */
private void broadcastUpdateReturn(String action, String addr, String deviceName, Map<String, String> map) {
    final Intent intent = new Intent(action);
	if(map!=null) {
		for (Map.Entry<String, String> entry : map.entrySet()) {
			intent.putExtra(entry.getKey(), entry.getValue());
		}
	}
	intent.putExtra("address",addr);
	intent.putExtra("deviceName",deviceName);
	intent.setPackage(this.getPackageName());
	sendBroadcast(intent);

}
	
	private void broadcastUpdateReturnFail(String action, String addr) {
        final Intent intent = new Intent(action);
        // Only the address is sent, under passwordcheckfailaddress; the device name is not
        // included.
        intent.putExtra("passwordcheckfailaddress", addr);
		intent.setPackage(this.getPackageName());

		sendBroadcast(intent);
		
	}
	/**
	 * Sends value to one characteristic of a known device. It returns silently unless the device
	 * is in deviceList, has a GATT object and has connectState 3, which only onServicesDiscovered
	 * sets; a call made while the device is still at state 1 after connect is dropped. The UUID
	 * strings are compared with equals against uppercase literals, so callers must pass the
	 * uppercase form for the CustomFit, switch and InfiniteGlow branches to apply.
	 */
	public void writeLedCharacteristic(String deviceAddress, String servceUUID, String characUUID, byte[] value) {
		UUID serviceUUID = UUID.fromString(servceUUID);
		UUID characteristicUUID = UUID.fromString(characUUID);
		BleDevice dev = deviceList.getDevice(deviceAddress);
		
		if(dev==null||dev.mBluetoothGatt==null||dev.connectState !=3){
			return ;
		}
		
        // A missing service or characteristic is reported through DEVICE_DOES_NOT_SUPPORT_UART and
        // nothing is written.
        final BluetoothGattService RxService = dev.mBluetoothGatt.getService(serviceUUID);
        if (RxService == null) {
        	Log.e(TAG, CLASS_NAME+"writeLedCharacteristic -> led service not found!...deviceAddress:"+deviceAddress);
        	broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART, deviceAddress);
        	return;
        }
        final BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(characteristicUUID);
        
        if (RxChar == null) {
        	Log.e(TAG, CLASS_NAME+"writeLedCharacteristic -> charateristic:"+characUUID.toString()+" not found!");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART, deviceAddress);
            return;
        }
        // The characteristic is sent with value exactly as given. The bytes are decrypted below
        // only to build the log line: with length 60 for CustomFit and InfiniteGlow, with length
        // 20 for every other service, while the two switch services are logged without decryption.
        RxChar.setValue(value);
        Datagram.byteArrayToString(RxChar.getValue());
		byte[] dataToTransfer=null;
		if(servceUUID.equals("8D96B001-1111-64C2-0001-9ACC4838521C")){
			dataToTransfer = Tea.tea_decrypt(RxChar.getValue(), 60);
		}else if (servceUUID.equals("8D96B001-2221-64C2-0001-9ACC4838521C")||servceUUID.equals("8D96B001-2222-64C2-0001-9ACC4838521C")){
			dataToTransfer = RxChar.getValue(); //因不需要加密,直接使用原数据即可
		} else if (BleServiceConfig.CAR_INFINITE_GLOW_SER_UUID_MAP.containsValue(servceUUID)) {
			dataToTransfer = Tea.tea_decrypt(RxChar.getValue(), 60);
		}else {
			dataToTransfer = Tea.tea_decrypt(RxChar.getValue(), 20);
		}

		Datagram.byteArrayToString(dataToTransfer);

        if (dev.mBluetoothGatt == null) {
        	Log.e(TAG, CLASS_NAME+"writeLedCharacteristic -> dev.mBluetoothGatt is null");
            return;
        }

		{
			String message = deviceAddress + " 發送: " + LogUtil.toHexString(dataToTransfer);
			if (servceUUID.equals("8D96B001-1111-64C2-0001-9ACC4838521C")) {
				message += getCustomFitSendMessage(dataToTransfer);
			} else if (servceUUID.equals("8D96B001-2221-64C2-0001-9ACC4838521C") || servceUUID.equals("8D96B001-2222-64C2-0001-9ACC4838521C")) {
				message += getCbySwitchSendMessage(dataToTransfer);
			} else if (BleServiceConfig.CAR_INFINITE_GLOW_SER_UUID_MAP.containsValue(servceUUID)) {
				message += getInfiniteGlowSendMessage(dataToTransfer);
			} else {
				// Fallback labels for the 20-byte family. Command 3 shows voltages as tenths: byte
				// 4 equal to 130 prints 13.0V, and bytes 6 and 7 equal to 0x00 and 0x3C print a
				// low-voltage time of 60s.
				switch (dataToTransfer[2]) {
					case 0:
						message += " --> 设定模式亮度速度颜色";
						break;
					case 1:
						message += " --> 密码校验";
						break;
					case 2:
						message += " --> 密码修改";
						break;
					case 4:
						message += " --> 特殊音乐模式";
						break;

					case 5:
						message +=  " --> 获取模式亮度速度颜色";
						break;
					case 6:
						message +=  " --> 获取密码";
						break;
					case 3:
						int hValue = dataToTransfer[4] & 0xff;
						int lValue = dataToTransfer[5] & 0xff;
						int lTime = (dataToTransfer[6] & 0xff)*256 + (dataToTransfer[7] & 0xff);
						int llValue = dataToTransfer[8] & 0xff;
						int llTime = (dataToTransfer[9] & 0xff)*256 + (dataToTransfer[10] & 0xff);
						message +=  String.format(Locale.ENGLISH, " --> 设定电压 (H: %.1fV, L: %.1fV, L时间: %ds, LL: %.1fV, LL时间: %ds)",
								hValue/10.f, lValue/10.f, lTime, llValue/10.f, llTime);
						break;
					case 7:
						message +=  " --> 获取电压";
						break;
					case 8:
						message +=  " --> 获取固件版本号";
						break;
					default:
						message +=  " --> 未知命令";
				}
			}

			LogUtil.log(message);
		}

        if (dev.mBluetoothGatt == null) {
            return;
        }
        // The characteristic is written with whatever write type it already has; completion
        // arrives in onCharacteristicWrite, which clears pending commands only for three specific
        // service UUIDs.
        dev.mBluetoothGatt.writeCharacteristic(RxChar);

	}

	/**
	 * Maps the CustomFit command byte to a log label. Command 7 decodes the same voltage layout as
	 * fallback command 3, for example bytes 4 and 5 equal to 125 and 110 print H 12.5V and L
	 * 11.0V.
	 */
	private String getCustomFitSendMessage(byte[] dataToTransfer) {
		switch (dataToTransfer[2]) {
			case 0:
				return " --> 設定RGB模式 ";
			case 18:
				return " --> 密碼校驗";
			case 3:
				return " --> 修改密碼 ";
			case 1:
				return  " --> 設定各路通道長度(僅供測試，重啟無效) ";
			case 16:
				return  " --> 獲取RGB模式";
			case 19:
				return  " --> 獲取密碼";
			case 22:
				return  " --> 獲取固件版本號";
			case 7:
				int hValue = dataToTransfer[4] & 0xff;
				int lValue = dataToTransfer[5] & 0xff;
				int lTime = (dataToTransfer[6] & 0xff)*256 + (dataToTransfer[7] & 0xff);
				int llValue = dataToTransfer[8] & 0xff;
				int llTime = (dataToTransfer[9] & 0xff)*256 + (dataToTransfer[10] & 0xff);
				return String.format(Locale.ENGLISH, " --> 設定電壓 (H: %.1fV, L: %.1fV, L时间: %ds, LL: %.1fV, LL时间: %ds)", hValue/10.f, lValue/10.f, lTime, llValue/10.f, llTime);
			case 23:
				return  " --> 獲取電壓";
			case 5:
				return  " --> 設定各路通道模式長度";
			case 17:
				return " --> 獲取各路通道長度";
			case 8:
				return " --> 校準GSensor參數";
			case 24:
				return " --> 獲取GSensor參數";
			case 4:
				return " --> 設定GSensor模式的參數";
			case 20:
				return " --> 獲取GSensor模式的參數";
			default:
				return  " --> 未知命令";
		}
	}
	/**
	 * Command bytes below 0x80 match as plain literals, while those at or above 0x80 need a byte
	 * cast because data[2] is signed.
	 */
	private String getCbySwitchSendMessage(byte[] dataToTransfer) {
		switch (dataToTransfer[2]) {
			/* 版本与固件升级相关协议 */
			case 0x01:
				return " --> 查詢版本號命令 ";
			case 0x02:
				return " --> 下發固件長度和固件CRC32校驗值 ";
			case 0x03:
				return " --> 下發固件升級數據 ";
			case 0x04:
				return " --> 下發通知數據傳輸完畢 ";

			/* 控制端背光控制相关协议 */
			case 0x11:
				return " --> 查詢背光狀態命令 ";
			case 0x10:
				return " --> 設定背光命令 ";
			case (byte) 0x91:
				return " --> 設備上報背光狀態命令 ";

			/* 控制端电池电压相关协议 */
			case 0x25:
				return " --> 下發查詢電壓命令 ";
			case 0x24:
				return " --> 下發設定電壓命令 ";
			case (byte) 0xA4:
				return " --> 上報當前電壓命令 ";

			/* 控制端按键开关引脚高低相关控制协议 */
			case 0x23:
				return " --> 下發查詢控制端各路對應狀態命令 ";
			case 0x20:
				return " --> 設定各路控制輸出命令 ";
			case 0x22:
				return " --> 設定閃爍間隔 ";
			case 0x21:
				return " --> 下發總開關鍵控制命令 ";
			case (byte) 0xA0:
				return " --> 上報各路輸出狀態命令 ";
			case (byte) 0xA1:
				return " --> 設備上報總開關鍵狀態命令 ";
			case (byte) 0xA3:
				return " --> 上報控制端各路狀態命令 ";
			default:
				return " --> 未知命令";
		}
	}
	/**
	 * Same layout as getCustomFitSendMessage without the G-sensor and calibration commands, plus
	 * command 21.
	 */
	private String getInfiniteGlowSendMessage(byte[] dataToTransfer) {
		switch (dataToTransfer[2]) {
			case 0:
				return " --> 設定RGB模式 ";
			case 18:
				return " --> 密碼校驗";
			case 3:
				return " --> 修改密碼 ";
			case 16:
				return  " --> 獲取RGB模式";
			case 19:
				return  " --> 獲取密碼";
			case 22:
				return  " --> 獲取固件版本號";
			case 7:
				int hValue = dataToTransfer[4] & 0xff;
				int lValue = dataToTransfer[5] & 0xff;
				int lTime = (dataToTransfer[6] & 0xff)*256 + (dataToTransfer[7] & 0xff);
				int llValue = dataToTransfer[8] & 0xff;
				int llTime = (dataToTransfer[9] & 0xff)*256 + (dataToTransfer[10] & 0xff);
				return String.format(Locale.ENGLISH, " --> 設定電壓 (H: %.1fV, L: %.1fV, L时间: %ds, LL: %.1fV, LL时间: %ds)", hValue/10.f, lValue/10.f, lTime, llValue/10.f, llTime);
			case 23:
				return  " --> 獲取電壓";
			case 1:
				return  " --> 設定各路通道長度(暫留, 不實現)";
			case 17:
				return " --> 獲取各路通道長度";
			case 21:
				return " --> 獲取各路通道模式長度";
			case 5:
				return  " --> 設定各路通道模式長度";
			default:
				return  " --> 未知命令";
		}
	}
	
	//Enable Notify when UUID is found.
	public void enableTXNotification(BleDevice dev, UUID serviceUUID, UUID charUUID) {
		// Turning notifications on takes two steps: setCharacteristicNotification enables delivery
		// on this phone, and writing ENABLE_NOTIFICATION_VALUE into the descriptor asks the device
		// to send. A missing service, characteristic or descriptor is logged and stops the
		// sequence. dev.mBluetoothGatt must be non-null; onServicesDiscovered, the only caller
		// shown, has already checked it.
		UUID descriptorUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

       final BluetoothGattService RxService = dev.mBluetoothGatt.getService(serviceUUID);
       if (RxService == null) {
    	   Log.e(TAG, CLASS_NAME+"enableTXNotification -> Rx service not found!");
           return;
       }
       BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(charUUID);
       if (TxChar == null) {
    	   Log.e(TAG, CLASS_NAME+"enableTXNotification -> Rx charateristic not found!");
           return;
       }
       dev.mBluetoothGatt.setCharacteristicNotification(TxChar, true);

       //Tell Client Config Descriptor
       BluetoothGattDescriptor descriptor = TxChar.getDescriptor(descriptorUUID);

       if(descriptor == null){
           Log.e(TAG, CLASS_NAME+"enableTXNotification -> descriptor null");
           return;
       }
       descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
       dev.mBluetoothGatt.writeDescriptor(descriptor);
	}

    /**
     * Safe to call repeatedly: it fetches only the handles that are null and returns false as soon
     * as either the manager or the adapter cannot be obtained, leaving a manager in place even if
     * the adapter lookup fails.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
    	if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
            	Log.e(TAG, CLASS_NAME+"initialize -> Unable to initialize BluetoothManager.");
                return false;
            }
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
            	Log.e(TAG, CLASS_NAME+"initialize -> Unable to obtain a BluetoothAdapter.");
                return false;
            }
        }
        
        return true;
    }
    
    
    /**
     * Calls a public no-argument method named refresh on the GATT object through reflection. Any
     * exception from the lookup or the call is logged and yields false, so callers never see a
     * failure other than that value.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
	    try {
	        BluetoothGatt localBluetoothGatt = gatt;
	        Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
	        if (localMethod != null) {
	            return ((Boolean) localMethod.invoke(localBluetoothGatt)).booleanValue();
	        }
	    }
	    catch (Exception localException) {
	    	Log.e(TAG, CLASS_NAME+"refreshDeviceCache -> An exception occured while refreshing device");
	    }
	    return false;
	}

	/**
	 * Opens a GATT connection with autoConnect false only to refresh its cache and close it.
	 * Events for it go to mGattCallback, where onConnectionStateChange closes any gatt whose
	 * address has no BleDevice or differs from the device's stored gatt.
	 */
	public void closeConnectedBleNotInDeviceList(BluetoothDevice dev){
		BluetoothGatt gatt = dev.connectGatt(BlueToothService.this, false, mGattCallback);

		if (gatt == null)
			return ;
		refreshDeviceCache(gatt);
		gatt.close();
	}
	/**
	 * Posted to the main looper; the null checks run inside the runnable because the device may
	 * have been disconnected between posting and running.
	 */
	public void discoverInUIThread(final BleDevice device){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(device == null||device.mBluetoothGatt==null){
					return;
				}
				device.mBluetoothGatt.discoverServices();
			}
		});
	}
	/**
	 * The main looper runs posted runnables in order, so a disconnect posted before a connect for
	 * the same device runs first.
	 */
	public void disconnectInUIThread(final BleDevice device){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				deviceList.disconnect(device);
			}
		});
	}
	public void connectInUIThread(final BleDevice device){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The result is only logged; a refused attempt is not retried from here.
				boolean isConnect = connect(device);
				Log.d(TAG,CLASS_NAME+"connectInUIThread -> isConnect:"+isConnect);
			}
		});
	}


	private long lastConnectTime = 0; //避免同时频发重连
	/**
	 * Milliseconds, since it is compared with a difference of getTimeInMillis values.
	 */
	public static final int MIN_CONNECT_DELAY_TIME= 200;

	/**
	 * Synchronized so that the throttle check and the update of lastConnectTime happen together. A
	 * true result means an attempt was started and connectState set to 1, not that the device is
	 * connected.
	 */
	private synchronized boolean connect(final BleDevice dev) {

		long currentTime = Calendar.getInstance().getTimeInMillis();
		Log.d(TAG, CLASS_NAME+"connect -> currentTime:"+currentTime+" dev.mac:"+dev.mac);
		// Devices with ledType 4 skip the throttle. Example: a previous attempt at 1000 ms and
		// this one at 1150 ms differ by 150, which is under 200, so it returns false without
		// updating lastConnectTime; at 1250 ms it passes.
		if (dev.ledType != 4 && (currentTime-lastConnectTime < MIN_CONNECT_DELAY_TIME )){
        	Log.e(TAG, CLASS_NAME+"connect -> "+(currentTime-lastConnectTime) +"...< MIN_CONNECT_DELAY_TIME:"+MIN_CONNECT_DELAY_TIME+"...return");
			return false;
		}
        lastConnectTime = currentTime;
        
        if (mBluetoothAdapter == null || dev== null) {
        	Log.e(TAG, CLASS_NAME+"connect -> BluetoothAdapter not initialized or unspecified address...return");
            return false;
        }
        if (!mBluetoothAdapter.isEnabled()){
        	return false;
        }
        if(BleServiceConfig.isServiceClose(dev.service.getSerUuid(), dev.name)){
        	return false;
        }
        // Only one GATT connection may be in progress: if the system reports any device in
        // STATE_CONNECTING, this attempt is refused.
        List<BluetoothDevice> btDevList = mBluetoothManager.getDevicesMatchingConnectionStates(BluetoothProfile.GATT,new int[]{BluetoothProfile.STATE_CONNECTING});
        if(btDevList.size()>0){
        	Log.e(TAG, CLASS_NAME+"connect -> btDevList.size:"+btDevList.size()+"...return");
        	return false;
        }
        //如果已经有对应的Gatt对象，则直接使用
        // Previously connected device.  Try to reconnect.
        if (dev.mBluetoothGatt != null) {
            // An existing GATT object is reused; if connect on it fails, the device is
            // disconnected through deviceList and false is returned instead of opening a new
            // connection.
            if (dev.mBluetoothGatt.connect()) {
                dev.connectState =1;
                return true;
            } else {

            	deviceList.disconnect(dev);
                return false;
            }
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(dev.mac);

        if (device == null) {
        	Log.e(TAG, CLASS_NAME+"connect -> Device not found.  Unable to connect...return");
            return false;
        }

        Log.d(TAG, CLASS_NAME+"connect -> new connection...mac = "+dev.mac+" name = "+dev.name);
        // autoConnect true lets the system keep waiting for the device and connect when it becomes
        // available, instead of failing after a short direct attempt.
        dev.mBluetoothGatt = device.connectGatt(this, true, mGattCallback);

		dev.connectState =1;
        return true;

    }

	/**
	 * Shared by every device; each callback finds its BleDevice by the gatt's address and ignores
	 * or closes gatt objects that are not the one stored on that device.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        	BleDevice device = deviceList.getDevice(gatt.getDevice().getAddress());
        	Log.d(TAG, CLASS_NAME+"onConnectionStateChange -> Connected, mac:"
        			+ gatt.getDevice().getAddress()+" name:"+gatt.getDevice().getName()
        			+" status:"+status+ " newState:"+newState);

        	// No BleDevice, or one whose gatt has already been cleared, means the app no longer
        	// tracks this connection, so the gatt is closed and nothing else happens.
        	if(device ==null||device.mBluetoothGatt ==null ){
        		Log.e(TAG, CLASS_NAME+"onConnectionStateChange -> Error : Device is already disconnected.");
        		gatt.close();
        		return ;
        	}
        	// A callback from a superseded gatt disconnects the device through deviceList and
        	// closes the stale gatt, so only the current connection's events go on.
        	if (device.mBluetoothGatt != gatt){
        		Log.e(TAG, CLASS_NAME+"onConnectionStateChange -> Error : Connection change but gatt no equal ");
        		disconnectInUIThread(device);
	            gatt.close();
        		return ;
        	}

        	if (status == BluetoothGatt.GATT_SUCCESS){
	            if (newState == BluetoothProfile.STATE_CONNECTED) {
		    		// Discovery starts only when deviceList allows access for this MAC, service
		    		// UUID and name; otherwise the link stays up but connectState never reaches 3.
		    		if(deviceList.isAccessible(device.mac, device.service.getSerUuid(), device.name)){
		    			discoverInUIThread(device);
		    		}
		    		if(device.ledType == 9){
		    			broadcastUpdate(ACTION_CUSTOM_FIT_CONNECTED,device.mac);
		    		}
	            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
	            	// Both runnables go to the main looper in this order, so the disconnect runs
	            	// before the reconnect, which is skipped when the device's service has been
	            	// closed.
	            	disconnectInUIThread(device);
	            	if(device.ledType == 9){
		    			broadcastUpdate(ACTION_CUSTOM_FIT_DISCONNECTED,device.mac);
		    		}
	            	if(!BleServiceConfig.isServiceClose(device.service.getSerUuid(), device.name)){
	            		connectInUIThread(device);
	            	}
	            }else if(newState == BluetoothProfile.STATE_CONNECTING){
					if(device.ledType == 9){
		    			broadcastUpdate(ACTION_CUSTOM_FIT_CONNECTING,device.mac);
		    		}
	            	Log.e(TAG, CLASS_NAME+"onConnectionStateChange -> connecting from GATT server."+gatt.getDevice().getAddress()+gatt.getDevice().getName());
	            }


        	}else{
        		// On a non-success status the cache is refreshed before the disconnect is posted,
        		// and isBleBySystemError is set; no reconnect is posted from this branch.
        		refreshDeviceCache(device.mBluetoothGatt);
        		disconnectInUIThread(device);
        		isBleBySystemError = true;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        	String mac = gatt.getDevice().getAddress();
        	BleDevice device = deviceList.getDevice(mac);
        	UUID Rx_SERVICE = UUID.fromString("8D96A001-0005-64C2-0001-9ACC4838521C");
        	UUID Rx_CHAR = UUID.fromString("8D96B002-0005-64C2-0001-9ACC4838521C");
        	UUID RX_SERVICE_O2 = UUID.fromString("8D96A001-0106-64C2-0001-9ACC4838521C");
        	UUID RX_CHAR_O2 = UUID.fromString("8D96B002-0106-64C2-0001-9ACC4838521C");
        	UUID RX_SERVICE_O5 = UUID.fromString("8D96A001-0106-64C2-0001-9ACC4838521C");
        	UUID RX_CHAR_O5 = UUID.fromString("8D96B002-0106-64C2-0001-9ACC4838521C");
        	UUID RX_SERVICE_O6 = UUID.fromString("8D96A001-0109-64C2-0001-9ACC4838521C");
        	UUID RX_CHAR_O6 = UUID.fromString("8D96B002-0109-64C2-0001-9ACC4838521C");
        	UUID RX_SERVICE_76 = UUID.fromString("8D96A001-0106-64C2-0001-9ACC4838521C");
        	UUID RX_CHAR_76 = UUID.fromString("8D96B002-0106-64C2-0001-9ACC4838521C");

        	UUID RX_SERVICE_O9 = UUID.fromString("8D96B001-1111-64C2-0001-9ACC4838521C");
    		UUID RX_CHAR_O9 =  UUID.fromString("0000FF02-0000-1000-8000-00805F9B34FB");

            UUID SERVICE_CBY_SWITCH_02 = UUID.fromString("8D96A001-0108-64C2-0001-9ACC4838521C");
            UUID CHARACTERISTIC_CBY_SWITCH_02 = UUID.fromString("8D96B002-0108-64C2-0001-9ACC4838521C");

    		UUID SERVICE_CBY_SWITCH_01 = UUID.fromString("8D96B001-2221-64C2-0001-9ACC4838521C");
    		UUID SERVICE_CBY_SWITCH2_01 = UUID.fromString("8D96B001-2222-64C2-0001-9ACC4838521C");
			UUID CHARACTERISTIC_CBY_SWITCH_01 = UUID.fromString("0000FF02-0000-1000-8000-00805F9B34FB");

			UUID SERVICE_CAR_INFINITE_GLOW_1 = UUID.fromString("8D96B001-3331-64C2-0001-9ACC4838521C");
			UUID SERVICE_CAR_INFINITE_GLOW_2 = UUID.fromString("8D96B001-3332-64C2-0001-9ACC4838521C");
			UUID SERVICE_CAR_INFINITE_GLOW_3 = UUID.fromString("8D96B001-3333-64C2-0001-9ACC4838521C");
			UUID SERVICE_CAR_INFINITE_GLOW_4 = UUID.fromString("8D96B001-3334-64C2-0001-9ACC4838521C");
			UUID CHARACTERISTIC_CAR_INFINITE_GLOW = UUID.fromString("0000FF02-0000-1000-8000-00805F9B34FB");
        	// Same guards as onConnectionStateChange: an untracked or superseded gatt is closed,
        	// and a superseded one also disconnects the device.
        	if (device == null ||device.mBluetoothGatt ==null ){
        		Log.e(TAG, CLASS_NAME+"onServicesDiscovered -> Error : Device is already disconnected.");
        		gatt.close();
        		return ;
        	}
        	if (device.mBluetoothGatt != gatt){
        		Log.e(TAG, CLASS_NAME+"onServicesDiscovered -> Error : Connection change but gatt no equal ");

        		disconnectInUIThread(device);

	            gatt.close();
        		return ;
        	}

	        if (status == BluetoothGatt.GATT_SUCCESS){
	        	Log.d(TAG ,CLASS_NAME+"onServicesDiscovered -> mac:"+ gatt.getDevice().getAddress()+" name:"+gatt.getDevice().getName()+" status:"+status);
				// Checks the device's own configured service, not the notify service chosen below;
				// no characteristics there is treated as a broken discovery, so the cache is
				// refreshed and the device disconnected.
				BluetoothGattService gattService = gatt.getService(UUID.fromString(device.service.getSerUuid()));
				if(gattService == null|| gattService.getCharacteristics()==null||gattService.getCharacteristics().size() ==0){
					Log.e(TAG,CLASS_NAME+"onServicesDiscovered -> cannot getCharacteristics" );
					isBleBySystemError = true;
					refreshDeviceCache(device.mBluetoothGatt);
					disconnectInUIThread(device);

					return;
    			}

	    		if (!deviceList.isAccessible(device.mac, device.service.getSerUuid(), device.name)){
		    		return;
		    	}

		    	device.reConnectTime = 0; //发现服务后，重连次数清零
		    	// The reconnect counter is reset and connectState set to 3 before notifications
		    	// are enabled, so writeLedCharacteristic accepts writes from this point.
		    	device.connectState =3;

        		// ledType picks the notify service and characteristic; a ledType with no branch
        		// gets no notification but is still marked ready and announced.
        		if(device.ledType==2){
        			enableTXNotification(device,Rx_SERVICE, Rx_CHAR);
        		}else if(device.ledType==3){
        			enableTXNotification(device,RX_SERVICE_O2, RX_CHAR_O2);
        		}else if(device.ledType == 7 ){
					enableTXNotification(device,RX_SERVICE_76, RX_CHAR_76);
        		}else if(device.ledType == 4){
					enableTXNotification(device, SERVICE_CBY_SWITCH_02, CHARACTERISTIC_CBY_SWITCH_02);

					Log.d(TAG ,CLASS_NAME+"onServicesDiscovered -> enable controller notify");
					// Switch devices also fetch their stored paired information and send
					// switch_connected with the MAC instead of ACTION_GATT_SERVICES_DISCOVERED.
					HomeActivity.getSwitchPairedInformation(device.mac);
					final Intent switchConnected = new Intent("switch_connected");

					switchConnected.putExtra("Switch_Mac_Address", mac);
					switchConnected.setPackage(BlueToothService.this.getPackageName());
					sendBroadcast(switchConnected);
        		}else if(device.ledType == 5){
					enableTXNotification(device, RX_SERVICE_O5, RX_CHAR_O5);
        		}else if(device.ledType == 6){
					enableTXNotification(device, RX_SERVICE_O6, RX_CHAR_O6);
        		}else if (device.ledType == 9) {
					enableTXNotification(device, RX_SERVICE_O9, RX_CHAR_O9);
        		}else if (device.ledType == 10) {
					enableTXNotification(device, SERVICE_CBY_SWITCH_01, CHARACTERISTIC_CBY_SWITCH_01);
        		}else if (device.ledType == 11) {
					enableTXNotification(device, SERVICE_CBY_SWITCH2_01, CHARACTERISTIC_CBY_SWITCH_01);
				}else if (device.ledType == 12) {
					// For ledType 12 the device name chooses among four services by its position
					// in CAR_INFINITE_GLOW_DEVICE_NAME; a name matching none of the first four
					// enables nothing.
					if (device.name.equals(BleServiceConfig.CAR_INFINITE_GLOW_DEVICE_NAME.get(0))) {
						enableTXNotification(device, SERVICE_CAR_INFINITE_GLOW_1, CHARACTERISTIC_CAR_INFINITE_GLOW);
					}else if (device.name.equals(BleServiceConfig.CAR_INFINITE_GLOW_DEVICE_NAME.get(1))) {
						enableTXNotification(device, SERVICE_CAR_INFINITE_GLOW_2, CHARACTERISTIC_CAR_INFINITE_GLOW);
					} else if (device.name.equals(BleServiceConfig.CAR_INFINITE_GLOW_DEVICE_NAME.get(2))) {
						enableTXNotification(device, SERVICE_CAR_INFINITE_GLOW_3, CHARACTERISTIC_CAR_INFINITE_GLOW);
					}else if (device.name.equals(BleServiceConfig.CAR_INFINITE_GLOW_DEVICE_NAME.get(3))) {
						enableTXNotification(device, SERVICE_CAR_INFINITE_GLOW_4, CHARACTERISTIC_CAR_INFINITE_GLOW);
					}
				}

        		if(device.ledType != 4){
					broadcastUpdate(BlueToothService.ACTION_GATT_SERVICES_DISCOVERED,mac);
				}

	        } else {
				// A failed discovery refreshes the cache and disconnects without setting
				// isBleBySystemError.
				refreshDeviceCache(device.mBluetoothGatt);

				Log.d(TAG ,CLASS_NAME+"onServicesDiscovered -> failed , status =  "+status);
				disconnectInUIThread(device);
	        }
        }

	    @Override
	    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	        // Reads are only logged; replies reach the app through notifications in
	        // onCharacteristicChanged.
	        if (status == BluetoothGatt.GATT_SUCCESS) {

	        	Log.i(TAG, "onCharacteristicRead ");
	        }
	    }

	    @Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Replies are routed first by characteristic UUID (the -0108- pairing path) and then
			// by service UUID; each route checks the minimum length it reads before logging and
			// passing the bytes to returnDataOperation.
			final String mac = gatt.getDevice().getAddress();
			byte[] data = characteristic.getValue();
			String serviceUuid = characteristic.getService().getUuid().toString().toUpperCase();

			if (data == null || data.length == 0 ) {
				Log.e(TAG,CLASS_NAME+"onCharacteristicChanged -> data empty ");
				return;
			}

			// This pairing path reads raw bytes: byte 0 is the command ID and byte 1 the error
			// code, so only 2 bytes are needed.
			if (characteristic.getUuid().toString().toUpperCase().contains("-0108-")) {
				//configurations for the switch to send result back
				if (!hasMinLength(data, 2)) {
					return;
				}

				// %02X on a byte prints its unsigned value as two hex digits, so byte 0xFB becomes
				// "FB" rather than a negative number.
				String commandID = String.format("%02X",data[0]);
				// The error code keeps its sign, so a byte of 0xFF gives -1; any non-zero value
				// ends in pairing_fail with that code.
				int errorCode = Integer.parseInt(String.valueOf(data[1]));
				Intent pairingResult = null;

				if (errorCode != 0) {
					Log.e(TAG,CLASS_NAME+"onCharacteristicChanged -> errorCode:"+errorCode);
					pairingResult = new Intent("pairing_fail");
					pairingResult.putExtra("error_code",errorCode);
				} else {
					Log.d(TAG,CLASS_NAME+"onCharacteristicChanged -> 2.commandID:"+commandID);
					// Paired-information replies are handed to HomeActivity and return without any
					// broadcast.
					if (commandID.equals("FB")){
						Log.d(TAG,CLASS_NAME+"onCharacteristicChanged -> get switch paired information..."+"value:"+Datagram.byteArrayToString(data));
						HomeActivity.parseSwitchPairedInformation(mac, data);
						return;
					}

					// The reply's meaning depends on the static pairingMode in HomeActivity;
					// Switch_Pairing_Mode also updates the paired database, while
					// Switch_Single_Sync only maps command IDs to steps.
					if (HomeActivity.pairingMode.equals("Switch_Pairing_Mode")) {
						if (commandID.equals("F4")){
							// Example: with pairingMacIndex 1, slots 2 and 3 are overwritten with
							// the constant address string, and slot 1 keeps the address stored
							// during pairing.
							for ( int i = 1 ; i < 4; i++) {
								if (i > ControllerActivity.pairingMacIndex) {
									ControllerActivity.switchPairedDatabase.updateMacAddress(ControllerActivity.switchIndex, ControllerActivity.selectedLedType,"00:00:00:00:00:00", i ,mac);
								}
							}

							Log.d(TAG,CLASS_NAME+"onCharacteristicChanged -> 4.send pairing_finish broadcast");
							pairingResult = new Intent("pairing_finish");
						} else if(ControllerActivity.pairWay3 && (commandID.equals("F1")) ) {
			    			Log.d(TAG,CLASS_NAME+"onCharacteristicChanged -> 3.send pairing_step_2 broadcast");
							pairingResult = new Intent("pairing_step_2");
						} else {
							if (!commandID.equals("F1") && !commandID.equals("F2") && hasMinLength(data, 8)) {
								// Bytes 2 to 7 become a colon-separated MAC, for example bytes
								// 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F give "0A:1B:2C:3D:4E:5F"; it
								// is stored only when a LED type is selected.
								String pairedMac =  String.format("%02X:%02X:%02X:%02X:%02X:%02X", data[2], data[3], data[4], data[5], data[6], data[7]);
								Log.d(TAG,CLASS_NAME+"onCharacteristicChanged -> switchIndex:"+ControllerActivity.switchIndex+" pairingMacIndex:"+ControllerActivity.pairingMacIndex +" pairedMac:"+pairedMac);

								if (ControllerActivity.selectedLedType != -1) {
									ControllerActivity.switchPairedDatabase.updateMacAddress(ControllerActivity.switchIndex, ControllerActivity.selectedLedType, pairedMac, ControllerActivity.pairingMacIndex,mac);
								}
							}
							Log.d(TAG,CLASS_NAME+"onCharacteristicChanged -> 3.send pairing_step_3 broadcast");
							pairingResult = new Intent("pairing_step_3");
						}
					} else if (HomeActivity.pairingMode.equals("Switch_Single_Sync")){
						if (commandID.equals("F4")) {
							Log.d(TAG,CLASS_NAME+"onCharacteristicChanged -> 4.send pairing_finish broadcast");
							pairingResult = new Intent("pairing_finish");
						} else if (commandID.equals("F1")) {
							Log.d(TAG,CLASS_NAME+"onCharacteristicChanged -> 3.send pairing_step_2 broadcast");
							pairingResult = new Intent("pairing_step_2");
						} else {
							Log.d(TAG,CLASS_NAME+"onCharacteristicChanged -> 3.send pairing_step_3 broadcast");
							pairingResult = new Intent("pairing_step_3");
						}
					}
				}

				Objects.requireNonNull(pairingResult).setPackage(getPackageName());
				sendBroadcast(pairingResult);
				return;
			}

			// CustomFit and InfiniteGlow notifications are decrypted with length 60, switch
			// notifications are used raw and need 3 bytes, and every other service is decrypted
			// with length 20; the encrypted families need 4 bytes because byte 3 is the status.
			if (serviceUuid.equals("8D96B001-1111-64C2-0001-9ACC4838521C")) {
				data = Tea.tea_decrypt(data, 60);
				if (!hasMinLength(data, 4)) {
					return;
				}
				String msg = getCustomFitResultMessage(gatt.getDevice().getAddress(), data);
				LogUtil.log(msg);
                returnDataOperation(characteristic,mac,gatt.getDevice().getName(),data);
			} else if (serviceUuid.equals("8D96B001-2221-64C2-0001-9ACC4838521C") || serviceUuid.equals("8D96B001-2222-64C2-0001-9ACC4838521C")) {
				if (!hasMinLength(data, 3)) {
					return;
				}
				String msg = getCbySwitchResultMessage(gatt.getDevice().getAddress(),data);
                LogUtil.log(msg);
                returnDataOperation(characteristic,mac,gatt.getDevice().getName(),data);
			} else if (BleServiceConfig.CAR_INFINITE_GLOW_SER_UUID_MAP.containsValue(serviceUuid)) {
				data = Tea.tea_decrypt(data, 60);
				if (!hasMinLength(data, 4)) {
					return;
				}
				String msg = getInfiniteGlowResultMessage(gatt.getDevice().getAddress(), data);
				LogUtil.log(msg);
                returnDataOperation(characteristic,mac,gatt.getDevice().getName(),data);
            } else {
                data = Tea.tea_decrypt(data,20);
                if (!hasMinLength(data, 4)) {
                    return;
                }
                // The 20-byte family's log line is built inline; byte 3 is a status for most
                // commands but the current voltage in command 7 and the MCU version in command 8.
                String message = gatt.getDevice().getAddress() + " 收到: " + LogUtil.toHexString(data);
                String statusString;
                if (data[3] == 0) {
                    statusString = "成功";
                } else {
                    statusString = "失敗";
                }
                switch (data[2]) {
                    case 0:
                        message += " <-- 设定模式亮度速度颜色 " + statusString;
                        break;
                    case 1:
                        message += " <-- 密码校验 " + statusString;
                        break;
                    case 2:
                        message += " <-- 密码修改 " + statusString;
                        break;
                    case 3:
                        message += " <-- 设定电压 " + statusString;
                        break;
                    case 4:
                        message += " <-- 特殊音乐模式";
                        break;
                    case 5:
                        message += " <-- 获取模式亮度速度颜色";
                        break;
                    case 6:
                        message += " <-- 获取密码";
                        break;
						case 7:
							if (!hasMinLength(data, 11)) {
								break;
							}
							// Example: byte 3 equal to 123 logs U 12.3V, and bytes 9 and 10 equal
							// to 0x00 and 0x78 log an LL time of 120s.
							int currentVoltage = data[3] & 0xff;
							int recoverV, lLevel, lTime, llLevel, llTime;
							recoverV = data[4] & 0xff;
							lLevel = data[5] & 0xff;
							lTime = (data[6] & 0xff)*256 + (data[7] & 0xff);
							llLevel = data[8] & 0xff;
							llTime = (data[9] & 0xff)*256 + (data[10] & 0xff);

							message += String.format(Locale.ENGLISH, " <-- 获取电压, (U: %.1fV, H: %.1fV, L: %.1fV, L时间: %ds, LL: %.1fV, LL时间: %ds)",
									(currentVoltage & 0xff) / 10.f,
									recoverV / 10.f,
									lLevel / 10.f,
									lTime,
									llLevel / 10.f,
									llTime);
							break;
						case 8:
						{
							if (!hasMinLength(data, 5)) {
								break;
							}
							// Both versions are logged as plain integers, for example bytes 3 and
							// 4 equal to 2 and 7 print MCU 2 and Bluetooth 7.
							int j = data[3] & 0xff;
							int k = data[4] & 0xff;
							message += String.format(Locale.ENGLISH, " <-- 获取固件版本号, (MCU版本号: %d, 蓝牙版本号: %d)", j, k);
							break;
						}
					default:
						message += " <-- 未知命令";
						break;
					}

				LogUtil.log(message);
				returnDataOperation(characteristic, mac, gatt.getDevice().getName(), data);
			}
		}

	    // Sends each family's reply to its check method; the remaining 20-byte family is handled
	    // inline. It relies on onCharacteristicChanged having already decrypted the data and
	    // checked its minimum length.
	    private void returnDataOperation(BluetoothGattCharacteristic characteristic, String mac, String name, byte[] data) {
            String serviceUuid = characteristic.getService().getUuid().toString().toUpperCase();
            String characteristicUuid = characteristic.getUuid().toString().toUpperCase();

            if (serviceUuid.equals("8D96B001-2221-64C2-0001-9ACC4838521C") ||
					serviceUuid.equals("8D96B001-2222-64C2-0001-9ACC4838521C")) {
            	checkCbySwitchDataOperation(characteristic,mac,name,data);
            }else if (serviceUuid.equals("8D96B001-1111-64C2-0001-9ACC4838521C")) {
				checkCustomFitDataOperation(characteristic,mac,name,data);
            } else if (BleServiceConfig.CAR_INFINITE_GLOW_SER_UUID_MAP.containsValue(serviceUuid)) {
				checkInfiniteGlowDataOperation(characteristic,mac,name,data);
			} else {

				// Reply byte 1 is matched against byte 1 of every pending command decrypted with
				// length 20; only matching entries are handled, and the blocks below test distinct
				// command bytes, so at most one of them acts for each match.
				returnCmdSn = data[1];
				byte cmdReceived = data[2];
				int status = data[3];

				for (int i = 0; i < bleCmdList.getCmdList().size(); i++) {
					byte[] sendData = bleCmdList.getCmdList().get(i).data;
					byte[] locationData = Tea.tea_decrypt(sendData, 20);
					byte locationCmdsn = locationData[1];
					if (returnCmdSn == locationCmdsn) {

						// Command 0 is cleared only on success, and so are commands 1, 2 and 3
						// below; commands 5, 7 and 8 are cleared whatever byte 3 holds, because
						// there it is data rather than a status.
						if (cmdReceived == (byte) 0x00 && status == (byte) 0x00) {
							//返回成功
							bleCmdList.cmdReceived(mac, serviceUuid, characteristicUuid, 0, cmdReceived);    // 只要收到指令返回,则清除响应的指令
						}

						if (cmdReceived == (byte) 0x01) {
							if (status == (byte) 0x00) {

								bleCmdList.cmdReceived(mac, serviceUuid, characteristicUuid, 0, cmdReceived);

								if(data[0] == 66){
									Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第三类型的灯密码校验成功");
									broadcastUpdateReturn(ACTION_DATA_AVAILABLE, characteristic,mac,name);
								}
								else if(data[0] == 69){
									Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回第四种灯密码校验成功的设备地址: "+mac);

									broadcastUpdateReturn(ACTION_DATA_AVAILABLE4, characteristic, mac, name);
								}
							} else {

								Log.e(TAG, CLASS_NAME+"returnDataOperation -> 验证失败调用发送广播的方法broadcastUpdateReturnFail");
								if(data[0] == 66){//返回第三种灯密码校验的设备地址
									broadcastUpdateReturnFail(ACTION_DATA_PASSWORDCHECKFAIL, mac);
									Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第三类型的灯密码校验失败");
								}
								else if(data[0] == 69){
									Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回  第四种灯密码校验失败的设备地址 :"+mac);
									broadcastUpdateReturnFail(ACTION_DATA_PASSWORDCHECKFAIL4, mac);
								}
							}
						}
						//密码修改
						if (cmdReceived == (byte) 0x02) {
							if (status == (byte) 0x00) {
								bleCmdList.cmdReceived(mac, serviceUuid, characteristicUuid, 0, cmdReceived);    // 只要收到指令返回,则清除响应的指令
								if(data[0] == 66){
									broadcastUpdateReturnSetPasswordOk(ACTION_DATA_SETPASSWORDSUCCESS);
									Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第三类型的灯密码设置成功");
								}else {
									broadcastUpdateReturnSetPasswordOk(ACTION_DATA_SETPASSWORDSUCCESS4);
									Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第四类型的灯密码设置成功");
								}
							}
						}

						//设置电压
						if (cmdReceived == (byte) 0x03) {
							if (status == (byte) 0x00) {
								bleCmdList.cmdReceived(mac, serviceUuid, characteristicUuid, 0, cmdReceived);
								if(data[0] == 66){
									Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第三类型的灯设定电压设置成功: "+mac);
									broadcastUpdateReturn(ACTION_DATA_SET_VOLTAGE_SUCCESS, mac, name, null);
								}else if(data[0] == 69){
									Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第四类型的灯设定电压设置成功: "+mac);
									broadcastUpdateReturn(ACTION_DATA_SET_VOLTAGE_SUCCESS4, mac, name, null);
								}
							}else{
								if(data[0] == 66){
									Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第三类型的灯设定电压设置失败: "+mac);
								}else if(data[0] == 69){
									Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第四类型的灯设定电压设置失败: "+mac);
								}
							}
						}


						//读取模式
						if (cmdReceived == (byte) 0x05) {
							bleCmdList.cmdReceived(mac, serviceUuid, characteristicUuid, 0, cmdReceived);
							if(data[0] == 66 && hasMinLength(data, 6)){
								// The brake-light feature is reported as enabled when byte 5 is 0;
								// only replies whose byte 0 is 66 and that have at least 6 bytes
								// are broadcast.
								boolean isBrakeLightEnable = (data[5]&0xff) == 0 ? true : false;
								Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第三类型的灯读取模式成功: "+mac);
								Map<String, String> map = new HashMap<>();
								map.put("isBrakeLightEnable", String.valueOf(isBrakeLightEnable));// 是否开启刹车灯功能
								broadcastUpdateReturn(ACTION_DATA_GET_TUG01_MODE_SUCCESS, mac, name, map);
							}
						}


						//获取电压判定
						if (cmdReceived == (byte) 0x07) {
							bleCmdList.cmdReceived(mac, serviceUuid, characteristicUuid, 0, cmdReceived);
							if (!hasMinLength(data, 11)) {
								// A short reply skips the rest of this pending entry and moves on
								// to the next one, after the command has already been cleared.
								continue;
							}
							int currentVoltage,recoverV,lLevel,lTime,llLevel,llTime ;
							currentVoltage = data[3] & 0xff;
							//两组低电压
							recoverV = data[4] & 0xff;
							lLevel = data[5] & 0xff;
							lTime = ((data[6] & 0xff)*256) + (data[7] & 0xff);
							llLevel = data[8] & 0xff;
							llTime = ((data[9] & 0xff)*256)+(data[10] & 0xff);

							Map<String, String> voltageInformationMap = new HashMap<>();
							// fog light devices report non-zero levels offset by 8
							if (BleServiceConfig.CAR_FOG_LIGHT_DEVICE_NAME.get(0).contains(name)) {
								// Example: a raw level of 115 becomes 123, while 0 stays 0; the
								// two times are never offset.
								currentVoltage = currentVoltage == 0 ? 0 : currentVoltage + 8;
								recoverV = recoverV == 0 ? 0 : recoverV + 8;
								lLevel = lLevel == 0 ? 0 : lLevel + 8;
								llLevel = llLevel == 0 ? 0 : llLevel + 8;
							}
							voltageInformationMap.put("currentVoltage", String.valueOf(currentVoltage));
							voltageInformationMap.put("recoverV", String.valueOf(recoverV));
							voltageInformationMap.put("lLevel", String.valueOf(lLevel));
							voltageInformationMap.put("lTime", String.valueOf(lTime));
							voltageInformationMap.put("llLevel", String.valueOf(llLevel));
							voltageInformationMap.put("llTime", String.valueOf(llTime));


							if(data[0] == 66){
								Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第三类型的灯获取电压成功: "+mac);
								broadcastUpdateReturn(ACTION_DATA_GET_VOLTAGE_SUCCESS, mac, name, voltageInformationMap);
							}else if(data[0] == 69){
								Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第四类型的灯获取电压成功: "+mac);
								broadcastUpdateReturn(ACTION_DATA_GET_VOLTAGE_SUCCESS4, mac, name, voltageInformationMap);
							}
						}

						//获取固件版本号
						if (cmdReceived == (byte) 0x08) {
							bleCmdList.cmdReceived(mac, serviceUuid, characteristicUuid, 0, cmdReceived);
							if (!hasMinLength(data, 5)) {
								continue;
							}
							// Unlike the CustomFit path, the two versions are sent as separate
							// integer strings, for example bytes 3 and 4 equal to 2 and 7 give
							// mcuVersion "2" and btVersion "7".
							int mcuVerison = data[3] & 0xff;
							int bleVerison = data[4] & 0xff;

							Map<String, String> map = new HashMap<String, String>();
							map.put("mcuVersion", String.valueOf(mcuVerison));
							map.put("btVersion", String.valueOf(bleVerison));
							if(data[0] == 66){
								Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第三类型的灯获取固件版本号成功: "+mac);
								broadcastUpdateReturn(ACTION_DATA_GET_VERSION_SUCCESS, mac, name, map);
							}else if(data[0] == 69){
								Log.e(TAG, CLASS_NAME+"returnDataOperation -> 返回的是第四类型的灯获取固件版本号成功: "+mac);
								broadcastUpdateReturn(ACTION_DATA_GET_VERSION_SUCCESS4, mac, name, map);
							}
						}
					}
				}
			}
		}

	    @Override
	    public void onCharacteristicWrite(BluetoothGatt gatt,
	                                      final BluetoothGattCharacteristic characteristic,
	                                      int status) {
	        // The returned device is not used; the write result is handled only through the
	        // service and characteristic UUIDs.
	        final String mac = gatt.getDevice().getAddress();
	        deviceList.getDevice(mac);

	    	String serviceUuid = characteristic.getService().getUuid().toString().toUpperCase();
	    	String characteristicUuid = characteristic.getUuid().toString().toUpperCase();

	    	if (status == BluetoothGatt.GATT_SUCCESS){
	    		if (serviceUuid.equals("8D96A001-0004-64C2-0001-9ACC4838521C") 		//写指令成功时, 清除
	    				|| serviceUuid.equals("8D96A001-0003-64C2-0001-9ACC4838521C")
	    				|| serviceUuid.equals("8D96A001-0108-64C2-0001-9ACC4838521C")) {
	    			// For these three services a successful write alone clears the pending
	    			// command, passed 0xff as the command byte; other services wait for a matching
	    			// notification.
	    			bleCmdList.cmdReceived(mac, serviceUuid, characteristicUuid, 0, (byte)0xff);    // 只要写成功,则清除响应的操作
	    		}
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// The RSSI is only logged.
			super.onReadRemoteRssi(gatt, rssi, status);
			if (status == BluetoothGatt.GATT_SUCCESS){
				Log.e(TAG, CLASS_NAME+"onReadRemoteRssi -> mac:"+ gatt.getDevice().getAddress()+" rssi "+rssi);
			}
		}

	};
	@Override
	public boolean onUnbind(Intent intent) {
		// The send timer is stopped first, then the listed service indices are closed and the
		// adapter receiver unregistered; connections are left open here and are closed in
		// onDestroy.
		bleCmdList.cancelSendTimer();
		
		BleServiceConfig.closeService(0);
		BleServiceConfig.closeService(1);
		BleServiceConfig.closeService(2);
		BleServiceConfig.closeService(3);
		BleServiceConfig.closeService(4);
		BleServiceConfig.closeService(5);
		BleServiceConfig.closeService(6);
		BleServiceConfig.closeService(7);
		BleServiceConfig.closeService(10);
		BleServiceConfig.closeService(11);
		
		unregisterReceiver(broadcastReceiver);

        Log.e(TAG,CLASS_NAME+"onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// Disconnecting every device in the list is the last cleanup before the service is
		// destroyed.
		deviceList.disconnectAll();

        Log.e(TAG,CLASS_NAME+"onDestroy");

		super.onDestroy();
	}
	
	
	/**
	 * Returns null rather than an empty list when the manager has not been obtained or was cleared
	 * on STATE_OFF, so callers must check for null.
	 */
	public List<BluetoothDevice> getConnectedDevices(){
		if (mBluetoothManager==null){
            return null;
        }
		return mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
	}
	/**
	 * Same as getConnectedDevices but also includes devices still connecting.
	 */
	public List<BluetoothDevice> getConnectedDevices2(){
		if (mBluetoothManager==null){
			return null;
		}
		return mBluetoothManager.getDevicesMatchingConnectionStates(BluetoothProfile.GATT,new int[]{BluetoothProfile.STATE_CONNECTED,BluetoothProfile.STATE_CONNECTING});
	}
	/**
	 * Compares addresses with equals, so mac must be in the same form getAddress returns; a null
	 * device list gives false.
	 */
	public boolean isDeviceConnected(String mac){

		List<BluetoothDevice> btDevList = getConnectedDevices();
		if(btDevList!= null){
			for(BluetoothDevice dev:btDevList){
				if(dev.getAddress().equals(mac)){
					return true;
				}
			}
		}
		return false;

	}
    
 
}
