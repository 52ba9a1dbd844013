/*
 * Static helpers that read and change the LED list of a UserModel in place, plus shared constants,
 * BLE device-list helpers, a tablet check and Properties file load and save. The LED helpers
 * handle selection, on/off, colour index, brightness, speed and a packed mode int. In that int the
 * top byte is the parent mode, and the lower three bytes hold the sub mode for parent modes 6, 7
 * and 8. getSunMode and updateDataBySunMode read and write that sub mode, and
 * updateDataByParentMode rewrites only the top byte. Most methods expect a non-null model with a
 * non-null led list.
 */
package com.welnezo.tools;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.welnezo.R;
import com.welnezo.data.BleDevice;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.service.BleServiceConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * Holds app-wide limits, message and change codes, car shape ids, preference keys and stateless
 * static helpers.
 */
public class Constant {
    public static int MAX_USER_NAME = 10;
    public static final int MAX_LEDS = 4;

    public static int MAX_USER_NUM = 10;
    public static int LED_NUM = 4;
    public static int LED_PRO_SERIES_NUM = 6;
    public static final int MAX_TOP = 4;

    public static final int SPEED_CHANGE = 1;
    public static final int BRIGHTNESS_CHANGE = 0;
    public static final int MODE_CHANGE = 2;
    public static final int ON_OFF_CHANGE = 3;
    public static final int SELECT_CHANGE = 4;
    public static final int SERIES_PRISM_MODE_SELECTED = 9;
    public static final int SERIES_SCAN_MODE_SELECTED = 10;

    public static final int MESSAGE_CLOSE_SERVICE = 0;
    public static final int MESSAGE_TIMER_SCAN = 1;

    public static final int CAR_SHAPE_ONE = 0;
    public static final int CAR_SHAPE_TWO = 1;
    public static final int CAR_SHAPE_THREE = 2;
    public static final int CAR_SHAPE_FOUR = 3;
    public static final int CAR_SHAPE_CUSTOM = 4;
    public static final int MOTORCYCLE_ONE = 5;

    public static final int REQUEST_ENABLE_BT = 2;

    public static final int SCAN_PERIOD = 4000;//control scan period
    public static final int SCAN_TIMER = 8000;//control scan period

    public static final int CAR_POINT_SELECT = 9;
    public static final int CAR_SHAPE_SELECT = 8;
    public static final int COLOR_CHANGE = 5;
    public static final int CHANGE_CANCEL = 6;
    public static final int CHANGE_CONFIRM = 7;
    public static final int COLOR_PRISMBTNBG_CHANGE = 11;
    public static final int COLOR_CYCLE_BTNBG_CHANGE = 12;
    public static final int COLOR_SCAN_BTNBG_CHANGE = 13;
    public static final int COLOR_G_SENSOR_BTNBG_CHANGE = 14;

    public static final String isChangedPosition = "isChangedPosition";
    public static String CBYSWITCHPASSWORD = "cbyswitchpassword";
    public static String SERIESPASSWORD = "seriespassword";
    public static String PROSERIESPASSWORD = "proseriespassword";
    public static String CUSTOMFITPASSWORD = "customfitpassword";
    public static String INFINITEGLOWPASSWORD = "infiniteglowpassword";
    public static String LIGHTBARPASSWORD = "lightbarpassword";
    public static String UNDERGLOWPASSWORD = "underglowpassword";

    public static ArrayList<String> getLstItemMenuString(Context context, int productType, UserModel opCurrentModel, int position) {
        return getLstItemMenuString(context, productType, opCurrentModel, position, false);
    }

