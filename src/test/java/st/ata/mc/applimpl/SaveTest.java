/*
 * Saves messages through saveDoc, replaces one by passing its docid, and exports the stored
 * messages to an mbox file. A second test saves the same calendar event twice. In both cases a
 * query that excludes tag:extinct finds just one copy, and the second save of the event carries
 * over the tag given to the first copy.
 */
package st.ata.mc.applimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import st.ata.mc.calendar.Event;
import st.ata.util.AList;

/**
 * Saving documents through the store, and exporting them.
 */
public class SaveTest extends OpenStore {

    private AList draft(String text) {
        AList l = mStore.newAList();
        // The text is wrapped as the data stream that saveDoc reads.
        l.putInputStream("data", new ByteArrayInputStream(text.getBytes()));
        return l;
    }

    @Test
    public void saveDocStoresReplacesAndExports() throws Exception {
        String first = mStore.saveDoc(draft("From: ann@example.org\r\nSubject: Draft\r\n\r\nfirst"), new String[] {"draft"});
        assertEquals("[draft]", ApplTest.sorted(mStore.getTags(first)));
        AList again = draft("From: ann@example.org\r\nSubject: Draft\r\n\r\nsecond");
        // Setting docid makes the save replace the first document instead of adding another.
        again.putString("docid", first);
        String second = mStore.saveDoc(again, new String[0]);
        assertEquals(1, mStore.mRepo.getDocids("subject:draft -tag:extinct", null).length);
        // The new docid holds the second text.
        assertTrue(new String(mStore.mRepo.getAsInputStream(Long.parseLong(second)).readAllBytes()).endsWith("second"));
        mStore.saveDoc(draft("From: bob@example.org\r\nSubject: Other\r\n\r\nthird"), new String[0]);
        File out = new File(mTmp.getRoot(), "out.mbox");
        AList params = mStore.newAList();
        params.putString("name", "mbox");
        params.putString("output-filename", out.getPath());
        Appl.MyCallback cb = new Appl.MyCallback();
        mApp.setCallback(cb);
        cb.waitUntilDone(mStore.exportDocuments(params, "export", null, "example"));
        String mbox = new String(Files.readAllBytes(out.toPath()));
        // The export writes bob's message first, then ann's second draft, each after a From - line
        // and ending with a blank line; the first draft does not appear.
        assertTrue(mbox, mbox.matches("(?s)From - [^\n]*\nFrom: bob.*\r\nthird\n\nFrom - [^\n]*\nFrom: ann.*\r\nsecond\n\n"));
    }

    @Test
    public void anEventSavesTwice() throws Exception {
        Event ev = Event.fromStream(new ByteArrayInputStream(("BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nUID:e@example.org\r\n"
            + "DTSTART:20270105T100000Z\r\nDTEND:20270105T110000Z\r\nSUMMARY:Plan\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").getBytes()));
        String first = ev.save(mStore);
        // The first copy is tagged so the test can see the second save keep the tag.
        mStore.modifyTags(new String[] {first}, new String[] {"$C_Work"}, new String[0]);
        String second = ev.save(mStore);
        assertEquals("[$C_Work]", ApplTest.sorted(mStore.getTags(second)));
        // Only the second copy remains as a calendar document outside tag:extinct.
        long[] events = mStore.mRepo.getDocids("doctype:calendar -tag:extinct", null);
        assertEquals(1, events.length);
        assertEquals(second, Long.toString(events[0]));
    }
}
