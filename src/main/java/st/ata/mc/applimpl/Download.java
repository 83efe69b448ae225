/*
 * Downloads messages from a POP3, IMAP or RSS account through a StorageProtocol and passes each
 * new one to a BloombaItemQueue. It also keeps a file that maps server uids to repository docids,
 * so messages already stored are skipped. The constructor reads the account settings and loads
 * that uid file. doAction connects, authenticates, lists and sorts the messages, and flags known
 * ones to skip or delete. It then enqueues the rest, waits for the queue, deletes the flagged
 * messages, ends the session and rewrites the uid file. itemProcessed is the queue's callback that
 * records stored messages, and getTagStrategy supplies the tags each stored document receives.
 */
package st.ata.mc.applimpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.StorageProtocol;
import st.ata.mc.exim.StorageProtocolManager;
import st.ata.mc.filter.Filter;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.FileProcessor;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.KT;

public class Download extends KillableRunnable implements BloombaItemQueueListener
{
	private static final Logger LOGGER = Logger.getLogger (Download.class.getName ());
	//parameter for deleting mails from the server.
	public static final String DONTLEAVEONSERVER = "DontLeaveOnServer";
	public static final String DELETEAFTER = "DeleteAfter";
	public static final String DELETEDUIDS = "DeletedUids";
	public static final String DELETEDDOCIDS = "DeletedDocids";
	
	//constants for addition of tags to a document.
	public static final String NOTRECEIVEDYET = "notReceivedYet";
	
	private final Repository mRepository;

	private StorageProtocol mProtocol;
	private BloombaItemQueue mQueue;
	private ArrayList mProcessedMLE;
	private String mServer, mUsername, mPassword, mMailbox, mProfile, mProtocolName;
	private String [] mDeleteUidList;
	private boolean mUseSSL, mLeaveOnServer;
	private long mDeleteAfter;
	private long [] mDeletedDocidList;
	private int mPort, mTimeout;
	private UidDB mUidDB;
	private AList mAccount, mExtraParams = new HashtableAList ();
	private Set mAddTags = new HashSet ();
	
	/**
	 * Registers the new instance as the queue's listener so itemProcessed gets callbacks; the
	 * constructor alone does not do this.
	 */
	public static Download create (AList account, BloombaItemQueue queue, Repository repository, KillableCoordinator coordinator) {
		Download download = new Download (account, queue, repository, coordinator);
		queue.setListener (download);
		return download;
	}
	/**
	 * extractParam must run before UidDB is built, because the uid file is named from
	 * mProtocolName and mMailbox.
	 */
	public Download (AList account, BloombaItemQueue queue, Repository repository, KillableCoordinator coordinator)
	{
		super (coordinator);
		mAccount = account;
		mQueue = queue;
		mRepository = repository;
		mProcessedMLE = new ArrayList ();
		extractParam ();
		mUidDB = new UidDB (mProtocolName, mMailbox, mRepository);
	}

