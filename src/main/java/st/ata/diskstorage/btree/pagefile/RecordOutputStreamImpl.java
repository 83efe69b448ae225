/*
 * Bulk-loads a B-tree from records supplied in non-increasing key order, filling one page at a
 * time through BTreePage.bulkloadPut. When a page fills, its id is handed as a BTreeLongData
 * record to a parent stream of the same class, created on first need for index pages. The levels
 * therefore form a chain of streams that ends at the root. Once enough pages have been finished
 * the page file is flushed. close drains each level from the bottom up and returns the page id of
 * the single top page.
 */
package st.ata.diskstorage.btree.pagefile;

import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;

import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.btree.RecordOutputStream;
import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;

class RecordOutputStreamImpl implements RecordOutputStream {

	/**
	 * Once more than this many pages have been checked in since the last reset, checkFlush flushes
	 * the page file.
	 */
	private final static int FORCE_FLUSH_PAGECOUNT = 100;  
	
	private final int mMaxDataLength ;  //in bytes
	private final PageFile mPf;
	private BTreePage mCurrent;
	private long mPrevKey;
	private int mDataPageSz;
	private int mIdxPageSz;
	private int mPageCount;
	private long mCurrPid; 
	private BTreeData mPayload;
	private boolean mIsLeaf;
	private RecordOutputStreamImpl mParentStream;
	/**
	 * Starts at Long.MAX_VALUE so the first put passes the order assertion.
	 */
	private long mLastPut = Long.MAX_VALUE ;
	
	/**
	 * Sorts Longs from largest to smallest, the same descending order in which keys arrive.
	 */
	final static Comparator LONG_DESC_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			final Long lo1 = (Long)o1;
			final Long lo2 = (Long)o2;
			final long l1val = lo1.longValue();
			final long l2val = lo2.longValue();
			if (l1val < l2val)
				return 1;
			if (l1val > l2val)
				return -1;
			else
				return 0;
		}
	};

	private final SortedMap mTempBuffer = new TreeMap(LONG_DESC_COMPARATOR);

	
	 RecordOutputStreamImpl(final PageFile pageFile, final BTreeData payload, int dataPageSz, int idxPageSz, boolean isLeaf) {
		 this.mPf = pageFile;
		 BTreePage vpb = new BTreePage();
		 PageBuffer ipb = pageFile.alloc(dataPageSz);
		 vpb.init(null, ipb, isLeaf, payload);
		 mCurrent = vpb;
		 mDataPageSz = dataPageSz;
		 mIdxPageSz = idxPageSz;
		 mIsLeaf = isLeaf;
		 mPayload = payload;
		 // Example: dataPageSz 8 gives 8*1024/2 = 4096, and put then accepts only data lengths
		 // below 4096.
		 mMaxDataLength = dataPageSz * 1024 / 2 ;   // No data may take half a page or more 
	 }
	
	/* (non-Javadoc)
	 * @see st.ata.diskstorage.btree.RecordOutputStream#put(long, st.ata.diskstorage.btree.BTreeData)
	 */
	public void put(long key, BTreeData data) {
		// Keys must not increase; equal keys are allowed.
		assert(key <= mLastPut) : "key:"+key+" lastKey:"+mLastPut ;
		assert(data != null) ;
		assert(data.getLength() < mMaxDataLength) : "dataLen:"+data.getLength()+" maxDataLength:"+mMaxDataLength ;
		mLastPut = key ;
		data.setKey(key);
		BTreePage c = BTreePage.bulkloadPut(mPf, mCurrent, data, mTempBuffer);
		// bulkloadPut returns a different page once the current one is full.
		if (c != mCurrent) { //current page is full, we switched pages
			if (mParentStream == null) {
				// Index levels use mIdxPageSz for their pages and are never leaves.
				mParentStream = new RecordOutputStreamImpl(mPf,mPayload, mIdxPageSz, mIdxPageSz, false);
			}
			PageBuffer currentPage = mCurrent.mPage;
			long pid = currentPage.getPid();
			// Example: a leaf page that filled after key 60 and switched pages on key 50 is
			// recorded in the parent under 51; an index level would use 60 instead.
			if (!mIsLeaf) 
				mParentStream.put(mPrevKey, new BTreeLongData(pid));
			else
				mParentStream.put(key+1, new BTreeLongData(pid));
			// The full page is checked in only after its pid has been sent to the parent.
			currentPage.checkIn(0);
			mPageCount++;
			mCurrent = c;
		}
		mPrevKey = key ;
		// Passing false leaves the page count alone to decide whether to flush.
		checkFlush(false);
	}
	
	
	/**
	 * Saves the pid and checks in the current page of this level and of every level above, so that
	 * the flush can write them all.
	 */
	void saveCurrPage () {
		final PageBuffer currentPage = mCurrent.mPage;
		mCurrPid = currentPage.getPid();
		currentPage.checkIn(0);
		if (mParentStream != null) {
			mParentStream.saveCurrPage();
		}
	}
	
	void restoreCurrPage() {
		// Checks each page back out, pinned, by the pid saved before the flush.
		mCurrent.mPage = mPf.checkOut(mCurrPid, /*shld pin*/ 1);
		if (mParentStream != null) {
			mParentStream.restoreCurrPage();
		}
	}
	
	void checkFlush(boolean requestReset) {
		boolean reset = requestReset;
		// Example: the 101st finished page triggers a flush, and then this level and every level
		// above it reset their counts.
		if (mPageCount > FORCE_FLUSH_PAGECOUNT) {
			saveCurrPage();
			mPf.flush();
			restoreCurrPage();
			reset = true;
		}
		if (reset){ 
			mPageCount=0;   //reset count now
			if (mParentStream != null) {
				// The parent's count is reset too, since saveCurrPage has already covered every
				// level.
				mParentStream.checkFlush(reset);
			}
		}
	}
	

	/* (non-Javadoc)
	 * @see st.ata.diskstorage.btree.RecordOutputStream#close()
	 */
	public long close() {
		//Flush unflushed
		BTreePage.bulkloadPut(mPf, mCurrent, null, mTempBuffer);
		// The last page of each level is recorded under Long.MIN_VALUE, the lowest possible key,
		// which keeps the parent's keys non-increasing.
		if (mParentStream !=null)
			mParentStream.put(Long.MIN_VALUE,new BTreeLongData(mCurrent.mPage.getPid()));
		mCurrent.mPage.checkIn(0);
		mPageCount++;
		// Without a parent this level never switched pages, so its single page is the root.
		// Otherwise the parent closes in turn and returns its root pid.
		if (mParentStream == null) { 
			//assert there is only one page 
			assert(mPageCount == 1) : "pageCount:"+mPageCount ;
			return mCurrent.mPage.getPid();
		}
		else
			return mParentStream.close();
	}
	
	static Class recordOutputStreamImplClass;

static Class classForName(final String className) {
try {
return Class.forName(className);
}
catch(ClassNotFoundException e) {
throw new NoClassDefFoundError(e.getMessage());
}
}


}
