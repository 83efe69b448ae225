/*
 * Runs the mail client's command line through Appl.main with System.out captured, and checks both
 * the printed text and the store left behind. The commands covered include create, open, check,
 * rebuild, tagging, queries, mbox and ics import and export, purge, plugins, delete and rule
 * application. Other tests drive ApplicationImpl and DocumentStore directly with a callback, for
 * live queries, query counters, undo and redo, rule sets and error answers. setUp points user.home
 * at a temporary folder, and tearDown restores it, clears the application path and removes log
 * handlers. Between commands, RepositoryImpl.open on the store directory seeds messages and reads
 * back tags and contents.
 */
package st.ata.mc.applimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.mc.appl.Application;
import st.ata.mc.appl.DocumentStore;
import st.ata.mc.appl.Operation;
import st.ata.mc.error.FilterSyntaxErrorException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.plugin.DebugPlugin;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.RepositoryImpl;
import st.ata.mc.repository.TransactionData;
import st.ata.util.AList;

/**
 * Appl's store commands, run through Appl.main as the command line runs them, and the tag undo
 * history of an open store.
 */
public class ApplTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * user.home as it was before the test, restored in tearDown.
     */
    private String mHome;
    /**
     * Store directory, created empty before each test; --create fills it.
     */
    File mStore;

    @Before
    public void setUp() throws Exception {
        mHome = System.getProperty("user.home");
        // Anything the code places under user.home goes into the temporary folder instead.
        System.setProperty("user.home", mTmp.newFolder("home").getPath());
        mStore = mTmp.newFolder("store");
    }

    @After
    public void tearDown() {
        System.setProperty("user.home", mHome);
        // Some tests set the application path for plugins or welcome mailboxes; clearing it keeps
        // that setting out of later tests.
        System.clearProperty("st.ata.mc.applicationPath");
        // Handlers on the "st" logger are removed and closed so those added in one test don't
        // carry into the next.
        Logger logger = Logger.getLogger("st");
        Handler[] handlers = logger.getHandlers();
        for (int i = 0; i < handlers.length; i++) {
            logger.removeHandler(handlers[i]);
            handlers[i].close();
        }
    }

    /** Runs Appl with these arguments and returns what it printed. */
    static String appl(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is replaced only for the call and restored in finally, so an exception from
        // main still reaches the test with output restored.
        System.setOut(new PrintStream(printed, true));
        try {
            Appl.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    private int exists() {
        // Gives Application.EXISTS or DOES_NOT_EXIST for the store path.
        return new ApplicationImpl().exists(mStore.getPath());
    }

    private static byte[] mail(String from, String to, String subject, int day, String body) {
        // Builds a minimal message with CRLF line ends; day sets the day of the month in the Date
        // header.
        return ("From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject + "\r\nDate: " + day
                + " Dec 2026 10:00:00 +0000\r\n\r\n" + body + "\r\n").getBytes();
    }

    /**
     * MAILS[0] and MAILS[2] contain "budget" and MAILS[1] does not; the query tests rely on that
     * split.
     */
    private static final byte[][] MAILS = {
        mail("Ann <ann@example.org>", "bob@example.org", "Budget", 1, "the budget"),
        mail("Bob <bob@example.org>", "ann@example.org", "Lunch", 2, "pizza at noon"),
        mail("Carol <carol@sample.net>", "dave@example.org", "Re: Budget", 3, "budget approved"),
    };

    /** Puts a message in as Insert does and returns its docid. */
    static String insert(Repository r, byte[] mail) {
        // Wraps one newDocument in a NEWDOC transaction; the docid comes back as a string so it
        // can be passed as a command argument.
        r.beginTransaction(TransactionData.NEWDOC);
        long docid = r.newDocument(new ByteArrayInputStream(mail), "message/rfc822", "default", mail.length, null, null, Long.MIN_VALUE).getDocid();
        r.commit();
        return Long.toString(docid);
    }

    /** Creates the store with --create and puts MAILS in; returns their docids. */
    private String[] storeWithMessages() throws Exception {
        // --create must finish before the repository is opened directly to insert the messages.
        appl("--create", mStore.getPath());
        Repository r = RepositoryImpl.open(mStore, DocumentStoreImpl.RBF, DocumentStoreImpl.RMF);
        String[] docids = new String[MAILS.length];
        for (int i = 0; i < MAILS.length; i++) {
            docids[i] = insert(r, MAILS[i]);
        }
        // The repository is closed before any further appl call opens the store.
        r.close();
        return docids;
    }

    private String tags(String docid) throws Exception {
        Repository r = RepositoryImpl.open(mStore, DocumentStoreImpl.RBF, DocumentStoreImpl.RMF);
        try {
            // Sorting makes the comparison independent of the order getTags returns.
            return sorted(r.getTags(Long.parseLong(docid)));
        } finally {
            r.close();
        }
    }

    static String sorted(String[] tags) {
        // Sorts in place, so the caller's array is reordered too.
        Arrays.sort(tags);
        return Arrays.asList(tags).toString();
    }

    @Test
    public void createMakesAStore() throws Exception {
        assertEquals(Application.DOES_NOT_EXIST, exists());
        appl("--create", mStore.getPath());
        assertEquals(Application.EXISTS, exists());
    }

    @Test
    public void createOnAMissingDirectoryIsRefused() throws Exception {
        try {
            appl("--create", new File(mStore, "missing").getPath());
            fail();
        } catch (MailClientException e) {
            // Only the end of the message is fixed, since the path before it depends on the
            // temporary folder.
            assertTrue(e.getMessage(), e.getMessage().endsWith("missing doesn't exist."));
        }
    }

    @Test
    public void openReleasesTheStore() throws Exception {
        appl("--create", mStore.getPath());
        // --open prints nothing, and the store still exists afterwards.
        assertEquals("", appl("--open", mStore.getPath()));
        assertEquals(Application.EXISTS, exists());
    }

    @Test
    public void checkReportsDone() throws Exception {
        storeWithMessages();
        String out = appl("--check", mStore.getPath());
        // The output begins with a line naming the new operation and ends with Done.
        assertTrue(out, out.startsWith("New operation: 8 Check"));
        assertTrue(out, out.endsWith("Done.\n"));
    }

    @Test
    public void rebuildKeepsDocumentsAndTags() throws Exception {
        String docid = storeWithMessages()[0];
        appl("--addtag", mStore.getPath(), docid, "work");
        assertTrue(appl("--rebuild", mStore.getPath()).endsWith("Done.\n"));
        // A tag added before --rebuild is still on the document afterwards.
        assertEquals("[work]", tags(docid));
        assertEquals(Application.EXISTS, exists());
    }

    @Test
    public void addtagAndRemtagChangeTags() throws Exception {
        String docid = storeWithMessages()[0];
        appl("--addtag", mStore.getPath(), docid, "red", "blue");
        assertEquals("[blue, red]", tags(docid));
        appl("--remtag", mStore.getPath(), docid, "red");
        assertEquals("[blue]", tags(docid));
    }

    /** The docids a --query run printed as hits. */
    private static String hits(String out) {
        // Keeps the text after "A " on each hit line; the To address printed on the following line
        // is ignored.
        List hits = new ArrayList();
        String[] lines = out.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("A ")) {
                hits.add(lines[i].substring(2));
            }
        }
        return hits.toString();
    }

    @Test
    public void queryPrintsHitsAndTheirFirstToAddress() throws Exception {
        String[] ids = storeWithMessages();
        appl("--addtag", mStore.getPath(), ids[1], "work");
        String out = appl("--query", mStore.getPath(), "10", "budget");
        // MAILS[2] is printed before MAILS[0], each followed by its first To address; indexOf must
        // be above 0 because other output comes first.
        assertTrue(out, out.indexOf("A " + ids[2] + "\ndave@example.org\nA " + ids[0] + "\nbob@example.org\n") > 0);
        assertEquals("[" + ids[1] + "]", hits(appl("--query", mStore.getPath(), "10", "from:bob")));
        assertEquals("[" + ids[1] + "]", hits(appl("--query", mStore.getPath(), "10", "tag:work")));
        // A limit of 1 keeps only the first hit, MAILS[2].
        assertEquals("[" + ids[2] + "]", hits(appl("--query", mStore.getPath(), "1", "budget")));
    }

    @Test
    public void showtagsPrintsEachHitsTags() throws Exception {
        String[] ids = storeWithMessages();
        appl("--addtag", mStore.getPath(), ids[1], "work");
        // "budget | lunch" matches all three messages; only MAILS[1] carries a tag.
        assertEquals("[" + ids[2] + ", " + ids[1] + " work, " + ids[0] + "]", showtags(appl("--showtags", mStore.getPath(), "10", "budget | lunch")));
    }

    @Test
    public void querySyntaxErrorIsReported() throws Exception {
        storeWithMessages();
        String out = appl("--query", mStore.getPath(), "10", "from:");
        // A query syntax error is printed as a Failed line instead of being thrown.
        assertTrue(out, out.endsWith("\nFailed: Missing right side operand.\n"));
    }

    /** The lines --showtags printed, each a docid and its tags in sorted order. */
    private static String showtags(String out) {
        List hits = new ArrayList();
        String[] lines = out.split("\n");
        for (int i = 0; i < lines.length; i++) {
            // Matches lines that are a docid, optionally followed by space-separated tags; all
            // other output is skipped.
            if (lines[i].matches("[0-9]+( .*)?")) {
                String[] fields = lines[i].split(" ");
                // Sorts only the tags and leaves the docid first, so "5 b a" becomes "5 a b".
                Arrays.sort(fields, 1, fields.length);
                hits.add(String.join(" ", fields));
            }
        }
        return hits.toString();
    }

    private static String mboxMessage(String from, String subject, int day, String status, String body) {
        // Each message opens with an mbox "From " separator line; status is placed in the headers,
        // and the "\n" after it gives the blank line before the body, also when status is empty.
        return "From " + from + " Tue Dec  " + day + " 10:00:00 2026\nFrom: " + from + "\nTo: ann@example.org\nSubject: "
            + subject + "\nDate: " + day + " Dec 2026 10:00:00 +0000\n" + status + "\n" + body + "\n\n";
    }

    /** One read, one unread, one flagged message, and one with a "&gt;From " body line. */
    private static final String MBOX = mboxMessage("ann@example.org", "Read", 1, "Status: RO\n", "was read")
        + mboxMessage("bob@example.org", "Unread", 2, "Status: O\n", "not read")
        + mboxMessage("carol@example.org", "Flagged", 3, "Status: RO\nX-Status: F\n", "important")
        + mboxMessage("dave@example.org", "Quoting", 4, "Status: RO\n", "next line\n>From the start");

    /**
     * Docid the tests expect for an imported message dated day 1; each later day adds one DAY.
     */
    private static final long DAY1 = 1796119200000L;
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;

    private File file(String name, String text) throws Exception {
        File f = new File(mTmp.getRoot(), name);
        // Creates parent folders so nested names like "tree/Work.sbd/Old" can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void importMboxIntoAFolderWithItsMarks() throws Exception {
        appl("--create", mStore.getPath());
        String out = appl("--import", mStore.getPath(), "mbox", file("in.mbox", MBOX).getPath(), "Imported");
        assertTrue(out, out.endsWith("Done.\n"));
        // Newest first: every message gets the $F_ tag of the named folder, the Status O message
        // gets $status_unread and the X-Status F message gets $M_flagged.
        assertEquals("[" + (DAY1 + 3 * DAY) + " $F_Imported, " + (DAY1 + 2 * DAY) + " $F_Imported $M_flagged, "
                     + (DAY1 + DAY) + " $F_Imported $status_unread, " + DAY1 + " $F_Imported]",
                     showtags(appl("--showtags", mStore.getPath(), "10", "folder:Imported")));
    }

    @Test
    public void importAFolderOfMboxFilesAsFolders() throws Exception {
        appl("--create", mStore.getPath());
        file("tree/Inbox", mboxMessage("ann@example.org", "Read", 1, "Status: RO\n", "was read"));
        file("tree/Work.mbox", mboxMessage("bob@example.org", "Unread", 2, "Status: O\n", "not read"));
        // Flagged through a status header of its own instead of X-Status.
        file("tree/Work.sbd/Old", mboxMessage("carol@example.org", "Flagged", 3, "X-Mozilla-Status: 0005\n", "important"));
        appl("--import", mStore.getPath(), "mbox", new File(mTmp.getRoot(), "tree").getPath(), "");
        // Inbox keeps its name, Work.mbox drops its extension and the Work.sbd folder becomes a
        // "Work/" prefix for Old; the empty root folder adds no prefix.
        assertEquals("[" + (DAY1 + 2 * DAY) + " $F_Work/Old $M_flagged, " + (DAY1 + DAY) + " $F_Work $status_unread, " + DAY1 + " $F_Inbox]",
                     showtags(appl("--showtags", mStore.getPath(), "10", "example")));
    }

    @Test
    public void importOfAnEmptyOrMissingFileFails() throws Exception {
        appl("--create", mStore.getPath());
        String out = appl("--import", mStore.getPath(), "mbox", file("empty.mbox", "").getPath(), "X");
        // An empty file is reported as a minor error followed by Failed; nothing is thrown.
        assertTrue(out, out.indexOf("Minor Error: The mbox file " + new File(mTmp.getRoot(), "empty.mbox") + " is empty\nFailed: ") > 0);
        out = appl("--import", mStore.getPath(), "mbox", new File(mTmp.getRoot(), "missing.mbox").getPath(), "X");
        assertTrue(out, out.indexOf("Minor Error: There is no mbox file ") > 0 && out.indexOf("\nFailed: ") > 0);
    }

    @Test
    public void exportedMboxImportsToTheSameMessages() throws Exception {
        appl("--create", mStore.getPath());
        appl("--import", mStore.getPath(), "mbox", file("in.mbox", MBOX).getPath(), "Imported");
        File exported = new File(mTmp.getRoot(), "out.mbox");
        // Export selects messages by query, with a limit of 10.
        assertTrue(appl("--export", mStore.getPath(), "mbox", exported.getPath(), "10", "folder:Imported").endsWith("Done.\n"));
        File again = mTmp.newFolder("again");
        appl("--create", again.getPath());
        appl("--import", again.getPath(), "mbox", exported.getPath(), "Imported");
        // The reimported store must hold the same docids with byte-identical contents.
        assertSameDocuments(again, "folder:Imported", 4);
        Repository second = RepositoryImpl.open(again, DocumentStoreImpl.RBF, DocumentStoreImpl.RMF);
        // The body line beginning with ">From " keeps its '>' through export and reimport.
        assertTrue(new String(second.getAsInputStream(DAY1 + 3 * DAY).readAllBytes()).endsWith("\n>From the start\n\n"));
        second.close();
    }

    /** Checks that the store again holds the same documents for the query as mStore, count of them. */
    private void assertSameDocuments(File again, String query, int count) throws Exception {
        Repository first = RepositoryImpl.open(mStore, DocumentStoreImpl.RBF, DocumentStoreImpl.RMF);
        Repository second = RepositoryImpl.open(again, DocumentStoreImpl.RBF, DocumentStoreImpl.RMF);
        // Docids are compared as printed arrays, so their order must match too, and each
        // document's bytes must be equal.
        long[] docids = first.getDocids(query, null);
        assertEquals(count, docids.length);
        assertEquals(Arrays.toString(docids), Arrays.toString(second.getDocids(query, null)));
        for (int i = 0; i < docids.length; i++) {
            assertEquals(new String(first.getAsInputStream(docids[i]).readAllBytes()), new String(second.getAsInputStream(docids[i]).readAllBytes()));
        }
        first.close();
        second.close();
    }

    /** Three events: one all day, one over two days, one with an alarm and an attendee. */
    private static final String ICS = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"
        + "BEGIN:VEVENT\r\nUID:a@example.org\r\nDTSTART;VALUE=DATE:20270104\r\nDTEND;VALUE=DATE:20270105\r\nSUMMARY:Café\r\nEND:VEVENT\r\n"
        + "BEGIN:VEVENT\r\nUID:b@example.org\r\nDTSTART:20270105T220000Z\r\nDTEND:20270106T080000Z\r\nSUMMARY:Night train\r\nEND:VEVENT\r\n"
        + "BEGIN:VEVENT\r\nUID:c@example.org\r\nDTSTART:20270107T100000Z\r\nDURATION:PT1H\r\nSUMMARY:Review\r\n"
        + "ATTENDEE;CN=Bob:mailto:bob@example.org\r\nBEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\nEND:VEVENT\r\n"
        + "END:VCALENDAR\r\n";

    @Test
    public void importIcsTagsItsEventsToTheCalendar() throws Exception {
        appl("--create", mStore.getPath());
        String out = appl("--import", mStore.getPath(), "ics", file("in.ics", ICS).getPath(), "Work");
        assertTrue(out, out.endsWith("Done.\n"));
        // Each event is dated by its end.
        assertEquals("[1799319600000 $C_Work, 1799222400000 $C_Work, " + new GregorianCalendar(2027, 0, 5).getTimeInMillis() + " $C_Work]",
                     showtags(appl("--showtags", mStore.getPath(), "10", "doctype:calendar")));
    }

    @Test
    public void exportedIcsImportsToTheSameEvents() throws Exception {
        appl("--create", mStore.getPath());
        appl("--import", mStore.getPath(), "ics", file("in.ics", ICS).getPath(), "Work");
        File exported = new File(mTmp.getRoot(), "out.ics");
        assertTrue(appl("--export", mStore.getPath(), "ics", exported.getPath(), "10", "doctype:calendar").endsWith("Done.\n"));
        String text = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
        // Export wraps the events in VCALENDAR and keeps the non-ASCII summary intact in UTF-8.
        assertTrue(text, text.startsWith("BEGIN:VCALENDAR\r\n") && text.indexOf("\r\nSUMMARY:Café\r\n") > 0 && text.endsWith("END:VCALENDAR\r\n"));
        File again = mTmp.newFolder("again");
        appl("--create", again.getPath());
        appl("--import", again.getPath(), "ics", exported.getPath(), "Work");
        assertSameDocuments(again, "doctype:calendar", 3);
    }

    @Test
    public void wildcardsFindWordsOfTheLexiconAfterMaintenanceAndWordsAddedSince() throws Exception {
        appl("--create", mStore.getPath());
        appl("--import", mStore.getPath(), "mbox", file("in.mbox", mboxMessage("ann@example.org", "Meeting", 1, "", "at noon")
            + mboxMessage("bob@example.org", "Club", 2, "", "it meets") + mboxMessage("carol@example.org", "Chess", 3, "", "my mate")).getPath(), "X");
        ApplicationImpl app = new ApplicationImpl();
        app.startup();
        Appl.MyCallback cb = new Appl.MyCallback();
        app.setCallback(cb);
        DocumentStore store = app.openRepository(mStore.getPath());
        // waitUntilDone blocks until the maintenance operation has finished.
        cb.waitUntilDone(store.maintenance("Maintenance", null));
        store.close();
        app.shutdown();
        // Maintenance leaves a lexicon file under index/.
        assertTrue(new File(mStore, "index/terms.lex").exists());
        // meet* matches "Meeting" and "meets" (days 1 and 2) but not "mate".
        assertEquals("[" + (DAY1 + DAY) + ", " + DAY1 + "]", hits(appl("--query", mStore.getPath(), "10", "meet*")));
        appl("--import", mStore.getPath(), "mbox", file("more.mbox", mboxMessage("dave@example.org", "Meetup", 4, "", "see you")).getPath(), "X");
        // "Meetup", imported after maintenance, is found as well.
        assertEquals("[" + (DAY1 + 3 * DAY) + ", " + (DAY1 + DAY) + ", " + DAY1 + "]", hits(appl("--query", mStore.getPath(), "10", "meet*")));
    }

    private long digestBytes() {
        long n = 0;
        File[] files = mStore.listFiles();
        for (int i = 0; i < files.length; i++) {
            // Sums the sizes of only the .DC1 files in the store directory.
            n += files[i].getName().endsWith(".DC1") ? files[i].length() : 0;
        }
        return n;
    }

    @Test
    public void purgeRemovesTheDeletedFromTheDigestsAndASecondFindsNothing() throws Exception {
        String[] ids = storeWithMessages();
        // The $F_Deleted tag places the message in the Deleted folder, which purge then empties.
        appl("--addtag", mStore.getPath(), ids[1], "$F_Deleted");
        long before = digestBytes();
        assertTrue(appl("--purge", mStore.getPath()).endsWith("Done.\n"));
        long after = digestBytes();
        assertTrue(before + " " + after, after < before);
        assertTrue(appl("--purge", mStore.getPath()).endsWith("Done.\n"));
        // A second purge finds nothing more and leaves the size unchanged.
        assertEquals(after, digestBytes());
        assertTrue(appl("--check", mStore.getPath()).endsWith("Done.\n"));
        Repository r = RepositoryImpl.open(mStore, DocumentStoreImpl.RBF, DocumentStoreImpl.RMF);
        // The purged document keeps its folder tag and gains extinct and purged.
        assertEquals("[$F_Deleted, extinct, purged]", sorted(r.getTags(Long.parseLong(ids[1]))));
        assertEquals(0, r.getDocids("folder:Deleted", null).length);
        // The other two messages still read back byte for byte.
        assertEquals(new String(MAILS[2]), new String(r.getAsInputStream(Long.parseLong(ids[2])).readAllBytes()));
        assertEquals(new String(MAILS[0]), new String(r.getAsInputStream(Long.parseLong(ids[0])).readAllBytes()));
        r.close();
    }

    @Test
    public void createImportsTheWelcomeMailboxes() throws Exception {
        // The two welcome mailboxes under the application path are imported by --create.
        file("app/welcome.mbox", mboxMessage("ann@example.org", "Welcome", 1, "", "hello"));
        file("app/welcome_mail_list.mbox", mboxMessage("bob@example.org", "News", 2, "", "news"));
        System.setProperty("st.ata.mc.applicationPath", new File(mTmp.getRoot(), "app").getPath());
        appl("--create", mStore.getPath());
        // The first lands in Inbox, the second in Filed with a group tag, and both are unread.
        assertEquals("[" + (DAY1 + DAY) + " $F_Filed $G_Bloomba-announce $status_unread, " + DAY1 + " $F_Inbox $status_unread]",
                     showtags(appl("--showtags", mStore.getPath(), "10", "example")));
    }

    /** Records query results and counts as they arrive. */
    static class Recorder extends Appl.MyCallback {
        /**
         * Events as strings in arrival order; each callback calls notifyAll so a waiting event
         * call wakes.
         */
        final List mEvents = new ArrayList();

        public synchronized void updateQueryResults(Operation op, String[] added, String[] removed) {
            mEvents.add(Arrays.asList(added) + " " + Arrays.asList(removed));
            notifyAll();
        }

        public synchronized void reportQueryCount(Operation op, String[] keys, int[] counts) {
            mEvents.add(Arrays.asList(keys) + " " + Arrays.toString(counts));
            notifyAll();
        }

        /**
         * Waits up to 10 seconds in 1-second slices for event i, returning null on timeout so the
         * assertion fails instead of the test hanging.
         */
        synchronized String event(int i) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (mEvents.size() <= i && System.currentTimeMillis() < end) {
                wait(1000);
            }
            return mEvents.size() > i ? (String) mEvents.get(i) : null;
        }
    }

    @Test
    public void liveQueryFollowsNewAndRetaggedDocuments() throws Exception {
        String[] ids = storeWithMessages();
        ApplicationImpl app = new ApplicationImpl();
        app.startup();
        Recorder cb = new Recorder();
        app.setCallback(cb);
        DocumentStoreImpl store = (DocumentStoreImpl) app.openRepository(mStore.getPath());
        // The query excludes the tag done, so tagging a hit done must remove it from the results.
        Operation op = store.newQuery("budget -tag:done").run(10, null, null);
        cb.waitUntilPause(op);
        // First update: both budget messages added, none removed.
        assertEquals("[" + ids[2] + ", " + ids[0] + "] []", cb.event(0));
        // Inserting through the open store's own repository must produce a second update with only
        // the new match.
        String added = insert(store.mRepo, mail("Dave <dave@example.org>", "ann@example.org", "Budget v2", 4, "new budget"));
        assertEquals("[" + added + "] []", cb.event(1));
        store.modifyTags(new String[] {ids[0]}, new String[] {"done"}, new String[0]);
        assertEquals("[] [" + ids[0] + "]", cb.event(2));
        store.close();
        app.shutdown();
        // After close and shutdown the live query reports STATUS_DONE.
        assertEquals(Operation.STATUS_DONE, op.getStatus());
    }

    @Test
    public void queryCounterReportsCountsAndTheirChanges() throws Exception {
        String[] ids = storeWithMessages();
        ApplicationImpl app = new ApplicationImpl();
        app.startup();
        Recorder cb = new Recorder();
        app.setCallback(cb);
        DocumentStore store = app.openRepository(mStore.getPath());
        AList selectors = store.newAList();
        selectors.putString("Budget", "budget");
        selectors.putString("Work", "tag:work");
        // The first event reports every selector; later events report only selectors whose count
        // changed.
        store.runQueryCounter(selectors, "counts", null);
        assertEquals("[Budget, Work] [2, 0]", cb.event(0));
        store.modifyTags(new String[] {ids[0], ids[1]}, new String[] {"work"}, new String[0]);
        // Budget stays at 2, so only Work appears.
        assertEquals("[Work] [2]", cb.event(1));
        store.close();
        app.shutdown();
    }

    /** A debug plugin printing the store's tags and its argument. */
    public static class TagsPlugin implements DebugPlugin {
        private Repository mRep;

        public void initialize(Properties props, Repository rep) {
            mRep = rep;
        }

        public InputStream execute(String[] argv) {
            // argv[0] is the first argument after the store path.
            return new ByteArrayInputStream((Arrays.asList(mRep.getAllTags()) + " " + argv[0]).getBytes());
        }
    }

    @Test
    public void runpluginPrintsThePluginOutput() throws Exception {
        String docid = storeWithMessages()[0];
        appl("--addtag", mStore.getPath(), docid, "work");
        File plugins = mTmp.newFolder("app", "debugplugins");
        // The jar holds plugin.properties, which names the plugin and its class, and the
        // TagsPlugin class file copied from the test classpath.
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins, "debug-tags.jar")));
        jar.putNextEntry(new ZipEntry("META-INF/plugin.properties"));
        jar.write(("NAME=tags\nPLUGIN_CLASS=" + TagsPlugin.class.getName() + "\n").getBytes());
        String classFile = TagsPlugin.class.getName().replace('.', '/') + ".class";
        jar.putNextEntry(new ZipEntry(classFile));
        jar.write(getClass().getClassLoader().getResourceAsStream(classFile).readAllBytes());
        jar.close();
        // A jar without the plugin properties is passed over.
        jar = new JarOutputStream(new FileOutputStream(new File(plugins, "debug-other.jar")));
        jar.putNextEntry(new ZipEntry("README.txt"));
        jar.close();
        // Plugins are looked up in debugplugins under the application path.
        System.setProperty("st.ata.mc.applicationPath", plugins.getParent());
        // The output is the store's tag list, then the argument.
        assertEquals("[work] me.txt", appl("--runplugin", "tags", mStore.getPath(), "me.txt"));
    }

    @Test
    public void deleteRemovesTheStore() throws Exception {
        String docid = storeWithMessages()[0];
        appl("--addtag", mStore.getPath(), docid, "work");
        appl("--rebuild", mStore.getPath());
        appl("--delete", mStore.getPath());
        assertEquals(Application.DOES_NOT_EXIST, exists());
        // The directory itself remains but is left empty.
        assertEquals(0, mStore.list().length);
    }

    @Test
    public void undoAndRedoTagChanges() throws Exception {
        String docid = storeWithMessages()[0];
        ApplicationImpl app = new ApplicationImpl();
        app.startup();
        DocumentStore store = app.openRepository(mStore.getPath());
        String[] ids = {docid};
        store.modifyTags(ids, new String[] {"red", "blue"}, new String[0]);
        // The second change adds green, adds blue again and removes red.
        store.modifyTags(ids, new String[] {"green", "blue"}, new String[] {"red"});
        assertEquals("Undo tag change", store.undo());
        assertEquals("[blue, red]", sorted(store.getTags(docid)));
        store.undo();
        assertEquals(0, store.getTags(docid).length);
        // Two undos have reverted both changes, so there is nothing left to undo.
        assertEquals("Nothing to Undo", store.undo());
        store.redo();
        // Two redos reapply both changes; the second returns the label checked here.
        assertEquals("Redo tag change", store.redo());
        assertEquals("[blue, green]", sorted(store.getTags(docid)));
        store.close();
        app.shutdown();
    }

    @Test
    public void aRefusedTagChangeLeavesNoTraceAndTheNextWorks() throws Exception {
        String docid = storeWithMessages()[0];
        ApplicationImpl app = new ApplicationImpl();
        app.startup();
        DocumentStore store = app.openRepository(mStore.getPath());
        try {
            // Docid 12345 does not exist, so the whole change fails and red reaches neither
            // document nor the tag list.
            store.modifyTags(new String[] {docid, "12345"}, new String[] {"red"}, new String[0]);
            fail();
        } catch (MailClientException e) {
            assertEquals("Unable to access required document", e.getMessage());
        }
        assertEquals(0, store.getTags(docid).length);
        assertFalse(Arrays.asList(store.getAllTags()).contains("red"));
        store.modifyTags(new String[] {docid}, new String[] {"blue"}, new String[0]);
        store.close();
        app.shutdown();
        assertEquals("[]", hits(appl("--query", mStore.getPath(), "10", "tag:red")));
        assertEquals("[blue]", tags(docid));
        String out = appl("--check", mStore.getPath());
        // --check must finish without any Error line after the refused change.
        assertTrue(out, out.endsWith("Done.\n") && !out.contains("Error"));
    }

    @Test
    public void applyruleRunsEachRuleInItsOrder() throws Exception {
        String[] ids = storeWithMessages();
        // Rules are separated by newlines and the blank line is skipped; they run in order on the
        // "example" hits, so the carol rule removes the work tag the budget rule gave MAILS[2].
        appl("--applyrule", mStore.getPath(), "example", "budget => +work\n\nfrom:bob => +food\nfrom:carol => -work +done");
        assertEquals("[work]", tags(ids[0]));
        assertEquals("[food]", tags(ids[1]));
        assertEquals("[done]", tags(ids[2]));
    }

    @Test
    public void ruleSetsAreKeptRunOnImportAndUndone() throws Exception {
        appl("--create", mStore.getPath());
        ApplicationImpl app = new ApplicationImpl();
        app.startup();
        Appl.MyCallback cb = new Appl.MyCallback();
        app.setCallback(cb);
        DocumentStore store = app.openRepository(mStore.getPath());
        store.setRule("incoming", "subject:flagged => +important");
        try {
            // A line without => fails at column 1, with the offending token.
            store.setRule("bad", "budget\nlunch +food");
            fail();
        } catch (FilterSyntaxErrorException e) {
            assertEquals("Missing =>", e.getMessage());
            assertEquals(1, e.getColumnNumber());
            assertEquals("budget", e.getToken());
        }
        try {
            // An action without + or - is rejected at that token.
            store.setRule("bad", "budget => +work food");
            fail();
        } catch (FilterSyntaxErrorException e) {
            assertEquals("food", e.getToken());
        }
        try {
            // The query side is parsed too; a missing operand raises QuerySyntaxErrorException.
            store.setRule("bad", "from: => +work");
            fail();
        } catch (QuerySyntaxErrorException e) {
        }
        store.close();
        // Reopening the store shows the rule set survived close.
        store = app.openRepository(mStore.getPath());
        AList l = store.newAList();
        l.putString("name", "mbox");
        l.putString("Mbox-Filename", file("in.mbox", MBOX).getPath());
        l.putString("Root-Folder", "In");
        // filterid names the rule set run on each imported message.
        l.putString("filterid", "incoming");
        cb.waitUntilDone(store.importDocuments("Mbox importer", l, "Mbox Import", null));
        // The flagged message matched subject:flagged and gained important.
        assertEquals("[$F_In, $M_flagged, important]", sorted(store.getTags(Long.toString(DAY1 + 2 * DAY))));
        String read = Long.toString(DAY1);
        store.applyRuleOn("incoming", new String[] {read, read}, "Undo rule", "Redo rule");
        // A replaced rule set takes effect on the next applyRuleOn.
        store.setRule("incoming", "subject:read => +seen");
        store.applyRuleOn("incoming", new String[] {read}, "Undo rule", "Redo rule");
        assertEquals("[$F_In, seen]", sorted(store.getTags(read)));
        // undo returns the label passed to applyRuleOn and reverts its tags.
        assertEquals("Undo rule", store.undo());
        assertEquals("[$F_In]", sorted(store.getTags(read)));
        store.close();
        app.shutdown();
    }

    @Test
    public void mistakesAreAnsweredWithoutThrowing() throws Exception {
        String docid = storeWithMessages()[0];
        ApplicationImpl app = new ApplicationImpl();
        app.startup();
        Appl.MyCallback cb = new Appl.MyCallback();
        app.setCallback(cb);
        DocumentStore store = app.openRepository(mStore.getPath());
        // A part path that doesn't exist gives null instead of an exception.
        assertEquals(null, store.getPart(docid, new int[] {5}));
        store.getPart(docid, new int[0]).close();
        // A malformed query and an unknown importer still yield operations, both ending as
        // STATUS_DONE.
        Operation query = store.newQuery("subject:(unclosed").run(10, null, null);
        AList l = store.newAList();
        l.putString("name", "none");
        Operation imported = store.importDocuments("none", l, "Import", null);
        assertEquals(Operation.STATUS_DONE, query.getStatus());
        assertEquals(Operation.STATUS_DONE, imported.getStatus());
        // Cancelling operations that have already finished is accepted.
        query.cancel();
        imported.cancel();
        store.close();
        app.shutdown();
    }
}
