/*
 * Implements a BTree over a PageFile in which each thread buffers its inserts and removes in a
 * thread-local BTreeXactInfo, and lookups merge that buffer with a search that starts from the
 * cached root page. flush replays the buffered entries into pages through the private insert and
 * remove. A root split there allocates a new root and records a pending HeaderInfo, which flush or
 * commit later adopts as mHeaderInfo. restartMagic must run before any lookup, because it reads
 * the header page and caches the root page and mMaxDataLength. Each thread must call
 * beginTransaction before insert or remove.
 */
package st.ata.diskstorage.btree.pagefile;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.TransactionException;
import st.ata.util.X;

class BTreeImpl implements BTree {
    private static final Logger LOGGER = Logger.getLogger(BTreeImpl.class.getName());

    protected PageFile mPageFile;
    protected HeaderInfo mHeaderInfo;
    /**
     * Holds this thread's BTreeXactInfo. beginTransaction sets it and commit and abort clear it;
     * when it is null, insert and remove throw TransactionException.
     */
    private ThreadLocal mXactInfo = new ThreadLocal();
    public static final char SPECIAL_CHAR = '$';
    /**
     * Page id of the header page; restartMagic reads it, and a root split rewrites the root pid
     * stored there.
     */
    private long mHeaderPid;
    /**
     * Half the data page size in bytes, set by restartMagic; insert asserts that data length stays
     * strictly below it.
     */
    private int mMaxDataLength;
    /**
     * Prototype handed to every HeaderInfo and BTreePage so stored entries can be decoded into
     * BTreeData.
     */
    private BTreeData mPayload;

    /** Creates a new Btree file(rid) based on pagefile.  The new file has
     2 pages(total): first page is header page which has root page
     id, index & data page sizes, and second is an empty page of
     data page. By adding an entry (or more) to the created Btree
     the root page will get dirty.

     @param pageFile underlying page file. It must be opened and within transaction.
     @param payload This object is used by Btree to create the begining
            of the fixlen or varlen data.
     @param dataPageSz data page size in KB, a power of two in 1..256
     @param idxPageSz index page size in KB, a power of two in 1..256
     @param magic used to distinguish the correct header page(rid)
     @return newly created recordID(header) of the BTree.
    */
    static long create(PageFile pageFile, BTreeData payload, int dataPageSz, int idxPageSz,
                                     long magic) {
        PageBuffer ipb = null;
        // The first data page becomes the initial root. It is initialised and written before the
        // header records its pid.
        ipb = pageFile.alloc(dataPageSz);
        BTreePage vpb = new BTreePage();
        vpb.init(null, ipb, true, payload);
        vpb.write();

        /* Initialize header page */
        PageBuffer header = pageFile.alloc(1);
        // The returned record id is the header's pid, not the root's; open and restartMagic locate
        // the tree through it.
        long rid = header.getPid();
        HeaderInfo.initHeader(magic, idxPageSz, dataPageSz, ipb.getPid(), header);
        ipb.checkIn(0);
        header.checkIn(1);
        return rid;
    }

    /**
     * Nothing is added to a header here; a new stream is built on each call.
     */
    static RecordOutputStreamImpl getBulkOutputStream(PageFile pageFile, BTreeData payload, int dataPageSz,
                                                      int idxPageSz) {
        return new RecordOutputStreamImpl(pageFile, payload, dataPageSz, idxPageSz, true);
    }

    /** Add a bare header page into pagefile and create a BTree with root page
      * corresponds to given toppage.

     @param pageFile underlying page file. It must be opened and within transaction.
     @param toppage page id corresponding to the root page of the new btree
     @param dataPageSz data page size in KB, a power of two in 1..256
     @param idxPageSz index page size in KB, a power of two in 1..256
     @param magic used to distinguish the correct header page(rid)
     @see #BTreeImpl(PageFile,BTreeData,long)
    */
    static long createBulk(PageFile pageFile, long toppage, int dataPageSz, int idxPageSz,
                                     long magic) {
        // Only a header page is allocated. toppage is stored as given, without any check, so it
        // must already name a root page in this page file.
        PageBuffer header = pageFile.alloc(1);
        long rid = header.getPid();
        HeaderInfo.initHeader(magic, idxPageSz, dataPageSz, toppage, header);
        header.checkIn(1);
        return rid;
    }

