/*
 * Fetches an RSS feed from a URL and presents each feed item as a mail-style message, with RFC
 * 822-like headers and a small HTML body. connect opens the URL and sets up a parser only when the
 * feed has changed. For plain http it sends a conditional request using the ETag and Last-Modified
 * values stored under docstore plus URL. getMessageList pulls items from that parser and
 * serializes each one into the shared ISFactoryOutputStream, recording each item's byte offset and
 * size; it then turns everything written into a single input stream. getMessage later rewinds that
 * stream, skips to an item's offset and copies out its bytes. initializeExtraParams has to run
 * before connect so the docstore and source are set, and connect has to run before getMessageList,
 * which in turn has to run before getMessage.
 */
package st.ata.mc.exim.rss;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.Base64Encoder;
import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.StorageProtocol;
import st.ata.util.AList;
import st.ata.util.FPGenerator;
import st.ata.util.KT;

public class RssStorageProtocol implements StorageProtocol {
    /**
     * The logger is named after the class, which is loaded by name through loadClass and cached in
     * rssStorageProtocolClass on first use.
     */
    private static final Logger LOGGER = Logger
	    .getLogger(((RssStorageProtocol.rssStorageProtocolClass == null) ? (rssStorageProtocolClass = loadClass("st.ata.mc.exim.rss.RssStorageProtocol"))
		    : RssStorageProtocol.rssStorageProtocolClass).getName());

    private final OpNotifier mNotifier;

    private final ISFactoryOutputStream mISF;

    /**
     * Running byte offset within the combined item stream at which the next serialized item
     * starts; it begins at 0 in the constructor and grows by each item's size.
     */
    private int mOffSet;

    /**
     * Counter of bytes written by the writeBytesToStream helpers. It is static and shared by every
     * instance, so getMessageList resets it and reads it while holding the class lock.
     */
    private static int mDataSize;

    /**
     * Target line width used by writeHeader when folding long header values.
     */
    public static final int BYTES_PER_LINE = 78;

    public static final byte[] COLON = ": ".getBytes();
    public static final byte[] CRLF = "\r\n".getBytes();

    /**
     * Docstore name from initializeExtraParams; it prefixes the polling key so the same feed keeps
     * separate validators per docstore.
     */
    private String mDocString = "";

    /**
     * Source name from initializeExtraParams, written into each item as the From header.
     */
    private String mSource = "";

    private String mURLString;

    // Polling state (ETag, Last-Modified) keyed by docstore and feed URL
    private static final Map mPollerDetails = Collections
	    .synchronizedMap(new HashMap());

    /**
     * Validators from the last 200 response for one polling key; mLastModified is 0 when the
     * response carried no Last-Modified header.
     */
    public static class PollingData {
	String mEtag;

	long mLastModified;

	public PollingData(String etag, long lastModified) {
	    mEtag = etag;
	    mLastModified = lastModified;
	}
    }

    private RssParserNew mParser = null;

    private InputStream mIn;

    /**
     * Set to false after a 304 reply, which makes getMessageList return an empty list without
     * touching the parser.
     */
    private boolean mIsModified = true;

    /**
     * Stream over every item serialized by the last getMessageList call; getMessage reads slices
     * of it by offset.
     */
    private InputStream mISFOSIn = null;

    private static final FPGenerator mFPG = FPGenerator.std64;

