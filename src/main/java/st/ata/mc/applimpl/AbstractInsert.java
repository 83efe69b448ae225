/*
 * Drives the insertion of items into a repository in repeated batches until a subclass reports
 * that the last batch is done. doAction opens the optional saga transaction, then for each batch
 * resets the byte and new-document counters, lets processBatch insert items (normally through
 * processSingleItem, which calls insertDoc and classifies its result via getStatus), flushes
 * collected duplicates and notifies the subclass. New documents are updated at once, while
 * duplicates are queued and updated together in their own CHANGETAGS transaction once more than
 * DUP_COUNT_MAX are pending or the final batch ends. A pending kill stops the loop after
 * committing the saga transaction.
 */
package st.ata.mc.applimpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.filter.Filter;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.util.KT;

/**
 * Base class for inserting items into the repository. Duplicates are collected and their
 * documents are updated in batches.
 *
 */

public abstract class AbstractInsert extends KillableRunnable {

    /**
     * Number of new documents after which processSingleItem reports that the batch is full.
     */
    private int mCommitFrequency = 100;
    /**
     * Accumulated item size, in bytes, after which processSingleItem reports that the batch is
     * full; every item counts, not only new ones.
     */
    private int mCommitSizeBytes = 1024000;
    /**
     * Running duplicate total over the whole operation, never reset between batches, so the
     * coordinator always receives the cumulative count.
     */
    private int mTotalDuplicates = 0;
    private int mBatchByteCount = 0;
    private int mBatchNewDocumentCount = 0;

    /**
     * Read once from the system property dupCountMax, defaulting to 200; the flush fires only when
     * the queue exceeds it, so with the default the 201st queued duplicate triggers it.
     */
    private static final int DUP_COUNT_MAX = Integer.getInteger("dupCountMax", 200).intValue();

    protected final Object mTransactionSaga;
    protected final Object mTransactionType;
    protected final TagStrategy mTagStrategy;
    protected final Repository mRepository;
    protected final Filter mFilter;
    protected final long mAfterTime;

    /**
     * Duplicates waiting for their documents to be updated; emptied by each flush in
     * processDuplicates.
     */
    private ArrayList mDuplicates;
    protected final ArrayList mProcessedItems;


    public AbstractInsert(Object transactionSaga, Object transactionType, TagStrategy tagStrategy, Filter filter, Repository repository, long afterTime,
                          KillableCoordinator coordinator) {
        super(coordinator);

        mDuplicates = new ArrayList();
        mProcessedItems = new ArrayList();
        mTransactionSaga = transactionSaga;
        mTransactionType = transactionType;
        mTagStrategy = tagStrategy;
        mRepository = repository;
        mFilter = filter;
        mAfterTime = afterTime;
    }

    public void setCommitSizeBytes(int size) {
        mCommitSizeBytes = size;
    }    

    public void setCommitFrequency(int count) {
        mCommitFrequency = count;
    }

    protected abstract boolean processBatch() throws KT.KillPendingException;

    protected abstract void notifyItemsProcessed();

    protected void doAction() throws KT.KillPendingException {
        KT kt = KT.currentKTThread();

        // With a null saga no outer transaction is opened, and the commits after the loop are
        // skipped as well.
        if (mTransactionSaga != null)
            mRepository.beginTransaction(mTransactionSaga);

        try {
            boolean done;
            do {
                mBatchByteCount = 0;
                mBatchNewDocumentCount = 0;
                // processBatch returns true when no further batch is needed, which also forces the
                // duplicate flush on the final pass.
                done = processBatch();
                processDuplicates(done);
                notifyItemsProcessed();
                KT.checkKillPending(kt);
            } while (!done);
            // The saga is committed only if it is still the repository's current mode, compared by
            // identity.
            if (mTransactionSaga != null && mRepository.getTransactionMode() == mTransactionSaga) {
                mRepository.commit();
            }
        } catch (KT.KillPendingException e) {
            // On a kill the saga work done so far is committed before the exception is rethrown.
            if (mTransactionSaga != null && mRepository.getTransactionMode() == mTransactionSaga) {
                mRepository.commit();
            }
            throw e;
        }
    }

    private boolean duplicatesNeedFlush() {
        return mDuplicates.size() > DUP_COUNT_MAX;
    }

