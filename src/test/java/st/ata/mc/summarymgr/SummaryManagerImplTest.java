/*
 * Stores summaries of a mail, a contact and a calendar event with SummaryManagerImpl on a page
 * file, changes the mail's tags, commits and reopens. It then reads the fields back as SummaryRec
 * values, as raw SX text and as bulk text. doc builds the fixed DocPlus that IndexManagerImplTest
 * also uses. The test follows the page file's order of create, restart, begin, prepare and commit.
 */
package st.ata.mc.summarymgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.SummaryManager;
import st.ata.util.SXAList;
import st.ata.util.SXParser;
import st.ata.util.Text;

public class SummaryManagerImplTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /** A new document of that text, carrying these tag ids. */
    public static DocPlus doc(final long docid, final String doctype, final String text, final int[] tags) {
        // The docid doubles as object id and creation time, and each getAsInputStream call gives a
        // fresh stream. getSize is the text's length in chars, which matches its byte count for
        // ASCII text.
        return new DocPlus() {
            public long getDocid() { return docid; }
            public String getDoctype() { return doctype; }
            public long getObjectid() { return docid; }
            public String getCollection() { return "default"; }
            public boolean isNew() { return true; }
            public boolean isOutgoing() { return false; }
            public InputStream getAsInputStream() { return new ByteArrayInputStream(text.getBytes()); }
            public int[] getTagids() { return tags; }
            public void close() { }
            public String[] getMeList() { return new String[0]; }
            public int getSize() { return text.length(); }
            public long getCreationTime() { return docid; }
        };
    }

    /**
     * A multipart mail with a text part and one PDF attachment, two To addresses and an X-Priority
     * of 2.
     */
    static final String MAIL = "From: \"Ann Example\" <ann@example.org>\r\nTo: bob@example.org, carol@example.org\r\n"
        + "Subject: Plans\r\nDate: Tue, 1 Dec 2026 10:00:00 +0000\r\nX-Priority: 2 (High)\r\n"
        + "Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\nhi\r\n"
        + "--b\r\nContent-Type: application/pdf\r\nContent-Disposition: attachment; filename=a.pdf\r\n\r\nPDF\r\n--b--\r\n";
    static final String CONTACT = "N: Doe;Jane\r\nEMAIL;TYPE=INTERNET: jane@example.org\r\nTEL: 555 0100\r\nORG: Example\r\n\r\n";
    /**
     * Header lines carry the event's subject and subtype; the body is an iCalendar VEVENT with a
     * UID and a daily RRULE.
     */
    static final String EVENT = "Summary-Bloomba-Calendar: Standup\r\nDocsubtype-Bloomba-Calendar: recurrence\r\n"
        + "Date: Tue, 1 Dec 2026 09:00:00 +0000\r\n\r\nBEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nUID:abc-123@example.org\r\n"
        + "DTSTART:20261201T090000Z\r\nDTEND:20261201T091500Z\r\nRRULE:FREQ=DAILY\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

    @Test
    public void summariesTagsAndRawFormsSurviveReopen() throws Exception {
        // The summary manager is created in the page file's first transaction; the returned pid is
        // what open takes to find it again.
        PageFile pf = PageFileFactory.BUDDY_ALLOCATOR.create(mTmp.getRoot(), "master", 0);
        pf.restart(0);
        pf.beginTransaction(false);
        long pid = SummaryManagerImpl.create(pf, 0);
        pf.prepare(1);
        pf.commit();

        SummaryManager sm = SummaryManagerImpl.open(pf, pid);
        // restart takes the version the page file was last prepared at.
        sm.restart(1);
        pf.beginTransaction(false);
        sm.beginTransaction();
        // The mail starts with tag ids 3 and -1.
        sm.newDocument(doc(100, "message/rfc822", MAIL, new int[] {3, -1}));
        sm.newDocument(doc(200, "contact", CONTACT, new int[0]));
        sm.newDocument(doc(300, "calendar", EVENT, new int[0]));
        // All three records belong to the transaction still open.
        assertEquals(3, sm.getCurrentTransactionRecs().length);
        boolean[][][] visit = new boolean[1][2][];
        // visit starts with no inner arrays; the call fills visit[0][0] and visit[0][1] with one
        // flag per entry of the second and third arrays.
        sm.modifyTags(new long[] {100}, new int[] {1, 3}, new int[] {3, -1, 7}, visit);
        assertArrayEquals(new boolean[] {true, true}, visit[0][0]);
        assertArrayEquals(new boolean[] {true, false, false}, visit[0][1]);
        // The summary manager prepares and commits before the page file, in the same order as
        // IndexManagerImplTest's commit.
        sm.prepare(2);
        pf.prepare(2);
        sm.commit();
        pf.commit();
        // Closing and reopening at version 2 shows that what follows is read from disk.
        pf.close();

        pf = PageFileFactory.BUDDY_ALLOCATOR.open(mTmp.getRoot(), "master");
        pf.restart(2);
        sm = SummaryManagerImpl.open(pf, pid);
        sm.restart(2);

        SummaryRec mail = sm.getSummaryRec(100);
        assertEquals("Plans", mail.getString("Subject"));
        assertEquals("Ann Example", mail.getString("Sender"));
        // Each To address becomes its own record, in header order.
        assertEquals("carol@example.org", mail.getAListArray("To")[1].getString("Address"));
        assertEquals(1, mail.getInt("Attachment"));
        // The header X-Priority: 2 (High) is stored as the number 2.
        assertEquals(2, mail.getInt("X-Priority"));
        // Size is what getSize gave, the mail's length.
        assertEquals(MAIL.length(), mail.getInt("Size"));
        assertEquals(1796119200000L, mail.getDate());
        // Only tags 1 and 3 remain after modifyTags.
        assertArrayEquals(new int[] {1, 3}, sm.getTags(100));
        // getSummary gives the object id as the docid's decimal text.
        assertEquals("100", sm.getSummary(100).getString("Objectid"));

        SummaryRec contact = sm.getSummaryRec(200);
        // Contact fields keep the text after the colon without its leading space; the TYPE
        // parameter on the EMAIL line does not change the key.
        assertEquals("Doe;Jane", contact.getString("N"));
        assertEquals("jane@example.org", contact.getString("EMAIL"));
        assertEquals("555 0100", contact.getString("TEL"));

        // A calendar doc reads back as SummaryRecCalEvent, with the UID taken from the VEVENT and
        // Subject from the summary header line.
        SummaryRecCalEvent event = (SummaryRecCalEvent) sm.getSummaryRec(300);
        assertEquals("abc-123@example.org", event.getUID());
        assertEquals("Standup", event.getString("Subject"));
        event.flatten();
        event.setSyntheticStartDate(1796202000000L);
        Text synthetic = new Text();
        // After flatten and a synthetic start, appendTo writes the given key into the text.
        event.appendTo(synthetic, "s:1796202000000:abc-123@example.org");
        assertTrue(synthetic.toString().indexOf("s:1796202000000:abc-123@example.org") > 0);

        // getRawSummary with 0 and 2 returns two of the three records, the first being the mail's,
        // as SX text that SXParser and SXAList turn back into fields.
        Text[] raw = sm.getRawSummary(new long[] {100, 200, 300}, 0, 2);
        assertEquals(2, raw.length);
        assertEquals("Plans", new SXAList().toAList(new SXParser().parse(raw[0].toString())).getString("Subject"));
        // getBulkSummary returns UTF-8 text that splits into one line per docid, three here.
        String bulk = new String(sm.getBulkSummary(new long[] {100, 200, 300}), "UTF-8");
        assertEquals(3, bulk.split("\n").length);
        assertTrue(bulk.indexOf("jane@example.org") > 0);
    }
}