    /**
     * Maps the logical keys passed by writeDoc to real header names; writeHdr looks every key up
     * here, and each key writeDoc uses has an entry.
     */
    public static final Map HEADER_MAPPINGS = new HashMap();
    static {
	HEADER_MAPPINGS.put("AUTHOR", "X-Author-Bloomba-Rss");
	HEADER_MAPPINGS.put("COMMENTS", "X-Comments-Bloomba-Rss");
	HEADER_MAPPINGS.put("DESCRIPTION", "X-Description-Bloomba-Rss");
	HEADER_MAPPINGS.put("GUID", "X-Guid-Bloomba-Rss");
	HEADER_MAPPINGS.put("LINK", "X-Link-Bloomba-Rss");
	HEADER_MAPPINGS.put("PUBDATE", "X-Pubdate-Bloomba-Rss");

	HEADER_MAPPINGS.put("DATE", "Date");
	HEADER_MAPPINGS.put("TITLE", "Subject");
	HEADER_MAPPINGS.put("SOURCE", "From");

	HEADER_MAPPINGS.put("MIME-Version", "MIME-Version");
	HEADER_MAPPINGS.put("X-Bloomba-Content-Type", "X-Bloomba-Content-Type");
	HEADER_MAPPINGS.put("Content-Type", "Content-Type");
    }

    /**
     * These encoders are shared by all instances and used only inside the synchronized
     * writeHeader, which resets each one after use because encoders are stateful.
     */
    private static CharsetEncoder mAsciiEncoder = Charset.forName("US-ASCII")
	    .newEncoder();
    private static CharsetEncoder mISO8859_1Encoder = Charset.forName(
	    "ISO-8859-1").newEncoder();
    private static CharsetEncoder mUTF8Encoder = Charset.forName("UTF-8")
	    .newEncoder();

    public RssStorageProtocol(OpNotifier notifier) {
	mISF = new ISFactoryOutputStream();
	mNotifier = notifier;
	mOffSet = 0;
    }

    // Public Methods

    public Object authenticate(String username, String password, String mailbox)
	    throws KT.KillPendingException, FatalProtocolException {
	return null;
    }

    public StorageProtocol.MessageListElement[] getMessageList()
	    throws KT.KillPendingException, FatalProtocolException {

	if (!mIsModified) {
	    return new StorageProtocol.MessageListElement[] {};
	}
	try {
	    KT ktThread = KT.currentKTThread();
	    ArrayList listMsgElements = new ArrayList();

	    RssParserNew.DataUnit dataUnit = null;

	    int seqNo = 0;

	    KT.checkKillPending(ktThread);
	    while (null != (dataUnit = mParser.nextItem())) {
		// The uid is a 64-bit fingerprint of title, description and link joined together; the
		// leading "" forces string concatenation, so a null field contributes the text "null", and
		// items with identical fields get the same uid.
		String uid = Long.toString(mFPG.fp(""
			+ dataUnit.mTitle + dataUnit.mDescription
			+ dataUnit.mLink));
		seqNo++;
		int dataSize;
		// The class lock keeps another instance from resetting or adding to the static byte
		// counter while this item is being measured.
		synchronized (RssStorageProtocol.class) {
		    mDataSize = 0;

		    writeDoc(mISF, dataUnit, mSource);
		    dataSize = mDataSize;
		}

		// The item's offset is the total size of all items written earlier by this instance, so
		// getMessage can skip straight to it.
		RssMessageListElement rssMe = new RssStorageProtocol.RssMessageListElement(
			seqNo, uid, dataSize, mOffSet);

		listMsgElements.add(rssMe);

		mOffSet += dataSize;
		KT.checkKillPending(ktThread);
	    }

	    // done() has to follow the loop, since it turns everything written so far into the stream
	    // that getMessage reads from.
	    ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
	    mISFOSIn = data.in;

	    return (StorageProtocol.MessageListElement[]) listMsgElements
		    .toArray(new StorageProtocol.MessageListElement[listMsgElements
			    .size()]);
	} catch (IOException ioe) {
	    Object note = mNotifier.notifyMajorProblem(0,
		    "rss/messages", "Failed to download message.", ioe);
	    throw new FatalProtocolException(note);
	}
    }

