/*
 * Keeps a two-way mapping between tag names and integer tagids in memory and persists it to
 * tags.map, with tags.mbk holding the previous copy. mVector holds the name at each tagid index,
 * null once deleted, and mMap maps each live name back to its Integer id. Every read or change of
 * the two holds mLock, and every change clears the four caches of pattern lookups. restart fills
 * both from disk, prepare writes them out, and the per-thread mCreated list lets abort take back
 * the tags created since beginTransaction.
 */
package st.ata.mc.tagmgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import st.ata.io.FileUtils;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.repository.TagMap;
import st.ata.util.SoftValueCache;
import st.ata.util.X;

public class TagXMap implements TagMap {

	private static final Logger LOGGER = 
		Logger.getLogger(TagXMap.class.getName());

	private static final String FNAME_TAGMAP = "tags.map";
	private static final String FNAME_TAGMAPBAK = "tags.mbk";

	/**
	 * Written as the first eight bytes of the file header and checked on every read; a file
	 * without it is rejected.
	 */
	private static long MAGIC = 5228717962279253404L;

	private final Object mLock = new Object();

	private final TreeMap mMap;
	/**
	 * Read-only view over mVector, used by getTags so that its array keeps one slot per tagid,
	 * nulls included.
	 */
	private final List mTagList;
	private final Vector mVector;
	private final File mFile;
	private final File mBakFile;

	/**
	 * Each cache maps a lookup pattern, lowercased for the caseless ones, to the result array, and
	 * all four are cleared on every create, delete, rename or abort.
	 */
	private final Map mFindTagNamesCaseCache = new SoftValueCache();
	private final Map mFindTagNamesCaselessCache = new SoftValueCache();
	private final Map mFindTagIdsCaseCache = new SoftValueCache();
	private final Map mFindTagIdsCaselessCache = new SoftValueCache();

	/**
	 * Next id to hand out; restart sets it to the loaded vector length, and after that only
	 * nextTagid advances it.
	 */
	private int mNextTagid;

	/** The tagids that the calling thread created in its open transaction, for abort. */
	private final ThreadLocal mCreated = new ThreadLocal();

	/**
	 * Writes a map with only a header for version vid; save first moves any existing tags.map to
	 * tags.mbk.
	 */
	public static void create(File rep, int vid) {
		save(vid, new File(rep, FNAME_TAGMAP), new File(rep, FNAME_TAGMAPBAK), new Vector());
	}

	public static void delete(File rep) {
		File bak = new File(rep, FNAME_TAGMAPBAK);
		if (bak.exists()) {
			FileUtils.checkedDelete(bak);
		}
		File m = new File(rep, FNAME_TAGMAP);
		if (m.exists()) {
			FileUtils.checkedDelete(m);
		}
	}

	public static boolean exists(File rep) {
		return ( (new File(rep, FNAME_TAGMAPBAK)).exists() 
			|| (new File(rep, FNAME_TAGMAP)).exists());
	}

	/**
	 * Loads the map once at vid on a fresh instance to verify it; a corruption is reported to the
	 * listener as a minor problem instead of being thrown.
	 */
	public static void check(File rep, int vid, ProtocolProgressListener ppl) {
		TagXMap m = new TagXMap(rep);
		try {
			m.restart(vid);
		} catch (DataCorruptionException dce) {
			ppl.reportMinorProblem(dce.getMessage(), null);
		}
		m.close();
	}

	TagXMap(File rep) {
		mFile = new File(rep, FNAME_TAGMAP);
		mBakFile = new File(rep, FNAME_TAGMAPBAK);
		mMap = new TreeMap();
		mVector = new Vector();
		mTagList = Collections.unmodifiableList(mVector);
	}

	public String getTag(int tagid) {
		synchronized (mLock) {
			// An out-of-range id and a deleted id both give null.
			return (tagid < 0 || tagid >= mVector.size())? null : (String) mVector.get(tagid);
		}
	}
	
	public int getTagid(String tag) {
		synchronized (mLock) {
			Integer id = (Integer) mMap.get(tag);
			// -1 means there is no live tag with exactly that name.
			return id == null ? -1 : id.intValue();
		}
	}

// getTags() and getAllTags() are subtly different: both return the tags
//  ordered by TagMgr tagids, but getTags() keeps null entries for deleted
//  tagids while getAllTags() skips them
	public String[] getAllTags() {
		synchronized (mLock) {
			// Sized by the live count in mMap and filled by walking mVector past null slots, so it
			// relies on the vector holding exactly that many non-null names. Example: vector [a,
			// null, b] with two map entries gives [a, b], with j stopping at 3.
			String[] ret = new String[mMap.size()];
			int i = 0;
			int j = 0;
			while(i < ret.length) {
				String s = (String) mVector.get(j);
				if (s != null)
					ret[i++] = s;
				j++;
			}
			return ret;
		}
	}

