/*
 * Prepares outgoing byte data. Three CRC-16 routines, all with start value 0xFFFF and reflected
 * polynomial 0xA001, return the check value as two bytes, as lowercase hex or as uppercase hex.
 * handleMESH and handleDirectData cut a payload into up to four packets of 11 data bytes behind a
 * fixed header, adding a sequence byte when the payload is split, and the last packet takes
 * whatever remains; oldHandleMESH makes at most two packets with only a sequence byte. The
 * transfer methods escape hex text, and appendHeaderTail then puts start and end markers around
 * it. Only handleMESH keeps state, refilling the static meshDataList on every call.
 */
package com.clj.fastble.utils;

import android.util.Log;

import java.util.ArrayList;

public class DataHandleUtils {

    /**
     * Number of bytes written by addHeader; in handleMESH the sequence byte sits at this index and
     * the data follows it.
     */
    private static final int HEADER_LENGTH = 5;
    /**
     * Number of bytes written by addDirectHeader; handleDirectData puts the sequence byte at this
     * index.
     */
    private static final int HEADER_DIRECT_LENGTH = 7;
    /**
     * Data bytes per packet; only the last packet of the four-packet case can carry more.
     */
    private static final int MESH_LENGTH = 11;
    /**
     * Reused by every handleMESH call, which clears it first, so a list returned earlier is
     * emptied and refilled by the next call.
     */
    private static ArrayList<byte[]> meshDataList = new ArrayList<>();

    /**
     * CRC-16 over all bytes, returned as two bytes with the high byte first; an empty array leaves
     * the start value and yields 0xFF, 0xFF.
     */
    public static byte[] CRC(byte[] byteHex) {
        int remainder = 0xFFFF;
        int ch = 0;
        int temp = 0;
        for (int k = 0; k < byteHex.length; k++) {
            ch = byteHex[k];
            // Java bytes are signed, so -1 becomes 255 here; without this step the XOR would set
            // the upper bits of the remainder.
            if (ch < 0)
                ch = ch + 256;
            remainder = remainder ^ ch;
            // Eight right shifts per byte; whenever the bit shifted out is 1, the polynomial is
            // folded in.
            for (int i = 0; i < 8; i++) {
                temp = remainder & 0x01;
                remainder = remainder >> 1;
                if (temp == 1) {
                    remainder = remainder ^ 0xA001;
                }
            }
        }

        // Splits the 16-bit remainder into high and low byte, e.g. 0xABCD gives {0xAB, 0xCD}.
        int temp1 = (remainder & 0xFF00) >> 8;
        int temp2 = remainder & 0x00FF;
        Log.d("MainActivity", "CRC 十进制:" + temp1 + "   " + temp2);
        byte[] result = {(byte) temp1, (byte) temp2};

        return result;
    }

    //校验CRC
    public static String getCRC2(byte[] bytes) {

        // Same CRC-16 as CRC(byte[]), but returned as four lowercase hex digits.
        int CRC = 0x0000ffff;
        int POLYNOMIAL = 0x0000a001;

        int i, j;

        for (i = 0; i < bytes.length; i++) {
            // Masking with 0xff does the same signed-to-unsigned step that CRC(byte[]) does by
            // adding 256.
            CRC ^= ((int) bytes[i] & 0xff);

            for (j = 0; j < 8; j++) {
                if ((CRC & 0x00000001) == 1) {
                    CRC >>= 1;
                    CRC ^= POLYNOMIAL;
                } else {
                    CRC >>= 1;
                }
            }
        }

        // Swaps the two bytes and prints four lowercase hex digits, and the next line swaps the
        // digit pairs back: 0xABCD gives "cdab" and then "abcd", so the result is the CRC with the
        // high byte first.
        String s = String.format("%04x", ((CRC & 0xFF00) >> 8) | ((CRC & 0x00FF) << 8));
        String temp = s.substring(2, 4) + s.substring(0, 2);
        return temp;

    }

