package st.ata.diskstorage.btree.pagefile;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.SortedMap;

import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.util.X;

/**
 * One page of a BTreeImpl, decoded from its PageBuffer. Keys are kept in descending order.
 * <p>
 * Page layout (X encodings): type int at 0 (1 leaf, 2 index), entry count int at 4, bytes used
 * int at 8, 0 at 12, then the entries from byte 16 in key order. A leaf entry is the key long,
 * a length int unless the payload has a fixed length, and the value bytes. An index entry is a
 * separator key long and a child pid long; entry i covers the keys from its separator up to,
 * not including, the separator of entry i-1 (the first entry has no upper bound).
 * <p>
 * A split keeps the larger keys in the page and moves the smaller ones to a new page of the same
 * size, and reports RootInfo(smallest key kept, own pid, new pid).
 */
final class BTreePage {

    /**
     * The type field of the page header.
     */
    private static final int TYPE_LEAF = 1;
    private static final int TYPE_INDEX = 2;
    private static final int HEADER_SIZE = 16;
    private static final int INDEX_ENTRY_SIZE = 16;

    PageBuffer mPage;

    private BTreeImpl mBt;
    private PageFile mPageFile;
    private BTreeData mPayload;
    private boolean mIsLeaf;
    private boolean mDirty;
    private int mCount;
    /**
     * Replaced by allocate on every decode and init.
     */
    private long[] mKeys = new long[16];
    /** Values of a leaf. */
    private byte[][] mValues;
    /** Child pids of an index page. */
    private long[] mChildren;

    /**
     * Used by split and bulk loading, and always followed by init.
     */
    BTreePage() {
    }

    /** Decodes the page held in {@code page}. */
    BTreePage(BTreeImpl bt, PageBuffer page, BTreeData payload) {
        setup(bt, page, payload);
        byte[] b = page.getData();
        int type = X.decodeInt(b, 0);
        X.check(type == TYPE_LEAF || type == TYPE_INDEX, "not a btree page: " + page.getPid());
        mIsLeaf = type == TYPE_LEAF;
        int count = X.decodeInt(b, 4);
        allocate(count);
        int pos = HEADER_SIZE;
        for (int i = 0; i < count; i++) {
            mKeys[i] = X.decodeLong(b, pos);
            pos += 8;
            if (mIsLeaf) {
                // The length is read before pos moves past the length int, so this order must
                // stay.
                int len = valueLength(b, pos);
                if (!mPayload.isFixLen()) pos += 4;
                byte[] v = new byte[len];
                System.arraycopy(b, pos, v, 0, len);
                mValues[i] = v;
                pos += len;
            } else {
                mChildren[i] = X.decodeLong(b, pos);
                pos += 8;
            }
        }
        mCount = count;
    }

    /** Makes this an empty page over {@code page}. */
    void init(BTreeImpl bt, PageBuffer page, boolean isLeaf, BTreeData payload) {
        setup(bt, page, payload);
        mIsLeaf = isLeaf;
        mCount = 0;
        allocate(16);
        mDirty = true;
    }

    private void setup(BTreeImpl bt, PageBuffer page, BTreeData payload) {
        mBt = bt;
        if (bt != null) mPageFile = bt.mPageFile;
        mPage = page;
        mPayload = payload;
    }

    private int valueLength(byte[] b, int pos) {
        return mPayload.isFixLen() ? mPayload.getLength() : X.decodeInt(b, pos);
    }

    private void allocate(int n) {
        // At least 16 slots, so an empty page still has room to grow.
        n = Math.max(n, 16);
        mKeys = new long[n];
        if (mIsLeaf) {
            mValues = new byte[n][];
            mChildren = null;
        } else {
            mChildren = new long[n];
            mValues = null;
        }
    }

    private void ensureCapacity(int n) {
        if (n <= mKeys.length) return;
        // Grows at least by doubling: 16 slots full and 17 needed gives 32.
        int c = Math.max(n, mKeys.length * 2);
        long[] k = new long[c];
        System.arraycopy(mKeys, 0, k, 0, mCount);
        mKeys = k;
        if (mIsLeaf) {
            byte[][] v = new byte[c][];
            System.arraycopy(mValues, 0, v, 0, mCount);
            mValues = v;
        } else {
            long[] ch = new long[c];
            System.arraycopy(mChildren, 0, ch, 0, mCount);
            mChildren = ch;
        }
    }

    boolean isDirty() {
        return mDirty;
    }

    private int capacity() {
        // The bytes left for entries: a 4 KB page gives 4096 - 16 = 4080.
        return mPage.length() * PageBuffer.PAGE_1K - HEADER_SIZE;
    }

