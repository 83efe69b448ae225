/*
 * Parses a generated MIME message with CompoundDoc and checks the decoded view: the encoded-word
 * subject, the unfolded To header, the From display name and the date. The multipart body is read
 * through DocStream as a quoted-printable text part and a base64 attachment. The same message
 * feeds DocAttachment for the part list, getFP for a fingerprint, and Tokenizer for the indexed
 * terms. A last test splits an mbox stream with MboxInputStream, where next moves to the following
 * message and reads stop at that message's end.
 */
package st.ata.mc.doc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashSet;

import org.junit.Test;

import st.ata.mc.addr.EmailAddress;
import st.ata.mc.term.Token;
import st.ata.mc.term.TokenListener;
import st.ata.mc.term.Tokenizer;
import st.ata.util.AList;
import st.ata.util.Text;

public class CompoundDocTest {

    static final byte[] ATTACHMENT = new byte[300];
    static {
        // Fills 300 bytes, so the base64 text is 400 characters and the MIME encoder wraps it over
        // several lines.
        for (int i = 0; i < ATTACHMENT.length; i++) ATTACHMENT[i] = (byte) (i * 7);
    }

    static String message(String subject) {
        // To is folded onto a second line, and getFirstHeader must join it back.
        return "From: \"Ann Example\" <ann@example.org>\r\n"
            + "To: bob@example.org,\r\n carol@example.org\r\n"
            + "Subject: " + subject + "\r\n"
            + "Date: Tue, 1 Dec 2026 10:00:00 +0000\r\n"
            + "Content-Type: multipart/mixed; boundary=\"XYZ\"\r\n"
            + "\r\n"
            + "preamble\r\n"
            + "--XYZ\r\n"
            + "Content-Type: text/plain; charset=utf-8\r\n"
            + "Content-Transfer-Encoding: quoted-printable\r\n"
            + "\r\n"
            + "caf=C3=A9 meeting soft=\r\nbreak\r\n"
            + "--XYZ\r\n"
            + "Content-Type: application/octet-stream; name=\"data.bin\"\r\n"
            + "Content-Disposition: attachment; filename=\"report.pdf\"\r\n"
            + "Content-Transfer-Encoding: base64\r\n"
            + "\r\n"
            + Base64.getMimeEncoder().encodeToString(ATTACHMENT) + "\r\n"
            + "--XYZ--\r\n";
    }

    /**
     * Mixes B and Q encoded words in two charsets with a plain word; the first test expects all of
     * it decoded into one string.
     */
    static final String SUBJECT = "=?UTF-8?B?SGVsbG8g?= =?UTF-8?B?d8O2cmxk?= and =?ISO-8859-1?Q?caf=E9_time?=";

    static CompoundDoc parse(String s) throws IOException {
        // ISO-8859-1 maps each char to one byte, so the test text reaches the parser unchanged.
        return new CompoundDoc(new ByteArrayInputStream(s.getBytes("ISO-8859-1")));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[100];
        int n;
        while ((n = in.read(b, 0, b.length)) > 0) out.write(b, 0, n);
        return out.toByteArray();
    }