    /**
     * Builds the long-press menu for the LED at position; the first item is Off when that LED is
     * on and On otherwise.
     */
    public static ArrayList<String> getLstItemMenuString(Context context, int productType, UserModel opCurrentModel, int position, boolean isSmartExteriorKit) {
        int selectedCount = 0;
        int totalCount = 0;
        int top = opCurrentModel.isTopShow;
        String strOn = context.getString(R.string.menu_on);
        String strOff = context.getString(R.string.menu_off);
        String strMove = context.getString(R.string.menu_move);
        String strRename = context.getString(R.string.menu_rename);
        String strSelect = context.getString(R.string.menu_select);
        String strUngroup = context.getString(R.string.menu_ungroup);
        context.getString(R.string.menu_reset);
        String strLength = context.getString(R.string.menu_length);

        byte on_off_state = opCurrentModel.led.get(position).isOn;

        for (LedModel ledModel : opCurrentModel.led) {

            // In top view (isTopShow non-zero) only LEDs in the added state are counted; in type
            // view every LED counts.
            if (top != 0) {//top show
                if (ledModel.state != LedModel.LED_STAT_ADDED)
                    continue;
                totalCount++;
                if (ledModel.isSelected == 1)
                    selectedCount++;
            } else {//type show
                totalCount++;
                if (ledModel.isSelected == 1)
                    selectedCount++;
            }
        }

        boolean isUngroup = false;
        // Ungroup replaces Select only when more than one LED is counted and all of them are
        // selected; for example 3 counted and 3 selected gives Ungroup, while 1 of 1 still gives
        // Select.
        if (totalCount > 1 && totalCount == selectedCount)
            isUngroup = true;

        ArrayList<String> lstItemMenu = new ArrayList<String>();
        if (on_off_state == 1)
            lstItemMenu.add(strOff);
        else
            lstItemMenu.add(strOn);
        lstItemMenu.add(strMove);
        lstItemMenu.add(strRename);
        if (!isUngroup)
            lstItemMenu.add(strSelect);
        else
            lstItemMenu.add(strUngroup);
        // The length item is added only for product type 3 when the caller flags a smart exterior
        // kit.
        if (productType == 3 && isSmartExteriorKit)
            lstItemMenu.add(strLength);
        return lstItemMenu;
    }


    /**
     * Returns colour indexes in LED list order, so index i matches led.get(i).
     */
    public static ArrayList<Integer> getColorIndexList(UserModel opUserModelObj) {
        ArrayList<Integer> mColorIndexList = new ArrayList<Integer>();
        for (int i = 0; i < opUserModelObj.led.size(); i++)
            mColorIndexList.add(opUserModelObj.led.get(i).colorIndex);
        return mColorIndexList;
    }

    public static ArrayList<Integer> getIsSelectedList(UserModel opUserModelObj) {
        ArrayList<Integer> mIsSelectedList = new ArrayList<Integer>();
        for (int i = 0; i < opUserModelObj.led.size(); i++)
            mIsSelectedList.add((int) opUserModelObj.led.get(i).isSelected);
        return mIsSelectedList;
    }

    /**
     * Only LEDs with isSelected == 1 get the new colour index; unselected ones keep theirs.
     */
    public static void updateColorIndex(UserModel opUserModelObj, int selectColorIndex) {
        for (int i = 0; i < opUserModelObj.led.size(); i++) {
            if (opUserModelObj.led.get(i).isSelected == 1)
                opUserModelObj.led.get(i).colorIndex = selectColorIndex;
        }
    }

    /**
     * Returns the colour index of the first selected LED, or 0x30 when the model is null or
     * nothing qualifies.
     */
    public static int selectIndex(UserModel opUserModelObj) {
        if (opUserModelObj == null)
            return 0x30;
        int result;
        if (opUserModelObj.isTopShow == 1) {
            result = topSelectIndex(opUserModelObj);
        } else {
            result = typeSelectIndex(opUserModelObj);
        }
        return result;
    }

    /**
     * Top view counts a selected LED only if it is also in the added state.
     */
    public static int topSelectIndex(UserModel opUserModelObj) {
        int colorIndex = 0x30;
        for (int i = 0; i < opUserModelObj.led.size(); i++) {
            if (opUserModelObj.led.get(i).isSelected == 1 && opUserModelObj.led.get(i).state == LedModel.LED_STAT_ADDED) {
                colorIndex = opUserModelObj.led.get(i).colorIndex;
                break;
            }
        }
        return colorIndex;
    }

