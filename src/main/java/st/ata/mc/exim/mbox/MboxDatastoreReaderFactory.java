package st.ata.mc.exim.mbox;

import java.io.File;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.util.AList;

/**
 * Makes readers of an mbox file, or of a folder of them, named by "Mbox-Filename".
 */
public class MboxDatastoreReaderFactory implements DatastoreReaderFactory
{
	/**
	 * @throws DatastoreReader.FatalReaderException when there is no such file or folder, or the
	 * file is empty.
	 */
	public DatastoreReader create(AList params, OpNotifier notifier)
		throws DatastoreReader.FatalReaderException
	{
		String path = params.getString("Mbox-Filename");
		// A missing parameter yields the message "There is no mbox file null".
		File mbox = path == null ? null : new File(path);
		if (mbox == null || !mbox.exists()) {
			throw new DatastoreReader.FatalReaderException(notifier.notifyMajorProblem(0, "mbox", "There is no mbox file " + path));
		}
		// An empty file is refused, but a folder with no mailboxes is accepted.
		if (mbox.isFile() && mbox.length() == 0) {
			throw new DatastoreReader.FatalReaderException(notifier.notifyMajorProblem(0, "mbox", "The mbox file " + path + " is empty"));
		}
		return new MboxDatastoreReader(mbox, notifier);
	}
}
