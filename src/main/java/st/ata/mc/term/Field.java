/*
 * Turns field names into 32-bit fingerprints, taken from the upper half of a 64-bit fingerprint,
 * and reserves 0 for the tag field. isKnown accepts exactly the nine named header and marker
 * fields; it rejects FP_EVERYWHERE and FP_TAG.
 */
package st.ata.mc.term;

import st.ata.util.FPGenerator;
import st.ata.util.Text;

public class Field
{
	/**
	 * fpg and the Text constants are declared above the FP_ fields because static initialisers run
	 * in textual order, and fp would otherwise see them as null.
	 */
	private static final FPGenerator fpg = FPGenerator.std32;

	// field constants
	private static final Text EVERYWHERE = new Text("EVERYWHERE");
	private static final Text FROM = new Text("from");
	private static final Text TO = new Text("to");
	private static final Text CC = new Text("cc");
	private static final Text BCC = new Text("bcc");
	private static final Text SUBJECT = new Text ("subject");
	private static final Text REPLY_TO = new Text ("reply-to");
	/**
	 * Uses the marker constant's text lower-cased.
	 */
	private static final Text DOCTYPE = new Text(TokenizerConstants.DOCTYPE.toString().toLowerCase());
	private static final Text OBJECTID = new Text(TokenizerConstants.OBJECTID.toString().toLowerCase());
	private static final Text COLLECTION = new Text(TokenizerConstants.COLLECTION.toString().toLowerCase());
	
	
	// this value is stored for the tag field	
	// do not change
	public static final int FP_TAG = 0;

	public static final int FP_EVERYWHERE = fp(EVERYWHERE);
	public static final int FP_FROM = fp(FROM);
	public static final int FP_TO = fp(TO);
	public static final int FP_CC = fp(CC);
	public static final int FP_BCC = fp(BCC);
	public static final int FP_SUBJECT = fp(SUBJECT);		
	public static final int FP_REPLY_TO = fp(REPLY_TO);
	public static final int FP_DOCTYPE = fp(DOCTYPE);	
	public static final int FP_OBJECTID = fp(OBJECTID);
	public static final int FP_COLLECTION = fp(COLLECTION);


	public static int fp(Text field)
	{
		int fp = (int) (fpg.fp(field.buf, field.start, field.length()) >> 32);
		// A name whose fingerprint is 0 is remapped to 1, which it then shares with any name that
		// fingerprints to 1.
		if (fp == FP_TAG)
		{
			// must alter
			return 1;
		}
		return fp;
	}

	public static boolean isKnown(int fieldFingerprint)
	{
		if (fieldFingerprint != FP_FROM
			&& fieldFingerprint != FP_TO	
			&& fieldFingerprint != FP_CC
			&& fieldFingerprint != FP_BCC
			&& fieldFingerprint != FP_SUBJECT
			&& fieldFingerprint != FP_REPLY_TO
			&& fieldFingerprint != FP_DOCTYPE
			&& fieldFingerprint != FP_OBJECTID
			&& fieldFingerprint != FP_COLLECTION)			
		{
			return false;
		}
		return true;
	}
}
