/*
 * Turns each commit's change map into a pair of indexes that cover only the documents that commit
 * touched. update copies the map into a queue, and nextIndexPair blocks until a commit is queued
 * or the watcher is closed. It then takes the oldest commit, gathers the repository's current
 * indexes and wraps them twice in ChangeIndex: first the old view, then the new. The queue and the
 * closed flag are shared between the writer and reader threads, and the object's monitor guards
 * them.
 */
package st.ata.mc.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import st.ata.mc.index.AndNotPostingStream;
import st.ata.mc.index.AndPostingStream;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.IndexPair;
import st.ata.mc.index.IndexPairIterator;
import st.ata.mc.index.LongVectorDocidStream;
import st.ata.mc.index.MergePostingStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.index.Term;
import st.ata.mc.term.Field;
import st.ata.util.LongVector;
import st.ata.util.Text;

/**
 * Follows a store's commits for a live query. Each commit's changes ("add:&lt;tag&gt;",
 * "rem:&lt;tag&gt;", "new:" and "all:" docids) become an index pair over the changed documents:
 * the new index is the store's index restricted to them, the old one the same before the
 * commit: without the new documents, and with the tag changes undone.
 */
class IndexWatcher implements IndexPairIterator, ChangeObserver {

    private final RepositoryImpl mRep;
    /**
     * Queued change maps, oldest first; read and written only while holding this object's monitor.
     */
    private final LinkedList mPending = new LinkedList();
    private boolean mClosed;

    IndexWatcher(RepositoryImpl rep) throws InterruptedException {
        mRep = rep;
    }

    /** Notes a commit's changes and wakes a waiting reader. */
    public synchronized void update(HashMap changes) {
        // Puts each vector's elements into a new LongVector, so the queued map holds none of the
        // caller's LongVector objects.
        HashMap copy = new HashMap();
        for (Iterator i = changes.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            copy.put(e.getKey(), new LongVector(((LongVector) e.getValue()).getElements()));
        }
        mPending.add(copy);
        // Wakes any thread waiting in nextIndexPair.
        notifyAll();
    }

    public synchronized boolean willBlock() {
        // True exactly when nextIndexPair would wait.
        return mPending.isEmpty() && !mClosed;
    }

    /** Waits for the next commit; null once closed. */
    public IndexPair nextIndexPair() throws InterruptedException {
        HashMap changes;
        synchronized (this) {
            // The loop repeats the check after every wakeup and leaves only on a queued commit or
            // on close.
            while (mPending.isEmpty() && !mClosed) {
                wait();
            }
            // Close wins over queued commits: once closed, commits still pending are never
            // returned.
            if (mClosed) return null;
            changes = (HashMap) mPending.removeFirst();
        }
        // Indexes are gathered outside the lock, so update is not held up while the store is read;
        // the finally block closes the iterator even when nextIndex throws.
        ArrayList live = new ArrayList();
        IndexIterator ii = mRep.getIndexes();
        try {
            for (Index i = ii.nextIndex(); i != null; i = ii.nextIndex()) live.add(i);
        } finally {
            ii.close();
        }
        Index[] indexes = (Index[]) live.toArray(new Index[live.size()]);
        return new st.ata.mc.repository.SimpleIndexPair(new ChangeIndex(indexes, changes, true),
                                                        new ChangeIndex(indexes, changes, false));
    }

    /**
     * Drops every queued commit, so the next nextIndexPair waits for a fresh one.
     */
    public synchronized void skipUntilBlock() {
        mPending.clear();
    }

    public void close() {
        synchronized (this) {
            mClosed = true;
            notifyAll();
        }
        // Called after the lock is released, once waiters have been woken.
        mRep.releaseIndexWatcher(this);
    }

    private static LongVector vector(HashMap changes, String key) {
        LongVector v = (LongVector) changes.get(key);
        // A key missing from the map gives a fresh vector, so callers need no null check.
        return v != null ? v : new LongVector(1);
    }

    private static LongVector toVector(PostingStream ps) {
        LongVector v = new LongVector();
        // Collects docids in stream order until the MINDOCID sentinel, then closes the stream.
        for (long d = ps.get(); d != PostingStream.MINDOCID; d = ps.next()) v.addElement(d);
        ps.close();
        return v;
    }

