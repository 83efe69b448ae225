/*
 * Reads a text file of bracketed structures one character at a time and builds contact and
 * mailing-list records from it. parse dispatches on top-level characters. '<' blocks fill
 * mDefinitions (id to field name) when they carry the inner (a=c) marker, and mFieldData (id to
 * value) otherwise. '{' and '@' blocks hold '[' records, and "//" starts a comment. parseRecord
 * resolves each cell through those two maps while reading, so definitions must come before the
 * records that use them, and stores values by reflection into public "m"-prefixed fields. After
 * parse, getContacts and getMailingLists return the results.
 */
package st.ata.mc.exim.ns;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class MABParser {
    private final FileReader mab;
    /**
     * Count of characters read so far, used only for the offset in skipTill's error message.
     */
    private int mTotalConsumed;
    /**
     * mLastRead and mPrevRead hold the last two characters read. "//" comments are detected by a
     * '/' whose predecessor was '/'. parseRecord checks mLastRead to learn which sentinel stopped
     * skipTill.
     */
    private int mLastRead;
    private int mPrevRead;
    /**
     * Contacts keyed by lowercased record key; MailingList.addAddress lowercases addresses so they
     * match these keys.
     */
    private final HashMap mRecords;
    /**
     * Mailing lists keyed by the record key exactly as written.
     */
    private final HashMap mLists;
    /**
     * Field ids mapped to field names, filled only from namespaces flagged global.
     */
    private HashMap mDefinitions;
    /**
     * Value ids mapped to values, filled from all other namespaces.
     */
    private HashMap mFieldData;
    /**
     * Type codes compared with the text between '^' and '(' in a record header.
     */
    public final static String TYPE_CARD = "80";
    public final static String TYPE_LIST = "81";
    private static String DATA = "82";

    public MABParser(String mab) throws FileNotFoundException {
        this.mab = new FileReader(mab);
        mTotalConsumed = 0;
        mLastRead = -1;
        mPrevRead = -1;
        mRecords = new HashMap();
        mLists = new HashMap();
        mDefinitions = new HashMap();
        mFieldData = new HashMap();
    }

    private void setGlobals(HashMap src) {
        copy(src, mDefinitions);
    }

    /**
     * A null source or destination is ignored. Keys already in dest are overwritten by later
     * namespaces.
     */
    private static void copy(HashMap src, HashMap dest) {
        if (src == null || dest == null)
            return;
        Iterator iter = src.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            dest.put(key, src.get(key));
        }
    }

    /**
     * Order follows HashMap iteration, not the order of records in the file.
     */
    public Record[] getContacts() {
        Record[] rec = new Record[mRecords.size()];
        Iterator itr = mRecords.entrySet().iterator();
        int i = 0;
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            rec[i++] = (Record) entry.getValue();
        }
        return rec;
    }

    /**
     * setList resolves each list's addresses against mRecords at this moment, so it gives complete
     * results only after parse has read every contact.
     */
    public Record[] getMailingLists() {
        Record[] lists = new Record[mLists.size()];
        Iterator itr = mLists.entrySet().iterator();
        int i = 0;
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            MailingList ml = (MailingList) entry.getValue();
            ml.setList();
            lists[i++] = ml;
        }
        return lists;
    }

    /**
     * Runs until isEOF reports the end. Characters other than the four dispatched ones, such as
     * whitespace and the text between blocks, are read and dropped.
     */
    public void parse() throws IOException {
        HashMap ns;
        while (true) {
            if (isEOF())
                return;
            int r = read();
            switch (r) {
            case '/':
                // The first '/' does nothing. The second sees '/' in mPrevRead and discards the
                // rest of the line.
                if (mPrevRead == '/') {
                    // comment
                    skipTill('\n');
                }
                break;
            case '<':
                // namespace
                ns = parseNameSpace();
                // The same global test appears in parseIncrementalChange. parseCollection sends
                // every namespace to mFieldData.
                if (ns.containsKey("global")) {
                    setGlobals(ns);
                } else {
                    copy(ns, mFieldData);
                }
                break;
            case '@':
                // incremental changes
                skipTill('@');
                parseIncrementalChange();
                break;
            case '{':
                // container start.
                parseCollection();
                break;
            }
        }
    }

    private static void print(HashMap rec) {
        Iterator iter = rec.keySet().iterator();
        while (iter.hasNext()) {
            System.out.println(rec.get(iter.next()));
        }
    }

    /**
     * Called after '{' has been consumed; it returns once the matching '}' is read. A nested '{'
     * is skipped up to the next '}' and its contents ignored. Hitting end of input here throws
     * EOFException from read.
     */
    private void parseCollection() throws IOException {
        int read;
        while (true) {
            if ((read = read()) == '}')
                return; // collection end.
            switch (read) {
            case '/':
                if (mPrevRead == '/') {
                    // comment
                    skipTill('\n');
                }
                break;
            case '[':
                // record
                parseRecord();
                break;
            case '<':
                // namespace
                copy(parseNameSpace(), mFieldData);
                break;
            case '{':
                // nested collection
                skipTill('}');
            }
        }
    }

    /**
     * Incremental changes start and end with a '@'
     */
    private void parseIncrementalChange() throws IOException {
        while (true) {
            int read;
            // Reaching '@' ends the body, and skipTill then consumes the trailer up to another
            // '@'.
            if ((read = read()) == '@') {
                skipTill('@');
                return;
            }
            switch (read) {
            case '/':
                if (mPrevRead == '/') {
                    // comment
                    skipTill('\n');
                }
                break;
            case '[':
                // record
                parseRecord();
                break;
            case '<':
                // namespace
                HashMap ns = parseNameSpace();
                if (ns.containsKey("global")) {
                    setGlobals(ns);
                } else {
                    copy(ns, mFieldData);
                }
                break;
            }
        }
    }

    /**
     * Called after '[' has been consumed. An empty record "[]" returns null at once. A key with a
     * leading '-' has merge off: the record is built fresh instead of reusing one already stored
     * under that key. Without a ':' type section the record stays a contact, whatever the merge
     * flag. The finished record replaces any entry under its key.
     */
    private Record parseRecord() throws IOException {
        boolean merge = false;
        Record cr = new ContactRecord();
        // get the key
        String key = skipTill(new char[] { ':', '(', ']' });
        if (mLastRead == ']') {
            return null;
        }
        merge = !key.startsWith("-");
        if (!merge)
            key = key.substring(1);
        String type = null;
        String kp;
        String fname;
        String value;
        // r holds the sentinel that ended the key, so the first pass through the switch handles
        // the header's ':' or '('.
        int r = mLastRead;
        do {
            switch (r) {
            case '/':
                if (mPrevRead == '/') {
                    // comment
                    skipTill('\n');
                }
                break;
            case ':':
                skipTill('^');
                // For a header such as ":^80(", skipTill('^') drops up to '^' and the type reads
                // "80"; the '(' is consumed here, so falling through reads the first cell
                // directly.
                type = skipTill('(').trim();
                if (type.equals(TYPE_CARD)) {
                    if (merge) {
                        Record rec = (Record) mRecords.get(key.toLowerCase());
                        cr = (rec != null) ? rec : new ContactRecord();
                    } else {
                        cr = new ContactRecord();
                    }
                } else if (type.equals(TYPE_LIST)) {
                    if (merge) {
                        Record rec = (Record) mLists.get(key);
                        cr = (rec != null) ? rec : new MailingList();
                    } else {
                        cr = new MailingList();
                    }
                } else {
                    // Any other type code discards the rest of the record, and nothing is stored.
                    skipTill(']');
                    return null;
                }
                // fall thru
            case '(':
                kp = skipTill(')');
                int idx = kp.indexOf('=');
                // Cell "^83=foo": '=' sits at 3, so link is "83" and the literal value is "foo".
                // Cell "^83^84": the second '^' sits at 3, so link is "83" and the value is looked
                // up in mFieldData under "84".
                if (idx != -1) {
                    String link = kp.substring(1, idx).trim();
                    fname = (String) mDefinitions.get(link);
                    value = kp.substring(idx + 1).trim();
                } else {
                    idx = kp.indexOf('^');
                    idx = kp.indexOf('^', idx + 1);
                    String link = kp.substring(1, idx).trim();
                    fname = (String) mDefinitions.get(link);
                    String localLink = kp.substring(idx + 1).trim();
                    value = (String) mFieldData.get(localLink);
                    if (value == null)
                        value = (String) mFieldData.get(localLink);
                }
                // fname is the name mDefinitions gives for the link, so cells whose ids were not
                // defined earlier reach setField with a null name.
                setField(cr, fname, value);
                break;
            }
            // Characters between cells fall through the switch untouched; the loop ends at the
            // record's ']'.
            r = read();
        } while (r != ']');
        if (cr != null) {
            if (cr.getType().equals(TYPE_CARD))
                mRecords.put(key.toLowerCase(), cr);
            else if (cr.getType().equals(TYPE_LIST))
                mLists.put(key, cr);
        }
        return cr;
    }

    /**
     * Writes value into the public field "m" + fname found by reflection, including the inherited
     * mRecordKey. On a list, names starting with "Address" are appended to the address vector
     * instead. Reflection failures, such as no matching field, print a stack trace and the cell is
     * dropped.
     */
    private void setField(Record rec, String fname, String value) {
        String type = rec.getType();
        if (type.equals(TYPE_CARD) || !fname.startsWith("Address")) {
            try {
                rec.getClass().getField("m" + fname).set(rec, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals(TYPE_LIST)) {
            ((MailingList) rec).addAddress(value);
        }
    }

    /**
     * Called after '<' has been consumed. Example: "<<(a=c)>(83=FirstName)>" returns {global="",
     * 83="FirstName"}. Input that ends before the closing '>' throws RuntimeException.
     */
    private HashMap parseNameSpace() throws IOException {
        HashMap map = new HashMap();
        int r = -1;
        String kp;
        int idx;
        String key;
        String value;
        while (isEOF() == false) {
            r = read();
            switch (r) {
            case '>':
                return map;
            case '(':
                kp = skipTill(')');
                idx = kp.indexOf('=');
                key = kp.substring(0, idx).trim();
                value = kp.substring(idx + 1).trim();
                map.put(key, value);
                break;
            case '<':
                String s = skipTill('>').trim();
                if (s.equals("(a=c)")) {
                    map.put("global", "");
                }
                break;
            }
        }
        throw new RuntimeException("Bad format");
    }

    private String skipTill(char c) throws IOException {
        return skipTill(new char[] { c });
    }

    /**
     * Returns the characters read before the first of the sentinels. The sentinel itself is
     * consumed but left out, and mLastRead shows which one matched. If no sentinel is found,
     * EOFException reports the offset where the search began.
     */
    private String skipTill(char[] c) throws IOException {
        StringBuffer s = new StringBuffer();
        int offset = mTotalConsumed, i;
        while (!isEOF()) {
            int r = read();
            for (i = 0; i < c.length; i++) {
                if (r == c[i])
                    return s.toString();
            }
            s.append((char) r);
        }
        throw new EOFException(new StringBuffer().append("Unable to find [").append(new String(c)).append(
                "] sentinels").append(" starting from offset").append(offset).toString());
    }

    /**
     * Shifts the two-character history and counts the character. At end of stream it throws
     * EOFException instead of returning -1, so callers never see -1.
     */
    private int read() throws IOException {
        int c = mab.read();
        if (c != -1) {
            mTotalConsumed++;
            mPrevRead = mLastRead;
            mLastRead = c;
            return c;
        }
        throw new EOFException();
    }

    /**
     * Based on ready(), so a reader with nothing immediately available counts as ended. An
     * IOException is reported as not ended.
     */
    private boolean isEOF() {
        try {
            return !mab.ready();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Parses the file named by the first argument and prints nothing.
     */
    public static void main(String[] args) throws IOException {
        new MABParser(args[0]).parse();
    }

    /**
     * Common base holding the type code. getObject reads the public field "m" + name by reflection
     * and returns null when no such field can be read.
     */
    static abstract class Record {
        protected final String mType;
        public String mRecordKey;

        public Record(String type) {
            mType = type;
        }

        public String getType() {
            return mType;
        }

        public String getValue(String name) {
            return (String) getObject(name);
        }

        public Object getObject(String name) {
            try {
                return getClass().getField("m" + name).get(this);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * An inner (non-static) class, so getAddresses can look up contacts in the enclosing parser's
     * mRecords.
     */
    private class MailingList extends Record {
        public MailingList() {
            super(TYPE_LIST);
        }

        public void setList() {
            mList = getAddresses();
        }

        public String mListName;
        public String mListNickName;
        public String mLowercaseListName;
        public String mListDescription;
        public String mListTotalAddresses;
        public String[] mList;
        private Vector mAddresses = new Vector();

        // lowercased to match the keys in mRecords
        public void addAddress(String addr) {
            mAddresses.add(addr.toLowerCase());
        }

        private String[] getAddresses() {
            // The total is parsed as hexadecimal and capped at the number collected: "0A" with 7
            // addresses gives 7 entries.
            int size = Integer.parseInt(mListTotalAddresses, 16);
            size = Math.min(size, mAddresses.size());
            String[] ret = new String[size];
            for (int i = 0; i < ret.length; i++) {
                // Each address is a contact key. A key with no matching contact gives a null
                // entry.
                ContactRecord rec = (ContactRecord) mRecords.get((String) mAddresses.get(i));
                ret[i] = (rec != null) ? rec.mPrimaryEmail : null;
            }
            return ret;
        }

        /**
         * Addresses are resolved again on every call rather than read from mList.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            print(sb, "ListName", mListName);
            print(sb, "ListNickName", mListNickName);
            print(sb, "Description", mListDescription);
            print(sb, "RecordKey", mRecordKey);
            String[] addresses = getAddresses();
            for (int i = 0; i < addresses.length; i++) {
                print(sb, new StringBuffer().append("Address").append(i + 1).toString(), addresses[i]);
            }
            return sb.toString();
        }
    }

    /**
     * Null values are omitted; others appear as "[name=value]" on their own line.
     */
    private static void print(StringBuffer sb, String name, String value) {
        if (value != null)
            sb.append(new StringBuffer().append("[").append(name).append("=").append(value).append("]\n").toString());
    }

    /**
     * Holds one field per possible field name. A definition name must match "m" + name exactly,
     * case included, for setField to store its value.
     */
    private static class ContactRecord extends Record {
        public String mFirstName;
        public String mLastName;
        public String mDisplayName;
        public String mNickName;
        public String mPrimaryEmail;
        public String mLowercasePrimaryEmail;
        public String mSecondEmail;
        public String mPreferMailFormat;
        public String mWorkPhone;
        public String mHomePhone;
        public String mFaxNumber;
        public String mPagerNumber;
        public String mCellularNumber;
        public String mHomeAddress;
        public String mHomeAddress2;
        public String mHomeCity;
        public String mHomeState;
        public String mHomeZipCode;
        public String mHomeCountry;
        public String mWorkAddress;
        public String mWorkAddress2;
        public String mWorkCity;
        public String mWorkState;
        public String mWorkZipCode;
        public String mWorkCountry;
        public String mJobTitle;
        public String mDepartment;
        public String mCompany;
        public String mWebPage1;
        public String mWebPage2;
        public String mBirthYear;
        public String mBirthMonth;
        public String mBirthDay;
        public String mCustom1;
        public String mCustom2;
        public String mCustom3;
        public String mCustom4;
        public String mNotes;
        public String mLastModifiedDate;
        public String mAddrCharSet;
        public String mLastRecordKey;

        public ContactRecord() {
            super(TYPE_CARD);
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            print(sb, "FirstName", mFirstName);
            print(sb, "LastName", mLastName);
            print(sb, "DisplayName", mDisplayName);
            print(sb, "NickName", mNickName);
            print(sb, "PrimaryEmail", mPrimaryEmail);
            print(sb, "LowercasePrimaryEmail", mLowercasePrimaryEmail);
            print(sb, "SecondEmail", mSecondEmail);
            print(sb, "PreferMailFormat", mPreferMailFormat);
            print(sb, "WorkPhone", mWorkPhone);
            print(sb, "HomePhone", mHomePhone);
            print(sb, "FaxNumber", mFaxNumber);
            print(sb, "PagerNumber", mPagerNumber);
            print(sb, "CellularNumber", mCellularNumber);
            print(sb, "HomeAddress", mHomeAddress);
            print(sb, "HomeAddress2", mHomeAddress2);
            print(sb, "HomeCity", mHomeCity);
            print(sb, "HomeState", mHomeState);
            print(sb, "HomeZipCode", mHomeZipCode);
            print(sb, "HomeCountry", mHomeCountry);
            print(sb, "WorkAddress", mWorkAddress);
            print(sb, "WorkAddress2", mWorkAddress2);
            print(sb, "WorkCity", mWorkCity);
            print(sb, "WorkState", mWorkState);
            print(sb, "WorkZipCode", mWorkZipCode);
            print(sb, "WorkCountry", mWorkCountry);
            print(sb, "JobTitle", mJobTitle);
            print(sb, "Department", mDepartment);
            print(sb, "Company", mCompany);
            print(sb, "WebPage1", mWebPage1);
            print(sb, "WebPage2", mWebPage2);
            print(sb, "BirthYear", mBirthYear);
            print(sb, "BirthMonth", mBirthMonth);
            print(sb, "BirthDay", mBirthDay);
            print(sb, "Custom1", mCustom1);
            print(sb, "Custom2", mCustom2);
            print(sb, "Custom3", mCustom3);
            print(sb, "Custom4", mCustom4);
            print(sb, "Notes", mNotes);
            print(sb, "LastModifiedDate", mLastModifiedDate);
            print(sb, "RecordKey", mRecordKey);
            print(sb, "AddrCharSet", mAddrCharSet);
            print(sb, "LastRecordKey", mLastRecordKey);
            return sb.toString();
        }
    }
}
