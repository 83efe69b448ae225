/*
 * Combines subqueries under a boolean operator: tag 1001 prints as and, 1004 as or, and 1002 as
 * andnot, which must have exactly two operands. The operands sit in an array that callers walk
 * with subqueryLength and subqueryAt. Equality compares the operands in order, while the hash
 * ignores their order.
 */
package st.ata.mc.search.query;

import st.ata.util.X;

public class CompoundQuery extends Query {

    public CompoundQuery(int tag,
                         Query[] subqueries,
                         int lineno,
                         int colno,
                         int count) {
        super(tag, lineno, colno, count);
        X.checkargs(tag == 1001 ||
                    tag == 1004 ||
                    tag == 1002);
        // Only andnot is checked for arity; and and or accept an operand array of any length.
        X.check(tag != 1002 || subqueries.length == 2);
        this.subqueries = subqueries;
    }

    public boolean equals(Object obj) {
        if (obj == null ||
            ! obj.getClass().equals(getClass())) {
            return false;
        }
        CompoundQuery query = (CompoundQuery) obj;
        boolean result = (mTag == query.mTag &&
                          subqueries.length == query.subqueries.length);
        // Stops at the first unequal pair, and operand order matters, so (and a b) differs from
        // (and b a).
        for (int i = 0;
             result && i < subqueries.length;
             result &= subqueries[i].equals(query.subqueries[i]),
             i++);
        return result;
    }

    public int hashCode() {
        int result = 0;
        // Sums the subquery hashes and ignores order and tag; this stays consistent with equals
        // because equal compounds have pairwise equal operands.
        for (int i = 0; i < subqueries.length; i++) {
            result += subqueries[i].hashCode();
        }
        return result;
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        if (! zDebug) {
            if (mTag == 1001) {
                b.append("(and ");
            } else if (mTag == 1004) {
                b.append("(or ");
            } else if (mTag == 1002) {
                b.append("(andnot ");
            }
        } else {
            if (mTag == 1001) {
                b.append("(AND ");
            } else if (mTag == 1004) {
                b.append("(OR ");
            } else if (mTag == 1002) {
                b.append("(ANDNOT ");
            }
        }
        // Operands are appended back to back with no separator between them.
        for (int i = 0; i < subqueries.length; i++) {
            b.append(subqueries[i].toString());
        }
        b.append(")");
        return b.toString();
    }

    public Query subqueryAt(int n) {
        return subqueries[n];
    }

    public int subqueryLength() {
        return subqueries.length;
    }

    public void zCheck() {
        X.check(mTag == 1001 ||
                mTag == 1004 ||
                mTag == 1002);
        super.zCheck();
    }

    public Query[] subqueries;
}
