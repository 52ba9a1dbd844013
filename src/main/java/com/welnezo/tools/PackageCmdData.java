/*
 * Builds the byte frames sent over Bluetooth LE to several kinds of lighting devices, one static
 * method per command. The fixed-length frames start with 0x42 or 0x45. They carry the shared
 * sequence number cmdSn in byte 1, a command code in byte 2 and a payload from byte 3, with a
 * checksum of bytes 1 to length-2 in the last byte, and are returned only after Tea.tea_encrypt.
 * The 0x5E frames instead carry a length byte in byte 3, take their checksum from getDataSum over
 * every earlier byte including the header, and are returned unencrypted. Each builder stores its
 * command code on the passed BleCmd and advances cmdSn, and LED mode bytes are derived through
 * getModeFromLedModel.
 */
package com.welnezo.tools;

import android.content.Context;
import android.util.Log;

import com.welnezo.data.LEDColor;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.db.entity.CbySwitch;
import com.welnezo.db.entity.CbySwitchKey;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.db.entity.CustomFitLed;
import com.welnezo.db.entity.InfiniteGlow;
import com.welnezo.service.BleCmd;

import java.util.Arrays;

public class PackageCmdData
{
    private static String CLASS_NAME = "PackageCmdData - ";
    private static String TAG = "Sample_Light";

    /**
     * Shared mutable sequence number for all builders. Encrypted frames copy it into byte 1; every
     * builder then adds one, and the cast keeps it in 8 bits, so 0x7F becomes 0x80 (-128 as a
     * byte) and 0xFF wraps to 0x00.
     */
    public static byte cmdSn = (byte)0x00;
    /**
     * Amount subtracted by setVoltage from each fog-light voltage value before it is sent, with
     * the result floored at 0.
     */
    public static final int FOG_LIGHT_VOLTAGE_SHIFT = 8;
    /**
     * Read by getSeriesBuff with a case-insensitive compare; when it equals "Special Music", the
     * command byte of the series frame is overwritten with 0x04.
     */
    public static String newProtocol = "";

    /**
     * Passes false, so byte 5 (the under-glow flag) is always 0 from this overload.
     */
    public static byte[] getLightbarBuff(BleCmd cmd, LedModel led) {
        return getLightbarBuff(cmd, led, false);
    }
    
