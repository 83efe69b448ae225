package st.ata.mc.contact;

/**
 * One value of a contact field, made of components such as the parts of a vCard N or ADR value.
 */
public class FieldValue {

    private String[] mComponents;

    public void setValue(String[] components) {
        mComponents = components;
    }
}
