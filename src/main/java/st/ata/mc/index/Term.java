package st.ata.mc.index;

import st.ata.util.Text;

/**
 * Describes a term by its field, its pattern in plain and lower-case String and Text forms, a
 * fingerprint and a regexp flag.
 */
public interface Term {
	int getField();

	String getPatternString();
	Text getPatternText();

	String getPatternStringLower();
	Text getPatternTextLower();

	int getFingerprint();
	boolean containsRegexp();
}
