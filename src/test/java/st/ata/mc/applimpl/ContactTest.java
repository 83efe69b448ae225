/*
 * Tests the store's contact jobs end to end. Each test imports vCard text through importVcf, which
 * writes the text to a temporary file and runs the "vcf" import with an Errors callback. The test
 * then checks the stored contacts through getContact, getSummary, docids, resolveToDocids and the
 * alias calls. The store, application and temporary folder come from OpenStore. importDocuments
 * sets the callback on the application before starting the job and blocks until the job is done,
 * so every check runs against a finished import.
 */
package st.ata.mc.applimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import st.ata.mc.appl.Operation;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactImpl;
import st.ata.mc.contact.FieldValue;
import st.ata.mc.repository.TransactionData;
import st.ata.util.AList;

/**
 * The contact jobs of a document store, through the API: vcf import and export, reading,
 * deleting, and the alias and list lookups.
 */
public class ContactTest extends OpenStore {

    /** A 2.1 card with quoted-printable, a 3.0 card with TYPE= params, one with a folded line. */
    private static final String CARDS = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Smith;Alice\r\nFN:Alice Smith\r\nNICKNAME:ally\r\n"
        + "EMAIL;PREF;INTERNET:a@x.example\r\nTEL;WORK;FAX:1\r\nNOTE;ENCODING=QUOTED-PRINTABLE:l1=0D=0A=\r\nl2\r\nEND:VCARD\r\n"
        + "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Jones;Bob\r\nEMAIL;TYPE=internet,pref:b@x.example\r\nTEL;TYPE=home:2\r\nEND:VCARD\r\n"
        + "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lee;Carol\r\nEMAIL:c@x.example\r\nNOTE:a long\r\n  folded line\r\nEND:VCARD\r\n";

    /**
     * A card with a line that has no colon, used to break an import partway through a file.
     */
    private static final String MALFORMED = "BEGIN:VCARD\r\nVERSION:2.1\r\nno colon here\r\nEND:VCARD\r\n";

    /**
     * A contact of type LIST with the nickname Team and the addresses of Alice and Bob as its
     * members; the alias tests expand it by that nickname.
     */
    private static final String LIST = "BEGIN:VCARD\r\n" + ContactImpl.CONTACTTYPE + ":LIST\r\nNICKNAME:Team\r\n"
        + ContactImpl.LIST_MEMBERS + ":a@x.example\r\n" + ContactImpl.LIST_MEMBERS + ":b@x.example\r\nEND:VCARD\r\n";

    /** Records the minor errors and failures of an operation, and the type and name of what it asks. */
    static class Errors extends Appl.MyCallback {
        final List mErrors = new ArrayList();
        final List mAsked = new Vector();

        /**
         * Returns the asked list unchanged, so every question the import puts is accepted as
         * asked, and only its type and name are recorded.
         */
        public AList interact(Operation op, AList l) {
            mAsked.add(l.getString("type") + " " + l.getString("name"));
            return l;
        }

        public void reportMinorError(Operation op, String error) {
            mErrors.add(error);
        }

        public synchronized void failed(Operation op, String reason) {
            mErrors.add(reason);
            // Records the reason first, then still runs MyCallback's own handling of the failure.
            super.failed(op, reason);
        }
    }

    /** Imports the vcf text into store; returns the minor errors and failures. */
    private List importVcf(DocumentStoreImpl store, String vcf) throws Exception {
        File f = mTmp.newFile();
        Files.write(f.toPath(), vcf.getBytes());
        AList params = store.newAList();
        params.putString("name", "vcf");
        params.putStringArray("vcf-filenames", new String[] {f.getPath()});
        return importDocuments(store, params).mErrors;
    }

    /** Runs the import of params (the reader named under "name"); returns its callback. */
    Errors importDocuments(DocumentStoreImpl store, AList params) throws Exception {
        Errors cb = new Errors();
        // The callback is set before the import starts, so it receives that operation's calls from
        // the beginning.
        mApp.setCallback(cb);
        cb.waitUntilDone(store.importDocuments(params.getString("name"), params, "import", null));
        return cb;
    }

