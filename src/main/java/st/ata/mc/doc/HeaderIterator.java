package st.ata.mc.doc;

import java.io.IOException;
import java.util.Iterator;

/**
 * Iterates over the headers of a document.
 */
public interface HeaderIterator extends Iterator {
    /**
     * Unlike Iterator.next, this may throw the checked IOException while a header is read.
     */
    Header nextHeader() throws IOException;
}
