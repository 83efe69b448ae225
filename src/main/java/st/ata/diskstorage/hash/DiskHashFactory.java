package st.ata.diskstorage.hash;

import st.ata.diskstorage.pagefile.PageFile;

/**
 * Creates and opens DiskHashes in a PageFile.
 */
public abstract class DiskHashFactory {

    /** Disk hashes kept in a B-tree of the buddy-allocator page file. */
    public static final DiskHashFactory BUDDY_ALLOCATOR = new BTreeDiskHash.Factory();

    /**
     * Creates a hash inside the page file's current transaction and returns its root pid.
     * {@code pageKB} is the page size; the bucket count and value length are sizing hints.
     */
    public abstract long create(PageFile pf, int pageKB, int buckets, int valueLen, long magic);

    /** As above; {@code initialDepth} is a sizing hint. */
    public abstract long create(PageFile pf, int pageKB, int buckets, int valueLen, long magic, int initialDepth);

    /**
     * Opens the hash whose root pid create returned.
     */
    public abstract DiskHash open(PageFile pf, long rootPid);
}
