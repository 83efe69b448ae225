/*
 * Buffers tag changes for each thread as TagAction records keyed by tagid, writes them on prepare
 * as text records into the transactional tag log, and replays that log into a LogSink through
 * scan. A thread must call initPerThreadVariable before updateTagEntry and the per-thread readers,
 * because each of them reads that map without a null check. The map is dropped again by
 * appendOnPrepare, or by appendOnPrepareHasChanges when it finds nothing pending. The send method
 * turns each record type into LogSink calls, both for written records and for pending ones.
 */
package st.ata.mc.tagmgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import st.ata.diskstorage.TransactionalLogFile;
import st.ata.io.FileUtils;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.util.LongArrays;
import st.ata.util.LongVector;
import st.ata.util.X;

class TagXLogFile extends TransactionalLogFile 
{
	static final long TAG_MAGIC = -6793161651022147772L;

	static final String FNAME_TAGLOG = "tags.log";
	static final String FNAME_TAGLOG_PREV = "tag.log.prev";
	
	static final long THRESHOLD_LOG_SIZE = 51200L;
	
	//per-thread AI
	private final ThreadLocal mLocalAI = new ThreadLocal();

	/**
	 * The base class opens or creates the named log in dir under TAG_MAGIC; open passes vid -1,
	 * while create passes the real version id.
	 */
	private TagXLogFile(File dir, String name, int vid) throws IOException {
		super(dir, name, TAG_MAGIC, vid);
	}

	/**
	 * Makes the log for version vid and closes it at once; an IOException becomes a
	 * FileOpenException naming tags.log.
	 */
	public static void create(File dir, int vid) {
		try {
			TagXLogFile tlf = new TagXLogFile(dir, FNAME_TAGLOG, vid);
			tlf.close();
		} catch (IOException ioe) {
			throw new FileOpenException(0, ioe, FNAME_TAGLOG);
		}
	}

	public static TagXLogFile open(File dir) {
		try {
			return new TagXLogFile(dir, FNAME_TAGLOG, -1);
		} catch (IOException ioe) {
			throw new FileOpenException(0, ioe, FNAME_TAGLOG);
		}
	}

	public static TagXLogFile open(File dir, String path) {
		try {
			return new TagXLogFile(dir, path, -1);
		} catch (IOException ioe) {
			throw new FileOpenException(0, ioe, path);
		}
	}
	
	public static boolean exists(File d) {
		return (new File(d, FNAME_TAGLOG)).exists();
	}
	
	/**
	 * Removes tags.log only if present, then calls Tagdex.delete on the same directory whether or
	 * not the log existed.
	 */
	public static void delete(File d) {
		File logFile = new File(d, FNAME_TAGLOG);
		if (logFile.exists()) {
			FileUtils.checkedDelete(logFile);
		}
		Tagdex.delete(d);
	}

	//interface for notifying TagMgr (both during normal ops and during recovery)
	//tag must never be null; updates for the same tagid are merged per thread
	public synchronized void updateTagEntry(int tagid, String tag, long[] added, long[] removed, int type) {
		X.check(tag != null);
		// Both docid arrays are put in descending order before they are wrapped; a null array
		// stays null, so the action has nothing on that side.
		if (added != null) {
			LongArrays.sortDescending(added, 0, added.length);
		}
		if (removed != null) {
			LongArrays.sortDescending(removed, 0, removed.length);
		}
		LongVector addedVec, removedVec;
		addedVec = (added == null) ? null : new LongVector(added);
		removedVec = (removed == null) ? null : new LongVector(removed);
		TagAction act = new TagAction(type, tagid, tag, addedVec, removedVec);
		Map updates = (Map) mLocalAI.get();
		Integer key = new Integer(act.id);
		Object obj = updates.get(key);
		// The first update for a tagid in this thread is stored as it is, and later ones are
		// folded into it with merge, so at most one action per tagid is written at prepare.
		if (obj == null) {
			updates.put(key, act);
		} else {
			TagAction ta = (TagAction) obj;
			ta.merge(act, false);
		}
	}

	/**
	 * Reports whether this thread has pending actions; with none it clears the per-thread map
	 * here, since otherwise only appendOnPrepare clears it.
	 */
	public boolean appendOnPrepareHasChanges() {
		Map updates = (Map) mLocalAI.get();
		boolean bret = (updates.size() > 0);
		if (!bret) {
			mLocalAI.set(null);
		}
		return bret;
	}

