/*
 * Implements a buddy allocator for a page file, in which each page id (pid) carries an offset and
 * a length code whose value minus one is the buddy index of a block of 1 << index units. Three
 * Allocator states are kept. mPending serves alloc and deletion frees and logs the grows, splits
 * and coalesces they cause. prepare rebuilds mPrepared from mCommitted, replays that log and the
 * transaction's allocs and frees onto it, and writes the rewritten free-list pages into the
 * transaction. commit, rollForward and rollBack then move fileEnd and the master record between
 * the three states, and each index keeps its free pids in an on-disk chain whose header page is at
 * pid pidValue(index + 1, 1).
 */
package st.ata.diskstorage.pagefile.buddyallocator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.util.X;

/**
 *	Buddy-allocation strategy for a pagefile.
 *  It is assumed to be used as follow.
 *
 *  Each page allocation request is asked against the mPending state.
 *  Frees of each page are recorded against the mPending state, and so are
 *  the grows, shrinks, splits and coalesces they cause.
 *
 *  Prepare replays the recorded changes of mPending onto mPrepared and then
 *  re-packs the free page chains.
 */
class PageFileBuddyAllocator implements PageFileAllocator
{
    private static final Logger LOGGER = Logger.getLogger(PageFileBuddyAllocator.class.getName());

    private static final int BYTESZ_INT = 4;
    /**
     * Each free-list page stores a next-page pid at byte 0, followed by entry slots at byte
     * offsets (i + 1) * BYTESZ_LONG.
     */
    private static final int BYTESZ_LONG = 8;

	/** the maximum index we allow a free page chunk to be */

	private static final int MAX_BUDDY_INDEX = 9;
	/**
	 * Sets the number of free pids kept directly in the master record; with 0, masterRec has no
	 * slots and encode and decode of it move no bytes.
	 */
	private static final int FREE_LIST_LEN_IN_MASTER_REC = 0;
	/**
	 * One next pointer plus 127 entries gives 128 longs, so a free-list page uses 8 + 127 * 8 =
	 * 1024 bytes.
	 */
	private static final int FREE_PIDS_PER_PAGE = 127;

    /**
     * Holds pids deleted by transactions but not yet returned to mPending, so that
     * chkDeletePending can reject any later use of them.
     */
    private final Set           		mDeletedPids = new HashSet();

    /**
     * mPending is live and serves allocations; mPrepared is rebuilt on each prepare; mCommitted
     * matches what the last commit wrote.
     */
    private final Allocator             mPending;
    private final Allocator             mPrepared;
    private final Allocator             mCommitted;


    private final transient PageFileInfra    mPageFile;

    PageFileBuddyAllocator(PageFileInfra pageFile)
    {
        mPageFile = pageFile;
        mPending = new Allocator();
        mPrepared = new Allocator();
        mCommitted = new Allocator();
    }

    public void create() { mPageFile.setTail(12); }

    public void initialize()
    {
        // Reads every on-disk free chain into pending's in-memory sets, so that later allocations
        // can be served from memory without further reads.
        mPending.loadAllFreePages();
    }

    /**
     * The buffer comes from the page file, and its pid is chosen by pending at the buddy index of
     * size, e.g. size 8 gives index 3.
     */
    public synchronized PageBufferImpl alloc(int size)
    {
        assert PageBufferImpl.isValidLength(size): "size:"+size;

        PageBufferImpl buffer = mPageFile.getBuffer(size, true);
        // setup the new pid,
        long pid = mPending.allocPid(indexof(size));
        buffer.setPid(pid);

        return buffer;
    }

    public synchronized void deletePending(long pid)
    {
        // The assertion keeps the free-list header pages at pidValue(1..10, 1) from being deleted.
        assert pid > PageBufferImpl.pidValue(10,1): "pid:"+pid+"pbPid:" + PageBufferImpl.pidValue(10,1);
        Long lpid = new Long(pid);
        // A second delete of the same pid throws here, before the set add below could report a
        // duplicate.
        chkDeletePending(lpid);
        boolean added = mDeletedPids.add(lpid);
        assert added: "pid:"+pid;
    }
    public synchronized void chkDeletePending(Long pid)
    {
        if (mDeletedPids.contains(pid))
        {
            throw new RuntimeException("pid:"+pid+" has been deleted.  Likely an attempt is made to check in a deleted pid by some thread"+mDeletedPids.size());
        }
    }

    /**
     * Holds this lock and then pending's lock, in the same order that prepare takes them.
     */
    public synchronized void clearDeletePending(Collection deletedPages)
    {
        // free the deleted pages into the pending state and forget them as deleted.
        synchronized (mPending)
        {
            Iterator i = deletedPages.iterator();
            while (i.hasNext())
            {
                Long deletedPid = (Long)i.next();
                // Each deleted pid goes back into pending's in-memory free set, and its deletion
                // mark is removed.
                mPending.free(deletedPid);
                boolean removed = mDeletedPids.remove(deletedPid);
                assert removed: "pid:"+deletedPid;
            }
            // Merging runs once, after the whole batch, so that buddies freed in the same batch
            // can combine.
            mPending.coalesceFreeBlocks();
        }
    }

    /** The pids of an aborted transaction's frees are in use again. */
    public synchronized void forgetDeletePending(Collection deletedPages)
    {
        mDeletedPids.removeAll(deletedPages);
    }

    public synchronized void prepare(PageFileTransaction transaction)
    {
        assert mCommitted.fileEnd > 0;
        // Prepared restarts from committed's fileEnd and master record; copyState asserts that
        // committed holds no loaded free pages.
        mPrepared.copyState(mCommitted);
        assert mPrepared.fileEnd > 0: "fileend:"+mPrepared.fileEnd;
        synchronized (mPending)
        {
            // This replays pending's logged grows, coalesces and splits, then clears that log, so
            // each change is applied only once.
            mPrepared.replayFreeChanges(mPending);
        }
        // After the replay, the transaction's own allocs and frees are applied, and the free-list
        // pages are rewritten into the transaction.
        mPrepared.prepare(transaction);
    }

