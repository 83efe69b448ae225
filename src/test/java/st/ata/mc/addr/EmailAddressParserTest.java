/*
 * Tests EmailAddressParser on a list that mixes a group, a quoted display name holding a comma, a
 * comment in parentheses and a folded line break. After reset, getNext returns one address per
 * call and null at the end. parseAddresses turns the whole list into ALists that carry each
 * Address. Malformed input raises a ParseException with an offset, or an AddressParseException
 * carrying the input.
 */
package st.ata.mc.addr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

import st.ata.mc.error.AddressParseException;
import st.ata.util.AList;

public class EmailAddressParserTest {

    /**
     * The group "Friends:" closes with ';', and a CRLF followed by a space carries the list onto
     * the next line.
     */
    private static final String LIST = "Friends: a@x.org, \"B\" <b@y.org>;,"
        + " \"Doe, John\" <j@x.org>,\r\n john@z.org (John Z)";

    private static void check(EmailAddress e, String name, String local, String domain) {
        assertEquals(name, e.displayName.toString());
        assertEquals(local, e.localPart.toString());
        assertEquals(domain, e.domain.toString());
    }

    @Test
    public void parsesGroupQuotedNameAndComment() throws ParseException {
        EmailAddressParser p = new EmailAddressParser();
        p.reset(LIST);
        check(p.getNext(), "", "a", "x.org");
        check(p.getNext(), "B", "b", "y.org");
        // The comma inside the quotes stays in the name instead of splitting the address.
        check(p.getNext(), "Doe, John", "j", "x.org");
        // The comment in parentheses becomes the display name.
        check(p.getNext(), "John Z", "john", "z.org");
        assertNull(p.getNext());

        AList[] a = p.parseAddresses(LIST);
        assertEquals(4, a.length);
        assertEquals("a@x.org", a[0].getString("Address"));
        assertEquals("b@y.org", a[1].getString("Address"));
        assertEquals("j@x.org", a[2].getString("Address"));
        assertEquals("john@z.org", a[3].getString("Address"));
    }

    @Test
    public void rejectsMalformedLists() {
        EmailAddressParser p = new EmailAddressParser();
        p.reset("a@x.org, \"Doe <j@x.org>");
        try {
            p.getNext();
            p.getNext();
            fail("unterminated quote accepted");
        } catch (ParseException e) {
            assertEquals(9, e.getErrorOffset());
        }
        String bad = "Doe <j@x.org";
        try {
            p.parseAddresses(bad);
            fail("missing '>' accepted");
        } catch (AddressParseException e) {
            // The exception carries the whole string that failed to parse.
            assertEquals(bad, e.getAddress());
        }
    }
}
