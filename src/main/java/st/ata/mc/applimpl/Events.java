/*
 * Handles calendar events stored in a repository, including recurrences whose single instances are
 * addressed by synthetic docids of the form "s:rid:uid". UidPlusRid parses a synthetic docid. Its
 * recurrence is found by a query on the uid fingerprint, matched on the full uid, and the stored
 * event is parsed from the document body. Deleting an instance adds an exception date to its
 * recurrence and rewrites it through updateEvent, which stores a new version and tags the old
 * docid extinct; deleting a plain docid only tags it "$F_Deleted". Events are serialized to bytes
 * before every insert or update.
 */
package st.ata.mc.applimpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.calendar.CalendarWriter;
import st.ata.mc.calendar.Event;
import st.ata.mc.error.MailClientException;
import st.ata.mc.exim.SaveCalImporter;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.mc.summarymgr.SummaryRecCalEvent;
import st.ata.util.AList;
import st.ata.util.FPGenerator;
import st.ata.util.Text;
import st.ata.util.X;

/**
* Does all sorts of things with events and recurrences.
*/
class Events {
    private static Logger LOGGER = Logger.getLogger(classForName("st.ata.mc.applimpl.Events").getName());
  public static void deleteEvents(Repository rep, String[] docids) {
    // Keyed by recurrence uid with EventPlusDocid values, and filled by addRecurrenceEvent, so
    // each recurrence is read once even when several of its instances are deleted.
    Map     recs        = new Hashtable();
    // Recurrences that got an exception date; only these are written back.
    Set     dirtySet    = new HashSet();
    Vector  toDelete    = new Vector(); // docids

    for (int i = 0; i < docids.length; i++) {
        String id = docids[i];
        if (isSynthetic(id)) {
            UidPlusRid u = new UidPlusRid(id);

            // Null when no live recurrence has this uid, in which case the instance is skipped
            // without error.
            Event rec = addRecurrenceEvent(rep, recs, u.uid);

            if (rec != null) {
                rec.addExDate(u.rid);
                dirtySet.add(rec);
            }
        } else {
            toDelete.add(id);
        }
    }
    // All exception dates are added before writing, so a recurrence losing several instances gets
    // one new version rather than one per instance.
    updateEvents(rep, recs, dirtySet);

    long[]      dids    = new long[toDelete.size()];
    int         i       = 0;
    Iterator    iter    = toDelete.iterator();

    while (iter.hasNext()) {
        // Plain docids must be numeric; a non-numeric id throws NumberFormatException after the
        // recurrences have already been updated.
        dids[i++] = Long.parseLong((String) iter.next());
    }

    rep.addTag(dids, "$F_Deleted");
  }

  /**
   * Pairs a parsed recurrence with the docid it was read from, so updateEvent can replace that
   * document.
   */
  private static class EventPlusDocid
  {
    public Event event;
    public long docid;

    public EventPlusDocid(Event ev, long d)
    {
        event = ev;
        docid = d;
    }
  }

  /**
   * Writes back only the map entries whose event is in dirtyEvents; recurrences that were read but
   * not changed are left untouched.
   */
  static void updateEvents(Repository rep, Map recmap, Set dirtyEvents) {
    Iterator it = recmap.keySet().iterator();

    while (it.hasNext()) {
        EventPlusDocid ed = (EventPlusDocid)recmap.get(it.next());
        Event ev = ed.event;
        if (dirtyEvents.contains(ev)) {
            updateEvent(rep, ev, ed.docid);
        }
    }
  }

  /**
   * Returns the tags that begin with pattern, in their original order, or an empty array when none
   * match.
   */
  private static String[] getTagsStartingWith(String pattern, String[] tags)
  {
    Vector v = new Vector();

    for (int i = 0; i < tags.length; i++) {
        if (tags[i].startsWith(pattern)) {
            v.add(tags[i]);
        }
    }

    return (String[])v.toArray(new String[v.size()]);
  }

