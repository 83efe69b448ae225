/*
 * Tests imports from other mail clients. Each test writes the client's files into the temporary
 * folder, runs the named importer through ContactTest's importDocuments, and checks three things:
 * what the Errors callback recorded, the tags on each message from bob, and the stored contacts.
 * ContactTest serves here as a plain helper object. This class's setUp and tearDown call its setUp
 * and tearDown, and its temporary folder is registered as this class's rule, so JUnit creates the
 * folder and removes it afterwards.
 */
package st.ata.mc.applimpl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.mc.contact.Contact;
import st.ata.mc.exim.eu.TocFileTest;
import st.ata.util.AList;

/**
 * Imports from other mail clients through DocumentStore: a Eudora folder, a Mozilla profile and a
 * Netscape 4.x address book in LDIF.
 */
public class ImportTest {

    /** Its application, store and import helpers serve here too. */
    private final ContactTest mBase = new ContactTest();

    /**
     * JUnit applies rules only to the running test class's fields, so ContactTest's folder is
     * exposed here. mBase is declared above, so it is already set when this field is initialized.
     * The rule wraps setUp, so the folder exists when mBase.setUp runs.
     */
    @Rule
    public TemporaryFolder mTmp = mBase.mTmp;

    @Before
    public void setUp() throws Exception {
        mBase.setUp();
    }

    @After
    public void tearDown() {
        mBase.tearDown();
    }

    private File write(String path, String text) throws Exception {
        return write(path, text.getBytes());
    }

    private File write(String path, byte[] data) throws Exception {
        File f = new File(mTmp.getRoot(), path);
        // Creates missing parent directories, so nested paths such as eu/Work.fol/Old.mbx can be
        // written directly.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    private static String message(String separator, String subject, int day, String status) {
        // Builds one mbox-style message: the separator line, headers from bob with the given
        // subject and a date on that day of January 2024, then the status text and the body "hi".
        return separator + "\r\nFrom: bob@example.org\r\nSubject: " + subject + "\r\nDate: " + day + " Jan 2024 10:00:00 +0000\r\n"
            + status + "\r\nhi\r\n";
    }

    /** Imports with these parameters (name, value...); returns the callback. */
    private ContactTest.Errors importDocuments(String... params) throws Exception {
        AList l = mBase.mStore.newAList();
        // Parameters come in name and value pairs. Names ending in -filenames go in as one-element
        // string arrays, the way importVcf passes vcf-filenames; all others go in as strings.
        for (int i = 0; i < params.length; i += 2) {
            if (params[i].endsWith("-filenames")) {
                l.putStringArray(params[i], new String[] {params[i + 1]});
            } else {
                l.putString(params[i], params[i + 1]);
            }
        }
        return mBase.importDocuments(mBase.mStore, l);
    }

    /** The tags of each message from bob, oldest first. */
    private String tags() throws Exception {
        long[] ids = mBase.mStore.mRepo.getDocids("from:bob", null);
        // Sorting the ids makes the result independent of the order the query returns them in.
        Arrays.sort(ids);
        List l = new ArrayList();
        for (int i = 0; i < ids.length; i++) {
            // One entry per message, holding that message's tags as ApplTest.sorted returns them.
            l.add(ApplTest.sorted(mBase.mStore.mRepo.getTags(ids[i])));
        }
        return l.toString();
    }

    private static final String EUDORA = "From ???@??? Mon Jan 01 00:00:00 2024";