    private int entrySize(int i) {
        if (!mIsLeaf) return INDEX_ENTRY_SIZE;
        // Key long, length int unless fixed, then the value: a 20-byte variable value takes 8 + 4
        // + 20 = 32.
        return 8 + (mPayload.isFixLen() ? 0 : 4) + mValues[i].length;
    }

    private int bytes(int from, int to) {
        int n = 0;
        for (int i = from; i < to; i++) n += entrySize(i);
        return n;
    }

    /** Encodes the entries into the page buffer. */
    void write() {
        byte[] b = mPage.getData();
        int used = bytes(0, mCount);
        // insert splits an overfull page before writing, so this only fails if an entry cannot fit
        // at all.
        X.check(used <= capacity(), "btree page overflow");
        X.encodeInt(b, 0, mIsLeaf ? TYPE_LEAF : TYPE_INDEX);
        X.encodeInt(b, 4, mCount);
        // Counts entry bytes only, without the 16-byte header.
        X.encodeInt(b, 8, used);
        X.encodeInt(b, 12, 0);
        int pos = HEADER_SIZE;
        for (int i = 0; i < mCount; i++) {
            X.encodeLong(b, pos, mKeys[i]);
            pos += 8;
            if (mIsLeaf) {
                if (!mPayload.isFixLen()) {
                    X.encodeInt(b, pos, mValues[i].length);
                    pos += 4;
                }
                System.arraycopy(mValues[i], 0, b, pos, mValues[i].length);
                pos += mValues[i].length;
            } else {
                X.encodeLong(b, pos, mChildren[i]);
                pos += 8;
            }
        }
    }

    /** Checks the page buffer in, encoding the entries first if {@code writeFirst}. */
    void checkIn(int dispose, boolean writeFirst) {
        if (writeFirst) write();
        mPage.checkIn(dispose);
    }

    /** Writes a new root over the two halves of a split. */
    void encodeRootInfo(BTreeImpl.RootInfo ri) {
        X.check(!mIsLeaf);
        // The page's old entries are dropped; it becomes the new root.
        mCount = 0;
        // Entry 0 has no upper bound and takes the kept, larger keys from ri.mKey up.
        insertIndexEntry(0, ri.mKey, ri.mLeftPid);
        // Long.MIN_VALUE lets the new page cover every key below ri.mKey.
        insertIndexEntry(1, Long.MIN_VALUE, ri.mRightPid);
        mDirty = true;
    }

    /** The position of {@code key} in the descending keys, or -(insertion point + 1). */
    private int find(long key) {
        int lo = 0;
        int hi = mCount - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            // Keys are descending, so a larger key at mid sends the search right. With keys [9, 5,
            // 2], find(5) is 1 and find(7) is -2.
            if (mKeys[mid] > key) {
                lo = mid + 1;
            } else if (mKeys[mid] < key) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return -(lo + 1);
    }

    /** The index entry whose range holds {@code key}. */
    private int child(long key) {
        // The insertion point is the first separator below key, which is the entry whose range
        // holds it. With separators [100, 50, MIN_VALUE], key 70 gives entry 1.
        int i = find(key);
        if (i < 0) i = -(i + 1);
        // A key below the last separator goes to the last entry.
        return Math.min(i, mCount - 1);
    }

    private void insertIndexEntry(int i, long key, long pid) {
        ensureCapacity(mCount + 1);
        System.arraycopy(mKeys, i, mKeys, i + 1, mCount - i);
        System.arraycopy(mChildren, i, mChildren, i + 1, mCount - i);
        mKeys[i] = key;
        mChildren[i] = pid;
        mCount++;
    }

    private BTreePage checkOutChild(int i, int mode) {
        // Each checkout decodes the child again; the caller must check its buffer in.
        return new BTreePage(mBt, mPageFile.checkOut(mChildren[i], mode), mPayload);
    }

