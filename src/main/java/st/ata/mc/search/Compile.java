/*
 * Turns a parsed query tree into a PostingStream over one Index. It walks the tree recursively and
 * maps each node's mTag to index lookups, which it combines with and, merge or and-not streams. A
 * polarity flag travels down the recursion and each negation node flips it. Under the flipped
 * polarity, and-nodes merge, merge-nodes intersect and date nodes select the other side of their
 * date, so a negative subtree yields its complement. Selector nodes pass themselves down as the
 * enclosing query, so the word beneath knows how to look itself up.
 */
package st.ata.mc.search;

import java.util.ArrayList;

import st.ata.mc.error.FormatException;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.index.AndNotPostingStream;
import st.ata.mc.index.AndPostingStream;
import st.ata.mc.index.EmptyIndex;
import st.ata.mc.index.Index;
import st.ata.mc.index.MergePostingStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.index.Term;
import st.ata.mc.search.query.CompoundQuery;
import st.ata.mc.search.query.DateQuery;
import st.ata.mc.search.query.GenericSelectorQuery;
import st.ata.mc.search.query.Query;
import st.ata.mc.search.query.WordQuery;
import st.ata.mc.term.Field;
import st.ata.util.X;

class Compile
	implements Compiler
{

	Compile(Index index)
	{
		this.index = null;
		this.index = index;
	}

	/**
	 * The range from Long.MIN_VALUE to Long.MAX_VALUE spans every long value, so this asks the
	 * index for all of its documents.
	 */
	private PostingStream getAllDocs()
	{
		return index.getPostings(0x8000000000000000L, 0x7fffffffffffffffL);
	}

	private PostingStream getAllDocs(long after, long before)
	{
		return index.getPostings(after, before);
	}

	/**
	 * Returns the tree unchanged, so compileQuery receives exactly what was passed in.
	 */
	public Query optimizeQuery(Query query)
	{
		return query;
	}

	public PostingStream compileQuery(Query query)
	{
		// A missing query matches every document, and this test runs before the empty-index test.
		if(query == null)
			return getAllDocs();
		if(index == EmptyIndex.EMPTY)
			return PostingStream.EMPTY;
		// A leading negated doctype:contact selector is compiled as an and-not over the remaining terms
		if(query.mTag == 1001 && query.subqueryLength() > 1)
		{
			Query notquery = query.subqueryAt(0);
			if(notquery.mTag == 1003 && notquery.subqueryLength() == 1)
			{
				Query intr = notquery.subqueryAt(0);
				if(intr.mTag == 1009 && intr.subqueryLength() == 1)
				{
					// The casts require the inner selector to hold a WordQuery whose compileCache
					// is already a Term; any other shape throws ClassCastException.
					WordQuery wq = (WordQuery)intr.subqueryAt(0);
					Term term = (Term)wq.compileCache;
					if(term.getField() == Field.FP_DOCTYPE && term.getPatternString().equals("contact"))
						return hackNotContact(query, term);
				}
			}
		}
		return compileSubquery(query, null, true);
	}

	/**
	 * Drops subquery 0 and compiles the rest as a new 1001 compound that keeps the original parse
	 * position; for example, three subqueries become a two-element array. It then removes from
	 * that result every document posted under the doctype term, which is fetched with positive
	 * polarity.
	 */
	private PostingStream hackNotContact(Query query, Term term)
	{
		CompoundQuery cq = (CompoundQuery)query;
		Query subqueries[] = new Query[query.subqueryLength() - 1];
		for(int i = 0; i < subqueries.length; i++)
			subqueries[i] = cq.subqueries[i + 1];

		Query newquery = new CompoundQuery(1001, subqueries, query.mParseLineno, query.mParseColno, query.mParseCount);
		PostingStream ps = compileSubquery(newquery, null, true);
		PostingStream doctypeContact = index.getPostings(true, term);
		ps = AndNotPostingStream.andnot(ps, doctypeContact);
		return ps;
	}

	private PostingStream compileSubquery(Query query, Query withinQuery, boolean nonneg)
	{
		PostingStream stream = null;
		switch(query.mTag)
		{
		case 1001:
		case 1004:
		{
			int sql = query.subqueryLength();
			assert sql > 0 : (new StringBuffer()).append("sql:").append(sql).toString();
			// A single child is compiled directly, with no combining stream around it.
			if(sql == 1)
				return compileSubquery(query.subqueryAt(0), withinQuery, nonneg);
			ArrayList resultList = new ArrayList();
			for(int j = 0; j < sql; j++)
			{
				Query subQuery = query.subqueryAt(j);
				PostingStream result;
				try
				{
					result = compileSubquery(subQuery, withinQuery, nonneg);
				}
				catch(RuntimeException e)
				{
					for(int k = 0; k < resultList.size(); k++)
					{
						PostingStream ps = (PostingStream)resultList.get(k);
						ps.close();
					}

					throw e;
				}
				if(result != null)
					resultList.add(result);
			}

			assert resultList.size() > 1 : (new StringBuffer()).append("size:").append(resultList.size()).toString();
			// Under positive polarity 1001 intersects and 1004 merges. Under negative polarity
			// they swap, following De Morgan's laws, because each child stream then holds the
			// complement of its subquery.
			if(nonneg)
			{
				if(query.mTag == 1001)
					return AndPostingStream.andAll(resultList);
				else
					return MergePostingStream.mergeAll(resultList);
			}
			if(query.mTag == 1001)
				return MergePostingStream.mergeAll(resultList);
			else
				return AndPostingStream.andAll(resultList);
		}

		case 1003:
		{
			X.check(query.subqueryLength() == 1);
			Query subQuery = query.subqueryAt(0);
			// A negation compiles its operand with the opposite polarity
			PostingStream result = compileSubquery(subQuery, withinQuery, !(nonneg ^ false));
			return result;
		}

		case 1005:
		{
			// Positive polarity takes dates from d upward and negative takes them from the bottom
			// of the range up to d; for example, d = 100 gives (100, MAX) or (MIN, 100).
			long d = ((DateQuery)query).getDate();
			if(nonneg)
				stream = getAllDocs(d, 0x7fffffffffffffffL);
			else
				stream = getAllDocs(0x8000000000000000L, d);
			break;
		}

		case 1006:
		{
			// Mirrors the case above: positive polarity takes dates up to d, and negative takes
			// dates from d upward.
			long d = ((DateQuery)query).getDate();
			if(nonneg)
				stream = getAllDocs(0x8000000000000000L, d);
			else
				stream = getAllDocs(d, 0x7fffffffffffffffL);
			break;
		}

		case 1007:
		case 1008:
		case 1009:
		case 1010:
		case 1011:
		case 1012:
		case 1013:
		case 1014:
		case 1015:
		case 1016:
		case 1017:
		case 1018:
			// Each selector compiles only its first child and passes itself as withinQuery, so the
			// word case below can read its tag.
			stream = compileSubquery(query.subqueryAt(0), query, nonneg);
			return stream;

		case 1019:
		case 1020:
		case 1021:
		{
			WordQuery wq = (WordQuery)query;
			PostingStream result;
			// The enclosing selector decides how the word is looked up
			switch(withinQuery != null ? withinQuery.mTag : 1020)
			{
			case 1007:
			case 1012:
			case 1013:
			case 1015:
			case 1017:
			case 1018:
			case 1020:
				// A word outside any selector has a null withinQuery, defaults to 1020 and takes
				// this compound path.
				result = getPostingsForCompoundWord(index, wq, nonneg);
				break;

			case 1008:
			case 1009:
			case 1010:
			case 1014:
			case 1016:
			{
				// These selectors require compileCache to hold a single Term.
				Term term = (Term)wq.compileCache;
				result = index.getPostings(nonneg, term);
				break;
			}

			case 1011:
			{
				GenericSelectorQuery gsq = (GenericSelectorQuery)withinQuery;
				Term term = (Term)wq.compileCache;
				try
				{
					boolean negated = gsq.negated(wq);
					// The selector's own negation of the word combines with the polarity: true
					// polarity looks up !negated and false looks up negated. So a negated word
					// under a negation is looked up positively.
					result = index.getPostings(nonneg ? !negated : negated, term);
					break;
				}
				catch(QuerySyntaxErrorException e)
				{
					// The syntax error is rethrown wrapped in a FormatException.
					throw new FormatException(0, e);
				}
			}

			default:
				assert false;
				result = null;
				break;
			}
			stream = result;
			break;
		}

		default:
			X.fail((new StringBuffer()).append("Unsupported subquery tag: ").append(query.mTag).toString());
			break;
		}
		return stream;
	}

	/**
	 * Requires compileCache to hold a Term array, with one lookup per element. With no elements,
	 * positive polarity matches every document and negative matches none. Otherwise positive
	 * intersects the lookups and negative merges them, the same swap compileSubquery makes.
	 */
	private PostingStream getPostingsForCompoundWord(Index index, WordQuery query, boolean nonneg)
	{
		Term compoundArr[] = (Term[])query.compileCache;
		if(compoundArr == null || compoundArr.length == 0)
			if(nonneg)
				return index.getPostings(0x8000000000000000L, 0x7fffffffffffffffL);
			else
				return PostingStream.EMPTY;
		assert compoundArr.length > 0 : (new StringBuffer()).append("len:").append(compoundArr.length).toString();
		ArrayList postingList = new ArrayList();
		for(int i = 0; i < compoundArr.length; i++)
		{
			PostingStream posting = index.getPostings(nonneg, compoundArr[i]);
			postingList.add(posting);
		}

		if(nonneg)
			return AndPostingStream.andAll(postingList);
		else
			return MergePostingStream.mergeAll(postingList);
	}

	/**
	 * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError.
	 */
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

	Index index;
	static Class compileClass;
}
