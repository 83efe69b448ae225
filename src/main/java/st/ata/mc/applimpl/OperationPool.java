package st.ata.mc.applimpl;

import java.util.HashSet;
import java.util.Set;

import st.ata.mc.appl.Callback;

/**
 * The application's running operations and the Callback their events go to. One pool serves every
 * document store of an application.
 */
class OperationPool {

    private final Set mOperations = new HashSet();

    private Callback mCallback;

    /**
     * @return the callback set before, possibly null.
     */
    synchronized Callback setCallback(Callback cb) {
        Callback old = mCallback;
        mCallback = cb;
        return old;
    }

    /**
     * @return the callback set last, or the application's logging callback when none is set.
     */
    synchronized Callback getCallback() {
        // Passing null to setCallback brings back the default.
        return mCallback != null ? mCallback : ApplicationImpl.mDefaultCallback;
    }

    /**
     * Registers a new operation and announces it through Callback.newOperation.
     */
    void add(AbstractOperation op) {
        synchronized (this) {
            mOperations.add(op);
        }
        // The callback runs after the pool's lock is released.
        getCallback().newOperation(op);
    }

    /**
     * Removes an operation that has ended.
     */
    synchronized void remove(AbstractOperation op) {
        mOperations.remove(op);
    }

    /**
     * @return whether the operation was added and has not ended yet.
     */
    synchronized boolean contains(AbstractOperation op) {
        return mOperations.contains(op);
    }
}
