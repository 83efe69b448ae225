/*
 * Builds a datastore reader from a parameter list, reporting problems to the notifier.
 */
package st.ata.mc.exim;

import st.ata.mc.appl.OpNotifier;
import st.ata.util.AList;

public interface DatastoreReaderFactory
{
	public DatastoreReader create(AList params, OpNotifier notifier)
		throws DatastoreReader.FatalReaderException;
}