    /**
     *
     @param pageFile underlying page file. It must be opened.
     @param payload This object is used by Btree to create the begining
            of the fixlen or varlen data.
     @param rid recorde id of the BTree file.
     @return opened BTree (header not read yet), or null if the page file is not open.
    */
    static BTreeImpl open(PageFile pageFile, BTreeData payload, long rid) {
        // Returns null on a closed page file; BTreeFile's constructor stores the result without
        // checking it.
        if (pageFile.isOpen())
            return new BTreeImpl(pageFile, payload, rid);
        return null;
    }

    /**
     * The header is not read here, so mHeaderInfo stays null until restartMagic is called.
     */
    protected BTreeImpl(PageFile pageFile, BTreeData payload, long rid) {
        mHeaderPid = rid;
        mPageFile = pageFile;
        mPayload = payload;
    }

    long getHeaderPid() {
        return mHeaderPid;
    }

    void setHeaderPid(long hpid) {
        mHeaderPid = hpid;
    }

    public synchronized void remove(long key) throws IOException {
        // The removal is only recorded in the thread's buffer; pages change when flush replays it.
        BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
        if (xactInfo != null && xactInfo.mInsideXactn) {
            xactInfo.removeLocal(key);
            // When chkXactAndWriteBack(true) is false and chkFlush is true, the buffer is replayed
            // into pages and the page file flushed at once, rather than waiting for prepare.
            if (!xactInfo.chkXactAndWriteBack(true)) {
                if (xactInfo.chkFlush()) {
                    flush();
                    mPageFile.flush();
                }
            }
        } else {
            throw new TransactionException(TransactionException.E_OPERATION_OUTISIDE_TRANSACTION);
        }
    }

    public BTreeLongKeyStream getKeyStream(Object lock) {
        return new BTreeLongKeyStream(this, lock);
    }

    /**
     * IOException from the lookup is wrapped in an unchecked FileReadException with code 0.
     */
    public BTreeData get(long key) {
        Map results = new HashMap();
        try {
            get(key, results);
        } catch (IOException e) {
            throw new FileReadException(0, e);
        }
        if (results.size() > 0) {
            // A point lookup keys the map by that single key, so it can hold at most one entry.
            assert (results.size() == 1) : "key:" + key + " size:" + results.size();
            for(Iterator it = results.values().iterator(); it.hasNext();)
                return (BTreeData) it.next();
        }
        return null;
    }

    /**
     * Collects keys only, into the caller's array, and returns how many slots were filled.
     */
    protected int get(long start, long end, long[] results, boolean startFromBegining) throws IOException {
        Visitor visitor = new Visitor() {
                private int count = 0;
                public void put(long key, Object value) {
                    // Until the array is full, keys go into the next free slot.
                    if (count < results.length) {
                        results[count++] = key;
                        return;
                    }
                    // Full: the largest keys are kept, as the stream reads downward and fetches
                    // the keys below the smallest one kept later.
                    int min = 0;
                    // Once the array is full, each new key replaces the smallest kept key if it is
                    // larger. Example: length 2 and keys 5, 9, 7 give [5,9], and then 7 replaces
                    // 5, giving [7,9].
                    for (int i = 1; i < count; i++)
                        if (results[i] < results[min]) min = i;
                    if (key > results[min])
                        results[min] = key;
                }
                public void remove(long key) {
                    // A local delete overwrites the slot with Long.MIN_VALUE but does not lower
                    // count, so the returned size still includes that slot.
                    for(int i = 0; i < count; i++) {
                        if (results[i] == key)
                            results[i] = Long.MIN_VALUE;
                    }
                }
                public int size() {
                    return count;
                }
            };
        get(start, end, visitor, results.length, startFromBegining);
        return visitor.size();
    }

