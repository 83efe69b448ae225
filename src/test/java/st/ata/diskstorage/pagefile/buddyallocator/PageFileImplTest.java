/*
 * Tests a page file built on a buddy allocator. Inside transactions, pages are allocated, then
 * written and read through PageBuffers that are checked out and checked back in. Each transaction
 * ends with prepare(vid) and then commit. reopen closes the file and restarts it at a chosen vid,
 * which is how the tests see what survived; zCheck and the factory's check run on the result. The
 * tests cover committed pages read back after reopen, a prepared but uncommitted transaction
 * redone only when the restart vid names it, and freed pages reused after many frees.
 */
package st.ata.diskstorage.pagefile.buddyallocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.mc.error.TransactionException;
import st.ata.util.X;

public class PageFileImplTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * The file is closed before the factory opens it again, and restart(vid) decides which
     * prepared state counts as committed.
     */
    private PageFile reopen(PageFile pf, int vid) {
        pf.close();
        PageFile again = PageFileFactory.BUDDY_ALLOCATOR.open(mTmp.getRoot(), "pf");
        again.restart(vid);
        return again;
    }

    /** Allocates a page of {@code kb} KB holding {@code value} and returns its pid. */
    private static long allocWith(PageFile pf, int kb, long value) {
        PageBuffer b = pf.alloc(kb);
        X.encodeLong(b.getData(), 0, value);
        b.checkIn(PageFile.CHECKIN);
        return b.getPid();
    }

    private static long read(PageFile pf, long pid) {
        // Checks the page out for READ and back in again, decoding the long before the check-in.
        PageBuffer b = pf.checkOut(pid, PageFile.READ);
        long v = X.decodeLong(b.getData(), 0);
        b.checkIn(PageFile.CHECKIN);
        return v;
    }

    @Test
    public void committedPagesReadBackAfterReopen() {
        PageFile pf = PageFileFactory.BUDDY_ALLOCATOR.create(mTmp.getRoot(), "pf", 0);
        pf.restart(0);
        try {
            // alloc before any beginTransaction must throw TransactionException.
            pf.alloc(1);
            throw new AssertionError("alloc outside a transaction");
        } catch (TransactionException expected) {
        }
        pf.beginTransaction(false);
        long a = allocWith(pf, 1, 11);
        // One 1 KB and one 4 KB page, so two allocation sizes are covered.
        long b = allocWith(pf, 4, 44);
        // The root pid is stored with the transaction and compared after reopen.
        pf.setRoot(a);
        pf.prepare(1);
        pf.commit();

        pf.beginTransaction(false);
        PageBuffer w = pf.checkOut(b, PageFile.WRITE);
        X.encodeLong(w.getData(), 0, 45);
        w.checkIn(PageFile.CHECKIN);
        // Other threads see the committed image until commit; this thread sees its own.
        assertEquals(45, read(pf, b));
        pf.prepare(2);
        pf.commit();

        pf = reopen(pf, 2);
        assertEquals(a, pf.getRoot());
        assertEquals(11, read(pf, a));
        assertEquals(45, read(pf, b));
        // Runs the factory's consistency check on the files for vid 2 while the file is still
        // open.
        assertTrue(PageFileFactory.BUDDY_ALLOCATOR.check(mTmp.getRoot(), "pf", 2));
        pf.zCheck();
    }

    @Test
    public void preparedTransactionIsRedoneOnlyForItsVid() {
        // The same crash scenario runs twice: restart names vid 1 on the first pass and vid 2 on
        // the second.
        for (int committedVid = 1; committedVid <= 2; committedVid++) {
            PageFile pf = PageFileFactory.BUDDY_ALLOCATOR.create(mTmp.getRoot(), "pf", 0);
            pf.restart(0);
            pf.beginTransaction(false);
            long a = allocWith(pf, 1, 1);
            pf.setRoot(a);
            pf.prepare(1);
            pf.commit();

            pf.beginTransaction(false);
            PageBuffer w = pf.checkOut(a, PageFile.WRITE);
            X.encodeLong(w.getData(), 0, 2);
            w.checkIn(PageFile.CHECKIN);
            // Allocating inside the prepared transaction lets the vid 2 pass check that new pages
            // come back as well.
            long b = allocWith(pf, 2, 22);
            pf.prepare(2);
            // The process dies here, before commit; the commit record names committedVid.
            pf = reopen(pf, committedVid);
            if (committedVid == 2) {
                assertEquals(2, read(pf, a));
                assertEquals(22, read(pf, b));
            } else {
                // With vid 1, only the first transaction counts, so page a still holds 1; page b
                // belongs only to transaction 2 and is not read.
                assertEquals(1, read(pf, a));
            }
            pf.zCheck();
            pf.close();
            // Deleting the files lets the next pass create a page file under the same name.
            PageFileFactory.BUDDY_ALLOCATOR.delete(mTmp.getRoot(), "pf");
        }
    }

    @Test
    public void freedPagesSpanSeveralFreeListPagesAndAreReused() {
        PageFile pf = PageFileFactory.BUDDY_ALLOCATOR.create(mTmp.getRoot(), "pf", 0);
        pf.restart(0);
        pf.beginTransaction(false);
        List pids = new ArrayList();
        // 600 pages of 1 KB; every other one, 300 in all, is freed in the next transaction.
        for (int i = 0; i < 600; i++) {
            pids.add(Long.valueOf(allocWith(pf, 1, i)));
        }
        pf.prepare(1);
        pf.commit();
        // File size after the allocations, the baseline for the growth check at the end.
        long length = new File(mTmp.getRoot(), "pf.pf").length();

        pf.beginTransaction(false);
        for (int i = 0; i < pids.size(); i += 2) {
            pf.free(((Long) pids.get(i)).longValue());
        }
        pf.prepare(2);
        pf.commit();
        pf = reopen(pf, 2);
        pf.zCheck();
        // Index 599 is odd and the loop freed only even indexes, so this page must still hold 599.
        assertEquals(599, read(pf, ((Long) pids.get(599)).longValue()));

        pf.beginTransaction(false);
        // 290 allocations, fewer than the 300 freed pages, so the file should need to grow by less
        // than 10 KB.
        for (int i = 0; i < 290; i++) {
            allocWith(pf, 1, -i);
        }
        pf.prepare(3);
        pf.commit();
        pf.zCheck();
        // The freed pages were reused: the file grew by a few free-list pages at most.
        assertTrue(new File(mTmp.getRoot(), "pf.pf").length() < length + 10 * 1024);
        pf.close();
    }
}