    /**
     * Returns null for a null element; otherwise it rebuilds one item from the stream produced by
     * getMessageList.
     */
    public Item getMessage(StorageProtocol.MessageListElement me)
	    throws KT.KillPendingException, FatalProtocolException,
	    MinorProtocolException {
	Item resultItem = null;
	if (null != me) {
	    try {

		RssMessageListElement rssMe = (RssStorageProtocol.RssMessageListElement) me;

		// The reset makes the skip count from the start of the combined stream; skip may move
		// fewer bytes than asked, so it loops, and a zero skip means the data ran out.
		mISFOSIn.reset();
		for (long l = rssMe.mOffSet, n; l > 0; l -= n)
		    if ((n = mISFOSIn.skip(l)) <= 0)
			throw new IOException("Unexpected end of message data.");

		int size = rssMe.size;
		byte[] b = new byte[size];

		// Reads exactly the item's recorded size, tolerating short reads, and fails if the stream
		// ends early.
		while (size > 0) {
		    int n = mISFOSIn.read(b, 0, size);
		    if (n < 0)
			throw new IOException("Unexpected end of message data.");
		    size -= n;
		    mISF.write(b, 0, n);
		}

		ISFactoryOutputStream.InputStreamAndSize data = mISF.done();

		resultItem = new Item("rss", data.in, data.size, null,
			new String[0], new String[0]);
		return resultItem;
	    } catch (IOException ioe) {
		Object note = mNotifier.notifyMajorProblem(0,
			"rss/messages", "Failed to download message.", ioe);
		throw new FatalProtocolException(note);
	    }
	}
	return resultItem;
    }

    public void deleteMessage(StorageProtocol.MessageListElement me) {
	return;
    }

    /**
     * Releases the shared output stream; a failure is only logged, and the reset flag is ignored.
     */
    public void endSession(boolean reset) {
	try {
	    mISF.close();
	} catch (IOException ioe) {
	    LOGGER.log(Level.INFO, ioe.getMessage(), ioe);
	}
    }

    public void connect(String urlString, int port, boolean useSSL, int timeout)
	    throws KT.KillPendingException, FatalProtocolException {
	KT kt = KT.currentKTThread();
	mURLString = urlString;
	LOGGER.info("Starting RSS connect.");
	KT.checkKillPending(kt);
	mNotifier.notifyMajorStep("Connecting to url " + urlString);
	LOGGER.info("connecting to url.");
	try {
	    URL url = new URL(urlString);
	    URLConnection connection = url.openConnection();
	    connection.setDoInput(true);
	    connection.setUseCaches(false);
	    connection.setConnectTimeout(timeout);
	    connection.setReadTimeout(timeout);

	    // Only the plain "http" scheme gets the conditional request; every other scheme is
	    // connected directly and always treated as modified.
	    if (url.getProtocol().equals("http")) {
		HttpURLConnection httpConn = (HttpURLConnection) connection;

		String pollingId = mDocString + urlString;
		PollingData pollingData = (PollingData) mPollerDetails
			.get(pollingId);
		if (null != pollingData) {
		    String etag = pollingData.mEtag;
		    if (null != etag) {
			httpConn.setRequestProperty("If-None-Match", etag);
		    }
		    long lastModified = pollingData.mLastModified;
		    httpConn.setIfModifiedSince(lastModified);
		}
		httpConn.connect();
		int responseCode = httpConn.getResponseCode();

		// A 200 reply stores the new validators for the next poll, a 304 marks the feed unchanged,
		// and any other code is reported and ends the session with a FatalProtocolException.
		if (responseCode == 200) {
		    String newEtag = httpConn.getHeaderField("ETag");
		    long newLastModified = httpConn.getHeaderFieldDate(
			    "Last-Modified", 0);

		    pollingData = new PollingData(newEtag, newLastModified);
		    mPollerDetails.put(pollingId, pollingData);

		    mIsModified = true;
		} else if (responseCode == 304) {
		    mIsModified = false;
		} else {
		    String errorDetails = "Unable to access feed at " + urlString
			    + ". Http error response(" + responseCode + "):"
			    + httpConn.getResponseMessage();
		    Object note = mNotifier.notifyMajorProblem(0,
			    "rss/connect", errorDetails);
		    throw new FatalProtocolException(note);
		}
	    } else {
		connection.connect();
		mIsModified = true;
	    }

	    // The input stream and parser are created only when there is new content to read.
	    if (mIsModified) {
		try {
		    mIn = new BufferedInputStream(connection.getInputStream());
		} catch (FileNotFoundException e) {
		    String errorDetails = "The resource is not available at "
			    + urlString;
		    Object note = mNotifier.notifyMinorProblem(0,
			    "rss/connect", errorDetails);
		    throw new FatalProtocolException(note);
		} catch (IOException e) {
		    String errorDetails = "Unable to get resource at "
			    + urlString;
		    Object note = mNotifier.notifyMinorProblem(0,
			    "rss/connect", errorDetails);
		    throw new FatalProtocolException(note);
		}
		KT.checkKillPending(kt);
		mParser = new RssParserNew();
		// The feed is always decoded as UTF-8, whatever encoding the document itself declares.
		mParser.reset(new InputStreamReader(mIn, "UTF-8"));
	    }
	} catch (MalformedURLException me) {
	    String errorDetails = "Unable to get resource at " + urlString;
	    Object note = mNotifier.notifyMinorProblem(0,
		    "rss/connect", errorDetails);
	    throw new FatalProtocolException(note);
	} catch (IOException t) {
	    // Unknown-host, socket and timeout failures are reported as minor problems; any other
	    // IOException is reported as major with the exception attached. In every case the session
	    // ends with a FatalProtocolException.
	    if (t instanceof UnknownHostException
		    || t instanceof SocketException) {
		String errorDetails = "Unable to connect to " + urlString;
		Object note = mNotifier.notifyMinorProblem(0,
			"rss/connect", errorDetails);
		throw new FatalProtocolException(note);
	    }
	    if (t instanceof SocketTimeoutException) {
		String errorDetails = "Connection timed out: " + urlString;
		Object note = mNotifier.notifyMinorProblem(0,
			"rss/connect", errorDetails);
		throw new FatalProtocolException(note);
	    }
	    String errorDetails = "generic IOException";
	    Object note = mNotifier.notifyMajorProblem(0,
		    "rss/connect", errorDetails, t);
	    throw new FatalProtocolException(note);
	}
    }