    /**
     * A single-key lookup is a range whose start and end are both key, with max -1 passed on to
     * the page search.
     */
    public void get(long key, Map results) throws IOException {
        get(key, key, results, -1, false);
    }

    protected void get(long start, long end, Map results, int max, boolean startFromBegining) throws IOException {
        // Results are keyed by boxed Long, so a local change to a key replaces the page value for
        // that key, and a local delete removes it.
        Visitor visitor = new Visitor() {
                public void put(long key, Object value) {
                    results.put(new Long(key), value);
                }
                public void remove(long key) {
                    results.remove(new Long(key));
                }
                public int size() {
                    return results.size();
                }
            };
        get(start, end, visitor, max, startFromBegining);
    }

    protected synchronized void get(long start, long end, Visitor results, int max, boolean startFromBegining)
            throws IOException {
        BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
        // Ranges run downward: start is the upper bound and end the lower, both inclusive.
        assert (start >= end) : "start:" + start + " end:" + end;
        // A point lookup inside a transaction is answered from the thread's buffer first. A
        // buffered delete returns nothing, without reading any page.
        if (start == end && !startFromBegining && xactInfo != null && xactInfo.mInsideXactn) {
            BTreeData data = xactInfo.getLocal(start);
            if (data != null) {
                if (!xactInfo.chkDeleted(data))
                    results.put(start, data);
                return;
            }
        }
        // The search starts from the cached root of mHeaderInfo (flag 0), not from any pending
        // header held by this thread.
        BTreePage fpb = mHeaderInfo.getRootPage(this, 0);
        fpb.search(start, end, results, max, startFromBegining);
        // Inside a transaction the thread's local changes in the range are merged; a point lookup
        // has already been answered from them above.
        if ((start == end && !startFromBegining) || xactInfo == null || !xactInfo.mInsideXactn) {
            return;
        }
        // With startFromBegining, every buffered key is merged whatever the range. Otherwise only
        // keys from end to start inclusive are merged. Example: start 10 and end 3 merge buffered
        // keys 3 through 10.
        Iterator val = xactInfo.mLocalAdds.keySet().iterator();

        if (!startFromBegining)
            val = xactInfo.mLocalAdds.subMap(new Long(end), true, new Long(start), true).keySet().iterator();
        while (val.hasNext()) {
            Long l = (Long) val.next();
            BTreeData t = (BTreeData) xactInfo.mLocalAdds.get(l);
            // Buffered entries override what the page search found, and buffered deletes remove
            // the key from the results.
            if (!xactInfo.chkDeleted(t))
                results.put(l, t);
            else
                results.remove(l);
        }
    }

    public synchronized void insert(long key, BTreeData data) {
        assert (data != null);
        BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
        if (xactInfo == null || !xactInfo.mInsideXactn)
            throw new TransactionException(TransactionException.E_OPERATION_OUTISIDE_TRANSACTION);

        // Example: a 4 KB data page gives mMaxDataLength 2048, so data up to 2047 bytes passes.
        assert (data.getLength() < mMaxDataLength) : ("dataLen:" + data.getLength() + " maxLen:" + mMaxDataLength);
        // Buffered only; this thread's later get sees it through the local merge before any page
        // is written.
        xactInfo.putLocal(key, data);
        if (!xactInfo.chkXactAndWriteBack(true))
            if (xactInfo.chkFlush()) {			// check self
                if (LOGGER.isLoggable(Level.FINER))
                    LOGGER.finer("Btree " + mHeaderInfo.mRootPid + " is write-through");
                flush();
                mPageFile.flush();
            }
    }

