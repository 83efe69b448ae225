/*
 * Holds one page's bytes together with its pid, a long that packs the page's size code into the
 * low 4 bits and its offset into the bits above; the static helpers build and split such pids.
 * Each buffer also keeps a copy count, a deleted flag and a link to the writing
 * PageFileTransaction, all behind synchronized accessors that the page file and transactions use.
 * checkIn and freeBuffer pass the buffer back to its owning page file.
 */
package st.ata.diskstorage.pagefile.buddyallocator;

import java.io.PrintWriter;
import java.util.Arrays;

import st.ata.diskstorage.pagefile.PageBuffer;

/**
 * An allocated section of the pagefile.
 */
public class PageBufferImpl
implements PageBuffer
{
    private static final int MASK_BITS  = 4; // least bits of pid
    /**
     * Mask 15 selects the size code, e.g. pid 52 gives code 52 & 15 = 4 and offset 52 >> 4 = 3.
     */
    private static final long LENGTH_MASK  = (1 << MASK_BITS) - 1;

    static final int BUFFER_UNUSED = 0;
    static final int BUFFER_USED = 1;

    /**
     * Size codes stored in a pid: code c marks a page of 2^(c-1) KB, from 1 for 1K up to 10 for
     * 512K; pidValue's assert limits codes to 1..10.
     */
    static final int MASK_1K = 1;
    static final int MASK_2K = 2;
    static final int MASK_4K = 3;
    static final int MASK_8K = 4;
    static final int MASK_16K = 5;
    static final int MASK_32K = 6;
    static final int MASK_64K = 7;
    static final int MASK_128K = 8;
    static final int MASK_256K = 9;
    static final int MASK_512K = 10;
    static final int MASK_MAX_PAGE = 10;

    static int lengthBits(long pid)
    {
        return (int)(pid & LENGTH_MASK);
    }

    static long offset(long pid)
    {
        return pid >> MASK_BITS;
    }

    static boolean isassigned(long pid)
    {
        return pid != PageBuffer.NULLPID;
    }

    static boolean isValidLength(int length)
    {
        // Lengths are in 1K units, so only powers of two from 1 to 512 are accepted.
        return (length == 1 ||
                length == 2 ||
                length == 4 ||
                length == 8 ||
                length == 16 ||
                length == 32 ||
                length == 64 ||
                length == 128 ||
                length == 256 ||
                length == 512);
    }

    final static long pidValue(long offset, int lengthBits)
    {
        assert lengthBits <= MASK_MAX_PAGE &&
               lengthBits >  0 : "length:" + lengthBits;

        // Example: offset 3 with code 4 (8K) gives (3 << 4) | 4 = 52, which offset() and
        // lengthBits() split back apart.
        return (offset << MASK_BITS) | lengthBits;
    }

    /**
     * Copies handed out of this buffer: allocCopy raises it, freeCopy lowers it, release clears
     * it.
     */
    protected transient int mNumCopies = 0;
    protected transient boolean mDeleted = false;
    /**
     * A link to the current PageFileTransaction, if this is a changed
     * page (or NULL otherwise).
     */
    protected transient PageFileTransaction mWriter = null;
    /**
     * Owning page file; checkIn and freeBuffer delegate to it, and the pool asserts it matches its
     * own.
     */
    protected final transient PageFileInfra mPageFile;

    /**
     * Replaced as a whole by setPid, so the primitive and boxed pid always agree.
     */
    protected Pid mPid;
    protected byte[] mData;

    PageBufferImpl(PageFileInfra pageFile, int length)
    {
        assert isValidLength(length);

        mPageFile = pageFile;
        // length is in 1K units, e.g. 8 gives 8 << 10 = 8192 bytes.
        mData = new byte[length << PAGE_UNIT_BITS];

        int i = 1;

        // Turns the length into its size code by counting halvings: 8 to 4 to 2 to 1 gives i = 4,
        // which is MASK_8K.
        for (;length > 1; length >>= 1)
        {
            i++;
        }

        // The starting pid carries only the size code, with offset 0.
        mPid = new Pid(i);
    }

    public int length()
    {
        return PageFileImpl.length(getPid());
    }

    public long offset()
    {
        return offset(getPid());
    }

    public boolean isAssigned()
    {
        return isassigned(getPid());
    }

    public synchronized long getPid()
    {
        return mPid.getPid();
    }

    public synchronized Long getLongPid()
    {
        return mPid.getLPid();
    }

    public synchronized void setPid(long pid)
    {
        // The array must hold exactly the byte count that the new pid's length in 1K units
        // implies; this check runs only with assertions enabled.
        assert mData.length == (PageFileImpl.length(pid) << PageBuffer.PAGE_UNIT_BITS) :
            "len:" + mData.length + " pid:" + pid;

        mPid = new Pid(pid);
    }

    public synchronized byte[] getData()
    {
        // Returns the live array, so writes by the caller change this page's contents.
        return mData;
    }

    public synchronized void setData(byte[] data)
    {
        mData = data;
    }

    public final synchronized void zero()
    {
        Arrays.fill(mData, 0, mData.length, (byte)0);
    }

    /*
     * Keep track of multiple copies of this PageBuffer
     */
    final synchronized int getNumCopies()
    {
        return mNumCopies;
    }

    final synchronized void allocCopy()
    {
        mNumCopies++;
    }

    final synchronized int freeCopy()
    {
        assert mNumCopies > 0 : "No copy to free";
        
        // Returns 0 once the last copy is freed and 1 while copies remain.
        mNumCopies--;
        
        if (mNumCopies == 0)
        {
            return 0;
        }

        return 1;
    }

    /**
     * Reset the copy count of this buffer
     */
    final synchronized void release()
    {
        mNumCopies = 0;        
    }

    synchronized boolean isdeleted()
    {
        return mDeleted;
    }

    synchronized void setdeleted()
    {
        mDeleted = true;
    }

    synchronized void cleardeleted()
    {
        mDeleted = false;
    }

    synchronized PageFileTransaction getWriter()
    {
        return mWriter;
    }

    synchronized void setWriter(PageFileTransaction writer)
    {
        mWriter = writer;
    }

    synchronized PageFileInfra getPageFile()
    {
        return mPageFile;
    }

    /**
     * Check in this PageBuffer
     */
    public void checkIn(int dispose)
    {
        // dispose is passed unchanged to the owning page file, which decides what happens to this
        // buffer.
        mPageFile.checkIn(this, dispose);
    }

    /**
     * Return the Buffer to the PageFile for reuse -- NOTE client may not
     * access a Buffer after it has been returned.
     */
    public void freeBuffer()
    {
        mPageFile.freeBuffer(this);
    }

    static void zDump(PrintWriter out, long pid)
    {
        out.println("pid=" + pid + "; offset=" + PageBufferImpl.offset(pid) + ";size=" + PageFileImpl.length(pid));
    }

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException x)
        {
            // Shouldn't happen so convert java.lang.ClassNotFoundException exception into
            // a java.lang.NoClassDefFoundError
            throw new NoClassDefFoundError(x.getMessage());
        }  
    }
  
    private static class Pid
    {
        private long mPid;
        private Long mLPid;

        public Pid(long pid)
        {
            mPid = pid;
            // Boxed once here, so getLongPid returns the same Long for a given pid and map lookups
            // need no new boxing.
            mLPid = new Long(pid);
        }

        public long getPid()
        {
            return mPid;
        }

        public Long getLPid()
        {
            return mLPid;
        }
    }
}