    /**
     * Returns the URL from the last connect call, or null before any connect.
     */
    public String getMailBox() {
	return mURLString;
    }

    public void initializeExtraParams(AList list) {
	mSource = list.getString("source");
	mDocString = list.getString("docstore");
    }

    // Private Static Methods

    private static void writeDoc(OutputStream out, RssParserNew.DataUnit dataUnit,
	    String source) throws IOException {

	// Headers are written in a fixed order, then a blank line, then the HTML body. Trimming and
	// replacing CR and LF with spaces keep a multi-line field from breaking the header block.
	writeHdr(out, "MIME-Version", "1.0");
	writeHdr(out, "X-Bloomba-Content-Type", "feed/rss");
	writeHdr(out, "Content-Type", "text/html; charset=UTF-8");

	if (null != source)
	    writeHdr(out, "SOURCE", source);

	if (null != dataUnit.mAuthor) {
	    String author = dataUnit.mAuthor.toString().trim();
	    author = author.replace('\r', ' ').replace('\n', ' ');
	    writeHdr(out, "AUTHOR", author);
	}

	if (null != dataUnit.mComments) {
	    String comments = dataUnit.mComments.toString().trim();
	    comments = comments.replace('\r', ' ').replace('\n', ' ');
	    writeHdr(out, "COMMENTS", comments);
	}

	if (null != dataUnit.mGuid) {
	    String guid = dataUnit.mGuid.toString().trim();
	    guid = guid.replace('\r', ' ').replace('\n', ' ');
	    writeHdr(out, "GUID", guid);
	}

	if (null != dataUnit.mLink) {
	    String link = dataUnit.mLink.toString().trim();
	    link = link.replace('\r', ' ').replace('\n', ' ');
	    writeHdr(out, "LINK", link);
	}

	boolean hasPubDate = dataUnit.mPubDate != null;
	boolean hasDate = dataUnit.mDate != null;

	// PUBDATE is written when present, and DATE falls back to the publication date when the item
	// has no date of its own.
	if (hasPubDate) {
	    writeHdr(out, "PUBDATE", un8601(dataUnit.mPubDate.toString()));
	}

	if (hasDate) {
	    writeHdr(out, "DATE", un8601(dataUnit.mDate.toString()));
	} else if (hasPubDate) {
	    writeHdr(out, "DATE", un8601(dataUnit.mPubDate.toString()));
	}
	if (null != dataUnit.mTitle) {
	    String title = dataUnit.mTitle.toString().trim();
	    title = title.replace('\r', ' ').replace('\n', ' ');
	    writeHdr(out, "TITLE", title);
	}

	// This CRLF ends the header block with an empty line.
	writeBytesToStream(out, CRLF);
	writeBytesToStream(out, "<HTML>".getBytes());
	writeBytesToStream(out, CRLF);
	writeBytesToStream(out, "  <BODY>".getBytes());
	writeBytesToStream(out, CRLF);
	writeBytesToStream(out, "    <P>".getBytes());
	writeBytesToStream(out, CRLF);

	boolean descAvailable = false;
	// The description is written as UTF-8 without escaping; the two line breaks after it appear
	// only when it is non-empty after trimming.
	if (null != dataUnit.mDescription) {
	    String desc = dataUnit.mDescription.toString().trim();
	    if (desc.length() > 0) {
		descAvailable = true;
		writeBytesToStream(out, desc.getBytes("UTF-8"));
	    }
	}
	if (descAvailable) {
	    writeBytesToStream(out, "<BR>".getBytes());
	    writeBytesToStream(out, "<BR>".getBytes());
	}

	if (null != dataUnit.mLink) {
	    // The link is escaped once and used both as the attribute value and as the visible text.
	    String link = escapeHtml(dataUnit.mLink.toString().trim());
	    writeBytesToStream(out, ("<A HREF=\"" + link + "\">" + link + "</A>")
		    .getBytes("UTF-8"));
	}

	writeBytesToStream(out, CRLF);
	writeBytesToStream(out, "    </P>".getBytes());
	writeBytesToStream(out, CRLF);
	writeBytesToStream(out, "  </BODY>".getBytes());
	writeBytesToStream(out, CRLF);
	writeBytesToStream(out, "</HTML>".getBytes());
	writeBytesToStream(out, CRLF);
    }

