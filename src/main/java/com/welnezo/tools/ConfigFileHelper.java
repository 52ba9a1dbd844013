/*
 * Keeps a list of saved lighting schemes (UserModel) for each LED device type, with a selected
 * index and a working copy per type, and stores them as five serialized files in app-private
 * storage. The helper comes from getInstance or readNewConfigFile, and readConfigFile loads the
 * files. Callers then get the working model from getCurrentUser or selectCurrentUser and bind
 * devices to its LED slots by MAC address. The add, delete and reset LED methods change both the
 * working model and the saved scheme of the same name, then rewrite all five files. ledType picks
 * the config object: 2 and 3 share userConfig, 5 and 6 share the pro series config, and 7, 9 and
 * 12 each have their own.
 */
package com.welnezo.tools;

import android.content.Context;
import android.util.Log;

import com.welnezo.application.TypesApplication;
import com.welnezo.data.BleDevice;
import com.welnezo.data.CustomFitUserModelConfig;
import com.welnezo.data.InfiniteGlowUserModelConfig;
import com.welnezo.data.LedModel;
import com.welnezo.data.ProSeriesUserModelConfig;
import com.welnezo.data.UnderGlowUserModelConfig;
import com.welnezo.data.UserModel;
import com.welnezo.data.UserModelConfig;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.service.BleServiceData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ConfigFileHelper {
	/**
	 * Log tag and message prefix used by every log call in this class.
	 */
	private String TAG = "Acme_Light";
	private String CLASS_NAME = "ConfigFileHelper - ";
	/**
	 * Used only for openFileInput and openFileOutput on the five config files.
	 */
	private Context mContext = null;
	/**
	 * The shared instance made by getInstance; readNewConfigFile does not touch it.
	 */
	private static ConfigFileHelper instance = null;
	
	// 配置文件模型
	public UserModelConfig userConfig = new UserModelConfig();
	/**
	 * Each config object is replaced wholesale when readConfigFile loads its file, so references
	 * taken before a read still point at the old object.
	 */
	public ProSeriesUserModelConfig proSeriesUserModelConfig = new ProSeriesUserModelConfig();
	public UnderGlowUserModelConfig underGlowUserModelConfig = new UnderGlowUserModelConfig();
	public CustomFitUserModelConfig customFitUserModelConfig = new CustomFitUserModelConfig();
	public InfiniteGlowUserModelConfig infiniteGlowUserModelConfig = new InfiniteGlowUserModelConfig();

	private ConfigFileHelper(Context context) {
		mContext = context;
	}

	/**
	 * The first caller's context is kept; contexts passed on later calls are ignored. No files are
	 * read here, so readConfigFile must run before stored schemes appear.
	 */
	public static ConfigFileHelper getInstance(Context context) {
		if(null == instance) {
			instance = new ConfigFileHelper(context);
		}
		return instance;
	}

	/**
	 * Builds a separate helper, not the shared instance, and loads all five files into it before
	 * returning.
	 */
	public static ConfigFileHelper readNewConfigFile(Context context) {
		ConfigFileHelper configFileHelper = new ConfigFileHelper(context);
		configFileHelper.readConfigFile();
		return configFileHelper;
	}
	
	
	/**
	 * Builds a default scheme with one LED per slot, named and keyed "1", "2" and so on. For
	 * example, a max count of 4 gives LEDs "1" to "4", with only "1" selected.
	 */
	public UserModel initUserModel(int ledType) {
		Log.e(TAG, CLASS_NAME + "initUserModel -> ledType:" + ledType);
		UserModel user = new UserModel();
		int maxSum = BleServiceData.getMaxLedCount(ledType);
		for (int i = 0; i < maxSum; i++) {
			LedModel led = new LedModel();

			int ledNumber = i + 1;
			led.name = String.valueOf(ledNumber);
			led.uuid = String.valueOf(ledNumber);
			// Type 2 uses colour index 48 and mode 1; types 3, 5, 6, 7, 9 and 12 use colour index
			// 32 and the same shared mode constant. Any other type gets colour index 32 and keeps
			// LedModel's own default mode.
			if (ledType == 2) {
				led.colorIndex = 48;
			} else {
				led.colorIndex = 32;
			}
			led.isOn = 1;
			if (i == 0) {
				led.isSelected = 1;
			} else {
				led.isSelected = 0;
			}
			led.speed = 0;
			led.brightness = 100;
			if (ledType == 2) {
				led.mode = 1;
			} else if (ledType == 3 || ledType == 7) {
				led.mode = android.R.attr.cacheColorHint;
			} else if (ledType == 5 || ledType == 6) {
				led.mode = android.R.attr.cacheColorHint;
			} else if (ledType == 9) {
				led.mode = android.R.attr.cacheColorHint;
			} else if (ledType == 12) {
				led.mode = android.R.attr.cacheColorHint;
			}

			// Point -1 and state NONE mark the slot as empty, so addLedListToModel can fill it
			// with a device.
			led.point = -1;
			led.state = LedModel.LED_STAT_NONE;
			led.length = 6;

			user.led.add(led);
		}

		user.name = "";
		user.typeId = 0;
		// The device type is stored in isTopShow as a byte. The add, delete and reset methods
		// later pass it back as ledType to find the saved scheme of the same name.
		user.isTopShow = (byte) ledType;
		Log.e(TAG, CLASS_NAME + "initUserModel -> user:" + user.toString());
		return user;
	}

	/**
	 * 校验传入的模型的LED的个数，不足时补齐
	 */
	public void checkLedNumber(UserModel user, int ledType) {
		// Pads a scheme up to the type's LED count with default slots built as in initUserModel.
		// Existing entries are never changed or removed. Example: 2 LEDs with a max of 4 appends
		// "3" and "4", both unselected because i is not 0.
		int maxSum = BleServiceData.getMaxLedCount(ledType);
		for (int i = 0; i < maxSum; i++) {
			// Only indexes past the current end get a new LED, so the list grows in order without
			// gaps.
			if (i >= user.led.size()) {
				LedModel led = new LedModel();
				int ledNumber = i + 1;
				led.name = String.valueOf(ledNumber);
				led.uuid = String.valueOf(ledNumber);
				if (ledType == 2) {
					led.colorIndex = 48;
				} else {
					led.colorIndex = 32;
				}
				led.isOn = 1;
				if (i == 0) {
					led.isSelected = 1;
				} else {
					led.isSelected = 0;
				}
				led.speed = 0;
				led.brightness = 100;
				if (ledType == 2) {
					led.mode = 1;
				} else if (ledType == 3 || ledType == 7) {
					led.mode = android.R.attr.cacheColorHint;
				} else if (ledType == 5 || ledType == 6) {
					led.mode = android.R.attr.cacheColorHint;
				} else if (ledType == 9) {
					led.mode = android.R.attr.cacheColorHint;
				} else if (ledType == 12) {
					led.mode = android.R.attr.cacheColorHint;
				}
				led.point = -1;
				led.state = LedModel.LED_STAT_NONE;
				led.length = 6;

				user.led.add(led);
			}
		}
	}

	
	
	/**
	 * Returns the live list held inside the config object, so adding to or removing from it
	 * changes what writeConfigFile saves. Types without a list give null.
	 */
	public ArrayList<UserModel> getListByteType(int ledType){
		if (ledType == 2) {
			return userConfig.lightbarModelList;
		} else if (ledType == 3) {// Series
			return userConfig.seriesModelList;
		} else if (ledType == 7) {// UnderGlow
			return underGlowUserModelConfig.underGlowModelList;
		} else if (ledType == 5 || ledType == 6) {
			return proSeriesUserModelConfig.proSeriesModelList;
		} else if (ledType == 9) {// Custom Fit
			return customFitUserModelConfig.customFitModelList;
		} else if (ledType == 12) {// Infinite Glow
			return infiniteGlowUserModelConfig.infiniteGlowModelList;
		}
		return null;
	}
	
	
	/**
	 * Saves a scheme by name: a new name is appended, and an existing name is overwritten in
	 * place. The scheme's index becomes the type's selected index. Example: with ["A","B"], saving
	 * "C" selects 2, and saving "A" replaces entry 0 and selects 0.
	 */
	public void addUserModel(UserModel user, int ledType) {
		ArrayList<UserModel> listByteType = getListByteType(ledType);
		if (listByteType != null) {

			// 检测是否存在名字相同的方案
			int existIndex = -1;
			// Matching is by exact, case-sensitive name, and the first match wins.
			for (int i = 0; i < listByteType.size(); i++) {
				UserModel temp = listByteType.get(i);
				if (temp.name.equals(user.name)) {
					existIndex = i;
					break;
				}
			}
			// 新方案，创建之
			if (existIndex == -1) {
				Log.e(TAG, CLASS_NAME + "addUserModel -> model:" + user);
				listByteType.add(user);
				// existIndex表示新创建的方案的索引
				existIndex = listByteType.size() - 1;
			} else {
				// 方案名重名，覆盖
				listByteType.set(existIndex, user);
			}

			Log.e(TAG, CLASS_NAME + "addUserModel -> existIndex:" + existIndex);
			// Records the saved scheme as the selection so later reads of the selected index point
			// to it.
			if (ledType == 2) {
				userConfig.selectedLightbar = existIndex;
			} else if (ledType == 3) {// Series
				userConfig.selectedSeries = existIndex;
			} else if (ledType == 7) {// UnderGlow
				underGlowUserModelConfig.selectedUnderGlow = existIndex;
			} else if (ledType == 5 || ledType == 6) {
				proSeriesUserModelConfig.selectedProSeries = existIndex;
			} else if (ledType == 9) {// Custom Fit
				customFitUserModelConfig.selectedCustomFit = existIndex;
			} else if (ledType == 12) {// Infinite Glow
				infiniteGlowUserModelConfig.selectedInfiniteGlow = existIndex;
			}
			// Files are written only when a list exists; for an unknown type nothing is stored.
			writeConfigFile();

		} else {
			Log.e(TAG, CLASS_NAME + "addUserModel -> list is null");
		}
	}

	/**
	 * Removes the saved scheme at index i from the type's list and rewrites all files.
	 */
	public void deleteUserModel(int i, int ledType) {
		ArrayList<UserModel> listByteType = getListByteType(ledType);
		listByteType.remove(i);
		writeConfigFile();
	}

	
	/**
	 * Returns the working copy for the type, not an entry from the saved list. Edits to it reach
	 * the list only through addUserModel.
	 */
	public UserModel getCurrentUser(int ledType) {
		Log.d(TAG, CLASS_NAME + "getCurrentUser -> ledType:" + ledType);
		if (ledType == 2) {
			Log.d(TAG, CLASS_NAME + "getCurrentUser -> userConfig.selectedLightbar:" + userConfig.selectedLightbar);
			// A selected index of -1 means nothing has been chosen yet. The index becomes 0 and a
			// fresh default working model is built, but it is not added to the saved list.
			if (userConfig.selectedLightbar == -1) {
				userConfig.selectedLightbar = 0;
				userConfig.temp_lightbar = initUserModel(ledType);
			} else {
				// An existing working model is padded in case the type's LED count is now larger
				// than when it was saved.
				checkLedNumber(userConfig.temp_lightbar, ledType);
			}
			return userConfig.temp_lightbar;
		} else if (ledType == 5 || ledType == 6) {
			Log.d(TAG, CLASS_NAME + "getCurrentUser -> proSeriesUserModelConfig.selectedProSeries:" + proSeriesUserModelConfig.selectedProSeries);
			if (proSeriesUserModelConfig.selectedProSeries == -1) {
				proSeriesUserModelConfig.selectedProSeries = 0;
				proSeriesUserModelConfig.temp_pro_series = initUserModel(ledType);
			} else {
				checkLedNumber(proSeriesUserModelConfig.temp_pro_series, ledType);
			}
			return proSeriesUserModelConfig.temp_pro_series;
		} else if (ledType == 3) {
			Log.d(TAG, CLASS_NAME + "getCurrentUser -> userConfig.selectedSeries:" + userConfig.selectedSeries);
			if (userConfig.selectedSeries == -1) {
				userConfig.selectedSeries = 0;
				userConfig.temp_series = initUserModel(ledType);
			} else {
				checkLedNumber(userConfig.temp_series, ledType);
			}
			return userConfig.temp_series;
		} else if (ledType == 7) {
			Log.d(TAG, CLASS_NAME + "getCurrentUser -> underGlowUserModelConfig.selectedUnderGlow:" + underGlowUserModelConfig.selectedUnderGlow);
			if (underGlowUserModelConfig.selectedUnderGlow == -1) {
				underGlowUserModelConfig.selectedUnderGlow = 0;
				underGlowUserModelConfig.temp_under_glow = initUserModel(ledType);
			} else {
				checkLedNumber(underGlowUserModelConfig.temp_under_glow, ledType);
			}
			return underGlowUserModelConfig.temp_under_glow;
		} else if (ledType == 9) {
			Log.d(TAG, CLASS_NAME + "getCurrentUser -> customFitUserModelConfig.selectedCustomFit:" + customFitUserModelConfig.selectedCustomFit);
			if (customFitUserModelConfig.selectedCustomFit == -1) {
				customFitUserModelConfig.selectedCustomFit = 0;
				customFitUserModelConfig.temp_custom_fit = initUserModel(ledType);
			} else {
				checkLedNumber(customFitUserModelConfig.temp_custom_fit, ledType);
			}
			return customFitUserModelConfig.temp_custom_fit;
		} else if (ledType == 12) {
			Log.d(TAG, CLASS_NAME + "getCurrentUser -> infiniteGlowUserModelConfig.selectedInfiniteGlow:" + infiniteGlowUserModelConfig.selectedInfiniteGlow);
			if (infiniteGlowUserModelConfig.selectedInfiniteGlow == -1) {
				infiniteGlowUserModelConfig.selectedInfiniteGlow = 0;
				infiniteGlowUserModelConfig.temp_infinite_glow = initUserModel(ledType);
			} else {
				checkLedNumber(infiniteGlowUserModelConfig.temp_infinite_glow, ledType);
			}
			return infiniteGlowUserModelConfig.temp_infinite_glow;
		}
		// Types with no config object get a new default each call; nothing is stored.
		return initUserModel(ledType);
	}

	/**
	 * Makes the saved scheme at position the selection and puts a clone of it in the working slot,
	 * so edits do not touch the saved entry. The new selection is written to disk at once.
	 */
	public UserModel selectCurrentUser(int position, int ledType) {
		Log.e(TAG, CLASS_NAME + "selectCurrentUser -> position:" + position + " ledType:" + ledType);
		ArrayList<UserModel> listByteType = getListByteType(ledType);
		if (ledType == 2) {
			userConfig.selectedLightbar = position;
			userConfig.temp_lightbar = listByteType.get(position).userModelClone();
			writeConfigFile();
			return userConfig.temp_lightbar;
		} else if (ledType == 5 || ledType == 6) {
			proSeriesUserModelConfig.selectedProSeries = position;
			proSeriesUserModelConfig.temp_pro_series = listByteType.get(position).userModelClone();
			writeConfigFile();
			return proSeriesUserModelConfig.temp_pro_series;
		} else if (ledType == 7) {
			underGlowUserModelConfig.selectedUnderGlow = position;
			underGlowUserModelConfig.temp_under_glow = listByteType.get(position).userModelClone();
			writeConfigFile();
			return underGlowUserModelConfig.temp_under_glow;
		} else if (ledType == 9) {
			customFitUserModelConfig.selectedCustomFit = position;
			customFitUserModelConfig.temp_custom_fit = listByteType.get(position).userModelClone();
			writeConfigFile();
			return customFitUserModelConfig.temp_custom_fit;
		} else if (ledType == 12) {
			infiniteGlowUserModelConfig.selectedInfiniteGlow = position;
			infiniteGlowUserModelConfig.temp_infinite_glow = listByteType.get(position).userModelClone();
			writeConfigFile();
			return infiniteGlowUserModelConfig.temp_infinite_glow;
		} else {
			// Type 3, and any type not matched above, is handled as the series type.
			userConfig.selectedSeries = position;
			userConfig.temp_series = listByteType.get(position).userModelClone();
			writeConfigFile();
			return userConfig.temp_series;
		}
	}

	/**
	 * Gives the scheme names in list order; an unknown type gives an empty list, not null.
	 */
	public ArrayList<String> getAllUserModel(int ledType) {
		ArrayList<UserModel> listByteType = getListByteType(ledType);
		ArrayList<String> name = new ArrayList<String>();

		if (listByteType != null) {
			for (UserModel user : listByteType) {
				name.add(user.name);
			}
		}
		return name;
	}

	/**
	 * Returns the live saved entry (not a clone) whose name matches exactly, or null when there is
	 * none or the type has no list.
	 */
	public UserModel getUserModelByName(String name, int ledType) {
		ArrayList<UserModel> listByteType = getListByteType(ledType);
		if (listByteType != null) {
			for (UserModel user : listByteType) {
				if (user.name.equals(name)) {
					return user;
				}
			}
		} else {
			Log.e(TAG, CLASS_NAME + "getUserModelByName -> list is null");
		}
		return null;
	}

	
	/**
	 * 将设备添加到传入的用户模型，以及配置中同名的方案
	 */
	public void addLedListToConfigByMac(UserModel userModel, String addresse) {
		// Short form for a normal single-slot add, with is4LightBar false.
		addLedListToConfigByMac(userModel, addresse, false);
	}
	
	public void addLedListToConfigByMac(UserModel userModel, String addresse, boolean is4LightBar) {
		addLedListToModel(userModel, addresse, is4LightBar);
		// The working model is a clone, so the saved scheme with the same name is updated
		// separately to keep both in step.
		UserModel prsetUserModel = getUserModelByName(userModel.name, userModel.isTopShow);
		if (prsetUserModel != null) {
			addLedListToModel(prsetUserModel, addresse, is4LightBar);
		} else {
			Log.e(TAG, CLASS_NAME + "prsetUserModel is null");
		}
		writeConfigFile();
		// Reads the first LED only, so the model must hold at least one LED here. Devices flagged
		// custom fit or infinite glow are not passed to saveVendorDevice.
		if(!userModel.led.get(0).isCustomFit && !userModel.led.get(0).isInfiniteGlow){
			TypesApplication.getInstance().saveVendorDevice(addresse, false, true);
		}
		
	}

	
	/**
	 * Binds a device address to one LED slot, or to every slot when is4LightBar is set, and copies
	 * kit flags found by looking up the address in the scanned device lists.
	 */
	private void addLedListToModel(UserModel userModel, String addresse, boolean is4LightBar) {
		int emptyPoint = -1;
		int deletePoint = -1;
		if (!is4LightBar) {
			for (int i = 0; i < userModel.led.size(); i++) {
				LedModel temp = userModel.led.get(i);
				// An address already in a slot, including one marked DELETED, is simply marked
				// ADDED again. Its kit flags are left as they were.
				if (temp.uuid.equals(addresse)) {// 看一下有没有已经添加过了
					temp.state = LedModel.LED_STAT_ADDED;
					return;
				} else if (temp.state == LedModel.LED_STAT_NONE) {
					if (emptyPoint == -1) {
						emptyPoint = i;// 纪录第一次遇到的空的ячейка
					}
				} else if (temp.state == LedModel.LED_STAT_DELETED) {
					if (deletePoint == -1) {
						deletePoint = i;// 纪录第一次遇到的删掉了的ячейка
					}
				}
			}
		}
		boolean checkSmartExteriorKit = false;
		boolean checkSmartFogLightKit = false;
		boolean checkProSeriesExteriorKit = false;
		boolean checkTruckUnderGlow = false;
		boolean checkCustomFit = false;
		boolean checkInfiniteGlow = false;
		BleDeviceList bleDeviceList = BleDeviceList.getInstance();
		// Each lookup takes the first device whose MAC matches; if none matches, the flag stays
		// false.
		for (BleDevice device : bleDeviceList.getDeviceList("8D96A001-0106-64C2-0001-9ACC4838521C")) {
			if (device.mac.equals(addresse)) {
				checkSmartExteriorKit = device.name.equals("Smart Exterior Kit");
				checkSmartFogLightKit = BleServiceConfig.CAR_FOG_LIGHT_DEVICE_NAME.contains(device.name);
				break;
			}
		}
		// This rescans the same service list as the loop above, this time to set only the pro
		// series flag.
		for (BleDevice device : bleDeviceList.getDeviceList("8D96A001-0106-64C2-0001-9ACC4838521C")) {
			if (device.mac.equals(addresse)) {
				checkProSeriesExteriorKit = device.name.equals("TYPE_S_LED_PSL_01");
				break;
			}
		}
		for (BleDevice device : bleDeviceList.getDeviceList("8D96A001-0005-64C2-0001-9ACC4838521C")) {
			if (device.mac.equals(addresse)) {
				checkTruckUnderGlow = device.name.equals("TYPE_S_LED_TUG_01");
				break;
			}
		}
		for (BleDevice device : bleDeviceList.getDeviceList("8D96B001-1111-64C2-0001-9ACC4838521C")) {
			if (device.mac.equals(addresse)) {
				checkCustomFit = BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.contains(device.name);
				break;
			}
		}
		List<BleDevice> infiniteGlowList = new ArrayList<BleDevice>();
		// Infinite glow devices may sit under several service UUIDs, so the lists for every UUID
		// in the map are merged before searching.
		for (String key : BleServiceConfig.CAR_INFINITE_GLOW_SER_UUID_MAP.keySet()) {
			infiniteGlowList.addAll(bleDeviceList.getDeviceList(BleServiceConfig.CAR_INFINITE_GLOW_SER_UUID_MAP.get(key)));
		}
		for (BleDevice device : infiniteGlowList) {
			if (device.mac.equals(addresse)) {
				checkInfiniteGlow = BleServiceConfig.CAR_INFINITE_GLOW_DEVICE_NAME.contains(device.name);
				break;
			}
		}
		// In four-light-bar mode every slot gets the same address and flags, binding the whole
		// scheme to one device.
		if (is4LightBar) {
			for (int i = 0; i < userModel.led.size(); i++) {
				userModel.led.get(i).uuid = addresse;
				userModel.led.get(i).state = LedModel.LED_STAT_ADDED;
				userModel.led.get(i).isSmartExteriorKit = checkSmartExteriorKit;
				userModel.led.get(i).isSmartFogLight = checkSmartFogLightKit;
				userModel.led.get(i).isProSeriesExteriorKit = checkProSeriesExteriorKit;
				userModel.led.get(i).isTruckUnderGlow = checkTruckUnderGlow;
				userModel.led.get(i).isCustomFit = checkCustomFit;
				userModel.led.get(i).isInfiniteGlow = checkInfiniteGlow;
			}
		} else {

			// 有空的ячейка，就添加到第一次遇到的空的ячейка
			if (emptyPoint != -1) {
				// An empty slot is preferred to a deleted one. Example: states [ADDED, DELETED,
				// NONE] put the new device at index 2, not 1.
				userModel.led.get(emptyPoint).uuid = addresse;
				userModel.led.get(emptyPoint).state = LedModel.LED_STAT_ADDED;
				userModel.led.get(emptyPoint).isSmartExteriorKit = checkSmartExteriorKit;
				userModel.led.get(emptyPoint).isSmartFogLight = checkSmartFogLightKit;
				userModel.led.get(emptyPoint).isProSeriesExteriorKit = checkProSeriesExteriorKit;
				userModel.led.get(emptyPoint).isTruckUnderGlow = checkTruckUnderGlow;
				userModel.led.get(emptyPoint).isCustomFit = checkCustomFit;
				userModel.led.get(emptyPoint).isInfiniteGlow = checkInfiniteGlow;
			}
			// 没有空的ячейка，就将遇到的第一个被删除的ячейка用来保存新的数据
			else if (deletePoint != -1) {
				// When no slot is NONE or DELETED, nothing is changed and the device is not bound.
				userModel.led.get(deletePoint).uuid = addresse;
				userModel.led.get(deletePoint).state = LedModel.LED_STAT_ADDED;
				userModel.led.get(deletePoint).isSmartExteriorKit = checkSmartExteriorKit;
				userModel.led.get(deletePoint).isSmartFogLight = checkSmartFogLightKit;
				userModel.led.get(deletePoint).isProSeriesExteriorKit = checkProSeriesExteriorKit;
				userModel.led.get(deletePoint).isTruckUnderGlow = checkTruckUnderGlow;
				userModel.led.get(deletePoint).isCustomFit = checkCustomFit;
				userModel.led.get(deletePoint).isInfiniteGlow = checkInfiniteGlow;
			}
		}
	}

	/**
	 * Marks the device deleted in the working model and in the saved scheme of the same name, then
	 * saves.
	 */
	public void deleteLedFromConfig(UserModel userModel, String mac) {
		deleteLedFromModel(userModel, mac);
		UserModel prsetUserModel = getUserModelByName(userModel.name, userModel.isTopShow);
		if (prsetUserModel != null) {
			deleteLedFromModel(prsetUserModel, mac);
		}
		writeConfigFile();
	}

	/**
	 * Only the first slot with this address is changed. Its uuid is kept, so adding the same
	 * address again revives that slot.
	 */
	private void deleteLedFromModel(UserModel userModel, String mac) {
		for (int i = 0; i < userModel.led.size(); i++) {
			LedModel temp = userModel.led.get(i);
			if (temp.uuid.equals(mac)) {
				temp.state = LedModel.LED_STAT_DELETED;
				break;
			}
		}
	}

	/**
	 * A null model returns before anything is written.
	 */
	public void resetAllLedFromConfig(UserModel userModel) {
		if(userModel == null){
			Log.d(TAG, "resetAllLedFromConfig: userModel == null");
			return;
		}
		resetAllLedByModel(userModel);
		UserModel prsetUserModel = getUserModelByName(userModel.name, userModel.isTopShow);
		if (prsetUserModel != null) {
			resetAllLedByModel(prsetUserModel);
		}
		writeConfigFile();
	}

	/**
	 * Only ADDED slots become DELETED; empty NONE slots stay empty and keep their default uuid.
	 */
	private void resetAllLedByModel(UserModel userModel) {
		if (userModel == null) {
			Log.e(TAG, CLASS_NAME + "resetAllLedByModel -> userModel is null");
			return;
		}
		for (int i = 0; i < userModel.led.size(); i++) {
			LedModel temp = userModel.led.get(i);
			if (temp.state == LedModel.LED_STAT_ADDED) {
				temp.state = LedModel.LED_STAT_DELETED;
			}
		}
	}
	
	/**
	 * 获取某一个LED在配置中的模型
	 */
	public LedModel getModelFormConfig(UserModel userModel, String mac) {
		// Gives the first LED whose uuid equals mac, or null. Unbound slots hold "1", "2" and so
		// on as uuid, so a MAC address does not match them.
		for (int i = 0; i < userModel.led.size(); i++) {
			LedModel temp = userModel.led.get(i);
			if (temp.uuid.equals(mac)) {
				return temp;
			}
		}
		return null;
	}

	/**
	 * The five files are read in turn inside one try block. Any exception, such as a file that
	 * does not exist yet, stops the remaining reads, and their config objects keep their earlier
	 * values.
	 */
	public void readConfigFile() { // 读取用户灯光设置
		FileInputStream fis = null;
		ObjectInputStream ois = null;

		try {
			// The file names must match those used in writeConfigFile, and each cast must match
			// the object type written to that file.
			fis = mContext.openFileInput("user_model_config");
			ois = new ObjectInputStream(fis);

			Object temp = ois.readObject();
			if (temp != null) {
				userConfig = (UserModelConfig) temp;
				Log.d(TAG, CLASS_NAME + "readConfigFile -> userConfig...seriesModelList:" + userConfig.seriesModelList + " selectedSeries:" + userConfig.selectedSeries + " temp_series:"
						+ userConfig.temp_series);
			}
			
			// The previous stream is closed before the variables are reused; finally only closes
			// the last pair opened.
			ois.close();
			fis = mContext.openFileInput("pro_series_user_model_config");
			ois = new ObjectInputStream(fis);

			temp = ois.readObject();
			if (temp != null) {
				proSeriesUserModelConfig = (ProSeriesUserModelConfig) temp;
				Log.d(TAG, CLASS_NAME + "readConfigFile -> proSeriesUserModelConfig...proSeriesModelList:" + proSeriesUserModelConfig.proSeriesModelList + " selectedProSeries:"
						+ proSeriesUserModelConfig.selectedProSeries + " temp_pro_series:" + proSeriesUserModelConfig.temp_pro_series);
			}
			
			ois.close();
			fis = mContext.openFileInput("under_glow_user_model_config");
			ois = new ObjectInputStream(fis);

			temp = ois.readObject();
			if (temp != null) {
				underGlowUserModelConfig = (UnderGlowUserModelConfig) temp;
				Log.d(TAG, CLASS_NAME + "readConfigFile -> underGlowUserModelConfig...underGlowModelList:" + underGlowUserModelConfig.underGlowModelList + " selectedUnderGlow:"
						+ underGlowUserModelConfig.selectedUnderGlow + " temp_under_glow:" + underGlowUserModelConfig.temp_under_glow);
			}			
			
			ois.close();
			fis = mContext.openFileInput("custom_fit_user_model_config");
			ois = new ObjectInputStream(fis);

			temp = ois.readObject();
			if (temp != null) {
				customFitUserModelConfig = (CustomFitUserModelConfig) temp;
				Log.d(TAG, CLASS_NAME + "readConfigFile -> customFitUserModelConfig...customFitModelList:" + customFitUserModelConfig.customFitModelList + " selectedCustomFit:"
						+ customFitUserModelConfig.selectedCustomFit + " temp_custom_fit:" + customFitUserModelConfig.temp_custom_fit);
			}
			
			ois.close();
			fis = mContext.openFileInput("infinite_glow_user_model_config");
			ois = new ObjectInputStream(fis);

			temp = ois.readObject();
			if (temp != null) {
				infiniteGlowUserModelConfig = (InfiniteGlowUserModelConfig) temp;
				Log.d(TAG, CLASS_NAME + "readConfigFile -> infiniteGlowUserModelConfig...infiniteGlowModelList:" + infiniteGlowUserModelConfig.infiniteGlowModelList 
						+ " selectedInfiniteGlow:" + infiniteGlowUserModelConfig.selectedInfiniteGlow 
						+ " temp_infinite_glow:" + infiniteGlowUserModelConfig.temp_infinite_glow);
			}
			
		} catch (Exception e) {

			// Read errors are only printed; callers get no signal and go on with whatever was
			// loaded.
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Serializes all five config objects, each to its own file; MODE_PRIVATE replaces any earlier
	 * contents. An exception stops the rest, so later files keep their old contents.
	 */
	public void writeConfigFile() {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// Every change saves all five files, not just the one for the type that changed.
			fos = mContext.openFileOutput("user_model_config", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(userConfig);
			Log.e(TAG, CLASS_NAME + "writeConfigFile -> userConfig...finish");
			
			oos.close();
			fos = mContext.openFileOutput("pro_series_user_model_config", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(proSeriesUserModelConfig);
			Log.e(TAG, CLASS_NAME + "writeConfigFile -> proSeriesUserModelConfig...finish");
			
			oos.close();
			fos = mContext.openFileOutput("under_glow_user_model_config", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(underGlowUserModelConfig);
			Log.e(TAG, CLASS_NAME + "writeConfigFile -> underGlowUserModelConfig...finish");
			
			oos.close();
			fos = mContext.openFileOutput("custom_fit_user_model_config", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(customFitUserModelConfig);
			Log.e(TAG, CLASS_NAME + "writeConfigFile -> customFitUserModelConfig...finish");
			
			oos.close();
			fos = mContext.openFileOutput("infinite_glow_user_model_config", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(infiniteGlowUserModelConfig);
			Log.e(TAG, CLASS_NAME + "writeConfigFile -> infiniteGlowUserModelConfig...finish");
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The object stream is closed before the file stream it wraps; both are closed even
			// after an error.
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
