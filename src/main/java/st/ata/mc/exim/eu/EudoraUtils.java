/*
 * Helper routines for turning Eudora mailbox data into MIME parts and RFC 822 headers. Attachment
 * files become base64 bodies written to temp files, with matching Content-Type,
 * Content-Disposition and Content-Transfer-Encoding entries in a header list. writeHeader writes
 * one header with line folding, choosing ASCII, ISO-8859-1 or UTF-8 encoded-words for the value.
 * The charset encoders are shared static state, which is why writeHeader is synchronized and
 * resets each encoder after use. The file also parses free-form dates by trying a fixed list of
 * patterns and resolves attachment paths against an "attach" directory.
 */
package st.ata.mc.exim.eu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import st.ata.io.Base64Encoder;
import st.ata.io.IOUtil;
import st.ata.mc.doc.DocConstants;
import st.ata.util.AList;
import st.ata.util.Text;
import st.ata.util.X;

public class EudoraUtils {

    /**
     * Logger named after this class. The Class object is cached in eudoraUtilsClass and loaded by
     * name through classForName on first use.
     */
    private static final Logger LOGGER = Logger.getLogger(EudoraUtils.eudoraUtilsClass == null ? (eudoraUtilsClass = classForName("st.ata.mc.exim.eu.EudoraUtils"))
            .getName()
            : EudoraUtils.eudoraUtilsClass.getName());

    /**
     * Dotted extension lists searched by getContentTypeFromExt. APPLIC_FILES is not consulted
     * there.
     */
    public static final Text AUDIO_FILES = new Text(".wav.mp3.snd.mdi");
    public static final Text IMAGE_FILES = new Text(".bmp.tif.jpg.gif.png.wmf.xpm");
    public static final Text VIDEO_FILES = new Text(".avi.wmv");
    public static final Text APPLIC_FILES = new Text(".exe.com");

    private static String CONTENT_TYPE = DocConstants.CONTENT_TYPE.toString();

    private static String CONTENT_DISPOSITION = DocConstants.CONTENT_DISPOSITION.toString();

    private static String CONTENT_TRANSFER_ENCODING = DocConstants.CONTENT_TRANSFER_ENCODING.toString();

    /**
     * Encoders hold state between calls, so they are only used inside the synchronized writeHeader
     * and reset after each encode.
     */
    private static CharsetEncoder mAsciiEncoder = Charset.forName("US-ASCII").newEncoder();

    private static CharsetEncoder mISO8859_1Encoder = Charset.forName("ISO-8859-1").newEncoder();

    private static CharsetEncoder mUTF8Encoder = Charset.forName("UTF-8").newEncoder();

    /**
     * Takes the bytes after the last dot as the extension, which stays EMPTY when there is no dot.
     * It base64-encodes the file into a fresh temp file and records headers describing it as a
     * single, non-multipart part whose body is that temp file.
     */
    public static void makeHeaderFromFileName(Text filename, AList headers) throws IOException {
        int lastDotIndex = filename.lastIndexOfByte((byte) '.');
        Text xtension = Text.EMPTY;
        if (lastDotIndex != -1)
            xtension = new Text(filename.buf, lastDotIndex + 1, filename.end);

        File tempFile = IOUtil.getTempFile();
        File oFile = new File(filename.toString());
        X.check(oFile.exists(), new StringBuffer().append(oFile.getPath()).append("=>")
                .append(oFile.getAbsolutePath()).append("=>").append(oFile.getName()).toString());
        // BodyName below points to this temp file, not to the original attachment.
        Base64Encoder.encode(oFile, tempFile);
        headers.putString(CONTENT_TYPE, getContentTypeFromExt(xtension));
        headers.putString(CONTENT_DISPOSITION, getContentDispFromFN(oFile.getName()));
        headers.putString(CONTENT_TRANSFER_ENCODING, DocConstants.BASE_64.toString());
        headers.putInt("IsMultipart", 0);
        headers.putString("BodyName", tempFile.getAbsolutePath());
    }

