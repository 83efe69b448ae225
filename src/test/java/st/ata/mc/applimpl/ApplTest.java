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
import java.util.Arrays;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.mc.appl.Application;
import st.ata.mc.appl.DocumentStore;
import st.ata.mc.error.MailClientException;
import st.ata.mc.plugin.DebugPlugin;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.RepositoryImpl;
import st.ata.mc.repository.TransactionData;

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

    /** Creates the store with --create and puts one message in as Insert does; returns its docid. */
    private String storeWithMessage() throws Exception {
        appl("--create", mStore.getPath());
        Repository r = RepositoryImpl.open(mStore, DocumentStoreImpl.RBF, DocumentStoreImpl.RMF);
        byte[] mail = "From: Ann <ann@example.org>\r\nTo: bob@example.org\r\nSubject: Budget\r\nDate: Tue, 1 Dec 2026 10:00:00 +0000\r\n\r\nthe budget\r\n".getBytes();
        r.beginTransaction(TransactionData.NEWDOC);
        long docid = r.newDocument(new ByteArrayInputStream(mail), "message/rfc822", "default", mail.length, null, null, Long.MIN_VALUE).getDocid();
        r.commit();
        r.close();
        return Long.toString(docid);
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
        storeWithMessage();
        String out = appl("--check", mStore.getPath());
        assertTrue(out, out.startsWith("New operation: 8 Check"));
        assertTrue(out, out.endsWith("Done.\n"));
    }

    @Test
    public void rebuildKeepsDocumentsAndTags() throws Exception {
        String docid = storeWithMessage();
        appl("--addtag", mStore.getPath(), docid, "work");
        assertTrue(appl("--rebuild", mStore.getPath()).endsWith("Done.\n"));
        assertEquals("[work]", tags(docid));
        assertEquals(Application.EXISTS, exists());
    }

    @Test
    public void addtagAndRemtagChangeTags() throws Exception {
        String docid = storeWithMessage();
        appl("--addtag", mStore.getPath(), docid, "red", "blue");
        assertEquals("[blue, red]", tags(docid));
        appl("--remtag", mStore.getPath(), docid, "red");
        assertEquals("[blue]", tags(docid));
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
        String docid = storeWithMessage();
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
        String docid = storeWithMessage();
        appl("--addtag", mStore.getPath(), docid, "work");
        appl("--rebuild", mStore.getPath());
        appl("--delete", mStore.getPath());
        assertEquals(Application.DOES_NOT_EXIST, exists());
        assertEquals(0, mStore.list().length);
    }

    @Test
    public void undoAndRedoTagChanges() throws Exception {
        String docid = storeWithMessage();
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
