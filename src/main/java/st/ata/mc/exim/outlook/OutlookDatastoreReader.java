/*
 * Turns a native mail store into importer objects: Account, SmtpServer, ItemContainer and Item.
 * Accounts and SMTP servers come straight from the "accounts" array of the input AList. Folders,
 * counts and items need the native store, which initialize() opens once through mMapiImpl and
 * caches in mOutlookInitInfo. getItems returns an iterator that pulls one record at a time with
 * mMapiImpl.nextDoc and writes it into the shared mISF stream as an mbox message, a contact card
 * or an iCalendar event, each wrapped in an Item. Messages and events are matched to the folders
 * built by obtainMessageFolders, so that must run before records with folder tags are read;
 * close() releases the wrapper.
 */
package st.ata.mc.exim.outlook;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import st.ata.io.ISFactoryOutputStream;
import st.ata.io.SXConfig;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.calendar.Event;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactBuilder;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.BasicDatastoreReader;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.ItemContainer;
import st.ata.mc.exim.MBoxWriter;
import st.ata.mc.exim.SaveCalImporter;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.mc.exim.SmtpServer;
import st.ata.util.AList;
import st.ata.util.ClosableIterator;
import st.ata.util.EmptyIterator;
import st.ata.util.HashtableAList;
import st.ata.util.X;

/**
 Outlook Datastore reader implementation
 */
public class OutlookDatastoreReader extends BasicDatastoreReader {
    private static final Logger LOGGER;

    static {
	// The native library is loaded once, when the class is initialized, so it is in place before
	// any instance exists; if it cannot be found, class initialization fails with
	// UnsatisfiedLinkError.
	System.loadLibrary("mcoutlook");
	LOGGER = Logger.getLogger(OutlookDatastoreReader.class.getName());
    };

    /**
     * Caller configuration; the keys read are "Root-Folder", "Mbox-Filename", "accounts",
     * "default", "root-folder", "entryid", "storeid" and "import-ignore".
     */
    private AList		mInputList;
    /**
     * A single stream shared by every item: each item is written into it and then taken out with
     * done() as a stream plus size, so items must be produced one after another.
     */
    private ISFactoryOutputStream	mISF;
    private final MapiImplWrapper	mMapiImpl;
    private final String	mRootDestFolder;
    private final String	mPathToPSTfile;
    /**
     * Milliseconds; it is 0 here and is sent to the native side in seconds as "after-date".
     */
    private long			mAfterTime;
    /**
     * Path of the folder most recently resolved for a record's folder tag, shared by the iterator
     * and setCurFolder.
     */
    private String 		mCurFullPath;
    
    /**
     * Null until initialize() first runs; afterwards it holds both the request sent to the native
     * side and its results, such as "folders", "messages-count", "total-size" and "message".
     */
    private AList		mOutlookInitInfo;
    /**
     * Each flag starts true and is cleared by loadImportTypes when its name appears in
     * "import-ignore"; the messages, contacts and calendar flags choose which item types are
     * requested and which records become items.
     */
    private boolean		mImportMessages		= true;
    private boolean		mImportContacts		= true;
    private boolean		mImportAccounts		= true;
    private boolean		mImportRules		= true;
    private boolean		mImportFolders		= true;
    private boolean             mImportCalendar         = true;

    /**
     * The array index is the numeric type code used with the native side: a record's "ItemType"
     * indexes this array, and getItemType maps a name back to its index, for example "CONTACTS" to
     * 2.
     */
    private static final String	ITEM_TYPES[]	= {
	      "MESSAGES",              
		  "CALENDAR",              
	      "CONTACTS",              
	      "TASKS"   ,              
	      "JOURNAL" ,              
	      "NOTES"                  
    };

    /**
     * loadImportTypes runs here, so the import flags are settled before initialize() builds the
     * request from them.
     */
    OutlookDatastoreReader(AList accounts, MapiImplWrapper mapi, OpNotifier notifier) {
	super(notifier, LOGGER);
	mInputList	= accounts;
	mISF		= new ISFactoryOutputStream();
	mMapiImpl	= mapi;
	mRootDestFolder = mInputList.getString("Root-Folder");
	mPathToPSTfile  = mInputList.getString("Mbox-Filename");
	mAfterTime	= 0;
    mCurFullPath ="";
	loadImportTypes();
    }
    