    static String[] docids(DocumentStoreImpl store) {
        // Contacts filed in the Deleted folder are left out, so a deleted contact drops from the
        // count.
        long[] ids = store.mRepo.getDocids("doctype:contact -folder:Deleted", null);
        String[] s = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            s[i] = Long.toString(ids[i]);
        }
        return s;
    }

    /** The values of the contact's field, each as its components joined by ';'. */
    static String field(Contact c, String name) {
        FieldValue[] v = c.getContactField(name).getValues();
        List l = new ArrayList();
        for (int i = 0; i < v.length; i++) {
            // Joins a value's components, so an N of Smith and Alice with three empty parts gives
            // "Smith;Alice;;;", and List.toString wraps the values as "[...]".
            l.add(String.join(";", v[i].getValue()));
        }
        return l.toString();
    }

    @Test
    public void aMalformedCardEndsItsFileWithAMinorError() throws Exception {
        // The malformed card goes in front of Bob's card, so the file holds Alice, the bad card,
        // Bob and Carol. Only Alice is expected stored, with one error, so the bad card ends the
        // reading of the rest of its file.
        List errors = importVcf(mStore, CARDS.replace("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Jones", MALFORMED + "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Jones"));
        assertEquals(1, docids(mStore).length);
        assertEquals(1, errors.size());
    }

    @Test
    public void getContactReadsAStoredContactOrOneInAMessage() throws Exception {
        importVcf(mStore, CARDS);
        String docid = mStore.resolveToDocids("a@x.example")[0];
        Contact alice = mStore.getContact(docid);
        assertEquals("[Alice Smith]", field(alice, "FN"));
        // Quoted-printable turns =0D=0A into CRLF, and the trailing '=' joins the next physical
        // line, giving "l1\r\nl2".
        assertEquals("[l1\r\nl2]", field(alice, "NOTE"));
        // The bare 2.1 parameters WORK and FAX become the types of the first TEL value, in order.
        assertEquals("[WORK, FAX]", Arrays.asList(alice.getContactField("TEL").getValues()[0].getTypes()).toString());
        SummaryImpl summary = mStore.getSummary(docid);
        assertEquals("Smith;Alice CARD", summary.getString("N") + " " + summary.getString("TYPE"));
        // Wraps the LIST card in a mail message whose body is text/x-vcard and stores it straight
        // in the repository inside a NEWDOC transaction. getContact with an empty part path then
        // reads the contact from the message's top part.
        byte[] mail = ("From: a@x.example\r\nContent-Type: text/x-vcard\r\n\r\n" + LIST).getBytes();
        mStore.mRepo.beginTransaction(TransactionData.NEWDOC);
        long id = mStore.mRepo.newDocument(new ByteArrayInputStream(mail), "message/rfc822", "default", mail.length, null, null, Long.MIN_VALUE).getDocid();
        mStore.mRepo.commit();
        assertEquals("[Team]", field(mStore.getContact(Long.toString(id), new int[0]), "NICKNAME"));
    }

    /** The vCards of the store's contacts, sorted. */
    private static List vcards(DocumentStoreImpl store) {
        String[] ids = docids(store);
        List l = new ArrayList();
        for (int i = 0; i < ids.length; i++) {
            l.add(store.getvCardStreamForContact(ids[i]));
        }
        // Sorted so the comparison does not depend on the order of docids, which can differ
        // between two stores.
        Collections.sort(l);
        return l;
    }

    @Test
    public void exportedVcfImportsToTheSameContacts() throws Exception {
        importVcf(mStore, CARDS + LIST);
        File out = new File(mTmp.getRoot(), "out.vcf");
        Errors cb = new Errors();
        mApp.setCallback(cb);
        AList params = mStore.newAList();
        params.putString("name", "vcf");
        params.putString("output-filename", out.getPath());
        params.putInt("count", 10);
        // Exports every contact to out.vcf, then imports that file into a fresh store. No errors
        // and equal sorted vCards mean all four contacts, the three cards and the list, survive
        // the round trip.
        cb.waitUntilDone(mStore.exportDocuments(params, "vcf export", null, "doctype:contact"));
        DocumentStoreImpl again = open("again");
        assertEquals(0, importVcf(again, new String(Files.readAllBytes(out.toPath()))).size());
        List cards = vcards(mStore);
        assertEquals(4, cards.size());
        assertEquals(cards, vcards(again));
        again.close();
        String docid = mStore.resolveToDocids("c@x.example")[0];
        // saveContact returns the path it wrote, and that file must hold exactly the contact's
        // vCard text.
        String saved = mStore.saveContact(docid, new File(mTmp.getRoot(), "c.vcf").getPath());
        assertEquals(mStore.getvCardStreamForContact(docid), new String(Files.readAllBytes(new File(saved).toPath())));
    }

    @Test
    public void deleteContactRemovesItFromQueriesAndLookups() throws Exception {
        importVcf(mStore, CARDS);
        mStore.deleteContact(mStore.resolveToDocids("a@x.example")[0]);
        assertEquals(0, mStore.resolveToDocids("a@x.example").length);
        // Deleting Alice leaves Bob and Carol.
        assertEquals(2, docids(mStore).length);
    }

    static String addresses(AList alias) {
        AList[] a = alias.getAListArray("Addresses");
        List l = new ArrayList();
        for (int i = 0; i < a.length; i++) {
            l.add(a[i].getString("Address"));
        }
        return l.toString();
    }

    @Test
    public void aliasesAndListsResolveThroughContacts() throws Exception {
        importVcf(mStore, CARDS + LIST);
        // Alias lookup ignores case: "team" finds the list's nickname Team and expands to its
        // members, and "ALLY" finds Alice's nickname ally. A given name alone, as "bob", expands
        // to nothing.
        assertEquals("[a@x.example, b@x.example]", addresses(mStore.expandAlias("team")));
        assertEquals("[a@x.example]", addresses(mStore.expandAlias("ALLY")));
        assertNull(mStore.expandAlias("bob"));
        assertTrue(mStore.isAliasAssigned("Team"));
        assertFalse(mStore.isAliasAssigned("carol"));
        String[] ids = docids(mStore);
        String list = null;
        // Keeps the docid whose summary TYPE is LIST; if several matched, the last one would win.
        for (int i = 0; i < ids.length; i++) {
            list = "LIST".equals(mStore.getSummary(ids[i]).getString("TYPE")) ? ids[i] : list;
        }
        // Address lookup ignores case too, and Alice's address matches exactly one contact.
        String[] alice = mStore.resolveToDocids("A@X.Example");
        assertEquals(1, alice.length);
        // Alice's contact is on the list; Carol's is not.
        assertTrue(mStore.isValidListMember(list, alice[0]));
        assertFalse(mStore.isValidListMember(list, mStore.resolveToDocids("c@x.example")[0]));
    }
}
