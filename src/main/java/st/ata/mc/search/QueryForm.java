package st.ata.mc.search;

import st.ata.mc.search.query.DateQuery;
import st.ata.mc.search.query.GenericSelectorQuery;
import st.ata.mc.search.query.Query;
import st.ata.mc.search.query.TwoListQuery;
import st.ata.mc.search.query.UnaryQuery;
import st.ata.mc.search.query.WordQuery;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * A query tree as ALists, for a form that shows a query's parts. Each node has "type": "and",
 * "or", "not", "after", "before", "word", "quoted", "expand", or a selector's name ("from",
 * "tag", ...). Words carry their "text", dates their "date" (ms) and "text" as written, and the
 * other nodes their parts as "subqueries"; an "andnot" has the parts it excludes as "not" nodes.
 */
public final class QueryForm {

    private QueryForm() {}

    public static AList asAList(Query q) {
        AList a = new HashtableAList();
        if (q == null) {
            a.putString("type", "and");
            a.putAListArray("subqueries", new AList[0]);
            return a;
        }
        a.putString("type", type(q));
        if (q instanceof WordQuery) {
            a.putString("text", ((WordQuery) q).text);
        } else if (q instanceof DateQuery) {
            a.putLong("date", ((DateQuery) q).getDate());
            a.putString("text", ((DateQuery) q).mText);
        } else {
            AList[] subs = new AList[q.subqueryLength()];
            // The parts that an and-not excludes follow those it requires, each as a "not" node.
            int required = q instanceof TwoListQuery ? ((TwoListQuery) q).mList1.length : subs.length;
            for (int i = 0; i < subs.length; i++)
                subs[i] = asAList(i < required ? q.subqueryAt(i)
                                  : new UnaryQuery(Query.NOT, q.subqueryAt(i), 0, 0, 0));
            a.putAListArray("subqueries", subs);
        }
        return a;
    }

    private static String type(Query q) {
        switch (q.mTag) {
        case Query.AND: return "and";
        case Query.OR: return "or";
        case Query.ANDNOT: return "andnot";
        case Query.AFTER: return "after";
        case Query.BEFORE: return "before";
        case Query.WORDSIMPLE: return "word";
        case Query.WORDQUOTED: return "quoted";
        case Query.WORDEXPAND: return "expand";
        default:
            if (q instanceof GenericSelectorQuery) return ((GenericSelectorQuery) q).selector();
            return UnaryQuery.name(q.mTag);
        }
    }
}
