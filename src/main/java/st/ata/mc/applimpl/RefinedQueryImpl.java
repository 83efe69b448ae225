package st.ata.mc.applimpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import st.ata.mc.appl.CancelableRunnable;
import st.ata.mc.appl.Operation;
import st.ata.mc.appl.RefinedQuery;
import st.ata.mc.calendar.Event;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.IndexPair;
import st.ata.mc.index.IndexPairIterator;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.Repository;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.mc.search.ParsedQuery;
import st.ata.util.AList;

/**
 * A query over a document store. The refined form adds the store's safety terms to the raw query:
 * "-folder:Deleted" unless deleted documents are included, and "-tag:extinct". A run reports the
 * hits in descending docid order through Callback.updateQueryResults, pauses, and then follows
 * the store's commits, reporting documents that start or stop matching, until it is cancelled.
 */
class RefinedQueryImpl implements RefinedQuery {

    /** Hits per updateQueryResults call. */
    private static final int BATCH = 100;

    private static final String[] NONE = new String[0];

    private final DocumentStoreImpl mStore;
    private String mRaw;
    private boolean mIncludeDeleted;
    /** The docids reported by the last run, and not reported removed since. */
    private final List mDocids = new ArrayList();

    RefinedQueryImpl(DocumentStoreImpl store, String raw) {
        mStore = store;
        mRaw = raw;
    }

    public String getRefinedQueryString() {
        // For example, "subject:lunch" becomes "subject:lunch -folder:Deleted -tag:extinct".
        return mRaw + (mIncludeDeleted ? "" : " -folder:Deleted") + " -tag:extinct";
    }

    public String getRawQuery() {
        return mRaw;
    }

    public void setRawQuery(String raw) {
        mRaw = raw;
    }

    public boolean includeDeleted() {
        return mIncludeDeleted;
    }

    public void setIncludeDeleted(boolean includedeleted) {
        mIncludeDeleted = includedeleted;
    }

    public void check() {
        ParsedQuery.check(mRaw, new CaseFolderTokenListener(null));
    }

    /**
     * The refined query, parsed; a syntax error is reported against the raw query.
     */
    ParsedQuery parse() {
        // The raw query is checked first, so a syntax error refers to what the user typed rather
        // than to the added terms.
        check();
        return new ParsedQuery(getRefinedQueryString(), new CaseFolderTokenListener(null));
    }

    public AList parseSimple() {
        return new ParsedQuery(mRaw, new CaseFolderTokenListener(null)).getAsAList();
    }

    public String[] getDocids() {
        synchronized (mDocids) {
            // Copied under the lock, since the query thread changes the list.
            return (String[]) mDocids.toArray(new String[mDocids.size()]);
        }
    }

    /**
     * Reports at most max hits, those below startfrom_docid when it is a docid and from the top
     * otherwise. A syntax error in the query ends the operation through Callback.failed.
     */
    public Operation run(int max, String startfrom_docid, Object opaque) {
        return run(max, startfrom_docid, opaque, null, Long.MAX_VALUE);
    }

    /**
     * Like run, over the documents and recurrence instances that end after startdate and by
     * enddate: each recurring event the query finds gives way to its instances, whose ids are
     * "s:&lt;start&gt;:&lt;uid&gt;"; another document's end is its docid (an event's end time).
     */
    public Operation runExpanded(long startdate, long enddate, int max, String startfrom_docid, Object opaque) {
        final Repository repo = mStore.mRepo;
        return run(max, startfrom_docid, opaque, new ExpansionManagerImpl(new ExpansionManagerImpl.EventSource() {
            public Event getEvent(long recDocid) {
                return Events.getEvent(repo, recDocid);
            }
        }, startdate, enddate), enddate);
    }

