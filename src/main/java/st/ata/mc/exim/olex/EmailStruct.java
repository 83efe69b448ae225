package st.ata.mc.exim.olex;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import st.ata.util.X;

/**
 * A message of a mail dbx, as DBXReader.item reads it.
 */
public class EmailStruct {

    /** The time the message was received, as a FILETIME. */
    public long date;

    /** The message's flags: 0x08 draft, 0x20 flagged, 0x80 seen, 0x80000 replied, 0x100000 forwarded. */
    public int flag;

    /** The file holding the message text, or null when it was not read or there is none. */
    public RandomAccessFile associatedFile;

    /** The offset of the first block of the message text. */
    int mBody;

    /**
     * Writes the raw message: the text of each block of its chain, each block's header giving
     * the length of its text and the offset of the next block (0 ends the chain).
     */
    public void writeBody(OutputStream out) throws IOException {
        // Each block is a 16-byte header and then its text: an unsigned 16-bit length at byte 8,
        // the next block's offset at 12. associatedFile must be set.
        for (int block = mBody; block != 0;) {
            byte[] header = DBXReader.read(associatedFile, block, 16);
            out.write(DBXReader.read(associatedFile, block + 16L, X.decodeShort(header, 8) & 0xffff));
            block = X.decodeInt(header, 12);
        }
    }
}
