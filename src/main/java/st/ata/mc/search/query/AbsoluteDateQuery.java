/*
 * Represents a leaf query that bounds results by one fixed instant, either after it (tag 1005) or
 * before it (tag 1006). DateParser builds these with an epoch-millisecond date.
 */
package st.ata.mc.search.query;

import st.ata.util.X;

public class AbsoluteDateQuery extends DateQuery {

    public AbsoluteDateQuery(int tag,
                             long date,
                             int lineno,
                             int colno,
                             int count,
                             String text) {
        super(tag, lineno, colno, count, text);
        X.checkargs(tag == 1005 ||
                    tag == 1006);
        mDate = date;
    }

    public long getDate() {
        return mDate;
    }

    public boolean equals(Object obj) {
        if (obj == null ||
            ! obj.getClass().equals(getClass())) {
            return false;
        }
        AbsoluteDateQuery other = (AbsoluteDateQuery) obj;
        // Only the tag and date are compared; the source text is ignored.
        return (mTag == other.mTag &&
                mDate == other.mDate);
    }


    public int hashCode() {
        // Folds the 64-bit date into 32 bits by XOR of its halves, so equal dates always hash
        // alike.
        return (int) (mDate ^ (mDate >>> 32));
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        if (! zDebug) {
            b.append((mTag == 1005) ? "(after" : "(before");
        } else {
            b.append((mTag == 1005) ? "(AFTER" : "(BEFORE");
        }
        b.append("-abs ");
        b.append(mDate);
        b.append(")");
        return b.toString();
    }

    final long mDate;
}
