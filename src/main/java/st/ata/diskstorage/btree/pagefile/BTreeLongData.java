/*
 * Wraps one long as a fixed 8-byte B-tree payload, either copied from a byte array or encoded from
 * a value, and decodes the bytes again for equality, hashing and printing. The key set through
 * setKey is stored apart from the bytes and plays no part in equals or hashCode.
 */
package st.ata.diskstorage.btree.pagefile;

import st.ata.diskstorage.btree.BTreeData;
import st.ata.util.X;

public class BTreeLongData implements BTreeData {

	private static final int BYTESZ_LONG = 8 ;

	private final byte[] mData ;  //Always 8 bytes
	private long mKey;


	/**
	 * Copies data out of byte array 
	 * @param data
	 */
	public BTreeLongData(final byte[] data, final int start) {
		mData = new byte[8];
		// Copies exactly 8 bytes from start, so data must hold at least start+8 bytes or arraycopy
		// throws.
		System.arraycopy(data, start, mData, 0, BYTESZ_LONG);
	}

	/**
	 * Encodes a long value  
	 * @param l
	 */
	public BTreeLongData(long l) {
		mData = new byte[8];
		X.encodeLong(mData, 0, l); 
	}
	
	public boolean isFixLen() {
		return true;
	}
	
	/**
	 * end is ignored because the length is always 8.
	 */
	public BTreeData createBTreeData(final byte[] data, final int start, final int end) {
		return new BTreeLongData(data,start); 	
	}
	public byte[] getBytes() {
		return mData;
	}

	public int getStart() {
		return 0;
	}

	public int getLength() {
		return 8;
	}
	
	public long getKey() {
		return mKey;
	}

	public void setKey(long key) {
		mKey = key;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj==null || !obj.getClass().equals(getClass())) return false; 
		return getLong() == ((BTreeLongData)obj).getLong();
	}


	public int hashCode() {
		final long l = getLong() ;
		// Folds the high 32 bits into the low 32, the same mix Long.hashCode uses.
		return (int)(l^(l>>>32));
	}
	
	public long getLong() {
		return X.decodeLong(mData, 0);
	}

	public String toString() {
		return Long.toString(getLong());
	}

}
