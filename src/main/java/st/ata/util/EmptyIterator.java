/*
 * Yields no elements: hasNext is always false, next throws NoSuchElementException, remove throws,
 * and close has nothing to release.
 */
package st.ata.util;

import java.util.NoSuchElementException;

/**
 * A ClosableIterator over nothing.
 */
public class EmptyIterator implements ClosableIterator {
    public boolean hasNext() {
        return false;
    }

    public Object next() {
        throw new NoSuchElementException();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public void close() {
    }
}
