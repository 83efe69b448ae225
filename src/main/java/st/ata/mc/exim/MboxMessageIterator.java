/*
 * Reads one mbox file and returns each of its messages as an Item of type message/rfc822. The file
 * may be plain, gzip or zip, chosen by its extension. Each Item carries the given folders and the
 * flags that a subclass extracts. The iterator reads ahead: the constructor fetches the first
 * result, and each next() returns the stored result and fetches the following one. internalNext
 * scans each message's flags through getMarks under a mark/reset, skips expunged or unscannable
 * messages, and copies the rest into the ISFactoryOutputStream. A null mMboxIS is the end state,
 * and problems go to the notifier instead of being thrown.
 */
package st.ata.mc.exim;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.doc.MboxInputStream;
import st.ata.util.ClosableIterator;

abstract public class MboxMessageIterator implements ClosableIterator {
    private final byte[] BUFFER = new byte[4096];

    protected final OpNotifier mNotifier;
    protected final File mFile;
    protected final ItemContainer[] mMessageFolders;
    protected final boolean mIsSentFolder;

    /**
     * Collects the bytes of one message at a time; done() is called after each message to give
     * them back as a stream with its size.
     */
    private final ISFactoryOutputStream mISF;

    /**
     * Counts the messages the stream has moved to, skipped ones included, so problem reports
     * number messages from 1.
     */
    private int mIthMessage = 0;
    private MboxInputStream mMboxIS;    // "null" is termination value for hasNext
    protected Logger mLogger;
    /**
     * Result handed out by the following next(); null means the iteration is over.
     */
    private Object mNextResult;

    public MboxMessageIterator(File file, ItemContainer[] mf,
            OpNotifier coordinator, ISFactoryOutputStream isf, Logger logger) {
        this.mFile = file;
        this.mMessageFolders = mf;
        this.mLogger = logger;
        this.mISF = isf;
        mNotifier = coordinator;

        // True when mf[0] or one of its ancestors has commontype 3, so mf must have at least one
        // element.
        mIsSentFolder = checkForCommonType(mf[0], 3);

        if (file == null) {
            mMboxIS = null;
            mNextResult = null;
        } else {
            if (mLogger.isLoggable(Level.FINE)) {
                mLogger.fine("Importing: " + file.getAbsolutePath());
            }
            try {
                InputStream in = new FileInputStream(file);
                // naive implementation of zip-format detection
                if (file.getName().toLowerCase().endsWith(".zip")) {
                    in = new ZipInputStream(in);
                    // Only the first non-directory entry of a zip archive is read as the mbox.
                    ZipEntry ze = null;

                    // skip directory entries
                    while (((ze = ((ZipInputStream) in).getNextEntry()) != null) && ze.isDirectory()) {
                    }
                }
                // gzip-compressed mbox file
                else if (file.getName().toLowerCase().endsWith(".gz")) {
                    in = new GZIPInputStream(in);
                }

                in = new BufferedInputStream(in);

                mMboxIS = new MboxInputStream(in);
            } catch (IOException ioe) {
                // A failed open leaves mMboxIS null, so the internalNext call below returns null
                // and hasNext is false from the start.
                String m = "Netscape reader cannot read mbox " + file;
                mLogger.log(Level.INFO, m, ioe);
                mNotifier.notifyMinorProblem(0, "mbox/items", m);
                // first and foremost: avoid null-pointer
                mMboxIS = null;
            }

            mNextResult = internalNext();
        }
    }

    /**
     * Climbs parent links only while the folder has a non-empty name and a parent; a folder
     * without a name or parent ends the climb and matches only through its own commontype.
     */
    private boolean checkForCommonType(ItemContainer folder, int cnType) {
        if (folder == null) return false;

        if (folder.commontype == cnType) return true;

        // stop if folder set is reached
        if (folder.name != null && !folder.name.equals("") && folder.parent != null)
            return checkForCommonType(folder.parent, cnType);

        return false;
    }

