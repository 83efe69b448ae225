package st.ata.mc.applimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * Downloads through DocumentStore from POP3 and IMAP (GreenMail on loopback ports) and from an
 * RSS feed file.
 */
public class DownloadTest {

    /** Its home folder, store folder and log handlers serve here too. */
    private final ApplTest mBase = new ApplTest();

    @Rule
    public TemporaryFolder mTmp = mBase.mTmp;

    private GreenMail mMail;
    private GreenMailUser mUser;
    private ApplicationImpl mApp;
    private DocumentStoreImpl mStore;

    @Before
    public void setUp() throws Exception {
        mBase.setUp();
        mMail = new GreenMail(new ServerSetup[] {ServerSetupTest.POP3.dynamicPort(), ServerSetupTest.IMAP.dynamicPort()});
        mMail.start();
        mUser = mMail.setUser("ann@example.org", "ann", "secret");
        mApp = new ApplicationImpl();
        mApp.startup();
        mApp.createRepository(mBase.mStore.getPath());
        mStore = (DocumentStoreImpl) mApp.openRepository(mBase.mStore.getPath());
    }

    @After
    public void tearDown() {
        mStore.close();
        mApp.shutdown();
        mMail.stop();
        mBase.tearDown();
    }

    private void deliver(String subject, String body) throws Exception {
        mUser.deliver(GreenMailUtil.newMimeMessage("From: bob@example.org\r\nTo: ann@example.org\r\nSubject: " + subject
                                                   + "\r\n\r\n" + body + "\r\n"));
    }

    /**
     * Runs the download (of the feed with subscribe), waits for its end and returns what Appl's
     * callback printed.
     */
    private String download(AList account, boolean subscribe) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Appl.MyCallback cb = new Appl.MyCallback();
            mApp.setCallback(cb);
            cb.waitUntilDone(subscribe ? mStore.manageSubscriptions(account, "Feeds", null)
                                       : mStore.downloadDocuments("ann", account, "Download", null));
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    private AList account(String protocol, String password) {
        String key = protocol.equals("pop3") ? "Pop3-" : "Imap-";
        AList a = new HashtableAList();
        a.putString("name", protocol);
        a.putString(key + "Server", "127.0.0.1");
        a.putInt(key + "Port", protocol.equals("pop3") ? mMail.getPop3().getPort() : mMail.getImap().getPort());
        a.putString(key + "Id", "ann");
        a.putString(key + "Password", password);
        a.putInt(key + "Delete", 0);
        a.putString("filterid", "incoming");
        return a;
    }

    private int count(String query) {
        return mStore.mRepo.getDocids(query, null).length;
    }

    @Test(timeout = 60000)
    public void pop3DownloadsNewMessagesOnceThroughTheAccountsRules() throws Exception {
        deliver("Budget", "the budget");
        deliver("Lunch", "pizza at noon");
        deliver("Dots", "first\r\n.hidden\r\n..two");
        mStore.setRule("incoming", "budget => +work");
        String out = download(account("pop3", "secret"), false);
        assertTrue(out, out.endsWith("Done.\n"));
        assertEquals(3, count("from:bob"));
        assertEquals(1, count("tag:work"));
        long[] dots = mStore.mRepo.getDocids("dots", null);
        assertTrue(new String(mStore.mRepo.getAsInputStream(dots[0]).readAllBytes()).endsWith("\nfirst\r\n.hidden\r\n..two\r\n"));
        out = download(account("pop3", "secret"), false);
        assertTrue(out, out.endsWith("Done.\n") && out.indexOf("Downloading") < 0);
        assertEquals(3, count("from:bob"));
    }

    @Test(timeout = 60000)
    public void imapDownloadsTheInbox() throws Exception {
        deliver("Budget", "the budget");
        deliver("Lunch", "pizza at noon");
        assertTrue(download(account("imap", "secret"), false).endsWith("Done.\n"));
        assertEquals(2, count("from:bob"));
    }

    @Test(timeout = 60000)
    public void wrongPasswordEndsInAuthenticationFailure() throws Exception {
        deliver("Budget", "the budget");
        String out = download(account("pop3", "wrong"), false);
        assertTrue(out, out.endsWith("Authntication Failed: Authentication failed: com.icegreen.greenmail.user.UserException: Invalid password.\n"));
        assertEquals(0, count("from:bob"));
    }

    @Test(timeout = 60000)
    public void feedItemsBecomeRssDocumentsOnce() throws Exception {
        File feed = mTmp.newFile("feed.xml");
        Files.write(feed.toPath(), ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
            + "<item><title>One</title><link>http://localhost/1</link><description>first story</description></item>"
            + "<item><title>Two</title><link>http://localhost/2</link><description>second story</description></item>"
            + "</channel></rss>").getBytes());
        AList subscription = new HashtableAList();
        subscription.putString("url", feed.toURI().toString());
        subscription.putString("title", "News");
        subscription.putString("source", "News");
        subscription.putString("docstore", "store");
        assertTrue(download(subscription, true).endsWith("Done.\n"));
        assertEquals(2, count("doctype:rss story tag:$G_News"));
        String out = download(subscription, true);
        assertTrue(out, out.endsWith("Done.\n") && out.indexOf("Downloading") < 0);
        assertEquals(2, count("doctype:rss"));
    }
}
