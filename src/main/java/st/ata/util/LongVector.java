package st.ata.util;

import java.util.Arrays;

/**
 * A growable array of longs.
 */
public class LongVector {

    private long[] mData;
    private int mSize;

    public LongVector() {
        this(10);
    }

    public LongVector(int capacity) {
        // Always at least one slot, even for a capacity of zero or less.
        mData = new long[Math.max(capacity, 1)];
    }

    /** A vector holding a copy of {@code a}. */
    public LongVector(long[] a) {
        mData = new long[Math.max(a.length, 1)];
        System.arraycopy(a, 0, mData, 0, a.length);
        mSize = a.length;
    }

    public int size() {
        return mSize;
    }

    public long elementAt(int i) {
        // mData may be longer than mSize, so slots past the size are refused here. A negative
        // index fails on the array itself.
        if (i >= mSize) throw new ArrayIndexOutOfBoundsException(i);
        return mData[i];
    }

    private void ensureCapacity(int n) {
        if (n > mData.length) {
            // Doubling keeps a run of appends at amortized constant cost.
            long[] d = new long[Math.max(n, mData.length * 2)];
            System.arraycopy(mData, 0, d, 0, mSize);
            mData = d;
        }
    }

    public void addElement(long v) {
        ensureCapacity(mSize + 1);
        mData[mSize++] = v;
    }

    /** Removes the first element equal to {@code v}; false if there is none. */
    public boolean removeElement(long v) {
        for (int i = 0; i < mSize; i++) {
            if (mData[i] == v) {
                removeElementAt(i);
                return true;
            }
        }
        return false;
    }

    /** Removes the element at {@code i} and returns it. */
    public long removeElementAt(int i) {
        // Read first, so a bad index throws before anything is shifted.
        long v = elementAt(i);
        System.arraycopy(mData, i + 1, mData, i, mSize - i - 1);
        mSize--;
        return v;
    }

    public boolean contains(long v) {
        for (int i = 0; i < mSize; i++) {
            if (mData[i] == v) return true;
        }
        return false;
    }

    /** Truncates, or extends with zeros, to {@code n} elements. */
    public void setSize(int n) {
        ensureCapacity(n);
        // Slots past the old size can hold stale values from earlier removals or truncation, so
        // they are zeroed.
        if (n > mSize) Arrays.fill(mData, mSize, n, 0);
        mSize = n;
    }

    /**
     * a must have room for size() elements.
     */
    public void copyInto(long[] a) {
        System.arraycopy(mData, 0, a, 0, mSize);
    }

    /** A copy of the elements, of exactly {@link #size} length. */
    public long[] getElements() {
        long[] a = new long[mSize];
        copyInto(a);
        return a;
    }

    /** Inserts {@code v} before the first element smaller than it, keeping descending order. */
    public void insertElementDescending(long v) {
        int i = binarySearchDescending(0, mSize, v);
        // An equal element yields its own index, so v goes before its equal. Example: in {9, 7,
        // 5}, 6 gives -3, so index 2, giving {9, 7, 6, 5}.
        if (i < 0) i = -(i + 1);
        ensureCapacity(mSize + 1);
        System.arraycopy(mData, i, mData, i + 1, mSize - i);
        mData[i] = v;
        mSize++;
    }

    public void sortAscending() {
        LongArrays.sortAscending(mData, 0, mSize);
    }

    public void sortDescending() {
        LongArrays.sortDescending(mData, 0, mSize);
    }

    /** Removes adjacent duplicates, so that a sorted vector holds each value once. */
    public void removeDuplicates() {
        if (mSize == 0) return;
        int j = 1;
        for (int i = 1; i < mSize; i++) {
            // Example: {1, 1, 2, 2, 3} becomes {1, 2, 3} with size 3. Repeats that are not
            // adjacent stay.
            if (mData[i] != mData[j - 1]) mData[j++] = mData[i];
        }
        mSize = j;
    }

    /**
     * Binary search of the descending range [from, to) for {@code key}: its index, or
     * -(insertion point + 1), where the insertion point is the first element smaller than key.
     */
    public int binarySearchDescending(int from, int to, long key) {
        return LongArrays.binarySearchDescending(mData, key, from, to);
    }

    /** As {@link #binarySearchDescending}, by a sequential scan. */
    public int searchDescending(int from, int to, long key) {
        for (int i = from; i < to; i++) {
            if (mData[i] == key) return i;
            if (mData[i] < key) return -(i + 1);
        }
        // Every element in range is at least key, so the insertion point is to.
        return -(to + 1);
    }
}
