/*
 * Recycles the PageBuffers of one page file in ten lists, one per size from 1K to 512K, indexed by
 * the base-2 log of the length in 1K units. freeBuffer clears a buffer's copy count, writer and
 * deleted flag and pushes it on its list. getBuffer pops the most recently freed buffer, or builds
 * a new one when the list is empty.
 */
package st.ata.diskstorage.pagefile.buddyallocator;

import java.util.LinkedList;

/**
 * Pools free PageBuffers, one list per buffer size.
 */
class PageBufferPool
{
    private final static int MAX_BUFFER_SIZERANGE = 10;
    private final static int MAX_POOL_SIZE = 10;
    
    private final PageFileInfra mPageFile;
    private final LinkedList[] mSizedPool;

    PageBufferPool(PageFileInfra pageFile)
    {
        mSizedPool = new LinkedList[MAX_BUFFER_SIZERANGE];
        mPageFile = pageFile;

        for (int i = 0; i < MAX_BUFFER_SIZERANGE; i++)
        {
            mSizedPool[i] = new LinkedList();
        }
    }

    synchronized void freeBuffer(PageBufferImpl pageBuffer)
    {
        assert pageBuffer.getPageFile() == mPageFile;

        pageBuffer.release();
        pageBuffer.setWriter(null);
        pageBuffer.cleardeleted();

        int len = pageBuffer.length();
        int lenPow2 = power2(len);

        LinkedList available = mSizedPool[lenPow2];

        // A list accepts buffers while it holds at most 10, so it can reach 11; any further freed
        // buffers are not kept.
        if (available.size() <= MAX_POOL_SIZE)
        {
            available.addFirst(pageBuffer);
        }
    }

    synchronized PageBufferImpl getBuffer(int length, boolean zeroIt)
    {
        int lenPow2 = power2(length);

        LinkedList available = mSizedPool[lenPow2];

        // A new buffer's array is already zero-filled by Java, so zeroIt only matters for reused
        // buffers.
        if (available.size() == 0)
        {
            PageBufferImpl buffer = new PageBufferImpl(mPageFile, length);

            return buffer;
        }

        // A reused buffer still carries the pid it last had.
        PageBufferImpl buffer = (PageBufferImpl)available.removeFirst();

        if (zeroIt)
        {
            buffer.zero();
        }
        return buffer;
    }

    /*
     * Return the power of 2 of an int.
     *
     * PowerOf2(1)   =  0
     * PowerOf2(2)   =  1
     * PowerOf2(4)   =  2
     * ...
     * PowerOf2(512) =  9
     */
    private static int power2(int arg)
    {
        int power = 0;

        // Counts halvings until zero: 8 to 4 to 2 to 1 to 0 gives 3; a non-power such as 6 rounds
        // down to 2, and 0 or 1 gives 0.
        while((arg >>= 1) != 0)
        {
            power++;
        }
        return power;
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
}
