package st.ata.mc.exim.ns;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads logical LDIF lines: continuation lines starting with a space are
 * joined to the previous line and lines starting with '#' are skipped.
 */
class LDIFLineReader {
    BufferedReader mB;
    String mNext;

    public LDIFLineReader(BufferedReader reader) {
        mB = reader;
    }

    /** Returns the next logical line, or null at end of input. */
    public String readLine() throws IOException {
        String line = null;
        String ret = null;
        while (true) {
            // A line held back by the previous call is used before anything new is read from the
            // reader.
            line = (mNext == null) ? mB.readLine() : mNext;
            mNext = null;
            if (line == null)
                return ret;
            if (line.length() == 0) {
                // A leading empty line is returned as an empty string, so the caller can see blank
                // lines.
                if (ret == null) {
                    ret = line;
                    continue;
                }
                // An empty line after content ends the logical line and is held for the next call.
                mNext = line;
            } else {
                char c = line.charAt(0);
                switch (c) {
                // Comment lines are dropped, even in the middle of a continued line.
                case '#':
                    break;
                case ' ':
                    // A continuation line with nothing before it ends reading with null.
                    if (ret == null)
                        return null;
                    // Only the single leading space is removed before the text is joined.
                    ret = new StringBuffer().append(ret).append(line.substring(1)).toString();
                    break;
                default:
                    if (ret == null)
                        ret = line;
                    else
                        mNext = line;
                }
            }
            if (mNext == null)
                continue;
            return ret;
        }
    }
}
