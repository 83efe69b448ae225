package st.ata.util;

/**
 * Rabin fingerprints: the bytes of a string read as a polynomial over GF(2), starting from
 * {@link #empty}, reduced modulo a fixed irreducible polynomial of degree 64 ({@link #std64}) or
 * 32 ({@link #std32}). A degree-d fingerprint sits in the high d bits of the long, the other
 * bits zero; so a std32 value is {@code (int)(fp >> 32)}, and {@code extend(int, ...)} continues
 * from such a value: extend(fp(a) >> 32, b) == fp(a + b).
 * <p>
 * Fingerprints are stored on disk (documents, the index, the commit record), so the polynomials
 * below are fixed for good: changing them makes every existing store unreadable.
 */
public final class FPGenerator {

    /** Degree 64: x^64 + the bits of 0x73663f9339d6c609. */
    public static final FPGenerator std64 = new FPGenerator(0x73663f9339d6c609L, 64);

    /** Degree 32: x^32 + the bits of 0xdfaae22f. */
    public static final FPGenerator std32 = new FPGenerator(0xdfaae22fL, 32);

    /** The fingerprint of the empty string. */
    public final long empty;

    /** mTable[i] = i(x) * x^d mod P, left-aligned. */
    private final long[] mTable = new long[256];

    private FPGenerator(long lowBits, int degree) {
        // x^d mod P, left-aligned so that bit 63 is the coefficient of x^(d-1).
        long xd = degree == 64 ? lowBits : lowBits << (64 - degree);
        long[] bit = new long[8];
        long v = xd;
        // bit[k] is x^(d+k) mod P, left-aligned.
        for (int k = 0; k < 8; k++) {
            bit[k] = v;
            // Multiplying by x is a left shift; a carry out of bit 63 is an x^d term, which is
            // replaced by xd.
            v = (v < 0) ? (v << 1) ^ xd : v << 1;
        }
        for (int i = 1; i < 256; i++) {
            long t = 0;
            for (int k = 0; k < 8; k++) {
                // Reduction is linear over GF(2), so each entry is the XOR of the rows for the
                // bits set in i.
                if ((i & (1 << k)) != 0) t ^= bit[k];
            }
            mTable[i] = t;
        }
        // The polynomial 1 in left-aligned form, where bit 64-d holds the x^0 coefficient; e.g. 1L
        // << 32 for std32.
        empty = degree == 64 ? 1L : 1L << (64 - degree);
    }

    /** The fingerprint of the bytes {@code new Text(s)} holds. */
    public long fp(String s) {
        return extend(empty, s);
    }

    public long fp(byte[] b, int start, int len) {
        return extend(empty, b, start, len);
    }

    /** Continues {@code fp} with the bytes {@code new Text(s)} holds. */
    public long extend(long fp, String s) {
        byte[] b = new Text(s).buf;
        return extend(fp, b, 0, b.length);
    }

    public long extend(long fp, byte[] b, int start, int len) {
        for (int i = start; i < start + len; i++) {
            // The top byte, XORed with the input byte, is reduced through the table; table entries
            // are left-aligned, so the low 64-d bits stay zero.
            fp = (fp << 8) ^ mTable[(int) ((fp >>> 56) ^ (b[i] & 0xff))];
        }
        return fp;
    }

    /** Continues the std32 value {@code fp32} (a fingerprint's high 32 bits) with {@code s}. */
    public long extend(int fp32, String s) {
        // The cast sign-extends, but the shift moves those bits out, leaving the value in the high
        // 32 bits and zeros below.
        return extend(((long) fp32) << 32, s);
    }

    public long extend(int fp32, Text t) {
        return extend(((long) fp32) << 32, t.buf, t.start, t.length());
    }

    public long extend(int fp32, byte[] b, int start, int len) {
        return extend(((long) fp32) << 32, b, start, len);
    }
}
