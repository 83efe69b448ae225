package st.ata.mc.search.query;

import st.ata.util.SXParser;
import st.ata.util.X;

/**
 * A word of a query: plain, quoted, or with '*' wildcards to expand. Precompile puts what the
 * compiler looks up in {@link #compileCache}: a Term, or a Term[] whose terms must all match.
 */
public class WordQuery extends Query {

    public WordQuery(int tag, String text, int lineno, int colno, int count) {
        super(tag, lineno, colno, count);
        X.checkargs(isWord(tag));
        this.text = text;
    }

    public Query subqueryAt(int n) {
        throw new ArrayIndexOutOfBoundsException(n);
    }

    public int subqueryLength() {
        return 0;
    }

    public boolean equals(Object obj) {
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        }
        WordQuery query = (WordQuery) obj;
        // Position and compileCache are left out, so a precompiled copy equals the word it came
        // from.
        return mTag == query.mTag && text.equals(query.text);
    }

    public int hashCode() {
        // Hashing only the text agrees with equals, since equal words have equal text.
        return text.hashCode();
    }

    public String toString() {
        String head = mTag == WORDQUOTED ? "(quoted " : mTag == WORDEXPAND ? "(expand " : "(word ";
        return (zDebug ? head.toUpperCase() : head) + SXParser.quote(text) + ")";
    }

    public void zCheck() {
        X.check(isWord(mTag));
    }

    public final String text;
    /**
     * Null until precompile fills it.
     */
    public Object compileCache;
}
