package st.ata.mc.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import st.ata.mc.error.FileReadException;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.index.Term;
import st.ata.mc.index.TermFactory;
import st.ata.mc.search.query.CompoundQuery;
import st.ata.mc.search.query.GenericSelectorQuery;
import st.ata.mc.search.query.Query;
import st.ata.mc.search.query.UnaryQuery;
import st.ata.mc.search.query.WordQuery;
import st.ata.mc.term.Field;
import st.ata.mc.term.Token;
import st.ata.mc.term.TokenListener;
import st.ata.mc.term.Tokenizer;
import st.ata.util.Text;

/**
 * Prepares a parsed query for the compiler. Each word gets in its compileCache the terms it is
 * looked up by, in the field of the selector around it:
 * <ul>
 * <li>a bare word, body:, from:, subject:, a generic term selector: a Term[] of the word's tokens,
 * found by the same recognizers as the indexer's and lower-cased, all of which must match;
 * to-cc: and person: become an "or" of one such selector per address field;</li>
 * <li>collection:, doctype:, objectid:: one Term of the whole lower-cased word;</li>
 * <li>tag:, folder: (the tag "$F_" + word) and generic tag selectors: one Term in the tag field.</li>
 * </ul>
 */
public final class Precompile {

    private static final String FOLDER_TAG_PREFIX = "$F_";

    private Precompile() {}

    /** A copy of {@code q} with every word's compileCache filled. */
    public static Query precompile(Query q) throws QuerySyntaxErrorException {
        // A null query stays null. A top-level word is looked up as a body word, since cache
        // treats a null "within" as body:, in FP_EVERYWHERE.
        return q == null ? null : precompile(q, null, Field.FP_EVERYWHERE);
    }

    private static Query precompile(Query q, Query within, int field) throws QuerySyntaxErrorException {
        if (q instanceof WordQuery) {
            WordQuery w = (WordQuery) q;
            // A new WordQuery gets the cache, so the compileCache of the input tree's words is
            // never set here.
            WordQuery c = new WordQuery(w.mTag, w.text, w.mParseLineno, w.mParseColno, w.mParseCount);
            c.zDebug = w.zDebug;
            c.compileCache = cache(w, within, field);
            return c;
        }
        if (q instanceof CompoundQuery) {
            Query[] subs = new Query[q.subqueryLength()];
            for (int i = 0; i < subs.length; i++) subs[i] = precompile(q.subqueryAt(i), within, field);
            return copyFlags(q, new CompoundQuery(q.mTag, subs, q.mParseLineno, q.mParseColno, q.mParseCount));
        }
        if (q instanceof GenericSelectorQuery) {
            GenericSelectorQuery g = (GenericSelectorQuery) q;
            // A generic tag selector always looks in the tag field. Any other generic selector
            // looks in the field named by its selector, lower-cased before Field.fp.
            int f = q.mTag == Query.SELGENERIC_TAG ? Field.FP_TAG : Field.fp(new Text(g.mSelector.toLowerCase()));
            return copyFlags(q, new GenericSelectorQuery(q.mTag, g.mSelector, g.mPrefix, g.mEnum, precompile(g.subquery, q, f),
                                                         q.mParseLineno, q.mParseColno, q.mParseCount));
        }
        if (q instanceof UnaryQuery) {
            Query sub = ((UnaryQuery) q).subquery;
            // "not" passes on the selector and field around it, so a negated word inside from: is
            // still looked up in the from field.
            if (q.mTag == Query.NOT) {
                return unary(q, precompile(sub, within, field));
            }
            int[] fields = fields(q.mTag);
            if (fields.length == 1) {
                return unary(q, precompile(sub, q, fields[0]));
            }
            // A selector over several fields becomes an "or" of one copy of the selector per
            // field, each with its own precompiled subquery. For example, to-cc: x gives (or
            // (to-cc x in to) (to-cc x in cc)).
            Query[] perField = new Query[fields.length];
            for (int i = 0; i < fields.length; i++) perField[i] = unary(q, precompile(sub, q, fields[i]));
            return new CompoundQuery(Query.OR, perField, q.mParseLineno, q.mParseColno, q.mParseCount);
        }
        // Other queries, such as dates, are returned as they are and are shared with the input
        // tree.
        return q;
    }

    private static Query unary(Query q, Query sub) {
        return copyFlags(q, new UnaryQuery(q.mTag, sub, q.mParseLineno, q.mParseColno, q.mParseCount));
    }

    private static Query copyFlags(Query from, Query to) {
        to.zDebug = from.zDebug;
        return to;
    }

