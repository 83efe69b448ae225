/*
 * Restricts an inner descending docid stream to values from mAfter up to mBefore, and ends the
 * stream at the first docid below mAfter.
 */
package st.ata.mc.index;

import st.ata.util.X;

public class DateBoundedPostingStream extends st.ata.mc.index.PostingStream
{
	private final long mAfter;
	private final long mBefore;
	private final PostingStream mPostingStream;

	protected DateBoundedPostingStream(long after, long before, PostingStream ps)
	{
		X.checkargs(ps != null);
		mAfter = after;
		mBefore = before;
		mPostingStream = ps;

		// v starts at MAXDOCID, so this call passes the early return and skips every docid above
		// mBefore.
		v = nextWith(mBefore);	// set the initial posting to return all docids up to or at
					// the date given.
	}
	
	public long next()
	{
		// Targeting v - 1 moves past the current docid.
		return nextWith(v > MINDOCID ? v - 1 : MINDOCID);
	}

	public long nextWith(long target)
	{
		checkOpen();
		if (v == MINDOCID) return v;

		v = mPostingStream.nextWith(target);
		// Once a docid falls below mAfter, every later one does too, so the stream ends here.
		if (v < mAfter) v = MINDOCID;
		return v;
	}

	public void close()
	{
		mPostingStream.close();
		super.close();
	}
	
	public String toString()
	{
		return new StringBuffer()
			.append("DateBounded[")
			.append(mPostingStream.toString())
			.append("]")
			.toString();
	}

	public static PostingStream newInstance(long after, long before, PostingStream ps)
	{
		return new DateBoundedPostingStream(after, before, ps);
	}
}
