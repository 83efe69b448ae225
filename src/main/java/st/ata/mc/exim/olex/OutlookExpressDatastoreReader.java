/*
 * Turns a directory of dbx files into folders, message items and contact items for the
 * FilesystemDatastoreReader base class. obtainMessageFolders reads the folder listing in
 * Folders.dbx through Olex, picks out the top-level folders and recursively builds their children,
 * adding each mailbox file's length to mTotalMessageItemBytes. Each folder's mailbox is then read
 * by an OutlookExpressMessageIterator, which reads one email ahead of the caller. Contacts come
 * from the native wrapper through CardIterator, which turns each property list into a Contact.
 * Both iterators buffer every item through the one shared mISF stream, so items are built one at a
 * time.
 */
package st.ata.mc.exim.olex;

import java.io.File;
import java.io.IOException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactBuilder;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.FilesystemDatastoreReader;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.ItemContainer;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.mc.exim.SmtpServer;
import st.ata.mc.exim.ns.NetscapeLikeMessageFolder;
import st.ata.util.AList;
import st.ata.util.ClosableIterator;
import st.ata.util.EmptyIterator;
import st.ata.util.HashtableAList;

/**
 * Reads an Outlook Express store.
 * 
 * Messages are stored in dbx files.  One particular dbx file does not contain
 * messages and instead is the folder listing.  It is named "Folders.dbx".
 * 
 * Contacts are read through a native wrapper.
 */
public class OutlookExpressDatastoreReader extends FilesystemDatastoreReader {

    /**
     * Folder names compared by the child-building rule in the recursive generateNLMF.
     */
    private final String LOCAL_FOLDERS = "Local Folders";
    private final String OLEX = "Outlook Express";
    /**
     * Directory holding Folders.dbx and the per-folder dbx files; every folder's fname is resolved
     * against it to give its mailbox.
     */
    private final File mOlexDirectory;

    /**
     * Also passed to the native contacts wrapper by CardIterator, so native log output lands under
     * this class's logger name.
     */
    private static final Logger LOGGER_ = Logger.getLogger(
            OutlookExpressDatastoreReader.class.getName());

    // only to be used within the iterators.
    private final ISFactoryOutputStream mISF = new ISFactoryOutputStream();

    /**
     * Accounts and SMTP servers are stored as given, which is why obtainAccounts and
     * obtainSmtpServers have nothing to do.
     */
    public OutlookExpressDatastoreReader(File olexDirectory, Account[] accounts, 
                                          SmtpServer[] smtpServers, 
                                          OpNotifier coordinator) {
        super(coordinator, LOGGER_);
        mOlexDirectory = olexDirectory;
        mAccounts = accounts; 
        mSmtpServers = smtpServers;
    }

    public String getDatastoreClient() {
    	// Fixed client identifier reported for this kind of store.
    	return "oe";
    }
    
    /**
     * Accounts are supplied on construction.
     */
    protected void obtainAccounts() {
    }
    
    /**
     * SMTP servers are supplied on construction.
     */
    protected void obtainSmtpServers() {
    }

    /**
     * @return -1 the number of items cannot be counted without iteration.
     */
    public int getItemCount(boolean messages, boolean contacts, 
						    boolean events) {
        // Callers must treat -1 as unknown rather than as zero items.
        return -1;
    }

    /*
     * Each folder listing of "Folders.dbx" is turned into a folder and
     * linked to its parent to build the folder tree.
     */
    protected void obtainMessageFolders() {
        // Assigned before any check so that the early returns below still leave an empty, non-null
        // array of containers.
        mItemContainers = new NetscapeLikeMessageFolder[0];
        File foldersDbx = new File(mOlexDirectory, "Folders.dbx");

        // A missing listing is only a minor problem; an unreadable one (below) is reported as
        // major.
        if (!foldersDbx.exists()) {
            mNotifier.notifyMinorProblem(
                    0,
                    "outlookexpress/folders",
            "Unable to locate Folders.dbx");
            return;
        }

        FolderStruct[] folders = null;

        try {
            // An IOException on any index of Folders.dbx discards the whole listing, so no folders
            // are built at all.
            folders = Olex.getFolders(Olex.open(foldersDbx));
        } catch (IOException ioe) {
            mNotifier.notifyMajorProblem(1,
                    "outlookexpress/folders", "Unable to get folder information", ioe);
            return;
        }

        // Receives every built folder depth-first: each top-level folder, then its whole subtree,
        // before the next top-level folder.
        ArrayList flattened = new ArrayList();
        generateNLMF(folders, flattened);
        mItemContainers = (NetscapeLikeMessageFolder[])flattened.toArray(
                new NetscapeLikeMessageFolder[flattened.size()]);
    }

