package st.ata.mc.search.query;

/**
 * The documents matching all of a first list of queries and none of a second.
 */
public class TwoListQuery extends Query {

    public TwoListQuery(Query[] l1, Query[] l2, int lineno, int colno, int count) {
        super(ANDNOT, lineno, colno, count);
        mList1 = l1;
        mList2 = l2;
    }

    /** The queries of the first list, then those of the second. */
    public Query subqueryAt(int n) {
        // Indexes past the first list go to the second. With lists of 2 and 3 queries, n = 3 is
        // mList2[1].
        return n < mList1.length ? mList1[n] : mList2[n - mList1.length];
    }

    public int subqueryLength() {
        return mList1.length + mList2.length;
    }

    public boolean equals(Object obj) {
        // The classes must be the same, so a subclass never equals a TwoListQuery.
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        }
        TwoListQuery query = (TwoListQuery) obj;
        return java.util.Arrays.equals(mList1, query.mList1) && java.util.Arrays.equals(mList2, query.mList2);
    }

    public int hashCode() {
        // The lists are weighted differently, so swapping them changes the hash, as it changes
        // equality.
        return java.util.Arrays.hashCode(mList1) + 31 * java.util.Arrays.hashCode(mList2);
    }

    public String toString() {
        StringBuffer b = new StringBuffer(zDebug ? "(ANDNOT (" : "(andnot (");
        for (int i = 0; i < mList1.length; i++) b.append(mList1[i]);
        b.append(")(");
        for (int i = 0; i < mList2.length; i++) b.append(mList2[i]);
        return b.append("))").toString();
    }

    public final Query[] mList1;
    public final Query[] mList2;
}
