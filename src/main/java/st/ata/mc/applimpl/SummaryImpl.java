/*
 * Wraps a stored summary record as a read-only view of one document's fields. The record's numeric
 * tag ids are resolved into tag strings once, at construction, through the repository. Typed
 * getters read straight from the record by field name. A static table, filled in the static
 * initializer, maps each known field name to a DT_ code, so callers can ask getType which getter
 * suits a key. Among the keyed getters, only Tags yields a string array and only Date yields a
 * date; other keys fall back to empty results or an exception.
 */
package st.ata.mc.applimpl;

import java.util.HashMap;

import st.ata.mc.repository.Repository;
import st.ata.mc.summarymgr.SummaryRec;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class SummaryImpl {

    /**
     * Shared empty results returned for keys this view does not carry; one instance of each serves
     * every SummaryImpl.
     */
    private final static String[] EMPTY = new String[0];
    private final static AList EMPTY_LIST = new HashtableAList();
    /**
     * Table from field name to DT_ code, filled once by the static initializer and only read
     * afterwards.
     */
    private final static HashMap MAP = new HashMap();
    private final SummaryRec mSummary;
    /**
     * Tag strings resolved from the record's tag ids at construction; entries may be null, which
     * isDeleted skips.
     */
    private final String[] mTags;

    private final static String DATE = "Date";
    private final static String ATTACHMENT = "Attachment";
    private final static String TAGS = "Tags";
    private final static String SIZE = "Size";
    private final static String SPAM = "Spam";
    private final static String PRIORITY = "X-Priority";
    private final static String DOCID = "Docid";
    private final static String SUBJECT = "Subject";
    private final static String SENDER = "Sender";
    private static final String FROM = "From";
    private static final String TO = "To";
    private static final String NAME = "N";
    private static final String EMAIL = "EMAIL";
    private static final String TEL = "TEL";
    private static final String ORG = "ORG";
    private static final String TITLE = "TITLE";
    private static final String TYPE = "TYPE";
    private static final String LINK = "Link";

    /**
     * Codes returned by getType; DT_UNKNOWN is the answer for any key absent from MAP.
     */
    public final static int DT_UNKNOWN = 0;
    public final static int DT_INT = 1;
    public final static int DT_DATE = 2;
    public final static int DT_STRING = 3;
    public final static int DT_ALIST = 4;
    public final static int DT_STRING_VECTOR = 5;
    public final static int DT_ALIST_VECTOR = 6;


    public SummaryImpl(SummaryRec rec, Repository rep) {
        mSummary = rec;
        int[] tagids = mSummary.getTags();
        // Resolved eagerly, so getTags and isDeleted never go back to the repository.
        mTags = rep.getTagStrings(tagids);
    }

    public long getDate() {
        return mSummary.getDate();
    }

    public String getDocid() {
        // The record's docid is converted to its decimal string, e.g. 42 becomes "42".
        return String.valueOf(mSummary.getDocid());
    }

    public String getDoctype() {
        return mSummary.getDoctype();
    }

    public int getSize() {
        return mSummary.getInt(SIZE);
    }

    public String getSubject() {
        return mSummary.getString(SUBJECT);
    }

    public boolean isDeleted() {
        for (int i = 0; i < mTags.length; i++) {
            String tag = mTags[i];
            if (tag != null) {
                // A document counts as deleted when any one of its tags is exactly $F_Deleted, the
                // tag TagStrategy.addFolders produces for a folder of common type 4.
                if (mTags[i].equals("$F_Deleted")) return true;
            }
        }
        return false;
    }


    public AList[] getAListArray(String key) {
        return mSummary.getAListArray(key);
    }

    public boolean hasAttachments() {
        // Any positive Attachment count gives true; zero or a negative value gives false.
        return mSummary.getInt(ATTACHMENT) > 0;
    }

    public String[] getStringArray(String key) {
        if (key.equals(TAGS)) return getTags();
        else {
            return EMPTY;
        }
    }

    public int getType(String key) {
        Object type = MAP.get(key);
        // Values were stored as Integer objects, so the cast always matches; e.g. Size gives
        // DT_INT and From gives DT_ALIST_VECTOR.
        if (type != null) return ((Integer) type).intValue();
        else
            return DT_UNKNOWN;
    }

    public int getInt(String key) {
        return mSummary.getInt(key);
    }

    public String getString(String key) {
        return mSummary.getString(key);
    }

    public AList getAList(String key) {
        return EMPTY_LIST;
    }

    public long getDate(String key) {
        // Only the Date key is answered; any other key throws a RuntimeException naming it.
        if (key.equals(DATE)) return getDate();
        else
            throw new RuntimeException("Unknown key " + key);
    }

    public String[] getTags() {
        // Returns the internal array itself, so writes by a caller change what isDeleted later
        // sees.
        return mTags;
    }

    static {
        // Registers each known field name with its DT_ code; a key not listed here gets DT_UNKNOWN
        // from getType.
        MAP.put(SIZE, new Integer(DT_INT));
        MAP.put(SPAM, new Integer(DT_INT));
        MAP.put(PRIORITY, new Integer(DT_INT));
        MAP.put(ATTACHMENT, new Integer(DT_INT));
        MAP.put(DATE, new Integer(DT_DATE));
        MAP.put(DOCID, new Integer(DT_STRING));
        MAP.put(SUBJECT, new Integer(DT_STRING));
        MAP.put(SENDER, new Integer(DT_STRING));
        MAP.put(TAGS, new Integer(DT_STRING_VECTOR));
        MAP.put(FROM, new Integer(DT_ALIST_VECTOR));
        MAP.put(TO, new Integer(DT_ALIST_VECTOR));
        MAP.put(NAME, new Integer(DT_STRING));
        MAP.put(EMAIL, new Integer(DT_STRING));
        MAP.put(TEL, new Integer(DT_STRING));
        MAP.put(ORG, new Integer(DT_STRING));
        MAP.put(TITLE, new Integer(DT_STRING));
        MAP.put(TYPE, new Integer(DT_STRING));
        MAP.put(LINK, new Integer(DT_STRING));
    }
}
