/*
 * Exercises RepositoryImpl: a store built by newStore must pass checkStore after a reopen, after a
 * rebuild without its page file, and after a rebuild that dies part-way. A check of a good store
 * must end done. Other tests cover address suggestions and that a refused call leaves the next
 * commit free to run. Checks and rebuilds report to a RecordingListener, and await blocks until
 * one of its ending callbacks fires.
 */
package st.ata.mc.repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.mc.appl.AddressUpdateException;
import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.mc.summarymgr.SummaryRec;
import st.ata.util.HashtableAList;

public class RepositoryImplTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    static final ResourceManagerFactory RMF = new ResourceManagerFactoryImpl();
    static final RebuilderFactory RBF = new RebuilderFactoryImpl();
    static final long DEC1 = 1796119200000L;

    static String mail(String from, String to, String subject, String date, String body) {
        return "From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject + "\r\nDate: " + date + "\r\n\r\n" + body + "\r\n";
    }

    /**
     * The mails are dated a day apart, and checkStore finds them under docids DEC1, DEC1 + one day
     * and DEC1 + two days.
     */
    static final String[] MAILS = {
        mail("Ann Example <ann@example.org>", "bob@example.org", "Budget", "Tue, 1 Dec 2026 10:00:00 +0000", "the quarterly budget"),
        mail("Bob <bob@example.org>", "ann@example.org", "Lunch", "Wed, 2 Dec 2026 10:00:00 +0000", "pizza at noon"),
        mail("Carol <carol@sample.net>", "ann@example.org", "Re: Budget", "Thu, 3 Dec 2026 10:00:00 +0000", "budget approved"),
    };

    /** A new store holding MAILS, the first two tagged "work" and the second "urgent". */
    static Repository newStore(File dir) {
        RepositoryImpl.create(dir, RMF);
        Repository r = RepositoryImpl.open(dir, RBF, RMF);
        // Documents go in a NEWDOC transaction and tags in a separate CHANGETAGS one, each
        // committed before the next begins.
        r.beginTransaction(TransactionData.NEWDOC);
        for (int i = 0; i < MAILS.length; i++) {
            byte[] b = MAILS[i].getBytes();
            r.newDocument(new ByteArrayInputStream(b), "message/rfc822", "default", b.length, null, null, Long.MIN_VALUE);
        }
        r.commit();
        r.beginTransaction(TransactionData.CHANGETAGS);
        // The first two mails get work, and the second alone gets urgent.
        r.addTag(new long[] {DEC1, DEC1 + 86400000L}, "work");
        r.addTags(DEC1 + 86400000L, new String[] {"urgent"});
        r.commit();
        return r;
    }

    /** Asserts what newStore made. */
    static void checkStore(Repository r) throws Exception {
        // budget matches the first and third mails, newest docid first.
        assertArrayEquals(new long[] {DEC1 + 2 * 86400000L, DEC1}, r.getDocids("budget", null));
        assertArrayEquals(new long[] {DEC1 + 86400000L, DEC1}, r.getDocids("tag:work", null));
        // The only urgent mail is the second, which is also the only result.
        assertArrayEquals(new long[] {DEC1 + 86400000L}, r.getDocids("from:bob -tag:work | tag:urgent", null));
        // Tags come back in the order they were added.
        assertEquals(Arrays.asList(new String[] {"work", "urgent"}), Arrays.asList(r.getTags(DEC1 + 86400000L)));
        SummaryRec s = r.getSummaryRec(DEC1);
        assertEquals("Budget", s.getString("Subject"));
        // Sender holds only the display name from the From header.
        assertEquals("Ann Example", s.getString("Sender"));
        assertEquals("Budget", r.getSummary(DEC1).getString("Subject"));
        assertTrue(new String(readAll(r.getAsInputStream(DEC1 + 86400000L))).indexOf("pizza at noon") > 0);
    }

    static byte[] readAll(java.io.InputStream in) throws Exception {
        byte[] b = in.readAllBytes();
        in.close();
        return b;
    }

    /** Runs a check or rebuild to its end; returns how it ended. */
    static String await(RecordingListener l) throws Exception {
        synchronized (l) {
            while (l.mEnd == null) l.wait(30000);
        }
        return l.mEnd;
    }

    /**
     * Records how a check or rebuild ended and the minor problems it met; each ending callback
     * sets mEnd and calls notifyAll under the lock that await waits on.
     */
    static class RecordingListener extends SimpleProtocolProgressListener {
        String mEnd;
        final List mProblems = new ArrayList();

        public synchronized void done() {
            mEnd = "done";
            notifyAll();
        }

        public synchronized void cancelled() {
            mEnd = "cancelled";
            notifyAll();
        }

        public synchronized void reportFatalError(Throwable t) {
            t.printStackTrace();
            mEnd = "error: " + t;
            notifyAll();
        }

        /**
         * Minor problems are only collected; they do not end the wait.
         */
        public void reportMinorProblem(String msg, int[] values) {
            mProblems.add(msg);
        }
    }

    @Test
    public void storeKeepsDocumentsTagsAndIndexAcrossReopenAndDeletes() throws Exception {
        File dir = mTmp.newFolder();
        Repository r = newStore(dir);
        checkStore(r);
        r.close();
        // close leaves the files in place; delete later removes the store, so exists turns false.
        assertTrue(RepositoryImpl.exists(dir));
        r = RepositoryImpl.open(dir, RBF, RMF);
        checkStore(r);
        r.close();
        RepositoryImpl.delete(dir);
        assertFalse(RepositoryImpl.exists(dir));
    }

    @Test
    public void checkOfAGoodStoreEndsDone() throws Exception {
        File dir = mTmp.newFolder();
        newStore(dir).close();
        RecordingListener l = new RecordingListener();
        RepositoryImpl.check(dir.getPath(), l, RBF, RMF);
        assertEquals("done", await(l));
        // A good store ends done with no minor problem reported.
        assertEquals(new ArrayList(), l.mProblems);
    }

    @Test
    public void storeWithoutItsPageFileIsRebuiltFromItsDigests() throws Exception {
        File dir = mTmp.newFolder();
        newStore(dir).close();
        // With the page file and its log removed, the rebuild has only the folder's other files to
        // restore the documents, tags and index from.
        new File(dir, "master.pf").delete();
        new File(dir, "master.log").delete();
        RecordingListener l = new RecordingListener();
        RepositoryImpl.rebuild(dir.getPath(), l, RBF);
        assertEquals("done", await(l));
        Repository r = RepositoryImpl.open(dir, RBF, RMF);
        checkStore(r);
        r.close();
    }

    @Test
    public void interruptedRebuildIsUndoneAtTheNextOpen() throws Exception {
        final File dir = mTmp.newFolder();
        final File crashed = mTmp.newFolder();
        newStore(dir).close();
        // At the first step named Rebuilding documents, the folder is copied as a crash would
        // leave it, and the rebuild is stopped by an exception that ends in reportFatalError.
        RecordingListener l = new RecordingListener() {
            public void reportMajorStep(String step) {
                if (!step.startsWith("Rebuilding documents")) return;
                // The process dies here: what is on disk now is all the next open finds.
                try {
                    copy(dir, crashed);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                throw new RuntimeException("stop");
            }
        };
        RepositoryImpl.rebuild(dir.getPath(), l, RBF);
        assertTrue(await(l).startsWith("error"));
        // The copy still carries the rebuilder's marker file.
        assertTrue(new File(crashed, RepositoryRebuilder.MARKER).exists());
        Repository r = RepositoryImpl.open(crashed, RBF, RMF);
        // Opening the copy removes the marker and gives back the store as it was before the
        // rebuild.
        assertFalse(new File(crashed, RepositoryRebuilder.MARKER).exists());
        checkStore(r);
        r.close();
    }

    /**
     * Copies a folder tree recursively, replacing files already present.
     */
    static void copy(File from, File to) throws Exception {
        File[] files = from.listFiles();
        for (int i = 0; i < files.length; i++) {
            File t = new File(to, files[i].getName());
            if (files[i].isDirectory()) {
                t.mkdir();
                copy(files[i], t);
            } else {
                Files.copy(files[i].toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    @Test
    public void addressesOfMessagesAreOfferedUntilRemoved() throws Exception {
        File dir = mTmp.newFolder();
        Repository r = newStore(dir);
        // Suggestions match a prefix without regard to case and return the name together with the
        // address.
        assertEquals(Arrays.asList(new String[] {"Bob <bob@example.org>"}), Arrays.asList(r.guessAddress("bo", new String[0], 5)));
        assertEquals(Arrays.asList(new String[] {"Carol <carol@sample.net>"}), Arrays.asList(r.guessAddress("CA", new String[0], 5)));
        r.removeAddress("carol@sample.net");
        // A removed address is no longer offered, and the next open shows it stays gone.
        assertEquals(0, r.guessAddress("ca", new String[0], 5).length);
        r.close();
        r = RepositoryImpl.open(dir, RBF, RMF);
        assertEquals(0, r.guessAddress("ca", new String[0], 5).length);
        // ann occurs in all three mails, yet it is offered once.
        assertEquals(1, r.guessAddress("ann", new String[0], 5).length);
        r.close();
    }

    /**
     * The timeout fails the test if a refused call leaves the store unable to begin or commit the
     * next transaction.
     */
    @Test(timeout = 20000)
    public void aRefusedCallLetsTheNextCommitRun() throws Exception {
        Repository r = newStore(mTmp.newFolder());
        try {
            // A null personal address is refused with AddressUpdateException.
            r.updatePersonalAddress(null, new HashtableAList());
            fail();
        } catch (AddressUpdateException e) {
        }
        try {
            // A rename with one old name and no new one is refused with IllegalArgumentException.
            r.renameTags(new String[] {"work"}, new String[0]);
            fail();
        } catch (IllegalArgumentException e) {
        }
        // After both refusals, a tag transaction must still commit and its tag be found.
        r.beginTransaction(TransactionData.CHANGETAGS);
        r.addTag(new long[] {DEC1}, "later");
        r.commit();
        assertArrayEquals(new long[] {DEC1}, r.getDocids("tag:later", null));
        r.close();
    }
}
