package st.ata.mc.indexmgr;

import st.ata.util.Text;

/**
 * Collects the words of indexed documents, from which wildcard patterns are expanded.
 */
public interface TermExpander {
    /** Notes {@code word}, whose term in the everywhere field is {@code everywhereTermFP}. */
    void insert(Text word, int everywhereTermFP);
}
