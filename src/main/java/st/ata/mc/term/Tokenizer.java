/*
 * Turns a parsed mail message (a CompoundDoc tree) or a single Text into a flat stream of Tokens
 * sent to a listener. Start tokens (type 1) and end tokens (type 2) bracket the document, its
 * doctype, objectid and collection, the header section, bodies and body parts, and term tokens
 * (type 3) come between them. Header values, part filenames and body streams are fed to a set of
 * byte-level state-machine recognizers, each enabled by a length-limit system property, and each
 * emits terms up to its own length limit. Streams are read in chunks into a shared buffer whose
 * carried-over tail lets recognizers finish terms that cross chunk boundaries; recognizers are
 * reset before each text and closed by the call marked last. The token, buffer and HTML stream are
 * instance fields reused across calls, so calls on one instance must not overlap.
 */
package st.ata.mc.term;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.doc.Doc;
import st.ata.mc.doc.DocStream;
import st.ata.mc.doc.Header;
import st.ata.mc.doc.HeaderIterator;
import st.ata.mc.doc.SimpleDoc;
import st.ata.mc.error.MailClientException;
import st.ata.util.Text;
import st.ata.util.X;

public class Tokenizer implements TokenizerConstants {
    private static final Logger LOGGER = Logger.getLogger(Tokenizer.class.getName());

    /**
     * System property key "<class name>.subtypeExclusions"; its value is a ';'-separated list that
     * replaces the default list below.
     */
    private static final String PROP_SUBTYPE_EXCLUSIONS = 
        new StringBuffer().append(Tokenizer.class.getName())
        .append(".subtypeExclusions").toString();

    /**
     * Application subtypes whose bodies are skipped; a part's media subtype string must match an
     * entry exactly, including case, to be excluded.
     */
    private static final String DEFAULT_SUBTYPE_EXCLUSIONS =
        "gz;gzip;gtar;zip;x-zip-compressed;x-bunzip2;x-bzip;x-bzip2;"
        +"x-compressed;x-compressed-tar;x-gtar;x-gunzip;x-gz;x-gzip;"
        +"x-gzip-compressed;x-stuffit;x-tar-gz;x-tgz;"
        +"pgp;pgp-encrypted;pgp-keys;pgp-signature;"
        +"x-pgp-message;x-pkcs12;x-pkcs7-certs;x-pkcs7-mime;"
        +"x-pkcs7-signature";
    
    /**
     * Any Throwable raised while building the exclusion set is kept here instead of failing class
     * loading; every constructor call then logs it and throws, so the failure shows at
     * construction.
     */
    private static final Throwable LOADING_ERROR;

    /**
     * Enabled recognizers in construction order; each range of bytes is run through every
     * recognizer in turn, so within one range the terms arrive grouped by recognizer, not in text
     * order.
     */
    protected Recognizer[] mRecognizers;

    /**
     * Number of bytes carried from the end of one read to the front of the next; with the default
     * limits it is 60, and it must not exceed PAGE_SIZE or the copy in tokenizeText goes out of
     * bounds.
     */
    private final int MAX_TERMLEN; // must match maximum termlen of all the recognizers

    /**
     * Wraps the caller's listener; structural tokens from this class and every term from the
     * recognizers go through this one object.
     */
    private final TokenListener mListener;

    /**
     * One Token is mutated and passed to every structural and metadata accept call, so the
     * listener receives the same object each time with new name and type.
     */
    private final Token mToken = new Token();

    // Reads land after the first page; the tail of each read is copied in
    // front of it so that terms can span consecutive reads.
    protected int PAGE_SIZE = 8192;
    /**
     * With the first page reserved for carried bytes, each read can fill up to two pages, from
     * index PAGE_SIZE to the end.
     */
    protected byte[] TT_BUF = new byte[PAGE_SIZE*3];

    private static final HashSet subtypeExclusions = new HashSet();

    /**
     * Header names skipped only in the top-level HEADER section; matching is exact and
     * case-sensitive against the header name's string form.
     */
    static final HashSet blacklistedHeaders;
    
    static {
        Throwable loadingError = null;
        
        try {
            String exclusionList = System.getProperty(PROP_SUBTYPE_EXCLUSIONS, DEFAULT_SUBTYPE_EXCLUSIONS);

            LOGGER.info(new StringBuffer().append("Subtype exclusion list:")
                    .append(exclusionList).toString());
            
            // Each ';'-separated entry becomes one set member; String.split drops trailing empty
            // entries, so a trailing ';' adds nothing.
            String[] exclusions = exclusionList.split(";");
            
            for (int i=0; i<exclusions.length; i++) {
                subtypeExclusions.add(exclusions[i]);
            }
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE,"Error initializing tokenizer",t); 
            loadingError = t;
        }
        
        LOADING_ERROR = loadingError;
        
