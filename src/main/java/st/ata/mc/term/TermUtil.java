/*
 * Gives terms 32-bit fingerprints, using the upper half of a 64-bit fingerprint as Field does, but
 * with no remapping of 0.
 */
package st.ata.mc.term;

import st.ata.util.FPGenerator;
import st.ata.util.Text;

public class TermUtil
{
	private static final FPGenerator fpg = FPGenerator.std32;
	
	private static final Text ALLDOCS_TERM_TXT = new Text("**ALLDOCS**");
	public static final int ALLDOCS_TERM =
		(int) (fpg.fp(ALLDOCS_TERM_TXT.buf, ALLDOCS_TERM_TXT.start, ALLDOCS_TERM_TXT.length()) >> 32);
	

	/**
	 * Seeds the fingerprint with the field's fingerprint, so the result depends on both the field
	 * and the term bytes.
	 */
	public static int fp(int fieldFingerprint, Text term)
	{
		// mix string fingerprint with field fingerprint
		return (int) (fpg.extend(fieldFingerprint, term.buf, term.start, term.length()) >> 32);		
	}


}
