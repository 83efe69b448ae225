/*
 * Contract for the allocator that hands out and reclaims pages in a page file: setup, allocation
 * by length, pending-delete bookkeeping, prepare and commit against a PageFileTransaction, roll
 * forward or back, encode and decode against a byte array at an offset, and checks and dumps.
 */
package st.ata.diskstorage.pagefile.buddyallocator;

import java.io.PrintWriter;
import java.util.Collection;

/**
 *
 * Implement the boundary specific Allocation/Deallocation of pages within a PageFile
 */
public interface PageFileAllocator
{
    public void create();

    public void initialize();

    public PageBufferImpl alloc(int length);

    public void deletePending(long pid);

    public void chkDeletePending(Long pid);

    public void clearDeletePending(Collection deletedPages);

    public void prepare(PageFileTransaction writer);

    public void commit(PageFileTransaction writer);

    public void rollForward();

    public void rollBack();

    public int encode(byte[] buffer, int offset);

    public int decode(byte[] buffer, int offset);

    public void zCheck();

    public void zDump(PrintWriter out);

    public void zDumpFreePages(PrintWriter out);
}
