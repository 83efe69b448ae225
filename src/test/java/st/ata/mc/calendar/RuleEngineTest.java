/*
 * Feeds recurrence rules to a RuleEngine and compares the dates it yields, one getNextRecurrence
 * call per expected date. The rule helper sets a 9:00 New York start, a frequency code and an
 * interval. Tests then add count, until, day, month-day, set-position, year-day, week-number, hour
 * and minute limits. check formats each result in the default zone, which setUp sets to
 * America/New_York and tearDown restores. rewind restarts the sequence after a setting changes,
 * and excludeImplicitDTSTART drops the start unless it matches the rule.
 */
package st.ata.mc.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The RRULE examples of RFC 2445 section 4.8.5.4, DTSTART at 9:00 America/New_York. */
public class RuleEngineTest {
    /**
     * Calendar's day constants, so the arrays below read like the rule text.
     */
    private static final int SU = Calendar.SUNDAY, MO = Calendar.MONDAY, TU = Calendar.TUESDAY,
            WE = Calendar.WEDNESDAY, TH = Calendar.THURSDAY, FR = Calendar.FRIDAY;
    private TimeZone mZone;

    @Before
    public void setUp() {
        // The default zone matters because check formats in it and cal's Calendar.getInstance
        // takes it.
        mZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    private static Calendar cal(String s, String zone) throws Exception {
        // Parses to the minute in the given zone, so parsed times have zero seconds and
        // milliseconds.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
        f.setTimeZone(TimeZone.getTimeZone(zone));
        Calendar c = Calendar.getInstance();
        c.setTime(f.parse(s));
        return c;
    }

    private static RuleEngine rule(String start, int freq, int interval) throws Exception {
        RuleEngine e = new RuleEngine();
        e.setStartDateTime(cal(start + "0900", "America/New_York"));
        e.setFrequency(freq, interval);
        return e;
    }

    /** Checks the next occurrences, yyMMdd at 9:00 or yyMMddHHmm, and when end is set that none follows. */
    private static void check(RuleEngine e, String expected, boolean end) {
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmm");
        String[] x = expected.split(" ");
        for (int i = 0; i < x.length; i++) {
            Calendar c = e.getNextRecurrence();
            assertEquals(0, c.get(Calendar.MILLISECOND));
            // A six-digit entry gets 0900 appended, so 970902 is compared as 9709020900.
            assertEquals(x[i].length() == 6 ? x[i] + "0900" : x[i], f.format(c.getTime()));
        }
        if (end) {
            assertNull(e.getNextRecurrence());
        }
    }

    @Test
    public void testDailyAndWeekly() throws Exception {
        // The five expected dates lie ten days apart, and the count of 5 ends the sequence.
        RuleEngine e = rule("19970902", 4, 10);
        e.setCount(5);
        check(e, "970902 970912 970922 971002 971012", true);
        // DTSTART, a Tuesday, comes first unless excluded; 9:00 stays 9:00 after the end of DST
        e = rule("19970902", 2, 2);
        e.setWeekStart(SU);
        e.setByDay(new int[] {MO, WE, FR}, new int[3][]);
        // Midnight UTC is the previous evening in New York, so Wednesday 971224 at 9:00 falls
        // after UNTIL and 971222 is the last date.
        e.setUntilDateTime(cal("199712240000", "UTC"));
        check(e, "970902 970903 970905 970915 970917 970919 970929 971001 971003 971013 971015 971017 971027 "
                + "971029 971031 971110 971112 971114 971124 971126 971128 971208 971210 971212 971222", true);
        e.excludeImplicitDTSTART();
        // rewind restarts the sequence with the exclusion in effect, so the first date becomes
        // Wednesday 970903.
        e.rewind();
        check(e, "970903", false);
        // Only the week start differs. With Monday weeks, 970805 and Sunday 970810 share a week.
        // With Sunday weeks, 970810 opens a skipped week, so the next Sunday is 970817.
        String[] wkst = {"970805 970810 970819 970824", "970805 970817 970819 970831"};
        for (int i = 0; i < 2; i++) {
            e = rule("19970805", 2, 2);
            e.setCount(4);
            e.setByDay(new int[] {SU, TU}, new int[2][]);
            e.setWeekStart(i == 0 ? MO : SU);
            check(e, wkst[i], true);
        }
    }

    @Test
    public void testMonthly() throws Exception {
        RuleEngine e = rule("19970907", 1, 2);
        e.setCount(10);
        // The pair 1, -1 picks the first and last Sunday, and interval 2 skips every other month:
        // 970907 and 970928, then November.
        e.setByDay(new int[] {SU}, new int[][] {{1, -1}});
        check(e, "970907 970928 971102 971130 980104 980125 980301 980329 980503 980531", true);
        // a DTSTART that matches the rule stays when the implicit one is excluded
        e = rule("19970930", 1, 1);
        e.setCount(10);
        // 1 and -1 pick the first and last day of each month.
        e.setByMonthDay(new int[] {1, -1});
        e.excludeImplicitDTSTART();
        check(e, "970930 971001 971031 971101 971130 971201 971231 980101 980131 980201", true);
        e = rule("19970902", 1, 1);
        e.setByDay(new int[] {FR}, new int[1][]);
        e.setByMonthDay(new int[] {13});
        e.excludeImplicitDTSTART();
        // No end is set, so only the first five Friday-the-13ths are checked.
        check(e, "980213 980313 981113 990813 001013", false);
        e = rule("19970929", 1, 1);
        e.setByDay(new int[] {MO, TU, WE, TH, FR}, new int[5][]);
        // -2 picks the second-to-last weekday: in September 1997 that is Monday 970929, before
        // Tuesday 970930.
        e.setBySetPosition(new int[] {-2});
        check(e, "970929 971030 971127 971230 980129 980226 980330", false);
    }

    @Test
    public void testYearly() throws Exception {
        RuleEngine e = rule("19970610", 0, 1);
        e.setCount(10);
        // Months 5 and 6 yield June and July, the same zero-based numbering as Calendar's month
        // constants.
        e.setByMonth(new int[] {5, 6});
        check(e, "970610 970710 980610 980710 990610 990710 000610 000710 010610 010710", true);
        e = rule("19970101", 0, 3);
        e.setCount(10);
        e.setByYearDay(new int[] {1, 100, 200});
        // Interval 3 visits every third year, on days 1, 100 and 200; in the leap year 2000, day
        // 100 is April 9.
        check(e, "970101 970410 970719 000101 000409 000718 030101 030410 030719 060101", true);
        e = rule("19970519", 0, 1);
        // 20 with Monday picks the twentieth Monday of each year.
        e.setByDay(new int[] {MO}, new int[][] {{20}});
        check(e, "970519 980518 990517", false);
        e = rule("19970512", 0, 1);
        // Week 20 with Monday picks the Monday of the year's twentieth week.
        e.setByWeekNo(new int[] {20});
        e.setByDay(new int[] {MO}, new int[1][]);
        check(e, "970512 980511 990517", false);
    }

    @Test
    public void testHourlyAndMinutely() throws Exception {
        RuleEngine e = rule("19970902", 6, 3);
        // 17:00 UTC is 13:00 daylight time in New York, so after 9:00 and 12:00 the next step,
        // 15:00, is past UNTIL.
        e.setUntilDateTime(cal("199709021700", "UTC"));
        check(e, "9709020900 9709021200", true);
        // every 20 minutes from 9:00 to 16:40, as DAILY and as MINUTELY
        for (int i = 0; i < 2; i++) {
            e = rule("19970902", i == 0 ? 4 : 7, i == 0 ? 1 : 20);
            e.setByHour(new int[] {9, 10, 11, 12, 13, 14, 15, 16});
            if (i == 0) {
                e.setByMinute(new int[] {0, 20, 40});
            }
            check(e, "9709020900 9709020920", false);
            // Skips the 20 occurrences from 9:40 through 16:00, so the check resumes at 16:20.
            for (int j = 0; j < 20; j++) {
                e.getNextRecurrence();
            }
            // After 16:40 the hour list is exhausted, so the next occurrence is 9:00 the following
            // day.
            check(e, "9709021620 9709021640 9709030900", false);
        }
    }

    @Test
    public void testEnds() throws Exception {
        RuleEngine e = rule("20000101", 0, 1);
        // With zero-based months, 1 with month day 30 asks for February 30, which never occurs, so
        // only the implicit start appears.
        e.setByMonth(new int[] {1});
        e.setByMonthDay(new int[] {30});
        check(e, "000101", true);
        e.excludeImplicitDTSTART();
        e.rewind();
        assertNull(e.getNextRecurrence());
        // A null start also yields no occurrence.
        e.setStartDateTime(null);
        e.rewind();
        assertNull(e.getNextRecurrence());
    }
}