    /**
     * Strips spaces, parses the hex text into bytes and returns getCRC of them, e.g. "01 03"
     * becomes {0x01, 0x03}.
     */
    public static String getCRC(String data) {
        data = data.replace(" ", "");
        int len = data.length();
        // An odd digit count cannot form whole bytes, so "0000" is returned instead of a CRC.
        if (len % 2 != 0) {

            return "0000";
        }
        len = len / 2;
        byte[] para = new byte[len];
        for (int i = 0; i < len; i++) {
            // Each pair of characters is read as one base-16 byte; a pair that is not hex throws
            // NumberFormatException.
            int value = Integer.valueOf(data.substring(i * 2, 2 * (i + 1)), 16).intValue();
            para[i] = (byte) value;
        }
        return getCRC(para);
    }

    //CRC计算
    public static String getCRC(byte[] bytes) {

        // Same CRC-16 again, this time returned as four uppercase hex digits with the high byte
        // first.
        int CRC = 0x0000ffff;
        int POLYNOMIAL = 0x0000a001;

        int i, j;

        for (i = 0; i < bytes.length; i++) {
            CRC ^= ((int) bytes[i] & 0xff);

            for (j = 0; j < 8; j++) {
                // Testing != 0 here and == 1 in getCRC2 checks the same low bit, so both give
                // equal CRC values.
                if ((CRC & 0x00000001) != 0) {
                    CRC >>= 1;
                    CRC ^= POLYNOMIAL;
                } else {
                    CRC >>= 1;
                }
            }
        }
        // toHexString drops leading zeros, so the next step left-pads: 0x0A3F becomes "A3F", and
        // "0000" with its last three characters replaced gives "0A3F"; the CRC never exceeds 16
        // bits, so the text is never longer than four characters.
        String result = Integer.toHexString(CRC).toUpperCase();
        if (result.length() != 4) {
            StringBuffer sb = new StringBuffer("0000");
            result = sb.replace(4 - result.length(), 4, result).toString();
        }

        return result;
    }

    /**
     * Splits into at most two packets. Up to 11 bytes come back as the caller's own array with no
     * prefix. Longer input gives a 12-byte packet of 0x10 plus the first 11 bytes, and a second
     * packet of 0x11 plus every remaining byte, however many there are; e.g. 15 bytes give packets
     * of 12 and 5 bytes.
     */
    public static ArrayList<byte[]> oldHandleMESH(byte[] orgData) {

        BleLog.d("MESH分包： " + orgData.length);
        ArrayList<byte[]> result = new ArrayList<>();
        if (orgData.length <= 11) {
            result.add(orgData);
        } else {
            byte[] firPacket = new byte[12];
            System.arraycopy(orgData, 0, firPacket, 1, 11);

            // One byte for the 0x11 prefix plus length − 11 data bytes, hence length − 10.
            byte[] secPacket = new byte[orgData.length - 10];

            System.arraycopy(orgData, 11, secPacket, 1, orgData.length - 11);

            firPacket[0] = 0x10;
            secPacket[0] = 0x11;

            result.add(firPacket);
            result.add(secPacket);
        }
        return result;
    }


