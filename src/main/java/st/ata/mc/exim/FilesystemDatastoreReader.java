/*
 * Reader base for on-disk datastores that hands out one combined iterator over messages, cards and
 * events. Messages come from walking the loaded folder array and asking the subclass for an
 * iterator over each folder, with caps on failures. Cards and events come from subclass factories.
 * Each combined iterator is kept through a weak reference, so close can close any that are still
 * reachable.
 */
package st.ata.mc.exim;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.ns.NetscapeLikeMessageFolder;
import st.ata.util.ClosableIterator;
import st.ata.util.EmptyIterator;

public abstract class FilesystemDatastoreReader extends BasicDatastoreReader
{
	public static int MAX_MSG_SZ = 50000000;

	private static final String NOTIFY_NAME = "FilesystemDatastoreReader";

	/**
	 * Weak references let abandoned iterators be collected. Entries pile up with each getItems
	 * call until close clears them.
	 */
	private final List mExtantIterators = new LinkedList();

	protected FilesystemDatastoreReader( OpNotifier coordinator, Logger logger )
	{
		super(coordinator, logger);
	}
	
	protected abstract void obtainAccounts( );

	protected abstract void obtainMessageFolders();

	public ClosableIterator getItems( boolean messages, boolean cards, boolean events )
		throws FatalReaderException
	{
		// Folders must be loaded before MessageIterator is built, because its constructor fetches
		// the first message at once.
		ensureMessageFolders();
		ClosableIterator m = messages ? new MessageIterator() : (ClosableIterator) new EmptyIterator();
		ClosableIterator c = cards ? createCardIterator() : (ClosableIterator) new EmptyIterator();
		ClosableIterator e = events ? createEventIterator() : (ClosableIterator) new EmptyIterator();
		ItemIterator ret = new ItemIterator(m, c, e);
		addClosable(ret);
		return ret;
	}

	protected abstract ClosableIterator createEventIterator( );
	protected abstract ClosableIterator createCardIterator( );

	protected abstract ClosableIterator createMboxMessageIterator( NetscapeLikeMessageFolder f );

	/**
	 * Stays one item ahead in mNextResult, so hasNext is only a null check. mCur is the index of
	 * the next folder to open.
	 */
	private class MessageIterator implements ClosableIterator {

		private int mCur = 0;
		private ClosableIterator mCurMbox = null;

		private Item mNextResult = null;

		public MessageIterator( ) {
			mNextResult = internalNext();
		}

		private Item internalNext( )
		{
			// These limits are locals, so they reset on every call. One folder may yield up to 5
			// bad entries before it is abandoned. Up to 10 folders may fail to open, and up to
			// 50000 folders may be opened. Reaching either folder limit returns null, which ends
			// the iteration.
			final int MAX_FAILS_PER_BOX = 5;
			final int MAX_BOX_FAILS = 10; // upto 10 folders may fail
			final int MAX_BOXES = 50000;

			int failsThisBox = 0;
			int numBoxFails = 0;
			int numBoxes = 0;

			if (null == mItemContainers) {
				mNotifier.notifyMajorProblem(0,
					NOTIFY_NAME + "/messages",
					"Message folders not initialized");
				return null;
			}

			while (numBoxFails < MAX_BOX_FAILS && numBoxes < MAX_BOXES && (mCur < mItemContainers.length || null != mCurMbox)) {
				if (failsThisBox < MAX_FAILS_PER_BOX && mCurMbox != null && mCurMbox.hasNext()) {
					try {
						Object item = mCurMbox.next();
						if (item instanceof Item) {
							return (Item) item;
						}

						// A non-Item entry is skipped and counted. After five such entries, the
						// else branch closes this folder and moves on.
						mNotifier.notifyMinorProblem(0,
							NOTIFY_NAME + "/next-message",
							"next message was not Item");
						failsThisBox++;
					} catch (RuntimeException t) {
						mNotifier.notifyMinorProblem(0,
							NOTIFY_NAME + "/next-message",
							"error getting next message",
							t);
						failsThisBox++;
					}
				} else {
					if (mCurMbox != null) {
						mCurMbox.close();
						mCurMbox = null;
					}

					while (mCur < mItemContainers.length && numBoxFails < MAX_BOX_FAILS && numBoxes < MAX_BOXES && null == mCurMbox) {
						try {
							// mCur advances before the open, so a folder that throws is skipped. A
							// container that is not a NetscapeLikeMessageFolder throws
							// ClassCastException and counts as a failed folder.
							NetscapeLikeMessageFolder mf = (NetscapeLikeMessageFolder) mItemContainers[mCur++];
							mCurMbox = createMboxMessageIterator(mf);
						} catch (RuntimeException t) {
							mNotifier.notifyMinorProblem(0,
								NOTIFY_NAME + "/next-message",
								"error getting next message",
								t);
							numBoxFails++;
						}
						numBoxes++;
					}
					// Gives the newly opened folder a fresh failure allowance.
					failsThisBox = 0;
				}
			}

			return null;
		}

		public boolean hasNext( )
		{
			return mNextResult != null;
		}

		public synchronized Object next( )
		{
			if (! hasNext()) {
				throw new NoSuchElementException();
			}

			Object result = mNextResult;
			// Cleared first, so that if prefetching throws, hasNext reports false.
			mNextResult = null;
			mNextResult = internalNext();

			return result;
		}

		public void remove( )
		{
			throw new UnsupportedOperationException();
		}

		public void close( )
		{
			if (mCurMbox != null) {
				mCurMbox.close();
			}
		}
	}

	protected void addClosable( ClosableIterator ci )
	{
		mExtantIterators.add(new WeakReference(ci));
	}

	private static class ItemIterator implements ClosableIterator {

		ClosableIterator mMessages;
		ClosableIterator mCards;
		ClosableIterator mEvents;

		public ItemIterator(ClosableIterator m, ClosableIterator c, ClosableIterator e) {
			mMessages = m;
			mCards = c;
			mEvents = e;
		}

		public boolean hasNext( ) {
			return mMessages.hasNext()
				|| mCards.hasNext()
				|| mEvents.hasNext();
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		public Object next( )
		{
			// Returns events first, then cards, then messages, whatever the constructor order.
			if (mEvents.hasNext()) {
				return mEvents.next();
			} else if (mCards.hasNext()) {
				return mCards.next();
			} else {
				return mMessages.next();
			}
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		public void remove( )
		{
			throw new UnsupportedOperationException();
		}

		public void close( ) {
			mCards.close();
			mEvents.close();
			mMessages.close();
		}

	}

	/**
	 * Closes each iterator from getItems that is still reachable, skipping collected ones, then
	 * forgets them all.
	 */
	public synchronized void close( )
	{
		if (mExtantIterators.size() > 0) {
			ListIterator iter = mExtantIterators.listIterator();
			while (iter.hasNext()) {
				ClosableIterator ii = (ClosableIterator) ((WeakReference) iter.next()).get();
				if (ii != null) {
					ii.close();
				}
			}
			mExtantIterators.clear();
		}
	}
}
