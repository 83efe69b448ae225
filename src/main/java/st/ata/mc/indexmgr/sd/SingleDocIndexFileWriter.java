package st.ata.mc.indexmgr.sd;

import java.io.IOException;
import java.util.Arrays;

/**
 * Gathers the term fingerprints posted for one document at a time; after {@link #endDoc} the
 * document's docid and its distinct terms, in ascending order, can be read.
 */
public class SingleDocIndexFileWriter {

    private int[] mTerms = new int[256];
    private int mCount;
    private long mDocid;

    public void startNewDoc() throws IOException {
        // Only the count is reset. The array is reused and its old entries are overwritten.
        mCount = 0;
    }

    public void post(int termFP) throws IOException {
        // The array doubles when full, from 256 to 512 to 1024 slots.
        if (mCount == mTerms.length) mTerms = Arrays.copyOf(mTerms, mCount * 2);
        mTerms[mCount++] = termFP;
    }

    public void endDoc(long docid) throws IOException {
        mDocid = docid;
    }

    public long getDocid() {
        return mDocid;
    }

    /** The distinct terms of the last document, ascending. */
    public int[] getTerms() {
        // This sorts a copy so the posted terms keep their order, then drops duplicates in place;
        // for example, 5, 3, 5 gives 3, 5.
        int[] t = Arrays.copyOf(mTerms, mCount);
        Arrays.sort(t);
        int n = 0;
        for (int i = 0; i < t.length; i++) {
            if (n == 0 || t[i] != t[n - 1]) t[n++] = t[i];
        }
        return Arrays.copyOf(t, n);
    }
}