    /**
     * Replaces the five HTML-special characters with entities and copies every other character
     * unchanged.
     */
    private static String escapeHtml(String text) {
	StringBuffer sb = new StringBuffer(text.length());
	for (int i = 0; i < text.length(); i++) {
	    char c = text.charAt(i);
	    switch (c) {
	    case '&':
		sb.append("&amp;");
		break;
	    case '<':
		sb.append("&lt;");
		break;
	    case '>':
		sb.append("&gt;");
		break;
	    case '"':
		sb.append("&quot;");
		break;
	    case '\'':
		sb.append("&#39;");
		break;
	    default:
		sb.append(c);
	    }
	}
	return sb.toString();
    }

    /**
     * Inserts " GMT" before a trailing numeric offset on ISO 8601-style timestamps. For example,
     * "2004-05-06T10:20:30+02:00" (size 25) has ':' at 22 and '+' at 19, so it becomes
     * "2004-05-06T10:20:30 GMT+02:00". Any other shape is returned trimmed and otherwise
     * unchanged.
     */
    private static String un8601(String input) {
	String dateStr = input.trim();
	int size = dateStr.length();
	if (size > 10 && dateStr.charAt(4) == '-' && dateStr.charAt(7) == '-'
		&& dateStr.charAt(10) == 'T'
		&& dateStr.charAt(size - 1 - 2) == ':'
		&& (dateStr.charAt(size - 1 - 5) == '+' || dateStr
			.charAt(size - 1 - 5) == '-')) {
	    dateStr = (dateStr.substring(0, size - 1 - 5) + " GMT" + dateStr
		    .substring(size - 1 - 5));
	}

	return dateStr;
    }

