package st.ata.mc.exim;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.IOUtil;
import st.ata.mc.error.FileCloseException;
import st.ata.util.AList;

/**
 * The <code>MBoxWriter</code> writes the user mail message documents in mbox
 * format in a file. This file can later be read by Mozilla Thunderbird or
 * Netscape mail client and it acts like a container of messages similar to a
 * mail folder.
 */
public class MBoxWriter {

	// ---------------------------------------------------------------------------
	/**
	 * The number of bytes per line when writing a message into the file.
	 */
	private static final int BYTES_PER_LINE = 78;

	// ---------------------------------------------------------------------------
	/**
	 * A white space, used to fill the empty space on the beggining of a header.
	 */
	private static final byte SPACES[] = "        ".getBytes();

	// ---------------------------------------------------------------------------
	/**
	 * <code>:<space></code> bytes used in the header lines...
	 */
	private static final byte COLON[] = ": ".getBytes();

	// ---------------------------------------------------------------------------
	/**
	 * The white space in the end of line, actually two bytes, CR and LF.
	 */
	private static final byte CRLF[] = "\r\n".getBytes();

	// ---------------------------------------------------------------------------
	/** Two dashes used when writing the part boundry. */
	private static final byte TWO_DASHES[] = "--".getBytes();

	// ---------------------------------------------------------------------------
	/** Text written in the beggining of a multipart message. */
	private static byte[] MULTIPARTBODY = "\r\n\r\nThis is a multipart message\r\n\r\n"
			.getBytes();

	// ---------------------------------------------------------------------------
	/** The version of the product. */
	private static String VERSION = "1.0.5";

	// ---------------------------------------------------------------------------
	/** The product name. */
	private static String PRODUCT_NAME = "Bloomba ";

	// ---------------------------------------------------------------------------
	/** The title of the mime boundry for multipart messages */
	private static String BOUNDARY_NAME = "Bloomba_boundary_";

	// ---------------------------------------------------------------------------
	/** The "From" header name. */
	private static String FROM = "From";

	// ---------------------------------------------------------------------------
	/** A dot */
	private static String DOT = ".";

	// ---------------------------------------------------------------------------
	/** The "Date:" header name. */
	private static String DATE = "Date";

	// ---------------------------------------------------------------------------
	/** The "X-Mailer" header name. */
	private static String X_MAILER = "X-Mailer";

	// ---------------------------------------------------------------------------
	/** The "Mime-Version" haeder name. */
	private static String MIME_VERSION = "Mime-Version";

	// ---------------------------------------------------------------------------
	/** Used with the next format variable when parsing dates. */
	private static final ParsePosition PP = new ParsePosition(0);

	// ---------------------------------------------------------------------------
	/** Used to parse incoming dates. */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyyMMdd'T'HHmmss");

	// ---------------------------------------------------------------------------
	/** Used to format the value of a generated "Date" header. */
	private static SimpleDateFormat mFormat = new SimpleDateFormat(
			"EEE, d MMM yyyy HH:mm:ss Z");

	// ---------------------------------------------------------------------------
	/**
	 * The stream the mbox data is written to.
	 */
	private final OutputStream mOut;

	// ---------------------------------------------------------------------------
	/**
	 * Generates unique boundary names in the case of multipart messages.
	 */
	private int mUniqueID;

	// ---------------------------------------------------------------------------
	/**
	 * Cached class object for the .class construct.
	 */
	static Class mMBoxWriterClass;

	// ---------------------------------------------------------------------------
	/**
	 * Creates a new writer on the given output stream.
	 */
	public MBoxWriter(OutputStream out) {
		// Store the output stream.
		mOut = out;
	}

	// ---------------------------------------------------------------------------
	/**
	 * Closes the underlying stream, essentially making all further access
	 * impossible.
	 */
	public void close() {
		// Try to close the underlying stream.
		try {
			mOut.close();
		} catch (IOException e) {
			// Any failure to close is rethrown unchecked, so callers of close() are not forced to
			// handle an IOException.
			throw new FileCloseException(0, e);
		}
	}