    private NetscapeLikeMessageFolder[] generateNLMF(FolderStruct[] folders, 
                                                     ArrayList flattened) {
        // Indexes folders by id for the parent lookup; with duplicate ids, HashMap.put keeps the
        // later array entry.
        Map foldersMap = new HashMap();
        for (int i = 0; i < folders.length; i++) {
			if (folders[i] != null) {
	        	foldersMap.put(new Integer(folders[i].id), folders[i]);
			}            
        }
        ArrayList result = new ArrayList();
        for (int i = 0; i < folders.length; i++) {
        	if (folders[i] != null) {
	            FolderStruct folder = folders[i];
	            // Example: a folder with id 1 and parentid 0, where no folder has id 0, gets null
	            // here and is treated as top-level; so is a folder whose parentid equals its own
	            // id.
	            FolderStruct parentFolder = 
	                    (FolderStruct)foldersMap.get(new Integer(folders[i].parentid));
	            // only build the NLMFs here for folders at the top of the tree
	            // (no known parent, or their own parent)
	            if (parentFolder == null || parentFolder.id == folder.id) {
	            	// Top-level folders get a null parent; their commontype is chosen from the
	            	// name in newInstance.
	            	OutlookExpressNLMF container = 
	            			OutlookExpressNLMF.newInstance(folder, mOlexDirectory);
	            	if (container.mailbox != null) {
	            		// File.length gives 0 for a file that does not exist, so a listed but
	            		// absent dbx adds nothing to the total.
	            		mTotalMessageItemBytes += container.mailbox.length();
	            	}
	                result.add(container);
	                flattened.add(container);
	                // Build its children.
	                generateNLMF(container, folder.id, folders, flattened);
	            }
        	}
        }
        // Holds only the top-level folders, while flattened holds these plus all descendants.
        return (NetscapeLikeMessageFolder[])result.toArray(new NetscapeLikeMessageFolder[result.size()]);
    }

    /**
     * Recursively builds the children of a folder.
     * 
     * @param parent the parent folder to make children
     * @param parentid only folders that have this parent id 
     * @param folders the entire set of folders
     * @param flattened collects every folder built
     */
    private void generateNLMF(OutlookExpressNLMF parent, int parentid,
                              FolderStruct[] folders, ArrayList flattened) {
        
        // Under a top-level "Outlook Express" folder only "Local Folders"
        // is taken as a child.
        for (int i = 0; i < folders.length; i++) {
			// Null entries from getFolders are skipped here as in the top-level pass.
			if (folders[i] != null) {
	            FolderStruct folder = folders[i];
	            
	            // Example: a top-level folder named by OLEX with children "Local Folders" and
	            // "News" builds only "Local Folders"; under any other parent, or an OLEX folder
	            // that has a parent, every folder with a matching parentid is built, except one
	            // that is its own parent.
	            if (
	            	// is folder of interest?
	            	(folder.name.equals(LOCAL_FOLDERS) || 
	            		(!parent.name.equals(OLEX) || (parent.parent != null)) 
	            	) 
	            	&&
	                (parentid == folder.parentid) && (parentid != folder.id)) {
	                // a child of this parent that isn't its own parent
	                OutlookExpressNLMF container = 
	                		OutlookExpressNLMF.newInstance(folder, parent, mOlexDirectory);
	                // Counts mailbox bytes for every descendant the same way as for top-level
	                // folders.
	                if (container.mailbox != null) {
	            		mTotalMessageItemBytes += container.mailbox.length();
	            	}
	                flattened.add(container);
	                // Recursing before moving to the next sibling gives the depth-first order of
	                // flattened.
	                generateNLMF(container, folder.id, folders, flattened);
	            }
        	}
        }
    }
    
    /**
     * Contacts are read through the native contacts wrapper.
     */
    protected ClosableIterator createCardIterator() {
    	// Built as an inner instance because it uses the reader's mNotifier and the shared mISF.
    	return this.new CardIterator();
    }
    
    /**
     * No events are read from the Outlook Express store.
     */
    protected ClosableIterator createEventIterator() {
    	return new EmptyIterator();
    }
    
