/*
 * Turns raw card responses into fields on a CardInfo, a TransactionRecord or a TopUpSession,
 * reading one ApduResponse at fixed byte offsets per method. Each method first checks that the
 * card reported success and that the data reaches a minimum length, then copies slices as hex text
 * or integers through AppConfig. Failures are logged and reported as false or null rather than
 * thrown, but fields set before an exception stay on the target object. The methods share no state
 * besides the log tag, so they can be called in any order.
 */
package app.card;

import app.card.Apdu.ApduResponse;
import app.util.AppConfig;
import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;

/**
 * 城市通卡解析类.
 *
 */
public class CardParser {
    /** 调试日志标记. */
    private static String logTag = AppUtils.getLogTag(CardParser.class);

    /**
     * 解析余额数据.
     * @param rsp
     * @return
     */
    public static Integer parseBalance(ApduResponse rsp) {
        // Stays null, and null is returned, when the card reports failure or sends fewer than 4
        // bytes.
        Integer balance = null;
        if (rsp.isSuccess() && rsp.getLength() >= 4) {
            byte[] data = rsp.getData();

            int value = AppConfig.bytesToIntRange(data, 0, 4);
            // Outside ±100000 the top bit is flipped, because subtracting Integer.MIN_VALUE wraps
            // around: Integer.MIN_VALUE + 500 (-2147483148) becomes 500, and 200000 becomes
            // -2147283648.
            if (value > 100000 || value < -100000) {
                value -= Integer.MIN_VALUE;
            }
            balance = Integer.valueOf(value);
        }
        return balance;
    }

    /**
     * 解析卡片发行信息.
     * @param rsp
     * @param card
     * @return
     */
    public static boolean parseIssueInfo(ApduResponse rsp, CardInfo card) {
        // Starts true and is cleared on either failure path; CardReader ignores the returned
        // value.
        boolean success = true;
        // 27 bytes is exactly the sum of the slices below: 2+10+1+1+1+1+4+4+1+2.
        if (rsp.isSuccess() && rsp.getLength() >= 27) {
            byte[] data = rsp.getData();
            try {
                int offset = 0;
                // Hex of the whole response, so a 27-byte response gives the 54 characters
                // CardInfo.isValid expects.
                card.setCardSerial(AppConfig.bytesToHex(data));

                // Layout: 0–1 issue date, 2–11 expiry, 12–15 one byte each, 16–19 valid date,
                // 20–23 app code, 24 category, 25–26 sequence; each slice becomes two hex
                // characters per byte.
                card.setIssueDate(AppConfig.bytesToHexRange(data, offset, 2)); offset += 2;
                card.setExpiryDate(AppConfig.bytesToHexRange(data, offset, 10)); offset += 10;
                card.setCardType(AppConfig.bytesToHexRange(data, offset, 1)); offset++;
                card.setCardStatus(AppConfig.bytesToHexRange(data, offset, 1)); offset++;
                card.setCardVersion(AppConfig.bytesToHexRange(data, offset, 1)); offset++;
                card.setIssuerCode(AppConfig.bytesToHexRange(data, offset, 1)); offset++;
                card.setValidDate(AppConfig.bytesToHexRange(data, offset, 4)); offset += 4;
                card.setAppCode(AppConfig.bytesToHexRange(data, offset, 4)); offset += 4;
                card.setCategoryCode(AppConfig.bytesToHexRange(data, offset, 1)); offset++;
                card.setSequenceNo(AppConfig.bytesToHexRange(data, offset, 2));
            } catch (Exception e) {
                DebugLog.logInfo(logTag, "卡片发行信息解析失败." + e.getMessage());
                success = false;
            }
        } else {
            success = false;
            DebugLog.logInfo(logTag, "卡片发行信息读取失败.");
        }
        return success;
    }