    /**
     * 光条控制指令
     * @param cmd   蓝牙命令类
     * @param led   LED项数据
     * @return
     */
    public static byte[] getLightbarBuff(BleCmd cmd, LedModel led, boolean isGetMasterOnLedModel) {

        Log.e(TAG, CLASS_NAME + "getLightbarBuff -> cmdSn:" + String.valueOf(cmdSn));
        // Layout is a 20-byte frame with header 0x42, SN in byte 1, command 0x00 in byte 2, then
        // mode, brightness, under-glow flag, color index and speed in bytes 3–7, and the checksum
        // in byte 19.
        byte[] byteBuffer = new byte[20];
        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x42;
        cmd.cmdId = (byte) 0x00;
        // When the LED is off, only byte 5 is filled, so SN, mode and the other fields stay 0;
        // cmdSn is still advanced at the end.
        if(led.isOn == 0) {
            // Byte 5 is 1 only when the LED model is a truck under-glow and the caller asked for
            // it; otherwise it is 0.
            byteBuffer[5] = led.isTruckUnderGlow && isGetMasterOnLedModel ? (byte) 0x01:(byte) 0x00;
        } else {
            byteBuffer[1] = (byte) (cmdSn & 0xFF);//SN
            byteBuffer[2] = (byte) 0x00; //cmd
            // The int fields are cut to their low 8 bits by the byte casts, e.g. a brightness of
            // 300 would go out as 44.
            byteBuffer[3] = (byte) (led.mode & 0xFF);//mode
            byteBuffer[4] = (byte) (led.brightness);//brightness
            byteBuffer[5] = led.isTruckUnderGlow && isGetMasterOnLedModel ? (byte) 0x01:(byte) 0x00;
            byteBuffer[6] = (byte) (led.colorIndex);//color
            byteBuffer[7] = (byte) (led.speed);//speed
        }

        //计算校验和
        int i = 0;
        // Sums bytes 1–18 (the header is left out) straight into byte 19; byte addition wraps
        // modulo 256, so the slot ends up holding the low 8 bits. For example, SN 3, mode 2 and
        // brightness 100 with the rest zero give 105 (0x69).
        for (i = 1; i < 19; i++) {
            byteBuffer[19] += (byteBuffer[i] & 0xFF);
        }

        byteBuffer[19] &= 0xFF;

        // The checksum is taken over the plaintext before Tea.tea_encrypt is applied; the
        // plaintext hex is logged here and the encrypted one below.
        String strData = Datagram.byteArrayToString(byteBuffer);
        Log.e(TAG, CLASS_NAME + "getLightbarBuff -> strData:" + strData);
        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 20);
        String value111 = Datagram.byteArrayToString(teaEncryByteBuffer);
        Log.e(TAG, CLASS_NAME + "getLightbarBuff -> strData:" + value111);
        // cmdSn is advanced only after this frame is built, so the frame carries the old value and
        // the next call gets the next one.
        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return teaEncryByteBuffer;
    }

    /**
     * 组装光条密码认证的字节数组
     * @param context
     * @param cmd
     * @param state 当前发送的状态码
     */
    public static byte[] getLightbarBuffOfCheckPswd(Context context, BleCmd cmd, int state) {
        // The state chooses what goes into the payload: 1 sends the string stored under
        // Constant.LIGHTBARPASSWORD, and 2 sends the one stored under "setpassword". Any other
        // state sends an empty payload with only SN and command.
        Log.d(TAG, CLASS_NAME + "getLightbarBuffOfCheckPswd -> 操作密码的状态值 = " + String.valueOf(state));
        //得到存储在本地的密码值
        String savepassword = SharedPreferencesUtil.getPrefString(context, Constant.LIGHTBARPASSWORD, "");
        //得到设置的密码
        String setpassword = SharedPreferencesUtil.getPrefString(context, "setpassword", "");
        int i = 0;
        // Both strings default to "" when nothing is stored, and getBytes uses the platform
        // default charset, so the byte count can exceed the character count for non-ASCII text.
        byte[] n = savepassword.getBytes();
        byte[] s = setpassword.getBytes();

        Log.d(TAG, CLASS_NAME + "getLightbarBuffOfCheckPswd -> 组装密码验证命令");

        byte[] byteBuffer = new byte[20];

        Arrays.fill(byteBuffer, (byte) 0);

        byteBuffer[0] = 0x42;
        // Here the raw state value becomes both cmd.cmdId and the command byte, rather than a
        // fixed code.
        cmd.cmdId = state;

        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) state; //cmd

        // Bytes are copied from index 3, so a password has 16 bytes of room (3–18) before the
        // checksum slot at 19.
        if(state == 1){
            for(i = 0; i < n.length; i++){
                byteBuffer[i + 3] = n[i];
            }
        }else if(state == 2){
            for(i = 0; i < s.length; i++){
                byteBuffer[i + 3] = s[i];
            }
        }

        //计算校验和
        int sum = 0;
        // The sum is kept in an int and only masked when it is stored, which gives the same low 8
        // bits as the byte-wrapping loops elsewhere.
        for (i = 1; i < 19; i++) {
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[19] = (byte) (sum & 0xFF);

        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 20);

        String value111 = Datagram.byteArrayToString(teaEncryByteBuffer);
        Log.e("orderdatapassword", value111);
        Log.d(TAG, CLASS_NAME + "getLightbarBuffOfCheckPswd -> strData1:" + value111);
        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);
        return teaEncryByteBuffer;
    }

    /**
     * 光条发送搜索模式指令
     * @param cmd       蓝牙命令类
     * @return
     */
    public static byte[] getLightbarMode(BleCmd cmd) {

        // Sends command 0x05 with no payload on a 0x42 frame; the checksum is therefore SN + 5,
        // e.g. 15 when cmdSn is 10.
        Log.e(TAG, CLASS_NAME + "getLightbarMode -> cmdSn:" + String.valueOf(cmdSn));
        int i = 0;
        byte[] byteBuffer = new byte[20];
        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x42;
        cmd.cmdId = (byte) 0x05;
        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) 0x05; //cmd

        //计算校验和
        for (i = 1; i < 19; i++) {
            // Same byte-wrapping checksum over bytes 1–18 as getLightbarBuff.
            byteBuffer[19] += (byteBuffer[i] & 0xFF);
        }

        byteBuffer[19] &= 0xFF;

        String value = Datagram.byteArrayToString(byteBuffer);
        Log.e(TAG, CLASS_NAME + "getLightbarBuff -> strData:" + value);
        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 20);
        String value111 = Datagram.byteArrayToString(teaEncryByteBuffer);
        Log.e(TAG, CLASS_NAME + "getLightbarBuff -> strData:" + value111);
        // This builder advances the counter exactly as the control frames do, so mode queries and
        // control commands share one sequence.
        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return teaEncryByteBuffer;
    }

    /**
     * 组装灯带密码认证的字节数组
     * @param context
     * @param cmd
     * @param state 当前发送的状态码
     * @param ledType 当前选中的灯带类型
     */
    public static byte[] getSeriesBuffOfCheckPswd(Context context, BleCmd cmd,int state, int ledType){
        // Works like getLightbarBuffOfCheckPswd but on a 0x45 frame, and the stored password is
        // picked by ledType.
        Log.e("password","操作密码的状态值 = "+ String.valueOf(state) );
        String savepassword = "";
        //得到存储在本地的密码值
        switch (ledType) {
            case 3:
                savepassword = SharedPreferencesUtil.getPrefString(context,Constant.SERIESPASSWORD,"");
                break;

            case 5:
                savepassword = SharedPreferencesUtil.getPrefString(context,Constant.PROSERIESPASSWORD,"");
                break;

            case 7:
                savepassword = SharedPreferencesUtil.getPrefString(context,Constant.UNDERGLOWPASSWORD,"");
                break;
        }
        //1.得到设置的密码
        String t5password = SharedPreferencesUtil.getPrefString(context,"setpassword","");
        int i = 0;
        byte[] n = savepassword.getBytes();
        byte[] s = t5password.getBytes();

        Log.e("returndata","组装密码验证命令");

        byte[] byteBuffer = new byte[20];

        Arrays.fill(byteBuffer, (byte) 0);

        byteBuffer[0] = 0x45;
        cmd.cmdId = state;

        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) state; //cmd

        // State 1 copies the stored password and state 2 the "setpassword" value, both from index
        // 3 with 16 bytes of room before the checksum.
        if(state == 1){
            for(i = 0; i < n.length; i++){
                byteBuffer[i + 3] = n[i];
            }
        }else if(state == 2){
            for(i = 0; i < s.length; i++){
                byteBuffer[i + 3] = s[i];
            }
        }


        //计算校验和
        for (i = 1; i < 19; i++) {
            // Byte-wrapping checksum over bytes 1–18 into byte 19.
            byteBuffer[19] += (byteBuffer[i] & 0xFF);
        }

        byteBuffer[19] &= 0xFF;


        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 20);

        String value111 = Datagram.byteArrayToString(teaEncryByteBuffer);
        Log.e("orderdatapassword",value111);
        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);
        return teaEncryByteBuffer;
    }

    /**
     * 等长灯带/车底灯/极光灯带灯带控制指令
     * @param cmd       蓝牙命令类
     * @param led       LED项数据
     * @return
     */
    public static byte[] getSeriesBuff(BleCmd cmd, LedModel led) {
        // Non-music overload; mode and speed are then taken from the LED model.
        return getSeriesBuff(cmd, led, false);
    }

    /**
     * 等长灯带/车底灯/极光灯带灯带控制指令
     * @param cmd       蓝牙命令类
     * @param led       LED项数据
     * @return
     */
    public static byte[] getSeriesBuff(BleCmd cmd, LedModel led, boolean isPhoneMusic) {
        // Layout is a 20-byte frame with header 0x45, SN, command 0x00, then mode, brightness,
        // speed, color index and length in bytes 3–7, and the checksum in byte 19.
        byte[] byteBuffer = new byte[20];
        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x45;
        cmd.cmdId = (byte) 0x00;
        // If the LED is off, bytes 1–7 stay 0, including SN, though the command byte may still be
        // changed below and cmdSn still advances.
        if(led.isOn != 0) {
            byteBuffer[1] = (byte) (cmdSn & 0xFF);
            byteBuffer[2] = (byte) 0x00;
            // getModeFromLedModel folds the mode's category byte and sub-mode into one byte, or
            // returns 0x40 for phone music.
            byteBuffer[3] = (byte) getModeFromLedModel(led, isPhoneMusic);//mode

            if(led.isSmartExteriorKit) {
                // The cast binds to brightness before the multiply, and the product is truncated
                // back to a byte. For a smart exterior kit in category 1 with a color index not
                // divisible by 4, or equal to 48, brightness 100 becomes 60; with color index 8 it
                // becomes 80.
                if (((led.mode >> 24) & 0xFF) == 1 && (led.colorIndex % 4 != 0 || led.colorIndex == 48)) {//亮度降至60%
                    byteBuffer[4] = (byte) ((byte) led.brightness * 0.6);
                } else {
                    byteBuffer[4] = (byte) ((byte) led.brightness * 0.8);
                }
            }else if (led.isSmartFogLight) {
                // Smart fog lights send 70 percent, e.g. 100 becomes 70 and 55 becomes 38 after
                // truncation.
                byteBuffer[4] = (byte) ((byte) led.brightness * 0.7);
            } else{
                byteBuffer[4] = (byte) led.brightness;
            }
            if (isPhoneMusic) { // 手提音乐速度为0
                // In phone music mode the speed byte is forced to 0; otherwise the slider value is
                // inverted, so a speed of 30 goes out as 70.
                byteBuffer[5] = 0;
            } else {
                byteBuffer[5] = (byte) (100 - led.speed);
            }
            byteBuffer[6] = (byte) (led.colorIndex);//color
            // Strip length is sent as its low 8 bits only.
            byteBuffer[7] = (byte) (led.length);//length

        }
        // This check runs after the on/off branch, so a frame for an off LED also gets command
        // 0x04 when newProtocol is "Special Music".
        if(newProtocol.equalsIgnoreCase("Special Music")) {
            byteBuffer[2] = (byte) 0x04;
        }
        //计算校验和
        int i = 0;
        for (i = 1; i < 19; i++) {
            // Checksum over bytes 1–18, computed after the possible command override so it covers
            // the final command byte.
            byteBuffer[19] += (byteBuffer[i] & 0xFF);
        }

        byteBuffer[19] &= 0xFF;

        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 20);
        String value111 = Datagram.byteArrayToString(teaEncryByteBuffer);
        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return teaEncryByteBuffer;
    }

    /**
     * 车底灯带0x00指令
     * @param cmd       蓝牙命令类
     * @param userModel 全部项LED数据
     * @return
     */
    public static byte[] getUnderGlowBuff(BleCmd cmd, UserModel userModel) {
        // Defaults to no phone music and no forced selection.
        return getUnderGlowBuff(cmd, userModel, false, false);
    }

    /**
     * 车底灯带0x00指令
     * @param cmd               蓝牙命令类
     * @param userModel         全部项LED数据
     * @param isPhoneMusicMode  是否声音模式
     * @param isSetting         为true时所有开着的灯都标记为选中
     * @return
     */
    public static byte[] getUnderGlowBuff(BleCmd cmd, UserModel userModel, boolean isPhoneMusicMode, boolean isSetting) {
        // One 20-byte 0x45 frame describes up to four LEDs at once, each packed into 4 bytes after
        // SN and command 0x00, with the checksum in byte 19.
        byte[] byteBuffer = new byte[20];
        Arrays.fill(byteBuffer, (byte) 0);
        //指令码
        byteBuffer[0] = 0x45;
        cmd.cmdId = (byte) 0x00;
        byteBuffer[1] = (byte) (cmdSn & 0xFF);
        byteBuffer[2] = (byte) 0x00;

        // Slot i uses bytes 3+4i to 6+4i, so the fourth LED ends at byte 18, just before the
        // checksum. LEDs past the fourth are ignored, and unused slots stay zero.
        for (int i = 0; i < userModel.led.size() && i < 4; i++) {
            LedModel ledModel = userModel.led.get(i);
            int mode = getModeFromLedModel(ledModel, isPhoneMusicMode);
            double brightness;
            int speed;
            int color;
            boolean isOn;
            boolean isSelected;

            // Brightness scaling follows the same rules as getSeriesBuff but is kept as a double
            // here and truncated when packed.
            if(ledModel.isSmartExteriorKit) {
                if (((ledModel.mode >> 24) & 0xFF) == 1 && (ledModel.colorIndex % 4 != 0 || ledModel.colorIndex == 48)) {//亮度降至60%
                    brightness = (byte) ledModel.brightness * 0.6;
                } else {
                    brightness = (byte) ledModel.brightness * 0.8;
                }
            }else if (ledModel.isSmartFogLight) {
                brightness = (byte) ledModel.brightness * 0.7;
            } else {
                brightness = ledModel.brightness ;
            }
            if (isPhoneMusicMode) { // 手提音乐速度为0
                speed = 0;
            } else {
                speed = 100 - ledModel.speed;
            }
            color = ledModel.colorIndex;
            // isOn only counts an exact 1; any other value is treated as off.
            isOn = ledModel.isOn == 1;
            if (isOn) {
                // An off LED is never marked selected, and isSetting marks every lit LED as
                // selected whatever its own isSelected value is.
                isSelected = isSetting || ledModel.isSelected == 1;
            } else {
                isSelected = false;
            }

            byteBuffer[3 + i * 4] = (byte)mode;
            // Bit 7 carries the on flag and bits 0–6 the brightness. For example, a lit LED at 100
            // packs to 0x64 | 0x80 = 0xE4, and the same LED off packs to 0x64.
            byteBuffer[3 + i * 4 + 1] = (byte)(((byte) brightness & 0x7F) | (isOn?0x80:0x00)); //bit[7]:是否开灯, 1:开灯; 0:关灯, bit[0-6]:0-100, 灯的亮度
            // Bit 7 carries the selected flag and bits 0–6 the inverted speed. For example, speed
            // 30 gives 70 (0x46), which becomes 0xC6 when selected; values above 127 lose their
            // high bits to the mask.
            byteBuffer[3 + i * 4 + 2] = (byte) ((speed & 0x7F) | (isSelected?0x80:0x00)); //bit[7]:是否选中, 1:选中; 0:不选中, bit[0-6]:速度
            byteBuffer[3 + i * 4 + 3] = (byte) color;
        }

        //计算校验和, 从指令到数据中所有字排序之和, 取其低8位;
        int sum = 0;
        for (int i = 1; i < 19; i++) {
            sum += (byteBuffer[i] & 0xFF);
        }
        // Checksum is the low 8 bits of the sum of bytes 1–18, stored in byte 19.
        byteBuffer[19] = (byte)(sum & 0xFF);

        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 20);
        String value111 = Datagram.byteArrayToString(teaEncryByteBuffer);
        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return teaEncryByteBuffer;
    }
    /**
     * 组装custom fit的字节数组
     * @param context
     * @param cmd
     * @param state 当前发送的状态码
     */
    public static byte[] getCustomFitOfCheckPswd(Context context, BleCmd cmd, int state){
        // CustomFit password frames are 60 bytes long; state 18 (0x12) sends the stored
        // Constant.CUSTOMFITPASSWORD value and state 3 sends the "setpassword" value.
        Log.e("password","操作密码的状态值 = "+ state );
        String savepassword = SharedPreferencesUtil.getPrefString(context,Constant.CUSTOMFITPASSWORD,"");
        //1.得到设置的密码
        String t5password = SharedPreferencesUtil.getPrefString(context,"setpassword","");
        int i = 0;
        byte[] n = savepassword.getBytes();
        byte[] s = t5password.getBytes();

        Log.e("returndata","组装密码验证命令");

        byte[] byteBuffer = new byte[60];

        Arrays.fill(byteBuffer, (byte) 0);

        byteBuffer[0] = 0x45;
        // The state value becomes both cmd.cmdId and the command byte.
        cmd.cmdId = state;

        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) state; //cmd

        if(state == 18){ // 0x12
            // Unlike the 20-byte frames, the password starts at index 4, so byte 3 stays 0 and
            // bytes 4–58 give 55 bytes of room before the checksum at 59.
            for(i = 0; i < n.length; i++){
                byteBuffer[i + 4] = n[i];
            }
        }else if(state == 3){
            for(i = 0; i < s.length; i++){
                byteBuffer[i + 4] = s[i];
            }
        }


        //计算校验和
        int sum = 0;
        // In 60-byte frames, the checksum sums bytes 1–58 into byte 59.
        for (i = 1; i < 59 ; i++) {
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[59] = (byte) (sum & 0xFF);


        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 60);

        String value111 = Datagram.byteArrayToString(teaEncryByteBuffer);
        Log.e("orderdatapassword",value111);
        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);
        return teaEncryByteBuffer;
    }

    /**
     * 控制led开关及模式速度,亮度
     * @param cmd               蓝牙命令类
     * @param userModel         LED全部项数据
     * @return 控制LED的byte数组
     */
    public static byte[] getCustomFitBuff(BleCmd cmd, UserModel userModel, boolean isPhoneMusic){
        // Per-LED switch control: isOnlySwitch is false, so the state byte comes from each LED's
        // own selection and power.
        return getCustomFitBuff(cmd, userModel, isPhoneMusic, false, false);
    }
    /**
     * 对于led开关及模式速度,亮度的控制, 最多4段灯
     * @param cmd               蓝牙命令类
     * @param userModel         LED全部项数据
     * @param isPhoneMusicMode  是否是声音模式
     * @param isOnlySwitch      是否只有总开关, true:只有总开关; false:有分开关
     * @param isOnlySwitchOn    只有总开关时, true:总开; false:总关
     * @return
     */
    public static byte[] getCustomFitBuff(BleCmd cmd, UserModel userModel, boolean isPhoneMusicMode, boolean isOnlySwitch, boolean isOnlySwitchOn){

        // Each of up to four LEDs takes a 10-byte block from byte 3 in a 60-byte 0x45 frame.
        byte[] byteBuffer = new byte[60];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x45;
        cmd.cmdId = (byte) 0x00;
        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) 0x00; //cmd
        // Block i covers bytes 3+10i to 12+10i, so the fourth ends at byte 42; bytes 43–58 stay
        // zero, and LEDs past the fourth are ignored.
        for(int i =0; i < userModel.led.size() && i < 4; i++){

            LedModel led = userModel.led.get(i);
            int mode = getModeFromLedModel(led, isPhoneMusicMode);//mode
            byte brightness = (byte) led.brightness;
            int speed = isPhoneMusicMode ? 0 : 100 - led.speed;
            int color = led.colorIndex;
            byte isSelected = led.isOn == 1 ? led.isSelected : 0;

            // With the master switch only, every block gets the same state byte: 2 for all on, 1
            // for all off.
            if(isOnlySwitch) { // 只用总开关来控制时
                if(isOnlySwitchOn) { // 点击总开时
                    byteBuffer[3 + i * 10] = (byte) 2;
                }else { // 点击总关时
                    byteBuffer[3 + i * 10] = (byte) 1;
                }
            }else{ // 包含分开关控制时
                // For per-LED switching, a selected lit LED sends 3, a selected unlit LED sends 1,
                // and an unselected LED sends 0 whatever its power.
                byteBuffer[3 + i * 10] = led.isSelected == 1 ? (byte) (led.isOn == 1 ? (byte) 0x03 : (byte) 0x01) : (byte) 0x00;
            }

            byteBuffer[4+i*10] = 0;
            byteBuffer[5+i*10] = (byte) mode;
            // Brightness is masked to 7 bits, and speed is inverted (100 - speed) except in phone
            // music mode, where it is 0.
            byteBuffer[6+i*10] = (byte) (brightness & 0x7F);
            byteBuffer[7+i*10] = (byte) speed;
            byteBuffer[8+i*10] = (byte) color;

            // The second 4-byte group repeats mode, brightness, speed and color unchanged, so both
            // halves of the block always match.
            byteBuffer[9  + i * 10] = (byte) mode;
            byteBuffer[10 + i * 10] = (byte) (brightness & 0x7F);
            byteBuffer[11 + i * 10] = (byte) speed;
            byteBuffer[12 + i * 10] = (byte) color;
        }

        //计算校验和
        int sum = 0;
        // Checksum over bytes 1–58 into byte 59, taken before encryption.
        for(int i = 1 ; i < 59 ; i++){
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[59] = (byte) (sum & 0xFF);

        String value = Datagram.byteArrayToString(byteBuffer);
        Log.e("orderdatapassword",value);

        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 60);

        String value111 = Datagram.byteArrayToString(teaEncryByteBuffer);
        Log.e("orderdatapassword",value111);
        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return teaEncryByteBuffer;
    }
    /**
     * G sensor校正硬件执行Step1
     * @param cmd               蓝牙命令类
     * @return 控制LED的byte数组
     */
    public static byte[] getCustomFitGSensorCalibrationStep1(BleCmd cmd){

        int i = 0;

        // Command 0x08 with sub-code 1 in byte 3; byte 4 is 0 and byte 5 holds the fixed byte -76.
        byte[] byteBuffer = new byte[60];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x45;
        cmd.cmdId = (byte) 0x08;
        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) 0x08; //cmd
        byteBuffer[3] = (byte) 0x01;
        byteBuffer[4] = (byte) 0x00;
        // The wire byte is 0xB4 once the signed value is masked by the checksum loop.
        byteBuffer[5] = (byte) -76;

        //计算校验和
        int sum = 0;
        for(i = 1 ; i < 59 ; i++){
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[59] = (byte) (sum & 0xFF);

        String value = Datagram.byteArrayToString(byteBuffer);
        Log.e("original_password",value);

        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 60);

        String value111 = Datagram.byteArrayToString(teaEncryByteBuffer);
        Log.e("tea_encrypt_password",value111);
        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return teaEncryByteBuffer;
    }


    /**
     * G sensor校正
     * @param cmd       蓝牙命令类
     * @param isCancel  取消校正
     * @return
     */
    public static byte[] getCustomFitGSensorCalibrationStep2(BleCmd cmd, boolean isCancel){
        int i = 0;

        // Same command 0x08 with sub-code 2 in byte 3; byte 4 is 0 when isCancel is true and 1
        // otherwise.
        byte[] byteBuffer = new byte[60];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x45;
        cmd.cmdId = (byte) 0x08;
        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) 0x08; //cmd
        byteBuffer[3] = (byte) 0x02;
        byteBuffer[4] = (byte) (isCancel ? 0 : 1);

        //计算校验和
        int sum = 0;
        for(i = 1 ; i < 59 ; i++){
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[59] = (byte) (sum & 0xFF);

        String value = Datagram.byteArrayToString(byteBuffer);
        Log.e("original_password",value);

        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 60);

        String value111 = Datagram.byteArrayToString(teaEncryByteBuffer);
        Log.e("tea_encrypt_password",value111);
        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return teaEncryByteBuffer;
    }

    public static byte[] getCustomFitGSensorCalibrationDefault(BleCmd cmd){
        int i = 0;

        // Same command 0x08 with sub-code 0xFF in byte 3 and no further payload.
        byte[] byteBuffer = new byte[60];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x45;
        cmd.cmdId = (byte) 0x08;
        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) 0x08; //cmd
        byteBuffer[3] = (byte) 0xFF;

        //计算校验和
        int sum = 0;
        for(i = 1 ; i < 59 ; i++){
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[59] = (byte) (sum & 0xFF);

        String value = Datagram.byteArrayToString(byteBuffer);
        Log.e("original_password",value);

        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 60);

        String value111 = Datagram.byteArrayToString(teaEncryByteBuffer);
        Log.e("tea_encrypt_password",value111);
        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return teaEncryByteBuffer;
    }

    /**
     * 发送G Sensor的模式
     * @param cmd       蓝牙命令类
     * @param customFit 用户设置数据
     * @return
     */
    public static byte[] getCustomGSensorBuff(BleCmd cmd, CustomFit customFit) {
        int i = 0;

        // Command 0x04 carries five 5-byte direction groups from byte 5, each holding enable,
        // mode, brightness, speed and color index, after bytes 3 and 4 set to 0x0F.
        byte[] byteBuffer = new byte[60];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x45;
        cmd.cmdId = (byte) 0x04;
        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) 0x04; //cmd
        byteBuffer[3] = (byte) 0x0F;
        byteBuffer[4] = (byte) 0x0F;
        boolean isReverse = customFit.isReverse;

        // Only led0's gSensorMode is checked. In battle mode, enable, mode and color come from the
        // per-direction defaults of CustomFitLed, the brightness is led0's battleModeBrightness,
        // and speed is 0.
        if(customFit.led0.gSensorMode == CustomFitLed.GSensorMode.BATTLE_MODE){
            // Group j covers bytes 5j+5 to 5j+9, so j=4 ends at byte 29; bytes 30–58 stay zero.
            for(int j = 0; j <= 4; j++){
                byteBuffer[j * 5 + 5] = (byte)(CustomFitLed.getDefaultEnableFromDirection(j, isReverse) ? 1 : 0);
                byteBuffer[j * 5 + 6] = (byte)CustomFitLed.getDefaultModeFromDirection(j, isReverse).getCustomFitValue();
                byteBuffer[j * 5 + 7] = (byte)customFit.led0.battleModeBrightness;
                byteBuffer[j * 5 + 8] = (byte)(0);
                // LEDColor.values() is in ordinal order and enum constants compare by ordinal, so
                // this binary search yields the color's ordinal as the color index.
                byteBuffer[j * 5 + 9] = (byte)Arrays.binarySearch(LEDColor.values(), CustomFitLed.getDefaultColorFromDirection(j, isReverse));
            }
        }else{
            for(int j = 0; j <= 4; j++){
                // Each direction is read from LED 0; isReverse is passed through so
                // getGSensorFromIndex can map j to a direction.
                CustomFitLed currentLed = customFit.getLedFromIndex(0);
                byteBuffer[j * 5 + 5] = (byte)(currentLed.getGSensorFromIndex(j, isReverse).enable ? 1 : 0);
                byteBuffer[j * 5 + 6] = (byte)currentLed.getGSensorFromIndex(j, isReverse).mode.getCustomFitValue();
                byteBuffer[j * 5 + 7] = (byte)currentLed.getGSensorFromIndex(j, isReverse).brightness;
                // Speed is inverted the same way as in the control frames, so a stored speed of 20
                // goes out as 80.
                byteBuffer[j * 5 + 8] = (byte)(100 - currentLed.getGSensorFromIndex(j, isReverse).speed);
                byteBuffer[j * 5 + 9] = (byte)Arrays.binarySearch(LEDColor.values(), currentLed.getGSensorFromIndex(j, isReverse).color);
            }
        }

        //计算校验和
        int sum = 0;
        for(i = 1 ; i < 59 ; i++){
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[59] = (byte) (sum & 0xFF);

        String value = Datagram.byteArrayToString(byteBuffer);
        Log.e("original_password",value);

        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 60);

        String value111 = Datagram.byteArrayToString(teaEncryByteBuffer);
        Log.e("tea_encrypt_password",value111);
        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return teaEncryByteBuffer;
    }


    public static byte[] setCustomFitLengthBuff(BleCmd cmd, CustomFit customFit){
        int i =0;
        // Command 0x05 sends two section lengths per LED for four LEDs, after bytes 3 and 4 set to
        // 0x0F.
        byte[] byteBuffer = new byte[60];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x45;
        cmd.cmdId = (byte) 0x05;
        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) 0x05; //cmd
        byteBuffer[3] = (byte) 0x0F;
        byteBuffer[4] = (byte) 0x0F;

        // LED j writes bytes 2j+5 and 2j+6, so LED 3 fills bytes 11 and 12; exactly four LEDs are
        // always read from customFit.
        for(int j = 0; j < 4; j++){
            CustomFitLed currentLed = customFit.getLedFromIndex(j);
            // Each section length is sent as its low 8 bits.
            byteBuffer[2*j+5] = (byte)currentLed.sectionLength0;
            byteBuffer[2*j+6] = (byte)currentLed.sectionLength1;
        }

        //计算校验和
        int sum = 0;
        for(i = 1 ; i < 59 ; i++){
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[59] = (byte) (sum & 0xFF);

        String value = Datagram.byteArrayToString(byteBuffer);
        Log.e("orderdatapassword",value);
        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 60);

        String value111 = Datagram.byteArrayToString(teaEncryByteBuffer);
        Log.e("orderdatapassword",value111);
        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);


        return teaEncryByteBuffer;
    }

    /**
     * 召唤原始长度数据
     * @param cmd       蓝牙命令类
     * @return
     */
    public static byte[] getCustomFitOriginalLengthBuff(BleCmd cmd){
        int i =0;
        // Command 0x11 with an empty payload; the reply is read elsewhere.
        byte[] byteBuffer = new byte[60];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x45;
        cmd.cmdId = (byte) 0x11;
        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) 0x11; //cmd

        //计算校验和
        int sum = 0;
        for(i = 1 ; i < 59 ; i++){
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[59] = (byte) (sum & 0xFF);

        String value = Datagram.byteArrayToString(byteBuffer);
        Log.e("orderdatapassword",value);
        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 60);

        String value111 = Datagram.byteArrayToString(teaEncryByteBuffer);
        Log.e("orderdatapassword",value111);
        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return teaEncryByteBuffer;
    }


    /**
     * 低电保护设置
     * @param cmd               蓝牙命令类
     * @param recoverVoltage    恢复电压
     * @return
     */
    public static byte[] setCustomFitVoltage(BleCmd cmd, Integer recoverVoltage, Integer lowVoltageShutVoltage, Integer lowVoltageShutTime, Integer lowLowVoltageShutVoltage, Integer lowLowVoltageShutTime) {
        // Protection is switched on, calibration is left unmodified, and the calibration shift is
        // 0.
        return setCustomFitVoltage(cmd, true, recoverVoltage, lowVoltageShutVoltage, lowVoltageShutTime, lowLowVoltageShutVoltage, lowLowVoltageShutTime, false, 0);
    }
    /**
     * 低电保护设置
     * @param cmd                       蓝牙命令类
     * @param setLowVoltageShutOn       是否设置低电保护
     * @param recoverVoltage            恢复电压
     * @param lowVoltageShutVoltage     低电保护电压
     * @param lowVoltageShutTime        低电保护时间
     * @param lowLowVoltageShutVoltage  低低电保护电压
     * @param lowLowVoltageShutTime     低低电保护时间
     * @return
     */
    public static byte[] setCustomFitVoltage(BleCmd cmd, boolean setLowVoltageShutOn, Integer recoverVoltage, Integer lowVoltageShutVoltage, Integer lowVoltageShutTime, Integer lowLowVoltageShutVoltage, Integer lowLowVoltageShutTime, boolean isModifyCalibration, int calibrationShift) {

        // Command 0x07 on a 60-byte frame holds the enable flag, recover voltage, two voltage and
        // time pairs, and a sign-magnitude calibration shift in bytes 3–13.
        Log.e("voltage","設置的低電保護是: recoverV" + recoverVoltage + ", lLevel: " + lowVoltageShutVoltage + ", lTime: " + lowVoltageShutTime + ", llLevel: " + lowLowVoltageShutVoltage + ", llTime: " + lowLowVoltageShutTime);
        int i =0;
        byte[] byteBuffer = new byte[60];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x45;
        cmd.cmdId = (byte) 0x07;
        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) 0x07; //cmd
        // Byte 3 here is a plain on/off flag, unlike setVoltage, where byte 3 is a bitmask of
        // which fields are present.
        byteBuffer[3] = (byte) (setLowVoltageShutOn ? 0x01 : 0x00);
        // Fields left null stay 0; each protection level is written only when both its voltage and
        // its time are non-null.
        if(recoverVoltage != null) {
            byteBuffer[4] = (byte) (recoverVoltage & 0xFF);
        }
        if ((lowVoltageShutVoltage != null)
                && (lowVoltageShutTime != null)) {
            byteBuffer[5] = (byte) (lowVoltageShutVoltage & 0xFF);
            // Times are split big-endian by division, so 300 becomes 0x01 in byte 6 and 0x2C (44)
            // in byte 7.
            byteBuffer[6] = (byte) (lowVoltageShutTime / 256); //高字节
            byteBuffer[7] = (byte) (lowVoltageShutTime % 256); //低字节
        }
        if ((lowLowVoltageShutVoltage != null)
                && (lowLowVoltageShutTime != null)) {
            byteBuffer[8] = (byte) (lowLowVoltageShutVoltage & 0xFF);
            byteBuffer[9] = (byte) (lowLowVoltageShutTime / 256);
            byteBuffer[10] = (byte) (lowLowVoltageShutTime % 256);
        }
        byteBuffer[11] = (byte)(isModifyCalibration? 1 : 0);
        // The calibration shift is sent as sign and magnitude: -5 gives 1 in byte 12 and 5 in byte
        // 13, and +5 gives 0 and 5. Magnitudes above 255 keep only their low 8 bits.
        byteBuffer[12] = (byte)(calibrationShift >= 0? 0 : 1); // 电压校正偏移量符号, 0:正，1:负
        byteBuffer[13] = (byte)Math.abs(calibrationShift); // 电压校正偏移量的绝对值

        //计算校验和
        int sum = 0;
        for(i = 1 ; i < 59 ; i++){
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[59] = (byte) (sum & 0xFF);

        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 60);

        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);


        return teaEncryByteBuffer;
    }

    /**
     * 发送召唤电压
     * @param cmd               蓝牙命令类
     * @return
     */
    public static byte[] getCustomFitVoltage(BleCmd cmd){
        int i =0;
        // Command 0x17 with an empty payload; the frame differs from getInfiniteGlowVoltage only
        // in the SN value.
        byte[] byteBuffer = new byte[60];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x45;
        cmd.cmdId = (byte) 0x17;
        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) 0x17; //cmd


        //计算校验和
        int sum = 0;
        for(i = 1 ; i < 59 ; i++){
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[59] = (byte) (sum & 0xFF);

        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 60);

        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);


        return teaEncryByteBuffer;
    }

    /**
     * 发送召唤版本
     * @param cmd   蓝牙命令类
     * @return
     */
    public static byte[] getCustomFitVersion(BleCmd cmd){
        int i =0;
        // Command 0x16 with an empty payload.
        byte[] byteBuffer = new byte[60];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x45;
        cmd.cmdId = (byte) 0x16;
        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) 0x16; //cmd

        //计算校验和
        int sum = 0;
        for(i = 1 ; i < 59 ; i++){
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[59] = (byte) (sum & 0xFF);

        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 60);

        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);
        return teaEncryByteBuffer;
    }

    /**
     * 设置背光模式
     * @param cmd       蓝牙命令类
     * @param cbySwitch 开关设备的全部参数
     * @return
     */
    public static byte[] setCbySwitchPanelBackLightBuff(BleCmd cmd, CbySwitch cbySwitch){
        // The 0x5E frames are 57 bytes here and are not encrypted. Byte 1 is a fixed 1 rather than
        // cmdSn, and cmd.cmdId is 0x91 while the command byte is 0x10.
        byte[] byteBuffer = new byte[57];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x5E;
        cmd.cmdId = 0x91;
        byteBuffer[1] = (byte) 0x01; //SN
        byteBuffer[2] = (byte) 0x10; //cmd
        byteBuffer[3] = (byte) 0x35; // 长度
        byteBuffer[4] = (byte) cbySwitch.backLightMode; //背光模式
        byteBuffer[5] = (byte) cbySwitch.sceneId; //场景id
        byteBuffer[6] = (byte) (cbySwitch.isOn ? 1 : 0); //按键开关
        byteBuffer[7] = (byte) (cbySwitch.isGradient ? 1 : 0); //0:关闭渐变， 1:打开渐变
        // The speed byte is split across two bytes, high nibble in byte 8 and low nibble shifted
        // up in byte 9; speed 0x35 gives 0x03 and 0x50.
        byteBuffer[8] = (byte)((byte)cbySwitch.speed >>4);//自动渐变时的速度取值
        byteBuffer[9] = (byte)((byte)cbySwitch.speed <<4);//自动渐变时的速度取值
        // Brightness is a 0–9 progress step translated to a 0–255 level, where values above 127 go
        // out as their unsigned bit pattern, e.g. 255 as 0xFF.
        byteBuffer[10] = (byte)getCbySwitchBrightnessFromProgress(cbySwitch.brightness);//亮度
        byteBuffer[11] = (byte)cbySwitch.flashSpeed; //场景的闪烁频率


        // Only one channel with a one-entry gradient is sent: the color's RGB triple in bytes
        // 14–16, with bytes 17–55 left zero.
        byteBuffer[12] = 1;  //当前渐变模式的通道数
        byteBuffer[13] = 1; //渐变数组长度
        int[] rgb = cbySwitch.color.getRgb();
        byteBuffer[14] = (byte)rgb[0];
        byteBuffer[15] = (byte)rgb[1];
        byteBuffer[16] = (byte)rgb[2];

        // getDataSum covers bytes 0–55, so the 0x5E header byte is part of this checksum, unlike
        // the 0x42/0x45 frames.
        byteBuffer[56] = getDataSum(0, 56, byteBuffer);

        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return byteBuffer;
    }

    /**
     * Maps slider steps 0–9 to the fixed, non-linear levels below; any other step throws
     * IllegalArgumentException, which reaches the caller of setCbySwitchPanelBackLightBuff.
     */
    private static int getCbySwitchBrightnessFromProgress(int progress) {
        switch (progress) {
            case 0: return 0;
            case 1: return 25;
            case 2: return 45;
            case 3: return 63;
            case 4: return 95;
            case 5: return 128;
            case 6: return 160;
            case 7: return 191;
            case 8: return 225;
            case 9: return 255;
        }
        throw new IllegalArgumentException("unknown progress");
    }

    /**
     * 获取背光模式
     * @param cmd 蓝牙命令类
     * @return
     */
    public static byte[] getCbySwitchPanelBackLightBuff(BleCmd cmd){
        // Query frame with command 0x11, length 0 and one zero byte; the checksum is 0x5E + 0x01 +
        // 0x11 = 0x70.
        byte[] byteBuffer = new byte[6];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x5E;
        cmd.cmdId = 0x91;
        byteBuffer[1] = 1; //SN
        byteBuffer[2] = 0x11; //cmd
        byteBuffer[3] = 0; //长度
        byteBuffer[4] = 0;
        byteBuffer[5] = getDataSum(0, 5, byteBuffer);

        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return byteBuffer;
    }

    /**
     * 设置按键
     * @param cmd       蓝牙命令类
     * @param cbySwitch 开关设备的全部参数
     * @return
     */
    public static byte[] setCbySwitchBuff(BleCmd cmd, CbySwitch cbySwitch){
        // Command 0x20 packs key states four bits each into bytes 4–9, which gives room for 12
        // keys, with the checksum at byte 10.
        byte[] byteBuffer = new byte[11];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x5E;
        cmd.cmdId = 0xA0;
        byteBuffer[1] = 1; //SN
        byteBuffer[2] = (byte) 0x20; //cmd
        byteBuffer[3] = (byte) 0x06; // 长度

        int index = 0;

        // 每个字节存两个按键状态, 偶数在高4位, 奇数在低4位
        for (CbySwitchKey key : cbySwitch.keyList) {
            int keySort = key.keyState.index();

            if((index % 2) == 0) {
                // The even-position assignment resets the whole byte, and the odd position then
                // ORs into it, so the order of the two writes matters. A state index above 15
                // would spill into the neighbouring nibble.
                byteBuffer[(index / 2) + 4] = (byte)(keySort<<4);
            }else{
                byteBuffer[(index / 2) + 4] |= keySort;
            }

            index++;
        }


        // Checksum over bytes 0–9, header included.
        byteBuffer[10] = getDataSum(0, 10, byteBuffer);


        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return byteBuffer;
    }

    /**
     * 设置总开关
     * @param cmd       蓝牙命令类
     * @param isAllOn   总开关是否开启
     * @param cbySwitch 开关设备的全部参数
     * @return
     */
    public static byte[] setCbySwitchMasterBuff(BleCmd cmd, boolean isAllOn, CbySwitch cbySwitch){
        // Command 0x21 puts the master on/off flag in byte 4 and the same packed key nibbles from
        // byte 5, with the checksum at byte 11.
        byte[] byteBuffer = new byte[12];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x5E;
        cmd.cmdId = 0xA1;
        byteBuffer[1] = 1; //SN
        byteBuffer[2] = (byte) 0x21; //cmd
        byteBuffer[3] = (byte) 0x07; // 长度

        // Byte 4 is taken from cbySwitch.isOn.
        byteBuffer[4] = (byte)(cbySwitch.isOn ? 1 : 0);//总开关是否开启

        int index = 0;
        // Same nibble packing as setCbySwitchBuff, shifted one byte later, so 12 keys fill bytes
        // 5–10.
        for (CbySwitchKey key : cbySwitch.keyList) {
            int keySort = key.keyState.index();

            if((index % 2) == 0) {
                byteBuffer[(index / 2) + 5] = (byte)(keySort<<4);
            }else{
                byteBuffer[(index / 2) + 5] |= keySort;
            }

            index++;
        }

        byteBuffer[11] = getDataSum(0, 11, byteBuffer);

        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return byteBuffer;
    }

    /**
     * 设置闪烁间隔
     * @param cmd   蓝牙命令类
     * @param keySort
     * @param time
     * @return
     */
    public static byte[] setCbySwitchFlashIntervalBuff(BleCmd cmd, int keySort, int time){
        // Command 0x22 takes a two-byte payload: the key number, then the flash interval.
        byte[] byteBuffer = new byte[7];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x5E;
        cmd.cmdId = 0xA2;
        byteBuffer[1] = 1; //SN
        byteBuffer[2] = (byte) 0x22; //cmd
        byteBuffer[3] = (byte) 0x02; // 长度

        byteBuffer[4] = (byte)keySort; //按键的编号
        // The interval is sent inverted against 20, so time 5 goes out as 15 and time 20 as 0.
        byteBuffer[5] = (byte)(20 - time); //闪烁间隔的时间

        byteBuffer[6] = (byte) getDataSum(0, 6, byteBuffer);

        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return byteBuffer;
    }

    /**
     * 获取按键开关当前状态
     * @param cmd   蓝牙命令类
     * @return
     */
    public static byte[] getCbySwitchStateBuff(BleCmd cmd){
        // State query with command 0x23, length 0 and one zero byte, like the backlight query.
        byte[] byteBuffer = new byte[6];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x5E;
        cmd.cmdId = 0xA3;
        byteBuffer[1] = 1; //SN
        byteBuffer[2] = (byte) 0x23; //cmd
        byteBuffer[3] = (byte) 0x00; // 长度
        byteBuffer[4] = (byte) 0;
        byteBuffer[5] = (byte) getDataSum(0, 5 , byteBuffer);

        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return byteBuffer;
    }

    /**
     * 设置开关设备的电压
     * @param cmd           蓝牙命令类
     * @param recoverV      恢复电压
     * @param lLevel        低压
     * @param lTime         时间
     * @param llLevel       极低电压
     * @param llTime        极低时间
     * @return
     */
    public static byte[] setCbySwitchVoltageBuff(BleCmd cmd, int recoverV, int lLevel, int lTime, int llLevel, int llTime){
        // Command 0x24 carries a 9-byte voltage payload with the checksum at byte 13.
        byte[] byteBuffer = new byte[14];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x5E;
        cmd.cmdId = 0xA4;
        byteBuffer[1] = 1; //SN
        byteBuffer[2] = (byte) 0x24; //cmd
        byteBuffer[3] = (byte) 0x09; // 长度

        byteBuffer[4] = (byte)recoverV; //恢复电压值
        byteBuffer[5] = (byte)lLevel; //电压低
        // Times are little-endian here, low byte first, so 300 becomes 0x2C then 0x01; this is the
        // reverse of the big-endian order in the 0x45 voltage frames.
        byteBuffer[6] = (byte)(lTime & 0xff); //时间
        byteBuffer[7] = (byte)(lTime >> 8 & 0xff); //时间
        byteBuffer[8] = (byte)llLevel; //极低电压
        byteBuffer[9] = (byte)(llTime & 0xff); //极低时间
        byteBuffer[10] = (byte)(llTime >> 8 & 0xff); //极低时间
        // Protection is always sent as enabled, with no calibration.
        byteBuffer[11] = (byte)0x01;  //开启电压保护
        byteBuffer[12] = (byte)0x00;  //无电压校正


        byteBuffer[13] = getDataSum(0, 13, byteBuffer);

        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return byteBuffer;
    }

    /**
     * 获取开关设备的电压数据
     * @param cmd   蓝牙命令类
     * @return
     */
    public static byte[] getCbySwitchVoltageBuff(BleCmd cmd){
        // Query with command 0x25 and no payload; cmd.cmdId is 0xA4, the same code the setter
        // uses.
        byte[] byteBuffer = new byte[5];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x5E;
        cmd.cmdId = 0xA4;
        byteBuffer[1] = 1; //SN
        byteBuffer[2] = (byte) 0x25; //cmd
        byteBuffer[3] = (byte) 0x00; // 长度

        byteBuffer[4] = (byte) getDataSum(0, 4, byteBuffer);

        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return byteBuffer;
    }

    /**
     * 获取版本信息
     * @param cmd   蓝牙命令类
     * @return
     */
    public static byte[] getCbySwitchVersion(BleCmd cmd, boolean isControlNodeVersion){
        // Byte 1 holds 2 when the control node's version is wanted and 1 otherwise, instead of a
        // running sequence number.
        byte[] byteBuffer = new byte[5];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x5E;
        cmd.cmdId = 0x81;
        byteBuffer[1] = isControlNodeVersion ? (byte)0x02 : (byte)0x01; //SN
        byteBuffer[2] = (byte) 0x01; //cmd
        byteBuffer[3] = (byte) 0x00; // 长度

        byteBuffer[4] = (byte) getDataSum(0, 4, byteBuffer);

        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return byteBuffer;
    }

    /**
     * 检查APP的升级包是否能满足下位机的需求 发送需要升级的长度和周期冗余校验码
     * @param cmd               蓝牙命令类
     * @param isControlNodeVersion
     * @param totalLength       文件长度
     * @param fileCrc           文件的CRC
     * @return
     */
    public static byte[] setCbySwitchOTAFileCheck(BleCmd cmd, boolean isControlNodeVersion , long totalLength, long fileCrc){
        // Command 0x02 sends the file length and the CRC, each as 4 bytes little-endian, before
        // any chunk is sent.
        byte[] byteBuffer = new byte[13];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x5E;
        cmd.cmdId = 0x83;
        byteBuffer[1] = isControlNodeVersion ? (byte)0x02 : (byte)0x01; //SN
        byteBuffer[2] = (byte) 0x02; //cmd
        byteBuffer[3] = (byte) 0x08; // 长度

        long value = totalLength;  //文件长度
        // The length 0x00012345 is written as 45 23 01 00; only the low 32 bits are sent.
        byteBuffer[4] = (byte) (value & 0xffL);
        byteBuffer[5] = (byte) ((value & 0xff00L) >> 8);
        byteBuffer[6] = (byte) ((value & 0xff0000L) >> 16);
        byteBuffer[7] = (byte) ((value & 0xff000000L) >> 24);

        // The CRC is masked to 32 bits so a sign-extended value still sends the right four bytes.
        value = fileCrc & 0xffffffffL;//周期冗余校验码
        byteBuffer[8] = (byte) (value & 0xffL);
        byteBuffer[9] = (byte) ((value & 0xff00L) >> 8);
        byteBuffer[10] = (byte) ((value & 0xff0000L) >> 16);
        byteBuffer[11] = (byte) ((value & 0xff000000L) >> 24);

        byteBuffer[12] = getDataSum(0, 12, byteBuffer);


        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return byteBuffer;
    }

    /**
     * 发送升级包数据
     * @param cmd       蓝牙命令类
     * @param isControlNodeVersion
     * @param index     升级包数索引,从0开始
     * @param fileData     升级包的数据
     * @return
     */
    public static byte[] setCbySwitchOTAFile(BleCmd cmd, boolean isControlNodeVersion, int index, byte[] fileData){
        // Frame size is the chunk plus 7: four header bytes, two index bytes and one checksum
        // byte.
        byte[] byteBuffer = new byte[fileData.length +7];
        Arrays.fill(byteBuffer, (byte) 0);

        byteBuffer[0] = 0x5E;
        cmd.cmdId = 0x83;
        byteBuffer[1] = isControlNodeVersion ? (byte)0x02 : (byte)0x01; //SN
        byteBuffer[2] = (byte) 0x03; //cmd
        // The length byte counts the index and the data, so it only fits chunks of up to 253
        // bytes; longer ones wrap in the cast.
        byteBuffer[3] = (byte) (fileData.length + 2); // 数据长度

        // The chunk index is little-endian, so index 300 gives 0x2C then 0x01; indices above 65535
        // lose their high bits.
        byteBuffer[4] = (byte) (index&0xff); //第一个字节
        byteBuffer[5] = (byte) (index >> 8); //高字节

        System.arraycopy(fileData, 0, byteBuffer, 6, fileData.length);

        // The checksum covers the header, the index and all chunk bytes.
        byteBuffer[6 + fileData.length] = getDataSum(0, 6 + fileData.length, byteBuffer);

        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return byteBuffer;
    }

    /**
     * 升级文件发送完成指令
     * @param cmd       蓝牙命令类
     * @param isControlNodeVersion
     * @return
     */
    public static byte[] setCbySwitchOTAFileFinish(BleCmd cmd, boolean isControlNodeVersion){
        // Command 0x04 with no payload marks the end of the transfer.
        byte[] byteBuffer = new byte[5];
        Arrays.fill(byteBuffer, (byte) 0);

        byteBuffer[0] = 0x5E;
        cmd.cmdId = 0x84;
        byteBuffer[1] = isControlNodeVersion ? (byte)0x02 : (byte)0x01; //SN
        byteBuffer[2] = (byte) 0x04; //cmd
        byteBuffer[3] = (byte) 0x00; // 数据长度

        byteBuffer[4] = getDataSum(0, 4, byteBuffer);

        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return byteBuffer;
    }


    /**
     * InfiniteGlow控制LED开关及模式速度,亮度
     * @param cmd               蓝牙命令类
     * @param userModel         LED全部项数据
     * @return 控制LED的byte数组
     */
    public static byte[] getInfiniteGlowBuff(BleCmd cmd, UserModel userModel, boolean isPhoneMusic){
        // Per-LED switch mode, as in the CustomFit overload.
        return getInfiniteGlowBuff(cmd, userModel, isPhoneMusic, false, false);
    }
    /**
     * InfiniteGlow
     * 对于led开关及模式速度,亮度的控制, 最多8段灯
     * @param cmd               蓝牙命令类
     * @param userModel         LED全部项数据
     * @param isPhoneMusicMode  是否是声音模式
     * @param isOnlySwitch      是否只有总开关, true:只有总开关; false:有分开关
     * @param isOnlySwitchOn    只有总开关时, true:总开; false:总关
     * @return
     */
    public static byte[] getInfiniteGlowBuff(BleCmd cmd, UserModel userModel, boolean isPhoneMusicMode, boolean isOnlySwitch, boolean isOnlySwitchOn){

        // Same 60-byte 0x45 control frame as getCustomFitBuff, but with 5-byte blocks for up to
        // eight LEDs.
        byte[] byteBuffer = new byte[60];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x45;
        cmd.cmdId = (byte) 0x00;
        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) 0x00; //cmd
        // Block i covers bytes 3+5i to 7+5i, so the eighth LED ends at byte 42; further LEDs are
        // ignored.
        for(int i =0; i < userModel.led.size() && i < 8; i++){

            LedModel led = userModel.led.get(i);
            int mode = getModeFromLedModel(led, isPhoneMusicMode);//mode
            byte brightness = (byte) led.brightness;
            int speed = isPhoneMusicMode ? 0 : 100 - led.speed;
            int color = led.colorIndex;
            byte isSelected = led.isOn == 1 ? led.isSelected : 0;

            // The switch byte uses the same codes as CustomFit: 2 and 1 for the master on and off,
            // or 3, 1 and 0 per LED.
            if(isOnlySwitch) { // 只用总开关来控制时
                if(isOnlySwitchOn) { // 点击总开时
                    byteBuffer[3 + i * 5] = (byte) 2;
                }else { // 点击总关时
                    byteBuffer[3 + i * 5] = (byte) 1;
                }
            }else{ // 包含分开关控制时
                byteBuffer[3 + i * 5] = led.isSelected == 1 ? (byte) (led.isOn == 1 ? (byte) 0x03 : (byte) 0x01) : (byte) 0x00;
            }

            // Each block holds one copy of mode, brightness, speed and color, where CustomFit
            // sends two copies.
            byteBuffer[4+i*5] = (byte) mode;
            byteBuffer[5+i*5] = (byte) (brightness & 0x7F);
            byteBuffer[6+i*5] = (byte) speed;
            byteBuffer[7+i*5] = (byte) color;
        }

        //计算校验和
        int sum = 0;
        for(int i = 1 ; i < 59 ; i++){
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[59] = (byte) (sum & 0xFF);

        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 60);

        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return teaEncryByteBuffer;
    }

    /**
     * 组装InfiniteGlow的字节数组
     * @param context
     * @param cmd
     * @param state 当前发送的状态码
     */
    public static byte[] getInfiniteGlowOfCheckPswd(Context context, BleCmd cmd, int state){
        // Same layout as getCustomFitOfCheckPswd, with state 18 reading
        // Constant.INFINITEGLOWPASSWORD and state 3 reading "setpassword", copied from index 4.
        Log.e("password","操作密码的状态值 = "+ state );
        String savepassword = SharedPreferencesUtil.getPrefString(context,Constant.INFINITEGLOWPASSWORD,"");
        //1.得到设置的密码
        String t5password = SharedPreferencesUtil.getPrefString(context,"setpassword","");
        int i = 0;
        byte[] n = savepassword.getBytes();
        byte[] s = t5password.getBytes();

        Log.e("returndata","组装密码验证命令");

        byte[] byteBuffer = new byte[60];

        Arrays.fill(byteBuffer, (byte) 0);

        byteBuffer[0] = 0x45;
        cmd.cmdId = state;

        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) state; //cmd

        if(state == 18){ // 0x12
            for(i = 0; i < n.length; i++){
                byteBuffer[i + 4] = n[i];
            }
        }else if(state == 3){
            for(i = 0; i < s.length; i++){
                byteBuffer[i + 4] = s[i];
            }
        }


        //计算校验和
        int sum = 0;
        for (i = 1; i < 59 ; i++) {
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[59] = (byte) (sum & 0xFF);


        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 60);

        String value111 = Datagram.byteArrayToString(teaEncryByteBuffer);
        Log.e("orderdatapassword",value111);
        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);
        return teaEncryByteBuffer;
    }


    public static byte[] setInfiniteGlowLengthBuff(BleCmd cmd, InfiniteGlow infiniteGlow){
        int i =0;
        // Command 0x05 sets bytes 3–5 to 0x0F, then one length byte per LED from byte 6.
        byte[] byteBuffer = new byte[60];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x45;
        cmd.cmdId = (byte) 0x05;
        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) 0x05; //cmd
        byteBuffer[3] = (byte) 0x0F;
        byteBuffer[4] = (byte) 0x0F;
        byteBuffer[5] = (byte) 0x0F;

        // ledCount decides how many lengths are written; 53 LEDs fill bytes 6–58, the last slot
        // before the checksum.
        for(int j = 0; j < infiniteGlow.ledCount; j++){
            byteBuffer[j+6] = (byte)infiniteGlow.getLedFromIndex(j).length;
        }

        //计算校验和
        int sum = 0;
        for(i = 1 ; i < 59 ; i++){
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[59] = (byte) (sum & 0xFF);

        String value = Datagram.byteArrayToString(byteBuffer);
        Log.e("orderdatapassword",value);
        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 60);

        String value111 = Datagram.byteArrayToString(teaEncryByteBuffer);
        Log.e("orderdatapassword",value111);
        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);


        return teaEncryByteBuffer;
    }


    /**
     * 低电保护设置
     * @param cmd               蓝牙命令类
     * @param recoverVoltage    恢复电压
     * @return
     */
    public static byte[] setInfiniteGlowVoltage(BleCmd cmd, Integer recoverVoltage, Integer lowVoltageShutVoltage, Integer lowVoltageShutTime, Integer lowLowVoltageShutVoltage, Integer lowLowVoltageShutTime) {
        // Same defaults as the CustomFit overload: protection on, no calibration and a shift of 0.
        return setInfiniteGlowVoltage(cmd, true, recoverVoltage, lowVoltageShutVoltage, lowVoltageShutTime, lowLowVoltageShutVoltage, lowLowVoltageShutTime, false, 0);
    }
    /**
     * 低电保护设置
     * @param cmd                       蓝牙命令类
     * @param setLowVoltageShutOn       是否设置低电保护
     * @param recoverVoltage            恢复电压
     * @param lowVoltageShutVoltage     低电保护电压
     * @param lowVoltageShutTime        低电保护时间
     * @param lowLowVoltageShutVoltage  低低电保护电压
     * @param lowLowVoltageShutTime     低低电保护时间
     * @return
     */
    public static byte[] setInfiniteGlowVoltage(BleCmd cmd, boolean setLowVoltageShutOn, Integer recoverVoltage, Integer lowVoltageShutVoltage, Integer lowVoltageShutTime, Integer lowLowVoltageShutVoltage, Integer lowLowVoltageShutTime, boolean isModifyCalibration, int calibrationShift) {

        // Byte layout matches setCustomFitVoltage: a flag, then big-endian times and a
        // sign-magnitude calibration shift.
        Log.e("voltage","設置的低電保護是: recoverV" + recoverVoltage + ", lLevel: " + lowVoltageShutVoltage + ", lTime: " + lowVoltageShutTime + ", llLevel: " + lowLowVoltageShutVoltage + ", llTime: " + lowLowVoltageShutTime);
        int i =0;
        byte[] byteBuffer = new byte[60];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x45;
        cmd.cmdId = (byte) 0x07;
        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) 0x07; //cmd
        byteBuffer[3] = (byte) (setLowVoltageShutOn ? 0x01 : 0x00);
        if(recoverVoltage != null) {
            byteBuffer[4] = (byte) (recoverVoltage & 0xFF);
        }
        if ((lowVoltageShutVoltage != null)
                && (lowVoltageShutTime != null)) {
            byteBuffer[5] = (byte) (lowVoltageShutVoltage & 0xFF);
            byteBuffer[6] = (byte) (lowVoltageShutTime / 256); //高字节
            byteBuffer[7] = (byte) (lowVoltageShutTime % 256); //低字节
        }
        if ((lowLowVoltageShutVoltage != null)
                && (lowLowVoltageShutTime != null)) {
            byteBuffer[8] = (byte) (lowLowVoltageShutVoltage & 0xFF);
            byteBuffer[9] = (byte) (lowLowVoltageShutTime / 256);
            byteBuffer[10] = (byte) (lowLowVoltageShutTime % 256);
        }
        byteBuffer[11] = (byte)(isModifyCalibration? 1 : 0);
        byteBuffer[12] = (byte)(calibrationShift >= 0? 0 : 1); // 电压校正偏移量符号, 0:正，1:负
        byteBuffer[13] = (byte)Math.abs(calibrationShift); // 电压校正偏移量的绝对值

        //计算校验和
        int sum = 0;
        for(i = 1 ; i < 59 ; i++){
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[59] = (byte) (sum & 0xFF);

        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 60);

        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);


        return teaEncryByteBuffer;
    }

    /**
     * 发送召唤电压
     * @param cmd               蓝牙命令类
     * @return
     */
    public static byte[] getInfiniteGlowVoltage(BleCmd cmd){
        int i =0;
        // Command 0x17 with an empty payload.
        byte[] byteBuffer = new byte[60];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x45;
        cmd.cmdId = (byte) 0x17;
        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) 0x17; //cmd


        //计算校验和
        int sum = 0;
        for(i = 1 ; i < 59 ; i++){
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[59] = (byte) (sum & 0xFF);

        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 60);

        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);


        return teaEncryByteBuffer;
    }

    /**
     * 发送召唤版本
     * @param cmd   蓝牙命令类
     * @return
     */
    public static byte[] getInfiniteGlowVersion(BleCmd cmd){
        int i =0;
        // Command 0x16 with an empty payload.
        byte[] byteBuffer = new byte[60];

        Arrays.fill(byteBuffer, (byte) 0);
        byteBuffer[0] = 0x45;
        cmd.cmdId = (byte) 0x16;
        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) 0x16; //cmd

        //计算校验和
        int sum = 0;
        for(i = 1 ; i < 59 ; i++){
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[59] = (byte) (sum & 0xFF);

        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, 60);

        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);
        return teaEncryByteBuffer;
    }

    /**
     * 得到数据之和的低8位
     * @param startIndex
     * @param endIndex
     * @param buff
     * @return
     */
    private static byte getDataSum(int startIndex, int endIndex, byte[] buff){
        // Adds unsigned byte values over [startIndex, endIndex) and keeps the low 8 bits. For
        // example, 5E 01 11 00 00 sums to 0x70, and a total of 0x1A3 gives 0xA3.
        int sum = 0;

        for(int i = startIndex; i < endIndex ; i++){
            sum += (buff[i] & 0xFF);
        }

        sum &= 0xFF;

        return (byte) sum;
    }

    /**
     * The top byte of led.mode is a category; categories 6, 7 and 8 pair it with a sub-mode taken
     * from byte 2, byte 1 or byte 0 of mode.
     */
    private static int getModeFromLedModel(LedModel led, boolean isPhoneMusic) {
        if(((led.mode >> 24) & 0xff) == 0x06) {
            // Category 6 with sub-mode 3 in bits 16–23 gives 0x60 + 3 = 0x63.
            return (((led.mode >> 24) & 0xff) << 4) + (led.mode >> 16 & 0xFF);//mode
        }else if(((led.mode >> 24) & 0xff) == 0x07){
            return (((led.mode >> 24) & 0xff) << 4) + (led.mode >> 8 & 0xFF);//mode
        }else if(((led.mode >> 24) & 0xff) == 0x08){
            int mainMode = (((led.mode >> 24) & 0xff) << 4) + (led.mode & 0xFF);
            // For CustomFit and InfiniteGlow devices, category-8 values from 0x90 up shift by one:
            // mode 0x08000012 gives 0x92, which becomes 0x93.
            if(led.isCustomFit || led.isInfiniteGlow){ // 这两类设备从0x90起的模式值需要加1
                if(mainMode >= 0x90){
                    mainMode += 1;
                }
            }
            return mainMode;
        }
        // Phone music only applies after the category 6–8 checks, so those categories keep their
        // own mode bytes even in music mode.
        if(isPhoneMusic) {
            return 0x40;
        }
        // A smart exterior kit with its hardware mic on, or any category other than 5, sends the
        // category in the high nibble, e.g. category 2 gives 0x20.
        if((led.isSmartExteriorKit && led.isHardwareMicEnable) || ((led.mode >> 24) & 0xff) != 0x05) {
            return (byte) (((led.mode >> 24) & 0xff) << 4);//mode
        }
        // Only category 5 without the kit's hardware mic reaches here and is sent as 0x10.
        return 0x10;
    }

    public static byte[] setVoltage(BleCmd cmd, boolean isLightBar, Integer recoverV, Integer lLevel, Integer lTime, Integer llLevel, Integer llTime , LedModel led) {
        // Defaults to a 20-byte frame.
        return setVoltage(cmd, isLightBar, recoverV, lLevel, lTime, llLevel, llTime, led, 20);
    }

    /**
     * 低电保护设置
     * @param cmd               蓝牙命令类
     * @param recoverV          恢复电压
     * @param lLevel            电压低
     * @param lTime             保护时间
     * @param llLevel           电压极低
     * @param llTime            保护时间
     * @param led               当前LED项数据
     * @param byteLength        字节长度
     * @return
     */
    public static byte[] setVoltage(BleCmd cmd, boolean isLightBar, Integer recoverV, Integer lLevel, Integer lTime, Integer llLevel, Integer llTime , LedModel led, int byteLength) {
        int i = 0;
        // Fog-light voltages are lowered by FOG_LIGHT_VOLTAGE_SHIFT and clamped at 0, so 120
        // becomes 112 and 5 becomes 0; times are left unchanged.
        if(led.isSmartFogLight){ // 智能雾灯
            if(recoverV != null) {
                recoverV = Math.max(recoverV - FOG_LIGHT_VOLTAGE_SHIFT, 0);
            }
            if(lLevel != null) {
                lLevel = Math.max(lLevel - FOG_LIGHT_VOLTAGE_SHIFT, 0);
            }
            if(llLevel != null) {
                llLevel = Math.max(llLevel - FOG_LIGHT_VOLTAGE_SHIFT, 0);
            }
        }

        Log.e("voltage","設置的低電保護是: recoverV" + recoverV + ", lLevel: " + lLevel + ", lTime: " + lTime + ", llLevel: " + llLevel + ", llTime: " + llTime);

        byte[] byteBuffer = new byte[byteLength];
        Arrays.fill(byteBuffer, (byte) 0);
        // isLightBar selects the header (0x42 or 0x45); the command is 0x03.
        byteBuffer[0] = isLightBar?(byte) 0x42:(byte) 0x45;
        cmd.cmdId = (byte) 0x03;
        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) 0x03; //cmd

        // Byte 3 is a presence mask: 0x01 recover, 0x02 low level, 0x04 very low level. Sending
        // all three gives 0x07, only recover gives 0x01, and a level counts only if both its
        // voltage and time are non-null.
        if (recoverV != null) {
            byteBuffer[3] |= (byte) 0x01;
            byteBuffer[4] = (byte) (recoverV & 0xFF);
        }
        if ((lLevel != null) && (lTime != null)) {
            byteBuffer[3] |= (byte) 0x02;
            byteBuffer[5] = (byte) (lLevel & 0xFF);
            // Big-endian split, so 300 gives 0x01 and 0x2C.
            byteBuffer[6] = (byte) (lTime / 256); //高字节
            byteBuffer[7] = (byte) (lTime % 256); //低字节
        }
        if ((llLevel != null) && (llTime != null)) {
            byteBuffer[3] |= (byte) 0x04;
            byteBuffer[8] = (byte) (llLevel & 0xFF);
            byteBuffer[9] = (byte) (llTime / 256);
            byteBuffer[10] = (byte) (llTime % 256);
        }

        //计算校验和
        int sum = 0;
        // The checksum covers bytes 1 to byteLength-2. byteLength must be at least 12 so that
        // bytes 3–10 and the separate checksum byte fit.
        for (i = 1; i < byteLength - 1; i++) {
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[byteLength - 1] = (byte) (sum & 0xFF);

        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, byteLength);
        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return teaEncryByteBuffer;
    }

    /**
     * 发送召唤电压
     * @param cmd       蓝牙命令类
     * @return
     */
    public static byte[] getCurrentVoltage(BleCmd cmd, boolean isLightBar) {
        // Defaults to a 20-byte frame.
        return getCurrentVoltage(cmd, isLightBar, 20);
    }
    /**
     * 发送召唤电压
     * @param cmd       蓝牙命令类
     * @param isLightBar 是否是光条
     * @param byteLength        字节长度
     * @return
     */
    public static byte[] getCurrentVoltage(BleCmd cmd, boolean isLightBar, int byteLength) {

        int i = 0;
        byte[] byteBuffer = new byte[byteLength];
        Arrays.fill(byteBuffer, (byte) 0);
        // Voltage query with command 0x07 and an empty payload; the checksum reduces to SN + 7.
        byteBuffer[0] = isLightBar?(byte) 0x42:(byte) 0x45;
        cmd.cmdId = (byte) 0x07;
        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) 0x07; //cmd


        //计算校验和
        int sum = 0;
        for (i = 1; i < byteLength - 1; i++) {
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[byteLength - 1] = (byte) (sum & 0xFF);

        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, byteLength);
        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);

        return teaEncryByteBuffer;
    }

    /**
     * 发送召唤版本
     * @param cmd       蓝牙命令类
     * @param isLightBar
     * @return
     */
    public static byte[] getVersion(BleCmd cmd, boolean isLightBar) {
        // Defaults to a 20-byte frame.
        return getVersion(cmd, isLightBar, 20);
    }
    /**
     * 发送召唤版本
     * @param cmd               蓝牙命令类
     * @param isLightBar        是否是光条,
     * @param byteLength        字节长度
     * @return
     */
    public static byte[] getVersion(BleCmd cmd, boolean isLightBar, int byteLength) {
        int i =0 ;
        byte[] byteBuffer = new byte[byteLength];

        Arrays.fill(byteBuffer, (byte) 0);
        // Version query with command 0x08 and an empty payload, on either header family.
        byteBuffer[0] = isLightBar?(byte) 0x42:(byte) 0x45;
        cmd.cmdId = (byte) 0x08;
        byteBuffer[1] = (byte) (cmdSn & 0xFF); //SN
        byteBuffer[2] = (byte) 0x08; //cmd

        //计算校验和
        int sum = 0;
        for (i = 1; i < byteLength - 1; i++) {
            sum += (byteBuffer[i] & 0xFF);
        }
        byteBuffer[byteLength - 1] = (byte) (sum & 0xFF);

        //进行加密
        byte[] teaEncryByteBuffer = Tea.tea_encrypt(byteBuffer, byteLength);

        cmdSn = (byte) ((byte) (cmdSn + 1) & 0xFF);
        return teaEncryByteBuffer;

    }
}
