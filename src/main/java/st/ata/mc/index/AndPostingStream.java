package st.ata.mc.index;

import java.util.Collection;

import st.ata.util.X;

/**
 * A composite posting that merges its consituent streams in order to produce
 * only those elements that are present in all of the merged streams. In other
 * words, the intersection of the conjunct streams (and the associated
 * conjunction of the terms) was implemented here.
 * 
 */
public class AndPostingStream extends st.ata.mc.index.PostingStream
{
	private final PostingStream [] mConjuncts;

	protected AndPostingStream(PostingStream [] conjuncts)
	{
		// Needs at least one conjunct, and none may be null.
		X.checkargs(0 < conjuncts.length);
		for (int i = 0; i < conjuncts.length; i++) {
			X.checkargs(conjuncts[i] != null);
		}
		mConjuncts = conjuncts;
		_next();
	}

	public long next()
	{
		checkOpen();

		if (v == MINDOCID) return MINDOCID;

		// Only the first conjunct is advanced here; _next brings the others into line with it.
		mConjuncts[0].next();
		return _next();
	}

	/**
	 * s is the candidate from conjunct 0. Each other conjunct is moved to at or below s. If one
	 * lands lower at p, conjunct 0 jumps to p and the scan restarts. Example: heads 9 and 7 give
	 * s=9, then conjunct 0 moves to at or below 7. The result is v=s once every conjunct holds s.
	 */
	private long _next()
	{
		int l = mConjuncts.length;
		long s = mConjuncts[0].v;

		nextStreamArray : while (true) {
			long p;
			for (int i = 1; i < l; i++) {
				p = mConjuncts[i].nextWith(s);
				if (s == p) continue;
				s = mConjuncts[0].nextWith(p);
				continue nextStreamArray;
			}

			break; // we made sure that none of the other arrays
			       // had to do any work to get to s
			       // so we can finish up here.
		}

		v = s;
		return v;
	}

	public long nextWith(long target)
	{
		checkOpen();
		if (v <= target) return v;
		if (v == MINDOCID) return MINDOCID;

		mConjuncts[0].nextWith(target);
		return _next();
	}

	public void close()
	{
		for (int i = 0; i < mConjuncts.length; i++) {
			mConjuncts[i].close();
		}
		super.close();
	}

	public String toString()
	{
		StringBuffer b = new StringBuffer();
		b.append("And[");
		for (int i = 0; i < mConjuncts.length; i++) {
			b.append(mConjuncts[i].toString());
			if (i+1 != mConjuncts.length) b.append(", ");
		}
		b.append("]");
		return b.toString();
	}

        /**
         * The collection must hold only PostingStream elements.
         */
        public static PostingStream andAll(Collection conjuncts)
        {
                return andAll((PostingStream[]) conjuncts.toArray(EMPTY_ARRAY));
        }

        /**
         * Closes all conjuncts and returns EMPTY if any of them is null or empty.
         */
        public static PostingStream andAll(PostingStream [] conjuncts)
        {
                // No conjuncts gives EMPTY rather than every docid.
                if (conjuncts.length == 0) return PostingStream.EMPTY;
                
                // only if all posting streams are non-empty
                for (int i = 0; i < conjuncts.length; i++) {
                    if (conjuncts[i] == null || conjuncts[i].isEmpty()) {
                        for (int j = 0; j < conjuncts.length; j++) {
                            if (conjuncts[j] != null) conjuncts[j].close();
                        }
                        return PostingStream.EMPTY;
                    }
                }

                // A single conjunct comes back unwrapped. Otherwise the new stream owns the
                // conjuncts and closes them all in close().
                if (conjuncts.length == 1) return conjuncts[0];
                return new AndPostingStream(conjuncts);
        }

	public static PostingStream and(PostingStream conjunct1, PostingStream conjunct2)
	{
		return andAll(new PostingStream [] { conjunct1, conjunct2 });
	}
}