    public static int typeSelectIndex(UserModel opUserModelObj) {
        int colorIndex = 0x30;
        for (int i = 0; i < opUserModelObj.led.size(); i++) {
            if (opUserModelObj.led.get(i).isSelected == 1) {
                colorIndex = opUserModelObj.led.get(i).colorIndex;
                break;
            }
        }
        return colorIndex;
    }

    /**
     * True for an empty list; false as soon as any LED has isSelected == 0.
     */
    public static boolean isTypesAllSelected(UserModel opUserModelObj) {
        boolean is_types_all_selected = true;
        for (int i = 0; i < opUserModelObj.led.size(); i++) {
            if (opUserModelObj.led.get(i).isSelected == 0) {
                is_types_all_selected = false;
                break;
            }
        }
        return is_types_all_selected;
    }

    public static boolean isTopAllSelected(UserModel opUserModelObj) {
        boolean is_top_all_selected = true;
        for (int i = 0; i < opUserModelObj.led.size(); i++) {
            if (opUserModelObj.led.get(i).isSelected == 0) {
                is_top_all_selected = false;
                break;
            }
        }
        return is_top_all_selected;
    }

    /**
     * Tapping an LED that is already selected toggles its on state; tapping an unselected one
     * clears every other selection, then selects it and turns it on.
     */
    public static void updateCurrentModelTempData(UserModel currentModelTemp, int location) {
        if (currentModelTemp.led.get(location).isSelected == 1) {
            if (currentModelTemp.led.get(location).isOn == 0) {
                currentModelTemp.led.get(location).isOn = 1;
            } else {
                currentModelTemp.led.get(location).isOn = 0;
            }
        } else {
            for (int i = 0; i < currentModelTemp.led.size(); i++) {
                currentModelTemp.led.get(i).isSelected = 0;
            }
            currentModelTemp.led.get(location).isSelected = 1;
            currentModelTemp.led.get(location).isOn = 1;
        }
    }

    /**
     * Applies a slider or mode value to every selected LED; flag picks the field, and any flag
     * other than the three handled cases changes nothing.
     */
    public static void updateCurrentModelTempData(UserModel currentModelTemp, int flag, int progress) {
        if (currentModelTemp != null) {
            for (int i = 0; i < currentModelTemp.led.size(); i++) {
                LedModel ledModel = currentModelTemp.led.get(i);
                if (ledModel.isSelected == 1) {
                    switch (flag) {
                        case BRIGHTNESS_CHANGE:
                            ledModel.brightness = progress;
                            break;
                        case SPEED_CHANGE:
                            ledModel.speed = progress;
                            Log.e("progress", "speed = " + ledModel.speed);
                            break;
                        case MODE_CHANGE:
                            // The new top byte is progress >> 24; for example progress 0x08000003
                            // gives 8, so fog-light and pro-series LEDs keep their old mode.
                            if (!((ledModel.isSmartFogLight || ledModel.isProSeriesExteriorKit) && ((progress >> 24) & 0xFF) == 8)) {//色彩切换快捷方式下不保存快捷方式
                                ledModel.mode = progress;
                            }
                            break;
                    }
                }
            }
        } else {
            Log.e("Type_S_LED", "Constant - updateCurrentModelTempData -> currentModelTemp is null");
        }
    }

    /**
     * Compares by equals, so a null entry in list would throw.
     */
    public static boolean isModelExist(ArrayList<String> list, String model) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Seconds since the epoch, cast to int.
     */
    public static int getCurrentUTC() {
        return (int) (new Date().getTime() / 1000);
    }

    /**
     * Sets every LED regardless of selection; onOffState is cast to byte.
     */
    public static void setAllOnOff(UserModel currentModelTemp, int onOffState) {
        for (int i = 0; i < currentModelTemp.led.size(); i++) {
            currentModelTemp.led.get(i).isOn = (byte) onOffState;
        }
    }

