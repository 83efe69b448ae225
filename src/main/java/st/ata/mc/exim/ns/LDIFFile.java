package st.ata.mc.exim.ns;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.X;


/** LDIF file reader */
public class LDIFFile {
    LDIFLineReader mLR;
    static java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();

    /**
     * The input is read as UTF-8 whatever the platform default encoding is.
     */
    public LDIFFile(String fileName) throws FileNotFoundException, UnsupportedEncodingException {
        mLR = new LDIFLineReader(new BufferedReader(new InputStreamReader(new DataInputStream(new FileInputStream(fileName)), "UTF8")));
    }

    /**
     * Returns the first non-empty logical line, or null once the input ends.
     */
    private String skipBlankLines() throws IOException {
        String line = null;
        while ((line = mLR.readLine()) != null) {
            if (line.length() == 0)
                continue;
            else
                return line;
        }
        return line;
    }

    /**
     * Returns the record fields in lower case even though some fields are
     * uppercase. A LDIF record consists of fieldName: fieldValue pairs. This
     * method will decode those values that have their field Values Base64
     * encoded into plain text.
     *
     * @return AList interface can be used to traverse the contents returned by
     * this method.
     */
    public AList getNextRecord() throws IOException {
        int totalsize = 0;
        String line = skipBlankLines();
        if (line == null)
            return null;
        AList record = new HashtableAList();
        Vector members = new Vector();
        // A record ends at the first blank or whitespace-only line, or at the end of the input.
        while (line != null && line.trim().length() != 0) {
            // This counts logical line lengths after continuation joining, with no line
            // terminators, so it is not a byte count of the file.
            totalsize += line.length();
            int idx = line.indexOf((int) ':');
            // Every field line must contain a colon.
            X.check(idx >= 0);
            String fn = line.substring(0, idx).toLowerCase();
            // This uses the length of the lowercased name as the split point. For "cn:: Zm9v" that
            // gives ": Zm9v", and the leading colon marks a Base64 value.
            String fv = line.substring(fn.length() + 1).trim();
            if (fv.startsWith(":")) {
                fv = fv.substring(1).trim();
                // Decoded Base64 bytes are taken as UTF-8 text.
                fv = new String(decoder.decode(fv), "UTF8");
            }
            // Repeated "member" lines are gathered in order. Other repeated field names keep only
            // the last value.
            if (fn.equals("member")) {
                members.add(fv);
            } else {
                record.putObject(fn, fv);
            }
            line = mLR.readLine();
        }
        if (members.size() > 0) {
            String[] membersarray = new String[members.size()];
            for (int i = 0; i < membersarray.length; i++) {
                membersarray[i] = (String) members.elementAt(i);
            }
            // The members are stored under "members", plural, which is the key LDIFWriter turns
            // back into "member" lines.
            record.putStringArray("members", membersarray);
        }
        record.putInt("record-size", totalsize);
        return record;
    }
}
