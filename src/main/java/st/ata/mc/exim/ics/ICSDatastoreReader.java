/*
 * Reads iCalendar files from disk as a datastore that yields calendar events and nothing else,
 * since its message folders, accounts, SMTP servers and cards are all empty. The constructor sums
 * the files' on-disk sizes into the total event byte count. createEventIterator builds an
 * EventIterator, which parses every file up front into a list of events with a parallel list of
 * per-file sizes. It then serializes one event at a time through the reader's shared
 * ISFactoryOutputStream into an Item, so close, which releases that stream, belongs after
 * iteration ends.
 */
package st.ata.mc.exim.ics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.calendar.Event;
import st.ata.mc.calendar.EventStream;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.FilesystemDatastoreReader;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.ItemContainer;
import st.ata.mc.exim.SaveCalImporter;
import st.ata.mc.exim.SmtpServer;
import st.ata.mc.exim.ns.NetscapeLikeMessageFolder;
import st.ata.util.ClosableIterator;
import st.ata.util.EmptyIterator;

public class ICSDatastoreReader extends FilesystemDatastoreReader {

	private final static Logger LOGGER = Logger.getLogger( ICSDatastoreReader.class.getName() );

	/**
	 * Shared by every EventIterator to serialize events, so each event is written and turned into
	 * a stream before the next one is written.
	 */
	private final ISFactoryOutputStream mISF;

	/**
	 * Paths of the iCalendar files, kept as the same array the caller passed in.
	 */
	private final String miCals[];

	public ICSDatastoreReader(String iCals[], OpNotifier stopCb ) {
		super( stopCb, LOGGER );
		miCals = iCals;
		mISF = new ISFactoryOutputStream();
		mTotalEventItemBytes = getTotalVCALSize();
		
	}

	private long getTotalVCALSize() {
		/**
		 * The size of the vCal files on disk is used as the approximate
		 * size.
		 */
		long iCalSize = 0;
		for (int i=0; i < miCals.length; i++) {
			// File.length returns 0 for a path that does not exist, so a missing file adds nothing
			// to the total.
			iCalSize += (new File(miCals[i])).length();
		}
		return iCalSize;
		
	}

	protected ClosableIterator createMboxMessageIterator( NetscapeLikeMessageFolder f ) {
		return new EmptyIterator();
	}

	protected void obtainMessageFolders() {
		mItemContainers = new NetscapeLikeMessageFolder[0];
	}

	public String getDatastoreClient() {
		return "ics";
	}

	protected void obtainAccounts() {
		mAccounts = new Account[0];
	}

	protected void obtainSmtpServers() {
		mSmtpServers = new SmtpServer[0];
	}

	public int getItemCount( boolean countMessages, boolean countBookEntries, boolean countEvents ) {
		// -1 is returned whatever the flags are, so callers get no count from this reader.
		return -1;
	}

	public void close() {
		super.close();
		try {
			// A failure closing the shared stream is ignored so that close still finishes after
			// super.close().
			mISF.close();
		}
		catch( IOException ioe ) {}
	}

	protected ClosableIterator createEventIterator() {
		return new EventIterator();
	}

	protected ClosableIterator createCardIterator() {
		return new EmptyIterator();
	}



	private class EventIterator implements ClosableIterator {

		/**
		 * mRecords and mSize are parallel lists: entry k of each belongs to the same event, so
		 * internalNext advances both iterators together.
		 */
		private List mRecords;
		private List mSize;
		private Iterator mCalIterator;
		private Iterator mSizeIterator;
		private Item mNextResult;

		public EventIterator() {

			mRecords = new ArrayList();
			mSize = new ArrayList();

			for(int i=0; i<miCals.length; i++) {
				FileInputStream in = null;
				try{
					Event event = null;
					in = new FileInputStream(miCals[i]);
					EventStream cStream = EventStream.getInstance( in );
					// A null stream means the file is skipped without any notice.
					if(cStream!=null) {
						while ( (event = cStream.nextEvent()) != null ){
							// Each event from the same file gets that file's whole size, e.g. a
							// 3000-byte file holding three events records "3000" three times,
							// stored as a string.
							long vcalSize = (new File(miCals[i])).length();
							mRecords.add( event );
							mSize.add(String.valueOf(vcalSize));
						}
					}
				}
				catch( IOException ioe ) {
					// An unreadable file is reported and skipped, and events already read from it
					// stay in the lists.
					mNotifier.notifyMinorProblem(1, "text/calendar", "Cannot import event ( "+miCals[i]+")");
				}
				finally {
					if( in != null ) {
						try {
							in.close();
						}
						catch( IOException ioe ) {}
					}
				}
			}

			mCalIterator = mRecords.iterator();
			mSizeIterator = mSize.iterator();
			// Prefetches the first item so hasNext only has to test mNextResult.
			internalNext();
		}

		public boolean hasNext() {
			return mNextResult != null;
		}

		public Object next() {
			if( !hasNext() ) throw new NoSuchElementException();
			Object result = mNextResult;
			internalNext();
			return result;
		}

		private void internalNext() {

			// An event whose serialization fails is reported and the loop moves on; mNextResult
			// becomes null only when the events run out.
			while( mCalIterator.hasNext() ) {
				Event event = (Event)mCalIterator.next();
				try {
					SaveCalImporter.writeDoc( mISF, event );
					ISFactoryOutputStream.InputStreamAndSize data = mISF.done();

					String calSize = (String)mSizeIterator.next();
					int reporatbleSize = data.size;
					try {
						// The reported size is the source file's size, not the serialized size;
						// data.size is kept only if the stored string fails to parse.
						reporatbleSize = (int)Long.parseLong(calSize);
					}
					catch( NumberFormatException nfe ) {
						LOGGER.log( Level.WARNING, "Wrong reportable size" , nfe);
					}
					mNextResult = new Item("calendar",
						data.in, data.size, new ItemContainer[]{}, new String[]{}, 
								new String[]{}, reporatbleSize);
					return;
				}
				catch( IOException ioe ) {
					mNotifier.notifyMinorProblem(1, "text/calendar", " ical reader cannot write event");
				}
			}
			mNextResult = null;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Nothing to release here: the files were closed in the constructor and mISF belongs to
		 * the enclosing reader.
		 */
		public void close() {
		}

	}
}
