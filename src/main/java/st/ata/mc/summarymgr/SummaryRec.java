package st.ata.mc.summarymgr;

import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * The summary of one document, as the list view shows it: its docid, doctype, object id,
 * collection, date and tag ids, and fields read from the document ("Subject", "Size", "From",
 * "To"...).
 */
public class SummaryRec {

    private static final AList[] NO_ALISTS = new AList[0];

    protected final long mDocid;
    protected final String mDoctype;
    protected final long mObjectid;
    protected final String mCollection;
    protected final long mDate;
    protected int[] mTags;
    protected final AList mFields;

    public SummaryRec(long docid, String doctype, long objectid, String collection, long date, int[] tags, AList fields) {
        mDocid = docid;
        mDoctype = doctype;
        mObjectid = objectid;
        mCollection = collection;
        mDate = date;
        mTags = tags;
        mFields = fields != null ? fields : new HashtableAList();
    }

    public long getDocid() {
        return mDocid;
    }

    public String getDoctype() {
        return mDoctype;
    }

    public long getObjectid() {
        return mObjectid;
    }

    public String getCollection() {
        return mCollection;
    }

    /** The document's date in milliseconds. */
    public long getDate() {
        return mDate;
    }

    /** The ids of the document's tags. */
    public int[] getTags() {
        return mTags;
    }

    /** An int field; 0 if the document has none. */
    public int getInt(String key) {
        return mFields.getInt(key);
    }

    /** A String field, or null. */
    public String getString(String key) {
        return mFields.getString(key);
    }

    /** An address-list field ("From", "To"); empty if the document has none. */
    public AList[] getAListArray(String key) {
        AList[] a = mFields.getAListArray(key);
        return a != null ? a : NO_ALISTS;
    }
}
