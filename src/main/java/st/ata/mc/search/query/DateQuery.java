/*
 * Abstract base for date-bound queries; it keeps the raw input text and declares getDate. As a
 * leaf it reports no subqueries, and subqueryAt throws for any index.
 */
package st.ata.mc.search.query;

import st.ata.util.X;

public abstract class DateQuery extends Query {

    protected DateQuery(int tag,
                        int lineno,
                        int colno,
                        int count,
                        String text) {
        super(tag, lineno, colno, count);
        mText = text;
    }

    public abstract long getDate();

    public Query subqueryAt(int n)
        throws ArrayIndexOutOfBoundsException {
        throw new ArrayIndexOutOfBoundsException(n);
    }

    public int subqueryLength() {
        return 0;
    }

    public void zCheck() {
        X.check(mTag == 1005 ||
                mTag == 1006);
    }

    public final String mText;
}
