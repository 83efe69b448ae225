/*
 * Tests a disk-backed hash stored in a buddy-allocator page file across three transactions and a
 * reopen. The first transaction creates the hash and keeps its root page id. The second puts 2000
 * keys, and the third removes one key and overwrites another. In each transaction the page file
 * begins first, and on prepare and commit the hash is called before the page file. After the page
 * file is closed and reopened at vid 3, the hash is reopened from the saved root and must hold
 * 1999 entries, without the removed key and with the new value.
 */
package st.ata.diskstorage.hash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.util.Text;

public class DiskHashTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void putGetRemoveSurviveCommitAndReopen() throws Exception {
        long magic = 39038160212447L;
        PageFile pf = PageFileFactory.BUDDY_ALLOCATOR.create(mTmp.getRoot(), "dh", 0);
        pf.restart(0);
        pf.beginTransaction(false);
        // Returns the root pid the hash is reopened from later; the same magic value is handed to
        // restartMagic after every open.
        long root = DiskHashFactory.BUDDY_ALLOCATOR.create(pf, 4, 64, -1, magic, 16);
        pf.prepare(1);
        pf.commit();

        DiskHash h = DiskHashFactory.BUDDY_ALLOCATOR.open(pf, root);
        h.restartMagic(magic);
        pf.beginTransaction(false);
        h.beginTransaction();
        // Keys are multiples of 1000003, so they are spread far apart rather than consecutive.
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
        // Removing key 7 and overwriting key 8 leaves 1999 of the 2000 keys, one of them with a
        // new value.
        h.remove(7 * 1000003L);
        h.put(8 * 1000003L, new Text("eight"));
        h.prepare(3);
        pf.prepare(3);
        h.commit();
        pf.commit();

        pf.close();
        pf = PageFileFactory.BUDDY_ALLOCATOR.open(mTmp.getRoot(), "dh");
        // Restarting at 3, the last committed vid, keeps both later transactions.
        pf.restart(3);
        DiskHash reopened = DiskHashFactory.BUDDY_ALLOCATOR.open(pf, root);
        reopened.restartMagic(magic);
        assertNull(reopened.get(7 * 1000003L));
        assertEquals("eight", reopened.get(8 * 1000003L).toString());
        assertEquals("v1999", reopened.get(1999 * 1000003L).toString());
        HashMap all = new HashMap();
        reopened.toMap(all);
        // 2000 puts minus the one removed key.
        assertEquals(1999, all.size());
        assertEquals("v3", all.get(Long.valueOf(3 * 1000003L)).toString());
    }
}
