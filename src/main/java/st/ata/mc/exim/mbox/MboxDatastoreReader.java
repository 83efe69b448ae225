package st.ata.mc.exim.mbox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.doc.MboxInputStream;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.FilesystemDatastoreReader;
import st.ata.mc.exim.ItemContainer;
import st.ata.mc.exim.MboxFilenameGenerator;
import st.ata.mc.exim.MboxMessageIterator;
import st.ata.mc.exim.SmtpServer;
import st.ata.mc.exim.ns.MozillaStatusBits;
import st.ata.mc.exim.ns.NetscapeLikeMessageFolder;
import st.ata.util.ClosableIterator;
import st.ata.util.EmptyIterator;

/**
 * Reads the messages of an mbox file, or of every mbox file under a folder, where the messages of
 * a folder "X" are in the file "X" and its subfolders under "X.sbd". Each file is one folder. The
 * marks of a message come from its Status, X-Status and X-Mozilla-Status headers.
 */
class MboxDatastoreReader extends FilesystemDatastoreReader
{
	private static final Logger LOGGER = Logger.getLogger(MboxDatastoreReader.class.getName());

	private static final String SUBFOLDERS_SUFFIX = ".sbd";

	private final File mMbox;
	private final ISFactoryOutputStream mISF = new ISFactoryOutputStream();

	MboxDatastoreReader(File mbox, OpNotifier notifier)
	{
		super(notifier, LOGGER);
		mMbox = mbox;
	}

	public String getDatastoreClient()
	{
		return "mbox";
	}

	protected void obtainAccounts()
	{
		mAccounts = new Account[0];
	}

	protected void obtainSmtpServers()
	{
		mSmtpServers = new SmtpServer[0];
	}

	protected void obtainMessageFolders()
	{
		mTotalMessageItemBytes = 0;
		if (mMbox.isFile()) {
			NetscapeLikeMessageFolder f = new NetscapeLikeMessageFolder(null, chopExtensionIgnoreCase(mMbox.getName(), ".mbox"), null, 0);
			f.mailbox = mMbox;
			mTotalMessageItemBytes = mMbox.length();
			mItemContainers = new ItemContainer[] { f };
			return;
		}
		Map folders = new HashMap();
		List list = new ArrayList();
		MboxFilenameGenerator files = new MboxFilenameGenerator(mMbox, SUBFOLDERS_SUFFIX, new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return !name.startsWith(".") && !name.toLowerCase().endsWith(".msf");
			}
		}, (ProtocolProgressListener) mNotifier);
		for (File file = files.next(); file != null; file = files.next()) {
			NetscapeLikeMessageFolder f = folder(chopExtensionIgnoreCase(files.getRelativePath(), ".mbox"), folders, list);
			f.mailbox = file;
			mTotalMessageItemBytes += file.length();
		}
		mItemContainers = (ItemContainer[]) list.toArray(new ItemContainer[list.size()]);
	}

	/** The folder at that relative path, made with its parents when it is not there yet. */
	private static NetscapeLikeMessageFolder folder(String path, Map folders, List list)
	{
		NetscapeLikeMessageFolder f = (NetscapeLikeMessageFolder) folders.get(path);
		if (f == null) {
			int slash = path.lastIndexOf('/');
			NetscapeLikeMessageFolder parent = slash < 0 ? null : folder(path.substring(0, slash), folders, list);
			f = new NetscapeLikeMessageFolder(parent, path.substring(slash + 1), null, 0);
			folders.put(path, f);
			list.add(f);
		}
		return f;
	}

	protected ClosableIterator createMboxMessageIterator(NetscapeLikeMessageFolder f)
	{
		if (f.mailbox == null) {
			return new EmptyIterator();
		}
		return new MboxMessageIterator(f.mailbox, new ItemContainer[] { f }, mNotifier, mISF, LOGGER) {
			protected List getMarks(MboxInputStream mis, int currentMessageNumber) throws IOException {
				Set marks = new LinkedHashSet();
				for (String line = readLine(mis); line != null && line.length() > 0; line = readLine(mis)) {
					int colon = line.indexOf(':');
					String name = colon < 0 ? "" : line.substring(0, colon).trim();
					String value = line.substring(colon + 1).trim();
					if (name.equalsIgnoreCase("Status")) {
						if (value.indexOf('R') < 0) marks.add("unread");
					} else if (name.equalsIgnoreCase("X-Status")) {
						if (value.indexOf('F') >= 0) marks.add("flagged");
						if (value.indexOf('D') >= 0) marks.add("trash");
					} else if (name.equalsIgnoreCase("X-Mozilla-Status")) {
						int bits;
						try {
							bits = Integer.parseInt(value, 16);
						} catch (NumberFormatException e) {
							mLogger.log(Level.FINE, "X-Mozilla-Status " + value, e);
							continue;
						}
						if ((bits & MozillaStatusBits.MSG_FLAG_READ) == 0) marks.add("unread");
						if ((bits & MozillaStatusBits.MSG_FLAG_MARKED) != 0) marks.add("flagged");
						if ((bits & MozillaStatusBits.MSG_FLAG_EXPUNGED) != 0) marks.add("expunged");
						if ((bits & MozillaStatusBits.MSG_FLAG_QUEUED) != 0) marks.add("queued");
					}
				}
				if (mIsSentFolder) marks.add("sent");
				return new ArrayList(marks);
			}
		};
	}

	/** A header line without its line end, or null at the end of the message. */
	private static String readLine(MboxInputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c = in.read();
		if (c < 0) return null;
		for (; c >= 0 && c != '\n'; c = in.read()) {
			if (c != '\r') line.write(c);
		}
		return line.toString("ISO-8859-1");
	}

	protected ClosableIterator createCardIterator()
	{
		return new EmptyIterator();
	}

	protected ClosableIterator createEventIterator()
	{
		return new EmptyIterator();
	}

	public synchronized void close()
	{
		super.close();
		try {
			mISF.close();
		} catch (IOException e) {
			LOGGER.log(Level.FINE, "closing the item buffer", e);
		}
	}
}
