package st.ata.mc.repository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Logger;

import st.ata.io.FileUtils;
import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileWriteException;

/**
 * Checks and rebuilds a store, and finishes or undoes a rebuild that was interrupted.
 * <p>
 * A rebuild makes a new master page file, "rebuild", and refills every manager from the store's
 * digest files: the tag logs are played first, then the digests are consolidated and each
 * document is fed to every rebuilder, chunk by chunk. All rebuilders prepare, the new commit
 * record is written, the new page file replaces the old one, and the rebuilders commit. While it
 * runs, the file "rebuild.vid" holds the rebuild's vid (and a second line once the tag logs are
 * played), so that {@link #recover} can finish a rebuild whose commit record was written and
 * undo any other.
 */
public class RepositoryRebuilder {

    private static final String CLASSNAME = RepositoryRebuilder.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CLASSNAME);

    static final String MARKER = "rebuild.vid";
    static final String REBUILD_NAME = "rebuild";
    private static final String TAGS_PLAYED = "tags";
    private static final String DOCUMENT_LOG = "dm.log";

    private final File mRep;
    private final File mRebuildDir;
    private final ProtocolProgressListener mPPL;
    private final RebuilderFactory mRBF;

    public RepositoryRebuilder(String dir, ProtocolProgressListener ppl, RebuilderFactory rbf) {
        mRep = new File(dir);
        mRebuildDir = new File(mRep, REBUILD_NAME);
        mPPL = ppl;
        mRBF = rbf;
    }

    /** Finishes or undoes a rebuild of the store that was interrupted. */
    public void recover() {
        File marker = new File(mRep, MARKER);
        // No marker means no rebuild was interrupted.
        if (!marker.exists()) return;
        List lines;
        try {
            lines = Files.readAllLines(marker.toPath());
        } catch (IOException e) {
            throw new DataCorruptionException("unreadable " + marker, e);
        }
        // The first line is the rebuild's vid; a second line means the tag logs were played, so
        // the tag rebuild must be aborted too.
        int rebuildVid = Integer.parseInt(((String) lines.get(0)).trim());
        int vid;
        try {
            vid = committedVid(mRep);
        } catch (DataCorruptionException e) {
            // An unreadable commit record counts as older than any rebuild, so the rebuild is
            // undone.
            vid = -1;
        }
        // A commit record at or past the rebuild's vid means the rebuild committed. Example:
        // rebuild vid 8 with record 8 is finished, with record 7 undone.
        if (vid >= rebuildVid) {
            LOGGER.info("Finishing the rebuild of " + mRep + " at " + rebuildVid);
            // The rename may already have happened; the page file is replaced only if "rebuild" is
            // still there.
            if (MasterPageFile.exists(mRep, REBUILD_NAME)) replaceMasterPageFile(mRep);
            mRBF.getDocumentRebuilder(mRep, mRebuildDir, null, mPPL).commit();
        } else {
            LOGGER.info("Undoing the unfinished rebuild of " + mRep);
            undo(mRep, mRebuildDir, mRBF.getDocumentRebuilder(mRep, mRebuildDir, null, mPPL),
                 lines.size() > 1 ? mRBF.getTagRebuilder(mRep, mRebuildDir, mPPL) : null);
        }
        // The marker and rebuild folder are removed either way, so the next recover does nothing.
        finish(mRep, mRebuildDir);
    }

    static int committedVid(File rep) {
        return RepositoryImpl.readCommitRecord(new File(rep, "mail.cr"), new byte[RepositoryImpl.REC_LEN], new long[2]);
    }

    private static void replaceMasterPageFile(File rep) {
        // The old page file is removed first so the rename has a free target.
        if (MasterPageFile.exists(rep, MasterPageFile.NAME)) MasterPageFile.delete(rep, MasterPageFile.NAME);
        MasterPageFile.rename(rep, REBUILD_NAME, MasterPageFile.NAME);
    }

    /** Undoes the document and tag consolidations and drops the new page file. */
    private static void undo(File rep, File rDir, Rebuilder docs, Rebuilder tags) {
        // The document rebuild is aborted only if its log is in the rebuild folder.
        if (new File(rDir, DOCUMENT_LOG).exists()) docs.abort();
        if (tags != null) tags.abort();
        if (MasterPageFile.exists(rep, REBUILD_NAME)) MasterPageFile.delete(rep, REBUILD_NAME);
    }

    private static void finish(File rep, File rDir) {
        File[] files = rDir.listFiles();
        // listFiles gives null when the folder is missing, which the loop allows.
        for (int i = 0; files != null && i < files.length; i++) FileUtils.checkedDelete(files[i]);
        if (rDir.exists()) FileUtils.checkedDelete(rDir);
        // The marker goes last, so an interruption earlier leaves recover to run again.
        FileUtils.checkedDelete(new File(rep, MARKER));
    }

    private static void writeMarker(File rep, int vid, boolean tagsPlayed) {
        try {
            // Either "<vid>\n" or "<vid>\ntags\n", as recover reads it.
            Files.write(new File(rep, MARKER).toPath(), (vid + "\n" + (tagsPlayed ? TAGS_PLAYED + "\n" : "")).getBytes());
        } catch (IOException e) {
            throw new FileWriteException(0, e, MARKER);
        }
    }

    /** A task that checks the store {@code dir}; run it on a thread of its own. */
    public static CancelListener getChecker(String dir, ProtocolProgressListener ppl, ResourceManagerFactory rmf) {
        return new Checker(new File(dir), ppl, rmf);
    }

    /** A task that rebuilds the store {@code dir}; run it on a thread of its own. */
    public static CancelListener getRebuilder(String dir, ProtocolProgressListener ppl, RebuilderFactory rbf) {
        return new Rebuild(new File(dir), ppl, rbf);
    }

    /**
     * Runs a task on the thread that runs it, which {@link #cancel} interrupts; reports the end to
     * the listener: done, cancelled, or the error.
     */
    private abstract static class Task implements CancelListener, Runnable {
        protected final File mRep;
        protected final ProtocolProgressListener mPPL;
        private Thread mThread;
        private boolean mCancelled;

        Task(File rep, ProtocolProgressListener ppl) {
            mRep = rep;
            mPPL = ppl;
        }

        abstract void work() throws InterruptedException;

        void cleanUp() {
        }

        protected static void checkCancelled() throws InterruptedException {
            // Tests the interrupt flag without clearing it.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException("cancelled");
        }

        public void run() {
            synchronized (this) {
                // Set under the lock, so a cancel arriving before or during this is not lost.
                mThread = Thread.currentThread();
                // A cancel that came before the thread was known is applied here.
                if (mCancelled) mThread.interrupt();
            }
            try {
                work();
                mPPL.done();
            } catch (InterruptedException e) {
                cleanUp();
                mPPL.cancelled();
            } catch (Throwable t) {
                LOGGER.log(java.util.logging.Level.SEVERE, "failed on " + mRep, t);
                cleanUp();
                mPPL.reportFatalError(t);
            }
        }

        public synchronized void cancel() {
            mCancelled = true;
            if (mThread != null) mThread.interrupt();
        }
    }

    private static class Checker extends Task {
        private final ResourceManagerFactory mRMF;

        Checker(File rep, ProtocolProgressListener ppl, ResourceManagerFactory rmf) {
            super(rep, ppl);
            mRMF = rmf;
        }

        void work() throws InterruptedException {
            int vid = committedVid(mRep);
            MasterPageFile pf = new MasterPageFile(mRep, (st.ata.util.Lock) null);
            try {
                // Restarts at the committed vid, which also reads the roots the checks need.
                pf.restart(vid);
                mPPL.reportMajorStep("Checking documents...");
                mRMF.checkDocumentManager(mRep, pf.getRootPid(RepositoryImpl.DOCUMENTMGR_ROOTID), pf, mPPL);
                checkCancelled();
                mRMF.checkTagManager(mRep, pf.getRootPid(RepositoryImpl.TAGMGR_ROOTID), vid, pf, mPPL);
                checkCancelled();
                mPPL.reportMajorStep("Checking summaries...");
                mRMF.checkSummaryManager(mRep, pf.getRootPid(RepositoryImpl.SUMMARYMGR_ROOTID), pf, mPPL);
                checkCancelled();
                mPPL.reportMajorStep("Checking the index...");
                mRMF.checkIndexManager(mRep, vid, mPPL);
                mRMF.checkAddressManager(mRep, vid, mPPL);
                checkCancelled();
            } finally {
                pf.close();
            }
        }
    }

    private static class Rebuild extends Task {
        private final RebuilderFactory mRBF;
        private final File mRebuildDir;
        private Rebuilder mTags;
        private DocumentManagerRebuilder mDocs;
        private Rebuilder[] mAll;
        private boolean mTagsPlayed;
        private boolean mCommitted;
        private MasterPageFile mPF;

        Rebuild(File rep, ProtocolProgressListener ppl, RebuilderFactory rbf) {
            super(rep, ppl);
            mRBF = rbf;
            mRebuildDir = new File(rep, REBUILD_NAME);
        }

        void work() throws InterruptedException {
            mPPL.reportMajorStep("Rebuilding " + mRep);
            mTags = mRBF.getTagRebuilder(mRep, mRebuildDir, mPPL);
            int old;
            try {
                old = committedVid(mRep);
            } catch (DataCorruptionException e) {
                old = mTags.getLastKnownGoodVid();
            }
            // The new vid follows the last committed one; if the record is unreadable, the tags'
            // last known good vid is used, and a negative one counts as 0. Example: 7 gives 8, -1
            // gives 1.
            int vid = Math.max(old, 0) + 1;
            // Written before anything changes, so recover can undo any later step.
            writeMarker(mRep, vid, false);
            mRebuildDir.mkdirs();
            mDocs = mRBF.getDocumentRebuilder(mRep, mRebuildDir, (TagStore) mTags, mPPL);
            Rebuilder summaries = mRBF.getSummaryRebuilder(mRep);
            mAll = new Rebuilder[] {mTags, mDocs, summaries, mRBF.getIndexRebuilder(mRep), mRBF.getAddressRebuilder(mRep)};
            // roots[i] pairs with mAll[i]; the index and address rebuilders' pids are not put in
            // the directory.
            String[] roots = {RepositoryImpl.TAGMGR_ROOTID, RepositoryImpl.DOCUMENTMGR_ROOTID, RepositoryImpl.SUMMARYMGR_ROOTID};

            // A "rebuild" page file left by an earlier attempt is dropped.
            if (MasterPageFile.exists(mRep, REBUILD_NAME)) MasterPageFile.delete(mRep, REBUILD_NAME);
            mPF = new MasterPageFile(mRep, REBUILD_NAME);
            mPF.beginCreate(mRep, vid);
            for (int i = 0; i < mAll.length; i++) {
                long pid = mAll[i].create(mPF);
                if (i < roots.length) mPF.setRootPid(roots[i], pid);
                mAll[i].beginTransaction(mPF, pid, vid);
            }

            // The documents ask the tag rebuilder for their tags, so the tag logs are played first.
            mTags.consolidate();
            // The flag and the marker's second line come only after the tag logs are played, so
            // the tag rebuild is aborted only if it ran.
            mTagsPlayed = true;
            writeMarker(mRep, vid, true);
            // Starts at 1 because the tags were consolidated above.
            for (int i = 1; i < mAll.length; i++) mAll[i].consolidate();
            checkCancelled();

            mPPL.reportMajorStep("Rebuilding documents...");
            for (DocPlusIterator it = mDocs.nextChunk(); it != null; it = mDocs.nextChunk()) {
                for (DocPlus dp = it.nextDoc(); dp != null; dp = it.nextDoc()) {
                    checkCancelled();
                    for (int i = 0; i < mAll.length; i++) mAll[i].addDoc(dp);
                    // Each document is closed after every rebuilder has seen it.
                    dp.close();
                }
                for (int i = 0; i < mAll.length; i++) mAll[i].flush(vid);
            }
            checkCancelled();

            for (int i = 0; i < mAll.length; i++) mAll[i].prepare(vid);
            mPF.prepare(vid);
            // Written only after every prepare; from here on recover finishes the rebuild instead
            // of undoing it.
            RepositoryImpl.writeCommitRecord(vid, new byte[RepositoryImpl.REC_LEN], new File(mRep, "mail.ct"),
                                             new File(mRep, "mail.cr"), new File(mRep, "mail.bcr"));
            // Set right after the record, so a later failure is left to recover.
            mCommitted = true;
            for (int i = 0; i < mAll.length; i++) mAll[i].commit();
            mPF.commit();
            mPF.close();
            // Cleared so cleanUp does not close it again.
            mPF = null;
            replaceMasterPageFile(mRep);
            finish(mRep, mRebuildDir);
        }

        /** Undoes an unfinished rebuild; one whose commit record is written is left to recover. */
        void cleanUp() {
            if (mPF != null) mPF.close();
            // A committed rebuild keeps its marker so that recover finishes it.
            if (mCommitted) return;
            // Failing before any rebuilder was made leaves only the marker to remove.
            if (mAll == null) {
                File marker = new File(mRep, MARKER);
                if (marker.exists()) FileUtils.checkedDelete(marker);
                return;
            }
            // Starts at 2: undo handles the tag and document rebuilds.
            for (int i = 2; i < mAll.length; i++) mAll[i].abort();
            undo(mRep, mRebuildDir, mDocs, mTagsPlayed ? mTags : null);
            finish(mRep, mRebuildDir);
        }
    }
}