	// ---------------------------------------------------------------------------
	/**
	 * Writes the headers and the body of a message document or of one of its
	 * parts.
	 */
	public void writeDoc(AList doc, boolean isRFC, int currentPart)
			throws IOException {
		// Decide if the message is multipart.
		boolean isMultipart = doc.getInt("IsMultipart") != 0;

		// Check for empty strings.
		String mimev = "";
		// The boundary is built from mUniqueID before the assignment below, so a top-level part
		// uses the id left by the previous document. Its subparts use the id this call stores.
		String boundary = getUniqueBoundary(currentPart, mUniqueID);
		if ((currentPart == 1) || isRFC) {
			// Only part 1 or an RFC message loads a new unique id and raw header block. Nested
			// non-RFC parts keep mimev empty and write their name/value pairs instead.
			mUniqueID = doc.getInt("unique-id");
			mimev = doc.getString("headers");
			if (isMultipart && (mimev.length() > 0)) {
				// A raw header block keeps its own boundary unless rewritten. This swaps in the
				// generated one so the boundary lines written later match the header.
				mimev = getModifiedHeader(mimev, boundary);
			}
		}

		// Get with the header names and the header values.
		String names[] = doc.getStringArray("Header-Names");
		String values[] = doc.getStringArray("Header-Values");

		// For a top level or RFC message make sure a "Date" header is present.
		if ((currentPart == 1) || isRFC) {
			// The header arrays are copied into vectors so a Date header can be appended without
			// changing the arrays held by the document.
			Vector newNames = new Vector();
			Vector newValues = new Vector();

			// Add all the headers
			boolean containsTimestamp = false;
			for (int i = 0; i < names.length; i++) {
				// The comparison is case-sensitive, so a header named "date" is not detected and a
				// second Date header gets added.
				if (names[i].equals(DATE)) {
					containsTimestamp = true;
				}
				newNames.addElement(names[i]);
				newValues.addElement(values[i]);
			}

			// If it doesn't contain a date, set it to today's date (rather than
			// leaving blank)
			if (!containsTimestamp) {
				newNames.addElement(DATE);
				newValues.addElement(mFormat.format(new Date()));
			}

			// Set the headers fomr the vector.
			names = (String[]) newNames.toArray(new String[newNames.size()]);
			values = (String[]) newValues.toArray(new String[newValues.size()]);
		}
		// When mimev is non-empty it is written verbatim and names/values are ignored, including
		// any generated Date.
		writeHeaders(mimev, names, values, boundary, isMultipart, currentPart);

		// Write the separator for the header of the current part.
		mOut.write(CRLF);

		// If message is multipart read all the attachments.
		if (isMultipart) {
			// Multipart recursion increments currentPart per nesting level, so each level gets a
			// distinct boundary such as "Bloomba_boundary_7_Part_2".
			writeMultipartMessage(doc, boundary, currentPart);
		} else {
			writeSinglepartMessage(doc);
		}
	}

	// ---------------------------------------------------------------------------
	/**
	 * Writes all the subparts of a multipart message, separated by the
	 * boundary.
	 */
	private void writeMultipartMessage(AList doc, String boundary,
			int currentPart) throws IOException {
		// Make sure that the content type is present along with the
		// 'Content-Type' header.
		assert (boundary != null) : "Multipart message with no Content-type";

		// Write the multipart body, the part that describes the structure of the
		// attachments for the message.
		mOut.write(MULTIPARTBODY);

		// Write all attachments in the current document.
		AList[] subDocs = doc.getAListArray("Subparts");
		for (int i = 0; i < subDocs.length; i++) {
			// Write the part boundry for the next attachment.
			mOut.write(CRLF);
			mOut.write(TWO_DASHES);
			mOut.write(boundary.getBytes());
			mOut.write(CRLF);

			// If the subpart is RFC we need to treat it like a message.
			int subDocCt = subDocs[i].getType("type");
			// Type 5 marks an embedded RFC message. It gets its own header block and its inner
			// document is written with isRFC set.
			if (subDocCt == 5) {
				// If the subpart is RFC message call the RFC writeDoc.
				writeRFCMessage(subDocs[i], boundary, currentPart + 1);
			} else {
				// If the subpart is not RFC message call the normal writeDoc.
				writeDoc(subDocs[i], false, currentPart + 1);
			}
		}

		// Ending boundry for the list of attachments.
		mOut.write(CRLF);
		// The closing delimiter is the boundary with two dashes before and after it, and it ends
		// the part list.
		mOut.write(TWO_DASHES);
		mOut.write(boundary.getBytes());
		mOut.write(TWO_DASHES);
		mOut.write(CRLF);
	}

