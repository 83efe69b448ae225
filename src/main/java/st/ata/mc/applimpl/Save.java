package st.ata.mc.applimpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.SaveCalImporter;
import st.ata.mc.filter.Filter;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.util.AList;
import st.ata.util.KT;

/**
 * Saving single documents through BatchInsert. The document to save is an AList: "doctype"
 * (message/rfc822 when absent), the document itself as an InputStream under "data", or for a
 * "calendar" document the st.ata.mc.calendar.Event under "event", and optionally "docid", the
 * document it replaces, and "source".
 */
class Save {

    /**
     * What BatchInsert reports back: the docid of each item saved, and whether all items are done.
     */
    public static class BloombaItemProcessed {
        public final Map mDocID = new HashMap();
        public volatile boolean mAllItemProcessed;
    }

    /**
     * Saves the document with the tags (a replaced document keeps its own) and returns its docid.
     */
    static String save(Repository repo, AList toSave, final String[] tags) {
        // A calendar document is turned into an AList with data. The replaced docid is still read
        // from toSave.
        AList doc = "calendar".equals(toSave.getString("doctype")) ? new SaveCalImporter(toSave).nextAList() : toSave;
        byte[] bytes;
        try {
            InputStream in = doc.getInputStream("data");
            // The whole document is read into memory, so the Item can be given its length.
            bytes = in.readAllBytes();
            in.close();
        } catch (IOException e) {
            throw new FileReadException(1, e);
        }
        String doctype = doc.getString("doctype") == null ? "message/rfc822" : doc.getString("doctype");
        Item item = new Item(doctype, new ByteArrayInputStream(bytes), bytes.length, null, new String[0], new String[0]);
        BloombaItem saved = new BloombaItem(doctype, doc.getString("source"), null, item, null);
        HashMap items = new HashMap();
        // Each item maps to the docid it replaces, or to null for a new document.
        items.put(saved, toSave.getString("docid"));
        final BloombaItemProcessed bip = new BloombaItemProcessed();
        // BatchInsert records no docid for a new document, so its tagging does.
        TagStrategy tagging = new TagStrategy() {
            public void applyTags(BloombaItem item, DocPlusPlus document, Filter filter) {
                document.addTags(tags);
                bip.mDocID.put(item, Long.toString(document.getDocid()));
            }
        };
        KillableCoordinatorImpl coordinator = new KillableCoordinatorImpl(new SimpleProtocolProgressListener());
        BatchInsert insert = BatchInsert.create(items, null, TransactionData.NEWDOC, tagging, Long.MIN_VALUE, Filter.NONE,
                                                repo, coordinator, bip);
        KT thread = new KT(insert, "Save");
        // The peer is registered before the thread starts.
        coordinator.addPeer(thread, insert);
        thread.start();
        try {
            // Waits until the insert has finished. An interrupt becomes a MailClientException.
            thread.join();
        } catch (InterruptedException e) {
            throw new MailClientException(1, e);
        }
        String docid = (String) bip.mDocID.get(saved);
        // No docid means tagging never ran for this item, so the save is reported as failed.
        if (docid == null) {
            throw new MailClientException(1, "The document could not be saved");
        }
        return docid;
    }
}
