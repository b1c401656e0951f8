/*
 * Converts between bytes and standard Base64 text (A–Z, a–z, 0–9, '+', '/', with '=' padding),
 * using two lookup tables that the static initializers fill once. encode takes the input three
 * bytes at a time, writes four characters per group and pads the final partial group. decode first
 * removes whitespace in place, then requires a multiple of four characters and rebuilds three
 * bytes per group, handling the last group separately so it can accept one or two padding
 * characters. Malformed text makes decode return null rather than throw, and null input to either
 * method returns null.
 */
package app.crypto;

/**
 * 编码解码base64
 * 
 *
 */
public final class Base64Codec {

    /**
     * 每组长度
     */
    private static final int GROUP_CHARS = 4;

    /**
     * 字节位数
     */
    private static final int BITS_PER_BYTE = 8;

    /**
     * 两个字节的位数
     */
    private static final int BITS_PER_TWO_BYTES = 16;

    /**
     * 字母表达尺寸
     */
    private static final int ALPHABET_SIZE = 64;

    /**
     * 解码表大小
     */
    private static final int DECODE_TABLE_SIZE = 128;

    /**
     * 每组位数
     */
    private static final int BITS_PER_GROUP = GROUP_CHARS * 6;

    /**
     * 解码表
     */
    private static final byte[] DECODE_TABLE = new byte[DECODE_TABLE_SIZE];

    /**
     * 基本64个
     */
    private static final char[] ENCODE_TABLE = new char[ALPHABET_SIZE];

    /**
     * 补位
     */
    private static final char PAD_CHAR = '=';

    /**
     * byte负最小值
     */
    private static final int NEG_BYTE_MIN = Byte.MIN_VALUE;

    /**
     * 未使用标志
     */
    private static final boolean UNUSED_FLAG = false;

