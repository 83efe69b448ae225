/*
 * Parses and precompiles a query string once, then compiles the stored tree against one index, an
 * iterator of indexes, or old/new index pairs, merging the per-index streams. In safe mode, a
 * query without the override selector is never parsed and compile(Index) returns an empty stream.
 * In either mode the override text is stripped. Unless disabled, a purged-tag exclusion is
 * prepended before parsing, and syntax error columns are shifted back to the user's text.
 */
package st.ata.mc.search;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.applimpl.ExpansionManager;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.IndexPair;
import st.ata.mc.index.IndexPairIterator;
import st.ata.mc.index.MergePostingStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.search.query.Parser;
import st.ata.mc.search.query.Query;
import st.ata.mc.search.query.Tokenizer;
import st.ata.mc.term.FilterTokenListener;
import st.ata.util.AList;
import st.ata.util.LongVector;
import st.ata.util.SafeMode;

public class ParsedQuery
{

	public ParsedQuery(String queryIn, FilterTokenListener normalizer, boolean disableSafetyTerms)
		throws QuerySyntaxErrorException
	{
		String query = queryIn;
		if(SafeMode.safeMode())
		{
			if(queryIn != null && queryIn.indexOf(SAFE_MODE_OVERRIDE) >= 0)
			{
				query = queryIn.replaceAll(SAFE_MODE_OVERRIDE, "");
			} else
			{
				mDisableSafetyTerms = false;
				mQuery = null;
				IGNORE_SAFE_MODE = true;
				return;
			}
		} else
		if(queryIn != null && queryIn.indexOf(SAFE_MODE_OVERRIDE) >= 0)
			query = queryIn.replaceAll(SAFE_MODE_OVERRIDE, "");
		Query queryTree = null;
		IGNORE_SAFE_MODE = false;
		mDisableSafetyTerms = disableSafetyTerms;
		String safeQuery = addSafetyTerms(query);
		boolean termsPrepended = !safeQuery.equals(query);
		try
		{
			queryTree = Parser.parseQuery(safeQuery, normalizer);
			queryTree = Precompile.precompile(queryTree);
		}
		catch(QuerySyntaxErrorException e)
		{
			QuerySyntaxErrorException e1 = e;
			if(termsPrepended)
			{
				// Report the error position relative to the query as the user typed it
				int colAdjusted = e1.colno - "-tag:purged ".length();
				int countAdjusted = e1.count;
				// The prefix is 12 characters long, so an error at column 15 maps to column 3. An
				// error inside the prefix, for example at column 5, gives -7; it is clamped to
				// column 0 and the count is widened to the whole user query.
				if(colAdjusted < 0)
				{
					colAdjusted = 0;
					countAdjusted = query.length();
				}
				// The message is taken from the cause, so e1.getCause() must be non-null here.
				QuerySyntaxErrorException eRevised = new QuerySyntaxErrorException(e1.getCause().getMessage(), e1.lineno, colAdjusted, countAdjusted);
				e1 = eRevised;
			}
			// The user's query, without the safety prefix, is attached to the exception.
			e1.setQuery(query);
			throw e1;
		}
		// Only a successful parse and precompile reaches this line, and the normalized tree is
		// what every compile call uses.
		mQuery = Precompile.normalize(queryTree);
		if(LOGGER.isLoggable(Level.FINE))
			LOGGER.fine((new StringBuffer()).append("QueryPlan query: \"").append(safeQuery).append("\" plan:").append(mQuery).toString());
	}

	public ParsedQuery(String query, FilterTokenListener normalizer)
		throws QuerySyntaxErrorException
	{
		this(query, normalizer, DISABLE_SAFETY_TERMS);
	}

	public PostingStream compile(Index idx)
		throws InterruptedException
	{
		if(IGNORE_SAFE_MODE)
			return PostingStream.EMPTY;
		// A new compiler is made on each call, and whatever optimizeQuery returns is what gets
		// compiled.
		Compiler compiler = CompilerFactory.getDefaultCompiler(idx);
		Query query = compiler.optimizeQuery(mQuery);
		return compiler.compileQuery(query);
	}

	/**
	 * The hits in idx, with the recurrences expanded by expansionMgr when it is not null.
	 */
	public PostingStream compile(Index idx, ExpansionManager expansionMgr)
		throws InterruptedException
	{
		return expansionMgr == null ? compile(idx) : expansionMgr.compile(compile(idx), idx);
	}

	public PostingStream compile(IndexIterator idxs)
		throws InterruptedException
	{
		return compile(idxs, null);
	}

	public PostingStream compile(IndexIterator idxs, ExpansionManager expansionMgr)
		throws InterruptedException
	{
		ArrayList streams = new ArrayList();
		do
		{
			// Stops at the first index that would block or when the iterator runs out, so only
			// indexes ready now are compiled; mergeAll gets an empty list if none are ready.
			if(idxs.willBlock())
				break;
			Index idx = idxs.nextIndex();
			if(idx == null)
				break;
			streams.add(compile(idx, expansionMgr));
		} while(true);
		return MergePostingStream.mergeAll(streams);
	}