    //MESH组包
    public static ArrayList<byte[]> handleMESH(byte[] orgData) {

        // Clearing the shared list first keeps packets from an earlier call out of this result.
        meshDataList.clear();
        if (orgData.length <= 11) {
            // The data fits one packet, so it gets the header and then the data with no sequence
            // byte, e.g. 8 bytes give a 13-byte packet.
            byte[] firPacket = new byte[orgData.length + HEADER_LENGTH];
            System.arraycopy(orgData, 0, firPacket, HEADER_LENGTH, orgData.length);

            addHeader(firPacket);
            meshDataList.add(firPacket);
        } else if (orgData.length <= 22) {
            // Two packets; the first holds the header, the sequence byte and 11 data bytes, 17
            // bytes in all.
            byte[] firPacket = new byte[MESH_LENGTH + HEADER_LENGTH + 1];
            System.arraycopy(orgData, 0, firPacket, HEADER_LENGTH + 1, 11);

            // Header, sequence byte and length − 11 data bytes sum to length − 5, e.g. 20 bytes
            // give a 15-byte packet with 9 data bytes.
            byte[] secPacket = new byte[orgData.length - HEADER_LENGTH];
            System.arraycopy(orgData, 11, secPacket, HEADER_LENGTH + 1, orgData.length - 11);

            addHeader(firPacket);
            // The sequence byte encodes count and order: its high nibble is the packet count minus
            // one and its low nibble is the zero-based index, so two packets carry 0x10 and 0x11.
            firPacket[HEADER_LENGTH] = 0x10;

            addHeader(secPacket);
            secPacket[HEADER_LENGTH] = 0x11;

            meshDataList.add(firPacket);
            meshDataList.add(secPacket);
        } else if (orgData.length <= 33) {

            byte[] firPacket = new byte[MESH_LENGTH + HEADER_LENGTH + 1];
            byte[] secPacket = new byte[MESH_LENGTH + HEADER_LENGTH + 1];
            System.arraycopy(orgData, 0, firPacket, HEADER_LENGTH + 1, 11);
            System.arraycopy(orgData, 11, secPacket, HEADER_LENGTH + 1, 11);

            // Holds the header, the sequence byte and the length − 22 bytes left over, e.g. 30
            // bytes give 8 data bytes in a 14-byte packet.
            byte[] thirdPacket = new byte[orgData.length - 2 * MESH_LENGTH + HEADER_LENGTH + 1];
            System.arraycopy(orgData, 22, thirdPacket, HEADER_LENGTH + 1, orgData.length - 22);

            addHeader(firPacket);
            firPacket[HEADER_LENGTH] = 0x20;//区分数据包个数，保证按顺序发包

            addHeader(secPacket);
            secPacket[HEADER_LENGTH] = 0x21;

            addHeader(thirdPacket);
            thirdPacket[HEADER_LENGTH] = 0x22;

            meshDataList.add(firPacket);
            meshDataList.add(secPacket);
            meshDataList.add(thirdPacket);
        } else {
            //TODO: 需要添加图片分包处理条件
            byte[] firPacket = new byte[MESH_LENGTH + HEADER_LENGTH + 1];
            byte[] secPacket = new byte[MESH_LENGTH + HEADER_LENGTH + 1];
            byte[] thirdPacket = new byte[MESH_LENGTH + HEADER_LENGTH + 1];
            System.arraycopy(orgData, 0, firPacket, HEADER_LENGTH + 1, 11);
            System.arraycopy(orgData, 11, secPacket, HEADER_LENGTH + 1, 11);
            System.arraycopy(orgData, 22, thirdPacket, HEADER_LENGTH + 1, 11);

            // The fourth packet takes every byte from index 33 on, so for more than 44 bytes it
            // carries over 11 data bytes; e.g. 40 bytes give a 13-byte packet.
            byte[] fourthPacket = new byte[orgData.length - 3 * MESH_LENGTH + HEADER_LENGTH + 1];
            System.arraycopy(orgData, 33, fourthPacket, HEADER_LENGTH + 1, orgData.length - 33);

            addHeader(firPacket);
            firPacket[HEADER_LENGTH] = 0x30;//区分数据包个数，保证按顺序发包

            addHeader(secPacket);
            secPacket[HEADER_LENGTH] = 0x31;

            addHeader(thirdPacket);
            thirdPacket[HEADER_LENGTH] = 0x32;

            addHeader(fourthPacket);
            fourthPacket[HEADER_LENGTH] = 0x33;

            meshDataList.add(firPacket);
            meshDataList.add(secPacket);
            meshDataList.add(thirdPacket);
            meshDataList.add(fourthPacket);
        }
        return meshDataList;
    }

    /**
     * Writes the fixed five-byte header into indexes 0 to 4; callers place data from index 5 or 6,
     * so nothing is overwritten and the sequence byte may be set afterwards.
     */
    private static void addHeader(byte[] data) {
        data[0] = (byte) 0xf1;
        data[1] = (byte) 0x01;
        data[2] = (byte) 0x00;
        data[3] = (byte) 0xff;
        data[4] = (byte) 0xff;
    }