    public synchronized void commit(PageFileTransaction transaction)
    {
        // Grows logged after prepare are not in mPrepared; they stay in pending's log for the next
        // prepare.
        if (mPending.grows.size() > 0)
        {   // rare case
            LOGGER.warning("RARE CASE: pending may have grown between the prepare/commit. Let's see whether it breaks.");
        }
        // The page file tail follows the prepared fileEnd.
        mPageFile.setTail(mPrepared.fileEnd);
        // Committed takes the prepared state, and prepared is then reset so its free-chain heads
        // point back at the header pages.
        mCommitted.copyState(mPrepared);
        mPrepared.resetState();
    }

    /**
     * Both pending and committed take the prepared fileEnd and master record.
     */
    public synchronized void rollForward()
    {
        mPageFile.setTail(mPrepared.fileEnd);
        mPending.copyState(mPrepared);
        mCommitted.copyState(mPrepared);
    }

    public synchronized void rollBack()
    {
        // Pending and prepared go back to the committed fileEnd and master record.
        mPending.copyState(mCommitted);
        mPrepared.resetState();
        mPrepared.copyState(mCommitted);
    }

    /**
     * The layout is the prepared fileEnd (8 bytes), then the prepared master record, then the
     * committed master record without a fileEnd. With no master slots, this returns 8.
     */
    public int encode(byte[] rbuf, int offset)
    {
        int pos = offset;
        pos += mPrepared.encodePrepared(rbuf, pos);
        pos += mCommitted.encode(rbuf, pos);
        return pos - offset;
    }

    public int decode(byte[] rbuf, int offset)
    {
        int pos = offset;
        pos += mPrepared.decodePrepared(rbuf, pos);
        // Committed's fileEnd is not read from rbuf; decodeCommitted takes it from the page file's
        // data length.
        pos += mCommitted.decodeCommitted(rbuf, pos);
        // Pending restarts from the committed fileEnd and master record.
        mPending.copyState(mCommitted);
        return pos - offset;
    }

    private PageBufferImpl readPage(long pid)
    {
        PageBufferImpl buffer = mPageFile.readPage(pid);
        return buffer;
    }

    //////////////////////
    ////
    ////  Utils
    ////
    //////////////////////

    /** returns absolute size of piece at level index */
    private static final int indexsize(int index)
    {
        return 1 << index;
    }
    /** return index/level value for length */
    private static final int indexof(int size)
    {
        // Counts right shifts until the value reaches 1, e.g. 8 → 4 → 2 → 1 gives index 3. The
        // assertion requires size to be a power of two.
        int index = 0;
        for (int k=size;k>1 && index <=MAX_BUDDY_INDEX ;k=k>>1,index++);
        assert (size >> index) == 1: "size:"+size+" index:"+index;
        return index;
    }
    /** return buddy pid */
    private static final long buddyof(long pid)
    {
        // the index-level of pid length
        int index = PageBufferImpl.lengthBits(pid) - 1;
        long offset = PageBufferImpl.offset(pid);
        int size = indexsize(index);
        long delta;
        // A block whose offset is a multiple of twice its size is the left half, so its buddy lies
        // to the right. For example, with size 4, offset 8 gives buddy 12 and offset 12 gives
        // buddy 8.
        if (offset % (2 * size) == 0)
        {
            delta = size;
        }
        else
        {
            delta = -size;
        }
        long bpid = PageBufferImpl.pidValue(offset + delta, PageBufferImpl.lengthBits(pid));

        assert parentof(pid) == parentof(bpid) && (pid != bpid): "pid:"+pid+" bpid:"+bpid;
        return bpid;
    }
    /** return parent pid for pid */
    private static final long parentof(long pid)
    {
        int index = PageBufferImpl.lengthBits(pid) - 1;
        assert index < MAX_BUDDY_INDEX: "index:"+index;
        long offset = PageBufferImpl.offset(pid);
        // Rounds the offset down to the parent's size and raises the length code by one. For
        // example, offset 12 at index 2 gives delta 12 % 8 = 4, so the parent is at offset 8,
        // index 3.
        long delta = offset % (indexsize(index + 1));
        return PageBufferImpl.pidValue(offset - delta, PageBufferImpl.lengthBits(pid) + 1);
    }

    private static final long leftchildof(long pid)
    {
        int index = PageBufferImpl.lengthBits(pid) - 1;
        // The left child keeps the parent's offset with a length code one lower.
        return PageBufferImpl.pidValue(PageBufferImpl.offset(pid), index);
    }

    private static final long rightchildof(long pid)
    {
        int index = PageBufferImpl.lengthBits(pid) - 1;
        // The right child starts half the parent's size further on. For example, a parent at
        // offset 8, index 3 gives a child at offset 12, index 2.
        int delta = indexsize(index - 1);
        return PageBufferImpl.pidValue(PageBufferImpl.offset(pid) + delta, index);
    }

    public void zCheck()
    {
        mPending.zCheck();
        mPrepared.zCheck();
        mCommitted.zCheck();
    }

    public void zDump(PrintWriter out)
    {
        mPending.zDump(out, "Pending State");
        mPrepared.zDump(out, "Prepared State");
        mCommitted.zDump(out, "Committed State");
    }

    public void zDumpFreePages(PrintWriter out)
    {
        mPending.zDumpFreePages(out);
    }

