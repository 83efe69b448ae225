/*
 * Tests publishing and subscribing calendars through the document store, over file: URLs and over
 * a local HTTP server whose handler is this class. setUp builds the base store through
 * ContactTest, imports a two-event .ics file tagged $C_Work, and then starts the server on a free
 * port. /cal.ics is open, and /private.ics sits behind Basic auth. The handler keeps the served
 * bytes in mBody, answers conditional GETs against mModified, and logs each request's method and
 * status in mLog; tests inspect these after a publish or subscribe finishes. Both written text and
 * stored documents are reduced to a sorted "UID SUMMARY" list so they can be compared regardless
 * of order.
 */
package st.ata.mc.applimpl;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import st.ata.mc.calendar.Event;
import st.ata.mc.calendar.EventStream;
import st.ata.util.AList;

/**
 * Publishing and subscribing calendars through DocumentStore, to file: URLs and to a WebDAV
 * stand-in on 127.0.0.1 (GET with If-Modified-Since, PUT, Basic auth on /private.ics).
 */
public class CalendarSyncTest implements HttpHandler {

    /** Its application, store and import helper serve here too. */
    private final ContactTest mBase = new ContactTest();

    /**
     * The same TemporaryFolder object as mBase's, so JUnit creates and deletes the one folder that
     * this test and mBase both use.
     */
    @Rule
    public TemporaryFolder mTmp = mBase.mTmp;

    private HttpServer mServer;
    private String mUrl;
    /** The served calendar, its modification time and the requests with their status. */
    private byte[] mBody = new byte[0];
    /**
     * A GET whose If-Modified-Since is at or after this instant gets 304. The value has no
     * millisecond part, so the second-precision Last-Modified header round-trips to exactly this
     * number.
     */
    private long mModified = 1798970400000L;
    /**
     * The handler appends from the server's dispatcher thread while the test thread reads it,
     * hence a synchronized Vector.
     */
    private final List mLog = new Vector();

    /**
     * Uses CRLF line ends, as iCalendar text requires.
     */
    private static String ics(String events) {
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n" + events + "END:VCALENDAR\r\n";
    }

    /**
     * Every event lasts one hour. Tests splice an RRULE line in by replacing "SUMMARY" with the
     * rule plus "\r\nSUMMARY".
     */
    private static String event(String uid, String start, String summary) {
        return "BEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTART:" + start + "\r\nDURATION:PT1H\r\nSUMMARY:" + summary + "\r\nEND:VEVENT\r\n";
    }

    @Before
    public void setUp() throws Exception {
        // Must run first: it creates the store and importer used on the next lines.
        mBase.setUp();
        File f = mTmp.newFile("work.ics");
        Files.write(f.toPath(), ics(event("a@x", "20270104T100000Z", "Alpha") + event("b@x", "20270105T100000Z", "Beta")).getBytes());
        AList params = mBase.mStore.newAList();
        params.putString("name", "ics");
        params.putStringArray("vcal-filenames", new String[] {f.getPath()});
        params.putStringArray("tags", new String[] {"$C_Work"});
        mBase.importDocuments(mBase.mStore, params);
        // Port 0 lets the system pick a free port; mUrl is built from the actual port only after
        // start.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/cal.ics", this);
        // Only user ann with password pw passes, so an unauthenticated PUT here would fail.
        mServer.createContext("/private.ics", this).setAuthenticator(new BasicAuthenticator("cal") {
            public boolean checkCredentials(String user, String password) {
                return user.equals("ann") && password.equals("pw");
            }
        });
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        mBase.tearDown();
    }

