package st.ata.mc.calendar;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An iCalendar DATE ("20260301") or DATE-TIME, in UTC ("20260301T100000Z") or floating
 * ("20260301T100000"). A floating time or a date is taken in its time zone, or in the default
 * zone when it has none. Times are immutable.
 */
public final class Time {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** A date, then the time of day as group 1 and the UTC mark as group 2. */
    private static final Pattern FORM = Pattern.compile("\\d{8}(T\\d{6}(Z)?)?");

    private static final String DATE = "yyyyMMdd";
    private static final String DATE_TIME = "yyyyMMdd'T'HHmmss";

    /** The iCalendar text. */
    private final String mText;
    private final boolean mDate;
    private final boolean mUtc;
    private final TimeZone mZone;

    private Time(String text, boolean date, boolean utc, TimeZone zone) {
        mText = text;
        mDate = date;
        mUtc = utc;
        mZone = zone;
    }

    /** A UTC date-time. */
    public static Time calTimeFromLong(long millis) {
        return calTimeFromLong(millis, null);
    }

    /** The date-time at millis: in UTC when tz is null, else the floating time of tz. */
    public static Time calTimeFromLong(long millis, TimeZone tz) {
        return new Time(format(tz == null ? DATE_TIME + "'Z'" : DATE_TIME, tz == null ? UTC : tz).format(new Date(millis)),
                        false, tz == null, tz);
    }

    /**
     * Parses a date, a floating date-time or a UTC date-time; tz is the zone of the first two, null
     * for the default zone.
     * @throws InvalidFormatException if the text has no such form or names no real date or time
     */
    public static Time calTimeFromString(String s, TimeZone tz) throws InvalidFormatException {
        s = s.trim();
        Matcher m = FORM.matcher(s);
        if (m.matches()) {
            DateFormat f = format(m.group(1) == null ? DATE : DATE_TIME, UTC);
            f.setLenient(false);
            if (f.parse(s, new ParsePosition(0)) != null) {
                return new Time(s, m.group(1) == null, m.group(2) != null, tz);
            }
        }
        throw new InvalidFormatException("Invalid date-time: " + s);
    }

    private static DateFormat format(String pattern, TimeZone zone) {
        DateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(zone);
        return f;
    }

    /** The instant in milliseconds; a date is its first moment. */
    public long toUTCMillis() {
        TimeZone zone = mUtc ? UTC : mZone != null ? mZone : TimeZone.getDefault();
        return format(mDate ? DATE : DATE_TIME, zone).parse(mText, new ParsePosition(0)).getTime();
    }

    public boolean isDate() {
        return mDate;
    }

    /** True for a UTC date-time, one written with a Z. */
    public boolean isUtc() {
        return mUtc;
    }

    /**
     * True when end, taken as the exclusive end of a span from this time, falls on the same day
     * of the default zone; an end of null is the same day.
     */
    public boolean isSameDay(Time end) {
        if (end == null) {
            return true;
        }
        long from = toUTCMillis();
        long to = end.toUTCMillis();
        DateFormat day = format(DATE, TimeZone.getDefault());
        return day.format(new Date(from)).equals(day.format(new Date(to > from ? to - 1 : to)));
    }

    /** Two times are equal when both are dates or both not, at the same instant. */
    public boolean equals(Object o) {
        return o instanceof Time && ((Time) o).mDate == mDate && ((Time) o).toUTCMillis() == toUTCMillis();
    }

    public int hashCode() {
        return Long.hashCode(toUTCMillis());
    }

    /** The iCalendar text. */
    public String toString() {
        return mText;
    }
}
