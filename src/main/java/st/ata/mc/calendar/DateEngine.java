package st.ata.mc.calendar;

import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Iterates over a set of dates (RDATE or EXDATE), each once and in ascending order.
 */
class DateEngine implements RecurrenceIterator {

    /**
     * A TreeSet of Long instants keeps the dates ascending and drops a date added twice, so each
     * instant is returned once.
     */
    private final TreeSet mDates = new TreeSet();
    private TimeZone mZone = TimeZone.getDefault();
    private Iterator mNext;

    /** Adds the instant of c, in c's zone; c itself is not kept. */
    void addDateTime(Calendar c) {
        mDates.add(new Long(c.getTimeInMillis()));
        // The zone of the last date added is used for every Calendar returned.
        mZone = c.getTimeZone();
        // The open iterator is dropped, because a TreeSet iterator fails once the set changes; the
        // next call starts again from the first date.
        mNext = null;
    }

    /** A new Calendar for the next date, or null after the last. */
    public Calendar getNextRecurrence() {
        if (mNext == null) {
            mNext = mDates.iterator();
        }
        if (!mNext.hasNext()) {
            return null;
        }
        Calendar c = Calendar.getInstance(mZone);
        c.setTimeInMillis(((Long) mNext.next()).longValue());
        return c;
    }

    public void rewind() {
        mNext = null;
    }
}
