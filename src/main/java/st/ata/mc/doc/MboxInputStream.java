package st.ata.mc.doc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the messages of an mbox file one at a time. A line starting with "From " (including
 * Eudora's "From ???@???") separates messages; {@link #next} moves past the next separator line,
 * and the read methods end (-1) where the next separator begins. Lines such as "&gt;From " are
 * message text. mark and reset work within the current message.
 */
public class MboxInputStream extends InputStream {

    private static final byte[] SEPARATOR = {'F', 'r', 'o', 'm', ' '};

    /** Bytes given back after a look-ahead, the next one last. */
    private final byte[] mPeek = new byte[SEPARATOR.length];
    private int mPeekLen;
    /** Bytes read again after a reset. */
    private byte[] mReplay = new byte[0];
    private int mReplayPos;
    /** Bytes read since the mark, while mMarkLimit >= 0. */
    private byte[] mRecord = new byte[0];
    private int mRecordLen;
    private int mMarkLimit = -1;

    private boolean mAtLineStart = true;
    /**
     * Starts as ended, so read gives -1 until next() has passed the first separator. Text before
     * that separator is skipped.
     */
    private boolean mEndOfMessage = true;
    private boolean mMarkAtLineStart;
    private boolean mMarkEndOfMessage;

    private final InputStream mIn;

    public MboxInputStream(InputStream in) {
        mIn = in;
    }

    private int rawRead() throws IOException {
        int c;
        if (mPeekLen > 0) {
            // Peeked bytes are read first, then replayed bytes, then the underlying stream.
            c = mPeek[--mPeekLen] & 0xff;
        } else if (mReplayPos < mReplay.length) {
            c = mReplay[mReplayPos++] & 0xff;
        } else {
            c = mIn.read();
        }
        // Once more than the limit has been read, the mark is dropped and reset throws.
        if (c >= 0 && mMarkLimit >= 0) {
            if (mRecordLen >= mMarkLimit) {
                mMarkLimit = -1;
                mRecord = new byte[0];
            } else {
                if (mRecordLen == mRecord.length) {
                    // The record buffer doubles from 4096 and never grows past the limit.
                    byte[] r = new byte[Math.min(mMarkLimit, Math.max(4096, mRecord.length * 2))];
                    System.arraycopy(mRecord, 0, r, 0, mRecordLen);
                    mRecord = r;
                }
                mRecord[mRecordLen++] = (byte) c;
            }
        }
        return c;
    }

    private void unread(int c) {
        mPeek[mPeekLen++] = (byte) c;
        // An unread byte was recorded when it was read, so it is taken off the record; it is
        // recorded again when read again.
        if (mMarkLimit >= 0) mRecordLen--;
    }

    /** Whether the input continues with a separator; nothing is consumed. */
    private boolean atSeparator() throws IOException {
        int[] b = new int[SEPARATOR.length];
        int n = 0;
        while (n < b.length) {
            int c = rawRead();
            if (c < 0) break;
            b[n++] = c;
            // At most SEPARATOR.length bytes are looked ahead, which fits mPeek.
            if (c != SEPARATOR[n - 1]) break;
        }
        // The loop stores a mismatched byte before breaking, so the last byte is checked again:
        // "Fromx" has n == 5 but no match.
        boolean match = n == b.length && b[n - 1] == SEPARATOR[n - 1];
        for (int i = n - 1; i >= 0; i--) {
            // Pushed back last byte first, so the first byte is read again first.
            unread(b[i]);
        }
        return match;
    }

    /**
     * Skips the rest of the current message and the next separator line; false at the end of
     * the input.
     */
    public boolean next() throws IOException {
        // read stops at the next separator, so this drains only the current message.
        while (read() >= 0) {
        }
        while (true) {
            // Checked before the line is consumed. A line that is not a separator is skipped whole
            // and the loop goes on.
            boolean separator = atSeparator();
            int c = rawRead();
            if (c < 0) return false;
            // The separator line is skipped through its LF. One that ends at end of input still
            // returns true, and its message is empty.
            while (c >= 0 && c != '\n') {
                c = rawRead();
            }
            if (separator) {
                mAtLineStart = true;
                mEndOfMessage = false;
                return true;
            }
        }
    }

    public int read() throws IOException {
        if (mEndOfMessage) return -1;
        // A separator is recognised only at a line start, so "From " inside a line, or after ">",
        // is message text.
        if (mAtLineStart && atSeparator()) {
            mEndOfMessage = true;
            return -1;
        }
        int c = rawRead();
        if (c < 0) {
            mEndOfMessage = true;
            return -1;
        }
        // Only LF starts a line; a lone CR does not.
        mAtLineStart = c == '\n';
        return c;
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int limit) {
        mMarkLimit = limit;
        // Replaces any earlier mark. With limit 0, the first byte read drops the mark.
        mRecord = new byte[Math.min(limit, 4096)];
        mRecordLen = 0;
        mMarkAtLineStart = mAtLineStart;
        mMarkEndOfMessage = mEndOfMessage;
    }

    public void close() throws IOException {
        mIn.close();
    }

    /** Goes back to the mark: what was read since is read again. */
    public void reset() throws IOException {
        // mMarkLimit is left set and the record restarts empty, so bytes read again are recorded
        // again and a second reset returns to the same mark.
        if (mMarkLimit < 0) throw new IOException("no mark");
        // Replay order is the recorded bytes, then the still-peeked bytes in read order, then what
        // was left of an earlier replay.
        byte[] r = new byte[mRecordLen + mPeekLen + mReplay.length - mReplayPos];
        System.arraycopy(mRecord, 0, r, 0, mRecordLen);
        for (int i = 0; i < mPeekLen; i++) {
            r[mRecordLen + i] = mPeek[mPeekLen - 1 - i];
        }
        System.arraycopy(mReplay, mReplayPos, r, mRecordLen + mPeekLen, mReplay.length - mReplayPos);
        mReplay = r;
        mReplayPos = 0;
        mPeekLen = 0;
        mRecordLen = 0;
        // The line and message state saved by mark come back, so the separator check repeats as it
        // did at the mark.
        mAtLineStart = mMarkAtLineStart;
        mEndOfMessage = mMarkEndOfMessage;
    }
}
