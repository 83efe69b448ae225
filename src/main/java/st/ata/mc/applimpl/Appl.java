/*
 * Command-line driver for the MC internals: main builds one Appl, go starts an ApplicationImpl,
 * go2 picks one action from the first argument and the exact argument count, and go shuts the
 * application down when that action returns. Most actions open a repository through the shared
 * mApplicationImpl and install a fresh MyCallback with setCallback before starting an operation.
 * They then block on that callback until the operation pauses or ends. MyCallback prints progress
 * and collects added docids, which the rule test compares. ShowTagsCallback prints each added
 * document's tags instead of its first To address.
 */
package st.ata.mc.applimpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import st.ata.mc.appl.Account;
import st.ata.mc.appl.Callback;
import st.ata.mc.appl.DocumentStore;
import st.ata.mc.appl.DocumentStoreDocuments;
import st.ata.mc.appl.Operation;
import st.ata.mc.appl.RefinedQuery;
import st.ata.mc.error.FilterSyntaxErrorException;
import st.ata.mc.error.MailClientException;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.X;

/**
 *	Command-line driver that demonstrates/tests operations of the MC internals.
 **/

public class Appl {
	/**
	 * Set once at class load from whether the system property named TRACKING_NAME exists; only its
	 * presence counts, so any value, even an empty one, turns tracking on.
	 */
	private static final boolean TRACKING;
	public static final String TRACKING_NAME = Appl.class.getName() + ".TRACKING";
	static {
		boolean track;
		try {
			// Reading a system property can throw, for example a SecurityException under a
			// security manager; any Throwable leaves tracking off rather than failing class
			// loading.
			track = null != System.getProperty(TRACKING_NAME);
		} catch (Throwable t) {
			// Property not readable: tracking stays off.
			track = false;
		}
		TRACKING = track;
	};
	/**
	 * Created in go before dispatch; every action method dereferences it, so none may run before
	 * go.
	 */
	private ApplicationImpl mApplicationImpl;
	
	/**
	 * Printed when go2 matches no option; the argument counts that go2 actually requires are
	 * checked there, not here.
	 */
	static private void usage() {
		System.out.println("Appl opions\nOptions:");
		System.out.println("--create rep          Create repository");
		System.out.println("--delete rep          Delete repository");
		System.out.println("--check rep           Check repository");
		System.out.println("--rebuild rep         Rebuild repository");
		System.out.println("--query rep max-count query    Query repository");
		System.out.println("--open rep            Open and close repository");
		System.out.println("--upload rep query from smtp-server tags"
				+
				"Upload to server");
		System.out.println("--download rep pop-server userid password"
				+
				"Download from server");
		System.out.println("--import rep format filename root-folder/calendar"
				+
				"\n\tImport from mbox/ics file");
		System.out.println("\n\twhere format could be mbox, ics");
		System.out.println("--export rep format mbox-filename max-count query "
				+
				"Export to mbox file");
		System.out.println("\twhere format could be mbox, vcf or ics");
		System.out.println("--addtag rep docid tag ...");
		System.out.println("--remtag rep docid tag ...");
		System.out.println("--showtags rep max-count query");
		System.out.println("--applyrule rep query rule");
		System.out.println("--runplugin pluginname rep mefile");
		System.out.println("--purge rep");
	}
	
	/**
	 * Renders the arguments as a Java array initializer with a trailing comma; for example
	 * {"--open", "r"} gives new String[] {"--open", "r"},.
	 */
	private static String asSource(String[] args) {
		StringBuffer sb = new StringBuffer();
		sb.append("new String[] {");
		for(int i = 0; i < args.length; i++) {
			if(0 < i) {
				sb.append(", ");
			}
			sb.append("\"");
			sb.append(args[i]);
			sb.append("\"");
		}
		sb.append("},");
		return sb.toString();
	}
	