    /**
     * Holds one allocation state: in-memory free pids per index, the loaded free-list pages, a
     * cursor into each on-disk chain and fileEnd. Its change logs let another Allocator repeat the
     * same grows, splits and coalesces.
     */
    private class Allocator
    {
        /**
         * Records the free-list pages that have been read from disk, each of which must be
         * rewritten and removed by repackFreeLists before the state is copied.
         */
        private final SortedSet     changedFreePages = new TreeSet();
        // the subset of changedFreePages at or above pidValue(10,1)
        private final SortedSet     availableFreePages;
        // points to the head of the free page list
        private final long[]         nextFreePage = new long[MAX_BUDDY_INDEX + 1];
        // the free pids held in memory, per index
        private final SortedSet[]   inMemFree = new TreeSet[MAX_BUDDY_INDEX + 1];
        // changes recorded for replay onto another allocator
        private final List          grows = new Vector();
        /**
         * Every grown, shrunk, split or coalesced pid is appended to these logs, in order, for
         * replayFreeChanges.
         */
        private final List          shrinks = new Vector();
        private final List          splits = new Vector();
        private final List          coalesces = new Vector();

        /**
         * Starts at 11, just past the ten single-unit header pages at offsets 1 to 10.
         */
        private long                 fileEnd = 11;

        // the head pointers of the free lists.
        // so the size is based off of FREE_LIST_LEN_IN_MASTER_REC
        private long[]                masterRec = new long[FREE_LIST_LEN_IN_MASTER_REC];

		Allocator()
        {
            // tailSet returns a live view, so removals from changedFreePages show here, and
            // additions here go into changedFreePages.
            availableFreePages = changedFreePages.tailSet(new Long(PageBufferImpl.pidValue(10,1)));
            for (int i = 0; i <= MAX_BUDDY_INDEX; i++)
            {
                inMemFree[i] = new TreeSet();
                // Each chain cursor starts at its index's header page, and 0 marks a chain that
                // has been read to its end.
                nextFreePage[i] = PageBufferImpl.pidValue(i + 1, 1);
            }
        }

        /**
         * With grow set to true, the file is extended when no free block can be found or split.
         */
        long allocPid(int index)
        {
            long pid =allocPid(index,true);
            assert pid >= 0: "pid:"+pid;
            return pid;
        }
        private synchronized long allocPid(int index, boolean grow)
        {
            assert index >= 0: "index:"+index;

            if (inMemFree[index].isEmpty())
            {   // load the free pages of this size.
                // The rest of this index's on-disk chain is read before any larger block is split.
                loadAllFreePages(index);
                if (inMemFree[index].isEmpty())
                {   // still nothing free of this size
                    long pid = -1;
                    if (index < MAX_BUDDY_INDEX)
                    {   // try finding a higher free block to split.
                        // This asks the next index up without growing, so only the outermost call
                        // grows the file. A miss at every level up to MAX_BUDDY_INDEX returns -1
                        // through each call.
                        pid = allocPid(index + 1, false);
                        if(pid > 0)
                        {   // split the larger block into its two halves
                            boolean added = splits.add(new Long(pid));
                            assert added: "pid:"+pid;

                            // Both halves enter inMemFree[index], and the lower one of the two is
                            // handed out below.
                            free(leftchildof(pid));
                            free(rightchildof(pid));
                        }
                    }
                    // At MAX_BUDDY_INDEX, pid stays -1 because there is no larger block to split.
                    if (pid < 0)
                    {
                        if (!grow)
                        {   // we are level-ing up the tree, upper call to alloc will grow.   Otherwise, we recurse and blindly grow.
                            return -1;
                        }
                        // growfile always leaves at least one block of this index at the new file
                        // end.
                        growfile(index);
                    }
                }
            }
            assert !inMemFree[index].isEmpty();

            // The smallest pid of the index is taken first.
            Long pidval = (Long)inMemFree[index].first();
            boolean removed = inMemFree[index].remove(pidval);
            assert removed: "pid:"+pidval;

            assert (PageBufferImpl.offset(pidval.longValue()) + indexsize(index)) <= fileEnd: "pid:"+pidval+" index:"+index+" fileEnd:"+fileEnd;
            return pidval.longValue();
        }
        /**
         * This is used to mirror an allocation made elsewhere, so the pid must already be free in
         * this state or still unread in its chain.
         */
        synchronized void recordAlloc(long pid)
        {   // take the pid out of the free set, loading free pages until it is found.
            int index = PageBufferImpl.lengthBits(pid) - 1;
            long offset = PageBufferImpl.offset(pid);
            Long pidval = new Long(pid);
            assert (offset + indexsize(index)) <= fileEnd: "offset:"+offset+" size:"+indexsize(index)+" fileend:"+fileEnd;
            // Each load pulls the next chain page's entries into memory until the pid turns up.
            while (!inMemFree[index].remove(pidval))
            {	// not loaded yet
                if (nextFreePage[index] == 0)
                {
                    StringBuffer strbuf = new StringBuffer();
                    strbuf.append("pid:"+pid+" index:"+index+" offset:"+offset+" ::: ");
                    strbuf.append("nextFreePage=");
                    for (int i = 0; i < nextFreePage.length; i++)
                    {
                        strbuf.append(i+":"+nextFreePage[i]+", ");
                    }
                    assert false: strbuf.toString();
                }
                // This also adds the loaded page to changedFreePages, so it will be rewritten
                // during repack.
                loadNextFreePage(index);
            }
        }
        /**
         * The exception is logged with the pid, its offset and its index, then thrown again
         * unchanged.
         */
        private void free(long pid)
        {
            try
            {
                addToFree(PageBufferImpl.offset(pid), PageBufferImpl.lengthBits(pid) - 1);
            }
            catch (RuntimeException e)
            {
                LOGGER.log(Level.SEVERE, ""+pid+";"+PageBufferImpl.offset(pid)+";"+(PageBufferImpl.lengthBits(pid) - 1), e);
                throw e;
            }
        }
        private synchronized Long addToFree(long offset, int index)
        {
            long freePid = PageBufferImpl.pidValue(offset, index + 1);
            assert (PageBufferImpl.lengthBits(freePid) - 1) == index: "freePid:"+freePid+";"+" length:"+(PageBufferImpl.lengthBits(freePid) - 1)+";"+" index:"+index;
            Long freePidL = new Long(freePid);
            // A pid that is already free trips this assertion, so a double free is caught here.
            boolean added = inMemFree[index].add(freePidL);
            assert added: "pid:"+freePid;
            return freePidL;
        }
        ////
        ////
        ////
        ////  State Transitioning functions
        ////
        ////
        ////
        synchronized void prepare(PageFileTransaction transaction)
        {
                    // This runs on mPrepared after replayFreeChanges, so that allocations made
                    // through pending are taken out of prepared's free sets.
                    for (Iterator it = transaction.allocatedPages().iterator(); it.hasNext();)
                    {
                        Long pid = (Long)it.next();
                        mPrepared.recordAlloc(pid.longValue());
                    }
                    for (Iterator it = transaction.deletedPages().iterator(); it.hasNext();)
                    {
                        Long pid = (Long)it.next();
                        mPrepared.free(pid.longValue());
                    }

                    resizeFreePages(); // resize must be after recording allocs/frees as recorded frees will affect resizeFreePages
                    repackFreeLists(transaction);
                }
        void resetState()
        {
            changedFreePages.clear();
            for (int i = 0; i <= MAX_BUDDY_INDEX; i++)
            {
                inMemFree[i].clear();
                // The cursors go back to the header pages, so the chains are read again from the
                // start on the next load.
                nextFreePage[i] = PageBufferImpl.pidValue(i + 1, 1);
            }
        }

