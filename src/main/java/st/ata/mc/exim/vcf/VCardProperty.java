package st.ata.mc.exim.vcf;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import st.ata.mc.contact.FieldValue;

/**
 * One vCard property: its name, type and named parameters, and the components of its value,
 * decoded.
 */
public class VCardProperty extends FieldValue {

    private final String mName;

    public VCardProperty(String name, String[] types, Map params, String[] components) {
        super(types, params, components);
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * Writes the property as a vCard 2.1 line: NAME;TYPE...;PARAM=VALUE:value, the components
     * joined by ';' (one inside a component is escaped as "\;"). A value holding anything but
     * printable ASCII is written QUOTED-PRINTABLE in UTF-8.
     */
    public void save(OutputStream out) throws IOException {
        StringBuffer line = new StringBuffer(mName);
        String[] types = getTypes();
        for (int i = 0; i < types.length; i++) {
            line.append(';').append(types[i]);
        }
        for (Iterator i = getParams().entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            line.append(';').append(e.getKey()).append('=').append(e.getValue());
        }
        StringBuffer value = new StringBuffer();
        String[] c = getValue();
        for (int i = 0; i < c.length; i++) {
            // Only ';' is escaped; a backslash is written as it is.
            value.append(i == 0 ? "" : ";").append(c[i].replace(";", "\\;"));
        }
        String v = value.toString();
        // [ -~] is printable ASCII, space to tilde; a line break or any other character makes the
        // whole value quoted-printable.
        if (!v.matches("[ -~]*")) {
            line.append(";ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8");
            byte[] b = v.getBytes(StandardCharsets.UTF_8);
            value.setLength(0);
            for (int i = 0; i < b.length; i++) {
                int ch = b[i] & 0xff;
                // Space, '=' and control bytes are encoded as well; e.g. é is UTF-8 C3 A9, written
                // =C3=A9.
                value.append(ch > ' ' && ch <= '~' && ch != '=' ? String.valueOf((char) ch) : String.format("=%02X", ch));
            }
            v = value.toString();
        }
        // The line ends in CRLF, and name and parameters are written in UTF-8 too.
        VCFParser.write(out, line.append(':').append(v).append("\r\n").toString());
    }
}
