package st.ata.util;

/**
 * An arena of bytes from which Texts are cut. Memory is never reused, so a Text handed out
 * stays valid as long as the pool.
 */
public class TextPool {

    private final int mBlockSize;
    private byte[] mBlock;
    private int mUsed;

    public TextPool(int blockSize) {
        mBlockSize = blockSize;
        mBlock = new byte[blockSize];
    }

    /** A stream that builds one Text; {@code sizeHint} is the expected length. */
    public OutputStream getOutputStream(int sizeHint) {
        reserve(0, sizeHint);
        return new OutputStream();
    }

    /**
     * Makes room for {@code more} bytes after the {@code current} bytes of an unfinished Text at
     * the end of the block, moving them to a new block if needed.
     */
    private void reserve(int current, int more) {
        // If the current block has room, nothing moves.
        if (mUsed + current + more <= mBlock.length) return;
        // At least twice the needed size. Example: blockSize 1024, current 900 and more 300 give a
        // block of 2400. The old block stays with the Texts already cut from it.
        byte[] b = new byte[Math.max(mBlockSize, 2 * (current + more))];
        System.arraycopy(mBlock, mUsed, b, 0, current);
        mBlock = b;
        mUsed = 0;
    }

    /**
     * Appends to the end of the pool's current block; {@link #doneAndClose} returns what was
     * written as one Text.
     */
    public class OutputStream {
        /**
         * Only one stream may be open at a time, since each writes just past mUsed.
         */
        private int mLength;

        public void write(Text t) {
            int n = t.length();
            reserve(mLength, n);
            System.arraycopy(t.buf, t.start, mBlock, mUsed + mLength, n);
            mLength += n;
        }

        public Text doneAndClose() {
            // mUsed then advances past this Text, so the next Text does not overlap it.
            Text t = new Text(mBlock, mUsed, mUsed + mLength);
            mUsed += mLength;
            mLength = 0;
            return t;
        }
    }
}
