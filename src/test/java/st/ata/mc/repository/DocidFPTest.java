/*
 * Checks that DocidFP turns each docid into a fingerprint and back unchanged, and that docids one
 * second apart get different fingerprints.
 */
package st.ata.mc.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Random;

import org.junit.Test;

public class DocidFPTest {

    @Test
    public void fingerprintsRoundTripToDocids() {
        DocidFP fp = DocidFP.getDefaultDocidFP();
        Random r = new Random(42);
        long[] fixed = {0, 1, 600000, 1230768000000L, Long.MAX_VALUE, Long.MIN_VALUE, -1};
        // The first seven rounds take the edge values, and the other 10000 draw from a generator
        // seeded with 42, so every run checks the same numbers.
        for (int i = 0; i < fixed.length + 10000; i++) {
            long docid = i < fixed.length ? fixed[i] : r.nextLong();
            assertEquals(docid, fp.getDocid(fp.getFP(docid)));
        }
        assertNotEquals(fp.getFP(1230768000000L), fp.getFP(1230768001000L));
    }
}
