package st.ata.io;

/**
 * Decides whether the bytes after a delimiter found by DelimitedInputStream make it a real
 * delimiter.
 */
public interface CheckDelimiterSuffix {
    /** How many bytes after the delimiter {@link #isValidSuffix} looks at. */
    int getSuffixLength();

    /** Whether the {@code length} bytes of {@code b} at {@code start} form a valid suffix. */
    boolean isValidSuffix(byte[] b, int start, int length);
}
