/*
 * Tests ISFactoryOutputStream, which turns each run of writes ended by done() into a separate
 * InputStreamAndSize. One item stays under MEMORY_LIMIT, and one goes 5000 bytes past it and is
 * written in two calls. Both are read back byte for byte after a third item has begun. They are
 * then reset and read again, so each stream can restart from its beginning.
 */
package st.ata.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class ISFactoryOutputStreamTest {

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        // Index times 31 plus a seed, cut to a byte, so the two items differ and any offset can be
        // checked.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed);
        return b;
    }

    private static byte[] readAll(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        // One read must return all n bytes, and the next must report end of stream.
        assertEquals(n, in.read(b, 0, n));
        assertEquals(-1, in.read());
        return b;
    }

    @Test
    public void itemsStayIndependentWhileTheNextIsWritten() throws IOException {
        ISFactoryOutputStream isf = new ISFactoryOutputStream();
        byte[] small = bytes(1000, 1);
        byte[] large = bytes(ISFactoryOutputStream.MEMORY_LIMIT + 5000, 2);
        isf.write(small, 0, small.length);
        ISFactoryOutputStream.InputStreamAndSize first = isf.done();
        isf.write(large, 0, 100);
        isf.write(large, 100, large.length - 100);
        ISFactoryOutputStream.InputStreamAndSize second = isf.done();
        // A third item is started before the first two are read, and must not disturb them.
        isf.write(small, 0, 10);

        assertEquals(small.length, first.size);
        assertEquals(large.length, second.size);
        assertArrayEquals(small, readAll(first.in, small.length));
        assertArrayEquals(large, readAll(second.in, large.length));

        second.in.reset();
        assertEquals(7, second.in.skip(7));
        // After reset and skip(7), the next byte is index 7, compared as an unsigned value.
        assertEquals(large[7] & 0xff, second.in.read());
        first.in.reset();
        assertArrayEquals(small, readAll(first.in, small.length));
        isf.close();
        second.in.close();
    }
}