    /** The store's indexes restricted to a commit's changed documents, before or after it. */
    private static class ChangeIndex implements Index {
        private final Index[] mLive;
        private final HashMap mChanges;
        /**
         * True for the view before the commit, false for the view after it.
         */
        private final boolean mOld;
        /**
         * This view's documents, sorted descending with duplicates removed.
         */
        private final LongVector mDocs;

        ChangeIndex(Index[] live, HashMap changes, boolean old) {
            mLive = live;
            mChanges = changes;
            mOld = old;
            mDocs = new LongVector(vector(changes, "all:").getElements());
            // The old view leaves out the commit's new documents: "all:" {7,5,3} with "new:" {5}
            // gives old {7,3} and new {7,5,3}.
            if (old) {
                LongVector added = vector(changes, "new:");
                for (int i = 0; i < added.size(); i++) mDocs.removeElement(added.elementAt(i));
            }
            // Descending order puts the largest docid at index 0 and the smallest last, which
            // getMaxDocid and getMinDocid rely on.
            mDocs.sortDescending();
            mDocs.removeDuplicates();
        }

        private PostingStream docs() {
            return mDocs.size() == 0 ? PostingStream.EMPTY : LongVectorDocidStream.newInstance(mDocs);
        }

        public long getMinDocid() {
            // An empty view gives Long.MIN_VALUE for both the minimum and the maximum.
            return mDocs.size() == 0 ? Long.MIN_VALUE : mDocs.elementAt(mDocs.size() - 1);
        }

        public long getMaxDocid() {
            return mDocs.size() == 0 ? Long.MIN_VALUE : mDocs.elementAt(0);
        }

        public int getDocCount() {
            return mDocs.size();
        }

        public int getTermCount() {
            return 0;
        }

        public double getDensity(Term term) {
            return 0;
        }

        public PostingStream getPostings(boolean p, Term term) {
            ArrayList streams = new ArrayList();
            for (int i = 0; i < mLive.length; i++) streams.add(mLive[i].getPostings(true, term));
            // Merges the term's positive postings from every live index and keeps only this view's
            // documents.
            LongVector has = toVector(AndPostingStream.and(MergePostingStream.mergeAll(streams), docs()));
            // In the old view, tag changes that match the term's pattern are undone. Documents a
            // matching "add:" gave the tag are removed, and documents a matching "rem:" took it
            // from are put back if they are in the view. For example, with pattern "a*", add:ab
            // [5] and rem:ac [7], {5} becomes {7}.
            if (mOld && term.getField() == Field.FP_TAG) {
                Text pattern = new Text(term.getPatternString());
                for (Iterator i = mChanges.keySet().iterator(); i.hasNext();) {
                    String key = (String) i.next();
                    boolean add = key.startsWith("add:");
                    // substring(4) strips the four-character "add:" or "rem:" prefix before the
                    // wildcard match.
                    if ((add || key.startsWith("rem:")) && Text.matchWildCard(true, new Text(key.substring(4)), pattern)) {
                        LongVector changed = vector(mChanges, key);
                        for (int j = 0; j < changed.size(); j++) {
                            long d = changed.elementAt(j);
                            if (add) {
                                has.removeElement(d);
                            } else if (mDocs.contains(d) && !has.contains(d)) {
                                has.addElement(d);
                            }
                        }
                    }
                }
                // Restored docids are appended at the end, so the list is sorted again into
                // descending order.
                has.sortDescending();
            }
            PostingStream ps = has.size() == 0 ? PostingStream.EMPTY : LongVectorDocidStream.newInstance(has);
            // The negative postings are this view's documents minus the positive set.
            return p ? ps : AndNotPostingStream.andnot(docs(), ps);
        }

        public PostingStream getPostings(long after, long before) {
            LongVector v = new LongVector();
            for (int i = 0; i < mDocs.size(); i++) {
                // Both bounds are inclusive; the result stays descending because mDocs is.
                if (mDocs.elementAt(i) >= after && mDocs.elementAt(i) <= before) v.addElement(mDocs.elementAt(i));
            }
            return v.size() == 0 ? PostingStream.EMPTY : LongVectorDocidStream.newInstance(v);
        }
    }
}