    /**
     * Applies one entry to the tree whose root comes from hdInfo, checking it out with flag 1.
     * hdInfo is the pending header when an earlier entry in the same flush already changed the
     * root.
     */
    private void insert(long key, BTreeData data, HeaderInfo hdInfo) {
        long pid = hdInfo.mRootPid;
        BTreePage fpb = hdInfo.getRootPage(this, 1);
        RootInfo ri = fpb.insert(key, data);
        // A non-null RootInfo means the root split. A new index page of mIdxPageSz is made the
        // root, holding the separator key and the two child pids.
        if (ri != null) {

            /* Add a new root page */
            PageBuffer root = mPageFile.alloc(mHeaderInfo.mIdxPageSz);
            BTreePage newRoot = new BTreePage();
            newRoot.init(this, root, false, data);
            newRoot.encodeRootInfo(ri);
            newRoot.write();

            /* Update header information */
            BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
            // A pending header with the new root pid is built from mHeaderInfo, whose page sizes
            // any pending header shares. The header page's stored root pid is rewritten at once.
            xactInfo.mNewHeaderInfo = HeaderInfo.copyToNewHeader(mHeaderInfo, root.getPid());
            PageBuffer header = mPageFile.checkOut(mHeaderPid, 1);
            ((HeaderInfo) xactInfo.mNewHeaderInfo).updateHeader(header);
            root.checkIn(0);
            header.checkIn(1);
            ((HeaderInfo) xactInfo.mNewHeaderInfo).setRootPage(this, root.getPid());

            // When hdInfo was an earlier pending header, its root buffer is checked in because
            // that header is now replaced.
            if (hdInfo != mHeaderInfo)
                hdInfo.mRoot.checkIn(0, false);
        }
        else if (fpb.isDirty()) {					// check it's child
            // With no split but a dirty root, a pending header keeps the same root pid and checks
            // the root out again. The header page is not rewritten, since the pid is unchanged.
            BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
            xactInfo.mNewHeaderInfo = HeaderInfo.copyToNewHeader(mHeaderInfo, pid);
            ((HeaderInfo) xactInfo.mNewHeaderInfo).setRootPage(this, pid);
            if (hdInfo != mHeaderInfo)
                hdInfo.mRoot.checkIn(0, false);
        }
    }

    private void remove(long key, HeaderInfo hdInfo) {
        long pid = hdInfo.mRootPid;
        BTreePage fpb = hdInfo.getRootPage(this, 1);
        fpb.remove(key);
        // Same as the no-split branch of insert: removal never creates a new root here.
        if (fpb.isDirty()) {					// check it's child
            BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
            xactInfo.mNewHeaderInfo = HeaderInfo.copyToNewHeader(mHeaderInfo, pid);
            ((HeaderInfo) xactInfo.mNewHeaderInfo).setRootPage(this, pid);
            if (hdInfo != mHeaderInfo)
                hdInfo.mRoot.checkIn(0, false);
        }
    }

    public void beginTransaction() {
        beginTransaction(false);
    }

    public synchronized void beginTransaction(boolean writethrough) {
        // The writethrough argument is replaced by the page file's own setting.
        writethrough = mPageFile.isInWriteThrough();
        // A new BTreeXactInfo replaces any earlier one for this thread, so buffered changes that
        // were never flushed are dropped.
        BTreeXactInfo xactI =
                new BTreeXactInfo(Thread.currentThread().getName(), writethrough);
        mXactInfo.set(xactI);
    }

    public synchronized void prepare(int vid) {
        // Preparing only replays this thread's buffer into pages.
        flush();
    }

