package st.ata.mc.indexmgr.te;

import java.util.Arrays;

import st.ata.util.FPGenerator;
import st.ata.util.Text;

/**
 * The distinct n-grams of a text, of the given sizes, as 32-bit fingerprints.
 */
public class NGramAnalyzer {
    private final int[] mGramSizes;

    public NGramAnalyzer(int[] gramSizes) {
        mGramSizes = gramSizes;
    }

    /** The grams of the stream's current block, or null after its last block. */
    public int[] analyze(BlockStream blocks) {
        Text block = blocks.getBlock();
        return block == null ? null : analyze(block);
    }

    /** The grams of {@code text}, ascending. */
    public int[] analyze(Text text) {
        int n = 0;
        for (int i = 0; i < mGramSizes.length; i++) {
            // Math.max gives no grams for a text shorter than the gram size; e.g. a text of length
            // 5 with size 3 gives 3 grams, with size 6 none.
            n += Math.max(0, text.length() - mGramSizes[i] + 1);
        }
        int[] grams = new int[n];
        n = 0;
        for (int i = 0; i < mGramSizes.length; i++) {
            for (int j = text.start; j + mGramSizes[i] <= text.end; j++) {
                grams[n++] = (int) (FPGenerator.std32.fp(text.buf, j, mGramSizes[i]) >>> 32);
            }
        }
        Arrays.sort(grams);
        int distinct = 0;
        // Sorting puts equal grams next to each other, so this keeps the first of each run in
        // place and drops the rest.
        for (int i = 0; i < n; i++) {
            if (distinct == 0 || grams[distinct - 1] != grams[i]) grams[distinct++] = grams[i];
        }
        return Arrays.copyOf(grams, distinct);
    }
}
