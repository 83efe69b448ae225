/*
 * Streams the docids stored in a LongVector, reading them in index order with mIndex as the
 * cursor. _get copies the element at mIndex into v, or MINDOCID once the cursor is past the end.
 * next steps the cursor by one, while nextWith jumps it using the vector's search methods. The
 * static factories wrap each vector and combine them through MergePostingStream.mergeAll.
 */
package st.ata.mc.index;

import java.util.Collection;

import st.ata.util.LongVector;

public class LongVectorDocidStream extends st.ata.mc.index.PostingStream
{
        // Number of remaining elements above which a binary search is used
        // instead of a sequential one.
        private static int BINARY_SEARCH_WORTHWHILE_COUNT = 8;
        
	private LongVector mLongVector;
	private int mIndex = 0;
        /**
         * Size is read once in the constructor; elements added to the vector later are not
         * streamed.
         */
        private int mLongVectorSize;

	protected LongVectorDocidStream(LongVector v)
	{
		mLongVector = v;
                mLongVectorSize = mLongVector.size();
		this.v = _get();
	}

	public long get()			
	{ 
		checkOpen();
		return _get();
	}

	private long _get()
	{
		v = mIndex < mLongVectorSize ? mLongVector.elementAt(mIndex) : MINDOCID;
		return v;
	}

	public long next()
	{
		checkOpen();
		// The cursor stops at the size, so calls after the end keep returning MINDOCID.
		if (mIndex < mLongVectorSize) mIndex++;
		return _get();
	}

	/** 
         * Skips forward using either binary or sequential search.
         */
        public long nextWith(long target)
	{
		checkOpen();

		if (mIndex < mLongVectorSize) {
                        // see comment on static variable
                        if (mLongVectorSize - mIndex > BINARY_SEARCH_WORTHWHILE_COUNT) {
                                mIndex = mLongVector.binarySearchDescending(mIndex, mLongVectorSize, target);
                        } else {
                                mIndex = mLongVector.searchDescending(mIndex, mLongVectorSize, target);
                        }
                        
                        // a negative result encodes the position as -(index + 1)
                        if (mIndex < 0) mIndex = -(mIndex + 1);
		}

		return _get();
	}
	
	public boolean isEmpty()
	{
		checkOpen();
		return mIndex >= mLongVectorSize;
	}

	public void close()
	{
		mIndex = mLongVectorSize;
		super.close();
	}

        public static PostingStream newInstance(Collection lvs)
	{
                return newInstance((LongVector []) lvs.toArray(new LongVector[lvs.size()]));
	}
	
	public static PostingStream newInstance(LongVector [] lv)
	{
		PostingStream [] result = new PostingStream[lv.length];
		for (int i = 0; i < lv.length; i++) {
			result[i] = new LongVectorDocidStream(lv[i]);
		}
		// mergeAll leaves out vectors that start empty, and returns a lone remaining stream
		// unwrapped.
		return MergePostingStream.mergeAll(result);
	}

	public static PostingStream newInstance(LongVector lv)
	{
		return newInstance(new LongVector [] { lv }); 
	}
}
