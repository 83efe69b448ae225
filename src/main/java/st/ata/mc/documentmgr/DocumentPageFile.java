package st.ata.mc.documentmgr;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.diskstorage.hash.DiskHash;
import st.ata.diskstorage.hash.DiskHashFactory;
import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.repository.DocidFP;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.repository.TransactionalResource;
import st.ata.util.FPGenerator;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * This class maps docid to offset in document file.
 * The mapping is maintained using two disk hashes.
 * <p>
 * The document id hash stores the fingerprint -> docid mapping
 * which is used to detect duplicate messages.
 * <p>
 * The document id-file hash stores the hashed docid to <offset, file>
 * mapping.
 *
 * The stored data has following format:
 * <offset>:<file>
 */
class DocumentPageFile implements TransactionalResource
{
    /**
     * Both magics share one value; the root page checks it in restart and each disk hash is opened
     * with it.
     */
    public static final long DOC_TABLE_MAGIC = 39038160212447L;
    public static final long DOC_FILE_MAGIC = 39038160212447L;
    private static final int MAGIC_OFFSET = 0;
    
    /**
     * Root page layout: magic at 0, fingerprint hash root pid at 8, docid-file hash root pid at
     * 16, each an 8-byte long.
     */
    private static final int DH_PID_OFFSET = 8;
    private static final int DIDH_PID_OFFSET = 16;

    private static final Logger LOGGER = Logger.getLogger(DocumentPageFile.class.getName());

    private final PageFile mPF;
    private final long mRootPid;
    private final TransactionData mTD;

    private DiskHash mDH;
    private DiskHash mDIDH;


    /**
     * Allocates the root page and both disk hashes in the page file.
     *
     * @return pid of the root page
     */
    public static long create(PageFile pf)
    {
      
        // create root page and store the root pids of both disk hashes
        PageBuffer pb = pf.alloc(1);

        // write magic
        X.encodeLong(pb.getData(), MAGIC_OFFSET, DOC_TABLE_MAGIC);
        
        // Each hash is created in the same page file, so its root pid must be recorded in the root
        // page before checkIn.
        long dhroot1 = DiskHashFactory.BUDDY_ALLOCATOR.create(pf, 4, 64, -1, DOC_FILE_MAGIC, 16);
        X.encodeLong(pb.getData(), DH_PID_OFFSET, dhroot1);
        
        long dhroot2 = DiskHashFactory.BUDDY_ALLOCATOR.create(pf, 4, 64, -1, DOC_FILE_MAGIC, 16);
        X.encodeLong(pb.getData(), DIDH_PID_OFFSET, dhroot2);
        
        pb.checkIn(0);
        
        return pb.getPid();
    }

    public static boolean exists(File dir, String name)
    {
        return PageFileFactory.BUDDY_ALLOCATOR.exists(dir, name);
    }

    public static boolean delete(File dir, String name)
    {
        return PageFileFactory.BUDDY_ALLOCATOR.delete(dir, name);
    }

    public static DocumentPageFile open(TransactionData td, PageFile pf, long pid)
    {
        return new DocumentPageFile(td, pf, pid);
    }
       
    protected DocumentPageFile(TransactionData td, PageFile pf, long pid)
    {
        mRootPid = pid;
        mPF = pf;
        mTD = td;
    }
    
    /**
     * Transactions in CHANGETAGS mode never touch either hash, so every transaction step is
     * skipped for them; a null TransactionData counts as interesting.
     */
    private boolean interestingTxn()
    {
        return (mTD == null || mTD.getTransactionMode() != TransactionData.CHANGETAGS);
    }
    
    public synchronized void beginTransaction() throws IOException
    {
        beginTransaction(false);
    }
    
    /**
     * The lock is taken only when the hashes are involved, and both hashes always move through
     * each step together.
     */
    public void beginTransaction(boolean writethrough) throws IOException
    {
        if (interestingTxn()) {
            synchronized (this) {
                mDH.beginTransaction();
                mDIDH.beginTransaction();
            }
        }
    }
    