        /**
         * calculate how many free pages we have and make sure we have no more than needed
         */
        private synchronized void resizeFreePages()
        {
            // The loop repeats after a page is taken for the free lists, because taking it changes
            // the counts.
            boolean redo;
            do
            {
                redo = false;

                // calculate how many freePids we currently have
                int openFreePids = 0;
                // Holds per-index counts of the pids that the free-list pages must store.
                int freePidCount[] = new int[MAX_BUDDY_INDEX + 1];
                for (int index = 0; index <= MAX_BUDDY_INDEX; index++)
                {
                    int size = inMemFree[index].size();
                    openFreePids += size;

                    freePidCount[index] = size;
                }

                if (openFreePids >= 0)
                {
                    int masterFreePtr = 0;
                    int iteration = 0;
                    // do a round robin removal of blocks from the indices, removing
                    // the blocks for the master index
                    while (masterFreePtr < 0)
                    {
                        for (int index = MAX_BUDDY_INDEX; index >= 0; index--)
                        {
                            if (inMemFree[index].size() > iteration)
                            {
                                freePidCount[index]--;
                                masterFreePtr++;
                            }
                            if (masterFreePtr == FREE_LIST_LEN_IN_MASTER_REC)
                            {
                                break;
                            }
                        }
                        iteration++;
                    }
                    openFreePids += FREE_LIST_LEN_IN_MASTER_REC;
                    // count the pages needed to hold the free pids
                    int pagesNeeded = 0;
					for (int index = 0; index <= MAX_BUDDY_INDEX; index++)
                    {
                        // Uses the ceiling of count / 127 pages per index, e.g. 128 pids need 2
                        // pages.
                        pagesNeeded += (freePidCount[index] + FREE_PIDS_PER_PAGE - 1) / FREE_PIDS_PER_PAGE;
                    }
                    // availableFreePages holds the loaded chain pages, apart from those below
                    // pidValue(10,1), that can be reused or released.
                    int extra = availableFreePages.size() - pagesNeeded;
                    if (extra > 0)
                    {
                        // Released pages become index-0 free pids that also need room, so some
                        // pages are kept for them. For example, extra 200 with 100 index-0 pids
                        // gives 300 / 128 = 2, so 198 pages are released.
                        extra -= (extra + freePidCount[0]) / (FREE_PIDS_PER_PAGE + 1);
                        freeAvailablePages(extra);
                    }
                    else if (extra < 0)
                    {	// need to grab a free page for one of the free lists.
                        // grab from mPending so we don't have to override any other
                        // frees in current Allocator.
                        long pid = PageFileBuddyAllocator.this.mPending.allocPid(0);
                        assert pid >= 0: "pid:"+pid;
                        // The allocation may have grown or split pending, so those changes are
                        // replayed here before recordAlloc looks for the pid.
                        replayFreeChanges(PageFileBuddyAllocator.this.mPending);
                        // Adding through the view also puts the pid into changedFreePages, so
                        // repack will write the page.
                        boolean added = availableFreePages.add(new Long(pid));
                        assert added: "pid:"+pid;
                        try
                        {
                            LOGGER.info("rare case recordAlloc call, extra:"+extra);
                            // This removes the pid from this state's free set, so it is not also
                            // listed as free.
                            recordAlloc(pid);
                            redo = true; // recount with the new page
                        }
                        catch (RuntimeException e)
                        {
                            try
                            {
                                StringWriter sw = new StringWriter();
                                PrintWriter out = new PrintWriter(sw);
                                out.println("startdump");
                                zDump(out, "dump");
                                out.println("enddump");
                                LOGGER.log(Level.SEVERE, sw.getBuffer().toString(), e);
                            }
                            catch (Throwable t)
                            {
                                LOGGER.log(Level.SEVERE, "unable to dump", t);
                            }
                            throw e;
                        }

                    }
                }
                else
                {
                    int numToFree = availableFreePages.size();
                    if (numToFree > FREE_LIST_LEN_IN_MASTER_REC - openFreePids)
                    {
                        numToFree -= (numToFree - (FREE_LIST_LEN_IN_MASTER_REC - openFreePids)) / FREE_PIDS_PER_PAGE;
                        freeAvailablePages(numToFree);
                    }
                }
            }
            while (redo);
        }


