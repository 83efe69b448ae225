package st.ata.mc.contact;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import st.ata.mc.appl.DocumentStore;
import st.ata.mc.exim.vcf.VCFParser;
import st.ata.mc.exim.vcf.VCard;
import st.ata.mc.exim.vcf.VCardProperty;

/**
 * A contact held as its vCard properties, one field per property name. Two contacts are equal
 * only when they are the same object, so equal cards stay distinct contacts.
 */
public class ContactImpl implements Contact {

    /** The contact's kind: CARD for a person, LIST for a distribution list. */
    public static final String CONTACTTYPE = "X-BLOOMBA-CONTACTTYPE";
    /** The addresses of a list's members, one value each. */
    public static final String LIST_MEMBERS = "X-BLOOMBA-DL";

    /** Fields by property name, in the order they were first asked for. */
    private final Map mFields = new LinkedHashMap();

    /** A contact with one field value per property of the card. */
    public ContactImpl(VCard card) {
        for (Iterator i = card.getProperties().values().iterator(); i.hasNext();) {
            for (Iterator j = ((List) i.next()).iterator(); j.hasNext();) {
                VCardProperty p = (VCardProperty) j.next();
                // Each property is added as a value itself, under its own name.
                getContactField(p.getName()).add(p);
            }
        }
    }

    /**
     * The contact stored as document docid of store (either may be null), read from in: the first
     * vCard in it, after the header block the stored document begins with. The stream is read up
     * to the card's end and left open.
     */
    public ContactImpl(DocumentStore store, String docid, InputStream in) throws IOException {
        this(read(in, docid));
    }

    private static VCard read(InputStream in, String docid) throws IOException {
        VCFParser parser = new VCFParser();
        parser.reset(in);
        VCard card = parser.getNext();
        if (card == null) {
            // A stream without a card fails here, naming docid, even when it is null.
            throw new IOException("No vCard in document " + docid);
        }
        return card;
    }

    public ContactField getContactField(String name) {
        // Asking for a field adds an empty one, which writes no property when saved.
        ContactField f = (ContactField) mFields.get(name);
        if (f == null) {
            f = new ContactField();
            mFields.put(name, f);
        }
        return f;
    }

    public void saveAsVCF(OutputStream out) throws IOException {
        VCard card = new VCard();
        for (Iterator i = mFields.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            FieldValue[] v = ((ContactField) e.getValue()).getValues();
            for (int j = 0; j < v.length; j++) {
                // One property is written per value, field by field, keeping each field's value
                // order.
                card.addProperty(new VCardProperty((String) e.getKey(), v[j].getTypes(), v[j].getParams(), v[j].getValue()));
            }
        }
        card.save(out);
    }
}