    /**
     * Translates a logical key through HEADER_MAPPINGS and writes the header under the mapped
     * name.
     */
    private static void writeHdr(OutputStream out, String key, String value)
	    throws IOException {
	String name = (String) HEADER_MAPPINGS.get(key);

	writeHeader(out, name, value);
    }

    /**
     * Builds base64 encoded-words of the form "=?charset?B?...?=", each followed by a space. Each
     * chunk holds as many characters as fit in about 75 bytes: for "ISO-8859-1" the prefix is 15
     * bytes and the suffix 3, leaving 57, so 57*3/4 gives 42 characters at one byte per char.
     */
    private static byte[] encode(CharsetEncoder e, String name, String value)
	    throws IOException {
	value = value.trim();

	byte[] pre = ("=?" + name + "?B?").getBytes();
	byte[] post = "?= ".getBytes();

	int avail = 75 - pre.length - post.length;
	int maxChars = (int) (avail * 3 / 4 / e.averageBytesPerChar());

	ByteArrayOutputStream bos = new ByteArrayOutputStream();

	do {
	    String toEncode;
	    // A long value is split at the last whitespace at or before maxChars, and that whitespace
	    // character is dropped. If no such whitespace exists past index 0, the whole remainder
	    // becomes one word.
	    if (value.length() > maxChars) {
		// find last ws
		int p = maxChars;
		while (p >= 0 && !Character.isWhitespace(value.charAt(p))) {
		    p--;
		}
		if (p > 0) {
		    toEncode = value.substring(0, p);
		    value = value.substring(p + 1);
		} else {
		    toEncode = value;
		    value = null;
		}
	    } else {
		toEncode = value;
		value = null;
	    }
	    CharBuffer cb = CharBuffer.wrap(toEncode);
	    ByteBuffer bb = e.encode(cb);

	    bos.write(pre);
	    bos.write(Base64Encoder.encode(bb.array(), 0, bb.limit()));
	    bos.write(post);
	} while (null != value);

	return bos.toByteArray();
    }

