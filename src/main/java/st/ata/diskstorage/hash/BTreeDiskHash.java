/*
 * Adapts a B-tree to the DiskHash interface, keeping each long key's Text value as BTreeTextData.
 * Get, put and remove go straight to the tree. Transaction calls are passed through, and the
 * IOExceptions from remove and beginTransaction are wrapped in FileWriteException. The nested
 * factory builds and opens the tree through the buddy-allocator B-tree factory, so the hash's root
 * pid is the tree's pid.
 */
package st.ata.diskstorage.hash;

import java.io.IOException;
import java.util.Map;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.btree.BTreeFactory;
import st.ata.diskstorage.btree.pagefile.BTreeLongKeyStream;
import st.ata.diskstorage.btree.pagefile.BTreeTextData;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.index.PostingStream;
import st.ata.util.Text;

/**
 * A DiskHash kept in a B-tree of Text values; its root pid is the B-tree's header pid.
 */
class BTreeDiskHash implements DiskHash {

    /**
     * One payload instance, handed to the B-tree factory by both create and open.
     */
    private static final BTreeData PAYLOAD = new BTreeTextData(new Text(""));

    private final BTree mTree;

    BTreeDiskHash(BTree tree) {
        mTree = tree;
    }

    public Text get(long key) {
        BTreeData d = mTree.get(key);
        // A missing key gives null; otherwise the stored data is cast back to BTreeTextData to
        // reach its Text.
        return d == null ? null : ((BTreeTextData) d).getText();
    }

    public void put(long key, Text value) {
        mTree.insert(key, new BTreeTextData(value));
    }

    public void remove(long key) {
        try {
            mTree.remove(key);
        } catch (IOException e) {
            throw new FileWriteException(0, e);
        }
    }

    public void toMap(Map map) {
        BTreeLongKeyStream keys = mTree.getKeyStream(null);
        // The key stream marks its end with PostingStream.MINDOCID. Each key found then costs a
        // separate get lookup in the tree.
        for (long k = keys.get(); k != PostingStream.MINDOCID; k = keys.next()) {
            map.put(Long.valueOf(k), get(k));
        }
        keys.close();
    }

    public void beginTransaction() {
        beginTransaction(false);
    }

    public void beginTransaction(boolean writethrough) {
        try {
            mTree.beginTransaction(writethrough);
        } catch (IOException e) {
            throw new FileWriteException(0, e);
        }
    }

    public void flush() {
        mTree.flush();
    }

    public void prepare(int vid) throws IOException {
        mTree.prepare(vid);
    }

    public void commit() {
        mTree.commit();
    }

    public void abort() {
        mTree.abort();
    }

    public void restart(int vid) {
    }

    public void restartMagic(long magic) {
        mTree.restartMagic(magic);
    }

    public void close() {
        mTree.close();
    }

    static class Factory extends DiskHashFactory {
        public long create(PageFile pf, int pageKB, int buckets, int valueLen, long magic) {
            // The bucket count and value length are not used, and pageKB is passed as both size
            // arguments of the tree.
            return BTreeFactory.BUDDY_ALLOCATOR.create(pf, PAYLOAD, pageKB, pageKB, magic);
        }

        public long create(PageFile pf, int pageKB, int buckets, int valueLen, long magic, int initialDepth) {
            // initialDepth is dropped, so both create methods build the same tree.
            return create(pf, pageKB, buckets, valueLen, magic);
        }

        public DiskHash open(PageFile pf, long rootPid) {
            return new BTreeDiskHash(BTreeFactory.BUDDY_ALLOCATOR.open(pf, PAYLOAD, rootPid));
        }
    }
}