    /**
     * Placeholder part for an attachment that cannot be found. It is plain text with filename
     * "missing <name>", and its BodyName is a new temp file to which nothing is written here.
     */
    public static void makeMissingAttachment(Text filename, AList headers) throws IOException {
        File tempFile = IOUtil.getTempFile();

        headers.putString(CONTENT_TYPE, "text/plain");
        headers.putString(CONTENT_DISPOSITION, getContentDispFromFN(new StringBuffer().append("missing ").append(filename.toString()).toString()));
        headers.putString(CONTENT_TRANSFER_ENCODING, DocConstants.BASE_64.toString());
        headers.putInt("IsMultipart", 0);
        headers.putString("BodyName", tempFile.getAbsolutePath());
    }

    /**
     * The identity check against Text.EMPTY matches the no-dot case from makeHeaderFromFileName.
     * That case returns text/plain.
     */
    private static String getContentTypeFromExt(Text exn) {
        if (exn == Text.EMPTY)
            return "text/plain";

        // "gif" becomes "*gif*" and is tested against the image, video, then audio lists in that
        // order, giving "Image/gif". Unmatched extensions other than eml, txt, htm and html end up
        // as "Application/<ext>".
        Text extn = new Text(new StringBuffer().append("*").append(exn).append("*").toString());

        if (Text.matchWildCard(IMAGE_FILES, extn))
            return new StringBuffer().append("Image/").append(exn).toString();

        if (Text.matchWildCard(VIDEO_FILES, extn))
            return new StringBuffer().append("Video/").append(exn).toString();

        if (Text.matchWildCard(AUDIO_FILES, extn))
            return new StringBuffer().append("Audio/").append(exn).toString();

        if (exn.equals("eml"))
            return "message/rfc822";

        if (exn.equals("txt"))
            return "text/plain";

        if (exn.equals("htm") || exn.equals("html"))
            return "text/html";

        return new StringBuffer().append("Application/").append(exn).toString();
    }

    /**
     * Each backslash or double quote in the name is prefixed with a backslash so the quoted
     * filename stays intact. For example, a"b gives attachment;filename="a\"b".
     */
    private static String getContentDispFromFN(String filename) {
        return new StringBuffer().append("attachment;filename=\"")
                .append(filename.replaceAll("[\\\\\"]", "\\\\$0")).append("\"").toString();
    }

    /**
     * Patterns are tried in this order by getDate. Forms with a zone come before the same form
     * without one, so the zone is read when present. The first entry is also the output format of
     * getDateFormat.
     */
    private static SimpleDateFormat[] formats = {
            new SimpleDateFormat("EEE, d MMM yy HH:mm:ss Z"),
            new SimpleDateFormat("EEE, d MMM yy HH:mm:ss"),
            new SimpleDateFormat("EEE, d MMM yy HH:mm Z"),
            new SimpleDateFormat("EEE, d MMM yy HH:mm"),
            new SimpleDateFormat("d MMM yy HH:mm:ss Z"),
            new SimpleDateFormat("d MMM yy HH:mm:ss"),
            new SimpleDateFormat("d MMM yy HH:mm Z"),
            new SimpleDateFormat("d MMM yy HH:mm"), new SimpleDateFormat("d/M/yy HH:mm"),
            new SimpleDateFormat("EEE M/d/yyyy HH:mm"), new SimpleDateFormat("M/d/yy HH:mm:ss"),
            new SimpleDateFormat("EEE d MMM yy HH:mm:ss Z"),
            new SimpleDateFormat("EEE MMM d HH:mm:ss yy"),
            new SimpleDateFormat("EEE MMM d HH:mm:ss yy Z"),
            new SimpleDateFormat("EEE MMM d HH:mm:ss Z yy"),
            new SimpleDateFormat("EEE, MMM yyyy HH:mm:ss"),
            new SimpleDateFormat("EEE dd-MMM-yyyy HH:mm:ss"),
            new SimpleDateFormat("EEE, dd MMM yyyy HH.mm.ss Z"),
            new SimpleDateFormat("EEE MMM dd, yyyy"), new SimpleDateFormat("dd-MMM-yyyy"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm Z"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm"),
            new SimpleDateFormat("yyyy-MM-dd") };

    /**
     * Folding target for header lines in writeHeader.
     */
    public static final int BYTES_PER_LINE = 78;