    public void flush() throws IOException
    {
        if (interestingTxn()) {
            synchronized (this) {
                mDH.flush();
                mDIDH.flush();
            }
        }
    }
    
    public void prepare(int vid) throws IOException
    {
        if (interestingTxn()){
            synchronized (this) {
                mDH.prepare(vid);
                mDIDH.prepare(vid);
            }
        }
    }
    
    public void commit()
    {
        if (interestingTxn())  {
            synchronized (this) {
                mDH.commit();
                mDIDH.commit();
            }
        }
    }

    public void abort()
    {
        if (interestingTxn())  {
            mDH.abort();
            mDIDH.abort();
        }
    }
	
    /**
     * Must run before any lookup or insert, since mDH and mDIDH stay null until this reopens them
     * from the root page.
     */
    public synchronized void restart(int vid)
    {
        X.log("DocumentPageFile", Level.FINER, "Z: restarting" );
        
        PageBuffer pb = mPF.checkOut(mRootPid, 0 );

        // A wrong magic means the pid does not point at a root page written by create.
        if (X.decodeLong( pb.getData(), MAGIC_OFFSET ) != DOC_TABLE_MAGIC) {
            throw new DataCorruptionException("invalid magic");
        }
        long root1 = X.decodeLong( pb.getData(), DH_PID_OFFSET);
        mDH = DiskHashFactory.BUDDY_ALLOCATOR.open(mPF, root1);
        
        long root2 = X.decodeLong( pb.getData(), DIDH_PID_OFFSET);
        mDIDH = DiskHashFactory.BUDDY_ALLOCATOR.open(mPF, root2);
        
        // The page is checked in before restartMagic so the root page is not held while the hashes
        // validate themselves.
        pb.checkIn(1);
        
        mDH.restartMagic(DOC_FILE_MAGIC);
        mDIDH.restartMagic(DOC_FILE_MAGIC);
    }
    
    /**
     * The page file is shared with the other managers; the repository closes it after them.
     */
    public synchronized void close()
    {
    }
    
    /**
     * @return offset of docid in the document file
     * @throw DataCorruptionException if docid can not be found
     */
    public long getOffset(long docid)
    {
        Text ret = null;
        ret = mDIDH.get(hash(docid));
        if (ret == null) {
            throw new DataCorruptionException("No record found for " + docid);
        }
        String str = ret.toString();
        // The first ':' splits the record, so a file name may itself contain ':'.
        return extractOffset(str, docid, str.indexOf(":"));
    }
    
    private long extractOffset(String str, long docid, int si)
    {
        // si of -1 means no delimiter and 0 means an empty offset; both are reported as corruption
        // rather than a parse failure.
        if(si < 1) {
            // delimiter missing or offset empty
            throw new DataCorruptionException("Incorrect record format found for " + docid);
        }
        return Long.parseLong(str.substring(0, si));
    }

    public synchronized String getFilename(long docid)
    {
        Text ret = null;
        ret = mDIDH.get(hash(docid));
        // With assertions off, a missing record surfaces as a NullPointerException here instead of
        // DataCorruptionException.
        assert(ret != null);
        String str = ret.toString();
        String filename = extractFilename(str, str.indexOf(":"));
        return filename;
    }

    private String extractFilename(String str, int si)
    {
        // str should contain : (i.e. si != -1)
        assert(si != -1);
        String filename = str.substring(si + 1, str.length()); // skip ":"
        return filename;
    }

    // returns the docid of the message with which fp is associated
    // returns Long.MIN_VALUE if no fp is associated
    public synchronized long isFoundFP(int fp)
    {
        Text dstr = mDH.get(fp);
        if (dstr == null)
            return Long.MIN_VALUE;
        // Values in the fingerprint hash are decimal docids written by insertDoc.
        long docid = Long.parseLong(dstr.toString());
        return docid;
    }
    
