/*
 * Builds table-of-contents bytes in memory and feeds them to TocFile. It then checks the mailbox
 * type and each entry's offset, date and marks, the marks rendered by EudoraDatastoreReader.marks
 * with its flag set and cleared.
 */
package st.ata.mc.exim.eu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The entries of a Eudora table of contents, and the marks the reader takes from them.
 */
public class TocFileTest {

    /** A table of contents of that type (0 In, 1 Out) with an entry per {offset, seconds, status, priority}. */
    public static byte[] toc(int type, long[][] entries) {
        // The layout is little-endian: a 104-byte header, then 218 bytes per entry, so two entries
        // need 104 + 436 = 540 bytes; untouched bytes stay zero.
        ByteBuffer b = ByteBuffer.allocate(104 + 218 * entries.length).order(ByteOrder.LITTLE_ENDIAN);
        // The mailbox type sits at header byte 40; toc(1, ...) makes isOut() true.
        b.put(40, (byte) type);
        for (int i = 0; i < entries.length; i++) {
            int p = 104 + 218 * i;
            // Within an entry the offset is an int at 0, the seconds an int at 8, the status a
            // short at 12 and the priority a byte at 16; the long arguments are narrowed, so only
            // their low bits are written.
            b.putInt(p, (int) entries[i][0]).putInt(p + 8, (int) entries[i][1]).putShort(p + 12, (short) entries[i][2]).put(p + 16, (byte) entries[i][3]);
        }
        return b.array();
    }

    @Test
    public void entriesGiveDatesAndMarks() throws Exception {
        // 0x90000000 is above Integer.MAX_VALUE, so its int form is negative; the expected late -
        // 21600 shows the reader takes the seconds as unsigned.
        long late = 0x90000000L;
        TocFile toc = new TocFile(new ByteArrayInputStream(toc(1, new long[][] {{0, 1700000000, 0, 1}, {100, late, 1, 5}, {200, 0, 6, 3}})));
        assertTrue(toc.isOut());
        List got = new ArrayList();
        for (TocRecord r = toc.next(); r != null; r = toc.next()) {
            got.add(r.getOffset() + " " + (r.getDate() == null ? null : r.getDate().getTime() / 1000) + " "
                    + EudoraDatastoreReader.marks(r, true) + " " + EudoraDatastoreReader.marks(r, false));
        }
        // Each date is the stored seconds less 21600, and a zero stamp gives no date. Status 0, 1
        // and 6 give unread, sent and queued; priority 1 and 5 give priority_high and
        // priority_low, while 3 adds nothing. sent appears only with the flag true, for status 1
        // and also for status 0.
        assertEquals("[0 " + (1700000000 - 21600) + " [unread, sent, priority_high] [unread, priority_high], 100 " + (late - 21600)
                     + " [sent, priority_low] [priority_low], 200 null [queued] [queued]]", got.toString());
    }
}
