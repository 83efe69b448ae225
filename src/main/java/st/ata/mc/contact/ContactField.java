package st.ata.mc.contact;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of a contact, holding its values in the order they were added.
 */
public class ContactField {

    /**
     * Insertion order becomes the order the values are written as properties.
     */
    private final List mValues = new ArrayList();

    public void add(FieldValue value) {
        mValues.add(value);
    }

    /** The values, in the order they were added; none when the field is empty. */
    public FieldValue[] getValues() {
        // This is a new array each call; changing it does not change the field.
        return (FieldValue[]) mValues.toArray(new FieldValue[mValues.size()]);
    }
}
