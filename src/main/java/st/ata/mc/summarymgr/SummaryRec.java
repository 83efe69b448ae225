package st.ata.mc.summarymgr;

import java.util.Date;

import st.ata.util.AList;

/**
 * The summary of one document, as the list view shows it: an AList with "Docid", "Doctype",
 * "Objectid" and "Collection" (Strings), "Date" (Date), "Tags" (int[] tag ids), "Size" (int),
 * and the fields read from the document: for a message "Subject", "Sender", "From" and "To"
 * (AList[] of addresses with "Address" and "Name"), "Attachment", "X-Priority" and "Spam" (int,
 * 1 when the spam check flagged it in "X-Spam-Flag: YES"); for a contact "N", "EMAIL", "TEL", "ORG", "TITLE", "TYPE"; for an RSS item "Link".
 */
public class SummaryRec {

    /**
     * Returned in place of null so callers need no null check; being empty, one shared instance is
     * enough.
     */
    private static final AList[] NO_ALISTS = new AList[0];
    private static final int[] NO_TAGS = new int[0];

    protected final AList mFields;

    public SummaryRec(AList fields) {
        mFields = fields;
    }

    /** The summary's fields; changes show in this record. */
    public AList getAList() {
        return mFields;
    }

    public long getDocid() {
        // Docid is kept as a String; Long.parseLong throws NumberFormatException when it is
        // missing or not a number.
        return Long.parseLong(mFields.getString("Docid"));
    }

    public String getDoctype() {
        return mFields.getString("Doctype");
    }

    public long getObjectid() {
        return Long.parseLong(mFields.getString("Objectid"));
    }

    public String getCollection() {
        return mFields.getString("Collection");
    }

    /** The document's date in milliseconds. */
    public long getDate() {
        Date d = mFields.getDate("Date");
        // A missing date reads as 0, the epoch.
        return d == null ? 0 : d.getTime();
    }

    /** The ids of the document's tags. */
    public int[] getTags() {
        int[] t = mFields.getIntArray("Tags");
        // A document with no tags gets the shared empty array, never null.
        return t != null ? t : NO_TAGS;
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
