package st.ata.mc.documentmgr;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import st.ata.io.BoundedRandomAccessInputStream;
import st.ata.io.IOUtil;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.util.X;

/**
 * A digest file: document records (see {@link Doclet}) one after the other. A record's offset is
 * the position of its leading CR. Property names may not hold '=' or white space, nor values
 * spaces, CR or LF.
 */
class DocFile {

    private final File mFile;
    private final String mName;
    /** The file open for appending, or null when read only. */
    private final RandomAccessFile mOut;

    /**
     * Opens the digest {@code name} in {@code dir}: an existing file for reading if
     * {@code readOnly}, else for appending, created if needed.
     */
    DocFile(File dir, String name, boolean readOnly) throws FileNotFoundException {
        mName = name;
        mFile = new File(dir, name);
        if (readOnly) {
            // Read only requires an existing regular file; a missing one gives
            // FileNotFoundException instead of being created.
            if (!mFile.isFile()) throw new FileNotFoundException(mFile.getPath());
            mOut = null;
        } else {
            // "rw" creates the file when it is missing.
            mOut = new RandomAccessFile(mFile, "rw");
        }
    }

    String name() {
        return mName;
    }

    long length() {
        try {
            return mOut != null ? mOut.length() : mFile.length();
        } catch (IOException e) {
            throw new FileReadException(0, e, mFile.getPath());
        }
    }

    /** Appends a record of the {@code size} bytes read from {@code data}; returns its offset. */
    long newDoclet(InputStream data, int size, Properties p) {
        X.checkstate(mOut != null, "digest opened read only");
        // Header line: the start bytes, the decimal size, " name=value" for each property, then
        // CRLF; e.g. size 120 with id=7 gives the start bytes followed by "120 id=7\r\n".
        StringBuffer sb = new StringBuffer(new String(Doclet.DOCLET_START_BYTES)).append(size);
        for (Iterator i = p.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String name = (String) e.getKey();
            String value = (String) e.getValue();
            // These rules let readHeader split the line back on ' ' and at the first '='. A value
            // may hold '='.
            X.checkargs(name.length() > 0 && !hasAny(name, "= \r\n") && !hasAny(value, " \r\n"));
            sb.append(' ').append(name).append('=').append(value);
        }
        sb.append("\r\n");
        long offset = -1;
        try {
            // The offset is the file length before the record, and writing is always at the end.
            offset = mOut.length();
            mOut.seek(offset);
            mOut.write(sb.toString().getBytes());
            byte[] buf = new byte[8192];
            for (int left = size; left > 0;) {
                int n = data.read(buf, 0, Math.min(buf.length, left));
                // Data that ends before size bytes fails the append.
                if (n < 0) throw new EOFException("document shorter than " + size + " bytes");
                mOut.write(buf, 0, n);
                left -= n;
            }
            return offset;
        } catch (IOException e) {
            if (offset >= 0) {
                try {
                    // The file is cut back to offset so no partial record stays. If that fails,
                    // the first error is the one thrown.
                    mOut.setLength(offset);
                } catch (IOException e2) {
                    // the original exception is reported
                }
            }
            throw new FileWriteException(0, e, mFile.getPath());
        }
    }

    private static boolean hasAny(String s, String chars) {
        for (int i = 0; i < chars.length(); i++) {
            if (s.indexOf(chars.charAt(i)) >= 0) return true;
        }
        return false;
    }

