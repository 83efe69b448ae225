package st.ata.util;

import java.util.Iterator;

/**
 * An Iterator holding resources that {@link #close} releases.
 */
public interface ClosableIterator extends Iterator {
    /**
     * Call when done, even if the iteration stopped early; EmptyIterator's close does nothing.
     */
    void close();
}