    // Returns the first docid without a record, starting from docid
    // clamped to [0, UPPER_LIMIT] and rounded down to a multiple of 600000,
    // stepping by 1000.
    public synchronized long getUniqueDocid(long docid)
    {
        if (docid < 0) {
            docid = 0;
        }
        else if (docid > UPPER_LIMIT) {
            docid = UPPER_LIMIT;
        }

        docid = docid - (docid % 600000);
        
        while(mDIDH.get(hash(docid)) != null)
            docid += 1000;

        return docid;
    }

    /**
     * @param docid DID of the document.
     * @param offset offset in the document file where the message is stored
     * @param fp : 32 bit fingerprint used for identification of duplicate sources
     * @param name name of the document file
     * @param source source of the message
     * @param uid uid of the message
     */
    public synchronized void insertDoc(long docid, long offset, int fp, String name, String source, String uid)
    {
        // Inserting during a CHANGETAGS transaction is a state error, because the hashes are
        // outside that transaction.
        X.checkstate(interestingTxn());

        // A later message with the same fingerprint overwrites the mapping, so purgeFP checks the
        // owner before removing it.
        mDH.put(fp, new Text(Long.toString(docid)));
        putDocidFileOffset(docid, offset, name);
        
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Inserting docid = " + docid + ", fp = " + fp + ", uid = " + uid);
        }
    }
    
    private synchronized void putDocidFileOffset(long docid, long offset, String name)
    {
        // Record format is "<offset>:<name>", parsed back by extractOffset and extractFilename.
        mDIDH.put(hash(docid), new Text(Long.toString(offset) + ":" + name));
    }
    
    // returns true if updated, false otherwise
    synchronized boolean fixupDocOffset(long docid, long offsetOld, long offsetNew)
    {
        boolean ret = false;
        assert(offsetNew >= 0 ) : "offset:" + offsetNew;
                
        // Assumes the docid already has a record; a missing one fails with a NullPointerException.
        Text tval = mDIDH.get(hash(docid));
        String str = tval.toString();
        
        int si = str.indexOf(":");
        long offsetInDPF = extractOffset(str, docid, si);
        String fname = extractFilename(str, si);
           
        // The offset is replaced only if it still equals offsetOld, so a stale fixup leaves a
        // newer offset in place.
        if (offsetInDPF == offsetOld) {
            putDocidFileOffset(docid, offsetNew, fname);
            ret = true;
        }
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("fixupDocOffset docid = " + docid + ", offsetOld = " + offsetOld + ", offsetNew = " + offsetNew + 
                    ( (ret)? "" : " previous offset NOT MATCHED"));
        }
        return ret;
    }
    
    /**
     * Removes the fp mapping if it is associated with the given docid.
     *
     * @param docid docid of the message
     * @param fp fp of the message
     */
    synchronized void purgeFP(long docid, int fp)
    {
        long docidStored = isFoundFP(fp);
        
        if (docidStored == Long.MIN_VALUE) { // no existing mapping
            return;
        }
        
        // Only the owning docid may remove the fingerprint, so purging an old duplicate keeps the
        // mapping of the message that replaced it.
        if (docidStored == docid) {
            mDH.remove(fp);
        }
        else {
            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest("FP "+fp+" for "+docid+" does not match stored "+docidStored);
            }
        }
    }
    
    private long hash(long docid)
    {
        return DocidFP.getDefaultDocidFP().getFP(docid);
    }
    
    private String getSUID(String source, String uid)
    {
        return source + " " + uid;
    }
    
    private synchronized int getFP(String str)
    {
        FPGenerator f = FPGenerator.std32;
        // The fingerprint is the high 32 bits of the 64-bit value; a null string yields the
        // fingerprint of the empty input.
        int fp = (int)(f.empty >> 32);
        if (str != null) {
            fp = (int) (f.extend(fp, str) >> 32);
        }
        return fp;
    }
    
    private static long YEAR = 3600L * 1000L * 24 * 365;
    /**
     * Fixed once at class load: five years past the startup time, so the cap does not move while
     * the process runs.
     */
    private static long UPPER_LIMIT = System.currentTimeMillis() + 5L * YEAR;
}
