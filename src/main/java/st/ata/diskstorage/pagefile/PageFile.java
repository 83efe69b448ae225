package st.ata.diskstorage.pagefile;

import java.io.PrintWriter;

import st.ata.diskstorage.pagefile.buddyallocator.PageBufferImpl;
import st.ata.mc.repository.TransactionalResource;

/*
 * This interface exposes the operations available to users of
 * PageFile, together with the INT constants used in the API.
 */
public interface PageFile
extends TransactionalResource
{
    /**
     * Access modes passed to checkOut.
     */
    public final static int READ  = 0;
    public final static int WRITE = 1;

    /**
     * Dispose values passed to checkIn.
     */
    public final static int CHECKIN = 0;
    public final static int EVICT = 1;

    public long getRoot();
    public void setRoot(long pid);
    public PageBuffer alloc(int size);
    public void free(long pid);
    public PageBuffer checkOut(long pid, int mode);
    public boolean isInWriteThrough();
    public boolean isRestarted();
    
    public boolean isOpen();
    public void close();
    
    /**
     * Start a new state of a file.
     */
    public void beginTransaction(boolean abortusinglog);
    /**
     * mode takes the READ and WRITE constants above.
     */
    public void restart(int mode);

    /*
     * Undo/Redo Transactional Methods.
     */

    public void recoveryRestart(boolean keepinuse);
    public void prepare(int mode);
    public void flush();
    public void commit();

    /**
     * End the calling thread's unprepared transaction, dropping its changes.
     */
    public void abort();

    public void zCheck();
    public void zDump(PrintWriter out);

    /**
     * Get an initial/new buffer of the given size.
     */
    public PageBufferImpl getBuffer(int size, boolean setTransaction);
}
