package app.card;

import java.util.Arrays;

import app.util.AppConfig;

/**
 * 卡片指令应答.
 *
 */
public class Apdu {

    /**
     * The raw answer of the card: data followed by the 2-byte status word; null when nothing came
     * back, which is not a success.
     */
    public static class ApduResponse {
        /** 应答原始数据（含状态字）. */
        public byte[] bytes;

        public ApduResponse(byte[] bytes) {
            this.bytes = bytes;
        }

        public int getStatusWord() {
            return bytes == null || bytes.length < 2 ? 0 : AppConfig.bytesToIntRange(bytes, bytes.length - 2, 2);
        }

        public boolean isSuccess() {
            return getStatusWord() == 0x9000;
        }

        public byte[] getData() {
            return bytes == null || bytes.length < 2 ? new byte[0] : Arrays.copyOf(bytes, bytes.length - 2);
        }

        public int getLength() {
            return getData().length;
        }
    }
}
