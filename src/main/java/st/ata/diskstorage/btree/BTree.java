package st.ata.diskstorage.btree;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import st.ata.diskstorage.btree.pagefile.BTreeLongKeyStream;
import st.ata.mc.repository.TransactionalResource;

/**
 * Provides a BTree-like interface on top of a PageFile
*/
public interface BTree extends TransactionalResource {
    /**
     * In BTreeImpl this must run inside the calling thread's transaction, and the change stays
     * local to that thread until flush or prepare.
     */
    public void insert(long key, BTreeData data);

    /**
     * remove the entry with the given key
     @param key key of the entry to be removed
     @throws IOException
    */
    public void remove(long key)  throws IOException;

    /**
     * Returns null when no entry exists for the key.
     */
    public BTreeData get(long key);

    /**
     * put the mapping associated with the given key to the given results
     @param key
     @param results
     @throws IOException
    */
    public void get(long key, Map results)
            throws IOException;

    /**
     * The lock is passed on unchanged to the returned stream.
     */
    public BTreeLongKeyStream getKeyStream(Object lock);

    /**
     * Write out the changes
     @param vid
     @see TransactionalResource
     @see PageFile#prepare(int)
    */
    public void prepare(int vid)
            throws IOException;

    /**
     * flush the semantic cache.
     @see TransactionalResource
     @see PageFile#flush()
    */
    public void flush();

    /**
     * Commit the changes
     @see TransactionalResource
     @see PageFile#commit()
    */
    public void commit();

    /**
     * Drop the calling thread's unflushed changes and end its transaction.
    */
    public void abort();

    /**
     * reload the header information, checking it against the given magic number.
     @param magic used to distinguish the correct header page
     @see TransactionalResource
    */
    public void restartMagic(long magic);

    /* Misc */

    /**
     * close this BTree
     @see PageFile#close()
     @see TransactionalResource
    */
    public void close();

    /** check correctness of the BTree
    */
    public void zCheck();

    /** dump internal information on given PrintWriter.
    */
    public void zDump(PrintWriter out);
}
