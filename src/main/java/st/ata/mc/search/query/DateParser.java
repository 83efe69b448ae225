/*
 * Turns a free-form date string into an AbsoluteDateQuery that holds a local-time instant in epoch
 * milliseconds. doIt scans the text with the skip helpers, each of which advances an index over
 * one class of characters and returns the new index. It first handles the words today and
 * yesterday, then relative spans such as "3 day", and otherwise collects day, month and year
 * parts. Those parts are defaulted, validated, rebuilt as a string such as "september 14, 2002",
 * and parsed by a shared SimpleDateFormat. Malformed input raises ParseException with the offset
 * of the bad text.
 */
package st.ata.mc.search.query;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date parser which can understand
 * 14-sep-2002
 * 14/sep/2002
 * sep/2002
 * sep 14
 * sep 14 2002
 * today
 */
public class DateParser {

    /**
     * Create an ABS_BEFORE or ABS_AFTER query object out of the
     * passed date string.  date is a free-format date specification.
     * The result is in localtime.
     * @param date e.g. month[sep] day[14] year[2002]
     */
    public static Query doIt(int tag,
                             String date,
                             int lineno,
                             int colno,
                             int count)
            throws ParseException {
        int i = 0;
        final int l = date.length();
        i = skipSpace(date, i, l);
        // Empty or all-whitespace input is rejected at offset 0.
        if (i == l) {
            throw new ParseException("No characters", 0);
        }
        /*
         * Try the case of a date range, like 7 day or 3 week.
         */
        int startmonth = 0;
        int startday = 0;
        String day, month;
        // A leading letter selects the month-first forms (sep 14, sep/2002, today); a leading
        // digit selects the day-first forms or a relative span.
        if (! Character.isDigit(date.charAt(i))) {
            /*
             * Try these special items:
             * - today
             * - yesterday
             */
            if (date.equalsIgnoreCase("today")) {
                Calendar cal = Calendar.getInstance(Locale.US);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                return new AbsoluteDateQuery(tag,
                                             cal.getTime().getTime(),
                                             lineno,
                                             colno,
                                             count,
                                             "today");
            }
            if (date.equalsIgnoreCase("yesterday")) {
                Calendar cal = Calendar.getInstance(Locale.US);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                // Same start-of-day instant, moved back one calendar day.
                cal.add(Calendar.DAY_OF_MONTH, -1);
                return new AbsoluteDateQuery(tag,
                                             cal.getTime().getTime(),
                                             lineno,
                                             colno,
                                             count,
                                             "yesterday");
            }

            // For "sep 14 2002", month becomes "sep", skipPunct passes the space, and day becomes
            // "14"; the year is read further down.
            startmonth = i;
            i = skipLetters(date, i, l);
            month = date.substring(startmonth, i).toLowerCase();
            startday = i = skipPunct(date, i, l);
            i = skipDigits(date, i, l);
            if (i - startday == 4) {
                // Four digits right after the month word are the year, as in "sep/2002".
                i = startday;
            }
            // Empty when the digits were rewound as a year, which leaves the day to default to 1.
            day = date.substring(startday, i);
        } else {
            // For "14-sep-2002", day is "14", skipPunct passes the hyphen, and month is "sep".
            startday = i;
            i = skipDigits(date, i, l);
            day = date.substring(startday, i);
            startmonth = i = skipPunct(date, i, l);
            i = skipLetters(date, i, l);
            month = date.substring(startmonth, i).toLowerCase();
            // Letters after a number may name a time unit rather than a month. Any prefix of a
            // unit name counts, tested in the order below, so "m" means months and "mi" means
            // minutes.
            if (month.length() != 0) {
                /*
                 * See if this date is of the form
                 * "<N> <units>", as in "3 day".
                 */
                long n = Long.parseLong(day);
                // The cap keeps 1 - n and -n well inside int range for the casts below.
                if (1048576 < n) {
                    throw new ParseException("Delta too large (" + day + ")",
                                             startday);
                }
                Calendar cal = Calendar.getInstance(Locale.US);
                // Whole-unit spans snap to the start of the current unit and then step back n - 1
                // units, so the current unit is included: "3 day" gives midnight two days ago, and
                // "1 day" gives midnight today.
                if ("years".startsWith(month)) {
                    // Look at the start of the year.
                    cal.set(Calendar.DAY_OF_YEAR, 1);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.add(Calendar.YEAR, (int) (1L - n));
                } else if ("months".startsWith(month)) {
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.add(Calendar.MONTH, (int) (1L - n));
                } else if ("weeks".startsWith(month)) {
                    // Sets the day to Calendar.SUNDAY (value 1) within the current week before
                    // stepping back by weeks.
                    cal.set(Calendar.DAY_OF_WEEK, 1);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.add(Calendar.WEEK_OF_MONTH, (int) (1L - n));
                } else if ("days".startsWith(month)) {
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.add(Calendar.DAY_OF_MONTH, (int) (1L - n));
                } else if ("hours".startsWith(month)) {
                    // Hours and minutes step back from the present moment with no truncation.
                    cal.add(Calendar.HOUR_OF_DAY, (int) -n);
                } else if ("minutes".startsWith(month)) {
                    cal.add(Calendar.MINUTE, (int) -n); // minutes before.
                } else {
                    // Letters that name no unit, such as "sep", fall through to the date parsing
                    // below.
                    cal = null;
                }
                if (cal != null) {
                    return new AbsoluteDateQuery(tag,
                                                 cal.getTime().getTime(),
                                                 lineno,
                                                 colno,
                                                 count,
                                                 date);
                }
            }
        }

        /*
         * We got what appears to be a date or partial. Now get
         * the (optional) year.
         */
        int startyear = i = skipPunct(date, i, l);
        i = skipDigits(date, i, l);
        String year = date.substring(startyear, i);
        i = skipSpace(date, i, l);
        // Anything other than trailing whitespace after the year is an error at its offset.
        if (i != l) {
            throw new ParseException("Unexpected input", i);
        }
        /*
         * Check the validity of the components.
         */
        Calendar date_ = Calendar.getInstance();
        int y = date_.get(Calendar.YEAR);
        int m = date_.get(Calendar.MONTH);
        int d = 1;
        if (year.length() != 0) {
            y = Integer.parseInt(year);
        }
        if (month.length() != 0) {
            // Fewer than three letters is rejected; "ma" would otherwise match march, the first
            // entry that starts with it.
            if (month.length() < 3) {
                throw new ParseException("Month too short", startmonth);
            }
            // Picks the first full month name that the input is a prefix of; "sep" stops at index
            // 8.
            for (m = 0;
                 m < months.length && ! months[m].startsWith(month);
                 m++)
                ;
            if (m == months.length) {
                throw new ParseException("Unrecognized month (" + month + ")",
                                         startmonth);
            }
        }
        if (day.length() != 0) {
            d = Integer.parseInt(day);
            // Rejects 0 and any value above the calendar's largest possible day of month.
            if (d == 0 ||
                date_.getMaximum(Calendar.DAY_OF_MONTH) < d) {
                throw new ParseException("Bad day of week", startday);
            }
        }
        /*
         * Normalize the items.
         */
        String reformatted = months[m] + d + (y < 10 ? ", 0" : ", ") + y;
        long ts;
        // df is one static SimpleDateFormat, which is not thread-safe, so parses are serialized on
        // it.
        synchronized (df) {
            ts = df.parse(reformatted).getTime();
        }
        /*
         * A year, month and day will be computed even if they
         * were not part of the input date.
         */
        return new AbsoluteDateQuery(tag,
                                     ts,
                                     lineno,
                                     colno,
                                     count,
                                     date);
    }

