package st.ata.diskstorage.pagefile.buddyallocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import st.ata.diskstorage.TruncatableLogFile;
import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.io.FileUtils;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.TransactionException;
import st.ata.util.Lock;
import st.ata.util.X;

/**
 * The page file of the buddy allocator: a data file {@code <name>.pf} of 1 KB units and a redo
 * log {@code <name>.log}.
 * <p>
 * Unit 0 (pid 1) is the header: magic long at 0, committed vid long at 8, root pid long at 16,
 * the allocator's state from 24. Units 1 to 10 head the allocator's free lists.
 * <p>
 * Each thread has its own transaction. A READ checkout returns the thread's own changed copy of
 * the page if it has one, else the committed image, shared and cached. A WRITE checkout, alloc
 * and free need a transaction; the pages they give stay private to it. prepare appends the
 * changed pages, the allocator's free-list pages and the new header to the redo log durably;
 * commit writes them in place and empties the log. restart(vid) redoes a logged transaction only
 * when it was prepared with that vid. In write-through mode (beginTransaction(true)) flush writes
 * the changed pages in place at once.
 */
final class PageFileImpl implements PageFileInfra {

    private static final String CLASSNAME = PageFileImpl.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CLASSNAME);

    /**
     * MAGIC marks the data file header; the other three mark the log and the start and end of a
     * prepared block.
     */
    private static final long MAGIC = 0x5061676546696c65L;
    private static final long LOG_MAGIC = 0x5061676552656c6fL;
    private static final long BLOCK_MAGIC = 0x426c6f636b426567L;
    private static final long BLOCK_END = 0x426c6f636b456e64L;
    private static final String DATA_SUFFIX = ".pf";
    private static final String LOG_SUFFIX = ".log";
    /**
     * Offset 0, length bits 1: a single 1 KB unit.
     */
    private static final long HEADER_PID = PageBufferImpl.pidValue(0, 1);
    private static final int VID_OFFSET = 8;
    private static final int ROOT_OFFSET = 16;
    private static final int ALLOCATOR_OFFSET = 24;
    private static final int CACHE_PAGES = 4096;
    /** The size of a TransactionalLogFile's header. */
    private static final int LOG_HEADER_SIZE = 512;

    private final File mDataFile;
    private final RandomAccessFile mData;
    private final RedoLog mLog;
    private final PageBufferPool mPool = new PageBufferPool(this);
    private final ThreadLocal mTxn = new ThreadLocal();
    /** Committed page images by pid, least recently used first. */
    private final Map mCache = new LinkedHashMap(256, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry e) {
            return size() > CACHE_PAGES;
        }
    };
    private PageFileBuddyAllocator mAllocator;
    private long mRoot;
    private int mVid;
    private boolean mRestarted;
    private boolean mOpen;

    /**
     * "rw" creates the data file if it does not exist.
     */
    private PageFileImpl(File dataDir, File logDir, String name, int vid) {
        mDataFile = new File(dataDir, name + DATA_SUFFIX);
        try {
            mData = new RandomAccessFile(mDataFile, "rw");
        } catch (IOException e) {
            throw new FileOpenException(0, e, mDataFile.getPath());
        }
        mLog = new RedoLog(logDir, name + LOG_SUFFIX, vid);
        mOpen = true;
    }

    /** The length in KB of the page {@code pid}: its low four bits n give 2^(n-1). */
    static int length(long pid) {
        // Example: low bits 3 give 1 << 2 = 4 KB.
        return 1 << (PageBufferImpl.lengthBits(pid) - 1);
    }

    /** Creates an empty page file at {@code vid}; it must be restarted before use. */
    static PageFile create(File dataDir, File logDir, String name, int vid) {
        // Both files are removed first, so the new file starts empty.
        delete(dataDir, logDir, name);
        PageFileImpl pf = new PageFileImpl(dataDir, logDir, name, vid);
        pf.mAllocator = new PageFileBuddyAllocator(pf);
        pf.mAllocator.create();
        byte[] hdr = new byte[PageBuffer.PAGE_1K];
        pf.mAllocator.encode(hdr, ALLOCATOR_OFFSET);
        pf.writeHeader(hdr, vid, PageBuffer.NULLPID);
        pf.writePage(HEADER_PID, hdr);
        pf.sync();
        // Reads the header back to set mVid and mRoot; mRestarted stays false.
        pf.readHeader();
        return pf;
    }

    static PageFile open(File dataDir, File logDir, String name) {
        PageFileImpl pf = new PageFileImpl(dataDir, logDir, name, 0);
        pf.readHeader();
        return pf;
    }

    /**
     * Disk reads and in-place writes are serialized on the page file itself, so the lock is not
     * needed.
     */
    static PageFile open(File dataDir, File logDir, String name, Lock lock) {
        return open(dataDir, logDir, name);
    }

    static boolean delete(File dataDir, File logDir, String name) {
        // A non-short-circuit & tries both deletes even when the first one fails.
        return deleteIfThere(new File(dataDir, name + DATA_SUFFIX)) & deleteIfThere(new File(logDir, name + LOG_SUFFIX));
    }

    private static boolean deleteIfThere(File f) {
        // A missing file counts as deleted.
        return !f.exists() || FileUtils.deleteWithRetry(f);
    }

    static boolean exists(File dataDir, File logDir, String name) {
        return new File(dataDir, name + DATA_SUFFIX).exists();
    }

    static boolean rename(File oldDir, String oldName, File newDir, String newName) {
        // If the data file rename fails, the log is not renamed.
        return FileUtils.renameToWithRetry(new File(oldDir, oldName + DATA_SUFFIX), new File(newDir, newName + DATA_SUFFIX))
            && FileUtils.renameToWithRetry(new File(oldDir, oldName + LOG_SUFFIX), new File(newDir, newName + LOG_SUFFIX));
    }

    /** Whether the page file holds {@code vid} as its committed version. */
    static boolean check(File dataDir, File logDir, String name, int vid) {
        File f = new File(dataDir, name + DATA_SUFFIX);
        // Only the magic, vid and root are read.
        byte[] hdr = new byte[ALLOCATOR_OFFSET];
        try {
            InputStream in = new FileInputStream(f);
            try {
                // A short read counts as no match.
                if (in.read(hdr) != hdr.length) return false;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
        return X.decodeLong(hdr, 0) == MAGIC && X.decodeLong(hdr, VID_OFFSET) == vid;
    }

    private void writeHeader(byte[] hdr, int vid, long root) {
        X.encodeLong(hdr, 0, MAGIC);
        X.encodeLong(hdr, VID_OFFSET, vid);
        X.encodeLong(hdr, ROOT_OFFSET, root);
    }

    private byte[] readHeader() {
        byte[] hdr = new byte[PageBuffer.PAGE_1K];
        readPage(HEADER_PID, hdr);
        if (X.decodeLong(hdr, 0) != MAGIC) {
            throw new DataCorruptionException("not a page file: " + mDataFile);
        }
        mVid = (int) X.decodeLong(hdr, VID_OFFSET);
        mRoot = X.decodeLong(hdr, ROOT_OFFSET);
        return hdr;
    }

    //////////////////// disk access

    private synchronized void readPage(long pid, byte[] b) {
        try {
            // Pids address 1 KB units.
            mData.seek(PageBufferImpl.offset(pid) * PageBuffer.PAGE_1K);
            int n = 0;
            while (n < b.length) {
                int r = mData.read(b, n, b.length - n);
                if (r < 0) break;
                n += r;
            }
            // Beyond the end of the file a page reads as zeros.
            java.util.Arrays.fill(b, n, b.length, (byte) 0);
        } catch (IOException e) {
            throw new FileReadException(0, e, mDataFile.getPath());
        }
    }

    private synchronized void writePage(long pid, byte[] b) {
        try {
            mData.seek(PageBufferImpl.offset(pid) * PageBuffer.PAGE_1K);
            // Always writes the pid's full length, so b must be at least that long.
            mData.write(b, 0, length(pid) * PageBuffer.PAGE_1K);
        } catch (IOException e) {
            throw new FileWriteException(0, e, mDataFile.getPath());
        }
    }

    private synchronized void sync() {
        try {
            mData.getFD().sync();
        } catch (IOException e) {
            throw new FileWriteException(0, e, mDataFile.getPath());
        }
    }

    public synchronized long getDataLength() {
        try {
            return mData.length();
        } catch (IOException e) {
            throw new FileReadException(0, e, mDataFile.getPath());
        }
    }

    public synchronized void setTail(long units) {
        try {
            mData.setLength(units * PageBuffer.PAGE_1K);
        } catch (IOException e) {
            throw new FileWriteException(0, e, mDataFile.getPath());
        }
    }

    /** An uncached copy of the committed page {@code pid}. */
    public PageBufferImpl readPage(long pid) {
        PageBufferImpl b = mPool.getBuffer(length(pid), false);
        b.setPid(pid);
        readPage(pid, b.getData());
        return b;
    }

    public PageBufferImpl getBuffer(int sizeKB, boolean zero) {
        return mPool.getBuffer(sizeKB, zero);
    }

    public void freeBuffer(PageBufferImpl buffer) {
        mPool.freeBuffer(buffer);
    }

    //////////////////// pages

    private PageFileTransaction txn() {
        return (PageFileTransaction) mTxn.get();
    }

    private PageFileTransaction checkTxn() {
        PageFileTransaction t = txn();
        if (t == null) {
            throw new TransactionException(TransactionException.E_OPERATION_OUTISIDE_TRANSACTION);
        }
        return t;
    }

    /**
     * Synchronized because a get on the access-ordered cache also changes it.
     */
    private synchronized PageBufferImpl committed(long pid) {
        Long key = Long.valueOf(pid);
        PageBufferImpl b = (PageBufferImpl) mCache.get(key);
        if (b == null) {
            b = new PageBufferImpl(this, length(pid));
            b.setPid(pid);
            readPage(pid, b.getData());
            mCache.put(key, b);
        }
        return b;
    }

    public PageBuffer checkOut(long pid, int mode) {
        X.checkstate(mRestarted);
        PageFileTransaction t = txn();
        Long key = Long.valueOf(pid);
        // A page freed in this transaction cannot be checked out again.
        if (t != null && t.deletedPages().contains(key)) {
            throw new PageFileException(PageFileException.E_CHECK_OUT_DELETED);
        }
        PageBufferImpl own = t == null ? null : t.getWriteBuffer(key);
        // The thread's own copy is returned for both READ and WRITE.
        if (own != null) return own;
        if (mode == READ) {
            PageBufferImpl b = committed(pid);
            // Counts the reader; checkIn releases the count.
            b.allocCopy();
            return b;
        }
        // A WRITE checkout needs a transaction; this also makes t non-null below.
        checkTxn();
        PageBufferImpl b = mPool.getBuffer(length(pid), false);
        b.setPid(pid);
        // A private copy: the cached committed image is not changed until commit.
        System.arraycopy(committed(pid).getData(), 0, b.getData(), 0, b.getData().length);
        t.setWriteBuffer(b);
        t.changedPage(b);
        return b;
    }

    /** A changed page stays in its transaction; a read copy is let go, and evicted if asked. */
    public void checkIn(PageBufferImpl b, int dispose) {
        // A buffer with a writer belongs to a transaction and stays in it, whatever dispose asks.
        if (b.getWriter() != null) {
            mAllocator.chkDeletePending(b.getLongPid());
            return;
        }
        synchronized (this) {
            if (b.getNumCopies() > 0) b.freeCopy();
            // Evicts only if the cache still holds this very buffer.
            if (dispose == EVICT && mCache.get(b.getLongPid()) == b) mCache.remove(b.getLongPid());
        }
    }

    public PageBuffer alloc(int size) {
        PageFileTransaction t = checkTxn();
        PageBufferImpl b = mAllocator.alloc(size);
        t.allocatedPage(b.getPid());
        t.setWriteBuffer(b);
        t.changedPage(b);
        return b;
    }

    public void free(long pid) {
        PageFileTransaction t = checkTxn();
        mAllocator.deletePending(pid);
        t.deletedPage(pid);
        Long key = Long.valueOf(pid);
        // A freed page is neither logged nor written at commit.
        t.mChangedPages.remove(key);
        t.mWritingPages.remove(key);
    }

    public long getRoot() {
        PageFileTransaction t = txn();
        // A root set in this thread's transaction hides the committed one.
        return t != null && t.getRoot() != PageBuffer.NULLPID ? t.getRoot() : mRoot;
    }

    public void setRoot(long pid) {
        checkTxn().setRoot(pid);
    }

    //////////////////// transactions

    public boolean isInWriteThrough() {
        PageFileTransaction t = txn();
        return t != null && t.mWritethrough;
    }

    public boolean isRestarted() {
        return mRestarted;
    }

    public boolean isOpen() {
        return mOpen;
    }

    public void beginTransaction() {
        beginTransaction(false);
    }

    public void beginTransaction(boolean writeThrough) {
        X.checkstate(mRestarted);
        // One transaction per thread.
        if (txn() != null) {
            throw new TransactionException(TransactionException.E_ALREADY_IN_TRANSACTION);
        }
        mTxn.set(new PageFileTransaction(writeThrough));
    }

    /** In write-through mode, writes the changed pages in place and lets them go. */
    public void flush() {
        PageFileTransaction t = txn();
        if (t == null || !t.mWritethrough) return;
        synchronized (this) {
            for (Iterator i = t.mWritingPages.values().iterator(); i.hasNext();) {
                PageBufferImpl b = (PageBufferImpl) i.next();
                // Written in place without the log; dropping the cached image makes later READs
                // read the disk.
                writePage(b.getPid(), b.getData());
                mCache.remove(b.getLongPid());
                // Pages already flushed are not logged again at prepare.
                t.mChangedPages.remove(b.getLongPid());
                i.remove();
            }
        }
    }

    public void prepare(int vid) {
        PageFileTransaction t = checkTxn();
        // All WRITE checkouts must have been checked in.
        X.checkstate(t.getState() == PageFileTransaction.OPEN && t.checkWritesCheckedIn());
        // Runs before the encode, so the logged header carries the allocator's state after this
        // transaction.
        mAllocator.prepare(t);
        byte[] hdr = new byte[PageBuffer.PAGE_1K];
        mAllocator.encode(hdr, ALLOCATOR_OFFSET);
        writeHeader(hdr, vid, getRoot());
        mLog.beginTransaction();
        // appendOnPrepare reads these three fields, so they must be set before mLog.prepare.
        mLog.mPages = t.changedPages();
        mLog.mHeader = hdr;
        mLog.mBlockVid = vid;
        mLog.prepare(vid);
        t.setState(PageFileTransaction.PREPARED);
    }

    public void commit() {
        PageFileTransaction t = checkTxn();
        if (t.getState() != PageFileTransaction.PREPARED) {
            throw new TransactionException(TransactionException.E_COMMIT_WITHOUT_PREPARE);
        }
        synchronized (this) {
            for (Iterator i = t.changedPages().values().iterator(); i.hasNext();) {
                PageBufferImpl b = (PageBufferImpl) i.next();
                // Pages go in place before the header, and one sync covers both. Until the log is
                // emptied, a restart can redo the same block.
                writePage(b.getPid(), b.getData());
            }
            writePage(HEADER_PID, mLog.mHeader);
            sync();
            mAllocator.commit(t);
            mAllocator.clearDeletePending(t.deletedPages());
            // The transaction's copies become the committed images.
            for (Iterator i = t.mWritingPages.values().iterator(); i.hasNext();) {
                PageBufferImpl b = (PageBufferImpl) i.next();
                // Without a writer, the buffer is handled as a shared committed image.
                b.setWriter(null);
                mCache.put(b.getLongPid(), b);
            }
            // Freed pages must not be served from the cache.
            mCache.keySet().removeAll(t.deletedPages());
            mVid = mLog.mBlockVid;
            mRoot = X.decodeLong(mLog.mHeader, ROOT_OFFSET);
        }
        // Lets the committed pages go from the log.
        mLog.mPages = null;
        mLog.commit(true, true);
        t.setState(PageFileTransaction.COMMITTED);
        // Lets this thread begin a new transaction.
        mTxn.set(null);
    }

    /**
     * Ends this thread's unprepared transaction: its changed pages are dropped and its frees
     * undone. The pages it allocated stay out of use until the next restart.
     */
    public void abort() {
        PageFileTransaction t = txn();
        // With no transaction there is nothing to undo.
        if (t != null) mAllocator.forgetDeletePending(t.deletedPages());
        mTxn.set(null);
    }

    public void restart(int vid) {
        restart(vid, false);
    }

    /** Restarts with whatever transaction the log holds last. */
    public void recoveryRestart(boolean keepinuse) {
        // keepinuse is not used; latest makes the last whole block be redone whatever its vid.
        restart(mVid, true);
    }

    /**
     * Redoes the transaction in the log if it was prepared with {@code vid} (any, if latest),
     * then reads the header and the allocator's state.
     */
    private synchronized void restart(int vid, boolean latest) {
        // Clears only the calling thread's transaction.
        mTxn.set(null);
        // redo in postRestart reads these fields.
        mLog.mRestartVid = vid;
        mLog.mRestartLatest = latest;
        mLog.restart(vid, latest);
        // Cleared after the redo, which may have rewritten cached pages.
        mCache.clear();
        byte[] hdr = readHeader();
        mAllocator = new PageFileBuddyAllocator(this);
        mAllocator.decode(hdr, ALLOCATOR_OFFSET);
        mAllocator.initialize();
        mRestarted = true;
    }

    public synchronized void close() {
        // A second close does nothing.
        if (!mOpen) return;
        mOpen = false;
        mCache.clear();
        try {
            mData.close();
        } catch (IOException e) {
            throw new FileWriteException(0, e, mDataFile.getPath());
        }
    }

    public void zCheck() {
        mAllocator.zCheck();
    }

    public void zDump(PrintWriter out) {
        out.println("pagefile " + mDataFile + " vid " + mVid + " root " + mRoot);
        mAllocator.zDump(out);
    }

    /**
     * The redo log. A prepare appends one block: BLOCK_MAGIC, the vid, the page count, each page
     * as its pid, byte count and bytes, and BLOCK_END. Restart redoes a whole block whose vid is
     * the one asked for, and then empties the log.
     */
    private final class RedoLog extends TruncatableLogFile {
        Map mPages;
        byte[] mHeader;
        int mBlockVid;
        int mRestartVid;
        boolean mRestartLatest;

        RedoLog(File dir, String name, int vid) {
            super(dir, name, LOG_MAGIC, vid);
        }

        public boolean appendOnPrepareHasChanges() {
            return true;
        }

        public void appendOnPrepare(OutputStream out) throws IOException {
            byte[] b = new byte[16];
            X.encodeLong(b, 0, BLOCK_MAGIC);
            X.encodeInt(b, 8, mBlockVid);
            // One more for the header page, which ends the block.
            X.encodeInt(b, 12, mPages.size() + 1);
            out.write(b);
            for (Iterator i = mPages.values().iterator(); i.hasNext();) {
                PageBufferImpl p = (PageBufferImpl) i.next();
                appendPage(out, p.getPid(), p.getData());
            }
            appendPage(out, HEADER_PID, mHeader);
            X.encodeLong(b, 0, BLOCK_END);
            // The end marker takes only 8 bytes.
            out.write(b, 0, 8);
        }

        private void appendPage(OutputStream out, long pid, byte[] data) throws IOException {
            byte[] b = new byte[12];
            X.encodeLong(b, 0, pid);
            X.encodeInt(b, 8, data.length);
            out.write(b);
            out.write(data);
        }

        public void initPerThreadVariable() {
        }

        public void updateInMemOnCommit() {
        }

        public void postRestart() {
            // The log body follows its 512-byte header; a 512-byte log has nothing to redo.
            byte[] log = new byte[(int) (getLogLength() - LOG_HEADER_SIZE)];
            if (log.length > 0) {
                try {
                    RandomAccessFile raf = new RandomAccessFile(mFile, "r");
                    try {
                        raf.seek(LOG_HEADER_SIZE);
                        raf.readFully(log);
                    } finally {
                        raf.close();
                    }
                } catch (IOException e) {
                    throw new FileReadException(0, e, mFile.getPath());
                }
                redo(log);
                // The log is emptied whether the block was redone or dropped.
                truncateFile(mFile);
            }
        }

        /** Writes the pages of the last whole block in {@code log}, if its vid is wanted. */
        private void redo(byte[] log) {
            int start = -1;
            int pos = 0;
            // Find the last block that ends with BLOCK_END.
            while (pos + 16 <= log.length && X.decodeLong(log, pos) == BLOCK_MAGIC) {
                int p = pos + 16;
                int count = X.decodeInt(log, pos + 12);
                for (int i = 0; i < count && p + 12 <= log.length; i++) {
                    // A page record takes 12 + its byte count: 4108 for a 4 KB page.
                    p += 12 + X.decodeInt(log, p + 8);
                }
                if (p + 8 > log.length || X.decodeLong(log, p) != BLOCK_END) break;
                start = pos;
                pos = p + 8;
            }
            if (start < 0) return;
            int vid = X.decodeInt(log, start + 8);
            if (vid != mRestartVid && !mRestartLatest) {
                LOGGER.info("dropping the transaction prepared at " + vid + " from " + mFile);
                return;
            }
            LOGGER.info("redoing the transaction prepared at " + vid + " from " + mFile);
            int count = X.decodeInt(log, start + 12);
            pos = start + 16;
            for (int i = 0; i < count; i++) {
                long pid = X.decodeLong(log, pos);
                int len = X.decodeInt(log, pos + 8);
                byte[] data = new byte[len];
                System.arraycopy(log, pos + 12, data, 0, len);
                // The logged bytes are the page's full length, as writePage needs.
                writePage(pid, data);
                pos += 12 + len;
            }
            // The allocator's tail is the data file's end.
            byte[] hdr = new byte[PageBuffer.PAGE_1K];
            readPage(HEADER_PID, hdr);
            // The allocator's state begins with the tail in 1 KB units; the data file is cut or
            // extended to it.
            setTail(X.decodeLong(hdr, ALLOCATOR_OFFSET));
            sync();
        }
    }
}