    /**
     * creates an iterator over the messages of the dbx file of a folder.
     * 
     * @param messageFolder the folder whose mailbox is a message dbx file
     */
    protected ClosableIterator createMboxMessageIterator(NetscapeLikeMessageFolder messageFolder) {
        // Each message iterator gets its own logger named under this class, though its folder
        // count is logged through LOGGER_.
        return this.new OutlookExpressMessageIterator(messageFolder, mISF, mNotifier,
                Logger.getLogger(OutlookExpressDatastoreReader.class.getName() + ".OutlookExpressMessageIterator"));
    }
    
    /**
     * The base class is closed first; an IOException from closing the shared buffer stream is
     * ignored so close never fails.
     */
    public void close() {
 		super.close();
   		try {
   			mISF.close();
    	} catch (IOException ioe) { }   		
    }
    
    /**
     * Keeps the next item ready in mNextResult; a null there means the iteration is over.
     */
    private class OutlookExpressMessageIterator
        implements ClosableIterator {

        private final File mDbxFile;
        private final NetscapeLikeMessageFolder mMessageFolder;
        private Olex mDbx;
        private final ISFactoryOutputStream mISF;
        private OpNotifier mOpCoordinator;
        private Logger logger;
        private boolean mIsSentFolder = false;
        private Item mNextResult;

        public OutlookExpressMessageIterator(NetscapeLikeMessageFolder messageFolder, 
                                             ISFactoryOutputStream isf,
                                             OpNotifier coordinator,
                                             Logger logger) {
            mISF = isf;
            mOpCoordinator = coordinator;
            this.logger = logger;
            mMessageFolder = messageFolder;
            mDbxFile = mMessageFolder.mailbox;
            // True when this folder or a named ancestor has commontype 3, the value newInstance
            // gives to folders named "Sent Items"; every message then gets a "sent" mark.
            mIsSentFolder = checkForCommonType(messageFolder, 3);
            
            // Folders with no fname have no mailbox, so the iterator starts out empty.
            if (mDbxFile == null) {
                mNextResult = null;
                mDbx = null;
                // all done - this is an empty iterator
                return;
            }
    
            try {
                mDbx = new Olex(mDbxFile);
                // isNull means DBXReader.open gave no DBXInfo for the file.
                if (mDbx.isNull()) {
                    mOpCoordinator.notifyMinorProblem(
                            0,
                            "outlookexpress/messages",
                            "Unable to open dbx, file = " + mDbxFile.getPath());
                    mNextResult = null;
                    return;
                }
            } catch (IOException ioe) {
                mOpCoordinator.notifyMinorProblem(
                        1,
                        "outlookexpress/messages",
                        "Unable to read dbx, file = " + mDbxFile.getPath(),
                        ioe);
                mNextResult = null;
                return;
            }
            
            LOGGER_.info("Number of Messages in " + messageFolder.name +
                         " is " + mDbx.itemCount());
            // Reads the first message now so that hasNext is correct before the first next call.
            mNextResult = internalNext();
        }
    
        public boolean hasNext() {
            return (mNextResult != null);
        }
    
        /**
         * message is reassigned before each stage so that a failure report names the stage that
         * failed: reading the item, writing its body or buffering it.
         */
        private Item internalNext() {
            Item result = null;
            String message = null;
            try {
                message = "Problem with " + mDbxFile.getPath() + " file.\r\n";
                // DBX_FLAG_BODY asks for the body to be read; Olex.next gives null once every
                // index has been returned.
                EmailStruct email = ((EmailStruct) mDbx.next(Olex.DBX_FLAG_BODY));
                if (email == null) {
                    return null;
                }
                // Returning null here ends the iteration of this folder, even if later indexes
                // remain, because hasNext only tests for null.
                if (email.associatedFile == null) {
                    return null;
                }

                // Converted in place from FILETIME units to Java milliseconds before the email is
                // used.
                email.date = fileTimeToJavaTime(email.date);

                List marks = determineMarks(email);
    
                message = "Error reading message, possible corruption "
                        + mDbxFile.getPath() + " file.\r\n";
                // The body is written into the shared stream and done() then hands it back as one
                // stream with its size; this pair must finish before another item is written.
                email.writeBody(mISF);
                
                message = "Error buffering message from file "
                        + mDbxFile.getPath() + " file.\r\n";
                ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
                result = new Item("message/rfc822",
                        data.in, data.size,
                        new ItemContainer[]{mMessageFolder}, new String[0],
                        (String[])marks.toArray(new String[0]));
            } catch (IOException ioe) {
            	// After any IOException null is returned, so the rest of this folder's messages
            	// are skipped.
            	mOpCoordinator.notifyMinorProblem(
                        1,
                        "outlookexpress/messages",
                        message + ioe +
                        " - skipping the rest of the outlook express message.",
                        ioe);
                return null;
            }
            assert result != null;
            return result;
        }
    
        /**
         * Returns the item read ahead and reads the following one before returning, so a failed
         * read shows up as hasNext being false on the next check.
         */
        public synchronized Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
    
            Object result = mNextResult;
            // Cleared first so that, if internalNext throws an unchecked exception, the item just
            // returned is not handed out again.
            mNextResult = null;
            mNextResult = internalNext();
    
            return result;
        }
    
