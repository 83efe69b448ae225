package st.ata.mc.tagmgr;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.io.FileUtils;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.bgtasks.Task;
import st.ata.mc.bgtasks.TaskManager;
import st.ata.mc.index.AndNotPostingStream;
import st.ata.mc.index.LongVectorDocidStream;
import st.ata.mc.index.MergePostingStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.Rebuilder;
import st.ata.mc.repository.SummaryManager;
import st.ata.mc.repository.TagIndex;
import st.ata.mc.repository.TagManager;
import st.ata.mc.repository.TagMap;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.util.LongVector;
import st.ata.util.TimingProxy;
import st.ata.util.X;

/**
 * The core implementation of the TagManager.
 * <p>
 *    This object is composed of the following things
 *    <ul>
 *    <li>A {@link st.ata.mc.repository.TagMap}</li>
 *    <li>A {@link st.ata.mc.repository.TagIndex}</li>
 *    <li>A {@link st.ata.diskstorage.pagefile.PageFile PageFile}</li>
 *    </ul>
 * </p>
 *
 * <br /><b>Log Format Description</b><br />
 * A TagXLogFile is several SXAList's one after another.  Each SXAList is a transaction,
 * and has the following keys:
 * <ul>
 *  <li>tagname - the name of the tag involved</li>
 *  <li>id - the id of the tag involved</li>
 *  <li>op<pre>(add|remove|createId|deleteId|rename|nop)</pre></li>
 *  <li>addeddocids - the addeddocids for this tag added in this txn</li>
 *  <li>removeddocids - the removeddocids for this tag in this txn</li>
 * </ul>
 * These keys may appear in any order.
 */
