/*
 * Round-trips int arrays through the factory's coder, decoding from inside a larger buffer.
 */
package st.ata.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class GapXcoderTest {

    @Test
    public void factoryXcoderRoundTrips() {
        IntArrayXcoder x = IntArrayXcoderFactory.getXcoder();
        int[][] cases = {{0}, {0, 3, 4}, {7, 100, 101, 5000, 1 << 20, Integer.MAX_VALUE - 1}};
        for (int i = 0; i < cases.length; i++) {
            byte[] b = x.encode(cases[i]);
            // Two bytes before and one after the encoding check that decode reads only from the
            // given offset for the given length.
            byte[] padded = new byte[b.length + 3];
            System.arraycopy(b, 0, padded, 2, b.length);
            assertArrayEquals(cases[i], x.decode(padded, 2, b.length));
        }
    }
}
