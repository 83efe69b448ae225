package st.ata.mc.repository;

import st.ata.util.Math32;

/**
 * A class that mediates between integral numbers starting at zero and
 * a 64-bit fingerprint distributed over a wide number scope, which makes
 * it difficult to know all of the docids beforehand.
 *
 **/
public class DocidFP {
	final long mS;
	/**
	 * Invertible 2x2 matrix applied to the two 32-bit halves; mInverse must undo it exactly or
	 * getDocid will not give back the docid.
	 */
	final int[] mMatrix;
	final int[] mInverse;

	final static long DEFAULT_S = (185382491833009L);
	final static int[] DEFAULT_MATRIX = {11, 26, 34, 19};
	static DocidFP DEFAULT_DOCIDFP = new DocidFP(DEFAULT_S, DEFAULT_MATRIX);

	/**
	 * @return DocidFP default instance.
	 */
	static public DocidFP getDefaultDocidFP() {
		return DEFAULT_DOCIDFP;
	}

	/**
	 * constructor with explicit parameters.
	 *
	 * @param s the XOR mask.
	 * @param matrix the invertible 2x2 matrix.
	 */
	public DocidFP(long s, int[] matrix) {
		// We simply bless the arguments for simplicity
		mS = s;
		mMatrix = matrix;
		// The inverse is computed once here, so a matrix that cannot be inverted fails at
		// construction.
		mInverse = Math32.invert2x2Matrix(matrix);
	}

	/**
	 * The four byte masks together cover the low 32 bits, so each half is copied whole.
	 */
	final static private long mask[] =   {0xff000000L, 0xff0000L, 0xff00L, 0xffL};
	final static private int shift1[] =  {0, 0, 0, 0};
	/**
	 * With shift1 all zero and shift2 all 32, the first output half fills the low word and the
	 * second the high word of the fingerprint.
	 */
	final static private int shift2[] =  {32, 32, 32, 32};

	/**
	 * Convert a docid into a fingerprint.
	 * 
	 * @param docid input sequential docid.
	 * @return fingerprint
	 * 
	 */
	public long getFP(long docid) {
		// Phase 1: xor
		docid ^= mS;

		// Phase 2: matrix multiply on the two 32-bit halves
		int[] input = {(int)docid, (int)(docid >> 32)};

		int[] output = Math32.multiplyVectorAnd2x2Matrix(input, mMatrix);
		long result = 0;

		for (int i = 0; i < shift1.length; ++i) {
			// The mask stops sign extension of a negative int from spilling into the high word.
			result |= (output[0] & mask[i]) << shift1[i];
		}

		for (int i = 0; i < shift1.length; ++i) {
			result |= (output[1] & mask[i]) << shift2[i];
		}

		return result;
	}

	/**
	 * Convert a fingerprint into the docid.
	 *
	 * Same computation as getFP, but using an inverted matrix
	 * to yield the original value.
	 * 
	 * @param fp fingerprint
	 * @return docid
	 *
	 */
	public long getDocid(long fp) {
		int in1= 0;
		for (int i = 0; i < shift1.length; ++i) {
			// The unsigned shift with the mask takes the low word back out; the high word is read
			// the same way with shift2.
			in1 |= (int)((fp >>> shift1[i]) & mask[i]);
		}

		int in2= 0;
		for (int i = 0; i < shift1.length; ++i) {
			in2 |= (int)((fp >>> shift2[i]) & mask[i]);
		}

		int[] input = {in1, in2};
		int[] output = Math32.multiplyVectorAnd2x2Matrix(input, mInverse);

		// The low half is masked to keep its sign from filling the high word before the XOR mask
		// is taken off again.
		return (((long)output[1] << 32) | (((long)output[0]) & 0xffffffffL)) ^ mS;
	}
}