    /**
     * Puts {@code data} under {@code key}, replacing an earlier value, and writes and checks in
     * this page. Returns the split of this page, or null.
     */
    BTreeImpl.RootInfo insert(long key, BTreeData data) {
        if (mIsLeaf) {
            byte[] v = new byte[data.getLength()];
            // The value is copied out of data's array, so the page holds its own bytes.
            System.arraycopy(data.getBytes(), data.getStart(), v, 0, v.length);
            int i = find(key);
            if (i >= 0) {
                // An existing key keeps its slot and only its value changes.
                mValues[i] = v;
            } else {
                i = -(i + 1);
                ensureCapacity(mCount + 1);
                System.arraycopy(mKeys, i, mKeys, i + 1, mCount - i);
                System.arraycopy(mValues, i, mValues, i + 1, mCount - i);
                mKeys[i] = key;
                mValues[i] = v;
                mCount++;
            }
        } else {
            int i = child(key);
            // The child writes and checks itself in before returning.
            BTreeImpl.RootInfo ri = checkOutChild(i, PageFile.WRITE).insert(key, data);
            if (ri == null) {
                // Nothing below split, so this page is checked in without being encoded.
                mPage.checkIn(PageFile.CHECKIN);
                return null;
            }
            // The child kept the keys from ri.mKey up; the new page takes the rest of its range.
            long oldSep = mKeys[i];
            // Example: separator 50 split at 80 gives entry i at 80 (the child) and entry i+1 at
            // 50 (the new page).
            mKeys[i] = ri.mKey;
            mChildren[i] = ri.mLeftPid;
            insertIndexEntry(i + 1, oldSep, ri.mRightPid);
        }
        mDirty = true;
        // The split runs before the write, so only the kept entries are encoded here.
        BTreeImpl.RootInfo split = bytes(0, mCount) > capacity() ? split() : null;
        checkIn(PageFile.CHECKIN, true);
        return split;
    }

    /** Moves the smaller half of the entries to a new page. */
    private BTreeImpl.RootInfo split() {
        int total = bytes(0, mCount);
        // m stays between 1 and mCount - 1, so both halves keep at least one entry.
        int m = 1;
        while (m < mCount - 1 && bytes(0, m) < total / 2) m++;
        while (m > 1 && bytes(0, m) > capacity()) m--;
        while (m < mCount - 1 && bytes(m, mCount) > capacity()) m++;
        PageBuffer pb = mPageFile.alloc(mPage.length());
        BTreePage right = new BTreePage();
        right.init(mBt, pb, mIsLeaf, mPayload);
        // init copies the page file only from a non-null bt.
        right.mPageFile = mPageFile;
        // init gave the new page only 16 slots.
        right.ensureCapacity(mCount - m);
        System.arraycopy(mKeys, m, right.mKeys, 0, mCount - m);
        if (mIsLeaf) {
            System.arraycopy(mValues, m, right.mValues, 0, mCount - m);
            // Clears the moved slots so this page keeps no references to them.
            for (int i = m; i < mCount; i++) mValues[i] = null;
        } else {
            System.arraycopy(mChildren, m, right.mChildren, 0, mCount - m);
        }
        right.mCount = mCount - m;
        mCount = m;
        // The new page is finished here; the caller's insert writes this one.
        right.checkIn(PageFile.CHECKIN, true);
        // Keys are descending, so entry m - 1 holds the smallest key kept.
        return new BTreeImpl.RootInfo(mKeys[m - 1], mPage.getPid(), pb.getPid());
    }

    /** Removes {@code key} if present, and writes and checks in this page. */
    void remove(long key) {
        if (mIsLeaf) {
            int i = find(key);
            if (i >= 0) {
                System.arraycopy(mKeys, i + 1, mKeys, i, mCount - i - 1);
                System.arraycopy(mValues, i + 1, mValues, i, mCount - i - 1);
                // Clears the slot freed at the end.
                mValues[--mCount] = null;
                mDirty = true;
            }
        } else {
            // Index pages never change on remove; an emptied leaf stays in the tree.
            checkOutChild(child(key), PageFile.WRITE).remove(key);
        }
        // The page is encoded only if something changed.
        checkIn(PageFile.CHECKIN, mDirty);
    }

    /**
     * Visits the entries with start >= key >= end, or all entries if {@code fromBeginning}, in
     * descending order, until the visitor holds {@code max} entries (max < 0: no limit).
     */
    void search(long start, long end, BTreeImpl.Visitor v, int max, boolean fromBeginning) {
        if (mIsLeaf) {
            int i = 0;
            if (!fromBeginning) {
                i = find(start);
                // Starts at the first key not above start.
                if (i < 0) i = -(i + 1);
            }
            for (; i < mCount; i++) {
                if (max >= 0 && v.size() >= max) return;
                // Keys descend, so the first key below end ends the scan.
                if (!fromBeginning && mKeys[i] < end) return;
                BTreeData d = mPayload.createBTreeData(mValues[i], 0, mValues[i].length);
                d.setKey(mKeys[i]);
                v.put(mKeys[i], d);
            }
            return;
        }
        // Starts at the child whose range holds start.
        for (int i = fromBeginning ? 0 : child(start); i < mCount; i++) {
            if (max >= 0 && v.size() >= max) return;
            // Entry i holds keys below the separator of entry i-1; below end nothing is wanted.
            if (!fromBeginning && i > 0 && mKeys[i - 1] <= end) return;
            BTreePage c = checkOutChild(i, PageFile.READ);
            try {
                c.search(start, end, v, max, fromBeginning);
            } finally {
                // search does not check itself in, unlike insert and remove.
                c.mPage.checkIn(PageFile.CHECKIN);
            }
        }
    }

