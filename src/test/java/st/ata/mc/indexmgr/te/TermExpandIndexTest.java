/*
 * Checks the n-gram analyzer and TermExpandIndex. The index takes words in batches, moves them
 * into a lexicon on maintenance, and expands wildcard patterns over the lexicon, later additions
 * and a pending set of words. Also checks how NewLineTermStream splits lexicon bytes into terms.
 */
package st.ata.mc.indexmgr.te;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.mc.index.TermStream;
import st.ata.mc.indexmgr.CheckAbort;
import st.ata.util.Text;

public class TermExpandIndexTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void gramsAreDistinctAndTheSameWherever() {
        NGramAnalyzer three = new NGramAnalyzer(new int[] {3});
        // A text shorter than the gram length gives no grams.
        assertEquals(0, three.analyze(new Text("ab")).length);
        int[] aba = three.analyze(new Text("aba"));
        // ababa yields aba, bab, aba; the duplicate folds, leaving 2.
        assertEquals(2, three.analyze(new Text("ababa")).length);
        assertEquals(1, aba.length);
        // The gram of aba has the same value inside xaba; binarySearch here relies on the result
        // being sorted.
        assertTrue(Arrays.binarySearch(three.analyze(new Text("xaba")), aba[0]) >= 0);
        // With lengths 2 and 3, aaaa gives only aa and aaa, once each.
        assertEquals(2, new NGramAnalyzer(new int[] {2, 3}).analyze(new Text("aaaa")).length);
    }

    private static HashSet texts(String... words) {
        HashSet s = new HashSet();
        for (int i = 0; i < words.length; i++) s.add(new Text(words[i]));
        return s;
    }

    /**
     * Collecting the words in a TreeSet makes the comparison independent of the order expand
     * returns them in.
     */
    private static String expand(TermExpandIndex x, String pattern, HashSet pending) {
        List words = x.expand(new Text(pattern), pending);
        TreeSet s = new TreeSet();
        for (int i = 0; i < words.size(); i++) s.add(words.get(i).toString());
        return s.toString();
    }

    @Test
    public void maintenanceMovesTheBatchesIntoTheLexiconAndExpansionFindsAll() {
        File dir = mTmp.getRoot();
        TermExpandIndex x = new TermExpandIndex(dir);
        HashSet many = texts("meeting", "mate", "meets");
        // 170 words of 6 bytes fill the first block, so "mate" starts the second
        for (int i = 0; i < 170; i++) many.add(new Text("a" + (1000 + i)));
        // Two batches go in before maintenance: 173 words, then 2.
        x.add(many);
        x.add(texts("meetup", "pirate"));
        // The check never aborts, so maintenance runs to its end.
        x.maintenance(new SimpleProtocolProgressListener(), new CheckAbort() {
            public boolean abort() {
                return false;
            }
        });
        // After maintenance the folder holds only these three files.
        assertEquals("[terms.idx.log, terms.idx.pf, terms.lex]", new TreeSet(Arrays.asList(dir.list())).toString());
        x.add(texts("meetings"));
        // meetings was added after maintenance and meeter comes only from the pending set, yet
        // both are found along with the lexicon's words.
        assertEquals("[meeter, meeting, meetings, meets, meetup]", expand(x, "meet*", texts("meeter")));
        assertEquals("[mate, pirate]", expand(x, "*ate", new HashSet()));
        assertEquals("[mate]", expand(x, "ma*", new HashSet()));
        assertEquals("[]", expand(x, "zz*", new HashSet()));
        // The star matches all 176 words: 173 + 2 from the batches plus meetings, with an empty
        // pending set.
        assertEquals(176, x.expand(new Text("*"), Collections.EMPTY_SET).size());
        x.close();
    }

    @Test
    public void aZeroByteEndsATermOfTheLexicon() {
        // A zero byte ends a term as a newline does, so ab and cd come out separate.
        NewLineTermStream terms = new NewLineTermStream(new ByteArrayInputStream("ab\0cd\nef\n".getBytes()), 64);
        assertEquals("ab", terms.get().toString());
        assertEquals("cd", terms.next().toString());
        assertEquals("ef", terms.next().toString());
        // Past the last term, next returns TermStream.MAXTERMSTR.
        assertEquals(TermStream.MAXTERMSTR, terms.next());
    }
}
