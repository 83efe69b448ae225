/*
 * Runs parsed queries against a small in-memory index and checks the docids they return. TestIndex
 * holds three documents whose docids are their dates in milliseconds, so date queries are answered
 * by a docid range. Each query is parsed, compiled against the index and executed, and results
 * come back largest docid first. Other checks cover the AList form of a query and the column
 * carried by a syntax error.
 */
package st.ata.mc.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Test;

import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.index.Index;
import st.ata.mc.index.LongVectorDocidStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.index.Term;
import st.ata.mc.search.query.Parser2;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.mc.term.Field;
import st.ata.mc.term.TermUtil;
import st.ata.mc.term.Token;
import st.ata.mc.term.TokenListener;
import st.ata.mc.term.Tokenizer;
import st.ata.util.AList;
import st.ata.util.LongVector;
import st.ata.util.Text;

public class ParsedQueryTest {

    static final long DEC1 = 1796119200000L;
    /**
     * Days are 86400000 ms, so DEC5 is four days after DEC1 and DEC10 nine days after.
     */
    static final long DEC5 = DEC1 + 4 * 86400000L;
    static final long DEC10 = DEC1 + 9 * 86400000L;

    /** Postings by term fingerprint, each in descending docid order. */
    static class TestIndex implements Index {
        /**
         * Maps each fingerprint, as an Integer, to its docids; mAll holds every docid posted,
         * largest first.
         */
        final HashMap mPostings = new HashMap();
        final LongVector mAll = new LongVector();

        /** Posts the tags, or the lower-cased tokens of the text, as the indexer does. */
        void post(final long docid, final int field, String text) throws Exception {
            // Insertion keeps both lists descending and skips duplicates, so posting a term twice
            // for one document changes nothing.
            if (!mAll.contains(docid)) mAll.insertElementDescending(docid);
            // Tags are split on spaces and posted as written, with case kept, so "$F_Inbox" stays
            // one term.
            if (field == Field.FP_TAG) {
                String[] w = text.split(" ");
                for (int i = 0; i < w.length; i++) post(docid, TermUtil.fp(field, new Text(w[i])));
                return;
            }
            // Other fields go through the tokenizer with case folding, so "Budget" is posted as
            // "budget".
            new Tokenizer(new CaseFolderTokenListener(new TokenListener() {
                public void accept(Token tk) {
                    post(docid, TermUtil.fp(field, tk.name));
                }

                public int accept(Token[] tks, int size) {
                    return size;
                }
            })).tokenize(new Text(text));
        }

        void post(long docid, int fp) {
            LongVector v = (LongVector) mPostings.get(Integer.valueOf(fp));
            if (v == null) mPostings.put(Integer.valueOf(fp), v = new LongVector());
            if (!v.contains(docid)) v.insertElementDescending(docid);
        }

        static PostingStream stream(LongVector v) {
            return new LongVectorDocidStream(v) {
            };
        }

        /**
         * p false returns the complement: every document without the term, such as DEC10 and DEC1
         * for a from of bob.
         */
        public PostingStream getPostings(boolean p, Term term) {
            LongVector v = (LongVector) mPostings.get(Integer.valueOf(term.getFingerprint()));
            LongVector r = new LongVector();
            for (int i = 0; i < mAll.size(); i++) {
                long d = mAll.elementAt(i);
                if (p == (v != null && v.contains(d))) r.addElement(d);
            }
            return stream(r);
        }

        /**
         * Both ends are inclusive, and the range is over docids, which here are the dates.
         */
        public PostingStream getPostings(long after, long before) {
            LongVector r = new LongVector();
            for (int i = 0; i < mAll.size(); i++) {
                if (mAll.elementAt(i) >= after && mAll.elementAt(i) <= before) r.addElement(mAll.elementAt(i));
            }
            return stream(r);
        }

        public long getMinDocid() {
            // mAll is descending, so its last element is the smallest docid and its first the
            // largest.
            return mAll.elementAt(mAll.size() - 1);
        }

        public long getMaxDocid() {
            return mAll.elementAt(0);
        }

        public int getDocCount() {
            return mAll.size();
        }

        public int getTermCount() {
            return mPostings.size();
        }

        public double getDensity(Term term) {
            return 0;
        }
    }

