/*
 * Checks how Time, Duration and Value parse and print, and how Event reads from an iCalendar
 * stream and writes back. The default zone is pinned to New York around each test, so floating
 * times and dates map to fixed instants. Events come from EventStream or Event.fromStream on byte
 * input, and the tests compare their text, folding and recurrence instances.
 */
package st.ata.mc.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * iCalendar times, durations and values as they are read and written, and events read from a
 * stream and written back; floating times in New York.
 */
public class CalendarValuesTest {

    private TimeZone mZone;

    @Before
    public void pinZone() {
        // The default zone is global to the JVM, so it is saved here and put back after each test.
        mZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    private static Time time(String s) throws InvalidFormatException {
        return Time.calTimeFromString(s, null);
    }

    @Test
    public void timesParsePrintAndCompareDays() throws Exception {
        // Midnight of the date in New York is 05:00 UTC, 18000000 ms (five hours) before 10:00 UTC
        // that day, and the floating 10:00 is five hours after 10:00 UTC.
        assertEquals(1772341200000L, time("20260301").toUTCMillis());
        assertTrue(time("20260301").isDate());
        assertEquals(1772377200000L, time("20260301T100000").toUTCMillis());
        // The leading space is trimmed before matching.
        assertEquals(1772359200000L, time(" 20260301T100000Z").toUTCMillis());
        assertEquals("20260301T100000Z", Time.calTimeFromLong(1772359200000L, null).toString());
        // A duration, the 30th of February, hour 25 and a dashed date are each refused.
        String[] bad = {"PT1H", "20260230", "20260301T250000", "2026-03-01"};
        for (int i = 0; i < bad.length; i++) {
            try {
                time(bad[i]);
                fail(bad[i]);
            } catch (InvalidFormatException expected) {
            }
        }
        // The end is exclusive: a span to the 3rd stays on the 2nd, one to the 4th does not.
        assertTrue(time("20260302").isSameDay(time("20260303")));
        assertFalse(time("20260302").isSameDay(time("20260304")));
        // 23:00 and 01:00 UTC are 18:00 and 20:00 on the same New York day.
        assertTrue(time("20260302T230000Z").isSameDay(time("20260303T010000Z")));
        assertTrue(time("20260302").isSameDay(null));
    }

    @Test
    public void durationsAndValuesParseAndPrint() throws Exception {
        // 15 minutes is 900000 ms, a week 604800000, and one day, two hours and thirty minutes
        // 86400000 + 7200000 + 1800000 = 95400000.
        assertEquals(-900000L, Duration.durationFromString("-PT15M").durationTypeToLong());
        assertEquals(604800000L, Duration.durationFromString("P1W").durationTypeToLong());
        assertEquals(95400000L, Duration.durationFromString("+P1DT2H30M").durationTypeToLong());
        assertEquals("PT15M", Duration.calDurationFromLong(900000L).toString());
        assertEquals("P1D", Duration.calDurationFromLong(86400000L).toString());
        assertEquals("PT0S", Duration.calDurationFromLong(0).toString());
        // 90061000 ms is 86400000 + 3600000 + 60000 + 1000, printed unit by unit with the sign in
        // front.
        assertEquals("-P1DT1H1M1S", Duration.calDurationFromLong(-90061000L).toString());
        // Each lacks a part: no unit, no time unit after T, a day after T, and no leading P.
        String[] bad = {"P", "PT", "PT1H2D", "15M"};
        for (int i = 0; i < bad.length; i++) {
            try {
                Duration.durationFromString(bad[i]);
                fail(bad[i]);
            } catch (InvalidFormatException expected) {
            }
        }
        // A trigger given as a date-time has no duration.
        assertNull(Value.valueFromString(CalConstants.TRIGGER_VALUE, "20260301T100000Z").triggerValue().getDuration());
        assertEquals(CalConstants.ACTION_DISPLAY, Value.valueFromString(CalConstants.ACTION_VALUE, "DISPLAY").enumValue());
        RepeatRule rule = Value.valueFromString(CalConstants.RECUR_VALUE, "FREQ=DAILY;UNTIL=20260301T100000Z").recurrence();
        // Parsing a second rule must leave the first rule's UNTIL as it was, as the next assertion
        // checks.
        Value.valueFromString(CalConstants.RECUR_VALUE, "FREQ=DAILY;UNTIL=20270101T000000Z");
        assertEquals("20260301T100000Z", rule.getUntilDateTime().toString());
    }

    @Test
    public void eventsAreWrittenAsRead() throws Exception {
        String description = "Crème brûlée for everyone, and a long line that has to be folded. Crème brûlée again";
        // The escaped commas in SUMMARY and DESCRIPTION are read back as plain commas, and the
        // accented description is long enough to need folding when written.
        String vevent = "BEGIN:VEVENT\r\nUID:a@example.org\r\nDTSTART;VALUE=DATE:20260302\r\nDTEND;VALUE=DATE:20260303\r\n"
            + "SUMMARY:Lunch\\, then talks\r\nDESCRIPTION:" + description.replace(",", "\\,") + "\r\n"
            + "BEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\nEND:VEVENT\r\n";
        // The VTIMEZONE block is passed over, and only one event is read.
        EventStream events = EventStream.getInstance(new ByteArrayInputStream(
            ("BEGIN:VCALENDAR\r\nBEGIN:VTIMEZONE\r\nTZID:X\r\nEND:VTIMEZONE\r\n" + vevent + "END:VCALENDAR\r\n").getBytes(StandardCharsets.UTF_8)));
        Event e = events.nextEvent();
        assertNull(events.nextEvent());
        assertEquals("Lunch, then talks", e.getSummary());
        assertEquals(description, e.getDescription());
        // One day lies between the DATE start and its exclusive end.
        assertEquals(86400000L, e.getDurationInMillis());
        assertEquals(-900000L, e.getAlarm().getDuration());
        String[] lines = e.toString().split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            // Lengths are counted in UTF-8 bytes, since each accented letter takes two, against
            // the iCalendar limit of 75 octets a line.
            assertTrue(lines[i], lines[i].getBytes(StandardCharsets.UTF_8).length <= 75);
        }
        // Removing each CRLF and space unfolds the text back into the event as it was read.
        assertEquals(vevent, e.toString().replace("\r\n ", ""));
    }

