/*
 * Holds vCard properties grouped by name, each name mapping to a list in the order added, and
 * writes them out as a version 2.1 card. Equality compares names and list sizes, then matches
 * every property to a distinct equal one in the other card's list, ignoring order within a name.
 */
package st.ata.mc.exim.vcf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * VCard containing vCard properties, allows editing 
 * and saving to VCF file format. 
 * 
 */

public class VCard {

    private static final String CRLF = "\r\n";
    private final Map mProps;

    public VCard() {
        mProps = new HashMap();
    }

    /**
     * Appends to the list for the property's name, creating the list on first use.
     */
    public void addProperty(VCardProperty property) {
        String type = property.getName();
        ArrayList l = (ArrayList) mProps.get(type);
        if (l == null) {
            l = new ArrayList();
        }
        l.add(property);
        mProps.put(type, l);
    }

    public String toString() {
        return "VCard properties {" + mProps + "}";
    }

    public void save(OutputStream out) throws IOException {
        VCFParser.write(out, "BEGIN:VCARD" + CRLF);
        // Dropping any stored VERSION property guarantees exactly one 2.1 line, and the card keeps
        // that removal after save.
        removeProperty("VERSION");
        VCFParser.write(out, "VERSION:2.1" + CRLF);
        // Output order follows HashMap key order across names, and the order added within a name.
        VCardProperty[] props = getAllProperties();
        for (int i = 0; i < props.length; i++) {
            VCardProperty prop = props[i];
            prop.save(out);
        }
        VCFParser.write(out, "END:VCARD" + CRLF);
    }

    public VCardProperty[] getProperty(String type) {
        ArrayList l = (ArrayList) mProps.get(type);
        if (l != null) {
            return (VCardProperty[]) l.toArray(new VCardProperty[l.size()]);
        } else {
            // Absent names give null, not an empty array.
            return null;
        }
    }

    public boolean containsProperty(String type) {
        return mProps.containsKey(type);
    }

    public void removeProperty(String type) {
        mProps.remove(type);
    }

    /**
     * Requires the name to be present; the list stays even when emptied, so containsProperty still
     * reports the name.
     */
    public void removeProperty(String type, VCardProperty prop) {
        ArrayList l = (ArrayList) mProps.get(type);
        l.remove(prop);
    }

    private VCardProperty[] getAllProperties() {
        ArrayList l = new ArrayList();
        for (Iterator iter = mProps.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            l.addAll((ArrayList) mProps.get(key));
        }
        return (VCardProperty[]) l.toArray(new VCardProperty[l.size()]);
    }

    /**
     * Returns the live map, so changes made through it alter this card.
     */
    public Map getProperties() {
        return mProps;
    }

    /**
     * Uses only the number of names, which equal cards always share, so it agrees with equals.
     */
    public int hashCode() {
        return mProps.size();

    }

    public boolean equals(Object obj) {
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        }
        VCard card = (VCard) obj;

        if (mProps.size() != card.mProps.size())
            return false;

        for (Iterator iter = mProps.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            ArrayList list1 = (ArrayList) mProps.get(key);
            if (!card.mProps.containsKey(key))
                return false;
            ArrayList list2 = (ArrayList) card.mProps.get(key);

            if (list1.size() != list2.size())
                return false;

            // Records matched positions so that no property in the other list is matched twice:
            // lists [A, B] and [B, A] are equal.
            ArrayList indexes = new ArrayList();
            for (int i = 0; i < list1.size(); i++) {
                VCardProperty self = (VCardProperty) list1.get(i);
                int idx = 0;
                if ((idx = list2.indexOf(self)) == -1 || indexes.contains(new Integer(idx)))
                    return false;

                indexes.add(new Integer(idx));
            }
        }

        return true;
    }
}
