package st.ata.util;

import java.util.BitSet;

/**
 * A BitSet with a bit position into it.
 */
public class BitSetPointer {
    public BitSet mBs;
    /**
     * Public fields with no checks: mOffset may be any int, including one past the BitSet's
     * length.
     */
    public int mOffset;

    public BitSetPointer(BitSet bs, int offset) {
        mBs = bs;
        mOffset = offset;
    }
}
