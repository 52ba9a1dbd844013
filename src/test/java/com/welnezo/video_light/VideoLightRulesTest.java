/*
 * Unit-level rules of the video light protocol and control. The tests check how a direct frame is
 * escaped, checksummed and split into packets, and how VideoLightControl keeps colour and
 * brightness and skips repeated sends. They also check how VideoLightActivity parses a two-part
 * state notification into the device record. VideoLightControl is a singleton shared across tests,
 * so each test works on its own MAC address to keep device records apart.
 */
package com.welnezo.video_light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothManager;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.utils.DataHandleUtils;
import com.clj.fastble.utils.HexUtil;
import com.welnezo.video_light.tools.VideoLightControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoLightRulesTest {

    /** A direct frame: 04, zeros, cmd, escaped length and values (04/0B/34), Modbus CRC of the plain fields, 0B; split in F1 DD packets. */
    @Test
    public void directFrameEscapesAndSplits() {
        assertEquals("4B37", DataHandleUtils.getCRC("313233343536373839")); // CRC-16/Modbus check value
        // Element 1 of the returned array holds the packets. The frame carries four two-byte
        // values: 4, 0x0B, 0x34 and 50.
        List<byte[]> packets = BleManager.getInstance().getDataComonent()
                .sendRgbwOrder(0, 0x04, 0, 0x0B, 0, 0x34, -1, -1, 50, true)[1];
        assertEquals(3, packets.size());
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            byte[] p = packets.get(i);
            assertEquals("f1dd", HexUtil.formatHexString(p, false).substring(0, 4));
            // In each packet, byte 2 counts the bytes after it, byte 7 numbers the packet from
            // 0x20, and the frame data continues from byte 8.
            assertEquals(p.length - 3, p[2]);
            assertEquals(0x20 + i, p[7]);
            frame.write(p, 8, p.length - 8);
        }
        // The CRC covers the unescaped fields: six zero bytes, command 0x0121, length 8 and the
        // four values.
        String crc = DataHandleUtils.getCRC("000000000000" + "0121" + "08" + "0004000B00340032"); // plain fields
        // A value byte of 04, 0B or 34 goes out as 34 followed by 04, 0B or 00, so the value
        // 0x0004 appears as 00 3404. The CRC follows and 0B ends the frame.
        assertEquals("04" + "000000000000" + "0121" + "08" + "00" + "3404" + "00" + "340b" + "00" + "3400" + "00" + "32" + crc.toLowerCase() + "0b",
                HexUtil.formatHexString(frame.toByteArray(), false));

        // A payload that fits one packet has length byte 9, the 12 packet bytes less 3. Its data
        // starts at byte 7, with no 0x20-based packet number.
        ArrayList<byte[]> one = DataHandleUtils.handleDirectData(new byte[]{1, 2, 3, 4, 5});
        assertEquals(1, one.size());
        assertEquals("f1dd0900000000" + "0102030405", HexUtil.formatHexString(one.get(0), false));
    }

    /** In RGB mode the brightness bar scales the colour (HSV value) as it is sent; the colour itself is kept, also through 0. */
    @Test
    public void brightnessScalesRgbColour() {
        VideoLightControl control = VideoLightControl.getsInstance();
        control.setCurrentMac("C0:00:00:00:00:08");
        control.setItem("C0:00:00:00:00:08", null, false, 100, 2, -1, -1, -1, 255, 0, 128, -1);
        // Passing through brightness 0 leaves the stored red 255, green 0 and blue 128 as they
        // were; only the brightness field follows the bar.
        control.setBrightness(0);
        control.setBrightness(50);
        VideoLightControl.Device device = control.getItem();
        assertEquals(50, device.mBrightness);
        assertEquals(255, device.mRGBWRed);
        assertEquals(128, device.mRGBWBlue);
        assertEquals(0, device.mRGBWGreen);
    }

    /** A colour setter sends (and reports power on) only when the value or brightness changed. */
    @Test
    public void unchangedColourIsNotResent() {
        VideoLightControl control = VideoLightControl.getsInstance();
        control.setCurrentMac("C0:00:00:00:00:09");
        // A one-element array lets the anonymous listener increment it. Each send reports power
        // on, so the array counts sends.
        int[] sends = {0};
        control.addListener(new VideoLightControl.StateListener() {
            public void onPowerChange(String mac, boolean power) { sends[0]++; }
            public void onSearchChange(String mac, boolean search) { }
            public void onConnectChanged(String mac, boolean isConnect) { }
            public void onStateChanged(VideoLightControl.Device device) { }
        });
        control.setDeviceCCT(3200);
        // The second call repeats the same CCT at the same brightness, so nothing is sent and the
        // count stays at 1.
        control.setDeviceCCT(3200);
        // Brightness 20 is a change, which makes the second send.
        control.setDeviceCCT(3200, 20);
        assertEquals(2, sends[0]);
    }

    /** A light's state comes in two notifications (0x21 then 0x22); in HSI mode hue (2 bytes) and saturation are read; temperature 2 reports it off. */
    @Test
    public void hsiStateParsedFromTwoPacketsAndPowerOffKept() {
        // The activity must be set up, since its change method is what parses the notifications.
        ActivityController<VideoLightActivity> controller = Robolectric.buildActivity(VideoLightActivity.class).setup();
        VideoLightActivity list = controller.get();
        BleDevice device = new BleDevice(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
                .getAdapter().getRemoteDevice("C0:00:00:00:00:0A"), 0);
        // Byte 10 tells the two packets apart: 0x21 marks the first and 0x22 the second.
        byte[] first = new byte[22], second = new byte[13];
        first[10] = 0x21;
        // The values start at byte 12: mode 1 (HSI), hue 0x012C = 300, saturation 75, then other
        // fields. Byte 21 stays 0 at this point.
        System.arraycopy(new byte[]{0, 1, 0x01, 0x2C, 0, 75, 0, 0, 60, 0}, 0, first, 12, 10);
        second[10] = 0x22;
        list.change(first, device);
        list.change(second, device);
        VideoLightControl.Device state = VideoLightControl.getsInstance().getItem("C0:00:00:00:00:0A");
        assertEquals(1, state.mCurrentMode);
        assertEquals(300, state.mHsiH);
        assertEquals(75, state.mHsiS);
        state.mIsPower = true; // switched on since
        // Byte 21, the last copied value, set to 2 is the temperature value that must switch the
        // stored power off again.
        first[21] = 2;
        list.change(first, device);
        list.change(second, device);
        assertFalse(state.mIsPower);
        // Closes the activity before the next test builds its own.
        controller.pause().stop().destroy();
    }
}
