package st.ata.mc.contact;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A contact: named fields such as vCard properties, each holding one or more values.
 */
public interface Contact {

    /**
     * The field of that name; one is added to the contact when it has none yet.
     */
    public ContactField getContactField(String name);

    /**
     * Writes the contact as a vCard.
     */
    public void saveAsVCF(OutputStream out) throws IOException;
}