    /**
     * 解析充值初始化信息.
     * @param rsp
     * @param session
     * @return
     */
    public static boolean parseChargeInit(ApduResponse rsp, TopUpSession session) {
        boolean success = false;
        // Needs 15 bytes, but only the 2-byte offline count after the first 4 bytes is used.
        if (rsp.isSuccess() && rsp.getLength() >= 15) {
            byte[] data = rsp.getData();
            try {
                int offset = 0;

                offset += 4;

                session.setOfflineCount(AppConfig.bytesToIntRange(data, offset, 2));
                success = true;
            } catch (Exception e) {
                DebugLog.logError(logTag, "充值初始化，响应数据解析失败.");
            }
        } else {
            DebugLog.logInfo(logTag, "充值初始化失败.");
        }
        return success;
    }

    /**
     * 解析交易记录.
     * @param rsp
     * @return
     */
    public static TransactionRecord parseTransaction(ApduResponse rsp) {
        // Null on a failed or short response and also when any field fails to parse, so CardReader
        // simply drops the record.
        TransactionRecord record = null;
        if (rsp.isSuccess() && rsp.getLength() >= 23) {
            record = new TransactionRecord();

            byte[] data = rsp.getData();
            try {
                // As in the TransactionRecord byte constructor, the card number holds the hex of
                // the whole record, and bytes 2–4 go into no field.
                record.setCardNo(AppConfig.bytesToHex(data));

                record.setTradeCode(AppConfig.bytesToIntRange(data, 0, 2));
                record.setTradeType(AppConfig.bytesToIntRange(data, 9, 1));

                record.setAmount(AppConfig.bytesToIntRange(data, 5, 4));

                record.setTerminalId(AppConfig.bytesToHexRange(data, 10, 6));

                // Bytes 16–22 become 14 hex digits parsed with AppConfig.dateFormat; a
                // ParseException lands in the catch and yields null.
                record.setTradeTime(AppConfig.dateFormat.parse(AppConfig.bytesToHexRange(data, 16, 7)));

            } catch (Exception e) {
                DebugLog.logInfo(logTag, "卡片交易记录解析失败.");
                record = null;
            }
        } else {
            DebugLog.logInfo(logTag, "卡片交易记录读取失败.");
        }

        return record;
    }

    /**
     * 解析余额信息.
     * @param rsp
     * @param card
     * @return
     */
    public static boolean parseBalanceInto(ApduResponse rsp, CardInfo card) {
        // Same decoding as parseBalance, but the value goes onto card; on a failed or short
        // response the card's existing balance is left unchanged.
        boolean success = false;
        if (rsp.isSuccess() && rsp.getLength() >= 4) {
            byte[] data = rsp.getData();

            int value = AppConfig.bytesToIntRange(data, 0, 4);
            if (value > 100000 || value < -100000) {
                value -= Integer.MIN_VALUE;
            }
            card.setBalance(Integer.valueOf(value));
            success = true;
        }
        return success;
    }

    /**
     * 解析充值响应数据.
     * @param rsp
     * @param session
     * @return
     */
    public static boolean parseChargeResponse(ApduResponse rsp, TopUpSession session) {
        boolean success = true;
        // The 16 bytes are consumed exactly: 4 sequence, 2 online count, 1 type, 1 status, 4
        // random, 4 MAC1.
        if (rsp.isSuccess() && rsp.getLength() >= 16) {
            byte[] data = rsp.getData();
            try {
                int offset = 0;

                // Stored as the decimal text of the 4-byte integer, not as hex like the other
                // fields.
                session.setSequenceNo("" + AppConfig.bytesToIntRange(data, offset, 4)); offset += 4;
                session.setOnlineCount(AppConfig.bytesToIntRange(data, offset, 2)); offset += 2;
                session.setCardType(AppConfig.bytesToHexRange(data, offset, 1)); offset++;
                session.setCardStatus(AppConfig.bytesToHexRange(data, offset, 1)); offset++;
                session.setCardRandom(AppConfig.bytesToHexRange(data, offset, 4)); offset += 4;
                session.setMac1(AppConfig.bytesToHexRange(data, offset, 4));
            } catch (Exception e) {
                DebugLog.logError(logTag, "充值初始化，响应数据解析失败.");
                success = false;
            }
        } else {
            DebugLog.logInfo(logTag, "充值初始化失败.");
            success = false;
        }
        return success;
    }

