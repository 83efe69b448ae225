package st.ata.diskstorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import st.ata.io.FileUtils;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.TaskInterruptedException;
import st.ata.mc.repository.TransactionalResource;
import st.ata.util.X;

/**
 * Base for an append-only log file guarded by a fixed 512-byte header that records how far the
 * file was durably prepared. Each thread moves ST_NONE -> ST_TXN (beginTransaction) -> ST_PREPARED
 * (prepare) -> ST_NONE (commit), and restart() reconciles the file with the header after a crash.
 */
public
abstract class TransactionalLogFile implements TransactionalResource {

    protected final long mMagic;

    protected                 boolean mLocked;
    protected final           File    mFile;
    protected                 long    mLen              = 0;
    protected                 long    mNextId           = 0;
    protected                 int     mLastPreparedVid;
    protected                 boolean mNeedsRecovery;
    protected                 File    mDir;
    protected                 String  mLogName;

    /**
     * Header layout by byte offset: the prepared length is at 0, the magic at 8, the vid at 16 and
     * the prepared vid at 32. The next id is at 40, the last prepared vid at 48 and the last
     * prepared length at 56. Lengths are absolute file sizes, so an empty log has a prepared
     * length of HEADER_SIZE (512).
     */
    static final int PREPARED_LENGTH_OFFSET      = 0;
    static final int MAGIC_OFFSET                = 8;
    static final int VID_OFFSET                  = 16;
    static final int PREPARED_VID_OFFSET         = 32;
    static final int PREPARED_NEXT_ID_OFFSET     = 40;
    static final int LAST_PREPARED_VID_OFFSET    = 48;
    static final int LAST_PREPARED_LENGTH_OFFSET = 56;

    static final int HEADER_SIZE = 512;
    static final int BUFFER_SIZE = 8 * 1024;

    static final Object ST_NONE     = new Object();

    static final Object ST_TXN      = new Object();

    static final Object ST_PREPARED = new Object();

    /**
     * Per-thread transaction state. A thread other than the constructing one sees null here until
     * beginTransaction sets it, which is why beginTransaction accepts null as well as ST_NONE.
     */
    ThreadLocal mState;
    ThreadLocal mHasChanges;

    /**
     * create a {@code TransactionalLogFile}
     */
    public
    TransactionalLogFile(File dir, String logName, long magic) {
        this (dir, logName, magic, 0);
    }

    /**
     * create a {@code TransactionalLogFile} and append an initial header
     * with a {@code vid}. It should be noted that this {@code vid} will be
     * the {@code prepared_vid}. If this header is created, then a prepared
     * entry is created with {@code vid} as both {@code vid} and {@code
     * prepared_vid}.
     */
    public
    TransactionalLogFile(File dir, String logName, long magic, int vid) {
        X.checkargs(dir != null && dir.isDirectory());
        mMagic = magic;
        mFile = new File(dir, logName);
        mDir = dir;
        mLogName = logName;

        mState = new ThreadLocal();
        mState.set(ST_NONE);
        mHasChanges = new ThreadLocal();
        mLocked = false;

        // When the file is missing, a leftover ".tmp" copy is renamed into place if possible.
        // Otherwise a fresh header-only file is written and no header check is done.
        if (!mFile.exists()) {
            // The file doesn't exist. start transaction
            // check if the temporary file exists and is valid
            File logTmpFile = new File(dir, logName + ".tmp");
            if (!logTmpFile.exists() ||
                // rename the file to the correct format
                !FileUtils.renameToWithRetry(logTmpFile, mFile)) {
                createFile(mFile, magic, vid);
                return;
            }
        }

        FileInputStream in = null;
        try {
            in = new FileInputStream (mFile);
        } catch (FileNotFoundException ffe) {
            throw new FileReadException (0, ffe, mFile.getAbsolutePath());
        }

        // A matching magic with a prepared length different from the file size means a prepare was
        // interrupted, so restart() must run before any new transaction.
        if (!checkHeader(in, mFile)) {
            mNeedsRecovery = true;
        }

        try {
            in.close();
        } catch (IOException ioe) {
            throw new FileReadException (0, ioe, mFile.getAbsolutePath());
        }
    }