public class TagManagerImpl
implements TagManager,
           TagMap,
           TagIndex
{

    private static Logger mLogger;

    /**
     * Transaction states are compared by identity with ==, so these three objects must stay
     * distinct instances and must not be swapped for values that could be shared.
     */
    private static final Object ST_NONE = new Integer(0);
    private static final Object ST_TXN = new Integer(1);
    private static final Object ST_PREPARED = new Integer(2);

    /**
     * The key into the pid table where the Tagdex pid may be found.
     */
    static final String KEY_TAGDEX_PID = "tagmgr.Tagdex";

    /**
     * The value is in milliseconds: 30 * 60 * 1000 = 1,800,000, which is thirty minutes.
     */
    private static final int TAG_CONSOLIDATE_PERIOD = 30 * 60 * 1000;	// 30 minutes in millisecs

    // implementation objects
    private ThreadLocal     mState;
    private TagXLogFile      mTagLog;
    private Tagdex mTagdex;
    private TagXMap        mTagMap;
    private final File mRep;
    private int mPreparedVid;
    private int mTxnCount;
    private boolean mWaitingToRename;

    // END implementation objects

    TagManagerImpl( File dir,
                            PageFile pf,
                            long tagIndexPid )
    {
        // The repository must be an existing directory, because the tag map and the tag log are
        // both opened inside it.
        X.checkargs(dir != null && dir.isDirectory());
        mRep = dir;
        mTagMap = new TagXMap(dir);
        mTagLog = TagXLogFile.open(dir);
        mTagdex = Tagdex.open(pf,
                tagIndexPid);
        mTxnCount = 0;
        mWaitingToRename = false;
    }

    public static long create(File dir, PageFile pf, int vid)
    {
        TagXLogFile.create(dir, vid);
        TagXMap.create(dir, vid);
        TagDB.create(dir);
        return Tagdex.create(pf);
    }

    public static TagManager open( File rep,
                                             PageFile pf,
                                             long tagIndexPid )
    {
        mLogger.info("Opening TagManager");
        TagManager mgr = new TagManagerImpl(rep,
                pf,
                tagIndexPid );
        // The caller gets a timing proxy rather than the raw object, so only methods of the
        // TagManager interface can be reached through the returned value.
        mgr = (TagManager)TimingProxy.newInstance(mgr, "TM", "tagManagerTimingOut");
        return mgr;
    }

    static {
        // The logger is created in a static block that sits below open(), but it is still assigned
        // before any static method can run.
        mLogger = Logger.getLogger(classForName("st.ata.mc.tagmgr.TagManagerImpl").getName());
    }


    /** 
     * Checks to see if a repository exists and needs no recovery.
     * @param repository the repository.
     */
    public static boolean check(  File repository,
                                            int lastKnownGoodVid,
                                            PageFile pf,
                                            long tagIndexPid,
                                            ProtocolProgressListener ppl )
    throws InterruptedException
    {
        TagXMap.check(repository, lastKnownGoodVid, ppl);
        Tagdex.check(lastKnownGoodVid, pf, tagIndexPid, ppl);

        return true;
    }

    public static Rebuilder getRebuilder(File repository, File rebuildDir, ProtocolProgressListener ppl)
    {
        return new TagRebuilder(repository, rebuildDir, ppl);
    }

    public static void delete(File d)
    {
        TagXMap.delete(d);
        TagXLogFile.delete(d);
        TagDB.delete(d);
    }

    public static boolean exists(File d)
    {
        return 
            TagXMap.exists(d) &&
            TagXLogFile.exists(d) &&
            TagDB.exists(d);
    }

    /**
     * Gets tags associated with a document.
     * Not implemented.
     * @param docid the docid
     */
    public String[] getTags(long docid)
    {
        X.noimpl();
        return null;

    }

    /**
     * Gets the docids associated with a tag.
     * Please understand, that if an outstanding transaction has
     * the association without a commit, then it will return
     * the most up to date information for the tag.
     * It may not be what is in the database.
     */
    public PostingStream getDocids(int tagid)
    {
        // A negative tagid means the tag is unknown, for example the -1 that removeTags returns,
        // so the result is an empty stream instead of a lookup.
        if(tagid < 0){
            return PostingStream.EMPTY;
        }
        PostingStream ps = mTagdex.getTag(tagid);

        // Only the thread that owns the open transaction sees its uncommitted log entries, because
        // the state lives in a ThreadLocal.
        if (mState.get()==ST_TXN){
            LongVector posVect = mTagLog.getAddedDocids(tagid);
            LongVector negVect = mTagLog.getRemovedDocids(tagid);

            if (posVect == null){
                if (negVect == null){
                    // do nothing
                }
                else{
                    // Uncommitted removals are subtracted from the stored postings before
                    // uncommitted additions are merged in.
                    ps = AndNotPostingStream.andnot(ps, LongVectorDocidStream.newInstance(negVect));
                }
            }
            else{
                if(negVect == null){
                    ps = MergePostingStream.merge(LongVectorDocidStream.newInstance(posVect), ps);
                }
                else{
                    ps = MergePostingStream.merge(
                            LongVectorDocidStream.newInstance(posVect),
                            AndNotPostingStream.andnot(ps, LongVectorDocidStream.newInstance(negVect)));
                }
            }
        }
        return ps;
    }

    /**
     * An empty tagids array gives an empty result array to mergeAll.
     */
    public synchronized PostingStream getDocids(int[] tagids)
    {
        try{
            PostingStream result[] = new PostingStream[tagids.length];
            for (int i=0; i<tagids.length; i++){
                if(mLogger.isLoggable(Level.FINEST)){
                    mLogger.finer(new StringBuffer().append("getting docids from ").append(tagids[i]).toString());
                }
                result[i] = getDocids(tagids[i]);
            }

            return MergePostingStream.mergeAll(result);
        }catch (RuntimeException re){
            mLogger.throwing("TagManagerImpl", "getDocids", re);
            throw re;
        }
    }

    // no need to implement this.
    public void newDocument(DocPlus d){}

    /**
     * Adds tags to the documents specified.
     *
     * @param docids the documents to add the tags to.
     * @param tags the tags to add
     */
    public synchronized int[] addTags(long[] docids, String[] tags)
    {
        // This may only be called inside a transaction that this thread began and has not yet
        // prepared.
        X.check(mState.get()==ST_TXN);
        int[] tagids = new int[tags.length];
        for (int i = 0; i < tags.length; i++)
        {
            if(mLogger.isLoggable(Level.FINER)){
                mLogger.finer(new StringBuffer().append("add tag ").append(tags[i]).toString());
            }

            // Tags are stored trimmed, so " a " and "a" map to the same tagid, and a tag made only
            // of blanks is rejected.
            String tag = tags[i].trim();
            if(tag.length() <= 0){
                mLogger.severe(new StringBuffer().append("Bad tag in addTags:").append(tags[i]).toString());
                throw new IllegalArgumentException(new StringBuffer().append("Invalid tag: ").append(tag).toString());
            }

            int tagid = mTagMap.getTagid(tag);
            if (tagid >= 0)  // tag exists in tagmap
            {
                // The last argument tells the log whether the tag already existed (2) or was
                // created in this call (1); the log may use that to replay tag creation.
                mTagLog.updateTagEntry(tagid, tag, docids, null, 2);
            }
            else             // tag does not exist in tagmap
            {
                tagid = mTagMap.createTag(tag);
                mTagLog.updateTagEntry(tagid, tag, docids, null, 1);
            }
            tagids[i] = tagid;
        }
        return tagids;
    }

    /**
     * Removes tags from the documents specified.
     *
     * @param docids the documents to remove the tags from.
     * @param tags the tags to remove
     */
    public synchronized int[] removeTags(long[] docids, String[] tags)
    {
        X.check(mState.get()==ST_TXN);
        int[] tagids = new int[tags.length];
        for (int i = 0; i < tags.length; i++)
        {
            // Removal does not trim, unlike addTags, so a name that is not found exactly yields -1
            // and nothing is logged.
            String tag = tags[i];
            int tagid = mTagMap.getTagid(tag);
            if (tagid >= 0)  // tag exists in tagmap
            {
                mTagLog.updateTagEntry(tagid, tag, null, docids, 2);
                tagids[i] = tagid; 
            }
            else             // tag does not exist
            {
                tagids[i] = -1;
            }
        }
        return tagids;
    }

    /**
     * Adds a tag to the documents specified.
     */
    public synchronized void addTag(long[] docids, String tag)
    {
        addTags(docids, new String[]{tag});
    }
    /**
     * Adds tags to the document specified.
     */
    public synchronized void addTags(long docid, String[] tags)
    {
        addTags(new long[]{docid}, tags);
    }

    /**
     * Removes tags from the document specified.
     */
    public synchronized void removeTags(long docid, String[] tags)
    {
        removeTags(new long[]{docid}, tags);
    }

    /**
     * Removes a tag from the documents specified.
     */
    public synchronized void removeTag(long[] docids, String tag)
    {
        removeTags(docids, new String[]{tag});
    }

    /**
     * Gets the string representation of a tagid
     *
     * @param tagid the tagid to get the string representation of
     * @return the string representation of a specified tagid
     */
    public synchronized String getTagString(int tagid)
    {
        return mTagMap.getTag(tagid);
    }

    /**
     * Gets the tagid for a tag string
     *
     */
    public synchronized int getTagid(String tag)
    {
        return mTagMap.getTagid(tag);
    }


    public synchronized String getTag(int tagid)
    {
       return mTagMap.getTag(tagid);
    }

    /**
     * Changes the tag name to be newtag.
     */
    public int renameTag(String from, String to)
    {
       int tagid = mTagMap.renameTag(from, to);
       // A rename is logged as code 4 with no docids, so the postings keep the same tagid.
       if(tagid >= 0){
           mTagLog.updateTagEntry(tagid, to, null, null, 4);
       }
       return tagid;
    }
    
    public int deleteTag(String tag)
    {
       int tagid = mTagMap.deleteTag(tag);
       // A negative result means the tag did not exist, and no log entry is written for it.
       if(tagid >= 0){
           mTagLog.updateTagEntry(tagid, tag, null, null, 3);
       }
       return tagid;
    }
    
    public synchronized String[] getAllTags()
    {
        return mTagMap.getAllTags();
    }

    public String[] getTags()
    {
        return mTagMap.getTags();
    }

    public String[] findTagNames(String pattern, boolean ignoreCase){
       return mTagMap.findTagNames(pattern, ignoreCase);
    }

    public int[] findTagIds(String pattern, boolean ignoreCase){
        return mTagMap.findTagIds(pattern, ignoreCase);
    }

    public synchronized void rebuild(SummaryManager sm)
    {
        mTagLog.scan(new RebuildSink(mTagdex, sm));
    }

    public synchronized void beginTransaction()
    {
        beginTransaction(false);
    }

    /**
     * The writethrough argument is ignored. The transaction count is incremented under the object
     * lock because other threads may be committing at the same time.
     */
    public void beginTransaction(boolean writethrough)
    {
        X.check(mState.get()==ST_NONE);
        synchronized (this)
        {
            mTxnCount++;
        }
        mTagMap.beginTransaction();
        mTagLog.beginTransaction();
        mState.set(ST_TXN);
    }

    public void prepare(int vid)
    {
        X.check(mState.get() == ST_TXN,
                mState.get().toString() );

        long start = System.currentTimeMillis();
        if(mLogger.isLoggable(Level.FINER)){
            mLogger.finer(new StringBuffer()
                    .append("Preparing: ")
                    .append(vid)
                    .toString());
        }
        // The uncommitted log entries are applied to the Tagdex inside its own transaction, and
        // only after that is each store prepared at the same vid.
        mTagdex.beginTransaction();
        mTagLog.scanUncommitted(new LogSinkIntoTagdex(this.mTagdex));
        mTagMap.prepare(vid);
        mTagLog.prepare(vid);
        mTagdex.prepare(vid);

        mState.set(ST_PREPARED);
        // The prepared vid is kept so that renameLog() can create the new log file at this
        // version.
        mPreparedVid = vid;
        if(mLogger.isLoggable(Level.FINER)){
            mLogger.finer(
                    new StringBuffer().append("Prepared takes ").append(System.currentTimeMillis() - start).toString());
        }
    }

    public synchronized void commit()
    {
        X.check(mState.get()==ST_PREPARED);
        if(mLogger.isLoggable(Level.FINER)){
            mLogger.finer("Commiting");
        }
        mTagMap.commit();
        mTagLog.commit();
        mTagdex.commit();
        mState.set(ST_NONE);
        // The log is only rotated when no other thread has a transaction open, because rotation
        // closes and reopens the shared log.
        if (--mTxnCount==0)
        {
            if (needToRename())
            {
                renameLog();
            }
        }
        if(mLogger.isLoggable(Level.FINER)){
            mLogger.finer("Committed");
        }
    }

    /**
     * Ends this thread's unprepared transaction; its logged tag changes are dropped.
     */
    public synchronized void abort()
    {
        mTagMap.abort();
        mTagLog.abort();
        mState.set(ST_NONE);
        mTxnCount--;
    }

    public synchronized void restart(int vid)
    {
        // Restart is only valid on a freshly built or closed manager, since close() clears the
        // state.
        X.check(mState==null);
        mLogger.info(new StringBuffer()
                .append("Restarting TagManager with version: ")
                .append(vid)
                .toString());
        mTagMap.restart(vid);
        mTagLog.restart(vid);
        mTagdex.restart(vid);
        mState = new ThreadLocal() {
            protected Object initialValue(){
                return ST_NONE;
            }
        };
        mPreparedVid = vid;
        // A log left large at startup is rotated here before the consolidate task is scheduled.
        if (needToRename())
        {
            renameLog();
        }
        TaskManager.addTask(new TagConsolidateTask(), TAG_CONSOLIDATE_PERIOD);
        mLogger.finer("Restarted");
        
    }

    public void close()
    {
        if(mLogger.isLoggable(Level.FINER)){
            mLogger.finer("Closing");
        }
        mTagMap.close();
        mTagLog.close();
        mTagdex.close();
        mState = null;
        if(mLogger.isLoggable(Level.FINER)){
            mLogger.finer("Closed");
        }
    }

    public synchronized void scan(LogSink sink)
    {
        mTagLog.scan(sink);
    }

    private boolean needToRename()
    {
        // The current log is "tags.log" and the rotated one is "tag.log.prev". The two names
        // differ on purpose, and every reference must use exactly these spellings.
        File log = new File(mRep, "tags.log");
        File prev = new File(mRep, "tag.log.prev");
        // Rotation is needed once the log reaches 51,200 bytes (50 KiB) and no earlier rotated log
        // is still waiting to be consolidated.
        boolean bigEnough = log.length() >= 51200L;
        return bigEnough && !prev.exists();
    }

    private void renameLog()
    {
        File log = new File(mRep, "tags.log");
        File prev = new File(mRep, "tag.log.prev");
        // The log must be closed before the file is renamed. The new empty log then starts at the
        // last prepared vid.
        mTagLog.close();
        FileUtils.checkedRenameTo(log, prev);
        TagXLogFile.create(mRep, mPreparedVid);
        mTagLog = TagXLogFile.open(mRep);
        mTagLog.restart(mPreparedVid);
    }

    /**
     * A LogSink which will add the tags into a Tagdex,
     * and call the SM as it does this.
     */
    private static class RebuildSink implements LogSink
    {

        private Tagdex td;
        private SummaryManager sm;

        public RebuildSink(Tagdex td, SummaryManager sm)
        {
            this.td = td;
            this.sm = sm;
        }

        public void addTag(int tagid, long[] docids)
                    throws UnknownDocumentException
        {
            td.addTagDocidMapping(tagid, new LongVector(docids));
            sm.modifyTags(docids,
                          new int[]{tagid},
                          null);
        }
        public void removeTag(int tagid, long[] docids)
                    throws UnknownDocumentException
        {
            td.removeTagDocidMapping(tagid, new LongVector(docids));
            sm.modifyTags(docids,
                          null,
                          new int[]{tagid});
        }
        public void newTag(int tagid, String tag)
        {
            td.createTag(tagid);
        }

        public void renameTag(int tagid, String newTag) {}

        public void deleteTag(int tagid)
        {
            td.deleteTag(tagid);
        }
    }

    /**
     * A LogSink which forwards these calls to a Tagdex.
     */
    private static class LogSinkIntoTagdex implements LogSink
    {

        Tagdex td;

        public LogSinkIntoTagdex(Tagdex td)
        {
            this.td = td;
        }

        public void addTag(int tagid, long[] docids)
        {

            td.addTagDocidMapping(tagid, new LongVector(docids));
        }
        public void removeTag(int tagid, long[] docids)
        {
            td.removeTagDocidMapping(tagid, new LongVector(docids));
        }
        public void newTag(int tagid, String tag)
        {
            td.createTag(tagid);
        }
        public void renameTag(int tagid, String newTag) {}

        public void deleteTag(int tagid)
        {
            td.deleteTag(tagid);
        }
    }

    private class TagConsolidateTask
    extends Task
    {

        public TagConsolidateTask() {;}


        public String getTaskDescription()
        {
            return "TagConsolidateTask()";
        }

        public boolean execute(ProtocolProgressListener ppl)
        {
            mLogger.info("Consolidating tags in background...");
            File prev = new File(mRep, "tag.log.prev");
            if (prev.exists())
            {
                TagDB db = new TagDB(mRep);
                // Playing the rotated log into the TagDB is expected to consume it, as the assert
                // after this call checks.
                db.play(mRep, "tag.log.prev");
                assert !prev.exists();
            }
            mLogger.info("Finished Consolidating tags ...");
            return true;
        }

        public void updateUrgency()
        {
            intensity = 0;
            File prev = new File(mRep, "tag.log.prev");
            if (prev.exists())
            {
                // Urgency rises only while a rotated log is still waiting to be consolidated.
                urgency = 2;
            }
            else
            {
                urgency = 0;
            }
        }

    }

    static Class classForName(String className)
    {
        try{
            // A missing class is turned into an Error, because the class names passed here belong
            // to this code base.
            return Class.forName(className);
        }catch(ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