    /**
     * If <this> is unable to locate a next mbox message any more, it will close the underlying streams
     * itself and always return null. Also potential problems are reported elsewhere.
     * @return read item or <code>null</code> if no item could be successfully read
     */
    private Object internalNext() {
        while (true) {
            if (mMboxIS == null) return null; // implies: already closed
            try {
                // At the end of the file the stream is closed here, so close() later has nothing
                // to do.
                if (!mMboxIS.next()) {
                    mMboxIS.close();
                    mMboxIS = null;
                    return null; // implies: closed now
                }
            } catch (IOException ioe) {
                mNotifier.notifyMinorProblem(1, "mbox/items/message",
                        "problem reading message " + mIthMessage + " from " + mFile, ioe);
                mMboxIS = null;
                return null;
            }
            mIthMessage++;

            try {
                boolean errorProcessingMessage = false;
                // With no read limit, getMarks may read as far into the message as it needs, and
                // reset still returns to the message start for copying.
                mMboxIS.mark(Integer.MAX_VALUE);
                List marks = null;
                try {
                    try {
                        marks = getMarks(mMboxIS, mIthMessage);
                    } catch (IOException ioe3) {
                        errorProcessingMessage = true;
                        mNotifier.notifyMinorProblem(1, "mbox/items/message",
                                "problem scanning message " + mIthMessage + " from " + mFile, ioe3);
                    }
                    // reset runs even after a scan failure, so the stream is back at the message
                    // start; if reset itself fails, the outer catch abandons the file.
                    mMboxIS.reset();
                } finally {
                    mMboxIS.mark(0); // do not artificially reserve memory (could be serious for big mbox file)
                }
                if (errorProcessingMessage) continue; // marks may be null here
                // Scan failures above and messages marked "expunged" here are dropped by looping
                // on to the next message.
                if (marks.contains("expunged")) {
                    continue;
                }
                String[] marks_array = (String[]) marks.toArray(new String[0]);

                // copy the message, up to the maximum message size
                int totalLenCurMsg = 0;
                while (true) {
                    int n = mMboxIS.read(BUFFER);
                    if (n <= 0) break;
                    mISF.write(BUFFER, 0, n);

                    totalLenCurMsg += n;
                    // The copy stops once more than MAX_MSG_SZ bytes have been written, so an item
                    // can exceed the limit by up to one buffer. For example, with a 10000-byte
                    // limit and full 4096-byte reads, the totals run 4096, 8192, 12288, and
                    // copying stops at 12288.
                    if (totalLenCurMsg > FilesystemDatastoreReader.MAX_MSG_SZ)
                        break;
                }
                ISFactoryOutputStream.InputStreamAndSize data = convert(mISF.done());
                Item result = new Item("message/rfc822", data.in, data.size, mMessageFolders,
                        new String[] {}, marks_array);

                // An oversized message is still returned, with only a minor-problem notice.
                if (totalLenCurMsg > FilesystemDatastoreReader.MAX_MSG_SZ) {
                    mNotifier.notifyMinorProblem(0, "mbox/items/message",
                            "Possibly Truncated Message " + mIthMessage + " from " +
                            mFile.getAbsolutePath() + " for being too big (" + totalLenCurMsg + " bytes)");
                }

                return result;
            } catch (IOException ioe) {
                // fatal: unable to accumulate message into memory/file
                mNotifier.notifyMajorProblem(1, "mbox/items/message",
                        "Problem with " + mFile.getAbsolutePath() + " file.\r\n" + ioe + " - skipping the rest of the mbox", ioe);
                // An I/O failure while copying or converting abandons the rest of the mbox; the
                // stream is closed and nulled so that later calls return null.
                try {
                    mMboxIS.close();
                } catch (IOException ioe2) {
                    mNotifier.notifyMajorProblem(1, "mbox/items/message",
                            "Unable to close " + mFile.getAbsolutePath(), ioe2);
                }
                mMboxIS = null;
                return null;
            }

        }
    }

    public boolean hasNext() {
        return mNextResult != null;
    }

    /**
     * Hands out the stored result and reads the following one at once, so each next() bears the
     * read cost of the message after it.
     */
    public synchronized Object next() {
        if (!hasNext()) throw new NoSuchElementException();

        Object result = mNextResult;
        mNextResult = null; // aid GC soon
        mNextResult = internalNext();
        return result;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public void close() {
        if (mMboxIS != null) {
            try {
                mMboxIS.close();
            } catch (IOException ioe) {
                // ignored
            }
        }
    }

    /**
     * Called with the stream marked at the start of the current message. The returned strings
     * become the Item's flags, and an "expunged" entry drops the message. An IOException skips the
     * message and reports a minor problem.
     */
    protected abstract List getMarks(MboxInputStream mis, int currentMessageNumber)
            throws IOException;

    /** Subclasses may rewrite a message as read into data; this keeps it as it is. */
    protected ISFactoryOutputStream.InputStreamAndSize convert(ISFactoryOutputStream.InputStreamAndSize data)
            throws IOException {
        return data;
    }
}
