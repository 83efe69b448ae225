/*
 * Tracks which input streams are open on each file. TrackedFileInputStream registers itself
 * through opened() when constructed and deregisters through closed() when closed. A static map
 * from File to FSTrackerEntry holds, per file, a list of TStreamEntry records; each record holds a
 * weak reference to its stream, the stream's hash code and, when FINEST logging is on, the stack
 * trace of the open. Callers can ask whether a file still has reachable streams, list them with
 * their opening stacks, or force-close all of them.
 */
package st.ata.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for tracking open streams. Streams are opened via
 * TrackedFileInputStream; open streams can then be checked for,
 * listed and force-closed per file.
 *
 */
public class FSTracker {
    private static Logger mLogger;

    /**
     * Keyed by File, so lookups match on path equality; an entry is dropped by closed() once its
     * stream list becomes empty.
     */
    private static final HashMap mFilenameToFSTrackerEntry;

    static {
	mLogger = Logger.getLogger(FSTracker.class.getName());
	mFilenameToFSTrackerEntry = new HashMap(113);
    }

    /**
     * Lookup and insert run under the class lock so two concurrent opens on a new file cannot
     * create two entries; the map's own lock also guards it against findByFile callers that do not
     * hold the class lock.
     */
    public static synchronized void opened(File f, InputStream streamInstance) {
	FSTrackerEntry entry = findByFile(f);
	if (entry == null) {
		entry = new FSTrackerEntry(f);
		synchronized (mFilenameToFSTrackerEntry) {
		    mFilenameToFSTrackerEntry.put(f, entry);
		}
	}
	entry.put(streamInstance);
    }    

    private static FSTrackerEntry findByFile(File key) {
	FSTrackerEntry entry;
	synchronized (mFilenameToFSTrackerEntry) {
	    entry = (FSTrackerEntry) mFilenameToFSTrackerEntry.get(key);
	}
	return entry;
    }

    public static boolean hasOpenStreams(File key) {
	FSTrackerEntry entry = findByFile(key);
	if (entry != null )
	    return entry.hasOpenStreams();
	return false;
    }

    public static synchronized void closed(File f, InputStream streamInstance) {
	FSTrackerEntry entry = findByFile(f);
	if (entry != null) {
	    // forceClose clears the record's weak reference and closes through super.close only, so it
	    // does not call back into closed().
	    entry.forceClose(streamInstance);
	    entry.remove(streamInstance);
	    if (entry.size() == 0) {
		synchronized (mFilenameToFSTrackerEntry) {
		    mFilenameToFSTrackerEntry.remove(f);
		}
	    }
	}
    }

    public static void forceClose(File f) {
	FSTrackerEntry entry = findByFile(f);
	if (entry != null) {
	    entry.allForceCloseRemove();
	}
    }

    public static String openStreamsToString(File f) {
	// Returns an empty string when the file has no entry.
	StringBuffer sb = new StringBuffer(400);
	FSTrackerEntry fentry = findByFile(f);
	if (fentry != null) {
	    sb.append("FSTracker, f=");
	    sb.append(f.getName());
	    fentry.toStringBuffer(sb);
	}
	return sb.toString();
    }

    /**
     * Tracking a single associated file and all its streams.
     */
    private static class FSTrackerEntry {

	private static class TStreamEntry {
	    static final String LINE_SEP = System.getProperty("line.separator", "\n");
	    /**
	     * Weak so tracking never keeps a stream reachable; a stream collected without close()
	     * reports isOpen() as false.
	     */
	    final WeakReference mWeakRefOfStreamObject;
	    final StackTraceElement[] mStacktraceOfOpen;
	    final int mHash;

	    TStreamEntry(InputStream is) {
		// Identity rests on this hash alone: equals matches any InputStream or record with the
		// same hashCode, so two streams with equal hash codes count as one entry.
		mHash = is.hashCode();
		mWeakRefOfStreamObject = new WeakReference(is);
		if (mLogger.isLoggable(Level.FINEST)) {
		    // The exception is only a way to capture the opening stack; when FINEST is off the
		    // trace stays null and toStringBuffer prints no frames.
		    mStacktraceOfOpen = (new Exception("Not a real Exception")).getStackTrace();
		} else {
		    mStacktraceOfOpen = null;
		}
	    }

	    public int hashCode() {
		return mHash;
	    }

	    public boolean equals(Object other) {
		if (other == null) return false;

		if (other instanceof InputStream) {
		    return (mHash == other.hashCode());
		}

		if (other instanceof TStreamEntry) {
		    return (mHash == other.hashCode());
		}

		return false;
	    }

	    public boolean isOpen() {
		return (mWeakRefOfStreamObject.get() != null);
	    }

	    public void forceClose() {
		try {
		    Object obj = mWeakRefOfStreamObject.get();
		    if (obj != null) {
			// The reference is cleared before the cast, so a stream that is not a
			// TrackedFileInputStream hits the ClassCastException below and is then reported as not
			// open even though it was never closed.
			mWeakRefOfStreamObject.clear();
			TrackedFileInputStream tfis = (TrackedFileInputStream)(obj);
			mLogger.finest("forceClose " + tfis);
			((TrackedFileInputStream)tfis).forceClose();
			tfis = null;
			obj = null;
		    } // end if, non null
		}
		catch (ClassCastException cce) {
		    mLogger.finest("forceClose, cce=" + cce);
		}
		catch (Exception e) {
		    // Do nothing.
		}
	    }

