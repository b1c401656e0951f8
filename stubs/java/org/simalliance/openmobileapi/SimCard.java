/*
 * Stand-in for the transit card on the NFC-SIM that the Open Mobile API reaches (device stand-in):
 * one simulated card per process, its starting state read from the text card file named by the
 * system property telrerel.card (default stubs/card/card-a.txt), its later state kept in memory.
 * transmit() answers the ISO 7816-4 / transit-card commands from that state; no MAC is checked.
 * Card file lines (# starts a comment, blanks inside hex are ignored): issue=<hex, SFI 05>,
 * user=<hex, SFI 0A>, app=<hex, SFI 15>, balance=<cents>, online=<n>, offline=<n> (counters,
 * default 0), record=<hex, 23 B of SFI 18>, one line per record, newest first.
 */
package org.simalliance.openmobileapi;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimCard {

    public static final String CARD_PROPERTY = "telrerel.card";
    public static final String DEFAULT_CARD = "stubs/card/card-a.txt";

    private static final int SW_OK = 0x9000;
    private static final byte[] PIN = {0x12, 0x34, 0x56};
    private static final int MAX_RECORDS = 10;

    private static SimCard card;

    private final String path;
    private final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
    private final List<byte[]> records = new ArrayList<byte[]>();
    private int balance;
    private int onlineCounter;
    private int offlineCounter;

    private final SecureRandom random = new SecureRandom();
    private int pendingAmount = -1;
    private byte[] pendingTerminal;

    private SimCard(String path) throws IOException {
        this.path = path;
        for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
            line = line.replaceAll("#.*", "").trim();
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).replaceAll("\\s", "");
            if (key.equals("issue")) {
                files.put(0x05, hex(value));
            } else if (key.equals("user")) {
                files.put(0x0A, hex(value));
            } else if (key.equals("app")) {
                files.put(0x15, hex(value));
            } else if (key.equals("balance")) {
                balance = Integer.parseInt(value);
            } else if (key.equals("online")) {
                onlineCounter = Integer.parseInt(value);
            } else if (key.equals("offline")) {
                offlineCounter = Integer.parseInt(value);
            } else if (key.equals("record")) {
                records.add(hex(value));
            } else {
                throw new IOException("unknown card file key " + key + " in " + path);
            }
        }
    }

    /**
     * The card of the file telrerel.card names, read on first use and again whenever that setting
     * names another file; IOException when the file cannot be read (no card).
     */
    public static synchronized SimCard current() throws IOException {
        String path = System.getProperty(CARD_PROPERTY, DEFAULT_CARD);
        if (card == null || !card.path.equals(path)) {
            card = new SimCard(path);
        }
        return card;
    }

    /** Reads the card file again, dropping every change made since (for tests). */
    public static synchronized SimCard reload() throws IOException {
        card = null;
        return current();
    }

    public synchronized int getBalance() {
        return balance;
    }

    public synchronized int getOnlineCounter() {
        return onlineCounter;
    }

    public synchronized int getOfflineCounter() {
        return offlineCounter;
    }

    /** Hex of the file with that short file identifier (0x05, 0x0A, 0x15), or null. */
    public synchronized String getFile(int sfi) {
        byte[] file = files.get(sfi);
        return file == null ? null : toHex(file);
    }

    /** Hex of the records of SFI 18, newest first. */
    public synchronized List<String> getRecords() {
        List<String> list = new ArrayList<String>();
        for (byte[] record : records) {
            list.add(toHex(record));
        }
        return list;
    }

    synchronized byte[] transmit(Channel channel, byte[] cmd) {
        if (cmd == null || cmd.length < 4) {
            return sw(0x6700);
        }
        int cla = cmd[0] & 0xFF, ins = cmd[1] & 0xFF, p1 = cmd[2] & 0xFF, p2 = cmd[3] & 0xFF;
        int le = cmd.length == 5 ? cmd[4] & 0xFF : 0;
        byte[] data = new byte[0];
        if (cmd.length > 5) {
            int lc = cmd[4] & 0xFF;
            if (cmd.length < 5 + lc) {
                return sw(0x6700);
            }
            data = Arrays.copyOfRange(cmd, 5, 5 + lc);
        }
        switch (ins) {
        case 0xA4: // SELECT by file id
            if (Arrays.equals(data, new byte[]{0x3F, 0x00})) {
                channel.inApplication = false;
            } else if (Arrays.equals(data, new byte[]{0x10, 0x01})) {
                channel.inApplication = true;
            } else {
                return sw(0x6A82);
            }
            return sw(SW_OK);
        case 0xB0: { // READ BINARY by SFI
            byte[] file = file(channel, p1 & 0x1F);
            if ((p1 & 0x80) == 0 || file == null) {
                return sw(0x6A82);
            }
            if (p2 > file.length) {
                return sw(0x6B00);
            }
            int end = le == 0 ? file.length : Math.min(file.length, p2 + le);
            return reply(Arrays.copyOfRange(file, p2, end));
        }
        case 0xB2: // READ RECORD of SFI 18
            if ((p2 >> 3) != 0x18 || (p2 & 7) != 4 || !channel.inApplication) {
                return sw(0x6A82);
            }
            if (p1 < 1 || p1 > records.size()) {
                return sw(0x6A83);
            }
            return reply(records.get(p1 - 1));
        case 0x5C: // GET BALANCE
            if (!channel.inApplication) {
                return sw(0x6985);
            }
            return reply(ByteBuffer.allocate(4).putInt(balance).array());
        case 0x84: // GET CHALLENGE
            return reply(randomBytes(le == 0 ? 4 : le));
        case 0x20: // VERIFY
            return sw(Arrays.equals(data, PIN) ? SW_OK : 0x63C2);
        case 0xD6: { // UPDATE BINARY by SFI, with a 4-byte MAC when CLA is 04
            byte[] file = file(channel, p1 & 0x1F);
            int length = data.length - (cla == 0x04 ? 4 : 0);
            if ((p1 & 0x80) == 0 || file == null) {
                return sw(0x6A82);
            }
            if (length < 0 || p2 + length > file.length) {
                return sw(0x6700);
            }
            System.arraycopy(data, 0, file, p2, length);
            return sw(SW_OK);
        }
        case 0x50: // INITIALIZE FOR PURCHASE (P1 01) / FOR LOAD (P1 00)
            if (!channel.inApplication) {
                return sw(0x6985);
            }
            if (data.length != 11) {
                return sw(0x6700);
            }
            if (p1 == 0x01) {
                pendingAmount = -1;
                return reply(ByteBuffer.allocate(15).putInt(balance).putShort((short) offlineCounter)
                        .put(new byte[3]).put((byte) 1).put((byte) 0).put(randomBytes(4)).array());
            } else if (p1 == 0x00) {
                pendingAmount = ByteBuffer.wrap(data, 1, 4).getInt();
                pendingTerminal = Arrays.copyOfRange(data, 5, 11);
                return reply(ByteBuffer.allocate(16).putInt(balance).putShort((short) onlineCounter)
                        .put((byte) 1).put((byte) 0).put(randomBytes(4)).put(randomBytes(4)).array());
            }
            return sw(0x6A86);
        case 0x52: // CREDIT FOR LOAD: trade time 7 B, MAC2 4 B
            if (pendingAmount < 0) {
                return sw(0x6985);
            }
            if (data.length != 11) {
                return sw(0x6700);
            }
            balance += pendingAmount;
            records.add(0, ByteBuffer.allocate(23).putShort((short) onlineCounter).put(new byte[3])
                    .putInt(pendingAmount).put((byte) 2).put(pendingTerminal).put(data, 0, 7).array());
            while (records.size() > MAX_RECORDS) {
                records.remove(records.size() - 1);
            }
            onlineCounter++;
            pendingAmount = -1;
            return reply(randomBytes(4));
        default:
            return sw(0x6D00);
        }
    }

    /** SFI 05 and 0A lie under the master file, SFI 15 under DF 1001. */
    private byte[] file(Channel channel, int sfi) {
        return (sfi == 0x15) == channel.inApplication ? files.get(sfi) : null;
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] reply(byte[] body) {
        byte[] out = Arrays.copyOf(body, body.length + 2);
        out[body.length] = (byte) 0x90;
        return out;
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] hex(String text) throws IOException {
        if (text.length() % 2 != 0 || !text.matches("[0-9A-Fa-f]*")) {
            throw new IOException("bad hex in card file: " + text);
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
