/*
 * Reads a Eudora table-of-contents file as a stream. A 104-byte header gives the mailbox kind,
 * followed by fixed 218-byte entries, each describing one message's offset, length, status, date
 * and priority in the matching mailbox. The constructor consumes the header, and each call to next
 * decodes the following entry into a TocRecord. checkTocFile validates a file's size against this
 * layout without opening it.
 */
package st.ata.mc.exim.eu;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import st.ata.util.X;

public class TocFile {

    File mFile;

    int mCurrOffset = FIRST_OFFSET;

    InputStream mBis;

    /**
     * Stays "" when header byte 40 is not 0, 1 or 2, so isIn, isOut and isTrash all return false.
     * Those methods compare by reference, which matches because this field is only assigned the
     * IN, SENT and DELETED constants.
     */
    String mMboxType = "";

    public static String IN = "in";

    public static String SENT = "sent";

    public static String DELETED = "deleted";

    /**
     * Size of one entry. A well-formed file is 104 header bytes plus a whole number of entries.
     */
    private static int MESSAGE_TOC_LEN = 218;

    private static int FIRST_OFFSET = 104;

    public TocFile(File toc) throws IOException {
        mFile = toc;
        mBis = new BufferedInputStream(new FileInputStream(toc));
        readTocHeader();
    }

    public TocFile(InputStream in) throws IOException {
        mBis = in;
        readTocHeader();
    }

    private void readTocHeader() throws IOException {
        byte[] header = new byte[FIRST_OFFSET];
        // The header must arrive in a single read of exactly 104 bytes. Entries then start right
        // after it.
        int readlen = mBis.read(header, 0, FIRST_OFFSET);

        X.check(readlen == FIRST_OFFSET);
        byte mboxtype = header[40];
        switch (mboxtype) {
        case (0):
            mMboxType = IN;
            break;
        case (1):
            mMboxType = SENT;
            break;
        case (2):
            mMboxType = DELETED;
            break;
        }
    }

    /**
     * Consumes one 218-byte entry when at least that many bytes are reported available. Offset
     * comes from position 0, length from 4 and status flag from 12. The record is returned only if
     * its priority byte is 1 to 5; otherwise the result is null.
     */
    public TocRecord next() throws IOException {
        int avail;
        byte[] msgHeader = new byte[MESSAGE_TOC_LEN];
        if ((avail = mBis.available()) >= MESSAGE_TOC_LEN) {
            mBis.read(msgHeader, 0, MESSAGE_TOC_LEN);
            int msgOffset = X.decodeInt(msgHeader, 0);
            int msgLength = X.decodeInt(msgHeader, 4);
            int flag = X.decodeShort(msgHeader, 12);
            TocRecord prop = new TocRecord(msgOffset, msgLength);
            // Flag 0 marks unread, 1 read, and 6 or 7 unsent. Other values leave all three false.
            switch (flag) {
            case (0):
                prop.mUnread = true;
                break;
            case (1):
                prop.mRead = true;
                break;
            case (6):
            case (7):
                prop.mUnsent = true;
                break;
            }
            // Bytes 8 to 11 hold seconds, shifted back by 21600 before use as epoch seconds;
            // non-positive results leave the date null.
            long sec = (X.decodeInt(msgHeader, 8) & 0xffffffffL) - 21600;
            if (sec > 0) {
                Date date = new Date(sec * 1000);
                prop.mDate = date;
            }
            prop.mPriority = msgHeader[16];
            return ((prop.mPriority > 0) && (prop.mPriority < 6)) ? prop : null;
        }
        // When assertions are enabled, a partial trailing entry, with some bytes left but fewer
        // than 218, fails this check.
        assert (avail == 0) : new StringBuffer().append("avail:").append(avail).toString();
        return null;
    }

    public void close() throws IOException {
        mBis.close();
    }

    public boolean isTrash() {
        return (mMboxType == DELETED);
    }

    public boolean isOut() {
        return (mMboxType == SENT);
    }

    public boolean isIn() {
        return (mMboxType == IN);
    }

    /**
     * Prints the file path, mailbox type and each record's properties up to the first null from
     * next, then the number printed.
     */
    public void zDump() throws IOException {
        System.out.println(new StringBuffer().append("mbx FileName = ").append(mFile.getAbsolutePath()).toString());
        System.out.println(new StringBuffer().append("mBoxType = ").append(mMboxType).toString());

        TocRecord record;
        int count = 0;
        while ((record = next()) != null) {
            record.toProperties().list(System.out);
            count++;
        }
        System.out.println(new StringBuffer().append("msg count = ").append(count).toString());
    }

    /**
     * Returns null when the size fits the layout, otherwise a message. For example, 104 + 3*218 =
     * 758 bytes passes because 758 % 218 = 104.
     */
    public static String checkTocFile(File x) {
        if (!x.exists())
            return new StringBuffer().append(x).append(" not found").toString();
        if ((x.length() % MESSAGE_TOC_LEN) != FIRST_OFFSET)
            return new StringBuffer().append(x).append(" corrupted, ").append(x.length()).toString();
        return null;
    }

    static Class tocFileClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
