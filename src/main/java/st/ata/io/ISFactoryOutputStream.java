package st.ata.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * An OutputStream that turns what is written into InputStreams: each {@link #done} hands back
 * what was written since the previous one, as a stream of its own that stays valid while the
 * next item is written. Items are kept in memory up to {@link #MEMORY_LIMIT} bytes and spill to a
 * temporary file beyond. The streams handed back read fully, and reset() rewinds them to their
 * start without a mark.
 */
public class ISFactoryOutputStream extends OutputStream {

    /** Bytes an item may take in memory before it spills to a file. */
    public static final int MEMORY_LIMIT = 256 * 1024;

    /** A stream and the number of bytes it holds. */
    public static class InputStreamAndSize {
        public final InputStream in;
        public final int size;

        public InputStreamAndSize(InputStream in, int size) {
            this.in = in;
            this.size = size;
        }
    }

    private ByteArrayOutputStream mMemory = new ByteArrayOutputStream();
    private File mFile;
    private OutputStream mFileOut;
    private int mSize;

    public ISFactoryOutputStream() {
    }

    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // The spill happens on the write that would pass the limit: exactly 262144 bytes stay in
        // memory, and one more byte moves everything to the file. Bytes already in memory are
        // written first, so order is kept.
        if (mFileOut == null && mSize + len > MEMORY_LIMIT) {
            mFile = File.createTempFile("isf", null);
            mFileOut = new FileOutputStream(mFile);
            mMemory.writeTo(mFileOut);
            // The same memory buffer serves later items once this one is done.
            mMemory.reset();
        }
        if (mFileOut != null) {
            mFileOut.write(b, off, len);
        } else {
            mMemory.write(b, off, len);
        }
        mSize += len;
    }

    /** What was written since the previous call, as an independent stream. */
    public InputStreamAndSize done() throws IOException {
        InputStream in;
        if (mFileOut != null) {
            // Closed before the reader opens it, so every byte is on disk.
            mFileOut.close();
            in = new FileItemInputStream(mFile);
            // The file now belongs to the returned stream; the next item starts in memory again.
            mFileOut = null;
            mFile = null;
        } else {
            in = new ByteArrayInputStream(mMemory.toByteArray());
            mMemory.reset();
        }
        InputStreamAndSize r = new InputStreamAndSize(in, mSize);
        mSize = 0;
        return r;
    }

    /** Drops what was written since the last {@link #done}. */
    public void close() throws IOException {
        mMemory.reset();
        mSize = 0;
        if (mFileOut != null) {
            mFileOut.close();
            mFileOut = null;
            mFile.delete();
            mFile = null;
        }
    }

    /**
     * Reads a spilled item. The file is removed from its directory at once; the open handle keeps
     * its contents until close.
     */
    private static class FileItemInputStream extends InputStream {
        private final RandomAccessFile mRaf;

        FileItemInputStream(File f) throws IOException {
            mRaf = new RandomAccessFile(f, "r");
            // Where an open file cannot be deleted, it is left to be removed at JVM exit.
            if (!f.delete()) f.deleteOnExit();
        }

        public int read() throws IOException {
            return mRaf.read();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            int n = 0;
            while (n < len) {
                int r = mRaf.read(b, off + n, len - n);
                if (r < 0) break;
                n += r;
            }
            // Returns -1 only when nothing was read and something was asked for; a len of 0 gives
            // 0.
            return n == 0 && len > 0 ? -1 : n;
        }

        public long skip(long n) throws IOException {
            long pos = mRaf.getFilePointer();
            long to = Math.max(0, Math.min(mRaf.length(), pos + n));
            mRaf.seek(to);
            return to - pos;
        }

        public int available() throws IOException {
            return (int) (mRaf.length() - mRaf.getFilePointer());
        }

        public void reset() throws IOException {
            mRaf.seek(0);
        }

        public void close() throws IOException {
            mRaf.close();
        }
    }
}
