/*
 * Per-document access by docid string. It covers raw and bulk summaries, tag changes with undo and
 * redo, message parts, saving documents, contacts and their vCard export, and calendar events and
 * their recurrences.
 */
package st.ata.mc.appl;

import st.ata.mc.contact.Contact;
import st.ata.mc.error.MailClientException;
import st.ata.util.AList;
import st.ata.util.Text;

public interface DocumentStoreDocuments
{
    public Text getRawSummary(String docid);

    public Text[] getRawSummary(String[] docids);

    public byte[] getBulkSummary(String[] docids);

    /**
     * Both overloads take docids plus tags to add and tags to remove, and the second also takes a
     * user id and a password. Both may throw MailClientException.
     */
    public void modifyTags( String[] docids,
                            String[] adds,
                            String[] removes)
        throws MailClientException;

    public void modifyTags( String[] docids,
                            String[] adds,
                            String[] removes,
                            String userid,
                            String password)
        throws MailClientException;

    public String undo();

    public String redo();

    /**
     * A part is named by an int array rather than a single index. savePartAs and the two-argument
     * getContact take the same docid and part pair.
     */
    public AList getPart(String docid,
                         int[]  part);

    public void savePartAs(String docid,
                           int[]  part,
                           String where);

    public String saveDoc(AList toSave, String[] tags);

    public Contact getContact(String docid);

    public Contact getContact(String docid, int[] part);

    public void deleteContact(String docid);

    public String[] getTags(String docid);

    public String getvCardStreamForContact(String docid);

    public String saveContact(String contactdocid, String where);

    public void deleteEvents(String[] docids);

    public String getRecurrence(String caldocid);

    public void saveRecurrence(String recurrence, String caldocid);

    public int terminateRecurrence(String cvsdocid, String enddate);

    public void saveEventAs( String eventdocid, String where);
  }
