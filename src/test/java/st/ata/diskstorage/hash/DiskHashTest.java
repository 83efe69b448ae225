package st.ata.diskstorage.hash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;

import st.ata.diskstorage.btree.pagefile.MemoryPageFile;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.util.Text;

public class DiskHashTest {

    /** The page file the test runs on. */
    protected PageFile newPageFile() throws Exception {
        return new MemoryPageFile();
    }

    @Test
    public void putGetRemoveSurviveCommitAndReopen() throws Exception {
        long magic = 39038160212447L;
        PageFile pf = newPageFile();
        pf.restart(0);
        pf.beginTransaction(false);
        long root = DiskHashFactory.BUDDY_ALLOCATOR.create(pf, 4, 64, -1, magic, 16);
        pf.prepare(1);
        pf.commit();

        DiskHash h = DiskHashFactory.BUDDY_ALLOCATOR.open(pf, root);
        h.restartMagic(magic);
        pf.beginTransaction(false);
        h.beginTransaction();
        for (long k = 0; k < 2000; k++) {
            h.put(k * 1000003L, new Text("v" + k));
        }
        // A thread sees its own uncommitted puts.
        assertEquals("v5", h.get(5 * 1000003L).toString());
        h.prepare(2);
        pf.prepare(2);
        h.commit();
        pf.commit();

        pf.beginTransaction(false);
        h.beginTransaction();
        h.remove(7 * 1000003L);
        h.put(8 * 1000003L, new Text("eight"));
        h.prepare(3);
        pf.prepare(3);
        h.commit();
        pf.commit();

        DiskHash reopened = DiskHashFactory.BUDDY_ALLOCATOR.open(pf, root);
        reopened.restartMagic(magic);
        assertNull(reopened.get(7 * 1000003L));
        assertEquals("eight", reopened.get(8 * 1000003L).toString());
        assertEquals("v1999", reopened.get(1999 * 1000003L).toString());
        HashMap all = new HashMap();
        reopened.toMap(all);
        assertEquals(1999, all.size());
        assertEquals("v3", all.get(Long.valueOf(3 * 1000003L)).toString());
    }
}
