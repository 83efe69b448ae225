/*
 * Turns AList records into LDIF text on a PrintWriter. writeNextRecord writes the dn line first,
 * expands the members array into repeated member lines and Base64-encodes values holding control
 * or non-ASCII bytes. Each line then goes to writeLine, which folds it at LINE_LEN characters.
 */
package st.ata.mc.exim.ns;

import java.io.IOException;
import java.io.PrintWriter;

import st.ata.util.AList;


/**
 * Writes LDIF records, Base64-encoding values that are not printable US-ASCII
 * and folding long lines.
 */
public class LDIFWriter {
    PrintWriter mPw;
    final public static int LINE_LEN = 77;
    final public static String SEP = ":";
    static java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();

    public LDIFWriter(PrintWriter pw) {
        mPw = pw;
    }

    /**
     * A value that starts with ':' is already marked as Base64, so the separator shrinks to a bare
     * ':' and the line reads "fn:: data".
     */
    private void writeLine(String fn, String fv) {
        String line = new StringBuffer().append(fn).append(": ").append(fv).toString();
        if (fv.startsWith(":"))
            line = new StringBuffer().append(fn).append(SEP).append(fv).toString();
        int more = line.length();
        int maxchars = LINE_LEN;
        // Folding example: a 160-character line prints as 77 characters, then " " plus 76, then "
        // " plus 7, so no physical line exceeds 77.
        while (more > 0) {
            int temp = Math.min(maxchars, more);
            String str = line.substring(line.length() - more, line.length() - more + temp);
            if (more != line.length()) {
                mPw.print(new StringBuffer().append(" ").append(str).toString());
            } else {
                maxchars--; // continuation lines carry a leading space
                mPw.print(str);
            }
            more -= temp;
            mPw.print('\n');
        }
    }

    public void writeNextRecord(AList record) throws IOException {
        String dn = record.getString("dn");
        // An empty dn skips the whole record, writing nothing.
        if (dn.equals(""))
            return;
        writeLine("dn", dn);
        String[] keys = record.getKeyArray();
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals("dn"))
                continue;
            if (keys[i].equals("members")) {
                String[] members = record.getStringArray("members");
                for (int j = 0; j < members.length; j++) {
                    writeLine("member", members[j]);
                }
                continue;
            }
            String fv = record.getString(keys[i]);
            // The check and the encoding both use UTF-8, matching how LDIFFile
            // decodes.
            if (needBase64Encoding(fv.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
                // The ": " prefix makes writeLine emit the "fn:: " form that LDIFFile decodes as
                // Base64.
                fv = new StringBuffer().append(SEP + " ").append(encoder.encodeToString(fv.getBytes(java.nio.charset.StandardCharsets.UTF_8))).toString();
            }
            writeLine(keys[i], fv);
        }
        // Each record ends with an objectclass line and then a blank line that separates it from
        // the next.
        writeLine("objectclass", "top");
        mPw.print('\n');
    }

    public void close() {
        mPw.flush();
        mPw.close();
    }

    /**
     * Java bytes are signed, so UTF-8 bytes 0x80 and above are negative and caught by the < 32
     * test. Tab is the only control byte let through.
     */
    private boolean needBase64Encoding(byte[] fv) {
        for (int i = 0; i < fv.length; i++) {
            if ((fv[i] < 32 || fv[i] > 127) && fv[i] != 9)
                return true;
        }
        return false;
    }
}
