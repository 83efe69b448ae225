package st.ata.mc.exim.eu;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.doc.MboxInputStream;
import st.ata.mc.exim.ItemContainer;
import st.ata.mc.exim.MboxMessageIterator;
import st.ata.mc.exim.mbox.MboxDatastoreReader;
import st.ata.mc.exim.ns.NetscapeLikeMessageFolder;
import st.ata.util.ClosableIterator;
import st.ata.util.EmptyIterator;

/**
 * Reads a Eudora folder: the personas of its eudora.ini as accounts and SMTP servers, each mailbox
 * "X.mbx" as a folder, with the subfolders of "X" under "X.fol" (In, Out and Trash are the Inbox,
 * Outbox and Trash), and the marks of a mailbox's messages from its table of contents "X.toc".
 */
class EudoraDatastoreReader extends MboxDatastoreReader
{
	private static final Logger LOGGER = Logger.getLogger(EudoraDatastoreReader.class.getName());

	EudoraDatastoreReader(File dir, OpNotifier notifier)
	{
		super(dir, notifier, ".fol", ".mbx", new String[] { "In", "Out", null, "Trash" });
		File ini = new File(dir, "eudora.ini");
		if (ini.isFile()) {
			mPrefs = new EudoraPrefsParser(ini);
		}
	}

	public String getDatastoreClient()
	{
		return "eudora";
	}

	protected boolean isMailbox(String name)
	{
		return name.toLowerCase().matches(".*\\.(mbx|fol)");
	}

	/**
	 * The n-th message of the mailbox takes its marks from the n-th entry of its table of contents
	 * in the order of their offsets; without a table of contents the messages have no marks.
	 */
	protected ClosableIterator createMboxMessageIterator(NetscapeLikeMessageFolder f)
	{
		if (f.mailbox == null) {
			return new EmptyIterator();
		}
		final List records = new ArrayList();
		File toc = new File(f.mailbox.getParentFile(), chopExtensionIgnoreCase(f.mailbox.getName(), ".mbx") + ".toc");
		String problem = TocFile.checkTocFile(toc);
		boolean out = false;
		try {
			if (problem == null) {
				TocFile t = new TocFile(toc);
				out = t.isOut();
				for (TocRecord r = t.next(); r != null; r = t.next()) {
					records.add(r);
				}
				t.close();
			}
		} catch (IOException e) {
			problem = "Cannot read " + toc + ": " + e;
		}
		if (problem != null) {
			mNotifier.notifyMinorProblem(0, "eudora/toc", problem);
		}
		Collections.sort(records, new Comparator() {
			public int compare(Object a, Object b) {
				return ((TocRecord) a).getOffset() - ((TocRecord) b).getOffset();
			}
		});
		final boolean sent = out;
		return new MboxMessageIterator(f.mailbox, new ItemContainer[] { f }, mNotifier, mISF, LOGGER) {
			protected List getMarks(MboxInputStream mis, int currentMessageNumber) {
				return currentMessageNumber > records.size() ? new ArrayList() : marks((TocRecord) records.get(currentMessageNumber - 1), sent);
			}
		};
	}

	/**
	 * The marks of a message from its entry in a table of contents, that of Out when out is set:
	 * unread, queued (unsent) or else sent from Out, and priority_high for 1 and 2 or
	 * priority_low for 4 and 5.
	 */
	static List marks(TocRecord r, boolean out)
	{
		List marks = new ArrayList();
		if (r.mUnread) marks.add("unread");
		if (r.mUnsent) marks.add("queued");
		else if (out) marks.add("sent");
		if (r.mPriority < 3) marks.add("priority_high");
		else if (r.mPriority > 3) marks.add("priority_low");
		return marks;
	}
}
