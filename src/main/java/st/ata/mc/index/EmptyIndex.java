/*
 * Index holding no documents: counts and densities are zero, both docid bounds are Long.MIN_VALUE,
 * and every postings query returns the shared empty stream.
 */
package st.ata.mc.index;

public class EmptyIndex implements Index
{
	public static final EmptyIndex EMPTY = new EmptyIndex();

	public long getMinDocid() 			{ return Long.MIN_VALUE; }
	public long getMaxDocid()			{ return Long.MIN_VALUE; }
	public int getDocCount()			{ return 0; }
	public int getTermCount()			{ return 0; }
	public double getDensity(Term term)		{ return 0; }
	public PostingStream getPostings(boolean p, Term term)
	{
		return PostingStream.EMPTY;
	}
	
	public PostingStream getPostings(long after, long before)
	{
		return PostingStream.EMPTY;
	}
}
