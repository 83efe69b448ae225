/*
 * Tests the store's network jobs against a GreenMail server on loopback ports, with user ann and
 * password secret, and against FakeSmtp, a scripted one-connection server. Each job goes through
 * run, which sets a fresh Appl.MyCallback, blocks until the job is done, and returns everything
 * printed to System.out in the meantime. The tests check the end of that output and what the
 * repository holds afterwards. setUp opens a new application on ApplTest's store folder, and
 * tearDown closes the store and application before stopping the mail server.
 */
package st.ata.mc.applimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import jakarta.mail.internet.MimeMessage;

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
 * Downloads through DocumentStore from POP3 and IMAP and uploads over SMTP (GreenMail on loopback
 * ports), and downloads an RSS feed file.
 */
public class MailTransferTest {

    /** Its home folder, store folder and log handlers serve here too. */
    private final ApplTest mBase = new ApplTest();

    /**
     * ApplTest's temporary folder is registered as this class's rule, since JUnit applies rules
     * only to the running class's fields. mBase is declared first, so it is already set here.
     */
    @Rule
    public TemporaryFolder mTmp = mBase.mTmp;

    private GreenMail mMail;
    private GreenMailUser mUser;
    private ApplicationImpl mApp;
    private DocumentStoreImpl mStore;

    @Before
    public void setUp() throws Exception {
        mBase.setUp();
        // dynamicPort lets each server take a free port, which is read back later through getPop3,
        // getImap and getSmtp.
        mMail = new GreenMail(new ServerSetup[] {ServerSetupTest.POP3.dynamicPort(), ServerSetupTest.IMAP.dynamicPort(),
                                                ServerSetupTest.SMTP.dynamicPort()});
        mMail.start();
        mUser = mMail.setUser("ann@example.org", "ann", "secret");
        mApp = new ApplicationImpl();
        mApp.startup();
        mApp.createRepository(mBase.mStore.getPath());
        mStore = (DocumentStoreImpl) mApp.openRepository(mBase.mStore.getPath());
    }

