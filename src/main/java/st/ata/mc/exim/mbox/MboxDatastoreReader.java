package st.ata.mc.exim.mbox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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
import st.ata.mc.exim.PrefsParser;
import st.ata.mc.exim.SmtpServer;
import st.ata.mc.exim.ns.MozillaStatusBits;
import st.ata.mc.exim.ns.NetscapeLikeMessageFolder;
import st.ata.util.ClosableIterator;
import st.ata.util.EmptyIterator;

/**
 * Reads the messages of an mbox file, or of every mbox file under a folder, where the messages of
 * a folder "X" are in the file "X" and its subfolders under "X.sbd". Each file is one folder. The
 * marks of a message come from its Status, X-Status and X-Mozilla-Status headers. Subclasses read
 * other clients' folders of mbox files, with their accounts and SMTP servers from mPrefs.
 */
public class MboxDatastoreReader extends FilesystemDatastoreReader
{
	private static final Logger LOGGER = Logger.getLogger(MboxDatastoreReader.class.getName());

	private final File mMbox;
	private final String mSubfolders;
	private final String mExtension;
	private final List mCommonNames;
	protected final ISFactoryOutputStream mISF = new ISFactoryOutputStream();
	/** Where accounts and SMTP servers come from; null when there are none. */
	protected PrefsParser mPrefs;

	MboxDatastoreReader(File mbox, OpNotifier notifier)
	{
		// Plain mbox files: subfolders under ".sbd", ".mbox" dropped from names, and every folder
		// of common type 0.
		this(mbox, notifier, ".sbd", ".mbox", new String[0]);
	}

	/**
	 * The subfolders of folder "X" are under "X" + subfolders, a mailbox file's extension is left
	 * out of its folder's name, and the top-level folders named in commonNames have the common
	 * types 1, 2... in that order.
	 */
	protected MboxDatastoreReader(File mbox, OpNotifier notifier, String subfolders, String extension, String[] commonNames)
	{
		super(notifier, LOGGER);
		mMbox = mbox;
		mSubfolders = subfolders;
		mExtension = extension;
		mCommonNames = Arrays.asList(commonNames);
	}

	public String getDatastoreClient()
	{
		return "mbox";
	}

	/** The accounts of mPrefs that it can describe. */
	protected void obtainAccounts()
	{
		// Without mPrefs there are no accounts.
		String[] names = mPrefs == null ? new String[0] : mPrefs.getAccounts();
		List list = new ArrayList();
		for (int i = 0; i < names.length; i++) {
			Account a = mPrefs.getAccountInfo(names[i]);
			// Names that give no Account are left out.
			if (a != null) list.add(a);
		}
		mAccounts = (Account[]) list.toArray(new Account[list.size()]);
	}

	/** The SMTP servers of mPrefs that have a host name. */
	protected void obtainSmtpServers()
	{
		String[] names = mPrefs == null ? new String[0] : mPrefs.getSmtpServers();
		List list = new ArrayList();
		for (int i = 0; i < names.length; i++) {
			SmtpServer s = mPrefs.getSmtpServerInfo(names[i]);
			if (s.name != null) list.add(s);
		}
		mSmtpServers = (SmtpServer[]) list.toArray(new SmtpServer[list.size()]);
	}

	protected void obtainMessageFolders()
	{
		// Reset so that calling this again does not add to an earlier total.
		mTotalMessageItemBytes = 0;
		List list = new ArrayList();
		if (mMbox.isFile()) {
			// A single file is one top-level folder with no account. For example, "Inbox.MBOX"
			// becomes "Inbox", because the extension is matched regardless of case.
			NetscapeLikeMessageFolder f = new NetscapeLikeMessageFolder(null, chopExtensionIgnoreCase(mMbox.getName(), mExtension), null, 0);
			f.mailbox = mMbox;
			mTotalMessageItemBytes = mMbox.length();
			list.add(f);
		} else {
			addFolders(mMbox, null, list);
		}
		mItemContainers = (ItemContainer[]) list.toArray(new ItemContainer[list.size()]);
	}

	/** Adds to list a folder of account (or none) for each mailbox file under dir, and its parents. */
	protected void addFolders(File dir, Account account, List list)
	{
		Map folders = new HashMap();
		MboxFilenameGenerator files = new MboxFilenameGenerator(dir, mSubfolders, new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// The filter applies to both mailbox files and subfolder directories.
				return isMailbox(name);
			}
		}, (ProtocolProgressListener) mNotifier);
		for (File file = files.next(); file != null; file = files.next()) {
			// folder() splits at '/', so "Work/Old" makes "Old" a child of "Work".
			NetscapeLikeMessageFolder f = folder(chopExtensionIgnoreCase(files.getRelativePath(), mExtension), account, folders, list);
			f.mailbox = file;
			mTotalMessageItemBytes += file.length();
		}
	}

	/**
	 * Whether a file or directory in a folder of mailboxes is a mailbox or holds subfolders; not
	 * the hidden ones, nor the index, summary and state files Netscape-like clients keep there.
	 */
	protected boolean isMailbox(String name)
	{
		// The whole lowercased name is matched. For example, "Inbox.MSF" and ".lock" are both left
		// out.
		return !name.startsWith(".") && !name.toLowerCase().matches(".*\\.(msf|snm|dat)");
	}

	/** The folder at that relative path, made with its parents when it is not there yet. */
	private NetscapeLikeMessageFolder folder(String path, Account account, Map folders, List list)
	{
		// Folders are kept by path, so each parent is made only once. The recursion adds a parent
		// to the list before its child.
		NetscapeLikeMessageFolder f = (NetscapeLikeMessageFolder) folders.get(path);
		if (f == null) {
			int slash = path.lastIndexOf('/');
			NetscapeLikeMessageFolder parent = slash < 0 ? null : folder(path.substring(0, slash), account, folders, list);
			// Only a whole relative path counts as a common name. For example, with the Netscape
			// names, "Sent" gets 3 but "Work/Sent" gets 0.
			f = new NetscapeLikeMessageFolder(parent, path.substring(slash + 1), account, mCommonNames.indexOf(path) + 1);
			folders.put(path, f);
			list.add(f);
		}
		return f;
	}

	protected ClosableIterator createMboxMessageIterator(NetscapeLikeMessageFolder f)
	{
		// A folder made only as a parent has no mailbox file.
		if (f.mailbox == null) {
			return new EmptyIterator();
		}
		return new MboxMessageIterator(f.mailbox, new ItemContainer[] { f }, mNotifier, mISF, LOGGER) {
			protected List getMarks(MboxInputStream mis, int currentMessageNumber) throws IOException {
				// The set drops duplicates and keeps the order of first addition, so "unread" from
				// both Status and X-Mozilla-Status appears once.
				Set marks = new LinkedHashSet();
				// Only the header lines are read, up to the first empty line. A folded line has no
				// colon and its name "" matches nothing.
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
							// The value is hexadecimal. For example, "0011" gives 17. A value that
							// does not parse is logged and skipped, and the remaining headers are
							// still read.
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
		// Null is returned only at the end of the message. An empty line returns "".
		if (c < 0) return null;
		for (; c >= 0 && c != '\n'; c = in.read()) {
			if (c != '\r') line.write(c);
		}
		// ISO-8859-1 maps every byte to one char, so decoding cannot fail.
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
			// A failure to close the item buffer is logged, not thrown.
			mISF.close();
		} catch (IOException e) {
			LOGGER.log(Level.FINE, "closing the item buffer", e);
		}
	}
}