	// ---------------------------------------------------------------------------
	/**
	 * Writes an embedded RFC message: its own headers followed by the message
	 * document.
	 */
	private void writeRFCMessage(AList doc, String boundary, int currentPart)
			throws IOException {
		// Get the headers of the message.
		String names[] = doc.getStringArray("Header-Names");
		String values[] = doc.getStringArray("Header-Values");

		// Write the headers of the RFC message.
		for (int i = 0; i < names.length; i++) {
			// The assertion sits inside the loop, so with assertions off a shorter values array
			// throws ArrayIndexOutOfBoundsException instead.
			assert (names.length == values.length) : names.length + "=="
					+ values.length;
			writeHeader(mOut, names[i].getBytes(), values[i].getBytes());
		}
		mOut.write(CRLF);

		// Write the data for the RFC message.
		AList message = doc.getAList("message");
		// The inner message keeps the same part number, but isRFC forces a fresh unique id and a
		// Date check.
		writeDoc(message, true, currentPart);
	}

	// ---------------------------------------------------------------------------
	/**
	 * Writes the data for a singlepart message.
	 * 
	 */
	private void writeSinglepartMessage(AList doc) throws IOException {
		// Get the file where the body of the part is stored.
		File fin = new File(doc.getString("BodyName"));
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(fin);
		} catch (FileNotFoundException fnfe) {
			// A missing body file is logged and skipped, so the part is written with headers but
			// an empty body.
			log(Level.SEVERE, "Unable to open file "
					+ fin.getAbsolutePath() + "," + " so skipping.");
			return;
		}

		// Copy the body data into the output stream.
		IOUtil.copy(fs, mOut);
		// The stream is not closed if copy throws, because there is no finally block.
		fs.close();