    public static void setAllSelected(UserModel currentModelTemp, int selectedState) {
        for (int i = 0; i < currentModelTemp.led.size(); i++) {
            currentModelTemp.led.get(i).isSelected = (byte) selectedState;
        }
    }

    public static void setTopAllSelected(UserModel opUserModelObj, int selectedState) {
        for (int i = 0; i < opUserModelObj.led.size(); i++) {
            opUserModelObj.led.get(i).isSelected = (byte) selectedState;
        }
    }

    /**
     * Marks every LED deleted, so top-view counts and topSelectIndex then find none added.
     */
    public static void resetAllAddedStatus(UserModel opUserModelObj) {
        for (int i = 0; i < opUserModelObj.led.size(); i++) {
            opUserModelObj.led.get(i).state = LedModel.LED_STAT_DELETED;
        }
    }

    /**
     * Matches deviceUUID against each device's mac field; true on the first equal one.
     */
    public static boolean isDeviceExist(ArrayList<BleDevice> mDevice, String deviceUUID) {
        for (BleDevice device : mDevice) {
            if (device.mac.equals(deviceUUID)) {
                return true;
            }
        }
        return false;
    }

    public static String getServiceUUIDFormGatt(BluetoothGatt mGatt, BluetoothGattCharacteristic mGattCharacteristic) {
        String uuid = mGattCharacteristic.getService().getUuid().toString().toUpperCase();
        for (int i = 0; i < BleServiceConfig.getServices().size(); i++) {
            if (uuid.equals("8D96A001-0004-64C2-0001-9ACC4838521C")) {
                return "8D96A001-0004-64C2-0001-9ACC4838521C";
            }
            if (uuid.equals("8D96A001-0003-64C2-0001-9ACC4838521C")) {
                return "8D96A001-0003-64C2-0001-9ACC4838521C";
            }
        }
        return null;
    }