    //直接透传组包
    public static ArrayList<byte[]> handleDirectData(byte[] orgData) {
        // Splits like handleMESH but behind the seven-byte direct header, builds a new list on
        // each call, and in every branch passes addDirectHeader a length equal to the packet size
        // minus 3.
        ArrayList<byte[]> result = new ArrayList<>();
        if (orgData.length <= 11) {
            // For example, 8 bytes give a 15-byte packet and a length argument of 12; no sequence
            // byte is added here.
            byte[] firPacket = new byte[orgData.length + HEADER_DIRECT_LENGTH];
            addDirectHeader(firPacket, orgData.length + HEADER_DIRECT_LENGTH - 3);
            System.arraycopy(orgData, 0, firPacket, HEADER_DIRECT_LENGTH, orgData.length);
            result.add(firPacket);
        } else if (orgData.length <= 22) {
            byte[] firPacket = new byte[MESH_LENGTH + HEADER_DIRECT_LENGTH + 1];
            System.arraycopy(orgData, 0, firPacket, HEADER_DIRECT_LENGTH + 1, 11);

            // HEADER_LENGTH + 2 equals HEADER_DIRECT_LENGTH, so the size is 8 + (length − 11) =
            // length − 3.
            byte[] secPacket = new byte[orgData.length - HEADER_LENGTH + 2];
            System.arraycopy(orgData, 11, secPacket, HEADER_DIRECT_LENGTH + 1, orgData.length - 11);

            addDirectHeader(firPacket, MESH_LENGTH + HEADER_DIRECT_LENGTH - 2);
            firPacket[HEADER_DIRECT_LENGTH] = 0x10;

            // length − 6 is this packet's size minus 3, matching the other calls, e.g. 20 bytes
            // give a 17-byte packet and 14.
            addDirectHeader(secPacket, orgData.length - HEADER_LENGTH - 1);
            secPacket[HEADER_DIRECT_LENGTH] = 0x11;

            result.add(firPacket);
            result.add(secPacket);
        } else if (orgData.length <= 33) {
            byte[] firPacket = new byte[MESH_LENGTH + HEADER_DIRECT_LENGTH + 1];
            byte[] secPacket = new byte[MESH_LENGTH + HEADER_DIRECT_LENGTH + 1];
            System.arraycopy(orgData, 0, firPacket, HEADER_DIRECT_LENGTH + 1, 11);
            System.arraycopy(orgData, 11, secPacket, HEADER_DIRECT_LENGTH + 1, 11);

            byte[] thirdPacket = new byte[orgData.length - 2 * MESH_LENGTH + HEADER_DIRECT_LENGTH + 1];
            System.arraycopy(orgData, 22, thirdPacket, HEADER_DIRECT_LENGTH + 1, orgData.length - 22);

            addDirectHeader(firPacket, MESH_LENGTH + HEADER_DIRECT_LENGTH - 2);
            firPacket[HEADER_DIRECT_LENGTH] = 0x20;

            addDirectHeader(secPacket, MESH_LENGTH + HEADER_DIRECT_LENGTH - 2);
            secPacket[HEADER_DIRECT_LENGTH] = 0x21;

            // The third packet's size is length − 14, so this gives length − 17, e.g. 30 bytes
            // give 16 and 13.
            int len = orgData.length - 2 * MESH_LENGTH + HEADER_DIRECT_LENGTH - 2;
            addDirectHeader(thirdPacket, len);
            thirdPacket[HEADER_DIRECT_LENGTH] = 0x22;

            result.add(firPacket);
            result.add(secPacket);
            result.add(thirdPacket);
        } else {
            byte[] firPacket = new byte[MESH_LENGTH + HEADER_DIRECT_LENGTH + 1];
            byte[] secPacket = new byte[MESH_LENGTH + HEADER_DIRECT_LENGTH + 1];
            byte[] thirdPacket = new byte[MESH_LENGTH + HEADER_DIRECT_LENGTH + 1];

            System.arraycopy(orgData, 0, firPacket, HEADER_DIRECT_LENGTH + 1, 11);
            System.arraycopy(orgData, 11, secPacket, HEADER_DIRECT_LENGTH + 1, 11);
            System.arraycopy(orgData, 22, thirdPacket, HEADER_DIRECT_LENGTH + 1, 11);

            byte[] fourthPacket = new byte[orgData.length - 3 * MESH_LENGTH + HEADER_DIRECT_LENGTH + 1];
            System.arraycopy(orgData, 33, fourthPacket, HEADER_DIRECT_LENGTH + 1, orgData.length - 33);

            addDirectHeader(firPacket, MESH_LENGTH + HEADER_DIRECT_LENGTH - 2);
            firPacket[HEADER_DIRECT_LENGTH] = 0x30;

            addDirectHeader(secPacket, MESH_LENGTH + HEADER_DIRECT_LENGTH - 2);
            secPacket[HEADER_DIRECT_LENGTH] = 0x31;

            addDirectHeader(thirdPacket, MESH_LENGTH + HEADER_DIRECT_LENGTH - 2);
            thirdPacket[HEADER_DIRECT_LENGTH] = 0x32;

            // The fourth packet's size is length − 25, so this gives length − 28, e.g. 40 bytes
            // give 15 and 12.
            int len = orgData.length - 3 * MESH_LENGTH + HEADER_DIRECT_LENGTH - 2;
            addDirectHeader(fourthPacket, len);
            fourthPacket[HEADER_DIRECT_LENGTH] = 0x33;

            result.add(firPacket);
            result.add(secPacket);
            result.add(thirdPacket);
            result.add(fourthPacket);
        }
        return result;
    }