		// The body file is consumed: it is deleted once its content has been copied, so a document
		// can be written only once.
		fin.delete();
	}

	// ---------------------------------------------------------------------------
	/**
	 * Writes either the raw header block or the given header names and values.
	 */
	private void writeHeaders(String mimeHeader, String names[],
			String values[], String boundary, boolean isMultipart,
			int currentPart) throws IOException {
		if (mimeHeader.length() > 0) {
			// The raw header block is written as is, with no line folding applied.
			mOut.write(mimeHeader.getBytes());
		} else {
			// Write the header for the current message or the default header
			// for the part of the message.
			for (int i = 0; i < names.length; i++) {
				assert (names.length == values.length) : names.length + "=="
						+ values.length;

				String name = names[i];
				String value = values[i];
				if (isMultipart
						&& (name.compareToIgnoreCase("Content-Type") == 0)) {
					// The boundary parameter is appended only to headers named Content-Type,
					// matched case-insensitively. A multipart part with no Content-Type header
					// gets no boundary at all.
					value += "; boundary=\"" + boundary + "\"";
				}
				writeHeader(mOut, name.getBytes(), value.getBytes());
			}
		}
	}

	// ---------------------------------------------------------------------------
	/**
	 * Writes a single header line, making sure that it has less than
	 * <code>BYTES_PER_LINE</code> bytes in each line. Header lines with more
	 * characters will be splitted and placed on two or more lines. All
	 * additional lines will start with eight spaces.
	 * 
	 */
	private static void writeHeader(OutputStream out, byte[] name, byte[] value)
			throws IOException {
		// Write the name of the header and the values.
		out.write(name);
		// The name and colon count toward the first line's width. For example, "Subject" plus ": "
		// takes 9 of the 78 bytes.
		out.write(COLON);

		int charsWritten = name.length + COLON.length;
		int position = 0, numberOfBytesToWrite = value.length;

		// If the header is bigger than BYTES_PER_LINE then it will be
		// written on two or more lines, the header is cut in the first space
		// before BYTES_PER_LINE.
		while (numberOfBytesToWrite + charsWritten > BYTES_PER_LINE) {
			// Find the chars to write in the current line.
			int lineWidth = BYTES_PER_LINE - charsWritten;

			// Try to find a space between the position and the line width.
			int nextSpaceIndex = position + lineWidth;
			// The search goes backward from the line limit for a space. If value is shorter than
			// position + lineWidth + 1, this index can run past the array.
			for (; (nextSpaceIndex > position)
					&& (value[nextSpaceIndex] != ' '); nextSpaceIndex--)
				;
			// When no space lies before the limit, the search goes forward so an overlong word
			// stays whole on one line.
			if (nextSpaceIndex == position) {
				for (nextSpaceIndex = position + lineWidth + 1; (nextSpaceIndex < value.length)
						&& (value[nextSpaceIndex] != ' '); nextSpaceIndex++)
					;
			}

			// If no space found, leave the current line as it is.
			if (nextSpaceIndex == value.length) {
				// With no space left anywhere, the rest of the value is written unfolded on the
				// current line.
				break;
			} else {
				// Otherwise, write the current line.
				assert value[nextSpaceIndex] == ' ' : "value["
						+ nextSpaceIndex + "]:" + value[nextSpaceIndex];
				// The space is not written here. It begins the next line after the eight-space
				// indent, so continuation lines start with whitespace as folding requires.
				out.write(value, position, nextSpaceIndex - position);
				out.write(CRLF);

				// Calculate the values for the next calc
				position = nextSpaceIndex;
				numberOfBytesToWrite = value.length - nextSpaceIndex;
				// Continuation lines start after the 8-space indent, leaving 70 bytes for the
				// value.
				charsWritten = SPACES.length;
				out.write(SPACES);
			}
		}

		// Write the remaining chars.
		out.write(value, position, value.length - position);
		out.write(CRLF);
	}

	// ---------------------------------------------------------------------------
	/**
	 * Simple way of getting unique mime part boundaries. This should be enough
	 * for the purpose it is used.
	 */
	private static String getUniqueBoundary(int currentPart, int uniqueID) {
		// For example, uniqueID 7 and part 2 give "Bloomba_boundary_7_Part_2".
		return BOUNDARY_NAME + uniqueID + "_Part_" + currentPart;
	}

	// ---------------------------------------------------------------------------
	/**
	 * Replaces or adds the boundary parameter of the Content-Type header so
	 * that it's unique. Headers without a Content-Type are returned unchanged.
	 * 
	 * @param header
	 *            the original header
	 * @return modified header
	 */
	private String getModifiedHeader(String header, String boundary) {
		if (header.length() > 0) {
			String lHeader = header.toLowerCase();
			// Indices are found in the lowercased copy and applied to the original. This assumes
			// lowercasing does not change the string's length.
			int idx = lHeader.indexOf("content-type");
			if (idx == -1) {
				return header;
			}

			int sc = lHeader.indexOf(";", idx);
			if (sc != -1) {
				int qt;
				if ((qt = lHeader.indexOf("boundary=", sc)) != -1) {
					// Offset 9 is the length of "boundary=". A quoted value ends at the next quote
					// found from qt + 10.
					if (lHeader.charAt(qt + 9) == "\"".charAt(0)) {
						qt = lHeader.indexOf("\"", qt + 10);
					} else {
						// An unquoted value runs to the line end. qt is set to the last character
						// before CR/LF, so substring(qt + 1) keeps the line ending.
						qt = lHeader.indexOf("\n", qt);
						if (lHeader.charAt(qt - 1) == "\r".charAt(0)) {
							qt -= 2;
						} else {
							qt--;
						}
					}
				} else {
					// With no existing boundary, qt = sc - 1 makes the tail start at the
					// semicolon. For example, "text/x;a=b" becomes "text/x; boundary=\"B\";a=b".
					qt = sc - 1;
				}

				header = header.substring(0, sc + 1) + // before ';' inclusive
						" boundary=\"" + boundary + "\"" + header.substring(qt + 1);
			} else {
				int cr = lHeader.indexOf("\n", idx);
				if (cr != -1) { // just the content type and line end - add the boundary
					// The boundary is inserted before CR/LF so the line ending is kept. A
					// Content-Type with no line end is left unchanged.
					int end = (lHeader.charAt(cr - 1) == '\r') ? cr - 1 : cr;
					header = header.substring(0, end) + // before the line end
							"; boundary=\"" + boundary + "\"" + header.substring(end);
				}
			}

		}
		return header;

	}

	// ---------------------------------------------------------------------------
	/** Logs messages that contains particular level. */
	private void log(Level lv, String msg) {
		Logger.global.log(lv, msg);
	}

	// ---------------------------------------------------------------------------
	/** Implements the behavior of the .class construct. */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
