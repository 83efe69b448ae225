package st.ata.mc.doc;

import java.io.IOException;
import java.util.ArrayList;

import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;

/**
 * Describes the parts of a message, for a reader's list of attachments. Each leaf part gives an
 * AList with "Part" (its part ids joined by '.', as DocumentStore.getPart takes them),
 * "Filename" (the part's own or "ATT&lt;id&gt;&lt;extension&gt;"), "Media-Type", "Media-Subtype" and
 * "Disposition-Type" ("inline", "attachment" or "unknown").
 */
public class DocAttachment {

    private final CompoundDoc mDoc;
    private final boolean mTopLevel;

    public DocAttachment(CompoundDoc doc, boolean topLevel) {
        mDoc = doc;
        mTopLevel = topLevel;
    }

    /**
     * The leaf parts of a multipart document. A document that is not multipart is described only
     * when it is the top level and is an attachment; its body is not read.
     */
    public AList[] getPartsAsAList() throws IOException {
        ArrayList parts = new ArrayList();
        if (mDoc.isMultipart()) {
            // Part ids are zero-based positions at each level. For example, the second part inside
            // the first part is "0.1".
            addParts(mDoc, "", parts);
        } else if (mTopLevel && mDoc.getDispositionType() == 2) {
            // A lone non-multipart attachment is described as part "0" with id 0.
            parts.add(describe(mDoc, "0", 0));
        }
        return (AList[]) parts.toArray(new AList[parts.size()]);
    }

    private static void addParts(CompoundDoc doc, String prefix, ArrayList parts) throws IOException {
        DocStream ds = doc.getBodyParts();
        Doc d;
        // i counts every part at this level, nested multiparts included, so ids keep their
        // position after flattening.
        for (int i = 0; (d = ds.nextDoc()) != null; i++) {
            // Each body part must be a CompoundDoc, or the cast throws ClassCastException.
            CompoundDoc part = (CompoundDoc) d;
            if (part.isMultipart()) {
                addParts(part, prefix + i + ".", parts);
            } else {
                parts.add(describe(part, prefix + i, i));
            }
        }
    }

    private static AList describe(Doc d, String part, int id) {
        AList a = new HashtableAList();
        a.putString("Part", part);
        String name = d.getFilename();
        // The fallback name uses only the last id, so parts "1" and "0.1" can both be named
        // "ATT1.txt".
        a.putString("Filename", name != null ? name : "ATT" + id + getFileExtension(d.getMType(), d.getMediaSubtype()));
        a.putString("Media-Type", d.getMediaType().toString());
        a.putString("Media-Subtype", d.getMediaSubtype().toString());
        int disp = d.getDispositionType();
        a.putString("Disposition-Type", disp == 1 ? "inline" : disp == 2 ? "attachment" : "unknown");
        return a;
    }

    /** A file name extension for a part of the given media type, such as ".txt" or ".eml". */
    public static String getFileExtension(int mType, Text subtype) {
        // A null subtype counts as empty.
        String sub = subtype == null ? "" : subtype.toString();
        switch (mType) {
        case 0:
            return sub.equals("html") ? ".html" : ".txt";
        case 6:
            return ".eml";
        case 1:
            // Both JPEG subtypes give ".jpg".
            if (sub.equals("jpeg") || sub.equals("pjpeg")) return ".jpg";
            return "." + sub;
        case 4:
            return sub.equals("octet-stream") ? ".bin" : "." + sub;
        default:
            // Other types use their subtype, e.g. audio/mpeg gives ".mpeg"; with no subtype they
            // get ".dat".
            return sub.length() > 0 ? "." + sub : ".dat";
        }
    }
}
