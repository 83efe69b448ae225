package st.ata.mc.doc;

import java.io.IOException;

/**
 * The parts of a document, one at a time.
 */
public interface DocStream {
    /** The next part, or null after the last. */
    Doc nextDoc() throws IOException;

    /**
     * The stream's name.
     */
    String name();
}
