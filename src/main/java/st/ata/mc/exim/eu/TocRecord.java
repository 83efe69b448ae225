/*
 * Holds one TOC entry's position and status as decoded by TocFile, plus optional string fields in
 * a Properties object created on first put or toProperties.
 */
package st.ata.mc.exim.eu;

import java.util.Date;
import java.util.Properties;

public class TocRecord {
    Properties mProp = null;

    int mOffset;

    int mLength;

    short mPriority = 3;

    boolean mRead = false;

    boolean mUnread = false;

    boolean mUnsent = false;

    Date mDate = null;

    public TocRecord(int offset, int length) {
        mOffset = offset;
        mLength = length;
    }

    public void put(String field, String value) {
        if (mProp == null)
            mProp = new Properties();
        mProp.put(field, value);
    }

    public int getOffset() {
        return mOffset;
    }

    public int getLength() {
        return mLength;
    }

    public Date getDate() {
        return mDate;
    }

    public String get(String field) {
        return mProp.getProperty(field);
    }

    /**
     * Writes offset and length into the same Properties object used by put and get and returns
     * that object, so a caller's changes affect this record.
     */
    public Properties toProperties() {
        if (mProp == null)
            mProp = new Properties();
        mProp.put("offset", Integer.toString(mOffset));
        mProp.put("length", Integer.toString(mLength));
        return mProp;
    }
}