        /**
         * frees the last used number of pages from the available free pages
         * @param numToFree
         */
        private void freeAvailablePages(int numToFree)
        {
            for (int i = 0; i < numToFree; i++)
            {
				// The highest pids are released first, and they must be single-unit pages.
				Long freepidL = (Long)availableFreePages.last();
				long freepid = freepidL.longValue();
                assert (PageBufferImpl.lengthBits(freepid) == 1): freepid+";"+PageBufferImpl.lengthBits(freepid);
				free(freepid);

                // also free it in the pending state.
                PageFileBuddyAllocator.this.mPending.free(freepid);
				// Removing the page from changedFreePages also drops it from the view, so the loop
				// moves to the next highest page.
				boolean remove = changedFreePages.remove(freepidL);
				assert remove: "freepid:"+freepid;
                assert !availableFreePages.contains(freepidL);
            }
        }
        /**
         * Scan through the free blocks below the top level and merge buddies where possible.
         */
        private synchronized void coalesceFreeBlocks()
        {
            // Indices are scanned upward, so a parent made at one index is checked for merging at
            // the next index in the same pass.
            for (int index = 0; index < MAX_BUDDY_INDEX; index++)
            {
                long lastoffset = 0;
                Long lastpid = null;
                long size = indexsize(index);
                // The pids are copied to an array so the set can be changed during the walk.
                Object[] freepids = inMemFree[index].toArray();
                for (int i = 0; i < freepids.length; i++)
                {
                    Long pid = (Long)freepids[i];
                    long offset = PageBufferImpl.offset(pid.longValue());
                    // Merges only when the previous block is adjacent and aligned as a left half.
                    // For offsets 8, 12, 16, 20 at size 4, it merges 8 with 12 and 16 with 20, but
                    // not 12 with 16.
                    if(lastpid != null && (offset - lastoffset) == size && (lastoffset % (2 * size) == 0))
                    {   // merge lastpid, pid together.
                        boolean removed = inMemFree[index].remove(pid);
                        assert removed: "removed pid:"+pid;
                        removed = inMemFree[index].remove(lastpid);
                        assert removed: "removed lastpid:"+lastpid;
                        // The parent is freed at the next index, and the left child is logged so
                        // replay can redo the merge.
                        free(parentof(lastpid));
                        boolean added = coalesces.add(lastpid);
                        assert added: "added lastpid:"+lastpid;
                    }
                    lastoffset = offset;
                    lastpid = pid;
                }
            }
        }
		private void tryToShrink()
        {
            while (grows.size() == 0)
            {
                boolean shrank = false;
                for (int index = 0; index <= MAX_BUDDY_INDEX; index++)
                {
                    if (inMemFree[index].size() == 0)
                    {	// no free block of this size
                        continue;
                    }
                    Long pidval = (Long)inMemFree[index].last();
                    long lastPid = pidval.longValue();
                    long offset = PageBufferImpl.offset(lastPid);
                    if ((offset + PageFileImpl.length(lastPid)) == fileEnd)
                    {
                        fileEnd = offset;
                        boolean added = shrinks.add(pidval);
                        assert added: "pid:"+pidval;
                        boolean removed = inMemFree[index].remove(pidval);
                        assert removed: "pid:"+pidval;
                        shrank = true;
                        break;  // don't continue to the next index
                    }
                }
                if (!shrank)
                {
                    return;
                }
            }
        }

