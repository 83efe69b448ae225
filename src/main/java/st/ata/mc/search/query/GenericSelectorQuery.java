/*
 * Wraps a subquery under a named selector: tag 1011 for tag selectors, which may carry a prefix
 * and an enum of allowed values, and tag 1012 for term selectors. The enum is a flat array of
 * (name, suffix, negate) triples, as built by KeywordExtendedRecognizer. selectee turns a word
 * into the prefixed value to search for, and negated reports whether that value's triple asks for
 * negation. Both reject a word that matches no enum name.
 */
package st.ata.mc.search.query;

import java.util.Arrays;

import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.util.Text;
import st.ata.util.X;

public class GenericSelectorQuery extends UnaryQuery {

    public GenericSelectorQuery(int tag,
                                String selectorText,
                                String prefix,
                                String[] mEnum,
                                Query subquery,
                                int lineno,
                                int colno,
                                int count) {
        super(tag, subquery, lineno, colno, count);
        X.checkargs(tag == 1011 ||
                    tag == 1012);
        mSelector = selectorText;
        mPrefix = prefix;
        this.mEnum = mEnum;
    }

    /**
     * Two selectors are equal when tag, subquery, mSelector, mPrefix and mEnum all match.
     */
    public boolean equals(Object obj) {
        if (obj == null ||
            ! obj.getClass().equals(getClass())) {
            return false;
        }
        GenericSelectorQuery query = (GenericSelectorQuery) obj;
        return (mTag == query.mTag &&
                subquery.equals(query.subquery) &&
                same(mSelector, query.mSelector) &&
                same(mPrefix, query.mPrefix) &&
                Arrays.equals(mEnum, query.mEnum));
    }

    /**
     * Treats two nulls as equal and otherwise defers to equals.
     */
    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        // Hashes only the subquery; equal selectors have equal subqueries, so this stays
        // consistent with equals.
        return subquery.hashCode();
    }

    public boolean negated(WordQuery wq)
        throws QuerySyntaxErrorException {
        // With no enum there is nothing to negate, so the result is false.
        if (mEnum != null) {
            /*
             * If this value contains wild-card, return false.
             * This means no special meaning, e.g. the enum
             * field could be negated, but the value
             * contains a * which must be taken literally.
             */
            if (wq.text.indexOf("*") >= 0) {
                return false;
            }
            /*
             * The enum holds (name, suffix, negate) triples;
             * search for a matching name.
             */
            for (int i = 0; i + 2 < mEnum.length; i+= 3) {
                if (mEnum[i].equalsIgnoreCase(wq.text)) {
                    // Boolean.valueOf yields true only for "true" in any case;
                    // KeywordExtendedRecognizer stores either "true" or "false".
                    return Boolean.valueOf(mEnum[i+2]).booleanValue();
                }
            }
            final String msg =
                    "Unknown value:" + wq.text +
                    " for selector:" + mSelector;
            throw new QuerySyntaxErrorException(msg,
                                                wq.mParseLineno,
                                                wq.mParseColno,
                                                wq.mParseCount);
        }
        return false;
    }

    public String selector() {
        return mSelector;
    }

    public String selectee(WordQuery wq)
        throws QuerySyntaxErrorException {
        String suffix = null;
        // With no enum the word is used as is, so prefix "tag:" and word "x" give "tag:x".
        if (wq.text == null ||
            mEnum == null) {
            suffix = wq.text;
        } else {
            // A wildcard word is kept unchanged as long as Text.matchWildCard matches it against
            // at least one enum name; it is checked, not expanded.
            if (wq.text.indexOf("*") >= 0) {
                Text pattern = new Text(wq.text);
                for (int i = 0; i + 2 < mEnum.length; i+= 3) {
                    if (Text.matchWildCard(true, new Text(mEnum[i]), pattern)) {
                        suffix = wq.text;
                        break;
                    }
                }
            } else {
                for (int i = 0; i + 2 < mEnum.length; i+= 3) {
                    if (mEnum[i].equalsIgnoreCase(wq.text)) {
                        // A named value maps to its triple's suffix, or to "*" when the triple has
                        // none; for the triple ("open", "o", "false"), the word "OPEN" yields the
                        // prefix followed by "o".
                        if (mEnum[i+1] != null) {
                            suffix = mEnum[i+1];
                            break;
                        }
                        suffix = "*";
                        break;
                    }
                }
            }
            // No enum entry accepted the word, so the error points at the word's parse position.
            if (suffix == null) {
                final String msg =
                        "Unknown value:" + wq.text +
                        " for selector:" + mSelector;
                throw new QuerySyntaxErrorException(msg,
                                                    wq.mParseLineno,
                                                    wq.mParseColno,
                                                    wq.mParseCount);
            }
        }
        StringBuffer b = new StringBuffer();
        b.append(mPrefix);
        b.append(suffix);
        return b.toString();
    }

    public String toString() {
        // Debug mode upper-cases only the selector label, not the subquery.
        String selector = "(" + mSelector + " ";
        if (zDebug) {
            selector = selector.toUpperCase();
        }
        StringBuffer b = new StringBuffer();
        b.append(selector);
        b.append(subquery.toString());
        b.append(')');
        return b.toString();
    }

    public void zCheck() {
        X.checkargs(mTag == 1011 ||
                    mTag == 1012);
        subquery.zCheck();
    }

    public final String mSelector;
    public final String mPrefix;
    public final String[] mEnum;
}