	public String[] getTags() {
		synchronized (mLock) {
			return (String[]) mTagList.toArray(new String[mTagList.size()]);
		}
	}

	/**
	 * Turns a wildcard pattern into an anchored regex: '*' becomes '.*', '$' is escaped, and other
	 * characters are copied as they are, so they keep any regex meaning. Example: "foo*$" becomes
	 * "^foo.*\$$".
	 */
	private String regify(String in) {
		StringBuffer result = new StringBuffer();
		result.append("^");
		for (int i = 0; i < in.length(); i++) {
			char c = in.charAt(i);
			if (c == '*') {
				result.append(".*");
			}
			else if (c == '$') {
				result.append("\\");
				result.append("$");
			}
			else {
				result.append(c);
			}
		}
		result.append("$");
		return result.toString();
	}

	public String[] findTagNames(String name, boolean ci) {
		synchronized (mLock) {
			String[] ret;
			if (ci) {
				// Caseless lookups are cached under the lowercased pattern, so "Foo*" and "foo*"
				// share an entry; a hit returns the same array object that earlier callers got.
				ret = (String[])mFindTagNamesCaselessCache.get(name.toLowerCase());
			}
			else {
				ret = (String[])mFindTagNamesCaseCache.get(name);
			}
			
			if (ret != null) {
				return ret;
			}
			// Matches only live names, in tagid order.
			String[] tags = getAllTags();
			Pattern regPattern = Pattern.compile(regify(name), (ci)?Pattern.CASE_INSENSITIVE:0);
			ArrayList al = new ArrayList();
			for (int i = 0; i < tags.length; i++) {
				String tag = tags[i];
				Matcher tagMatcher = regPattern.matcher(tag);
				if (tagMatcher.matches()) {
					al.add(tag);
				}
			
			}
			ret = (String[]) al.toArray(new String[al.size()]);
			if (ci) {
				mFindTagNamesCaselessCache.put(name.toLowerCase(), ret);
			}
			else {
				mFindTagNamesCaseCache.put(name, ret);
			}
			return ret;
		}
	}	

	public int[] findTagIds(String name, boolean ci) {
		synchronized (mLock) {
			int[] ret;
			if (ci) {
				ret = (int[])mFindTagIdsCaselessCache.get(name.toLowerCase());
			}
			else {
				ret = (int[])mFindTagIdsCaseCache.get(name);
			}

			if (ret != null) {
				return ret;
			}
			// getTags keeps the null slots, so the loop index i is the tagid; nulls are skipped
			// before matching.
			String[] tags = getTags();
			Pattern regPattern = Pattern.compile(regify(name), (ci)?Pattern.CASE_INSENSITIVE:0);
			ArrayList al = new ArrayList();
			for (int i = 0; i < tags.length; i++) {
				String tag = tags[i];
				if (tag != null) {
					Matcher tagMatcher = regPattern.matcher(tag);
					if (tagMatcher.matches()) {
						al.add(new Integer(i));
					}
				}
			}
			ret = new int[al.size()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = ((Integer)al.get(i)).intValue();
			}
			if (ci) {
				mFindTagIdsCaselessCache.put(name.toLowerCase(), ret);
			}
			else {
				mFindTagIdsCaseCache.put(name, ret);
			}
			return ret;
		}
	}

	private void invalidateCaches() {
		mFindTagNamesCaseCache.clear();
		mFindTagNamesCaselessCache.clear();
		mFindTagIdsCaseCache.clear();
		mFindTagIdsCaselessCache.clear();
	}

	/**
	 * Takes a fresh id, pads the vector with nulls if needed so that the id is a valid index, and
	 * stores the name in both structures. Inside a transaction the id is also recorded for abort.
	 * The name is not checked against existing tags.
	 */
	int createTag(String newTag) {
		synchronized (mLock) {
			int id = nextTagid();
			if (mVector.size() <= id) {
				mVector.setSize(id+1);
			}
			mVector.set(id, newTag);
			mMap.put(newTag, new Integer(id));
			List created = (List) mCreated.get();
			if (created != null) {
				created.add(new Integer(id));
			}
			invalidateCaches();
			return id;
		}
	}

	/**
	 * Returns the id the name had, or -1 if it was not live; the slot becomes null and its id is
	 * not handed out again.
	 */
	int deleteTag(String tag) {
		synchronized (mLock) {
			int id = getTagid(tag);
			if (id >= 0) {
				mVector.set(id, null);
				mMap.remove(tag);
			}
			invalidateCaches();
			return id;
		}
	}

