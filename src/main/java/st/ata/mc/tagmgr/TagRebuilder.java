/*
 * Rebuilds tag data during recovery from the tag logs, a TagDB and a Tagdex. consolidate replays
 * "tag.log.prev" and then "tags.log" into the TagDB and opens it. beginTransaction opens the
 * Tagdex and creates an entry for every tag known at the given version. addDoc then records each
 * document's tagids, and getTagids answers from the TagDB. prepare seals the Tagdex and starts a
 * fresh log at that version; abort closes the TagDB and reverts it against "tags.log".
 */
package st.ata.mc.tagmgr;

import java.io.File;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.Rebuilder;
import st.ata.mc.repository.TagStore;
import st.ata.util.X;

public class TagRebuilder
        implements Rebuilder,
        TagStore {

    private final File mRep;
    private final ProtocolProgressListener mPPL;
    private Tagdex mTagdex;
    private boolean mInTransaction;
    private final TagDB mTagDB;
    private static final int[] EMPTY = new int[0];
    private int[] mDummyTags;

    public TagRebuilder(File rep, File rDir, ProtocolProgressListener ppl) {
        mRep = rep;
        mPPL = ppl;
        mInTransaction = false;
        mTagDB = new TagDB(mRep);
    }

    public int diskSpace() {
        X.noimpl();
        return 0;
    }

    public int getLastKnownGoodVid() {
        return TagXMap.getLastKnownGoodVid(mRep);
    }

    public long create(PageFile pf) {
        return Tagdex.create(pf);
    }

    public void beginTransaction(PageFile pf, long indexPid, int vid) {
        mTagdex = Tagdex.open(pf, indexPid);
        // The index is restarted at version 1 before its transaction begins. Position i of the
        // tag-name array is used as the tagid, and null slots get no entry.
        mTagdex.restart(1);
        String[] tags = getAllTags(vid);
        mTagdex.beginTransaction();
        for (int i = 0; i < tags.length; i++) {
            if (tags[i] == null) {
                continue;
            }
            mTagdex.createTag(i);
        }
        mInTransaction = true;
    }

    public void consolidate() {
        mPPL.reportMajorStep("Consolidating tag data...");

        // The older log is played before the current one, so changes in "tags.log" are applied on
        // top of those in "tag.log.prev".
        File log_prev = new File(mRep, "tag.log.prev");
        if (log_prev.exists()) {
            mTagDB.play(mRep, "tag.log.prev");
        }
        File log = new File(mRep, "tags.log");
        if (log.exists()) {
            mTagDB.play(mRep, "tags.log");
        }

        mTagDB.open();
    }

    public void addDoc(DocPlus d) {
        int[] tagids = d.getTagids();
        long docid = d.getDocid();
        for (int i = 0; i < tagids.length; i++) {
            mTagdex.addDocidToTag(tagids[i], docid);
        }
    }

    public void flush(int vid) {
        mTagdex.flush();
    }

    public void compress() {
    }

    public void abort() {
        mTagDB.close();
        mTagDB.revert(mRep, "tags.log");
    }

    /**
     * The Tagdex is prepared only once per transaction: the flag is cleared, so a repeated call
     * skips it. A new log file for vid is created in every case.
     */
    public void prepare(int vid) {
        if (mInTransaction) {
            mTagdex.prepare(vid);
            mInTransaction = false;
            close();
        }
        TagXLogFile.create(mRep, vid);
    }

    public void commit() {
    }

    public int[]
    getTagids(long docid) {
        int[] result = mTagDB.getTagids(docid);
        // A docid that the TagDB does not know yields the shared empty array, not null.
        return result != null ? result : EMPTY;
    }

    private void close() {
        if (mTagDB != null) {
            mTagDB.close();
        }
    }

    public int[] getDummyTags() {
        // Only meaningful after beginTransaction, which fills the array through getAllTags.
        assert mInTransaction;
        return mDummyTags;
    }

    /**
     * If the map is corrupt at vid, it is restarted with -1 instead. The ids of "extinct" and
     * "$F_Deleted" become the dummy tags: for example, ids 3 and 7 give {3, 7}, while -1 and 7
     * give {7}.
     */
    private String[] getAllTags(int vid) {
        TagXMap tm = new TagXMap(mRep);
        try {
            tm.restart(vid);
        } catch (DataCorruptionException e) {
            tm.restart(-1);
        }
        final int extinct = tm.getTagid("extinct");
        final int deleted = tm.getTagid("$F_Deleted");
        if (extinct >= 0 && deleted >= 0) {
            mDummyTags = new int[]{extinct, deleted};
        } else if (extinct >= 0) {
            mDummyTags = new int[]{extinct};
        } else {
            mDummyTags = new int[]{deleted};
        }
        String[] result = tm.getTags();
        tm.close();
        return result;
    }

}