    private static int skipSpace(String date, int i, int l) {
        while (i < l && Character.isWhitespace(date.charAt(i))) {
            i++;
        }
        return i;
    }

    private static int skipDigits(String date, int i, int l) {
        while (i < l && Character.isDigit(date.charAt(i))) {
            i++;
        }
        return i;
    }

    private static int skipLetters(String date, int i, int l) {
        while (i < l && Character.isLetter(date.charAt(i))) {
            i++;
        }
        return i;
    }

    /**
     * Separators between parts are whitespace, '-', '.', '/' and ','; a run of them is skipped as
     * one.
     */
    private static int skipPunct(String date, int i, int l) {
        char c;
        while (i < l &&
               (Character.isWhitespace(c = date.charAt(i)) ||
                c == '-' ||
                c == '.' ||
                c == '/' ||
                c == ',')) {
            i++;
        }
        return i;
    }

    /**
     * When parsing, MMM also accepts full month names, and Locale.US fixes those names to English.
     */
    private static SimpleDateFormat df =
            new SimpleDateFormat("MMM dd, y", Locale.US);

    /**
     * Array position gives the Calendar month index; the trailing space separates the name from
     * the day when the string is rebuilt.
     */
    private static String[] months = {
        "january ",
        "february ",
        "march ",
        "april ",
        "may ",
        "june ",
        "july ",
        "august ",
        "september ",
        "october ",
        "november ",
        "december ",
    };
}