    /**
     * Fills indexes 0 to 6: two fixed bytes, then the length converted by HexUtil.toHexInt and
     * cast to one byte, which keeps its low 8 bits, then four zero bytes.
     */
    private static void addDirectHeader(byte[] data, int length) {
        data[0] = (byte) 0xf1;
        data[1] = (byte) 0xdd;
        data[2] = (byte) HexUtil.toHexInt(length);
        data[3] = 0x00;
        data[4] = 0x00;
        //索引position
        data[5] = 0x00;
        data[6] = 0x00;
    }

    /**
     * Escapes one hex byte given as text: "04" and "0b" get a "34" prefix, "34" gets "00"
     * appended, and other values pass unchanged; the match is case-sensitive, so "0B" is not
     * escaped.
     */
    public static String transferByte(String hexByte) {
        StringBuilder stringBuilder = new StringBuilder(hexByte);
        if ("04".equals(hexByte) || "0b".equals(hexByte)) {
            stringBuilder.insert(0, "34");
        } else if ("34".equals(hexByte)) {
            stringBuilder.append("00");
        }
        return stringBuilder.toString();
    }

    /**
     * Applies the transferByte rule to every byte of the array, comparing numeric values so that
     * hex letter case plays no part in the match; e.g. 0x34 yields its formatIntToHex text
     * followed by "00".
     */
    public static StringBuilder transferByteArray(byte[] data) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte value : data) {
            if (value == 0x04 || value == 0x0b) {
                stringBuilder.append("34").append(HexUtil.formatIntToHex(value));
            } else if (value == 0x34) {
                stringBuilder.append(HexUtil.formatIntToHex(value)).append("00");
            } else {
                stringBuilder.append(HexUtil.formatIntToHex(value));
            }
        }
        return stringBuilder;
    }

    /**
     * Escapes a CRC string in two parts, the first two characters and then everything after them,
     * each by the transferByte rule; e.g. "0b34" gives "340b3400". It expects lowercase hex like
     * getCRC2's output, and a string shorter than two characters throws
     * StringIndexOutOfBoundsException.
     */
    public static StringBuilder transferCRC(String hex) {
        StringBuilder stringBuilder = new StringBuilder();
        String str1 = hex.substring(0, 2);
        String str2 = hex.substring(2);
        if (str1.equals("04") || str1.equals("0b")) {
            stringBuilder.append("34").append(str1);
        } else if ("34".equals(str1)) {
            stringBuilder.append(str1).append("00");
        } else {
            stringBuilder.append(str1);
        }
        if (str2.equals("04") || str2.equals("0b")) {
            stringBuilder.append("34").append(str2);
        } else if ("34".equals(str2)) {
            stringBuilder.append(str2).append("00");
        } else {
            stringBuilder.append(str2);
        }
        return stringBuilder;
    }

    /**
     * Wraps the builder in place with "04" in front and "0b" behind and returns the same builder,
     * e.g. "01" becomes "04010b"; these markers are not escaped, so the body must go through the
     * transfer methods first.
     */
    public static StringBuilder appendHeaderTail(StringBuilder stringBuilder) {
        stringBuilder.append("0b");
        stringBuilder.insert(0,"04");
        return stringBuilder;
    }
}