    public synchronized void flush() {
        BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
        assert (xactInfo != null);
        assert (xactInfo.mLocalAdds != null);
        for(Iterator it = xactInfo.mLocalAdds.keySet().iterator(); it.hasNext();) {
            Long key = (Long) it.next();
            BTreeData data = (BTreeData) xactInfo.mLocalAdds.get(key);
            // Each entry is applied against the latest pending header, so a root split caused by
            // one entry is seen by the next.
            HeaderInfo hi = mHeaderInfo;
            if (xactInfo.mNewHeaderInfo != null)
                hi = (HeaderInfo) xactInfo.mNewHeaderInfo;
            if (!xactInfo.chkDeleted(data))
                insert(key.longValue(), data, hi);
            else
                remove(key.longValue(), hi);

        }
        // When chkXactAndWriteBack(true) is false, the pending header is adopted now and the
        // buffer refreshed. Otherwise both wait for commit.
        if (!xactInfo.chkXactAndWriteBack(true)) {
            if (xactInfo.mNewHeaderInfo != null) {
                // The old root buffer and the pending header's root are both checked in, and
                // setRootPage then checks the new root out again with flag 0 as the cached mRoot.
                mHeaderInfo.mRoot.checkIn(0, false);
                mHeaderInfo = (HeaderInfo) xactInfo.mNewHeaderInfo;
                mHeaderInfo.mRoot.checkIn(0, false);
                mHeaderInfo.setRootPage(this, mHeaderInfo.mRootPid);
            }
            xactInfo.refresh();
        }
    }

    public synchronized void commit() {
        // The thread must have called beginTransaction: the code dereferences xactInfo without a
        // null check.
        BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
        // Adopts the pending header only when chkXactAndWriteBack(true) is true. In the other case
        // flush has already adopted it.
        if (xactInfo.chkXactAndWriteBack(true)) {
            if (xactInfo.mNewHeaderInfo != null) {
                if (!((HeaderInfo) xactInfo.mNewHeaderInfo).mTrivial) {
                    mHeaderInfo.mRoot.checkIn(0, false);
                    mHeaderInfo = (HeaderInfo) xactInfo.mNewHeaderInfo;
                    mHeaderInfo.mRoot.checkIn(0, false);
                    mHeaderInfo.setRootPage(this, mHeaderInfo.mRootPid);
                    xactInfo.reset();
                }
                else { // filter it out
                    assert (false);
                }
            }
        }

        // Ends this thread's transaction whether or not a header was adopted.
        mXactInfo.set(null);
    }

    public void abort() {
        // Only the thread's buffer and pending header are dropped. Pages already written by
        // earlier flushes remain as they are.
        mXactInfo.set(null);
    }

    public void restart(int vid) {
    }

    /**
     * Reads the header page and asserts its magic. It caches the page sizes and the root page, and
     * derives mMaxDataLength. BTreeFile.restart calls it after the page file restarts.
     */
    public synchronized void restartMagic(long vMagic) {
        restart(0);
        PageBuffer header = mPageFile.checkOut(mHeaderPid, 0);
        mHeaderInfo = new HeaderInfo(mPayload);
        mHeaderInfo.readFromHeader(this, header, vMagic);
        mMaxDataLength = mHeaderInfo.mDataPageSz * 1024 / 2;
        header.checkIn(1);
    }

    public synchronized void close() {
    }

    public void zCheck() {
        // Checks from the cached root, so this thread's buffered and unflushed changes are not
        // seen.
        BTreePage root = mHeaderInfo.getRootPage(this, 0);
        root.zCheck(true);
    }

    public void zDump(PrintWriter out) {
        BTreePage rootBTreePage = mHeaderInfo.getRootPage(this, 0);
        out.println("rootBTreePage");
        rootBTreePage.zDump(out, "root");
    }

    /**
     * Sink for search results. Each lookup form above supplies its own way of storing or removing
     * keys.
     */
    interface Visitor {
        public void put(long key, Object value);
        public void remove(long key);
        public int size();
    }

    /**
     * Result of a root split: the separator key and the left and right child page ids, which
     * encodeRootInfo writes into the new root.
     */
    static class RootInfo {
        long mKey;
        long mLeftPid;
        long mRightPid;
        public RootInfo(long key, long leftPid, long rightPid) {
            mKey = key;
            mLeftPid = leftPid;
            mRightPid = rightPid;
        }
    }

