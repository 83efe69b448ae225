/*
 * Maps a selector word, possibly abbreviated, to its integer tag. Keywords, tags and minimum
 * prefix lengths are kept in three parallel lists filled in registration order. find scans the
 * lists in that order, so the earliest matching keyword wins, and the built-ins registered in the
 * constructor take precedence over any added later.
 */
package st.ata.mc.search.query;

import java.util.ArrayList;

import st.ata.util.X;

class KeywordRecognizer {

    public KeywordRecognizer() {
        addSelector("after", 1005, 5);
        addSelector("before", 1006, 6);
        addSelector("body", 1007, 1);
        addSelector("collection", 1008, 3);
        addSelector("doctype", 1009, 3);
        addSelector("folder", 1010, 2);
        addSelector("from", 1013, 1);
        addSelector("objectid", 1014, 3);
        addSelector("person", 1018, 1);
        addSelector("subject", 1015, 2);
        addSelector("tag", 1016, 3);
        addSelector("to-cc", 1017, 2);
        // Local zdebug tokens.
        addSelector("zdebug", 1022, 6);
    }

    /**
     * The three appends belong together; skipping one would misalign the parallel lists.
     */
    protected void addSelector(String selector, int tag, int prefixLen) {
        addKeyword(selector);
        addTag(tag);
        addPrefixLength(prefixLen);
    }

    private void addKeyword(String keyword) {
        mKeywords.add(keyword);
    }

    private void addTag(int tag) {
        mTags.add(new Integer(tag));
    }

    private void addPrefixLength(int prefixLen) {
        mPrefixLengths.add(new Integer(prefixLen));
    }

    /**
     * Returns the first keyword for which the input, lowercased character by character, is a
     * prefix at least prefixLength long and no longer than the keyword. For example, "fo" hits
     * folder, while "f" skips folder (which needs 2 characters) and hits from.
     */
    protected int getSelectorIndex(char[] s, int len) {
        for (int i = 0; i < mKeywords.size(); i++) {
            String keyword = (String) mKeywords.get(i);
            final int prefixLength = ((Integer) mPrefixLengths.get(i))
                    .intValue();
            if (prefixLength > len || len > keyword.length()) {
                continue;
            }
            int j;
            for (j = 0; j < len; j++) {
                final char c = Character.toLowerCase(s[j]);
                if (c != keyword.charAt(j)) {
                    break;
                }
            }
            if (j == len) {
                /*
                 * No mismatches found.
                 */
                return i;
            }
        }
        return -1;
    }

    /**
     * Check the keyword table for a match.
     * Return the tag of the matching keyword,
     * -1 on mismatch.
     */
    public int find(char[] s, int len) {
        final int idx = getSelectorIndex(s, len);
        if (idx > -1) {
            return ((Integer) mTags.get(idx)).intValue();
        }
        return -1;
    }

    public void zCheck() {
        X.check(mTags.size() == mKeywords.size());
        X.check(mPrefixLengths.size() == mKeywords.size());
        for (int i = 0; i < mKeywords.size(); i++) {
            X.check(((Integer) mPrefixLengths.get(i)).intValue() <=
                    ((String) mKeywords.get(i)).length());
            // Keywords must be lowercase because input characters are lowercased before
            // comparison.
            X.check(mKeywords.get(i).equals(
                    ((String) mKeywords.get(i)).toLowerCase()));
            X.check(((Integer) mTags.get(i)).intValue() != mBadTag);
            for (int j = 0; j < i; j++) {
                // Tags must be unique, except for the shared selector tags 1011 and 1012.
                X.check(((Integer) mTags.get(i)).intValue() !=
                        ((Integer) mTags.get(j)).intValue() ||
                        ((Integer) mTags.get(i)).intValue() ==
                            1011 ||
                        ((Integer) mTags.get(i)).intValue() ==
                            1012);
            }
        }
    }

    /**
     * Same value that find returns on a miss, so no keyword may use it as its tag.
     */
    protected final int mBadTag = -1;

    protected final ArrayList mKeywords = new ArrayList();
    protected final ArrayList mTags = new ArrayList();
    /*
     * mKeywords[i] matches an input that is a prefix of it and has at
     * least mPrefixLengths[i] characters.
     * For instance "doc" matches doctype, but "d" does not.
     */
    protected final ArrayList mPrefixLengths = new ArrayList();
}
