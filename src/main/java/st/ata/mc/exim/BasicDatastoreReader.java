/*
 * Base for datastore readers that load SMTP servers, accounts and folders lazily. Each public
 * getter calls an ensure step, which runs the subclass's obtain method only while the cached array
 * is still null. If an obtain method throws a RuntimeException, the error is logged and reported
 * to the notifier as a minor problem, and an empty array is cached instead. Later calls then
 * return that empty array rather than retrying. toString dumps whichever arrays have been loaded.
 */
package st.ata.mc.exim;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.ns.NetscapeLikeMessageFolder;

public abstract class BasicDatastoreReader implements DatastoreReader
{
	public static int MAX_MSG_SZ = 50000000;

	/**
	 * Ends each array entry in toString, so the output follows the host platform's line breaks.
	 */
	public static final String mLineSep = System.getProperty("line.separator");

	protected final OpNotifier mNotifier;
	private Logger logger;

	protected SmtpServer[] mSmtpServers;
	protected Account[] mAccounts;
	protected ItemContainer[] mItemContainers;

	/**
	 * -1 means unknown, and getItemBytes skips any negative total. Nothing in this class sets
	 * these fields.
	 */
	protected long mTotalMessageItemBytes = -1;
	protected long mTotalCardItemBytes = -1;
	protected long mTotalEventItemBytes = -1;

	protected BasicDatastoreReader( OpNotifier notifier, Logger logger )
	{
		this.logger = logger;
		mNotifier = notifier;
	}

	public SmtpServer[] getSmtpServers( )
	{
		ensureSmtpServers();
		return mSmtpServers;
	}

	/**
	 * obtainSmtpServers is expected to assign mSmtpServers. If it returns and leaves the field
	 * null, the next call runs it again.
	 */
	protected void ensureSmtpServers( )
	{
		try {
			if (mSmtpServers == null) {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Looking for SMTP servers");
				}
				obtainSmtpServers();
			}
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE,
				"while obtaining SMTP server information, e=" + e,
				e);
			mNotifier.notifyMinorProblem(1,
				"Reader/smtpservers",
				"Cannot obtain SMTP server information.");
			// The array is non-null after a failure, so the failed lookup is not retried.
			mSmtpServers = new SmtpServer[0];
		}
	}

	protected abstract void obtainSmtpServers( );

	public Account[] getAccounts( )
	{
		ensureAccounts();
		return mAccounts;
	}

	protected void ensureAccounts( )
	{
		try {
			if (mAccounts == null) {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Looking for accounts");
				}
				obtainAccounts();
			}
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE,
					"while obtaining account information, e=" + e,
					e);
			mNotifier.notifyMinorProblem(0,
				"Reader/accounts",
				"Cannot obtain account information.");
			mAccounts = new Account[0];
		}
	}

	protected abstract void obtainAccounts( );

	protected void ensureMessageFolders( )
		throws FatalReaderException
	{
		try {
			if (mItemContainers == null) {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Looking for folders");
				}
				obtainMessageFolders();
			}
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE,
					"while obtaining folder information, e=" + e,
					e);
			mNotifier.notifyMinorProblem(0,
				"Reader/folders",
				"Cannot obtain folder information.");
			// FatalReaderException is checked and not caught here, so it reaches the caller with
			// mItemContainers still null.
			mItemContainers = new NetscapeLikeMessageFolder[0];
		}
	}

	protected abstract void obtainMessageFolders( )
		throws FatalReaderException;

	public ItemContainer[] getItemContainers( )
		throws FatalReaderException
	{
		ensureMessageFolders();
		return mItemContainers;
	}

	public int getItemCount( boolean mess, boolean card, boolean evnt )
		throws FatalReaderException
	{
		// By default, we do not precompute whether any of these are empty/absent.
		// Subclasses should override this to provide this service if possible.
		return -1;
	}

	public long getItemBytes( boolean mess, boolean card, boolean evnt )
		throws FatalReaderException
	{
		// Starts at -1, and the first non-negative total adds an extra 1 to cancel it. With
		// messages at 1000 and cards at 200, ret goes from -1 to 1000 to 1200. If every requested
		// total is negative, -1 is returned.
		long ret = -1;
		if (mess) {
			// Only the message branch loads folders first; card and event totals are read as they
			// stand.
			ensureMessageFolders();
			if (mTotalMessageItemBytes >= 0) {
				ret += (ret == -1?1:0) + mTotalMessageItemBytes;
			}
		}
		if (card) {
			if (mTotalCardItemBytes >= 0) {
				ret += (ret == -1?1:0) + mTotalCardItemBytes;
			}
		}
		if (evnt) {
			if (mTotalEventItemBytes >= 0) {
				ret += (ret == -1?1:0) + mTotalEventItemBytes;
			}
		}
		return ret;

	}

	public static void toStringArray( Object[] array, StringBuffer sb )
	{
		for (int i = 0; i < array.length; i++) {
			sb.append(array[i].toString());
			sb.append(mLineSep);
		}
	}

	/**
	 * Strips the extension only when the name is longer than it. "Inbox.MBX" with ".mbx" gives
	 * "Inbox", while ".mbx" alone is returned unchanged.
	 */
	protected static String chopExtensionIgnoreCase(String fname, String filenameExtension)
	{
		int flen = fname.length();
		int elen = filenameExtension.length();
		if (flen > elen) {
			String tail = fname.substring(flen - elen);
			if (tail.equalsIgnoreCase(filenameExtension)) {
				return fname.substring(0, flen - elen);
			}
		}
		return fname;
	}

	public String toString( )
	{
		StringBuffer sb = new StringBuffer(500);
		sb.append("BasicDatastoreReader:  ");
		sb.append(mLineSep);
		if (mSmtpServers != null) {
			toStringArray(mSmtpServers, sb);
		}

		if (mAccounts != null) {
			toStringArray(mAccounts, sb);
		}

		if (mItemContainers != null) {
			toStringArray(mItemContainers, sb);
		}
		
		return sb.toString();
	}
}
