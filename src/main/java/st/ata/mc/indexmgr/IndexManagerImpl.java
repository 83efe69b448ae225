package st.ata.mc.indexmgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import st.ata.io.FileUtils;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.index.AndNotPostingStream;
import st.ata.mc.index.AndPostingStream;
import st.ata.mc.index.EmptyIndex;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.LongVectorDocidStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.index.Term;
import st.ata.mc.indexmgr.sd.CompactIndexerTokenListener;
import st.ata.mc.indexmgr.sd.SingleDocIndexFileWriter;
import st.ata.mc.indexmgr.te.TermExpandIndex;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.IndexManager;
import st.ata.mc.repository.Rebuilder;
import st.ata.mc.repository.TagIndex;
import st.ata.mc.repository.TagMap;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.mc.term.Field;
import st.ata.mc.term.TermUtil;
import st.ata.mc.term.Tokenizer;
import st.ata.util.FileUtil;
import st.ata.util.LongArrays;
import st.ata.util.LongVector;
import st.ata.util.Text;

/**
 * The full-text index of a store, in its folder "index": segments (see {@link Segment}), each the
 * inverted index of the documents of one or more transactions, and for each committed version
 * the list of its segments, "segments.&lt;vid&gt;". A transaction's new documents are tokenized
 * into memory and written as a segment at prepare; a segment is merged with the one before it
 * while that one holds no more than twice its documents, so few segments stay. Tag postings come
 * from the tag manager, restricted to each segment's documents. The words of each transaction's
 * documents go to the {@link TermExpandIndex}, which expands words with '*'.
 */
public class IndexManagerImpl implements IndexManager {

