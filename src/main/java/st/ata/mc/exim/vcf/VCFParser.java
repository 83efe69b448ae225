package st.ata.mc.exim.vcf;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import st.ata.mc.doc.SimpleDoc;

/**
 * Reads the vCards (2.1 and 3.0) of a file or stream one by one; text before a BEGIN:VCARD line,
 * such as the header block of a stored contact, is skipped.
 * <p>
 * A line that begins with a space or tab continues the one before: in 2.1 that whitespace stays,
 * in 3.0 it goes. A QUOTED-PRINTABLE value ending in "=" goes on in the next line. Parameters come
 * bare (2.1: TEL;WORK;FAX) or as TYPE= lists (3.0: TEL;TYPE=work,fax); both give the types. A
 * value is split into components at ';'; "\;" is a ';' in a component, and in 3.0 a backslash
 * escapes any character, "\n" being a line break. Values are decoded from quoted-printable and
 * their CHARSET (UTF-8 when none is given).
 */
public class VCFParser {

    private BufferedReader mIn;
    /** The physical line after the last content line, read to see whether it continues it. */
    private String mPeek;
    private int mLine;
    /** The number of the first physical line of the last content line. */
    private int mStart;
    /** Whether the card being read follows the 2.1 rules. */
    private boolean mV21;

    /** Reads the named file from its start. */
    public void reset(String filename) throws IOException {
        reset(new FileInputStream(filename));
    }

    /** Reads in from here on. */
    public void reset(InputStream in) throws IOException {
        close();
        // ISO-8859-1 keeps each byte as one char, so parse can recover the original bytes and
        // decode them by the property's own CHARSET.
        mIn = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
        mLine = 0;
    }

    /**
     * The next card, or null at the end. A card with a line that is no property, or without its
     * END:VCARD, throws an IOException; the next call goes on after it.
     */
    public VCard getNext() throws IOException {
        String line;
        // endsWith, so a line with text before BEGIN:VCARD still starts a card.
        while ((line = nextLine()) != null && !line.trim().toUpperCase().endsWith("BEGIN:VCARD")) {
            // text before the card
        }
        if (line == null) {
            return null;
        }
        VCard card = new VCard();
        // Each card starts under 2.1 rules; lines before its VERSION are unfolded and unescaped by
        // them.
        mV21 = true;
        while ((line = nextLine()) != null && !line.trim().equalsIgnoreCase("END:VCARD")) {
            if (line.trim().length() > 0) {
                VCardProperty p = parse(line);
                if (p.getName().equals("VERSION")) {
                    // Only a version starting with "2" keeps 2.1 rules; any other switches to 3.0
                    // rules for the rest of the card.
                    mV21 = p.getValue()[0].trim().startsWith("2");
                }
                card.addProperty(p);
            }
        }
        // Input ended inside the card; the next call returns null.
        if (line == null) {
            throw new IOException("vCard without END:VCARD at line " + mLine);
        }
        return card;
    }

    public void close() throws IOException {
        if (mIn != null) {
            mIn.close();
        }
        mIn = null;
        // The peeked line goes too, so a reset never continues a line of the old input.
        mPeek = null;
    }

