package st.ata.mc.indexmgr.te;

/**
 * Lexicon block numbers in ascending order.
 */
public interface BlockidIterator {
    boolean hasNext();

    /**
     * Each number must exceed the one before, since BlockStream only skips forward.
     */
    int next();
}