    /**
     * Synchronized on the class because it uses the shared encoders, and through
     * writeBytesToStream the static byte counter. Header names must be pure ASCII. Values are
     * written raw if ASCII, otherwise as encoded-words in ISO-8859-1 when possible and UTF-8 when
     * not.
     */
    private static synchronized void writeHeader(OutputStream out,
	    String hname, String hvalue) throws IOException {

	byte[] name = null;
	byte[] value = null;

	if (mAsciiEncoder.canEncode(hname)) {
	    ByteBuffer bb = mAsciiEncoder.encode(CharBuffer.wrap(hname));

	    mAsciiEncoder.reset();

	    name = new byte[bb.limit()];
	    System.arraycopy(bb.array(), 0, name, 0, name.length);
	} else {
	    String emsg = "Cannot encode header name: " + hname;
	    LOGGER.warning(emsg);
	    throw new RuntimeException(emsg);
	}

	if (mAsciiEncoder.canEncode(hvalue)) {
	    ByteBuffer bb = mAsciiEncoder.encode(CharBuffer.wrap(hvalue));

	    mAsciiEncoder.reset();

	    value = new byte[bb.limit()];
	    System.arraycopy(bb.array(), 0, value, 0, value.length);
	} else if (mISO8859_1Encoder.canEncode(hvalue)) {
	    value = encode(mISO8859_1Encoder, "ISO-8859-1", hvalue);
	    mISO8859_1Encoder.reset();
	} else {
	    value = encode(mUTF8Encoder, "UTF-8", hvalue);
	    mUTF8Encoder.reset();
	}

	if (name.length > 498) {
	    String emsg = "header name too long: " + hname;
	    LOGGER.warning(emsg);
	    throw new RuntimeException(emsg);
	}

	writeBytesToStream(out, name);
	writeBytesToStream(out, COLON);

	int written = name.length + COLON.length;
	int toWrite = value.length;
	int pos = 0;

	// Lines are folded at 78 bytes, unless the name, colon and CRLF already reach that width; then
	// the width is doubled from the name length plus 2.
	int effective_BYTES_PER_LINE = (BYTES_PER_LINE > written + CRLF.length) ? BYTES_PER_LINE
		: 2 * written + CRLF.length;

	// Each pass looks backward from the width limit for a space; if none is found, it looks
	// forward past the limit. With no space at all it stops folding. For example, "Subject: " is 9
	// bytes, so the first search starts at value index 69.
	while (written + toWrite > effective_BYTES_PER_LINE) {
	    int i = pos + effective_BYTES_PER_LINE - written;

	    while (i > pos && value[i] != ' ')
		i--;
	    if (i == pos) {
		i = pos + (effective_BYTES_PER_LINE - written) + 1;
		while (i < value.length && value[i] != ' ')
		    i++;
	    }

	    if (i >= value.length || i < 0 || value[i] != ' ')
		break;

	    // The bytes before the space go on this line; the next line starts with that space, which
	    // marks it as a folded continuation.
	    writeBytesToStream(out, value, pos, i - pos);
	    writeBytesToStream(out, CRLF);
	    pos = i;

	    written = 0;
	    toWrite = value.length - i;
	}

	// After folding, the remaining line is checked against the 998-byte limit. An overflow is only
	// logged, with the value clipped to its first and last 25 characters when longer than 60, and
	// the line is still written.
	int beyondLineLimit = value.length - pos
		- (998 - written); // written here is # of bytes already on the current line.
	if (beyondLineLimit > 0) {
	    String valString = new String(value);
	    String valStringClip = null;
	    final int cut = 25;
	    if (valString.length() > 2 * cut + 10) {
		valStringClip = valString.substring(0, cut) + "[...]"
			+ valString.substring(valString.length() - cut);
	    } else {
		valStringClip = valString;
	    }
	    LOGGER.warning("rfc822 required line length exceeded by "
		    + beyondLineLimit + " bytes by header " + new String(name)
		    + ":" + valStringClip);
	}
	writeBytesToStream(out, value, pos, value.length - pos);
	writeBytesToStream(out, CRLF);
    }

    /**
     * Every byte written through the two helpers is added to mDataSize, which is how
     * getMessageList measures each item.
     */
    private static void writeBytesToStream(OutputStream out, byte[] data)
	    throws IOException {
	out.write(data);
	mDataSize += data.length;

    }

    private static void writeBytesToStream(OutputStream out, byte[] data,
	    int offset, int length) throws IOException {
	out.write(data, offset, length);
	mDataSize += length;
    }

    // Private Instance Classes

    class RssMessageListElement extends StorageProtocol.MessageListElement

    {
	/**
	 * Start of this item's bytes within the combined stream read by getMessage.
	 */
	public int mOffSet;

	public RssMessageListElement(int seqNo, String uid, int dataSize,
		int offSet) {
	    super(seqNo, uid, dataSize);
	    mOffSet = offSet;
	}

	/**
	 * Orders elements by offset, which is their order in the feed; null and non-MessageListElement
	 * arguments always compare as -1.
	 */
	public int compareTo(Object other) {
	    if (null == other) {
		return -1;
	    }

	    if (null != other && !(other instanceof MessageListElement)) {
		return -1;
	    }

	    RssMessageListElement me = (RssMessageListElement) other;

	    return mOffSet > me.mOffSet ? 1 : mOffSet < me.mOffSet ? -1 : 0;
	}
    }

    /**
     * Cache for the Class object used to name the logger; it is filled during the logger's static
     * initialization.
     */
    static Class rssStorageProtocolClass;

    /**
     * Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError.
     */
    static Class loadClass(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

}
