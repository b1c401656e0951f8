/*
 * Robolectric tests of the card layer. Each test points SimCard at a card file through a system
 * property, reloads it and opens a logical channel. It then reads card info, checks APDU status
 * and balance parsing, checks the error cases, or runs a full load that is written back to the
 * card and read again.
 */
package app.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.SimCard;

import app.card.Apdu.ApduResponse;

/** Card reading and loading rules, against the SIM stand-in's card files. */
@RunWith(RobolectricTestRunner.class)
public class CardTest {

    /**
     * The property is set before reload(), so the card is rebuilt from the named file. The
     * SEService is made with null arguments.
     */
    private static Channel open(String cardFile) throws Exception {
        System.setProperty(SimCard.CARD_PROPERTY, cardFile);
        SimCard.reload();
        return SimCardChannel.openLogicalChannelFor(new SEService(null, null));
    }

    /**
     * Wraps hex as a card answer. null gives a response with no bytes, which ApduResponse treats
     * as status word 0 and empty data.
     */
    private static ApduResponse rsp(String hex) {
        return new ApduResponse(hex == null ? null : app.util.AppConfig.hexToBytes(hex));
    }

    @Test
    public void readsCardA() throws Exception {
        CardInfo card = SimCardChannel.readCardInfo(open("stubs/card/card-a.txt"));
        assertTrue(card.isValid());
        assertEquals("2015000001", card.getPrintNo());
        assertEquals("3101000000000001", card.getCardNo());
        assertEquals("20301231", card.getValidDate());
        assertEquals(5000, card.getBalance().intValue());
        List txs = card.getTransactions();
        // Records come newest first. The newest has amount 400, and getFirstTransactionTime
        // reports the time of the first record in the list.
        assertEquals(4, txs.size());
        TransactionRecord newest = (TransactionRecord) txs.get(0);
        assertEquals(400, newest.getAmount().intValue());
        assertEquals("20261210083000", card.getFirstTransactionTime());
        // The oldest of the four records, at index 3, has trade type 2.
        assertEquals(2, ((TransactionRecord) txs.get(3)).getTradeType().intValue());
    }

    @Test
    public void shortIssueFileGivesInvalidCard() throws Exception {
        // Read through CardReader directly. An issue file that is too short leaves the serial
        // null, and the card then reports itself invalid.
        CardInfo card = new CardReader(open("src/test/resources/cards/card-short.txt")).readCardInfo();
        assertNull(card.getCardSerial());
        assertFalse(card.isValid());
    }

    @Test
    public void apduStatusAndBalanceFolding() {
        // Null bytes give status word 0, which is not 0x9000, so isSuccess is false. "6A83" is a
        // bare status word, read as one int. "01029000" has two data bytes before 9000, so
        // getLength is 2.
        assertFalse(rsp(null).isSuccess());
        assertEquals(0x6A83, rsp("6A83").getStatusWord());
        assertEquals(2, rsp("01029000").getLength());
        // Data "00001388" followed by 9000 gives 5000 (0x1388). "80000064" gives 100, so the top
        // bit is left out of the amount. Three data bytes, or a status other than 9000, give null.
        assertEquals(5000, CardParser.parseBalance(rsp("000013889000")).intValue());
        assertEquals(100, CardParser.parseBalance(rsp("800000649000")).intValue());
        assertNull(CardParser.parseBalance(rsp("0000139000")));
        assertNull(CardParser.parseBalance(rsp("000013886A82")));
    }

    @Test
    public void closedChannelAndShortRecordRaiseErrors() throws Exception {
        Channel channel = open("stubs/card/card-a.txt");
        // The channel is closed before use, so reading the balance must throw IOException. A
        // record built from nine bytes must be refused with IllegalArgumentException.
        channel.close();
        try {
            new CardReader(channel).readBalance();
            fail("read through a closed channel");
        } catch (IOException expected) {
        }
        try {
            new TransactionRecord(new byte[9]);
            fail("record from 9 bytes");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void loadRaisesBalanceAndAddsRecord() throws Exception {
        Channel channel = open("stubs/card/card-a.txt");
        // Card info is read first, on the same channel that the session then uses.
        SimCardChannel.readCardInfo(channel);
        TopUpSession session = new TopUpSession(channel);
        // Loading 1000 with a terminal id succeeds. The session then reports offline count 3,
        // online count 1 and sequence number "5000".
        assertTrue(session.loadMoney(1000, "430100000009"));
        assertEquals(3, session.getOfflineCount());
        assertEquals("5000", session.getSequenceNo());
        assertEquals(1, session.getOnlineCount());
        // writeCard takes a time string and an eight-hex-digit value. The card is then read back
        // through a freshly opened channel.
        assertTrue(session.writeCard("20261218140000", "11223344"));

        CardInfo after = SimCardChannel.readCardInfo(
                SimCardChannel.openLogicalChannelFor(new SEService(null, null)));
        // 5000 + 1000 gives a balance of 6000. The four records become five, with the new terminal
        // id and time first. The card's online counter moves from the session's 1 to 2.
        assertEquals(6000, after.getBalance().intValue());
        assertEquals(5, after.getTransactions().size());
        assertEquals("430100000009", after.getFirstTerminalId());
        assertEquals("20261218140000", after.getFirstTransactionTime());
        assertEquals(2, SimCard.current().getOnlineCounter());
    }
}
