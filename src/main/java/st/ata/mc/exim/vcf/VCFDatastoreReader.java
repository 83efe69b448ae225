/*
 * Reads contacts from a list of VCF file paths and offers each one as an Item through the card
 * iterator, while the message, folder, account, SMTP server and event lists are all empty. The
 * constructor sums the files' byte lengths into mTotalCardItemBytes. CardIterator parses every
 * file up front into a map from contact to its file's length. It then serializes one contact at a
 * time into the shared mISF buffer, which the reader's close() releases.
 */
package st.ata.mc.exim.vcf;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.ISFactoryOutputStream;
import st.ata.io.ISFactoryOutputStream.InputStreamAndSize;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactField;
import st.ata.mc.contact.ContactImpl;
import st.ata.mc.contact.FieldValue;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.FilesystemDatastoreReader;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.ItemContainer;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.mc.exim.SmtpServer;
import st.ata.mc.exim.ns.NetscapeLikeMessageFolder;
import st.ata.util.ClosableIterator;
import st.ata.util.EmptyIterator;

/**
 * Reads contacts from VCF files.
 * 
 */

public class VCFDatastoreReader extends FilesystemDatastoreReader {
    private static final Logger LOGGER = Logger.getLogger(VCFDatastoreReader.class.getName());

    /**
     * Shared buffer for the card iterator: each contact is written into it, then done() yields
     * that contact's stream and byte size.
     */
    private final ISFactoryOutputStream mISF;
    private final String[] mVcards;

    public VCFDatastoreReader(String[] vcards, OpNotifier coordinator) {
        super(coordinator, LOGGER);
        mVcards = vcards;
        mISF = new ISFactoryOutputStream();
        // File.length() gives 0 for a path that does not exist, so a missing file adds nothing to
        // the total instead of failing here.
        mTotalCardItemBytes = getTotalVCFSize();
    }

    private long getTotalVCFSize() {
        long vcardSize = 0;
        for (int i = 0; i < mVcards.length; i++) {
            vcardSize += (new File(mVcards[i]).length());
        }
        return vcardSize;
    }

    protected ClosableIterator createMboxMessageIterator(NetscapeLikeMessageFolder messageFolder) {
        return new EmptyIterator();
    }

    protected void obtainMessageFolders() {
        mItemContainers = (new NetscapeLikeMessageFolder[] {});
    }

    public String getDatastoreClient() {
        return "vcf";
    }

    protected void obtainAccounts() {
        mAccounts = (new Account[] {});
    }

    protected void obtainSmtpServers() {
        mSmtpServers = (new SmtpServer[] {});
    }

    public int getItemCount(boolean messages, boolean cards, boolean events) {
        return -1;
    }

    /**
     * Closes the buffer the card iterator writes into, so the reader must be closed only after
     * iteration is finished.
     */
    public void close() {
        super.close();
        try {
            mISF.close();
        } catch (IOException ioe) {
            // ignored
        }
    }

    /**
     * Reads all cards eagerly in the constructor and prefetches one Item ahead, so hasNext() only
     * tests whether a prefetched result exists.
     */
    private class CardIterator implements ClosableIterator {
        /**
         * Maps each contact to its file's length as a String; contacts that are equal as keys
         * collapse into one entry.
         */
        private HashMap mRecords;
        private Iterator mContactIterator;
        private Item mNextResult;

        public CardIterator() {
            mRecords = new HashMap();

            VCard next;
            VCFParser parser = new VCFParser();
            for (int i = 0; i < mVcards.length; i++) {
                try {
                    // One parser is reused for every file; an IOException abandons the rest of
                    // that file and reports it, but contacts already read from it stay in the map.
                    parser.reset(mVcards[i]);
                    while ((next = parser.getNext()) != null) {
                        Contact contact = new ContactImpl(next);
                        setVal(contact, "X-BLOOMBA-CONTACTTYPE", new String[] { "CARD" });
                        // The length recorded is that of the whole file, not the card: a 3000-byte
                        // file holding three cards gives each card 3000.
                        long vcardSize = new File(mVcards[i]).length();
                        mRecords.put(contact, String.valueOf(vcardSize));
                    }
                } catch (IOException e) {
                    mNotifier.notifyMinorProblem(1, "vcard/contact", "Cannot import vcard ( " + mVcards[i] + ")");
                }
            }

            // Iteration follows HashMap order, so contacts do not come out in file or card order.
            mContactIterator = mRecords.keySet().iterator();
            try {
                parser.close();
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Unable to close contact parser", e);
            }
            // Prefetches the first Item so hasNext() is correct before next() is ever called.
            internalNext();
        }

        /**
         * Adds the value only when the field has none yet.
         */
        private void setVal(Contact contact, String name, String[] vals) {
            ContactField fld = contact.getContactField(name);
            FieldValue fval = new FieldValue();
            fval.setValue(vals);
            // Assumes getContactField returns a field for any name; a card that has a value keeps
            // it, so a re-imported export stays the same.
            if (fld.getValues().length == 0) {
                fld.add(fval);
            }
        }

        public boolean hasNext() {
            return mNextResult != null;
        }

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            Object result = mNextResult;
            internalNext();
            return result;
        }

        /**
         * Serializes contacts until one is written successfully; a contact whose write throws is
         * reported and skipped, and running out leaves mNextResult null.
         */
        private void internalNext() {
            while (mContactIterator.hasNext()) {
                Contact contact = (Contact) mContactIterator.next();

                try {
                    SaveContactImporter.writeDoc(mISF, contact);
                    InputStreamAndSize data = mISF.done();
                    String cardSize = (String) mRecords.get(contact);

                    // The size from done() is the fallback when the stored file length cannot be
                    // parsed as a number.
                    int reporatbleSize = data.size;

                    try {
                        reporatbleSize = (int) Long.parseLong(cardSize);
                    } catch (NumberFormatException nfe) {
                        LOGGER.log(Level.WARNING, "Wrong reportable size", nfe);
                    }

                    // The Item carries the serialized stream and its real size, while the last
                    // argument carries the file-based size.
                    mNextResult = new Item("contact", data.in, data.size, new ItemContainer[] {}, new String[] {}, new String[] {}, reporatbleSize);

                    return;
                } catch (IOException e) {
                    mNotifier.notifyMinorProblem(1, "vcard/contact", " Vcard reader cannot write contact");
                }
            }
            mNextResult = null; // there aren't any
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Nothing to release here; the shared buffer belongs to the enclosing reader.
         */
        public void close() {
        }
    }

    protected ClosableIterator createCardIterator() {
        return new CardIterator();
    }

    protected ClosableIterator createEventIterator() {
        return new EmptyIterator();
    }

}