    @Test
    public void eudoraFolderImportsWithItsAccountsFoldersAndMarks() throws Exception {
        // The Settings section and the two Persona sections give the three accounts the import is
        // expected to ask about, in that order, plus the one SMTP server.
        write("eu/eudora.ini", "[Settings]\r\nRealName=Ann\r\nReturnAddress=ann@example.org\r\nPopServer=pop.example.org\r\nLoginName=ann\r\n"
              + "SMTPServer=smtp.example.org\r\nUsesPOP=1\r\nUsesIMAP=0\r\n[Persona-Work]\r\nReturnAddress=ann@work.example\r\nPopServer=pop.work.example:995\r\n"
              + "[Persona-Imap]\r\nReturnAddress=ann@imap.example\r\nPopServer=imap.example\r\nUsesIMAP=1\r\n");
        // In.mbx holds two messages. in.indexOf(EUDORA, 1) skips the separator at offset 0 and
        // finds where the second message begins, an offset used in the toc below.
        String in = message(EUDORA, "Read", 1, "") + message(EUDORA, "Urgent", 2, "");
        write("eu/In.mbx", in);
        // listed last first: the entries are matched to the messages in the order of their offsets
        write("eu/In.toc", TocFileTest.toc(0, new long[][] {{in.indexOf(EUDORA, 1), 0, 0, 1}, {0, 0, 1, 3}}));
        // Out.mbx holds one message, which the expected tags mark as sent.
        write("eu/Out.mbx", message(EUDORA, "Sent", 3, ""));
        write("eu/Out.toc", TocFileTest.toc(1, new long[][] {{0, 0, 8, 3}}));
        // its text part keeps the Content-Type; a file named by path or found in attach, and a missing one
        File old = write("eu/Work.fol/Old.mbx", message(EUDORA, "Old", 4, "Content-Type: text/plain\r\n")
                         + "Attachment Converted: \"C:\\Eudora\\attach\\a.txt\"\r\nAttachment Converted: C:\\Eudora\\attach\\gone.txt\r\n");
        // a.txt exists under attach and gone.txt does not, so one converted attachment is found by
        // its name and the other is expected as "missing gone.txt".
        write("eu/attach/a.txt", "notes");
        // The eudora directory is eu, the grandparent of Old.mbx, and every imported folder is
        // asked for under the root folder Eudora.
        ContactTest.Errors cb = importDocuments("name", "eudora", "eudora-directory", old.getParentFile().getParent(), "Root-Folder", "Eudora");
        assertEquals("[account ann@example.org, account ann@work.example, account ann@imap.example, smtp-server smtp.example.org, folder Eudora/In, folder Eudora/Out, "
                     + "folder Eudora/Work, folder Eudora/Work/Old, folderscomplete ]", cb.mAsked.toString());
        // Work.fol/Old has no toc file. That is the only error expected, and the import still
        // files the folder's message.
        assertEquals("[" + new File(old.getParent(), "Old.toc") + " not found]", cb.mErrors.toString());
        // Expected tags, one entry per message: In's first message has only its folder; the second
        // also has high priority and unread; Out's message is sent; Old's has only its folder.
        assertEquals("[[$F_Eudora/In], [$F_Eudora/In, $priority_high, $status_unread], [$F_Eudora/Out, sent], [$F_Eudora/Work/Old]]", tags());
        String docid = Long.toString(mBase.mStore.mRepo.getDocids("subject:old", null)[0]);
        // An empty part path names the top part. Its AttachmentInfo lists the kept text part as
        // ATT0.txt, then a.txt, then the missing file.
        AList top = mBase.mStore.getPart(docid, new int[0]);
        AList[] info = top.getAListArray("AttachmentInfo");
        top.close();
        List names = new ArrayList();
        for (int i = 0; i < info.length; i++) names.add(info[i].getString("Filename"));
        assertEquals("[ATT0.txt, a.txt, missing gone.txt]", names.toString());
        // Part 1 is a.txt, and its body is the contents of the file written under attach.
        AList part = mBase.mStore.getPart(docid, new int[] {1});
        assertEquals("a.txt notes", part.getString("Filename") + " " + new String(part.getInputStream("Body").readAllBytes()));
        part.close();
    }

    private static final String MOZILLA = "From - Mon Jan  1 10:00:00 2024";

    /** Two cards and a list of both. */
    private static final String MAB = "// <!-- <mdb:mork:z v=\"1.4\"/> -->\n"
        + "< <(a=c)> (B8=FirstName)(B9=LastName)(BA=DisplayName)(BB=PrimaryEmail)(C2=ListName)(C3=ListTotalAddresses)(C4=Address1)(C5=Address2)>\n"
        + "<(80=Alice)(81=Smith)(82=Alice Smith)(83=a@x.example)(84=Bob)(85=b@x.example)>\n"
        + "{1:^80 {(k^C1:c)(s=9)} [1(^B8^80)(^B9^81)(^BA^82)(^BB^83)] [2(^B8^84)(^BB^85)] [3:^81(^C2=Team)(^C3=2)(^C4=1)(^C5=2)]}\n";