	// AList types: 3 = int, 5 = string, 132 = long array, 133 = string array
	private void extractParam () {
		// The protocol name is matched case-insensitively; any other name leaves server,
		// credentials and mailbox null, and only the delete settings below are read.
		mProtocolName = mAccount.getString ("name");

		if (mProtocolName.equalsIgnoreCase ("pop3")) {
			mServer = mAccount.getString ("Pop3-Server");
			// Port falls back to 0 and timeout to 60000 unless the entry has AList type 3 (int).
			mPort = 3 == mAccount.getType ("Pop3-Port") ? mAccount.getInt ("Pop3-Port") : 0;
			mUseSSL = (3 == mAccount.getType ("Pop3-SSL")) ? 0 < mAccount.getInt ("Pop3-SSL") : false;
	        mTimeout = (3 == mAccount.getType ("Pop3-Timeout")) ? mAccount.getInt ("Pop3-Timeout") : 60 * 1000;
			mUsername = mAccount.getString ("Pop3-Id");
			mPassword = mAccount.getString ("Pop3-Password");
			mMailbox = 5 == mAccount.getType ("Mailbox") ? mAccount.getString ("Mailbox") : null;
			// Profile tag is "$P_" plus the profile value, for example "$P_work" for profile
			// "work".
			mProfile = new StringBuffer ().append ("$P_").append (mAccount.getString ("profile")).toString ();
			// Messages stay on the server only when Pop3-Delete is 0; any other value turns
			// deletion on.
			mLeaveOnServer = (int) mAccount.getInt ("Pop3-Delete") == 0;
			mAddTags.add (mProfile);
		}
		else if (mProtocolName.equalsIgnoreCase ("imap")) {
			mServer = mAccount.getString ("Imap-Server");
			mPort = 3 == mAccount.getType ("Imap-Port") ? mAccount.getInt ("Imap-Port") : 0;
			mUseSSL = (3 == mAccount.getType ("Imap-SSL")) ? 0 < mAccount.getInt ("Imap-SSL") : false;
	        mTimeout = (3 == mAccount.getType ("Imap-Timeout")) ? mAccount.getInt ("Imap-Timeout") : 60 * 1000;
			mUsername = mAccount.getString ("Imap-Id");
			mPassword = mAccount.getString ("Imap-Password");
			mMailbox = 5 == mAccount.getType ("Mailbox") ? mAccount.getString ("Mailbox") : null;
			mProfile = new StringBuffer ().append ("$P_").append (mAccount.getString ("profile")).toString ();
			mLeaveOnServer = (int) mAccount.getInt ("Imap-Delete") == 0;
			mAddTags.add (mProfile);
		}
		else if (mProtocolName.equalsIgnoreCase ("rss")) {
			// The feed url serves as both server and mailbox, so the uid file is keyed by it; null
			// credentials make doAction skip authentication.
			mServer = mAccount.getString ("url");
			mTimeout = 60 * 1000;
			mUsername = null;
			mPassword = null;
			mMailbox = mAccount.getString ("url");
			mExtraParams.putString ("source", mAccount.getString ("source"));
			mExtraParams.putString ("docstore", mAccount.getString ("docstore"));
			mLeaveOnServer = true;
			String name = mAccount.getString ("title");
			mAddTags.add (new StringBuffer ().append ("$G_").append (name).toString ());
			boolean isManaged = (int) mAccount.getInt ("managed") == 1;
			if (isManaged) {
				mAddTags.add ("managed");
			}
		}
		// With TimeOutInMinutes set, DELETEAFTER is treated as minutes instead of days.
		mDeleteAfter = 3 == mAccount.getType(DELETEAFTER) ?
			Boolean.getBoolean("TimeOutInMinutes") ? (System.currentTimeMillis() - mAccount.getInt(DELETEAFTER) * (60 * 1000L)) : (System.currentTimeMillis() - mAccount.getInt(DELETEAFTER) * (24 * 60 * 60 * 1000L)) : Long.MIN_VALUE;
		// The uid and docid arrays are read only when their types match; getDeletedMap pairs them
		// by index.
		mDeleteUidList = 133 == mAccount.getType(DELETEDUIDS) ? mAccount.getStringArray(DELETEDUIDS) : null;
		mDeletedDocidList = 132 == mAccount.getType(DELETEDDOCIDS) ? mAccount.getLongArray(DELETEDDOCIDS) : null;
	}

	// Remembers messages processed with status 0 or 1 and records their uids.
	public void itemProcessed (BloombaItem item, long docid, int status)
	{
		// Other statuses record nothing, so that uid is not in UidDB and the message is fetched
		// again on the next run.
		if (status == 0 || status == 1) {
			// The cast holds for items enqueued by doAction, which are all MLEBloombaItem.
			mProcessedMLE.add (((MLEBloombaItem) item).mMLE);
			mUidDB.insertUid(item.getUid(), docid);
		}
	}
	
