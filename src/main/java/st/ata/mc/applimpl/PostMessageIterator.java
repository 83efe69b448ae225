package st.ata.mc.applimpl;

import st.ata.mc.repository.Repository;
import st.ata.mc.search.ParsedQuery;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.HashtableAList;

/**
 * The documents matching a query, newest docid first. Each AList holds the "docid" (long) and the
 * document as an InputStream under "data"; closing the AList closes the stream.
 */
public class PostMessageIterator implements AListIterator {

    private final Repository mRepo;
    private final long[] mDocids;
    private int mNext;

    public PostMessageIterator(Repository repo, ParsedQuery query) throws InterruptedException {
        mRepo = repo;
        // The docids are found once, here, without recurrence expansion; commits after this are
        // not seen.
        mDocids = RefinedQueryImpl.LiveQueries.find(repo, query, null);
    }

    /** @return how many documents the query found. */
    public int getCount() {
        return mDocids.length;
    }

    public boolean hasNext() {
        return mNext < mDocids.length;
    }

    public AList nextAList() {
        // Call only after hasNext returns true; past the end this throws
        // ArrayIndexOutOfBoundsException.
        long docid = mDocids[mNext++];
        AList l = new HashtableAList();
        l.putLong("docid", docid);
        // Each call opens a new stream, which the caller closes through the AList.
        l.putInputStream("data", mRepo.getAsInputStream(docid));
        return l;
    }
}