        public void remove() {
            throw new UnsupportedOperationException();
        }
    
        public void close() {
    
        }

        /**
         * Maps bits of email.flag to mark names. Example: flag 0x00080020 gives "flagged" and
         * "replied", plus "unread" because bit 0x0080 is clear.
         */
        private List determineMarks(EmailStruct email) {
                ArrayList marks = new ArrayList();
                if ((email.flag & 0x00000020) != 0) {
                    marks.add("flagged");
                }
                if ((email.flag & Olex.DBX_EMAIL_FLAG_ISSEEN) == 0) {
                    marks.add("unread");
                }
                if ((email.flag & 0x00080000) != 0) {
                    marks.add("replied");
                }
                if ((email.flag & 0x00100000) != 0) {
                    marks.add("forwarded");
                }
                if ((email.flag & 0x00000008) != 0) {
                    marks.add("draft");
                }
                
                // Add a SENT mark if this message is in a sent folder.
                if (mIsSentFolder) {
                	marks.add("sent");
                }
                return marks;
        }
        
        /**
         * Walks up parents; the walk stops with false at a folder whose name is null or empty, or
         * at the root.
         */
        private boolean checkForCommonType(ItemContainer folder, int CN_Type) {
            if (folder == null) {
                return false;
            } else if (folder.commontype == CN_Type) {
                return true;
            } else {
                if (
                	// this is a named folder AND
                	(folder.name != null && !folder.name.equals("")) &&
                	// there's a parent folder to check:
                	folder.parent != null) {
                	return checkForCommonType(folder.parent, CN_Type);
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Iterates over a set of contacts
     */
    private class CardIterator implements ClosableIterator {
    	
    	/**
    	 * Native wrapper; its mPointer is non-zero only when the contact provider could be opened.
    	 */
    	private final OutlookExpressContactsWrapper mOew;
        private Item mNextResult = null;
    	
		public CardIterator() {
		
			HashtableAList list = new HashtableAList();
			// The notifier is cast to ProtocolProgressListener, so the reader's mNotifier must
			// also implement that interface.
			mOew = new OutlookExpressContactsWrapper(list,
													 (ProtocolProgressListener) mNotifier,
													 LOGGER_);
			// prime the whole thing
			if (! mOew.isValid()) {
				// When the provider is unavailable mNextResult stays null, so the iterator is
				// empty.
				mNotifier.notifyMinorProblem(0, 
						"outlookexpress/cards", 
						"Unable to access contacts");
			} else {
				// attempt to actually get a card!
				internalNext();
			}
		}

		public void close() {
			// Releases the wrapper's native resources; the iterator must not be used after this.
			mOew.done();
		}

		public boolean hasNext() {
			return mNextResult != null;
		}

		public Object next() {
			if (! hasNext()) {
				throw new NoSuchElementException();
			}
			Object result = mNextResult;
			// Reads ahead the same way as the message iterator; an error leaves mNextResult null
			// and ends the iteration.
			internalNext();
			return result;
		}

		/**
		 * Not supported.
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}
        
        /**
         * Reads the next contact into mNextResult, or sets it to
         * <code>null</code> when there are no more.
         */
    	private void internalNext() {
    		// A fresh list per contact, so no property from the previous contact carries over.
    		AList list = new HashtableAList();
    		if (mOew.nextDoc(list) == -1) {
    			mNextResult = null;
    			return;
    		}
    		try {
    			// Contact serialized into the shared stream, then done() takes it back with its
    			// size, the same pairing the message iterator uses.
    			SaveContactImporter.writeDoc(mISF, buildContact(list));
    			ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
    			mNextResult = new Item("contact",
				data.in, data.size, new ItemContainer[0], new String[0],
				new String[0]);
			} catch (IOException ioe) {
    			mNotifier.notifyMinorProblem(1, 
											 "outlookexpress/cards",
    										 "Error processing contact (skipped)", ioe);
    			mNextResult = null;
    		}
    	}    
		private Contact buildContact(AList list) {
			AListHelper ls = new AListHelper(list);
		
			// When no name part is present, display-name is copied into given-name so setName
			// below still has a name to use.
			if (ls.getString("surname") == null &&
				ls.getString("given-name") == null &&
				ls.getString("middle-name") == null) {
				// no name given: use the display name as the given name
				String dn;
				if ((dn = ls.getString("display-name")) != null) {
					list.putString("given-name", dn);
					ls = new AListHelper(list);
				}
			}
				
			String str;
			ContactBuilder builder = new ContactBuilder();

			// Any non-zero type code for distribution-list makes this a LIST contact whose members
			// are email addresses; otherwise a CARD is built from the individual fields.
			if (list.getType("distribution-list") != 0) {
				builder.setVal("X-BLOOMBA-CONTACTTYPE", null, null, new String[] {"LIST"}); 
				builder.setVal("NICKNAME", null, null, new String[]{ls.getString("display-name")});
				// .. add each email based on array, if entries are strings
				AList[] a = ls.getAListArray("distribution-list");
				String[] s = new String[a.length];
				for (int i = 0; i < a.length; i++) {
					AList l = a[i];
					
					// Members whose email-address has a type other than 5 leave a null slot in s
					// at that index.
					if (l.getType("email-address") == 5) {
						s[i] = l.getString("email-address");
					}
				}
				builder.setVal("X-BLOOMBA-DL", null, null, s);
			} else {
				builder.setVal("X-BLOOMBA-CONTACTTYPE", null, null, new String[] {"CARD"}); 
				builder.setName(ls.getString("surname"), ls.getString("given-name"),
								ls.getString("middle-name"), ls.getString("display-name-prefix"), null);
				builder.setVal("FN", new String[0], null, new String[]{ls.getString("display-name")});
				// Home and work addresses are always set, with each missing part passed as null;
				// the street is normalized first.
				builder.setAddress(new String[] {"HOME", "QUOTED-PRINTABLE"}, null, null,
									ContactBuilder.normalize(ls.getString("home-street")),
									ls.getString("home-city"), 
									ls.getString("home-state"), ls.getString("home-zipcode"),
									ls.getString("home-country"));
				builder.setAddress(new String[] {"WORK", "QUOTED-PRINTABLE"}, null, null,
									ContactBuilder.normalize(ls.getString("work-street")),
									ls.getString("work-city"), 
									ls.getString("work-state"), ls.getString("work-zipcode"),
									ls.getString("work-country"));
			
				if ((str = ls.getString("business-telephone")) != null) {
					builder.setVal("TEL", new String[] {"WORK"}, null, new String[]{str});
				}
				if ((str = ls.getString("home-telephone")) != null) {
					builder.setVal("TEL", new String[] {"HOME"}, null, new String[]{str});
				}
				if ((str = ls.getString("home-fax")) != null) {
					builder.setVal("TEL", new String[] {"HOME", "FAX"}, null, new String[]{str});
				}
				if ((str = ls.getString("work-fax")) != null) {
					builder.setVal("TEL", new String[] {"WORK", "FAX"}, null, new String[]{str});
				}
				if ((str = ls.getString("mobile-number")) != null) {
					builder.setVal("TEL", new String[] {"CELL"}, null, new String[]{str});
				}
				if ((str = ls.getString("pager-telephone")) != null) {
					builder.setVal("TEL", new String[] {"PAGER"}, null, new String[]{str});
				}
				if ((str = ls.getString("comments")) != null) {
					str = ContactBuilder.normalize(str);
					builder.setVal("NOTE", new String[] {"QUOTED-PRINTABLE"}, null, new String[]{str});
				}
				if ((str = ls.getString("job-title")) != null) {
					builder.setVal("TITLE", new String[0], null, new String[]{str});
				}
				// birthday is a FILETIME value
				if ((str = ls.getString("birthday")) != null) {
					// The birthday string holds a FILETIME count, converted to milliseconds and
					// formatted as yyyy-MM-dd in the default time zone.
					long bday = Long.parseLong(str);
					Date date = new Date(fileTimeToJavaTime(bday));
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					StringBuffer buffer = new StringBuffer();
					format.format(date, buffer, new FieldPosition(0));
					builder.setVal("BDAY", new String[0], null, new String[] {buffer.toString() });
				}
				// ORG
				String org = ls.getString("company-name");
				// ORG is always set; a missing company or department becomes an empty string so
				// the pair keeps its two positions.
				org = (org == null) ? "" : org.trim();
				String dept = ls.getString("department-name");
				dept = (dept == null) ? "" : dept.trim();
				builder.setVal("ORG", new String[0], null, new String[]{org, dept});
				
				// URL
				String wwp = ls.getString("buisness-home-page");
				String hwp = ls.getString("personal-home-page");
				if (hwp != null) {
					builder.setVal("X-BLOOMBA-WEB", new String[]{"HOME"}, null, new String[] { hwp });
				}
				if (wwp != null) {
					builder.setVal("X-BLOOMBA-WEB", new String[]{"WORK"}, null, new String[] { wwp });
				}
				
				// NICKNAME
				if ((str = ls.getString("nickname")) != null) {
					builder.setVal("NICKNAME", new String[0], null, new String[] { str });
				}
				String pemail = ls.getString("email-address");
				if (pemail != null) {
					builder.setVal("EMAIL", new String[]{"PREF"}, null, new String[]{ pemail.trim()});
				}
				// .. add each other email
				String[] e = ls.getStringArray("email-addresses");
				if (e != null) {
					for (int i = 0; i < e.length; i++) {
						// Addresses equal to the preferred one are skipped; the comparison happens
						// before trimming, so a copy differing only in spaces is still added.
						if (!e[i].equals(pemail)) {
							builder.setVal("EMAIL", new String[0], null, new String[]{e[i].trim()});
						}
					}
				}
			} // else non-distribution list
			return builder.getContact();        
    	}
    	
    	// returns values only when they have the expected type
    	class AListHelper {
    		private final AList mAList;
    		
    		public AListHelper(AList list) {
    			mAList = list;
    		}
    		
    		String getString(String key) {
    			// Type code 5 is the only one accepted for strings; any other type, including an
    			// absent key, yields null, as do the array getters below for codes 133 and 129.
    			return (mAList.getType(key) == 5) ? 
    						mAList.getString(key) :
    						null;
    		}
    		
    		String[] getStringArray(String key) {
    			return (mAList.getType(key) == 133) ?
    					mAList.getStringArray(key) :
    					null;
    		}
    		
    		AList[] getAListArray(String key) {
    			return (mAList.getType(key) == 129) ?
    					mAList.getAListArray(key) :
    					null;
    		}
    	}
    }


    // Convert FILETIME time (100-nanosecond time units elapsed since midnight
    // of January 1, 1601, Universal Coordinated Time (UTC)) to
    // an equivalent Java time (milliseconds elapsed since midnight of January 
    // 1, 1970).
    private static long fileTimeToJavaTime(long ms) {
        // Example: the FILETIME value 116444736000000000 becomes 0 after the subtraction, that is
        // 0 ms; each further 10000 units add 1 ms, with integer division dropping the remainder.
        ms -= 116444736000000000L;
	    return ms /= 10000;
    }

    /**
     * Sets the folder's directory and, when the listing names a file, its mailbox under that
     * directory; folders without a file keep a null mailbox.
     */
    private static class OutlookExpressNLMF extends NetscapeLikeMessageFolder {
        private OutlookExpressNLMF(FolderStruct child, OutlookExpressNLMF parent, int commontype, File olexDirectory) {
            super(parent, child.name, null, commontype);
            directory = olexDirectory;
            if (child.fname != null) {
                mailbox = new File(olexDirectory, child.fname);
            } else {
                mailbox = null;
            }
        }

        private static OutlookExpressNLMF newInstance(FolderStruct child, File olexDirectory) {
            return newInstance(child, null, olexDirectory);
        }

        public static OutlookExpressNLMF newInstance(FolderStruct child, OutlookExpressNLMF parent, File olexDirectory) {
            int commontype = 0;
            // Exact, case-sensitive name match chooses commontype 3 or 4; any other name gets 0.
            if (child.name.equals("Sent Items")) {
                commontype = 3;
            } else if (child.name.equals("Deleted Items")) {
                commontype = 4;
            }
            OutlookExpressNLMF result = new OutlookExpressNLMF(child, parent, commontype, olexDirectory);
            return result;
        }
    }
}