    public String getDatastoreClient() {
	return "ol";
    }
    
    @Override
	public void obtainAccounts() {
	// "accounts" is read as an AList array only when its type code is 129; otherwise the reader
	// keeps an empty account list.
	AList[] acc = (mInputList.getType("accounts") == 129) ?(AList[]) mInputList.getAListArray("accounts") : null;
	mAccounts = new Account[0];
	if (acc != null) {
	    ArrayList al = new ArrayList(acc.length);
	    for (int i = 0; i < acc.length; i++) {
		AList     list = acc[i];
		Account   a = new Account();
		// An entry with an "imap-server" of type code 5 becomes an IMAP account, otherwise one
		// with such a "pop-server" becomes POP3; entries with neither, such as SMTP entries, are
		// dropped.
		if (list.getType("imap-server") == 5) {
		    a.type	           = "imap";
		    a.hostname             = list.getString("imap-server");
		    a.port	           = list.getInt("imap-port");
		    a.isSecure	           = list.getInt("imap-ssl") != 0;
		    a.username             = list.getString("imap-id");
		    a.displayName          = list.getString("display-name");
		    a.name	           = list.getString("name");
		    a.organization         = list.getString("organization");
		    a.replyTo	           = list.getString("reply-to");
		    // Mail is left on the server exactly when "delete" is 0.
		    a.leaveOnServer        = list.getInt("delete") == 0;
		    a.rememberPassword     = list.getInt("remember-password") != 0;
		    a.checkInterval        = list.getInt("check-interval");
		    a.checkAtStartup       = list.getInt("check-at-startup") != 0;
		    a.specificSmtpServerEnabled = list.getInt("specific-smtp-enabled") != 0;
		    a.specificSmtpServer   = list.getString("specific-smtp-server");
		    al.add(a);
		}
		else if (list.getType("pop-server") == 5) {
		    a.type	           = "pop3";
		    a.hostname             = list.getString("pop-server");
		    // A port may follow the POP host after a colon: "host:995" gives hostname "host" and
		    // port 995, and no colon gives port 110. A non-numeric suffix makes Integer.parseInt
		    // throw NumberFormatException out of this method.
		    int sep = a.hostname.indexOf(":");
		    if ( sep != -1 )
		    {
				a.port	                = Integer.parseInt(a.hostname.substring(sep+1));
		    	// The port is parsed from the full string before the hostname is cut back to the
		    	// part before the colon.
		    	a.hostname              = a.hostname.substring(0,sep);
		    }
		    else 
		    	a.port	                = 110;

		    a.isSecure	           = list.getInt("pop-ssl") != 0;
		    a.username             = list.getString("pop-id");
		    a.displayName          = list.getString("display-name");
		    a.name	           = list.getString("name");
		    a.organization         = list.getString("organization");
		    a.replyTo	           = list.getString("reply-to");
		    a.leaveOnServer        = list.getInt("delete") == 0;
		    a.rememberPassword     = list.getInt("remember-password") != 0;
		    a.checkInterval        = list.getInt("check-interval");
		    a.checkAtStartup       = list.getInt("check-at-startup") != 0;
		    a.specificSmtpServerEnabled = list.getInt("specific-smtp-enabled") != 0;
		    a.specificSmtpServer   = list.getString("specific-smtp-server");
		    a.directory		   = null;
		    al.add(a);
		}
	    }
	    Account[] a = new Account[al.size()];
	    al.toArray(a);
	    mAccounts = a;
	}
    }

    @Override
	public void obtainSmtpServers() {
	// Uses the same "accounts" array as obtainAccounts but keeps only entries whose "type" is
	// "smtp-server"; none of them is marked as the default.
	mSmtpServers	= new SmtpServer[0];
	AList[] acc = (mInputList.getType("accounts") == 129) ? (AList[])mInputList.getAListArray("accounts") : null;
	if (acc != null) {
	    ArrayList al = new ArrayList(acc.length);
	    for (int i = 0; i < acc.length; i++) {
		AList     list = acc[i];
		if ("smtp-server".equals(list.getString("type"))) {
		    SmtpServer s         = new SmtpServer();
		    s.name               = list.getString("name");
		    s.port               = list.getInt("smtp-port");
		    s.isDefault          = false;
		    s.isSecure	         = list.getInt("smtp-ssl") != 0;
		    s.isAuthenticated    = list.getInt("smtp-authentication-required") != 0;
		    s.username	         = list.getString("smtp-user-name");
		    al.add(s);
		}
	    }
	    SmtpServer[] ss = new SmtpServer[al.size()];
	    al.toArray(ss);
	    mSmtpServers = ss;
	}
    }
    
