package st.ata.mc.doc;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.CheckDelimiterSuffix;
import st.ata.io.DelimitedInputStream;
import st.ata.mc.addr.EmailAddress;
import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.error.FileReadException;
import st.ata.util.FPGenerator;
import st.ata.util.Text;
import st.ata.util.TextPool;
import st.ata.util.X;

/**
 * 
 * Used to represent a RFC2822 compliant document. It provides access to the
 * different headers of the document, and iterate over logical sub documents
 * inside the document.
 * 
 */

public class CompoundDoc extends Doc implements DocConstants {

	static private Logger mLogger = Logger
			.getLogger("st.ata.mc.doc.CompoundDoc");

	static private final Text DATE_TEXT = new Text("Date");

	private Date mDate;

	static Text[] mMediaTypes = new Text[7];
	static {
		mMediaTypes[0] = TEXT;
		mMediaTypes[1] = IMAGE;
		mMediaTypes[2] = AUDIO;
		mMediaTypes[3] = VIDEO;
		mMediaTypes[4] = APPLICATION;
		mMediaTypes[5] = MULTIPART;
		mMediaTypes[6] = MESSAGE;
	}

	static Text BCC = new Text("Bcc");

	protected final DelimitedInputStream mDis;

	private static int mOpenCount = 0;

	private static int mCloseCount = 0;

	private static final Text FROM = new Text("From");
	private static final Text TO = new Text("To");
	private static final Text CC = new Text("Cc");
	private static final Text SUBJECT = new Text("Subject");
	private static final Text DATE = new Text("Date");

	/**
	 * true if the doc is enclosed in a 'message/rfc822 ' part
	 */

	private boolean mIsMessage;

	private boolean mHeaderParsed;

	private boolean mBodyDone;

	private Vector mHeaders; // Used by getHeader

	private Text mCurLine;

	private TextPool mTextPool;

	private DocStream mDocStream;

	/**
	 * All the formats that we know of for the value of the 'Date' header. The
	 * first format that successfully parses the date string is used. If none
	 * matches, getDate() logs the value and falls back to the current date.
	 */
	private static SimpleDateFormat[] formats = {
			new SimpleDateFormat("EEE, d MMM yy HH:mm:ss Z"),
			new SimpleDateFormat("EEE, d MMM yy HH:mm:ss"),
			new SimpleDateFormat("EEE, d MMM yy HH:mm Z"),
			new SimpleDateFormat("EEE, d MMM yy HH:mm"),
			new SimpleDateFormat("d MMM yy HH:mm:ss Z"),
			new SimpleDateFormat("d MMM yy HH:mm:ss"),
			new SimpleDateFormat("d MMM yy HH:mm Z"),
			new SimpleDateFormat("d MMM yy HH:mm"),
			new SimpleDateFormat("d/M/yy HH:mm"),
			new SimpleDateFormat("EEE M/d/yyyy HH:mm"),
			new SimpleDateFormat("M/d/yy HH:mm:ss"),
			new SimpleDateFormat("EEE d MMM yy HH:mm:ss Z"),
			new SimpleDateFormat("EEE MMM d HH:mm:ss yy"),
			new SimpleDateFormat("EEE MMM d HH:mm:ss yy Z"),
			new SimpleDateFormat("EEE MMM d HH:mm:ss Z yy"),
			new SimpleDateFormat("EEE, MMM yyyy HH:mm:ss"),
			new SimpleDateFormat("EEE dd-MMM-yyyy HH:mm:ss"),
			// Fri, 26 Mar 2004 06.56.32 CEST
			new SimpleDateFormat("EEE, dd MMM yyyy HH.mm.ss Z"),
			// Fri Mar 26, 2004
			new SimpleDateFormat("EEE MMM dd, yyyy"),
			//06-Sep-2005
			new SimpleDateFormat("dd-MMM-yyyy"),
			// 2005-10-25T08:34:12 CEST
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z"),
			// 2005-10-25T08:34:12
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
			// 2005-10-25T08:34 CEST
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm Z"),
			// 2005-10-25T08:34
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm"),
			// 2005-10-25
			new SimpleDateFormat("yyyy-MM-dd") };

	static {
		// Two-digit years map into the hundred years starting 1950, so "99" gives 1999 and "49"
		// gives 2049. This applies to every format in the table.
		Date dt = new SimpleDateFormat("MM/dd/yyyy").parse("01/01/1950",
				new ParsePosition(0));
		assert dt != null;
		for (int i = 0; i < formats.length; i++) {
			formats[i].set2DigitYearStart(dt);
		}
	}

