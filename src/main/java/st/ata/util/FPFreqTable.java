package st.ata.util;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An open-addressing map from int fingerprints to int values, made for counting millions of
 * n-gram fingerprints. A value is first a frequency, and may later be overwritten with an
 * offset into a buffer.
 */
public class FPFreqTable {

    /**
     * Capacities stay powers of two, so slot can use a mask instead of a modulus.
     */
    private int[] mKeys = new int[1024];
    private int[] mValues = new int[1024];
    private boolean[] mUsed = new boolean[1024];
    private int mSize;

    /** The buffer and start fingerprint that mOffsets indexes, see calculateOffset. */
    private ByteBuffer mOffsetBuffer;
    private int mOffsetStart;
    private FPFreqTable mOffsets;

    public FPFreqTable() {
    }

    private int slot(int fp) {
        int mask = mKeys.length - 1;
        // >>> binds tighter than &, so the product is shifted and then masked; with 1024 slots the
        // mask is 1023.
        int i = (fp * 0x9E3779B9) >>> 7 & mask;
        // Linear probing stops at the key or at the first free slot; the table is never more than
        // half full, so a free slot always exists.
        while (mUsed[i] && mKeys[i] != fp) {
            i = (i + 1) & mask;
        }
        return i;
    }

    private void grow() {
        int[] keys = mKeys;
        int[] values = mValues;
        boolean[] used = mUsed;
        mKeys = new int[keys.length * 2];
        mValues = new int[keys.length * 2];
        mUsed = new boolean[keys.length * 2];
        for (int i = 0; i < keys.length; i++) {
            if (used[i]) {
                // Entries are placed again because their slots depend on the new mask.
                int j = slot(keys[i]);
                mUsed[j] = true;
                mKeys[j] = keys[i];
                mValues[j] = values[i];
            }
        }
    }

    private void put(int fp, int v, boolean add) {
        int i = slot(fp);
        if (mUsed[i]) {
            // Adding wraps on int overflow; overwriting replaces the old value.
            mValues[i] = add ? mValues[i] + v : v;
            return;
        }
        mUsed[i] = true;
        mKeys[i] = fp;
        mValues[i] = v;
        // Grows once more than half the slots are used; e.g. the 513th key in 1024 slots doubles
        // the table to 2048.
        if (++mSize * 2 > mKeys.length) grow();
    }

    /** Counts one more occurrence of {@code fp}. */
    public void incrFreq(int fp) {
        put(fp, 1, true);
    }

    /** Sets the value of {@code fp} to {@code v}. */
    public void overwriteFreq(int fp, int v) {
        put(fp, v, false);
    }

    /** The value of {@code fp} if it is present and start <= fp < end, else -1. */
    public int get(int fp, int start, int end) {
        // -1 marks absent, so a stored value of -1 cannot be told apart from no entry.
        return fp < start || fp >= end ? -1 : value(fp);
    }

    private int value(int fp) {
        int i = slot(fp);
        return mUsed[i] ? mValues[i] : -1;
    }

    /**
     * The position just after the header of {@code fp} in {@code buf}, which holds, from 0 to its
     * limit, the entries of the fingerprints from {@code startfp} on in iterator order, each a
     * header [fp int, freq int] followed by freq 8-byte slots. -1 if fp has no entry.
     */
    public int calculateOffset(int fp, ByteBuffer buf, int startfp) {
        // The offset index is rebuilt only when the buffer object or start fingerprint changes;
        // new content written into the same buffer is not noticed.
        if (mOffsets == null || mOffsetBuffer != buf || mOffsetStart != startfp) {
            mOffsets = new FPFreqTable();
            mOffsetBuffer = buf;
            mOffsetStart = startfp;
            // Each entry takes 8 header bytes plus 8 per unit of frequency; e.g. an entry with
            // freq 3 at pos 0 spans 32 bytes, so the next one starts at 32.
            for (int pos = 0; pos + 8 <= buf.limit(); pos += 8 + 8 * buf.getInt(pos + 4)) {
                mOffsets.overwriteFreq(buf.getInt(pos), pos + 8);
            }
        }
        return mOffsets.value(fp);
    }

    /** An iterator over the fingerprints in ascending signed order, reading values live. */
    public FPFreqIterator iterator() {
        // Arrays.sort on int compares signed values, so negative fingerprints come first.
        int[] keys = new int[mSize];
        int n = 0;
        for (int i = 0; i < mKeys.length; i++) {
            if (mUsed[i]) keys[n++] = mKeys[i];
        }
        Arrays.sort(keys);
        return new FPFreqIterator(keys);
    }

    /**
     * Walks the fingerprints present when it was made; {@link #advance} moves to the next one.
     */
    public class FPFreqIterator {
        private final int[] mFPs;
        private int mPos = -1;

        FPFreqIterator(int[] fps) {
            mFPs = fps;
        }

        /** Moves to the next fingerprint; false when there is none. */
        public boolean advance() {
            return ++mPos < mFPs.length;
        }

        public int getFP() {
            return mFPs[mPos];
        }

        public int getFreq() {
            // Reads the table now, so values overwritten after the iterator was made show here;
            // keys added later are not visited.
            return value(mFPs[mPos]);
        }
    }
}
