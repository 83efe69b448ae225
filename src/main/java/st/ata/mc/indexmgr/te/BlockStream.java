package st.ata.mc.indexmgr.te;

import java.io.IOException;
import java.io.InputStream;

import st.ata.util.Text;

/**
 * The blocks of a lexicon, each blockLength bytes (the last one may be shorter): all of them, or
 * those a BlockidIterator names. The first block is current once the stream is made.
 */
public class BlockStream {
    private final InputStream mIn;
    private final BlockidIterator mBlockids;
    private final byte[] mBlock;
    private int mLength;
    /** The number of the block the input is positioned at. */
    private int mNext;

    public BlockStream(InputStream lexicon, int blockLength) throws IOException {
        this(lexicon, blockLength, null);
    }

    public BlockStream(InputStream lexicon, int blockLength, BlockidIterator blockids) throws IOException {
        mIn = lexicon;
        mBlockids = blockids;
        mBlock = new byte[blockLength];
        // This loads block 0, or the first named block, so getBlock works at once.
        nextBlock();
    }

    /** The current block, or null after the last one. */
    public Text getBlock() {
        return mLength == 0 ? null : new Text(mBlock, 0, mLength);
    }

    /** Moves to the next block. */
    public void nextBlock() throws IOException {
        // The length is cleared first, so every early return leaves getBlock null.
        mLength = 0;
        int id = mNext;
        if (mBlockids != null) {
            if (!mBlockids.hasNext()) return;
            id = mBlockids.next();
        }
        // Names ascend, so id is at least mNext, and the long product avoids int overflow. Going
        // from block 2 to block 5 with 4096-byte blocks skips 12288 bytes.
        for (long skip = (long) (id - mNext) * mBlock.length; skip > 0;) {
            long n = mIn.skip(skip);
            // A skip that moves nothing is taken as the end of input.
            if (n <= 0) return;
            skip -= n;
        }
        // read may return fewer bytes than asked, so this loops until the block is full or the
        // input ends.
        for (int n = 0; mLength < mBlock.length && (n = mIn.read(mBlock, mLength, mBlock.length - mLength)) > 0;) {
            mLength += n;
        }
        mNext = id + 1;
    }

    public void close() throws IOException {
        mIn.close();
    }
}
