/*
 * Streams the long keys returned by a B-tree in descending order, holding up to 100 of them in a
 * buffer at a time. Each fill calls mBTree.get, then sorts the buffer ascending and drops
 * duplicates and Long.MIN_VALUE. nextWith then pops from the top of the buffer until the value is
 * at or below the target. Long.MIN_VALUE marks the end of the stream.
 */
package st.ata.diskstorage.btree.pagefile;

import java.io.IOException;
import java.util.Arrays;

import st.ata.mc.error.FileReadException;
import st.ata.mc.index.PostingStream;

public class BTreeLongKeyStream extends PostingStream {

	private static final int BUFFER_SZ = 100 ;
	private final long[] mEntries = new long[BUFFER_SZ];
	private int mEntriesCount = 0;
	private final BTreeImpl mBTree;

	public BTreeLongKeyStream(final BTreeImpl btree, final Object lock) {
		mBTree = btree;
		rewind();
	}

	
	
	/* (non-Javadoc)
	 * @see st.ata.mc.index.PostingStream#next()
	 */
	public long next() {
		// Asks for the first value strictly below the current one; the guard keeps v-1 from
		// wrapping round to Long.MAX_VALUE.
		return nextWith(v > Long.MIN_VALUE ? v-1 : Long.MIN_VALUE);
	}

	public long nextWith(final long target) {
		checkOpen();
		// Once the stream is exhausted it stays at Long.MIN_VALUE.
		if (v == Long.MIN_VALUE) return Long.MIN_VALUE;
		while(target < v) {
			if (mEntriesCount <= 0) {
				loadNextData(target);
				if (mEntriesCount <= 0) {
					v = Long.MIN_VALUE;
					return v;
				}
			}	
			// The buffer is sorted ascending, so popping from the end yields the largest remaining
			// key. Example: buffer [3,7,9] with target 8 pops 9, which is still above 8, then 7,
			// and returns 7.
			v = mEntries[--mEntriesCount];
		}
		return v;
	}	

	private void rewind() {
		mOpen = true;
		initializeData();
		next();
	}

	private final void initializeData() {
		try {
			mEntriesCount = mBTree.get(0L, 0L, mEntries, true);
		} catch (IOException ie) {
			throw new FileReadException(0, ie);
		}
		processEntries();
	}


	private final void loadNextData(long docid) {
		try {
			mEntriesCount = mBTree.get(docid, Long.MIN_VALUE, mEntries, false);
		} catch (IOException ie) {
			throw new FileReadException(0, ie);
		}
		processEntries();
	}

	private final void processEntries() {
		if (mEntriesCount == 0L) {
			v = Long.MIN_VALUE;
			return;
		}

		//Sort them
		Arrays.sort(mEntries, 0, mEntriesCount); //This works for negative longs
		//Remove duplicates
		int size = 0;
		long oldvalue = Long.MIN_VALUE;

		for(int i =0; i < mEntriesCount ; i++) {
			// After the sort, keeping only values above the last kept one removes duplicates.
			// Starting oldvalue at Long.MIN_VALUE also drops that sentinel. Example: [2,2,5]
			// becomes [2,5] with size 2.
			if (mEntries[i] != Long.MIN_VALUE && mEntries[i] > oldvalue) {
				mEntries[size++] = mEntries[i];
				oldvalue = mEntries[i];
			}
		}
		mEntriesCount = size;

	}

}
