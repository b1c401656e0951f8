/*
 * Robolectric test of RecordStore on the application context. It inserts two TransactionRecords
 * and counts them by stored columns. It then marks one as uploaded and sees it leave the pending
 * list, and finally deletes by id and by id range.
 */
package app.records;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.card.TransactionRecord;

/** Local record store: insert, duplicate counts, upload result, pending list, delete. */
@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

    /**
     * The setters do not match the columns they fill. The trailing comments name the column each
     * value is stored in: seq goes to trade_seq, and the balanceBefore value is the status.
     */
    private static TransactionRecord record(String src, int seq, int status) {
        TransactionRecord tr = new TransactionRecord();
        tr.setDeviceNo("2015000001"); // print_no
        tr.setTradeCode(seq); // trade_seq
        tr.setTradeType(2);
        tr.setAmount(500);
        tr.setCardNo(src); // src_bytes
        tr.setBalanceBefore(status); // status
        tr.setTradeTime(new Date());
        return tr;
    }

    @Test
    public void storesCountsMarksUploadedAndDeletes() {
        RecordStore store = new RecordStore(RuntimeEnvironment.getApplication());
        store.insert(record("AA01", 1, 1));
        store.insert(record("AA02", 2, 1));
        assertEquals(2, store.countAll());
        assertEquals(1, store.countBySrcBytes("AA02"));
        // Print number, sequence 1 and type 2 match one row; sequence 3 matches none.
        assertEquals(1, store.countByPrintNoSeqType("2015000001", 1, 2));
        assertEquals(0, store.countByPrintNoSeqType("2015000001", 3, 2));
        // Both rows were inserted with status 1, and both start out pending.
        assertEquals(2, store.queryPending().size());

        // ids[0] and ids[1] are the two rows' ids, used below both singly and as a range.
        int[] ids = store.getIdRange();
        // After this update, the row with ids[0] reads back status 2 through getBalanceBefore, fee
        // 7 and merchant id "place", and it drops out of the pending list.
        store.updateUploadResult(2, 7, "20261218120000", 3, "place", ids[0]);
        List<TransactionRecord> pending = store.queryPending();
        assertEquals(1, pending.size());
        assertEquals(ids[1], pending.get(0).getIndex());
        for (TransactionRecord tr : store.queryAll()) {
            if (tr.getIndex() == ids[0]) {
                assertEquals(7, tr.getFee().intValue());
                assertEquals("place", tr.getMerchantId());
                assertEquals(2, tr.getBalanceBefore().intValue());
            }
        }

        // Deleting ids[0] removes the AA01 row. The range delete then clears the remaining row, so
        // the count reaches 0.
        store.deleteById(ids[0]);
        assertEquals(0, store.countBySrcBytes("AA01"));
        store.deleteIdRange(ids[0], ids[1]);
        assertEquals(0, store.countAll());
        store.close();
    }
}