    /**
     * Eight-space indent written at the start of each folded continuation line.
     */
    public static final byte[] SPACES = "        ".getBytes();

    protected static final byte[] COLON = ": ".getBytes();

    protected static final byte[] CRLF = "\r\n".getBytes();

    public static final String DATE = "Date";

    public static final String RECEIVED = "Received";


    /**
     * The name must be encodable as ASCII or an IOException is thrown. The value is taken as raw
     * ASCII if possible, otherwise as ISO-8859-1 or UTF-8 encoded-words. The value is then folded
     * at spaces near 78 bytes, and a warning is logged if the final line still exceeds 998 bytes.
     */
    public static synchronized void writeHeader(OutputStream out, String hname, String hvalue)
            throws IOException {
        if (mAsciiEncoder.canEncode(hname)) {
            byte[] name;
            {
                // Copies only the first limit() bytes, because the buffer's backing array can be
                // longer than the encoded result.
                ByteBuffer bb = mAsciiEncoder.encode(CharBuffer.wrap(hname));
                mAsciiEncoder.reset();
                name = new byte[bb.limit()];
                System.arraycopy(bb.array(), 0, name, 0, name.length);
            }

            byte[] value;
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

            // Names longer than 498 bytes are logged and rejected with an IOException.
            if (name.length > 498) {
                String emsg = new StringBuffer().append("header name too long: ").append(hname)
                        .toString();
                LOGGER.warning(emsg);
                throw new IOException(emsg);
            }

            // writing header
            out.write(name);
            out.write(COLON);
            int written = name.length + COLON.length;
            int toWrite = value.length;
            int pos = 0;

            // With "Subject", written is 9, so the limit stays 78. An 80-byte name gives written
            // 82, and the limit becomes 2*82+2 = 166, so the value still has room on the first
            // line.
            int effective_BYTES_PER_LINE = (BYTES_PER_LINE > written + 2) ? BYTES_PER_LINE
                    : (2 * written + 2);

            while (true) {
                if (written + toWrite <= effective_BYTES_PER_LINE)
                    break;
                // Searches backwards from the last byte that fits for a space. The index is below
                // value.length because toWrite exceeds the remaining room.
                int i = pos + effective_BYTES_PER_LINE - written;
                while ((i > pos) && (value[i] != ' '))
                    i--;

                // No space fits, so the search moves forward past the limit to the next space.
                // This lets the line run long rather than break a word.
                if (i == pos) { // no space found
                    i = pos + (effective_BYTES_PER_LINE - written) + 1;
                    while (i < value.length && value[i] != ' ')
                        i++;
                }

                // The break happens before the space, and that space starts the continuation after
                // the eight-space indent, so written restarts at 8. With a 100-byte value after
                // "Subject: ", the first line takes up to 69 value bytes.
                if (i < value.length && i >= 0 && value[i] == ' ') {
                    out.write(value, pos, i - pos);
                    out.write(CRLF);
                    pos = i;
                    toWrite = value.length - i;
                    written = SPACES.length;
                    out.write(SPACES);
                } else
                    break;
            }

            // Remaining bytes beyond the 998-byte line limit, counted after the current prefix.
            // The header is still written in full, and only a warning is logged.
            int beyondLineLimit = value.length - pos - (998 - written);
            if (beyondLineLimit > 0) {
                String valString = new String(value);
                String valStringClip = null;
                int cut = 25;
                // Values longer than 60 characters are shortened in the log to their first and
                // last 25 characters around "[...]".
                if (valString.length() > (cut * 2 + 10))
                    valStringClip = new StringBuffer().append(valString.substring(0, cut)).append(
                            "[...]").append(valString.substring(valString.length() - cut))
                            .toString();
                else
                    valStringClip = valString;

                LOGGER.warning(new StringBuffer().append("rfc822 required line length exceeded by ")
                        .append(beyondLineLimit).append(" bytes by header ").append(
                                new String(name)).append(":").append(valStringClip).toString());
            }

            out.write(value, pos, value.length - pos);
            out.write(CRLF);
        } else {
            String emsg = new StringBuffer().append("Cannot encode header name: ").append(hname)
                    .toString();

            LOGGER.warning(emsg);
            throw new IOException(emsg);
        }
    }