    private
    boolean checkHeader (InputStream in, File file)
        throws DataCorruptionException
    {
        byte[] buf = new byte[HEADER_SIZE];
        int readSize;

        try {
            readSize = in.read (buf, 0, HEADER_SIZE);
        } catch (IOException ioe) {
            throw new FileReadException (0, ioe, "Transaction log stream");
        }

        // A short read or a wrong magic is treated as corruption rather than as needing recovery.
        // The stream is closed here only on that failing path, and otherwise it stays open for the
        // caller.
        if ((readSize == HEADER_SIZE) &&
            (X.decodeLong (buf, MAGIC_OFFSET) == mMagic))
        {
            return X.decodeLong (buf, PREPARED_LENGTH_OFFSET) == file.length();
        }

        try {
            in.close();
        } catch (IOException ioe) {
            throw new FileReadException (0, ioe, "Transaction log stream");
        }

        throw new DataCorruptionException();
    }

    public
    void close()
    {
        return;
    }

    public synchronized
    void beginTransaction()
    {
        beginTransaction (false);
    }

    public
    void beginTransaction (boolean writethrough)
    {
        // A thread may not start a second transaction while one is still open or prepared.
        X.checkstate((mState.get() == null) ||
                     (mState.get() == ST_NONE));
        X.checkstate (!mNeedsRecovery);

        initPerThreadVariable();

        // we don't acquire a lock here. The lock is acquired
        // by prepare() only

        mState.set(ST_TXN);
    }