    /** Writes s in UTF-8. */
    public static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }

    /** The next content line, unfolded, or null at the end. */
    private String nextLine() throws IOException {
        String line = read();
        // The first physical line, so an error names where the property began.
        mStart = mLine;
        while (line != null) {
            int colon = line.indexOf(':');
            // A soft line break, only when the part before the colon names QUOTED-PRINTABLE: the
            // '=' is dropped and the next line appended as is, leading whitespace included.
            if (line.endsWith("=") && colon > 0 && line.substring(0, colon).toUpperCase().indexOf("QUOTED-PRINTABLE") >= 0) {
                String next = read();
                // At the end of input the trailing '=' is kept.
                if (next == null) {
                    break;
                }
                line = line.substring(0, line.length() - 1) + next;
            } else {
                // One line is read ahead to see whether it folds; if not, it stays in mPeek for
                // the next read.
                mPeek = read();
                if (mPeek == null || !(mPeek.startsWith(" ") || mPeek.startsWith("\t"))) {
                    break;
                }
                // 2.1 keeps the whitespace, 3.0 drops one character: "NOTE:a" and " b" give
                // "NOTE:a b" in 2.1 and "NOTE:ab" in 3.0.
                line += mPeek.substring(mV21 ? 0 : 1);
                mPeek = null;
            }
        }
        return line;
    }

    /** The next physical line; after a read error, the end. */
    private String read() throws IOException {
        // A peeked line comes first; mLine already counted it.
        String line = mPeek;
        mPeek = null;
        if (line == null && mIn != null) {
            try {
                line = mIn.readLine();
                mLine++;
            } catch (IOException e) {
                // After a read error the reader is closed, so later reads return null.
                close();
                throw e;
            }
        }
        return line;
    }

    private VCardProperty parse(String line) throws IOException {
        List parts = new ArrayList();
        boolean quoted = false;
        int start = 0;
        int colon = -1;
        // Splits at ';' and the first ':' outside double quotes; a ':' inside quotes stays in the
        // parameter, and quotes are removed from each part.
        for (int i = 0; i < line.length() && colon < 0; i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == ';' || c == ':')) {
                parts.add(line.substring(start, i).replace("\"", "").trim());
                start = i + 1;
                if (c == ':') {
                    colon = i;
                }
            }
        }
        String name = parts.isEmpty() ? "" : (String) parts.get(0);
        // a group prefix (item1.EMAIL) is dropped
        name = name.substring(name.lastIndexOf('.') + 1).toUpperCase();
        // A line without a colon or with an empty name fails the card; getNext throws and the next
        // call goes on after it.
        if (colon < 0 || name.length() == 0) {
            throw new IOException("Not a vCard property at line " + mStart + ": " + line);
        }
        List types = new ArrayList();
        Map params = new HashMap();
        boolean qp = false;
        String charset = "UTF-8";
        for (int i = 1; i < parts.size(); i++) {
            String p = (String) parts.get(i);
            int eq = p.indexOf('=');
            // A bare parameter such as WORK counts as a TYPE.
            String pname = eq < 0 ? "TYPE" : p.substring(0, eq).trim().toUpperCase();
            String pvalue = p.substring(eq + 1).trim();
            // Any parameter whose value is QUOTED-PRINTABLE turns decoding on, whether written
            // ENCODING= or bare.
            if (pvalue.equalsIgnoreCase("QUOTED-PRINTABLE")) {
                qp = true;
            } else if (pname.equals("CHARSET")) {
                charset = pvalue;
            } else if (pname.equals("TYPE")) {
                // A 3.0 list such as TYPE=work,fax becomes separate upper-case types.
                types.addAll(Arrays.asList(pvalue.toUpperCase().split(",")));
            } else {
                params.put(pname, pvalue);
            }
        }
        // Back to the bytes as they were in the file, which ISO-8859-1 gives unchanged, before
        // quoted-printable and charset decoding.
        byte[] value = line.substring(colon + 1).getBytes(StandardCharsets.ISO_8859_1);
        if (qp) {
            value = new SimpleDoc.QuotedPrintableInputStream(new ByteArrayInputStream(value)).readAllBytes();
        }
        // An unknown CHARSET name makes new String throw UnsupportedEncodingException, an
        // IOException.
        return new VCardProperty(name, (String[]) types.toArray(new String[types.size()]), params, split(new String(value, charset)));
    }

    /** The components of a value, unescaped by the rules of the card's version. */
    private String[] split(String value) {
        List c = new ArrayList();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // In 2.1 only "\;" is an escape and other backslashes stay; in 3.0 any escaped
            // character is kept, "\n" or "\N" becoming a line break. E.g. "a\;b;c" gives "a;b" and
            // "c".
            if (ch == '\\' && i + 1 < value.length() && (!mV21 || value.charAt(i + 1) == ';')) {
                ch = value.charAt(++i);
                b.append(ch == 'n' || ch == 'N' ? '\n' : ch);
            } else if (ch == ';') {
                c.add(b.toString());
                b.setLength(0);
            } else {
                b.append(ch);
            }
        }
        // The last component is always added, so an empty value gives one empty component.
        c.add(b.toString());
        return (String[]) c.toArray(new String[c.size()]);
    }
}