	private final static Text RECEIVED_HEADER = new Text("Received");

	public int mReceiveParseDate = 0;

	/**
	 * Returns an InputStream for the body of the document. This excludes all
	 * headers.
	 */

	public InputStream getRawBody() throws IOException {
		if (!mHeaderParsed) {
			parseHeaders();
		}
		return super.getRawBody();
	}

	/**
	 * To be used for headers which can appear only once in a document(per the
	 * 2822 document).
	 */
	public String getFirstHeader(Text aName) throws IOException {
		int l = getHeaderCount();
		for (int i = 0; i < l; i++) {
			Header h = ((Header) mHeaders.get(i));
			if (aName.equals(h.name)) {
				return ISOParser.parse(h.value);
			}
		}
		return null;
	}

	/**
	 * All header values for a particular names are returned in an ArrayList
	 */
	public ArrayList getHeaderValues(Text aName) throws IOException {
		int l = getHeaderCount();
		ArrayList values = new ArrayList();
		for (int i = 0; i < l; i++) {
			Header h = ((Header) mHeaders.get(i));
			if (aName.equals(h.name)) {
				values.add(ISOParser.parse(h.value));
			}
		}
		return values;
	}

	/**
	 * Used for getting the names of addresses stored in multiple headers, the
	 * names are returned in a comma separated string
	 */
	public String getAddressHeaders(Text aName) throws IOException {
		ArrayList addressList = getHeaderValues(aName);
		if (addressList.size() != 0) {
			StringBuffer addressString = new StringBuffer();
			Iterator arrayListIterator = addressList.iterator();
			addressString.append(arrayListIterator.next());
			while (arrayListIterator.hasNext()) {
				addressString.append(","
						+ (String) arrayListIterator.next());
			}
			return addressString.toString();
		}
		return null;
	}

	/**
	 * Returns the total header count ( duplicate headers are separately
	 * counted)
	 */
	public int getHeaderCount() throws IOException {
		if (!mHeaderParsed) {
			parseHeaders();
		}
		return mHeaders.size();
	}

	/**
	 * Returns an iterator over all the headers for the document
	 */
	public HeaderIterator getHeaders() throws IOException {
		return new HdrItr1();
	}

	/**
	 * Returns an iterator over all headers for the header name. Header name is
	 * assumed to be a canonical name.
	 */

	public HeaderIterator getHeaders(Text aName) throws IOException {
		return new HdrItr2(aName);
	}

	/**
	 * Used to get a list of addresses from a particular header.
	 * 
	 * @param header
	 *            Represents header name whose address values are needed.
	 * @param multipleHeader
	 *            True if the header needs to be found in multiple locations in
	 *            the document. Else takes only the first occurance into
	 *            consideration.
	 */

