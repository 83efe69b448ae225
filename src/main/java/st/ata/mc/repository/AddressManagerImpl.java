package st.ata.mc.repository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.io.FileUtils;
import st.ata.io.SXConfig;
import st.ata.mc.addr.EmailAddress;
import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.appl.AddressUpdateException;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.error.DataCorruptionException;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;

/**
 * The address book of a store: the addresses gathered from its messages, the completions the
 * user chose and the personal address records. It is kept in memory and saved at prepare and
 * close to {@code addresses.csx} in the store directory through {@link SXConfig}, as one AList:
 * <pre>
 * (alist ("Addresses" (alists (alist ("Address" "John@Example.com") ("Names" (strings "John Doe"))
 *                                    ("Count" (int 3)) ("LastUsed" (long 1100000000000))) ...))
 *        ("Completions" (alist ("jo" "john@example.com") ...))
 *        ("Personal" (alist ("key1" (alist ...)) ...)))
 * </pre>
 * "Address" is the address as first seen, "Names" the display names seen (most recent first),
 * "LastUsed" the time of the latest use in ms. Completions map a lower-cased prefix to the
 * lower-cased address last chosen for it; "Personal" maps each key to its record.
 */
public class AddressManagerImpl implements AddressManager {

    private static final String CLASSNAME = AddressManagerImpl.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CLASSNAME);

    /** The name of the address book file in the store directory. */
    public static final String FILENAME = "addresses.csx";

    private static final int MAX_NAMES = 3;
    private static final String RFC822 = "message/rfc822";
    private static final Text[] HEADERS = {new Text("From"), new Text("To"), new Text("Cc")};

    /** Newest last use first, then highest count, then by address. */
    private static final Comparator BY_USE = new Comparator() {
        public int compare(Object o1, Object o2) {
            Entry a = (Entry) o1;
            Entry b = (Entry) o2;
            // Compares rather than subtracts, since the difference of two longs does not fit an
            // int.
            if (a.mLastUsed != b.mLastUsed) return a.mLastUsed > b.mLastUsed ? -1 : 1;
            if (a.mCount != b.mCount) return a.mCount > b.mCount ? -1 : 1;
            return a.mAddress.compareToIgnoreCase(b.mAddress);
        }
    };

    /** One gathered address. */
    private static class Entry {
        String mAddress;
        ArrayList mNames = new ArrayList();
        int mCount;
        long mLastUsed;
    }

    private final File mFile;
    private final EmailAddressParser mParser = new EmailAddressParser();
    /** Lower-cased address to Entry. */
    private HashMap mEntries;
    /** Lower-cased prefix to lower-cased address. */
    private HashMap mCompletions;
    /** Key to personal address record (AList). */
    private HashMap mPersonal;
    private boolean mLoaded;
    private boolean mDirty;

    /** The address book of the store in directory {@code rep}; restart loads it. */
    public AddressManagerImpl(File rep) {
        mFile = new File(rep, FILENAME);
        clear();
        // clear() marks the book as loaded, so this makes the first use read the file.
        mLoaded = false;
    }

    /** Writes an empty address book into {@code rep}; returns 0. */
    public static long create(File rep) {
        // The new object is empty and not yet loaded, so save writes an empty book without reading
        // any file.
        new AddressManagerImpl(rep).save();
        return 0;
    }

    /** Removes the address book of {@code rep}. */
    public static void delete(File rep) {
        File f = new File(rep, FILENAME);
        File tmp = new File(rep, FILENAME + ".tmp");
        if (f.exists()) FileUtils.checkedDelete(f);
        if (tmp.exists()) FileUtils.checkedDelete(tmp);
    }

    /** Reports to {@code ppl} a book that cannot be read and entries without an address. */
    public static void check(File rep, ProtocolProgressListener ppl) {
        String path = new File(rep, FILENAME).getPath();
        try {
            AList a = new SXConfig().getConfig(path);
            // A null result from getConfig is not reported.
            AList[] adds = (a == null) ? null : a.getAListArray("Addresses");
            for (int i = 0; adds != null && i < adds.length; i++) {
                String addr = adds[i].getString("Address");
                if (addr == null || addr.length() == 0) {
                    ppl.reportMinorProblem("Address book " + path + ": entry " + i + " has no address", null);
                }
            }
        } catch (RuntimeException e) {
            ppl.reportMinorProblem("Address book " + path + " cannot be read: " + e, null);
        }
    }

    /** A rebuilder that gathers the addresses again, keeping completions and personal records. */
    public static Rebuilder getRebuilder(File rep) {
        return new AddressRebuilder(rep);
    }

    public synchronized void beginTransaction() {}

    /** Saves the book if it changed. */
    public synchronized void prepare(int version) {
        // The file is written here; commit writes nothing more.
        if (mDirty) save();
    }

    public synchronized void commit() {}

    public void abort() {}

    /** Loads the book, creating an empty one if there is none. */
    public synchronized void restart(int version) {
        // Discards the book in memory, including unsaved changes, and reads it again; a book that
        // cannot be read throws before anything is saved.
        mLoaded = false;
        ensureLoaded();
        if (!mFile.exists()) save();
    }

    /** Saves the book if it changed. */
    public synchronized void close() {
        if (mDirty) save();
    }

    /** Notes the From, To and Cc addresses of a message as used at its docid. */
    public synchronized void newDocument(DocPlus d) {
        // Only messages give addresses; other documents are ignored.
        if (d == null || !RFC822.equals(d.getDoctype())) return;
        ensureLoaded();
        InputStream in = d.getAsInputStream();
        try {
            CompoundDoc doc = new CompoundDoc(in);
            // Keyed by lower-cased address, so an address under several headers of one message
            // counts once.
            HashSet seen = new HashSet();
            for (int h = 0; h < HEADERS.length; h++) {
                EmailAddress[] a = doc.getAddresses(HEADERS[h], true);
                for (int i = 0; a != null && i < a.length; i++) {
                    String addr = address(a[i]);
                    // The docid is passed as the time of use.
                    if (addr != null && seen.add(lower(addr))) note(addr, name(a[i]), d.getDocid());
                }
            }
        } catch (IOException e) {
            // A message that cannot be read loses only its own addresses; indexing goes on.
            LOGGER.log(Level.WARNING, "Addresses of document " + d.getDocid() + " skipped", e);
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Addresses of document " + d.getDocid() + " skipped", e);
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                // only read from
            }
        }
    }

    /** Remembers {@code chosen} as the completion of {@code prefix} and counts it as used now. */
    public synchronized void noteAddressCompletion(String prefix, String[] others, String chosen) {
        ensureLoaded();
        EmailAddress e = parse(chosen);
        String addr = address(e);
        if (addr == null) {
            LOGGER.fine("Completion is not an address: " + chosen);
            return;
        }
        note(addr, name(e), System.currentTimeMillis());
        // A null prefix still counts the use but records no completion.
        if (prefix != null) mCompletions.put(lower(prefix), lower(addr));
    }

    /**
     * Returns at most {@code max} addresses whose address or a word of a name starts with
     * {@code prefix}, leaving out {@code exclude}: the completion last chosen for the prefix
     * first, then by last use and count. Each is "Name" &lt;address&gt; or the bare address.
     */
    public synchronized String[] guessAddress(String prefix, String[] exclude, int max) {
        // Returns before loading, so a bad file does not throw here.
        if (max <= 0) return new String[0];
        ensureLoaded();
        // The empty prefix matches every address, since every string starts with "".
        String p = (prefix == null) ? "" : lower(prefix);
        HashSet ex = new HashSet();
        for (int i = 0; exclude != null && i < exclude.length; i++) {
            if (exclude[i] != null) ex.add(lower(addressOf(exclude[i])));
        }
        String chosen = (String) mCompletions.get(p);
        // Null when the chosen address is excluded or is no longer an entry.
        Entry first = (chosen == null || ex.contains(chosen)) ? null : (Entry) mEntries.get(chosen);
        ArrayList hits = new ArrayList();
        for (Iterator i = mEntries.entrySet().iterator(); i.hasNext();) {
            Map.Entry me = (Map.Entry) i.next();
            Entry e = (Entry) me.getValue();
            // The chosen entry is left out here so that it is not listed twice.
            if (e != first && !ex.contains(me.getKey()) && matchingName(e, p) != null) hits.add(e);
        }
        Collections.sort(hits, BY_USE);
        // The chosen completion goes in front whatever its use and count.
        if (first != null) hits.add(0, first);
        String[] r = new String[Math.min(max, hits.size())];
        for (int i = 0; i < r.length; i++) {
            Entry e = (Entry) hits.get(i);
            String name = matchingName(e, p);
            // Only the chosen entry may not match the prefix; it then shows its newest name.
            if (name == null) name = e.mNames.isEmpty() ? "" : (String) e.mNames.get(0);
            r[i] = format(e.mAddress, name);
        }
        return r;
    }

    /** Returns the personal address record of {@code key}, or null. */
    public synchronized AList getPersonalAddress(String key) {
        ensureLoaded();
        return (key == null) ? null : (AList) mPersonal.get(key);
    }

    /** Replaces the personal address record of {@code key}; a null update removes it. */
    public synchronized void updatePersonalAddress(String key, AList update) throws AddressUpdateException {
        // A null key fails before the book is loaded.
        if (key == null) throw new AddressUpdateException(AddressUpdateException.KEY_NOT_FOUND);
        ensureLoaded();
        if (update == null) {
            mPersonal.remove(key);
        } else {
            mPersonal.put(key, update);
        }
        mDirty = true;
    }

    /** Notes each "Address" (with its "Name") of {@code adlist}'s "Addresses" as used now. */
    public synchronized void importAddresses(AList adlist, ProtocolProgressListener ppl) throws InterruptedException {
        ensureLoaded();
        AList[] a = (adlist == null) ? null : adlist.getAListArray("Addresses");
        long now = System.currentTimeMillis();
        for (int i = 0; a != null && i < a.length; i++) {
            // Thread.interrupted clears the flag; addresses noted before the interrupt stay in the
            // book.
            if (Thread.interrupted()) throw new InterruptedException();
            EmailAddress e = parse(a[i].getString("Address"));
            String addr = address(e);
            String name = a[i].getString("Name");
            if (addr != null) {
                // A "Name" given in the list is preferred to the display name parsed from
                // "Address".
                note(addr, (name == null) ? name(e) : name, now);
            } else if (ppl != null) {
                ppl.reportMinorProblem("Not an address: " + a[i].getString("Address"), null);
            }
        }
    }

    /** Removes {@code addr} and the completions that lead to it. */
    public synchronized void removeAddress(String addr) {
        if (addr == null) return;
        ensureLoaded();
        String key = lower(addressOf(addr));
        if (mEntries.remove(key) != null) mDirty = true;
        // Removing through the iterator is what allows removal while iterating the values.
        for (Iterator i = mCompletions.values().iterator(); i.hasNext();) {
            if (key.equals(i.next())) {
                i.remove();
                mDirty = true;
            }
        }
    }

    /** Adds {@code addr} if new, counts it and makes {@code timetag} its last use if later. */
    public synchronized void noteAddressUsed(String addr, long timetag) {
        ensureLoaded();
        EmailAddress e = parse(addr);
        if (address(e) != null) note(address(e), name(e), timetag);
    }

    private void note(String addr, String name, long time) {
        Entry e = (Entry) mEntries.get(lower(addr));
        if (e == null) {
            e = new Entry();
            e.mAddress = addr;
            // Keyed lower-cased, while mAddress keeps the case of the first use.
            mEntries.put(lower(addr), e);
        }
        // A new entry starts at 0, so its first use at any time from 0 on counts as the newest.
        boolean newest = time >= e.mLastUsed;
        e.mCount++;
        if (newest) e.mLastUsed = time;
        name = (name == null) ? "" : name.trim();
        // A name equal to the address, ignoring case, is not kept.
        if (name.length() > 0 && !name.equalsIgnoreCase(addr)) {
            // an older use only adds a name not seen yet, at the end
            int at = -1;
            for (int i = 0; i < e.mNames.size(); i++) {
                // Names are kept distinct ignoring case, so at most one index matches.
                if (name.equalsIgnoreCase((String) e.mNames.get(i))) at = i;
            }
            if (newest && at >= 0) e.mNames.remove(at);
            // The newest use moves or adds its name to the front; names past MAX_NAMES are then
            // cut. E.g. [A, B, C] and a newest D give [D, A, B, C], then [D, A, B].
            if (newest || at < 0) e.mNames.add(newest ? 0 : e.mNames.size(), name);
            while (e.mNames.size() > MAX_NAMES) e.mNames.remove(MAX_NAMES);
        }
        mDirty = true;
    }

    /**
     * The name to show for {@code e} if it matches the lower-cased prefix {@code p} ("" if it has
     * no name), else null.
     */
    private static String matchingName(Entry e, String p) {
        // A match on the address shows the newest name.
        if (lower(e.mAddress).startsWith(p)) return e.mNames.isEmpty() ? "" : (String) e.mNames.get(0);
        for (int n = 0; n < e.mNames.size(); n++) {
            String name = lower((String) e.mNames.get(n));
            for (int i = 0; i < name.length(); i++) {
                // A word starts at the beginning or after a character that is not a letter or
                // digit: "doe" matches "John Doe", "ohn" does not.
                boolean wordStart = (i == 0) || !Character.isLetterOrDigit(name.charAt(i - 1));
                if (wordStart && name.startsWith(p, i)) return (String) e.mNames.get(n);
            }
        }
        return null;
    }

    /** Name &lt;addr&gt;, quoting the name if it has other than letters, digits, " .-'". */
    private static String format(String addr, String name) {
        if (name.length() == 0) return addr;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && " .-'".indexOf(c) < 0) {
                // Backslashes are escaped before quotes, so the backslashes added for the quotes
                // are not doubled: Jo"e gives "Jo\"e" &lt;addr&gt;.
                return '"' + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\" <" + addr + '>';
            }
        }
        return name + " <" + addr + '>';
    }

    /** The first address of {@code s}, or null if it has none or cannot be parsed. */
    private EmailAddress parse(String s) {
        if (s == null) return null;
        try {
            // The parser is shared; every caller holds this object's lock.
            mParser.reset(s);
            EmailAddress e = mParser.getNext();
            return (e == null) ? null : (EmailAddress) e.clone();
        } catch (ParseException x) {
            LOGGER.fine("Not an address: " + s);
            return null;
        }
    }

    /** The address in {@code s}, or {@code s} trimmed if it cannot be parsed. */
    private String addressOf(String s) {
        String addr = address(parse(s));
        // s must be non-null; the callers check it before calling.
        return (addr == null) ? s.trim() : addr;
    }

    private static String address(EmailAddress e) {
        // An address with an empty local part is not an address.
        if (e == null || e.localPart == null || e.localPart.isEmpty()) return null;
        return e.getAsAList().getString("Address");
    }

    private static String name(EmailAddress e) {
        return (e == null || e.displayName == null) ? null : e.displayName.toString();
    }

    private static String lower(String s) {
        // A fixed locale keeps keys the same whatever the default locale, which can change case
        // mapping (the Turkish dotted and dotless i).
        return s.toLowerCase(Locale.ENGLISH);
    }

    private void clear() {
        mEntries = new HashMap();
        mCompletions = new HashMap();
        mPersonal = new HashMap();
        mLoaded = true;
        mDirty = false;
    }

    /** Reads the book unless it is loaded; a missing file gives an empty book. */
    private void ensureLoaded() {
        if (mLoaded) return;
        // clear() sets mLoaded before the read, so a successful read is not repeated.
        clear();
        try {
            AList a = new SXConfig().getConfig(mFile.getPath());
            if (a != null) read(a);
        } catch (RuntimeException e) {
            // On failure the book is left empty and not loaded, so the next use tries the file
            // again.
            clear();
            mLoaded = false;
            throw new DataCorruptionException("Cannot read address book " + mFile, e);
        }
    }

    private void read(AList a) {
        AList[] adds = a.getAListArray("Addresses");
        for (int i = 0; adds != null && i < adds.length; i++) {
            Entry e = new Entry();
            e.mAddress = adds[i].getString("Address");
            // Entries without an address are skipped here, matching what check reports.
            if (e.mAddress == null || e.mAddress.length() == 0) {
                LOGGER.warning("Address book entry without an address skipped: " + adds[i]);
                continue;
            }
            String[] names = adds[i].getStringArray("Names");
            for (int n = 0; names != null && n < names.length; n++) e.mNames.add(names[n]);
            e.mCount = adds[i].getInt("Count");
            e.mLastUsed = adds[i].getLong("LastUsed");
            mEntries.put(lower(e.mAddress), e);
        }
        AList comps = a.getAList("Completions");
        String[] keys = (comps == null) ? new String[0] : comps.getKeyArray();
        // Completions are lower-cased on reading, as guessAddress looks them up lower-cased.
        for (int i = 0; i < keys.length; i++) mCompletions.put(lower(keys[i]), lower(comps.getString(keys[i])));
        AList pers = a.getAList("Personal");
        keys = (pers == null) ? new String[0] : pers.getKeyArray();
        for (int i = 0; i < keys.length; i++) mPersonal.put(keys[i], pers.getAList(keys[i]));
    }

    private void save() {
        ArrayList adds = new ArrayList();
        // The TreeMaps write entries in key order, so the same book always gives the same file.
        for (Iterator i = new TreeMap(mEntries).values().iterator(); i.hasNext();) {
            Entry e = (Entry) i.next();
            AList x = new HashtableAList();
            x.putString("Address", e.mAddress);
            x.putStringArray("Names", (String[]) e.mNames.toArray(new String[e.mNames.size()]));
            x.putInt("Count", e.mCount);
            x.putLong("LastUsed", e.mLastUsed);
            adds.add(x);
        }
        AList comps = new HashtableAList();
        for (Iterator i = new TreeMap(mCompletions).entrySet().iterator(); i.hasNext();) {
            Map.Entry me = (Map.Entry) i.next();
            comps.putString((String) me.getKey(), (String) me.getValue());
        }
        AList pers = new HashtableAList();
        for (Iterator i = new TreeMap(mPersonal).entrySet().iterator(); i.hasNext();) {
            Map.Entry me = (Map.Entry) i.next();
            pers.putAList((String) me.getKey(), (AList) me.getValue());
        }
        AList a = new HashtableAList();
        a.putAListArray("Addresses", (AList[]) adds.toArray(new AList[adds.size()]));
        a.putAList("Completions", comps);
        a.putAList("Personal", pers);
        new SXConfig().setConfig(mFile.getPath(), a);
        // Cleared only after setConfig returns; if it throws the book stays dirty and is saved
        // again later.
        mDirty = false;
    }

    /**
     * Gathers the addresses again from the store's documents, starting from the old book's
     * completions and personal records (or nothing if it cannot be read); saves it at prepare.
     */
    private static class AddressRebuilder implements Rebuilder {
        private final File mRep;
        private AddressManagerImpl mBook;

        AddressRebuilder(File rep) {
            mRep = rep;
        }

        private AddressManagerImpl book() {
            if (mBook == null) {
                mBook = new AddressManagerImpl(mRep);
                try {
                    // An unreadable old book gives an empty start instead of failing the rebuild.
                    mBook.ensureLoaded();
                } catch (RuntimeException e) {
                    LOGGER.log(Level.WARNING, "Rebuilding the address book from nothing", e);
                    mBook.clear();
                }
                // Addresses are gathered again by addDoc; completions and personal records are
                // kept from the old book.
                mBook.mEntries = new HashMap();
            }
            return mBook;
        }

        public int diskSpace() { return 0; }
        public int getLastKnownGoodVid() { return -1; }
        public long create(PageFile pf) { book(); return 0; }
        public void beginTransaction(PageFile pf, long pid, int vid) { book(); }
        public void consolidate() {}
        public void addDoc(DocPlus d) { book().newDocument(d); }
        public void flush(int vid) {}
        public void compress() {}
        /**
         * The next call starts again from the file on disk.
         */
        public void abort() { mBook = null; }
        /**
         * Writes addresses.csx itself; the address manager of the store is not involved.
         */
        public void prepare(int vid) { book().save(); }
        public void commit() {}
    }
}
