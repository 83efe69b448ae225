package st.ata.diskstorage.btree.pagefile;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.mc.repository.TransactionalResource;
import st.ata.util.X;

/**
 * A BTreeFile is a combination of {@link st.ata.diskstorage.pagefile.PageFile PageFile}
 * and {@link st.ata.diskstorage.btree.pagefile.BTreeImpl BTreeImpl}:
 * a named BTree stored in a single pageFile. */
class BTreeFile implements TransactionalResource {
    /**
     * Checked against the header page on every restart; readFromHeader asserts that it matches.
     */
    private static final long SINGLE_TABLE_MAGIC = 595870380L;
    private PageFile mPageFile;
    private BTreeImpl mBTree;

    /**
     * Creates a new Btree corresponding to empty file with given name, dataPageSz (KB) data page size, idxPageSz (KB) index page size.
     @param dir  resource
     @param name unique and short name used as prefix in creating files.
     @param vid initial versionID
     @param dataPageSz data page size in KB, a power of two in 1..256
     @param idxPageSz index page size in KB, a power of two in 1..256
     @see st.ata.diskstorage.btree.pagefile.BTreeImpl
    */
    public static BTreeFile create(File dir, String name, BTreeData payload, int vid, int dataPageSz,
                                      int idxPageSz) throws IOException {
        PageFileFactory pfFactory = PageFileFactory.BUDDY_ALLOCATOR;
        // Creation runs as its own transaction: the empty tree is committed at vid, then the file
        // is closed and reopened so the returned object reads its header through restart.
        PageFile pageFile = pfFactory.create(dir, name, vid - 2);
        assert pfFactory.exists(dir, name) : "dir:" + dir + " name:" + name;
        pageFile.restart(vid - 2);
        pageFile.beginTransaction(false);
        long cid = BTreeImpl.create(pageFile, payload, dataPageSz, idxPageSz, SINGLE_TABLE_MAGIC);
        // The header page id becomes the page file root, which the constructor reads back through
        // getRoot.
        pageFile.setRoot(cid);
        pageFile.prepare(vid);
        pageFile.commit();
        pageFile.close();
        BTreeFile dh = BTreeFile.open(dir, name, payload);
        dh.restart(vid);
        return dh;
    }

    /** Tests whether the index associated with given name exists or not
      * @see st.ata.diskstorage.btree.pagefile.BTreeImpl
     */
    public static boolean exists(File dir, String name) {
        return PageFileFactory.BUDDY_ALLOCATOR.exists(dir, name);
    }

    public static boolean delete(File dir, String name) {
        return PageFileFactory.BUDDY_ALLOCATOR.delete(dir, name);
    }

    public static BTreeFile open(File dir, String name, BTreeData payload) throws IOException {
        if (PageFileFactory.BUDDY_ALLOCATOR.exists(dir, name)) {
            return new BTreeFile(dir, name, payload);
        }
        X.fail("DiskBTree doesn't exist");
        return null;
    }

    protected BTreeFile(File dir, String basename, BTreeData payload) throws IOException {
        mPageFile = PageFileFactory.BUDDY_ALLOCATOR.open(dir, basename);
        // The header is not read here; restart must run before get, insert or remove.
        mBTree = BTreeImpl.open(mPageFile, payload, mPageFile.getRoot());
    }

    /**
     * Returns the single value stored for key, or null if there is none.
     */
    public synchronized BTreeData get(long key) throws IOException {
        HashMap t = new HashMap();
        mBTree.get(key, t);
        if (t.size() > 0) {
            for(Iterator it = t.values().iterator(); it.hasNext();) {
                return (BTreeData) it.next();
            }
        }
        return null;
    }
    public synchronized void insert(long key, BTreeData value) throws IOException {
        mBTree.insert(key, value);
    }

    public synchronized void remove(long key) throws IOException {
        mBTree.remove(key);
    }

    public void beginTransaction() throws IOException {
        beginTransaction(false);
    }

    /**
     * The page file transaction must start first: BTreeImpl.beginTransaction ignores its argument
     * and reads write-through mode from the page file.
     */
    public synchronized void beginTransaction(boolean writethrough) throws IOException {
        mPageFile.beginTransaction(writethrough);
        mBTree.beginTransaction(writethrough);
    }

    /**
     * The tree writes its buffered changes into pages before the page file prepares, so those
     * pages belong to this version.
     */
    public synchronized void prepare(int vid) throws IOException {
        mBTree.prepare(vid);
        mPageFile.prepare(vid);
    }

    public synchronized void commit() throws IOException {
        mBTree.commit();
        mPageFile.commit();
    }

    /**
     * The page file is restarted before the header page is reread from it.
     */
    public synchronized void restart(int versionid) throws IOException {
        mPageFile.restart(versionid);
        mBTree.restartMagic(SINGLE_TABLE_MAGIC);
    }

    /**
     * Only the page file is closed; BTreeImpl.close does nothing.
     */
    public synchronized void close() throws IOException {
        mPageFile.close();
    }
    public void zCheck() {
        mBTree.zCheck();
        mPageFile.zCheck();
    }

    public void zDump(PrintWriter out) {
        mBTree.zDump(out);
        mPageFile.zDump(out);
    }

}
