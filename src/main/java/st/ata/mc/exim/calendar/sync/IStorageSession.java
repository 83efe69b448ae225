package st.ata.mc.exim.calendar.sync;

import java.io.InputStream;
import java.util.Date;

import st.ata.mc.appl.OpNotifier.FatalActionException;

/** Where a calendar is published to or subscribed from: one file or one WebDAV resource. */
public interface IStorageSession {

    /**
     * sync calls it once before any transfer, and calls close after it even when the sync fails.
     */
    public void init() throws FatalActionException;

    /**
     * @return the remote calendar, or null when it has not changed since getLastModified.
     */
    public InputStream getDownloadStream() throws FatalActionException;

    /** Replaces the remote calendar with the stream's bytes. */
    public void put(InputStream in) throws FatalActionException;

    public void close() throws FatalActionException;

    /** @return the modification date of the remote calendar as last read, or null. */
    public Date getLastModified();

    /** Sets the date of the copy already held; a download then asks for changes since. */
    public void setLastModified(Date date);
}
