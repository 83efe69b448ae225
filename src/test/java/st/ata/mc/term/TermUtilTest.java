/*
 * Checks field fingerprints against the named constants and that a term fingerprint builds on its
 * field's fingerprint, differing by field and by text.
 */
package st.ata.mc.term;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import st.ata.util.FPGenerator;
import st.ata.util.Text;

public class TermUtilTest {

    @Test
    public void termFingerprintExtendsTheFieldFingerprint() {
        int from = Field.fp(new Text("from"));
        assertEquals(Field.FP_FROM, from);
        assertTrue(Field.isKnown(from));
        assertFalse(Field.isKnown(Field.FP_EVERYWHERE));
        // The term fingerprint equals the upper 32 bits of std32's 64-bit fingerprint of the field
        // name followed by the text, here "fromalice".
        assertEquals((int) (FPGenerator.std32.fp("fromalice") >> 32), TermUtil.fp(from, new Text("alice")));
        assertNotEquals(TermUtil.fp(Field.FP_FROM, new Text("alice")), TermUtil.fp(Field.FP_TO, new Text("alice")));
        assertNotEquals(TermUtil.fp(from, new Text("alice")), TermUtil.fp(from, new Text("alicf")));
    }
}
