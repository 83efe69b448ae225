/*
 * Keeps an append-only log whose prepared entries can later be cut back to the bare header. The
 * constructors pass straight through to TransactionalLogFile, which checks or creates the header;
 * prepare() appends entries and records lengths and vids in the header. commit() here can truncate
 * the file to its 512-byte header before the in-memory commit hook runs. restart() compares the
 * prepared length in the header with the real file length and then keeps, rolls back to the
 * previous prepare, or trims the tail before calling postRestart().
 */
package st.ata.diskstorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.util.X;

public abstract
class TruncatableLogFile extends TransactionalLogFile {

    public TruncatableLogFile(File dir, String logName, long magic) {
        this (dir, logName, magic, 0);
    }

    public TruncatableLogFile (File dir, String logName,
                               long magic, int vid) {
        super (dir, logName, magic, vid);
    }

    /**
     * Commits without truncating and releases the lock; the two-argument form requires the lock to
     * be held already, as prepare() leaves it after appending changes.
     */
    public
    void commit() {
        commit (false, true);
    }

    public
    void commit(boolean truncate, boolean releaseLock) {
        // The prepared-state check is waived when truncating, so truncation can run outside a
        // prepared transaction, but the lock check below still applies.
        X.checkargs (truncate || (mState.get() == ST_PREPARED));
        X.checkstate (mLocked);

        // Truncation runs before updateInMemOnCommit, so the hook already sees mLen equal to
        // HEADER_SIZE.
        if (truncate)
            truncateFile(mFile);
        updateInMemOnCommit();
        if (releaseLock) releaseLock();

        mState.set(ST_NONE);
    }

    public void nullPrepare(){
    }

    /**
     * Unlike commit, this needs neither the prepared state nor the lock; it only runs the
     * in-memory hook and resets this thread's state.
     */
    public
    void nullCommit() {
        updateInMemOnCommit();
        mState.set(ST_NONE);
    }

    /**
     * Drops every entry after the header and rewrites the header so both prepared lengths are
     * HEADER_SIZE (512), which keeps a later restart from seeing a tail to recover.
     */
    protected
    void truncateFile(File file) {
        try {
            byte[] buf = new byte[HEADER_SIZE];
            RandomAccessFile raf = new RandomAccessFile(file, "rw");

            if ((raf.read(buf) != HEADER_SIZE) ||
                (X.decodeLong(buf, MAGIC_OFFSET) != mMagic))
            {
                throw new DataCorruptionException(file.getAbsolutePath());
            }

            // The vid is kept so the truncated header still names the same prepared version.
            int vid = X.decodeInt(buf, PREPARED_VID_OFFSET);

            raf.setLength(HEADER_SIZE);
            X.encodeLong (buf, PREPARED_LENGTH_OFFSET, HEADER_SIZE);
            X.encodeInt  (buf, PREPARED_VID_OFFSET, vid);
            X.encodeLong (buf, LAST_PREPARED_VID_OFFSET, vid);
            X.encodeLong (buf, LAST_PREPARED_LENGTH_OFFSET, HEADER_SIZE);

            raf.seek(0);
            raf.write(buf);
            raf.getFD().sync();
            // mLen is refreshed from the file itself, so after truncation it is 512.
            mLen = raf.length();
            raf.close();
        } catch (IOException ioe) {
            throw new FileWriteException (0, ioe, file.getAbsolutePath());
        }
    }

    public synchronized
    void restart(int vid) {
        restart (vid, false);
    }