    @Override
    public void obtainMessageFolders() throws DatastoreReader.FatalReaderException {
	// Needs the native scan; if it fails, FatalReaderException is thrown before any folder is
	// built.
	initialize();
	mItemContainers = new ItemContainer[0];
	// Folders come parent first: "parent" is the index of an earlier folder, or -1 for a top-level
	// one. Because mf positions equal folder indexes, mf.get(p) returns the parent already built;
	// for [A (parent -1), B (parent 0)], B's parent is the OutlookFolder made for A.
	if (mOutlookInitInfo.getType("folders") == 129) {
	    AList[]         folders = mOutlookInitInfo.getAListArray("folders");
	    ArrayList       mf      = new ArrayList();
	    for (int i = 0; i < folders.length; i++) {
		AList         f = folders[i];
		int           p = f.getInt("parent");
		X.check(p < i);
		ItemContainer parent = (p != -1) ? (ItemContainer) mf.get(p) : null;
		String outlookFolderName = f.getString("name"); 
		String initialLogicalName = f.getString("logical-name"); 
		String type = f.getString("type");
		// The common folder type is derived from the native name, the logical name and the type
		// string together.
		int commontype = OutlookFolder.outlookFolderNameToCommon(outlookFolderName, initialLogicalName,type);
		mf.add(new OutlookFolder(parent, outlookFolderName, null, commontype));
	    }
	    mItemContainers = new ItemContainer[mf.size()];
	    mf.toArray(mItemContainers);
	}
    }
    
    @Override
    public int getItemCount(boolean messages, boolean cards, boolean events) throws DatastoreReader.FatalReaderException {
	// Only a message count is available; when messages is true the native count is returned
	// whatever cards and events say, and otherwise -1 without opening the store.
	if (messages) {
	    initialize();
	    return mOutlookInitInfo.getInt("messages-count");
	}
	
	return -1;
    }
    
    @Override
    public long getItemBytes(boolean messages, boolean cards, boolean events) throws DatastoreReader.FatalReaderException {
	// Any selection returns the store's overall "total-size", not a figure for the chosen kinds;
	// no selection gives -1.
	if (!messages && !cards && !events) {
	    return -1;
	}
	initialize();
	return mOutlookInitInfo.getInt("total-size");
    }
    
    @Override
    public ClosableIterator getItems(boolean messages, boolean cards, boolean events) {
	if (!messages && !cards && !events) {
	    return new EmptyIterator();
	}
	return new OutlookMessageIterator();
    }
    
    @Override
    public void close() {
	// Ends the native session through mMapiImpl.done(); the iterator's own close does nothing, so
	// this is the call that ends reading.
	mMapiImpl.done();
    }
    
    /**
     * Cancellation is the current thread's interrupt flag; isInterrupted reads it without clearing
     * it.
     */
    private boolean isCancelled() {
	return Thread.currentThread().isInterrupted();
    }
    
    /**
     * Lazy, one-time setup: only the first call builds and sends the request. On failure the
     * request and results are saved through SXConfig to "test-init-failed.csx", a major problem is
     * reported, and the notifier's result travels in the exception. mOutlookInitInfo is assigned
     * before the native call, so a later call after a failure finds it non-null and returns
     * without retrying.
     */
    private Object initialize() throws DatastoreReader.FatalReaderException {
	if (mOutlookInitInfo == null) {
	    mOutlookInitInfo = new HashtableAList();
	    boolean success  = initialize(mOutlookInitInfo);
	    if (!success) {
		String  msg  = "Failed to initialise Outlook module : " + mOutlookInitInfo.getString("message");
	    	new SXConfig().setConfig("test-init-failed.csx", mOutlookInitInfo); 
	    	Object	note = mNotifier.notifyMajorProblem(0, "outlook", msg);
	    	throw new DatastoreReader.FatalReaderException(note);
	    }
	}
	
	return null;
    }

    private boolean importMessages() {
	   return mImportMessages;
    }

