package st.ata.mc.addr;

import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * One mailbox of an address header: an optional display name, a local part and a domain.
 * EmailAddressParser reuses its instance, so callers that keep an address must clone it.
 */
public class EmailAddress implements Cloneable
{
    /** The display name without quotes or escapes; null or empty when there is none. */
    public Text displayName;

    /** The local part as written, quotes included (e.g. "john doe" for a quoted local part). */
    public Text localPart;

    /** The domain, or null/empty for a bare local part such as postmaster. */
    public Text domain;

    /**
     * Returns a copy that owns its bytes, so it stays valid after the parser moves on.
     */
    public Object clone()
    {
        EmailAddress e;
        try {
            e = (EmailAddress) super.clone();
        } catch (CloneNotSupportedException x) {
            throw X.toRTE(x);
        }
        // Each Text is rebuilt from its bytes, so the clone shares no Text with the instance the
        // parser reuses.
        e.displayName = copy(displayName);
        e.localPart = copy(localPart);
        e.domain = copy(domain);
        return e;
    }

    /**
     * Returns an AList with "Address" (local@domain, or the local part alone when there is no
     * domain) and, when there is a display name, "Name".
     */
    public AList getAsAList()
    {
        HashtableAList a = new HashtableAList();
        a.putString("Address", getAddress());
        // Parsed addresses always carry a name Text, possibly empty, so this check decides whether
        // Name appears.
        if (!isEmpty(displayName)) {
            a.putString("Name", displayName.toString());
        }
        return a;
    }

    /**
     * Returns "Name" &lt;local@domain&gt;, or local@domain when there is no display name.
     */
    public String toString()
    {
        if (isEmpty(displayName)) {
            return getAddress();
        }
        StringBuffer sb = new StringBuffer("\"");
        String name = displayName.toString();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Quotes and backslashes are escaped: a name a"b gives "a\"b" <x@y>.
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append("\" <").append(getAddress()).append('>').toString();
    }

    private String getAddress()
    {
        String local = (localPart == null) ? "" : localPart.toString();
        // With no domain the local part stands alone, e.g. postmaster; a null local part gives an
        // empty string.
        return isEmpty(domain) ? local : local + '@' + domain.toString();
    }

    private static boolean isEmpty(Text t)
    {
        return (t == null) || t.isEmpty();
    }

    private static Text copy(Text t)
    {
        if (t == null) {
            return null;
        }
        // An empty Text becomes a new zero-length Text; null stays null.
        byte[] b = isEmpty(t) ? new byte[0] : t.getBytes();
        return new Text(b, 0, b.length);
    }
}
