package st.ata.mc.exim.eu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import st.ata.io.IOUtil;
import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.doc.MboxInputStream;
import st.ata.mc.exim.ItemContainer;
import st.ata.mc.exim.MboxMessageIterator;
import st.ata.mc.exim.mbox.MboxDatastoreReader;
import st.ata.mc.exim.ns.NetscapeLikeMessageFolder;
import st.ata.util.AList;
import st.ata.util.ClosableIterator;
import st.ata.util.EmptyIterator;
import st.ata.util.HashtableAList;
import st.ata.util.Text;

/**
 * Reads a Eudora folder: the personas of its eudora.ini as accounts and SMTP servers, each mailbox
 * "X.mbx" as a folder, with the subfolders of "X" under "X.fol" (In, Out and Trash are the Inbox,
 * Outbox and Trash), and the marks of a mailbox's messages from its table of contents "X.toc".
 * The files of a message's "Attachment Converted:" lines become parts of it.
 */
class EudoraDatastoreReader extends MboxDatastoreReader
{
	private static final Logger LOGGER = Logger.getLogger(EudoraDatastoreReader.class.getName());
	/**
	 * Group 1 is the file name after optional spaces and an opening quote, up to a quote or the
	 * line end.
	 */
	private static final Pattern ATTACHMENT = Pattern.compile("^Attachment Converted: *\"?([^\"\r\n]*)", Pattern.MULTILINE);
	/**
	 * Matches a Content- header together with its folded continuation lines, so the whole header
	 * can move into the first part.
	 */
	private static final Pattern CONTENT = Pattern.compile("^Content-[^\r\n]*(\r?\n[ \t][^\r\n]*)*\r?\n", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	private static final String[] PART_HEADERS = { "Content-Type", "Content-Disposition", "Content-Transfer-Encoding" };

	private final File mAttachDir;

	EudoraDatastoreReader(File dir, OpNotifier notifier)
	{
		super(dir, notifier, ".fol", ".mbx", new String[] { "In", "Out", null, "Trash" });
		File ini = new File(dir, "eudora.ini");
		if (ini.isFile()) {
			// Without eudora.ini mPrefs keeps whatever the base class set.
			mPrefs = new EudoraPrefsParser(ini);
		}
		mAttachDir = EudoraUtils.findAttachDir(dir);
	}

	public String getDatastoreClient()
	{
		return "eudora";
	}

	protected boolean isMailbox(String name)
	{
		// Matched after lower-casing, so "Inbox.MBX" counts too.
		return name.toLowerCase().matches(".*\\.(mbx|fol)");
	}

	/**
	 * The n-th message of the mailbox takes its marks from the n-th entry of its table of contents
	 * in the order of their offsets; without a table of contents the messages have no marks.
	 */
	protected ClosableIterator createMboxMessageIterator(NetscapeLikeMessageFolder f)
	{
		// A folder with no mailbox file yields no messages.
		if (f.mailbox == null) {
			return new EmptyIterator();
		}
		final List records = new ArrayList();
		// X.mbx pairs with X.toc in the same directory; the extension is removed in any case.
		File toc = new File(f.mailbox.getParentFile(), chopExtensionIgnoreCase(f.mailbox.getName(), ".mbx") + ".toc");
		// Null means the file can be read. A missing or bad table of contents only costs the
		// marks, and the messages are still read.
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
		// Sorted by offset so that the n-th record belongs to the n-th message in the file.
		Collections.sort(records, new Comparator() {
			public int compare(Object a, Object b) {
				return ((TocRecord) a).getOffset() - ((TocRecord) b).getOffset();
			}
		});
		final boolean sent = out;
		return new MboxMessageIterator(f.mailbox, new ItemContainer[] { f }, mNotifier, mISF, LOGGER) {
			protected List getMarks(MboxInputStream mis, int currentMessageNumber) {
				// Message numbers start at 1. Messages past the last record get no marks, for
				// example message 5 with a 4-entry table.
				return currentMessageNumber > records.size() ? new ArrayList() : marks((TocRecord) records.get(currentMessageNumber - 1), sent);
			}

			protected ISFactoryOutputStream.InputStreamAndSize convert(ISFactoryOutputStream.InputStreamAndSize data) throws IOException {
				return attach(data);
			}
		};
	}

	/**
	 * A message whose body names files on "Attachment Converted:" lines as a multipart/mixed
	 * message of its text and a base64 part for each file, or a "missing" part for a file that
	 * is not found; other messages as they are.
	 */
	private ISFactoryOutputStream.InputStreamAndSize attach(ISFactoryOutputStream.InputStreamAndSize data) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The whole message is read into memory to find the header end and the attachment lines.
		IOUtil.copy(data.in, bytes);
		// ISO-8859-1 maps each byte to one char, so rewriting keeps the bytes exact.
		String text = bytes.toString("ISO-8859-1");
		// For "A: b\r\n\r\nbody", end is 6: the headers are "A: b\r\n" and the rest "\r\nbody"
		// starts with the blank line. Without a blank line indexOf gives -1, so end is 0.
		int end = text.indexOf("\n\r\n") + 1;
		Matcher m = ATTACHMENT.matcher(text.substring(end));
		if (end == 0 || !m.find()) {
			// With no attachment line, the stream is rewound and the message is passed on
			// unchanged.
			data.in.reset();
			return data;
		}
		// The original is no longer needed, since the message is rewritten into mISF.
		data.in.close();
		// The message's Content- headers move into its first part, because the message itself
		// becomes multipart.
		Matcher c = CONTENT.matcher(text.substring(0, end));
		String inner = "";
		while (c.find()) inner += c.group();
		String boundary = EudoraUtils.getUniqueBoundary(1);
		// These are the remaining headers, each ending in CRLF; the new Content-Type line follows
		// them.
		write(c.replaceAll(""));
		EudoraUtils.writeHeader(mISF, "Content-Type", "multipart/mixed; boundary=\"" + boundary + "\"");
		// The leading CRLF is the blank line that ends the message headers. The body keeps its own
		// leading CRLF, which ends the first part's headers.
		write("\r\n--" + boundary + "\r\n" + inner + text.substring(end));
		do {
			AList h = new HashtableAList();
			File f = EudoraUtils.getAttachmentFile(mAttachDir, m.group(1));
			if (f == null) {
				// Backslashes become slashes so getName takes the last part of a Windows path, for
				// example C:\A\x.pdf gives x.pdf.
				EudoraUtils.makeMissingAttachment(new Text(new File(m.group(1).replace('\\', '/')).getName()), h);
			} else {
				EudoraUtils.makeHeaderFromFileName(new Text(f.getPath()), h);
			}
			write("\r\n--" + boundary + "\r\n");
			for (int i = 0; i < PART_HEADERS.length; i++) {
				EudoraUtils.writeHeader(mISF, PART_HEADERS[i], h.getString(PART_HEADERS[i]));
			}
			write("\r\n");
			// The part's body comes from the file named under BodyName, which is deleted after
			// copying.
			File body = new File(h.getString("BodyName"));
			FileInputStream in = new FileInputStream(body);
			IOUtil.copy(in, mISF);
			in.close();
			body.delete();
		} while (m.find());
		// The closing delimiter ends the multipart body.
		write("\r\n--" + boundary + "--\r\n");
		// done gives the rewritten message together with its size.
		return mISF.done();
	}

	private void write(String s) throws IOException
	{
		mISF.write(s.getBytes("ISO-8859-1"));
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
		// Unsent comes first, so a queued message in Out is never also marked sent.
		if (r.mUnsent) marks.add("queued");
		else if (out) marks.add("sent");
		// Priority 3 is normal and adds no mark.
		if (r.mPriority < 3) marks.add("priority_high");
		else if (r.mPriority > 3) marks.add("priority_low");
		return marks;
	}
}
