/*
 * Holds a variable-length Text payload for B-tree entries, together with a key stored outside the
 * text. getBytes, getStart and getLength expose the Text's backing buffer, so the payload begins
 * at getStart rather than at 0. Equality and hashing follow the text alone.
 */
package st.ata.diskstorage.btree.pagefile;

import st.ata.diskstorage.btree.BTreeData;
import st.ata.util.Text;

public class BTreeTextData implements BTreeData {
	
	private final Text mData ;  
	private long mKey;

	public BTreeTextData(final byte[] data, final int start, final int length) {
		// The inner Text spans start to start+length, and that span is passed on to the outer Text
		// with true.
		mData = new Text(new Text(data, start, start+length),true);
	}

	public BTreeTextData(final Text data) {
		mData = new Text(data,true);
	}

	public BTreeTextData(final long key, final Text data) {
		mData = new Text(data,true);
		mKey = key;
	}

	/**
	 * When copy is false the caller's Text object is kept as is, so later changes to it show
	 * through this payload.
	 */
	public BTreeTextData(final long key, final Text data, boolean copy) {
		if (!copy)
			mData = data;
		else 
			mData = new Text(data,true);
		mKey = key;
	}


	public BTreeTextData(final Text data, boolean copy) {
		mData = new Text(data,copy);
	}

	public boolean isFixLen() {
		return false;
	}
	
	/**
	 * The third argument is passed on as a length, matching the three-argument constructor.
	 */
	public BTreeData createBTreeData(byte[] data, int start, int length) {
		return new BTreeTextData(data, start, length); 
	}
	
	public byte[] getBytes() {
		return mData.buf;
	}

	public int getStart() {
		return mData.start;
	}
	
	public int getLength() {
		return mData.length();
	}
	
	public boolean equals(Object obj) {
		if (obj==null || !obj.getClass().equals(getClass())) return false; 
		return (getText().equals(((BTreeTextData)obj).getText()));
	}


	public int hashCode() {
		return getText().hashCode();
	}
	
	public Text getText() {
		return mData;
	}
	
	public long getKey() {
		return mKey;
	}

	public void setKey(long key) {
		mKey = key;
	}
	
	public String toString() {
		return mData.toString();
	}
	
}
