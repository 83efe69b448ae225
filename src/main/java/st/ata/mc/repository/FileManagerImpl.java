package st.ata.mc.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.FileUtils;
import st.ata.util.FileUtil;
import st.ata.util.X;

/**
 * Keeps file blobs in {@code files/} of the store directory. The file of (category, fname) is
 * named safe(category) + "." + safe(fname), where safe keeps ASCII letters, digits, '-' and '_'
 * and writes any other character as '%' and its code in 4 hex digits.
 */
public class FileManagerImpl implements FileManager {

    private static final String CLASSNAME = FileManagerImpl.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CLASSNAME);

    /** The name of the directory holding the files, in the store directory. */
    public static final String DIRNAME = "files";

    private final File mDir;

    /** The files of the store in directory {@code rep}. */
    public FileManagerImpl(File rep) {
        mDir = new File(rep, DIRNAME);
    }

    /** Removes the files of the store in {@code rep}. */
    public static void delete(File rep) {
        File dir = new File(rep, DIRNAME);
        if (dir.exists()) {
            FileUtil.delete(dir.getPath(), null, true);
        }
    }

    /**
     * The same as {@link #createAtomicFile}: the repository does not run this manager's
     * transactions, so the file is replaced when the stream is closed.
     */
    public OutputStream createTransactionalFile(String category, String fname) throws IOException {
        return createAtomicFile(category, fname);
    }

    /**
     * Returns a stream writing a temporary file that replaces the file when the stream is
     * closed, so readers see the old or the new file, never a partial one.
     */
    public OutputStream createAtomicFile(String category, String fname) throws IOException {
        File f = file(category, fname);
        // Makes files/ on the first write; if this fails, opening the stream throws.
        mDir.mkdirs();
        // The temporary file sits beside the target, so the rename stays within files/.
        return new AtomicOutputStream(new File(f.getPath() + ".tmp"), f);
    }

    /** Opens the file; FileNotFoundException if there is none. The caller closes the stream. */
    public InputStream openTransactionalFile(String category, String fname) throws IOException {
        return new FileInputStream(file(category, fname));
    }

    /** Returns {@code proc}'s result for the file, or null if it is missing or cannot be read. */
    public Object readAtomicFile(String category, String fname, FileProcessor proc) {
        File f = file(category, fname);
        // A missing file gives null without calling proc.
        if (!f.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            return proc.process(in);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Cannot read " + f, e);
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException x) {
                // only read from
            }
        }
    }

    public void beginTransaction() {}
    public void prepare(int version) {}
    public void commit() {}
    public void abort() {}
    public void restart(int version) {}
    public void close() {}

    private File file(String category, String fname) {
        // Null category or name is rejected before any path is built.
        X.checkargs(category != null && fname != null);
        // safe never keeps '.', so the separator is unambiguous: ("a.b", "c") gives "a%002eb.c"
        // and ("a", "b.c") gives "a.a%002ec".
        return new File(mDir, safe(category) + "." + safe(fname));
    }

    private static String safe(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                // A char is at most 0xffff, so the code has at most 4 hex digits; ' ' (0x20) gives
                // "%0020".
                sb.append('%').append("0000".substring(hex.length())).append(hex);
            }
        }
        return sb.toString();
    }

    /** Writes a temporary file; close syncs it and renames it over the target. */
    private static class AtomicOutputStream extends FileOutputStream {
        private final File mTmp;
        private final File mTarget;
        private boolean mClosed;

        AtomicOutputStream(File tmp, File target) throws IOException {
            super(tmp);
            mTmp = tmp;
            mTarget = target;
        }

        public void close() throws IOException {
            if (mClosed) {
                return;
            }
            // Set before the work, so a close that failed is not tried again.
            mClosed = true;
            try {
                flush();
                // The data is synced before the rename, so the target never names a file whose
                // data is not yet written out.
                getFD().sync();
            } catch (IOException e) {
                // On failure the temporary file is removed and the target is left as it was.
                super.close();
                FileUtils.deleteWithRetry(mTmp);
                throw e;
            }
            super.close();
            // Renamed only after the stream is closed.
            FileUtils.checkedRenameTo(mTmp, mTarget);
        }
    }
}
