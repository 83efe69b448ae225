package st.ata.mc.doc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import st.ata.io.DelimitedInputStream;
import st.ata.util.Text;

/**
 * One body part that is not itself split into parts.
 */
public class SimpleDoc extends Doc implements DocConstants {

    public SimpleDoc(DelimitedInputStream in, int mType, Text mediaType, Text mediaSubtype,
                     String filename, Text contentEncoding, String charset) {
        super(in);
        mMType = mType;
        mMediaType = mediaType;
        mMediaSubtype = mediaSubtype;
        mFilename = filename;
        mContentEncoding = contentEncoding;
        mCharset = charset;
        // The caller supplies every header value, so the parse hooks have nothing to do.
        mContentTypeParsed = true;
        mContentEncodingParsed = true;
        mContentDispositionParsed = true;
    }

    void doParseContentType() {
    }

    void doParseContentEncoding() {
    }

    void doParseContentDisposition() {
    }

    /** The body with its base64 or quoted-printable transfer encoding undone. */
    public InputStream getBody() throws IOException {
        InputStream raw = getRawBody();
        if (BASE_64.equals(mContentEncoding)) {
            // The MIME decoder ignores characters outside the base64 alphabet, such as line
            // breaks.
            return Base64.getMimeDecoder().wrap(raw);
        }
        if (QUOTED_PRINTABLE.equals(mContentEncoding)) {
            return new QuotedPrintableInputStream(raw);
        }
        // Any other encoding, or none, gives the raw body.
        return raw;
    }

    /**
     * Decodes quoted-printable: "=XY" is the byte XY, "=" at the end of a line joins it to the
     * next, and a "=" not followed by two hex digits stays as it is.
     */
    public static class QuotedPrintableInputStream extends InputStream {
        private final InputStream mIn;
        private final int[] mPending = new int[3];
        private int mPendingLen;
        private int mPendingPos;

        public QuotedPrintableInputStream(InputStream in) {
            mIn = in;
        }

        public int read() throws IOException {
            while (true) {
                // Bytes given back after an unmatched "=" are handed out before more input is
                // read.
                if (mPendingPos < mPendingLen) return mPending[mPendingPos++];
                int c = mIn.read();
                if (c != '=') return c;
                int h1 = mIn.read();
                // Soft line break: "=" followed by LF or CRLF is dropped.
                if (h1 == '\n') continue;
                if (h1 == '\r') {
                    int n = mIn.read();
                    if (n == '\n') continue;
                    // A "=" and CR not followed by LF are passed on with the next byte.
                    return pending('=', '\r', n);
                }
                // The second digit is read only if the first was not the end of input.
                int h2 = h1 < 0 ? -1 : mIn.read();
                int v1 = h1 < 0 ? -1 : Character.digit((char) h1, 16);
                int v2 = h2 < 0 ? -1 : Character.digit((char) h2, 16);
                // For example, "=3D" gives 61, the byte '='.
                if (v1 >= 0 && v2 >= 0) return v1 * 16 + v2;
                // An unmatched "=" is given back with what followed it, so "=G1" reads as '=',
                // 'G', '1'.
                return pending('=', h1, h2);
            }
        }

        /** Hands out the given bytes, up to the end of input, one by one. */
        private int pending(int a, int b, int c) {
            mPendingLen = 0;
            mPendingPos = 0;
            mPending[mPendingLen++] = a;
            if (b >= 0) mPending[mPendingLen++] = b;
            // c is kept only when b is, so nothing is handed out after an end of input.
            if (b >= 0 && c >= 0) mPending[mPendingLen++] = c;
            return mPending[mPendingPos++];
        }

        public void close() throws IOException {
            mIn.close();
        }
    }
}
