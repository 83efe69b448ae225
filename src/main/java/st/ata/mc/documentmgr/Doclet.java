package st.ata.mc.documentmgr;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * One document record of a digest file: "\r\n@'Doc1 LEN NAME=VALUE ...\r\n" followed by LEN
 * bytes of the document.
 */
public interface Doclet {

    /** The bytes that start every record. */
    public static final byte[] DOCLET_START_BYTES = {'\r', '\n', '@', '\'', 'D', 'o', 'c', '1', ' '};

    /** The name of the digest file holding the record. */
    public String name();

    /** The record's properties; changes to them show in later calls. */
    public Properties getProperties();

    /** The length of the document. */
    public int length();

    /** The document's bytes. */
    public InputStream contents();

    public void close() throws IOException;

    /**
     * Walks the records of a digest file.
     */
    public interface DocletIterator {
        /** The next record, or null at the end of the file. */
        public Doclet nextDoc() throws IOException;

        public void close() throws IOException;
    }

    /**
     * No record with the expected properties was found.
     */
    public static class DocletException extends IOException {
        /**
         * An IOException, so it passes through every method that declares IOException without a
         * separate catch.
         */
        public DocletException(String msg) {
            super(msg);
        }
    }

    /**
     * The record was not at its stored offset, but was found at {@link #mOffset}.
     */
    public static class DocletRecoveredException extends Exception {
        /**
         * A checked Exception but not an IOException, so an IOException handler does not catch it.
         * It holds the record as found.
         */
        public final Doclet mDoclet;
        public final long mOffset;

        public DocletRecoveredException(Doclet doclet, long offset) {
            // The message gives the offset where the record was actually found.
            super("doclet found at " + offset);
            mDoclet = doclet;
            mOffset = offset;
        }
    }
}