    /**
     * Encodes a header value as a sequence of base64 encoded-words in the given charset.
     */
    private static byte[] encode(CharsetEncoder e, String name, String value) throws IOException {
        // For ISO-8859-1 the prefix "=?ISO-8859-1?B?" is 15 bytes and the suffix is 3, so avail =
        // 57. That gives 57*3/4 = 42 base64-able bytes, or 42 characters at one byte per
        // character.
        value = value.trim();
        byte[] pre = new StringBuffer().append("=?").append(name).append("?B?").toString()
                .getBytes();
        byte[] post = "?= ".getBytes();
        int avail = 75 - pre.length - post.length;
        int maxChars = (int) (((avail * 3 / 4) / e.averageBytesPerChar()));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while (true) {
            String toEncode;

            // A long value is split at the last whitespace at or before maxChars, and that
            // whitespace character is dropped. If the only candidate is position 0 or none exists,
            // the whole remainder goes into one encoded-word regardless of length.
            if (value.length() > maxChars) {
                // try to decompose on white space
                int p = maxChars;
                while (p >= 0 && !Character.isWhitespace(value.charAt(p)))
                    p--;
                if (p > 0) {
                    toEncode = value.substring(0, p);
                    value = value.substring(p + 1); // strip white space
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
            // Only the first limit() bytes of the encoded buffer are base64-encoded. Each word
            // ends with "?= ", so consecutive words are space-separated.
            bos.write(Base64Encoder.encode(bb.array(), 0, bb.limit()));
            bos.write(post);

            if (value == null)
                break;
        }

        return bos.toByteArray();
    }

    /**
     * The boundary depends only on level, so parts at different nesting levels get distinct
     * boundaries.
     */
    public static String getUniqueBoundary(int level) {
        return new StringBuffer().append("Bloomba_eudora_importer_boundary_Part_").append(level)
                .toString();
    }
    
    /**
     * Returns the "attach" subdirectory only if it can be read, otherwise null.
     */
    static File findAttachDir(File eudoraDir) {
        File result = new File(eudoraDir, "attach");
        if (!result.canRead())
            result = null;
        return result;
    }
    
    /**
     * Tries the path as given first. Failing that, it looks in the attach directory for the file's
     * base name, so "C:\dir\a.doc" is looked up as "a.doc" there. Returns null if neither is
     * readable.
     */
    public static File getAttachmentFile(File mAttachDir, String path)
    {
    	File result = new File(path);
    	if (result.canRead())
        	return result;
    	
		if ( null != mAttachDir )  // is there an attach directory?
		{
		    // AttachPath uses windows style path delimeters, so switch them to unix format
		    path           = path.replace('\\', '/' );
		    
		    int    loc     = path.lastIndexOf('/');    // find last pathname
		    String name    = path.substring( loc + 1); // and get the name
		    
		    result = new File(mAttachDir, name); // see if the attachment is here
			if (result.canRead())
	        	return result;
		}
		return null;
    }  
    
    /**
     * All formats share one ParsePosition. A failed parse leaves its index at 0, so the next
     * pattern is tried. The first pattern that consumes any text wins, even if text remains after
     * it.
     */
    public static Date getDate(String dateStr) {
		Date date = null;        
        if (dateStr != null) {
			ParsePosition pos = new ParsePosition(0);
            for (int i = 0; i < formats.length; i++) {
                date = formats[i].parse(dateStr, pos);
                if (pos.getIndex() != 0) {
                	break;
                }
			}
			// Unparseable input is logged at info level and yields null. Null input returns null
			// without logging.
			if (pos.getIndex() == 0) {
				LOGGER.info(new StringBuffer().append("Bad date format ").append(dateStr).toString());
			}
			return date;
		}
        return date;
	}
    
    /**
     * Formats with the first pattern: day name, day, month, two-digit year, time and zone.
     */
    public static String getDateFormat(Date date) {
    	return formats[0].format(date);
    }
    
    
    static Class eudoraUtilsClass;

	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError so the static logger initialiser needs
	 * no checked-exception handling.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