    /**
     * Sets only printNo, one of the fields CardInfo.isValid requires to be non-null.
     */
    public static boolean parseUserInfo(ApduResponse rsp, CardInfo card) {
        boolean success = false;
        if (rsp.isSuccess() && rsp.getLength() >= 32) {
            byte[] data = rsp.getData();
            try {
                int offset = 0;

                // Only the first 5 of at least 32 bytes go into the print number, as hex text.
                card.setPrintNo(AppConfig.bytesToHexRange(data, offset, 5));
                success = true;
            } catch (Exception e) {
                DebugLog.logInfo(logTag, "卡片用户信息解析失败." + e.getMessage());
            }
        } else {
            DebugLog.logInfo(logTag, "卡片用户信息读取失败.");
        }
        return success;
    }

    /**
     * The TAC is the hex of the first 4 bytes, i.e. eight characters; any further bytes are
     * ignored.
     */
    public static boolean parseChargeWrite(ApduResponse rsp, TopUpSession session) {
        boolean success = false;
        if (rsp.isSuccess() && rsp.getLength() >= 4) {
            byte[] data = rsp.getData();
            try {
                int offset = 0;

                session.setTac(AppConfig.bytesToHexRange(data, offset, 4));

                success = true;
            } catch (Exception e) {
                DebugLog.logInfo(logTag, "充值写卡，响应数据解析失败.");
            }
        } else {
            DebugLog.logInfo(logTag, "充值写卡失败.");
        }
        return success;

    }

    public static boolean parseAppInfo(ApduResponse rsp, CardInfo card) {
        boolean success = true;
        // 31 bytes match the slices below (2+2+2+2+1+1+2+8+4+4+3), and the whole-response hex
        // gives the 62 characters CardInfo.isValid checks on publicKey.
        if (rsp.isSuccess() && rsp.getLength() >= 31) {
            byte[] data = rsp.getData();
            try {
                int offset = 0;

                card.setPublicKey(AppConfig.bytesToHex(data));

                card.setDailyLimit(AppConfig.bytesToHexRange(data, offset, 2)); offset += 2;
                card.setSingleLimit(AppConfig.bytesToHexRange(data, offset, 2)); offset += 2;
                card.setLastTradeDate(AppConfig.bytesToHexRange(data, offset, 2)); offset += 2;
                card.setLastTradeTime(AppConfig.bytesToHexRange(data, offset, 2)); offset += 2;
                card.setLastTradeType(AppConfig.bytesToHexRange(data, offset, 1)); offset++;
                card.setLastTradeBalance(AppConfig.bytesToHexRange(data, offset, 1)); offset++;
                card.setLastTradeAmount(AppConfig.bytesToHexRange(data, offset, 2)); offset += 2;

                // Bytes 12–19; CardInfo.getLastTradeSeqNo returns this same field.
                card.setCardNo(AppConfig.bytesToHexRange(data, offset, 8)); offset += 8;

                card.setRecordFlag(AppConfig.bytesToHexRange(data, offset, 4)); offset += 4;
                card.setRemark(AppConfig.bytesToHexRange(data, offset, 4)); offset += 4;

                card.setExtra(AppConfig.bytesToHexRange(data, offset, 3));
            } catch (Exception e) {
                // Fields set before the exception remain on card while the result becomes false.
                DebugLog.logInfo(logTag, "卡片应用信息解析失败." + e.getMessage());
                success = false;
            }
        } else {
            DebugLog.logInfo(logTag, "卡片应用信息读取失败.");
            success = false;
        }
        return success;
    }
}
