package st.ata.mc.summarymgr;

import java.util.Date;

import st.ata.util.AList;
import st.ata.util.Text;

/**
 * The summary of a calendar document, with the event's "UID" (from the body's UID line),
 * "Docsubtype" and its start and end ("Datestart", "Dateend", in ms when known).
 * A recurrence's summary can stand for one of its instances: {@link #flatten} makes it a plain
 * event, {@link #setSyntheticStartDate} moves it to the instance, and {@link #appendTo} writes it
 * under the instance's synthetic docid.
 */
public class SummaryRecCalEvent extends SummaryRec {

    public SummaryRecCalEvent(AList fields) {
        super(fields);
    }

    /** The event's UID, or null. */
    public String getUID() {
        return mFields.getString("UID");
    }

    /** Makes this the summary of a single event, detached from its recurrence. */
    public void flatten() {
        mFields.putString("Docsubtype", "normal");
    }

    /** Moves the event to start at {@code start}, keeping its length. */
    public void setSyntheticStartDate(long start) {
        long oldStart = mFields.getLong("Datestart");
        // Dateend moves by the same amount as the start; e.g. start 1000, end 4000 and new start
        // 9000 give end 12000. With no old start the length is unknown, so Dateend is left as it
        // is.
        if (mFields.containsKey("Dateend") && oldStart != 0) {
            mFields.putLong("Dateend", start + mFields.getLong("Dateend") - oldStart);
        }
        mFields.putLong("Datestart", start);
        // Keeps Date equal to the new start.
        mFields.putDate("Date", new Date(start));
    }

    /** Appends this summary's raw form, under the docid {@code synthDocid}, to {@code out}. */
    public void appendTo(Text out, String synthDocid) {
        String docid = mFields.getString("Docid");
        // The docid is swapped only for the write and then restored, so the record keeps its own
        // docid.
        mFields.putString("Docid", synthDocid);
        byte[] line = SummaryManagerImpl.rawLine(mFields);
        mFields.putString("Docid", docid);
        // Copies only out's length bytes from its start, since its buffer may be a slice; out then
        // holds a new array with its old bytes followed by the line.
        byte[] b = new byte[out.length() + line.length];
        if (out.buf != null) System.arraycopy(out.buf, out.start, b, 0, out.length());
        System.arraycopy(line, 0, b, out.length(), line.length);
        out.assign(b, 0, b.length);
    }
}