	protected void doAction () throws KT.KillPendingException
	{
		mProtocol = StorageProtocolManager.create (mProtocolName, mCoordinator);
		mProtocol.initializeExtraParams (mExtraParams);
		// reset stays true unless every step succeeds; it is passed to endSession and decides
		// whether the uid file is pruned.
		boolean reset = true, isConnected = false;
		// Bit flags OR-ed into each element's extensionFlag: SKIPFLAG means already stored,
		// DELFLAG means remove from the server.
		final int SKIPFLAG = 1, DELFLAG = 2;
		StorageProtocol.MessageListElement me;
		ArrayList deletedItems = new ArrayList ();
		Object ar;
		Map deletedMap = getDeletedMap();
		
		KT kt = KT.currentKTThread ();
		ArrayList serverUidsTemp = null, serverUids = null;
		try {
			mCoordinator.notifyMajorStep ("Connecting");
			mProtocol.connect (mServer, mPort, mUseSSL, mTimeout);
			isConnected = true;
			LOGGER.info ("Connected");
			mCoordinator.notifyMajorStep ("Connected");
			KT.checkKillPending (kt);
			
			//Authenticate.
			if (null != mUsername || null != mPassword) {
                mCoordinator.notifyMajorStep ("Authenticating");
				ar = mProtocol.authenticate (mUsername, mPassword, mMailbox);
				// A non-null authentication result is passed to the coordinator as an abort with
				// code 1.
				if (null != ar) {
					mCoordinator.signalOperationAbort (1, ar);
				}
				// The mailbox reported by the protocol replaces the configured one for item
				// sources and later steps, but UidDB keeps the file name chosen in the
				// constructor.
				mMailbox = mProtocol.getMailBox ();
				LOGGER.info ("Authenticated");
				mCoordinator.notifyMajorStep ("Authenticated");
				KT.checkKillPending (kt);
			}
			
			//Get the MessageListElement for each message.
			StorageProtocol.MessageListElement [] mles = mProtocol.getMessageList ();

			//Sort mles.
			int totalBytes = 0;
			if (0 < mles.length) {
				// Sorting uses the elements' natural ordering, which sets the download order.
				Arrays.sort (mles);
			}
			KT.checkKillPending (kt);

			//Set flags.
			int msgCount = 0, dupCount = 0;
			for (int i = 0; i < mles.length; ++i) {
				me = mles [i];
				KT.checkKillPending (kt);
				// First pass: known uids get their stored docid and are skipped; only unknown
				// messages count toward the progress totals.
				if (mUidDB.isPresent(me.uid)) {
					if (LOGGER.isLoggable (Level.FINER)) {
						LOGGER.finer (new StringBuffer ().append ("Document already present: (").append (me.seqNo).append (", ").append (mMailbox).append (", ").append (me.uid).append (")").toString ()); 
					}
					me.docid = mUidDB.getDocid(me.uid);
					++dupCount;
					me.extensionFlag |= SKIPFLAG;
					// Known messages are deleted when deletion is on, when the uid is in the
					// DeletedUids list, or when the docid is below the DeleteAfter cutoff. With
					// DeleteAfter 7 in day mode the cutoff is now minus 604800000; without the
					// setting it is Long.MIN_VALUE, so the age test never matches.
					if (!mLeaveOnServer || (deletedMap.get(me.uid) != null) || (me.docid < mDeleteAfter)) {
						me.extensionFlag |= DELFLAG;
					}
				}
				else  {
					++msgCount;
					totalBytes += me.size;
				}
			}
			if (msgCount > 0) {
				// Progress has two counters, bytes and messages, both starting at 0 and running to
				// the totals found above.
				mCoordinator.notifyMajorStep ("Downloading", 2, new String [] {"Byte", "Message"}, new int [] {0, 0}, new int [] {totalBytes, msgCount});
			}
			for (int i = 0; i < mles.length; ++i) {
				me = mles [i];
				KT.checkKillPending (kt);
				// Second pass fetches and enqueues only messages without SKIPFLAG.
				if ((me.extensionFlag & SKIPFLAG) == 0) {
					// A MinorProtocolException drops only this message; its uid is never recorded,
					// so it is retried on the next run.
					try {
						//Store message locally.
						Item messageItem = mProtocol.getMessage (me);
						MLEBloombaItem bloombaItem = new MLEBloombaItem (messageItem.contenttype, mMailbox, me.uid, messageItem, me, mProfile);
						mQueue.enqueue (bloombaItem);
					}
					catch (StorageProtocol.MinorProtocolException ex) {
						// skip this message
					}
				}
				//Force cancel the download after the number of messages given by the system property.
				if (null != System.getProperty (new StringBuffer ().append (Download.class.getName ()).append (".forcecancel").toString ())) {
					// With the system property "<class name>.forcecancel" set to N, the run aborts
					// once index N-1 is reached. For N=3 that is i==2, the third element; a
					// non-numeric value is ignored.
					int failAfter = 0;
					try {
						failAfter = Integer.parseInt (System.getProperty (new StringBuffer ().append (Download.class.getName ()).append (".forcecancel").toString ()));
						if (i == failAfter - 1) {
							mCoordinator.signalOperationAbort ("forcecancel", "forcecancel", null);
						}
					}
					catch (NumberFormatException nfe) {
						// ignore a malformed value
					}
				}
			}
			KT.checkKillPending (kt);

			//Wait until the queue has processed all items.
			mQueue.waitForDone ();
			// After waitForDone, mProcessedMLE holds every stored message. When deletion is on,
			// each of them is flagged so the next pass removes it.
			if (!mLeaveOnServer) {
				me = null;
				for (Iterator it = mProcessedMLE.iterator (); it.hasNext (); ) {
					me = (StorageProtocol.MessageListElement) it.next ();
					KT.checkKillPending (kt);
					me.extensionFlag |= DELFLAG;
				}
				me = null;
			}
			
			// Third pass deletes flagged messages and collects the remaining uids as the server's
			// current list, used to prune the uid file.
			serverUidsTemp=new ArrayList(mles.length);
			for (int i = 0; i < mles.length; ++i) {
				me = mles [i];
				KT.checkKillPending (kt);
				if ((me.extensionFlag & DELFLAG) != 0) {
					mProtocol.deleteMessage (me);
					deletedItems.add (me);
				}
				else {
					serverUidsTemp.add (me.uid);
				}
			}
			serverUids = serverUidsTemp;
			KT.checkKillPending (kt);
			// Reached only when all three passes complete without an exception.
			reset = false;
		}
		catch (StorageProtocol.FatalProtocolException ep) {
			// After a fatal protocol error the session is not ended, and the uid file is written
			// without pruning.
			isConnected = false;
			serverUids = null;
			mCoordinator.signalOperationAbort (0, ep.notification);
		}
		finally {
			if (isConnected) {
				mProtocol.endSession (reset);
				if (!reset) {
					// Uid cleanup for deleted messages happens only after a fully successful run.
					updateUidLists(mMailbox, deletedItems, deletedMap);
				}
			}
			// A null list skips pruning; the file is still written if new uids were inserted.
			mUidDB.writeUidDataToDisk (reset ? null : serverUids);
		}
	}
	
