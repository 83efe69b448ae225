package st.ata.mc.indexmgr.te;

import java.util.Arrays;

/**
 * The block numbers that every one of the given iterators yields; with none given, every block
 * number from 0 on.
 */
public class AndBlockidIterator implements BlockidIterator {
    private final BlockidIterator[] mIterators;
    /** The last number each iterator yielded. */
    private final int[] mCurrent;
    /** The next common number, or -1. */
    private int mNext;

    public AndBlockidIterator(BlockidIterator[] iterators) {
        mIterators = iterators;
        mCurrent = new int[iterators.length];
        // -1 is below every number, so find(0) advances each iterator at least once.
        Arrays.fill(mCurrent, -1);
        mNext = find(0);
    }

    /** The least number from {@code id} on that every iterator yields, or -1. */
    private int find(int id) {
        for (int i = 0; i < mIterators.length; i++) {
            while (mCurrent[i] < id) {
                // If any iterator runs out, the intersection ends.
                if (!mIterators[i].hasNext()) return -1;
                mCurrent[i] = mIterators[i].next();
            }
            // An iterator past id raises the target, and i = -1 restarts the scan so earlier
            // iterators reach the new id. With iterators at 3 and 5, target 3 becomes 5.
            if (mCurrent[i] > id) {
                id = mCurrent[i];
                i = -1;
            }
        }
        return id;
    }

    public boolean hasNext() {
        return mNext >= 0;
    }

    public int next() {
        int id = mNext;
        // This looks one number ahead, so hasNext has nothing to do.
        mNext = find(id + 1);
        return id;
    }
}
