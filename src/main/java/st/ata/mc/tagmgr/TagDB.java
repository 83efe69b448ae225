package st.ata.mc.tagmgr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import st.ata.io.FileUtils;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;

/**
 * The tags of each document as of the tag logs played into it, kept in the file "tags.db" of the
 * store: for each document its docid, tag count and tag ids. The rebuild reads the documents'
 * tags from here after playing the logs that are left.
 * <p>
 * {@link #play} applies a tag log and consumes it, keeping "tags.db.bak" (the database before)
 * and "&lt;log&gt;.bak" (the log) so that {@link #revert} can undo it.
 */
class TagDB {

    private static final String FNAME_DB = "tags.db";
    private static final String BACKUP_SUFFIX = ".bak";

    private final File mFile;
    /** docid (Long) to tag ids (int[]) while open. */
    private Map mTags;

    TagDB(File rep) {
        mFile = new File(rep, FNAME_DB);
    }

    /**
     * Writes a database with no entries, so the file exists.
     */
    static void create(File rep) {
        new TagDB(rep).save(new HashMap());
    }

    static boolean exists(File rep) {
        return new File(rep, FNAME_DB).exists();
    }

    /**
     * Also removes the backups, so a later revert finds nothing and does nothing.
     */
    static void delete(File rep) {
        deleteIfThere(new File(rep, FNAME_DB));
        deleteIfThere(new File(rep, FNAME_DB + BACKUP_SUFFIX));
        deleteIfThere(new File(rep, TagXLogFile.FNAME_TAGLOG + BACKUP_SUFFIX));
        deleteIfThere(new File(rep, TagXLogFile.FNAME_TAGLOG_PREV + BACKUP_SUFFIX));
    }

    private static void deleteIfThere(File f) {
        if (f.exists()) FileUtils.checkedDelete(f);
    }

    void open() {
        mTags = load();
    }

    void close() {
        mTags = null;
    }

    /** The ids of the document's tags, or null if it has none. */
    int[] getTagids(long docid) {
        // Valid only between open and close; otherwise mTags is null and this throws
        // NullPointerException.
        return (int[]) mTags.get(Long.valueOf(docid));
    }

    /** Applies the tag log {@code logName} of {@code dir} to the database and removes the log. */
    void play(File dir, String logName) {
        // Works on a fresh load of the file, not on mTags, so an open database does not see the
        // log until it is opened again.
        final Map tags = load();
        TagXLogFile log = TagXLogFile.open(dir, logName);
        log.restart(0, true);
        log.scan(new LogSink() {
            public void addTag(int tagid, long[] docids) {
                for (int i = 0; i < docids.length; i++) {
                    int[] t = (int[]) tags.get(Long.valueOf(docids[i]));
                    // A tag the document already has is skipped, so the same add applied twice
                    // leaves one entry.
                    if (indexOf(t, tagid) >= 0) continue;
                    // Tag ids stay in the order they were first added; the new id goes last.
                    int[] n = new int[t == null ? 1 : t.length + 1];
                    if (t != null) System.arraycopy(t, 0, n, 0, t.length);
                    n[n.length - 1] = tagid;
                    tags.put(Long.valueOf(docids[i]), n);
                }
            }

            public void removeTag(int tagid, long[] docids) {
                for (int i = 0; i < docids.length; i++) {
                    remove(tags, docids[i], tagid);
                }
            }

            // Names are not kept here, only which documents carry which tag ids.
            public void newTag(int tagid, String tag) {
            }

            public void renameTag(int tagid, String newTag) {
            }

            public void deleteTag(int tagid) {
                // Keys are copied first because remove takes entries out of the map while they are
                // walked.
                Object[] docids = tags.keySet().toArray();
                for (int i = 0; i < docids.length; i++) {
                    remove(tags, ((Long) docids[i]).longValue(), tagid);
                }
            }
        });
        log.close();
        File logFile = new File(dir, logName);
        // A missing database is first written empty, so there is always a file to back up.
        if (!mFile.exists()) save(new HashMap());
        // Order matters for revert, which needs both backups. Stopping before the log's rename
        // leaves the log and database untouched; stopping after it but before save leaves both
        // backups, which revert puts back.
        copy(mFile, new File(mFile.getPath() + BACKUP_SUFFIX));
        FileUtils.checkedRenameTo(logFile, new File(dir, logName + BACKUP_SUFFIX));
        save(tags);
    }

    /** Undoes the last {@link #play} of {@code logName}: restores the database and the log. */
    void revert(File dir, String logName) {
        File logBackup = new File(dir, logName + BACKUP_SUFFIX);
        File dbBackup = new File(mFile.getPath() + BACKUP_SUFFIX);
        // With either backup missing there is nothing to restore, so nothing changes.
        if (!logBackup.exists() || !dbBackup.exists()) return;
        FileUtils.checkedRenameTo(dbBackup, mFile);
        FileUtils.checkedRenameTo(logBackup, new File(dir, logName));
    }

    private static int indexOf(int[] a, int v) {
        // A null array, a document with no tags, gives -1.
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] == v) return i;
        }
        return -1;
    }

    private static void remove(Map tags, long docid, int tagid) {
        int[] t = (int[]) tags.get(Long.valueOf(docid));
        int i = indexOf(t, tagid);
        // A document without the tag is left as it is.
        if (i < 0) return;
        int[] n = new int[t.length - 1];
        System.arraycopy(t, 0, n, 0, i);
        // e.g. t {4, 9, 2} and i 1: {4} then {2} are copied, giving {4, 2}.
        System.arraycopy(t, i + 1, n, i, n.length - i);
        // A document left with no tags loses its entry, so getTagids returns null rather than an
        // empty array.
        if (n.length == 0) {
            tags.remove(Long.valueOf(docid));
        } else {
            tags.put(Long.valueOf(docid), n);
        }
    }

    private Map load() {
        Map tags = new HashMap();
        if (!mFile.exists()) return tags;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(mFile)));
            try {
                // The file has no header: records of docid long, count int, then count tag-id
                // ints, in DataOutputStream's big-endian form.
                while (true) {
                    long docid;
                    try {
                        // End of file is expected only between records; a file cut inside a record
                        // throws EOFException from the later reads, which becomes a
                        // FileReadException.
                        docid = in.readLong();
                    } catch (EOFException e) {
                        break;
                    }
                    int[] t = new int[in.readInt()];
                    for (int i = 0; i < t.length; i++) t[i] = in.readInt();
                    tags.put(Long.valueOf(docid), t);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new FileReadException(0, e, mFile.getPath());
        }
        return tags;
    }

    /** Writes {@code tags} to a new file, then puts it in place. */
    private void save(Map tags) {
        // tags.db is replaced only once the new content has been fully written and synced to
        // tags.db.tmp.
        File tmp = new File(mFile.getPath() + ".tmp");
        try {
            FileOutputStream fos = new FileOutputStream(tmp);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos));
            try {
                for (Iterator i = tags.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    int[] t = (int[]) e.getValue();
                    out.writeLong(((Long) e.getKey()).longValue());
                    out.writeInt(t.length);
                    for (int j = 0; j < t.length; j++) out.writeInt(t[j]);
                }
                out.flush();
                // Syncs before the rename, so the data is on disk before the file takes the
                // database's name.
                fos.getFD().sync();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new FileWriteException(0, e, tmp.getPath());
        }
        FileUtils.checkedRenameTo(tmp, mFile);
    }

    private static void copy(File from, File to) {
        try {
            // Overwrites the backup left by an earlier play.
            java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new FileWriteException(0, e, to.getPath());
        }
    }
}