        blacklistedHeaders = new HashSet();
        // The property is ':'-separated; with the default, Received, Message-Id and Date headers
        // are left out of the top-level header tokens.
        String blacklistedHeadersProp = System.getProperty("st.ata.mc.term.Tokenizer.blacklistedHeaders", "Received:Message-Id:Date");
        StringTokenizer headerTokens = new StringTokenizer(blacklistedHeadersProp,":");
        while (headerTokens.hasMoreTokens()) {
            String header = headerTokens.nextToken();
            blacklistedHeaders.add(header);
        }
    }
    
    private static final String CLASSNAME = Tokenizer.class.getName();

    /**
     * Each length limit comes from the system property "<class name>.<NAME>" with the default
     * shown; a value of 0 or less leaves that recognizer out, so by default only simple-address
     * (60), alphanumeric (20) and identifier (60) recognizers run.
     */
    private static final int ALPHA_NUMERIC_LEN_MAX =
        Integer.getInteger(new StringBuffer().append(CLASSNAME)
                .append(".ALPHA_NUMERIC_LEN_MAX").toString(), 20);

    private static final int SIMPLE_ADDRESS_LEN_MAX = 
        Integer.getInteger(new StringBuffer().append(CLASSNAME)
                .append(".SIMPLE_ADDRESS_LEN_MAX").toString(), 60);

    private static final int ALPHA_LEN_MAX = 
        Integer.getInteger(new StringBuffer().append(CLASSNAME)
                .append(".ALPHA_LEN_MAX").toString(), 0);

    private static final int NUMERIC_LEN_MAX =
        Integer.getInteger(new StringBuffer().append(CLASSNAME)
                .append(".NUMERIC_LEN_MAX").toString(), 0);

    private static final int ADDRESS_LEN_MAX =
        Integer.getInteger(new StringBuffer().append(CLASSNAME)
                .append(".ADDRESS_LEN_MAX").toString(), 0);

    private static final int NUMBER_LEN_MAX =
        Integer.getInteger(new StringBuffer().append(CLASSNAME)
                .append(".NUMBER_LEN_MAX").toString(), 0);

    private static final int IDENTIFIER_LEN_MAX =
        Integer.getInteger(new StringBuffer().append(CLASSNAME)
                .append(".IDENTIFIER_LEN_MAX").toString(), 60);

    static {
        LOGGER.info(new StringBuffer()
            .append("Max ALPHA_NUMERIC tokenizer length = ")
            .append(ALPHA_NUMERIC_LEN_MAX).toString());

        LOGGER.info(new StringBuffer()
                .append("Max SIMPLE_ADDRESS tokenizer length = ")
                .append(SIMPLE_ADDRESS_LEN_MAX).toString());

        LOGGER.info(new StringBuffer()
                .append("Max ALPHA tokenizer length = ")
                .append(ALPHA_LEN_MAX).toString());

        LOGGER.info(new StringBuffer()
                .append("Max NUMERIC tokenizer length = ")
                .append(NUMERIC_LEN_MAX).toString());

        LOGGER.info(new StringBuffer()
                .append("Max ADDRESS tokenizer length = ")
                .append(ADDRESS_LEN_MAX).toString());

        LOGGER.info(new StringBuffer()
                .append("Max NUMBER tokenizer length = ")
                .append(NUMBER_LEN_MAX).toString());

        LOGGER.info(new StringBuffer()
                .append("Max IDENTIFIER tokenizer length = ")
                .append(IDENTIFIER_LEN_MAX).toString());
    }

    /**
     * A single tag-stripping stream reused for every HTML part; tokenizeHtml points it at the new
     * part's body before use.
     */
    private final HTML2TextInputStream mH2T = new HTML2TextInputStream();
    
    public Tokenizer(TokenListener aListener)  {
        // Construction fails while the static exclusion list could not be built, so no instance
        // works with a half-initialized exclusion set.
        if (LOADING_ERROR != null) {
            LOGGER.log(Level.SEVERE,"Error initializing tokenizer", LOADING_ERROR); 
            throw new MailClientException(0, "Error initializing tokenizer", LOADING_ERROR);
        }
        
        mListener = new DigitTokenListener(aListener);

        // Recognizers are added in a fixed order, which sets the order in which each range is run
        // through them and so the order of terms within a range.
        ArrayList recognizers = new ArrayList();

        if (ALPHA_LEN_MAX > 0) {
            recognizers.add(new AlphaRecognizer());
        }

        if (NUMERIC_LEN_MAX > 0) {
            recognizers.add(new NumericRecognizer());
        }

        if (SIMPLE_ADDRESS_LEN_MAX > 0) {
            recognizers.add(new SimpleAddressRecognizer());
        }

        if (ALPHA_NUMERIC_LEN_MAX > 0) {
            recognizers.add(new AlphaNumericRecognizer());
        }

        if (ADDRESS_LEN_MAX > 0) {
            recognizers.add(new AddressRecognizer());
        }

        if (NUMBER_LEN_MAX > 0) {
            recognizers.add(new NumberRecognizer());
        }

        if (IDENTIFIER_LEN_MAX > 0) {
            recognizers.add(new IdentifierRecognizer());
        }

        this.mRecognizers = (Recognizer[])recognizers.toArray(new Recognizer[0]);

        X.check(mRecognizers.length > 0);

        // MAX_TERMLEN is the largest limit, so the carried tail is long enough for the longest
        // term any recognizer may still emit; with defaults max(60, 20, 60) = 60.
        int max = 0;
        for (int i=0; i < mRecognizers.length; i++) {
            mRecognizers[i].setListener(mListener);
            if (mRecognizers[i].getMaxTermlen() > max) {
                max = mRecognizers[i].getMaxTermlen();
            }
        }
        
        MAX_TERMLEN = max;
    }

    private static final boolean isAlphaOrDigit(byte b) {
        return isAlpha(b) || isDigit(b);
    }

    private static final boolean isAlpha(byte b) {
        return (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z');
    }

    private static final boolean isDigit(byte b) {
        return b >= '0' && b <= '9';
    }

    /**
     * Emits DOCUMENT start carrying docid in field2, then DOCTYPE, OBJECTID and COLLECTION each as
     * a start, term and end triple, then the message tree from depth 0, then DOCUMENT end.
     */
    public final void tokenize(CompoundDoc doc,
    String docid,
    String doctype,
    String objectid,
    String collection
    ) throws IOException {

        mToken.field2 = docid;
        emitStartToken(DOCUMENT);

        // Cleared right after the DOCUMENT start so that no later token carries the document id or
        // field1.
        mToken.field2 = null;
        mToken.field1 = null;


        emitStartToken(DOCTYPE);
        // Metadata values are emitted whole as one term (type 3), without passing through the
        // recognizers, so they are not split or length-limited.
        mToken.name = new Text(doctype);
        mToken.type = 3;
        mListener.accept(mToken);
        emitEndToken(DOCTYPE);


        emitStartToken(OBJECTID);
        mToken.name = new Text(objectid);
        mToken.type = 3;
        mListener.accept(mToken);
        emitEndToken(OBJECTID);


        emitStartToken(COLLECTION);
        mToken.name = new Text(collection);
        mToken.type = 3;
        mListener.accept(mToken);
        emitEndToken(COLLECTION);


        // Depth 0 here makes the top-level compound call tokenizeHeaders with depth 1, which
        // selects the named-header branch.
        _tokenize(doc, 0);
        emitEndToken(DOCUMENT);
    }

    /**
     * At depth 1 (the top-level message) each non-blacklisted header is wrapped in start and end
     * tokens named by the header; at deeper levels, reached for nested compound parts at depth 3,
     * 5 and so on, all header values are tokenized inside one BODY section with no names.
     */
    private final void tokenizeHeaders(CompoundDoc aCompoundDoc, int depth)
    throws IOException {
        if (depth == 1) {
            emitStartToken(HEADER);
            HeaderIterator hit = aCompoundDoc.getHeaders();
            while (hit.hasNext()) {
                Header hdr = hit.nextHeader();
                if (blacklistedHeaders.contains(hdr.name.toString())) {
                    continue;
                }
                emitStartToken(hdr.name);
                // Each header value is tokenized as a complete text with isLast set, so no term
                // can span two headers.
                tokenizeText(new Text(hdr.getValue()));
                emitEndToken(hdr.name);
            }
            emitEndToken(HEADER);
        } else {
            emitStartToken(BODY);
            HeaderIterator hit = aCompoundDoc.getHeaders();
            while (hit.hasNext()) {
                Header hdr = hit.nextHeader();
                tokenizeText(new Text(hdr.getValue()));
            }
            emitEndToken(BODY);
        }
    }

    /**
     * Walks the body parts in stream order; nested compounds recurse with depth+1, and other Doc
     * kinds that are neither compound nor simple are skipped.
     */
    private final void tokenizeBody(CompoundDoc aCompoundDoc, int depth)
    throws IOException {
        emitStartToken(BODY);
        DocStream it = aCompoundDoc.getBodyParts();
        Doc doc;
        while ((doc = it.nextDoc()) != null) {
            if (doc instanceof CompoundDoc) {
                _tokenize((CompoundDoc)doc, depth+1);
            } else if (doc instanceof SimpleDoc) {
                // The filename comes from the enclosing compound doc, not the simple part, and is
                // tokenized once before each simple part it contains.
                String filename = aCompoundDoc.getFilename();
                if (filename != null) {
                    tokenizeText(new Text(filename));
                }
                _tokenize((SimpleDoc)doc, depth+1);
            }
        }
        emitEndToken(BODY);
    }

    private void _tokenize(SimpleDoc aSimpleDoc, int depth)
    throws IOException {
        final int mType = aSimpleDoc.getMType();

        // Types 1, 2 and 3 produce no terms; the part contributes nothing inside the surrounding
        // BODY.
        switch (mType) {
        case 1:
        case 2:
        case 3:
        break;

        case 0: // text
            {
                Text subType = aSimpleDoc.getMediaSubtype();
                if (subType.equals(PLAIN)) {
                    tokenizePlain(aSimpleDoc.getBody());
                } else if (subType.equals(HTML)) {
                    tokenizeHtml(aSimpleDoc.getBody());
                } else if (subType.equals(new Text("calendar"))) {
                    tokenizePlain(aSimpleDoc.getBody());
                }
            }
        break;

        case 4: // application, unless the subtype is excluded
            {
                Text subType = aSimpleDoc.getMediaSubtype();
                // The exclusion set holds Strings, so the subtype is converted with toString
                // before the lookup.
                if (!Tokenizer.subtypeExclusions.contains(subType.toString())) {
                    tokenizeBinary(aSimpleDoc.getBody());
                } else {
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.finer(new StringBuffer().
                            append("Tokenizer ignoring subtype:").
                            append(subType.toString()).toString());
                    }
                }
            }
        break;

        default:
            // Any type not handled above is tokenized as raw bytes, the same path as plain text.
            tokenizeBinary(aSimpleDoc.getBody());
        break;
        }
    }

    private final void _tokenize(CompoundDoc aCompoundDoc, int depth)
    throws IOException {
        emitStartToken(BODYPART);
        tokenizeHeaders(aCompoundDoc, depth+1);
        tokenizeBody(aCompoundDoc, depth+1);
        emitEndToken(BODYPART);
    }

    private final void tokenizePlain(InputStream in) throws IOException {
        tokenizeText(in);
    }

    private final void tokenizeBinary(InputStream in) throws IOException {
        tokenizeText(in);
    }

    /**
     * The part's stream is wrapped by the shared tag-stripping stream, which blanks tags to spaces
     * so markup bytes cannot join words.
     */
    private final void tokenizeHtml(InputStream in) throws IOException {
        mH2T.reset(in);
        tokenizeText(mH2T);
    }

    /**
     * Each read is tokenized with isLast false; after it, the last MAX_TERMLEN bytes are copied to
     * just before PAGE_SIZE, so a recognizer holding an unfinished term can address its start
     * there on the next call. Example with a 20-byte limit: a read of 100 bytes ends with "hello"
     * at 8287..8292; the recognizer stores 5, the copy moves it to 8187..8192, and the next call's
     * start 8192 minus 5 points back at 'h'.
     */
    private final void tokenizeText(InputStream in) throws IOException {
        int read;
        resetRecognizers();
        
        // The loop stops when read returns 0 or -1; a read shorter than MAX_TERMLEN still works
        // because the copy then also moves older carried bytes, which arraycopy handles for
        // overlapping ranges.
        while ((read = in.read(TT_BUF, PAGE_SIZE, TT_BUF.length-PAGE_SIZE)) > 0) {
            int end = PAGE_SIZE + read;
            _tokenize(TT_BUF, PAGE_SIZE, end, false);
            System.arraycopy(TT_BUF,end-MAX_TERMLEN,TT_BUF,PAGE_SIZE-MAX_TERMLEN,MAX_TERMLEN);
        }

        // A final call over the empty range PAGE_SIZE..PAGE_SIZE with isLast set flushes any term
        // still open at the end of the stream, reading it from the carried tail, and closes every
        // recognizer.
        int end = PAGE_SIZE;
        _tokenize(TT_BUF, PAGE_SIZE, end, true);

    }

    /**
     * Emits the terms of {@code txt} as the text of a document gives them, for a query's words.
     */
    public final void tokenize(Text txt) throws IOException {
        tokenizeText(txt);
    }

    /**
     * Query text is handled as one complete range, so terms are produced by the same recognizers
     * as document text, with no carried bytes.
     */
    private final void tokenizeText(Text txt) throws IOException {
        resetRecognizers();
        _tokenize(txt.buf, txt.start, txt.end, true);
    }

    /**
     * Runs the same range through every recognizer in turn; each keeps its own state, so they may
     * find overlapping terms in the same bytes.
     */
    private final void _tokenize(
            final byte[] aBuf,
            final int start,
            final int end,
            final boolean isLast
            ) throws IOException {
        for (int i=0; i < mRecognizers.length; i++) {
            mRecognizers[i].tokenize(aBuf, start, end, isLast);
        }
    }

    /**
     * Must run before each new text: it opens every recognizer and clears any term pending from a
     * previous text.
     */
    private void resetRecognizers() {
        for (int i=0; i < mRecognizers.length; i++) {
            mRecognizers[i].reset();
        }
    }

    private final void emitStartToken(Text name) throws IOException {
        mToken.name = name;
        mToken.type = 1;
        mListener.accept(mToken);
    }

    private final void emitEndToken(Text name) throws IOException {
        mToken.name = name;
        mToken.type = 2;
        mListener.accept(mToken);
    }

    /**
     * Base for the byte-level state machines; a subclass keeps a pending term start across calls
     * and emits terms through its own Token and Text, which are reused for every term it emits.
     */
    static abstract class Recognizer {
        Token mToken = new Token();
        Text mTerm = new Text();
        /**
         * Starts closed, and subclass tokenize methods assert it is open, so with assertions on,
         * tokenize fails unless reset ran first and after a call with isLast set.
         */
        private boolean mIsClosed = true;
        protected TokenListener mListener;

        protected void setListener(TokenListener listener) {
            mListener = listener;
        }
        
        /**
         * Points the reused Text at aBuf[start, end) and sends it as a term token (type 3) to the
         * listener.
         */
        protected void emitTermToken(
                final byte[] aBuf,
                final int start,
                final int end
                ) throws IOException {

            mTerm.assign(aBuf, start, end);

            mToken.name = mTerm;
            mToken.type = 3;
            mListener.accept(mToken);
        }

        protected boolean isClosed() {
            return this.mIsClosed;
        }

        protected void close() {
            mIsClosed = true;
        }

        public void reset() {
            mIsClosed = false;
        }

        public abstract int getMaxTermlen();
        public abstract void tokenize(
                final byte[] aBuf, 
                final int start, 
                final int end, 
                final boolean isLast
                ) throws IOException;
    }

    /**
     * Emits runs of ASCII letters no longer than ALPHA_LEN_MAX; for "ab1 cd" at the end of a text
     * it emits "ab" when '1' ends the run and "cd" at the flush.
     */
    private static class AlphaRecognizer extends Recognizer {

        private static final int S_NONE         = 1;
        private static final int S_ALPHA        = 2;
        
        // state
        private int state;
        /**
         * Inside the loop, the buffer index where the current run began; between calls, the run's
         * length so far measured back from the previous end, capped at the limit plus one.
         */
        private int tkStart;

        public int getMaxTermlen() {
            return ALPHA_LEN_MAX;
        }
        
        public void reset() {
            super.reset();
            this.state = S_NONE;
            this.tkStart = 0;
        }

        public void tokenize(
        final byte[] aBuf, 
        final int start, 
        final int end, 
        final boolean isLast
        ) throws IOException {

            assert !isClosed();

            // Turns the stored length back into an index in the new range; the carried tail puts
            // the run's earlier bytes just before start.
            tkStart = start - this.tkStart;

            for (int i=start, newState=S_NONE; i < end; i++) {
                newState = isAlpha(aBuf[i]) ? S_ALPHA : S_NONE;

                if (newState != this.state) {
                    if (this.state == S_ALPHA) {
                        // Runs longer than the limit are dropped whole, not truncated.
                        if (i - this.tkStart <= ALPHA_LEN_MAX) {
                            emitTermToken(aBuf, tkStart, i);
                        }
                    }
                    this.state = newState;
                    this.tkStart = i;
                }
            }

            if (isLast) {
                if (this.state == S_ALPHA) {
                    if (end - this.tkStart <= ALPHA_LEN_MAX) {
                        emitTermToken(aBuf, tkStart, end);
                    }
                }
                close();
            } 
            
            // Stores the open run's length instead of its index; capping at limit+1 keeps the
            // restored index inside the buffer, and a capped run stays too long to be emitted.
            if (this.state == S_NONE) {
                tkStart = 0;
            } else {
                tkStart = end - this.tkStart;
                if (tkStart > ALPHA_LEN_MAX) {
                    tkStart = ALPHA_LEN_MAX+1;
                }
            }
        }
    }

    /**
     * Same scheme as the letter recognizer, for runs of ASCII digits no longer than
     * NUMERIC_LEN_MAX.
     */
    private static class NumericRecognizer extends Recognizer {

        private static final int S_NONE         = 1;
        private static final int S_DIGIT        = 2;
        
        // state
        private int state;
        private int tkStart;

        public int getMaxTermlen() {
            return NUMERIC_LEN_MAX;
        }
        
        public void reset() {
            super.reset();
            this.state = S_NONE;
            this.tkStart = 0;
        }

        public void tokenize(
        final byte[] aBuf, 
        final int start, 
        final int end, 
        final boolean isLast
        ) throws IOException {

            assert !isClosed();

            tkStart = start - this.tkStart;

            for (int i=start, newState=S_NONE; i < end; i++) {
                newState = isDigit(aBuf[i]) ? S_DIGIT : S_NONE;

                if (newState != this.state) {
                    if (this.state == S_DIGIT) {
                        if (i - this.tkStart <= NUMERIC_LEN_MAX) {
                            emitTermToken(aBuf, tkStart, i);
                        }
                    }
                    this.state = newState;
                    this.tkStart = i;
                }
            }
            if (isLast) {
                if (this.state == S_DIGIT) {
                    if (end - this.tkStart <= NUMERIC_LEN_MAX) {
                        emitTermToken(aBuf, tkStart, end);
                    }
                }
                close();
            } 
            if (this.state == S_NONE) {
                tkStart = 0;
            } else {
                tkStart = end - this.tkStart;
                if (tkStart > NUMERIC_LEN_MAX) {
                    tkStart = NUMERIC_LEN_MAX+1;
                }
            }
        }
    }
    
    /**
     * Emits runs of ASCII letters and digits; "abc-12" gives "abc" and "12", and the run limit is
     * the fixed 20 below, with the property only deciding whether this recognizer is created.
     */
    private static class AlphaNumericRecognizer extends Recognizer {

        public static final int MAX_TERMLEN = 20;

        private static final int S_NONE         = 1;
        private static final int S_DIGIT_ALPHA  = 2;
        
        // state
        private int state;
        private int tkStart;

        public int getMaxTermlen() {
            return MAX_TERMLEN;
        }
        
        public void reset() {
            super.reset();
            this.state = S_NONE;
            this.tkStart = 0;
        }

        public void tokenize(
        final byte[] aBuf, 
        final int start, 
        final int end, 
        final boolean isLast
        ) throws IOException {
            assert !isClosed();

            tkStart = start - this.tkStart;

            for (int i=start, newState=S_NONE; i < end; i++) {
                newState = isAlphaOrDigit(aBuf[i]) ? S_DIGIT_ALPHA : S_NONE;

                if (newState != state) {
                    if (this.state == S_DIGIT_ALPHA) {
                        if (i - this.tkStart <= MAX_TERMLEN) {
                            emitTermToken(aBuf, this.tkStart, i);
                        }
                    }
                    this.state = newState;
                    this.tkStart = i;
                }
            }
            if (isLast) {
                if (this.state == S_DIGIT_ALPHA) {
                    if (end - this.tkStart <= MAX_TERMLEN) {
                        emitTermToken(aBuf, this.tkStart, end);
                    }
                }
                close();
            } 
            if (this.state == S_NONE) {
                tkStart = 0;
            } else {
                tkStart = end - this.tkStart;
                if (tkStart > MAX_TERMLEN) {
                    tkStart = MAX_TERMLEN+1;
                }
            }
        }
    }
    
    /**
     * Recognizes addresses whose local part is letters and digits with inner '-' and '.', then
     * '@', then a domain starting with a letter or digit and continuing with letters, digits, '-',
     * '.' or '_'. A term is emitted only when the last byte was a letter or digit after at least
     * two domain bytes: "joe@ab " emits "joe@ab", while "joe@a " and "joe@ab. " emit nothing
     * rather than a trimmed form.
     */
    private static class SimpleAddressRecognizer extends Recognizer {

        private static final int S_NONE         = 1;
        private static final int S_ATEXT        = 2;
        private static final int S_DOT          = 3;
        private static final int S_AT           = 4;
        private static final int S_FIRST_ID     = 5;
        private static final int S_VALID_END    = 6;
        private static final int S_KNOWN_SYMBL  = 7;
        
        // state
        private int state;
        private int tkStart;
        
        public int getMaxTermlen() {
            return SIMPLE_ADDRESS_LEN_MAX;
        }

        public void reset() {
            super.reset();
            this.state = S_NONE;
            this.tkStart = 0;
        }

        public void tokenize(
        final byte[] aBuf,
        final int start,
        final int end,
        final boolean isLast
        ) throws IOException {

            int newState;
            assert !isClosed();

            tkStart = start - this.tkStart;

            for (int i=start; i < end; i++) {
                // A '.' in the local part must be followed by a letter or digit; "a..b" ends at
                // the second '.' and restarts at 'b'.
                if ((state == S_NONE || state == S_ATEXT || state == S_DOT) && isAlphaOrDigit(aBuf[i])) {
                    newState = S_ATEXT;
                } else if (state == S_ATEXT && aBuf[i] == '-') {
                    newState = S_ATEXT;
                } else if (state == S_ATEXT && aBuf[i] == '.') {
                    newState = S_DOT;
                } else if (state == S_ATEXT && aBuf[i] == '@') {
                    newState = S_AT;
                } else if (state == S_AT && isAlphaOrDigit(aBuf[i])) {
                    newState = S_FIRST_ID;
                } else if ((state == S_FIRST_ID || state == S_VALID_END || state == S_KNOWN_SYMBL)) {
                    if (isAlphaOrDigit(aBuf[i])) {
                        newState = S_VALID_END;
                    } else if (aBuf[i]  == '-' || aBuf[i]  == '.' || aBuf[i]  == '_') {
                        newState = S_KNOWN_SYMBL;
                    } else {
                        newState = S_NONE;
                    }
                } else {
                    /* any other character ends the address token */
                    newState = S_NONE;
                }
                    
                if (newState == S_NONE) {
                    // Only S_VALID_END can emit, so local-part words with no '@' never produce
                    // terms here.
                    if (this.state == S_VALID_END && i - this.tkStart <= SIMPLE_ADDRESS_LEN_MAX) {
                        emitTermToken(aBuf, tkStart, i);
                    }
                } else if (this.state == S_NONE && newState == S_ATEXT) {
                    this.tkStart = i;
                }
                this.state = newState;
            }
            if (isLast) {
                if (this.state == S_VALID_END && end - this.tkStart <= SIMPLE_ADDRESS_LEN_MAX) {
                    emitTermToken(aBuf, tkStart, end);
                }
                close();
            }
            if (this.state == S_NONE) {
                tkStart = 0;
            } else {
                tkStart = end - this.tkStart;
                if (tkStart > SIMPLE_ADDRESS_LEN_MAX) {
                    tkStart = SIMPLE_ADDRESS_LEN_MAX+1;
                }
            }
        }
    }
    
    /**
     * Like the simple address recognizer, but the local part accepts any byte from aText, and '$'
     * also counts as a valid final domain byte; "a+b@x$y " is emitted whole.
     */
    private static class AddressRecognizer extends Recognizer {

        private static final int S_NONE         = 1;
        private static final int S_ATEXT        = 2;
        private static final int S_DOT          = 3;
        private static final int S_AT           = 4;
        private static final int S_FIRST_ID     = 5;
        private static final int S_VALID_END    = 6;
        private static final int S_KNOWN_SYMBL  = 7;
        
        // state
        private int state;
        private int tkStart;
        
        public int getMaxTermlen() {
            return ADDRESS_LEN_MAX;
        }

        public void reset() {
            super.reset();
            this.state = S_NONE;
            this.tkStart = 0;
        }

        public void tokenize(
        final byte[] aBuf,
        final int start,
        final int end,
        final boolean isLast
        ) throws IOException {
            assert !isClosed();

            int newState;
            tkStart = start - this.tkStart;

            for (int i=start; i<end; i++) {
                if ((state == S_NONE || state == S_ATEXT || state == S_DOT) && aText(aBuf[i])) {
                    newState = S_ATEXT;
                } else if (state == S_ATEXT && aBuf[i] == '.') {
                    newState = S_DOT;
                } else if (state == S_ATEXT && aBuf[i] == '@') {
                    newState = S_AT;
                } else if (state == S_AT && isAlphaOrDigit(aBuf[i])) {
                    newState = S_FIRST_ID;
                } else if ((state == S_FIRST_ID || state == S_VALID_END || state == S_KNOWN_SYMBL)) {
                    if (isAlphaOrDigit(aBuf[i])) {
                        newState = S_VALID_END;
                    } else if (aBuf[i]  == '-' || aBuf[i]  == '.' || aBuf[i]  == '_') {
                        newState = S_KNOWN_SYMBL;
                    } else if (aBuf[i] == '$') {
                        newState = S_VALID_END;
                    } else {
                        /* any other character ends the address token */
                        newState = S_NONE;
                    }
                } else {
                    newState = S_NONE;
                }
                if (newState == S_NONE) {
                    if (this.state == S_VALID_END && i - this.tkStart <= ADDRESS_LEN_MAX) {
                        emitTermToken(aBuf, tkStart, i);
                    }
                } else if (this.state == S_NONE && newState == S_ATEXT) {
                    this.tkStart = i;
                }
                this.state = newState;
            }
            if (isLast) {
                if (this.state == S_VALID_END && end - this.tkStart <= ADDRESS_LEN_MAX) {
                    emitTermToken(aBuf, tkStart, end);
                }
                close();
            }
            if (this.state == S_NONE) {
                tkStart = 0;
            } else {
                tkStart = end - this.tkStart;
                if (tkStart > ADDRESS_LEN_MAX) {
                    tkStart = ADDRESS_LEN_MAX+1;
                }
            }
        }

        /**
         * Letters, digits and the listed symbols, which are the atext characters of RFC 5322
         * address syntax.
         */
        private boolean aText(byte c) {
            if (isAlphaOrDigit(c) || c == '!' || c == '#' || c == '$' || c == '%'
                    || c == '&' || c == '\'' || c == '*' || c == '+' || c == '-'
                    || c == '/' || c == '=' || c == '?' || c == '^' || c == '_'
                    || c == '`' || c == '{' || c == '|' || c == '}' || c == '~') {
                return true;
            } 
            return false;
        }
    }

    /**
     * Recognizes an optional sign, an optional '$', digits and an optional trailing '%'. A term is
     * emitted only if it began with a sign or '$', or ends with '%': "-42", "$5" and "42%" are
     * emitted, while "42" and "5-3" give nothing, since a '-' after digits ends the number instead
     * of starting a new one.
     */
    private static class NumberRecognizer extends Recognizer {

        private static final int S_NONE         = 1;
        private static final int S_SIGN         = 2;
        private static final int S_DOLLAR       = 3;
        private static final int S_DIGIT        = 4;
        private static final int S_PERCENT      = 5;
        
        // state
        private int state;
        private boolean isSimple;
        private int tkStart;

        public int getMaxTermlen() {
            return NUMBER_LEN_MAX;
        }

        public void reset() {
            super.reset();
            this.state = S_NONE;
            this.tkStart = 0;
        }

        public void tokenize(
        final byte[] aBuf,
        final int start,
        final int end,
        final boolean isLast
        ) throws IOException {
            assert !isClosed();

            int newState;
            tkStart = start - this.tkStart;

            for (int i=start; i<end; i++) {
                if ((state == S_NONE || state == S_SIGN || state == S_DOLLAR || state == S_DIGIT) && isDigit(aBuf[i])) {
                    newState = S_DIGIT;
                } else if (state == S_NONE && (aBuf[i] == '-' || aBuf[i] == '+')) {
                    newState = S_SIGN;
                } else if ((state == S_NONE || state == S_SIGN) && aBuf[i] == '$') {
                    newState = S_DOLLAR;
                } else if (state == S_DIGIT && aBuf[i] == '%') {
                    newState = S_PERCENT;
                } else {
                    /* anything else ends the number token */
                    newState = S_NONE;
                }
                if (newState == S_NONE) {
                    // The minimum of 2 bytes is met by every state that can reach here, since a
                    // sign or '$' or a trailing '%' adds a byte to at least one digit.
                    if (((state == S_DIGIT && !isSimple) || state == S_PERCENT)
                            && i - this.tkStart >= 2 && i - this.tkStart <= NUMBER_LEN_MAX) {
                        emitTermToken(aBuf, tkStart, i);
                    }
                } else if (this.state == S_NONE && (newState == S_SIGN || newState == S_DOLLAR ||  newState == S_DIGIT)) {
                    this.tkStart = i;
                    // isSimple marks a number that began with a digit, which is emitted only if it
                    // later ends in '%'.
                    if (newState == S_DIGIT) {
                        isSimple = true;
                    } else {
                        isSimple = false;
                    }
                }
                this.state = newState;
            }
            if (isLast) {
                if (((this.state == S_DIGIT && !isSimple) || this.state == S_PERCENT) && end - this.tkStart >= 2 && end - this.tkStart <= NUMBER_LEN_MAX) {
                    emitTermToken(aBuf, tkStart, end);
                }
                close();
            }
            if (this.state == S_NONE) {
                tkStart = 0;
            } else {
                tkStart = end - this.tkStart;
                if (tkStart > NUMBER_LEN_MAX) {
                    tkStart = NUMBER_LEN_MAX+1;
                }
            }
        }
    }

    /**
     * Recognizes runs that start with a letter or digit and continue with letters, digits, '-',
     * '.', '_' or '$'. A term is emitted only if it contains one of those symbols and ends in a
     * letter, digit or '$': "foo.bar" and "a$" are emitted, while "foo" and "foo." are not.
     */
    private static class IdentifierRecognizer extends Recognizer {

        private static final int S_NONE         = 1;
        private static final int S_FIRST_ID     = 2;
        private static final int S_VALID_END    = 3;
        private static final int S_KNOWN_SYMBL  = 4;
        
        // state
        private int state;
        private boolean isSimple;
        private int tkStart;

        public int getMaxTermlen() {
            return IDENTIFIER_LEN_MAX;
        }

        public void reset() {
            super.reset();
            this.state = S_NONE;
            this.tkStart = 0;
        }

        public void tokenize(
        final byte[] aBuf,
        final int start,
        final int end,
        final boolean isLast
        ) throws IOException {
            assert !isClosed();

            int newState;
            tkStart = start - this.tkStart;

            for (int i=start; i<end; i++) {
                if (isAlphaOrDigit(aBuf[i])) {
                    if (state == S_NONE) {
                        newState = S_FIRST_ID;
                    } else {
                        newState = S_VALID_END;
                    }
                } else if (state != S_NONE && (aBuf[i]  == '-' || aBuf[i]  == '.' || aBuf[i]  == '_')) {
                    newState = S_KNOWN_SYMBL;
                    isSimple = false;
                } else if (state != S_NONE && aBuf[i] == '$') {
                    newState = S_VALID_END;
                    isSimple = false;
                } else {
                    newState = S_NONE;
                }
                if (newState == S_NONE) {
                    // Runs of letters and digits only keep isSimple true and are not emitted here,
                    // leaving them to the other recognizers.
                    if (state == S_VALID_END && !isSimple && i - this.tkStart <= IDENTIFIER_LEN_MAX) {
                        emitTermToken(aBuf, tkStart, i);
                    }
                } else if (state == S_NONE && newState == S_FIRST_ID) {
                    this.tkStart = i;
                    isSimple = true;
                }
                state = newState;
            }
            if (isLast) {
                if (state == S_VALID_END && !isSimple && end - this.tkStart <= IDENTIFIER_LEN_MAX) {
                    emitTermToken(aBuf, tkStart, end);
                }
                close();
            }
            if (state == S_NONE) {
                tkStart = 0;
            } else {
                tkStart = end - this.tkStart;
                if (tkStart > IDENTIFIER_LEN_MAX) {
                    tkStart = IDENTIFIER_LEN_MAX+1;
                }
            }
        }
    }

    /**
     * Input stream that replaces each byte from '<' through the next '>' with a space, keeping
     * length and offsets unchanged; "a<b>c" reads as "a   c". The open-tag flag lasts across
     * reads, so a tag split between two reads is still blanked.
     */
    private static class HTML2TextInputStream extends InputStream {

        private InputStream in;
        private boolean inTag;

        public void reset(InputStream in) {
            this.in = in;
            this.inTag = false;
        }

        /**
         * Reads one byte and passes it through the same tag filter, so single-byte and bulk reads
         * share the open-tag state.
         */
        public int read() throws IOException {
            int c = in.read();
            if (c == -1) {
                return -1;
            }

            byte[] data = new byte[1];

            data[0] = (byte)c;

            stripTags(data, 0, 1);
            return data[0] & 0xff;
        }

        public int read(byte[] b) throws IOException {
            return read(b,0,b.length);
        }

        public int read(byte[] b, int off, int len) throws IOException {
            int read = in.read(b, off, len);
            // When the wrapped read returns -1, the filter loop runs zero times and -1 is passed
            // back unchanged.
            stripTags(b,off,read);
            return read;
        }

        private void stripTags(byte[] data, int off, int len) {
            for (int i = off; i < off+len; i++) {
                if (inTag) {
                    if (data[i] == '>') inTag = false;
                    data[i] = ' ';
                } else if (!inTag && data[i] == '<') {
                    inTag = true;
                    data[i] = ' ';
                }
            }
        }

        public int available() throws IOException {
            return in.available();
        }

        /**
         * Skipping is refused because skipped bytes would bypass the tag filter and leave the
         * open-tag flag out of step.
         */
        public long skip(long n) throws IOException {
            throw new RuntimeException("Unsupported");
        }

        public void close() throws IOException {
            in.close();
        }
    }
}
