/*
 * Builds an Outlook Express store with DbxWriter: a Folders.dbx tree whose Local Folders holds
 * Inbox, a Sub folder under it, and a Broken entry. Alongside it go dbx files of marked messages
 * and a Broken.dbx that is plain text. A folder of vCards stands in for the address book through
 * the mcwab.directory property. The import runs to its end, then the test checks the single error,
 * the folder and mark tags per message, and both contacts.
 */
package st.ata.mc.applimpl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import st.ata.mc.exim.olex.DbxWriter;
import st.ata.util.AList;

/**
 * The Outlook Express import through the API: the folders of a generated store with their
 * messages and marks, and the cards of the address book stand-in.
 */
public class OutlookExpressImportTest extends OpenStore {

    @After
    public void clearAddressBook() {
        // Cleared after each test so the address book folder does not leak into other tests.
        System.clearProperty("mcwab.directory");
    }

    private static String mail(int day) {
        // The day number sets both the subject and the Date, so the four messages are told apart
        // as m1 to m4.
        return "From: ann@example.org\r\nSubject: m" + day + "\r\nDate: " + day + " Dec 2026 10:00:00 +0000\r\n\r\nbody\r\n";
    }

    /** Each document the query finds: its sorted tags. */
    private List tags(String query) {
        long[] ids = mStore.mRepo.getDocids(query, null);
        List l = new ArrayList();
        for (int i = 0; i < ids.length; i++) {
            String[] t = mStore.getTags(Long.toString(ids[i]));
            // Sorting makes each inner list independent of getTags order; the outer list keeps the
            // order getDocids returns.
            Arrays.sort(t);
            l.add(Arrays.asList(t));
        }
        return l;
    }

    /** The root's parent is no folder, and Broken.dbx is no dbx. */
    @Test
    public void importsFoldersWithMarksAndTheAddressBook() throws Exception {
        File oe = mTmp.newFolder("oe");
        // Folders chain by parent id: 3 and 5 sit under 2, and 4 sits under 3. The expected tags
        // start at Inbox and read Inbox/Sub for folder 4, without Outlook Express or Local Folders
        // in the path.
        new DbxWriter(true, 51).folder(1, 0, "Outlook Express", null).folder(2, 1, "Local Folders", null)
            .folder(3, 2, "Inbox", "Inbox.dbx").folder(4, 3, "Sub", "Sub.dbx").folder(5, 2, "Broken", "Broken.dbx")
            .write(new File(oe, "Folders.dbx"));
        new DbxWriter(false, 51).mail(0x80, mail(1)).mail(0x20, mail(2)).mail(0x80080, mail(3)).write(new File(oe, "Inbox.dbx"));
        new DbxWriter(false, 51).mail(0x80, mail(4)).write(new File(oe, "Sub.dbx"));
        // Broken.dbx holds plain text, so opening it fails; the import reports this as a minor
        // error and still imports the other folders.
        Files.write(new File(oe, "Broken.dbx").toPath(), "not a dbx".getBytes());
        File wab = mTmp.newFolder("wab");
        Files.write(new File(wab, "a.vcf").toPath(), ("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Smith;Alice\r\nFN:Alice Smith\r\n"
            + "EMAIL;PREF;INTERNET:a@x.example\r\nTEL;WORK;FAX:1\r\nEND:VCARD\r\nBEGIN:VCARD\r\nVERSION:2.1\r\nN:Jones;Bob\r\n"
            + "EMAIL:b@x.example\r\nEND:VCARD\r\n").getBytes());
        System.setProperty("mcwab.directory", wab.getPath());
        ContactTest.Errors cb = new ContactTest.Errors();
        mApp.setCallback(cb);
        AList params = mStore.newAList();
        params.putString("name", "outlookexpress");
        params.putString("olex-directory", oe.getPath());
        params.putString("Root-Folder", "");
        cb.waitUntilDone(mStore.importDocuments("Outlook Express importer", params, "OE import", null));
        assertEquals("[Unable to open dbx, file = " + new File(oe, "Broken.dbx") + "]", cb.mErrors.toString());
        // Inbox holds three messages, and exactly one of them carries the flagged and unread
        // marks.
        assertEquals("[[$F_Inbox], [$F_Inbox, $M_flagged, $status_unread], [$F_Inbox]]", tags("folder:Inbox").toString());
        assertEquals("[[$F_Inbox/Sub]]", tags("folder:Inbox/Sub").toString());
        assertEquals("Smith;Alice;;;", mStore.getSummary(mStore.resolveToDocids("a@x.example")[0]).getString("N"));
        // The second card, which has no FN, still becomes one contact found by its address.
        assertEquals(1, mStore.resolveToDocids("b@x.example").length);
    }
}