        /**
         * @param transaction receives the rewritten free list pages
         */
        private synchronized void repackFreeLists(PageFileTransaction transaction)
        {
            // do a round robin removal of blocks from the indices,
            // removing the blocks for the master index
            int masterFreePtr = 0;
            boolean wroteData = true;
            while (wroteData && masterFreePtr < FREE_LIST_LEN_IN_MASTER_REC)
            {
                wroteData = false;
                for (int index = MAX_BUDDY_INDEX; index >= 0; index--)
                {
                    if (inMemFree[index].size() == 0)
                    {
                        continue;
                    }
                    Long nextFree = (Long)inMemFree[index].first();
                    if (nextFree.longValue() != 0)
                    {
                        boolean removed = inMemFree[index].remove(nextFree);
                        assert removed: "nextFree:"+nextFree;

                        masterRec[masterFreePtr++] = nextFree.longValue();
                        wroteData = true;
                    }
                    if (masterFreePtr == FREE_LIST_LEN_IN_MASTER_REC)
                    {
                        break;
                    }
                }
            }

            // mark the rest of the free master pages as "none"
            if (masterFreePtr < FREE_LIST_LEN_IN_MASTER_REC)
            {
                masterRec[masterFreePtr] = 0L;
            }
            // write out the new content of the free list
            for (int index = MAX_BUDDY_INDEX; index >= 0; index--)
            {   // pull in a nextFreePage as necessary
                // Reads the header page first when it is needed and has not been read, so its
                // entries are rewritten and the page joins changedFreePages.
                if ((!inMemFree[index].isEmpty() || index == 0) && nextFreePage[index] == PageBufferImpl.pidValue(index + 1, 1))
                {
                    // list head not loaded yet
                    loadNextFreePage(index);
                }
                if(index == 0)
                {   // get free pages that will no longer be used as the free list shrinks.
                    // Works out the loaded pages beyond what index 0 needs. For example, 3 pages
                    // and 50 pids give (381 - 50) / 128 = 2 pages to release.
                    int extraFreePids = changedFreePages.size() * FREE_PIDS_PER_PAGE - inMemFree[0].size();
                    int extraFreePages = extraFreePids / (FREE_PIDS_PER_PAGE + 1);
                    freeAvailablePages(extraFreePages);
                    assert !inMemFree[0].isEmpty() || availableFreePages.size() == 0;
                }
                Long listHeadPid = new Long(PageBufferImpl.pidValue(index + 1, 1));
                assert inMemFree[index].isEmpty() || changedFreePages.contains(listHeadPid) : "";
                int iter = 0;
                // Index 0 continues while only its header is left, so the header is still written
                // when its list has become empty.
                while (!inMemFree[index].isEmpty() || (index == 0 && changedFreePages.size() == 1) )
                {
                    iter++;
                    try
                    {
                        assert index > 0 || changedFreePages.size() == 0 || changedFreePages.contains(listHeadPid): inMemFree[index].isEmpty()+";"+index+";"+iter;
                    }
                    catch (RuntimeException re)
                    {
                        try
                        {
                            StringWriter sw = new StringWriter();
                            PrintWriter out = new PrintWriter(sw);
                            zDump(out, "RuntimeException:"+re);
                            LOGGER.log(Level.SEVERE, sw.getBuffer().toString(), re);
                        }
                        catch (Throwable t)
                        {
                            LOGGER.log(Level.SEVERE, "unable to dump", t);
                        }
                        throw re;
                    }
                    Long freePid;
                    // While at most 127 pids remain, the header page is used, so it is written
                    // last and becomes the chain head. Otherwise, a spare loaded page is used. For
                    // index 0 with exactly 127 pids, a spare page is used while any are left, so
                    // that it leaves changedFreePages.
                    if (inMemFree[index].size() <= FREE_PIDS_PER_PAGE && !(index == 0 && inMemFree[index].size() == 127 && availableFreePages.size() > 0))
                    {
                        assert changedFreePages.contains(listHeadPid): "pid:"+listHeadPid;
                        freePid = listHeadPid;
                    }
                    else
                    {
                        freePid = (Long)availableFreePages.first();
                        assert freePid.longValue() != listHeadPid.longValue(): freePid.longValue()+"!="+listHeadPid.longValue();
                    }
                    assert changedFreePages.contains(listHeadPid): "pid:"+listHeadPid;
                    PageBufferImpl buffer = popChangedPage(freePid);
                    // The page is pushed at the chain's front, pointing to the pages already
                    // written.
                    X.encodeLong(buffer.getData(), 0, nextFreePage[index]);
                    nextFreePage[index] = buffer.getPid();
                    // dump out the array into the free list
                    assert index > 0 || changedFreePages.size() == 0 || changedFreePages.contains(listHeadPid): "index:"+index+" size:"+changedFreePages.size()+" pid:"+listHeadPid;
                    // Fills up to 127 entries, taking pids from the highest down; a 0 ends a
                    // partly filled page.
                    for (int i = 0; i < FREE_PIDS_PER_PAGE; i++)
                    {
                        if (inMemFree[index].isEmpty())
                        {
                            X.encodeLong(buffer.getData(), (i + 1) * BYTESZ_LONG, 0);    // write 0 to terminate the chain
                            break;                                                       // we are done
                        }
                        freePid = (Long)inMemFree[index].last();

                        assert (PageBufferImpl.lengthBits(freePid.longValue()) - 1) == index: "freePid"+freePid+";"+(PageBufferImpl.lengthBits(freePid.longValue()) - 1)+";"+index;
                        boolean removed = inMemFree[index].remove(freePid);
                        assert removed: "freePid:"+freePid;

                        X.encodeLong(buffer.getData(), (i + 1) * BYTESZ_LONG, freePid.longValue());
                    }

                    assert index > 0 || changedFreePages.size() == 0 || changedFreePages.contains(listHeadPid): "index:"+index+" size:"+changedFreePages.size()+" pid:"+listHeadPid;
                    assert inMemFree[index].isEmpty() || changedFreePages.contains(listHeadPid): "index:"+index+" pid:"+listHeadPid;
                    // The transaction takes the rewritten page.
                    transaction.changedPage(buffer);
                    assert inMemFree[index].isEmpty() || changedFreePages.contains(listHeadPid): "index:"+index+" pid:"+listHeadPid;
                }
                // rewrite the header for this index
                if(changedFreePages.contains(listHeadPid))
                {
                    // A header that was read but not reused is rewritten with the chain pointer
                    // and no entries.
                    PageBufferImpl buffer = popChangedPage(listHeadPid);
                    X.encodeLong(buffer.getData(), 0, nextFreePage[index]);
                    // write 0 to terminate free list chain
                    X.encodeLong(buffer.getData(), BYTESZ_LONG, 0);
                    transaction.changedPage(buffer);
                }
            }

            // The state must be fully drained here, because copyState asserts this when commit
            // copies it.
            assert changedFreePages.isEmpty(): "changedFreePages:"+changedFreePages.size();
            for (int i=MAX_BUDDY_INDEX;i>=0;i--)
            {
                    assert inMemFree[i].isEmpty(): ""+inMemFree[i].size()+"=>"+i;
            }
        }
        /**
         * Removes pid from the loaded pages and returns a new buffer for it. The assertion stops a
         * page from being written twice.
         */
        PageBufferImpl popChangedPage(Long pid)
        {	// returns a changed page buffer.
            boolean remove = changedFreePages.remove(pid);
            assert remove: "pid:"+pid;
            PageBufferImpl buffer = PageFileBuddyAllocator.this.mPageFile.getBuffer(PageFileImpl.length(pid), true);
            buffer.setPid(pid.longValue());
            return buffer;
        }
        private void growfile(int index)
        {
            long len = indexsize(index);
            long toGrow;
            // Pads the file to twice the block size past alignment, so each block added below
            // lands aligned. For example, fileEnd 11 at index 2 gives toGrow 5, adding size 1 at
            // 11 and size 4 at 12, so fileEnd becomes 16.
            if (fileEnd % len != 0)
            {
                toGrow = len*2 - fileEnd % len;
            }
            else
            {
                toGrow = len;
            }
            long mylen = 1;
            // Each set bit of toGrow, from smallest to largest, adds one free block of that size
            // at fileEnd.
            for (int idx2 = 0; idx2 <= index; idx2++)
            {
                if ((toGrow & mylen) != 0)
                {	// add a free block of this size at the file end
                    Long newPid;
                    newPid = addToFree(fileEnd, idx2);
                    boolean added = grows.add(newPid);
                    assert added: "pid:"+newPid;
                    fileEnd += mylen;
                }
                mylen *= 2;
            }

        }
        void loadAllFreePages()
        {

            for (int i = 0; i <= MAX_BUDDY_INDEX; i++ )
            {
                loadAllFreePages( i );
            }
        }