	private Map getDeletedMap() {
		assert ((mDeleteUidList == null) || (mDeletedDocidList == null) || mDeleteUidList.length == mDeletedDocidList.length);
		
		// Maps each DeletedUids entry to the docid at the same index.
		Map deletedMap = new HashMap();
		for(int i=0; ((mDeleteUidList != null) && (i < mDeleteUidList.length)); i++) {
			deletedMap.put(mDeleteUidList[i], new Long(mDeletedDocidList[i]));
		}
		
		return deletedMap;
	}
	
	/**
	 * For every deleted message, removes its uid from UidDB. For those listed in deletedMap, it
	 * clears the "deleteFromServer" tag on their documents in one CHANGETAGS transaction. An empty
	 * or null list does nothing.
	 */
	void updateUidLists (String mailbox, ArrayList mes, Map deletedMap) throws KT.KillPendingException
	{
		if (null == mes || 0 >= mes.size ()) {
			return;
		}
		StorageProtocol.MessageListElement me;
		Object[] obj;
		long [] docidList;
		int i = 0;
		ArrayList docids = new ArrayList();
		
		me = null;
		for (Iterator it = mes.iterator (); it.hasNext (); ) {
			me = (StorageProtocol.MessageListElement) it.next ();
			Object docidObj = deletedMap.get(me.uid);
			if (null != docidObj) {
				docids.add(docidObj);
			}
			mUidDB.removeUid(me.uid);
		}
		obj = (Object[])docids.toArray(new Object[docids.size()]);
		docidList = new long[obj.length];
		for(i=0; i<obj.length; i++) {
			// The map values are Long objects; they are turned back into primitives via their
			// string form.
			docidList[i] = Long.parseLong(String.valueOf(obj[i]));
		}
		// The transaction is opened only when at least one docid was found.
		if(docidList.length > 0) {
			mRepository.beginTransaction (TransactionData.CHANGETAGS);
			mRepository.removeTag (docidList, "deleteFromServer");
			mRepository.commit ();
		}
	}
	