	/**
	 *	Usage: appl [OPTIONS]
	 **/
	static public void main(String[] args) throws InterruptedException, FilterSyntaxErrorException {
		// Only with tracking on are the arguments echoed, and to stderr so normal output on stdout
		// is unchanged.
		if(TRACKING) {
			System.err.println(TRACKING_NAME + ": " + asSource(args));
		}
		Appl app = new Appl();
		app.go(args);
	}

	/**
	 * Adds two term selectors so calendar subtypes and calendar uids can be matched by queries, and
	 * calendar:"name" for the events of a calendar (tag $C_name); used before query and import, and
	 * by every store on open (its calendar searches need them).
	 */
	static void setExtendedQuerySelectors(DocumentStore store) {
		// Three selectors: the first two have type "term" and the given names, and the third maps
		// the query word calendar to the tag prefix $C_. Thus calendar:"Work" matches tag $C_Work,
		// the form the ics import writes.
		AList[] sels = new AList[3];
		sels[0] = new HashtableAList();
		sels[0].putString("type", "term");
		sels[0].putString("name", "docsubtype*-bloomba-calendar");
		sels[1] = new HashtableAList();
		sels[1].putString("type", "term");
		sels[1].putString("name", "uid*-bloomba-calendar");
		sels[2] = new HashtableAList();
		sels[2].putString("name", "calendar");
		sels[2].putString("prefix", "$C_");
		store.setExtendedQuerySelectors(sels);
	}
	
	  /**
	   * Dispatch needs both the option and the exact argument count; for example "--query rep 10"
	   * has 3 arguments, not 4, and falls through to usage.
	   */
	  private void go2(String[] args) throws InterruptedException, FilterSyntaxErrorException{
		  if (args.length == 2 && args[0].equals("--create")) {
			  create(args[1]);
		  }
		  else if(args.length == 2 && args[0].equals("--delete")) {
			  delete(args[1]);
		  }
		  else if(args.length == 2 && args[0].equals("--check")) {
			  check(args[1]);
		  }
		  else if(args.length == 2 && args[0].equals("--rebuild")) {
			  rebuild(args[1]);
		  }
		  else if(args.length == 4 && args[0].equals("--query")) {
			  query(args[1],args[2],args[3]);
		  }
		  else if (args.length == 2 && args[0].equals("--open")) {
			  open(args[1]);
		  }
		  else if(args.length == 6 && args[0].equals("--upload")) {
			  // Only the sixth argument is passed as the tags array, so exactly one tag is sent.
			  upload(args[1], args[2], args[3], args[4], new String[]{args[5]});
		  }
		  else if(args.length == 5 && args[0].equals("--download")) {
			  download(args[1], args[2], args[3], args[4]);
		  }
		  else if(args.length == 5 && args[0].equals("--import")) {
			  importMbox(args[1], args[2], args[3], args[4]);
		  }
		  else if(args.length == 6 && args[0].equals("--export")) {
			  exportMbox(args[1], args[2], args[3], args[4], args[5]);
		  }
		  else if(args.length >= 4 && args[0].equals("--addtag")) {
			  // Everything after the docid is a tag; for example "--addtag r 42 a b" has 5
			  // arguments, giving 5 - 3 = 2 tags {a, b}.
			  String[] tags = new String[args.length - 3];
			  System.arraycopy(args, 3, tags, 0, tags.length);
			  testTags(args[1], args[2], tags, true);
		  }
		  else if(args.length >= 4 && args[0].equals("--remtag")) {
			  String[] tags = new String[args.length - 3];
			  System.arraycopy(args, 3, tags, 0, tags.length);
			  testTags(args[1], args[2], tags, false);
		  }
		  else if (args.length == 4 && args[0].equals("--showtags")) {
			  showTags(args[1], args[2], args[3]);
		  }
		  else if(args.length == 4 && args[0].equals("--applyrule")) {
			  testApplyRules(args[1], args[2], args[3]);
		  }
		  else if(args.length == 4 && args[0].equals("--runplugin")) {
			  executeDebugPlugin(args[1], args[2], args[3]);
		  }
		  else if(args.length == 2 && args[0].equals("--purge")) {
			  purge(args[1]);
		  }
		  else {
			  usage();
		  }
	  }
	  
 
	/**
	 * Copies the plugin's output stream to stdout one byte at a time, casting each byte to a char,
	 * so multi-byte characters are not decoded. A read error prints the stack trace and then goes
	 * to X.fail.
	 */
	private void executeDebugPlugin(String plugin, String rep, String meFile)
	{
	  	 DocumentStore ds = mApplicationImpl.openRepository(rep);
	     InputStream is = ds.executeDebugPlugin(plugin, new String[] {meFile});
	     int read;

	     try
	     {
	         while ((read = is.read()) != -1)
	             System.out.print((char)read);
	     }
	     catch (IOException e)
	     {
	         e.printStackTrace();
	         X.fail(e.toString());
	     }
	     
	     ds.close();
	}
	
