package st.ata.util;

/**
 * Encodes ascending int arrays into bytes and back.
 */
public interface IntArrayXcoder {
    /**
     * Input must be in ascending order.
     */
    byte[] encode(int[] ascending);

    /**
     * Reads length bytes from offset and must undo what encode produced.
     */
    int[] decode(byte[] in, int offset, int length);
}