	public TagStrategy getTagStrategy() {
		TagStrategy tagStrategy = new TagStrategy() {

			public void applyTags(BloombaItem item, DocPlusPlus doc, Filter filter) {
				boolean shouldApply = true;
				// New documents always get the filter. An existing document is filtered, and has
				// its "notReceivedYet" tag removed, only if it still carries that tag.
				if(!doc.isNew()) {
					shouldApply = checkForNotReceivedTag(doc);
					if(shouldApply) {
						doc.removeTags(new String[] {"notReceivedYet"});
					}
				}
				
				// mAddTags keeps every "$S_" source tag added here, so later documents also
				// receive it.
				String sourceTag = new StringBuffer().append("$S_").append(item.getSource()).toString();
				mAddTags.add(sourceTag);
				String [] tagsForAdd = (String [])mAddTags.toArray(new String[mAddTags.size()]);

				doc.addTags(tagsForAdd);

				if (shouldApply) {
					filter.apply(doc);		
				}
			}

			// Exact, case-sensitive match against NOTRECEIVEDYET.
			private boolean checkForNotReceivedTag(DocPlusPlus doc) {
				String[] tags = doc.getTags();
				int tagCnt = tags.length;
				for(int i=0; i<tagCnt; i++) {
					if(tags[i].equals(NOTRECEIVEDYET)) return true;
				}
				return false;
			}

		};
		return tagStrategy;
	}

	/**
	 * Carries the message's list element so itemProcessed can collect it for later deletion.
	 */
	private class MLEBloombaItem extends BloombaItem
	{
		public final StorageProtocol.MessageListElement mMLE;
		public final String mProfile;

		public MLEBloombaItem(String doctype, String source, String uid, Item item, StorageProtocol.MessageListElement mle, String profile)
		{
			super(doctype, source, uid, item, new HashMap());
			mMLE = mle;
			mProfile = profile;
		}

		public String getUid() {
			return mMLE.uid;
		}
		
		public String getProfile() {
			return mProfile;
		}
	}
	
	/**
	 * The run counts as cleanly finished only when the repository has no open transaction.
	 */
	protected boolean cleanFinish () {
		return mRepository.getTransactionMode() == TransactionData.NOTRANSACTION;
	}
	
	/**
	 * Persisted map from uid to docid, with docids stored as strings. It lives in the atomic file
	 * "<protocol>_<source>.txt", one "uid:docid\r\n" line each. Inserts, removals and the write
	 * synchronize on this object.
	 */
	protected static class UidDB implements FileProcessor {
		private HashMap uidMap;
		private final Repository mRepository;
		/**
		 * Replaces the UidDB a Download uses.
		 */
		protected static void install (Download download, UidDB toInstall) {
	        download.mUidDB = toInstall;
	    }
		// write to disk only if new ones added
		private boolean newUids = false;
		private String protocol;
		private String source;
		private final String DELIM = ":";
		private final byte [] DELIM_BYTES = ":".getBytes();
		private final byte [] EOL_BYTES = "\r\n".getBytes();
		
		protected UidDB (String protocol, String source, Repository repository) {
			mRepository = repository;
			loadUidDataFromDisk(protocol, source);
		}
		
		/**
		 * readAtomicFile hands the stream to process; a null result starts with an empty map.
		 */
		protected void loadUidDataFromDisk(String protocol, String source) {
			//create the UidDB.
			this.protocol = protocol;
			this.source = source;
			LOGGER.info("proto=" + protocol);
			LOGGER.info("source=" + source);
			
			//read the uids from the file.
			uidMap = (HashMap) mRepository.readAtomicFile(protocol + "_" + source, "txt", this);
			if(null == uidMap) {
				uidMap = new HashMap();
			}
		}
		
