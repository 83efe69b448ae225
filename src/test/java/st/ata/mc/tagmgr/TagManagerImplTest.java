/*
 * Checks that tag changes committed in three versions survive closing and reopening the page file
 * and tag manager at version 3. It then runs a TagRebuilder over the same folder and a final
 * TagManagerImpl.check. Every step shares one temporary folder, the page file and the page id from
 * create.
 */
package st.ata.mc.tagmgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.mc.index.PostingStream;
import st.ata.mc.search.ParsedQuery;

public class TagManagerImplTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Collects each message given to reportMinorProblem, so the last assertion can require that
     * the rebuild and the check reported none.
     */
    private final List mProblems = new ArrayList();
    private final SimpleProtocolProgressListener mPPL = new SimpleProtocolProgressListener() {
        public void reportMinorProblem(String msg, int[] values) {
            mProblems.add(msg);
        }
    };

    interface Change {
        void apply(TagManagerImpl tm);
    }

    /**
     * Wraps a Change in one version. The page file begins its transaction before the tag manager
     * does, and at prepare and at commit the tag manager goes first, with vid as the version both
     * prepare under.
     */
    private static void commit(PageFile pf, TagManagerImpl tm, int vid, Change c) {
        pf.beginTransaction(false);
        tm.beginTransaction();
        c.apply(tm);
        tm.prepare(vid);
        pf.prepare(vid);
        tm.commit();
        pf.commit();
    }

    /**
     * Looks up the tag's id and runs its postings. The expected arrays show document ids coming
     * back highest first, e.g. {3, 1}.
     */
    private static long[] docs(TagManagerImpl tm, String tag) {
        PostingStream ps = tm.getDocids(new int[] {tm.getTagid(tag)});
        return ParsedQuery.execute(ps);
    }

    /**
     * The state after versions 1 to 3. "work" lost document 2 in version 2, "home" became "house"
     * on documents 1 to 3, and "urgent" was deleted, so getTagid gives -1 for both old names and
     * getAllTags lists only work then house.
     */
    private static void checkTags(TagManagerImpl tm) {
        assertArrayEquals(new long[] {3, 1}, docs(tm, "work"));
        assertArrayEquals(new long[] {3, 2, 1}, docs(tm, "house"));
        assertEquals(-1, tm.getTagid("home"));
        assertEquals(-1, tm.getTagid("urgent"));
        assertEquals(Arrays.asList(new String[] {"work", "house"}), Arrays.asList(tm.getAllTags()));
    }

    @Test
    public void tagChangesSurviveReopenAndPlayIntoTagDB() throws Exception {
        File dir = mTmp.getRoot();
        // Creates the page file at version 0; restart(0) must run before the first transaction.
        PageFile pf = PageFileFactory.BUDDY_ALLOCATOR.create(dir, "master", 0);
        pf.restart(0);
        pf.beginTransaction(false);
        // create runs inside a page file transaction, and the page id it returns is what open
        // needs, here and after the reopen.
        long pid = TagManagerImpl.create(dir, pf, 0);
        pf.prepare(0);
        pf.commit();
        TagManagerImpl tm = (TagManagerImpl) TagManagerImpl.open(dir, pf, pid);
        tm.restart(0);

        commit(pf, tm, 1, new Change() {
            public void apply(TagManagerImpl tm) {
                tm.addTags(new long[] {1, 2, 3}, new String[] {"work", "home"});
            }
        });
        commit(pf, tm, 2, new Change() {
            public void apply(TagManagerImpl tm) {
                tm.removeTag(new long[] {2}, "work");
                tm.addTag(new long[] {3}, "urgent");
                tm.renameTag("home", "house");
            }
        });
        int urgent = tm.getTagid("urgent");
        commit(pf, tm, 3, new Change() {
            public void apply(TagManagerImpl tm) {
                tm.deleteTag("urgent");
            }
        });
        checkTags(tm);
        assertEquals(0, ParsedQuery.execute(tm.getDocids(new int[] {urgent})).length);
        tm.close();
        pf.close();

        // Reopens from disk at the last committed version, 3, so checkTags now reads persisted
        // state.
        pf = PageFileFactory.BUDDY_ALLOCATOR.open(dir, "master");
        pf.restart(3);
        tm = (TagManagerImpl) TagManagerImpl.open(dir, pf, pid);
        tm.restart(3);
        checkTags(tm);

        // The rebuild plays the log into the TagDB and reads each document's tags from it.
        TagRebuilder rb = new TagRebuilder(dir, null, mPPL);
        rb.consolidate();
        int work = tm.getTagid("work");
        int house = tm.getTagid("house");
        assertArrayEquals(new int[] {work, house}, rb.getTagids(1));
        assertArrayEquals(new int[] {house}, rb.getTagids(2));
        assertArrayEquals(new int[] {work, house}, rb.getTagids(3));
        // The assertions expect tags.log to be gone while the rebuild is consolidated and back
        // after abort.
        assertTrue(!new File(dir, "tags.log").exists());
        rb.abort();
        assertTrue(new File(dir, "tags.log").exists());

        // With the rebuild aborted, check on version 3 must pass without adding to mProblems.
        assertTrue(TagManagerImpl.check(dir, 3, pf, pid, mPPL));
        assertEquals(new ArrayList(), mProblems);
    }
}
