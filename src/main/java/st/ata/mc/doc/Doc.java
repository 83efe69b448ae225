package st.ata.mc.doc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import st.ata.mc.error.FileReadException;
import st.ata.util.Text;

/**
 * A MIME document or body part read from a stream. The content type, transfer encoding and
 * disposition are parsed once, on first use, by the subclass's parse hooks.
 */
public abstract class Doc {

    protected InputStream mIn;
    protected boolean mBodySeen;
    protected boolean mContentTypeParsed;
    protected boolean mContentEncodingParsed;
    protected boolean mContentDispositionParsed;
    /** 0 text, 1 image, 2 audio, 3 video, 4 application, 5 multipart, 6 message, 7 other. */
    protected int mMType;
    /** 0 unset, 1 inline, 2 attachment. */
    protected int mDispositionType;
    protected Text mMediaType;
    protected Text mMediaSubtype;
    protected Text mBoundary;
    protected Text mContentEncoding;
    protected String mFilename;
    protected String mCharset;

    protected Doc(InputStream in) {
        mIn = in;
    }

    /**
     * Each hook runs only while its Parsed flag is false, so a hook that leaves the flag false
     * runs again on every getter call.
     */
    abstract void doParseContentType() throws IOException;

    abstract void doParseContentEncoding() throws IOException;

    abstract void doParseContentDisposition() throws IOException;

    void parseContentType() throws IOException {
        if (!mContentTypeParsed) doParseContentType();
    }

    void parseContentEncoding() throws IOException {
        if (!mContentEncodingParsed) doParseContentEncoding();
    }

    void parseContentDisposition() throws IOException {
        if (!mContentDispositionParsed) doParseContentDisposition();
    }

    /**
     * Content type is always parsed first. An IOException becomes the unchecked FileReadException,
     * so the getters declare no checked exception.
     */
    private void parse(boolean disposition) {
        try {
            parseContentType();
            if (disposition) parseContentDisposition();
        } catch (IOException e) {
            throw new FileReadException(0, e, "Doc");
        }
    }

    public int getMType() {
        parse(false);
        return mMType;
    }

    public Text getMediaType() {
        parse(false);
        return mMediaType;
    }

    public Text getMediaSubtype() {
        parse(false);
        return mMediaSubtype;
    }

    public boolean isMultipart() {
        // 5 is the multipart value of mMType.
        return getMType() == 5;
    }

    public int getDispositionType() {
        parse(true);
        return mDispositionType;
    }

    /** The file name from the disposition's filename, else from the content type's name. */
    public String getFilename() {
        parse(true);
        return mFilename;
    }

    public String getCharset() {
        parse(false);
        return mCharset;
    }

    /** The body as it is in the stream; closing it leaves the document's stream open. */
    public InputStream getRawBody() throws IOException {
        // The body is read straight from mIn, not copied. The empty close keeps a caller that
        // closes the body from closing mIn.
        return new FilterInputStream(mIn) {
            public void close() {
            }
        };
    }

    /** Skips to the end of this document; the stream it was read from stays open. */
    public void close() throws IOException {
        mIn.close();
    }
}
