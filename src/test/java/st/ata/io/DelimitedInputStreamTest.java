/*
 * Tests DelimitedInputStream with a suffix check. A read stops at the pushed delimiter only when
 * the bytes after it pass BOUNDARY_END, so a longer boundary that merely starts with the delimiter
 * is read as data. readToDelimiter drains one part through a 3-byte buffer until read returns 0 or
 * less. popAndMaybePushDelimiter then moves past the delimiter; here it returns true twice and
 * false on the third call.
 */
package st.ata.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

import st.ata.util.Text;

public class DelimitedInputStreamTest {

    /** A boundary counts only when followed by whitespace or "--". */
    private static final CheckDelimiterSuffix BOUNDARY_END = new CheckDelimiterSuffix() {
        // Two bytes after the delimiter are offered to isValidSuffix.
        public int getSuffixLength() {
            return 2;
        }

        public boolean isValidSuffix(byte[] b, int start, int length) {
            // Accepts a CR, a space or "--"; after "\r\n--bx-not-this" the next bytes are '-' and
            // 'n', so that match is rejected.
            return length >= 2 && (b[start] == '\r' || b[start] == ' ' || (b[start] == '-' && b[start + 1] == '-'));
        }
    };

    private static String readToDelimiter(DelimitedInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 3-byte buffer makes reads cut across the delimiter and its suffix.
        byte[] buf = new byte[3];
        int n;
        while ((n = in.read(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("US-ASCII");
    }

    @Test
    public void suffixCheckSkipsBoundaryPrefixes() throws IOException {
        String data = "part one\r\n--bx-not-this\r\nstill one\r\n--bx\r\npart two\r\n--bx--\r\n";
        DelimitedInputStream in = new DelimitedInputStream(new ByteArrayInputStream(data.getBytes("US-ASCII")), BOUNDARY_END);
        in.pushDelimiter(new Text("\r\n--bx"));
        // The first "\r\n--bx" is followed by "-n" and is read as data; the second is followed by
        // "\r\n", ends the part and is not returned.
        assertEquals("part one\r\n--bx-not-this\r\nstill one", readToDelimiter(in));
        assertTrue(in.popAndMaybePushDelimiter());
        assertEquals("\r\npart two", readToDelimiter(in));
        assertTrue(in.popAndMaybePushDelimiter());
        // After the closing boundary the rest of the input, its "--" included, comes back
        // unchanged.
        assertEquals("--\r\n", readToDelimiter(in));
        assertFalse(in.popAndMaybePushDelimiter());
    }
}
