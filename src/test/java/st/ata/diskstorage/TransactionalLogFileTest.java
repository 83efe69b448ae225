/*
 * Tests a transactional append-only log through LineLog, a subclass whose prepare writes a pending
 * string and whose restart hook records the log length. commitLine runs restart, beginTransaction,
 * prepare and commit for one vid. The tests then reopen the same file with a fresh LineLog and
 * read the length seen at restart. A restart at the prepared vid keeps the appended bytes, and a
 * restart at an older vid cuts the file back to its header. The second test checks that after a
 * prepare throws and the transaction is aborted, the same vid can still be prepared and committed.
 */
package st.ata.diskstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.mc.error.FileWriteException;

public class TransactionalLogFileTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /** Appends one line per prepare and counts the lines it saw at restart. */
    static class LineLog extends TransactionalLogFile {
        /**
         * Text the next prepare appends; null makes appendOnPrepareHasChanges report nothing to
         * write, and a commit resets it to null through updateInMemOnCommit.
         */
        String mPending;
        /**
         * When set, appendOnPrepare throws before writing any byte, which simulates a failed
         * write.
         */
        boolean mFail;
        /**
         * Log length captured in postRestart, so a test can see what restart kept without opening
         * the file itself.
         */
        int mRestartLength;

        LineLog(File dir) {
            // Every LineLog built on the same directory opens the same test.log, so a second
            // instance reads what an earlier one committed.
            super(dir, "test.log", 4711L);
        }

        public boolean appendOnPrepareHasChanges() {
            return mPending != null;
        }

        public void appendOnPrepare(OutputStream out) throws IOException {
            if (mFail) throw new IOException("disk full");
            // "first\n" adds 6 bytes and "second\n" adds 7, which is where the HEADER_SIZE + 6 and
            // HEADER_SIZE + 13 in the assertions come from.
            out.write(mPending.getBytes("US-ASCII"));
        }

        public void initPerThreadVariable() {
        }

        public void updateInMemOnCommit() {
            mPending = null;
        }

        public void postRestart() {
            mRestartLength = (int) getLogLength();
        }
    }

    /**
     * Restarts at vid - 1 before preparing vid, so the first call, with vid 1, restarts an empty
     * directory at 0.
     */
    private LineLog commitLine(File dir, int vid, String line) {
        LineLog log = new LineLog(dir);
        log.restart(vid - 1);
        log.beginTransaction();
        log.mPending = line;
        log.prepare(vid);
        log.commit();
        return log;
    }

    @Test
    public void restartKeepsPreparedVidAndRollsBackOlder() throws Exception {
        File dir = mTmp.newFolder();
        commitLine(dir, 1, "first\n");
        File f = new File(dir, "test.log");
        assertEquals(HEADER_SIZE + 6, f.length());

        LineLog same = new LineLog(dir);
        // Restarting at the vid that was prepared keeps the appended line.
        same.restart(1);
        assertEquals(HEADER_SIZE + 6, same.mRestartLength);

        LineLog older = new LineLog(dir);
        // Restarting at 0, older than the prepared vid 1, drops the append, and the file on disk
        // shrinks to the bare header.
        older.restart(0);
        assertEquals(HEADER_SIZE, older.mRestartLength);
        assertEquals(HEADER_SIZE, Files.size(f.toPath()));
    }

    @Test(timeout = 10000)
    public void aFailedPrepareLetsTheNextOneRun() throws Exception {
        File dir = mTmp.newFolder();
        LineLog log = commitLine(dir, 1, "first\n");
        log.beginTransaction();
        log.mPending = "second\n";
        // The pending line stays set so the retry writes it; only the failure flag changes between
        // the two attempts.
        log.mFail = true;
        try {
            log.prepare(2);
            fail();
        } catch (FileWriteException e) {
        }
        // abort ends the failed transaction before the retry begins a new one; the 10 second
        // timeout turns a hang in the retry into a failure.
        log.abort();
        log.mFail = false;
        log.beginTransaction();
        log.prepare(2);
        log.commit();
        LineLog again = new LineLog(dir);
        again.restart(2);
        // 6 bytes from the first line plus 7 from the second: the failed attempt left no bytes
        // behind.
        assertEquals(HEADER_SIZE + 13, again.mRestartLength);
    }

    private static final int HEADER_SIZE = TransactionalLogFile.HEADER_SIZE;
}
