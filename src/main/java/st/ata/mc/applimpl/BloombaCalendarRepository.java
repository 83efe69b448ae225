/*
 * Adapts the mail repository to a calendar sync interface for one named calendar. parse reads
 * events from a stream one ahead and wraps them as remote events. upload writes the calendar's
 * stored events to a stream with a CalendarWriter. unchangedEvents returns the stored events as
 * local events carrying their docids. insert, update and delete change documents through Events
 * and assert that beginTransaction was called first. The last sync date is kept in the "websync"
 * config under the trimmed calendar name, together with the location it was synced from. Tag sync,
 * peer lookup and change detection throw UnsupportedOperationException.
 */
package st.ata.mc.applimpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.DocumentStore;
import st.ata.mc.calendar.CalendarWriter;
import st.ata.mc.calendar.Event;
import st.ata.mc.calendar.EventStream;
import st.ata.mc.error.MailClientException;
import st.ata.mc.exim.calendar.sync.ICalendarRepository;
import st.ata.mc.exim.calendar.sync.ILocalEvent;
import st.ata.mc.exim.calendar.sync.IRemoteEvent;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.search.ParsedQuery;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class BloombaCalendarRepository implements ICalendarRepository  {
  private static final String LAST_SYNC_DATES = "Last-Sync-Dates";
  private static final String WEBSYNC = "websync";
  private static final String CALENDAR = "CALENDAR";
  private static final String SYNC_LOCATION = "Sync location";
  private static final String LAST_SYNC = "Last Sync";

  static Class sBloombaCalendarRepositoryClass;

  /**
   * The logger is named after this class, resolved by name through loadClass on first use and
   * cached in sBloombaCalendarRepositoryClass.
   */
  static final Logger LOGGER = Logger.getLogger((sBloombaCalendarRepositoryClass == null ? (sBloombaCalendarRepositoryClass = loadClass("st.ata.mc.applimpl.BloombaCalendarRepository")) : sBloombaCalendarRepositoryClass).getName());

  private String mCalname;
  private String mLocation;
  private long mAfter, mBefore;
  private Repository mRepository;
  private DocumentStore mDocumentStore = null;
  /**
   * beginTransaction sets this and commit or rollback clears it. The checks in insert, update and
   * delete are asserts, so they only act when assertions are enabled.
   */
  boolean mInTransaction = false;

  public BloombaCalendarRepository(Repository repository,
                                   DocumentStore store, 
                                   String calname,
                                   String location,
                                   long after,
                                   long before) {
    super();

    mRepository = repository;
    mCalname = calname;
    mLocation = location;
    mDocumentStore = store;
    // Negative times clamp to 0, the epoch, so a negative after value means every event qualifies
    // for the after: filter.
    mAfter = after < 0 ? 0 : after;
    mBefore = before < 0 ? 0 : before;
  }

  public void beginTransaction() {
    mInTransaction = true;
    mRepository.beginTransaction(TransactionData.NEWDOC);
  }

  public void commit() {
    assert mInTransaction : "Not in a transaction";
    mInTransaction = false;

    mRepository.commit();
  }

  public void rollback() {
    assert mInTransaction : "Not in a transaction";
    mInTransaction = false;

    mRepository.commit();
  }

  /**
   * The returned iterator reads the first event from the stream when it is created.
   */
  public Iterator parse(InputStream in) throws IOException {

    return new EventIterator(in);
  }

  public void upload(OutputStream out) throws IOException {
    
    try {
      String aft = new SimpleDateFormat("dd-MMM-yyyy").format(new Date(mAfter));
      // For a calendar named Work, the query selects calendar:"Work" documents outside the Deleted
      // folder and not tagged extinct, after the dd-MMM-yyyy form of mAfter.
      String query = "doctype:calendar calendar:\"" + mCalname +
                     "\" -folder:Deleted -tag:extinct after:" + aft;
      ParsedQuery q = new ParsedQuery(query, new CaseFolderTokenListener(null));
    
      PostMessageIterator events = new PostMessageIterator(mRepository, q);
      LOGGER.info("Uploading...");
      // The writer is only created when at least one event matches, so an empty calendar writes
      // nothing to out.
      if (events.hasNext()) {
        LOGGER.info ("Writing events...");
        CalendarWriter cw = new CalendarWriter(out, "PUBLISH");

        while (events.hasNext()) {
          AList l = events.nextAList();
          InputStream is = l.getInputStream("data");

          Event event = Event.fromStream(is);
          cw.write(event);
          l.close();
        }
        cw.close();
      }
    } catch (Throwable e) {
        LOGGER.log(Level.SEVERE,e.toString());
        LOGGER.log(Level.SEVERE,e.getMessage());
        if (e instanceof IOException) {
          throw (IOException) e;
        }
        IOException ioe = new IOException(e.toString());
        ioe.initCause(e);
        throw ioe;
    }
    // Reached only on success.
    out.flush();
  }

  public void tagSync() {
    // Along with getPeer and both hasChanged methods, this throws on every call.
    throw new UnsupportedOperationException();
  }


  public ILocalEvent getPeer(IRemoteEvent e) {
    throw new UnsupportedOperationException();
  }

  public boolean hasChanged(ILocalEvent e) {
    throw new UnsupportedOperationException();
  }

  public boolean hasChanged(IRemoteEvent e) {
    throw new UnsupportedOperationException();
  }

  public void insert(IRemoteEvent e) {
    assert mInTransaction : "Not in a transaction";
    Event event = ((BloombaRemoteEvent) e).event;
    // The event must come from parse, since it is cast to BloombaRemoteEvent. It is tagged "$C_"
    // plus the calendar name, e.g. "$C_Work".
    Events.insertEvent(mRepository, event,
                       new String[] {"$C_" + mCalname});
  }

  public void update(ILocalEvent old, IRemoteEvent newEvent, boolean copy) {
    assert mInTransaction : "Not in a transaction";

    // Only an in-place update is supported; copy set to true throws.
    if (!copy) {
      Event event = ((BloombaRemoteEvent) newEvent).event;
      long docid = ((BloombaLocalEvent) old).docid;

      Events.updateEvent(mRepository, event, docid);
    } else {
      throw new UnsupportedOperationException();
    }
  }

  public void delete(ILocalEvent e) {
    assert mInTransaction : "Not in a transaction";

    long docid = ((BloombaLocalEvent) e).docid;

    // The docid is passed as its decimal string.
    Events.deleteEvents(mRepository, new String[] { docid + "" });
  }

  /**
   * Lists each event of the calendar, a recurring series as its one document, by its docid.
   * Errors are logged and thrown on, so a partial list does not duplicate the rest.
   */
  public Iterator unchangedEvents() {

    // The whole list is built before returning, so the query runs to its end even if the caller
    // reads only part of it.
    List localEvents = new ArrayList();
    try {
      String aft = new SimpleDateFormat("dd-MMM-yyyy").format(new Date(mAfter));
      String query = "doctype:calendar calendar:\"" + mCalname +
                     "\" -folder:Deleted -tag:extinct after:" + aft;

      ParsedQuery q = new ParsedQuery(query, new CaseFolderTokenListener(null));
      PostMessageIterator events = new PostMessageIterator(mRepository, q);

      if (events.hasNext()) {
        LOGGER.info ("Getting events...");
        while (events.hasNext()) {
          AList l = events.nextAList();
          l.getInputStream("data");
          long docId = l.getLong("docid");

          // The event is loaded from the repository by docid rather than parsed from the row's
          // data stream.
          Event event = Events.getEvent(mRepository, docId);
          l.close();
          localEvents.add(new BloombaLocalEvent(event, docId));
        }
      }
    } catch (Throwable e) {
      LOGGER.log(Level.SEVERE,e.toString());
      LOGGER.log(Level.SEVERE,e.getMessage());
      // Any failure, including one from the query, is wrapped with ED_CONTINUE.
      throw new MailClientException(MailClientException.ED_CONTINUE, e);
    }
    LOGGER.info ("Got events..." + localEvents.size());

    return localEvents.iterator();
  }

  /**
   * Returns null when there is no websync config, no entry for this calendar, or the entry was
   * saved for a different location. Locations are compared after trimming mLocation.
   */
  public Date getLastModified() {
    AList webSynclist  = mDocumentStore.getConfig(WEBSYNC);
    if ((webSynclist == null) || 
        !webSynclist.containsKey(getCalIdentifier())) {
        return null;
    }
    AList calList = webSynclist.getAList(getCalIdentifier());
    if (calList == null) {
      return null;
    } else {
      if (calList.getString(SYNC_LOCATION).equals(mLocation.trim())) {
        return calList.getDate(LAST_SYNC);
      } else {
        return null;
      }
    }
  }

  public void setLastModified(Date date) {
    // A null date is stored as the epoch, so a later getLastModified returns Date(0) rather than
    // null.
    if (date == null) {
      date = new Date(0L);
    }
    AList webSynclist = mDocumentStore.getConfig(WEBSYNC);
    if (webSynclist == null) {
      webSynclist = new HashtableAList();
    }
    AList list = new HashtableAList();

    list.putString(SYNC_LOCATION , mLocation.trim());
    list.putDate(LAST_SYNC, date);
    // Replaces only this calendar's entry; entries for other calendars in the websync config are
    // kept.
    webSynclist.putAList(getCalIdentifier(), list);
    mDocumentStore.setConfig(WEBSYNC, webSynclist);
  }

  private String getCalIdentifier() {
    // Trimming makes " Work " and "Work" share one sync entry.
    return mCalname.trim();
  }

  /**
   * Keeps a one-event lookahead in mNext: hasNext only checks it, and next returns it before
   * reading the following event. Past the end, next throws NoSuchElementException.
   */
  class EventIterator implements Iterator {
    private EventStream mIn;
    private Event mNext;

    EventIterator(InputStream in) {

      LOGGER.info("InputStream...  " + in);
      
      mIn = EventStream.getInstance(in);
      LOGGER.info("EventStream...  " + mIn);
      mNext = mIn.nextEvent();
    }

    public boolean hasNext() {
      return (mNext != null);
    }

    public Object next() {
      if (mNext == null) {
        throw new NoSuchElementException();
      }
      Event result = mNext;

      mNext = mIn.nextEvent();

      return new BloombaRemoteEvent(result);
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  class BloombaLocalEvent implements ILocalEvent {
    public Event event;
    public long docid;

    public BloombaLocalEvent(Event e, long did) {
      event = e;
      docid = did;
    }

    /**
     * Local and remote events both use the event UID as their id, so they are matched by UID.
     * docid is what update and delete act on.
     */
    public Object getId () {
      return event.getUid();
    }
  }

  class BloombaRemoteEvent implements IRemoteEvent {
    public Event event;

    public BloombaRemoteEvent(Event e) {
      event = e;
    }

    public Object getId () {
      return event.getUid();
    }
  }
  /**
   * A ClassNotFoundException becomes a NoClassDefFoundError carrying the same message.
   */
  static java.lang.Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException x1)
    {
      throw new NoClassDefFoundError(x1.getMessage());
    }
  }
}