    public synchronized
    void restart(int vid, boolean restartLatest) {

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

        // oldLen is the length recorded at the last prepare's header update, and newLen is what is
        // actually on disk; their comparison picks the branch below.
        long oldLen                = X.decodeLong (buf, PREPARED_LENGTH_OFFSET);
        long newLen                = mFile.length();
        // prepare() records the prepared vid at VID_OFFSET.
        int preparedVid            = X.decodeInt (buf, VID_OFFSET);
        int lastPreparedVid        = X.decodeInt (buf, LAST_PREPARED_VID_OFFSET);
        long lastPreparedLength    = X.decodeLong (buf, LAST_PREPARED_LENGTH_OFFSET);
        mNextId                    = X.decodeLong (buf, PREPARED_NEXT_ID_OFFSET);

        if (oldLen < newLen) {

            int curVid = X.decodeInt (buf, VID_OFFSET);
            // Redo keeps all appended bytes: with a recorded length of 1024 and a file length of
            // 1536, the header now records 1536 as both prepared and last prepared length.
            if (restartLatest || (vid == curVid)) {

                // we are requesting a redo to the current prepare

                X.encodeLong (buf, PREPARED_LENGTH_OFFSET, newLen);
                X.encodeLong (buf, MAGIC_OFFSET, mMagic);
                X.encodeLong (buf, VID_OFFSET, vid);
                X.encodeLong (buf, LAST_PREPARED_VID_OFFSET, vid);
                X.encodeLong (buf, LAST_PREPARED_LENGTH_OFFSET, newLen);
                try {
                    raf.seek       (0);
                    raf.write      (buf, 0,  HEADER_SIZE);
                } catch (IOException ioe) {
                    throw new FileWriteException (0, ioe, mFile.getAbsolutePath());
                }

            } else if ((vid == lastPreparedVid) &&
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
                try {
                    // The tail past the recorded prepared length is cut: a file of 1536 bytes with
                    // oldLen 1024 goes back to 1024, and the header is left as it was.
                    raf.setLength (oldLen);
                } catch (IOException ioe) {
                    throw new FileWriteException (0, ioe, mFile.getAbsolutePath());
                }
            }
            try {
                raf.getFD().sync();
            } catch (IOException ioe) {
                throw new FileWriteException (0, ioe, mFile.getAbsolutePath());
            }

        } else if (oldLen > newLen) {
            // A file shorter than its recorded prepared length cannot be explained by these rules,
            // so restart stops here.
            X.fail ("Impossible situation");
        } else if ((oldLen == newLen) &&
                   (vid != preparedVid) &&
                   lastPreparedLength > 0 &&
                   !restartLatest) {

            // Example: oldLen and newLen both 2048, vid differs from the prepared vid,
            // lastPreparedLength 1024, so the file is cut to 1024 and the header names vid.
            if (lastPreparedLength < newLen) {
                // we have some extra information in the logfile. We have to
                // rollback these; this will not be durable. Committed is committed
                // and even reboots will not get back committed information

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
                    raf.getFD().sync();
                } catch (IOException ioe) {
                    throw new FileWriteException (0, ioe, mFile.getAbsolutePath());
                }
            } else {
                // Here lastPreparedLength is at least newLen, so no bytes are dropped and only the
                // header is rewritten to adopt vid at the current length.
                X.encodeLong (buf, PREPARED_LENGTH_OFFSET, newLen);
                X.encodeLong (buf, MAGIC_OFFSET, mMagic);
                X.encodeLong (buf, VID_OFFSET, vid);
                X.encodeLong (buf, PREPARED_VID_OFFSET, vid);
                X.encodeLong (buf, LAST_PREPARED_VID_OFFSET, vid);
                X.encodeLong (buf, LAST_PREPARED_LENGTH_OFFSET, newLen);
                try {
                    raf.seek       (0);
                    raf.write      (buf, 0,  HEADER_SIZE);
                    raf.setLength (newLen);
                    raf.getFD().sync();
                } catch (IOException ioe) {
                    throw new FileWriteException (0, ioe, mFile.getAbsolutePath());
                }
            }
        }

        // mLen is taken from the open file after any truncation, so getLogLength() reports the
        // recovered size.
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

        mNeedsRecovery = false;

        // The hook runs only after the file is closed and mNeedsRecovery is cleared, so it may
        // begin new transactions.
        postRestart();

    }
}
