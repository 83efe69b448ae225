package st.ata.mc.exim.eu;

import java.io.File;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.util.AList;

/**
 * Makes readers of the Eudora folder named by "eudora-directory".
 */
public class EudoraDatastoreReaderFactory implements DatastoreReaderFactory
{
	/**
	 * @throws DatastoreReader.FatalReaderException when there is no such folder.
	 */
	public DatastoreReader create(AList params, OpNotifier notifier)
		throws DatastoreReader.FatalReaderException
	{
		String path = params.getString("eudora-directory");
		// A missing parameter fails here too, and the message then names the folder as "null". A
		// path to a plain file is refused as well.
		if (path == null || !new File(path).isDirectory()) {
			throw new DatastoreReader.FatalReaderException(notifier.notifyMajorProblem(0, "eudora", "There is no Eudora folder " + path));
		}
		return new EudoraDatastoreReader(new File(path), notifier);
	}
}
