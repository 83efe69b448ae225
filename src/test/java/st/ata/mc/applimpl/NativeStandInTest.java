/*
 * Checks three import jobs against the new store from OpenStore and what each leaves in it. A
 * folder tree passed as the Outlook store is imported with an empty root folder: message folders
 * become $F_ tags, the calendar folder becomes a $C_ tag, and cards become contacts. An mbox
 * import runs the spam check after the classifier has learned one spam text and one ham text, and
 * again after a reset. A CallbackPeer built on a FrontEndStandIn pointer records the events an
 * import sends. The importDocuments helper installs an error-collecting callback and blocks until
 * the job ends, so every assertion after it sees the finished import.
 */
package st.ata.mc.applimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import st.ata.mc.appl.CallbackPeer;
import st.ata.stubs.FrontEndStandIn;
import st.ata.util.AList;
import st.ata.util.SpamFuAdapter;

/**
 * The jobs that reach Windows-only native libraries, run through the stand-ins the build makes:
 * the Outlook import, the spam check of new messages, and the native front end's callback.
 */
public class NativeStandInTest extends OpenStore {

    /**
     * Each text serves both as a learning sample and as a message to import, so the imported copy
     * carries exactly the words the classifier learned.
     */
    private static final String SPAM = "From: win@lottery.example\nSubject: offer\n\ncheap pills casino prize money winner\n";
    private static final String HAM = "From: ann@example.org\nSubject: meeting\n\nproject agenda minutes review monday\n";

    @After
    public void closeSpamfu() throws Exception {
        // The adapter is closed only if a test loaded it, and both properties are cleared, so the
        // next test's getInstance reads its own directory and size limit.
        if (SpamFuAdapter.isLoaded()) {
            SpamFuAdapter.getInstance().close();
        }
        System.clearProperty("jspamfu.directory");
        System.clearProperty("st.ata.util.spamfu.maxSize");
    }

    private static File file(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        // Missing parent folders are created, so names like Inbox/Sub/b.eml build a nested tree.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** Runs the import to its end; returns its minor errors and failures. */
    private String importDocuments(AList params) throws Exception {
        ContactTest.Errors cb = new ContactTest.Errors();
        // The callback is installed before the job starts, so it sees the job's events from the
        // first one.
        mApp.setCallback(cb);
        cb.waitUntilDone(mStore.importDocuments("importer", params, "import", null));
        return cb.mErrors.toString();
    }

    private AList mbox(String messages) throws Exception {
        AList params = mStore.newAList();
        params.putString("name", "mbox");
        // Each call writes in.mbox into a new temporary folder, so two imports in one test never
        // share a file; the messages go under the root folder In.
        params.putString("Mbox-Filename", file(mTmp.newFolder(), "in.mbox", messages).getPath());
        params.putString("Root-Folder", "In");
        return params;
    }

    private String tags(String query) {
        long[] ids = mStore.mRepo.getDocids(query, null);
        // Fails unless the query finds exactly one document, so importing a second message with
        // the same subject would break the check.
        assertEquals(query, 1, ids.length);
        return String.join(" ", mStore.getTags(Long.toString(ids[0])));
    }

    @Test(timeout = 60000)
    public void outlookImportsTheFoldersOfTheStore() throws Exception {
        File store = mTmp.newFolder("outlook");
        // The two messages use CRLF and bare LF line ends, so the import is exercised with both
        // forms.
        file(store, "Inbox/a.eml", "From: ann@example.org\r\nSubject: alpha\r\n\r\nfirst\r\n");
        file(store, "Inbox/Sub/b.eml", "From: bob@example.org\nSubject: beta\n\nsecond\n");
        file(store, "Calendar/e.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:r@example.org\r\n"
            + "DTSTART:20270105T100000Z\r\nDTEND:20270105T110000Z\r\nSUMMARY:Review\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        file(store, "Contacts/c.vcf", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Smith;Alice\r\nEMAIL;INTERNET:a@x.example\r\nEND:VCARD\r\n");
        AList params = mStore.newAList();
        params.putString("name", "outlook");
        params.putString("Mbox-Filename", store.getPath());
        params.putString("Root-Folder", "");
        // With an empty Root-Folder, the expected tags below start with the store's own folder
        // names.
        assertEquals("[]", importDocuments(params));
        assertEquals("$F_Inbox", tags("subject:alpha"));
        assertEquals("$F_Inbox/Sub", tags("subject:beta"));
        assertEquals("$C_Calendar", tags("doctype:calendar"));
        // The card's N value comes back padded to five fields: Smith;Alice becomes Smith;Alice;;;.
        assertEquals("Smith;Alice;;;", mStore.getSummary(mStore.resolveToDocids("a@x.example")[0]).getString("N"));
    }

    @Test(timeout = 60000)
    public void spamCheckFlagsWhatTheClassifierLearnedAsSpam() throws Exception {
        // A fresh temporary folder means the classifier starts with nothing learned.
        System.setProperty("jspamfu.directory", mTmp.newFolder("bogofilter").getPath());
        System.setProperty("st.ata.util.spamfu.maxSize", "100000");
        SpamFuAdapter spamfu = SpamFuAdapter.getInstance();
        assertEquals("spam", spamfu.learn(SPAM, "spam"));
        assertEquals("ham", spamfu.learn(HAM, "ham"));
        // Each message is preceded by an mbox From line, so the two split into separate documents.
        String date = "From x Tue Dec  1 10:00:00 2026\n";
        assertEquals("[]", importDocuments(mbox(date + SPAM + date + HAM)));
        assertEquals(1, mStore.getSummary(Long.toString(mStore.mRepo.getDocids("subject:offer", null)[0])).getInt("Spam"));
        assertEquals(0, mStore.getSummary(Long.toString(mStore.mRepo.getDocids("subject:meeting", null)[0])).getInt("Spam"));
        // After resetSpamfu the learning is gone, so a message with the same spam words is no
        // longer flagged; its subject changes to again so the query finds only the new document.
        assertTrue(mStore.resetSpamfu());
        assertEquals("[]", importDocuments(mbox(date + SPAM.replace("offer", "again"))));
        assertEquals(0, mStore.getSummary(Long.toString(mStore.mRepo.getDocids("subject:again", null)[0])).getInt("Spam"));
    }

    @Test(timeout = 60000)
    public void aCallbackPeerHandsTheEventsToTheFrontEnd() throws Exception {
        FrontEndStandIn frontEnd = new FrontEndStandIn();
        mApp.setCallback(new CallbackPeer(frontEnd.pointer()));
        mStore.importDocuments("importer", mbox("From x Tue Dec  1 10:00:00 2026\n" + HAM), "import", null);
        // This test polls instead of calling waitUntilDone, because the callback here is the peer;
        // the JUnit timeout ends the test if done never arrives.
        while (!frontEnd.mEvents.contains("done [IMPORT]")) {
            Thread.sleep(10);
        }
        assertEquals("newOperation [IMPORT]", frontEnd.mEvents.get(0));
        // At least one interact event for IMPORT must have arrived besides the first and last
        // events.
        assertTrue(frontEnd.mEvents.toString(), frontEnd.mEvents.toString().contains("interact [IMPORT, "));
    }
}
