package st.ata.util;

/**
 * Base of Java objects that stand for a native object, identified by its pointer.
 */
public class Peer {
    /**
     * Fixed for the object's life; no value is checked here.
     */
    protected final long mPointer;

    public Peer(long pointer) {
        mPointer = pointer;
    }
}
