/*
 * Builds a store of a page file, a tag manager and an IndexManagerImpl in a temporary folder,
 * indexes documents in two committed transactions, and runs queries against the indexes. open
 * wires the three parts in order and restarts each at a version, while begin and commit span all
 * three. The queries repeat after closing and reopening at version 2, showing the index is kept on
 * disk.
 */
package st.ata.mc.indexmgr;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.TagManager;
import st.ata.mc.repository.TagMap;
import st.ata.mc.search.ParsedQuery;
import st.ata.mc.summarymgr.SummaryManagerImplTest;
import st.ata.mc.tagmgr.TagManagerImpl;

public class IndexManagerImplTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    static final long DAY = 86400000L;
    /**
     * Docids here are millisecond times; the date query below places DEC1 before 3 Dec 2026 and
     * DEC1 + 4 days after it.
     */
    static final long DEC1 = 1796119200000L;

    /**
     * Delegates to SummaryManagerImplTest.doc with no tag ids; the docid also serves as object id
     * and creation time.
     */
    static DocPlus doc(long docid, String doctype, String text) {
        return SummaryManagerImplTest.doc(docid, doctype, text, new int[0]);
    }

    static String mail(String from, String subject, String body) {
        return "From: " + from + "\r\nTo: carol@example.org\r\nSubject: " + subject + "\r\n\r\n" + body + "\r\n";
    }

    private PageFile mPF;
    private TagManager mTM;
    private IndexManagerImpl mIM;

    /**
     * The tag manager comes from the page file's root, and the index manager reads tags through it
     * as a TagMap, so the page file must be opened and restarted first.
     */
    private void open(File dir, int vid) throws Exception {
        mPF = PageFileFactory.BUDDY_ALLOCATOR.open(dir, "master");
        mPF.restart(vid);
        mTM = TagManagerImpl.open(dir, mPF, mPF.getRoot());
        mTM.restart(vid);
        mIM = new IndexManagerImpl(dir, (TagMap) mTM);
        mIM.restart(vid);
    }

    private void begin() {
        mPF.beginTransaction(false);
        mTM.beginTransaction();
        mIM.beginTransaction();
    }

    /**
     * Every part prepares at vid before any commits, so if a prepare throws, none of the three
     * commits.
     */
    private void commit(int vid) {
        mTM.prepare(vid);
        mIM.prepare(vid);
        mPF.prepare(vid);
        mTM.commit();
        mIM.commit();
        mPF.commit();
    }

    /**
     * Compiles the query against an open IndexIterator and closes it once the docids are in hand;
     * results come back newest docid first.
     */
    private long[] query(String q) throws Exception {
        IndexIterator ii = mIM.getIndexes();
        long[] r = ParsedQuery.execute(new ParsedQuery(q, null).compile(ii));
        ii.close();
        return r;
    }

    @Test
    public void documentsAreFoundAcrossCommitAndReopen() throws Exception {
        File dir = mTmp.getRoot();
        // Creates the store: the page file at version 0, then the tag manager's root recorded in
        // one committed transaction, then the index manager's own files, all before open reads
        // them.
        PageFile pf = PageFileFactory.BUDDY_ALLOCATOR.create(dir, "master", 0);
        pf.restart(0);
        pf.beginTransaction(false);
        pf.setRoot(TagManagerImpl.create(dir, pf, 0));
        pf.prepare(0);
        pf.commit();
        pf.close();
        IndexManagerImpl.create(dir, 0);
        open(dir, 0);

        begin();
        mIM.newDocument(doc(DEC1, "message/rfc822", mail("Alice <alice@example.org>", "Budget review", "Quarterly budget numbers")));
        mIM.newDocument(doc(DEC1 + 4 * DAY, "message/rfc822", mail("Bob <bob@example.org>", "Lunch", "Pizza meeting")));
        mIM.newDocument(doc(DEC1 + 9 * DAY, "contact", "N: Doe;Jane\r\nEMAIL: jane@example.org\r\n\r\n"));
        // Tags go into the same transaction as the documents, through the tag manager that the
        // index manager reads.
        mTM.addTag(new long[] {DEC1}, "work");
        mTM.addTag(new long[] {DEC1 + 4 * DAY}, "$F_Inbox");
        commit(1);

        begin();
        mIM.newDocument(doc(DEC1 + 19 * DAY, "message/rfc822", mail("Dan <dan@example.org>", "Re: budget", "agreed")));
        commit(2);

        // Round 0 queries the live store; round 1 queries the same store reopened at version 2,
        // the last committed.
        for (int round = 0; round < 2; round++) {
            assertArrayEquals(new long[] {DEC1 + 19 * DAY, DEC1}, query("budget"));
            assertArrayEquals(new long[] {DEC1 + 4 * DAY}, query("from:bob"));
            assertArrayEquals(new long[] {DEC1}, query("subject:review"));
            assertArrayEquals(new long[] {DEC1 + 9 * DAY}, query("doctype:contact"));
            assertArrayEquals(new long[] {DEC1}, query("tag:work"));
            // folder:inbox matches the tag $F_Inbox.
            assertArrayEquals(new long[] {DEC1 + 4 * DAY}, query("folder:inbox"));
            assertArrayEquals(new long[] {DEC1 + 19 * DAY, DEC1 + 4 * DAY, DEC1}, query("-doctype:contact"));
            // The range holds the documents of DEC1 + 4 and + 9 days, but not DEC1 or DEC1 + 19
            // days.
            assertArrayEquals(new long[] {DEC1 + 9 * DAY, DEC1 + 4 * DAY}, query("after:3-dec-2026 before:15-dec-2026"));
            // A trailing * matches by prefix, finding pizza.
            assertArrayEquals(new long[] {DEC1 + 4 * DAY}, query("pizz*"));
            mIM.close();
            mTM.close();
            mPF.close();
            open(dir, 2);
        }
    }
}
