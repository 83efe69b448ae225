/*
 * Holds one repository document's fixed metadata together with a local set of tag strings, and
 * hands content, index and me-list lookups to the Repository by docid. For existing documents the
 * tags are read from the repository at construction. addTags and removeTags change the local set
 * first and then pass the same array to the repository, so both stay in step only while tag
 * changes go through this object. The spam flag lives only in this object and starts false.
 */
package st.ata.mc.repository;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import st.ata.mc.index.Index;

public class DocPlusPlusImpl implements DocPlusPlus {
	// Document type constants
	final protected static String DOCTYPE_MESSAGE = "message/rfc822";
	
	final protected static String DOCTYPE_CONTACT = "contact";

	final private Repository mRepository;

	final private long mDocid;
	final private String mDoctype;
	final private long mObjectid;
	final private String mCollection;
	final private int mSize;
	final private long mCreationtime;
	final private boolean mNew;
	final private Set mTags;

	final private boolean mIsOutgoing;

	private boolean mIsSpam;
	
	/**
	 * Constructor for a document that is not outgoing.
	 * Note that the list of tags is initialized from the
	 * repository if repository != null && ! isNew
	 */
	public DocPlusPlusImpl(Repository repository, long docid, String doctype, long objectid, String collection, int size, long creationtime, boolean isNew) throws UnknownDocumentException {
		// Delegates with isOutgoing fixed to false.
		this(repository, docid, doctype, objectid, collection, size, creationtime, isNew, false);
	}
	
	public DocPlusPlusImpl(Repository repository, long docid, String doctype, long objectid, String collection, int size, long creationtime, boolean isNew, boolean isOutgoing) throws UnknownDocumentException {
		mRepository = repository;

		mDocid = docid;
		mDoctype = doctype;
		mObjectid = objectid;
		mCollection = collection;
		mSize = size;
		mCreationtime = creationtime;
		mNew = isNew;
		mTags = new HashSet();

		// New documents, or a null repository, skip the lookup, so the tag set starts empty; for
		// an existing document, each tag returned by getTags is added, with duplicates collapsed
		// by the set.
		if (! isNew && repository != null) {
			String[] tags = repository.getTags(docid);
			for (int i = 0; i < tags.length; ++i) mTags.add(tags[i]);
		}
		mIsOutgoing = isOutgoing;
		mIsSpam = false;
	}

	/**
	 * Constructor for "new" docPlusPluses; no tags are loaded
	 * from the repository.
	 */
	public DocPlusPlusImpl(Repository repository, long docid, String doctype, long objectid, String collection, int size, long creationtime) throws UnknownDocumentException {
		// Passes isNew as true, so the constructor never asks the repository for tags.
		this(repository, docid, doctype, objectid, collection, size, creationtime, true);
	}

	public long getDocid() {
		return mDocid;
	}

	public String getDoctype() {
		return mDoctype;
	}

	public long getObjectid() {
		return mObjectid;
	}

	public String getCollection() {
		return mCollection;
	}

	public boolean isNew() {
		return mNew;
	}

	public boolean isOutgoing() {
		return mIsOutgoing;
	}

	public int getSize() {
		return mSize;
	}

	public InputStream getAsInputStream() {
		return mRepository.getAsInputStream(mDocid);
	}

	public Index getIndex() throws InterruptedException {
		return mRepository.getIndexFor(mDocid);
	}

	public void addTags(String[] tags) {
		for (int i = 0; i < tags.length; ++i) mTags.add(tags[i]);
		mRepository.addTags(mDocid, tags);
	}

	public void removeTags(String[] tags) {
		for (int i = 0; i < tags.length; ++i) mTags.remove(tags[i]);
		mRepository.removeTags(mDocid, tags);
	}

	public String[] getTags() {
		// The array order follows HashSet iteration, not the order tags were added; adding {"a",
		// "a"} yields a single "a".
		String[] result = new String[mTags.size()];
		Iterator it = mTags.iterator();
		for (int i = 0; it.hasNext(); ++i) result[i] = (String)it.next();

		return result;
	}

	final static private int[] EMPTY = new int[0];

	public int[] getTagids() {
		// Returns the same shared zero-length array on every call; tag names are available only
		// through getTags.
		return EMPTY;		// Not supported here
	}

	public void close() {
		// Nothing is cached or opened here, so there is nothing to release
	}

	public String[] getMeList() {
		return mRepository.getMeList();
	}

	public long getCreationTime() {
		return mCreationtime;
	}
	
	/**
	 * Sets only the local field; the value is not passed to the repository.
	 */
	public void setIsSpam(boolean value) {
		mIsSpam = value;
	}
	
	public boolean getIsSpam() {
		return mIsSpam;
	}
}
