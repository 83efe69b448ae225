package st.ata.mc.indexmgr;

/**
 * Asked by long index work between steps whether to stop.
 */
public interface CheckAbort {
    /** True when the work should stop. */
    boolean abort();
}
