/*
 * Parses an APDU response body. parseBody copies four text fields from the body element, then
 * decodes the apduList hex string into ApduPacket objects kept in items. The decoder walks the
 * bytes with a ByteBuffer one entry at a time. A truncated header, or a length that runs past the
 * remaining data, throws IllegalArgumentException. hasValidBody checks only the four raw strings,
 * and getItems returns the packets in the order they were read.
 */
package app.payment;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import app.util.AppConfig;

public class ApduResponse extends ResponseMessage {
    private String persoSeq;
    private String apduPacNo;
    private String apduList;
    private String endFlag;

    /**
     * Raw List of ApduPacket; it stays null until parseBody runs and is replaced by a new list on
     * each parse.
     */
    private List items;

    public static class ApduPacket {
        private boolean isFirst;
        private int index;
        private byte[] payload;

        public ApduPacket(boolean isFirst, int index, byte[] payload) {
            this.isFirst = isFirst;
            this.index = index;
            this.payload = payload;
        }

        public boolean isFirst() {
            return isFirst;
        }

        public int getIndex() {
            return index;
        }

        public byte[] getPayload() {
            return payload;
        }
    }

    public ApduResponse(String data, boolean encoded) throws UnsupportedEncodingException {
        super(data, encoded);
    }

    // Each entry: flag byte, index byte, length byte, then that many payload bytes.
    private void parseApduList(String hex) {
        // A fresh list per call means packets from an earlier parse never mix with new ones.
        items = new ArrayList();
        ByteBuffer b = ByteBuffer.wrap(AppConfig.hexToBytes(hex));

        // Example: hex 010002AABB yields one packet (first, index 0, payload AA BB) and leaves no
        // bytes, which ends the loop.
        while (b.hasRemaining()) {
            // Requires all three header bytes before reading, so two leftover bytes throw here
            // rather than partway through the header.
            if (b.remaining() < 3) {
                throw new IllegalArgumentException("Truncated APDU entry header");
            }
            byte isFirst = b.get();
            // The index is not masked, so bytes above 0x7F reach ApduPacket as negative ints; 0x80
            // becomes -128.
            byte index = b.get();
            // Masking reads the length as unsigned, 0 to 255; without it, a length byte 0x90 would
            // be -112.
            int size = b.get() & 0xFF;
            if (size > b.remaining()) {
                throw new IllegalArgumentException("APDU entry length exceeds available data");
            }
            byte[] data = new byte[size];

            b.get(data, 0, size);
            // Only a flag byte of exactly 1 marks a first packet; 0, 2 or any other value gives
            // false.
            ApduPacket packet = new ApduPacket(isFirst == 1, index, data);
            items.add(packet);
        }
    }


    @Override
    protected void parseBody(Element body) {
        persoSeq = body.getElementsByTagName("persoSeq").item(0).getTextContent();
        apduPacNo = body.getElementsByTagName("apduPacNo").item(0).getTextContent();
        apduList = body.getElementsByTagName("apduList").item(0).getTextContent();
        endFlag = body.getElementsByTagName("endFlag").item(0).getTextContent();
        // Decoding here means a malformed list throws out of parseBody itself, after the four
        // string fields are already set.
        parseApduList(apduList);
    }

    @Override
    protected boolean hasValidBody() {
        return !AppConfig.anyEmpty(new String[]{persoSeq, apduPacNo, apduList, endFlag});
    }

    public String getPersoSeq() {
        return persoSeq;
    }

    public String getApduPacNo() {
        return apduPacNo;
    }

    public String getEndFlag() {
        return endFlag;
    }

    public List getItems() {
        return items;
    }
}
