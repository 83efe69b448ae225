/*
 * Writes a mail dbx of three messages with DbxWriter and reads it back through Olex. It checks the
 * item count, each message's flag and its full text, and that the walk then ends with null.
 */
package st.ata.mc.exim.olex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dbx reading rules: the walk of an index tree of several nodes and the message text in
 * chains of blocks.
 */
public class DBXReaderTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void readsATreeOfManyNodesInOrderAndTextsOfManyBlocks() throws Exception {
        // The second mail is 14 + 1100 + 2 = 1116 bytes, so its text spans three 0x200-byte blocks
        // of 512, 512 and 92 bytes.
        String[] mails = {"Subject: a\r\n\r\na\r\n", "Subject: b\r\n\r\n" + "b".repeat(1100) + "\r\n", "Subject: c\r\n\r\nc\r\n"};
        int[] flags = {0x80, 0x20, 0x80080};
        // With one item per node, node(0, 3) puts item 0 in a left child, item 1 in the root and
        // item 2 in a right child, so the reader must walk three nodes to keep the order.
        DbxWriter w = new DbxWriter(false, 1);
        for (int i = 0; i < mails.length; i++) {
            w.mail(flags[i], mails[i]);
        }
        File f = mTmp.newFile();
        w.write(f);
        Olex dbx = new Olex(f);
        assertEquals(3, dbx.itemCount());
        for (int i = 0; i < mails.length; i++) {
            // Messages must come back in the order written, each with the flag stored beside it.
            EmailStruct email = (EmailStruct) dbx.next(Olex.DBX_FLAG_BODY);
            assertEquals(flags[i], email.flag);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            email.writeBody(body);
            assertEquals(mails[i], body.toString("ISO-8859-1"));
        }
        assertNull(dbx.next(Olex.DBX_FLAG_BODY));
    }
}
