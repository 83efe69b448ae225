package st.ata.mc.calendar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An iCalendar duration such as "P1W", "P1DT2H" or "-PT15M", held as signed milliseconds with a
 * day of 24 hours. Durations are immutable.
 */
public final class Duration {

    /** Sign, then weeks, days, hours, minutes and seconds as groups 2 to 6. */
    private static final Pattern FORM = Pattern.compile("([+-]?)P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    /** The milliseconds of one unit of each group of FORM. */
    private static final long[] UNITS = {0, 0, 604800000L, 86400000L, 3600000L, 60000L, 1000L};

    private final long mMillis;

    private Duration(long millis) {
        mMillis = millis;
    }

    /**
     * Parses the iCalendar text of a duration.
     * @throws InvalidFormatException if the text is not a duration, or names no unit
     */
    public static Duration durationFromString(String s) throws InvalidFormatException {
        s = s.trim();
        Matcher m = FORM.matcher(s);
        // Every part of FORM is optional, so it also matches "P", "PT" or "P1DT"; the end checks
        // reject a text that names no unit or has an empty time part.
        if (!m.matches() || s.endsWith("P") || s.endsWith("T")) {
            throw new InvalidFormatException("Invalid duration: " + s);
        }
        long millis = 0;
        for (int i = 2; i < UNITS.length; i++) {
            if (m.group(i) != null) {
                // Weeks and days are taken as fixed lengths; for example, "P1DT2H" gives 86400000
                // + 2 * 3600000 = 93600000.
                millis += Long.parseLong(m.group(i)) * UNITS[i];
            }
        }
        return new Duration(m.group(1).equals("-") ? -millis : millis);
    }

    public static Duration calDurationFromLong(long millis) {
        return new Duration(millis);
    }

    /** The signed length in milliseconds. */
    public long durationTypeToLong() {
        return mMillis;
    }

    /** The iCalendar text, in days and then hours, minutes and seconds; "PT0S" when empty. */
    public String toString() {
        // Weeks are written as days, and milliseconds below a second are dropped; for example, P1W
        // gives "P7D" and 1500 ms gives "PT1S".
        StringBuffer sb = new StringBuffer(mMillis < 0 ? "-P" : "P");
        long s = Math.abs(mMillis) / 1000;
        if (s >= 86400) {
            sb.append(s / 86400).append('D');
        }
        s %= 86400;
        // The time part is written when seconds remain, or when nothing has been written yet, so a
        // zero length gives "PT0S".
        if (s > 0 || sb.charAt(sb.length() - 1) == 'P') {
            sb.append('T');
            if (s >= 3600) {
                sb.append(s / 3600).append('H');
            }
            if (s % 3600 >= 60) {
                sb.append(s % 3600 / 60).append('M');
            }
            // Here s is 0 only for a zero length, because a whole number of days never enters this
            // branch.
            if (s % 60 > 0 || s == 0) {
                sb.append(s % 60).append('S');
            }
        }
        return sb.toString();
    }
}
