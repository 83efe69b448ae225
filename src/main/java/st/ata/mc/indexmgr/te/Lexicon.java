package st.ata.mc.indexmgr.te;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import st.ata.io.FileUtils;
import st.ata.mc.index.MergeTermStream;
import st.ata.mc.index.TermStream;
import st.ata.mc.indexmgr.CheckAbort;
import st.ata.util.Text;

/**
 * The sorted words of a store, in the file &lt;name&gt;.lex: blocks of blockLength bytes, block i
 * at i*blockLength, each starting with "\n" and holding whole words, each followed by "\n", and
 * padded with "\n".
 */
public class Lexicon {
    private static final String SUFFIX = ".lex";

    private final File mFile;

    private Lexicon(File file) {
        mFile = file;
    }

    /**
     * Writes the lexicon {@code name} holding the words of {@code oldLexicon} (null for none) and
     * of {@code infiles}, files of sorted words one a line; stops early when asked to abort.
     */
    public static void create(File rep, String name, List infiles, InputStream oldLexicon, int blockLength, CheckAbort checkAbort)
            throws IOException {
        ArrayList streams = new ArrayList();
        if (oldLexicon != null) streams.add(new NewLineTermStream(oldLexicon, blockLength));
        for (int i = 0; i < infiles.size(); i++) {
            streams.add(new NewLineTermStream(new BufferedInputStream(new FileInputStream((File) infiles.get(i))), blockLength));
        }
        TermStream words = MergeTermStream.mergeAll(streams);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(rep, name + SUFFIX)));
        int used = 0;
        // The loop ends at an empty word, the MAXTERMSTR marker or an abort. On abort the file is
        // still closed and holds the words written so far.
        for (Text w = words.get(); w.length() > 0 && !w.equals(TermStream.MAXTERMSTR) && !checkAbort.abort(); w = words.next()) {
            // A word that would overrun the block, counting its newline, pads the rest with
            // newlines and starts the next block. With blockLength 16 and 12 bytes used, a 4-byte
            // word needs 5 bytes and moves on.
            if (used > 0 && used + w.length() + 1 > blockLength) {
                for (; used < blockLength; used++) out.write('\n');
                used = 0;
            }
            if (used == 0) {
                // The leading newline lets a reader starting at any block boundary find where the
                // first word begins.
                out.write('\n');
                used = 1;
            }
            out.write(w.buf, w.start, w.length());
            out.write('\n');
            used += w.length() + 1;
        }
        // The last block is left unpadded, so it may be shorter than blockLength.
        out.close();
        words.close();
    }

    public static Lexicon open(File rep, String name) {
        return new Lexicon(new File(rep, name + SUFFIX));
    }

    public static boolean exists(File rep, String name) {
        return new File(rep, name + SUFFIX).exists();
    }

    public static void delete(File rep, String name) {
        FileUtils.checkedDelete(new File(rep, name + SUFFIX));
    }

    public static void rename(File from, String name1, File to, String name2) {
        FileUtils.checkedRenameTo(new File(from, name1 + SUFFIX), new File(to, name2 + SUFFIX));
    }

    /** A new stream over the whole lexicon. */
    public InputStream getLexiconStream() throws IOException {
        // Each call opens its own stream with its own position, and closing it is the caller's
        // job.
        return new BufferedInputStream(new FileInputStream(mFile));
    }

    /**
     * The lexicon holds no open file, so there is nothing to release.
     */
    public void close() {
    }
}