	/**
	 * Moves the id to the new name in both structures and returns the id; an unknown old name
	 * gives -1, and an unchanged name leaves both structures as they were.
	 */
	int renameTag(String oldTag, String newTag) {
		synchronized (mLock) {
			int oid = getTagid(oldTag);
			if (oid >= 0 && !oldTag.equals(newTag)) {
				mVector.set(oid, newTag);
				mMap.remove(oldTag);
				mMap.put(newTag, new Integer(oid));
			}
			invalidateCaches();
			return oid;
		}
	}

	public void beginTransaction() {
		beginTransaction(false);
	}
	
	/**
	 * Starts a new per-thread list of created ids; calling it again drops the previous list.
	 */
	public void beginTransaction(boolean writeThrough) {
		mCreated.set(new ArrayList());
	}

	public void prepare(int vid) {
		synchronized (mLock) {
			// When the vector has more slots than there are live names, it is rebuilt from mMap at
			// length mNextTagid, so only names still in mMap remain, each at its id. Example: ids
			// 0 to 2 with id 1 deleted give [a, null, c], and slot 1 is then written as length 0.
			if (mVector.size() > mMap.size()) {
				mVector.clear();
				mVector.setSize(mNextTagid);
				Iterator it = mMap.keySet().iterator();
				while (it.hasNext()) {
					Object t = it.next();
					int id = ((Integer)mMap.get(t)).intValue();
					mVector.set(id, t);
				}
			}
			save(vid, mFile, mBakFile, mVector);
		}
	}

	/**
	 * Drops the created list, so a later abort on this thread has nothing to undo.
	 */
	public void commit() {
		mCreated.set(null);
	}

	/**
	 * The tags that the calling thread created since its beginTransaction are taken out again;
	 * their ids stay unused.
	 */
	public void abort() {
		// The list is taken and cleared first, so a second abort, or one made without
		// beginTransaction, returns at once.
		List created = (List) mCreated.get();
		mCreated.set(null);
		if (created == null) {
			return;
		}
		synchronized (mLock) {
			for (int i = 0; i < created.size(); i++) {
				int id = ((Integer) created.get(i)).intValue();
				// The name is read from the slot instead of being remembered, so a tag renamed
				// after its creation is removed under its current name.
				Object tag = mVector.get(id);
				if (tag != null) {
					mMap.remove(tag);
				}
				mVector.set(id, null);
			}
			invalidateCaches();
		}
	}

	/**
	 * Loaded names are appended to mVector, so ids match file positions only when the vector
	 * starts empty, as after construction. Each non-null name is mapped back to its index, and the
	 * counter resumes past the last slot, trailing deleted ones included.
	 */
	public void restart(int vid) {
		load(vid, mFile, mBakFile, mVector);
		for (int i = 0; i < mVector.size(); i++) {
			Object s = mVector.get(i);
			if (s != null) {
				mMap.put(s, new Integer(i));
			}
		}
		mNextTagid = mVector.size();
	}

	public void close() {
	}

	/**
	 * The current file is rotated to the backup before writing, so if writing stops partway the
	 * previous map is still in tags.mbk for load to fall back on. Layout: an 8-byte magic, a
	 * 4-byte vid, then for each tagid a 4-byte length followed by the name bytes in the default
	 * charset, with length 0 for a deleted id.
	 */
	private static void save(int vid, File tagMapFile, File bakTagMapFile, Vector tags) {
		if (bakTagMapFile.exists()) {
			FileUtils.checkedDelete(bakTagMapFile);
		}
		if (tagMapFile.exists()) {
			FileUtils.checkedRenameTo(tagMapFile, bakTagMapFile);
		}
		try {
			FileOutputStream out = new FileOutputStream(tagMapFile);
			byte[] buffer = new byte[12];
			X.encodeLong(buffer, 0, MAGIC);
			X.encodeInt(buffer, 8, vid);
			out.write(buffer);
			for (int i = 0; i < tags.size(); i++) {
				String s = (String) tags.get(i);
				if (s != null) {
					byte[] b = s.getBytes();
					X.encodeInt(buffer, 0, b.length);
					out.write(buffer, 0, 4);
					out.write(b);
				} else {
					X.encodeInt(buffer, 0, 0);
					out.write(buffer, 0, 4);
				}
			}
			out.flush();
			// Syncs to the device before close, so the new file is on disk before save returns.
			out.getFD().sync();
			out.close();
		} catch (IOException ioe) {
			throw new FileWriteException(0, ioe, tagMapFile.getAbsolutePath());
		}
	}
	