    /** The index fields a selector looks in. */
    private static int[] fields(int tag) {
        switch (tag) {
        case Query.SELCOLLECTION: return new int[] {Field.FP_COLLECTION};
        case Query.SELDOCTYPE: return new int[] {Field.FP_DOCTYPE};
        case Query.SELOBJECTID: return new int[] {Field.FP_OBJECTID};
        case Query.SELFOLDER:
        case Query.SELTAG: return new int[] {Field.FP_TAG};
        case Query.SELFROM: return new int[] {Field.FP_FROM};
        case Query.SELSUBJECT: return new int[] {Field.FP_SUBJECT};
        case Query.SELTOCC: return new int[] {Field.FP_TO, Field.FP_CC};
        case Query.SELPERSON: return new int[] {Field.FP_FROM, Field.FP_TO, Field.FP_CC};
        // Tags not listed, body: among them, look everywhere.
        default: return new int[] {Field.FP_EVERYWHERE};
        }
    }

    private static Object cache(WordQuery w, Query within, int field) throws QuerySyntaxErrorException {
        // A word outside any selector is handled as if under body:.
        switch (within == null ? Query.SELBODY : within.mTag) {
        case Query.SELCOLLECTION:
        case Query.SELDOCTYPE:
        case Query.SELOBJECTID:
            // These selectors match the whole word, lower-cased and not split into tokens.
            return TermFactory.getInstance(field, w.text.toLowerCase());
        case Query.SELTAG:
            // Tag names keep their case.
            return TermFactory.getInstance(field, w.text);
        case Query.SELFOLDER:
            return TermFactory.getInstance(field, FOLDER_TAG_PREFIX + w.text);
        case Query.SELGENERIC_TAG:
            return TermFactory.getInstance(field, ((GenericSelectorQuery) within).selectee(w));
        default:
            // An expand word is not split into tokens, so its whole lower-cased text, wildcards
            // and all, is one term. It is still wrapped in an array, like the other body words.
            if (w.mTag == Query.WORDEXPAND) {
                return new Term[] {TermFactory.getInstance(field, w.text.toLowerCase())};
            }
            return terms(field, w.text);
        }
    }

    /** The lower-cased tokens of {@code text} as terms of {@code field}. */
    private static Term[] terms(int field, String text) {
        // The set drops repeated tokens and keeps the order they first appear, so "a b a" gives
        // the terms a and b. Only TT_TERM tokens count, and a word with none gives an empty array.
        final LinkedHashSet words = new LinkedHashSet();
        Tokenizer t = new Tokenizer(new TokenListener() {
            public void accept(Token tk) {
                if (tk.type == Token.TT_TERM) words.add(tk.name.toString().toLowerCase());
            }

            public int accept(Token[] tks, int size) {
                for (int i = 0; i < size; i++) accept(tks[i]);
                return size;
            }
        });
        try {
            t.tokenize(new Text(text));
        } catch (IOException e) {
            // Since terms declares no checked exception, the I/O failure is rethrown as
            // FileReadException.
            throw new FileReadException(0, e);
        }
        ArrayList terms = new ArrayList();
        for (java.util.Iterator i = words.iterator(); i.hasNext();) {
            terms.add(TermFactory.getInstance(field, (String) i.next()));
        }
        return (Term[]) terms.toArray(new Term[terms.size()]);
    }

    /**
     * Flattens nested "and" and "or" into one level, in the order the words were written, and
     * drops double negations.
     */
    public static Query normalize(Query q) {
        if (q instanceof CompoundQuery) {
            ArrayList subs = new ArrayList();
            // Starting with q itself splices q's own subqueries into the one list.
            flatten(q, q.mTag, subs);
            return copyFlags(q, new CompoundQuery(q.mTag, Query.toArray(new java.util.Vector(subs)),
                                                  q.mParseLineno, q.mParseColno, q.mParseCount));
        }
        if (q instanceof GenericSelectorQuery) {
            GenericSelectorQuery g = (GenericSelectorQuery) q;
            return copyFlags(q, new GenericSelectorQuery(q.mTag, g.mSelector, g.mPrefix, g.mEnum, normalize(g.subquery),
                                                         q.mParseLineno, q.mParseColno, q.mParseCount));
        }
        if (q instanceof UnaryQuery) {
            Query sub = ((UnaryQuery) q).subquery;
            // A double negation is dropped only when neither node carries zDebug, so debug-marked
            // nodes stay in the tree.
            if (q.mTag == Query.NOT && sub.mTag == Query.NOT && !q.zDebug && !sub.zDebug) {
                return normalize(((UnaryQuery) sub).subquery);
            }
            return unary(q, normalize(sub));
        }
        return q;
    }

    /** The parser keeps the right operand first, so the subqueries are visited last to first. */
    private static void flatten(Query q, int tag, ArrayList out) {
        // A nested node with the same tag and no zDebug is spliced in. Anything else stays one
        // subquery, normalized on its own. For example, a node stored as [c, (and b a)] gives a,
        // b, c.
        if (q instanceof CompoundQuery && q.mTag == tag && !q.zDebug) {
            for (int i = q.subqueryLength() - 1; i >= 0; i--) flatten(q.subqueryAt(i), tag, out);
        } else {
            out.add(normalize(q));
        }
    }
}