	public void appendOnPrepare(OutputStream os) throws IOException {
		Map updates = (Map) mLocalAI.get();
		Collection list = updates.values();
		Iterator updateIter = list.iterator();
		while (updateIter.hasNext()) {
			TagAction act = (TagAction) updateIter.next();
			// Actions that merged down to nothing leave no record; the text of each record is
			// encoded with the platform default charset.
			if (!act.empty()) {
				String logRecord = act.toLogString();
				byte[] logRecordBytes = logRecord.getBytes();
				os.write(logRecordBytes);
			}
		}
		// After this the thread must call initPerThreadVariable again before its next update.
		mLocalAI.set(null);
	}

	/**
	 * Gives the added docids of this thread's pending action for tagid, or null when the thread
	 * has no action for it.
	 */
	public LongVector getAddedDocids(int tagid) {
		Map updates = (Map) mLocalAI.get();
		TagAction ta = (TagAction) updates.get(new Integer(tagid));
		return (ta != null) ? ta.addedDocids : null;
	}
	
	public LongVector getRemovedDocids(int tagid) {
		Map updates = (Map) mLocalAI.get();
		TagAction ta = (TagAction) updates.get(new Integer(tagid));
		return (ta != null) ? ta.removedDocids : null;
	}

	public void initPerThreadVariable() {
		mLocalAI.set(new HashMap());
	}

	public void postRestart() {
		//do nothing right now
	}
	
	/**
	 * Version id 1 takes the base restart with the extra true argument; every other id uses the
	 * one-argument form.
	 */
	public void restart(int vid) {
		if(vid == 1) 
			super.restart(vid, true);
		else
			super.restart(vid);
	}

	public void updateInMemOnCommit() {
	}

	/**
	 * Reads records in file order until readFromLog returns null and hands each one to send; the
	 * stream goes back through releaseLogStream even on error, and an IOException becomes a
	 * FileReadException with the log path.
	 */
	public synchronized void scan(LogSink sink) {
		try {
			FileInputStream is = getLogStream();
			try {
				InputStreamReader isr = new InputStreamReader(is);
				PushbackReader cbr = new PushbackReader(isr);
				TagAction ta = TagAction.readFromLog(cbr);
				while (ta != null) {
					send(ta, sink);
					ta = TagAction.readFromLog(cbr);
				}
			} finally {
				releaseLogStream(is);
			}
		} catch (IOException ioe) {
			throw new FileReadException(0, ioe, mFile.getAbsolutePath());
		}
	}

	/**
	 * Feeds this thread's pending actions to the sink in the same way, in the map's iteration
	 * order.
	 */
	public void scanUncommitted(LogSink sink) {
		Map updates = (Map) mLocalAI.get();
		Collection list = updates.values();
		Iterator updateIter = list.iterator();
		while (updateIter.hasNext()) {
			TagAction act = (TagAction) updateIter.next();
			send(act, sink);
		}
	}

	/**
	 * Type 1 calls newTag and then falls into the docid case, and type 4 applies its docid changes
	 * before renameTag; additions always go before removals. Example: a type 1 record for id 7
	 * with added docids {9, 3} gives newTag(7, tag) and then addTag(7, those elements). An
	 * UnknownDocumentException is turned into a shutdown through throwMCEShutdown.
	 */
	public static void send(TagAction act, LogSink sink) {
		switch(act.type) {
			case 1: // new tag, then falls through to apply its docids
				sink.newTag(act.id, act.tag);
			case 2: // add/remove docids
			case 4: // rename
				try {
					if (act.addedDocids != null && act.addedDocids.size() > 0)
						sink.addTag(act.id, act.addedDocids.getElements());
					if (act.removedDocids != null && act.removedDocids.size() > 0)
						sink.removeTag(act.id, act.removedDocids.getElements());
				} catch (UnknownDocumentException ude) {
					ude.throwMCEShutdown();
				}
				if (act.type == 4) {
					sink.renameTag(act.id, act.tag);
				}
				break;
			case 3: // delete
				sink.deleteTag(act.id);
				break;
			// Any other type code is treated as a corrupt log record.
			default:
				throw new DataCorruptionException("Unrecognized tag log record type");
		}
	}

	public TagAction getTagAction(TagAction act, boolean contentOnly) {
		X.check(contentOnly); // for now this is the only case
								//returns the per-thread entry for the tagid, into which
								//later updates for the same tagid have been merged
		Map updates = (Map) mLocalAI.get();
		Integer key = new Integer(act.id);
		Object obj = updates.get(key);
		return (TagAction) obj;
	}
}
