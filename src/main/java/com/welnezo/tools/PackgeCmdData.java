/*
 * Builds fixed 20-byte command frames for two device families, with header 0x42 or 0x45. A frame
 * carries either LED settings from a LedModel or a password read from shared preferences. Each
 * builder fills a zeroed frame, writes a checksum in the last byte, passes it to Tea.tea_encrypt
 * and returns the result. All builders share the static cmdSn counter, which goes into byte 1 and
 * advances after each frame.
 */
package com.welnezo.tools;

import android.util.Log;

import com.welnezo.application.TypesApplication;
import com.welnezo.data.LedModel;

import java.util.Arrays;

public class PackgeCmdData {
	
	/**
	 * As a byte this wraps from 127 to -128, but (cmdSn & 0xff) still writes it as 0x00 to 0xFF.
	 */
	public static byte	cmdSn	= 0;

	public static byte[] getLightbarBuff(LedModel ledModel) {
		Log.e("orderdataL", String.valueOf(cmdSn));
		byte[] orderdata = new byte[20];
		int sum = 0;

		Arrays.fill(orderdata, (byte) 0);

		orderdata[0] = 0x42;

		// When isOn is 0, bytes 1 to 18 stay zero and the checksum is 0, but cmdSn still advances.
		if (ledModel.isOn != 0x00) {
			orderdata[1] = (byte) (cmdSn & 0xff);
			
			orderdata[2] = (byte) 0x00;
			
			orderdata[3] = (byte) (ledModel.mode & 0xff);
			
			orderdata[4] = (byte) ledModel.brightness;
			
			orderdata[5] = (byte) 0x00;
			
			orderdata[6] = (byte) ledModel.colorIndex;
			
			orderdata[7] = (byte) ledModel.speed;
			
		}
		
		// check sum
				for (int i = 1; i < 19; i++) {
					// The checksum is the low 8 bits of the unsigned sum of bytes 1 to 18, leaving
					// out the header. For example, a sum of 300 gives 0x2C.
					sum += orderdata[i] & 0xff;
				}
				orderdata[19] = (byte) (sum & 0xff);
		Log.e("orderdataL", Datagram.byteArrayToString(orderdata));

		byte[] data = Tea.tea_encrypt(orderdata, orderdata.length);
		Log.e("orderdataL", Datagram.byteArrayToString(data));

		cmdSn++;
		cmdSn &= 0xff;

		return data;
	}
	
	/**
	 * state的0x01 代表的是对比密码
	 * 0x02 代表的是设置密码
	 */
	public static byte[] getLightbarBuffOfCheckPswd(int state) {
		Log.e("password","操作密码的状态值 = "+String.valueOf(state));
		// State 1 sends the saved password and state 2 the value under "setpassword". Any other
		// state leaves bytes 3 to 18 zero but still sends the state in byte 2.
		String lightbarpassword=SharedPreferencesUtil.getPrefString(TypesApplication.getInstance(), Constant.LIGHTBARPASSWORD, "");
		String setpasswrd=SharedPreferencesUtil.getPrefString(TypesApplication.getInstance(),"setpassword" , "");
		// getBytes uses the platform default charset, and the result must fit in the 16 bytes from
		// 3 to 18, before the checksum.
		byte[] passwordorder=lightbarpassword.getBytes();
		byte[] setpasswrdorder=setpasswrd.getBytes();
		Log.e("returndata", "组装密码验证命令");
		byte[] orderdata = new byte[20];
		int sum = 0;

		Arrays.fill(orderdata, (byte) 0);

		orderdata[0] = 0x42;
		orderdata[1] = (byte) (cmdSn & 0xff);
		orderdata[2] = (byte) state;
		if (state == 1) {
			for (int i = 0; i < passwordorder.length; i++) {
				orderdata[3 + i] = passwordorder[i];
			}
		}else if (state == 2) {
			for (int i = 0; i < setpasswrdorder.length; i++) {
				orderdata[3 + i] = setpasswrdorder[i];
			}
		}
		
		// check sum
		for (int i = 1; i < 19; i++) {
			sum += orderdata[i] & 0xff;
		}
		orderdata[19] = (byte) (sum & 0xff);

		byte[] data = Tea.tea_encrypt(orderdata, orderdata.length);
		Log.e("orderdatapassword", Datagram.byteArrayToString(data));
		cmdSn++;
		cmdSn &= 0xff;
		return data;
	}
	