    /**初始化解码转换表*/
    static {
        // Every slot starts at -1, so any character outside the alphabet, including '=', is
        // reported as invalid by isBase64Char.
        for (int i = 0; i < DECODE_TABLE_SIZE; i++) {
            DECODE_TABLE[i] = -1;
        }

        // Each uppercase letter maps to 0–25 and its lowercase counterpart, offset by 'a' − 'A',
        // maps to 26–51; for example 'C' gives 2 and 'c' gives 28.
        for (int i = 'Z'; i >= 'A'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'A');
            DECODE_TABLE[i + 'a' - 'A'] = (byte) (i + 26 - 'A');
        }
        // Digits take 52–61, so '0' is 52 and '9' is 61.
        for (int i = '9'; i >= '0'; i--) {
            DECODE_TABLE[i] = (byte) (i + 52 - '0');
        }

        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;
    }

    /**
     * 初始化编码转换表
     */
    static {
        // This is the inverse of the decode table: index 0–25 gives 'A'–'Z', 26–51 gives 'a'–'z',
        // 52–61 gives '0'–'9', and 62 and 63 give '+' and '/'.
        for (int i = 0; i <= ('Z' - 'A'); i++) {
            ENCODE_TABLE[i] = (char) ('A' + i);
        }

        for (int i = 26, j = 0; i <= 51; i++, j++) {
            ENCODE_TABLE[i] = (char) ('a' + j);
        }
        for (int i = 52, j = 0; i <= 61; i++, j++) {
            ENCODE_TABLE[i] = (char) ('0' + j);
        }

        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    /**
     * 获取数组中非空字符个数
     */
    private static int stripWhitespace(char[] cipherText) {
        // Compacts the array in place by moving each non-whitespace character to the front and
        // counting it. Slots past the returned count keep stale characters that callers must
        // ignore. A null array gives 0.
        int index = 0;
        int resultTextLength = 0;
        if (cipherText != null) {
            for (char element : cipherText) {
                if (!isWhitespace(element)) {
                    resultTextLength++;
                    cipherText[index++] = element;
                }
            }
        }
        return resultTextLength;
    }

    /**
     * 编码base64
     */
    public static String encode(byte[] plainData) {
        /** 空值 **/
        if (plainData == null) {
            return null;
        }

        /** 提供的字节长度*每字节位数 **/
        int bits = plainData.length * BITS_PER_BYTE;

        if (bits == 0) {// 空数组返回空字符串
            return "";
        } else {
            byte fbits = 0;
            byte sbits = 0;
            byte tbits = 0;
            /** 右移后的高位，负数时清除符号扩展的位 **/
            byte val1 = 0;
            byte val2 = 0;
            byte val3 = 0;
            int tri = 0;

            int i = 0;
            // The output length rounds up to whole groups: 2 bytes are 16 bits, 16 % 24 ≠ 0, so
            // one group of 4 characters is allocated.
            int l = 0;
            /** 输出字符数组，不足一组的部分也占一组 **/
            char[] cipher = new char[((bits % BITS_PER_GROUP) != 0 ? bits / BITS_PER_GROUP + 1 : bits / BITS_PER_GROUP) * GROUP_CHARS];
            /** 每组处理 **/
            for (i = 0; i < bits / BITS_PER_GROUP; i++) {
                fbits = plainData[tri++];
                sbits = plainData[tri++];
                tbits = plainData[tri++];
                // Bytes are signed, so >> copies the sign bit into the high positions. XOR with
                // 0xc0 clears the two bits added by a shift of 2: 0x80 (-128) >> 2 gives 0xE0, and
                // 0xE0 ^ 0xC0 = 0x20, the same as an unsigned shift. The 0xf0 and 0xfc masks do
                // the same for shifts of 4 and 6.
                val1 = ((fbits & NEG_BYTE_MIN) == 0) ? (byte) (fbits >> 2) : (byte) ((fbits >> 2) ^ 0xc0);
                val2 = ((sbits & NEG_BYTE_MIN) == 0) ? (byte) (sbits >> 4) : (byte) ((sbits >> 4) ^ 0xf0);
                val3 = ((tbits & NEG_BYTE_MIN) == 0) ? (byte) (tbits >> 6) : (byte) ((tbits >> 6) ^ 0xfc);
                cipher[l++] = ENCODE_TABLE[val1];
                // The second character joins the low 2 bits of the first byte with the high 4 bits
                // of the second. The third joins the low 4 bits of the second with the high 2 bits
                // of the third, and the fourth is the low 6 bits of the third.
                cipher[l++] = ENCODE_TABLE[val2 | ((fbits & 3) << 4)];
                cipher[l++] = ENCODE_TABLE[val3 | ((sbits & 0x0f) << 2)];
                cipher[l++] = ENCODE_TABLE[tbits & 0x3f];
            }

            /** 对剩余剩余部分填充 **/
            switch (bits % BITS_PER_GROUP) {
            case 0:
                // 什么都不做
                break;
            // With one byte left, its 8 bits fill one character plus 2 bits of a second character
            // whose remaining bits are zero. Two '=' then pad the group to four.
            case BITS_PER_BYTE:
                fbits = plainData[tri++];
                val1 = ((fbits & NEG_BYTE_MIN) == 0) ? (byte) (fbits >> 2) : (byte) ((fbits >> 2) ^ 0xc0);
                cipher[l++] = ENCODE_TABLE[val1];
                cipher[l++] = ENCODE_TABLE[(fbits & 3) << 4];
                cipher[l++] = PAD_CHAR;
                cipher[l++] = PAD_CHAR;
                break;
            // With two bytes left, for example "Ma" = 77, 97: 77 >> 2 = 19 gives 'T', 6 | (77 & 3)
            // << 4 = 22 gives 'W', (97 & 15) << 2 = 4 gives 'E', and one '=' follows, giving
            // "TWE=".
            case BITS_PER_TWO_BYTES:
                fbits = plainData[tri++];
                sbits = plainData[tri++];
                val1 = ((fbits & NEG_BYTE_MIN) == 0) ? (byte) (fbits >> 2) : (byte) ((fbits >> 2) ^ 0xc0);
                val2 = ((sbits & NEG_BYTE_MIN) == 0) ? (byte) (sbits >> 4) : (byte) ((sbits >> 4) ^ 0xf0);

                cipher[l++] = ENCODE_TABLE[val1];
                cipher[l++] = ENCODE_TABLE[val2 | ((fbits & 3) << 4)];
                cipher[l++] = ENCODE_TABLE[(sbits & 0x0f) << 2];
                cipher[l++] = PAD_CHAR;

                break;
            }
            return new String(cipher);
        }
    }

    /**
     * 空格判断
     */
    private static boolean isWhitespace(char chr) {
        return (chr == ' ' || chr == '\r' || chr == '\n' || chr == '\t');
    }

    /**
     * 解码base64
     */
    public static byte[] decode(String cipherText) {

        /** 检测 **/
        if (cipherText == null) {
            return null;
        }

        // toCharArray returns a new array, so the in-place compaction leaves the caller's string
        // untouched.
        char[] stripedCipherText = cipherText.toCharArray();
        int stripedCipherTextLength = stripWhitespace(stripedCipherText);

        // The check uses the whitespace-free length, and padding counts toward it, so "TWE="
        // passes with 4.
        if ((stripedCipherTextLength % GROUP_CHARS) != 0) {
            return null;
        }

        int cipherGroupNum = stripedCipherTextLength / GROUP_CHARS;
        // Empty or all-whitespace input decodes to an empty array.
        if (cipherGroupNum == 0) {
            return new byte[0];
        }

        // The array is sized for full groups. If the last group is padded, the result is later
        // copied into a shorter array.
        byte[] plainTextBinary = new byte[cipherGroupNum * (GROUP_CHARS - 1)];

        int cipherIndex = 0;
        int plainIndex = 0;

        // Every group except the last must be four alphabet characters; a '=' here fails
        // isBase64Char, and the whole decode returns null.
        for (int i = 0; i < cipherGroupNum - 1; i++) {

            int eos = 0;
            int[] cipherBlock = new int[GROUP_CHARS];
            for (int k = 0; k < cipherBlock.length; k++) {
                char tmp = stripedCipherText[cipherIndex++];
                if (isBase64Char(tmp)) {
                    cipherBlock[k] = tmp;
                } else {
                    return null;
                }
            }

            int bits;
            int[] transBytes = new int[GROUP_CHARS];
            for (eos = 0; eos < transBytes.length; eos++) {
                transBytes[eos] = DECODE_TABLE[cipherBlock[eos]];
            }

            // Each sextet is 0–63, and after shifting the int can exceed 8 bits; the byte cast
            // keeps only the low 8. For example, 19 << 2 | 22 >> 4 = 77.
            bits = (transBytes[0] << 2) | (transBytes[1] >> 4);
            plainTextBinary[plainIndex++] = (byte) bits;
            bits = ((transBytes[1] & 0xf) << 4) | ((transBytes[2] >> 2) & 0xf);
            plainTextBinary[plainIndex++] = (byte) bits;
            bits = (transBytes[2] << 6) | transBytes[3];
            plainTextBinary[plainIndex++] = (byte) bits;
        }

        char[] cipherBlock = new char[GROUP_CHARS];
        int[] transBytes = new int[GROUP_CHARS];
        byte[] lastPlainText = null;
        for (int eq = 0; eq < GROUP_CHARS; eq++) {
            cipherBlock[eq] = stripedCipherText[cipherIndex++];
        }

        /** 最后一组前两个字符必须是base64字符 **/
        if (!isBase64Char(cipherBlock[0]) || !isBase64Char(cipherBlock[1])) {
            return null;
        }
        transBytes[0] = DECODE_TABLE[cipherBlock[0]];
        transBytes[1] = DECODE_TABLE[cipherBlock[1]];

        // Without padding, the final group yields three bytes and the pre-sized array is returned
        // as is.
        if (isBase64Char(cipherBlock[2]) && isBase64Char(cipherBlock[3])) {
            transBytes[2] = DECODE_TABLE[cipherBlock[2]];
            transBytes[3] = DECODE_TABLE[cipherBlock[3]];
            int bits;
            bits = (transBytes[0] << 2) | (transBytes[1] >> 4);
            plainTextBinary[plainIndex++] = (byte) bits;
            bits = ((transBytes[1] & 0xf) << 4) | ((transBytes[2] >> 2) & 0xf);
            plainTextBinary[plainIndex++] = (byte) bits;
            bits = (transBytes[2] << 6) | transBytes[3];
            plainTextBinary[plainIndex++] = (byte) bits;
            return plainTextBinary;
        }

        if (isPad(cipherBlock[2]) && isPad(cipherBlock[3])) {
            // With "==", only 12 bits carry data and one byte is produced. The low 4 bits of the
            // second sextet must be zero, otherwise the text is rejected.
            if ((transBytes[1] & 0x0f) != 0) {
                return null;
            } else {
                // Copies the bytes from the full groups and appends the single final byte;
                // plainIndex already points just past them.
                lastPlainText = new byte[(cipherGroupNum - 1) * 3 + 1];
                System.arraycopy(plainTextBinary, 0, lastPlainText, 0, (cipherGroupNum - 1) * 3);
                lastPlainText[plainIndex++] = (byte) ((transBytes[0] << 2) | (transBytes[1] >> 4));
                return lastPlainText;
            }
        } else if (isBase64Char(cipherBlock[2]) && isPad(cipherBlock[3])) {
            transBytes[2] = DECODE_TABLE[cipherBlock[2]];
            // With one '=', 18 bits carry two bytes and the low 2 bits of the third sextet must be
            // zero. In "TWE=", 'E' is 4 and 4 & 3 = 0, so the group decodes to 77, 97.
            if ((transBytes[2] & 0x03) != 0) {
                return null;
            } else {
                lastPlainText = new byte[(cipherGroupNum - 1) * 3 + 2];
                System.arraycopy(plainTextBinary, 0, lastPlainText, 0, (cipherGroupNum - 1) * 3);
                lastPlainText[plainIndex++] = (byte) ((transBytes[0] << 2) | (transBytes[1] >> 4));
                lastPlainText[plainIndex++] = (byte) (((transBytes[1] & 0xf) << 4) | ((transBytes[2] >> 2) & 0xf));
                return lastPlainText;
            }
        }
        // Any other mix in the last group, such as '=' followed by a letter, is rejected.
        return null;
    }

    /**
     * 填充位
     */
    private static boolean isPad(char chr) {
        return (chr == PAD_CHAR);
    }

    /**
     * Bas64验证
     */
    private static boolean isBase64Char(char chr) {
        // The bounds check runs first, so characters at or above 128 never index the table.
        return ((chr < DECODE_TABLE_SIZE) && DECODE_TABLE[chr] != -1);
    }
}