  /**
   * Writes the event as a new document version, carries over the old tags except "$sync_" ones and
   * "extinct", then marks the old docid extinct, unless the event is unchanged and so still that
   * document. Returns the new docid, or 0 when the repository gives no document or the docid is
   * unknown.
   */
  public static long updateEvent(Repository rep, Event ev, long docid) {
      try {
        byte[] ba = getByteArray(ev);
        ByteArrayInputStream in = new ByteArrayInputStream(ba);
        // Update the doc in place
        DocPlusPlus dpp = rep.updateDocument(in, ba.length, docid);
        // Copy the tags from the old verion to the new.
        String[] oldTags = rep.getTags(docid);
        // Sync tags are taken from the old tags before anything changes, then dropped from both
        // the new and the old version, so neither keeps them.
        String[] syncTags = getTagsStartingWith("$sync_", oldTags);
        if (dpp != null) {
            dpp.addTags(oldTags);
            dpp.removeTags(syncTags);
            // Removed after the copy in case the old version already carried it, so the new
            // version stays live.
            dpp.removeTags(new String[] { "extinct" });
        }
        // Mark the old docid as extinct
        if (dpp == null || dpp.getDocid() != docid) {
            rep.addTags(docid, new String[] { "extinct" });
            rep.removeTags(docid, syncTags);
        }
        return (dpp != null) ? dpp.getDocid() : 0;
    } catch (UnknownDocumentException udx) {
        return 0;
      }
  }

