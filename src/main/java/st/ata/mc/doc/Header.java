package st.ata.mc.doc;

import st.ata.util.Text;

/**
 * One header of a document: its canonical name and its raw value.
 */
public class Header {
    public Text name;
    public Text value;

    public Header() {
    }

    /** The value with RFC 2047 encoded words decoded. */
    public String getValue() {
        // A null value gives null.
        return ISOParser.parse(value);
    }

    /**
     * Puts a header name in canonical form in place: each dash-separated word capitalised and the
     * rest lower case, as in "Content-Type" or "Message-Id".
     */
    public static void canonizeHeader(Text t) {
        boolean wordStart = true;
        for (int i = t.start; i < t.end; i++) {
            byte b = t.buf[i];
            t.buf[i] = wordStart ? Text.toUpper(b) : Text.toLower(b);
            // wordStart follows the byte as it was read, so only a byte right after '-' is
            // upper-cased: "content-TYPE" becomes "Content-Type".
            wordStart = b == '-';
        }
    }

    /** Whether the bytes from start to end are a header name in canonical form. */
    public static boolean isCanonical(byte[] b, int start, int end) {
        boolean wordStart = true;
        for (int i = start; i < end; i++) {
            // Same rule as canonizeHeader, without changing the bytes. An empty range counts as
            // canonical.
            if (b[i] != (wordStart ? Text.toUpper(b[i]) : Text.toLower(b[i]))) return false;
            wordStart = b[i] == '-';
        }
        return true;
    }

    public String toString() {
        return name + ": " + value;
    }
}
