package st.ata.util;

/**
 * Arithmetic modulo 2^32 on ints. It fixes the persisted docid fingerprints of DocidFP.
 */
public final class Math32 {

    private Math32() {}

    /** {m0*v0 + m1*v1, m2*v0 + m3*v1} for the row-major 2x2 matrix m. */
    public static int[] multiplyVectorAnd2x2Matrix(int[] v, int[] m) {
        // Products and sums wrap modulo 2^32.
        return new int[] {m[0] * v[0] + m[1] * v[1], m[2] * v[0] + m[3] * v[1]};
    }

    /** The inverse of the row-major 2x2 matrix m; its determinant must be odd. */
    public static int[] invert2x2Matrix(int[] m) {
        int det = m[0] * m[3] - m[1] * m[2];
        // An odd determinant is exactly what makes the matrix invertible modulo 2^32.
        X.checkargs((det & 1) != 0);
        // Newton iteration y = y*(2 - d*y) doubles the correct low bits each step.
        int di = det;
        // An odd det is its own inverse modulo 8 (3 * 3 = 9). Its 3 correct bits reach 48 in four
        // steps.
        for (int i = 0; i < 5; i++) {
            di *= 2 - det * di;
        }
        // The adjugate times the inverse determinant.
        return new int[] {m[3] * di, -m[1] * di, -m[2] * di, m[0] * di};
    }
}
