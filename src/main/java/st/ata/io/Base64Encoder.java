package st.ata.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Base64 encoding of byte ranges and of files.
 */
public final class Base64Encoder {

    private Base64Encoder() {}

    /** {@code len} bytes of {@code b} at {@code off} in base64, without line breaks. */
    public static byte[] encode(byte[] b, int off, int len) {
        // Base64.Encoder.encode(byte[]) takes a whole array, so the range is copied out first.
        byte[] in = new byte[len];
        System.arraycopy(b, off, in, 0, len);
        return Base64.getEncoder().encode(in);
    }

    /**
     * Writes the contents of {@code in} to {@code out} in base64, in lines of 76 characters
     * joined by CRLF, with no CRLF after the last line.
     */
    public static void encode(File in, File out) throws IOException {
        InputStream is = new FileInputStream(in);
        try {
            OutputStream os = Base64.getMimeEncoder().wrap(new FileOutputStream(out));
            try {
                IOUtil.copy(is, os);
            } finally {
                // Closing writes the padding of the last partial group and closes the file stream;
                // without it the output is cut short.
                os.close();
            }
        } finally {
            is.close();
        }
    }
}
