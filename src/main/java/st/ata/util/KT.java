package st.ata.util;

/**
 * A killable thread. {@link #kill} sets a flag that the thread's code polls with
 * {@link #checkKillPending}; a thread inside {@link #killableWait} is woken at once.
 * The thread is never interrupted, so waits inside transactions are not disturbed.
 */
public class KT extends Thread {

    /**
     * Thrown in a killed thread when it next checks for a pending kill.
     */
    public static class KillPendingException extends Exception {
        public KillPendingException() {
            super("kill pending");
        }
    }

    /**
     * Volatile so that polling threads see a kill without taking a lock.
     */
    private volatile boolean mKillPending;
    /**
     * Guarded by this KT's monitor; it is non-null only while the thread is inside killableWait.
     */
    private Object mWaitLock;

    public KT(Runnable target, String name) {
        super(target, name);
    }

    /** The current thread if it is a KT, else null. */
    public static KT currentKTThread() {
        Thread t = Thread.currentThread();
        return t instanceof KT ? (KT) t : null;
    }

    /** Asks the thread to stop, and wakes it if it is in killableWait. */
    public void kill() {
        Object lock;
        // killableWait registers its lock under this same monitor. So either kill sees the lock
        // here, or the waiter's own check sees the flag.
        synchronized (this) {
            mKillPending = true;
            lock = mWaitLock;
        }
        // This KT's monitor is released before the wait lock is taken. The waiter takes them in
        // the other order in its finally block, so holding both here could deadlock.
        if (lock != null) {
            // The waiter holds lock until wait releases it, so this notify cannot come before the
            // wait begins.
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    public boolean isKillPending() {
        return mKillPending;
    }

    /** Whether the current thread is a KT with a kill pending. */
    public static boolean killPending() {
        KT kt = currentKTThread();
        return kt != null && kt.mKillPending;
    }

    /** Throws KillPendingException if the current thread is a KT with a kill pending. */
    public static void checkKillPending() throws KillPendingException {
        checkKillPending(currentKTThread());
    }

    /** Throws KillPendingException if {@code kt} is not null and has a kill pending. */
    public static void checkKillPending(KT kt) throws KillPendingException {
        if (kt != null && kt.mKillPending) {
            throw new KillPendingException();
        }
    }

    /**
     * Waits on {@code lock}, whose monitor the caller holds, for at most {@code ms} milliseconds
     * or until the current KT is killed; then throws KillPendingException if a kill is pending.
     */
    public static void killableWait(Object lock, long ms) throws KillPendingException {
        KT kt = currentKTThread();
        if (kt != null) {
            synchronized (kt) {
                kt.mWaitLock = lock;
            }
        }
        try {
            // The check comes after registering, so a kill that arrived earlier is not missed.
            checkKillPending(kt);
            // An ms of 0 waits with no timeout. Early returns are possible, so callers must
            // recheck their condition.
            lock.wait(ms);
        } catch (InterruptedException e) {
            // The interrupt status is restored and the call returns as if it had timed out.
            Thread.currentThread().interrupt();
        } finally {
            if (kt != null) {
                synchronized (kt) {
                    kt.mWaitLock = null;
                }
            }
        }
        checkKillPending(kt);
    }
}
