/*
 * Writes messages from a document iterator into one mbox file and reports progress as a message
 * count and the file's size. run does all the work on the thread that calls it. cancel, called
 * from another thread, sets a volatile flag that run checks before each message, and run then
 * reports cancelled instead of done. IO and runtime failures go to the listener and the log, and
 * the finally block closes the file if it is still open.
 */
package st.ata.mc.exim.mbox;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.Exporter;
import st.ata.util.AList;
import st.ata.util.AListIterator;

/**
 * Exports messages to an mbox file: each message follows a "From - date" line, a line of its own
 * that starts with "From " is written as "&gt;From ", and a message that does not end with a line
 * end gets one, then the empty line that ends a message in an mbox file.
 */
public class MboxExporter implements Exporter {
    private static final Logger LOGGER = Logger.getLogger(MboxExporter.class.getName());
    private static final byte[] FROM = "From ".getBytes();

    private final AListIterator mDocs;
    private final ProtocolProgressListener mPPL;
    private final String mOutFile;
    private final int mCount;
    private final int mMessageCount;
    private volatile boolean mCancel;

    MboxExporter(AList descriptor, AListIterator docs, ProtocolProgressListener listener) {
        mDocs = docs;
        mPPL = listener;
        // 3 is the AList type code for an int value
        mCount = descriptor.getType("count") == 3 ? descriptor.getInt("count") : Integer.MAX_VALUE;
        // This is the total shown in progress. For example, with count 10 and messageCount 25 the
        // total is 10.
        mMessageCount = Math.min(mCount, descriptor.getInt("messageCount"));
        mOutFile = descriptor.getString("output-filename");
    }

    public void run() {
        OutputStream out = null;
        File file = new File(mOutFile);
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            mPPL.reportMajorStep("Exporting " + mMessageCount + " messages", 2, new String[] { "Messages", "Bytes" }, new int[] { 0, -1 }, new int[] { mMessageCount, -1 });
            // The date is formatted once, so every message in the file gets the same separator
            // line.
            byte[] separator = ("From - " + new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US).format(new Date()) + "\n").getBytes("US-ASCII");
            int docCount = 0;
            while (docCount < mCount && !mCancel && mDocs.hasNext()) {
                AList doc = mDocs.nextAList();
                InputStream is = doc.getInputStream("data");
                // The whole message is read into memory, and its document is closed before
                // anything is written.
                byte[] message = is.readAllBytes();
                doc.close();
                out.write(separator);
                for (int i = 0; i < message.length; i++) {
                    // Only the start of the message or the byte after a '\n' can begin a line. For
                    // example, the line "From me" is written as ">From me".
                    if ((i == 0 || message[i - 1] == '\n') && startsWithFrom(message, i)) {
                        out.write('>');
                    }
                    out.write(message[i]);
                }
                if (message.length > 0 && message[message.length - 1] != '\n') {
                    out.write('\n');
                }
                // An empty line ends the message, unless it already ends with one.
                String end = new String(message, Math.max(0, message.length - 3), Math.min(message.length, 3), "ISO-8859-1");
                // For example, "hi\n" gets one more '\n', making a blank line, while "x\n\n" is
                // left as it is. An empty message gets a single '\n' after its separator.
                if (!end.endsWith("\n\n") && !end.endsWith("\n\r\n")) {
                    out.write('\n');
                }
                // The file's length does not count bytes still held in the buffered stream.
                mPPL.reportMinorStep(new int[] { ++docCount, (int) file.length() });
            }
            out.close();
            // Setting this to null stops the finally block from closing the stream a second time.
            out = null;
            if (mCancel) {
                mPPL.cancelled();
            } else {
                mPPL.done();
            }
        } catch (IOException e) {
            mPPL.failed(e.toString());
            LOGGER.log(Level.SEVERE, "IOException in exporter thread", e);
        } catch (RuntimeException e) {
            mPPL.failed(e.toString());
            LOGGER.log(Level.SEVERE, "mbox exporter thread crashed", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "Unable to close output file" + mOutFile, e);
                }
            }
        }
    }

    /**
     * Returns false when fewer than five bytes remain at that position.
     */
    private static boolean startsWithFrom(byte[] message, int at) {
        for (int i = 0; i < FROM.length; i++) {
            if (at + i >= message.length || message[at + i] != FROM[i]) {
                return false;
            }
        }
        return true;
    }

    public void cancel() {
        mCancel = true;
    }
}