	public EmailAddress[] getAddresses(Text header, boolean multipleHeader)
			throws IOException {
		EmailAddressParser p = new EmailAddressParser();
		String value = (multipleHeader == true ? getAddressHeaders(header)
				: getFirstHeader(header));
		if (value != null) {
			try {
				p.reset(value);

				EmailAddress address = null;
				ArrayList addresses = new ArrayList();

				while ((address = p.getNext()) != null) {
					addresses.add(address.clone());
				}
				return ((EmailAddress[]) addresses
						.toArray(new EmailAddress[addresses.size()]));
			} catch (ParseException e) {
				if (mLogger.isLoggable(Level.WARNING)) {
					mLogger.warning("Illegal address for " + header + '('
							+ value + ')' + " " + e.getMessage());
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * @param suppressBcc
	 *            When true, the contents of the Bcc header are not included in
	 *            the stream.
	 */
	public InputStream getRFC2822Stream(boolean suppressBcc) {
		return new RFC2822Stream(suppressBcc);
	}

	/**
	 * Using this method, one can read the parts that make up the CompoundDoc.
	 * The parts can be enumerated using the returned DocStream.
	 */
	public DocStream getBodyParts() {
		// The body can be scanned only once, because every part reads from the one shared mDis
		// stream.
		X.checkstate(!mBodySeen, "Cannot scan the document more than once");
		try {
			if (!mHeaderParsed) {
				parseHeaders();
			}
			parseContentType();
		} catch (IOException e) {
			throw new FileReadException(0, e, "DocStream");
		}
		mBodySeen = true;
		if (mMType == 5) {
			if (mBoundary != null) {
				mDocStream = new MultipartDocStream();
			} else {
				// missing boundary, treat body text and produce an empty docs
				// iterator
				mDocStream = new DocStream() {
					public Doc nextDoc() {
						return null;
					}

					public String name() {
						return null;
					}
				};
			}
		} else if (mMType == 6 && mMediaSubtype.equals(RFC822)) {
			mDocStream = new MessageDocStream();
		} else {
			mDocStream = new SinglepartDocStream();
		}
		return mDocStream;
	}

	public void close() throws IOException {
		if (mDocStream != null && mDocStream instanceof InternalDocStream) {
			((InternalDocStream) mDocStream).close();
			mDocStream = null;
		}
		super.close();
		synchronized (getClass()) {
			++mCloseCount;
		}
	}

	public CompoundDoc(boolean aMessage, InputStream aInputStream,
			int aTextPoolSize) {
		super(new DelimitedInputStream(aInputStream, new CheckDelimiterImpl()));
		synchronized (getClass()) {
			++mOpenCount;
		}
		mDis = (DelimitedInputStream) mIn;
		mIsMessage = aMessage;
		mBodyDone = false;
		mTextPool = new TextPool(aTextPoolSize);
		mHeaders = new Vector();
		mHeaderParsed = false;
		mDocStream = null;
		mDate = null;
	}

	public CompoundDoc(InputStream aInputStream) {
		this(false, aInputStream, 8192);
	}

	/**
	 * This constructor marks the headers as already parsed, so the document has no headers and its
	 * body starts at the current stream position.
	 */
	CompoundDoc(InputStream aInputStream, Text aFilename) throws IOException {
		super(new DelimitedInputStream(aInputStream, new CheckDelimiterImpl()));
		synchronized (getClass()) {
			++mOpenCount;
		}
		mDis = (DelimitedInputStream) mIn;
		mIsMessage = false;
		mHeaderParsed = true;
		mBodyDone = false;
		mTextPool = new TextPool(1024);
		mHeaders = new Vector();
		mDocStream = null;
		mDate = null;
	}
	
	
	/**
	 * Computes a 32 bit fingerprint over the From, To, Cc, Subject and Date
	 * headers and the raw body.
	 */
	public int getFP() throws IOException
	{
		String from = getFirstHeader(FROM);
		String to = getAddressHeaders(TO);
		String cc = getAddressHeaders(CC);
		String subject = getFirstHeader(SUBJECT);
		String date = getFirstHeader(DATE);

		FPGenerator f = FPGenerator.std32;
		// The fingerprint keeps only the high 32 bits of each extend result. Absent headers add
		// nothing, so a missing header and an empty body give the same value.
		int fp = (int)(f.empty >> 32);
		if (from != null) {
			fp = (int)(f.extend(fp, new Text(from))>> 32);
		}
		if (to != null) {
			fp = (int)(f.extend(fp, new Text(to))>> 32);
		}
		if (cc != null) {
			fp = (int)(f.extend(fp, new Text(cc))>> 32);
		}
		if (subject != null) {
			fp = (int)(f.extend(fp, new Text(subject))>> 32);
		}
		if (date != null) {
			fp = (int)(f.extend(fp, new Text(date))>> 32);
		}
		InputStream in = getRawBody();
		byte[] buffer = new byte[4096];
		int read, total;
		total = 0;
		Text t = new Text();
		while ((read = in.read(buffer)) > 0) {
			t.assign(buffer,0,read);
			fp = (int)(f.extend(fp, t) >> 32);
			total += read;
		}
		return fp;
	}

	public static final boolean isContinuation(Text aLine) {
		// Reads the first byte without a length check, so the caller must not pass an empty line.
		// Space, tab and '>' all mark a folded continuation line.
		byte b = aLine.buf[aLine.start];
		boolean result = (b == 0x20 /* space */
		|| b == 0x9 /* horiz tab */
		|| b == 0x3e);
		if (result) {
			// Lines starting with '>' are treated as continuation lines too
			int start = aLine.start + 1;
			while (start < aLine.end) {
				b = aLine.buf[start];
				if (b != 0x20 /* space */
				&& b != 0x9 /* horiz tab */
				&& b != 0x3e /* > */) {
					break;
				}
				++start;
			}
			// Collapse the leading run into a single space
			--start;
			aLine.buf[start] = 0x20;
			aLine.start = start;
		}
		return result;
	}

	/**
	 * Parses the next header into mHeaders.
	 */
	private boolean parseNextHeader() throws IOException {
		// Make sure that we haven't already parsed all the headers..
		assert (!mHeaderParsed);
		// A non-empty mCurLine is the lookahead line left over from the previous call, and it
		// begins the next header. It is null or empty only on the first call or once the header
		// block has ended.
		if (mCurLine == null || mCurLine.isEmpty()) {
			mCurLine = mDis.readLine();
			if (mCurLine == null || mCurLine.isEmpty()) {
				// Catch case of empty body
				mHeaderParsed = true;
				return false;
			}
		}
		TextPool.OutputStream tps = mTextPool.getOutputStream(mCurLine
				.length());
		tps.write(mCurLine);
		// A header runs until the next line that is not a continuation, and that line stays in
		// mCurLine for the next call. An empty line or end of stream ends the whole header block.
		while ((mCurLine = mDis.readLine()) != null && !mCurLine.isEmpty()) {
			if (!isContinuation(mCurLine)) {
				// A line without a ':' is dropped by addHeader, and parsing still goes on, because
				// mHeaderParsed stays false.
				return addHeader(tps.doneAndClose());
			}
			tps.write(mCurLine);
		}
		mHeaderParsed = true;
		return addHeader(tps.doneAndClose());
	}

	void parseHeaders() throws IOException {
		while (!mHeaderParsed) {
			parseNextHeader();
		}
	}

	void doParseContentEncoding() throws IOException {
		mContentEncodingParsed = true;
		String cte = getFirstHeader(CONTENT_TRANSFER_ENCODING);
		if (cte != null) {
			mContentEncoding = new Text(cte.toLowerCase());
		} else {
			mContentEncoding = SEVEN_BIT;
		}
	}

	void doParseContentType() throws IOException {
		String val = getFirstHeader(CONTENT_TYPE);
		mContentTypeParsed = true;
		if (val == null) {
			// rfc-1521: A message without a CONTENT_TYPE header is given a
			// default type
			if (mIsMessage) {
				mMType = 6;
				mMediaType = MESSAGE;
				mMediaSubtype = RFC822;
			} else {
				mMType = 0;
				mMediaType = TEXT;
				mMediaSubtype = PLAIN;
			}
			return;
		}
		int start = 0;
		int pos = val.indexOf('/');
		if (pos == -1) {
			if (mIsMessage) {
				mMType = 6;
				mMediaType = MESSAGE;
				mMediaSubtype = RFC822;
			} else {
				mMType = 0;
				mMediaType = TEXT;
				mMediaSubtype = PLAIN;
			}
			return;
		}
		mMediaType = new Text(val.substring(start, pos).trim().toLowerCase());
		setMType();
		start = pos + 1;
		pos = val.indexOf(';', start);
		if (pos == -1) {
			pos = val.length();
		}
		mMediaSubtype = new Text(val.substring(start, pos).trim().toLowerCase());
		if (pos < val.length()) {
			parseCTParams(val.substring(pos + 1));
		}
		// A multipart type without a boundary cannot be split into parts, so it falls back to
		// text/plain. getBodyParts keeps a separate empty-iterator branch for mMType 5 with a null
		// boundary.
		if (mMType == 5 && mBoundary == null) {
			mMType = 0;
			mMediaType = TEXT;
			mMediaSubtype = PLAIN;
		}
	}

	void doParseContentDisposition() throws IOException {
		mContentDispositionParsed = true;
		// The type is assigned values 0, 1 or 2 according to:
		mDispositionType = 0;
		String val;
		if ((val = getFirstHeader(CONTENT_DISPOSITION)) == null) {
			// There's no header - mDispositionType = unset, mFilename=null
			return;
		}
		int pos = val.indexOf(';');
		String type = (pos != -1) ? val.substring(0, pos).toLowerCase().trim()
				: val;

		if (type.equals("inline")) {
			mDispositionType = 1;
		} else if (type.equals("attachment")) {
			mDispositionType = 2;
		}
		if (pos >= 0) {
			parseCDParams(val.substring(pos + 1));
		}
	}

	private final boolean addHeader(Text aText) {
		return addHeader(aText.buf, aText.start, aText.end);
	}

	/**
	 * Creates a new Header instance for the buffer contents and adds the header
	 * to our mHeaders vector. Case of header is preserved.
	 */
	private final boolean addHeader(byte[] aBuf, int aStart, int aEnd) {
		Header hdr = new Header();
		// Handle leading whitespace - SendMail compatible
		aStart = Text.trimLeft(aBuf, aStart, aEnd);
		int nameStart = aStart;
		// find returns aEnd when there is no ':'. The header is then skipped and false is
		// returned.
		aStart = Text.find(aBuf, aStart, aEnd, ':');
		if (aStart != aEnd) {
			hdr.name = new Text(aBuf, nameStart, aStart);
			hdr.name.trimRight();
			Header.canonizeHeader(hdr.name);
			++aStart;
			aStart = Text.trimLeft(aBuf, aStart, aEnd);
			aEnd = Text.trimRight(aBuf, aStart, aEnd);
			hdr.value = new Text(aBuf, aStart, aEnd);
			mHeaders.add(hdr);
			return true;
		}
		return false;
	}

	private void parseCDParams(String in) {
		int start = 0;
		while (start < in.length()) {
			char ch = in.charAt(start);
			if (ch == ';' || Character.isWhitespace(ch)) {
				++start;
				continue;
			}
			int pos = in.indexOf('=', start);
			if (pos == -1)
				return;
			String attrib = in.substring(start, pos).toLowerCase().trim();
			// Now extract value...
			++pos;
			while (pos < in.length() && Character.isWhitespace(in.charAt(pos))) {
				pos++;
			}
			StringBuffer value = new StringBuffer();
			boolean inQuote = false;

			// Quote characters toggle inQuote and are not copied into the value. A ';' ends the
			// value only outside quotes.
			for (; pos < in.length(); pos++) {
				if (in.charAt(pos) == '"') {
					inQuote = !inQuote;
				} else {
					if (!inQuote && in.charAt(pos) == ';') {
						break;
					}
					value.append(in.charAt(pos));
				}
			}

			if (FILENAME.equals(attrib)) {
				mFilename = value.toString();
				// Only the filename attribute matters here, so scanning stops as soon as it is
				// found.
				return;
			}
			start = pos;
		}
	}

	/**
	 * Parses the attribute-value pairs that follow the media type in a
	 * Content-Type header.
	 */
	void parseCTParams(String in) {
		int end = in.length();
		int start = 0;
		while (start < end) {
			char ch = in.charAt(start);
			// Only one separator character is skipped per pass, and the same pass then goes on to
			// look for '='. Any other leading blanks become part of the attribute and are dropped
			// by trim().
			if (ch == ';' || Character.isWhitespace(ch)) {
				++start;
			}
			int pos = in.indexOf('=', start);
			if (pos == -1)
				return;
			String attrib = in.substring(start, pos).trim().toLowerCase();

			// Now extract value...
			for (++pos; pos < end && Character.isWhitespace(in.charAt(pos)); pos++)
				;
			StringBuffer sb = new StringBuffer();
			boolean inQuote = false;
			while (pos < end) {
				if (in.charAt(pos) == '"') {
					inQuote = !inQuote;
				} else {
					if (!inQuote && in.charAt(pos) == ';') {
						break;
					}
					sb.append(in.charAt(pos));
				}
				pos++;
			}

			if (NAME.equals(attrib)) {
				mFilename = sb.toString().trim();
			}
			if (CHARSET.equals(attrib)) {
				mCharset = sb.toString().trim().toLowerCase();
			}
			// The boundary is kept only for multipart, which means setMType must already have run.
			// doParseContentType calls setMType before parseCTParams.
			if (mMType == 5 && BOUNDARY.equals(attrib)) {
				// The stored boundary starts with "\n--", so a delimiter only matches at the start
				// of a line. The constructor of MultipartDocStream pushes back a '\n' so that a
				// boundary on the very first body line still matches.
				mBoundary = new Text("\n--" + sb.toString().trim());
			}
			start = pos;
		}
	}

	void setMType() {
		for (int i = 0; i < mMediaTypes.length; i++) {
			if (mMediaType.equals(mMediaTypes[i])) {
				mMType = i;
				return;
			}
		}
		mMType = 7;
	}

	/**
	 * Getter for the mDate field
	 */
	public Date getDate() throws IOException {
		if (mDate != null) {
			return mDate;
		}
		// A date from the Received header takes priority over the Date header. The current time is
		// used only when neither one parses. The result is cached, so later calls return the same
		// value.
		mDate = getFirstReceiveDate();
		if (mDate != null) {
			return mDate;
		}
		String dateStr = getFirstHeader(DATE_TEXT);
		if (dateStr != null) {
			ParsePosition pos = new ParsePosition(0);
			// One ParsePosition is shared across all attempts. A failed parse leaves its index at
			// 0, so a non-zero index means the format matched some prefix of the string. The order
			// of the table matters, because the first prefix match wins even if a later format
			// would have consumed more.
			for (int i = 0; i < formats.length; ++i) {
				mDate = formats[i].parse(dateStr, pos);
				if (pos.getIndex() != 0)
					break;
			}
			if (pos.getIndex() == 0) {
				// Couldn't find this date format seen in the 'Date' header.
				// Print a log message so that this can perhaps be added
				// later.
				mLogger.info("Bad date format " + dateStr);
			}
		}
		if (mDate != null) {
			return mDate;
		}
		// Current date and time
		mDate = new Date();
		return mDate;
	}

	/**
	 * By definition the first 'Received' header is the last hop before
	 * reaching here. When there are multiple received headers, they are not
	 * guaranteed to be in strict chronological order. This happens when the
	 * clocks of machines in different countries are inexact.
	 * 
	 */

	private Date getFirstReceiveDate() throws IOException {

		if (!mHeaderParsed) {
			parseHeaders();
		}
		int l = mHeaders.size();
		Date d = null;
		// This counts the Received headers scanned, as a side effect. The count stops at the first
		// one whose date parses.
		mReceiveParseDate = 0;
		for (int j = 0; j < l; j++) {
			Header h = (Header) mHeaders.get(j);
			if (h.name.equals(RECEIVED_HEADER)) {
				++mReceiveParseDate;
				Text odt = h.value;
				if (odt != null) {
					// The date in a Received header follows its last ';'. If there is no ';',
					// lastIndexOfByte gives a value below start.
					int lastSemiColon = odt.lastIndexOfByte((byte) ';');
					if (lastSemiColon >= odt.start) {
						// Extract the date text from the 'Received' header
						Text dt = new Text(odt.buf, lastSemiColon + 1, odt.end);
						dt.trim();
						ParsePosition pos = new ParsePosition(0);
						for (int i = 0; i < formats.length; ++i) {
							d = formats[i].parse(dt.toString(), pos);
							if (pos.getIndex() != 0) {
								return d;
							}
						}
						if (pos.getIndex() == 0) {
							// Couldn't find this date format seen in the
							// 'Received' header.
							// Print a log message so that this can perhaps be
							// added
							// later.
							d = null;
							mLogger.info("Bad date format: " + dt);
						}
					} // Semi Colon found
					else {
						mLogger.info("Bad Received header format:"
								+ lastSemiColon + ": " + odt);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Stream of the headers in RFC 2822 form, folding long lines, followed by
	 * the raw body.
	 */
	private class RFC2822Stream extends InputStream {
		private byte[] mBuffer = new byte[1024];
		private int mPos = 0;
		private int mLast = 0;
		InputStream mBody;

		public RFC2822Stream(boolean suppressBcc) {
			try {
				HeaderIterator it = getHeaders();
				while (it.hasNext()) {
					Header hdr = it.nextHeader();
					Text name = hdr.name;
					if (suppressBcc && name.equals(BCC))
						continue;
					Text value = hdr.value;

					addToBuffer(name);
					need(2);
					mBuffer[mLast++] = ((byte) ':');
					mBuffer[mLast++] = ((byte) ' ');

					// The length is the name plus the value plus ": " plus CRLF. Anything under 80
					// fits on one line.
					final int len = name.length() + value.length() + 4;
					if (len < 80) {
						addToBuffer(value);
						need(2);
						mBuffer[mLast++] = ((byte) 13);
						mBuffer[mLast++] = ((byte) 10);
					} else {
						// The first folded line has to leave room for the name and ": ". For a
						// name of 78 or more characters, the value starts on a new tab-indented
						// line right away.
						int linelength = 78 - name.length();
						if (linelength <= 0) {
							linelength = 77;
							need(3);
							mBuffer[mLast++] = ((byte) 13);
							mBuffer[mLast++] = ((byte) 10);
							mBuffer[mLast++] = ((byte) 9);
						}
						Text t = new Text(value.buf, value.start, value.end);
						while (t.length() > linelength) {
							int pos = t.start;
							boolean inQuote = false;
							// The fold point is the last unquoted space inside the line limit. If
							// there is none, the rest of the value is written unfolded, even when
							// it is too long.
							for (int i = t.start; i < t.start + linelength; ++i) {
								if (t.buf[i] == 34) {
									inQuote = !inQuote;
								} else if (!inQuote && t.buf[i] == 32) {
									pos = i;
								}
							}
							if (pos == t.start) {
								break; // No space inside line of this length
							}
							addToBuffer(new Text(t.buf, t.start, pos));
							t.start = pos + 1;
							linelength = 77;
							need(3);
							mBuffer[mLast++] = ((byte) 13);
							mBuffer[mLast++] = ((byte) 10);
							mBuffer[mLast++] = ((byte) 9);
						}
						addToBuffer(t);
						need(2);
						mBuffer[mLast++] = ((byte) 13);
						mBuffer[mLast++] = ((byte) 10);
					}
				}
			} catch (IOException e) {
				throw new FileReadException(0, e, "CompoundDoc");
			}
			// A blank CRLF line ends the header block before the raw body follows.
			need(2);
			mBuffer[mLast++] = ((byte) 13);
			mBuffer[mLast++] = ((byte) 10);
			mBody = null;
		}

		private void expandBuffer() {
			byte[] newBuf = new byte[2 * mBuffer.length];
			System.arraycopy(mBuffer, 0, newBuf, 0, mLast);
			mBuffer = newBuf;
		}

		private void need(int len) {
			while (mBuffer.length - mLast < len) {
				expandBuffer();
			}
		}

		private void addToBuffer(Text t) {
			need(t.length());
			System.arraycopy(t.buf, t.start, mBuffer, mLast, t.length());
			mLast += t.length();
		}

		public int read() throws IOException {
			if (mPos < mLast) {
				return mBuffer[mPos++] & 0xFF;
			} else {
				if (mBody == null) {
					mBody = getRawBody();
				}
				return mBody.read();
			}
		}

		/**
		 * The buffered headers are used up first. If a request crosses into the body, the header
		 * bytes already copied are returned, even when the body is at end of stream.
		 */
		public int read(byte[] buf, int start, int len) throws IOException {
			int n = 0;
			if (mPos < mLast) {
				n = (len < mLast - mPos) ? len : mLast - mPos;
				System.arraycopy(mBuffer, mPos, buf, start, n);
				len -= n;
				mPos += n;
				if (len == 0)
					return n;
				start += n;
			}
			if (mBody == null) {
				mBody = getRawBody();
			}
			int bodyRead = mBody.read(buf, start, len);
			if (bodyRead < 0) {
				return n > 0 ? n : -1;
			}
			return n + bodyRead;
		}

		public void close() throws IOException {
			if (mBody != null) {
				mBody.close();
			}
		}
	}

	private interface InternalDocStream extends DocStream {
		public void close() throws IOException;
	}

	private class SinglepartDocStream implements InternalDocStream {
		private boolean mDone = false;
		private SimpleDoc mSimpleDoc;

		public SinglepartDocStream() {
			try {
				if (!mContentTypeParsed)
					parseContentType();
				if (!mContentEncodingParsed)
					parseContentEncoding();
			} catch (IOException e) {
				throw new FileReadException(0, e, "SinglepartDocStream");
			}
			mSimpleDoc = new SimpleDoc(mDis, mMType, mMediaType, mMediaSubtype,
					mFilename, mContentEncoding, mCharset);
		}

		public Doc nextDoc() throws IOException {
			if (mDone)
				return null;
			mDone = true;
			return mSimpleDoc;
		}

		public String name() {
			return null;
		}

		public void close() throws IOException {
			if (mSimpleDoc != null) {
				mSimpleDoc.close();
				mSimpleDoc = null;
			}
		}
	}

	private class MessageDocStream implements InternalDocStream {
		private boolean mDone = false;
		private CompoundDoc mPreviousResult = null;

		public MessageDocStream() {
		}

		public Doc nextDoc() {
			if (mDone)
				return null;
			mDone = true;
			return new CompoundDoc(false, mDis, 1024);
		}

		public String name() {
			return null;
		}

		public void close() throws IOException {
			// If the nested message-part hasn't been left read we just flush
			// whatever we can.
			mDis.flush();
			mDone = true;
		}
	}

	private class MultipartDocStream implements InternalDocStream {
		private boolean mDone = false;

		private CompoundDoc mPreviousResult = null;

		public MultipartDocStream() {
			mDis.pushBack((byte) '\n');
			mDis.pushDelimiter(mBoundary);
		}

		public Doc nextDoc() throws IOException {
			if (mDone)
				return null;
			// Parts share mDis, so each part is closed before the stream moves past the next
			// boundary.
			if (mPreviousResult != null) {
				mPreviousResult.close();
			}
			CompoundDoc result;
			// A false result means the stream ended before another boundary was found, and
			// iteration stops.
			if (!mDis.popAndMaybePushDelimiter()) {
				mDone = true;
				result = null;
			} else {
				Text restOfLine = mDis.readLine();
				// A "--" right after the boundary marks the closing delimiter. Its delimiter is
				// popped so the enclosing stream goes back to the outer boundary.
				if (restOfLine != null && 2 <= restOfLine.length()
						&& restOfLine.buf[restOfLine.start] == '-'
						&& restOfLine.buf[restOfLine.start + 1] == '-') {
					result = null;
					mDone = true;
					mDis.popDelimiter();
				} else {
					// Parts of multipart/digest default to message/rfc822 when they have no
					// Content-Type.
					result = new CompoundDoc(mMediaSubtype.equals(DIGEST), mDis,
							1024);
				}
			}
			mPreviousResult = result;
			return result;
		}

		public String name() {
			return null;
		}

		public void close() throws IOException {
			if (mPreviousResult != null) {
				mPreviousResult.close();
			}
			mPreviousResult = null;
			if (mDone) {
				return;
			}
			// Skip the remaining parts up to the closing boundary
			while (mDis.popAndMaybePushDelimiter()) {
				Text restOfLine = mDis.readLine();
				if (restOfLine != null && 2 <= restOfLine.length()
						&& restOfLine.buf[restOfLine.start] == '-'
						&& restOfLine.buf[restOfLine.start + 1] == '-') {
					mDis.popDelimiter();
					break;
				}
			}
			mDone = true;
		}
	}

	private class HdrItr2 extends HdrItr1 {
		private Text mName;

		public HdrItr2(Text aName) throws IOException {
			super();
			X.checkargs(Header.isCanonical(aName.buf, aName.start, aName.end));
			mName = aName;
			// This skips ahead to the first matching header so that hasNext is accurate straight
			// away. nextHeader does the same skip after each result.
			while (mIndex < mHeaders.size()
					&& !((Header) mHeaders.get(mIndex)).name.equals(mName)) {
				++mIndex;
			}
		}

		public Header nextHeader() throws IOException {
			Header result = super.nextHeader();
			while (mIndex < mHeaders.size()
					&& !((Header) mHeaders.get(mIndex)).name.equals(mName)) {
				++mIndex;
			}
			return result;
		}
	}

	private class HdrItr1 implements HeaderIterator {
		int mIndex;

		public HdrItr1() throws IOException {
			if (!mHeaderParsed) {
				parseHeaders();
			}
			mIndex = 0;
		}

		public boolean hasNext() {
			return mIndex < mHeaders.size();
		}

		public Header nextHeader() throws IOException {
			if (mHeaders.size() <= mIndex) {
				throw new NoSuchElementException();
			}
			return (Header) mHeaders.get(mIndex++);
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		public Object next() {
			try {
				return nextHeader();
			} catch (IOException e) {
				throw new FileReadException(0, e);
			}
		}
	}

	/**
	 * CheckDelimiterImpl MIME specific impl for CheckDelimiterSuffix.
	 * 
	 * <BR>
	 * Algorithm: Allow whitespace or a '-' (the potential start of an ending
	 * boundary).
	 */
	private static class CheckDelimiterImpl implements CheckDelimiterSuffix {

		/** Two is the maximum length that we ever require. */
		public int getSuffixLength() {
			return 2;
		}

		public boolean isValidSuffix(byte b[], int start, int suffixLength) {
			// Fewer than two bytes are available to look at, which happens near the end of the
			// stream, so the suffix is not accepted.
			if (suffixLength < 2) {
				return false;
			}
			// A delimiter match is accepted only when followed by whitespace or "--". This way, a
			// boundary that is a prefix of a longer line does not split the part.
			if (Character.isWhitespace((char) b[start])
					|| (b[start] == '-' && b[start + 1] == '-')) {
				return true;
			}
			return false;
		}
	}
}