  private static byte[] getByteArray(Event ev) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
        SaveCalImporter.writeDoc(out, ev);
        byte[] ba = out.toByteArray();
        return ba;
    } catch (IOException e) {
        // With assertions disabled an IOException yields an empty array, which callers then store
        // as a zero-length document.
        assert false;
        return new byte[] {};
    }
  }

  /**
   * Returns the cached event for uid, or reads the live recurrence and caches it with its docid;
   * null when none exists. A recurrence whose docid is found but whose body cannot be read is not
   * cached, so a later call tries again.
   */
  public static Event addRecurrenceEvent(Repository rep, Map m, String uid) {
    EventPlusDocid ed = (EventPlusDocid) m.get(uid);
    if ( ed == null) {
        long d = getRecurrenceDocid(rep, uid);
        if (d > 0) {
            Event ev = getEvent(rep, d);
            if (ev != null) {
                m.put(uid, new EventPlusDocid(ev, d));
            }
            return ev;
        }
        return null;
    } else {
        return ed.event;
    }
  }

  private static Event getRecurrenceEvent(Repository rep, String uid) {
    long docid = getRecurrenceDocid(rep, uid);
    return (docid <= 0) ? null : getEvent(rep, docid);
  }

  static long getRecurrenceDocid(Repository rep, String uid) {
    SummaryRecCalEvent s = getRecurrenceSummary(rep, uid);
    return (s != null) ? s.getDocid() : 0;
  }

    /**
     * The query narrows only by fingerprint, which different uids can share, so each hit is
     * compared on the full uid and the first exact match wins; documents that vanish meanwhile are
     * skipped.
     */
    private static SummaryRecCalEvent getRecurrenceSummary(Repository rep, String uid) {
        int fp = getUidFP(uid);
        String q = "doctype:calendar docsubtype:recurrence uid:" + fp + " -tag:extinct";
        long[] dids = rep.getDocids(q, null);
        int i;

        for (i = 0; i < dids.length; i++) {
            try {
                SummaryRecCalEvent ev = (SummaryRecCalEvent)rep.getSummaryRec(dids[i]);
                if (uid.equals(ev.getUID())) {
                    return ev;
                }
            } catch (UnknownDocumentException ex) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Gets a summary for each of the recurrence regarded by <code>uu</code>.
     *
     * @param rep         repository containing recurrences
     * @param uu          recurrences to locate
     *
     * @return summary of located recurrences
     */
    static Text getSyntheticSummary(Repository rep, UidPlusRid[] uu) {
        Map             map = new Hashtable();
        Text            result = new Text();

        for (int i = 0; i < uu.length; i++) {
            UidPlusRid u = uu[i];

            // The map caches one flattened summary per uid.
            SummaryRecCalEvent rec = (SummaryRecCalEvent)map.get(u.uid);

            if (rec == null) {
                rec = getRecurrenceSummary(rep, u.uid);
                if (rec != null) {
                    rec.flatten();
                    map.put(u.uid, rec);
                }
            }

            if (rec != null) {
                // The cached summary is shared by all instances of a uid, so its start date is set
                // right before each appendTo; reordering these would append the previous
                // instance's date.
                rec.setSyntheticStartDate(u.rid);
                rec.appendTo(result, u.synthdocid);
            }
        }

        return result;
    }

    static Event getSyntheticEvent(Repository rep, String docid) {

        UidPlusRid u = new UidPlusRid(docid);

        Event e = getRecurrenceEvent(rep, u.uid);
        if (e != null) {
            // Flattened, then its start set to the rid, so the returned event stands for that one
            // instance.
            e.flatten();
            e.setStartDate(u.rid);
        }
        return e;
    }

  static String getRecurrence(Repository rep, String uid) {
    Event e = getRecurrenceEvent(rep, uid);
    // Empty string when no live recurrence has this uid.
    return (e != null) ? e.toString() : "";
  }

  static Event getEvent(Repository rep, long docid) {
    try {
        AList a = rep.getPart(docid,new int [0]);
        try {
            X.check(a.getString("doctype").equals("calendar"));
            InputStream is = a.getInputStream("Body");
            return Event.fromStream(is);
        }
        finally {
            // Closed in finally so the part is released even when the doctype check or parsing
            // throws.
            a.close();
        }

    } catch (IOException e) {
        // Read failures are logged and turned into null, which callers treat as not found.
        LOGGER.log(Level.SEVERE, "Error getting calendar for docid = "+docid+": ", e);
        return null;
    }
  }

  static boolean isSynthetic(String docid) {
    // Null is never synthetic.
    return (docid != null && docid.startsWith("s:"));
  }

    /**
     * Gets the uid fingerprint used for searching.
     *
     * @param uid       uid to fingerprint
     */
    static int getUidFP(String uid) {
        // Keeps the high 32 bits of the 64-bit fingerprint and folds negatives to positive;
        // getRecurrenceSummary puts this value in its uid: query term.
        int fp = (int)(FPGenerator.std32.fp(uid) >> 32);
        if (fp < 0) {
            fp = -fp;
        }
        return fp;
    }

  static long insertEvent(Repository rep, Event ev, String[] tags) {
    byte[] ba = getByteArray(ev);

    ByteArrayInputStream in = new ByteArrayInputStream(ba);
    DocPlusPlus dpp =
        rep.newDocument(
        in,
        "calendar",
        "default",
        ba.length,
        "",
        "",
        Long.MIN_VALUE);
    if(dpp != null)
    {
        // Drops whatever tags the repository set on creation, so the document carries exactly the
        // given tags.
        dpp.removeTags(dpp.getTags());
        dpp.addTags(tags);
        return dpp.getDocid();
    }
    // 0 when the repository creates no document.
    return 0;
    }

  /** Writes the event, or the instance a synthetic docid names, to out as iCalendar; out is closed. */
  public static void saveEventAs(Repository rep, String docid, OutputStream out) {
    Event ev;
    if(isSynthetic(docid)) {
        ev = getSyntheticEvent(rep, docid);
    } else {
        // Non-synthetic docids must be numeric.
        long ldocid = Long.parseLong(docid);
        ev = getEvent(rep, ldocid);
    }
    // When no event is found, nothing is written.
    if (ev != null) {
        CalendarWriter cw = null;
        try {
            cw = new CalendarWriter(out,"PUBLISH");
        
            cw.write(ev);
        }
        catch (IOException e) {
            // Write failures surface as MailClientException with code 1; close failures in the
            // finally block are ignored so they cannot mask it.
            throw new MailClientException(1,e);
        }
        finally {
            try {
              if(cw != null)
                cw.close();
            }
            catch (IOException e) {
            }
        }
    }
  }
    /**
     * Parses a synthetic docid of the form "s:rid:uid" into its uid and rid.
     */
    static class UidPlusRid {
        public final String uid;    // calendar uid used
        public final long   rid;    // start of the synthetic instance
        public final String synthdocid;

        public UidPlusRid(String d) {
            synthdocid = d;

            int s2 = synthdocid.indexOf(':', 2);     // first is 's' second is ':' we don't know if the rid will start with a ':'
            // Searching from index 2 keeps the leading "s:" from being taken as the separator.
            // Example: "s:1200:abc" gives s2 = 6, rid 1200 and uid "abc"; without a second colon
            // uid is empty and rid 0; a non-numeric rid throws NumberFormatException.
            if (s2 > 0) {
                rid = Long.parseLong(synthdocid.substring(2, s2));
                uid = synthdocid.substring(s2 + 1);
            } else {
                uid = "";
                rid = 0;
            }
        }
    }

  /**
   * Turns a missing class into NoClassDefFoundError, an unchecked error, so the call can sit in a
   * static field initializer.
   */
  static Class classForName (String className) {
    try {
        return Class.forName (className);
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError (e.getMessage ());
    }
  }
}
