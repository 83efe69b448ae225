/*
 * Parses vCard text with VCFParser and compares the first property of a name in each card, as
 * types, other parameters and value components. The tests show where versions 2.1 and 3.0 read
 * parameters, folded lines, escapes and quoted-printable differently. One test also saves a card
 * and reads it back.
 */
package st.ata.mc.exim.vcf;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The vCard reading rules that differ between 2.1 and 3.0: parameters, folding, escapes and
 * quoted-printable.
 */
public class VCFParserTest {

    /** The first property of that name of each card in text, as "types params components". */
    private static List parse(String text, String name) throws Exception {
        VCFParser p = new VCFParser();
        p.reset(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
        List l = new ArrayList();
        // getNext returns null after the last card, which ends the loop.
        for (VCard c = p.getNext(); c != null; c = p.getNext()) {
            VCardProperty v = c.getProperty(name)[0];
            l.add(Arrays.asList(v.getTypes()) + " " + v.getParams() + " " + Arrays.asList(v.getValue()));
        }
        return l;
    }

    /**
     * Wraps the lines in BEGIN, VERSION and END with CRLF endings; the version line chooses the
     * reading rules.
     */
    private static String card(String version, String lines) {
        return "BEGIN:VCARD\r\nVERSION:" + version + "\r\n" + lines + "\r\nEND:VCARD\r\n";
    }

    @Test
    public void bareAndTypeParamsGiveTheSameTypes() throws Exception {
        // Bare 2.1 parameters, a 3.0 TYPE list and repeated lower-case type parameters behind a
        // group prefix all give the types WORK, FAX. Only the quoted x-a, upper-cased, lands in
        // the params map, with its semicolon kept.
        assertEquals("[[WORK, FAX] {} [1], [WORK, FAX] {} [1], [WORK, FAX] {X-A=b;c} [1]]",
                     parse(card("2.1", "TEL;WORK;FAX:1") + card("3.0", "TEL;TYPE=work,fax:1")
                           + card("3.0", "item1.tel;type=WORK;TYPE=FAX;x-a=\"b;c\":1"), "TEL").toString());
    }

    @Test
    public void foldingAndEscapesFollowTheCardsVersion() throws Exception {
        // In 2.1 the folded line keeps its leading space and only \; is an escape, so the
        // backslash before c stays. In 3.0 the space is dropped and \n, \, and \; are escapes. In
        // both versions an unescaped ; splits components.
        assertEquals("[[] {} [a b\\c;d, e], [] {} [ab\nc,d;e, f]]",
                     parse(card("2.1", "NOTE:a\r\n b\\c\\;d;e") + card("3.0", "NOTE:a\r\n b\\nc\\,d\\;e;f"), "NOTE").toString());
    }

    @Test
    public void quotedPrintableSoftBreaksJoinAndSavedValuesReadBack() throws Exception {
        // In the first card the =\r\n soft break joins the lines and =E9 decodes through the given
        // charset. The second card uses a bare QUOTED-PRINTABLE parameter; its leading ;; give two
        // empty components and =3D gives =.
        String text = card("2.1", "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=ISO-8859-1:caf=E9=0D=0A=\r\nl2")
            + card("2.1", "NOTE;HOME;QUOTED-PRINTABLE:;;1 St=\r\nreet=3D;Town");
        assertEquals("[[] {} [caf\u00e9\r\nl2], [HOME] {} [, , 1 Street=, Town]]", parse(text, "NOTE").toString());
        VCFParser p = new VCFParser();
        p.reset(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Saving writes the value again as quoted-printable but in UTF-8, so é becomes =C3=A9 and
        // the soft break is gone.
        p.getNext().save(out);
        assertEquals("BEGIN:VCARD\r\nVERSION:2.1\r\nNOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:caf=C3=A9=0D=0Al2\r\nEND:VCARD\r\n", out.toString());
        // The saved text reads back to the same value.
        assertEquals("[[] {} [caf\u00e9\r\nl2]]", parse(out.toString(), "NOTE").toString());
    }
}