    /**
     * Runs with the recurrences expanded by em, when not null, reporting the hits up to last.
     */
    private Operation run(final int max, String startfrom_docid, Object opaque, final ExpansionManager em, final long last) {
        final ListenerOperation op = new ListenerOperation(Operation.OT_QUERY, mRaw, opaque, mStore.mPool);
        // The operation is registered before parsing, so a syntax error still reaches the callback
        // through op.failed, which also takes it out of the pool.
        mStore.addOperation(op);
        ParsedQuery q;
        try {
            q = parse();
        } catch (QuerySyntaxErrorException e) {
            op.failed(e.getShortDescription());
            return op;
        }
        long start = Long.MAX_VALUE;
        try {
            // A null or non-numeric startfrom_docid throws NumberFormatException, leaving start at
            // Long.MAX_VALUE, so results begin at the top.
            start = Long.parseLong(startfrom_docid);
        } catch (NumberFormatException e) {
            // not a docid: from the top
        }
        final long below = start;
        synchronized (mDocids) {
            mDocids.clear();
        }
        LiveQueries live = new LiveQueries(op, mStore.mRepo, new ParsedQuery[] {q}, em) {
            void found(long[][] hits) {
                List first = new ArrayList();
                // Hits come newest first, so the first max that pass the filter are the newest
                // ones strictly below start and at or below last.
                for (int i = 0; i < hits[0].length && first.size() < max; i++) {
                    if (hits[0][i] < below && hits[0][i] <= last) {
                        first.add(docid(hits[0][i]));
                    }
                }
                // Reports in batches of BATCH. For example, 250 hits give calls of 100, 100 and
                // 50.
                for (int i = 0; i < first.size(); i += BATCH) {
                    report(first.subList(i, Math.min(first.size(), i + BATCH)), NONE);
                }
                // The pause is reported even when nothing was found.
                op.mPool.getCallback().reportPause(op);
            }

            void changed(long[][] before, long[][] after) {
                List added = new ArrayList();
                List removed = new ArrayList();
                synchronized (mDocids) {
                    for (int i = 0; i < after[0].length; i++) {
                        String d = docid(after[0][i]);
                        // A hit is added only if it is new to this commit, not already reported,
                        // and not beyond last.
                        if (!contains(before[0], after[0][i]) && !mDocids.contains(d) && after[0][i] <= last) added.add(d);
                    }
                    for (int i = 0; i < before[0].length; i++) {
                        String d = docid(before[0][i]);
                        // Only docids reported before are announced as removed. Hits dropped by
                        // max or start never are.
                        if (!contains(after[0], before[0][i]) && mDocids.contains(d)) removed.add(d);
                    }
                }
                // A commit that changes no reported result makes no callback.
                if (added.size() + removed.size() > 0) {
                    report(added, (String[]) removed.toArray(new String[removed.size()]));
                }
            }

            private String docid(long d) {
                return em == null ? Long.toString(d) : em.docidToString(d);
            }

            private void report(List added, String[] removed) {
                synchronized (mDocids) {
                    // The list is updated before the callback, so getDocids called during the
                    // callback already includes the change.
                    mDocids.addAll(added);
                    mDocids.removeAll(Arrays.asList(removed));
                }
                op.mPool.getCallback().updateQueryResults(op, (String[]) added.toArray(new String[added.size()]), removed);
            }
        };
        // Replaces the operation's empty cancel listener before the thread starts, so a cancel
        // stops this live query.
        op.setCancelListener(live);
        Thread thread = new Thread(live, "Query " + mRaw);
        // Daemon, so a live query that is never cancelled does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        return op;
    }

    private static boolean contains(long[] desc, long docid) {
        // Relies on desc being in descending order: the scan stops at the first entry below docid.
        // For example, with {9, 7, 4} and docid 5, it checks 9 and 7 and stops at 4.
        for (int i = 0; i < desc.length && desc[i] >= docid; i++) {
            if (desc[i] == docid) return true;
        }
        return false;
    }

    /**
     * Runs queries over a store on a thread of its own: first over all its indexes, then over the
     * old and new index of each commit, until it is cancelled. Hits are docids in descending order.
     */
    abstract static class LiveQueries extends CancelableRunnable {
        private final Repository mRepo;
        private final ParsedQuery[] mQueries;
        private final ExpansionManager mExpansion;

        /** em, when not null, expands the recurrences the queries find. */
        LiveQueries(ListenerOperation op, Repository repo, ParsedQuery[] queries, ExpansionManager em) {
            super(op);
            mRepo = repo;
            mQueries = queries;
            mExpansion = em;
        }

        /** The hits of each query in the store when the run starts. */
        abstract void found(long[][] hits);

        /** The hits of each query among the documents a commit changed, before and after it. */
        abstract void changed(long[][] before, long[][] after);

        protected void doAction() throws InterruptedException {
            // The watcher is taken before the first search and closed on every exit, including a
            // cancel that throws InterruptedException.
            IndexPairIterator watcher = mRepo.getIndexWatcher();
            try {
                long[][] hits = new long[mQueries.length][];
                for (int i = 0; i < hits.length; i++) {
                    hits[i] = find(mRepo, mQueries[i], mExpansion);
                }
                found(hits);
                // The loop runs until nextIndexPair returns null.
                for (IndexPair pair = watcher.nextIndexPair(); pair != null; pair = watcher.nextIndexPair()) {
                    long[][] before = new long[mQueries.length][];
                    long[][] after = new long[mQueries.length][];
                    for (int i = 0; i < mQueries.length; i++) {
                        before[i] = execute(mQueries[i].compile(pair.getOldIndex(), mExpansion));
                        after[i] = execute(mQueries[i].compile(pair.getNewIndex(), mExpansion));
                    }
                    changed(before, after);
                }
            } finally {
                watcher.close();
            }
        }

        /** The docids the query finds in the store, in descending order. */
        static long[] find(Repository repo, ParsedQuery query, ExpansionManager em) throws InterruptedException {
            IndexIterator indexes = repo.getIndexes();
            try {
                return execute(query.compile(indexes, em));
            } finally {
                // Closed even when compile or execute throws.
                indexes.close();
            }
        }

        private static long[] execute(PostingStream ps) {
            try {
                return ParsedQuery.execute(ps);
            } finally {
                // The stream is closed even when execution throws.
                ps.close();
            }
        }
    }
}
