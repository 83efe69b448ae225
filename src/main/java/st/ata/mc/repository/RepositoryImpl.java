/*
 * Runs a mail store on disk through five resource managers (address, document, tag, summary,
 * index), a shared master page file and a small commit record file, and sends its public calls to
 * the managers that own the data. Commits run in two phases: each manager and the page file
 * prepare under the next version id, the commit record is rewritten to make that id the one read
 * at the next open, and only then do they commit under an exclusive in-process lock. Most reads
 * and updates hold the same lock in shared mode, so they do not overlap that final phase. Each
 * thread's transaction collects per-tag docid change sets in a thread-local map, which commit
 * hands to registered change observers. A lock on the first byte of mail.lck marks the directory
 * as in use by an open instance.
 */
package st.ata.mc.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.FileUtils;
import st.ata.mc.appl.AddressUpdateException;
import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.error.TaskInterruptedException;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.IndexPairIterator;
import st.ata.mc.index.PostingStream;
import st.ata.mc.index.Term;
import st.ata.mc.search.ParsedQuery;
import st.ata.mc.summarymgr.SummaryRec;
import st.ata.mc.term.FilterTokenListener;
import st.ata.util.AList;
import st.ata.util.FPGenerator;
import st.ata.util.Lock;
import st.ata.util.LongVector;
import st.ata.util.Text;
import st.ata.util.TimingProxy;
import st.ata.util.X;

public class RepositoryImpl implements Repository, RepositoryImplConst {

    /**
     * The logger is keyed on the Repository interface name, so logging settings for Repository
     * cover these messages.
     */
    private static final Logger LOGGER = Logger.getLogger(Repository.class.getName());

    /**
     * Operation codes for trackchange: CHANGE_ADD and CHANGE_REM cancel each other per document
     * and tag, CHANGE_NEW records a newly stored document, and any other value reaches X.fail.
     */
    private final static int CHANGE_ADD = 0;
    private final static int CHANGE_REM = 1;
    private final static int CHANGE_NEW = 2;
    private final static int CHANGE_ALL = 3;

    /**
     * Shared empty array, used as the no-tags argument to modifyTags and as the typed template for
     * toArray.
     */
    private final static String[] EMPTY_STRING_ARRAY = {};

    /**
     * Log labels indexed like mMgrs, so MANAGER_NAMES[i] names the manager whose prepare or commit
     * time is logged; the constructor must keep the same order.
     */
    private final static String[] MANAGER_NAMES = new String[] {"AddressManager",
                                                                "DocumentManager",
                                                                "TagManager",
                                                                "SummaryManager",
                                                                "IndexManager"};

    /**
     * Major and minor version written into each commit record; the constructor and requiresRebuild
     * accept exactly major 0 and minor 1, and any other pair means a rebuild.
     */
    final static long[] REPOSITORY_VERSION = new long[] {0, 1};

    /**
     * CREC_MAGIC is expected in the 28- and 44-byte record layouts, CREC_MAGIC_OLD only in the
     * 12-byte layout.
     */
    final static long CREC_MAGIC = 5141349265170487135L;
    final static long CREC_MAGIC_OLD = 5141349265170487199L;

    // V                                      11111111-22222222-33333333-44444444
    // ^       12345678-12345678-12345678-12345678-12345678-12345678-12345678-12
    // 01234567        12345678        1234567812345678123456781234567812345678
    final static int POS_MAGIC =               0;
    /**
     * Byte offsets in the 44-byte record: 8-byte magic at 0, 4-byte vid at 8, then 8-byte major,
     * minor, timestamp and checksum fields; the 28-byte layout ends before the timestamp and the
     * 12-byte one right after the vid.
     */
    final static int POS_VID =                 8;
    final static int POS_MAJOR_VERSION =      12;
    final static int POS_MINOR_VERSION =      20;
    final static int POS_TIMESTAMP =          28;
    final static int POS_CHECKSUM =           36;
    final static int REC_LEN =                44;

    /**
     * Keys under which create stores each manager's root page id in the master page file and under
     * which the constructor reads them back; both sides must use the same strings.
     */
    final static String DOCUMENTMGR_ROOTID = "documentmgr.DocumentPageFile";
    final static String TAGMGR_ROOTID = "tagmgr.Tagdex";
    final static String SUMMARYMGR_ROOTID = "summarymgr.SummaryManager.v2";

    /**
     * Extra tag that modifyTags adds when documents are deleted in an account whose
     * delete-on-server flag is set, and removes together with "managed" when the deleted tag is
     * taken off.
     */
    public final static String DELETEFROMSERVER = "deleteFromServer";

    /**
     * Reused for every record this instance writes; only the synchronized commit path writes it,
     * so writes never overlap.
     */
    private final byte[] mCRecBuffer = new byte[REC_LEN];
    /**
     * mail.cr holds the current record, mail.ct the temporary file a new record is written to
     * first, and mail.bcr the record it displaced.
     */
    private final File mCRecFile;
    private final File mCRecTmpFile;
    private final File mCRecPrevFile;

    /**
     * Observers that receive each commit's change map; every access synchronizes on the list
     * itself.
     */
    private final ArrayList mChangeObservers = new ArrayList();
    /**
     * Per-thread HashMap from keys such as "add:tag" to LongVector docid sets; beginTransaction
     * creates it, commit publishes and clears it, abort clears it, and document or tag updates
     * fail a state check when it is absent.
     */
    private final ThreadLocal mChanges = new ThreadLocal();

    private AddressManager am;
    private DocumentManager dm;
    private IndexManager im;
    private SummaryManager sm;
    private TagManager tm;
    private FileManager fm;

    /**
     * Address, document, tag, summary and index managers in that order; restart, beginTransaction,
     * prepare, commit, abort and close all loop over this array, while fm stays outside it.
     */
    private ResourceManager[] mMgrs;

    /**
     * Exclusive lock on byte 0 of mail.lck, held while the repository is open; validateNotInUse
     * probes the same byte with a shared lock.
     */
    private FileLock mLock;
    private RandomAccessFile mLockFile;

    /**
     * Version id of the last written commit; commit raises it before preparing, and getCurrVid
     * reads it under the same monitor.
     */
    private int mVid;
    /**
     * Readers-writer state guarded by mGuard: the number of shared holders and whether the single
     * exclusive holder is in; the two are never set together.
     */
    private int mNonExclusiveLocked = 0;
    private boolean mExclusiveLocked = false;

    /**
     * Transaction state handed to the document and index managers when they open; it carries the
     * transaction mode that several methods test.
     */
    public final TransactionData mTD;
    private final MasterPageFile mMasterPageFile;

    /**
     * Maps an account name, the text after "$P_" in a tag, to its AccountEntry; filled by
     * setMeList and read when deleted documents are split by their delete-on-server flag.
     */
    private HashMap mMeMap = new HashMap();
    /**
     * Optional; when set, commit passes it the current transaction's summary records before
     * anything is prepared.
     */
    private FixupCallback mFixupCallback;

    /**
     * Set for the duration of a commit; a commit that throws part way leaves it set, and every
     * later commit then fails at entry.
     */
    private volatile boolean mCommitStarted;

    private static boolean useNewCode;

    /**
     * Monitor for mExclusiveLocked and mNonExclusiveLocked; waiters in acquireLock2 sleep on it.
     */
    private Object mGuard = new Object();

    static {
        // When the property is unset the flag is true; when set, Boolean.getBoolean makes it true
        // only for the text "true" in any letter case.
        if (System.getProperty("newversion") == null) {
            useNewCode = true;
        } else {
            useNewCode = Boolean.getBoolean("newversion");
        }
    }

    public String[] getMeList() {
        // Names come from the map's key set, so their order follows HashMap iteration rather than
        // the order given to setMeList.
        return (String[]) mMeMap.keySet().toArray(new String[mMeMap.size()]);
    }

    public void setMeList(String[] list, boolean[] deleteOnServer) throws IllegalArgumentException {
        // Lengths are checked before anything is stored, so a mismatch changes nothing; names
        // already present are replaced and names absent from the list are kept.
        if (list.length != deleteOnServer.length) {
            throw new IllegalArgumentException();
        }
        for (int i=0; i<list.length; i++) {
            mMeMap.put(list[i], new AccountEntry(deleteOnServer[i]));
        }
    }

    public static void create(File dataStoreDir, ResourceManagerFactory rmf) {
        LOGGER.info("Creating Repository");
        // A new store always starts at vid 1, the id given to each manager and to the page file's
        // create.
        final int vid = 1;
        MasterPageFile pf = new MasterPageFile(dataStoreDir);
        long pid;

        // The page file's create begins before any manager allocates pages in it; each manager
        // that owns a root returns its page id, which is recorded under a fixed key for the
        // constructor.
        pf.beginCreate(dataStoreDir, vid);

        rmf.createAddressManager(dataStoreDir);

        pid = rmf.createDocumentManager(pf, vid);
        pf.setRootPid(DOCUMENTMGR_ROOTID, pid);

        pid = rmf.createTagManager(dataStoreDir, pf, vid);
        pf.setRootPid(TAGMGR_ROOTID, pid);

        pid = rmf.createSummaryManager(pf, vid);
        pf.setRootPid(SUMMARYMGR_ROOTID, pid);

        rmf.createIndexManager(dataStoreDir, vid);
        
        // The page file's creation is committed and the file closed before the commit record
        // exists.
        pf.commitCreate(vid);
        pf.close();

        // Written last: exists tests for mail.cr or mail.bcr, so a directory whose creation
        // stopped earlier is not reported as a repository.
        writeCommitRecord(vid,
                          new byte[REC_LEN],
                          new File(dataStoreDir, "mail.ct"),
                          new File(dataStoreDir, "mail.cr"),
                          new File(dataStoreDir, "mail.bcr"));
    }