    @Test(timeout = 10000)
    public void aRefusedLineIsSkippedAndASeriesNeedsNoStart() throws Exception {
        // ":bad:x" has no property name, and the ATTENDEE line, with an empty CN, goes on in a
        // folded line.
        EventStream events = EventStream.getInstance(new ByteArrayInputStream(("BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\n"
            + "UID:a@example.org\r\n:bad:x\r\nATTENDEE;CN=:mailto:b@example.org\r\n continued:y\r\n"
            + "DTSTART:20260302T100000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").getBytes(StandardCharsets.US_ASCII)));
        Event e = events.nextEvent();
        assertEquals("a@example.org", e.getUid());
        // Only two properties are kept from these lines.
        assertEquals(2, e.getPropertyCount());
        e = Event.fromStream(new ByteArrayInputStream(
            "BEGIN:VEVENT\r\nUID:r@example.org\r\nRRULE:FREQ=DAILY;COUNT=3\r\nEND:VEVENT\r\n".getBytes(StandardCharsets.US_ASCII)));
        // With no DTSTART the series yields no instances over this wide range, and reading it did
        // not fail.
        assertFalse(e.getSyntheticIterator(0, 2000000000000L).hasNext());
        // A rule without FREQ is refused, and the event is read as a single one.
        e = Event.fromStream(new ByteArrayInputStream(
            "BEGIN:VEVENT\r\nUID:b@example.org\r\nDTSTART:20260302T100000Z\r\nRRULE:COUNT=3\r\nEND:VEVENT\r\n".getBytes(StandardCharsets.US_ASCII)));
        assertFalse(e.isRecurrence());
    }

    /**
     * The instances of a range keep the UTC time of DTSTART past the change to summer time, and
     * leave the series as it was; its organizer goes to another event.
     */
    @Test
    public void theInstancesOfARangeLeaveTheSeriesAsItWas() throws Exception {
        Event e = Event.fromStream(new ByteArrayInputStream(("BEGIN:VEVENT\r\nUID:d@example.org\r\nDTSTART:20260302T100000Z\r\n"
            + "DURATION:PT1H\r\nRRULE:FREQ=DAILY\r\nEXRULE:FREQ=WEEKLY;UNTIL=20270101T000000Z\r\n"
            + "ORGANIZER;CN=Ann:mailto:ann@example.org\r\nEND:VEVENT\r\n").getBytes(StandardCharsets.US_ASCII)));
        String series = e.toString();
        // A daily series at 10:00 UTC, asked for the two days from the 10th; the weekly EXRULE
        // counted from the 2nd removes the 9th and 16th but neither of these.
        Iterator it = e.getSyntheticIterator(time("20260310T000000Z").toUTCMillis(), time("20260312T000000Z").toUTCMillis());
        assertEquals(time("20260310T100000Z").toUTCMillis(), ((Event.SyntheticEvent) it.next()).start);
        assertEquals(time("20260311T100000Z").toUTCMillis(), ((Event.SyntheticEvent) it.next()).start);
        assertFalse(it.hasNext());
        // Iterating leaves the series' text unchanged.
        assertEquals(series, e.toString());
        Event other = Event.fromStream(new ByteArrayInputStream(
            "BEGIN:VEVENT\r\nUID:o@example.org\r\nEND:VEVENT\r\n".getBytes(StandardCharsets.US_ASCII)));
        other.setOrganizer(e.getOrganizer());
        // The copied organizer keeps its CN parameter in the other event's text.
        assertTrue(other.toString(), other.toString().indexOf("\r\nORGANIZER;CN=Ann:mailto:ann@example.org\r\n") > 0);
    }
}
