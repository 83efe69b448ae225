package st.ata.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A buffered InputStream over a window [start, start + length) of a file, which
 * {@link #reset(long, long)} moves. It can be shared by several readers: unless it was made with
 * {@code closeOnClose}, {@link #close} does nothing and only {@link #forceClose} closes the file.
 */
public class BoundedRandomAccessInputStream extends InputStream {

    private static final int BUFFER_SIZE = 8192;

    private final RandomAccessFile mRaf;
    private final boolean mCloseOnClose;
    private final byte[] mBuf = new byte[BUFFER_SIZE];
    /** File position of mBuf[0], and the number of valid bytes in mBuf. */
    private long mBufStart;
    private int mBufLen;
    /** The absolute read position and the end of the window. */
    private long mPos;
    private long mEnd;

    public BoundedRandomAccessInputStream(File f, boolean closeOnClose) throws IOException {
        mRaf = new RandomAccessFile(f, "r");
        mCloseOnClose = closeOnClose;
        // The window covers the file length at construction; bytes appended later are read only
        // after another rewind or reset.
        rewind();
    }

    /** The absolute position in the file. */
    public long getPointer() {
        return mPos;
    }

    /** Moves to {@code start} and bounds reading to {@code length} bytes from there. */
    public void reset(long start, long length) throws IOException {
        mPos = start;
        // Nothing checks the range against the file size: reading stops at mEnd or at the end of
        // the file, whichever comes first. The buffer is kept and reused if it still covers the
        // new position.
        mEnd = start + length;
    }

    /** Moves to the start of the file and bounds reading to its end. */
    public void rewind() throws IOException {
        reset(0, mRaf.length());
    }

    public int read() throws IOException {
        if (mPos >= mEnd || !fill()) return -1;
        return mBuf[(int) (mPos++ - mBufStart)] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        int n = 0;
        while (n < len && mPos < mEnd && fill()) {
            // k is capped by the request, the window end and the buffered bytes. A buffer from
            // 8192 holding 8192 bytes, with mPos at 10000, gives at most 6384.
            int k = (int) Math.min(Math.min(len - n, mEnd - mPos), mBufStart + mBufLen - mPos);
            System.arraycopy(mBuf, (int) (mPos - mBufStart), b, off + n, k);
            mPos += k;
            n += k;
        }
        return n == 0 ? -1 : n;
    }

    /** Makes mBuf hold mPos; false at the end of the file. */
    private boolean fill() throws IOException {
        if (mPos >= mBufStart && mPos < mBufStart + mBufLen) return true;
        mRaf.seek(mPos);
        mBufStart = mPos;
        // RandomAccessFile.read returns -1 at the end of the file; clamping keeps mBufLen
        // non-negative so the check above stays valid.
        mBufLen = Math.max(0, mRaf.read(mBuf, 0, BUFFER_SIZE));
        return mBufLen > 0;
    }

    /** Moves by {@code n} bytes, backwards for a negative n, within the file and the window. */
    public long skip(long n) throws IOException {
        // Clamps to [0, mEnd], so a negative n may move before the window start.
        long to = Math.max(0, Math.min(mEnd, mPos + n));
        long moved = to - mPos;
        mPos = to;
        return moved;
    }

    public int available() {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, mEnd - mPos));
    }

    public void close() throws IOException {
        if (mCloseOnClose) forceClose();
    }

    /** Closes the file. */
    public void forceClose() throws IOException {
        mRaf.close();
    }
}
