package st.ata.mc.calendar;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Expands an RRULE or EXRULE (RFC 2445 section 4.3.10) from its DTSTART into ascending
 * occurrences; built by {@link RepeatRule#getRuleEngine()}. Each period of the frequency becomes
 * the sorted set of its wall-clock times in the zone of DTSTART: BY parts coarser than the
 * frequency limit the set, finer ones expand it, and BYSETPOS picks from it. Parts missing from
 * the rule come from DTSTART, and invalid dates (Feb 30) are skipped. The iteration ends after
 * COUNT occurrences, past UNTIL, or at a horizon (the year 2201, or 1000 empty periods in a row
 * not counting the days skipped whole), so an impossible rule ends too.
 */
public class RuleEngine implements RecurrenceIterator {
    // Frequency codes, also the levels of the RFC expansion order
    private static final int YEARLY = 0;
    private static final int MONTHLY = 1;
    private static final int WEEKLY = 2;
    private static final int DAILY = 4;
    private static final int HOURLY = 6;
    private static final int MAX_EMPTY = 1000;
    /**
     * Expansion stops at this day, so a rule without COUNT or UNTIL still ends.
     */
    private static final long MAX_DAY = LocalDate.of(2201, 1, 1).toEpochDay();
    // Seconds in an hour, a minute, a second, and the range of each
    private static final int[] SIZE = {3600, 60, 1};
    private static final int[] RANGE = {24, 60, 60};

    // The rule
    private Calendar mStart;
    private int mFreq;
    private int mInterval = 1;
    private int mWeekStart = Calendar.MONDAY;
    private int[] mByMonth;
    private int[] mByWeekNo;
    private int[] mByYearDay;
    private int[] mByMonthDay;
    private int[] mByDay;
    private int[][] mByDayOrdinals;
    /**
     * Each list is kept sorted so that expand builds the seconds of a day in ascending order.
     */
    private int[][] mByTime = new int[3][]; // BYHOUR, BYMINUTE, BYSECOND
    private int[] mBySetPos;
    private int mCount;
    private long mUntil = Long.MAX_VALUE;
    private boolean mExcludeStart;

    // The iteration
    private boolean mStarted;
    private boolean mDone;
    private int[] mMonths; // BYMONTH, BYMONTHDAY and BYDAY with the defaults from DTSTART
    private int[] mMonthDays;
    private int[] mDays;
    private int[] mStartTime = new int[3];
    private long mStartMillis;
    private long mStartUnit; // the period of DTSTART: a year, a month, the first day of a week or a day/hour/minute/second
    private long mUnit; // the next period to expand
    private long mStep;
    private int mPerDay; // periods in a day for DAILY and finer, else 1
    /**
     * These are local wall-clock seconds (epoch day * 86400 + second of day), not UTC. The array
     * doubles when it is full.
     */
    private long[] mSet = new long[16]; // wall-clock seconds of the current period
    private int mSize;
    private int mPos;
    private int mEmpty;
    private int mEmitted;
    private long mLast;

    /** Set DTSTART; a null start yields no occurrence. */
    public void setStartDateTime(Calendar start) {
        // The start is cloned, so later changes to the caller's Calendar do not move the rule.
        mStart = start == null ? null : (Calendar) start.clone();
    }

    /** Set the frequency (YEARLY=0, MONTHLY=1, WEEKLY=2, DAILY=4, HOURLY=6, MINUTELY=7, SECONDLY=8) and the interval. */
    public void setFrequency(int freq, int interval) {
        mFreq = freq;
        // An interval below 1 would give a zero step and the same period forever.
        mInterval = Math.max(interval, 1);
    }

    /** Set WKST as a Calendar day of the week. */
    public void setWeekStart(int calendarDay) {
        mWeekStart = calendarDay;
    }

    /** Set BYMONTH as Calendar months (0-based). */
    public void setByMonth(int[] months) {
        mByMonth = months;
    }

    /** Set BYWEEKNO (+/-1..53). */
    public void setByWeekNo(int[] weeks) {
        mByWeekNo = weeks;
    }

    /** Set BYYEARDAY (+/-1..366). */
    public void setByYearDay(int[] days) {
        mByYearDay = days;
    }

    /** Set BYMONTHDAY (+/-1..31). */
    public void setByMonthDay(int[] days) {
        mByMonthDay = days;
    }

    /** Set BYDAY: Calendar days and, for each, null (every such day) or its ordinals (+/-1..53). */
    public void setByDay(int[] calendarDays, int[][] ordinals) {
        mByDay = calendarDays;
        mByDayOrdinals = ordinals;
    }

    /** Set BYHOUR. */
    public void setByHour(int[] hours) {
        mByTime[0] = sorted(hours);
    }

    /** Set BYMINUTE. */
    public void setByMinute(int[] minutes) {
        mByTime[1] = sorted(minutes);
    }

    /** Set BYSECOND. */
    public void setBySecond(int[] seconds) {
        mByTime[2] = sorted(seconds);
    }

    /** Set BYSETPOS (+/-1..366). */
    public void setBySetPosition(int[] positions) {
        mBySetPos = positions;
    }

    /** Set COUNT, the number of occurrences including an implicit DTSTART. */
    public void setCount(int count) {
        mCount = count;
    }

    /** Set UNTIL, the last instant (inclusive) an occurrence may have. */
    public void setUntilDateTime(Calendar until) {
        // A null UNTIL leaves the rule without an end bound.
        mUntil = until == null ? Long.MAX_VALUE : until.getTimeInMillis();
    }

    /** Yield DTSTART only when it matches the rule (an EXRULE, or RecurrenceEngine without the start date). */
    public void excludeImplicitDTSTART() {
        mExcludeStart = true;
    }

    /** Restart the iteration. */
    public void rewind() {
        mStarted = false;
    }

    /**
     * Get the next occurrence as a new Calendar in the zone of DTSTART, or null at the end.
     */
    public Calendar getNextRecurrence() {
        // A COUNT of 0 means there is no count.
        if (mStart == null || mStarted && (mDone || mCount > 0 && mEmitted >= mCount)) {
            return null;
        }
        if (!mStarted) {
            start();
            // DTSTART comes first and counts toward COUNT even when it does not match the rule.
            if (!mExcludeStart) {
                mLast = mStartMillis;
                mEmitted++;
                Calendar c = new GregorianCalendar(mStart.getTimeZone());
                c.setTimeInMillis(mStartMillis);
                return c;
            }
        }
        while (true) {
            while (mPos < mSize) {
                Calendar c = toCalendar(mSet[mPos++]);
                long t = c.getTimeInMillis();
                // Occurrences come in ascending order, so the first one past UNTIL ends the
                // iteration.
                if (t > mUntil) {
                    mDone = true;
                    return null;
                }
                // A time before DTSTART can arise inside the first period. The check against mLast
                // drops a time that DST resolves to an instant already given, and DTSTART when the
                // rule matches it again.
                if (t >= mStartMillis && t > mLast) {
                    mLast = t;
                    mEmitted++;
                    return c;
                }
            }
            // mDone is set by expand at the horizon.
            if (mDone || mEmpty >= MAX_EMPTY) {
                mDone = true;
                return null;
            }
            mUnit = expand(mUnit);
        }
    }

    /** Work out the defaults from DTSTART and the first period. */
    private void start() {
        Calendar s = mStart;
        // The Calendar fields are in the zone of DTSTART, so the defaults are local.
        LocalDate d = LocalDate.of(s.get(Calendar.YEAR), s.get(Calendar.MONTH) + 1, s.get(Calendar.DAY_OF_MONTH));
        int sod = s.get(Calendar.HOUR_OF_DAY) * 3600 + s.get(Calendar.MINUTE) * 60 + s.get(Calendar.SECOND);
        for (int i = 0; i < 3; i++) {
            mStartTime[i] = sod / SIZE[i] % RANGE[i];
        }
        boolean noDay = mByWeekNo == null && mByYearDay == null && mByMonthDay == null && mByDay == null;
        // With YEARLY and no day or month part, the month comes from DTSTART; for example, a
        // DTSTART of March 15 repeats every March 15.
        mMonths = mByMonth == null && noDay && mFreq == YEARLY ? new int[] {d.getMonthValue() - 1} : mByMonth;
        // YEARLY or MONTHLY without day parts keeps the day of month of DTSTART, even when BYMONTH
        // is set.
        mMonthDays = noDay && mFreq < WEEKLY ? new int[] {d.getDayOfMonth()} : mByMonthDay;
        mDays = mByDay == null && mFreq == WEEKLY ? new int[] {dow(d)} : mByDay;
        // This gives 24 for HOURLY, 1440 for MINUTELY and 86400 for SECONDLY.
        mPerDay = mFreq < HOURLY ? 1 : 86400 / SIZE[Math.min(mFreq - HOURLY, 2)];
        if (mFreq == YEARLY) {
            mStartUnit = d.getYear();
        } else if (mFreq == MONTHLY) {
            mStartUnit = d.getYear() * 12L + d.getMonthValue() - 1;
        } else if (mFreq == WEEKLY) {
            mStartUnit = weekStart(d);
        } else {
            // A period number counts from epoch day 0; for example, HOURLY at 10:20 on epoch day
            // 20000 gives 20000 * 24 + 10 = 480010.
            mStartUnit = d.toEpochDay() * mPerDay + sod / (86400 / mPerDay);
        }
        mStep = mFreq == WEEKLY ? 7L * mInterval : mInterval;
        // The start is cut to whole seconds to match mSet; floorDiv rounds instants before 1970
        // down.
        mStartMillis = Math.floorDiv(s.getTimeInMillis(), 1000) * 1000;
        mUnit = mStartUnit;
        // This lets the first period yield DTSTART itself when the implicit start is excluded.
        mLast = Long.MIN_VALUE;
        mSize = mPos = mEmpty = mEmitted = 0;
        mDone = false;
        mStarted = true;
    }

    /**
     * Fill mSet with the sorted wall-clock seconds of the period at unit u and return the next
     * period to expand. A period of a day or less that fails a coarser part is left empty and the
     * periods up to the next day (month) or hour (minute) that may match are skipped; only the
     * skips within a day count as empty periods.
     */
    private long expand(long u) {
        long first;
        long end;
        mSize = mPos = 0;
        // Each branch finds [first, end), the epoch days the period spans.
        if (mFreq == YEARLY) {
            first = LocalDate.of((int) u, 1, 1).toEpochDay();
            end = LocalDate.of((int) u + 1, 1, 1).toEpochDay();
        } else if (mFreq == MONTHLY) {
            LocalDate d = LocalDate.of((int) Math.floorDiv(u, 12), Math.floorMod(u, 12) + 1, 1);
            first = d.toEpochDay();
            end = d.plusMonths(1).toEpochDay();
        } else if (mFreq == WEEKLY) {
            first = u;
            end = u + 7;
        } else {
            first = Math.floorDiv(u, mPerDay);
            end = first + 1;
        }
        if (first >= MAX_DAY) {
            mDone = true;
            return u;
        }
        // DAILY and finer periods test their one day first. A day that fails jumps to the first
        // period on the grid at or after the next day that may match, and that jump is not counted
        // as empty.
        int skip = mFreq < DAILY ? 0 : reject(LocalDate.ofEpochDay(first));
        if (skip > 0) {
            return align((first + skip) * mPerDay);
        }
        int spu = 86400 / mPerDay;
        int sod = Math.floorMod(u, mPerDay) * spu;
        int[][] t = new int[3][];
        for (int i = 0; i < 3; i++) {
            int v = sod / SIZE[i] % RANGE[i];
            // A field finer than the frequency is expanded from its BY list or from DTSTART. A
            // coarser or equal field is fixed by the period and must be in its list.
            if (HOURLY + i > mFreq) {
                t[i] = mByTime[i] != null ? mByTime[i] : new int[] {mStartTime[i]};
            } else if (mByTime[i] == null || contains(mByTime[i], v)) {
                t[i] = new int[] {v};
            } else {
                mEmpty++;
                // The search jumps to the next value of the failing field; for example, MINUTELY
                // with BYHOUR=9 at 10:05 tries next the first aligned minute at or after 11:00.
                return align(first * mPerDay + (sod / SIZE[i] + 1) * SIZE[i] / spu);
            }
        }
        for (long day = first; day < end; day++) {
            skip = reject(LocalDate.ofEpochDay(day));
            if (skip > 0) {
                // This subtracts 1 because the loop adds 1.
                day += skip - 1;
                continue;
            }
            for (int h = 0; h < t[0].length; h++) {
                for (int m = 0; m < t[1].length; m++) {
                    for (int s = 0; s < t[2].length; s++) {
                        if (mSize == mSet.length) {
                            mSet = Arrays.copyOf(mSet, mSize * 2);
                        }
                        // Days ascend and the time lists are sorted, so the set is ascending. A
                        // duplicate BY value gives a repeated second, which getNextRecurrence
                        // drops.
                        mSet[mSize++] = day * 86400 + t[0][h] * 3600 + t[1][m] * 60 + t[2][s];
                    }
                }
            }
        }
        if (mBySetPos != null) {
            long[] all = Arrays.copyOf(mSet, mSize);
            mSize = 0;
            for (int i = 0; i < all.length; i++) {
                // A position counts from 1, or negatively from the end; with 5 times, index 4 is
                // both 5 and -1. Picks keep set order, not the order of BYSETPOS.
                if (contains(mBySetPos, i + 1) || contains(mBySetPos, i - all.length)) {
                    mSet[mSize++] = all[i];
                }
            }
        }
        // This counts empty periods in a row; any non-empty period resets it.
        mEmpty = mSize == 0 ? mEmpty + 1 : 0;
        return u + mStep;
    }

    /** The first period at or after target. */
    private long align(long target) {
        // This rounds up onto the grid mStartUnit + k * mStep and needs target >= mStartUnit; for
        // example, start 100, step 3 and target 104 give 106.
        return mStartUnit + (target - mStartUnit + mStep - 1) / mStep * mStep;
    }

    /** 0 when the day matches the day parts, else the number of days to skip. */
    private int reject(LocalDate d) {
        int dom = d.getDayOfMonth();
        int mlen = d.lengthOfMonth();
        int doy = d.getDayOfYear();
        int ylen = d.lengthOfYear();
        if (mMonths != null && !contains(mMonths, d.getMonthValue() - 1)) {
            // The skip goes to the 1st of the next month; for example, April 10 gives 30 - 10 + 1
            // = 21.
            return mlen - dom + 1;
        }
        if (mByWeekNo != null) {
            long ws = weekStart(d);
            // The week belongs to the year of its fourth day, week 1 holds January 4, and the week
            // count of that year sets the negative numbers.
            int y = LocalDate.ofEpochDay(ws + 3).getYear();
            long w1 = weekStart(LocalDate.of(y, 1, 4));
            if (!matches(mByWeekNo, (int) (ws - w1) / 7 + 1, (int) (weekStart(LocalDate.of(y + 1, 1, 4)) - w1) / 7)) {
                return 1;
            }
        }
        // BYYEARDAY and BYMONTHDAY do not apply to WEEKLY.
        if (mFreq != WEEKLY && (!matches(mByYearDay, doy, ylen) || !matches(mMonthDays, dom, mlen))) {
            return 1;
        }
        if (mDays == null) {
            return 0;
        }
        // An ordinal counts within the month for MONTHLY or YEARLY with BYMONTH, within the year for YEARLY
        boolean inMonth = mFreq == MONTHLY || mByMonth != null;
        int pos = inMonth ? dom : doy;
        int len = inMonth ? mlen : ylen;
        for (int i = 0; i < mDays.length; i++) {
            int[] o = mByDay == null || mByDayOrdinals == null ? null : mByDayOrdinals[i];
            // The nth such weekday is (pos - 1) / 7 + 1, and from the end -((len - pos) / 7 + 1);
            // in a 31-day month the 15th is 3 and the 29th is -1. Ordinals are ignored for WEEKLY
            // and finer.
            if (mDays[i] == dow(d) && (o == null || mFreq > MONTHLY
                    || contains(o, (pos - 1) / 7 + 1) || contains(o, -((len - pos) / 7 + 1)))) {
                return 0;
            }
        }
        return 1;
    }

    /** The epoch day of the first day of the week (after WKST) holding d. */
    private long weekStart(LocalDate d) {
        // For example, WKST Monday and a Sunday give (1 - 2 + 7) % 7 = 6 days back.
        return d.toEpochDay() - (dow(d) - mWeekStart + 7) % 7;
    }

    /** The wall-clock seconds as a Calendar in the zone of DTSTART. */
    private Calendar toCalendar(long w) {
        LocalDate d = LocalDate.ofEpochDay(Math.floorDiv(w, 86400));
        int s = Math.floorMod(w, 86400);
        Calendar c = new GregorianCalendar(mStart.getTimeZone());
        c.clear();
        // After clear() the milliseconds are 0. A wall time the zone skips is resolved by the
        // lenient Calendar to an instant that may repeat another.
        c.set(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth(), s / 3600, s / 60 % 60, s % 60);
        return c;
    }

    /** The Calendar day of the week. */
    private static int dow(LocalDate d) {
        // This maps Monday=1 to Sunday=7 onto the Calendar values SUNDAY=1 to SATURDAY=7.
        return d.getDayOfWeek().getValue() % 7 + 1;
    }

    /** Whether a list of +/-values is absent or holds v, counted from the start or (negative) from the end of len. */
    private static boolean matches(int[] list, int v, int len) {
        // For example, with len 31, v 31 also matches -1.
        return list == null || contains(list, v) || contains(list, v - len - 1);
    }

    private static boolean contains(int[] list, int v) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == v) {
                return true;
            }
        }
        return false;
    }

    private static int[] sorted(int[] a) {
        // The caller's array is left unsorted.
        int[] b = a.clone();
        Arrays.sort(b);
        return b;
    }
}
