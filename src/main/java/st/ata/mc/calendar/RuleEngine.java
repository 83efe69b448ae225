package st.ata.mc.calendar;

import java.util.Calendar;

/**
 * The RRULE expander; placeholder, replaced by branch rrule. It takes a rule's parts and yields
 * no dates of its own.
 */
public class RuleEngine implements RecurrenceIterator {

    public void setStartDateTime(Calendar c) {}

    public void setFrequency(int freq, int interval) {}

    public void setWeekStart(int day) {}

    public void setByMonth(int[] v) {}

    public void setByWeekNo(int[] v) {}

    public void setByYearDay(int[] v) {}

    public void setByMonthDay(int[] v) {}

    public void setByDay(int[] days, int[][] ordinals) {}

    public void setByHour(int[] v) {}

    public void setByMinute(int[] v) {}

    public void setBySecond(int[] v) {}

    public void setBySetPosition(int[] v) {}

    public void setCount(int count) {}

    public void setUntilDateTime(Calendar c) {}

    public void excludeImplicitDTSTART() {}

    /** Null: this placeholder yields no dates. */
    public Calendar getNextRecurrence() {
        return null;
    }

    public void rewind() {}
}
