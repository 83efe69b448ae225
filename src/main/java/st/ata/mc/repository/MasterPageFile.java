package st.ata.mc.repository;

import java.io.File;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.diskstorage.pagefile.buddyallocator.PageBufferImpl;
import st.ata.mc.error.DataCorruptionException;
import st.ata.util.Lock;
import st.ata.util.X;

/**
 * The page file of a store ("master"), which the document, tag and summary managers share. Each
 * manager's structures hang from a named root pid, kept in a directory page that is the page
 * file's root: the magic, the entry count, then for each entry its name (length and UTF-8 bytes)
 * and pid.
 */
public class MasterPageFile implements PageFile {

    static final String NAME = "master";
    /**
     * readDirectory rejects a root page that does not start with this value.
     */
    private static final long MAGIC = 0x4d50466469723031L;
    /**
     * The whole directory must fit in this one allocation.
     */
    private static final int DIRECTORY_KB = 1;

    private final File mDir;
    private final String mName;
    private PageFile mPF;
    private final Map mRoots = new HashMap();
    private boolean mRootsChanged;

    /** The master page file of {@code dir}, to be made with {@link #beginCreate}. */
    public MasterPageFile(File dir) {
        this(dir, NAME);
    }

    MasterPageFile(File dir, String name) {
        mDir = dir;
        mName = name;
    }

    /** Opens the master page file of {@code dir}; it must be restarted before use. */
    public MasterPageFile(File dir, Lock lock) {
        this(dir, NAME, lock);
    }

    MasterPageFile(File dir, String name, Lock lock) {
        this(dir, name);
        // Opened but not restarted: mRoots stays empty, so getRootPid fails until restart reads
        // the directory.
        mPF = PageFileFactory.BUDDY_ALLOCATOR.open(dir, name, lock);
    }

    static boolean exists(File dir, String name) {
        return PageFileFactory.BUDDY_ALLOCATOR.exists(dir, name);
    }

    static void delete(File dir, String name) {
        PageFileFactory.BUDDY_ALLOCATOR.delete(dir, name);
    }

    static void rename(File dir, String from, String to) {
        X.check(PageFileFactory.BUDDY_ALLOCATOR.rename(dir, from, dir, to), "cannot rename page file " + from);
    }

    /** Creates the page file at {@code vid} and starts its first transaction. */
    public void beginCreate(File dir, int vid) {
        // Uses the folder given to the constructor; the dir argument is not read.
        mPF = PageFileFactory.BUDDY_ALLOCATOR.create(mDir, mName, vid);
        mPF.restart(vid);
        mPF.beginTransaction(false);
        // The directory page starts empty; prepare writes it only if roots were set.
        PageBuffer dirPage = mPF.alloc(DIRECTORY_KB);
        dirPage.checkIn(CHECKIN);
        // The directory page becomes the page file's root, so getRoot addresses it.
        mPF.setRoot(dirPage.getPid());
    }

    /** Writes the directory and commits the first transaction at {@code vid}. */
    public void commitCreate(int vid) {
        // Roots set between beginCreate and here are written into the directory by prepare.
        prepare(vid);
        commit();
    }

    public long getRootPid(String name) {
        Long pid = (Long) mRoots.get(name);
        // An unknown name is treated as corruption, not as absence.
        if (pid == null) throw new DataCorruptionException("no root " + name + " in the master page file");
        return pid.longValue();
    }

    public void setRootPid(String name, long pid) {
        mRoots.put(name, Long.valueOf(pid));
        mRootsChanged = true;
    }

    private void writeDirectory() {
        PageBuffer b = mPF.checkOut(mPF.getRoot(), WRITE);
        byte[] d = b.getData();
        // Zeroed so bytes of an earlier, longer directory do not linger past the last entry.
        java.util.Arrays.fill(d, (byte) 0);
        X.encodeLong(d, 0, MAGIC);
        X.encodeInt(d, 8, mRoots.size());
        // Entries follow the 8-byte magic and 4-byte count. Example: name "ab" at 12 takes 4 + 2 +
        // 8 = 14 bytes, so the next entry starts at 26.
        int pos = 12;
        try {
            for (Iterator i = mRoots.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                byte[] n = ((String) e.getKey()).getBytes("UTF-8");
                // An entry that does not fit whole fails the write instead of being cut.
                X.check(pos + 4 + n.length + 8 <= d.length, "master page file directory full");
                X.encodeInt(d, pos, n.length);
                System.arraycopy(n, 0, d, pos + 4, n.length);
                X.encodeLong(d, pos + 4 + n.length, ((Long) e.getValue()).longValue());
                pos += 4 + n.length + 8;
            }
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this is not expected to happen.
            throw X.toRTE(e);
        }
        b.checkIn(CHECKIN);
    }

    private void readDirectory() {
        // Cleared so roots from before the restart do not survive it.
        mRoots.clear();
        PageBuffer b = mPF.checkOut(mPF.getRoot(), READ);
        byte[] d = b.getData();
        if (X.decodeLong(d, 0) != MAGIC) throw new DataCorruptionException("bad master page file directory");
        int n = X.decodeInt(d, 8);
        int pos = 12;
        try {
            for (int i = 0; i < n; i++) {
                int len = X.decodeInt(d, pos);
                String name = new String(d, pos + 4, len, "UTF-8");
                mRoots.put(name, Long.valueOf(X.decodeLong(d, pos + 4 + len)));
                pos += 4 + len + 8;
            }
        } catch (UnsupportedEncodingException e) {
            throw X.toRTE(e);
        }
        b.checkIn(CHECKIN);
    }

    //////////////////// PageFile

    public long getRoot() {
        return mPF.getRoot();
    }

    public void setRoot(long pid) {
        mPF.setRoot(pid);
    }

    public PageBuffer alloc(int size) {
        return mPF.alloc(size);
    }

    public void free(long pid) {
        mPF.free(pid);
    }

    public PageBuffer checkOut(long pid, int mode) {
        return mPF.checkOut(pid, mode);
    }

    public boolean isInWriteThrough() {
        return mPF.isInWriteThrough();
    }

    public boolean isRestarted() {
        return mPF.isRestarted();
    }

    public boolean isOpen() {
        return mPF != null && mPF.isOpen();
    }

    public void close() {
        if (mPF != null) mPF.close();
    }

    public void beginTransaction() {
        beginTransaction(false);
    }

    public void beginTransaction(boolean writeThrough) {
        mPF.beginTransaction(writeThrough);
    }

    /** Restarts the page file at {@code vid} and reads the directory of roots. */
    public void restart(int vid) {
        mPF.restart(vid);
        // Roots are reread after the restart so they match the restored state.
        readDirectory();
    }

    public void recoveryRestart(boolean keepinuse) {
        mPF.recoveryRestart(keepinuse);
        readDirectory();
    }

    /** Writes the directory of roots if they changed, and prepares the page file. */
    public void prepare(int vid) {
        // Written only when roots changed, inside the same transaction as the managers' pages.
        if (mRootsChanged) writeDirectory();
        mRootsChanged = false;
        mPF.prepare(vid);
    }

    public void flush() {
        mPF.flush();
    }

    public void commit() {
        mPF.commit();
    }

    public void abort() {
        mPF.abort();
    }

    public void zCheck() {
        mPF.zCheck();
    }

    public void zDump(PrintWriter out) {
        out.println("roots " + mRoots);
        mPF.zDump(out);
    }

    public PageBufferImpl getBuffer(int size, boolean setTransaction) {
        return mPF.getBuffer(size, setTransaction);
    }
}
