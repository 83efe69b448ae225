package st.ata.diskstorage.hash;

import java.io.IOException;
import java.util.Map;

import st.ata.mc.repository.TransactionalResource;
import st.ata.util.Text;

/**
 * A transactional map from long keys to Text values, kept in a PageFile. Changes are local to
 * the calling thread's transaction until it commits.
 */
public interface DiskHash extends TransactionalResource {

    /** The value of {@code key}, or null. */
    public Text get(long key);

    /**
     * Sets the value of key in the calling thread's transaction.
     */
    public void put(long key, Text value);

    public void remove(long key);

    /** Puts every entry into {@code map}, as Long keys and Text values. */
    public void toMap(Map map);

    /**
     * Starts the calling thread's transaction.
     */
    public void beginTransaction();

    public void flush();

    /**
     * Makes the transaction's changes durable under vid, ready for commit.
     */
    public void prepare(int vid) throws IOException;

    public void commit();

    /** Drops the calling thread's uncommitted changes. */
    public void abort();

    /**
     * Recovers after a restart of the storage at vid.
     */
    public void restart(int vid);

    /** Reads the hash's header, which must carry {@code magic}. */
    public void restartMagic(long magic);

    public void close();
}
