package st.ata.mc.applimpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.FacadeListener;
import st.ata.mc.appl.Operation;
import st.ata.mc.error.MailClientException;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.X;

/**
 * Lifecycle base for pooled operations: exactly one of done, cancelled or reportFatalError takes
 * effect, guarded by mEnded under this object's lock.
 */
abstract class AbstractOperation implements Operation, FacadeListener {

    private boolean mCancelled = false;
    protected boolean mEnded = false;
    private static Logger LOGGER = Logger.getLogger(AbstractOperation.class.getName());

    private final int mType;
    private final String mContext;
    private final Object mClientData;
    private CancelListener mCancelListener;

    protected final OperationPool mPool;

    protected int mStatus;

    /**
     * Constructor
     *
     * @param type - the operation type
     * @param context - a string which describes the type of operation and the target. e.g.
     * "POPGetter-pop.server.example".
     * @param clientData - optional application specific data
     * @param pool - the pool that this operation resides
     */
    AbstractOperation(int type, String context, Object clientData, OperationPool pool) {
        mType = type;
        // Status starts at 1 (pending).
        mStatus = 1;
        mContext = context;
        mClientData = clientData;
        mPool = pool;
    }

    /**
     * Set the CancelListener.
     *
     * @param cl the CancelListener.
     */
    public void setCancelListener(CancelListener cl) {
        mCancelListener = cl;
    }

    /**
     * Get the type of this operation.
     *
     * @return the operation type
     * @see st.ata.mc.appl.Operation
     */
    public int getType() {
        return mType;
    }

    public String getName() {
        // mType indexes OT_TYPE_NAMES directly, so it must be within that array's bounds.
        return Operation.OT_TYPE_NAMES[mType];
    }


    /**
     * Get the operational status of this object.
     *
     * @return 1 pending, 2 running, 3 done
     * @see st.ata.mc.appl.Operation
     */
    public int getStatus() {
        return mStatus;
    }

    public String getStatusName() {
        int status = getStatus();
        // Any value other than 1 or 2 is reported as "done".
        return status == 1 ? "pending" : status == 2 ? "running" : "done";
    }

    public AList getStatusDetails() {
        return getStatusDetails(new HashtableAList());
    }

    protected AList getStatusDetails(AList details) {
        details.putString("name", getName());
        details.putString("status", getStatusName());
        details.putString("percentCompleted", Integer.toString(getPercentCompleted()));
        details.putString("statusMessage", "");
        return details;
    }

    /**
     * Get the Context. The Context  is a string which describes this operation.
     */
    public String getContext() {
        return mContext;
    }

    /**
     * Get the ClientData supplied when this operation was created.
     *
     * @return the ClientData if provided
     */
    public Object getClientData() {
        return mClientData;
    }

    /**
     * Cancel this operation: marks it cancelled and notifies the CancelListener.
     */
    public void cancel() {
        if (LOGGER.isLoggable(Level.INFO))
            LOGGER.info("User cancelled operation " + getContext());

        synchronized (this) {
            mCancelled = true;
        }
        // The listener is called outside the lock and without a null check, so one must be set
        // before cancel is called.
        mCancelListener.cancel();
    }

    public void reportFatalError(Throwable t) {
        if (LOGGER.isLoggable(Level.SEVERE))
            LOGGER.severe("Operation " + getContext() + " fatal error: " + X.getFullDescription(t));

        synchronized (this) {
            // The first terminal notification wins; later calls only log. Unlike done and
            // cancelled, this path leaves mStatus unchanged.
            if (!mEnded) {
                if (t instanceof MailClientException)
                    mPool.getCallback().error(this, (MailClientException) t);
                else
                    mPool.getCallback().error(this, new MailClientException(0, t));
                mPool.remove(this);
                mEnded = true;
            }
        }
    }

    public void cancelled() {
        if (LOGGER.isLoggable(Level.INFO))
            LOGGER.info("Operation " + getContext() + " cancelled");

        synchronized (this) {
            if (!mEnded) {
                mPool.getCallback().cancelled(this);
                mPool.remove(this);
                mEnded = true;
                mStatus = 3;
            }
        }
    }

    public void done() {
        if (LOGGER.isLoggable(Level.INFO))
            LOGGER.info("Operation " + getContext() + " done");

        synchronized (this) {
            if (!mEnded) {
                mPool.getCallback().done(this);
                mPool.remove(this);
                mEnded = true;
                mStatus = 3;
            }
        }
    }

    public synchronized boolean isCancelled() {
        return mCancelled;
    }


}
