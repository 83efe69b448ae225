package st.ata.mc.exim.ns;

import java.io.File;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.util.AList;

/**
 * Makes readers of the Netscape or Mozilla profile folder named by "netscape-directory".
 */
public class NetscapeDatastoreReaderFactory implements DatastoreReaderFactory
{
	/**
	 * @throws DatastoreReader.FatalReaderException when there is no prefs.js in that folder.
	 */
	public DatastoreReader create(AList params, OpNotifier notifier)
		throws DatastoreReader.FatalReaderException
	{
		String path = params.getString("netscape-directory");
		// A missing parameter fails the same way as a folder without prefs.js; the message then
		// shows the path as null.
		if (path == null || !new File(path, "prefs.js").isFile()) {
			throw new DatastoreReader.FatalReaderException(notifier.notifyMajorProblem(0, "netscape", "There is no profile with a prefs.js in " + path));
		}
		return new NetscapeDatastoreReader(new File(path), null, notifier);
	}
}