	/**
	 * startup must come before any repository call in go2, and shutdown follows the action's
	 * return.
	 */
	private void go(String[] args) throws InterruptedException, FilterSyntaxErrorException {
		mApplicationImpl = new ApplicationImpl();
		mApplicationImpl.startup();

		go2(args);
		
		mApplicationImpl.shutdown();
	}


	private void create(String rep) {
		mApplicationImpl.createRepository(rep);
	}


	private void delete(String rep) {
		mApplicationImpl.deleteRepository(rep);
	}


	private void open(String rep) {
		DocumentStore repository = mApplicationImpl.openRepository(rep);
		repository.close();
	}


	/**
	 * The callback is installed before the operation starts so no event is lost. waitUntilDone
	 * returns after done, cancelled, failed, authenticationFailed or error.
	 */
	private void check(String rep) throws InterruptedException {
		MyCallback cb = new MyCallback();
		mApplicationImpl.setCallback(cb);
		Operation op = mApplicationImpl.checkRepository(rep, "Check", null);
		cb.waitUntilDone(op);
	}


	private void rebuild(String rep) throws InterruptedException {
		MyCallback cb = new MyCallback();
		mApplicationImpl.setCallback(cb);
		Operation op = mApplicationImpl.rebuildRepository(rep, "Rebuild", null);
		cb.waitUntilDone(op);
	}


	/**
	 * The count argument caps the results and must parse as an int, otherwise
	 * NumberFormatException. waitUntilPause returns at the first reported pause or at the end, and
	 * the store is then closed.
	 */
	private void query(String rep, String count, String query) throws InterruptedException {
		int cnt = Integer.parseInt(count);
		MyCallback cb = new MyCallback();
		mApplicationImpl.setCallback(cb);
		DocumentStore store = mApplicationImpl.openRepository(rep);
		// The selectors are set before newQuery parses the query text, so the text may use
		// calendar: and the calendar term names.
		setExtendedQuerySelectors(store);
		RefinedQuery q = store.newQuery(query);
		Operation op = q.run(cnt, query, store);
		cb.waitUntilPause(op);
		store.close();
	}

	/**
	 * Same flow as query, but with ShowTagsCallback and without the extended selectors.
	 */
	private void showTags(String rep, String count, String query) throws InterruptedException {
		int cnt = Integer.parseInt(count);
		MyCallback cb = new ShowTagsCallback();
		mApplicationImpl.setCallback(cb);
		DocumentStore store = mApplicationImpl.openRepository(rep);
		RefinedQuery q = store.newQuery(query);
		Operation op = q.run(cnt, query, store);
		cb.waitUntilPause(op);
		store.close();
	}

	private void download(String rep,
				   String popServer,
				   String userid,
				   String password) throws InterruptedException {
		// Settings read by the download operation: server, id and password from the arguments,
		// Pop3-Delete 0 and filterid "incoming".
		AList l = new HashtableAList();
		l.putString("Pop3-Server", popServer);
		l.putString("name", "pop3");
		l.putString("Pop3-Id", userid);
		l.putString("Pop3-Password", password);
		l.putInt("Pop3-Delete", 0);
		l.putString("filterid", "incoming");
		MyCallback cb = new MyCallback();
		mApplicationImpl.setCallback(cb);
		DocumentStore store = mApplicationImpl.openRepository(rep);
		Operation op = store.downloadDocuments(userid, l, "Download", null);
		cb.waitUntilDone(op);
		store.close();
	}