	/**
	 * state的0x01 代表的是对比密码
	 * 0x02 代表的是设置密码
	 */
	public static byte[] getSeriesBuffOfCheckPswd(int state) {
		Log.e("password","操作密码的状态值 = "+String.valueOf(state));
		// Same layout as the lightbar password frame, with header 0x45 and the series password
		// key.
		String seriespassword=SharedPreferencesUtil.getPrefString(TypesApplication.getInstance(), Constant.SERIESPASSWORD, "");
		String setpasswrd=SharedPreferencesUtil.getPrefString(TypesApplication.getInstance(),"setpassword" , "");
		byte[] passwordorder=seriespassword.getBytes();
		byte[] setpasswrdorder=setpasswrd.getBytes();
		Log.e("returndata", "组装密码验证命令");
		byte[] orderdata = new byte[20];
		int sum = 0;

		Arrays.fill(orderdata, (byte) 0);

		orderdata[0] = 0x45;
		orderdata[1] = (byte) (cmdSn & 0xff);
		orderdata[2] = (byte) state;
		if (state == 1) {
			for (int i = 0; i < passwordorder.length; i++) {
				orderdata[3 + i] = passwordorder[i];
			}
		}else if (state == 2) {
			for (int i = 0; i < setpasswrdorder.length; i++) {
				orderdata[3 + i] = setpasswrdorder[i];
			}
		}
		// check sum
		for (int i = 1; i < 19; i++) {
			sum += orderdata[i] & 0xff;
		}
		orderdata[19] = (byte) (sum & 0xff);

		byte[] data = Tea.tea_encrypt(orderdata, orderdata.length);
		Log.e("orderdatapassword", Datagram.byteArrayToString(data));
		cmdSn++;
		cmdSn &= 0xff;
		return data;
	}
	
	public static byte[] getSeriesBuff(LedModel ledModel) {
		byte[] orderdata = new byte[20];
		int sum = 0;
		int smallModel = 0;
		Arrays.fill(orderdata, (byte) 0);

		orderdata[0] = 0x45;

		if (ledModel.isOn != 0x00) {
			orderdata[1] = (byte) (cmdSn & 0xff);
			
			orderdata[2] = (byte) 0x00;
			
			// The top byte of mode is the category and fills the high nibble of byte 3. Categories
			// 6, 7 and 8 add a sub-mode from bits 16–23, 8–15 or 0–7. For example, mode 0x07000300
			// gives 0x70 + 0x03 = 0x73.
			if (((ledModel.mode >> 24) & 0xff) == 0x06) {// 流水模式
				smallModel = (((ledModel.mode >> 24) & 0xff) << 4)
						+ ((ledModel.mode >> 16) & 0xff);
				Log.e("ledModel.mode", "大类的mode =" + String.valueOf((ledModel.mode >> 24) & 0xff));
				orderdata[3] = (byte) smallModel;
			} else if (((ledModel.mode >> 24) & 0xff) == 0x07) {// 跳变模式
				smallModel = (((ledModel.mode >> 24) & 0xff) << 4)
						+ ((ledModel.mode >> 8) & 0xff);
				orderdata[3] = (byte) smallModel;
			} else if (((ledModel.mode >> 24) & 0xff) == 0x08) {// 缤纷模式
				smallModel = (((ledModel.mode >> 24) & 0xff) << 4)
						+ (ledModel.mode  & 0xff);
				Log.e("smallModel", String.valueOf((ledModel.mode  & 0xff)));
				orderdata[3] = (byte) smallModel;
			} else {
				// Other categories send only the shifted category, so 1 gives 0x10. smallModel
				// stays 0 here.
				orderdata[3] = (byte) (((ledModel.mode >> 24) & 0xff) << 4);
			}
			Log.e("ledModel.mode", "子模式的mode =" + String.valueOf(smallModel));
			Log.e("ledModel.mode", String.valueOf((ledModel.mode >> 24) & 0xff));
			// In category 1, a colour index not divisible by 4, or index 48, scales brightness by
			// 0.6; every other case uses 0.8. For example, brightness 100 with colorIndex 5 gives
			// 60, and with colorIndex 8 gives 80.
			if (((ledModel.mode >> 24) & 0xff) == 1) {
				if (ledModel.colorIndex % 4 != 0x00 || ledModel.colorIndex == 48) {
					Log.e("ledModel.mode", "colorIndex =="+String.valueOf(ledModel.colorIndex));				
					orderdata[4] = (byte) ((byte) (ledModel.brightness) * 0.6);
				}
				else{
					orderdata[4] = (byte) ((byte) (ledModel.brightness) * 0.8);
				}
			}
			else {
				orderdata[4] = (byte) ((byte) (ledModel.brightness) * 0.8);
			}
			// Speed is sent inverted, so speed 30 is written as 70.
			orderdata[5] = (byte) (100 - ledModel.speed);
			
			orderdata[6] = (byte) ledModel.colorIndex;
			orderdata[7] = (byte) ledModel.length;
			Log.e("seriesorderbyte7","第七字节长度 ="+ledModel.length);
		}
		
		// check sum
		for (int i = 1; i < 19; i++) {
			sum += orderdata[i] & 0xff;
		}
		orderdata[19] = (byte) (sum & 0xff);

		byte[] data = Tea.tea_encrypt(orderdata, orderdata.length);
		Log.e("orderdataS", Datagram.byteArrayToString(data));

		cmdSn++;
		cmdSn &= 0xff;
		return data;
	}
}