        /**
         * loads all the free pages of the given index into memory
         */
        private void loadAllFreePages(int index)
        {
            // A chain ends at a next pointer of 0.
            while (nextFreePage[index] != 0)
            {
                loadNextFreePage(index);
            }
        }
        private synchronized void loadNextFreePage(int index)
        {
            // Reads the chain's next unread page and marks it as loaded, so repack will rewrite
            // it.
            PageBufferImpl freePage = readPage(nextFreePage[index]);
            boolean added = changedFreePages.add(new Long(nextFreePage[index]));
            assert added: "pid:"+nextFreePage[index];
            // Moves the cursor to the next page in the chain, which must be a single-unit page or
            // 0.
            nextFreePage[index] = X.decodeLong(freePage.getData(), 0);
            assert (nextFreePage[index] == 0 || PageBufferImpl.lengthBits(nextFreePage[index]) == 1): ""+nextFreePage[index]+";"+PageBufferImpl.lengthBits(nextFreePage[index]);

            // Stops reading entries at the first 0 or after 127 entries.
            for (int i = 0; i < FREE_PIDS_PER_PAGE; i++)
            {
                long freePid = X.decodeLong(freePage.getData(), (i + 1) * BYTESZ_LONG);
                if (freePid == 0)
                {
                    break;                      // no more free pages
                }
                assert PageBufferImpl.lengthBits(freePid) == index + 1: freePid+";"+PageBufferImpl.lengthBits(freePid)+"/"+(index+1);
                addToFree(PageBufferImpl.offset(freePid), index);
            }
            // This holds only once the header page has been read, so each chain is always read
            // starting from its header.
            assert (nextFreePage[index] != PageBufferImpl.pidValue(index + 1, 1) && changedFreePages.contains(new Long(PageBufferImpl.pidValue(index + 1, 1)))): "";
        }
        synchronized void copyState(Allocator from)
        {
            try
            {
                // Only fileEnd and the master record are copied; the assertions require the source
                // to hold no loaded pages and no in-memory free pids.
                assert from.changedFreePages.isEmpty(): "Cannot copy from non-quescent page";
                for (int i = 0; i <= MAX_BUDDY_INDEX; i++)
                {
                    assert from.inMemFree[i].isEmpty(): "Cannot copy from non-quesecent page";
                }
                fileEnd = from.fileEnd;
                masterRec = (long[])from.masterRec.clone();
            }
            catch (Throwable e) { throw rethrow (e); }
        }

        /**
         * frees up all the used blocks during the prepare stage to reflect all
         * the changes done to pending
         * @param from the allocator to copy changes from
         */
        synchronized void replayFreeChanges(Allocator from)
        {
            assert fileEnd > 0: "FileEnd:"+fileEnd;
            for (int i = from.shrinks.size() - 1; i >= 0; i--)                                                // this needs to be first before grows pages
            {
                long newPid = ((Long)from.shrinks.get(i)).longValue();
                long newOffset = PageBufferImpl.offset(newPid);
                if(newOffset < fileEnd)
                {
                    // undo a shrink (recordalloc, fileend -= the size), one at a time.
                    recordAlloc(newPid);
                    fileEnd = newOffset;
                }
                else {
                    assert false: ""+newOffset+";"+fileEnd;
                }
            }
            // Grows are applied in order. Each must start at or past fileEnd, extend fileEnd by
            // its length and be freed here.
            int size = from.grows.size();
            // parse the grown pages onto the in-memory free lists.
            for (int i = 0; i < size; i++)
            {
                long newPid = ((Long)from.grows.get(i)).longValue();
                long newOffset = PageBufferImpl.offset(newPid);
                if(newOffset < fileEnd)
                {
                    assert false;
                }
                else
                {
                    int add = PageFileImpl.length(newPid);
                    fileEnd += add;

                    free(newPid);
                }
            }
            assert from.fileEnd == fileEnd: from.fileEnd+"!="+fileEnd;
            // Takes both buddies out of the free set here and frees their parent, repeating the
            // merge made in pending.
            for (int i = 0; i < from.coalesces.size(); i++)
            {
                long pid = ((Long)from.coalesces.get(i)).longValue();
                recordAlloc(pid);
                recordAlloc(buddyof(pid));
                long parentpid = parentof(pid);
                int parentidx = PageBufferImpl.lengthBits(parentpid) - 1;
                // Reads the parent index's header page first when it has not been read yet, as
                // repackFreeLists does.
                if (nextFreePage[parentidx] == PageBufferImpl.pidValue(parentidx + 1, 1))
                {
                    loadNextFreePage(parentidx);
                }
                free(parentpid);
            }
            // Takes the split block out of the free set here and frees its two halves.
            for (int i = 0; i < from.splits.size(); i++)
            {
                long pid = ((Long)from.splits.get(i)).longValue();
                recordAlloc(pid);
                free(leftchildof(pid));
                free(rightchildof(pid));
            }
            // The log is cleared, so the next prepare replays only later changes.
            from.shrinks.clear();
            from.grows.clear();
            from.coalesces.clear();
            from.splits.clear();
        }

