/*
 * Describes a stored BTree value: its bytes and slice bounds, fixed-length flag and key.
 */
package st.ata.diskstorage.btree;

public interface BTreeData {

    public boolean isFixLen();

    public BTreeData createBTreeData(byte[] data, int start, int end);
    public byte[] getBytes();
    public int getStart();
    public int getLength();

    public long getKey();
    public void setKey(long key);
}
