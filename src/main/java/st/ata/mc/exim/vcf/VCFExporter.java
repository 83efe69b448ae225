/*
 * Writes repository contact documents into one VCF file, following each card with two CRLF pairs
 * and reporting progress as messages and bytes. The constructor takes the repository, an optional
 * count limit, a message count and the output path from the account list. run() drains the
 * document iterator up to the limit. cancel() sets a volatile flag that run() checks after each
 * card.
 */
package st.ata.mc.exim.vcf;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactImpl;
import st.ata.mc.exim.Exporter;
import st.ata.mc.repository.Repository;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.X;

/**
 * Exports contacts from the repository to a VCF file.
 */

public class VCFExporter implements Exporter {
    private static final Logger LOGGER = Logger.getLogger(VCFExporter.class.getName());

    private final Repository mRep;
    private final AListIterator mDocs;
    private final ProtocolProgressListener mPPL;
    private final String mOutFile;
    private final AList mAccount;
    private final int mCount;
    private final int mMessageCount;
    private volatile boolean mCancel;
    private static final byte[] CRLF = "\r\n".getBytes();
    
    VCFExporter(AList acct, AListIterator docs, ProtocolProgressListener listener) {
        mRep = (Repository) acct.getObject("repository");
        X.checkargs(mRep != null);

        mAccount = acct;
        mDocs = docs;
        mPPL = listener;
        mCancel = false;
        // 3 is the AList type code for an int value
        if (acct.getType("count") == 3) {
            mCount = acct.getInt("count");
        } else {
            mCount = Integer.MAX_VALUE;
        }
        // The reported total is the smaller of the limit and messageCount: count 10 with
        // messageCount 25 reports 10.
        int messageCount = acct.getInt("messageCount");
        if (mCount < messageCount) {
            mMessageCount = mCount;
        } else {
            mMessageCount = messageCount;
        }
        mOutFile = mAccount.getString("output-filename");
    }

    public void run() {
        OutputStream out = null;
        File file = new File(mOutFile);
        try {
            // With no documents no output file is created, but done() is still reported.
            if (mDocs.hasNext()) {
                out = new BufferedOutputStream(new FileOutputStream(file));
                mPPL.reportMajorStep("Exporting " + mMessageCount + " messages", 2, new String[] { "Messages", "Bytes" }, new int[] { 0, -1 }, new int[] { mMessageCount, -1 });
                mPPL.reportMinorStep(new int[] { 0, 0 });

                int docCount = 0;
                // Stops at the limit, on cancel or when documents run out: with count 5 and 8
                // documents, 5 cards are written; cancel is checked only after the current card is
                // written.
                while (docCount < mCount) {
                    AList doc = mDocs.nextAList();
                    String docid = String.valueOf(doc.getLong("docid"));
                    InputStream is = doc.getInputStream("data");
                    Contact contact = new ContactImpl(null, docid, is);
                    doc.close();
                    contact.saveAsVCF(out);
                    out.write(CRLF);
                    out.write(CRLF);
                    // The byte figure reads the file on disk, so it lags by whatever is still held
                    // in the buffered stream.
                    mPPL.reportMinorStep(new int[] { ++docCount, (int) file.length() });
                    if (mCancel || !mDocs.hasNext()) {
                        break;
                    }           
                }
                out.flush();
            }
            // Reached after a normal finish and also after a cancel; only an exception reports
            // failure.
            mPPL.done();
        } catch (IOException e) {
            mPPL.failed(e.toString());
            LOGGER.log(Level.SEVERE, "IOException in exporter thread", e);

        } catch (RuntimeException e) {
            mPPL.failed(e.toString());
            LOGGER.log(Level.SEVERE, "VCF exporter thread crashed", e);

        } finally {
            // The stream is closed on success and on failure alike, and close also flushes any
            // buffered bytes left after an exception.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "Unable to close output file" + mOutFile, e);
                }
            }
                
        }
    }

    public void cancel() {
        mCancel = true;
    }
}