        /**
         * Writes fileEnd followed by the master record, and returns the number of bytes written.
         */
        int encodePrepared(byte[] rbuf, int pos)
        {
            X.encodeLong(rbuf, pos, fileEnd);
            int delta = encode(rbuf, BYTESZ_LONG + pos);
            return delta + BYTESZ_LONG;
        }
        int encodeCommitted(byte[] rbuf, int pos)
        {
            X.encodeLong(rbuf, pos, fileEnd);
            int delta = encode(rbuf, BYTESZ_LONG + pos);
            return delta + BYTESZ_LONG;
        }
        /**
         * encodes just the master record
         */
        int encode(byte[] rbuf, int offset)
        {
            int pos = offset;
            for (int b = 0; b < FREE_LIST_LEN_IN_MASTER_REC; b++)
            {
                X.encodeLong(rbuf, pos, masterRec[b]);
                pos += BYTESZ_LONG;
            }
            return pos - offset;
        }
        int decodePrepared(byte[] rbuf, int offset)
        {
            fileEnd = X.decodeLong(rbuf, offset);
            int delta = decode(rbuf, offset+BYTESZ_LONG);
            return delta + BYTESZ_LONG;
        }
        int decode(byte[] rbuf, int offset)
        {
            int pos = offset;
            for (int b = 0; b < FREE_LIST_LEN_IN_MASTER_REC; b++)
            {
                masterRec[b] = X.decodeLong(rbuf, pos);
                pos += BYTESZ_LONG;
            }
            return pos - offset;
        }
        int decodeCommitted(byte[] rbuf, int pos)
        {
            // fileEnd is derived from the page file's data length divided by 1024, and only the
            // master record is read from rbuf.
            fileEnd = mPageFile.getDataLength()/1024L;
            return decode(rbuf, pos);
        }
        /**
         * Prints the in-memory free pids for each non-empty index and the loaded pages, then walks
         * every on-disk chain.
         */
        synchronized void zDump(PrintWriter out, String msg)
        {
            out.println(""+msg);
            out.println("InMemFree");
            for (int i = 0; i < inMemFree.length; i++)
            {
                SortedSet t = inMemFree[i];
                if(t.size() == 0)
                {   // no free page of this size
                    continue;
                }
                out.println("  index:"+i+" size:"+t.size());
                for (Iterator it = t.iterator(); it.hasNext();)
                {
                    long pid = ((Long)it.next()).longValue();
                    PageBufferImpl.zDump(out, pid);
                }
            }
            out.println();
            out.println("Changed Free page, size:"+changedFreePages.size());
            for (Iterator it = changedFreePages.iterator(); it.hasNext();)
            {
                long pid = ((Long)it.next()).longValue();
                out.println("  pid="+pid+" offset="+PageBufferImpl.offset(pid)+" size="+PageFileImpl.length(pid));
            }
            out.println();
            for (int i=0; i< nextFreePage.length; i++)
            {
                mZDumpNextFreePage(nextFreePage[i]);
            }
            out.println();
        }

        /**
         * Reads every chain first, so the listing covers all free pids and not only those already
         * in memory.
         */
        void zDumpFreePages(PrintWriter out)
        {
            loadAllFreePages();
            for (int i = 0; i <= MAX_BUDDY_INDEX; i++)
            {
                for (Iterator iter = inMemFree[i].iterator(); iter.hasNext();)
                {
                    Long pid = (Long)iter.next();
                    out.println(""+PageFileImpl.length(i+1)+" "+pid);
                }
            }
        }

        private void mZDumpNextFreePage(long freePagePid)
        {
            long currFreePagePid = freePagePid;
            while(currFreePagePid != 0)
            {
                assert PageBufferImpl.offset(currFreePagePid) <= fileEnd: PageBufferImpl.offset(currFreePagePid)+"<="+fileEnd;
                PageBufferImpl freePage = PageFileBuddyAllocator.this.readPage(currFreePagePid);
                for (int i = 0; i < FREE_PIDS_PER_PAGE; i++)
                {
                    long freePid = X.decodeLong(freePage.getData(), (i + 1) * BYTESZ_LONG);
                    if (freePid == 0)
                    {
                        // no more free pages
						break;
                    }
                }
                currFreePagePid = X.decodeLong(freePage.getData(), 0);
            }
        }

        /**
         * Asserts that each in-memory free pid matches its index and lies within fileEnd, then
         * checks every on-disk chain the same way.
         */
        synchronized void zCheck()
        {
            for (int i = 0; i < inMemFree.length; i++)
            {
                SortedSet t = inMemFree[i];
                if(t.size() == 0)
                {   // no free page of this size
                    continue;
                }
                for (Iterator it = t.iterator(); it.hasNext();)
                {
                    long freePid = ((Long)it.next()).longValue();
                    assert (PageBufferImpl.lengthBits(freePid) - 1) == i: "freePid:"+freePid+";"+(PageBufferImpl.lengthBits(freePid) - 1)+";"+i;
                    assert (PageBufferImpl.offset(freePid) + PageFileImpl.length(freePid)) <= fileEnd: ""+freePid+";"+PageBufferImpl.offset(freePid)+"+"+PageFileImpl.length(freePid)+">"+fileEnd;
                }
            }
            for (int i=0; i< nextFreePage.length; i++)
            {
                mZCheckNextFreePage(nextFreePage[i], i);
            }
        }

        /**
         * Follows the chain through its next pointers until 0 and checks the entries of each page
         * up to the first 0.
         */
        private void mZCheckNextFreePage(long freePagePid, int index)
        {
            long currFreePagePid = freePagePid;
            while(currFreePagePid != 0)
            {
                PageBufferImpl freePage = PageFileBuddyAllocator.this.readPage(currFreePagePid);
                for (int i = 0; i < FREE_PIDS_PER_PAGE; i++)
                {
                    long freePid = X.decodeLong(freePage.getData(), (i + 1) * BYTESZ_LONG);
                    if (freePid == 0)
                    {
                        // no more free pages
						break;
                    }
                    assert (PageBufferImpl.lengthBits(freePid) - 1) == index: "freePid:"+freePid+";"+(PageBufferImpl.lengthBits(freePid) - 1)+";"+index;
                    assert (PageBufferImpl.offset(freePid) + PageFileImpl.length(freePid)) <= fileEnd: ""+freePid+";"+PageBufferImpl.offset(freePid)+"+"+PageFileImpl.length(freePid)+">"+fileEnd;
                }
                currFreePagePid = X.decodeLong(freePage.getData(), 0);
            }
        }
    }

    /**
     * Throws the given throwable itself through an unchecked generic cast, so checked exceptions
     * and errors pass through without wrapping. The declared return type only lets callers write
     * "throw rethrow(e)".
     */
    private <T extends Throwable>RuntimeException rethrow(Throwable thrown) throws T { throw (T) thrown; }
}
