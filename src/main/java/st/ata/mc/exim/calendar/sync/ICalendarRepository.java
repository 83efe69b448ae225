package st.ata.mc.exim.calendar.sync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

/** The local side of a calendar sync: its events, read and changed in a transaction. */
public interface ICalendarRepository {

    /**
     * subscribe opens one transaction per changed download and always ends it with commit or
     * rollback.
     */
    public void beginTransaction();

    public void commit();

    public void rollback();

    /** @return the IRemoteEvents of an iCalendar stream. */
    public Iterator parse(InputStream in) throws IOException;

    /** Writes the local calendar as iCalendar; nothing when it has no events. */
    public void upload(OutputStream out) throws IOException;

    public void tagSync();

    public ILocalEvent getPeer(IRemoteEvent e);

    public boolean hasChanged(ILocalEvent e);

    public boolean hasChanged(IRemoteEvent e);

    public void insert(IRemoteEvent e);

    /** Replaces old with newEvent; copy keeps old and adds the new one beside it. */
    public void update(ILocalEvent old, IRemoteEvent newEvent, boolean copy);

    public void delete(ILocalEvent e);

    /** @return the ILocalEvents of the calendar. */
    public Iterator unchangedEvents();

    /** @return when the calendar was last synced with this location, or null. */
    public Date getLastModified();

    /**
     * Set after a subscribe to the remote date read, and after a publish to the local time of the
     * put.
     */
    public void setLastModified(Date date);
}
