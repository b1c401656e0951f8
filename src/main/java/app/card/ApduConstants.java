/*
 * Holds the fixed values shared by the card code: a retry count, two-byte file identifiers used as
 * SELECT data, file numbers, and a record length.
 */
package app.card;

public class ApduConstants {
    public static final int RETRY_LIMIT = 10;
    public static final byte[] EMPTY_ARRAY = new byte[]{};
    public static final byte[] DEFAULT_AID = new byte[]{};
    public static final byte[] SELECT_MF = new byte[]{63, 0};
    public static final byte[] SELECT_FILE_5 = new byte[]{0, 5};
    public static final byte[] SELECT_FILE_10 = new byte[]{0, 10};
    public static final byte[] SELECT_DF_16 = new byte[]{16, 1};
    public static final int FILE_ID_21 = 21;
    /**
     * The second byte repeats FILE_ID_21, so the two must be changed together.
     */
    public static final byte[] SELECT_FILE_21 = new byte[]{0, 21};
    public static final int FILE_ID_24 = 24;
    public static final byte[] SELECT_FILE_24 = new byte[]{0, 24};

    public static final int MAX_RECORD_LENGTH = 5;
}