    private static final String CLASSNAME = IndexManagerImpl.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CLASSNAME);

    static final String DIRNAME = "index";
    private static final String LIST_PREFIX = "segments.";

    private final File mDir;
    private final TagMap mTagMap;
    private final TagIndex mTagIndex;
    /** The committed segments, newest last. */
    private volatile Segment[] mSegments = new Segment[0];
    private int mVid;
    /**
     * New segments are named "s" plus this number; segmentFiles raises it past every segment file
     * in the folder so no name is reused.
     */
    private int mNextSeq;
    /** Segments dropped from the list, closed with the manager since readers may still use them. */
    private final List mRetired = new ArrayList();
    /** The current thread's new documents (Doc), and after prepare its new list (Segment[]). */
    private final ThreadLocal mPending = new ThreadLocal();
    /**
     * After prepare, the new list and its vid as Object[]; commit installs them.
     */
    private final ThreadLocal mPrepared = new ThreadLocal();
    /** The words (Text) of the current thread's new documents. */
    private final ThreadLocal mWords = new ThreadLocal();
    private final TermExpandIndex mExpander;

    /** A new document's terms. */
    private static class Doc {
        final long mDocid;
        final int[] mTerms;

        Doc(long docid, int[] terms) {
            mDocid = docid;
            mTerms = terms;
        }
    }

    public IndexManagerImpl(File rep, TagMap tagMap) {
        mDir = new File(rep, DIRNAME);
        mTagMap = tagMap;
        // tagMap must also be a TagIndex; the cast fails otherwise.
        mTagIndex = (TagIndex) tagMap;
        mExpander = new TermExpandIndex(mDir);
    }

    /** Creates an empty index at version {@code vid}. */
    public static void create(File rep, int vid) {
        File dir = new File(rep, DIRNAME);
        // An existing index is removed first, so the new one starts with only an empty list at
        // vid.
        if (dir.exists()) delete(rep);
        dir.mkdirs();
        writeList(dir, vid, new Segment[0]);
    }

    public static boolean exists(File rep) {
        return new File(rep, DIRNAME).isDirectory();
    }

    public static void delete(File rep) {
        File dir = new File(rep, DIRNAME);
        if (dir.exists()) FileUtil.delete(dir.getPath(), null, true);
    }

    /** Reports a missing or unreadable segment of the latest version. */
    public static void check(File rep, int vid, ProtocolProgressListener ppl) {
        File dir = new File(rep, DIRNAME);
        String[] names = readList(dir, latestList(dir, vid));
        if (names == null) {
            ppl.reportMinorProblem("No index for version " + vid, null);
            return;
        }
        for (int i = 0; i < names.length; i++) {
            try {
                Segment s = Segment.open(dir, names[i]);
                long[] d = s.docids();
                for (int j = 1; j < d.length; j++) {
                    // Docids of a segment must strictly descend; each equal or rising pair is
                    // reported.
                    if (d[j - 1] <= d[j]) ppl.reportMinorProblem("Index segment " + names[i] + " is out of order", null);
                }
                s.close();
            } catch (RuntimeException e) {
                ppl.reportMinorProblem("Unreadable index segment " + names[i] + ": " + e, null);
            }
        }
    }

    /** The rebuilder that indexes every document of the store anew. */
    public static Rebuilder getRebuilder(File rep, TagMap tagMap) {
        return new IndexRebuilder(rep, tagMap);
    }

    //////////////////// segment lists

    private static void writeList(File dir, int vid, Segment[] segs) {
        // Written to a temporary file, synced, then renamed, so a segments.<vid> file is always
        // complete; a leftover segments.tmp is skipped by listVids since "tmp" is no number.
        File tmp = new File(dir, LIST_PREFIX + "tmp");
        try {
            FileOutputStream fos = new FileOutputStream(tmp);
            Writer w = new OutputStreamWriter(fos, "UTF-8");
            for (int i = 0; i < segs.length; i++) w.write(segs[i].mName + "\n");
            w.flush();
            // The data reaches the disk before the rename makes the list visible.
            fos.getFD().sync();
            w.close();
        } catch (IOException e) {
            throw new FileWriteException(0, e, tmp.getPath());
        }
        FileUtils.checkedRenameTo(tmp, new File(dir, LIST_PREFIX + vid));
    }

    /** The vids of the lists in {@code dir}. */
    private static int[] listVids(File dir) {
        String[] names = dir.list();
        int[] vids = new int[names == null ? 0 : names.length];
        int n = 0;
        for (int i = 0; i < vids.length; i++) {
            if (names[i].startsWith(LIST_PREFIX)) {
                try {
                    vids[n] = Integer.parseInt(names[i].substring(LIST_PREFIX.length()));
                    n++;
                } catch (NumberFormatException e) {
                    // a list being written
                }
            }
        }
        return Arrays.copyOf(vids, n);
    }

    /** The vid of the newest list no newer than {@code vid}, or -1. */
    private static int latestList(File dir, int vid) {
        int best = -1;
        int[] vids = listVids(dir);
        for (int i = 0; i < vids.length; i++) {
            if (vids[i] <= vid && vids[i] > best) best = vids[i];
        }
        return best;
    }

    private static String[] readList(File dir, int vid) {
        // -1 from latestList means no list, and callers get null.
        if (vid < 0) return null;
        try {
            List lines = Files.readAllLines(new File(dir, LIST_PREFIX + vid).toPath());
            lines.remove("");
            return (String[]) lines.toArray(new String[lines.size()]);
        } catch (IOException e) {
            throw new FileReadException(0, e, LIST_PREFIX + vid);
        }
    }

    //////////////////// documents

    public Index newDocument(DocPlus dp) {
        ArrayList pending = (ArrayList) mPending.get();
        // The lists are made on first use, so a document added without beginTransaction is kept
        // too.
        if (pending == null) mPending.set(pending = new ArrayList());
        Set words = (Set) mWords.get();
        if (words == null) mWords.set(words = new HashSet());
        Doc d = tokenize(dp, words);
        pending.add(d);
        return new DocIndex(d);
    }

    private static Doc tokenize(DocPlus dp, final Set words) {
        SingleDocIndexFileWriter writer = new SingleDocIndexFileWriter();
        TermExpander expander = new TermExpander() {
            public void insert(Text word, int everywhereTermFP) {
                words.add(new Text(word));
            }
        };
        Tokenizer t = new Tokenizer(new CaseFolderTokenListener(new CompactIndexerTokenListener(writer, expander)));
        InputStream in = dp.getAsInputStream();
        try {
            t.tokenize(new CompoundDoc(in), String.valueOf(dp.getDocid()), dp.getDoctype(),
                       String.valueOf(dp.getObjectid()), dp.getCollection());
        } catch (IOException e) {
            throw new FileReadException(0, e, "document " + dp.getDocid());
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // only read from
            }
        }
        return new Doc(dp.getDocid(), writer.getTerms());
    }

    public Index getIndexFor(long docid) {
        ArrayList pending = (ArrayList) mPending.get();
        // This thread's uncommitted documents are searched first, so a document added in the open
        // transaction is found before prepare.
        for (int i = 0; pending != null && i < pending.size(); i++) {
            Doc d = (Doc) pending.get(i);
            if (d.mDocid == docid) return new DocIndex(d);
        }
        Segment[] segs = mSegments;
        // Newest segment first; docids descend within a segment, hence the descending search.
        for (int i = segs.length - 1; i >= 0; i--) {
            if (LongArrays.binarySearchDescending(segs[i].docids(), docid, 0, segs[i].docids().length) >= 0) {
                return new SegmentDocIndex(segs[i], docid);
            }
        }
        return EmptyIndex.EMPTY;
    }

    public IndexIterator getIndexes() {
        // The iterator keeps the array of the moment it was made, so a later commit or maintenance
        // does not change what it returns.
        final Segment[] segs = mSegments;
        return new IndexIterator() {
            private int mNext;

            public boolean willBlock() {
                return false;
            }

            public Index nextIndex() {
                return mNext < segs.length ? new SegmentIndex(segs[mNext++]) : null;
            }

            public void close() {
            }
        };
    }

    /**
     * Merges all segments into one, keeping the current version, and adds the words indexed since
     * the last maintenance to the lexicon; stops when the thread is interrupted.
     */
    public synchronized void maintenance(ProtocolProgressListener ppl) {
        Segment[] segs = mSegments;
        // With one segment or none there is nothing to merge.
        if (segs.length > 1) {
            ppl.reportMajorStep("Optimizing the index");
            Segment merged = merge(segs, new ArrayList());
            // The list of the current vid is rewritten before the old segment files are deleted,
            // so the list on disk never names a missing segment.
            writeList(mDir, mVid, new Segment[] {merged});
            retire(segs, new Segment[] {merged});
            mSegments = new Segment[] {merged};
        }
        mExpander.maintenance(ppl, new CheckAbort() {
            public boolean abort() {
                return Thread.currentThread().isInterrupted();
            }
        });
    }

    /** A segment holding the documents of {@code segs} and {@code docs}. */
    private Segment merge(Segment[] segs, List docs) {
        LongVector docids = new LongVector();
        TreeMap postings = new TreeMap();
        for (int i = 0; i < segs.length; i++) segs[i].addTo(docids, postings);
        for (int i = 0; i < docs.size(); i++) {
            Doc d = (Doc) docs.get(i);
            docids.addElement(d.mDocid);
            for (int j = 0; j < d.mTerms.length; j++) {
                Integer fp = Integer.valueOf(d.mTerms[j]);
                LongVector v = (LongVector) postings.get(fp);
                if (v == null) postings.put(fp, v = new LongVector());
                v.addElement(d.mDocid);
            }
        }
        // Each merge takes a new name, so files of a segment named by a committed list are never
        // overwritten.
        return Segment.write(mDir, "s" + (mNextSeq++), docids, postings);
    }

    private void retire(Segment[] old, Segment[] kept) {
        for (int i = 0; i < old.length; i++) {
            // Segments the new list keeps stay open and on disk; the others' files are deleted,
            // but the objects stay open in mRetired until close.
            if (!Arrays.asList(kept).contains(old[i])) {
                mRetired.add(old[i]);
                Segment.delete(mDir, old[i].mName);
            }
        }
    }

    //////////////////// ResourceManager

    public void beginTransaction() {
        mPending.set(new ArrayList());
        mWords.set(new HashSet());
        mPrepared.set(null);
    }

    /** Drops the current thread's documents. */
    public void abort() {
        mPending.set(null);
        mWords.set(null);
        mPrepared.set(null);
    }

    /** Writes this transaction's documents as a segment and the list of version {@code vid}. */
    public synchronized void prepare(int vid) {
        ArrayList pending = (ArrayList) mPending.get();
        // Without new documents no list is written and mPrepared stays as it was, so a commit
        // after beginTransaction changes nothing.
        if (pending == null || pending.isEmpty()) return;
        // Built from the committed segments; the ones it replaces are neither closed nor deleted
        // until commit.
        Segment[] list = add(mSegments, pending);
        pending.clear();
        addWords();
        // The list is written under the new vid; a restart at an older vid deletes it.
        writeList(mDir, vid, list);
        mPrepared.set(new Object[] {list, Integer.valueOf(vid)});
    }

    /** Hands the words of the current thread's new documents to the expander. */
    private void addWords() {
        Set words = (Set) mWords.get();
        mExpander.add(words);
        words.clear();
    }

    /**
     * {@code segs} with {@code docs} added as a new last segment, merged with the segments before
     * it that hold no more than twice its documents.
     */
    private Segment[] add(Segment[] segs, List docs) {
        int merged = segs.length;
        while (merged > 0 && segs[merged - 1].docids().length <= 2 * docs.size()) merged--;
        Segment[] list = new Segment[merged + 1];
        System.arraycopy(segs, 0, list, 0, merged);
        list[merged] = merge((Segment[]) Arrays.copyOfRange(segs, merged, segs.length), docs);
        return list;
    }

    public synchronized void commit() {
        Object[] prepared = (Object[]) mPrepared.get();
        // This thread's state is cleared first, so a commit without prepare still ends the
        // transaction.
        abort();
        if (prepared == null) return;
        Segment[] list = (Segment[]) prepared[0];
        retire(mSegments, list);
        mSegments = list;
        mVid = ((Integer) prepared[1]).intValue();
        removeUnlisted(mVid, list);
    }

    /** Removes the lists older than {@code vid} and the segment files that {@code list} does not name. */
    private void removeUnlisted(int vid, Segment[] list) {
        int[] vids = listVids(mDir);
        for (int i = 0; i < vids.length; i++) {
            // Only older lists go; newer ones stay.
            if (vids[i] < vid) new File(mDir, LIST_PREFIX + vids[i]).delete();
        }
        HashSet live = new HashSet();
        for (int i = 0; i < list.length; i++) live.add(list[i].mName);
        String[] files = segmentFiles();
        for (int i = 0; i < files.length; i++) {
            // A segment's name is its file name before the last dot; files of segments the list
            // does not name are deleted.
            if (!live.contains(files[i].substring(0, files[i].lastIndexOf('.')))) new File(mDir, files[i]).delete();
        }
    }

    /** The files of segments in the folder; sets the next segment number past theirs. */
    private String[] segmentFiles() {
        String[] files = mDir.list();
        ArrayList segs = new ArrayList();
        for (int i = 0; i < files.length; i++) {
            int dot = files[i].lastIndexOf('.');
            // Segment files are "s" with a number before the last dot; segments.* lists are
            // skipped, and names whose middle is not a number are left alone.
            if (dot > 1 && files[i].startsWith("s") && !files[i].startsWith(LIST_PREFIX)) {
                try {
                    // E.g. a file s7.x raises mNextSeq to at least 8.
                    mNextSeq = Math.max(mNextSeq, Integer.parseInt(files[i].substring(1, dot)) + 1);
                    segs.add(files[i]);
                } catch (NumberFormatException e) {
                    // not a segment
                }
            }
        }
        return (String[]) segs.toArray(new String[segs.size()]);
    }

    /**
     * Opens the segments of the newest list no newer than {@code vid}, and removes newer lists
     * and segments no list names.
     */
    public synchronized void restart(int vid) {
        int listVid = latestList(mDir, vid);
        String[] names = readList(mDir, listVid);
        // Unlike check, which only reports it, having no list at or below vid is an error here.
        if (names == null) throw new FileReadException(0, new IOException("no index list"), mDir.getPath());
        int[] vids = listVids(mDir);
        for (int i = 0; i < vids.length; i++) {
            // Lists newer than vid are deleted.
            if (vids[i] > vid) new File(mDir, LIST_PREFIX + vids[i]).delete();
        }
        Segment[] segs = new Segment[names.length];
        for (int i = 0; i < segs.length; i++) segs[i] = Segment.open(mDir, names[i]);
        // This also raises mNextSeq past every segment file, so new segments never take an
        // existing name.
        removeUnlisted(listVid, segs);
        mSegments = segs;
        mVid = listVid;
    }

    public synchronized void close() {
        Segment[] segs = mSegments;
        for (int i = 0; i < segs.length; i++) segs[i].close();
        for (int i = 0; i < mRetired.size(); i++) ((Segment) mRetired.get(i)).close();
        mRetired.clear();
        mSegments = new Segment[0];
        mExpander.close();
    }

    //////////////////// indexes

    private static PostingStream stream(LongVector v) {
        return v.size() == 0 ? PostingStream.EMPTY : LongVectorDocidStream.newInstance(v);
    }

    private static LongVector range(long[] docids, long after, long before) {
        LongVector v = new LongVector();
        for (int i = 0; i < docids.length; i++) {
            // Both bounds are inclusive.
            if (docids[i] >= after && docids[i] <= before) v.addElement(docids[i]);
        }
        return v;
    }

    /** The fingerprints of the words that a term with '*' matches, or of the term itself. */
    private int[] fingerprints(Term term) {
        if (!term.containsRegexp()) return new int[] {term.getFingerprint()};
        Set pending = (Set) mWords.get();
        // This thread's uncommitted words are passed too, so a '*' term also matches words of
        // documents not yet prepared.
        List words = mExpander.expand(term.getPatternTextLower(), pending == null ? Collections.EMPTY_SET : pending);
        int[] r = new int[words.size()];
        for (int i = 0; i < r.length; i++) r[i] = TermUtil.fp(term.getField(), (Text) words.get(i));
        return r;
    }

    /** The documents with one of the tags {@code term} names, among {@code docids}. */
    private PostingStream tagged(Term term, long[] docids) {
        int[] tagids = mTagMap.findTagIds(term.getPatternString(), true);
        if (tagids.length == 0 || docids.length == 0) return PostingStream.EMPTY;
        // The tag index covers the whole store; the AND keeps only the given docids.
        return AndPostingStream.and(mTagIndex.getDocids(tagids), stream(new LongVector(docids)));
    }

    /** The index of a segment. */
    private class SegmentIndex implements Index {
        private final Segment mSeg;

        SegmentIndex(Segment seg) {
            mSeg = seg;
        }

        public long getMinDocid() {
            long[] d = mSeg.docids();
            // Docids descend, so the smallest is last; an empty segment reports Long.MIN_VALUE for
            // both bounds.
            return d.length == 0 ? Long.MIN_VALUE : d[d.length - 1];
        }

        public long getMaxDocid() {
            long[] d = mSeg.docids();
            return d.length == 0 ? Long.MIN_VALUE : d[0];
        }

        public int getDocCount() {
            return mSeg.docids().length;
        }

        public int getTermCount() {
            return mSeg.termCount();
        }

        public double getDensity(Term term) {
            // Uses the term's own fingerprint only; a '*' term is not expanded here.
            return getDocCount() == 0 ? 0 : (double) mSeg.postings(term.getFingerprint()).size() / getDocCount();
        }

        public PostingStream getPostings(boolean p, Term term) {
            PostingStream ps;
            if (term.getField() == Field.FP_TAG) {
                ps = tagged(term, mSeg.docids());
            } else {
                int[] fps = fingerprints(term);
                LongVector v = new LongVector();
                for (int i = 0; i < fps.length; i++) {
                    LongVector w = mSeg.postings(fps[i]);
                    for (int j = 0; j < w.size(); j++) v.addElement(w.elementAt(j));
                }
                // Postings of several expanded words are merged into one descending list without
                // repeats.
                v.sortDescending();
                v.removeDuplicates();
                ps = stream(v);
            }
            // With p false, the result is the segment's documents that lack the term.
            return p ? ps : AndNotPostingStream.andnot(stream(new LongVector(mSeg.docids())), ps);
        }

        public PostingStream getPostings(long after, long before) {
            return stream(range(mSeg.docids(), after, before));
        }
    }

    /** The index of one document, which holds a term or not. */
    private abstract class SingleDocIndex implements Index {
        final long mDocid;

        SingleDocIndex(long docid) {
            mDocid = docid;
        }

        abstract boolean has(int fp);

        public long getMinDocid() {
            return mDocid;
        }

        public long getMaxDocid() {
            return mDocid;
        }

        public int getDocCount() {
            return 1;
        }

        public int getTermCount() {
            return 0;
        }

        public double getDensity(Term term) {
            return 0;
        }

        public PostingStream getPostings(boolean p, Term term) {
            boolean has = false;
            if (term.getField() == Field.FP_TAG) {
                PostingStream ps = tagged(term, new long[] {mDocid});
                has = !ps.isEmpty();
                ps.close();
            } else {
                int[] fps = fingerprints(term);
                for (int i = 0; !has && i < fps.length; i++) has = has(fps[i]);
            }
            // The document itself when having the term agrees with p, else nothing.
            return has == p ? getPostings(Long.MIN_VALUE, Long.MAX_VALUE) : PostingStream.EMPTY;
        }

        public PostingStream getPostings(long after, long before) {
            return stream(range(new long[] {mDocid}, after, before));
        }
    }

    /** The index of a document of the current transaction. */
    private class DocIndex extends SingleDocIndex {
        private final Doc mDoc;

        DocIndex(Doc d) {
            super(d.mDocid);
            mDoc = d;
        }

        boolean has(int fp) {
            // Needs the fingerprints from getTerms in ascending order, as Arrays.binarySearch
            // requires.
            return Arrays.binarySearch(mDoc.mTerms, fp) >= 0;
        }
    }

    /** The index of one document of a segment. */
    private class SegmentDocIndex extends SingleDocIndex {
        private final Segment mSeg;

        SegmentDocIndex(Segment seg, long docid) {
            super(docid);
            mSeg = seg;
        }

        boolean has(int fp) {
            return mSeg.postings(fp).contains(mDocid);
        }
    }

    /**
     * Indexes the documents of a store being rebuilt anew: each chunk's documents become a
     * segment; the old segments stay until the rebuild commits.
     */
    private static class IndexRebuilder implements Rebuilder {
        private final File mRep;
        private final TagMap mTagMap;
        private IndexManagerImpl mIM;
        private Segment[] mBuilt = new Segment[0];

        IndexRebuilder(File rep, TagMap tagMap) {
            mRep = rep;
            mTagMap = tagMap;
        }

        public int diskSpace() {
            return 0;
        }

        public int getLastKnownGoodVid() {
            return -1;
        }

        public long create(st.ata.diskstorage.pagefile.PageFile pf) {
            return 0;
        }

        public void beginTransaction(st.ata.diskstorage.pagefile.PageFile pf, long pid, int vid) {
            File dir = new File(mRep, DIRNAME);
            // A store without an index folder first gets an empty index at version 0.
            if (!dir.isDirectory()) IndexManagerImpl.create(mRep, 0);
            mIM = new IndexManagerImpl(mRep, mTagMap);
            // Sets mNextSeq past the existing segment files, so rebuilt segments do not overwrite
            // the old ones, which stay until commit.
            mIM.segmentFiles();
            mIM.beginTransaction();
        }

        public void consolidate() {
        }

        public void addDoc(DocPlus d) {
            mIM.newDocument(d);
        }

        public void flush(int vid) {
            ArrayList pending = (ArrayList) mIM.mPending.get();
            // beginTransaction created the pending list, so it must have run before.
            if (pending.isEmpty()) return;
            // Each flush adds to mBuilt, merging by the same rule as prepare; no list names mBuilt
            // until prepare.
            mBuilt = mIM.add(mBuilt, pending);
            pending.clear();
            mIM.addWords();
        }

        public void compress() {
        }

        public void abort() {
        }

        public void prepare(int vid) {
            flush(vid);
            writeList(mIM.mDir, vid, mBuilt);
            // Pending documents and the prepared list are thread-local in mIM, so addDoc, flush,
            // prepare and commit must all run on one thread.
            mIM.mPrepared.set(new Object[] {mBuilt, Integer.valueOf(vid)});
        }

        public void commit() {
            // Installs mBuilt and removes the old segments and older lists, then closes this
            // manager.
            mIM.commit();
            mIM.close();
        }
    }
}
