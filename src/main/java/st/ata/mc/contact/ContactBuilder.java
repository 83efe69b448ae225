package st.ata.mc.contact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import st.ata.mc.exim.vcf.VCard;

/**
 * Builds a contact from the pieces an address book gives, as vCard properties. Absent pieces may
 * be null or "": a value with nothing in it is left out.
 */
public class ContactBuilder {

    /**
     * The builder starts from an empty card, so fields appear only through the setters.
     */
    private final Contact mContact = new ContactImpl(new VCard());

    /**
     * Adds one value of propName per non-empty value, except ORG, whose values are the
     * components (company, department) of one value. QUOTED-PRINTABLE among the types is dropped:
     * values are encoded as they need when the contact is written.
     */
    public void setVal(String propName, String[] typeParams, Map namedParams, String[] values) {
        String[] t = types(typeParams);
        if (propName.equals("ORG")) {
            // All values become the components of one value; for example, {"company",
            // "department"} gives one ORG with two components.
            if (values != null) {
                add(propName, t, namedParams, values);
            }
        } else {
            for (int i = 0; values != null && i < values.length; i++) {
                // Each value is its own property; add drops the blank ones.
                add(propName, t, namedParams, new String[] {values[i]});
            }
        }
    }

    /** Sets N, in vCard order. */
    public void setName(String family, String given, String middle, String prefix, String suffix) {
        // A name whose parts are all blank adds no N.
        add("N", null, null, new String[] {family, given, middle, prefix, suffix});
    }

    /** Adds an ADR of those types (HOME, WORK...), in vCard order. */
    public void setAddress(String[] params, String pobox, String extended, String street, String locality,
                           String region, String postalCode, String country) {
        add("ADR", types(params), null, new String[] {pobox, extended, street, locality, region, postalCode, country});
    }

    /** Text with its line breaks made CRLF; null stays null. */
    public static String normalize(String text) {
        // \r\n comes first in the pattern, so an existing CRLF is not doubled; for example,
        // "a\nb\r\nc" gives "a\r\nb\r\nc".
        return text == null ? null : text.replaceAll("\r\n|\r|\n", "\r\n");
    }

    public Contact getContact() {
        return mContact;
    }

    /** The types but empty ones and QUOTED-PRINTABLE. */
    private static String[] types(String[] typeParams) {
        List types = new ArrayList();
        for (int i = 0; typeParams != null && i < typeParams.length; i++) {
            if (!isEmpty(typeParams[i]) && !typeParams[i].equals("QUOTED-PRINTABLE")) {
                types.add(typeParams[i]);
            }
        }
        // The result is an empty array, not null, when no types remain.
        return (String[]) types.toArray(new String[types.size()]);
    }

    /** Adds the value when one of its components holds something; null components become "". */
    private void add(String propName, String[] types, Map namedParams, String[] components) {
        boolean empty = true;
        String[] c = new String[components.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = components[i] == null ? "" : components[i];
            // A component of only whitespace counts as empty, but kept components are not trimmed.
            empty &= isEmpty(c[i]);
        }
        if (!empty) {
            // The field is looked up only for a kept value, so a dropped value creates no field.
            mContact.getContactField(propName).add(new FieldValue(types, namedParams, c));
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
