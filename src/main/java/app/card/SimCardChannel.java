/*
 * Builds ISO 7816 style command APDUs, sends them to a SIM-hosted secure element through Open
 * Mobile API channels, and opens the sessions and channels they need. The open methods share one
 * path: take the service's readers, pick the first whose name contains "SIM", open a session on
 * it, then open a channel with DEFAULT_AID. Every command method packs a fixed header plus
 * hex-decoded fields into a byte array and sends it through transmit. transmit logs both
 * directions and turns any failure into an IOException. A Channel must be open before any command
 * method is called.
 */
package app.card;

import android.content.Context;
import android.content.pm.PackageManager;

import app.payment.ApduScriptRequest;

import app.util.AppConfig;

import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class SimCardChannel {
    private static String TAG = AppUtils.getLogTag(SimCardChannel.class);

    /**
     * The amount is ignored; tradeType 2 gives 1 and any other value, for example 6, gives 7.
     */
    public static int recordIconKey(int tradeType, int amount) {
        return tradeType == 2 ? 1 : 7;
    }

    public static Apdu.ApduResponse readBinary(Channel ch, int sfi) throws IOException {
        // READ BINARY by short file id: P1 sets the top bit and ORs in the id, so sfi 21 gives
        // 0x95, and the final 0 is Le. The id must fit in the low five bits or it spills into the
        // flag bits.
        byte[] cmd = new byte[]{0, (byte) 0xB0, (byte) (0x80 | sfi), 0, 0};
        byte[] resp = transmit(ch, cmd);
        return new Apdu.ApduResponse(resp);
    }

    public static Apdu.ApduResponse readRecord(Channel ch, int sfi, int recordNo) throws IOException {
        // READ RECORD: P2 puts the file id in the top five bits and sets 4 so that P1 is the
        // record number; sfi 24 and record 1 give P1 0x01 and P2 0xC4.
        byte[] cmd = new byte[]{0, (byte) 0xB2, (byte) recordNo, (byte) (sfi << 3 | 4), 0};
        byte[] resp = transmit(ch, cmd);
        return new Apdu.ApduResponse(resp);
    }

    public static Apdu.ApduResponse initializeForLoad(Channel ch, int s1, int amount, String terminalNo) throws IOException {
        // 17 bytes are the 5-byte header (P2 is s1, Lc is 11), 11 data bytes (one byte 1, the
        // 4-byte amount, the terminal number) and a closing Le of 16. terminalNo must therefore
        // decode to exactly 6 bytes (12 hex digits). More bytes overflow the buffer with
        // BufferOverflowException; fewer leave zero bytes after Le.
        ByteBuffer bb1 = ByteBuffer.allocate(17);
        byte[] sfx = new byte[]{(byte) 0x80, 0x50, 0};
        bb1.put(sfx);
        bb1.put((byte) s1);
        bb1.put((byte) 11);
        bb1.put((byte) 1);
        // %08X yields 8 hex digits and so 4 big-endian bytes: 1000 becomes 000003E8, sent as 00 00
        // 03 E8.
        bb1.put(AppConfig.hexToBytes(String.format("%08X", amount)));
        bb1.put(AppConfig.hexToBytes(terminalNo));
        bb1.put((byte) 16);
        byte[] cmdBytes = bb1.array();

        byte[] resp = transmit(ch, cmdBytes);
        return new Apdu.ApduResponse(resp);
    }

    public static Apdu.ApduResponse updateIssueInfo(Channel ch, String info, String mac) throws IOException {
        // 36 bytes are the 5-byte header plus Lc 0x1F (31) data bytes, so info and mac must decode
        // to 31 bytes together. P1 0x85 addresses file 5 in the same short-id form that readBinary
        // builds.
        ByteBuffer bb = ByteBuffer.allocate(36);
        byte[] data = new byte[]{4, (byte) 0xD6, (byte) 0x85, 0, 0x1F};
        bb.put(data);
        bb.put(AppConfig.hexToBytes(info));
        bb.put(AppConfig.hexToBytes(mac));

        byte[] req = bb.array();
        byte[] resp = transmit(ch, req);
        return new Apdu.ApduResponse(resp);
    }

    public static Apdu.ApduResponse getBalance(Channel ch, boolean flag) throws IOException {
        // CLA 0x80 and INS 0x5C; P2 is 2 when flag is true and 1 otherwise, and Le asks for 4
        // bytes.
        byte[] cmd = new byte[]{-128, 92, 0, (byte) (flag ? 2 : 1), 4};
        byte[] resp = transmit(ch, cmd);
        return new Apdu.ApduResponse(resp);
    }

    /**
     * Returns null when transmit fails; otherwise the status word as hex, plus the response data
     * as hex when trimmed is true, or "" when it is false.
     */
    public static ApduScriptRequest.ApduItem transmitWithResponse(Channel ch, byte[] cmd, boolean trimmed) {
        Apdu.ApduResponse result = null;
        try {
            byte[] resp = transmit(ch, cmd);
            result = new Apdu.ApduResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ApduScriptRequest.ApduItem apduItem = null;
        if (result != null) {
            if (trimmed) {
                // drop the trailing status word (4 hex chars)
                String hexText = AppConfig.bytesToHex(result.bytes);
                // This relies on the response holding at least the two status bytes.
                hexText = hexText.substring(0, hexText.length() - 4);
                apduItem = new ApduScriptRequest.ApduItem(hexText, AppConfig.intToHex(result.getStatusWord()));

            } else {
                apduItem = new ApduScriptRequest.ApduItem("", AppConfig.intToHex(result.getStatusWord()));
            }
        }
        return apduItem;
    }

    /**
     * Returns null when the channel is null or CardReader throws, so null means no balance was
     * read.
     */
    public static Integer readBalance(Channel ch) {
        Integer balance = null;
        if (ch == null) {
            DebugLog.logWarn(TAG, "卡片逻辑通道打开失败.");
            return balance;
        }

        CardReader cardReader = new CardReader(ch);
        try {
            balance = cardReader.readBalance();
        } catch (IOException e) {
            DebugLog.logWarn(TAG, "");
        }
        return balance;
    }

    /**
     * The return type is mixed, so callers must test with instanceof. The result is a Channel on
     * success, a String message when there is no reader, no SIM reader, or the channel fails, and
     * null when no session could be opened.
     */
    public static Object openSimChannel(SEService seService) {
        Object object = null;
        Session session = null;
        Channel channel = null;
        DebugLog.logVerbose(TAG, "Retrieve available readers...");
        Reader[] readers = seService.getReaders();
        if (readers.length < 1) {
            DebugLog.logError(TAG, "Not found any available readers");
            return "Not found any available readers";
        }

        Reader reader = null;
        for (Reader tempReader : readers) {
            // The name match is case-sensitive and stops at the first match, so reader order
            // decides which SIM reader is used.
            if (tempReader.getName().indexOf("SIM") != -1) {
                reader = tempReader;
                break;
            }
        }
        if (reader == null) {
            DebugLog.logVerbose(TAG, "not found SIM reader");
            return "not found SIM reader";
        }

        DebugLog.logVerbose(TAG, "Create Session from the SIM reader...");
        try {
            session = reader.openSession();
        } catch (IOException e) {
            DebugLog.logError(TAG, "Create Session from the SIM reader : " + e.getMessage());
        }
        // openSession failed and was already logged, so this path gives null rather than a
        // message.
        if (session == null) {
            return object;
        }

        DebugLog.logVerbose(TAG, "Create logical channel within the session...");
        try {
            DebugLog.logInfo(TAG, "open logical channel aid : " + AppConfig.bytesToHex(ApduConstants.DEFAULT_AID));
            channel = session.openLogicalChannel(ApduConstants.DEFAULT_AID);
            // On success the session stays open and is reached only through the returned channel.
            object = channel;
        } catch (IOException e) {
            DebugLog.logError(TAG, "Create logical channel within the session failure : " + e.getMessage());
            object = "Create logical channel within the session failure : " + e.getMessage();
        } catch (SecurityException e) {
            DebugLog.logError(TAG, "Create logical channel within the session failure : " + e.getMessage());
            object = "Create logical channel within the session failure : " + e.getMessage();
        } catch (NoSuchElementException e) {
            DebugLog.logError(TAG, "Create logical channel within the session failure : " + e.getMessage());
            object = "Create logical channel within the session failure : " + e.getMessage();
        } catch (Exception e) {
            DebugLog.logError(TAG, "Create logical channel within the session failure : " + e.getMessage());
            object = "Create logical channel within the session failure : " + e.getMessage();
        }
        // If the channel could not be opened, the session is closed here so that it is not left
        // open.
        if (channel == null) {
            session.close();
        }
        return object;
    }

    /**
     * Asks for three service package names in a fixed order and returns the versionName of the
     * first one installed. It returns "" when none is installed.
     */
    public static String getSmartcardVersion(Context context) {
        String targetPackage = "android.smartcard";
        String title = null;
        try {
            title = context.getPackageManager().getPackageInfo(targetPackage, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            try {
                title = context.getPackageManager().getPackageInfo("org.simalliance.openmobileapi.service", 0).versionName;
            } catch (PackageManager.NameNotFoundException e1) {
                try {
                    title = context.getPackageManager().getPackageInfo("com.sonyericsson.smartcard", 0).versionName;
                } catch (PackageManager.NameNotFoundException e2) {
                    title = "";
                }
            }
        }

        return title;
    }

    /**
     * Any exception gives null, and the session is left open, because the caller owns it.
     */
    public static Channel openLogicalChannel(Session sess, byte[] data) {
        Channel channel = null;
        DebugLog.logVerbose(TAG, "Create logical channel within the session...");
        try {
            DebugLog.logInfo(TAG, "open logical channel aid : " + AppConfig.bytesToHex(data));
            channel = sess.openLogicalChannel(data);
        } catch (IOException e) {
            DebugLog.logError(TAG, "Create logical channel within the session failure : " + e.getMessage());
        } catch (SecurityException e) {
            DebugLog.logError(TAG, "Create logical channel within the session failure : " + e.getMessage());
        } catch (NoSuchElementException e) {
            DebugLog.logError(TAG, "Create logical channel within the session failure : " + e.getMessage());
        } catch (Exception e) {
            DebugLog.logError(TAG, "Create logical channel within the session failure : " + e.getMessage());
        }
        return channel;
    }

    /**
     * The varargs form lets callers pass the bytes inline. A null channel raises
     * NullPointerException inside the try, which comes out as an IOException.
     */
    public static byte[] transmit(Channel channel, byte... cmdData) throws IOException {
        byte[] respData = null;
        DebugLog.logInfo(TAG, "--> : " + AppConfig.bytesToHex(cmdData));
        try {
            respData = channel.transmit(cmdData);
        } catch (Exception e) {
            DebugLog.logError(TAG, e.getLocalizedMessage());
            // An IOException is rethrown as it is, and any other exception is wrapped, so callers
            // handle only IOException.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        DebugLog.logInfo(TAG, "<-- : " + AppConfig.bytesToHex(respData));
        return respData;
    }

    /**
     * 40 bytes are the 5-byte header plus Lc 0x23 (35) data bytes, so info and mac must decode to
     * 35 bytes together. P1 0x95 addresses file 21, the same value that readBinary builds for sfi
     * 21.
     */
    public static Apdu.ApduResponse updateAppInfo(Channel ch, String info, String mac) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(40);
        byte[] head = new byte[]{4, (byte) 0xD6, (byte) 0x95, 0, 0x23};
        bb.put(head);
        bb.put(AppConfig.hexToBytes(info));
        bb.put(AppConfig.hexToBytes(mac));

        byte[] req = bb.array();
        byte[] resp = transmit(ch, req);
        return new Apdu.ApduResponse(resp);
    }

    public static Apdu.ApduResponse selectFile(Channel ch, byte... data) throws IOException {
        // The buffer is sized to the data plus six bytes: four header bytes, Lc and a trailing Le.
        // SELECT_MF gives 00 A4 00 00 02 3F 00 00.
        ByteBuffer buf = ByteBuffer.allocate(data.length + 6);
        buf.put((byte) 0);
        // 164 is 0xA4, the SELECT instruction.
        buf.put((byte) 164);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) data.length);
        buf.put(data);
        buf.put((byte) 0);
        byte[] input = buf.array();
        byte[] response = transmit(ch, input);
        return new Apdu.ApduResponse(response);
    }

    /**
     * Returns null when the channel is null, when CardReader throws, or when it returns no info.
     * The first two cases return early.
     */
    public static CardInfo readCardInfo(Channel ch) {
        CardInfo cardInfo = null;
        if (ch == null) {
            DebugLog.logWarn(TAG, "卡片逻辑通道打开失败.");
            return cardInfo;
        }
        CardReader cardReader = new CardReader(ch);

        try {
            cardInfo = cardReader.readCardInfo();

        } catch (IOException e) {
            DebugLog.logWarn(TAG, "");
            return cardInfo;
        }

        if (cardInfo != null) {
            return cardInfo;
        }
        DebugLog.logWarn(TAG, "");
        return cardInfo;
    }

    /**
     * Takes the same reader-selection path as openSimChannel but stops at the session and returns
     * null on any failure. The caller must close the session.
     */
    public static Session openSession(SEService seService) {
        Session session = null;
        DebugLog.logVerbose(TAG, "Retrieve available readers...");
        Reader[] readers = seService.getReaders();
        if (readers.length < 1) {
            DebugLog.logError(TAG, "Not found any available readers");
            return session;
        }

        Reader reader = null;
        for (Reader tempReader : readers) {
            if (tempReader.getName().indexOf("SIM") != -1) {
                reader = tempReader;
                break;
            }
        }
        if (reader == null) {
            DebugLog.logVerbose(TAG, "not found SIM reader");
            return session;
        }

        DebugLog.logVerbose(TAG, "Create Session from the SIM reader...");
        try {
            session = reader.openSession();
        } catch (IOException e) {
            DebugLog.logError(TAG, "Create Session from the SIM reader : " + e.getMessage());
        } catch (Exception e) {
            DebugLog.logError(TAG, "Create Session from the SIM reader : " + e.getMessage());
        }
        return session;

    }

    public static Apdu.ApduResponse creditForLoad(Channel ch, String tradeTime, String mac2) throws IOException {
        // 17 bytes are the 5-byte header with Lc 0x0B, then 11 bytes of tradeTime and mac2
        // together, then Le 4. Inputs of other total lengths overflow or leave zero padding.
        ByteBuffer bb = ByteBuffer.allocate(17);
        bb.put(new byte[]{(byte) 0x80, 0x52, 0, 0, 0x0B});
        bb.put(AppConfig.hexToBytes(tradeTime));
        bb.put(AppConfig.hexToBytes(mac2));
        bb.put((byte) 4);
        byte[] req = bb.array();
        byte[] resp = transmit(ch, req);
        return new Apdu.ApduResponse(resp);
    }

    public static String readRandomNumber(Channel ch) {
        String randomNumber = null;
        Apdu.ApduResponse resp = null;
        try {
            // INS -124 is 0x84 (GET CHALLENGE) with Le 4.
            resp = new Apdu.ApduResponse(transmit(ch, (byte) 0, (byte) -124, (byte) 0, (byte) 0, (byte) 4));
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (resp != null && resp.isSuccess()) {
            // Only the first four response bytes are used, so the status word is never part of the
            // string.
            randomNumber = AppConfig.bytesToHexRange(resp.bytes, 0, 4);
        }
        return randomNumber;
    }

    /**
     * Follows the same steps as openSimChannel but returns the Channel or null instead of mixing
     * in messages. A failed channel open closes the session.
     */
    public static Channel openLogicalChannelFor(SEService seService) {
        Session session = null;
        Channel logicalChannel = null;
        DebugLog.logVerbose(TAG, "Retrieve available readers...");
        Reader[] readers = seService.getReaders();
        if (readers.length < 1) {
            DebugLog.logError(TAG, "Not found any available readers");
            return logicalChannel;
        }

        Reader reader = null;
        for (Reader tempReader : readers) {
            if (tempReader.getName().indexOf("SIM") != -1) {
                reader = tempReader;
                break;
            }
        }
        if (reader == null) {
            DebugLog.logVerbose(TAG, "not found SIM reader");
            return logicalChannel;
        }

        DebugLog.logVerbose(TAG, "Create Session from the SIM reader...");
        try {
            session = reader.openSession();
        } catch (IOException e) {
            DebugLog.logError(TAG, "Create Session from the SIM reader : " + e.getMessage());
        } catch (Exception e) {
            DebugLog.logError(TAG, "Create Session from the SIM reader : " + e.getMessage());
        }
        if (session == null) {
            return logicalChannel;
        }

        DebugLog.logVerbose(TAG, "Create logical channel within the session...");
        try {
            DebugLog.logInfo(TAG, "open logical channel aid : " + AppConfig.bytesToHex(ApduConstants.DEFAULT_AID));
            logicalChannel = session.openLogicalChannel(ApduConstants.DEFAULT_AID);
        } catch (IOException e) {
            DebugLog.logError(TAG, "Create logical channel within the session failure : " + e.getMessage());
        } catch (SecurityException e) {
            DebugLog.logError(TAG, "Create logical channel within the session failure : " + e.getMessage());
        } catch (NoSuchElementException e) {
            DebugLog.logError(TAG, "Create logical channel within the session failure : " + e.getMessage());
        } catch (Exception e) {
            DebugLog.logError(TAG, "Create logical channel within the session failure : " + e.getMessage());
        }
        if (logicalChannel == null) {
            session.close();
        }
        return logicalChannel;
    }

    public static Apdu.ApduResponse verifyPin(Channel ch) throws IOException {
        // INS 32 is 0x20 (VERIFY) with Lc 3. The three data bytes are fixed in the command,
        // because the method takes no PIN argument.
        byte[] resp = transmit(ch, (byte) 0, (byte) 32, (byte) 0, (byte) 0, (byte) 3, (byte) 18, (byte) 52, (byte) 86);
        return new Apdu.ApduResponse(resp);
    }

    /**
     * Same steps as openLogicalChannelFor, but it opens the basic channel.
     */
    public static Channel openBasicChannel(SEService seService) {
        Session session = null;
        Channel basicChannel = null;
        DebugLog.logVerbose(TAG, "Retrieve available readers...");
        Reader[] readers = seService.getReaders();
        if (readers.length < 1) {
            DebugLog.logError(TAG, "Not found any available readers");
            return basicChannel;
        }

        Reader reader = null;
        for (Reader tempReader : readers) {
            if (tempReader.getName().indexOf("SIM") != -1) {
                reader = tempReader;
                break;
            }
        }
        if (reader == null) {
            DebugLog.logVerbose(TAG, "not found SIM reader");
            return basicChannel;
        }

        DebugLog.logVerbose(TAG, "Create Session from the SIM reader...");
        try {
            session = reader.openSession();
        } catch (IOException e) {
            DebugLog.logError(TAG, "Create Session from the SIM reader : " + e.getMessage());
        } catch (Exception e) {
            DebugLog.logError(TAG, "Create Session from the SIM reader : " + e.getMessage());
        }
        if (session == null) {
            return basicChannel;
        }

        DebugLog.logVerbose(TAG, "Create basic channel within the session...");
        try {
            DebugLog.logInfo(TAG, "open basic channel aid : " + AppConfig.bytesToHex(ApduConstants.DEFAULT_AID));
            basicChannel = session.openBasicChannel(ApduConstants.DEFAULT_AID);
        } catch (IOException e) {
            DebugLog.logError(TAG, "Create basic channel within the session failure : " + e.getMessage());
        } catch (SecurityException e) {
            DebugLog.logError(TAG, "Create basic channel within the session failure : " + e.getMessage());
        } catch (NoSuchElementException e) {
            DebugLog.logError(TAG, "Create basic channel within the session failure : " + e.getMessage());
        } catch (Exception e) {
            DebugLog.logError(TAG, "Create basic channel within the session failure : " + e.getMessage());
        }
        // The session is closed only on failure; after success it lives as long as the basic
        // channel.
        if (basicChannel == null) {
            session.close();
        }
        return basicChannel;
    }

    public static Apdu.ApduResponse initializeForPurchase(Channel ch) throws IOException {
        // Only the first six bytes are written (CLA 0x80, INS 0x50, P1 1, P2 2, Lc 0x0B, one data
        // byte). The other eleven of the 17 bytes stay zero from allocate and are sent as they
        // are.
        ByteBuffer bb = ByteBuffer.allocate(17);
        byte[] sfx = new byte[]{(byte) 0x80, 0x50, 1, 2, 0x0B, 1};
        bb.put(sfx);
        byte[] req = bb.array();

        byte[] resp = transmit(ch, req);
        return new Apdu.ApduResponse(resp);
    }
}