    @Test
    public void multipartMessageGivesHeadersPartsAndDecodedBodies() throws IOException {
        CompoundDoc doc = parse(message(SUBJECT));
        assertEquals("Hello w\u00f6rld and caf\u00e9 time", doc.getFirstHeader(new Text("Subject")));
        assertEquals("bob@example.org, carol@example.org", doc.getFirstHeader(new Text("To")));
        EmailAddress[] from = doc.getAddresses(new Text("From"), false);
        assertEquals("Ann Example", from[0].displayName.toString());
        assertEquals(1796119200000L, doc.getDate().getTime());
        assertTrue(doc.isMultipart());

        DocStream parts = doc.getBodyParts();
        CompoundDoc text = (CompoundDoc) parts.nextDoc();
        // Each part is itself a CompoundDoc whose single body part is a SimpleDoc holding the
        // decoded body.
        SimpleDoc textBody = (SimpleDoc) text.getBodyParts().nextDoc();
        // The soft line break = CRLF is removed, joining soft and break, and =C3=A9 decodes as
        // UTF-8.
        assertEquals("caf\u00e9 meeting softbreak", new String(readAll(textBody.getBody()), "UTF-8"));
        CompoundDoc attachment = (CompoundDoc) parts.nextDoc();
        // The filename comes from Content-Disposition, not from the name parameter data.bin.
        assertEquals("report.pdf", attachment.getFilename());
        assertEquals(2, attachment.getDispositionType());
        SimpleDoc attBody = (SimpleDoc) attachment.getBodyParts().nextDoc();
        assertArrayEquals(ATTACHMENT, readAll(attBody.getBody()));
        // null marks the end; the preamble and the closing boundary give no part.
        assertNull(parts.nextDoc());
        doc.close();

        // A fresh parse is needed because doc was closed. The text part is listed under the
        // generated name ATT0.txt, and the attachment as part 1.
        AList[] info = new DocAttachment(parse(message(SUBJECT)), true).getPartsAsAList();
        assertEquals(2, info.length);
        assertEquals("ATT0.txt", info[0].getString("Filename"));
        assertEquals("1", info[1].getString("Part"));
        assertEquals("report.pdf", info[1].getString("Filename"));
        assertEquals("attachment", info[1].getString("Disposition-Type"));
    }

    @Test
    public void fingerprintFollowsHeadersAndBody() throws IOException {
        int fp = parse(message(SUBJECT)).getFP();
        assertEquals(fp, parse(message(SUBJECT)).getFP());
        // Only the subject differs here, so the fingerprint depends on the headers.
        assertNotEquals(fp, parse(message("other")).getFP());
    }

    @Test
    public void tokenizerSeesHeadersBodiesAndFileNames() throws IOException {
        final HashSet terms = new HashSet();
        Tokenizer t = new Tokenizer(new TokenListener() {
            // Only term tokens are kept, lowercased, whatever field they came from.
            public void accept(Token tk) {
                if (tk.type == Token.TT_TERM) terms.add(tk.name.toString().toLowerCase());
            }

            public int accept(Token[] tks, int size) {
                // The batch form forwards each token to the single form and returns the count it
                // was given.
                for (int i = 0; i < size; i++) accept(tks[i]);
                return size;
            }
        });
        t.tokenize(parse(message(SUBJECT)), "1", "message/rfc822", "1", "default");
        assertTrue(terms.toString(), terms.contains("meeting"));
        assertTrue(terms.contains("softbreak"));
        assertTrue(terms.contains("hello"));
        assertTrue(terms.contains("carol"));
        assertTrue(terms.contains("report"));
        // Text before the first boundary is not tokenized.
        assertFalse(terms.contains("preamble"));
    }

    @Test
    public void mboxSplitsAtFromLinesOnly() throws IOException {
        // A line starting with >From inside a body is no separator; the second separator carries
        // ???@??? as its sender.
        String mbox = "From ann@example.org Tue Dec  1 10:00:00 2026\n"
            + "Subject: one\n\nfirst body\n>From the quoted line\n\n"
            + "From ???@??? Tue Dec  1 11:00:00 2026\n"
            + "Subject: two\n\nsecond body\n";
        MboxInputStream in = new MboxInputStream(new ByteArrayInputStream(mbox.getBytes("US-ASCII")));
        assertTrue(in.next());
        // mark and reset work inside the current message after next.
        in.mark(Integer.MAX_VALUE);
        assertEquals('S', in.read());
        in.reset();
        // The >From line is kept as it is, and the stream ends before the next From line.
        assertEquals("Subject: one\n\nfirst body\n>From the quoted line\n\n", new String(readAll(in), "US-ASCII"));
        assertTrue(in.next());
        assertEquals("Subject: two\n\nsecond body\n", new String(readAll(in), "US-ASCII"));
        assertFalse(in.next());
    }
}
