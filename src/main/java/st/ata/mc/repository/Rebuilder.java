package st.ata.mc.repository;

import st.ata.diskstorage.pagefile.PageFile;

/**
 * Rebuilds one resource manager's data from a store's documents. The rebuild calls create or
 * beginTransaction, consolidate, then addDoc for every document with flush between chunks, and
 * finally prepare and commit; abort undoes an unfinished rebuild.
 */
public interface Rebuilder {
    /** The disk space the rebuild needs. */
    public int diskSpace();

    /** The vid of the best state to restart an active or prepared transaction from. */
    public int getLastKnownGoodVid();

    /** Creates the manager's structures in {@code pf}; returns their root pid. */
    public long create(PageFile pf);

    /**
     * Starts a transaction at vid on the structures rooted at pid, as returned by create.
     */
    public void beginTransaction(PageFile pf, long pid, int vid);

    /** Brings the manager's own files into the form the rebuild reads. */
    public void consolidate();

    public void addDoc(DocPlus d);

    /**
     * Called after each chunk of documents, with the rebuild's vid.
     */
    public void flush(int vid);

    public void compress();

    public void abort();

    public void prepare(int vid);

    public void commit();
}
