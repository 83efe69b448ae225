/*
 * Declares the two steps callers run: optimizeQuery, then compileQuery on its result.
 */
package st.ata.mc.search;

import st.ata.mc.index.PostingStream;
import st.ata.mc.search.query.Query;

public interface Compiler
{

    public abstract PostingStream compileQuery(Query query);

    public abstract Query optimizeQuery(Query query);
}
