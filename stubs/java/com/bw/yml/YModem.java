// Stands in for the YModem library's com.bw.yml.YModem (not served): a YModem sender. start() sends block 0 (file
// name, size); then each receiver byte ('C', ACK, NAK, CAN given to onReceiveData) moves it on: data blocks of
// sendSize bytes (128: SOH, 1024: STX) with CRC-16/XMODEM, EOT, and the empty block 0 that ends the batch.
package com.bw.yml;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

public class YModem {
    private static final byte SOH = 0x01, STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15, CAN = 0x18, C = 0x43;
    private static final int MAX_ERRORS = 10;
    private static final int SEND_HEADER = 1, WAIT_C = 2, SEND_DATA = 3, SEND_EOT = 4, WAIT_C_END = 5, SEND_END = 6, DONE = 0;

    private String filePath, fileName, md5;
    private int sendSize = 128;
    private YModemListener listener;
    private byte[] file;
    private byte[] packet;
    private int state = DONE, block, blocks, errors;

    public void start() {
        try {
            File f = new File(filePath);
            try (InputStream in = new FileInputStream(f)) {
                file = new byte[(int) f.length()];
                for (int n = 0; n < file.length; ) n += Math.max(0, in.read(file, n, file.length - n));
            }
            if (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(md5Hex(file))) {
                listener.onFailed("md5 mismatch: " + fileName);
                return;
            }
        } catch (Exception e) {
            listener.onFailed("cannot read " + filePath + ": " + e);
            return;
        }
        blocks = (file.length + sendSize - 1) / sendSize;
        byte[] info = (fileName + '\0' + file.length).getBytes(StandardCharsets.UTF_8);
        send(SEND_HEADER, block(0, Arrays.copyOf(info, 128), SOH));
    }

    public void stop() {
        state = DONE;
    }

    public void onReceiveData(byte[] data) {
        for (byte b : data) {
            if (state == DONE) return;
            if (b == CAN) {
                fail("cancelled by the receiver");
            } else if (b == NAK || (b == C && (state == SEND_HEADER || state == SEND_END))) {
                if (++errors > MAX_ERRORS) fail("too many retries");
                else listener.onDataReady(packet);
            } else if (b == ACK && state == SEND_HEADER) {
                state = WAIT_C;
            } else if (b == C && state == WAIT_C) {
                block = 1;
                sendBlock();
            } else if (b == ACK && state == SEND_DATA) {
                listener.onProgress(block, blocks);
                block++;
                if (block <= blocks) sendBlock();
                else send(SEND_EOT, new byte[]{EOT});
            } else if (b == ACK && state == SEND_EOT) {
                state = WAIT_C_END;
            } else if (b == C && state == WAIT_C_END) {
                send(SEND_END, block(0, new byte[128], SOH));
            } else if (b == ACK && state == SEND_END) {
                state = DONE;
                Lg.f("YModem sent " + fileName);
                listener.onSuccess();
            }
        }
    }

    private void sendBlock() {
        int from = (block - 1) * sendSize;
        byte[] data = Arrays.copyOfRange(file, from, from + sendSize);
        Arrays.fill(data, Math.min(sendSize, file.length - from), sendSize, (byte) 0x1A);
        send(SEND_DATA, block(block, data, sendSize == 1024 ? STX : SOH));
    }

    private void send(int newState, byte[] p) {
        state = newState;
        packet = p;
        errors = 0;
        listener.onDataReady(p);
    }

    private void fail(String reason) {
        state = DONE;
        Lg.f("YModem failed: " + reason);
        listener.onFailed(reason);
    }

    private static byte[] block(int number, byte[] data, byte head) {
        byte[] p = new byte[data.length + 5];
        p[0] = head;
        p[1] = (byte) number;
        p[2] = (byte) ~number;
        System.arraycopy(data, 0, p, 3, data.length);
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        p[p.length - 2] = (byte) (crc >> 8);
        p[p.length - 1] = (byte) crc;
        return p;
    }

    private static String md5Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1));
        return sb.toString();
    }

    public static class Builder {
        private final YModem yModem = new YModem();

        public Builder with(Context context) {
            return this;
        }

        public Builder filePath(String filePath) {
            yModem.filePath = filePath;
            return this;
        }

        public Builder fileName(String fileName) {
            yModem.fileName = fileName;
            return this;
        }

        public Builder checkMd5(String md5) {
            yModem.md5 = md5;
            return this;
        }

        public Builder sendSize(int sendSize) {
            yModem.sendSize = sendSize;
            return this;
        }

        public Builder callback(YModemListener listener) {
            yModem.listener = listener;
            return this;
        }

        public YModem build() {
            return yModem;
        }
    }
}
