/*
 * Empty payload for B-tree entries that carry only a key. Every instance has zero bytes, all
 * instances are equal and hash to 0, and only the key set through setKey tells them apart.
 */
package st.ata.diskstorage.btree.pagefile;

import st.ata.diskstorage.btree.BTreeData;

public class BTreeNullData implements BTreeData {
	
	/**
	 * A single zero-length array returned by every instance's getBytes.
	 */
	private final static byte[] DATA = new byte[0];
	private long mKey = 0L;
	
	private BTreeNullData() {
	}

	public static BTreeNullData newInstance() {
		return new BTreeNullData();
	}
	
	public boolean isFixLen() {
		return true;
	}
	
	/**
	 * The arguments are ignored; each call returns a fresh instance so that every entry can hold
	 * its own key.
	 */
	public BTreeData createBTreeData(byte[] data, int start, int end) {
		return newInstance(); 
	}

	public byte[] getBytes() {
		return DATA;
	}

	public int getStart() {
		return 0;
	}

	public int getLength() {
		return 0;
	}

	public long getKey() {
		return mKey;
	}

	public void setKey(final long key) {
		mKey = key;
	}
	
	public boolean equals(Object obj) {
		if (obj==null || !obj.getClass().equals(getClass())) return false; 
		return true ;
	}


	public int hashCode() {
		return 0 ;
	}
	
	public String toString() {
		return "";
	}
	
}