    private boolean importContacts() {
	   return mImportContacts;
    }

    private boolean importCalendar() {
	   return mImportCalendar;
    }

    
    /**
     * Linear search of ITEM_TYPES; an unknown name gives -1.
     */
    private static int getItemType(String type) {
	    for (int i = 0; i < ITEM_TYPES.length; i++) {
	    	if (ITEM_TYPES[i].equals(type))
	    	    return i;
		}
	    return -1;
    }

    /**
     * Builds the native request and runs the scan. With every flag on, "ImportTypes" becomes [2,
     * 0, 1], in the order contacts, messages, calendar. mMapiImpl.init returning -1 means failure;
     * any other value counts as success. mNotifier must also be a ProtocolProgressListener, or the
     * cast throws ClassCastException.
     */
    private boolean initialize(AList initInfo) {
	LOGGER.info("Initializing Outlook module...");
	
	initInfo.putString("Root-Folder", mRootDestFolder);
	initInfo.putString("Mbox-Filename",mPathToPSTfile);
	// Milliseconds to seconds, truncated to int: 1500000 ms is sent as 1500.
	initInfo.putInt("after-date", (int)(mAfterTime/1000));
	boolean isDefault = mInputList.getInt("default") == 1;
	initInfo.putInt("default", mInputList.getInt("default"));

	//Unless the default profile is used, pass the root folder or the entry/store ids

	if (!isDefault) {
	    // Without the default profile, a "root-folder" with a nonzero type code is passed as a
	    // string array; otherwise the store is picked by "entryid" and "storeid".
	    if (mInputList.getType("root-folder") != 0)
	    	initInfo.putStringArray("root-folder", mInputList.getStringArray("root-folder"));
	    else {
	    	initInfo.putString("entryid", mInputList.getString("entryid"));
	    	initInfo.putString("storeid", mInputList.getString("storeid"));
	    }
	}

	ArrayList types	= new ArrayList();
	if (importContacts())
	    types.add(new Integer(getItemType("CONTACTS")));
	if (importMessages())
	    types.add(new Integer(getItemType("MESSAGES")));
	if (importCalendar())
	    types.add(new Integer(getItemType("CALENDAR")));

	int[] importTypes  = new int[types.size()];
	for (int i=0;i<importTypes.length;i++)
	    importTypes[i] = ((Integer) types.get(i)).intValue();

	initInfo.putIntArray("ImportTypes", importTypes);
	initInfo.putInt("NewVersion", 1);

	mNotifier.notifyMajorStep("Scanning outlook store....");
	if (mMapiImpl.init(initInfo, (ProtocolProgressListener)mNotifier, LOGGER) == -1)
	    return false;
 
	return true;
    }
    
    /**
     * "import-ignore" is read only when its type code is 133. Each name clears one flag, and
     * repeated names have no further effect. A name that is not accounts, folders, messages,
     * contacts or calendar reaches the last branch, which logs a rule skip and clears
     * mImportRules.
     */
    void loadImportTypes() {
	int  type	= mInputList.getType("import-ignore");
	if (type == 133) {
	    String[] importIgnore	= mInputList.getStringArray("import-ignore");
	    for (int i = 0; i < importIgnore.length; i++) {
		X.check(importIgnore[i] != null);
		if (importIgnore[i].equals("accounts")) {
		    LOGGER.info("User specified no account import");
		    mImportAccounts = false;
		}
		else if (importIgnore[i].equals("folders")) {
		    LOGGER.info("User specified no folder import");
		    mImportFolders = false;
		}
		else if (importIgnore[i].equals("messages")) {
		    LOGGER.info("User specified no message import");
		    mImportMessages = false;
		}
		else if (importIgnore[i].equals("contacts")) {
		    LOGGER.info("User specified no contacts to import");
		    mImportContacts = false;
		}
		else if (importIgnore[i].equals("calendar")) {
		    LOGGER.info("User specified no calendar to import");
		    mImportCalendar = false;
		}
		else {
		    LOGGER.info("User specified no rule import");
		    X.check(importIgnore[i].equals("rules"));
		    mImportRules = false;
		}
	    }
	}
	else
	    X.check(type == 0, type + "");
    }
    
    private void cancelled() {
    }

