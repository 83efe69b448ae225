/*
 * Treats a local file, whose path comes from the connection data, as the calendar storage. A
 * download opens the file for reading, an upload overwrites it with the bytes of the given stream,
 * and the last-modified date is read from the file system. init, close and setLastModified do
 * nothing, so the session keeps no state beyond the notifier and the file handle built once in the
 * constructor.
 */
package st.ata.mc.exim.calendar.sync.dav;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.appl.OpNotifier.FatalActionException;
import st.ata.mc.exim.calendar.sync.ConnectionData;
import st.ata.mc.exim.calendar.sync.IStorageSession;

public class FileSession implements IStorageSession
{
    private final OpNotifier mNotifier;
    private final File mFile;

    public FileSession(ConnectionData conData, OpNotifier notifier)
    {
        mNotifier = notifier;
        // Only the path is captured here; nothing is opened, so a missing or unreadable file first
        // shows up on download or upload.
        mFile = new File(conData.getPath());
    }

    public void init()
    {
    }

    public InputStream getDownloadStream() throws FatalActionException
    {
        try
        {
            // The caller owns the returned stream and has to close it.
            return new FileInputStream(mFile);
        }
        catch (FileNotFoundException e)
        {
            // The note returned by the notifier travels inside the FatalActionException so the
            // caller can tie the abort to the reported problem.
            Object note = mNotifier.notifyMajorProblem(0, "pubsub/download", "File not found: " + mFile, e);
            throw new FatalActionException(note);
        }
    }

    public void put (InputStream in) throws FatalActionException
    {
        try
        {
            // FileOutputStream creates the file if absent and truncates any existing content, so
            // the upload replaces the file rather than appending.
            FileOutputStream out = new FileOutputStream(mFile);
            try
            {
                int bufSize = 8192;
                byte [] buf = new byte[bufSize];
                int read;
                // Copies in chunks of at most 8192 bytes until read returns -1; for example a
                // 20000-byte input is written as 8192, 8192 and 3616 bytes.
                while ((read = in.read(buf)) > 0)
                {
                    out.write(buf, 0, read);
                }
            }
            finally
            {
                // Closing in finally releases the file even when a read or write throws.
                out.close();
            }
        }
        catch (FileNotFoundException e)
        {
            Object note = mNotifier.notifyMajorProblem(0, "pubsub/upload",
                                                       "File not found: " + mFile, e);
            throw new FatalActionException(note);
        }
        catch (IOException e)
        {
            String msg = "Unexepcted IO problem (" + e.getMessage()+ ")";
            // An IOException here is reported to the notifier but not rethrown, so put then
            // returns normally.
            mNotifier.notifyMajorProblem(0, "pubsub/upload", msg, e);
       }
    }

    public void close()
    {
    }

    public void setLastModified(Date date)
    {
    }

    public Date getLastModified()
    {
        // File.lastModified returns 0 for a missing file, which yields the epoch as the date.
        return new Date(mFile.lastModified());
    }
}
