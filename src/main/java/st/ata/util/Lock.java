package st.ata.util;

/**
 * A shared/exclusive lock.
 */
public interface Lock {
    /**
     * Each acquire must be matched by a release with the same exclusive flag.
     */
    void acquire(boolean exclusive);

    void release(boolean exclusive);
}
