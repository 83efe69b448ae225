package st.ata.mc.exim.ns;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.util.AList;

/**
 * Makes readers of the contacts of Netscape 4.x address books exported as the LDIF files named by
 * "ldif-filenames".
 */
public class Netscape4xContactsDatastoreReaderFactory implements DatastoreReaderFactory
{
	public DatastoreReader create(AList params, OpNotifier notifier)
	{
		// With no profile the reader has no prefs, accounts or folders, only the contacts of these
		// LDIF files.
		return new NetscapeDatastoreReader(null, params.getStringArray("ldif-filenames"), notifier);
	}
}
