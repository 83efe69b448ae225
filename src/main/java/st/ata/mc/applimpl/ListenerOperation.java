package st.ata.mc.applimpl;

import st.ata.mc.appl.Callback;
import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.AList;

/**
 * An operation that is also the ProtocolProgressListener handed to the work it stands for: each
 * progress event goes on to the pool's Callback with this operation in front. The first event
 * marks it running; failed and authenticationFailed end it like done, cancelled and
 * reportFatalError do.
 */
class ListenerOperation extends AbstractOperation implements ProtocolProgressListener {

    /** Counter maximums of the last major step with counters, and the last counters seen. */
    private int[] mTotals;
    private int[] mCounts;

    /** The cancel listener of an operation until its work is handed one: there is nothing to stop. */
    private static final CancelListener NOT_STARTED = new CancelListener() {
        public void cancel() {
        }
    };

    /**
     * The creator sets the cancel listener of the work it starts; until then, as when the work
     * fails to start, a cancel has nothing to stop.
     */
    ListenerOperation(int type, String context, Object clientData, OperationPool pool) {
        super(type, context, clientData, pool);
        setCancelListener(NOT_STARTED);
    }

    /**
     * @return the first counter of the last minor step as a percentage of its maximum, or 0 when
     * no counters were reported.
     */
    public synchronized int getPercentCompleted() {
        // Returns 0 when there are no counters or the maximum is not positive, so the division
        // below never divides by zero.
        if (mTotals == null || mCounts == null || mTotals.length == 0 || mCounts.length == 0 || mTotals[0] <= 0) {
            return 0;
        }
        // Multiplying as long keeps a large count from overflowing int before the division. For
        // example, 50 of 200 gives 25, and a count past its maximum is capped at 100.
        return (int) Math.min(100, 100L * mCounts[0] / mTotals[0]);
    }

    private Callback running() {
        synchronized (this) {
            // Only moves a waiting operation to running; one that has ended keeps status 3.
            if (mStatus == 1) {
                mStatus = 2;
            }
        }
        // The callback is fetched here and called by the caller, after this operation's lock is
        // released.
        return mPool.getCallback();
    }

    public void reportMajorStep(String step, int num, String[] categories, int[] counts, int[] totals) {
        synchronized (this) {
            // Totals and counts are replaced together under the lock, so getPercentCompleted never
            // pairs old totals with new counts.
            mTotals = totals;
            mCounts = counts;
        }
        running().reportMajorStep(this, step, categories, counts, totals);
    }

    public void reportMajorStep(String step) {
        running().reportMajorStep(this, step);
    }

    public void reportMinorStep(int[] counter) {
        synchronized (this) {
            // A minor step replaces only the counts; the totals stay those of the last major step.
            mCounts = counter;
        }
        running().reportMinorStep(this, counter);
    }

    public void reportMinorProblem(String description, int[] counter) {
        running().reportMinorError(this, description);
    }

    public AList interact(AList data) throws InterruptedException {
        return running().interact(this, data);
    }

    public void failed(String s) {
        end(false, s);
    }

    public void authenticationFailed(String s) {
        end(true, s);
    }

    /**
     * mEnded lets only the first of failed or authenticationFailed reach the callback and the
     * pool; later calls do nothing. The status becomes 3 only after the pool has dropped the
     * operation.
     */
    private synchronized void end(boolean authentication, String s) {
        if (!mEnded) {
            if (authentication) {
                mPool.getCallback().authenticationFailed(this, s);
            } else {
                mPool.getCallback().failed(this, s);
            }
            mPool.remove(this);
            mEnded = true;
            mStatus = 3;
        }
    }

    public void reportDuplicateCount(int count) {
        running().reportDuplicateCount(this, count);
    }

    public void reportSaveDocID(String docid, String savelocation) {
        running().reportSaveDocID(this, docid, savelocation);
    }
}