	private void upload(String rep,
				 String query,
				 String from,
				 String smtpServer,
				 String[] tags) throws InterruptedException {
		AList l = new HashtableAList();
		l.putString("From", from);
		l.putString("Smtp-Server", smtpServer);
		l.putStringArray("tags", tags);
		MyCallback cb = new MyCallback();
		mApplicationImpl.setCallback(cb);
		DocumentStore store = mApplicationImpl.openRepository(rep);
		Operation op = store.uploadDocuments(smtpServer, l, "Upload", null, query);
		cb.waitUntilDone(op);
		store.close();
	}


	private void exportMbox(String rep,
					 String format,
					 String mboxFilename,
					 String maxCount,
					 String query) throws InterruptedException {
		// The format is used both as the exporter name and in the operation label; for example
		// format mbox gives the label "mbox export".
		AList l = new HashtableAList();
		l.putString("name", format);
		l.putString("output-filename", mboxFilename);
		l.putInt("count", Integer.parseInt(maxCount));
		MyCallback cb = new MyCallback();
		mApplicationImpl.setCallback(cb);
		DocumentStore store = mApplicationImpl.openRepository(rep);
		Operation op = store.exportDocuments(l, format + " export", null, query);
		cb.waitUntilDone(op);
		store.close();
	}


	/**
	 * Only mbox and ics are handled; any other type opens and closes the store without importing.
	 */
	private void importMbox(String rep,
					 String type, // Import format: mbox or ics.
					 String filename, // File to import.
					 String rootFolder)
	throws InterruptedException {
		MyCallback cb = new MyCallback();
		mApplicationImpl.setCallback(cb);
		DocumentStore store = mApplicationImpl.openRepository(rep);
		setExtendedQuerySelectors(store);
		AList l = new HashtableAList();
		if(type.equals("mbox")) {
			l.putString("name", "mbox");
			l.putString("Mbox-Filename", filename);
			l.putString("Root-Folder", rootFolder);
			Operation op = store.importDocuments("Mbox importer", l, "Mbox Import", null);
			cb.waitUntilDone(op);
		}
		else if(type.equals("ics")) {
			l.putString("name", "ics");
			l.putStringArray("vcal-filenames", new String[] { filename });
			// For ics the fourth argument names a calendar, not a folder: "Work" becomes the tag
			// $C_Work, which the calendar selector set above can find.
			l.putStringArray("tags", new String[] { "$C_" + rootFolder });
			Operation op = store.importDocuments("ics", l, "ics Import", null);
			cb.waitUntilDone(op);
		}
		store.close();
	}
	
	/**
	 * modifyTags takes docids, tags to add and tags to remove; the single docid is wrapped in an
	 * array and the unused list is empty.
	 */
	private void testTags(String rep,
					String docid,
					String[] tags,
					boolean add) {
		DocumentStoreDocuments ds = mApplicationImpl.openRepository(rep);
		String[] d = {docid};
		String[] EMPTY = new String[0];
		if(add) {
			ds.modifyTags(d, tags, EMPTY);
		}
		else {
			ds.modifyTags(d, EMPTY, tags);
		}
	}

	/**
	 * Registers the filter as "test-filter" and records the query's docids as rec1. It then
	 * applies the rule to rec1 with undo and redo labels and queries twice, as rec2 and rec3.
	 * X.check requires rec3 to hold the same docids as rec1. It applies the rule again by query
	 * and requires the results (rec4) to match rec2.
	 */
	private void testApplyRules(String rep,
							  String query,
							  String filter)
	throws FilterSyntaxErrorException, InterruptedException {
		DocumentStore ds = mApplicationImpl.openRepository(rep);
		ds.setRule("test-filter", filter);
		String[] rec1 = runQuery(ds, query);
		ds.applyRuleOn("test-filter", rec1, "Undone...", "Redone...");
		String[] rec2 = runQuery(ds, query);
		String[] rec3 = runQuery(ds, query);
		compare(rec1, rec3);
		ds.applyRule("test-filter", query);
		String[] rec4 = runQuery(ds, query);
		compare(rec2, rec4);
	}

