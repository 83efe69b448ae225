package st.ata.mc.indexmgr.te;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import st.ata.io.FileUtils;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.index.MergeTermStream;
import st.ata.mc.index.TermStream;
import st.ata.mc.indexmgr.CheckAbort;
import st.ata.util.Text;

/**
 * The words of a store's documents, from which a pattern with '*' is expanded: the lexicon
 * "terms" with its n-gram index, which maintenance builds, and the files "words.*" of the batches
 * indexed since, each holding the sorted words of one batch, one a line.
 */
public class TermExpandIndex {

    /** The length of a lexicon block. */
    public static final int BLOCKSIZE = 1024;

    private static final int[] GRAM_SIZES = {3};
    private static final String NAME = "terms";
    private static final String NEW_NAME = "terms-new";
    private static final String BATCH_PREFIX = "words.";

    private final File mDir;
    private NGramIndex mIndex;

    public TermExpandIndex(File dir) {
        mDir = dir;
    }

    private File[] batches() {
        File[] files = mDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(BATCH_PREFIX);
            }
        });
        // listFiles returns null when the directory cannot be listed; that is treated as no
        // batches.
        return files == null ? new File[0] : files;
    }

    private NGramIndex index() {
        // Opened on first use and kept open; until maintenance has built "terms" this stays null
        // and expand reads only the batch files.
        if (mIndex == null && NGramIndex.exists(mDir, NAME)) mIndex = NGramIndex.open(mDir, NAME);
        return mIndex;
    }

    /** Keeps the words (Text) of a batch in a new batch file. */
    public synchronized void add(Collection words) {
        if (words.isEmpty()) return;
        File f = null;
        try {
            f = File.createTempFile(BATCH_PREFIX, "", mDir);
            OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
            // The TreeSet sorts the words and drops duplicates, since each batch file must hold
            // sorted words.
            for (Iterator i = new TreeSet(words).iterator(); i.hasNext();) {
                Text w = (Text) i.next();
                out.write(w.buf, w.start, w.length());
                out.write('\n');
            }
            out.close();
        } catch (IOException e) {
            throw new FileWriteException(0, e, String.valueOf(f));
        }
    }

    /**
     * The words (Text) of the lexicon, of the batch files and of {@code pending} (Text) that
     * match {@code pattern}, ignoring case.
     */
    public synchronized List expand(Text pattern, Collection pending) {
        List streams = new ArrayList();
        try {
            InputStream in = index() == null ? null : mIndex.getInputStream(pattern);
            if (in != null) streams.add(new NewLineTermStream(in, BLOCKSIZE));
            File[] batches = batches();
            for (int i = 0; i < batches.length; i++) {
                streams.add(new NewLineTermStream(new BufferedInputStream(new FileInputStream(batches[i])), BLOCKSIZE));
            }
        } catch (IOException e) {
            throw new FileReadException(0, e, mDir.getPath());
        }
        List words = new ArrayList();
        TermStream ts = MergeTermStream.mergeAll(streams);
        // The merged stream ends at an empty term or at MAXTERMSTR.
        for (Text w = ts.get(); w.length() > 0 && !w.equals(TermStream.MAXTERMSTR); w = ts.next()) {
            if (Text.matchWildCard(true, w, pattern)) words.add(new Text(w));
        }
        ts.close();
        // Pending words are not in any file yet; they follow the stream words in their own order.
        for (Iterator i = pending.iterator(); i.hasNext();) {
            Text w = (Text) i.next();
            if (Text.matchWildCard(true, w, pattern)) words.add(w);
        }
        return words;
    }

    private void deleteNew() {
        // Clears what an earlier build left under NEW_NAME: the whole index if there is one, else
        // a lexicon on its own.
        if (NGramIndex.exists(mDir, NEW_NAME)) {
            NGramIndex.delete(mDir, NEW_NAME);
        } else if (Lexicon.exists(mDir, NEW_NAME)) {
            Lexicon.delete(mDir, NEW_NAME);
        }
    }

    /**
     * Builds the lexicon anew from the old one and the batch files, with its n-gram index, and
     * then removes those batch files. Nothing changes when it is aborted.
     */
    public void maintenance(ProtocolProgressListener ppl, CheckAbort checkAbort) {
        File[] batches;
        // Only the batch files present now go into the build and are removed after it; files added
        // during the build wait for the next maintenance.
        synchronized (this) {
            batches = batches();
        }
        if (batches.length == 0) return;
        deleteNew();
        try {
            InputStream old;
            synchronized (this) {
                // The build runs outside the lock, so add and expand go on while it runs.
                old = index() == null ? null : mIndex.getLexiconStream();
            }
            NGramIndex.create(mDir, NEW_NAME, Arrays.asList(batches), old, GRAM_SIZES, BLOCKSIZE, ppl, checkAbort);
        } catch (IOException e) {
            throw new FileWriteException(0, e, mDir.getPath());
        }
        synchronized (this) {
            // Checked under the lock just before the swap; once the swap starts it is not
            // interrupted by an abort.
            if (checkAbort.abort()) {
                deleteNew();
                return;
            }
            // Closes the old index before its files are deleted; the next index() opens the new
            // one.
            close();
            if (NGramIndex.exists(mDir, NAME)) NGramIndex.delete(mDir, NAME);
            NGramIndex.rename(mDir, NEW_NAME, mDir, NAME);
            for (int i = 0; i < batches.length; i++) FileUtils.checkedDelete(batches[i]);
        }
    }

    public synchronized void close() {
        if (mIndex != null) mIndex.close();
        mIndex = null;
    }
}
