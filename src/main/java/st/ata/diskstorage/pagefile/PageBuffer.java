/*
 * Contract for one page's in-memory buffer: its byte data, its pid (NULLPID 0 meaning unassigned),
 * sizes counted in 1 << 10 = 1024-byte units, and hand-back through checkIn or freeBuffer.
 */
package st.ata.diskstorage.pagefile;

public interface PageBuffer
{
    /**
     * PID 0 marks an unassigned page.
     */
    public final static int NULLPID  = 0;
    public final static int PAGE_UNIT_BITS  = 10;
    public final static int PAGE_1K  = 1 << PAGE_UNIT_BITS;

    public int length();

    public long getPid();

    public Long getLongPid();

    public void setPid(long pid);

    public byte[] getData();

    public void setData(byte[] data);

    public void zero();

    public void checkIn(int dispose);

    public void freeBuffer();
}