    /**
     * @param vid is the prepared vid
     */
    public
    void prepare (int vid)
    {
        X.checkstate (mState.get() == ST_TXN);

        // The lock is taken only when there is something to append, so the header update and the
        // append are serialised across threads. With no changes the lock is not held, and commit()
        // must not release it.
        if (appendOnPrepareHasChanges()) {
            acquireLock();
            boolean prepared = false;
            // The previous prepared vid and file length are captured before appending, so
            // restart() can roll back to exactly this point, and a failed prepare restores the vid.
            int oPreparedVid  = mLastPreparedVid;
            try {
                mHasChanges.set(Boolean.TRUE);

                long oFileLength  = mFile.length();
                mLastPreparedVid = vid;

                // append the new information
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream (mFile, true);
                } catch (FileNotFoundException ffe) {
                    throw new FileOpenException (0, ffe, mFile.getAbsolutePath());
                }
                try {
                    appendOnPrepare (out);
                } catch (IOException ioe) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                    throw new FileWriteException (0, ioe, mFile.getAbsolutePath());
                }
                try {
                    out.close();
                } catch (IOException ioe) {
                    throw new FileCloseException (0, ioe, mFile.getAbsolutePath());
                }

                // update the header
                RandomAccessFile raf = null;
                try {
                    raf = new RandomAccessFile (mFile, "rw");
                } catch (FileNotFoundException ffe) {
                    throw new FileOpenException (0, ffe, mFile.getAbsolutePath());
                }

                byte[] buf = new byte[HEADER_SIZE];
                int readSize;
                try {
                    readSize = raf.read (buf);
                } catch (IOException ioe) {
                    throw new FileReadException (0, ioe, mFile.getAbsolutePath());
                }

                // A file shorter than the header cannot be updated in place.
                if (readSize != HEADER_SIZE) {
                    try {
                        raf.close();
                    } catch (IOException ioe) {
                        throw new FileCloseException
                            (0, ioe, mFile.getAbsolutePath());
                    }
                    throw new DataCorruptionException();
                }

                X.encodeInt (buf, VID_OFFSET, vid);
                // Rewriting the header after the append and then syncing it makes the header the
                // commit point. If a crash hits before this sync, the file is longer than the recorded
                // prepared length, and restart() truncates the extra bytes away.
                X.encodeLong (buf, PREPARED_LENGTH_OFFSET, mFile.length());
                X.encodeInt (buf, LAST_PREPARED_VID_OFFSET, oPreparedVid);
                X.encodeLong (buf, LAST_PREPARED_LENGTH_OFFSET, oFileLength);
                X.encodeLong (buf, PREPARED_NEXT_ID_OFFSET, mNextId);

                try {
                    raf.seek (0);
                    raf.write (buf);
                    raf.getFD().sync();
                } catch (IOException ioe) {
                    throw new FileWriteException (0, ioe, mFile.getAbsolutePath());
                }

                try {
                    raf.close();
                } catch (IOException ioe) {
                    throw new FileCloseException (0, ioe, mFile.getAbsolutePath());
                }
                prepared = true;
            } finally {
                if (!prepared) {
                    mLastPreparedVid = oPreparedVid;
                    releaseLock();
                }
            }
        } else {
            mHasChanges.set (Boolean.FALSE);
        }
        
        mState.set(ST_PREPARED);
    }

    public abstract
    boolean appendOnPrepareHasChanges();

    public abstract
    void appendOnPrepare (OutputStream out)
        throws IOException;

    public abstract
    void initPerThreadVariable();

    public void nullPrepare(){
    }

    public abstract
    void updateInMemOnCommit();

    public abstract
    void postRestart();

    public void commit()
    {
        commit (true);
    }

    public void commit (boolean releaseLock)
    {
        X.checkstate(mState.get() == ST_PREPARED);

        // The lock is held only when prepare() found changes. When releaseLock is false the caller
        // keeps the lock and must release it later.
        if (mHasChanges.get() == Boolean.TRUE) {
            X.checkstate(mLocked);
            updateInMemOnCommit();
            if (releaseLock) releaseLock();
        }

        mState.set (ST_NONE);
    }

    /**
     * Ends this thread's unprepared transaction; the entries it buffered are never appended.
     */
    public void abort() {
        mState.set(ST_NONE);
    }

    public void nullCommit() {
        updateInMemOnCommit();
        mState.set(ST_NONE);
    }

    /**
     * Writes a header-only file. Its prepared length is HEADER_SIZE, so checkHeader on a new file
     * sees a length equal to the file size and needs no recovery.
     */
    protected void createFile (File file, long magic, int vid) {
        byte[] buf = new byte[HEADER_SIZE];
        FileOutputStream out = null;
        try {
            out = new FileOutputStream (file);
        } catch (FileNotFoundException ffe) {
            throw new FileOpenException (0, ffe, file.getAbsolutePath());
        }
        
        X.encodeLong (buf, PREPARED_LENGTH_OFFSET, HEADER_SIZE);
        X.encodeLong (buf, MAGIC_OFFSET, magic);
        X.encodeLong (buf, VID_OFFSET, vid);

        try {
            out.write (buf, 0, HEADER_SIZE);
        } catch (IOException ioe) {
            throw new FileWriteException (0, ioe, file.getAbsolutePath());
        }
        try {
            out.close();
        } catch (IOException ioe) {
            throw new FileCloseException (0, ioe, file.getAbsolutePath());
        }
    }
    
    public synchronized
    void restart(int vid) {
        restart (vid, false);
    }

    /**
     * recovers the log file, rolling back or forward according to the
     * header and the given {@code vid}.
     */
    public synchronized
    void restart (int vid, boolean restartLatest) {
        
        // Recovery must run outside any transaction on the calling thread.
        X.checkstate (mState.get() == ST_NONE);

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile (mFile, "rw");
        } catch (FileNotFoundException ffe) {
            throw new FileOpenException (0, ffe, mFile.getAbsolutePath());
        }

        byte[] buf = new byte[HEADER_SIZE];
        try {
            if ((raf.read (buf, 0, HEADER_SIZE) != HEADER_SIZE) ||
                (X.decodeLong(buf, MAGIC_OFFSET) != mMagic))
                {
                    throw new DataCorruptionException ();
                }
        } catch (IOException ioe) {
            throw new FileReadException (0, ioe, mFile.getAbsolutePath());
        }

        long newLen                = mFile.length();
        long preparedLength        = X.decodeLong (buf, PREPARED_LENGTH_OFFSET);
        int preparedVid            = X.decodeInt (buf, VID_OFFSET);
        int lastPreparedVid        = X.decodeInt (buf, LAST_PREPARED_VID_OFFSET);
        long lastPreparedLength    = X.decodeLong (buf, LAST_PREPARED_LENGTH_OFFSET);
        mNextId                    = X.decodeLong (buf, PREPARED_NEXT_ID_OFFSET);

        if (restartLatest) {

            // In restartLatest mode the tail is cut back to a consistent length. A file shorter
            // than the prepared length means the last append never completed, so the file falls
            // back to the previous prepare. A longer file keeps exactly preparedLength bytes.
            if (newLen != preparedLength) {

                if (newLen < preparedLength) {
                    // prepared entry not successfully written
                    // this throws away the last prepared entry
                    X.encodeLong (buf, PREPARED_LENGTH_OFFSET, lastPreparedLength);
                    X.encodeLong (buf, MAGIC_OFFSET, mMagic);
                    X.encodeLong (buf, VID_OFFSET, vid);
                    X.encodeLong (buf, LAST_PREPARED_VID_OFFSET, vid);
                    X.encodeLong (buf, LAST_PREPARED_LENGTH_OFFSET, lastPreparedLength);
                    try {
                        raf.seek(0);
                        raf.write(buf, 0, HEADER_SIZE);
                        raf.setLength (lastPreparedLength);
                        raf.getFD().sync();
                    } catch (IOException ioe) {
                        throw new FileWriteException (0, ioe, mFile.getAbsolutePath());
                    }
                } else {
                    // prepared entry restored and successfully written
                    try {
                        raf.setLength (preparedLength);
                        raf.getFD().sync();
                    } catch (IOException ioe) {
                        throw new FileWriteException (0, ioe, mFile.getAbsolutePath());
                    }
                }
            }
        } else {

            /* currently prepared, we want to rollback */

            if (vid < preparedVid) {

                if ((vid == lastPreparedVid) &&
                    (lastPreparedLength < newLen)) {

                    // we are rolling back to the last prepared vid and
                    // there are additional prepared entries to be removed

                    // so, change length, prepared_length to last_prepared_length
                    X.encodeLong (buf, PREPARED_LENGTH_OFFSET, lastPreparedLength);
                    X.encodeLong (buf, MAGIC_OFFSET, mMagic);
                    X.encodeLong (buf, VID_OFFSET, vid);
                    X.encodeLong (buf, PREPARED_VID_OFFSET, vid);
                    X.encodeLong (buf, LAST_PREPARED_VID_OFFSET, vid);
                    X.encodeLong (buf, LAST_PREPARED_LENGTH_OFFSET, lastPreparedLength);

                    try {
                        raf.seek       (0);
                        raf.write      (buf, 0,  HEADER_SIZE);
                        raf.setLength (lastPreparedLength);
                    } catch (IOException ioe) {
                        throw new FileWriteException (0, ioe, mFile.getAbsolutePath());
                    }

                } else {

                    // we are rolling back to before the last prepared vid.
                    // so, we have to remove all prepareds. A simple truncation
                    // would work.
                    // if lastPreparedLength is 0, then this should throw
                    // away the prepared

                    lastPreparedLength = Math.max (lastPreparedLength, HEADER_SIZE);
                    try {
                        raf.setLength (lastPreparedLength);
                    } catch (IOException ioe) {
                        throw new FileWriteException (0, ioe, mFile.getAbsolutePath());
                    }
                }
            }
            try {
                raf.getFD().sync();
            } catch (IOException ioe) {
                throw new FileWriteException (0, ioe, mFile.getAbsolutePath());
            }
        }

        try {
            mLen = raf.length();
        } catch (IOException ioe) {
            throw new FileReadException (0, ioe, mFile.getAbsolutePath());
        }

        try {
            raf.close();
        } catch (IOException ioe) {
            throw new FileCloseException (0, ioe, mFile.getAbsolutePath());
        }

        // After recovery, postRestart lets the subclass rebuild in-memory state from the
        // now-consistent file.
        mNeedsRecovery = false;

        postRestart();
    }

    
    /**
     * returns a stream for the log file. In order to prevent anyone from
     * updating the log file while the reader is in progress, the caller
     * will hold the update lock. This lock is released when the stream
     * is closed by calling {@link #releaseLogStream}
     */
    public
    FileInputStream getLogStream() {

        // The lock is held for the whole life of the returned stream, and only releaseLogStream
        // gives it back. A failure from checkHeader releases the lock before it propagates.
        acquireLock();
        try {
            FileInputStream in = null;

            in = new FileInputStream (mFile);
            checkHeader(in, mFile);
            return in;
        } catch (FileNotFoundException ffe) {
            releaseLock();
            throw new FileOpenException (0, ffe, mFile.getAbsolutePath());
        } catch (RuntimeException re) {
            releaseLock();
            throw re;
        }
    }

    /**
     * releases the log file stream if it had been obtained with
     * {@link #getLogStream}.
     * @param in stream to release
     */
    public
    void releaseLogStream (FileInputStream in) {
        try {
            in.close();
            releaseLock();
        } catch (IOException ioe) {
            // the lock is released even if closing the stream fails
            releaseLock();
            throw new FileCloseException (0, ioe, "file input stream");
        }
    }

    /**
     * Ids start at 1 after a fresh file, because the counter is pre-incremented from 0. The value
     * is persisted only when prepare writes it into the header.
     */
    protected synchronized
    long getNextId() {
        return ++ mNextId;
    }

    protected
    long getLogLength() {
        return mLen;
    }

    /**
     * This is a hand-rolled non-reentrant lock. A thread that already holds it and calls
     * acquireLock again blocks forever.
     */
    protected
    void acquireLock() {
        synchronized (this) {
            while (mLocked) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    throw new TaskInterruptedException (0, ex);
                }
            }
            mLocked = true;
        }
    }

    protected
    void releaseLock() {
        X.checkstate (mLocked);
        // notify wakes a single waiter, and that waiter re-checks mLocked in its loop.
        synchronized (this) {
            mLocked = false;
            notify();
        }
    }
}