    /**
     * The record at {@code offset}, which must hold every property in {@code validation}. If it
     * does not, the file is searched for such a record: DocletRecoveredException if one is found,
     * DocletException if none.
     */
    Doclet getDoclet(long offset, Properties validation, boolean unused)
        throws FileNotFoundException, Doclet.DocletException, Doclet.DocletRecoveredException {
        // First try the record at the given offset.
        DocletImpl d = readDoclet(offset);
        if (d != null && d.holds(validation)) return d;
        // A record that does not match is closed so its stream is released.
        if (d != null) close(d);
        BoundedRandomAccessInputStream scan = open();
        try {
            for (long from = 0;;) {
                scan.reset(from, mFile.length() - from);
                // Each occurrence of the start bytes from the file start is a candidate.
                // EOFException from the search means none is left, which gives DocletException.
                IOUtil.skipTill(scan, Doclet.DOCLET_START_BYTES);
                // Takes the pointer to be just past the start bytes, so the candidate begins that
                // many bytes earlier.
                long pos = scan.getPointer() - Doclet.DOCLET_START_BYTES.length;
                d = readDoclet(pos);
                // The match is passed back inside the exception with its real offset. It keeps its
                // own open stream, which the receiver owns.
                if (d != null && d.holds(validation)) throw new Doclet.DocletRecoveredException(d, pos);
                if (d != null) close(d);
                // The next search starts one byte on, so start bytes inside a bad candidate are
                // still found.
                from = pos + 1;
            }
        } catch (EOFException e) {
            throw new Doclet.DocletException("no document " + validation + " in " + mFile);
        } catch (IOException e) {
            throw new FileReadException(0, e, mFile.getPath());
        } finally {
            // The scan stream is always closed; a returned record uses its own stream from
            // readDoclet.
            close(scan);
        }
    }

    private BoundedRandomAccessInputStream open() throws FileNotFoundException {
        try {
            return new BoundedRandomAccessInputStream(mFile, true);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileReadException(0, e, mFile.getPath());
        }
    }

    private static void close(Doclet d) {
        try {
            d.close();
        } catch (IOException e) {
            // only read from
        }
    }

    private static void close(BoundedRandomAccessInputStream in) {
        try {
            in.forceClose();
        } catch (IOException e) {
            // only read from
        }
    }

    /** The record at {@code offset} with its own stream, or null if there is none. */
    private DocletImpl readDoclet(long offset) throws FileNotFoundException {
        long len = mFile.length();
        // An offset outside the file gives null, not an exception.
        if (offset < 0 || offset >= len) return null;
        BoundedRandomAccessInputStream in = open();
        try {
            in.reset(offset, len - offset);
            // Not shared: the record owns this stream and closes it.
            return new DocletImpl(in, mName, false, mFile, offset, -1);
        } catch (IOException e) {
            close(in);
            throw new FileReadException(0, e, mFile.getPath());
        } catch (DataCorruptionException e) {
            close(in);
            return null;
        }
    }

    /**
     * The records in file order, passing over bytes that are not records; {@code withContents} is
     * not needed, contents() always works.
     */
    Doclet.DocletIterator getDocletIterator(boolean withContents) throws FileNotFoundException {
        final BoundedRandomAccessInputStream in = open();
        return new Doclet.DocletIterator() {
            private long mPos;

            /** Skips what is not a record, up to the next record start. */
            public Doclet nextDoc() throws IOException {
                // The length is read again on each call, so records appended since are seen.
                long len = mFile.length();
                while (mPos < len) {
                    in.reset(mPos, len - mPos);
                    try {
                        // All records share the iterator's stream. A record's contents() moves it,
                        // so a contents stream holds only until the next nextDoc or contents call;
                        // nextDoc repositions before reading.
                        DocletImpl d = new DocletImpl(in, mName, true, mFile, mPos, -1);
                        // The next record starts right after this document.
                        mPos = d.mStart + d.mLength;
                        return d;
                    } catch (DataCorruptionException e) {
                        // The search restarts one byte on, so the same bad start is not matched
                        // again.
                        in.reset(mPos + 1, len - mPos - 1);
                        try {
                            IOUtil.skipTill(in, Doclet.DOCLET_START_BYTES);
                        } catch (EOFException eof) {
                            break;
                        }
                        mPos = in.getPointer() - Doclet.DOCLET_START_BYTES.length;
                    }
                }
                return null;
            }

            public void close() throws IOException {
                in.forceClose();
            }
        };
    }

