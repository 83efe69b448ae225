/*
 * Accepts key and data pairs through put; close returns a long.
 */
package st.ata.diskstorage.btree;

public interface RecordOutputStream {
    public void put(long key, BTreeData data);
    public long close();
}