    /**
     * In-memory copy of the header page. The magic is a long at byte 0, the index and data page
     * sizes are ints at bytes 8 and 12, and the root pid is a long at byte 16.
     */
    protected static class HeaderInfo {
        private static final int MAGIC_POS = 0;
        private static final int IDX_PAGE_SZ_POS = 8;
        private static final int DATA_PAGE_SZ_POS = 12;
        private static final int INDEX_PID_POS = 16;
        protected int mIdxPageSz;
        protected int mDataPageSz;
        protected BTreePage mRoot;
        protected long mRootPid;
        protected boolean mTrivial = false;
        BTreeData mPayload;
        public static void initHeader(long magic, int idxPageSz, int dataPageSz, long spbPid,
                                      PageBuffer header) {
            // Power-of-two check: 64 & 63 is 0 and passes, while 48 & 47 is 32 and fails.
            assert (idxPageSz > 0 && idxPageSz <= 256 && (idxPageSz & (idxPageSz - 1)) == 0);
            assert (dataPageSz > 0 && dataPageSz <= 256 && (dataPageSz & (dataPageSz - 1)) == 0);
            X.encodeLong(header.getData(), MAGIC_POS, magic);
            X.encodeInt(header.getData(), IDX_PAGE_SZ_POS, idxPageSz);
            X.encodeInt(header.getData(), DATA_PAGE_SZ_POS, dataPageSz);
            X.encodeLong(header.getData(), INDEX_PID_POS, spbPid);
        }

        public HeaderInfo(BTreeData payload) {
            mPayload = payload;
        }

        /**
         * Only the root pid is rewritten; the magic and the page sizes never change after
         * initHeader.
         */
        public void updateHeader(PageBuffer header) {
            X.encodeLong(header.getData(), INDEX_PID_POS, mRootPid);
        }

        public static HeaderInfo copyToNewHeader(HeaderInfo oHeader, long nindex) {
            return copyToNewHeader(oHeader, nindex, false);
        }

        /**
         * mRoot is not copied; callers set it afterwards with setRootPage.
         */
        public static HeaderInfo copyToNewHeader(HeaderInfo oHeader, long nindex, boolean trivial) {
            HeaderInfo hi = new HeaderInfo(oHeader.mPayload);
            assert (!trivial);
            hi.mRootPid = nindex;
            hi.mTrivial = trivial;
            hi.mIdxPageSz = oHeader.mIdxPageSz;
            hi.mDataPageSz = oHeader.mDataPageSz;
            return hi;
        }

        public void readFromHeader(BTreeImpl dh, PageBuffer header, long vMagic) {
            long magic = X.decodeLong(header.getData(), MAGIC_POS);
            assert (magic == vMagic) : "Magic number mismatch:" + magic;
            mIdxPageSz = X.decodeInt(header.getData(), IDX_PAGE_SZ_POS);
            mDataPageSz = X.decodeInt(header.getData(), DATA_PAGE_SZ_POS);
            mRootPid = X.decodeLong(header.getData(), INDEX_PID_POS);
            setRootPage(dh, mRootPid);
        }

        /**
         * Flag 0 returns the cached mRoot. Any other flag checks the root out with that flag and
         * wraps it in a new BTreePage on every call.
         */
        public BTreePage getRootPage(BTreeImpl bt, int flag) {
            if (flag == 0) {
                return mRoot;
            }
            long pid = mRootPid;
            assert (pid > 0) : "pid:" + pid;
            PageBuffer pb = bt.mPageFile.checkOut(pid, flag);
            BTreePage fpb = new BTreePage(bt, pb, mPayload);
            return fpb;
        }

        /**
         * The previous mRoot is replaced without being checked in, so callers check it in first,
         * as flush and commit do.
         */
        public void setRootPage(BTreeImpl bt, long rootPid) {
            long pid = rootPid;
            assert (pid > 0) : "pid:" + pid;
            PageBuffer pb = bt.mPageFile.checkOut(pid, 0);
            mRoot = new BTreePage(bt, pb, mPayload);
        }
    }

}
