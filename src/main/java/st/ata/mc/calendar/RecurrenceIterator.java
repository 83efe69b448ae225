package st.ata.mc.calendar;

import java.util.Calendar;

/**
 * Iterates over the dates of a recurrence.
 */
interface RecurrenceIterator {

    /**
     * Get the next date in the iteration.
     *
     * @return next date value in the iteration
     */
    public Calendar getNextRecurrence();

    /**
     * Reset the iterator to an unstarted state. The iteration is then usable again.
     */
    public void rewind();
}