    /**
     * Stays one record ahead: the constructor fetches the first item and each next() returns the
     * buffered one and fetches the following, so hasNext only tests the buffer. mCurFolder is the
     * folder given to message and calendar items.
     */
    private class OutlookMessageIterator implements ClosableIterator {
	private Object		mNextResult;
	private ItemContainer	mCurFolder;
	public OutlookMessageIterator() {
	    mNextResult	= internalNext();
	    mCurFolder = null;
		mCurFullPath = "";
	}
	
	@Override
	public void close() {
	    // doing nothing
	}
	
	@Override
	public boolean hasNext() {
	    return (mNextResult != null);
	}
	
	@Override
	public synchronized Object next() {
	    // An exhausted iterator throws NoSuchElementException. On an interrupted thread the
	    // buffered item is kept and null is returned.
	    if (!hasNext())
		throw new NoSuchElementException();
	    if (!isCancelled()) {
		Object	result      = mNextResult;
		mNextResult = null;
		mNextResult = internalNext();
		return result;
	    }
	    else
		cancelled();
		
	    return null;
	}
	
	public void remove() {
	    throw new UnsupportedOperationException();
	}
	
	/**
	 * Returns the next item, or null. A null clears mNextResult and ends the iteration. That
	 * happens at the end of the store and for an item whose type was not selected. An item
	 * that fails with an IOException is reported and skipped.
	 */
	private Object internalNext() {
	    // Each pass reads into a fresh HashtableAList, so no field of one record carries into the
	    // next; the loop ends when nextDoc returns -1.
	    AList  	list = new HashtableAList();
	    Object 	result	= null;
	    for (; mMapiImpl.nextDoc(list) != -1; list = new HashtableAList()) {
		try {
			// Records without "Categories" get an empty array, so every Item has a non-null
			// category list.
			String[] categories = new String[0];
		    	if(list.getObject("Categories") != null)
		    	{
					categories = list.getStringArray("Categories");
		    	}
			
			if ((importMessages() || importCalendar()) && list.getType("ftags") != 0) {
				// Only the first folder tag is used, as the record's folder path.
				String[] folderName = list.getStringArray("ftags");
		  		if(!mCurFullPath.equals(folderName[0])){ 
		  			mCurFullPath	= setCurFolder(folderName[0],mCurFullPath);
		  		}
	
			}//end if (importMessages() || importCalendar()) 
			// "ItemType" indexes ITEM_TYPES directly; a code outside 0 to 5 throws
			// ArrayIndexOutOfBoundsException, which the IOException handler below does not catch.
			if (importContacts() && ITEM_TYPES[list.getInt("ItemType")].equals("CONTACTS")) {
				Contact 			contact = buildContact(list);
				// A contact is written into the shared stream and then taken back with done(); the
				// Item gets no folders and no tags.
				SaveContactImporter.writeDoc(mISF, contact);
				ISFactoryOutputStream.InputStreamAndSize    data    = mISF.done();
				result = new Item("contact", data.in, data.size, new ItemContainer[0], categories, new String[0]);
			}
			else if (importMessages() && ITEM_TYPES[list.getInt("ItemType")].equals("MESSAGES")) {
				// A new MBoxWriter is made for each message over the shared stream. The record's
				// "size" is kept as the reported size next to the byte count that was actually
				// written.
				MBoxWriter writer     		= new MBoxWriter(mISF);
				int 		reportSize 			= list.getInt("size");
				writer.writeDoc(list, false,1);
				String[]	tags      	 		= list.getStringArray("tags");
				ISFactoryOutputStream.InputStreamAndSize    data  = mISF.done();
				result = new Item("message/rfc822", data.in, data.size,
						  new ItemContainer[]{mCurFolder}, categories, tags,reportSize);
			}
			else if (importCalendar() && ITEM_TYPES[list.getInt("ItemType")].equals("CALENDAR")){
				// getCalEvent returns null when parsing fails; nothing is written then, but the
				// Item is still built from whatever done() returns.
				Event ev = getCalEvent(list); //Obtains an instance of a ics event by parsing the ical string stored in the Alist
				if ( ev != null )
				   SaveCalImporter.writeDoc(mISF, ev);//Write the ICS using the mISF 
				ISFactoryOutputStream.InputStreamAndSize data  = mISF.done();
				result = new Item("calendar", data.in, data.size, new ItemContainer[]{mCurFolder}, categories, new String[0]);
			}//end else if
			else
				return null;  
		} catch (IOException e) {
			// Every record type is reported under "outlook/messages" here, including contacts and
			// calendar events; an error while closing the stream is ignored.
			mNotifier.notifyMinorProblem(1, 
					   				     "outlook/messages", "Error processing message", e);
			// What the failed item wrote is dropped, and the next item is read.
			try {
				mISF.close();
			} catch (IOException e2) {
			}
			continue;
		}
		if (result != null)
		    return result;
	    }
	    return null;
	}

	
	/**
	 * Resolves a folder tag against mItemContainers. The tag gets a leading "/", and each
	 * container whose own name ends the tag is tried. Parent names are prepended one at a time,
	 * and the climb continues while the path built so far still ends the tag or equals it. The
	 * container is chosen only when the rebuilt path equals the slashed tag, so for tag "A/B" the
	 * ancestor names must rebuild "/A/B" exactly. The search stops at the first match; with none,
	 * mCurFolder stays null and the old path comes back.
	 */
	private String setCurFolder (String name, String mCurFullPath){ 
		int i;
		
		assert mItemContainers != null;
		if ( mCurFolder == null || !name.equals(mCurFullPath) ){
			mCurFolder = null; 
			name = "/" + name ;
			for ( i = 0; (mCurFolder == null) && (i < mItemContainers.length);i++  ){ 
				if (name.endsWith("/"+ mItemContainers[i].name ) ||
				    name.equals(mItemContainers[i].name)){
					String ownName = mItemContainers[i].name;
					ItemContainer parentName = mItemContainers[i].parent; 
					while ( parentName != null ){ 
						ownName = parentName.name + "/" + ownName;
						if ( name.endsWith("/" + ownName ) ||
							 name.equals(ownName)){
							parentName = parentName.parent;
						}
						else
							break;	
					}//while
					
					if(ownName.equals(name)){
						mCurFolder = mItemContainers[i];
						mCurFullPath = ownName;	
					}
				}//if
			}//for
		}//end if
			return mCurFullPath;
	}

