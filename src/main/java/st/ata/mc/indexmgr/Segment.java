/*
 * Reads and writes one immutable index segment file. The write method puts the docids and each
 * posting list into descending distinct order, writes the file, forces it to disk and reopens it
 * through open. Opening checks the magic and loads the docid list and term table into memory,
 * keeping the file open so that postings can read a term's positions on demand and map them back
 * to docids. The addTo method feeds a segment's contents back into write's input, so segments can
 * be merged into a new one; close releases the file.
 */
package st.ata.mc.indexmgr;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.util.LongVector;

/**
 * An inverted index of a set of documents, in the file {@code <name>.seg}: the magic, the
 * document and term counts, the docids in descending order, a table of the terms in ascending
 * order (fingerprint, posting count, offset of its postings), and for each term the positions of
 * its documents in the docid list, ascending.
 */
final class Segment {

    private static final long MAGIC = 0x4d4353656730310aL;
    static final String SUFFIX = ".seg";

    final String mName;
    private final long[] mDocids;
    private final int[] mFps;
    private final int[] mCounts;
    private final long[] mOffsets;
    private final RandomAccessFile mRaf;

    private Segment(File dir, String name) {
        mName = name;
        File f = new File(dir, name + SUFFIX);
        try {
            mRaf = new RandomAccessFile(f, "r");
            // A wrong first long means the file is not in this format, so nothing further is read.
            if (mRaf.readLong() != MAGIC) throw new DataCorruptionException("not an index segment: " + f);
            mDocids = new long[mRaf.readInt()];
            int terms = mRaf.readInt();
            // Reads the docid list (8 bytes each) and the term table (16 bytes each: fingerprint,
            // count, offset) in one read; the postings after them are left on disk.
            byte[] b = new byte[mDocids.length * 8 + terms * 16];
            mRaf.readFully(b);
            java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b);
            for (int i = 0; i < mDocids.length; i++) mDocids[i] = bb.getLong();
            mFps = new int[terms];
            mCounts = new int[terms];
            mOffsets = new long[terms];
            for (int i = 0; i < terms; i++) {
                mFps[i] = bb.getInt();
                mCounts[i] = bb.getInt();
                mOffsets[i] = bb.getLong();
            }
        } catch (IOException e) {
            throw new FileReadException(0, e, f.getPath());
        }
    }

    static Segment open(File dir, String name) {
        return new Segment(dir, name);
    }

    /**
     * Writes the segment {@code name} holding {@code postings} (term fingerprint to the docids
     * with that term) over the documents {@code docids}; returns it open.
     */
    static Segment write(File dir, String name, LongVector docids, TreeMap postings) {
        // Descending order is what binarySearchDescending below and the stored docid list rely on.
        docids.sortDescending();
        docids.removeDuplicates();
        for (Iterator i = postings.values().iterator(); i.hasNext();) {
            LongVector v = (LongVector) i.next();
            v.sortDescending();
            v.removeDuplicates();
        }
        File f = new File(dir, name + SUFFIX);
        try {
            FileOutputStream fos = new FileOutputStream(f);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos));
            out.writeLong(MAGIC);
            out.writeInt(docids.size());
            out.writeInt(postings.size());
            for (int i = 0; i < docids.size(); i++) out.writeLong(docids.elementAt(i));
            // Postings start after the 16-byte header, the docids and the term table; e.g. 3
            // docids and 2 terms give 16 + 24 + 32 = 72, and a first term with 2 postings puts the
            // second at 80.
            long offset = 16 + 8L * docids.size() + 16L * postings.size();
            for (Iterator i = postings.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                int n = ((LongVector) e.getValue()).size();
                // The TreeMap yields fingerprints in ascending order, which Arrays.binarySearch in
                // postings needs.
                out.writeInt(((Integer) e.getKey()).intValue());
                out.writeInt(n);
                out.writeLong(offset);
                offset += 4L * n;
            }
            for (Iterator i = postings.values().iterator(); i.hasNext();) {
                LongVector v = (LongVector) i.next();
                // Each posting is stored as its docid's position in the docid list, 4 bytes
                // instead of 8; with descending postings these positions come out ascending.
                for (int j = 0; j < v.size(); j++) out.writeInt(docids.binarySearchDescending(0, docids.size(), v.elementAt(j)));
            }
            out.flush();
            // Flushing first moves the buffered bytes to the file, so the sync puts all of them on
            // disk before the segment is reopened.
            fos.getFD().sync();
            out.close();
        } catch (IOException e) {
            throw new FileWriteException(0, e, f.getPath());
        }
        return open(dir, name);
    }

    /** Adds this segment's postings and docids to the given ones. */
    void addTo(LongVector docids, TreeMap postings) {
        // Postings from several segments can repeat docids here; write removes such duplicates
        // when it sorts each list.
        for (int i = 0; i < mDocids.length; i++) docids.addElement(mDocids[i]);
        for (int i = 0; i < mFps.length; i++) {
            Integer fp = Integer.valueOf(mFps[i]);
            LongVector v = (LongVector) postings.get(fp);
            if (v == null) postings.put(fp, v = new LongVector());
            LongVector mine = postings(mFps[i]);
            for (int j = 0; j < mine.size(); j++) v.addElement(mine.elementAt(j));
        }
    }

    long[] docids() {
        return mDocids;
    }

    int termCount() {
        return mFps.length;
    }

    /** The documents holding the term {@code fp}, in descending order. */
    LongVector postings(int fp) {
        int i = Arrays.binarySearch(mFps, fp);
        // An absent term yields an empty vector; a capacity of 1 avoids an allocation sized from a
        // missing count.
        LongVector v = new LongVector(i < 0 ? 1 : mCounts[i]);
        if (i < 0) return v;
        byte[] b = new byte[4 * mCounts[i]];
        // The seek and read share one file pointer, so concurrent callers must not interleave
        // them.
        synchronized (this) {
            try {
                mRaf.seek(mOffsets[i]);
                mRaf.readFully(b);
            } catch (IOException e) {
                throw new FileReadException(0, e, mName);
            }
        }
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b);
        // Each stored int is an index into mDocids, turning positions back into docids in
        // descending order.
        for (int j = 0; j < mCounts[i]; j++) v.addElement(mDocids[bb.getInt()]);
        return v;
    }

    void close() {
        try {
            mRaf.close();
        } catch (IOException e) {
            // only read from
        }
    }

    /** Removes the segment's files. */
    static void delete(File dir, String name) {
        new File(dir, name + SUFFIX).delete();
    }
}
