/*
 * Reads one tag-log record per call from the reader and returns null when no further list is read.
 * The op, tagname, id and the added and removed docid lists are turned into a TagAction. A static
 * count of records read is kept across calls and printed when parsing fails, and the
 * ParseException is rethrown wrapped in a FormatException.
 */
package st.ata.mc.tagmgr;

import java.io.IOException;
import java.io.PushbackReader;
import java.text.ParseException;

import st.ata.mc.error.FormatException;
import st.ata.util.AList;
import st.ata.util.LongVector;
import st.ata.util.SXAList;
import st.ata.util.SXParser;

/**
 * Reads TagAction objects from a tag log, using an SXParser and an SXAList.
 */
class TagSXParser
        implements TagLogConstants {
    private static int mCount = 0;

    public static TagAction doIt(PushbackReader rd) throws IOException {
        try {
            SXParser parser = new SXParser();
            SXAList converter = new SXAList();
            AList action = converter.readAList(rd, parser);
            if (action == null) {
                return null;
            }
            mCount++;
            String op = action.getString("op");
            String key = action.getString("tagname");
            // Integer.parseInt throws NumberFormatException on a non-numeric id. That exception is
            // not caught by the ParseException handler.
            int id = Integer.parseInt(action.getString("id"));
            String[] ar = action.getStringArray("addeddocids");
            // insertElementDescending keeps each vector in descending order whatever the log
            // order: "5", "9", "2" becomes 9, 5, 2.
            LongVector record = new LongVector(ar.length + 2);
            for (int i = 0; i < ar.length; i++) {
                record.insertElementDescending(Long.parseLong(ar[i]));
            }
            String[] ar2 = action.getStringArray("removeddocids");
            LongVector record2 = new LongVector(ar2.length + 2);
            for (int i = 0; i < ar2.length; i++) {
                record2.insertElementDescending(Long.parseLong(ar2[i]));
            }

            TagAction act = new TagAction(TagAction.getOp(op),
                    id,
                    key,
                    record,
                    record2);
            return act;
        } catch (ParseException pe) {
            System.out.println(new StringBuffer().append(mCount).append(" th record").toString());
            throw new FormatException(0, pe);
        }
    }
}
