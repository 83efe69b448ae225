/*
 * Tests a store's calendar operations over a store created and filled through Appl command-line
 * calls. setUp points user.home at a temporary folder, creates the store, imports ICS tagged Work,
 * and opens it through a started ApplicationImpl; tearDown undoes all three. Recurrence instances
 * are named "s:<start millis>:<uid>", and expanded() lists the ids runExpanded reports for a
 * range, latest first. Tests then delete instances, rewrite or terminate rules, and export
 * iCalendar, and check the effect through expanded() and getRecurrence.
 */
package st.ata.mc.applimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.mc.appl.Operation;
import st.ata.mc.calendar.Event;
import st.ata.mc.calendar.Time;
import st.ata.mc.search.ParsedQuery;

/**
 * The calendar jobs of a document store, through the API, over an .ics file imported with
 * --import: recurrence instances in a date range, deleting one, reading and changing the rule,
 * and iCalendar text of events and instances.
 */
public class CalendarTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private String mHome;
    private ApplicationImpl mApp;
    private DocumentStoreImpl mStore;

    /**
     * A weekly meeting on Mondays with COUNT, and a lunch on the Wednesday of its first week; in
     * April a daily drill less an EXRULE and two EXDATEs plus an RDATE, and a talk on two RDATEs.
     */
    private static final String ICS = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"
        + "BEGIN:VEVENT\r\nUID:w@example.org\r\nDTSTART:20270104T100000Z\r\nDURATION:PT1H\r\nRRULE:FREQ=WEEKLY;COUNT=10\r\nSUMMARY:Standup\r\nEND:VEVENT\r\n"
        + "BEGIN:VEVENT\r\nUID:n@example.org\r\nDTSTART:20270106T120000Z\r\nDTEND:20270106T130000Z\r\nSUMMARY:Lunch\r\nEND:VEVENT\r\n"
        + "BEGIN:VEVENT\r\nUID:d@example.org\r\nDTSTART:20270405T090000Z\r\nDURATION:PT30M\r\nRRULE:FREQ=DAILY;COUNT=6\r\n"
        + "EXRULE:FREQ=DAILY;INTERVAL=3\r\nEXDATE:20270406T090000Z\r\nEXDATE:20270407T090000Z\r\nRDATE:20270421T090000Z\r\nEND:VEVENT\r\n"
        + "BEGIN:VEVENT\r\nUID:r@example.org\r\nDTSTART:20270412T080000Z\r\nDURATION:PT1H\r\nRDATE:20270414T080000Z\r\nEND:VEVENT\r\n"
        + "END:VCALENDAR\r\n";

    /**
     * Range bounds in UTC milliseconds.
     */
    private static final long JAN = t("20270101T000000Z");
    private static final long FEB = t("20270201T000000Z");
    /**
     * The lunch's end time in milliseconds, as a string, which is the id the tests expect the
     * lunch to be listed and deleted by.
     */
    private static final String LUNCH = Long.toString(t("20270106T130000Z"));

    @Before
    public void setUp() throws Exception {
        // Saved so that tearDown can put it back after the test redirects it.
        mHome = System.getProperty("user.home");
        System.setProperty("user.home", mTmp.newFolder("home").getPath());
        File dir = mTmp.newFolder("store");
        File ics = new File(mTmp.getRoot(), "in.ics");
        Files.write(ics.toPath(), ICS.getBytes(StandardCharsets.UTF_8));
        ApplTest.appl("--create", dir.getPath());
        // Imports the file with the ics importer under the tag name Work.
        ApplTest.appl("--import", dir.getPath(), "ics", ics.getPath(), "Work");
        // As in a program that sets no selectors of its own: the store needs docsubtype: and uid:.
        ParsedQuery.setExtendedSelectors(null);
        mApp = new ApplicationImpl();
        mApp.startup();
        mStore = (DocumentStoreImpl) mApp.openRepository(dir.getPath());
    }

    @After
    public void tearDown() {
        mStore.close();
        mApp.shutdown();
        System.setProperty("user.home", mHome);
    }

    /**
     * Wraps the checked exception in an AssertionError so the static fields above can call this.
     */
    private static long t(String ical) {
        try {
            return Time.calTimeFromString(ical, null).toUTCMillis();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The id of the weekly meeting's instance at that start. */
    private static String standup(String start) {
        return instance(start, "w");
    }

    private static String instance(String start, String uid) {
        return "s:" + t(start) + ":" + uid + "@example.org";
    }

    /** The ids runExpanded reports for doctype:calendar over from..to. */
    private String expanded(long from, long to) throws Exception {
        Appl.MyCallback cb = new Appl.MyCallback();
        mApp.setCallback(cb);
        // Asks for at most 10 results; the range bounds are in milliseconds.
        Operation op = mStore.newQuery("doctype:calendar").runExpanded(from, to, 10, null, null);
        cb.waitUntilPause(op);
        // Cancelled after the first pause so that the operation does not keep running into the
        // next test.
        op.cancel();
        return Arrays.asList(cb.getDocids()).toString();
    }

    @Test
    public void runExpandedListsTheInstancesInTheRangeWithTheirSummaries() throws Exception {
        // January holds four of the ten weekly instances, plus the lunch, listed latest first.
        assertEquals("[" + standup("20270125T100000Z") + ", " + standup("20270118T100000Z") + ", " + standup("20270111T100000Z")
                     + ", " + LUNCH + ", " + standup("20270104T100000Z") + "]", expanded(JAN, FEB));
        String summary = mStore.getRawSummary(standup("20270111T100000Z")).toString();
        assertTrue(summary, summary.startsWith("(alist (\"Docid\" \"" + standup("20270111T100000Z") + "\")")
                   && summary.indexOf("(\"Subject\" \"Standup\")") > 0 && summary.indexOf("(\"Datestart\" (long " + t("20270111T100000Z") + "))") > 0);
    }

    @Test
    public void anExruleEveryExdateAndTheRdatesShapeTheInstances() throws Exception {
        // The drill's COUNT=6 gives Apr 5 to 10. The EXRULE every third day from Apr 5 removes the
        // 5th and 8th, and the EXDATEs remove the 6th and 7th. That leaves the 9th and 10th, plus
        // the RDATE on the 21st. The talk adds the 12th and its RDATE, the 14th.
        assertEquals("[" + instance("20270421T090000Z", "d") + ", " + instance("20270414T080000Z", "r") + ", " + instance("20270412T080000Z", "r")
                     + ", " + instance("20270410T090000Z", "d") + ", " + instance("20270409T090000Z", "d") + "]",
                     expanded(t("20270401T000000Z"), t("20270501T000000Z")));
    }

    /** Deleting the first instance of a series with COUNT leaves its start, so no instance is added at its end. */
    @Test
    public void deleteEventsRemovesOneInstanceThroughAnExdateAndAnEvent() throws Exception {
        // Removes the series' first instance together with the one-off lunch.
        mStore.deleteEvents(new String[] {standup("20270104T100000Z"), LUNCH});
        assertEquals("[" + standup("20270125T100000Z") + ", " + standup("20270118T100000Z") + ", " + standup("20270111T100000Z") + "]",
                     expanded(JAN, FEB));
        // The tenth instance is still Mar 8, since the deleted Jan 4 still counts toward COUNT=10.
        assertEquals("[" + standup("20270308T100000Z") + ", " + standup("20270301T100000Z") + "]", expanded(t("20270301T000000Z"), t("20270401T000000Z")));
        String rule = mStore.getRecurrence(standup("20270111T100000Z"));
        assertTrue(rule, rule.indexOf("\r\nDTSTART:20270104T100000Z\r\n") > 0 && rule.indexOf("\r\nEXDATE:20270104T100000Z\r\n") > 0);
    }

    @Test
    public void theRuleIsReadChangedAndTerminated() throws Exception {
        String rule = mStore.getRecurrence(standup("20270104T100000Z"));
        assertTrue(rule, rule.startsWith("BEGIN:VEVENT\r\n") && rule.indexOf("\r\nRRULE:FREQ=WEEKLY;COUNT=10;") > 0);
        // Saved through the Jan 11 instance, but COUNT=2 still counts from Jan 4, leaving Jan 4
        // and 11.
        mStore.saveRecurrence(rule.replace("COUNT=10", "COUNT=2"), standup("20270111T100000Z"));
        assertEquals("[" + standup("20270111T100000Z") + ", " + LUNCH + ", " + standup("20270104T100000Z") + "]", expanded(JAN, FEB));
        // Restores the original rule before testing termination.
        mStore.saveRecurrence(rule, standup("20270104T100000Z"));
        // 8 equals the ten instances less the two, Jan 4 and 11, that fall before the cut.
        assertEquals(8, mStore.terminateRecurrence(standup("20270104T100000Z"), "20270115T000000Z"));
        assertEquals("[" + standup("20270111T100000Z") + ", " + LUNCH + ", " + standup("20270104T100000Z") + "]", expanded(JAN, FEB));
        // Terminating replaces COUNT with UNTIL at the given cut.
        assertTrue(mStore.getRecurrence(standup("20270104T100000Z")).indexOf("\r\nRRULE:FREQ=WEEKLY;UNTIL=20270115T000000Z;") > 0);
    }

    private static Event parse(String ical) throws Exception {
        return Event.fromStream(new ByteArrayInputStream(ical.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void eventsAndInstancesAreWrittenAsICalendar() throws Exception {
        // The one-off event is exported as a whole calendar marked METHOD:PUBLISH, and its first
        // event is the lunch.
        String text = mStore.getiCalStreamForCalendar(LUNCH);
        assertTrue(text, text.startsWith("BEGIN:VCALENDAR\r\n") && text.indexOf("\r\nMETHOD:PUBLISH\r\n") > 0);
        assertEquals("n@example.org Lunch", parse(text).getUid() + " " + parse(text).getSummary());
        // Exporting one instance yields a single non-recurring event at that instance's own start
        // and end; the returned path is the file written.
        String where = mStore.saveCalendar(standup("20270111T100000Z"), new File(mTmp.getRoot(), "i.ics").getPath());
        Event instance = Event.fromStream(new FileInputStream(where));
        assertEquals(t("20270111T100000Z") + " " + t("20270111T110000Z") + " false",
                     instance.getDateStart().toUTCMillis() + " " + instance.getDateEnd().toUTCMillis() + " " + instance.isRecurrence());
        File all = new File(mTmp.getRoot(), "w.ics");
        // The series document is found by query, and its saved text must equal the rule returned
        // by getRecurrence.
        mStore.saveEventAs(Long.toString(mStore.mRepo.getDocids("standup docsubtype:recurrence", null)[0]), all.getPath());
        assertEquals(mStore.getRecurrence(standup("20270104T100000Z")), Event.fromStream(new FileInputStream(all)).toString());
    }
}