	private String[] runQuery(DocumentStore store, String query)
	throws InterruptedException {
		// Caps each run at 10000 docids. Each call installs its own callback, so docids from
		// earlier queries do not accumulate.
		int cnt = 10000;
		MyCallback cb = new MyCallback();
		mApplicationImpl.setCallback(cb);
		RefinedQuery q = store.newQuery(query);
		Operation op = q.run(cnt, query, store);
		cb.waitUntilPause(op);
		return cb.getDocids();
	}

	private void purge(String rep)
	throws InterruptedException {
		DocumentStore ds = mApplicationImpl.openRepository(rep);

		MyCallback cb = new MyCallback();
		mApplicationImpl.setCallback(cb);
		Operation op = ds.purge("purgeTest", new Object());
		cb.waitUntilDone(op);
		ds.close();
	}
	
	/**
	 * Order-insensitive check: {b, a} and {a, b} pass. Both arrays are sorted in place, so the
	 * callers' arrays are reordered.
	 */
	private static void compare(String[] r1, String[] r2) {
		X.check(r1.length == r2.length);
		Comparator comparator = new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((String) o1).compareTo((String)o2);
			}
		};
		Arrays.sort(r1, comparator);
		Arrays.sort(r2, comparator);
		for(int i = 0; i < r1.length; i++) {
			X.check(r1[i].equals(r2[i]));
		}
	}
	
	/**
	 * mDone is set by each terminal event (done, cancelled, failed, authenticationFailed, error)
	 * and mPaused by reportPause. Both are changed under the monitor and followed by notify, which
	 * wakes the thread blocked in a wait method. mVector gathers the added docids that getDocids
	 * returns.
	 */
	static class MyCallback implements Callback {
		private boolean mDone = false;
		private boolean mPaused = false;
		private String[] mUnits;
		protected Vector mVector = new Vector();

		public String[] getDocids() {
			return (String[]) mVector.toArray(new String[mVector.size()]);
		}

		public void newOperation(Operation op) {
			System.out.println("New operation: " + op.getType() + " " +
							   op.getContext() +
							   op.getClientData());
		}

		public synchronized void done(Operation op) {
			System.out.println("Done.");
			mDone = true;
			notify();
		}

		public synchronized void cancelled(Operation op) {
			System.out.println("Cancelled.");
			mDone = true;
			notify();
		}

		public synchronized void failed(Operation op, String reason) {
			System.out.println("Failed: " + reason + ".");
			mDone = true;
			notify();
		}

		public synchronized void authenticationFailed(Operation op, String detail) {
			System.out.println("Authntication Failed: " + detail + ".");
			mDone = true;
			notify();
		}

		public synchronized void error(Operation op, MailClientException mce) {
			System.out.println("Error: " + mce.getDetailsString() + ".");
			mDone = true;
			notify();
		}

		public void reportDuplicateCount(Operation op, int count) {
		}

		public void reportMinorError(Operation op, String error) {
			System.out.println("Minor Error: " + error);
		}

		public void reportMajorStep(Operation op, String desc) {
			System.out.println("Major step: " + desc);
		}

		public void reportMajorStep(Operation op,
									String desc,
									String[] units,
									int[] minVals,
									int[] maxVals) {
			System.out.println("Major step: " + desc);
			if(null != units && 0 != units.length) {
				// The clone keeps the names for later minor steps, which pair vals[i] with
				// mUnits[i] by position.
				mUnits = (String[])units.clone(); // Save contents.
				System.out.println("Expecting");
				for(int i = 0; i < units.length; i++) {
					System.out.println(units[i] + "\t" +
									   minVals[i] + "-" +
									   maxVals[i]);
				}
			}
		}

		/**
		 * Uses the units saved by the last reportMajorStep that had units; each vals entry is
		 * printed beside the unit at the same index.
		 */
		public void reportMinorStep(Operation op, int[] vals) {
			System.out.println("Minor step: ");
			for(int i = 0; i < mUnits.length; i++) {
				System.out.println(mUnits[i] + "\t" + vals[i]);
			}
		}
		
		/**
		 *  Prints the added and removed docids, collecting the added ones,
		 *  and the first "To" address of each added document.
		 **/
		public void updateQueryResults(Operation operation, String[] adocids, String[] rdocids) {
			for(int i = 0; i < adocids.length; i++) {
				System.out.println("A " + adocids[i]);
				mVector.add(adocids[i]);
				// The operation's client data is cast to DocumentStoreImpl to look up each
				// summary; when it is null only a message is printed.
				DocumentStoreImpl store = (DocumentStoreImpl)operation.getClientData();
				if(null != store) {
					SummaryImpl summary = store.getSummary(adocids[i]);
					AList[] addresses = summary.getAListArray("To");
					// Only the first To address is printed; a document with no To entries prints
					// nothing.
					if(0 != addresses.length) {
					  System.out.println(addresses[0].getString("Address"));
					}
					
				}
				else {
					System.out.println("No document store");
				}
				
			}
			for(int i = 0; i < rdocids.length; i++) {
				System.out.println("R " + rdocids[i]);
			}
		}

		/** 
		 *  Informs the application of changes in saved-query result counts.
		 **/
		public void reportQueryCount(Operation op, String[] keys, int[] deltas) {
		}

		/**
		 *  Tells the application to recompute the counts for all saved queries.
		 **/
		public void resetQueryCount(Operation op, String[] keys) {
		}

		public synchronized void reportPause(Operation op) {
			mPaused = true;
			notify();
		}

		/**
		 *  Account conflicts are ignored.
		 **/
		public void reportAccountConflict(Operation op,
										  Account existing,
										  Account newAccount) {
		}

		public void reportSaveDocID(Operation op,
									String status,
									String docid) {
		}
		
		/**
		 *  Returns the interaction data unchanged.
		 **/
		public AList interact(Operation op, AList l) {
			return l;
		}

		/**
		 * Returns as soon as a pause has been seen or the operation has ended. mPaused is never
		 * reset, so once paused, every later call on the same callback returns at once.
		 */
		public synchronized void waitUntilPause(Operation op) throws InterruptedException {
			while(!mDone) {
				if(mPaused) {
					return;
				}
				wait();
			}
		}
		
		/**
		 * The loop re-checks mDone after each wake-up, so spurious wake-ups do not end the wait,
		 * and pauses are ignored.
		 */
		public synchronized void waitUntilDone(Operation op) throws InterruptedException {
			while(!mDone) {
				wait();
			}
		}

	}
	
	/**
	 *  A show-tags callback.  It shows the tags as a debugging aid.
	 **/
	static class ShowTagsCallback extends MyCallback {
		/**
		 * Prints each added docid followed by its tags on one line, and still collects the docids
		 * so getDocids works as in the base class.
		 */
		public void updateQueryResults(Operation op, String[] adocids, String[] rdocids) {
			for(int i = 0; i < adocids.length; i++) {
				System.out.print(adocids[i]);
				mVector.add(adocids[i]);
				DocumentStoreImpl store = (DocumentStoreImpl)op.getClientData();
				if(null != store) {
					SummaryImpl s = store.getSummary(adocids[i]);
					String[] tags = s.getTags();
					for(int j = 0; j < tags.length; j++) {
						System.out.print(" " + tags[j]);
					}
					System.out.println();
				}
				else {
					System.out.println("No document store");
				}
				
			}
			for(int i = 0; i < rdocids.length; i++) {
				System.out.println("R " + rdocids[i]);
			}
		}
	}
}
