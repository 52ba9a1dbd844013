/*
 * Builds and sends control frames for BLE lights: each command is rendered as a hex string with a
 * CRC, split into packets by DataHandleUtils, and written either to one device or to the devices
 * in BleManager's selection list. The colour, level and effect builders make two encodings, a
 * group mesh form addressed by BleManager's group id and a direct form. When more than six devices
 * are selected the mesh packets go out; otherwise the direct packets go to every selected device.
 * Multi-device writes run on a shared pool, while single-device writes block the caller between
 * packets.
 */
package com.clj.fastble;

import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.utils.BleLog;
import com.clj.fastble.utils.DataHandleUtils;
import com.clj.fastble.utils.HexUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.clj.fastble.utils.DataHandleUtils.getCRC;
import static com.clj.fastble.utils.DataHandleUtils.handleMESH;
import static com.clj.fastble.utils.DataHandleUtils.transferByte;
import static com.clj.fastble.utils.DataHandleUtils.transferByteArray;
import static com.clj.fastble.utils.HexUtil.encodeHexStr;
import static com.clj.fastble.utils.HexUtil.formatIntToHex;
import static com.clj.fastble.utils.HexUtil.hexStringToBytes;

public class BleDataComponent {
    private String sn;
    private int stepNum, stepCount;
    private StringBuilder backInfo = new StringBuilder();
    private static final int HEADER_LENGTH = 20;// 包头的最大长度20
    private int count = 0;
    private List<byte[]> backDataList = new ArrayList<>();

    /**
     * Main-thread handler used only to delay the second frame in sendData; destory clears its
     * queue.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Eagerly created single instance; the private constructor below means all callers share this
     * handler, pool and state.
     */
    private static BleDataComponent comonent = new BleDataComponent();
    /**
     * Despite its name, a fixed pool of five threads, so packet sequences for up to five devices
     * can be written at the same time.
     */
    private final ExecutorService singleThreadPool = Executors.newFixedThreadPool(5);

    private BleDataComponent() {

    }

    static BleDataComponent getDataComonent() {
        return comonent;
    }

    /**
     * 旧版本的配网协议
     *
     * @param mac
     * @param oldmeshDataList
     */
    public void sendOldMeshData(String mac, List<byte[]> oldmeshDataList) {
        // Only the first two packets of the list get framed; any packets after index 1 are ignored
        // here.
        byte[] frameHead = null;// 帧头数据
        byte[] frameHead1 = null;// 帧头数据
        byte[] data;// 解包后的每一包数据
        String headinfo = "";
        for (int i = 0; i < oldmeshDataList.size(); i++) {
            data = oldmeshDataList.get(i);
            BleLog.d("分包后的数据 " + i + " " + HexUtil.formatHexString(data, true));
            if (i == 0) {
                // 帧头数据为7字节
                headinfo = HexUtil.formatIntToHex(data.length + 4);
                frameHead = new byte[data.length + 7];
                System.arraycopy(data, 0, frameHead, 7, data.length);
                frameHead[0] = (byte) 0xf1;
                frameHead[1] = (byte) 0xdd;

                frameHead[2] = HexUtil.hexStringToBytes(headinfo)[0];
                frameHead[3] = 0x00;
                frameHead[4] = 0x00;
                frameHead[5] = 0x00;
                frameHead[6] = 0x00;

            } else if (i == 1) {
                headinfo = HexUtil.formatIntToHex(data.length + 4);
                frameHead1 = new byte[data.length + 7];
                System.arraycopy(data, 0, frameHead1, 7, data.length);
                frameHead1[0] = (byte) 0xf1;
                frameHead1[1] = (byte) 0xdd;
                frameHead1[2] = HexUtil.hexStringToBytes(headinfo)[0];
                frameHead1[3] = 0x00;
                frameHead1[4] = 0x00;
                frameHead1[5] = 0x00;
                frameHead1[6] = 0x00;
            }

        }
        // Either frame may still be null when the list is empty or has one element; sendData skips
        // null frames.
        sendData(mac, oldmeshDataList, frameHead, frameHead1);

    }