    /**
     * Three documents: DEC1 from Alice about a budget meeting, DEC5 from bob about lunch, and
     * DEC10 from carol, with alice in cc, about a budget report.
     */
    static TestIndex index() throws Exception {
        TestIndex ix = new TestIndex();
        ix.post(DEC1, Field.FP_FROM, "Alice <alice@example.org>");
        ix.post(DEC1, Field.FP_SUBJECT, "budget meeting");
        ix.post(DEC1, Field.FP_EVERYWHERE, "Alice <alice@example.org> Budget meeting: quarterly numbers");
        ix.post(DEC1, Field.FP_TAG, "work $F_Inbox");
        ix.post(DEC5, Field.FP_FROM, "bob");
        ix.post(DEC5, Field.FP_SUBJECT, "lunch");
        ix.post(DEC5, Field.FP_EVERYWHERE, "bob lunch pizza place meeting");
        ix.post(DEC5, Field.FP_TAG, "$F_Inbox");
        ix.post(DEC10, Field.FP_FROM, "carol");
        ix.post(DEC10, Field.FP_CC, "alice@example.org");
        ix.post(DEC10, Field.FP_SUBJECT, "report");
        ix.post(DEC10, Field.FP_EVERYWHERE, "carol alice report the budget report draft");
        ix.post(DEC10, Field.FP_TAG, "work $F_Archive");
        return ix;
    }

    static long[] run(Index ix, String q) throws Exception {
        return ParsedQuery.execute(new ParsedQuery(q, null, true).compile(ix));
    }

    @Test
    public void eachKindOfQueryFindsItsDocuments() throws Exception {
        TestIndex ix = index();
        // The folded text of DEC1 and DEC10 both hold "budget".
        assertArrayEquals(new long[] {DEC10, DEC1}, run(ix, "budget"));
        assertArrayEquals(new long[] {DEC1}, run(ix, "\"Budget meeting\""));
        assertArrayEquals(new long[] {DEC1}, run(ix, "from:alice"));
        // person matches DEC1 through its from field and DEC10 through its cc field.
        assertArrayEquals(new long[] {DEC10, DEC1}, run(ix, "person:alice@example.org"));
        assertArrayEquals(new long[] {DEC10}, run(ix, "subject:report"));
        assertArrayEquals(new long[] {DEC10, DEC1}, run(ix, "tag:work"));
        // folder:Inbox finds the documents tagged $F_Inbox.
        assertArrayEquals(new long[] {DEC5, DEC1}, run(ix, "folder:Inbox"));
        // meeting is in DEC1 and DEC5, and -from:bob drops DEC5.
        assertArrayEquals(new long[] {DEC1}, run(ix, "meeting -from:bob"));
        assertArrayEquals(new long[] {DEC10, DEC5}, run(ix, "pizza | report"));
        assertArrayEquals(new long[] {DEC10}, run(ix, "budget and (from:carol or from:bob)"));
        // The date queries split the docids at the 3rd: DEC5 and DEC10 fall after it, DEC1 before,
        // and after November takes all three.
        assertArrayEquals(new long[] {DEC10, DEC5}, run(ix, "after:3-dec-2026"));
        assertArrayEquals(new long[] {DEC1}, run(ix, "meeting before:3-dec-2026"));
        assertArrayEquals(new long[] {DEC10, DEC5, DEC1}, run(ix, "after:nov/2026"));
        assertEquals("from", new ParsedQuery("from:alice", null, true).getAsAList().getString("type"));
        // The form of an and-not tells the parts it excludes from those it requires.
        AList[] parts = QueryForm.asAList(Parser2.doIt("(andnot ((word meeting))((word bob)))")).getAListArray("subqueries");
        assertEquals("word", parts[0].getString("type"));
        assertEquals("not", parts[1].getString("type"));
        assertEquals("bob", parts[1].getAListArray("subqueries")[0].getString("text"));
    }

    @Test
    public void syntaxErrorsCarryTheirPosition() {
        try {
            new ParsedQuery("budget (from:alice", null, true);
            fail("accepted");
        } catch (QuerySyntaxErrorException e) {
            // The unclosed parenthesis is reported at column 19, one past the 18 characters of the
            // query.
            assertEquals(1, e.lineno);
            assertEquals(19, e.colno);
        }
        try {
            ParsedQuery.check("subject:\"open quote", null);
            fail("accepted");
        } catch (QuerySyntaxErrorException e) {
            // Column 9 is the opening quote, right after the 8 characters of "subject:".
            assertEquals(9, e.colno);
            assertEquals("subject:\"open quote", e.getQuery());
        }
    }
}
