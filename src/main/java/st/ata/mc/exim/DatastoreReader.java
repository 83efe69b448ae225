package st.ata.mc.exim;

import st.ata.util.ClosableIterator;

public interface DatastoreReader
{
	/**
	 * The notification is whatever object the thrower supplies; it is carried with the exception
	 * and not read here.
	 */
	public class FatalReaderException extends Exception {
		public final Object notification;
		public FatalReaderException(Object note) { notification = note; }
	}
	
	public String getDatastoreClient();
	
	/** Returns accounts or null */
	public Account[] getAccounts( )
		throws FatalReaderException;

	/** Returns smtp servers or null */
	public SmtpServer[] getSmtpServers( )
		throws FatalReaderException;

	/**
	 * Returns all folders, or <tt>null</tt>.
	 * @throws FatalReaderException if we should stop trying to read anything.
	 */
	public ItemContainer[] getItemContainers( )
		throws FatalReaderException;

	/**
	 * Returns count of matching items, or -1 if count cannot be determined.
	 * Implementor should return -1 unless precise counts are available without computing
	 * an Iterator.
	 */
	public int getItemCount( boolean includeMessages, boolean includeCards, boolean includeEvents )
		throws FatalReaderException;

	/**
	 * Returns total unpacked size of matching items, or -1 if unknown.
	 * Implementor should return -1 unless this number is available without computing
	 * an Iterator.
	 */
	public long getItemBytes( boolean includeMessages, boolean includeCards, boolean includeEvents )
		throws FatalReaderException;

	/**
	 * Returns iterator suitable for use in <tt>for</tt> loops, returning exactly those
	 * items which match the flags, or <tt>null</tt>.
	 * @throws FatalReaderException if we should stop trying to read anything.
	 */
	public ClosableIterator getItems( boolean includeMessages, boolean includeCards, boolean includeEvents )
		throws FatalReaderException;

	
	/**
	 * Release resources, if any, held by this reader or any of its sub-components.
	 */
	public void close( );
}