		/**
		 * Compare the uids present with the server uids passed. Removes the uids of the mails which are deleted from the server.
		 */
		protected void writeUidDataToDisk(ArrayList serverUids) {
			// Prunes uids missing from serverUids, then rewrites the file only if a uid was
			// inserted and the map is not empty. A run that only removes uids leaves the file
			// unchanged.
			OutputStream os = null;
			try {
				synchronized(this) {
					removeOldUids(serverUids);
					if (newUids && (null != uidMap) && uidMap.size() > 0) {
						os = mRepository.createAtomicFile(protocol + "_" + source, "txt");
						Set keys = uidMap.keySet();
						String uid, docid;
						for (Iterator it = keys.iterator (); it.hasNext (); ) {
							uid = (String)it.next ();
							docid = (String)uidMap.get(uid);
							os.write(uid.getBytes());
							os.write(DELIM_BYTES);
							os.write(docid.getBytes());
							os.write(EOL_BYTES);
						}
					}
				}
			}
			catch (IOException ioe) {
				LOGGER.log (Level.SEVERE, "Exception while writing UidDB to disk.", ioe);
			}
			finally {
				if (null != os) {
					try {
						os.close();
					}
					catch (IOException ie) {
						LOGGER.log (Level.INFO, "Exception while closing UidDB.", ie);
					}
				}
			}
		}
		
		/**
		 * Keeps only uids still on the server: map {a,b,c} with server list [a,c] drops b. A null
		 * list prunes nothing.
		 */
		private void removeOldUids(ArrayList serverUids){
			if (null == serverUids || null == uidMap) {
				return;
			}
			ArrayList keys = new ArrayList(uidMap.keySet ());
			keys.removeAll(serverUids);
			for (Iterator it = keys.iterator (); it.hasNext (); ) {
				uidMap.remove (it.next ());
			}
		}
		
		/**
		 * Rebuilds the map from the file; lines without a usable colon are skipped.
		 */
		public Object process (InputStream is) throws IOException {
			uidMap = new HashMap ();
			final StringBuffer lineBuffer = new StringBuffer (50);
			String uid, docid;
			
			//read the file and populate the saved uids.
			while (readline (lineBuffer, is)) {
				uid = parseUid (lineBuffer);
				docid = parseDocid (lineBuffer);
				if(null != uid && null != docid) {
					uidMap.put (uid, docid);
				}
			}
			return uidMap;
		}
	
		/**
		 * Returns false at end of stream and also on an empty line, so a blank line stops the
		 * read.
		 */
		private boolean readline (StringBuffer sb, InputStream istream) throws IOException {
			int ch;
	
			sb.delete (0, Math.max (sb.length (), 0));
			while ((ch = istream.read ()) != (int)'\r' && ch != (int)'\n' && ch > -1) {
				sb.append ((char) ch);
			}
			// Lines end in "\r\n" (EOL_BYTES), so the '\n' after '\r' is consumed.
			if (ch == (int)'\r') {
				istream.read ();
			}
			else if (ch < 0) {
				return false;
			}
			return sb.length () > 0;
		}
	
		private String parseUid (StringBuffer lineBuffer) {
			// lastIndexOf lets uids contain colons: "a:b:42" gives uid "a:b" and docid "42". An
			// index below 1 rejects lines with no colon or a leading one.
			int colonIdx = lineBuffer.lastIndexOf (DELIM);
			if (colonIdx < 1) {
				return null;
			}
			return lineBuffer.substring (0, colonIdx);
		}
	
		private String parseDocid (StringBuffer lineBuffer) {
			int colonIdx = lineBuffer.lastIndexOf (DELIM);
			if (colonIdx < 1) {
				return null;
			}
			return lineBuffer.substring (colonIdx + 1);
		}
		
		public boolean isPresent (String uid) {
			return uidMap.containsKey (uid);
		}
		
		/**
		 * Returns -1 when the uid is unknown.
		 */
		public long getDocid (String uid) {
			String docIdStr = (String)uidMap.get(uid);
			if(null != docIdStr) {
				return Long.parseLong(docIdStr);
			}
			return -1L;
		}
		
		public void insertUid(String uid, long docid) {
			synchronized(this) {
				// Marks the map as changed so writeUidDataToDisk will rewrite the file.
				newUids = true;
				uidMap.put(uid, Long.toString(docid));
			}
		}
		
		public void removeUid(String uid) {
			synchronized(this) {
				uidMap.remove (uid);
			}
		}
	}
}