    public static Repository open(File dir, RebuilderFactory rbf, ResourceManagerFactory rmf) {
        LOGGER.info("Opening Repository");
        // RepositoryRebuilder's recovery runs before the constructor takes the file lock and reads
        // the commit record.
        recover(rbf, dir.getAbsolutePath());
        Repository repository = new RepositoryImpl(dir, rmf);
        // Callers receive the TimingProxy wrapper, cast to Repository, rather than this instance
        // itself.
        repository = (Repository)TimingProxy.newInstance(repository, "RP", "repositoryTimingOut");
        return repository;
    }

    public static void validateNotInUse(File dir) {
        // A missing directory counts as not in use; nothing is created for it.
        if (!dir.exists()) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Repository " + dir + " doesn't exist.");
            }
            return;
        }
        try {
            // Mode "rw" creates mail.lck if absent. A shared tryLock on byte 0 is granted only
            // when no other holder has the exclusive lock the constructor takes there, so it is
            // released at once.
            RandomAccessFile lockFile = new RandomAccessFile(new File(dir, "mail.lck"), "rw");
            FileLock l = lockFile.getChannel().tryLock(0, 1, true);
            if (l != null) {
                l.release();
                lockFile.close();
                return;
            }
            lockFile.close();
        } catch (IOException e) {
            // Failure to open or lock the file is reported as a write failure on mail.lck.
            throw new FileWriteException(0,
                                         e,
                                         "mail.lck");
        }
        // Reached only when tryLock returned null, meaning another holder has the lock.
        throw new InUseException("Repository " + dir + " is already being used");
    }

    public static boolean exists(File dir) {
        // Either record file is enough, since readCommitRecord can still read the backup alone.
        return new File(dir, "mail.cr").exists() || new File(dir, "mail.bcr").exists();
    }

    public static boolean requiresRebuild(File dir) {
        long[] versions = new long[2];
        // Reads with the backup fallback; a 12-byte old-format record sets both versions to -1, so
        // it always needs a rebuild, as does any pair other than 0 and 1. If neither record can be
        // read, DataCorruptionException is thrown instead of a result.
        readCommitRecord(new File(dir, "mail.cr"),
                        new byte[REC_LEN],
                        versions);
        if (versions[0] != 0) {
            return true;
        } else if (versions[1] != 1) {
            return true;
        }
        return false;
    }

    public static void delete(File dir) {
        // Removes both commit records, the lock file and the master page file; mail.ct is not
        // among them.
        File crec = new File(dir, "mail.cr");
        if (crec.exists()) {
            FileUtils.checkedDelete(crec);
        }
        File bcrec = new File(dir, "mail.bcr");
        if (bcrec.exists()) {
            FileUtils.checkedDelete(bcrec);
        }

        File lock = new File(dir, "mail.lck");
        if (lock.exists()) {
            FileUtils.checkedDelete(lock);
        }
        MasterPageFile.delete(dir, MasterPageFile.NAME);
    }

    public static int readCommitRecord(File f, byte[] buf, long[] versions) {
        int vid = 0;
        try {
            // Falls back to mail.bcr when mail.cr is missing, has a bad length or magic, or fails
            // its checksum. The backup holds the record displaced by the newest write, and commit
            // raises the vid by one before each write, so the backup's vid plus one is returned: a
            // backup with vid 7 gives 8.
            vid = readCommitRecordImpl(f, buf, versions);
        } catch (DataCorruptionException dce) {
            LOGGER.warning("Could not open " + f.getName() + " trying backup next");
            try {
                f = new File(f.getParentFile(), "mail.bcr");
                vid = readCommitRecordImpl(f, buf, versions);
                vid += 1;
                LOGGER.warning("Backup crec was used: " + f.getName() + " using vid=" + vid); 
            } catch (DataCorruptionException dce2) {
                // If the backup fails too, the first exception, about mail.cr, is the one thrown.
                throw dce;
            }
        }
        return vid;
    }

    private static int readCommitRecordImpl(File f, byte[] buf, long[] versions) {
        FileInputStream in = null;
        // Taken before opening, to compare with the timestamp stored in the record.
        final long lastmodtime = f.lastModified();
        try {
            in = new FileInputStream(f);
            assert buf.length == REC_LEN : "len:" + buf.length;
            // One read into the 44-byte buffer; the count returned picks the format: 12 bytes for
            // magic plus vid, 28 bytes adding major and minor version, or 44 bytes adding
            // timestamp and checksum.
            int readlen = in.read(buf);
            int vid = -1;
            long magicInFile;
            // The old format has no version fields, so both are set to -1, which the version
            // checks treat as needing a rebuild.
            if (readlen == 12) {
                magicInFile = X.decodeLong(buf, POS_MAGIC);
                if (magicInFile == CREC_MAGIC_OLD) {
                    vid = X.decodeInt(buf, POS_VID);
                    versions[0] = -1;
                    versions[1] = -1;
                } else {
                    badMagic(CREC_MAGIC_OLD, magicInFile);
                }
            } else if (readlen == 28) {
                magicInFile = X.decodeLong(buf, POS_MAGIC);
                if (magicInFile == CREC_MAGIC) {
                    vid = X.decodeInt(buf, POS_VID);
                    versions[0] = X.decodeLong(buf, POS_MAJOR_VERSION);
                    versions[1] = X.decodeLong(buf, POS_MINOR_VERSION);
                    // discard the backup record when reading the short record format
                    File crecPrevFile = new File(f.getParentFile(), "mail.bcr");
                    if (crecPrevFile.exists()) {
                        FileUtils.checkedDelete(crecPrevFile);
                    }
                } else {
                    badMagic(CREC_MAGIC, magicInFile);
                }
            } else if (readlen == buf.length) {
                magicInFile = X.decodeLong(buf, POS_MAGIC);
                if (magicInFile == CREC_MAGIC) {
                    vid = X.decodeInt(buf, POS_VID);
                    versions[0] = X.decodeLong(buf, POS_MAJOR_VERSION);
                    versions[1] = X.decodeLong(buf, POS_MINOR_VERSION);
                    long timestamp = X.decodeLong(buf, POS_TIMESTAMP);
                    long checksum = X.decodeLong(buf, POS_CHECKSUM);
                    // The checksum covers bytes 0 to 35, everything before the checksum field, and
                    // must match the stored value exactly.
                    long checksumComputed = computeChecksum(buf, POS_CHECKSUM);
                    if (checksumComputed != checksum) {
                        String emsg = "Checksum mismatch " + checksum + " " + checksumComputed;
                        LOGGER.log(Level.SEVERE, emsg);
                        throw new DataCorruptionException(emsg);
                    }
                    // A timestamp more than one second from the file's modification time is only
                    // logged; a 2500 ms gap, for example, logs 2.5sec.
                    final long deltaT = lastmodtime - timestamp;
                    final long deltaTAbs = Math.abs(deltaT);
                    if (deltaTAbs > 1000) {
                        LOGGER.info("Lastmodtime " + lastmodtime + " and timestamp " + timestamp + " differ " +
                                    " by " + (deltaTAbs/1000.0) + "sec");
                    }
                } else {
                    badMagic(CREC_MAGIC, magicInFile);
                }
            } else {
                // Any other count, including 0 for an empty file or -1 at end of stream, is
                // treated as corruption.
                throw new DataCorruptionException("Invalid commit record file: " +
                                                  "readlength of " + readlen + " is invalid.");
            }
            // Only a stored vid of exactly -1 is caught here; other negative values pass.
            if (vid == -1) {
                throw new DataCorruptionException("Invalid commit record file: " +
                                                  "negative or uninitialized vid");
            }
            return vid;
        } catch (IOException ioe) {
            throw new DataCorruptionException("IO exception reading commit record file:" +
                                              ioe.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Error closing commit record", e);
            }
        }
    }

    public static void writeCommitRecord(int vid, byte[] CRecBuffer, File CRecTmpFile, File CRecFile, File CRecPrevFile) {
        assert CRecBuffer.length == REC_LEN : "len:" + CRecBuffer.length;

        // Fields are encoded in layout order with the current time as timestamp; the checksum is
        // computed over the first 36 bytes only once they are all filled, and stored last.
        X.encodeLong(CRecBuffer, POS_MAGIC, CREC_MAGIC);
        X.encodeInt(CRecBuffer, POS_VID, vid);
        X.encodeLong(CRecBuffer, POS_MAJOR_VERSION, REPOSITORY_VERSION[0]);
        X.encodeLong(CRecBuffer, POS_MINOR_VERSION, REPOSITORY_VERSION[1]);
        X.encodeLong(CRecBuffer, POS_TIMESTAMP, System.currentTimeMillis());
        final long checksum = computeChecksum(CRecBuffer, POS_CHECKSUM);
        X.encodeLong(CRecBuffer, POS_CHECKSUM, checksum);

        try {
            // The new record is written and forced to disk under mail.ct before either existing
            // record file is touched.
            FileOutputStream tmpOut = new FileOutputStream(CRecTmpFile);
            tmpOut.write(CRecBuffer);
            tmpOut.flush();
            tmpOut.getFD().sync();
            tmpOut.close();

            // Rotation: delete the old backup, move the current record to the backup, then move
            // the temporary file into place. At every step a complete record exists in mail.cr,
            // mail.bcr or mail.ct.
            if (CRecPrevFile.exists()) {
                FileUtils.checkedDelete(CRecPrevFile);
            }
            if (CRecFile.exists()) {
                FileUtils.checkedRenameTo(CRecFile, CRecPrevFile);
            }
            FileUtils.checkedRenameTo(CRecTmpFile, CRecFile);
        } catch (IOException e) {
            // An IOException at write, sync or rename is reported against the temporary file's
            // path.
            throw new FileWriteException(0,
                                         e,
                                         CRecTmpFile.getAbsolutePath());
        }
    }

    public static CancelListener check(String dir,
                                       ProtocolProgressListener l,
                                       RebuilderFactory rbf,
                                       ResourceManagerFactory rmf) {
        // Refuses a directory open elsewhere, runs recovery, then starts the checker on a new
        // thread and returns at once; the returned listener must also be a Runnable.
        validateNotInUse(new File(dir));
        recover(rbf, dir);
        CancelListener cl = RepositoryRebuilder.getChecker(dir, l, rmf);
        new Thread((Runnable)cl).start();
        return cl;
    }

    public static CancelListener rebuild(String dir,
                                         ProtocolProgressListener l,
                                         RebuilderFactory rbf) {
        // Same sequence as check, but the thread runs the rebuilder built from the rebuilder
        // factory.
        validateNotInUse(new File(dir));
        recover(rbf, dir);
        CancelListener cl = RepositoryRebuilder.getRebuilder(dir, l, rbf);
        new Thread((Runnable)cl).start();
        return cl;
    }

    private static void recover(RebuilderFactory rbf, String dir) {
        // Recovery progress goes to a SimpleProtocolProgressListener, not to any listener of the
        // caller.
        final ProtocolProgressListener ppl = new SimpleProtocolProgressListener();
        final RepositoryRebuilder rr = new RepositoryRebuilder(dir, ppl, rbf);
        rr.recover();
    }

    private RepositoryImpl(File dir, ResourceManagerFactory rmf) {
        MasterPageFile masterPageFile = null;
        try {
            mLockFile = new RandomAccessFile(new File(dir, "mail.lck"), "rw");
            // Non-blocking exclusive lock on byte 0; null means another holder has it. It stays
            // held until close or a failed construction.
            mLock = mLockFile.getChannel().tryLock(0, 1, false);
            if (mLock == null) {
                // The lock is already held elsewhere
                throw new RuntimeException("Repository is already being used.");
            }
            assert mLock.isValid();
            mCRecFile = new File(dir, "mail.cr");
            mCRecTmpFile = new File(dir, "mail.ct");
            mCRecPrevFile = new File(dir, "mail.bcr");

            mTD = new TransactionData();

            final long[] versions = new long[2];
            // The vid comes from mail.cr, or from mail.bcr plus one; only version 0.1 records are
            // accepted, so older or mismatched stores fail here and need a rebuild.
            mVid = readCommitRecord(mCRecFile, mCRecBuffer, versions);
            if (versions[0] != 0) {
                throw new DataCorruptionException("Repository requires rebuild");
            } else if (versions[1] != 1) {
                throw new DataCorruptionException("Repository requires rebuild");
            }
            // Routes the master page file's lock calls to this instance's readers-writer lock, so
            // page file locking and repository locking are one lock.
            final Lock lock = new Lock() {
                public void acquire(boolean exclusive) {
                    acquireLock(exclusive);
                }
                public void release(boolean exclusive) {
                    releaseLock(exclusive);
                }
            };
            masterPageFile = new MasterPageFile(dir, lock);
            // The page file restarts at the recorded vid before any manager opens, since managers
            // read their root page ids from it.
            masterPageFile.restart(mVid);
            mMgrs = new ResourceManager[5];

            // Opening order matters: the index manager receives the tag manager as a TagMap and
            // the summary manager, so both must already be open.
            mMgrs[0] = am = rmf.openAddressManager(dir);

            mMgrs[1] = dm = rmf.openDocumentManager(dir,
                                          masterPageFile,
                                          mTD,
                                          masterPageFile.getRootPid(DOCUMENTMGR_ROOTID));
            mMgrs[2] = tm = rmf.openTagManager(dir,
                                     masterPageFile.getRootPid(TAGMGR_ROOTID),
                                     masterPageFile);
            mMgrs[3] = sm = rmf.openSummaryManager(masterPageFile, 
                                         masterPageFile.getRootPid(SUMMARYMGR_ROOTID));
            mMgrs[4] = im = rmf.openIndexManager(dir,
                                       mTD,
                                       (TagMap)tm,
                                       sm);
            // The file resource manager is opened but kept out of mMgrs, so it takes no part in
            // restart, transactions or close.
            fm = rmf.openFileResourceManager(dir);

            // Each manager restarts at the same vid once all are open.
            for (int k=0;k<mMgrs.length;++k) {
                mMgrs[k].restart(mVid);
            }
        } catch (IOException e) {
            if (masterPageFile != null) {
                try {
                    masterPageFile.close();
                } catch (Exception e2) {
                    LOGGER.log(Level.SEVERE, "Error closing pf", e2);
                }
            }
            if (mLockFile != null) {
                try {
                    mLockFile.close();
                } catch (IOException e2) {
                    LOGGER.log(Level.SEVERE, "Error closing log file", e2);
                }
            }
            unlock();
            throw X.toRTE(e);
        } catch (RuntimeException t) {
            if (masterPageFile != null) {
                try {
                    masterPageFile.close();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Error closing pf", e);
                }
            }
            if (mLockFile != null) {
                try {
                    mLockFile.close();
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "Error closing log file", e);
                }
            }
            unlock();
            throw t;
        } finally {
            // mMasterPageFile is final, so it is assigned in finally on every path, null if the
            // page file was never built.
            mMasterPageFile = masterPageFile;
        }
    }

    void unlock() {
        // An absent or already invalid lock is skipped, and a failed release is only logged.
        if (mLock != null && mLock.isValid()) {
            try {
                mLock.release();
            } catch (IOException ie) {
                LOGGER.log(Level.SEVERE, "Could not release lock", ie);
            }
        }
    }

    public void beginTransaction(Object mode) {
        // A transaction group only registers its mode with mTD; any other mode also opens a page
        // file transaction, a fresh change map for this thread and a transaction in each manager.
        if (!TransactionData.modeIsTransactionGroup(mode)) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("New transaction: " + mode);
            }
            
            try {
                mTD.begin(mode);
                mMasterPageFile.beginTransaction(false);
            } catch (InterruptedException e) {
                throw X.toRTE(e);
            }
            // A thread cannot begin a second ordinary transaction while its change map from the
            // first is still set.
            X.checkstate(mChanges.get() == null);
            mChanges.set(new HashMap());

            for (int i=0; i<mMgrs.length; i++) {
                mMgrs[i].beginTransaction();
            }
        } else {
            try {
                mTD.begin(mode);
            } catch (InterruptedException e) {
                // If the wait is interrupted while mTD already reports a group mode, that group is
                // ended with mTD.commit before the interruption is reported.
                Object modeCurr = mTD.getTransactionMode();
                if (TransactionData.modeIsTransactionGroup(modeCurr)) {
                    mTD.commit();
                }
                throw new TaskInterruptedException(1, e);
            }
        }
    }

    public Object getTransactionMode() {
        return mTD.getTransactionMode();
    }

    public synchronized void commit() {
        if (mCommitStarted) {
            throw new MailClientException(0, "commit failed - shutting down");
        }
        mCommitStarted = true;

        // The fixup callback sees this transaction's summary records before any prepare, except in
        // CHANGETAGS mode.
        if (null != mFixupCallback && mTD.getTransactionMode() != TransactionData.CHANGETAGS) {
            mFixupCallback.fixup(sm.getCurrentTransactionRecs());
        }

        // A transaction group ends with mTD.commit alone: no vid change, no manager prepare or
        // commit, and no change delivery.
        if (TransactionData.modeIsTransactionGroup(mTD.getTransactionMode())) {
            // Transaction Group case!
            mTD.commit();
            mCommitStarted = false;
            return;
        }
        // Test hook that can throw here, after the commit flag has been set.
        X.testFailure(Repository.class.getName() + ".commit.failure.runtime");

        // The vid is raised before prepare, so managers, page file and commit record all carry the
        // same id: vid 7 becomes 8 and everything prepares 8.
        mVid++;

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Preparing: " + mVid);
        }

        // Managers prepare in mMgrs order: address, document, tag, summary, index.
        for (int i=0; i<mMgrs.length; i++) {
            final long start = System.currentTimeMillis();
            mMgrs[i].prepare(mVid);
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Prepared " + MANAGER_NAMES[i] + " takes " + (System.currentTimeMillis() - start));
            }
        }

        long st1 = System.currentTimeMillis();
        try {
            mTD.prepare();
            mMasterPageFile.prepare(mVid);
        } catch (InterruptedException ie) {
            throw X.toRTE(ie);
        }
        // Writing the record makes the new vid the one read at the next open; the steps before it
        // only prepare.
        writeCommitRecord(mVid);

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Prepared central pagefile and commit record takes " + (System.currentTimeMillis() - st1));
            LOGGER.fine("Commiting");
        }

        // The exclusive lock waits until no shared holder remains, then keeps new readers out
        // while managers, page file and mTD switch to the committed state.
        acquireLock(true);
        for (int i=0; i<mMgrs.length; i++) {
            final long start = System.currentTimeMillis();
            mMgrs[i].commit();
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Commiting " + MANAGER_NAMES[i] + " takes " + (System.currentTimeMillis() - start));
            }
        }

        st1 = System.currentTimeMillis();
        mMasterPageFile.commit();
        mTD.commit();
        releaseLock(true);

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Commiting central pagefile and commit record takes " + (System.currentTimeMillis() - st1));
        }

        st1 = System.currentTimeMillis();
        // Delivery runs after the exclusive lock is released and uses this thread's map; each
        // docid vector is first sorted into descending order and stripped of duplicates.
        final HashMap changes = (HashMap)mChanges.get();

        for (final Iterator changeIter = changes.entrySet().iterator();changeIter.hasNext();) {
            final Map.Entry entry = (Map.Entry)changeIter.next();
            final LongVector changeVector = (LongVector)entry.getValue();

            changeVector.sortDescending();
            changeVector.removeDuplicates();
        }

        // Observers are called while the list's monitor is held, so registration and removal wait
        // for delivery to finish.
        synchronized(mChangeObservers) {
            final int size = mChangeObservers.size();
            for (int i=0;i<size;++i) {
                ChangeObserver observer = (ChangeObserver)mChangeObservers.get(i);
                observer.update(changes);
            }
        }
        // Clearing the map lets this thread begin its next ordinary transaction.
        mChanges.set(null);

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("updating Change Observer and commit record takes " + (System.currentTimeMillis() - st1));
        }
        mCommitStarted = false;
    }

    /**
     * Synchronized like commit, so a caller waits for a running commit and then reads the new vid.
     */
    public synchronized int getCurrVid() {
        return mVid;
    }

    /**
     * Ends this thread's transaction before its prepare: every manager and the master page file
     * drop its changes, while mTD still holds its mode, and the change map is cleared.
     */
    public synchronized void abort() {
        if (!TransactionData.modeIsTransactionGroup(mTD.getTransactionMode())) {
            for (int i=0; i<mMgrs.length; i++) {
                mMgrs[i].abort();
            }
            mMasterPageFile.abort();
            mChanges.set(null);
        }
        // mTD.commit runs on both paths, so in a group mode abort only ends the mTD state.
        mTD.commit();
    }

    public DocPlusPlus updateDocument(InputStream data, int sz, long docid) throws UnknownDocumentException {
        // Doctype, object id and collection come from the stored summary; the new content goes
        // through the same path as a new document with that object id, empty source and uid, and
        // Long.MIN_VALUE as afterTime.
        SummaryRec rec = getSummaryRec(docid);
        String dtype = rec.getDoctype();
        long oid = rec.getObjectid();
        String coll = rec.getCollection();
        DocPlusPlus dp = insertOrUpdateDocument(data, dtype, oid, coll, sz, "", "",Long.MIN_VALUE);
        return dp;
    }

    public void registerFixupCallback(FixupCallback fc) {
        mFixupCallback = fc;
    }
    
    public DocPlusPlus newDocument(InputStream data,
                                   String doctype,
                                   String collection,
                                   int sz,
                                   String src,
                                   String uid,
                                   long afterTime) {
        // Long.MIN_VALUE goes in as the object id, where updateDocument passes the stored one.
        return insertOrUpdateDocument(data, doctype, Long.MIN_VALUE, collection, sz, src, uid, afterTime);
    }

    private void recoverDuringInsert(String where, RuntimeException e, DocPlusPlus dp) throws RecoveryException {
        // Never returns normally: if a summary record can be written from a DummyDocPlusPlus and
        // the document tagged extinct and $F_Deleted, it throws RecoveryException; if that
        // recovery fails as well, both errors are logged and the original exception is rethrown.
        LOGGER.log(Level.SEVERE,
                   "Attempting to recover from failed newdoc in " + where, e);
        try {
            final DocPlusPlus dummyDPP = new DummyDocPlusPlus(dp);
            sm.newDocument(dummyDPP);
            dp.addTags(new String[] {"extinct", "$F_Deleted"});
            LOGGER.log(Level.WARNING, "Recovered from failed newdoc in " + where);
            
            throw new RecoveryException("Recovered from failed newdoc in " + where,
                                        e, dummyDPP);
        } catch (RuntimeException e2) {
            LOGGER.log(Level.SEVERE, "Error attempting to recover from failed newdoc in " + where, e2);
            LOGGER.log(Level.SEVERE, "Unable to recover from failed newdoc in " + where, e);
            throw e;
        }
    }

    private DocPlusPlus insertOrUpdateDocument(InputStream data,
                                               String doctype,
                                               long objectid,
                                               String collection,
                                               int size,
                                               String src,
                                               String uid,
                                               long afterTime) {
        // The shared lock covers the whole insert, so a commit's exclusive phase cannot fall
        // between the managers' updates.
        acquireLock(false);
        try {
        DocPlusPlus dp = dm.newDocument(this, data, doctype, objectid, collection, size,
                                        src, uid, afterTime);
        // A null from the document manager is returned unchanged.
        if (dp != null) {
            try {
                // For a newly stored document the managers are fed in this order; the summary
                // comes before the initial-tag step, which reads tags back from the summary
                // manager by docid.
                if (dp.isNew()) {
                    im.newDocument(dp);

                    try {
                        X.testFailure(RepositoryImpl.class.getName() + ".summarymgr.failure.runtime");
                        sm.newDocument(dp);
                    } catch (RuntimeException e) {
                        // A runtime failure in any of these steps goes to recoverDuringInsert,
                        // whose RecoveryException is caught below and makes the whole call return
                        // null.
                        recoverDuringInsert("Summary Manager", e, dp);
                    }

                    try {
                        am.newDocument(dp);
                    } catch (RuntimeException e) {
                        recoverDuringInsert("Address Manager", e, dp);
                    }

                    try {
                        tm.newDocument(dp);
                    } catch (RuntimeException e) {
                        recoverDuringInsert("Tag Manager", e, dp);
                    }


                    final long docid = dp.getDocid();

                    try {
                        String[] initialTags = sm.initialTags(docid);
                        dp.addTags(initialTags);
                    } catch (UnknownDocumentException e) {
                        // An unknown docid right after its summary was written is passed to
                        // throwMCEShutdown.
                        e.throwMCEShutdown();
                    } catch (RuntimeException e) {
                        recoverDuringInsert("Tag Initialization", e, dp);
                    }

                    final HashMap changes = (HashMap)mChanges.get();

                    X.checkstate(changes != null);

                    // The docid is recorded under "new:" and "all:" in this thread's change map.
                    trackchange(changes, CHANGE_NEW, docid);
                } else {
                    // A document that is not new reaches only the address manager, and only when
                    // its doctype is exactly "contact".
                    if (dp.getDoctype().equals("contact")) {
                        am.newDocument(dp);
                    }
                }
            } catch (RecoveryException e) {
                // recoverDuringInsert has already marked the document deleted; the caller gets
                // null just as when the document manager returns null.
                return null;
            }
        }
        return dp;
        } finally {
            releaseLock(false);
        }
    }

    public DocPlusPlus makeDocPlus(long docid, boolean isNew) throws UnknownDocumentException {
        acquireLock(false);
        AList summary;
        try {
           summary = sm.getSummary(docid);
        } catch (UnknownDocumentException e) {
            releaseLock(false);
            throw e;
        }
        // The object id is stored as text in the summary and parsed here; the date becomes epoch
        // milliseconds.
        DocPlusPlusImpl dp = new DocPlusPlusImpl(this, docid,
            summary.getString("Doctype"),
            Long.parseLong(summary.getString("Objectid")),
            summary.getString("Collection"),
            summary.getInt("Size"),
            summary.getDate("Date").getTime(),
            isNew);
        releaseLock(false);
        return dp;
    }

    public void savePartAs(long docid,
                           int[] partid,
                           String filename) {
        acquireLock(false);
        try {
            dm.savePartAs(docid, partid, filename);
        } finally {
            releaseLock(false);
        }
    }

    public String[] getAllTags() {
        acquireLock(false);
        final String[] alltags = ((TagMap)tm).getAllTags();
        releaseLock(false);
        return alltags;
    }

    public String[] getTags(long docid) throws UnknownDocumentException {
        final ArrayList tags = new ArrayList();
        // Tag ids come from the summary record; ids the tag manager no longer maps to a string are
        // dropped, so the result can be shorter than the id list.
        final int[] tagids = sm.getTags(docid);
        for (int i = 0; i < tagids.length; i++) {
            String t = tm.getTagString(tagids[i]);
            if (t != null) {
                tags.add(t);
            }
        }
        return (String[])tags.toArray(EMPTY_STRING_ARRAY);
    }

    public String[] findTagNames(String pattern, boolean ignoreCase) {
        return tm.findTagNames(pattern, ignoreCase);
    }

    public int[] findTagIds(String pattern, boolean ignoreCase) {
        return tm.findTagIds(pattern, ignoreCase);
    }

    public String[] getTagList() {
        return ((TagMap)tm).getTags();
    }

    public int getTagId(String tagString) {
        return tm.getTagid(tagString);
    }

    private String getTagString(int tagid) {
        return tm.getTagString(tagid);
    }

    public String[] getTagStrings(int[] tagids) {
        // Same filtering as getTags: ids without a string are left out, so positions in the result
        // need not match tagids.
        final Vector tags = new Vector(tagids.length);
        for (int i=0;i<tagids.length;i++) {
            final String tag = getTagString(tagids[i]);
            if (tag != null) {
                tags.add(tag);
            }
        }
        return (String[])tags.toArray(new String[tags.size()]);
    }

    public void addTag(long [] docids, String tag) {
        // These single-tag and single-document forms all end in the four-argument modifyTags with
        // no change info.
        modifyTags(docids, new String[]{tag}, EMPTY_STRING_ARRAY);
    }

    public void addTags(long docid, String[] tags) {
        modifyTags(new long[]{docid},tags,EMPTY_STRING_ARRAY);
    }

    public void removeTag(long [] docids, String tag) {
        modifyTags(docids, EMPTY_STRING_ARRAY, new String[]{tag});
    }

    public void removeTags(long docid, String[] tags) {
        modifyTags(new long[]{docid},EMPTY_STRING_ARRAY,tags);
    }

    public void modifyTags(long[] docids, String[] aTags, String[] rTags) {
        modifyTags(docids, aTags, rTags, null);
    }

    private void deletedSets(long[] docids, String[] tags, Vector serverDelete, Vector serverNonDelete) {
        // All documents go to one vector, chosen by the first "$P_" tag among the tags being
        // added; an absent or unregistered account counts as not deleting on the server.
        final String accountTag = getFirstAccountTag(tags);
        final AccountEntry entry = accountTag != null ? (AccountEntry)mMeMap.get(accountTag) : null;
        final Vector dest = (entry != null && entry.mDeleteOnServer) ? serverDelete : serverNonDelete;
        for (int i=0; i<docids.length; i++) {
            dest.add(new Long(docids[i]));
        }
    }

    private void deletedSets(long[] docids, Vector serverDelete, Vector serverNonDelete) {
        // Each document is classified by the first "$P_" tag among its stored tags; a document
        // tagged "$P_home" goes to serverDelete only if "home" was registered with the flag set.
        for (int i=0; i<docids.length; i++) {
            final AccountEntry entry = getAccount(docids[i]);
            if (entry != null && entry.mDeleteOnServer) {
                serverDelete.add(new Long(docids[i]));
            } else {
                serverNonDelete.add(new Long(docids[i]));
            }
        }
        assert serverDelete.size() + serverNonDelete.size() == docids.length :
               serverDelete.size() + "+" + serverNonDelete.size() + "==" + docids.length;
    }

    private AccountEntry getAccount(long docid) {
        final int[] tags;
        try {
            // An unknown docid here is passed to throwMCEShutdown.
            tags = sm.getTags(docid);
        } catch (UnknownDocumentException e) {
            throw e.throwMCEShutdown();
        }
        final String accountName = getFirstAccountTag(tags);
        return accountName == null ? null : (AccountEntry)mMeMap.get(accountName);
    }

    private String getFirstAccountTag(int[] tags) {
        // Tags are scanned in stored order and only the first account tag counts: "$P_work" yields
        // "work". Ids without a tag string are skipped.
        for(int j=0; j<tags.length; j++) {
            String tagString = tm.getTagString(tags[j]);
            if (tagString != null && tagString.indexOf("$P_") == 0) {
                return tagString.substring(3);
            }
        }
        return null;
    }

    private String getFirstAccountTag(String[] tags) {
        // Same rule over tag names; null entries are skipped.
        for(int j=0; j<tags.length; j++) {
            String tagString = tags[j];
            if (tagString != null && tagString.indexOf("$P_") == 0) {
                return tagString.substring(3);
            }
        }
        return null;
    }

    private static boolean hasDeletedTag(String[] list) {
        for (int i=0; i<list.length; i++) {
            // Matches the deleted folder tag and any tag under it such as "$F_Deleted/old", but
            // not "$F_DeletedItems".
            if (list[i].equals("$F_Deleted") || list[i].startsWith("$F_Deleted/")) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasWildCard(String[] list) {
        for (int i=0; i<list.length; i++) {
            // Only the exact pattern "$F_*" counts; other wildcards do not.
            if (list[i].equals("$F_*")) {
                return true;
            }
        }
        return false;
    }

    private static String[] uniqueMergeStringArray(String[] a, String[] b) {
        // Keeps a's entries in order, then appends b's entries not already present by equals:
        // {x,y} and {y,z} give {x,y,z}. A null input counts as empty unless both are null, which
        // returns null.
        if (a==null && b==null) {
            return null;
        }

        if (a==null) {
            a = new String[0];
        }

        if (b==null) {
            b = new String[0];
        }

        final ArrayList copied = new ArrayList();
        for(int i=0;i<a.length;i++) {
            copied.add(a[i]);
        }

        for (int i=0;i<b.length;i++) {
            if (!copied.contains(b[i])) {
                copied.add(b[i]);
            }
        }

        return (String[])copied.toArray(new String[copied.size()]);
    }

    private static void copyArray(boolean[] dest, boolean[] src) {
        // Copies by position, so it fits only when src's tags sit at the same indexes in dest's
        // list, as they do for the first list passed to uniqueMergeStringArray.
        assert dest.length >= src.length : dest.length + ">=" + src.length;

        for(int i=0;i<src.length;i++) {
            dest[i] = src[i];
        }
    }

    private static int indexOf(String[] a, String s) {
        // Returns -1 when the value is absent, after an assertion failure if assertions are
        // enabled.
        for (int i=0;i<a.length;i++) {
            if (a[i].equals(s)) {
                return i;
            }
        }
        assert false;
        return -1;
    }

    private static int indexOf(long[] a, long s) {
        for (int i=0;i<a.length;i++) {
            if (a[i] == s) {
                return i;
            }
        }
        assert false;
        return -1;
    }

    private static void copyArray2(boolean[] dest, boolean[] src, String[] merged, String[] individual) {
        assert src.length <= merged.length : src.length + "<=" + merged.length;
        assert individual.length == src.length : individual.length + "==" + src.length;

        // Puts each flag at its tag's place in the merged list: merged {x,y,z}, individual {y,z},
        // src {true,false} set dest[1] true and dest[2] false, leaving dest[0] false.
        for (int i=0;i<individual.length;i++) {
            int pos = indexOf(merged,individual[i]);
            dest[pos] = src[i];
        }
    }

    private static boolean[][][] mergeBoolArray(boolean[][][] a,
                                                boolean[][][] b,
                                                String[] aTagsA,
                                                String[] rTagsA,
                                                String[] aTagsB,
                                                String[] rTagsB,
                                                String[] aTagsMerged,
                                                String[] rTagsMerged,
                                                long[] original,
                                                long[] part) {
        // One row per docid in original. Rows of a are copied by position, which lines up because
        // the merged tag lists start with a's tags in order; rows of b go to the index of their
        // docid in original and are remapped by tag name. Rows not merged yet keep null flag
        // arrays.
        assert b.length == part.length : b.length + "==" + part.length;

        if (a == null && b == null) {
            return null;
        }

        if (a == null) {
            a = new boolean[0][2][0];
        }

        if (b == null) {
            b = new boolean[0][2][0];
        }

        final boolean[][][] copied = new boolean[original.length][2][];

        for(int i=0;i<a.length;i++) {
            copied[i][0] = new boolean[aTagsMerged.length];
            copied[i][1] = new boolean[rTagsMerged.length];
            if (a[i][0]!=null) {
                copyArray(copied[i][0], a[i][0]);
            }
            if (a[i][1]!=null) {
                copyArray(copied[i][1], a[i][1]);
            }
        }

        for (int i=0;i<b.length;i++) {
            int idx = indexOf(original, part[i]);
            copied[idx][0] = new boolean[aTagsMerged.length];
            copied[idx][1] = new boolean[rTagsMerged.length];
            copyArray2(copied[idx][0],b[i][0], aTagsMerged, aTagsB);
            copyArray2(copied[idx][1],b[i][1], rTagsMerged, rTagsB);
        }

        return copied;
    }

    private void mergeChangeInfo(Object[] dest, Object[] src, long[] original, long[] part) {
        assert dest != null;

        // dest uses modifyTags0's layout: added tags, removed tags, per-document flags. A null src
        // leaves dest unchanged.
        if (src == null) {
            return;
        }

        assert dest.length == 3 && src.length == 3 : "dest:" + dest.length + " src:" + src.length;

        final String[] aTags = uniqueMergeStringArray((String[])dest[0], (String[])src[0]);
        final String[] rTags = uniqueMergeStringArray((String[])dest[1], (String[])src[1]);

        dest[2] = mergeBoolArray((boolean[][][])dest[2], (boolean[][][])src[2],
                                 (String[])dest[0], (String[])dest[1],
                                 (String[])src[0], (String[])src[1],
                                 aTags, rTags, original, part);

        // The merged tag lists replace dest's only after the flags have been merged.
        dest[0] = aTags;
        dest[1] = rTags;
    }

    public void modifyTags(long[] docids,
                           String[] aTags,
                           String[] rTags,
                           Object[] changeInfo) {

        final boolean addHasDeleted = hasDeletedTag(aTags);
        // Removing the wildcard "$F_*" counts as removing the deleted tag unless the same call
        // also adds it.
        final boolean removeHasDeleted = hasDeletedTag(rTags) || 
             (hasWildCard(rTags) && !addHasDeleted);

        // Deleting splits documents by their account's delete-on-server flag, and those with the
        // flag set also get DELETEFROMSERVER; each group runs modifyTags0 with its own change
        // info, merged into the caller's by docid. For docids {5,7} where only 5's account deletes
        // on the server, the calls are ({5}, tags plus DELETEFROMSERVER) then ({7}, tags).
        if (addHasDeleted && !removeHasDeleted) {
            final Vector needServerDelete = new Vector();
            final Vector dontServerDelete = new Vector();
            // In NEWDOC mode the account comes from the tags being added, for every document;
            // otherwise from each document's stored tags.
            if (mTD.getTransactionMode() == TransactionData.NEWDOC) {
                deletedSets(docids, aTags, needServerDelete, dontServerDelete);
            } else {
                deletedSets(docids, needServerDelete, dontServerDelete);
            }
            if (needServerDelete.size() > 0) {
                List newATags = new LinkedList(Arrays.asList(aTags));
                newATags.add(DELETEFROMSERVER);

                final long[] nsdDocids = new long[needServerDelete.size()];
                for (int i=0; i<nsdDocids.length; i++) {
                    nsdDocids[i] = ((Long)needServerDelete.elementAt(i)).longValue();
                }

                final Object[] localChangeInfo = new Object[3];

                modifyTags0(nsdDocids, (String[])newATags.toArray(new String[newATags.size()]), rTags, localChangeInfo);
        
                if (changeInfo != null) {
                    mergeChangeInfo(changeInfo, localChangeInfo, docids, nsdDocids);
                }
            }
            if (dontServerDelete.size() > 0) {
                final long[] dsdDocids = new long[dontServerDelete.size()];
                for (int i=0; i<dsdDocids.length; i++) {
                    dsdDocids[i] = ((Long)dontServerDelete.elementAt(i)).longValue();
                }

                final Object[] localChangeInfo = new Object[3];

                modifyTags0(dsdDocids, aTags, rTags, localChangeInfo);
        
                if (changeInfo != null) {
                    mergeChangeInfo(changeInfo, localChangeInfo, docids, dsdDocids);
                }
                return;
            }
        } else if (!addHasDeleted && removeHasDeleted) {
            // Taking the deleted tag off also removes DELETEFROMSERVER and "managed".
            List newRTags = new LinkedList(Arrays.asList(rTags));
            newRTags.add(DELETEFROMSERVER);
            newRTags.add("managed");
            
            modifyTags0(docids, aTags, (String[])newRTags.toArray(new String[newRTags.size()]), changeInfo);
        } else {
            // Any other combination, including adding and removing the deleted tag in one call,
            // passes through unchanged.
            modifyTags0(docids, aTags, rTags, changeInfo);
        }
    }

    public void modifyTags0(long[] docids,
                           String[] aTags,
                           String[] rTags,
                           Object[] changeInfo) {
        assert changeInfo == null || changeInfo.length == 3 : "len:" + changeInfo.length;

        acquireLock(false);
        try {

        // Wildcards in the removal list become concrete tag names first, so the tag manager, the
        // result flags and change tracking all use the same expanded list; additions are not
        // expanded.
        rTags = expand(rTags);
        int[] rTagids = null;
        // Removals reach the tag manager before additions; an empty list is skipped and leaves its
        // id array null.
        if (rTags.length != 0) {
            rTagids = tm.removeTags(docids, rTags);
        }

        int[] aTagids = null;
        if (aTags.length != 0) {
            aTagids = tm.addTags(docids, aTags);
        }

        // results[i][0][j] is the flag for aTags[j] on docids[i] and results[i][1][j] the one for
        // rTags[j]; the summary manager fills the flag arrays.
        final boolean[][][] results = new boolean[docids.length][2][];

        // changeInfo gets the array before it is filled, so the caller sees the filled flags
        // afterwards; changeInfo[1] holds the expanded removal list to match them.
        if (changeInfo != null) {
            changeInfo[0] = aTags;
            changeInfo[1] = rTags;
            changeInfo[2] = results;
        }
        try {
            sm.modifyTags(docids, aTagids, rTagids, results);
        } catch (UnknownDocumentException e) {
            throw e.throwMCEShutdown();
        }

        final HashMap changes = (HashMap)mChanges.get();
        X.checkstate(changes != null);

        // Only flag entries the summary manager set to true become change records.
        for (int i=0; i<docids.length; i++) {
            for (int j=0; j<rTags.length; j++) {
                if (results[i][1][j]) {
                    trackchange(changes, CHANGE_REM, rTags[j], docids[i]);
                }
            }

            for (int j=0; j<aTags.length; j++) {
                if (results[i][0][j]) {
                    trackchange(changes, CHANGE_ADD, aTags[j], docids[i]);
                }
            }
        }

        } finally {
            releaseLock(false);
        }
    }

    private void trackchange(HashMap changes, int operation, long docid) {
        // Document-level changes use an empty tag, giving the key "new:".
        trackchange(changes, operation, "", docid);
    }

    private void trackchange(HashMap changes, int operation, String tag, long docid) {
        // Keys are lower-cased, so tags differing only in case share one entry.
        tag = tag.toLowerCase();
        switch (operation) {
            case CHANGE_ADD: {
                final String addname = "add:" + tag;
                final String remname = "rem:" + tag;
                // An add cancels a pending removal of the same tag on the same document, and vice
                // versa: removing "Inbox" from doc 9 puts 9 under "rem:inbox" and "all:", and
                // adding it back takes 9 out of "rem:inbox" but leaves it under "all:".
                if (trackchangeExists(changes, remname, docid)) {
                    trackchangeRem(changes, remname, docid);
                } else {
                    trackchangeAdd(changes, addname, docid);
                    trackchangeAdd(changes, "all:", docid);
                }
                break;
            }

            case CHANGE_REM: {
                final String addname = "add:" + tag;
                final String remname = "rem:" + tag;
                if (trackchangeExists(changes, addname, docid)) {
                    trackchangeRem(changes, addname, docid);
                } else {
                    trackchangeAdd(changes, remname, docid);
                    trackchangeAdd(changes, "all:", docid);
                }
                break;
            }

            case CHANGE_NEW: {
                final String name = "new:" + tag;
                trackchangeAdd(changes, name, docid);
                trackchangeAdd(changes, "all:", docid);
                break;
            }

            default: {
                X.fail("Invalid operation:" + operation);
                break;
            }
        }
    }

    private boolean trackchangeExists(HashMap changes, String tag, long docid) {
        final LongVector docidVector = (LongVector)changes.get(tag);
        if (docidVector != null) {
            return docidVector.contains(docid);
        }
        return false;
    }

    private void trackchangeAdd(HashMap changes, String tag, long docid) {
        LongVector docidVector = (LongVector)changes.get(tag);
        if (docidVector == null) {
            docidVector = new LongVector();
            changes.put(tag, docidVector);
        }
        // Each docid appears at most once per key.
        if (!docidVector.contains(docid)) {
            docidVector.addElement(docid);
        }
    }

    private void trackchangeRem(HashMap changes, String tag, long docid) {
        final LongVector docidVector = (LongVector)changes.get(tag);
        if (docidVector != null) {
            docidVector.removeElement(docid);
        }
    }

    // expands wildcards; O(m*n) (m tags, n patterns)
    private String[] expand(String[] patterns) {
        if (patterns.length == 0) {
            return patterns;
        }
        // Read once per call and reused for every pattern. Patterns without '*' pass through even
        // when no such tag exists, a pattern matching nothing adds nothing, and overlapping
        // patterns can repeat a tag.
        final String[] tags = ((TagMap)tm).getAllTags();
        final ArrayList result = new ArrayList();
        for (int i=0; i<patterns.length; i++) {
            if (patterns[i].indexOf('*')>=0) {
                final Text p = new Text(patterns[i]);
                for (int j=0; j<tags.length; j++) {
                    if (Text.matchWildCard(new Text(tags[j]), p)) {
                        result.add(tags[j]);
                    }
                }
            } else {
                result.add(patterns[i]);
            }
        }
        return (String[])result.toArray(new String[result.size()]);
    }

    public Index getIndexFor(long docid) throws InterruptedException {
        // A fresh LockCounter per call ties later postings reads on the returned index to the
        // repository's shared lock.
        final LockCounter lock = new LockCounter();
        acquireLock2(false);
        try {
            Index index = im.getIndexFor(docid);

            // The shared lock covers only the index manager's lookup; later reads take it again
            // through the counter. A null index is returned unwrapped.
            releaseLock(false);
            if (index != null) {
                index = new LockedIndex(index, lock);
            }
            return index;
        } catch (InterruptedException e) {
            releaseLock(false);
            throw e;
        }
    }

    public IndexIterator getIndexes() throws InterruptedException {
        // One counter is shared by every index this iterator yields, so overlapping reads across
        // them take the repository lock once.
        final LockCounter lock = new LockCounter();
        acquireLock2(false);
        try {
            IndexIterator ii = im.getIndexes();

            releaseLock(false);
            ii = new LockedIndexIterator(ii, lock);
            return ii;
        } catch (InterruptedException e) {
            releaseLock(false);
            throw e;
        }
    }

    public IndexPairIterator getIndexWatcher() throws InterruptedException {
        acquireLock2(false);
        try {
            // The watcher is registered under a shared hold, so registration cannot fall inside a
            // commit's exclusive phase; it stays registered until releaseIndexWatcher removes it.
            final IndexWatcher watcher = new IndexWatcher(this);

            synchronized(mChangeObservers) {
                mChangeObservers.add(watcher);
            }
            releaseLock(false);
            return watcher;
        } catch (InterruptedException e) {
            releaseLock(false);
            throw e;
        }
    }

    public void releaseIndexWatcher(IndexPairIterator watcher) {
        acquireLock(false);
        synchronized(mChangeObservers) {
            // A watcher not in the list is ignored.
            int index = mChangeObservers.indexOf(watcher);
            if (index>=0) {
                mChangeObservers.remove(index);
            }
        }
        releaseLock(false);
    }

    public AList getPart(long docid, int[] partid) {
        acquireLock(false);
        try {
            return dm.getPart(docid, partid);
        } finally {
            releaseLock(false);
        }
    }

    public InputStream getAsInputStream(long docid) {
        acquireLock(false);
        try {
            return dm.getAsInputStream(docid);
        } finally {
            releaseLock(false);
        }
    }

    public AList getSummary(long docid) throws UnknownDocumentException {
        acquireLock(false);
        try {
        final TagMap tmap = (TagMap)tm;
        final AList al = sm.getSummary(docid);
        // Tag ids in the summary are replaced in place with tag strings under the same "Tags" key.
        final int[] tagids = al.getIntArray("Tags");
        final String[] tags = new String[tagids.length];
        for (int i=0; i<tags.length; i++) {
            tags[i] = tmap.getTag(tagids[i]);
        }
        al.putStringArray("Tags", tags);
        return al;
        } finally {
            releaseLock(false);
        }
    }

    public SummaryRec getSummaryRec(long docid) throws UnknownDocumentException {
        acquireLock(false);
        try {
            final SummaryRec sr = sm.getSummaryRec(docid);
            releaseLock(false);
            return sr;
        } catch (UnknownDocumentException e) {
            releaseLock(false);
            throw e;
        }
    }

    public AList[] getRawSummaryFormats() {
        return sm.getRawSummaryFormats();
    }

    public byte[] getBulkSummary(long[] docids) {
        return sm.getBulkSummary(docids);
    }

    public Text getRawSummary(long docid) {
        acquireLock(false);
        final Text text = sm.getRawSummary(docid);
        releaseLock(false);
        return text;
    }

    public Text[] getRawSummary(long[] docids, int start, int end) {
        acquireLock(false);
        final Text[] text = sm.getRawSummary(docids, start, end);
        releaseLock(false);
        return text;
    }

    public String[] guessAddress(String prefix, String[] others, int count) {
        acquireLock(false);
        final String[] adrs = am.guessAddress(prefix, others, count);
        releaseLock(false);
        return adrs;
    }

    public void noteAddressCompletion(String prefix, String[] o, String a) {
        acquireLock(false);
        am.noteAddressCompletion(prefix, o, a);
        releaseLock(false);
    }

    public void noteAddressUsed(String addr, long docid) {
        acquireLock(false);
        am.noteAddressUsed(addr, docid);
        releaseLock(false);
    }

    public AList getPersonalAddress(String key) {
        acquireLock(false);
        final AList al = am.getPersonalAddress(key);
        releaseLock(false);
        return al;
    }

    public void removeAddress(String addr) {
        acquireLock(false);
        am.removeAddress(addr);
        releaseLock(false);
    }

    public void updatePersonalAddress(String oldkey, AList record) throws AddressUpdateException {
        acquireLock(false);
        try {
            am.updatePersonalAddress(oldkey, record);
        } finally {
            releaseLock(false);
        }
    }

    public void renameTags(String[] from, String[] to) {
        // Arguments are checked before the lock is taken; renames apply pairwise in array order.
        X.checkargs(from != null);
        X.checkargs(to != null);
        X.checkargs(from.length == to.length);
        acquireLock(false);

        for(int i=0; i<from.length; i++) {
            tm.renameTag(from[i], to[i]);
        }
        releaseLock(false);
    }

    public void deleteTags(String[] tags) {
        X.checkargs(tags != null);
        acquireLock(false);

        for (int i=0; i<tags.length; i++) {
            tm.deleteTag(tags[i]);
        }
        releaseLock(false);
    }

    public void close() {
        LOGGER.info("Closing Repository");
        // Observers are closed from a copy of the list, and the assertion expects each close to
        // have taken its observer out.
        synchronized(mChangeObservers) {
            final ChangeObserver[] cos = (ChangeObserver[])mChangeObservers.toArray(new ChangeObserver[mChangeObservers.size()]);
            for (int c=0;c<cos.length;c++) {
                cos[c].close();
            }
            assert mChangeObservers.size() == 0 : "size:" + mChangeObservers.size();
        }

        // Null slots are skipped; then the page file closes, and last the file lock is released
        // and its file closed.
        for(int i=0;i<mMgrs.length;i++) {
            if (mMgrs[i] != null) {
                mMgrs[i].close();
            }
        }
        mMasterPageFile.close();

        LOGGER.info("Repository Closed");
        try {
            // An invalid lock is only logged; release is still attempted.
            if (!mLock.isValid()) {
                LOGGER.severe("Lock is no longer valid");
            }
            mLock.release();
            mLockFile.close();
        } catch (IOException e) {
            throw X.toRTE(e);
        }
    }

    public void maintenance(ProtocolProgressListener ppl) {
        im.maintenance(ppl);
    }

    public long[] purge(long[] docids, ProtocolProgressListener ppl, Object[] clientIterationState) {
        long[] ret =  null;
        // Callers must be in a PURGE transaction, checked only with assertions enabled.
        assert mTD.getTransactionMode() == TransactionData.PURGE;
        LOGGER.fine( "getting non-exclusive PF lock");
        acquireLock(false);
        try {
            ret =  dm.purge(docids, ppl, clientIterationState);
        } finally {
            releaseLock(false);
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("released non-exclusive PF lock");
            }
        }
        return ret;
    }

    public Properties getProperties(long docid) {
        return dm.getProperties(docid);
    }

    private void writeCommitRecord(int vid) {
        // Uses the shared buffer and this directory's three record files.
        writeCommitRecord(vid, mCRecBuffer, mCRecTmpFile, mCRecFile, mCRecPrevFile);
    }
    
    protected void acquireLock(boolean exclusive) {
        try {
            // Interruption while waiting becomes an unchecked TaskInterruptedException;
            // acquireLock2 serves callers that handle InterruptedException.
            acquireLock2(exclusive);
        } catch (InterruptedException e) {
            throw new TaskInterruptedException(0, e);
        }
    }

    protected void acquireLock2(boolean exclusive) throws InterruptedException {
        // Exclusive requests wait until nobody holds the lock; shared requests wait only while an
        // exclusive holder exists. A waiting exclusive request does not hold back new shared ones,
        // and the lock is not reentrant: a thread with a shared hold that asks for exclusive waits
        // on its own count.
        if (exclusive) {
            synchronized(mGuard) {
                while(mExclusiveLocked || mNonExclusiveLocked>0) {
                    mGuard.wait();
                }
                mExclusiveLocked = true;
            }
        } else {
            synchronized(mGuard) {
                while(mExclusiveLocked) {
                    mGuard.wait();
                }
                mNonExclusiveLocked++;
            }
        }
        // Only exclusive acquisitions are traced, with a stack trace, at FINEST.
        if (exclusive && LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.finest(Thread.currentThread() + ": Acquired " +
                          (exclusive ? "" : "non-") + "exclusive lock");
            LOGGER.finest(X.getFullDescription(new Throwable()));
        }
    }

    protected void releaseLock(boolean exclusive) {
        // A release must match the held mode; X.check rejects one with no matching hold.
        if (exclusive) {
            synchronized(mGuard) {
                X.check(mExclusiveLocked);
                X.check(mNonExclusiveLocked==0);
                mExclusiveLocked = false;
                // Every waiter wakes, since several shared requests can proceed together.
                mGuard.notifyAll();
            }
        } else {
            synchronized(mGuard) {
                X.check(!mExclusiveLocked);
                X.check(mNonExclusiveLocked > 0);
                // When the last shared hold goes, only exclusive requests can be waiting, because
                // shared requests wait only while an exclusive hold exists and each exclusive
                // release wakes everyone; only one can proceed, so one notify suffices.
                if (--mNonExclusiveLocked == 0) {
                    mGuard.notify();
                }
            }
        }
    }

    private static long computeChecksum(byte[] buf, int length) {
        // A 64-bit fingerprint of bytes 0 to length-1 from the std64 generator; callers pass
        // POS_CHECKSUM so the checksum never covers itself.
        final FPGenerator fpgen = FPGenerator.std64;
        return fpgen.fp(buf, 0, length);
    }

    private static void badMagic(long expected, long found) throws DataCorruptionException {
        // Always throws, with both magics in hexadecimal in the message.
        final String expectedString = Long.toString(expected,16);
        final String foundString = Long.toString(found,16);
        throw new DataCorruptionException("Invalid magic number in commit record file, found 0x" +
                                          foundString + " expecting 0x" +
                                          expectedString);
    }

    /**
     * Wraps an index so postings reads run under a given Lock; counts, density and date-range
     * postings pass straight through without it.
     */
    public static class LockedIndex implements Index {
        private final Index mIndex;
        private final Lock mLock;

        public LockedIndex(Index index, Lock lock) {
            mIndex = index;
            mLock = lock;
        }

        public long getMinDocid() { return mIndex.getMinDocid(); }
        public long getMaxDocid() { return mIndex.getMaxDocid(); }
        public int getDocCount() { return mIndex.getDocCount(); }
        public int getTermCount() { return mIndex.getTermCount(); }
        public double getDensity(Term term) { return mIndex.getDensity(term); }

        /**
         * Postings are read under the lock. Only postings for field 0 are wrapped. All other
         * fields return the underlying stream directly.
         */
        public PostingStream getPostings(boolean p, Term term) {
            mLock.acquire(false);
            try {
                if (term.getField() == 0) {
                    final PostingStream ps = mIndex.getPostings(p, term);
                    return new LockedPostingStream(ps, mLock);
                }
                return mIndex.getPostings(p, term);
            } finally {
                // The lock is released before returning; a wrapped field-0 stream takes it again
                // for each step.
                mLock.release(false);
            }
        }

        public PostingStream getPostings(long after, long before) {
             // Date-range postings are returned unwrapped and read without the lock.
             return mIndex.getPostings(after, before);
        }

        /**
         * Holds no lock between calls; each advance takes the shared lock only around the wrapped
         * nextWith and caches the result in the inherited field v.
         */
        public static class LockedPostingStream extends PostingStream {
            private final PostingStream mPostingStream;
            private final Lock mLock;
            private boolean mIsClosed = false;

            public LockedPostingStream(PostingStream ps, Lock lock) {
                mPostingStream = ps;
                mLock = lock;
                // Seeds v from the wrapped stream's current value so both start in step.
                v = mPostingStream.get();

            }

            public long next() {
                // Asks for the value below the current one; the guard keeps Long.MIN_VALUE - 1
                // from wrapping to Long.MAX_VALUE. With v at 100 this calls nextWith(99).
                return nextWith(v > Long.MIN_VALUE ? v - 1 : Long.MIN_VALUE);
            }

            public long nextWith(long target) {
                checkOpen();
                // Long.MIN_VALUE marks the end; once reached, the wrapped stream is not called
                // again.
                if (v == Long.MIN_VALUE) {
                    return v;
                }
                mLock.acquire(false);
                try {
                    v = mPostingStream.nextWith(target);
                } finally {
                    mLock.release(false);
                }
                return v;
            }

            public void close() {
                // A second close does nothing, so the wrapped stream is closed once.
                if (mIsClosed) {
                    return;
                }
                mIsClosed = true;
                mPostingStream.close();
                super.close();
            }

            public String toString() {
                return "Locked[" + mPostingStream.toString() + "]";
            }
        }
    }

    /**
     * Wraps each index it yields in LockedIndex with the one Lock it was given.
     */
    public static class LockedIndexIterator implements IndexIterator {
        private final IndexIterator mII;
        private final Lock mLock;

        public LockedIndexIterator(IndexIterator ii, Lock lock) {
            mII = ii;
            mLock = lock;
        }

        public boolean willBlock() {
            return mII.willBlock();
        }

        public Index nextIndex() throws InterruptedException {
            Index index = mII.nextIndex();
            if (index != null) {
                index = new LockedIndex(index, mLock);
            }
            return index;
        }

        public void close() {
            final LockCounter lock = (LockCounter)mLock;
            // A nonzero count means an acquire was not matched by a release and the repository's
            // shared hold is still taken; it is logged, not released.
            if (lock.mCount != 0) {
                LOGGER.warning("lock count is " + lock.mCount + " but should be 0 (zero)");
            }
            mII.close();
        }
    }

    /**
     * Nested-count lock: only the first acquire takes the repository lock and only the last
     * release frees it, so acquire, acquire, release, release takes and frees one shared hold.
     * Being an inner class lets it call this instance's acquireLock and releaseLock; mCount is a
     * plain unsynchronized field.
     */
    public class LockCounter implements Lock {
        private int mCount = 0;

         public void acquire(boolean exclusive) {
             assert mCount >= 0 : "mCount == " + mCount;
             if (mCount == 0) {
                 acquireLock(exclusive);
             }
             mCount++;
         }

         public void release(boolean exclusive) {
            assert mCount > 0 : "mCount == " + mCount;
            mCount--;
            if (mCount == 0) {
                releaseLock(exclusive);
            }
        }
     }

    public OutputStream createTransactionalFile(String prefix, String suffix)
            throws IOException {
        // These files go through the file resource manager, which is outside mMgrs and so not
        // prepared or committed by commit.
        return fm.createTransactionalFile(prefix, suffix);
    }

    public OutputStream createAtomicFile(String prefix, String suffix)
            throws IOException
    {
        return fm.createAtomicFile(prefix, suffix);
    }

    public InputStream openTransactionalFile(String prefix, String suffix)
            throws IOException
    {
        return fm.openTransactionalFile(prefix, suffix);
    }

    public Object readAtomicFile(String prefix, String suffix, FileProcessor reader) {
        return fm.readAtomicFile(prefix, suffix, reader);
    }

    public long[] getDocids(String query, FilterTokenListener normalizer) {
        final ParsedQuery q = new ParsedQuery(query, normalizer);
        IndexIterator ii = null;
        try {
            // getIndexes releases its lock before returning; the compiled stream reads postings
            // under it through the locked wrappers.
            ii = getIndexes();
            final PostingStream ps = q.compile(ii);

            try {
                // The posting stream closes before the iterator, and an interrupted lookup yields
                // an empty array rather than an exception.
                return ParsedQuery.execute(ps);
            } finally {
                ps.close();
            }
        } catch (InterruptedException ie) {
            return new long[0];
        } finally {
            if (ii != null) {
                try {
                    // An error closing the iterator is logged so it does not replace the query's
                    // result or exception.
                    ii.close();
                } catch (RuntimeException e) {
                    LOGGER.log(Level.SEVERE, "Error closing index iterator", e);
                }
            }
        }
    }

    /**
     * Per-account setting kept in mMeMap: whether deleting a document of that account also tags it
     * DELETEFROMSERVER.
     */
    private class AccountEntry {
        boolean mDeleteOnServer;
        AccountEntry(boolean del) {
            mDeleteOnServer = del;
        }
    }

    /**
     * Wraps a document for recoverDuringInsert: identity, index, creation time and close go to the
     * wrapped document, while tags are fixed to "extinct" and "$F_Deleted", tag changes are
     * ignored, size is 0, the me-list is empty and the content stream is empty.
     */
    private class DummyDocPlusPlus implements DocPlusPlus {

        private final DocPlusPlus mDoc;

        DummyDocPlusPlus(DocPlusPlus doc) {
            mDoc = doc;
        }

        public Index getIndex() throws InterruptedException {
            return mDoc.getIndex();
        }
        public void addTags(String[] tags) {
        }
        public void removeTags(String[] tags) {
        }

        public String[] getTags() {
            return new String[]{"extinct", "$F_Deleted"};
        }

        public long getDocid() {
            return mDoc.getDocid();
        }
        public String getDoctype() {
            return mDoc.getDoctype();
        }
        public long getObjectid() {
            return mDoc.getObjectid();
        }
        public String getCollection() {
            return mDoc.getCollection();
        }
        public boolean isNew() {
            return mDoc.isNew();
        }
        public boolean isOutgoing() {
            return mDoc.isOutgoing();
        }

        public InputStream getAsInputStream() {
            final InputStream in = new InputStream() {
                public int read() throws IOException {
                    return -1;
                }
            }; 
            return in;
        }

        public int[] getTagids() {
            // Ids are looked up by name on each call, in the same order as getTags lists the
            // names.
            return new int[]{tm.getTagid("extinct"), tm.getTagid("$F_Deleted")};
        }

        public void close() {
            mDoc.close();
        }

        public String[] getMeList() {
            return new String[0];
        }

        public int getSize() {
            return 0;
        }

        public long getCreationTime() {
            return mDoc.getCreationTime();
        }
    }

    /**
     * Checked exception thrown only by recoverDuringInsert, carrying the wrapper it wrote;
     * insertOrUpdateDocument catches it and returns null.
     */
    private static class RecoveryException extends Exception {
        public final DocPlusPlus mDoc;
        public RecoveryException(String detail, Throwable t, DocPlusPlus doc) {
            super(detail, t);
            mDoc = doc;
        }
    }
}
