package st.ata.mc.contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One value of a contact field, made of components such as the parts of a vCard N or ADR value,
 * with the vCard type parameters (WORK, FAX...) and named parameters it carries.
 */
public class FieldValue {

    /**
     * Holds the reference given by the caller; the array is not copied here or in setValue.
     */
    private String[] mComponents = new String[0];
    private final String[] mTypes;
    private final Map mParams = new HashMap();

    public FieldValue() {
        mTypes = new String[0];
    }

    /**
     * types and params may be null. The params are copied, names upper-cased; a TYPE entry joins
     * the types.
     */
    public FieldValue(String[] types, Map params, String[] components) {
        // Given types come first, then any TYPE parameter values, in the map's iteration order.
        List t = new ArrayList();
        for (int i = 0; types != null && i < types.length; i++) {
            t.add(types[i]);
        }
        // A null params map counts as empty. A TYPE value is added as one type and is not split.
        for (Iterator i = (params == null ? new HashMap() : params).entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String name = ((String) e.getKey()).toUpperCase();
            if (name.equals("TYPE")) {
                t.add(e.getValue());
            } else {
                mParams.put(name, e.getValue());
            }
        }
        mTypes = (String[]) t.toArray(new String[t.size()]);
        // The components array is kept as passed, so later changes to it show through getValue.
        mComponents = components;
    }

    public void setValue(String[] components) {
        mComponents = components;
    }

    /** The components of the value. */
    public String[] getValue() {
        return mComponents;
    }

    /** The type parameters, as WORK and FAX in TEL;WORK;FAX. */
    public String[] getTypes() {
        return mTypes;
    }

    /** The named parameters other than TYPE, by upper-case name. */
    public Map getParams() {
        return mParams;
    }
}
