/*
 * Exercises the page-file B-tree end to end: a tree is created inside a committed page-file
 * transaction, opened by its record id, filled and emptied over several transactions, reopened
 * from disk, and also built by bulk load. A TreeMap mirrors every insert and remove, and
 * checkContents compares the tree with it after each commit, both by lookup and through the
 * descending key stream. Each transaction begins on the page file and then the tree, and ends with
 * the tree's prepare and commit ahead of the page file's, both given the same rising number.
 */
package st.ata.diskstorage.btree.pagefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeFactory;
import st.ata.diskstorage.btree.RecordOutputStream;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.util.Text;

public class BTreeImplTest {

    static final long MAGIC = 4711L;
    static final BTreeTextData PAYLOAD = new BTreeTextData(new Text(""));

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private PageFile newPageFile() throws Exception {
        return PageFileFactory.BUDDY_ALLOCATOR.create(mTmp.getRoot(), "bt", 0);
    }

    /**
     * Builds a text whose length varies with the key, so records differ in size: the key, a colon
     * and |key| mod 40 letters, so key -43 gives "-43:abc" and key 40 gives "40:".
     */
    private static Text value(long key) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < (int) (Math.abs(key) % 40); i++) sb.append((char) ('a' + i % 26));
        return new Text(key + ":" + sb);
    }

    static void checkContents(BTree bt, TreeMap expected) {
        for (Iterator i = expected.entrySet().iterator(); i.hasNext();) {
            java.util.Map.Entry e = (java.util.Map.Entry) i.next();
            BTreeTextData d = (BTreeTextData) bt.get(((Long) e.getKey()).longValue());
            assertEquals(e.getValue().toString(), d.getText().toString());
        }
        // The key stream runs in descending order over exactly the expected keys.
        BTreeLongKeyStream keys = bt.getKeyStream(null);
        for (Iterator i = expected.descendingKeySet().iterator(); i.hasNext();) {
            assertEquals(((Long) i.next()).longValue(), keys.get());
            keys.next();
        }
        // The stream reports Long.MIN_VALUE once it has passed the smallest key, so this fails if
        // the tree holds any key the map lacks.
        assertEquals(Long.MIN_VALUE, keys.get());
        bt.zCheck();
    }

    @Test
    public void insertsAndRemovesAcrossCommitsSplitPages() throws Exception {
        PageFile pf = newPageFile();
        pf.restart(0);
        pf.beginTransaction(false);
        long rid = BTreeFactory.BUDDY_ALLOCATOR.create(pf, PAYLOAD, 1, 1, MAGIC);
        pf.prepare(1);
        pf.commit();
        BTree bt = BTreeFactory.BUDDY_ALLOCATOR.open(pf, PAYLOAD, rid);
        bt.restartMagic(MAGIC);

        // The fixed seed makes every run the same; keys fall in [-1500, 1499], so many repeat and
        // later inserts overwrite earlier ones.
        Random r = new Random(7);
        TreeMap expected = new TreeMap();
        for (int round = 0; round < 6; round++) {
            pf.beginTransaction(false);
            bt.beginTransaction();
            for (int i = 0; i < 800; i++) {
                long key = r.nextInt(3000) - 1500;
                // Removes start only from the fourth round, on about one step in three, once the
                // tree has grown over several commits.
                if (round > 2 && r.nextInt(3) == 0) {
                    bt.remove(key);
                    expected.remove(Long.valueOf(key));
                } else {
                    bt.insert(key, new BTreeTextData(value(key)));
                    expected.put(Long.valueOf(key), value(key));
                }
            }
            // Numbers 2 to 7 follow the 1 used when the tree was created.
            bt.prepare(round + 2);
            pf.prepare(round + 2);
            bt.commit();
            pf.commit();
            checkContents(bt, expected);
        }
        // Inside a transaction the key stream also holds the pending adds and leaves out the
        // pending removes, past its first buffer too.
        pf.beginTransaction(false);
        bt.beginTransaction();
        // Keys 1600 to 1629 and their negatives lie outside the random range, so they are all new
        // and sit at both ends of the key order.
        for (long key = 1600; key < 1630; key++) {
            bt.insert(key, new BTreeTextData(value(key)));
            expected.put(Long.valueOf(key), value(key));
            bt.insert(-key, new BTreeTextData(value(-key)));
            expected.put(Long.valueOf(-key), value(-key));
        }
        // floorKey(0) cannot be null here, as -1600 and below were just added; this removes the
        // largest key at or below zero.
        Long gone = (Long) expected.floorKey(Long.valueOf(0));
        bt.remove(gone.longValue());
        expected.remove(gone);
        checkContents(bt, expected);
        bt.prepare(8);
        pf.prepare(8);
        bt.commit();
        pf.commit();
        // 99999 lies outside every range inserted.
        assertNull(bt.get(99999));

        // nextWith skips to the largest key at or below its target.
        BTreeLongKeyStream keys = bt.getKeyStream(null);
        long target = 17;
        Long floor = (Long) expected.floorKey(Long.valueOf(target));
        // With 17 as target, nextWith returns 17 if it is present, else the next smaller key in
        // the map, and next then steps one key lower.
        assertEquals(floor.longValue(), keys.nextWith(target));
        assertEquals(((Long) expected.lowerKey(floor)).longValue(), keys.next());

        // A reopened page file and tree read the same pages.
        pf.close();
        pf = PageFileFactory.BUDDY_ALLOCATOR.open(mTmp.getRoot(), "bt");
        // Restarted with 8, the number of the last commit.
        pf.restart(8);
        BTree again = BTreeFactory.BUDDY_ALLOCATOR.open(pf, PAYLOAD, rid);
        again.restartMagic(MAGIC);
        // The reopened tree must show the same contents, so the last commit reached the file.
        checkContents(again, expected);
    }

    @Test
    public void bulkLoadThenInserts() throws Exception {
        PageFile pf = newPageFile();
        pf.restart(0);
        // The load runs in a transaction begun with true, unlike the later ones.
        pf.beginTransaction(true);
        RecordOutputStream ros = BTreeFactory.BUDDY_ALLOCATOR.getBulkOutputStream(pf, PAYLOAD, 1, 1);
        TreeMap expected = new TreeMap();
        // Keys are fed from 40000 down to 2 in steps of 2: 20000 records in descending order.
        for (long key = 40000; key > 0; key -= 2) {
            ros.put(key, new BTreeTextData(value(key)));
            expected.put(Long.valueOf(key), value(key));
        }
        // Write-through flushes put the pages on disk during the load.
        assertTrue(new java.io.File(mTmp.getRoot(), "bt.pf").length() > 200 * 1024);
        // close returns the value that createBulk turns into the tree's record id.
        long top = ros.close();
        long rid = BTreeFactory.BUDDY_ALLOCATOR.createBulk(pf, top, 1, 1, MAGIC);
        pf.prepare(1);
        pf.commit();

        BTree bt = BTreeFactory.BUDDY_ALLOCATOR.open(pf, PAYLOAD, rid);
        bt.restartMagic(MAGIC);
        checkContents(bt, expected);

        pf.beginTransaction(false);
        bt.beginTransaction();
        // From -5 in steps of 7 up to 40007, odd keys are new, even ones such as 2 and 16 are
        // already loaded, and -5 and 40007 lie past both ends of the loaded keys.
        for (long key = -5; key < 40010; key += 7) {
            bt.insert(key, new BTreeTextData(value(key)));
            expected.put(Long.valueOf(key), value(key));
        }
        bt.prepare(2);
        pf.prepare(2);
        bt.commit();
        pf.commit();
        checkContents(bt, expected);
    }
}