    /** Makes the appended records durable and closes the file. */
    void close() throws IOException {
        if (mOut != null) {
            // sync before close makes appended records reach the disk.
            mOut.getFD().sync();
            mOut.close();
        }
    }

    /**
     * A record read from a stream. With {@code length} -1 the stream is at the record's start and
     * the header is read from it; otherwise the stream is at the document, {@code offset} is its
     * position and {@code length} its size. A shared stream is not closed by {@link #close}.
     */
    static class DocletImpl implements Doclet {
        private final InputStream mIn;
        private final String mName;
        private final boolean mShared;
        private final File mFile;
        private final Properties mProps = new Properties();
        /** The position and length of the document in the file. */
        protected long mStart;
        protected long mLength;

        DocletImpl(InputStream in, String name, boolean shared, File file, long offset, int length) {
            mIn = in;
            mName = name;
            mShared = shared;
            mFile = file;
            // With a length given, no header is read and the properties stay empty.
            if (length >= 0) {
                mStart = offset;
                mLength = length;
                return;
            }
            try {
                mStart = offset + readHeader(in);
            } catch (IOException e) {
                throw new FileReadException(0, e, file.getPath());
            }
        }

        /** Reads the header into mLength and mProps; returns its length. */
        private int readHeader(InputStream in) throws IOException {
            byte[] b = new byte[DOCLET_START_BYTES.length];
            int n = 0;
            while (n < b.length && in.read(b, n, 1) == 1) n++;
            for (int i = 0; i < b.length; i++) {
                if (n < b.length || b[i] != DOCLET_START_BYTES[i]) {
                    throw new DataCorruptionException("no document record in " + mFile);
                }
            }
            StringBuffer sb = new StringBuffer();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') {
                sb.append((char) c);
                n++;
            }
            // Counts the LF. n covers the start bytes, the line and the LF, so offset + n is the
            // first document byte; e.g. "120\r" adds 5.
            n++;
            String line = sb.toString();
            if (c < 0 || !line.endsWith("\r")) throw new DataCorruptionException("bad document record in " + mFile);
            // Each char holds one byte, so ISO-8859-1 gives the bytes back; they are then decoded
            // in the platform default charset.
            String[] parts = new String(line.substring(0, line.length() - 1).getBytes("ISO-8859-1")).split(" ");
            try {
                // A missing or non-numeric size is corruption; a leading space leaves parts[0]
                // empty and also fails here.
                mLength = Integer.parseInt(parts[0]);
            } catch (NumberFormatException e) {
                throw new DataCorruptionException("bad document length in " + mFile);
            }
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                // Split at the first '='. A part with no name is ignored, and a repeated name
                // keeps its last value.
                if (eq > 0) mProps.setProperty(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
            return n;
        }

        boolean holds(Properties validation) {
            for (Iterator i = validation.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                // Every validation property must be present with an equal value; an empty
                // validation matches any record.
                if (!e.getValue().equals(mProps.getProperty((String) e.getKey()))) return false;
            }
            return true;
        }

        public String name() {
            return mName;
        }

        public Properties getProperties() {
            return mProps;
        }

        public int length() {
            // Sizes are written from an int, so the cast keeps them.
            return (int) mLength;
        }

        public InputStream contents() {
            return getAuxillaryInputStream();
        }

        /** The stream over the document: the record's own stream, moved to the document. */
        protected InputStream getAuxillaryInputStream() {
            try {
                // A BoundedRandomAccessInputStream record stream is reused and moved; otherwise a
                // new stream is opened, which the record's close does not release.
                BoundedRandomAccessInputStream in = mIn instanceof BoundedRandomAccessInputStream
                    ? (BoundedRandomAccessInputStream) mIn : new BoundedRandomAccessInputStream(mFile, true);
                in.reset(mStart, mLength);
                return in;
            } catch (IOException e) {
                throw new FileReadException(0, e, mFile.getPath());
            }
        }

        public void close() throws IOException {
            // A shared stream is left to its owner, the iterator.
            if (!mShared) mIn.close();
        }
    }
}
