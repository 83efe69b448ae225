package st.ata.util;

import java.util.Arrays;

/**
 * Sorting and searching of long arrays; ranges are [from, to).
 */
public final class LongArrays {

    private LongArrays() {}

    public static void sortAscending(long[] a, int from, int to) {
        Arrays.sort(a, from, to);
    }

    public static void sortDescending(long[] a, int from, int to) {
        // Sorts ascending, then reverses the range in place.
        Arrays.sort(a, from, to);
        for (int i = from, j = to - 1; i < j; i++, j--) {
            long t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    /** The index of {@code key} in the ascending range, or -(insertion point + 1). */
    public static int binarySearchAscending(long[] a, long key, int from, int to) {
        return Arrays.binarySearch(a, from, to, key);
    }

    /** The index of {@code key} in the descending range, or -(insertion point + 1). */
    public static int binarySearchDescending(long[] a, long key, int from, int to) {
        int lo = from;
        int hi = to - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even if lo + hi overflows.
            int mid = (lo + hi) >>> 1;
            long v = a[mid];
            if (v > key) {
                lo = mid + 1;
            } else if (v < key) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // Example: in {9, 7, 5, 3}, key 6 ends with lo 2, so the result is -3.
        return -(lo + 1);
    }
}
