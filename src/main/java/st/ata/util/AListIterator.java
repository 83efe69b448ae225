package st.ata.util;

/**
 * Iterates over ALists.
 */
public interface AListIterator {
    boolean hasNext();

    /**
     * The next AList; call only after hasNext has returned true.
     */
    AList nextAList();
}
