/*
 * Contract for an index: docid bounds, document and term counts, per-term density, and postings
 * either by term or by an after/before pair.
 */
package st.ata.mc.index;

public interface Index
{
	public long getMinDocid();
	public long getMaxDocid();
	public int getDocCount();
	public int getTermCount();
	public double getDensity(Term term);

	public PostingStream getPostings(boolean p, Term term);
	public PostingStream getPostings(long after, long before);
}