    private void sendData(final String mac, final List<byte[]> order, byte[] frameHead, final byte[] frameHead1) {
        if (frameHead != null) {
            // First frame goes out at once; the second is posted 55 ms later on the main thread so
            // the two writes do not overlap.
            BleManager.getInstance().write(mac, frameHead, false,
                    null);
        }
        // The size check also stops the second write when the list holds a single packet, even
        // though frameHead1 would then be null anyway.
        if (frameHead1 != null && order.size() > 1) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BleManager.getInstance().write(mac, frameHead1, false, null);
                }
            }, 55);
        }
    }

    /**
     * 得到id
     *
     * @return
     */
    public String getId(String mac) {
        BleLog.d("mac = " + mac);
        // Removes separators and keeps the last four hex digits, e.g. "AA:BB:CC:DD:EE:FF" becomes
        // "AABBCCDDEEFF" and then "EEFF"; a string shorter than four characters after stripping
        // throws.
        mac = mac.replaceAll(":", "");
        return mac.substring(mac.length() - 4);
    }

    /**
     * 发送色温指令
     *
     * @param warmValue
     * @param coldValue
     * @param effect
     * @param lightness
     * @param ifsend
     * @return
     */
    public ArrayList<byte[]>[] sendCCTOrder(int warmValue, int coldValue, int effect, int lightness, boolean ifsend) {
        // Index 0 holds the mesh packets and index 1 the direct packets, so a caller can resend
        // either form later.
        ArrayList<byte[]>[] resultList = new ArrayList[2];
        // Effect -1 selects command 0111 with four fields (warm, cold, 00, lightness); any other
        // effect selects 0112 with six fields, adding 00 and the effect. Each length string counts
        // the fields as one byte each.
        resultList[0] = handleMESH(hexStringToBytes(
                effect == -1 ? setCommonMeshData(BleManager.getInstance().getGroupId(), "0111", "04",
                        formatIntToHex(warmValue) + formatIntToHex(coldValue) + "00" + formatIntToHex(lightness))
                        : setCommonMeshData(BleManager.getInstance().getGroupId(), "0112", "06",
                        formatIntToHex(warmValue) + formatIntToHex(coldValue) + "00" + formatIntToHex(lightness) + "00"
                                + formatIntToHex(effect))));
        resultList[1] = DataHandleUtils.handleDirectData(hexStringToBytes(
                effect == -1 ? setCommonDirectData("0111", "04",
                        formatIntToHex(warmValue) + formatIntToHex(coldValue) + "00" + formatIntToHex(lightness))
                        : setCommonDirectData("0112", "06",
                        formatIntToHex(warmValue) + formatIntToHex(coldValue) + "00" + formatIntToHex(lightness) + "00"
                                + formatIntToHex(effect))));
        // The packets are sent only when ifsend is false; passing true just builds and returns
        // them without touching the last mode.
        if (!ifsend) {
            BleManager.getInstance().setLastMode("CCT");
            int size = BleManager.getInstance().getChooseControlList().size();
            // More than six selected devices switches to the group mesh form; six or fewer get the
            // direct form, each device separately.
            if (size > 6) {
                sendGroupMeshData(resultList[0]);
            } else {
                sendDirectData(resultList[1]);
            }
        }
        return resultList;
    }

    public ArrayList<byte[]>[] sendRgbwOrder(int red, int green, int blue, int warmValue, int coldValue, int level,
                                             int effect, int rate, int lightness, boolean ifsend) {
        ArrayList<byte[]>[] resultList = new ArrayList[2];
        // If either effect or rate is -1, command 0121 carries eight fields (r, g, b, warm, cold,
        // level, 00, lightness); otherwise 0122 carries ten, inserting effect and rate before the
        // 00.
        resultList[0] = handleMESH(
                hexStringToBytes(
                        effect == -1 || rate == -1
                                ? setCommonMeshData(BleManager.getInstance().getGroupId(), "0121", "08",
                                formatIntToHex(red) + formatIntToHex(green) + formatIntToHex(blue)
                                        + formatIntToHex(warmValue) + formatIntToHex(coldValue) + formatIntToHex(level)
                                        + "00" + formatIntToHex(lightness))
                                : setCommonMeshData(BleManager.getInstance().getGroupId(), "0122", "0a",
                                formatIntToHex(red) + formatIntToHex(green) + formatIntToHex(blue)
                                        + formatIntToHex(warmValue) + formatIntToHex(coldValue) + formatIntToHex(level)
                                        + formatIntToHex(effect) + formatIntToHex(rate) + "00"
                                        + formatIntToHex(lightness))));
        resultList[1] = DataHandleUtils.handleDirectData(hexStringToBytes(
                effect == -1 || rate == -1 ? setCommonDirectData("0121", "08",
                        formatIntToHex(red) + formatIntToHex(green) + formatIntToHex(blue) + formatIntToHex(warmValue)
                                + formatIntToHex(coldValue) + formatIntToHex(level) + "00" + formatIntToHex(lightness))
                        : setCommonDirectData("0122", "0a",
                        formatIntToHex(red) + formatIntToHex(green) + formatIntToHex(blue) + formatIntToHex(warmValue)
                                + formatIntToHex(coldValue) + formatIntToHex(level) + formatIntToHex(effect)
                                + formatIntToHex(rate) + "00" + formatIntToHex(lightness))));
        if (!ifsend) {
            BleManager.getInstance().setLastMode("rgb");
            int size = BleManager.getInstance().getChooseControlList().size();
            if (size > 6) {
                sendGroupMeshData(resultList[0]);
            } else {
                sendDirectData(resultList[1]);
            }
        }
        return resultList;
    }

    /**
     * 发送Hsi的指令
     *
     * @param h
     * @param s
     * @param i
     * @param level
     * @param ifsend
     * @return
     */
    public ArrayList<byte[]>[] sendHsiOrder(int h, int s, int i, int level, boolean ifsend) {
        ArrayList<byte[]>[] resultList = new ArrayList[2];
        // Command 0143 carries six fields in the order h, s, 00, i, 00, level, identical in both
        // encodings.
        resultList[0] = handleMESH(hexStringToBytes(setCommonMeshData(BleManager.getInstance().getGroupId(), "0143", "06",
                formatIntToHex(h) + formatIntToHex(s) + "00" + formatIntToHex(i) + "00" + formatIntToHex(level))));
        resultList[1] = DataHandleUtils
                .handleDirectData(hexStringToBytes(setCommonDirectData("0143", "06", formatIntToHex(h)
                        + formatIntToHex(s) + "00" + formatIntToHex(i) + "00" + formatIntToHex(level))));
        if (!ifsend) {
            BleManager.getInstance().setLastMode("HSI");
            int size = BleManager.getInstance().getChooseControlList().size();
            if (size > 6) {
                sendGroupMeshData(resultList[0]);
            } else {
                sendDirectData(resultList[1]);
            }
        }
        return resultList;
    }

    /**
     * 发送亮度调节指令
     *
     * @param value
     */
    public ArrayList<byte[]>[] sendLevelOrder(int value) {
        ArrayList<byte[]>[] resultList = new ArrayList[2];
        // Always sends and, unlike the colour commands, leaves the last mode unchanged.
        resultList[0] = handleMESH(hexStringToBytes(setCommonMeshData(BleManager.getInstance().getGroupId(), "0105",
                "02", "00" + formatIntToHex(value))));
        resultList[1] = DataHandleUtils
                .handleDirectData(hexStringToBytes(setCommonDirectData("0105", "02", "00" + formatIntToHex(value))));
        int size = BleManager.getInstance().getChooseControlList().size();
        if (size > 6) {
            sendGroupMeshData(resultList[0]);
        } else {
            sendDirectData(resultList[1]);
        }
        return resultList;
    }

    public ArrayList<byte[]>[] sendModle(int modle, int value) {
        ArrayList<byte[]>[] resultList = new ArrayList[2];
        resultList[0] = handleMESH(hexStringToBytes(setCommonMeshData(BleManager.getInstance().getGroupId(), "0140", "06",
                "00" + formatIntToHex(modle) + "000000" + formatIntToHex(value))));
        resultList[1] = DataHandleUtils
                .handleDirectData(hexStringToBytes(setCommonDirectData("0140", "06", "00" + formatIntToHex(modle) + "000000" + formatIntToHex(value))));
        int size = BleManager.getInstance().getChooseControlList().size();
        if (size > 6) {
            sendGroupMeshData(resultList[0]);
        } else {
            sendDirectData(resultList[1]);
        }
        // The mode is recorded after sending; pool writes queued by either path may still be
        // running at this point.
        BleManager.getInstance().setLastMode("EFFECTS");
        return resultList;
    }

    /**
     * 发送OTA指令
     */
    public void sendUpdateOrder(String mac) {
        // Single-device path, so this blocks the calling thread for 50 ms per packet.
        sendDirectData(mac, DataHandleUtils.handleDirectData(hexStringToBytes(setCommonDirectData("0151", "01", "00"))));
    }

    /**
     * 发送设置设备名称指令
     */
    public void sendSetNameOrder(String mac, String name) {
        BleLog.d("sendSetNameOrder ----name=" + name);
        // Encoding to hex and decoding back yields the same bytes that String.getBytes produced
        // with the platform default charset; the length field is the byte count, not the character
        // count.
        byte[] nameByte = HexUtil.hexStringToBytes(HexUtil.encodeHexStr(name.getBytes()));
        ArrayList<byte[]> order = DataHandleUtils
                .handleDirectData(hexStringToBytes(setCommonDirectData("FF03", formatIntToHex(nameByte.length), encodeHexStr(nameByte))));
        sendDirectData(mac, order);
    }

    /**
     * 发送找灯指令
     */
    public ArrayList<byte[]> sendFindLightOrder(String mac, byte state) {
        // The state byte is the single payload field; the built packets are returned so the caller
        // can repeat them.
        ArrayList<byte[]> order = DataHandleUtils.handleDirectData(hexStringToBytes(setCommonDirectData("0145", "01", encodeHexStr(new byte[]{state}))));
        sendDirectData(mac, order);
        return order;
    }

    /**
     * 发送上下电指令
     */
    public void sendOnShutdownOrder(String mac, byte state) {
        sendDirectData(mac, DataHandleUtils.handleDirectData(hexStringToBytes(setCommonDirectData("0100", "01", encodeHexStr(new byte[]{state})))));
    }

    /**
     * 发送上下电指令
     */
    public void sendOnShutdownOrder(byte state) {
        // Goes out in mesh form regardless of how many devices are selected, unlike the colour
        // commands, which choose by count.
        sendGroupMeshData(handleMESH(hexStringToBytes(setCommonMeshData(BleManager.getInstance().getGroupId(), "0100", "01", encodeHexStr(new byte[]{state})))));
    }

    /**
     * 发送设备信息指令
     */
    public void sendDeviceInfoOrder(byte bs, String mac) {
        BleLog.i("sendDeviceInfoOrder-------" + HexUtil.toHexInt(bs));
        ArrayList<byte[]> order = DataHandleUtils
                .handleDirectData(hexStringToBytes(setCommonDirectData("0102", "01", encodeHexStr(new byte[]{bs}))));
        sendDirectData(mac, order);
    }

    /**
     * 发送设置MeshId指令
     */
    public void sendMeshIdOrder(int value, String mac) {
        // Splits the value big-endian into two bytes, e.g. 0x1234 gives 0x12 then 0x34; bits above
        // 16 are dropped.
        byte temp1 = (byte) (value >> 8);
        byte temp2 = (byte) (value & 0xff);
        BleLog.d("sendMeshIdOrder ----temp1=" + formatIntToHex(temp1) + "  temp2 = " + formatIntToHex(temp2));
        ArrayList<byte[]> order = DataHandleUtils
                .handleDirectData(hexStringToBytes(setCommonDirectData("FF01", "02", encodeHexStr(new byte[]{temp1, temp2}))));
        sendDirectData(mac, order);
    }

    /**
     * 发送设置GroupId指令
     */
    public void sendGroupOrder(int value, String mac) {
        // Same two-byte big-endian split as the mesh id, sent with command ff04.
        byte temp1 = (byte) (value >> 8);
        byte temp2 = (byte) (value & 0xff);
        BleLog.d("sendGroupOrder ----temp1=" + formatIntToHex(temp1) + "  temp2 = " + formatIntToHex(temp2));
        ArrayList<byte[]> order = DataHandleUtils
                .handleDirectData(hexStringToBytes(setCommonDirectData("ff04", "02", encodeHexStr(new byte[]{temp1, temp2}))));
        sendDirectData(mac, order);
    }

    /**
     * 封装宏类型的指令
     *
     * @param groupId
     * @param cmd
     * @param length
     * @param vale
     * @return
     */
    private String setCommonMeshData(String groupId, String cmd, String length, String vale) {
        StringBuilder order = new StringBuilder();
        order.append("FFFFFFFF");
        order.append(groupId);
        order.append(cmd);
        order.append(length);
        order.append(vale);
        // The CRC covers the address, group, command, length and raw value as given; the leading
        // 04 and trailing 0B are not part of it.
        String crc = getCRC(order.toString());
        order.delete(0, order.length());
        // The builder is cleared and reused for the sent form, in which the length and value pass
        // through transferByte and transferByteArray while the group id and command are copied
        // unchanged.
        order.append("04FFFFFFFF");
        order.append(groupId);
        order.append(cmd);
        order.append(transferByte(length));
        order.append(transferByteArray(hexStringToBytes(vale)));
        order.append(crc);
        order.append("0B");
        return order.toString();
    }

    /**
     * 封装透传类型的指令
     *
     * @param cmd
     * @param length
     * @param vale
     * @return
     */
    private String setCommonDirectData(String cmd, String length, String vale) {
        StringBuilder order = new StringBuilder();
        // The CRC input is six zero address bytes followed by command, length and value.
        order.append("000000000000");
        order.append(cmd);
        order.append(length);
        order.append(vale);
        String crc = getCRC(order.toString());
        order.delete(0, order.length());
        // These two appends give 04 followed by the same six zero bytes used in the CRC input, so,
        // as in the mesh form, only the 04 and 0B wrap the checked content.
        order.append("040000000000");
        order.append("00");
        order.append(cmd);
        order.append(transferByte(length));
        order.append(transferByteArray(hexStringToBytes(vale)));
        order.append(crc);
        order.append("0B");
        return order.toString();
    }

    /**
     * 数据发送，分包数据正确顺序发送
     *
     * @param data 数据源
     */
    public void sendGroupMeshData(final List<byte[]> data) {
        // All selected device ids are read once here; each device lookup also runs on the caller's
        // thread before the task is queued.
        final ArrayList<String> chooseControlList = BleManager.getInstance().getChooseControlList();
        int size = chooseControlList.size();
        // Only the first size/2 entries are written to, e.g. 8 selected devices give writes to the
        // first 4 and 7 give writes to the first 3.
        for (int i = 0; i < size / 2; i++) {
            final BleDevice bleDevice = BleManager.getInstance().getConnectedDevice(chooseControlList.get(i));
            singleThreadPool.execute(new Runnable() {

                @Override
                public void run() {
                    // The enable flag is read when the task runs, not when it was queued, so
                    // clearing it drops tasks still waiting in the pool.
                    if (BleManager.getInstance().isEnableSend()) {
                        if (bleDevice != null) {
                            for (int i = 0; i < data.size(); i++) {
                                // Mesh packets use the ffe3 characteristic of service ffe0; the
                                // direct methods use ffe1.
                                BleManager.getInstance().write(bleDevice, "0000ffe0-0000-1000-8000-00805f9b34fb",
                                        "0000ffe3-0000-1000-8000-00805f9b34fb", data.get(i), null);
                                try {
                                    // A 50 ms gap keeps the packets of one command in order on the
                                    // link; an interrupt is logged, the sleep is skipped and the
                                    // loop goes on.
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 数据发送，分包数据正确顺序发送
     *
     * @param data 数据源
     */
    public void sendDirectData(String mac, List<byte[]> data) {
        // A null result means the address is not connected, and nothing is sent.
        BleDevice bleDevice = BleManager.getInstance().getConnectedDevice(mac);
        if (bleDevice != null) {
            // Runs on the calling thread without the enable check; a three-packet command blocks
            // for about 150 ms.
            for (int i = 0; i < data.size(); i++) {
                BleManager.getInstance().write(bleDevice, "0000ffe0-0000-1000-8000-00805f9b34fb",
                        "0000ffe1-0000-1000-8000-00805f9b34fb", data.get(i), null);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 数据发送，分包数据正确顺序发送
     *
     * @param data 数据源
     */
    public void sendDirectData(List<byte[]> data) {
        // An empty selection returns before any lookup or task.
        if (BleManager.getInstance().getChooseControlList().isEmpty())
            return;
        for (int j = 0; j < BleManager.getInstance().getChooseControlList().size(); j++) {
            final BleDevice bleDevice = BleManager.getInstance()
                    .getConnectedDevice(BleManager.getInstance().getChooseControlList().get(j));
            // Devices that are not connected are skipped before queueing, so no pool task is
            // created for them.
            if (bleDevice != null) {
                singleThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (BleManager.getInstance().isEnableSend()) {
                            // Each device gets its own task that writes every packet in order, so
                            // packet order holds per device while different devices may be written
                            // at the same time.
                            for (int i = 0; i < data.size(); i++) {
                                BleManager.getInstance().write(bleDevice, "0000ffe0-0000-1000-8000-00805f9b34fb",
                                        "0000ffe1-0000-1000-8000-00805f9b34fb", data.get(i), null);
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    public void destory() {
        // Drops only pending handler posts, such as a delayed second frame from sendData; tasks
        // already in the pool keep running.
        mHandler.removeCallbacksAndMessages(null);
    }

}