    /**
     * PUT replaces mBody and answers 204. A GET with If-Modified-Since at or after mModified gets
     * 304. Any other GET gets 200 with Last-Modified and the body. Example: a subscriber echoing
     * back the Last-Modified from its first 200 parses to exactly mModified, so it gets 304.
     */
    public void handle(HttpExchange x) throws IOException {
        String since = x.getRequestHeaders().getFirst("If-Modified-Since");
        int status = 200;
        if (x.getRequestMethod().equals("PUT")) {
            mBody = x.getRequestBody().readAllBytes();
            status = 204;
        } else if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= mModified) {
            status = 304;
        } else {
            x.getResponseHeaders().add("Last-Modified",
                                       DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(mModified).atZone(ZoneOffset.UTC)));
        }
        mLog.add(x.getRequestMethod() + " " + status);
        // A length of -1 tells HttpExchange there is no body, which fits 204 and 304.
        x.sendResponseHeaders(status, status == 200 ? mBody.length : -1);
        x.getResponseBody().write(status == 200 ? mBody : new byte[0]);
        x.close();
    }

    /** "UID SUMMARY" of each event of the iCalendar text, sorted. */
    private static String events(byte[] text) {
        EventStream in = EventStream.getInstance(new ByteArrayInputStream(text));
        List l = new ArrayList();
        // Sorting makes the result independent of the order in which events appear.
        for (Event e = in.nextEvent(); e != null; e = in.nextEvent()) {
            l.add(e.getUid() + " " + e.getSummary());
        }
        Collections.sort(l);
        return l.toString();
    }

    /** The same of the events the store holds under the tag $C_calendar. */
    private String events(String calendar) throws Exception {
        // Excludes extinct documents and those in the Deleted folder, so replaced or removed
        // events don't count.
        long[] ids = mBase.mStore.mRepo.getDocids("doctype:calendar tag:$C_" + calendar + " -tag:extinct -folder:Deleted", null);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Concatenates each document's text into one stream, so a single parse yields the events
        // of all of them.
        for (int i = 0; i < ids.length; i++) {
            all.write(mBase.mStore.mRepo.getAsInputStream(ids[i]).readAllBytes());
        }
        return events(all.toByteArray());
    }

    /** Publishes the calendar to url, with the user name ann (password pw) or none; returns the problems reported. */
    private List publish(String calendar, String url, String user) throws Exception {
        ContactTest.Errors cb = new ContactTest.Errors();
        // The callback must be set before the operation starts, or problems reported during it are
        // missed; waitUntilDone blocks until it finishes.
        mBase.mApp.setCallback(cb);
        // The password is sent only along with a user name.
        cb.waitUntilDone(mBase.mStore.publishCalendar(null, calendar, null, url, 0, 0, false, false, user, user == null ? null : "pw"));
        return cb.mErrors;
    }

    /** Subscribes the calendar Feed to url; returns the problems reported. */
    private List subscribe(String url) throws Exception {
        ContactTest.Errors cb = new ContactTest.Errors();
        mBase.mApp.setCallback(cb);
        cb.waitUntilDone(mBase.mStore.subscribeCalendar(null, null, url, null, false, "Feed", null));
        return cb.mErrors;
    }

    @Test
    public void publishWritesTheCalendarsEventsToAFileAndOverHttpWithCredentials() throws Exception {
        File f = new File(mTmp.getRoot(), "out.ics");
        // A file: URL needs no credentials, and an empty problem list means success.
        assertEquals("[]", publish("Work", f.toURI().toString(), null).toString());
        assertEquals("[a@x Alpha, b@x Beta]", events(Files.readAllBytes(f.toPath())));
        // Goes through the authenticated PUT path; mBody then holds exactly what was uploaded.
        assertEquals("[]", publish("Work", mUrl + "/private.ics", "ann").toString());
        assertEquals("[a@x Alpha, b@x Beta]", events(mBody));
    }

    @Test
    public void anEmptyCalendarIsNotPublished() throws Exception {
        // Preset so that an overwrite would show. The calendar None has no events.
        mBody = "old".getBytes();
        String reason = "Nothing to publish: the calendar has no events, or they cannot be written.";
        assertEquals(Arrays.asList(reason, reason), publish("None", mUrl + "/cal.ics", null));
        // An unchanged body and an empty log prove no request was made at all.
        assertEquals("old []", new String(mBody) + " " + mLog);
    }

    /** The second read finds c changed, d gone, e unchanged and f new. */
    @Test
    public void subscribeMakesTheCalendarMatchTheFileEachTime() throws Exception {
        File f = new File(mTmp.getRoot(), "feed.ics");
        Files.write(f.toPath(), ics(event("c@x", "20270201T100000Z", "C") + event("d@x", "20270202T100000Z", "D")
                                    + event("e@x", "20270203T100000Z", "E")).getBytes());
        assertEquals("[]", subscribe(f.toURI().toString()).toString());
        assertEquals("[c@x C, d@x D, e@x E]", events("Feed"));
        Files.write(f.toPath(), ics(event("c@x", "20270201T100000Z", "C2") + event("e@x", "20270203T100000Z", "E")
                                    + event("f@x", "20270204T100000Z", "F")).getBytes());
        assertEquals("[]", subscribe(f.toURI().toString()).toString());
        assertEquals("[c@x C2, e@x E, f@x F]", events("Feed"));
        // Subscribing to Feed leaves the separately imported Work calendar untouched.
        assertEquals("[a@x Alpha, b@x Beta]", events("Work"));
    }

    /** A changed series replaces its one document; a series gone from the file is deleted. */
    @Test
    public void subscribeUpdatesAndDeletesRecurringEvents() throws Exception {
        File f = new File(mTmp.getRoot(), "feed.ics");
        String single = event("s@x", "20270201T100000Z", "S");
        String weekly = "RRULE:FREQ=WEEKLY;COUNT=";
        // Series r@x becomes weekly with COUNT=4, and the next write gives it COUNT=3 with a new
        // summary.
        Files.write(f.toPath(), ics(single + event("r@x", "20270202T100000Z", "R").replace("SUMMARY", weekly + "4\r\nSUMMARY")).getBytes());
        assertEquals("[]", subscribe(f.toURI().toString()).toString());
        Files.write(f.toPath(), ics(single + event("r@x", "20270202T100000Z", "R2").replace("SUMMARY", weekly + "3\r\nSUMMARY")).getBytes());
        assertEquals("[]", subscribe(f.toURI().toString()).toString());
        assertEquals("[r@x R2, s@x S]", events("Feed"));
        Files.write(f.toPath(), ics(single).getBytes());
        assertEquals("[]", subscribe(f.toURI().toString()).toString());
        assertEquals("[s@x S]", events("Feed"));
    }

    /** With no user name; the second time the server answers 304 and nothing changes. */
    @Test
    public void subscribeOverHttpReadsTheCalendarOnlyWhenItChanged() throws Exception {
        mBody = ics(event("c@x", "20270201T100000Z", "C")).getBytes();
        assertEquals("[]", subscribe(mUrl + "/cal.ics").toString());
        // The docids are recorded before the second read, to check that the document is kept
        // rather than re-created.
        long[] ids = mBase.mStore.mRepo.getDocids("tag:$C_Feed", null);
        mBody = ics(event("d@x", "20270202T100000Z", "D")).getBytes();
        assertEquals("[]", subscribe(mUrl + "/cal.ics").toString());
        // The second GET carries If-Modified-Since, so the new body D is never fetched.
        assertEquals("[GET 200, GET 304]", mLog.toString());
        assertEquals("[c@x C] " + ids[0], events("Feed") + " " + mBase.mStore.mRepo.getDocids("tag:$C_Feed", null)[0]);
    }
}