    /**
     * Builds a vCard-style contact from the record's "MessageClass": "IPM.Contact" gives a full
     * card, "IPM.DistList" a list, and any other class a contact from an empty builder.
     */
    private Contact buildContact(AList list) {
	ContactBuilder		builder     = new ContactBuilder();
	if (list.getString("MessageClass").equals("IPM.Contact")) {
		Map mVal = null;
		builder.setVal("X-BLOOMBA-CONTACTTYPE", null, null, new String[]{"CARD"});
	    
		//Name details
		builder.setName((list.getString("LastName").equals(""))?null:list.getString("LastName"), 
						(list.getString("FirstName").equals(""))?null:list.getString("FirstName"),
						(list.getString("MiddleName").equals(""))?null:list.getString("MiddleName"), 
						(list.getString("Title").equals(""))?null:list.getString("Title"),
						(list.getString("Suffix").equals(""))?null:list.getString("Suffix"));
		builder.setVal("FN", new String[]{}, null, new String[]{list.getString("FullName")});
		
		//Nick name
		builder.setVal("NICKNAME", null, null, new String[]{list.getString("NickName")});
	    
		//Home Address
		String address = (list.getString("HomeAddressStreet").equals(""))?null:list.getString("HomeAddressStreet");
		// Address parts that are empty strings become null; the street is passed through
		// ContactBuilder.normalize, which receives null when the street is empty.
		builder.setAddress(new String[] {"HOME","QUOTED-PRINTABLE"}, 
						   (list.getString("HomeAddressPostOfficeBox").equals(""))?null:list.getString("HomeAddressPostOfficeBox"),
						   null,
						   ContactBuilder.normalize(address), 
						   (list.getString("HomeAddressCity").equals(""))?null:list.getString("HomeAddressCity"), 
						   (list.getString("HomeAddressState").equals(""))?null:list.getString("HomeAddressState"),
						   (list.getString("HomeAddressPostalCode").equals(""))?null:list.getString("HomeAddressPostalCode"), 
						   (list.getString("HomeAddressCountry").equals(""))?null:list.getString("HomeAddressCountry"));
		
		//Business Address
		address = (list.getString("BusinessAddressStreet").equals(""))?null:list.getString("BusinessAddressStreet");
		builder.setAddress(new String[] {"WORK","QUOTED-PRINTABLE"}, 
						   (list.getString("BusinessAddressPostOfficeBox").equals(""))?null:list.getString("BusinessAddressPostOfficeBox"),
						   null,
						   ContactBuilder.normalize(address), 
						   (list.getString("BusinessAddressCity").equals(""))?null:list.getString("BusinessAddressCity"), 
						   (list.getString("BusinessAddressState").equals(""))?null:list.getString("BusinessAddressState"),
						   (list.getString("BusinessAddressPostalCode").equals(""))?null:list.getString("BusinessAddressPostalCode"), 
						   (list.getString("BusinessAddressCountry").equals(""))?null:list.getString("BusinessAddressCountry"));
		
		//Business phone number
		builder.setVal("TEL", new String[]{"WORK"}, null, new String[]{list.getString("BusinessTelephoneNumber"),list.getString("Business2TelephoneNumber")});
		
		//Home - phone number
		builder.setVal("TEL", new String[]{"HOME"}, null, new String[]{list.getString("HomeTelephoneNumber"),list.getString("Home2TelephoneNumber")});

		//Business FAX phone number
		builder.setVal("TEL", new String[]{"WORK","FAX"}, null, new String[]{list.getString("BusinessFaxNumber")});

		//Home FAX phone number
		builder.setVal("TEL", new String[]{"HOME","FAX"}, null, new String[]{list.getString("HomeFaxNumber")});
		
		//pager
		builder.setVal("TEL", new String[]{"PAGER"}, null, new String[]{list.getString("PagerNumber")});
		
		//Mobile  - phone number
		builder.setVal("TEL", new String[]{"CELL"}, null, new String[]{list.getString("MobileTelephoneNumber")});
		
		//Car Telephone Number
		mVal	= new HashMap();
		// One map serves every extra phone number: TYPE stays the same and only the comment is
		// replaced before each setVal.
		mVal.put("TYPE","X-BLOOMBA-OTHER");mVal.put("X-BLOOMBA-COMMENT","Car Telephone Number");
		builder.setVal("TEL", null, mVal, new String[]{list.getString("CarTelephoneNumber")});
		
		//Other phone numbers
		mVal.put("X-BLOOMBA-COMMENT","Other Telephone Number");
		builder.setVal("TEL", null, mVal, new String[]{list.getString("OtherTelephoneNumber")});
		
		//Radio - Telephone Number
		mVal.put("X-BLOOMBA-COMMENT","Radio Telephone Number");
		builder.setVal("TEL", null, mVal, new String[]{list.getString("RadioTelephoneNumber")});
		
		//TTY/TDD - Telephone Number
		mVal.put("X-BLOOMBA-COMMENT","TTY/TDD Telephone Number");
		builder.setVal("TEL", null, mVal, new String[]{list.getString("TTYTDDTelephoneNumber")});
		
		//Assistant - Telephone Number
		mVal.put("X-BLOOMBA-COMMENT","Assistant Telephone Number");
		builder.setVal("TEL", null, mVal, new String[]{list.getString("AssistantTelephoneNumber")});
		
		//Callback - Telephone Number
		mVal.put("X-BLOOMBA-COMMENT","Callback Telephone Number");
		builder.setVal("TEL", null, mVal, new String[]{list.getString("CallbackTelephoneNumber")});
		
		//Company main - Telephone Number
		mVal.put("X-BLOOMBA-COMMENT","Company main Telephone Number");
		builder.setVal("TEL", null, mVal, new String[]{list.getString("CompanyMainTelephoneNumber")});
		
		//Primary - Telephone Number
		mVal.put("X-BLOOMBA-COMMENT","Primary Telephone Number");
		builder.setVal("TEL", null, mVal, new String[]{list.getString("PrimaryTelephoneNumber")});
		
		//Telex number
		mVal.put("X-BLOOMBA-COMMENT","Telex Number");
		builder.setVal("TEL", null, mVal, new String[]{list.getString("TelexNumber")});
		
		//ISDN number
		mVal.put("X-BLOOMBA-COMMENT","ISDN Number");
		builder.setVal("TEL", null, mVal, new String[]{list.getString("ISDNNumber")});
	
		//Other fax number
		mVal.put("X-BLOOMBA-COMMENT","Other Fax Number");
		builder.setVal("TEL", null, mVal, new String[]{list.getString("OtherFaxNumber")});

		//Job Title
		builder.setVal("TITLE", new String[]{}, null, new String [] {list.getString("JobTitle")});

		//Organization / Company
		String company = list.getString("CompanyName");
		// A missing company or department becomes "", and the rest are trimmed, so ORG always
		// receives two strings.
		company = (company == null) ? "" : company.trim(); 
		String dept = list.getString("Department");
		dept = (dept == null) ? "" : dept.trim(); 
		builder.setVal("ORG", new String[]{}, null, new String [] {company,dept});

		//Birth Date
		StringTokenizer st1 = new StringTokenizer(list.getString("Birthday")," ");
		if (st1.hasMoreTokens() ){
			String bDayDate = (st1.hasMoreTokens()) ? st1.nextToken() : "";
			bDayDate = (st1.hasMoreTokens()) ? st1.nextToken() : "";
			if (!bDayDate.equals("01/01/4501"))
			{
				st1 = new StringTokenizer (bDayDate,"/");
				String month = (st1.hasMoreTokens()) ? st1.nextToken() : "";
				String date = (st1.hasMoreTokens()) ? st1.nextToken() : "";
				String year = (st1.hasMoreTokens()) ? st1.nextToken() : "";
				
				String bday = year + "-"  + month + "-"  + date;
				builder.setVal("BDAY", new String[]{}, null, new String [] {bday.trim()});
			}
		}
			
		//E-Mail
		String pemail = list.getString("Email1Address").trim();
		String semail = list.getString("Email2Address").trim();
		String temail = list.getString("Email3Address").trim();
		
		//Rectifying in case of any empty e-mail address(s)
		if ( pemail.equals("") )
		{
			if ( !semail.equals("") )
			{
				pemail = semail;
				semail = "";
			}
			else{
				pemail = temail;
				temail = "";
			}
		}

		builder.setVal("EMAIL", new String[] {"PREF"}, null, new String[] {pemail});
		builder.setVal("EMAIL", new String[] {}, null, new String[] {semail});
		builder.setVal("EMAIL", new String[] {}, null, new String[] {temail});
		
		//Web page
		String url1 = list.getString("PersonalHomePage");
		String url2 = list.getString("WebPage");
		// Both web addresses are stored as the two parts of one value, personal page first.
		builder.setVal("X-BLOOMBA-WEB", new String[]{}, null, new String [] {url1,url2});
		
		//Nick name
		builder.setVal("X-BLOOMBA-NICKNAME", new String[]{}, null, new String [] {list.getString("NickName")});

		//Notes
		builder.setVal("NOTE", new String[] {"QUOTED-PRINTABLE"}, null, new String[] {ContactBuilder.normalize(list.getString("Note"))});
	}
	else if (list.getString("MessageClass").equals("IPM.DistList")) {
		// A distribution list keeps only its type, its name as NICKNAME, its description as NOTE,
		// and the member addresses.
		builder.setVal("X-BLOOMBA-CONTACTTYPE", null, null, new String[]{"LIST"});
	    builder.setVal("NICKNAME", null, null, new String[]{list.getString("ListName")});
	    builder.setVal("NOTE", new String [] {"QUOTED-PRINTABLE"}, null, new String[] {ContactBuilder.normalize(list.getString("ListDescription"))});
		builder.setVal("X-BLOOMBA-DL", null, null, list.getStringArray("MemberEmailAddresses"));
	}
	
	return builder.getContact();
    }
    
    /**
     * Parses the record's "iCalString" into an Event. Any exception, not only IOException, is
     * reported as a major problem under "outlook/calendar", and null is returned so the iterator
     * keeps going.
     */
    private Event getCalEvent	(AList list) {
    	String iCalString = list.getString("iCalString"); 

    	// getBytes() with no argument encodes with the platform's default charset.
    	ByteArrayInputStream bis	= new ByteArrayInputStream(iCalString.getBytes());

    	try
    	{
    		return Event.fromStream(bis);
    	}catch (Exception e){
    	    mNotifier.notifyMajorProblem(1, 
    	    							 "outlook/calendar", "Unable to parse the Calendar stream", e);
    	    return null;
    	}
    }
    
    }

}