	/**
	 * Gives the header vid of tags.map, or of tags.mbk when tags.map is missing or bad, or -1 when
	 * neither has a valid header; the records themselves are not checked.
	 */
	static int getLastKnownGoodVid(File rep) {
		File mapFile = new File(rep, FNAME_TAGMAP);
		File bakFile = new File(rep, FNAME_TAGMAPBAK);
		int vid = getLastKnownGoodVidFromFile(mapFile);
		if (vid > -1) {
			return vid;
		} else {
			vid = getLastKnownGoodVidFromFile(bakFile);
			return vid;
		}
	}

	private static int getLastKnownGoodVidFromFile(File mapFile) {
		FileInputStream in = null;
		byte[] buffer = new byte[12];
		try {
			in = new FileInputStream(mapFile);
			try {
				int n = in.read(buffer, 0, 12);
				if (n != 12 || X.decodeLong(buffer, 0) != MAGIC) {
					return -1;//when there is something wrong with the file
				} else {
					return X.decodeInt(buffer, 8);
				}
			
			} catch (Exception ex) {
				return -1;
			}
		} catch (FileNotFoundException fnfe) {
			return -1;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					LOGGER.log(Level.SEVERE, "Unable to close tagxmap input file", ioe);
				}
			}
		}
	}

	/**
	 * Prefers tags.map and deletes the backup once that file loads; failing that, it loads the
	 * backup and renames it over tags.map. If neither loads, a DataCorruptionException names the
	 * vid. The second try starts from the same list because a failed load removes what it
	 * appended.
	 */
	private static void load(int vid, File tagMapFile, File bakTagMapFile, List tags) {
		if (load(vid, tagMapFile, tags)) {
			if (bakTagMapFile.exists()) {
				FileUtils.checkedDelete(bakTagMapFile);
			}
		} else if (load(vid, bakTagMapFile, tags)) {
			if (tagMapFile.exists()) {
				FileUtils.checkedDelete(tagMapFile);
			}
			FileUtils.checkedRenameTo(bakTagMapFile, tagMapFile);
		} else {
			throw new DataCorruptionException("Unknown vid:" + vid + " for Tag map.");
		}
	}

	/**
	 * Appends the file's entries to tags and returns true only on a clean end of file after whole
	 * records. It returns false for a missing file, a bad header, or a file vid newer than the
	 * requested one.
	 */
	private static boolean load(int vid, File file, List tags) {
		boolean result = false;
		int start = tags.size();
		if (file.exists()) {
			FileInputStream in;
			try {
				in = new FileInputStream(file);
			} catch (FileNotFoundException fnfe) {
				throw new FileOpenException(0, fnfe, file.getAbsolutePath());
			}
			byte[] buffer = new byte[1024];
			try {
				int n = in.read(buffer, 0, 12);
				if (n == 12 && X.decodeLong(buffer, 0) == MAGIC) {
					// A requested vid of -1 accepts any file. Example: a file stamped with vid 5
					// loads for a request of 5 or 6 but not for 4.
					if (vid == -1 || X.decodeInt(buffer, 8) <= vid) {
						while (true) {
							n = in.read(buffer, 0, 4);
							if (n == -1) {
								result = true;// clean end of file
								break;
							} else if (n != 4) {
								break;
							}
							n = X.decodeInt(buffer, 0);
							if (n == 0) {
								tags.add(null);
							} else {
								// The buffer grows to the longest name seen so far.
								if (buffer.length < n) {
									buffer = new byte[n];
								}
								// A short read or truncated length prefix leaves result false, and
								// the tags appended by this call are removed again, so a fallback
								// load starts from the same list.
								if (in.read(buffer, 0, n) != n) {
									break;
								}
								tags.add(new String(buffer, 0, n));
							}
						}
					} else {
						if (LOGGER.isLoggable(Level.WARNING)) {
							LOGGER.warning("Invalid version id in tag map file: requested "
								+ vid + ", file has " + X.decodeInt(buffer, 8));
						}
					}
				} else {
					if (LOGGER.isLoggable(Level.SEVERE)) {
						LOGGER.severe("Invalid tag map file. (Too small or wrong magic number)");
					}
				}
			} catch (IOException ioe) {
				throw new FileReadException(0, ioe, file.getAbsolutePath());
			}
			try {
				in.close();
			} catch (IOException ioe) {
				throw new FileCloseException(0, ioe, file.getAbsolutePath());
			}
		}
		if (!result) {
			// Example: tags held 3 entries and this file added 2 before a short read, so entries 3
			// and 4 are cleared, leaving the first 3.
			tags.subList(start, tags.size()).clear();
		}
		return result;
	}

	/**
	 * Returns the current counter and then advances it, so ids come out in increasing order.
	 */
	private synchronized int nextTagid() {
		return mNextTagid++;
	}
}
