/*
 * Presents the blocks of a BlockStream as one byte stream: read hands out the current block's
 * bytes in order and, once a block is used up, advances the BlockStream until getBlock returns
 * null.
 */
package st.ata.mc.indexmgr.te;

import java.io.IOException;
import java.io.InputStream;

import st.ata.util.Text;

/**
 * The blocks of a BlockStream, one after the other, as one stream.
 */
public class BlockStreamAdapter extends InputStream {
    private final BlockStream mBlocks;
    private Text mBlock;
    private int mOffset;

    public BlockStreamAdapter(BlockStream blocks) {
        mBlocks = blocks;
        mBlock = blocks.getBlock();
    }

    public int read() throws IOException {
        while (mBlock != null && mOffset == mBlock.length()) {
            mBlocks.nextBlock();
            mBlock = mBlocks.getBlock();
            mOffset = 0;
        }
        // Masking with 0xff returns bytes as 0 to 255, so a data byte never reads as the -1 end
        // marker.
        return mBlock == null ? -1 : mBlock.buf[mBlock.start + mOffset++] & 0xff;
    }

    public void close() throws IOException {
        mBlocks.close();
    }
}
