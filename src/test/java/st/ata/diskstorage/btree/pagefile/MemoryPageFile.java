package st.ata.diskstorage.btree.pagefile;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.buddyallocator.PageBufferImpl;

/**
 * A PageFile in memory for the B-tree tests: one transaction at a time, whose written pages are
 * what that transaction reads, and which replace the committed pages at commit (or at flush in
 * write-through mode).
 */
public class MemoryPageFile implements PageFile {

    private final Map mCommitted = new HashMap();
    private Map mWrites;
    private HashSet mFreed;
    private long mNextUnit = 1;
    private long mRoot;
    private boolean mWriteThrough;

    class Page implements PageBuffer {
        long mPid;
        byte[] mData;

        Page(long pid, byte[] data) {
            mPid = pid;
            mData = data;
        }

        public int length() {
            return 1 << ((mPid & 15) - 1);
        }

        public long getPid() {
            return mPid;
        }

        public Long getLongPid() {
            return Long.valueOf(mPid);
        }

        public void setPid(long pid) {
            mPid = pid;
        }

        public byte[] getData() {
            return mData;
        }

        public void setData(byte[] data) {
            mData = data;
        }

        public void zero() {
            java.util.Arrays.fill(mData, (byte) 0);
        }

        public void checkIn(int dispose) {
        }

        public void freeBuffer() {
        }
    }

    public long getRoot() {
        return mRoot;
    }

    public void setRoot(long pid) {
        mRoot = pid;
    }

    public PageBuffer alloc(int size) {
        int code = Integer.numberOfTrailingZeros(size) + 1;
        long pid = (mNextUnit << 4) | code;
        mNextUnit += size;
        Page p = new Page(pid, new byte[size * 1024]);
        mWrites.put(Long.valueOf(pid), p);
        return p;
    }

    public void free(long pid) {
        mFreed.add(Long.valueOf(pid));
    }

    public PageBuffer checkOut(long pid, int mode) {
        Long key = Long.valueOf(pid);
        Page w = mWrites == null ? null : (Page) mWrites.get(key);
        if (w != null) return w;
        byte[] c = (byte[]) mCommitted.get(key);
        if (c == null) throw new IllegalStateException("no page " + pid);
        Page p = new Page(pid, (byte[]) c.clone());
        if (mode == WRITE) mWrites.put(key, p);
        return p;
    }

    public boolean isInWriteThrough() {
        return mWriteThrough;
    }

    public boolean isRestarted() {
        return true;
    }

    public boolean isOpen() {
        return true;
    }

    public void close() {
    }

    public void beginTransaction() {
        beginTransaction(false);
    }

    public void beginTransaction(boolean writeThrough) {
        mWriteThrough = writeThrough;
        mWrites = new HashMap();
        mFreed = new HashSet();
    }

    public void restart(int vid) {
    }

    public void recoveryRestart(boolean keepinuse) {
    }

    public void prepare(int vid) {
    }

    private void apply() {
        for (Iterator i = mWrites.values().iterator(); i.hasNext();) {
            Page p = (Page) i.next();
            mCommitted.put(Long.valueOf(p.mPid), p.mData.clone());
        }
        mCommitted.keySet().removeAll(mFreed);
        mWrites.clear();
    }

    public void flush() {
        if (mWriteThrough) apply();
    }

    public void commit() {
        apply();
        mWrites = null;
    }

    /** The number of pages committed. */
    int pageCount() {
        return mCommitted.size();
    }

    public void zCheck() {
    }

    public void zDump(PrintWriter out) {
    }

    public PageBufferImpl getBuffer(int size, boolean setTransaction) {
        throw new UnsupportedOperationException();
    }
}