    @Test
    public void mozillaProfileImportsMailIntoFoldersAndCardsAsContacts() throws Exception {
        // The POP account's mail directory, which prefs.js names as the server's directory.
        File mail = new File(mTmp.getRoot(), "profile/Mail/pop.example.org");
        // Preference name and value pairs describing one account with one identity and a POP3
        // server, and one SMTP server.
        String[] prefs = {"mail.accountmanager.accounts", "account1", "mail.account.account1.server", "server1",
                          "mail.account.account1.identities", "id1", "mail.identity.id1.useremail", "ann@example.org",
                          "mail.server.server1.hostname", "pop.example.org", "mail.server.server1.type", "pop3",
                          "mail.server.server1.directory", mail.getPath(), "mail.smtpservers", "smtp1",
                          "mail.smtpserver.smtp1.hostname", "smtp.example.org"};
        String js = "";
        for (int i = 0; i < prefs.length; i += 2) {
            // Each pair becomes one user_pref line of prefs.js.
            js += "user_pref(\"" + prefs[i] + "\", \"" + prefs[i + 1] + "\");\n";
        }
        write("profile/prefs.js", js);
        // Writes three messages to Inbox; Marked goes into the Inbox.sbd subfolder and Sent into
        // the Sent file.
        write("profile/Mail/pop.example.org/Inbox", message(MOZILLA, "Read", 1, "X-Mozilla-Status: 0001") + message(MOZILLA, "New", 2, "X-Mozilla-Status: 0000")
              + message(MOZILLA, "Gone", 3, "X-Mozilla-Status: 0009"));
        // The .msf and popstate.dat files sit beside the mail files, yet the expected folder list
        // names only Inbox, Inbox/Sub and Sent.
        write("profile/Mail/pop.example.org/Inbox.msf", "// <!-- <mdb:mork:z v=\"1.4\"/> -->\n");
        write("profile/Mail/pop.example.org/popstate.dat", "# POP3 State File\n");
        write("profile/Mail/pop.example.org/Inbox.sbd/Sub", message(MOZILLA, "Marked", 4, "X-Mozilla-Status: 0005"));
        write("profile/Mail/pop.example.org/Sent", message(MOZILLA, "Sent", 5, "X-Mozilla-Status: 0001"));
        write("profile/abook.mab", MAB);
        // The netscape directory is the profile folder, which holds prefs.js, abook.mab and the
        // Mail tree.
        ContactTest.Errors cb = importDocuments("name", "netscape", "netscape-directory", mail.getParentFile().getParent(), "Root-Folder", "Mozilla");
        assertEquals("[account ann@example.org, smtp-server smtp.example.org, folder Mozilla/Inbox, folder Mozilla/Inbox/Sub, "
                     + "folder Mozilla/Sent, folderscomplete ]", cb.mAsked.toString());
        // Four tag entries for five messages written, so the Gone message is expected not to be
        // imported.
        assertEquals("[[$F_Mozilla/Inbox], [$F_Mozilla/Inbox, $status_unread], [$F_Mozilla/Inbox/Sub, $M_flagged], [$F_Mozilla/Sent, sent]]", tags());
        // Three contacts: Alice, Bob and the Team list.
        assertEquals(3, ContactTest.docids(mBase.mStore).length);
        Contact alice = mBase.mStore.getContact(mBase.mStore.resolveToDocids("a@x.example")[0]);
        // The imported N keeps five components, empty ones included.
        assertEquals("[Smith;Alice;;;] [Alice Smith]", ContactTest.field(alice, "N") + " " + ContactTest.field(alice, "FN"));
        assertEquals("[a@x.example, b@x.example]", ContactTest.addresses(mBase.mStore.expandAlias("Team")));
    }

    @Test
    public void ldifEntriesImportAsContacts() throws Exception {
        // Carol's entry has a description folded onto an indented line, and the Pals group names
        // Carol's dn as its member.
        File ldif = write("book.ldif", "dn: cn=Carol Lee,mail=c@x.example\nobjectclass: person\ncn: Carol Lee\ngivenname: Carol\nsn: Lee\n"
                          + "mail: c@x.example\ndescription: a long\n  folded line\n\ndn: cn=Pals\nobjectclass: groupOfNames\ncn: Pals\n"
                          + "xmozillanickname:: cGFscw==\nmember: cn=Carol Lee,mail=c@x.example\n");
        // Two entries import with no errors.
        assertEquals("[]", importDocuments("name", "netscape4x", "ldif-filenames", ldif.getPath()).mErrors.toString());
        assertEquals(2, ContactTest.docids(mBase.mStore).length);
        Contact carol = mBase.mStore.getContact(mBase.mStore.resolveToDocids("c@x.example")[0]);
        // The fold's newline and its first space are dropped, so "a long" and " folded line" join
        // as "a long folded line".
        assertEquals("[Lee;Carol;;;] [a long folded line]", ContactTest.field(carol, "N") + " " + ContactTest.field(carol, "NOTE"));
        // The group's alias is found in lower case and expands to its one member, whose dn leads
        // to Carol's address.
        assertEquals("[c@x.example]", ContactTest.addresses(mBase.mStore.expandAlias("pals")));
    }
}
