/*
 * Stores one int as a fixed-length four-byte BTree value. The int is encoded and decoded with X,
 * and objects compare equal by the int they hold.
 */
package st.ata.diskstorage.btree.pagefile;

import st.ata.diskstorage.btree.BTreeData;
import st.ata.util.X;

public class BTreeIntData implements BTreeData {
    /**
     * Four bytes, from Integer.SIZE / Byte.SIZE = 32 / 8.
     */
    private static final int BYTESZ_INT = Integer.SIZE / Byte.SIZE;
    private final byte[] mData = new byte[BYTESZ_INT];
    private long mKey;

    public BTreeIntData(byte[] data, int start) {
        // Copies exactly four bytes from start, so data must hold at least start + 4 bytes.
        System.arraycopy(data, start, mData, 0, BYTESZ_INT);
    }

    public BTreeIntData(int t) {
        X.encodeInt(mData, 0, t);
    }

    public boolean isFixLen() {
        return true;
    }

    public BTreeData createBTreeData(byte[] data, int start, int end) {
        // end is ignored, since the length is fixed.
        return new BTreeIntData(data, start);
    }

    public byte[] getBytes() {
        // Returns the internal array itself, not a copy.
        return mData;
    }

    public int getStart() {
        return 0;
    }

    public int getLength() {
        return BYTESZ_INT;
    }

    public long getKey() {
        return mKey;
    }

    public void setKey(long key) {
        mKey = key;
    }

    public boolean equals(Object obj) {
        // Equality needs the exact same class and the same decoded int; the key is not compared.
        if (obj != null && obj.getClass().equals(getClass())) {
            return getInt() == ((BTreeIntData) obj).getInt();
        }
        return false;
    }

    public int hashCode() {
        // The hash is the decoded int, which matches equals.
        return getInt();
    }

    public int getInt() {
        return X.decodeInt(mData, 0);
    }

    public String toString() {
        return Integer.toString(getInt());
    }
}