    protected void processDuplicates(boolean forceFlush) throws KT.KillPendingException {
        // A forced flush runs even when the queue is below the limit, including when it is empty.
        if (!forceFlush) {
            if (!duplicatesNeedFlush())
                return;
        }

        // Duplicate updates run in their own CHANGETAGS transaction, committed below.
        mRepository.beginTransaction(TransactionData.CHANGETAGS);

        for (Iterator iter = mDuplicates.iterator(); iter.hasNext();) {
            DuplicateItem item = (DuplicateItem) iter.next();

            updateDocuments(item.item, item.doc);

            // The loop stops early on a pending kill, but the commit and the clearing of the queue
            // still follow.
            if (KT.killPending())
                break;
        }

        mRepository.commit();

        mDuplicates.clear();
    }

    protected DocPlusPlus createNewDoc(BloombaItem item) {
        InputStream in = item.getContents();
        DocPlusPlus document = mRepository.newDocument(in, item.getDoctype(), item.getCollection(),
                item.getSize(), item.getSource(), item.getUid(), mAfterTime);

        return document;
    }

    /**
     * @return 0 for a new document, 1 for a duplicate, 2 if no document could be created
     */
    protected int getStatus(BloombaItem item, DocPlusPlus document) {
        // Example: a new document yields 0 and is updated at once; an existing one yields 1 and is
        // queued for the next flush; null yields 2.
        if (document == null) {
            return 2;
        } else {
            if (document.isNew()) {
                updateDocuments(item, document);
                return 0;
            } else {
                mDuplicates.add(new DuplicateItem(item, document));
                return 1;
            }
        }
    }

    protected abstract int insertDoc(BloombaItem item);

    protected boolean processSingleItem(BloombaItem item, KT kt) throws KT.KillPendingException {
        Object note = null;
        // The batch counters are reset by doAction before each batch, so the commit thresholds
        // apply to the whole batch.

        try {
            // Size is added before insertion, so items that fail or turn out to be duplicates
            // still count toward mCommitSizeBytes.
            mBatchByteCount += item.getSize();
            int status = insertDoc(item);
            itemProcessed(item, status);

            switch (status) {
                case 0:
                    mBatchNewDocumentCount++;
                    // With the defaults, the 100th new document in a batch, or a running size of
                    // 1024000 bytes reached on a new document, returns false at once.
                    if (mBatchByteCount >= mCommitSizeBytes ||
                        mBatchNewDocumentCount >= mCommitFrequency)
                        return false;
                    break;
                case 1:
                    // The pre-increment sends the updated total, e.g. 1 for the first duplicate.
                    mCoordinator.reportDuplicateCount(++mTotalDuplicates);
                    break;
                case 2: {
                    String msg = "Unable to process message" +
                                 " type:" + item.getDoctype() +
                                 " source:" + item.getSource() +
                                 " uid:" + item.getUid() +
                                 " size:" + item.getSize();
                    mCoordinator.notifyMinorProblem(0, "inserter/batch", msg);
                    break;
                }
                default:
                    break;
            }
        } catch (RuntimeException e) {
            // A runtime failure becomes a major problem whose note later triggers the abort
            // signal.
            note = mCoordinator.notifyMajorProblem(1, "inserter",
                    "Unexpected error", e);
        } finally {
            // The item is closed only when no problem note was raised, and a failed close itself
            // raises one.
            if (note == null) {
                try {
                    item.close();
                } catch (IOException e) {
                    note = mCoordinator.notifyMajorProblem(0, "inserter",
                            "Unable to close item", e);
                }
            }
        }

        if (note != null) {
            mCoordinator.signalOperationAbort(0, note);
        }

        KT.checkKillPending(kt);
        // Returns false once the duplicate queue exceeds DUP_COUNT_MAX, so the batch can end and
        // doAction can flush it.
        if (duplicatesNeedFlush())
            return false;

        return true;
    }

    protected abstract void itemProcessed(BloombaItem item, int status);

    protected boolean cleanFinish() {
        // True only when the repository has no open transaction.
        return mRepository.getTransactionMode() == TransactionData.NOTRANSACTION;
    }

    protected abstract void updateDocuments(BloombaItem item, DocPlusPlus document);

    public static class ProcessedItem {
        public BloombaItem item;
        public int status;

        public ProcessedItem(BloombaItem item, int status) {
            this.item = item;
            this.status = status;
        }
    }

    public static class DuplicateItem {
        public BloombaItem item;
        public DocPlusPlus doc;

        public DuplicateItem(BloombaItem item, DocPlusPlus doc) {
            this.item = item;
            this.doc = doc;
        }

        public void close() {
            // Closing a duplicate closes its document.
            doc.close();
        }
    }
}