    /**
     * Appends deviceUUID only if no equal entry exists, keeping the list free of duplicates.
     */
    public static void addConnectedTop(ArrayList<String> mConnectedTopMacList, String deviceUUID) {
        boolean isExist = false;
        for (int i = 0; i < mConnectedTopMacList.size(); i++) {
            if (deviceUUID.equals(mConnectedTopMacList.get(i))) {
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            mConnectedTopMacList.add(deviceUUID);
        }
    }

    /**
     * Returns the index of the first LED whose uuid equals topMac, or -1 if none does.
     */
    public static int getDeviceIndexFornConfig(UserModel opCurrentModel, String topMac) {
        int result = -1;
        for (int j = 0; j < opCurrentModel.led.size(); j++) {
            if (opCurrentModel.led.get(j).uuid.equals(topMac)) {
                result = j;
                break;
            }
        }
        return result;
    }

    /**
     * True for screen size classes large and xlarge, read from the masked screenLayout bits.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns -1 for a null model, a null list or no selected LED.
     */
    public static int getFirstSelectIndex(UserModel currentModelTemp) {
        if (currentModelTemp == null || currentModelTemp.led == null)
            return -1;
        for (int i = 0; i < currentModelTemp.led.size(); i++) {
            LedModel mLedModel = currentModelTemp.led.get(i);
            if (mLedModel.isSelected == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the sub mode of the first selected LED whose parent mode is 6, 7 or 8, or 0x01 when
     * there is none.
     */
    public static int getSunMode(UserModel currentModelTemp) {
        int mode = 0x01;
        if (currentModelTemp != null) {
            for (int i = 0; i < currentModelTemp.led.size(); i++) {
                LedModel mLedModel = currentModelTemp.led.get(i);
                if (mLedModel.isSelected == 1) {
                    int tmpMode = mLedModel.mode;
                    // For example mode 0x07001200 has head byte 7, so bits 8 to 15 give a sub mode
                    // of 0x12.
                    int headByte = (tmpMode >> 24) & 0xFF;
                    // selected leds in other parent modes are skipped
                    switch (headByte) {
                        case 6:
                            return (tmpMode >> 16) & 0xFF;
                        case 7:
                            return (tmpMode >> 8) & 0xFF;
                        case 8:
                            return tmpMode & 0xFF;
                    }
                }
            }
        }
        return mode;
    }

    public static void updateDataByParentMode(UserModel opUserModelObj, int parentMode) {
        if (opUserModelObj == null) {
            Log.e("Type_S_LED", "Constant - updateDataByParentMode -> opUserModelObj is null");
            return;
        }
        for (int j = 0; j < opUserModelObj.led.size(); j++) {
            LedModel ledModel = opUserModelObj.led.get(j);
            if (ledModel.isSelected == 1) {
                // Keeps the low 24 bits; for example parentMode 6 on mode 0x07001200 gives
                // 0x06001200.
                int mode = ledModel.mode & 0x00ffffff;//do not change sub model
                int tmpmode = ((parentMode & 0xFF) << 24) | mode;
                // A new head byte of 8 is not stored for fog-light or pro-series LEDs, so their
                // mode stays unchanged.
                if (!((ledModel.isSmartFogLight || ledModel.isProSeriesExteriorKit) && ((tmpmode >> 24) & 0xFF) == 8)) {//色彩切换快捷方式下不保存快捷方式
                    ledModel.mode = tmpmode;
                }
                // For parent mode 10 the head byte is set to 0x0A while the low 24 bits are kept.
                if (parentMode == 10) {
                    ledModel.mode = (ledModel.mode & 0x00ffffff) | (0xa000000);
                }
            }
        }
    }

    /**
     * Writes mode into the sub-mode byte that matches each selected LED's current parent mode;
     * LEDs under other parent modes keep their value.
     */
    public static void updateDataBySunMode(UserModel opUserModelObj, int mode) {
        if (opUserModelObj == null) {
            Log.e("Type_S_LED", "Constant - updateDataBySunMode -> opUserModelObj is null");
            return;
        }
        for (int j = 0; j < opUserModelObj.led.size(); j++) {
            LedModel ledModel = opUserModelObj.led.get(j);
            int ledMode = ledModel.mode;
            int headByte = (ledMode >> 24) & 0xFF;
            Log.d("Type_S_LED", "Constant - updateDataBySunMode -> parentMode == " + headByte);
            if (ledModel.isSelected == 1) {
                int tmpMode = ledModel.mode;
                switch (headByte) {
                    case 6:
                        // Only bits 16 to 23 change; for example ledMode 0x06000000 with mode 5
                        // gives 0x06050000.
                        tmpMode = (ledMode & 0xFF00FFFF) | ((mode & 0xFF) << 16);
                        break;
                    case 7:
                        tmpMode = (ledMode & 0xFFFF00FF) | (mode & 0xFF) << 8;
                        break;
                    case 8:
                        // tmpMode still has head byte 8 here, so for fog-light and pro-series LEDs
                        // the mode is left as it was.
                        if (!((ledModel.isSmartFogLight || ledModel.isProSeriesExteriorKit) && ((tmpMode >> 24) & 0xFF) == 8)) {//色彩切换快捷方式下不保存快捷方式
                            tmpMode = (ledMode & 0xFFFFFF00) | (mode & 0xFF);
                        }
                        Log.e("Type_S_LED", "Constant - updateDataBySunMode -> MODE_SCAN == " + tmpMode);
                        break;
                    default:
                        break;
                }
                ledModel.mode = tmpMode;
                Log.d("Type_S_LED", "Constant - updateDataBySunMode -> selectedmode:" + tmpMode);
            }
        }
    }

    /**
     * Returns null on any failure, such as a missing or unreadable file, so callers must check
     * before use.
     */
    public static Properties loadConfig(Context context, String file) {
        Properties properties = new Properties();
        try (FileInputStream s = new FileInputStream(file)) {
            properties.load(s);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return properties;
    }

    /**
     * Overwrites the whole file; errors are printed and not thrown, so a failed save is silent to
     * callers.
     */
    public static void saveConfig(Context context, String file, Properties properties) {
        try (FileOutputStream s = new FileOutputStream(file, false)) {
            properties.store(s, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