	    public void toStringBuffer(StringBuffer sb) {
		Object obj = mWeakRefOfStreamObject.get();
		if (obj != null) {
		    if (obj instanceof TrackedFileInputStream) {
			sb.append(LINE_SEP).append(" ====== =").append(obj);
			// print out stack
			for (int i=0; mStacktraceOfOpen != null && i < mStacktraceOfOpen.length; ++i) {
			    String stackFrameStr = mStacktraceOfOpen[i].toString();
			    // Skips frames whose text contains FSTracker, which hides the tracker's own frames
			    // and those of its nested classes.
			    if (stackFrameStr.indexOf("FSTracker") < 0) {
				sb.append(LINE_SEP).append("     ");
				sb.append(stackFrameStr);
			    }
			} // end for, stack frames
		    } // end if, tfis instance
		} // end if, obj non-null
	    } // end toStringBuffer()
	} // end class, TStreamEntry

	final File mFile;
	final int mHash;
	final ArrayList mListOfStreamEntry;

	FSTrackerEntry(File f) {
	    mFile = f;
	    // Hash comes from the file name only; equals also compares the whole File, so files with
	    // the same name in different directories stay distinct.
	    mHash = f.getName().hashCode();
	    mListOfStreamEntry = new ArrayList(4);
	}

	public int hashCode() {
	    return mHash;
	}

	public boolean equals(Object other) {
	    if (other == null) return false;

	    if (other instanceof File) {
		File of = (File)other;
		return (mHash == of.getName().hashCode() && mFile.equals(of));
	    }
	    if (other instanceof FSTrackerEntry) {
		FSTrackerEntry oe = (FSTrackerEntry)other;
		return (mHash == oe.mHash && mFile.equals(oe.mFile));
	    }
	    return false;
	}

	synchronized void put(InputStream streamInstance) {
	    // A stream whose hash is already listed is not added again.
	    if (indexOf(streamInstance) < 0) {
		TStreamEntry se = new TStreamEntry(streamInstance);
		mListOfStreamEntry.add(se);
	    }
	}

	synchronized TStreamEntry get(InputStream streamInstance) {
	    int k = indexOf(streamInstance);
	    if (k >= 0) {
		return (TStreamEntry)mListOfStreamEntry.get(k);
	    }
	    return null;
	}

	boolean hasOpenStreams() {
	    ListIterator list = mListOfStreamEntry.listIterator();
	    while (list.hasNext()) {
		TStreamEntry se = (TStreamEntry)list.next();
		if (se.isOpen()) return true;
	    }
	    return false;
	}

	synchronized void remove(InputStream streamInstance) {
	    int k = indexOf(streamInstance);
	    if (k >= 0) mListOfStreamEntry.remove(k);
	}

	private int indexOf(InputStream streamInstance) {
	    for (int i = 0; i < mListOfStreamEntry.size(); ++i) {
		if (mListOfStreamEntry.get(i).equals(streamInstance)) return i;
	    }
	    return -1;
	}
	
	public int size() {
	    return mListOfStreamEntry.size();
	}

	synchronized void forceClose(InputStream streamInstance) {
	    TStreamEntry se = get(streamInstance);
	    if (se != null) se.forceClose();
	}

	/**
	 * Each stream is closed and then removed through the iterator; the entry itself remains in the
	 * map with an empty list.
	 */
	synchronized void allForceCloseRemove() {
	    ListIterator list = mListOfStreamEntry.listIterator();
	    while (list.hasNext()) {
		((TStreamEntry)list.next()).forceClose();

		list.remove();
	    }
	}

	public synchronized void toStringBuffer(StringBuffer sb) {
	    ListIterator list = mListOfStreamEntry.listIterator();
	    while (list.hasNext()) {
		sb.append("\r\n");
		((TStreamEntry)list.next()).toStringBuffer(sb);
	    }
	}
    } // end class, FSTrackerEntry

    /**
     * This class replaces FileInputStream in order to do some debugging.
     */
    public static class TrackedFileInputStream extends FileInputStream {
	private File mFile;

	public void close() throws IOException {
	    // The stream is closed first and deregistered afterwards; if super.close throws, the
	    // stream stays tracked.
	    super.close();
	    FSTracker.closed(mFile, this);
	}
 
	public void forceClose() throws IOException {
	    super.close();
	}

	public TrackedFileInputStream(String name) throws FileNotFoundException {
	    // If super throws FileNotFoundException, registration is never reached, so only
	    // successfully opened streams are tracked.
	    super(name);
	    mFile = new File(name);
	    FSTracker.opened(mFile, this);
	}

	public TrackedFileInputStream(File file) throws FileNotFoundException {
	    super(file);
	    mFile = file;
	    FSTracker.opened(file, this);
	}
    } // end class, TrackedFileInputStream

} // end class, FSTracker

// eof
