package st.ata.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers used throughout the code: argument and state checks, the test-failure hook,
 * exception descriptions, and the little-endian encodings of the on-disk formats.
 */
public final class X {

    /**
     * System property naming the armed test failures, separated by commas.
     */
    public static final String TEST_FAILURE_PROPERTY = "st.ata.util.X.testFailure";

    private X() {}

    /** Throws a RuntimeException if {@code b} is false. */
    public static void check(boolean b) {
        if (!b) throw new RuntimeException("check failed");
    }

    /** Throws a RuntimeException with {@code msg} if {@code b} is false. */
    public static void check(boolean b, String msg) {
        if (!b) throw new RuntimeException(msg);
    }

    /** Throws an IllegalArgumentException if {@code b} is false. */
    public static void checkargs(boolean b) {
        if (!b) throw new IllegalArgumentException();
    }

    /** Throws an IllegalStateException if {@code b} is false. */
    public static void checkstate(boolean b) {
        if (!b) throw new IllegalStateException();
    }

    /** Throws an IllegalStateException with {@code msg} if {@code b} is false. */
    public static void checkstate(boolean b, String msg) {
        if (!b) throw new IllegalStateException(msg);
    }

    /** Always throws a RuntimeException with {@code msg}. */
    public static void fail(String msg) {
        throw new RuntimeException(msg);
    }

    /** Always throws an UnsupportedOperationException. */
    public static RuntimeException noimpl() {
        // Declared to return RuntimeException so callers can write "throw X.noimpl()" where the
        // compiler needs a throw.
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Test hook: throws a RuntimeException when {@code name} is listed in the system property
     * {@link #TEST_FAILURE_PROPERTY}, otherwise does nothing.
     */
    public static void testFailure(String name) {
        // Read on every call, so tests can arm or clear failures while running.
        String armed = System.getProperty(TEST_FAILURE_PROPERTY);
        if (armed == null) return;
        String[] names = armed.split(",");
        for (int i = 0; i < names.length; i++) {
            // Names are trimmed, so "a, b" arms both "a" and "b".
            if (names[i].trim().equals(name)) {
                throw new RuntimeException("test failure: " + name);
            }
        }
    }

    /** Returns {@code t} if it is a RuntimeException, else a RuntimeException wrapping it. */
    public static RuntimeException toRTE(Throwable t) {
        if (t instanceof RuntimeException) return (RuntimeException) t;
        return new RuntimeException(t);
    }

    /** The class, message, stack trace and causes of {@code t}. */
    public static String getFullDescription(Throwable t) {
        if (t == null) return "null";
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace also prints the chain of causes.
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /** Drops the {@code n} top frames of {@code t}'s stack trace. */
    public static void popTrace(Throwable t, int n) {
        StackTraceElement[] st = t.getStackTrace();
        // n is clamped, so an n at or past the depth leaves an empty trace.
        if (n <= 0 || st.length == 0) return;
        n = Math.min(n, st.length);
        StackTraceElement[] nst = new StackTraceElement[st.length - n];
        System.arraycopy(st, n, nst, 0, nst.length);
        t.setStackTrace(nst);
    }

    /** Logs {@code msg} at {@code level} on the named logger. */
    public static void log(String logger, Level level, String msg) {
        Logger.getLogger(logger).log(level, msg);
    }

    /** {@code b} with control and non-ASCII bytes escaped. */
    public static String printable(byte[] b) {
        return printable(b, 0, b.length);
    }

    /** Bytes {@code start} to {@code end} (exclusive) of {@code b} with control and non-ASCII bytes escaped. */
    public static String printable(byte[] b, int start, int end) {
        // Only end is clamped; start must lie within b.
        end = Math.min(end, b.length);
        StringBuffer sb = new StringBuffer();
        for (int i = start; i < end; i++) {
            int c = b[i] & 0xff;
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c < 32 || c >= 127) {
                // Example: byte 0x07 gives "\x07" and byte 0xE9 gives "\xe9".
                sb.append("\\x").append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /** Writes {@code v} little-endian into 8 bytes at {@code off}. */
    public static void encodeLong(byte[] b, int off, long v) {
        for (int i = 0; i < 8; i++) {
            // Example: 0x0102030405060708L gives the bytes 08 07 06 05 04 03 02 01.
            b[off + i] = (byte) (v >>> (8 * i));
        }
    }

    /** Reads a little-endian long from the 8 bytes at {@code off}. */
    public static long decodeLong(byte[] b, int off) {
        long v = 0;
        for (int i = 7; i >= 0; i--) {
            // Starts from the most significant byte. The 0xffL mask stops sign extension of each
            // byte.
            v = (v << 8) | (b[off + i] & 0xffL);
        }
        return v;
    }

    /** Writes {@code v} little-endian into 4 bytes at {@code off}. */
    public static void encodeInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >>> (8 * i));
        }
    }

    /** Reads a little-endian int from the 4 bytes at {@code off}. */
    public static int decodeInt(byte[] b, int off) {
        // The masks stop sign extension, and the top byte lands in the sign bit.
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
    }

    /** Reads a signed little-endian short from the 2 bytes at {@code off}. */
    public static int decodeShort(byte[] b, int off) {
        // The cast sign-extends: bytes FF FF give -1, and 00 80 give -32768.
        return (short) ((b[off] & 0xff) | ((b[off + 1] & 0xff) << 8));
    }
}
