package st.ata.util;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A map from 64-bit fingerprints to values.
 */
public class FPTable {

    private final HashMap mMap = new HashMap();

    public FPTable() {
    }

    /** Puts {@code v} under {@code fp}; returns the value it replaces, or null. */
    public Object put(long fp, Object v) {
        // Fingerprints differing only in their low 32 bits are separate keys here.
        return mMap.put(Long.valueOf(fp), v);
    }

    /** The high 32 bits of each key. */
    public int[] intKeyArray() {
        int[] a = new int[mMap.size()];
        int i = 0;
        for (Iterator it = mMap.keySet().iterator(); it.hasNext();) {
            // Keys that share their high 32 bits give the same int, so the array can hold
            // duplicates; its order follows the HashMap's.
            a[i++] = (int) (((Long) it.next()).longValue() >> 32);
        }
        return a;
    }
}