	/**
	 * Returns a two-element array, with the merged old-index streams first and the merged
	 * new-index streams second. expansionMgr is dereferenced for each pair, so it must be non-null
	 * whenever the iterator yields a pair.
	 */
	public PostingStream[] compile(IndexPairIterator idxs, ExpansionManager expansionMgr)
		throws InterruptedException
	{
		ArrayList oldstreams = new ArrayList();
		ArrayList newstreams = new ArrayList();
		do
		{
			if(idxs.willBlock())
				break;
			IndexPair idx = idxs.nextIndexPair();
			if(idx == null)
				break;
			// Interruption is checked before each pair and again after the loop, so a cancellation
			// throws InterruptedException instead of returning a partial result.
			if(Thread.currentThread().isInterrupted())
				throw new InterruptedException("Cancelled");
			Index oldIndex = idx.getOldIndex();
			oldstreams.add(expansionMgr.compile(compile(oldIndex), oldIndex));
			Index newIndex = idx.getNewIndex();
			newstreams.add(expansionMgr.compile(compile(newIndex), newIndex));
		} while(true);
		if(Thread.currentThread().isInterrupted())
			throw new InterruptedException("Cancelled");
		else
			return (new PostingStream[] {
				MergePostingStream.mergeAll(oldstreams), MergePostingStream.mergeAll(newstreams)
			});
	}

	/**
	 * Long.MIN_VALUE marks the end of the stream: get() reads the first value and next() advances,
	 * so postings 3, 7 followed by MIN yield {3, 7}. The static buffer is shared by all callers;
	 * it is reset and copied out while its lock is held.
	 */
	public static long[] execute(PostingStream docs)
	{
		if(docs.isEmpty())
			return new long[0];
		synchronized(mBuffer)
		{
			mBuffer.setSize(0);
			for(long v = docs.get(); v != 0x8000000000000000L; v = docs.next())
				mBuffer.addElement(v);

			long result[] = new long[mBuffer.size()];
			mBuffer.copyInto(result);
			return result;
		}
	}

	/**
	 * Checks syntax only. It strips the override text but adds no safety terms, so error columns
	 * refer to the user's text directly; in safe mode without the override it returns without
	 * parsing.
	 */
	public static void check(String queryIn, FilterTokenListener normalizer)
		throws QuerySyntaxErrorException
	{
		String query = queryIn;
		if(SafeMode.safeMode())
		{
			if(queryIn != null && queryIn.indexOf(SAFE_MODE_OVERRIDE) >= 0)
				query = queryIn.replaceAll(SAFE_MODE_OVERRIDE, "");
			else
				return;
		} else
		if(queryIn != null && queryIn.indexOf(SAFE_MODE_OVERRIDE) >= 0)
			query = queryIn.replaceAll(SAFE_MODE_OVERRIDE, "");
		try
		{
			Query queryTree = Parser.parseQuery(query, normalizer);
			Precompile.precompile(queryTree);
		}
		catch(QuerySyntaxErrorException e)
		{
			e.setQuery(query);
			throw e;
		}
	}

	/**
	 * Matching is case-insensitive. For example, "foo" becomes "-tag:purged foo", while "bar
	 * -TAG:Purged" and any query containing -tag:extinct are returned unchanged.
	 */
	protected String addSafetyTerms(String queryIn)
	{
		if(mDisableSafetyTerms)
			return queryIn;
		String queryInLC = queryIn.toLowerCase();
		if(queryInLC.indexOf("-tag:extinct") >= 0)
			return queryIn;
		if(queryInLC.indexOf("-tag:purged") >= 0)
			return queryIn;
		else
			return (new StringBuffer()).append("-tag:purged ").append(queryIn).toString();
	}

	public static void setExtendedSelectors(AList sels[])
	{
		Tokenizer.setExtendedSelectors(sels);
	}

	public AList getAsAList()
	{
		return QueryForm.asAList(mQuery);
	}

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static final Logger LOGGER;
	private final boolean mDisableSafetyTerms;
	/**
	 * Read once at class load; it is true only when the system property named by the class name
	 * plus ".DisableSafetyTerms" is "true", ignoring case.
	 */
	private static final boolean DISABLE_SAFETY_TERMS = Boolean.getBoolean((ParsedQuery.parsedQueryClass != null ? ParsedQuery.parsedQueryClass : (ParsedQuery.parsedQueryClass = classForName("st.ata.mc.search.ParsedQuery"))).getName() + ".DisableSafetyTerms");
	private static final String mSAFETY_TERM_AS_INDEXOF = "-tag:purged";
	private static final String mSAFETY_TERM_AS_PRPENDED = "-tag:purged ";
	private final Query mQuery;
	/**
	 * Set when safe mode skipped parsing; it makes compile(Index) return an empty stream.
	 */
	private final boolean IGNORE_SAFE_MODE;
	private static final String SAFE_MODE_OVERRIDE;
	/**
	 * Shared by every execute call and guarded by synchronizing on itself.
	 */
	private static LongVector mBuffer;
	static Class parsedQueryClass;

	static
	{
		LOGGER = Logger.getLogger((parsedQueryClass != null ? parsedQueryClass : (parsedQueryClass = classForName("st.ata.mc.search.ParsedQuery"))).getName());
		// The override marker is the safe-mode selector followed by ":0". It is passed to
		// replaceAll, so it is read as a regular expression.
		SAFE_MODE_OVERRIDE = (new StringBuffer()).append(SafeMode.safeModeQuerySelector()).append(":0").toString();
		mBuffer = new LongVector(20);
	}
}
