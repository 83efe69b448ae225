package st.ata.mc.index;

import java.util.ArrayList;
import java.util.Collection;

import st.ata.util.Heap2;
import st.ata.util.X;

/**
 * A composite posting that merges its consituent streams in order to produce
 * only those elements that are present at least one of the merged streams. In
 * other words, the union of the disjunct streams (and the associated
 * disjunction of the terms) was implemented here.
 * <p>
 * The compound class relies on a helper class, Heap2, that allows to prioritize
 * PostingStreams for retrieval: The structure is built using the v in each
 * PostingStream, which keeps track of the current element of each
 * PostingStream.
 * </p>
 */
public class MergePostingStream extends st.ata.mc.index.PostingStream
{
	private final PostingStream[] mDisjuncts;

	/**
	 * Heap2 orders the disjuncts by v; afterwards element 0 supplies the current docid.
	 */
	protected MergePostingStream(PostingStream[] disjuncts)
	{
		X.checkargs(disjuncts.length > 0);
		for (int i = 0; i < disjuncts.length; i++) {
			// Nulls are caught only when assertions are enabled.
			assert disjuncts[i] != null;
		}
		mDisjuncts = disjuncts;
		Heap2.build(disjuncts, disjuncts.length);
		v = disjuncts[0].v;
	}

	public long next()
	{
		checkOpen();
		if (v == MINDOCID) return MINDOCID;

		// Asking for v - 1 moves every disjunct that sits on v below it, so a docid held by
		// several disjuncts comes out once. Example: heads 9, 9, 4 give 9, and then both 9s move
		// on.
		return _nextWith(v == MINDOCID ? MINDOCID : v - 1);
	}

	/**
	 * Advances the root while it is above target and restores the heap each time, until the root
	 * is at or below target or exhausted. It does not check whether the stream is open.
	 */
	public long _nextWith(long target)
	{
		if (v <= target) return v;

		while (mDisjuncts[0].v != MINDOCID && mDisjuncts[0].v > target) {
			mDisjuncts[0].nextWith(target);
			Heap2.heapify(mDisjuncts, mDisjuncts.length, 0);
		}

		v = mDisjuncts[0].v;
		return v;
	}

	public long nextWith(long target)
	{
		checkOpen();
		if (v == MINDOCID) return MINDOCID; 

		return _nextWith(target);
	}

	public void close()
	{
		for (int i = 0; i < mDisjuncts.length; i++) {
			mDisjuncts[i].close();
		}
		super.close();
	}

	public String toString()
	{
		StringBuffer b = new StringBuffer();
		b.append("Merge[");
		for (int i = 0; i < mDisjuncts.length; i++) {
			b.append(mDisjuncts[i].toString());
			if (i+1 < mDisjuncts.length) b.append(", ");
		}
		b.append("]");
		return b.toString();
	}

	public static PostingStream mergeAll(Collection disjuncts)
	{
		return mergeAll((PostingStream[]) disjuncts.toArray(EMPTY_ARRAY));
	}

	/**
	 * Empty inputs are dropped here but not closed. A single non-empty input comes back unwrapped.
	 */
	public static PostingStream mergeAll(PostingStream[] disjuncts)
	{
		ArrayList nonEmptyPostingStreams = new ArrayList(); 

		// skip empty posting streams
		for (int i = 0; i < disjuncts.length; i++) {
			// A null only fails the assertion when assertions are enabled; otherwise isEmpty
			// throws.
			assert disjuncts[i] != null;
			if (disjuncts[i].isEmpty()) continue;
			nonEmptyPostingStreams.add(disjuncts[i]);
		}

		if (nonEmptyPostingStreams.size() == 0) return PostingStream.EMPTY;
		if (nonEmptyPostingStreams.size() == 1) return (PostingStream) nonEmptyPostingStreams.get(0); 

		PostingStream [] nonEmptyDisjuncts = 	new PostingStream
							[nonEmptyPostingStreams.size()];
		
		nonEmptyDisjuncts = 	(PostingStream []) 
					nonEmptyPostingStreams.toArray(nonEmptyDisjuncts);
		return new MergePostingStream(nonEmptyDisjuncts);
	}

	public static PostingStream merge(PostingStream disjunct1, PostingStream disjunct2)
	{
		return mergeAll(new PostingStream [] { disjunct1, disjunct2 });
	}
}