    @After
    public void tearDown() {
        // The store is closed before the application shuts down, and both before the mail server
        // stops.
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
     * Runs the job ("download", "subscribe" to a feed or "upload" what the query finds) and returns
     * what Appl's callback printed.
     */
    private String run(String job, AList account, String query) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The callback's messages are read from standard output, so it is swapped for an
        // autoflushing buffer. The finally block puts it back even when the job throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Appl.MyCallback cb = new Appl.MyCallback();
            mApp.setCallback(cb);
            cb.waitUntilDone(job.equals("upload") ? mStore.uploadDocuments("smtp", account, "Upload", null, query)
                             : job.equals("subscribe") ? mStore.manageSubscriptions(account, "Feeds", null)
                             : mStore.downloadDocuments("ann", account, "Download", null));
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    private AList account(String protocol, String password) {
        // POP3 and IMAP settings differ only in their key prefix, so one builder serves both.
        String key = protocol.equals("pop3") ? "Pop3-" : "Imap-";
        AList a = new HashtableAList();
        a.putString("name", protocol);
        a.putString(key + "Server", "127.0.0.1");
        a.putInt(key + "Port", protocol.equals("pop3") ? mMail.getPop3().getPort() : mMail.getImap().getPort());
        a.putString(key + "Id", "ann");
        a.putString(key + "Password", password);
        a.putInt(key + "Delete", 0);
        // Names the rule set applied to downloaded messages; the tests set their rules under
        // "incoming".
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
        // Body lines that start with dots must be stored exactly as sent, which the check on the
        // stored text's ending confirms.
        deliver("Dots", "first\r\n.hidden\r\n..two");
        // Only the Budget message contains "budget", so it alone gets the work tag.
        mStore.setRule("incoming", "budget => +work");
        String out = run("download", account("pop3", "secret"), null);
        assertTrue(out, out.endsWith("Done.\n"));
        assertEquals(3, count("from:bob"));
        assertEquals(1, count("tag:work"));
        long[] dots = mStore.mRepo.getDocids("dots", null);
        assertTrue(new String(mStore.mRepo.getAsInputStream(dots[0]).readAllBytes()).endsWith("\nfirst\r\n.hidden\r\n..two\r\n"));
        // A second run against the same mailbox prints no "Downloading" line and leaves the count
        // at three.
        out = run("download", account("pop3", "secret"), null);
        assertTrue(out, out.endsWith("Done.\n") && out.indexOf("Downloading") < 0);
        assertEquals(3, count("from:bob"));
    }

    @Test(timeout = 60000)
    public void imapDownloadsTheInbox() throws Exception {
        deliver("Budget", "the budget");
        deliver("Lunch", "pizza at noon");
        assertTrue(run("download", account("imap", "secret"), null).endsWith("Done.\n"));
        assertEquals(2, count("from:bob"));
    }

    @Test(timeout = 60000)
    public void wrongPasswordEndsInAuthenticationFailure() throws Exception {
        deliver("Budget", "the budget");
        String out = run("download", account("pop3", "wrong"), null);
        // A rejected login prints the server's reason, and nothing is stored.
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
        // A file: URL, so the feed is read from disk without a web server.
        subscription.putString("url", feed.toURI().toString());
        subscription.putString("title", "News");
        subscription.putString("source", "News");
        subscription.putString("docstore", "store");
        assertTrue(run("subscribe", subscription, null).endsWith("Done.\n"));
        // Both item descriptions contain "story", and each item becomes one rss document tagged
        // $G_News.
        assertEquals(2, count("doctype:rss story tag:$G_News"));
        String out = run("subscribe", subscription, null);
        // Subscribing again finds the same two items and adds no documents.
        assertTrue(out, out.endsWith("Done.\n") && out.indexOf("Downloading") < 0);
        assertEquals(2, count("doctype:rss"));
    }

    /**
     * A message with To, Cc and Bcc recipients and a body line that starts with a dot.
     */
    private static final String PLAN = "From: Ann <ann@example.org>\r\nTo: bob@example.org\r\nCc: carol@example.org\r\n"
        + "Bcc: dave@example.org\r\nSubject: Plan\r\n\r\nfirst line\r\n.dot line\r\n";

    private AList smtp(int port, String password) {
        AList a = new HashtableAList();
        a.putString("Smtp-Server", "127.0.0.1");
        a.putInt("Smtp-Port", port);
        // Auth-Required is 0 when no password is given and 1 otherwise.
        a.putInt("Auth-Required", password == null ? 0 : 1);
        a.putString("User-Name", "ann");
        a.putString("Password", password);
        // Tags added to each message the upload sends.
        a.putStringArray("tags", new String[] {"sent"});
        return a;
    }

    @Test(timeout = 60000)
    public void uploadSendsWhatTheQueryFindsAndTagsIt() throws Exception {
        ApplTest.insert(mStore.mRepo, PLAN.getBytes());
        ApplTest.insert(mStore.mRepo, "From: ann@example.org\nTo: eve@example.org\nSubject: Note\n\nhello\n".getBytes());
        mStore.setRule("outgoing", "subject:plan => +planned");
        AList account = smtp(mMail.getSmtp().getPort(), "secret");
        account.putString("filterid", "outgoing");
        String out = run("upload", account, "from:ann");
        assertTrue(out, out.endsWith("Done.\n"));
        MimeMessage[] got = mMail.getReceivedMessages();
        // GreenMail keeps one copy per recipient. Plan goes to bob, carol and dave and Note to
        // eve, giving four.
        assertEquals(4, got.length);
        for (int i = 0; i < got.length; i++) {
            if (got[i].getSubject().equals("Plan")) {
                // The Bcc header must be gone from the delivered copy, and the dot line must
                // arrive as written.
                assertEquals(null, got[i].getHeader("Bcc"));
                assertEquals("first line\r\n.dot line", GreenMailUtil.getBody(got[i]));
            }
        }
        // Both sent messages get the account's sent tag; only Plan matches the outgoing rule.
        assertEquals(2, count("tag:sent"));
        assertEquals(1, count("tag:planned"));
    }

    @Test(timeout = 60000)
    public void uploadFailures() throws Exception {
        ApplTest.insert(mStore.mRepo, PLAN.getBytes());
        String out = run("upload", smtp(mMail.getSmtp().getPort(), "wrong"), "from:ann");
        // GreenMail answers the wrong password with code 535.
        assertTrue(out, out.indexOf("\nFailed: Authentication failed: 535 ") > 0);
        // Binding port 0 and then closing the socket gives a loopback port with nothing listening,
        // so the connection attempt is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        out = run("upload", smtp(closed.getLocalPort(), null), "from:ann");
        assertTrue(out, out.endsWith("\nFailed: Unable to connect to the mail server.\n"));
        // Neither failed run tags anything as sent.
        assertEquals(0, count("tag:sent"));
    }

    /** A one-connection SMTP server on loopback that answers each line with reply(line), or not for null. */
    private abstract static class FakeSmtp extends Thread {
        /**
         * Written by the server thread and read by the test thread.
         */
        final StringBuffer mTranscript = new StringBuffer();
        final ServerSocket mServer;

        FakeSmtp() throws IOException {
            // Port 0 lets the system pick a free loopback port, with a backlog of one connection.
            mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        }

        abstract String reply(String line);

        public void run() {
            try {
                // Accepts a single connection. The loop ends when the client closes it, and both
                // sockets are then closed. An IOException is appended to the transcript rather
                // than thrown.
                Socket s = mServer.accept();
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                OutputStream out = s.getOutputStream();
                // An SMTP client waits for a 220 greeting before it sends EHLO.
                out.write("220 ready\r\n".getBytes());
                for (String line; (line = in.readLine()) != null;) {
                    mTranscript.append(line).append('\n');
                    String reply = reply(line);
                    if (reply != null) {
                        out.write((reply + "\r\n").getBytes());
                    }
                }
                s.close();
                mServer.close();
            } catch (IOException e) {
                mTranscript.append(e);
            }
        }
    }

    @Test(timeout = 60000)
    public void aRefusedRecipientFailsItsMessageOnly() throws Exception {
        ApplTest.insert(mStore.mRepo, PLAN.getBytes());
        ApplTest.insert(mStore.mRepo, "From: ann@example.org\r\nTo: refused@example.org\r\nSubject: Note\r\n\r\nhello\r\n".getBytes());
        FakeSmtp server = new FakeSmtp() {
            boolean mData;

            String reply(String line) {
                // Outside data mode, DATA gets 354, a RCPT line naming refused@ gets 550, QUIT
                // gets 221 and anything else gets 250. In data mode, lines get no reply until the
                // lone "." gets "250 queued".
                String reply = mData ? (line.equals(".") ? "250 queued" : null) : line.startsWith("DATA") ? "354 go on"
                    : line.indexOf("refused@") > 0 ? "550 no such user" : line.equals("QUIT") ? "221 bye" : "250 ok";
                // Data mode starts with the 354 and lasts while replies are null. For example,
                // "DATA" gives 354 and sets the flag, "hello" gives null and keeps it, and "."
                // gives "250 queued" and clears it.
                mData = reply == null || reply.startsWith("354");
                return reply;
            }
        };
        server.start();
        StringBuffer transcript = server.mTranscript;
        String out = run("upload", smtp(server.mServer.getLocalPort(), null), "from:ann");
        // Note is tried first. Its refused recipient is a minor error, the client sends RSET and
        // goes on with Plan, and the job ends failed because one message was not sent.
        assertTrue(out, out.indexOf("\nMinor Error: The server refused RCPT: 550 no such user\n") > 0);
        assertTrue(out, out.endsWith("\nFailed: Some messages could not be sent..\n"));
        assertTrue(transcript.toString(), transcript.toString().startsWith("EHLO [127.0.0.1]\nMAIL FROM:<ann@example.org>\n"
            + "RCPT TO:<refused@example.org>\nRSET\nMAIL FROM:<ann@example.org>\nRCPT TO:<bob@example.org>\n"));
        // Only Plan, which the server accepted, is tagged sent.
        assertEquals(1, count("tag:sent subject:plan"));
        assertEquals(1, count("tag:sent"));
    }

    @Test(timeout = 60000)
    public void aBrokenReplyEndsTheSessionWithQuit() throws Exception {
        ApplTest.insert(mStore.mRepo, PLAN.getBytes());
        FakeSmtp server = new FakeSmtp() {
            String reply(String line) {
                // "x" is not a valid SMTP reply, so the client gets a broken answer to MAIL.
                return line.startsWith("MAIL") ? "x" : line.equals("QUIT") ? "221 bye" : "250 ok";
            }
        };
        server.start();
        StringBuffer transcript = server.mTranscript;
        run("upload", smtp(server.mServer.getLocalPort(), null), "subject:plan");
        server.mServer.close();
        // The server thread appends lines on its own, so the test polls up to 100 times at 50 ms,
        // about five seconds, for QUIT to arrive.
        for (int i = 0; i < 100 && !transcript.toString().endsWith("QUIT\n"); i++) {
            Thread.sleep(50);
        }
        // After the broken reply the client sends only QUIT, with no RCPT or DATA.
        assertEquals("EHLO [127.0.0.1]\nMAIL FROM:<ann@example.org>\nQUIT\n", transcript.toString());
    }
}
