/*
 * Extends the built-in keyword table with selectors read from configuration ALists, each of type
 * tag or term. It keeps two extra lists, tag prefixes and value enums, index-aligned with the base
 * class's keyword list. An index from getSelectorIndex is therefore valid for
 * getCanonicalSelector, getPrefix and getEnum alike. The configured entries are registered once,
 * in the constructor, and logged together in one message.
 */
package st.ata.mc.search.query;

import java.util.ArrayList;
import java.util.logging.Logger;

import st.ata.util.AList;
import st.ata.util.X;

class KeywordExtendedRecognizer extends KeywordRecognizer {

    public KeywordExtendedRecognizer(AList[] selectors) {
        // The base constructor has already registered the built-ins through the three-argument
        // addSelector, which this class does not override, so a null prefix and enum are added for
        // each built-in to keep the lists aligned.
        for (int i = 0; i < mKeywords.size(); i++) {
            mTagPrefix.add(null);
            mEnum.add(null);
        }
        // A null array leaves only the built-in keywords.
        if (selectors == null) {
            return;
        }
        final StringBuffer logStr = new StringBuffer();
        for (int i = 0; i < selectors.length; i++) {
            AList l = selectors[i];
            // type is allowed to be missing.
            String type =
                    (l.getType("type") == 5)
                ? l.getString("type")
                : "tag";
            final String selector = l.getString("name");
            if (type.equals("tag")) {
                // prefix is allowed to be missing.
                final String tagPrefix =
                        (l.getType("prefix") == 5)
                    ? l.getString("prefix")
                    : "";
                // values is allowed to be missing.
                final AList[] values =
                    (l.getType("values") == 129)
                    ? l.getAListArray("values")
                    : new AList[0];
                // a tag selector.  Create an enum[] array if
                // and only if it's really needed.
                final String[] ss;
                // Each value becomes a triple (name, suffix or null, "true" or "false" for
                // negate), so two values give a six-entry array in the layout GenericSelectorQuery
                // reads.
                if (values.length != 0) {
                    ss = new String[values.length * 3];
                    for (int j = 0, k = 0; j < values.length; j++) {
                        AList l2 = values[j];
                        ss[k++] = l2.getString("name");
                        ss[k++] =
                                (l2.getType("suffix") == 5)
                            ? l2.getString("suffix")
                            : null;
                        // Any nonzero negate value counts as true.
                        ss[k++] =
                                (l2.getInt("negate") == 0)
                            ? "false"
                            : "true";
                    }
                } else {
                    ss = null;
                }
                logStr.append(" ::: TAG selector=\"" + selector +
                              "\" prefix=\"" + tagPrefix +
                              "\" enum=");
                if (ss != null) {
                    logStr.append("\"");
                    for (int j = 0; j < ss.length; j++) {
                        logStr.append(":" + ss[j]);
                    }
                    logStr.append("\"");
                } else {
                    logStr.append("null");
                }
                // Every tag selector shares tag 1011 and every term selector shares 1012;
                // KeywordRecognizer.zCheck allows these two tags to repeat.
                addSelector(selector, 1011, tagPrefix, ss);
            } else {
                if (type.equals("term")) {
                    logStr.append(" ::: TERM selector=\"" + selector + "\"");
                    addSelector(selector, 1012, "", null);
                } else {
                    X.fail("Invalid type for selector " + type);
                }
            }
        }
        LOGGER.info("The following extended selectors were registered" +
                 logStr.toString());
    }

    /**
     * An asterisk in the name marks the shortest accepted abbreviation: "stat*us" registers
     * "status" with prefix length 4, so "stat" matches but "sta" does not. Only the first asterisk
     * is removed, and a name without one must be typed in full.
     */
    protected void addSelector(String selector,
                               int tag,
                               String tagPrefix,
                               String[] ss) {
        // Search for a single asterisk.
        int prefixLen;
        final int index = selector.indexOf('*');
        if (index < 0) {
            // Not found.
            prefixLen = selector.length();
        } else if (index > 0) {
            // Found it some place other than the beginning.
            prefixLen = index;
            // Remove the asterisk.
            selector = selector.substring(0, index) +
                       selector.substring(index + 1);
        } else {
            // Found the asterisk at the beginning.
            prefixLen = 0;
            X.fail("no leading *");
        }
        // The extra lists are appended right after the base lists, so index i names the same
        // selector in all of them.
        super.addSelector(selector, tag, prefixLen);
        mTagPrefix.add(tagPrefix);
        mEnum.add(ss);
    }

    public String getCanonicalSelector(int idx) {
        // Returns the full stored name, with any asterisk removed, even when the input was an
        // abbreviation.
        return (String) mKeywords.get(idx);
    }

    public String getPrefix(int idx) {
        return (String) mTagPrefix.get(idx);
    }

    public String[] getEnum(int idx) {
        return (String[]) mEnum.get(idx);
    }

    public void zCheck() {
        super.zCheck();
        X.check(mKeywords.size() == mTagPrefix.size());
        X.check(mEnum.size() == mTagPrefix.size());
    }

    private final ArrayList mTagPrefix = new ArrayList();
    private final ArrayList mEnum = new ArrayList();

    private static final Logger LOGGER =
            Logger.getLogger(KeywordExtendedRecognizer.class.getName());

}
