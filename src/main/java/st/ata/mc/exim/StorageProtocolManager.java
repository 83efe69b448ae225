/*
 * Keeps one shared table from lower-cased protocol names to factories, filled with the three
 * built-in entries when the class loads; callers may register more, test a name, or have the
 * matching factory build a protocol for a notifier.
 */
package st.ata.mc.exim;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.imap.ImapStorageProtocolFactory;
import st.ata.mc.exim.pop3.Pop3StorageProtocolFactory;
import st.ata.mc.exim.rss.RssStorageProtocolFactory;

/**
 * The protocols by name: "pop3", "imap" and "rss". Names are matched in any case.
 */
public class StorageProtocolManager
{
	/**
	 * Synchronized so that registrations and lookups from several threads do not interfere.
	 */
	private static final Map mProtocols = Collections.synchronizedMap(new HashMap());

	static {
		addProtocol("pop3", new Pop3StorageProtocolFactory());
		addProtocol("imap", new ImapStorageProtocolFactory());
		addProtocol("rss", new RssStorageProtocolFactory());
	}

	public static void addProtocol(String name, StorageProtocolFactory factory)
	{
		// Lower-casing the key makes "IMAP" replace an earlier "imap" factory; a null name throws
		// NullPointerException.
		mProtocols.put(name.toLowerCase(), factory);
	}

	public static boolean exists(String name)
	{
		return mProtocols.get(name.toLowerCase()) != null;
	}

	/** An unknown name throws NoSuchElementException. */
	public static StorageProtocol create(String name, OpNotifier notifier)
	{
		StorageProtocolFactory factory = (StorageProtocolFactory) mProtocols.get(name.toLowerCase());
		if (factory == null) {
			throw new NoSuchElementException(name);
		}
		return factory.create(notifier);
	}
}
