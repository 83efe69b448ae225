/*
 * Stores one summary per document in a disk hash keyed by docid, as UTF-8 s-expressions.
 * newDocument builds the summary from the document's headers and body through summarize, and
 * modifyTags rewrites only its tag list; both go through write, which shrinks an oversized
 * summary, and through track. Reads go through read and decode, which picks the record class by
 * doctype. beginTransaction opens a hash transaction and a per-thread list of written records that
 * commit and abort clear. SummaryRebuilder drives the same newDocument path while a store is being
 * rebuilt.
 */
package st.ata.mc.summarymgr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import st.ata.diskstorage.hash.DiskHash;
import st.ata.diskstorage.hash.DiskHashFactory;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.addr.EmailAddress;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.doc.DocAttachment;
import st.ata.mc.doc.Header;
import st.ata.mc.doc.HeaderIterator;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.Rebuilder;
import st.ata.mc.repository.SummaryManager;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.SXAList;
import st.ata.util.SXParser;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * Keeps the summary of every document (see {@link SummaryRec}) in a disk hash of the master
 * page file, keyed by docid, each in the s-expression form of {@link SXAList}.
 * <p>
 * The raw summary of a document is that same form on one line, ended by '\n'; a bulk summary is
 * the raw summaries of several documents one after the other, in UTF-8.
 */
public class SummaryManagerImpl implements SummaryManager {

