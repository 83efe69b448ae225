/*
 * Records one transaction's effect on a page file: pids allocated and deleted, and buffers changed
 * or being written, all keyed by boxed pid, plus a root pid, a state and a write-through flag.
 * setWriteBuffer links a buffer back to this transaction through setWriter. The accessors hand out
 * the live collections, so callers update them in place. zDump prints the contents sorted by pid.
 */
package st.ata.diskstorage.pagefile.buddyallocator;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import st.ata.diskstorage.pagefile.PageBuffer;

class PageFileTransaction
{
    static final int OPEN  = 0;
    static final int PREPARED = 1;
    static final int COMMITTED = 2;

    /**
     * setState stores any value as given; no transition order is checked here.
     */
    private int mState  = OPEN;
    /**
     * Set elements and map keys are Long pids compared by value, so new Long(pid) finds entries
     * stored under getLongPid().
     */
    protected Set mDeletedPages  = new HashSet();
    protected Set mAllocatedPages  = new HashSet();
    protected Map mChangedPages  = new HashMap();
    protected Map mWritingPages  = new HashMap();
    protected Map mTLoggedPages  = new HashMap();
    /**
     * Stays NULLPID until setRoot is called.
     */
    protected long mRootPid  = (long)PageBuffer.NULLPID;

    protected final boolean mWritethrough;

    PageFileTransaction(boolean writethrough)
    {
        mWritethrough = writethrough;
    }

    boolean checkWritesCheckedIn()
    {
        // Compares only the counts, e.g. 3 changed and 3 writing pages give true.
        return mChangedPages.size() == mWritingPages.size();
    }

    void changedPage(PageBufferImpl pageBuffer)
    {
        // Putting the same pid again replaces the earlier buffer.
        mChangedPages.put(pageBuffer.getLongPid(), pageBuffer);
    }

    void deletedPage(long pid)
    {
        Long pidval = new Long(pid);

        // Adding a pid that is already present leaves the set unchanged.
        mDeletedPages.add(pidval);        
    }

    void allocatedPage(long pid)
    {
        Long pidval = new Long(pid);

        mAllocatedPages.add(pidval);        
    }

    /**
     * Get the Writing buffer for a pid 
     */
    PageBufferImpl getWriteBuffer(Long pid)
    {
        return (PageBufferImpl)mWritingPages.get(pid);
    }
    
    /**
     * Set the Writing buffer for a pid 
     */
    void setWriteBuffer(PageBufferImpl pageBuffer)
    {
        // The buffer must not already belong to a transaction; after the put it points back here,
        // so its getWriter() returns this.
        assert pageBuffer.getWriter() == null;
        mWritingPages.put(pageBuffer.getLongPid(), pageBuffer);
        pageBuffer.setWriter(this);
    }

    /**
     * @return the changed pages, keyed by pid
     */
    Map changedPages()
    {
        return mChangedPages;
    }

    /**
     * @return the pids of the deleted pages
     */
    Set deletedPages()
    {
        return mDeletedPages;
    }

    /**
     * @return the pids of the allocated pages
     */
    Set allocatedPages()
    {
        return mAllocatedPages;
    }

    void setRoot(long pid)
    {
        mRootPid = pid;        
    }

    long getRoot()
    {
        return mRootPid;        
    }

    void setState(int state)
    {
        mState = state;
    }

    int getState()
    {
        return mState;
    }

    void zDump(PrintWriter out, String msg)
    {
        out.println(msg);

        Iterator iter;
        out.println("Allocated pages:");
        // Copies into a TreeSet so pids print in ascending order without touching the set.
        for (iter = new TreeSet(allocatedPages()).iterator(); iter.hasNext(); )
        {
            Long pid = (Long)iter.next();
            out.println(pid);
        }
        
        out.println("Changed pages:");
        // A TreeMap copy orders changed buffers by pid key, and each prints its pid, offset and
        // size.
        for (iter = new TreeMap(changedPages()).values().iterator(); iter.hasNext(); )
        {
            PageBufferImpl pageBuffer = (PageBufferImpl)iter.next();
            PageBufferImpl.zDump(out, pageBuffer.getPid());
        }
        
        out.println("Deleted pages:");
        for (iter = new TreeSet(deletedPages()).iterator(); iter.hasNext(); )
        {
            Long pid = (Long)iter.next();
            out.println(pid);
        }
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