    /**
     * Bulk loading: adds {@code data} (null at the end) to the entries gathered in {@code buf}
     * for {@code cur}. When data is null or no longer fits, the gathered entries are written into
     * cur and a new page of the same size and kind is started with data. Returns the page now
     * gathering entries; cur is not checked in.
     */
    static BTreePage bulkloadPut(PageFile pf, BTreePage cur, BTreeData data, SortedMap buf) {
        if (data != null) {
            // A duplicate key replaces the earlier entry in buf.
            buf.put(Long.valueOf(data.getKey()), data);
            // Tentative: the entry stays only if everything in buf still fits.
            if (bulkSize(cur, buf) <= cur.capacity()) return cur;
            buf.remove(Long.valueOf(data.getKey()));
        }
        cur.mPageFile = pf;
        // cur's old entries are discarded; buf holds all of its entries.
        cur.mCount = 0;
        cur.ensureCapacity(buf.size());
        // Entries are placed in buf's iteration order, which must be descending key order for
        // find.
        for (Iterator it = buf.values().iterator(); it.hasNext();) {
            BTreeData d = (BTreeData) it.next();
            cur.mKeys[cur.mCount] = d.getKey();
            if (cur.mIsLeaf) {
                byte[] v = new byte[d.getLength()];
                System.arraycopy(d.getBytes(), d.getStart(), v, 0, v.length);
                cur.mValues[cur.mCount] = v;
            } else {
                // An index entry's data holds the child pid as a long at its start.
                cur.mChildren[cur.mCount] = X.decodeLong(d.getBytes(), d.getStart());
            }
            cur.mCount++;
        }
        cur.write();
        buf.clear();
        // At the end cur holds the last entries and is returned written but not checked in.
        if (data == null) return cur;
        BTreePage next = new BTreePage();
        next.init(cur.mBt, pf.alloc(cur.mPage.length()), cur.mIsLeaf, cur.mPayload);
        next.mPageFile = pf;
        // The entry that did not fit opens the next page.
        buf.put(Long.valueOf(data.getKey()), data);
        return next;
    }

    private static int bulkSize(BTreePage cur, SortedMap buf) {
        // Index entries have a fixed 16-byte size.
        if (!cur.mIsLeaf) return buf.size() * INDEX_ENTRY_SIZE;
        int n = 0;
        int overhead = 8 + (cur.mPayload.isFixLen() ? 0 : 4);
        for (Iterator it = buf.values().iterator(); it.hasNext();) {
            n += overhead + ((BTreeData) it.next()).getLength();
        }
        return n;
    }

    /** Checks the key order of this page and, for an index page, of its subtree. */
    void zCheck(boolean isRoot) {
        for (int i = 1; i < mCount; i++) {
            // Keys must be strictly descending, with no duplicates.
            X.check(mKeys[i - 1] > mKeys[i], "keys out of order in page " + mPage.getPid());
        }
        if (mIsLeaf) return;
        // Only the root index page must have entries.
        X.check(mCount > 0 || !isRoot, "empty index page");
        for (int i = 0; i < mCount; i++) {
            BTreePage c = checkOutChild(i, PageFile.READ);
            try {
                c.zCheck(false);
                if (c.mCount > 0) {
                    // A child's smallest key must not be below its separator.
                    X.check(c.mKeys[c.mCount - 1] >= mKeys[i], "key below its separator in page " + c.mPage.getPid());
                    // A child's largest key must be below the previous separator.
                    X.check(i == 0 || c.mKeys[0] < mKeys[i - 1], "key above its range in page " + c.mPage.getPid());
                }
            } finally {
                c.mPage.checkIn(PageFile.CHECKIN);
            }
        }
    }

    void zDump(PrintWriter out, String indent) {
        out.println(indent + (mIsLeaf ? "leaf " : "index ") + mPage.getPid() + " count " + mCount);
        for (int i = 0; i < mCount; i++) {
            if (mIsLeaf) {
                out.println(indent + "  " + mKeys[i] + " (" + mValues[i].length + " bytes)");
            } else {
                out.println(indent + "  >= " + mKeys[i] + " -> " + mChildren[i]);
            }
        }
    }
}