    private static final String CLASSNAME = SummaryManagerImpl.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CLASSNAME);

    /**
     * The same value is given to create and to restartMagic, so a hash is restarted against the
     * value it was created with.
     */
    private static final long MAGIC = 6150288433110218457L;
    private static final int PAGE_KB = 8;
    /** A summary must stay under half a page. */
    private static final int MAX_SUMMARY_BYTES = PAGE_KB * 1024 / 2 - 64;
    /**
     * Header names kept for contact documents, matched after upper-casing and dropping anything
     * from ';' on.
     */
    private static final String[] CONTACT_FIELDS = {"N", "EMAIL", "TEL", "ORG", "TITLE", "TYPE"};
    /**
     * The order in which getRawSummaryFormats lists the fields.
     */
    private static final String[] RAW_FIELDS = {"Docid", "Doctype", "Objectid", "Collection", "Date", "Tags", "Size",
        "Subject", "Sender", "From", "To", "Attachment", "X-Priority", "N", "EMAIL", "TEL", "ORG", "TITLE", "TYPE",
        "Link", "UID", "Docsubtype", "Datestart", "Dateend"};
    private static final Text SUBJECT = new Text("Subject");
    private static final Text FROM = new Text("From");
    private static final Text TO = new Text("To");
    private static final Text PRIORITY = new Text("X-Priority");
    private static final Text SPAM_FLAG = new Text("X-Spam-Flag");
    private static final Text RSS_LINK = new Text("X-Link-Bloomba-Rss");
    private static final Text CAL_SUMMARY = new Text("Summary-Bloomba-Calendar");
    private static final Text CAL_SUBTYPE = new Text("Docsubtype-Bloomba-Calendar");

    private final DiskHash mHash;
    /** The summaries written in the current thread's transaction. */
    private final ThreadLocal mTxnRecs = new ThreadLocal();

    private SummaryManagerImpl(PageFile pf, long pid) {
        mHash = DiskHashFactory.BUDDY_ALLOCATOR.open(pf, pid);
    }

    /** Creates the summary store in {@code pf}'s current transaction; returns its root pid. */
    public static long create(PageFile pf, int vid) {
        // vid is not used here.
        return DiskHashFactory.BUDDY_ALLOCATOR.create(pf, PAGE_KB, 64, -1, MAGIC);
    }

    public static SummaryManager open(PageFile pf, long pid) {
        return new SummaryManagerImpl(pf, pid);
    }

    /** Reports every summary of the store that cannot be read. */
    public static void check(File rep, long pid, PageFile pf, ProtocolProgressListener ppl) {
        SummaryManagerImpl sm = new SummaryManagerImpl(pf, pid);
        // check builds its own manager and restarts it with vid 0 before reading anything.
        sm.restart(0);
        Map all = new HashMap();
        // Every entry is copied into memory, then decoded one by one.
        sm.mHash.toMap(all);
        for (Iterator i = all.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            try {
                SummaryRec r = decode((Text) e.getValue());
                // A summary that decodes but holds another docid than its key is reported, and the
                // loop goes on.
                if (r.getDocid() != ((Long) e.getKey()).longValue()) {
                    ppl.reportMinorProblem("Summary of " + e.getKey() + " holds docid " + r.getDocid(), null);
                }
            } catch (RuntimeException x) {
                // Any runtime failure while decoding is reported as minor, so one bad entry does
                // not stop the check.
                ppl.reportMinorProblem("Unreadable summary for docid " + e.getKey() + ": " + x, null);
            }
        }
    }

    /** The rebuilder that refills the summaries from every document of the store. */
    public static Rebuilder getRebuilder() {
        return new SummaryRebuilder();
    }

    //////////////////// records

    private static SummaryRec decode(Text t) {
        try {
            // The stored bytes are read as UTF-8 from the Text's start for its length, parsed to
            // an s-expression, then turned into an AList.
            return record(new SXAList().toAList(new SXParser().parse(new String(t.buf, t.start, t.length(), "UTF-8"))));
        } catch (java.text.ParseException e) {
            throw new FileReadException(0, e, "summary");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported by every JVM, so this only rethrows as a runtime exception.
            throw X.toRTE(e);
        }
    }

    private static SummaryRec record(AList a) {
        // Calendar documents get SummaryRecCalEvent; every other doctype gets SummaryRec.
        return "calendar".equals(a.getString("Doctype")) ? new SummaryRecCalEvent(a) : new SummaryRec(a);
    }

    /** The raw summary form of {@code a}: its s-expression on one line. */
    static byte[] rawLine(AList a) {
        // Newlines and carriage returns inside the s-expression become spaces, so each summary is
        // exactly one line and a bulk summary can be split at '\n'.
        return utf8(new SXAList().toSX(a).replace('\n', ' ').replace('\r', ' ') + "\n");
    }

    private SummaryRec read(long key) throws UnknownDocumentException {
        Text t = mHash.get(key);
        // A missing key is an error here, not a null result.
        if (t == null) throw new UnknownDocumentException(key);
        return decode(t);
    }

    private void write(SummaryRec rec) {
        AList a = rec.getAList();
        byte[] b = utf8(new SXAList().toSX(a));
        // Long address lists and texts are cut until the summary fits its page.
        while (b.length > MAX_SUMMARY_BYTES && shrink(a)) {
            b = utf8(new SXAList().toSX(a));
        }
        // Putting under the docid replaces any earlier summary of the same document.
        mHash.put(rec.getDocid(), new Text(b));
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw X.toRTE(e);
        }
    }

    private static boolean shrink(AList a) {
        AList[] to = a.getAListArray("To");
        // The To list is halved first, keeping its first addresses: 9 addresses become 4, then 2,
        // then 1, after which long strings are cut.
        if (to != null && to.length > 1) {
            AList[] half = new AList[to.length / 2];
            System.arraycopy(to, 0, half, 0, half.length);
            a.putAListArray("To", half);
            return true;
        }
        String[] keys = a.getKeyArray();
        // Only the first string over 200 characters, in key order, is cut to 200 per call.
        for (int i = 0; i < keys.length; i++) {
            String v = a.getType(keys[i]) == AList.T_STRING ? a.getString(keys[i]) : null;
            if (v != null && v.length() > 200) {
                a.putString(keys[i], v.substring(0, 200));
                return true;
            }
        }
        // false tells write that nothing more can be cut.
        return false;
    }

    private void track(SummaryRec rec) {
        ArrayList recs = (ArrayList) mTxnRecs.get();
        // Outside a transaction no list is set, so written records are not tracked.
        if (recs != null) recs.add(rec);
    }

    //////////////////// SummaryManager

    public AList getSummary(long key) throws UnknownDocumentException {
        return read(key).getAList();
    }

    public SummaryRec getSummaryRec(long key) throws UnknownDocumentException {
        return read(key);
    }

    /** The fields of a raw summary, each as "name" and "type" ("string", "int", "date", "ints", "addresses"). */
    public AList[] getRawSummaryFormats() {
        AList[] f = new AList[RAW_FIELDS.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = new HashtableAList();
            f[i].putString("name", RAW_FIELDS[i]);
            String n = RAW_FIELDS[i];
            // Date is "date", Tags "ints", From and To "addresses", Size, Attachment and
            // X-Priority "int", other names starting with "Date" (Datestart, Dateend) "long", and
            // the rest "string".
            f[i].putString("type", n.equals("Date") ? "date" : n.equals("Tags") ? "ints"
                : n.equals("From") || n.equals("To") ? "addresses"
                : n.equals("Size") || n.equals("Attachment") || n.equals("X-Priority") ? "int"
                : n.startsWith("Date") ? "long" : "string");
        }
        return f;
    }

    /** The raw summary of {@code key}, or an empty Text if there is none. */
    public Text getRawSummary(long key) {
        Text t = mHash.get(key);
        // A missing document gives an empty Text, so it adds no bytes to a bulk summary.
        return t == null ? new Text("") : new Text(rawLine(decode(t).getAList()));
    }

    /** The raw summaries of keys[start] up to keys[end - 1]. */
    public Text[] getRawSummary(long[] keys, int start, int end) {
        // end is clipped to the array and a start past end gives an empty result: with 5 keys,
        // start 3 and end 10, end becomes 5 and 2 summaries are returned.
        end = Math.min(end, keys.length);
        Text[] r = new Text[Math.max(0, end - start)];
        for (int i = 0; i < r.length; i++) r[i] = getRawSummary(keys[start + i]);
        return r;
    }

    public byte[] getBulkSummary(long[] keys) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < keys.length; i++) {
            Text t = getRawSummary(keys[i]);
            // Each raw summary already ends in '\n', so the concatenation keeps the documents
            // apart.
            out.write(t.buf, t.start, t.length());
        }
        return out.toByteArray();
    }

    /** Summarizes a new document, with the tags it comes with. */
    public void newDocument(DocPlus dp) {
        AList a = new HashtableAList();
        a.putString("Docid", String.valueOf(dp.getDocid()));
        a.putString("Doctype", dp.getDoctype());
        a.putString("Objectid", String.valueOf(dp.getObjectid()));
        a.putString("Collection", dp.getCollection());
        a.putInt("Size", dp.getSize());
        int[] tags = dp.getTagids();
        // Negative tag ids are dropped in two passes, count then copy: {3, -1, 7} becomes {3, 7};
        // null tags give an empty array, since the copy loop does not run when n is 0.
        int n = 0;
        for (int i = 0; tags != null && i < tags.length; i++) {
            if (tags[i] >= 0) n++;
        }
        int[] t = new int[n];
        for (int i = 0, j = 0; j < n; i++) {
            if (tags[i] >= 0) t[j++] = tags[i];
        }
        a.putIntArray("Tags", t);
        InputStream in = dp.getAsInputStream();
        try {
            // The stream is closed in the finally block whether or not summarizing fails.
            summarize(new CompoundDoc(in), a);
        } catch (IOException e) {
            throw new FileReadException(0, e, "document " + dp.getDocid());
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // only read from
            }
        }
        // The record is made after summarize, from the finished AList, so its class follows the
        // Doctype set above.
        SummaryRec rec = record(a);
        write(rec);
        track(rec);
    }

    /** Reads the fields of {@code doc} that its doctype shows into {@code a}. */
    private static void summarize(CompoundDoc doc, AList a) throws IOException {
        String doctype = a.getString("Doctype");
        // Date is stored for every doctype, contacts included.
        a.putDate("Date", doc.getDate());
        if ("contact".equals(doctype)) {
            for (HeaderIterator hi = doc.getHeaders(); hi.hasNext();) {
                Header h = hi.nextHeader();
                String name = h.name.toString();
                int semi = name.indexOf(';');
                // "tel;type=work" becomes "TEL"; with the containsKey check only the first header
                // of each name is kept.
                name = (semi < 0 ? name : name.substring(0, semi)).toUpperCase();
                for (int i = 0; i < CONTACT_FIELDS.length; i++) {
                    if (CONTACT_FIELDS[i].equals(name) && !a.containsKey(name)) a.putString(name, h.getValue());
                }
            }
            return;
        }
        // putString stores only a non-null value under a key not yet set, so the first source
        // wins: a calendar's summary header is used as Subject only when there is no Subject
        // header.
        putString(a, "Subject", doc.getFirstHeader(SUBJECT));
        putString(a, "Link", doc.getFirstHeader(RSS_LINK));
        EmailAddress[] from = doc.getAddresses(FROM, false);
        if (from != null && from.length > 0) {
            a.putAListArray("From", addresses(from));
            // Sender is the first From address's display name, or its Address when the name is
            // null or empty.
            a.putString("Sender", from[0].displayName != null && from[0].displayName.length() > 0
                        ? from[0].displayName.toString() : from[0].getAsAList().getString("Address"));
        }
        EmailAddress[] to = doc.getAddresses(TO, true);
        if (to != null) a.putAListArray("To", addresses(to));
        String priority = doc.getFirstHeader(PRIORITY);
        // Only a first non-blank digit counts: "2 (High)" gives 2, and a value that does not start
        // with a digit sets nothing.
        if (priority != null && priority.trim().length() > 0 && Character.isDigit(priority.trim().charAt(0))) {
            a.putInt("X-Priority", Character.digit(priority.trim().charAt(0), 10));
        }
        String spam = doc.getFirstHeader(SPAM_FLAG);
        // Spam is set to 1 only for "YES" in any case; otherwise the field is absent.
        if (spam != null && spam.trim().equalsIgnoreCase("YES")) a.putInt("Spam", 1);
        if ("calendar".equals(doctype)) {
            putString(a, "Subject", doc.getFirstHeader(CAL_SUMMARY));
            putString(a, "Docsubtype", doc.getFirstHeader(CAL_SUBTYPE));
            // Calendar documents return here, so their summaries have no Attachment count.
            summarizeEvent(doc, a);
            return;
        }
        AList[] parts = new DocAttachment(doc, true).getPartsAsAList();
        int attachments = 0;
        for (int i = 0; i < parts.length; i++) {
            // A part counts as an attachment if its disposition says so or its media type is not
            // text.
            if ("attachment".equals(parts[i].getString("Disposition-Type"))
                || !"text".equals(parts[i].getString("Media-Type"))) {
                attachments++;
            }
        }
        a.putInt("Attachment", attachments);
    }

    /** Reads the UID, DTSTART and DTEND lines of an event's body. */
    private static void summarizeEvent(CompoundDoc doc, AList a) throws IOException {
        InputStream body = doc.getRawBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // The whole body is read into memory; the loop stops when read returns 0 or -1.
        for (int n; (n = body.read(b, 0, b.length)) > 0;) out.write(b, 0, n);
        // Lines are split at '\n' with an optional '\r' before it.
        String[] lines = out.toString("UTF-8").split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String l = lines[i];
            int colon = l.indexOf(':');
            if (colon < 0) continue;
            String name = l.substring(0, colon).toUpperCase();
            int semi = name.indexOf(';');
            // The name is the text before the first colon, upper-cased with parameters from ';' on
            // dropped, so "dtstart;value=date" becomes "DTSTART".
            name = semi < 0 ? name : name.substring(0, semi);
            String value = l.substring(colon + 1).trim();
            if (name.equals("UID") && !a.containsKey("UID")) {
                a.putString("UID", value);
            } else if ((name.equals("DTSTART") || name.equals("DTEND")) && !a.containsKey("Date" + name.substring(2).toLowerCase())) {
                long t = icalTime(value);
                // 0 means the value could not be read, and then no field is set.
                if (t != 0) a.putLong(name.equals("DTSTART") ? "Datestart" : "Dateend", t);
            }
        }
    }

    /** An iCalendar date or UTC date-time in ms, 0 if it has another form. */
    private static long icalTime(String v) {
        // An 8-character value is read as a date alone, anything else as a UTC date-time ending in
        // a literal 'Z'; a local time without 'Z' does not match and gives 0.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(v.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'");
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // With a ParsePosition, a failed parse returns null instead of throwing.
        java.util.Date d = f.parse(v, new java.text.ParsePosition(0));
        return d == null ? 0 : d.getTime();
    }

    private static void putString(AList a, String key, String value) {
        if (value != null && !a.containsKey(key)) a.putString(key, value);
    }

    private static AList[] addresses(EmailAddress[] e) {
        AList[] a = new AList[e.length];
        for (int i = 0; i < a.length; i++) a[i] = e[i].getAsAList();
        return a;
    }

    public void modifyTags(long[] keys, int[] addTags, int[] removeTags) throws UnknownDocumentException {
        modifyTags(keys, addTags, removeTags, null);
    }

    /**
     * Removes, then adds, tag ids on each document; -1 ids are passed over. visitRec[i][0][j]
     * (add) and visitRec[i][1][j] (remove) tell whether tag j really changed on document i.
     */
    public void modifyTags(long[] keys, int[] addTags, int[] removeTags, boolean[][][] visitRec)
        throws UnknownDocumentException {
        // A null tag list is treated as empty.
        int[] add = addTags != null ? addTags : new int[0];
        int[] remove = removeTags != null ? removeTags : new int[0];
        for (int i = 0; i < keys.length; i++) {
            SummaryRec rec = read(keys[i]);
            boolean[] added = new boolean[add.length];
            boolean[] removed = new boolean[remove.length];
            ArrayList tags = new ArrayList();
            int[] old = rec.getTags();
            for (int j = 0; j < old.length; j++) tags.add(Integer.valueOf(old[j]));
            for (int j = 0; j < remove.length; j++) {
                // Integer.valueOf makes this remove(Object) rather than remove(int index);
                // removed[j] is true only if the tag was present, and negative ids never match.
                removed[j] = remove[j] >= 0 && tags.remove(Integer.valueOf(remove[j]));
            }
            for (int j = 0; j < add.length; j++) {
                // Additions run after removals, so a tag in both lists ends up present; an id
                // repeated in addTags reports true only the first time.
                added[j] = add[j] >= 0 && !tags.contains(Integer.valueOf(add[j]));
                if (added[j]) tags.add(Integer.valueOf(add[j]));
            }
            if (visitRec != null) {
                // visitRec needs a row for each key; its two inner arrays are replaced, not
                // filled.
                visitRec[i][0] = added;
                visitRec[i][1] = removed;
            }
            int[] t = new int[tags.size()];
            for (int j = 0; j < t.length; j++) t[j] = ((Integer) tags.get(j)).intValue();
            // The record is rewritten and tracked only if the tag array changed, order included.
            if (!java.util.Arrays.equals(t, old)) {
                rec.getAList().putIntArray("Tags", t);
                write(rec);
                track(rec);
            }
        }
    }

    /** A new document starts with no tags beyond those it comes with. */
    public String[] initialTags(long key) throws UnknownDocumentException {
        // The read is done only so that an unknown key throws.
        read(key);
        return new String[0];
    }

    public int[] getTags(long key) throws UnknownDocumentException {
        return read(key).getTags();
    }

    public SummaryRec[] getCurrentTransactionRecs() {
        ArrayList recs = (ArrayList) mTxnRecs.get();
        // Outside a transaction, or after commit or abort, this is an empty array.
        return recs == null ? new SummaryRec[0] : (SummaryRec[]) recs.toArray(new SummaryRec[recs.size()]);
    }

    //////////////////// ResourceManager

    public void beginTransaction() {
        mHash.beginTransaction();
        // The tracking list is per thread, so records written in one thread's transaction are not
        // seen by another.
        mTxnRecs.set(new ArrayList());
    }

    public void prepare(int vid) {
        try {
            mHash.prepare(vid);
        } catch (IOException e) {
            throw new FileWriteException(0, e, "summaries");
        }
    }

    public void commit() {
        mHash.commit();
        mTxnRecs.set(null);
    }

    public void abort() {
        mHash.abort();
        mTxnRecs.set(null);
    }

    public void restart(int vid) {
        // vid is not used; the hash is checked against MAGIC.
        mHash.restartMagic(MAGIC);
    }

    public void close() {
        mHash.close();
    }

    /**
     * Refills the summaries of a store being rebuilt: each document goes through newDocument,
     * with the tags the tag rebuilder found for it.
     */
    private static class SummaryRebuilder implements Rebuilder {
        /**
         * Set by beginTransaction, which must be called before addDoc, flush, prepare or commit.
         */
        private SummaryManagerImpl mSM;

        public int diskSpace() {
            return 0;
        }

        public int getLastKnownGoodVid() {
            return -1;
        }

        public long create(PageFile pf) {
            return SummaryManagerImpl.create(pf, 0);
        }

        public void beginTransaction(PageFile pf, long pid, int vid) {
            mSM = new SummaryManagerImpl(pf, pid);
            // restart comes before beginTransaction, and beginTransaction sets the tracking list
            // that newDocument adds to.
            mSM.restart(vid);
            mSM.beginTransaction();
        }

        public void consolidate() {
        }

        public void addDoc(DocPlus d) {
            mSM.newDocument(d);
        }

        public void flush(int vid) {
            mSM.mHash.flush();
            // A fresh list after each flush keeps the tracked records from growing for the whole
            // rebuild.
            mSM.mTxnRecs.set(new ArrayList());
        }

        public void compress() {
        }

        public void abort() {
        }

        public void prepare(int vid) {
            mSM.prepare(vid);
        }

        public void commit() {
            mSM.commit();
        }
    }
}
