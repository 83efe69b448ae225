/*
 * Wraps one subquery under a tag that must be NOT or a selector, checked both when it is built and
 * again in zCheck. It shows itself to tree walkers as a node with one child, compares and hashes
 * by tag and subquery together, and prints as an s-expression headed by name(tag).
 */
package st.ata.mc.search.query;

import st.ata.util.X;

/**
 * Query over one subquery: a negation, or a selector such as from: or tag:.
 */
public class UnaryQuery extends Query {

    public UnaryQuery(int tag, Query subquery, int lineno, int colno, int count) {
        super(tag, lineno, colno, count);
        // Any tag other than NOT or a selector fails this argument check before the subquery is
        // stored.
        X.checkargs(tag == NOT || isSelector(tag));
        this.subquery = subquery;
    }

    public Query subqueryAt(int n) {
        if (n != 0) throw new ArrayIndexOutOfBoundsException(n);
        return subquery;
    }

    public int subqueryLength() {
        return 1;
    }

    public boolean equals(Object obj) {
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        }
        UnaryQuery query = (UnaryQuery) obj;
        return mTag == query.mTag && subquery.equals(query.subquery);
    }

    public int hashCode() {
        return mTag + 31 * subquery.hashCode();
    }

    /** The name of a tag in the s-expression form. */
    public static String name(int tag) {
        switch (tag) {
        case NOT: return "not";
        case SELBODY: return "body";
        case SELCOLLECTION: return "collection";
        case SELDOCTYPE: return "doctype";
        case SELFOLDER: return "folder";
        case SELFROM: return "from";
        case SELOBJECTID: return "objectid";
        case SELPERSON: return "person";
        case SELSUBJECT: return "subject";
        case SELTAG: return "tag";
        case SELTOCC: return "to-cc";
        // A tag with no name prints as its number, so toString still gives a readable head for it.
        default: return String.valueOf(tag);
        }
    }

    public String toString() {
        String head = "(" + name(mTag) + " ";
        // zDebug only upper-cases the head, e.g. "(NOT " instead of "(not "; the subquery prints
        // in its own form.
        return (zDebug ? head.toUpperCase() : head) + subquery + ")";
    }

    public void zCheck() {
        X.check(mTag == NOT || isSelector(mTag));
        super.zCheck();
    }

    public final Query subquery;
}
