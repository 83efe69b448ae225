/*
 * Runs a DocumentManagerImpl over a buddy-allocator PageFile through its whole life. The manager
 * is created in one committed transaction, then opened, then given a second transaction that
 * inserts documents; prepare and commit follow on the manager, the page file and the
 * TransactionData. The documents are read back whole and by part, and check must find no problem.
 * The record file is then shifted by 20 bytes: getPart still reads headers, getAsInputStream
 * rejects the stale offset, and DocumentRebuilder's iterator finds both records again.
 */
package st.ata.mc.documentmgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.DocumentManager;
import st.ata.mc.repository.TagStore;
import st.ata.mc.repository.TransactionData;
import st.ata.util.AList;

public class DocumentManagerImplTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * A two-part message: a text body that repeats the subject, and an attachment named notes.txt.
     */
    static String message(String subject, String date) {
        return "From: Ann <ann@example.org>\r\nTo: bob@example.org\r\nSubject: " + subject + "\r\n"
            + "Date: " + date + "\r\nContent-Type: multipart/mixed; boundary=b1\r\n\r\n"
            + "--b1\r\nContent-Type: text/plain\r\n\r\nHello " + subject + "\r\n"
            + "--b1\r\nContent-Type: text/plain\r\nContent-Disposition: attachment; filename=notes.txt\r\n\r\n"
            + "attached notes\r\n--b1--\r\n";
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[64];
        int n;
        while ((n = in.read(b, 0, b.length)) > 0) out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static DocPlusPlus insert(DocumentManager dm, String msg) throws Exception {
        // The byte count is passed as the declared size. The uid comes from the text's hashCode,
        // so inserting the same text twice repeats the uid.
        byte[] b = msg.getBytes("US-ASCII");
        return dm.newDocument(null, new ByteArrayInputStream(b), "message/rfc822", Long.MIN_VALUE, "default",
                              b.length, "pop3://mail.example.org/ann", "uid-" + msg.hashCode(), Long.MIN_VALUE);
    }

    @Test
    public void documentsAreStoredFoundAgainAndRescanned() throws Exception {
        File dir = mTmp.getRoot();
        PageFile pf = PageFileFactory.BUDDY_ALLOCATOR.create(dir, "master", 0);
        pf.restart(0);
        pf.beginTransaction(false);
        // The returned pid locates the manager's data and is what open needs later.
        long pid = DocumentManagerImpl.create(pf, 0);
        // Transaction numbers go up: the page file restarts at 0 and prepares 1, the manager
        // restarts at 1, and the insert transaction prepares 2 on both.
        pf.prepare(1);
        pf.commit();

        TransactionData td = new TransactionData();
        DocumentManager dm = DocumentManagerImpl.open(dir, pf, td, pid);
        dm.restart(1);
        // td, pf and dm each begin their transaction before any insert.
        td.begin(TransactionData.NEWDOC);
        pf.beginTransaction(false);
        dm.beginTransaction();
        String m1 = message("first", "Tue, 1 Dec 2026 10:00:00 +0000");
        String m2 = message("second", "Wed, 2 Dec 2026 10:00:00 +0000");
        DocPlusPlus d1 = insert(dm, m1);
        // A document cut short leaves no part of its record behind.
        byte[] cut = message("cut", "Thu, 3 Dec 2026 10:00:00 +0000").getBytes("US-ASCII");
        try {
            // A declared size 100 bytes larger than the stream makes newDocument throw a
            // RuntimeException.
            dm.newDocument(null, new ByteArrayInputStream(cut), "message/rfc822", Long.MIN_VALUE, "default",
                           cut.length + 100, "pop3://mail.example.org/ann", "uid-cut", Long.MIN_VALUE);
            fail();
        } catch (RuntimeException e) {
        }
        DocPlusPlus d2 = insert(dm, m2);
        // Inserting m1 again returns the existing docid with isNew false instead of storing a
        // second copy.
        DocPlusPlus again = insert(dm, m1);
        assertTrue(d1.isNew());
        assertFalse(again.isNew());
        assertEquals(d1.getDocid(), again.getDocid());
        // This is the same millisecond value CompoundDocTest expects from getDate for the same
        // Date header, so the first document's docid is its date.
        assertEquals(1796119200000L, d1.getDocid());
        dm.prepare(2);
        pf.prepare(2);
        dm.commit();
        pf.commit();
        td.commit();

        assertEquals(m2, new String(readAll(dm.getAsInputStream(d2.getDocid())), "US-ASCII"));
        AList top = dm.getPart(d1.getDocid(), new int[0]);
        // Index 2 is Subject, following the From, To, Subject order of message.
        assertEquals("first", top.getStringArray("Header-Values")[2]);
        assertEquals("ann@example.org", top.getAList("From").getString("Address"));
        // Index 1 describes the second part, the attachment.
        assertEquals("notes.txt", top.getAListArray("AttachmentInfo")[1].getString("Filename"));
        // {1} selects the second part, while new int[0] selects the whole document.
        AList part = dm.getPart(d1.getDocid(), new int[] {1});
        assertEquals("attached notes", new String(readAll(part.getInputStream("Body")), "US-ASCII"));
        // The expected value is the scheme of the source URL that insert passes.
        assertEquals("pop3", top.getString("method"));

        final List problems = new ArrayList();
        SimpleProtocolProgressListener ppl = new SimpleProtocolProgressListener() {
            public void reportMinorProblem(String msg, int[] values) {
                problems.add(msg);
            }
        };
        // check reports through reportMinorProblem, so an empty list means it found nothing.
        DocumentManagerImpl.check(dir, pf, pid, ppl);
        assertEquals(new ArrayList(), problems);

        // Junk written ahead of the records makes every stored offset stale.
        File digest = dir.listFiles(DocumentManagerImpl.DOCFILE_FILTER)[0];
        byte[] old = Files.readAllBytes(digest.toPath());
        // The new array starts zero-filled, so the junk is 20 zero bytes placed before the old
        // content.
        byte[] moved = new byte[old.length + 20];
        System.arraycopy(old, 0, moved, 20, old.length);
        Files.write(digest.toPath(), moved);

        AList recovered = dm.getPart(d2.getDocid(), new int[0]);
        assertEquals("second", recovered.getStringArray("Header-Values")[2]);
        // Reading the whole document must throw DataCorruptionException instead of returning bytes
        // from the shifted position.
        try {
            dm.getAsInputStream(d2.getDocid());
            throw new AssertionError("stale offset accepted");
        } catch (DataCorruptionException expected) {
        }

        // The rebuild scan finds both records past the junk.
        TagStore noTags = new TagStore() {
            public int[] getTagids(long key) {
                return new int[0];
            }

            public int[] getDummyTags() {
                return new int[0];
            }
        };
        // The iterator reads the shifted file itself, not the page file.
        DocumentRebuilder.DocPlusIteratorImpl it = new DocumentRebuilder.DocPlusIteratorImpl(null, digest, noTags, new String[0]);
        HashMap found = new HashMap();
        // Records are keyed by docid, so the order in which the scan meets them does not matter.
        for (DocPlus dp = it.nextDoc(); dp != null; dp = it.nextDoc()) {
            found.put(Long.valueOf(dp.getDocid()), new String(readAll(dp.getAsInputStream()), "US-ASCII"));
            assertEquals("default", dp.getCollection());
        }
        assertEquals(m1, found.get(Long.valueOf(d1.getDocid())));
        assertEquals(m2, found.get(Long.valueOf(d2.getDocid())));
        // The iterator keeps returning null after its end.
        assertNull(it.nextDoc());
        dm.close();
    }
}
