package st.ata.mc.applimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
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
import st.ata.mc.error.MailClientException;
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

    private String mHome;
    private File mStore;

    @Before
    public void setUp() throws Exception {
        mHome = System.getProperty("user.home");
        System.setProperty("user.home", mTmp.newFolder("home").getPath());
        mStore = mTmp.newFolder("store");
    }

    @After
    public void tearDown() {
        System.setProperty("user.home", mHome);
        System.clearProperty("st.ata.mc.applicationPath");
        Logger logger = Logger.getLogger("st");
        Handler[] handlers = logger.getHandlers();
        for (int i = 0; i < handlers.length; i++) {
            logger.removeHandler(handlers[i]);
            handlers[i].close();
        }
    }

    /** Runs Appl with these arguments and returns what it printed. */
    private static String appl(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Appl.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    private int exists() {
        return new ApplicationImpl().exists(mStore.getPath());
    }

    private static byte[] mail(String from, String to, String subject, int day, String body) {
        return ("From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject + "\r\nDate: " + day
                + " Dec 2026 10:00:00 +0000\r\n\r\n" + body + "\r\n").getBytes();
    }

    private static final byte[][] MAILS = {
        mail("Ann <ann@example.org>", "bob@example.org", "Budget", 1, "the budget"),
        mail("Bob <bob@example.org>", "ann@example.org", "Lunch", 2, "pizza at noon"),
        mail("Carol <carol@sample.net>", "dave@example.org", "Re: Budget", 3, "budget approved"),
    };

    /** Puts a message in as Insert does and returns its docid. */
    private static String insert(Repository r, byte[] mail) {
        r.beginTransaction(TransactionData.NEWDOC);
        long docid = r.newDocument(new ByteArrayInputStream(mail), "message/rfc822", "default", mail.length, null, null, Long.MIN_VALUE).getDocid();
        r.commit();
        return Long.toString(docid);
    }

    /** Creates the store with --create and puts MAILS in; returns their docids. */
    private String[] storeWithMessages() throws Exception {
        appl("--create", mStore.getPath());
        Repository r = RepositoryImpl.open(mStore, DocumentStoreImpl.RBF, DocumentStoreImpl.RMF);
        String[] docids = new String[MAILS.length];
        for (int i = 0; i < MAILS.length; i++) {
            docids[i] = insert(r, MAILS[i]);
        }
        r.close();
        return docids;
    }

    private String tags(String docid) throws Exception {
        Repository r = RepositoryImpl.open(mStore, DocumentStoreImpl.RBF, DocumentStoreImpl.RMF);
        try {
            return sorted(r.getTags(Long.parseLong(docid)));
        } finally {
            r.close();
        }
    }

    private static String sorted(String[] tags) {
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
            assertTrue(e.getMessage(), e.getMessage().endsWith("missing doesn't exist."));
        }
    }

    @Test
    public void openReleasesTheStore() throws Exception {
        appl("--create", mStore.getPath());
        assertEquals("", appl("--open", mStore.getPath()));
        assertEquals(Application.EXISTS, exists());
    }

    @Test
    public void checkReportsDone() throws Exception {
        storeWithMessages();
        String out = appl("--check", mStore.getPath());
        assertTrue(out, out.startsWith("New operation: 8 Check"));
        assertTrue(out, out.endsWith("Done.\n"));
    }

    @Test
    public void rebuildKeepsDocumentsAndTags() throws Exception {
        String docid = storeWithMessages()[0];
        appl("--addtag", mStore.getPath(), docid, "work");
        assertTrue(appl("--rebuild", mStore.getPath()).endsWith("Done.\n"));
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
        assertTrue(out, out.indexOf("A " + ids[2] + "\ndave@example.org\nA " + ids[0] + "\nbob@example.org\n") > 0);
        assertEquals("[" + ids[1] + "]", hits(appl("--query", mStore.getPath(), "10", "from:bob")));
        assertEquals("[" + ids[1] + "]", hits(appl("--query", mStore.getPath(), "10", "tag:work")));
        assertEquals("[" + ids[2] + "]", hits(appl("--query", mStore.getPath(), "1", "budget")));
    }

    @Test
    public void showtagsPrintsEachHitsTags() throws Exception {
        String[] ids = storeWithMessages();
        appl("--addtag", mStore.getPath(), ids[1], "work");
        String out = appl("--showtags", mStore.getPath(), "10", "budget | lunch");
        assertTrue(out, out.indexOf("\n" + ids[2] + "\n" + ids[1] + " work\n" + ids[0] + "\n") > 0);
    }

    @Test
    public void querySyntaxErrorIsReported() throws Exception {
        storeWithMessages();
        String out = appl("--query", mStore.getPath(), "10", "from:");
        assertTrue(out, out.endsWith("\nFailed: Missing right side operand.\n"));
    }

    /** Records query results and counts as they arrive. */
    static class Recorder extends Appl.MyCallback {
        final List mEvents = new ArrayList();

        public synchronized void updateQueryResults(Operation op, String[] added, String[] removed) {
            mEvents.add(Arrays.asList(added) + " " + Arrays.asList(removed));
            notifyAll();
        }

        public synchronized void reportQueryCount(Operation op, String[] keys, int[] counts) {
            mEvents.add(Arrays.asList(keys) + " " + Arrays.toString(counts));
            notifyAll();
        }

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
        Operation op = store.newQuery("budget -tag:done").run(10, null, null);
        cb.waitUntilPause(op);
        assertEquals("[" + ids[2] + ", " + ids[0] + "] []", cb.event(0));
        String added = insert(store.mRepo, mail("Dave <dave@example.org>", "ann@example.org", "Budget v2", 4, "new budget"));
        assertEquals("[" + added + "] []", cb.event(1));
        store.modifyTags(new String[] {ids[0]}, new String[] {"done"}, new String[0]);
        assertEquals("[] [" + ids[0] + "]", cb.event(2));
        store.close();
        app.shutdown();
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
        store.runQueryCounter(selectors, "counts", null);
        assertEquals("[Budget, Work] [2, 0]", cb.event(0));
        store.modifyTags(new String[] {ids[0], ids[1]}, new String[] {"work"}, new String[0]);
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
            return new ByteArrayInputStream((Arrays.asList(mRep.getAllTags()) + " " + argv[0]).getBytes());
        }
    }

    @Test
    public void runpluginPrintsThePluginOutput() throws Exception {
        String docid = storeWithMessages()[0];
        appl("--addtag", mStore.getPath(), docid, "work");
        File plugins = mTmp.newFolder("app", "debugplugins");
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins, "debug-tags.jar")));
        jar.putNextEntry(new ZipEntry("META-INF/plugin.properties"));
        jar.write(("NAME=tags\nPLUGIN_CLASS=" + TagsPlugin.class.getName() + "\n").getBytes());
        String classFile = TagsPlugin.class.getName().replace('.', '/') + ".class";
        jar.putNextEntry(new ZipEntry(classFile));
        jar.write(getClass().getClassLoader().getResourceAsStream(classFile).readAllBytes());
        jar.close();
        System.setProperty("st.ata.mc.applicationPath", plugins.getParent());
        assertEquals("[work] me.txt", appl("--runplugin", "tags", mStore.getPath(), "me.txt"));
    }

    @Test
    public void deleteRemovesTheStore() throws Exception {
        String docid = storeWithMessages()[0];
        appl("--addtag", mStore.getPath(), docid, "work");
        appl("--rebuild", mStore.getPath());
        appl("--delete", mStore.getPath());
        assertEquals(Application.DOES_NOT_EXIST, exists());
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
        store.modifyTags(ids, new String[] {"green", "blue"}, new String[] {"red"});
        assertEquals("Undo tag change", store.undo());
        assertEquals("[blue, red]", sorted(store.getTags(docid)));
        store.undo();
        assertEquals(0, store.getTags(docid).length);
        assertEquals("Nothing to Undo", store.undo());
        store.redo();
        assertEquals("Redo tag change", store.redo());
        assertEquals("[blue, green]", sorted(store.getTags(docid)));
        store.close();
        app.shutdown();
    }
}
