package st.ata.mc.applimpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import st.ata.io.SXConfig;
import st.ata.mc.appl.Accounts;
import st.ata.mc.appl.Application;
import st.ata.mc.appl.CancelableRunnable;
import st.ata.mc.appl.DocumentStore;
import st.ata.mc.appl.InUseException;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.appl.Operation;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.appl.RefinedQuery;
import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.mc.bgtasks.Task;
import st.ata.mc.bgtasks.TaskListener;
import st.ata.mc.bgtasks.TaskManager;
import st.ata.mc.calendar.Event;
import st.ata.mc.calendar.InvalidFormatException;
import st.ata.mc.calendar.Time;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactImpl;
import st.ata.mc.contact.FieldValue;
import st.ata.mc.documentmgr.DocumentManagerImpl;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.exim.DatastoreReaderManager;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.Exporter;
import st.ata.mc.exim.vcf.VCard;
import st.ata.mc.filter.Filter;
import st.ata.mc.filter.RuleFilter;
import st.ata.mc.index.LongVectorDocidStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.indexmgr.IndexManagerImpl;
import st.ata.mc.repository.AddressManagerImpl;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.FileManagerImpl;
import st.ata.mc.repository.RebuilderFactory;
import st.ata.mc.repository.RebuilderFactoryImpl;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.RepositoryImpl;
import st.ata.mc.repository.ResourceManagerFactory;
import st.ata.mc.repository.ResourceManagerFactoryImpl;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.mc.search.ParsedQuery;
import st.ata.mc.tagmgr.TagManagerImpl;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.util.AList;
import st.ata.util.DiskUtil;
import st.ata.util.FileUtil;
import st.ata.io.FileUtils;
import st.ata.util.HashtableAList;
import st.ata.util.LongVector;
import st.ata.util.KT;
import st.ata.util.SpamFuAdapter;
import st.ata.util.SpamFuException;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * An open document store: the repository in a directory, with its configuration files
 * (&lt;store&gt;/&lt;name&gt;.csx), tag undo history, accounts and debug plugins. While it is
 * open the background TaskManager runs, reporting each task it runs as an operation.
 */
class DocumentStoreImpl implements DocumentStore {

    /**
     * These factories are shared by all stores and by the static create, check and rebuild.
     */
    static final ResourceManagerFactory RMF = new ResourceManagerFactoryImpl();
    static final RebuilderFactory RBF = new RebuilderFactoryImpl();

    private static final String UNDO_TAGS = "Undo tag change";
    private static final String REDO_TAGS = "Redo tag change";
    private static final String RULES = "Rules";

    private final ApplicationImpl mApp;
    private final File mDir;
    final OperationPool mPool;
    final Repository mRepo;
    private final UndoRedo mUndo;
    /** The operations this store started that may still run; close cancels those that do. */
    private final List mOperations = new ArrayList();
    private Accounts mAccounts;
    private DebugPluginManager mPlugins;
    /** The parsed rule sets by name, read from the "Rules" configuration when first used. */
    private final Map mRules = new HashMap();
    private boolean mClosed;

    DocumentStoreImpl(ApplicationImpl app, File dir, OperationPool pool) {
        mApp = app;
        mDir = dir;
        mPool = pool;
        // This check comes before opening, so a store in use fails with the application's
        // InUseException and the repository is never opened.
        validateNotInUse(dir);
        mRepo = RepositoryImpl.open(dir, RBF, RMF);
        mUndo = new UndoRedo(mRepo);
        Appl.setExtendedQuerySelectors(this);
        // Every background task shows up as an operation of this store, with no client data, so
        // close cancels it. Cancelling the operation cancels the task.
        TaskManager.start(new TaskListener() {
            public ProtocolProgressListener runningTask(Task t) {
                ListenerOperation op = new ListenerOperation(Operation.OT_BGTASK, t.getTaskDescription(), null, mPool);
                op.setCancelListener(t);
                addOperation(op);
                return op;
            }
        });
    }

    /**
     * This drops operations the pool no longer holds, so the list keeps only ones that may still
     * run and does not grow with each finished operation. The pool add stays outside the lock.
     */
    void addOperation(AbstractOperation op) {
        synchronized (mOperations) {
            for (Iterator i = mOperations.iterator(); i.hasNext();) {
                if (!mPool.contains((AbstractOperation) i.next())) {
                    i.remove();
                }
            }
            mOperations.add(op);
        }
        mPool.add(op);
    }

    /**
     * @return Application.EXISTS, DOES_NOT_EXIST, IN_USE, or DONT_KNOW when it cannot be told.
     */
    static int exists(File dir) {
        // A store in use is told apart by its own catch, ahead of the RuntimeException one. Any
        // other runtime failure gives DONT_KNOW.
        try {
            if (!RepositoryImpl.exists(dir)) {
                return Application.DOES_NOT_EXIST;
            }
            validateNotInUse(dir);
            return Application.EXISTS;
        } catch (InUseException e) {
            return Application.IN_USE;
        } catch (RuntimeException e) {
            return Application.DONT_KNOW;
        }
    }

    private static void validateNotInUse(File dir) {
        try {
            RepositoryImpl.validateNotInUse(dir);
        } catch (st.ata.mc.repository.InUseException e) {
            throw new InUseException("Document store " + dir + " is in use");
        }
    }

    static void create(File dir) {
        RepositoryImpl.create(dir, RMF);
    }

    /**
     * Removes the store's files, the commit records first; the directory stays.
     */
    static void delete(File dir) {
        // Nothing is deleted from a store in use. The repository's files go first, then each
        // manager's, then the <name>.csx configuration files.
        validateNotInUse(dir);
        RepositoryImpl.delete(dir);
        DocumentManagerImpl.delete(dir);
        TagManagerImpl.delete(dir);
        IndexManagerImpl.delete(dir);
        AddressManagerImpl.delete(dir);
        FileManagerImpl.delete(dir);
        FileUtil.delete(dir.getPath(), new FilenameFilter() {
            public boolean accept(File d, String name) {
                return name.endsWith(".csx");
            }
        }, false);
    }

    static Operation check(File dir, String context, Object clientData, OperationPool pool) {
        validateNotInUse(dir);
        ListenerOperation op = new ListenerOperation(Operation.OT_CHECK, context, clientData, pool);
        // The operation is in the pool before check starts reporting to it. check and rebuild run
        // without an open store, so they bypass addOperation and close never cancels them.
        pool.add(op);
        op.setCancelListener(RepositoryImpl.check(dir.getAbsolutePath(), op, RBF, RMF));
        return op;
    }

    static Operation rebuild(File dir, String context, Object clientData, OperationPool pool) {
        validateNotInUse(dir);
        ListenerOperation op = new ListenerOperation(Operation.OT_REBUILD, context, clientData, pool);
        pool.add(op);
        op.setCancelListener(RepositoryImpl.rebuild(dir.getAbsolutePath(), op, RBF));
        return op;
    }

    public String getPath() {
        return mDir.getPath();
    }

    /**
     * Cancels the operations of this store still running, stops the background tasks and closes
     * the repository; a second call does nothing.
     */
    public void close() {
        // Only the first call gets past this. mClosed is set under the lock; the rest runs outside
        // it.
        synchronized (this) {
            if (mClosed) {
                return;
            }
            mClosed = true;
        }
        AbstractOperation[] ops;
        // The snapshot is taken under the lock, so the cancels run without holding it. An
        // operation that has left the pool meanwhile is skipped.
        synchronized (mOperations) {
            ops = (AbstractOperation[]) mOperations.toArray(new AbstractOperation[mOperations.size()]);
        }
        for (int i = 0; i < ops.length; i++) {
            if (mPool.contains(ops[i])) {
                ops[i].cancel();
            }
        }
        // The repository is closed only after the operations and background tasks using it were
        // told to stop. The application hears of the close last.
        TaskManager.abort();
        mRepo.close();
        mApp.repositoryClosed(this);
    }

    void zipPackagedLog(ZipOutputStream zos) {
        File log = new File(mDir, DocumentManagerImpl.FNAME_LOG);
        if (log.exists()) {
            ApplicationImpl.zipFile(log, zos);
        }
    }

    SummaryImpl getSummary(String docid) {
        try {
            return new SummaryImpl(mRepo.getSummaryRec(Long.parseLong(docid)), mRepo);
        } catch (UnknownDocumentException e) {
            // The returned exception is thrown so the compiler sees this path end.
            throw e.throwMCEContinue();
        }
    }

    /**
     * Order and length are kept; an empty array gives an empty one.
     */
    private static long[] toDocids(String[] docids) {
        long[] ids = new long[docids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Long.parseLong(docids[i]);
        }
        return ids;
    }

    /**
     * "Rules" gives <store>/Rules.csx.
     */
    private String configPath(String name) {
        return new File(mDir, name + ".csx").getPath();
    }

    public AList getConfig(String configname) {
        return new SXConfig().getConfig(configPath(configname));
    }

    public void setConfig(String configname, AList config) {
        new SXConfig().setConfig(configPath(configname), config);
    }

    public void deleteConfig(String configname) {
        File f = new File(configPath(configname));
        // Deleting a configuration that does not exist does nothing.
        if (f.exists()) {
            FileUtils.checkedDelete(f);
        }
    }

    public AList newAList() {
        return new HashtableAList();
    }

    public String[] getMeList() {
        return mRepo.getMeList();
    }

    public void setMeList(String[] addrs, boolean[] enables) {
        mRepo.setMeList(addrs, enables);
    }

    public String[] guessAddr(String partial, String[] addrs, int limit) {
        return mRepo.guessAddress(partial, addrs, limit);
    }

    public void noteAddrCompletion(String partial, String[] addrs, String chosen) {
        mRepo.noteAddressCompletion(partial, addrs, chosen);
    }

    public void noteAddressUsed(String addr, String messagedocid) {
        mRepo.noteAddressUsed(addr, Long.parseLong(messagedocid));
    }

    public void removeAddress(String addr) {
        mRepo.removeAddress(addr);
    }

    /** The raw summary of docid; an "s:" id gets its recurrence's, moved to the instance. */
    public Text getRawSummary(String docid) {
        // Synthetic ids are handled before parseLong, which would throw on "s:".
        if (Events.isSynthetic(docid)) {
            return Events.getSyntheticSummary(mRepo, new Events.UidPlusRid[] {new Events.UidPlusRid(docid)});
        }
        return mRepo.getRawSummary(Long.parseLong(docid));
    }

    public Text[] getRawSummary(String[] docids) {
        // Only numeric docids are accepted here; an "s:" id throws NumberFormatException.
        return mRepo.getRawSummary(toDocids(docids), 0, docids.length);
    }

    public byte[] getBulkSummary(String[] docids) {
        return mRepo.getBulkSummary(toDocids(docids));
    }

    public String[] getTags(String docid) {
        try {
            return mRepo.getTags(Long.parseLong(docid));
        } catch (UnknownDocumentException e) {
            throw e.throwMCEContinue();
        }
    }

    /**
     * Changes the tags in one transaction and records, per document, the tags that really
     * changed, so that undo restores them.
     */
    public void modifyTags(String[] docids, String[] adds, String[] removes) {
        // The repository fills changes: [0] and [1] are tag name arrays, and [2] holds, per
        // document, two flag arrays over those names telling which tags really changed.
        Object[] changes = new Object[3];
        // Undo is recorded only after the commit. A change that fails is aborted and rethrown, and
        // leaves no undo entry.
        mRepo.beginTransaction(TransactionData.CHANGETAGS);
        try {
            mRepo.modifyTags(toDocids(docids), adds, removes, changes);
            mRepo.commit();
        } catch (RuntimeException e) {
            mRepo.abort();
            throw e;
        }
        boolean[][][] changed = (boolean[][][]) changes[2];
        String[][] additions = new String[docids.length][];
        String[][] removals = new String[docids.length][];
        for (int i = 0; i < docids.length; i++) {
            // Slot i of additions and removals belongs to docids[i]. Undo relies on these arrays
            // staying index-aligned with docids.
            UndoRedo.findDifference((String[]) changes[1], changed[i][1], (String[]) changes[0], changed[i][0], additions, removals, i);
        }
        AList undo = new HashtableAList();
        undo.putStringArray("docids", docids);
        undo.putStringArrayArray("additions", additions);
        undo.putStringArrayArray("removals", removals);
        mUndo.modifyTags(undo, UNDO_TAGS, REDO_TAGS);
    }

    /**
     * userid and password are ignored.
     */
    public void modifyTags(String[] docids, String[] adds, String[] removes, String userid, String password) {
        modifyTags(docids, adds, removes);
    }

    public String undo() {
        return mUndo.undoLast();
    }

    public String redo() {
        return mUndo.redoNext();
    }

    public AList getPart(String docid, int[] part) {
        return mRepo.getPart(Long.parseLong(docid), part);
    }

    public void savePartAs(String docid, int[] part, String where) {
        mRepo.savePartAs(Long.parseLong(docid), part, where);
    }

    public String[] getAllTags() {
        return mRepo.getAllTags();
    }

    public String[] getTagList() {
        return mRepo.getTagList();
    }

    public void renameTags(String[] oldNames, String[] newNames) {
        mRepo.beginTransaction(TransactionData.CHANGETAGS);
        try {
            mRepo.renameTags(oldNames, newNames);
            mRepo.commit();
        } catch (RuntimeException e) {
            mRepo.abort();
            throw e;
        }
    }

    public void deleteTags(String[] names) {
        mRepo.beginTransaction(TransactionData.CHANGETAGS);
        try {
            mRepo.deleteTags(names);
            mRepo.commit();
        } catch (RuntimeException e) {
            mRepo.abort();
            throw e;
        }
    }

    /**
     * Made once, on first use.
     */
    public synchronized Accounts getAccounts() {
        if (mAccounts == null) {
            mAccounts = new AccountsImpl(this);
        }
        return mAccounts;
    }

    /**
     * The plugins are debug*.jar files in the debugplugins directory of the application path
     * (st.ata.mc.applicationPath), or of the working directory when that is not set.
     */
    private synchronized DebugPluginManager getPluginManager() {
        if (mPlugins == null) {
            String base = System.getProperty("st.ata.mc.applicationPath");
            File dir = base == null ? new File("debugplugins") : new File(base, "debugplugins");
            mPlugins = new DebugPluginManager(dir.getPath(), mRepo);
        }
        return mPlugins;
    }

    public AList[] getDebugPlugins() {
        return getPluginManager().getDebugPlugins();
    }

    public InputStream executeDebugPlugin(String name, String[] args) {
        return getPluginManager().executeDebugPlugin(name, args);
    }

    public boolean resetSpamfu() {
        try {
            return SpamFuAdapter.getInstance().resetSpamfu();
        } catch (SpamFuException e) {
            return false;
        }
    }

    /**
     * The selectors apply to the queries of every store.
     */
    public void setExtendedQuerySelectors(AList[] selectors) {
        ParsedQuery.setExtendedSelectors(selectors);
    }

    public RefinedQuery newQuery(String raw) {
        return new RefinedQueryImpl(this, raw);
    }

    /**
     * Counts the documents matching each saved selector: each key of selectors names one, its
     * string value is the query. Callback.reportQueryCount gets the counts when the run starts,
     * then the change of each count that a commit changed, until the operation is cancelled.
     */
    public Operation runQueryCounter(AList selectors, String tempname, Object opaque) {
        final List keys = new ArrayList();
        List queries = new ArrayList();
        String[] names = selectors.getKeyArray();
        for (int i = 0; i < names.length; i++) {
            String key = names[i];
            // Every query is checked before the operation exists, so a syntax error throws to the
            // caller and leaves no operation behind. keys and queries stay index-aligned with the
            // hit arrays.
            ParsedQuery.check(selectors.getString(key), new CaseFolderTokenListener(null));
            keys.add(key);
            queries.add(new ParsedQuery(selectors.getString(key), new CaseFolderTokenListener(null)));
        }
        final ListenerOperation op = new ListenerOperation(Operation.OT_QUERY_COUNT, tempname, opaque, mPool);
        addOperation(op);
        RefinedQueryImpl.LiveQueries live = new RefinedQueryImpl.LiveQueries(op, mRepo,
                (ParsedQuery[]) queries.toArray(new ParsedQuery[queries.size()]), null) {
            void found(long[][] hits) {
                int[] counts = new int[hits.length];
                for (int i = 0; i < hits.length; i++) {
                    counts[i] = hits[i].length;
                }
                mPool.getCallback().reportQueryCount(op, (String[]) keys.toArray(new String[keys.size()]), counts);
            }

            // Only selectors whose count changed are reported, with the difference: 10 hits before
            // and 7 after gives -3. A change that keeps the count, such as one document in and one
            // out, is not reported. No call is made when nothing changed.
            void changed(long[][] before, long[][] after) {
                List changedKeys = new ArrayList();
                List deltas = new ArrayList();
                for (int i = 0; i < before.length; i++) {
                    if (after[i].length != before[i].length) {
                        changedKeys.add(keys.get(i));
                        deltas.add(Integer.valueOf(after[i].length - before[i].length));
                    }
                }
                int[] counts = new int[deltas.size()];
                for (int i = 0; i < counts.length; i++) {
                    counts[i] = ((Integer) deltas.get(i)).intValue();
                }
                if (counts.length > 0) {
                    mPool.getCallback().reportQueryCount(op, (String[]) changedKeys.toArray(new String[counts.length]), counts);
                }
            }
        };
        // The listener is set before the thread starts, so a cancel can reach it from the first
        // moment.
        op.setCancelListener(live);
        new Thread(live, "Query counter " + tempname).start();
        return op;
    }

    /**
     * Downloads from the account's server ("name" pop3, imap or rss): one thread reads the new
     * messages into a queue, another inserts them and runs the account's rule set ("filterid").
     */
    public Operation downloadDocuments(String m, AList account, String label, Object opaque) {
        return download(Operation.OT_DOWNLOAD, account, label, opaque);
    }

    private Operation download(int type, AList account, String label, Object opaque) {
        ListenerOperation op = new ListenerOperation(type, label, opaque, mPool);
        addOperation(op);
        KillableCoordinatorImpl coordinator = new KillableCoordinatorImpl(op);
        BloombaItemQueue queue = new BloombaItemQueue();
        Download reader = Download.create(account, queue, mRepo, coordinator);
        readAndInsert(op, coordinator, queue, reader, reader.getTagStrategy(), null, TransactionData.NEWDOC,
                      getRuleSet(account.getString("filterid")), label);
        return op;
    }

    /**
     * Sends the documents the query finds over the account's SMTP server ("Smtp-Server",
     * "Smtp-Port" ...), adds the account's "tags" to each one sent and runs its rule set
     * ("filterid") on it.
     */
    public Operation uploadDocuments(String m, AList account, String label, Object opaque, String query) {
        ListenerOperation op = new ListenerOperation(Operation.OT_UPLOAD, label, opaque, mPool);
        addOperation(op);
        KillableCoordinatorImpl coordinator = new KillableCoordinatorImpl(op);
        // Without a "tags" entry of type 133, no tags are added.
        final String[] tags = account.getType("tags") == 133 ? account.getStringArray("tags") : new String[0];
        // The rule set is looked up once here, so a setRule during the upload does not change what
        // this upload applies. The caller's account gets the combined filter under "filter".
        final Filter rules = getRuleSet(account.getString("filterid"));
        account.putObject("filter", new Filter() {
            public void apply(DocPlusPlus doc) {
                doc.addTags(tags);
                rules.apply(doc);
            }
        });
        start(op, coordinator, new KillableRunnable[] {new Upload(query, mRepo, account, coordinator)}, label);
        return op;
    }

    /**
     * Publishes the calendar named addr: its events (tagged $C_&lt;addr&gt;) that end from the day
     * of start on are written as one iCalendar file to urlRoot, a file: or http(s): URL (over http
     * with PUT, sending username and password when the server asks). A calendar with no events is
     * not written. proto, bcc, end, includeTodos and filterDeletedInstances are not used.
     */
    public Operation publishCalendar(String proto, String addr, String bcc, String urlRoot, long start, long end,
                                     boolean includeTodos, boolean filterDeletedInstances, String username, Object password) {
        ListenerOperation op = new ListenerOperation(Operation.OT_CALENDAR_PUBLISH, "Publish " + addr, null, mPool);
        addOperation(op);
        KillableCoordinatorImpl coordinator = new KillableCoordinatorImpl(op);
        start(op, coordinator, new KillableRunnable[] {CalPubSubLogic.create(this, addr, true, urlRoot, username,
              password == null ? null : password.toString(), start, end, mRepo, false, coordinator)}, addr);
        return op;
    }

    /**
     * Subscribes the calendar named tag to the iCalendar file at url (file: or http(s):): when that
     * changed since the last subscribe, its events are inserted, updated and deleted under the tag
     * $C_&lt;tag&gt; to match it. m, addr, docid and setAsDefault are not used.
     */
    public Operation subscribeCalendar(String m, String addr, String url, String docid, boolean setAsDefault, String tag,
                                       Object opaque) {
        ListenerOperation op = new ListenerOperation(Operation.OT_CALENDAR_SUBSCRIBE, "Subscribe " + tag, opaque, mPool);
        addOperation(op);
        KillableCoordinatorImpl coordinator = new KillableCoordinatorImpl(op);
        start(op, coordinator, new KillableRunnable[] {CalPubSubLogic.create(this, tag, false, url, null, null, 0, 0, mRepo,
              false, coordinator)}, tag);
        return op;
    }

    /**
     * Imports with the reader named by the "name" parameter: one thread reads the items into a
     * queue, another inserts them. An unknown reader, or one that cannot start, fails the operation.
     */
    public Operation importDocuments(String m, AList params, String label, Object opaque) {
        ListenerOperation op = new ListenerOperation(Operation.OT_IMPORT, label, opaque, mPool);
        addOperation(op);
        KillableCoordinatorImpl coordinator = new KillableCoordinatorImpl(op);
        BloombaItemQueue queue = new BloombaItemQueue();
        String name = params.getString("name");
        // An unknown importer, or a reader that cannot be created, fails the operation, which is
        // already in the pool, instead of throwing.
        if (!DatastoreReaderManager.exists(name)) {
            op.failed("There is no " + name + " importer");
            return op;
        }
        Import reader;
        try {
            // The reader gets the free disk space of the store's directory.
            reader = Import.create(name, params, queue, coordinator, DiskUtil.availableDiskSpace(mDir.getPath()));
        } catch (MailClientException e) {
            op.failed(e.getMessage());
            return op;
        }
        readAndInsert(op, coordinator, queue, reader, reader.getTagStrategy(), TransactionData.IMPORT_MODE, TransactionData.IMPORT,
                      getRuleSet(params.getString("filterid")), label);
        return op;
    }

    /**
     * Starts the reader and an Insert of what it queues. The Insert checks the items smaller than
     * the system property st.ata.util.spamfu.maxSize for spam; without it, none.
     */
    private void readAndInsert(ListenerOperation op, KillableCoordinatorImpl coordinator, BloombaItemQueue queue,
                               KillableRunnable reader, TagStrategy tags, Object saga, Object type, Filter filter, String label) {
        // An unset, non-numeric, zero or negative property turns the spam check off.
        int maxSpamSize = Integer.getInteger("st.ata.util.spamfu.maxSize", 0).intValue();
        Insert inserter = Insert.create(queue, saga, type, tags, Long.MIN_VALUE, filter, mRepo, coordinator,
                                        maxSpamSize > 0, maxSpamSize);
        start(op, coordinator, new KillableRunnable[] {reader, inserter}, label);
    }

    /** Starts the peers on threads of their own under the coordinator, which the operation cancels. */
    private void start(ListenerOperation op, KillableCoordinatorImpl coordinator, KillableRunnable[] peers, String label) {
        // Every thread is made and registered with the coordinator, and the cancel listener set,
        // before any thread starts. A cancel, or an early end of one peer, therefore reaches all
        // of them. Threads are named by class and label, e.g. "Insert Inbox".
        KT[] threads = new KT[peers.length];
        for (int i = 0; i < peers.length; i++) {
            threads[i] = new KT(peers[i], peers[i].getClass().getSimpleName() + " " + label);
            coordinator.addPeer(threads[i], peers[i]);
        }
        op.setCancelListener(coordinator);
        for (int i = 0; i < peers.length; i++) {
            threads[i].start();
        }
    }

    /**
     * Exports the documents a query finds, newest first, with the exporter named by the "name"
     * parameter.
     */
    public Operation exportDocuments(AList params, String label, Object opaque, String query) {
        ListenerOperation op = new ListenerOperation(Operation.OT_EXPORT, label, opaque, mPool);
        addOperation(op);
        PostMessageIterator documents;
        // A bad query fails the operation and an interrupted parse cancels it. Both are reported
        // through the operation, not thrown.
        try {
            documents = new PostMessageIterator(mRepo, new RefinedQueryImpl(this, query).parse());
        } catch (QuerySyntaxErrorException e) {
            op.failed(e.getShortDescription());
            return op;
        } catch (InterruptedException e) {
            op.cancelled();
            return op;
        }
        // The caller's params are changed: the exporter finds the repository and the document
        // count in them.
        params.putObject("repository", mRepo);
        params.putInt("messageCount", documents.getCount());
        Exporter exporter = ExIm.makeExporter(params, documents, op);
        if (exporter == null) {
            op.failed("There is no " + params.getString("name") + " exporter");
            return op;
        }
        op.setCancelListener(exporter);
        new Thread(exporter, "Export " + label).start();
        return op;
    }

    /**
     * Applies the rule set name to the documents the query finds; label names the operation.
     */
    public Operation applyRule(String name, String query, String label, Object opaque) {
        return applyRule(name, find(query), label, opaque);
    }

    /**
     * Applies the rule set name to the documents listed; label names the operation.
     */
    public Operation applyRuleOn(String name, String[] docids, String label, Object opaque) {
        return applyRule(name, toSortedDocids(docids), label, opaque);
    }

    private Operation applyRule(String name, long[] docids, String label, Object opaque) {
        ListenerOperation op = new ListenerOperation(Operation.OT_APPLY_RULES, label, opaque, mPool);
        addOperation(op);
        ApplyFilterTask task = new ApplyFilterTask(mRepo, op, getRuleSet(name), stream(docids));
        task.setTotalCount(docids.length);
        op.setCancelListener(task);
        task.start();
        return op;
    }

    /**
     * Applies the rule set name to the documents the query finds, on the calling thread.
     */
    public void applyRule(String name, String query) {
        new ApplyFilterTask(mRepo, new SimpleProtocolProgressListener(), getRuleSet(name), stream(find(query)))
                .applyFilter(false);
    }

    /**
     * Applies the rule set name to the documents listed, on the calling thread; undo restores
     * their tags.
     */
    public void applyRuleOn(String name, String[] docids, String undoMsg, String redoMsg) {
        long[] ids = toSortedDocids(docids);
        ApplyFilterTask task = new ApplyFilterTask(mRepo, new SimpleProtocolProgressListener(), getRuleSet(name), stream(ids));
        task.setTotalCount(ids.length);
        AList undo = task.applyUndoableFilter(false);
        String[] changed = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            changed[i] = Long.toString(ids[i]);
        }
        // "docids" lists every id given, once each and newest first, in the order streamed to the
        // task, whether or not the rules changed that document.
        undo.putStringArray("docids", changed);
        mUndo.modifyTags(undo, undoMsg, redoMsg);
    }

    /** The docids of the store's documents that the query finds, newest first. */
    private long[] find(String query) {
        try {
            return RefinedQueryImpl.LiveQueries.find(mRepo, new RefinedQueryImpl(this, query).parse(), null);
        } catch (InterruptedException e) {
            throw new MailClientException(MailClientException.ED_CONTINUE, e);
        }
    }

    /** The docids, each once, newest first. */
    private static long[] toSortedDocids(String[] docids) {
        // For example, "5", "9", "5" gives 9, 5. A non-numeric id, an "s:" one too, throws
        // NumberFormatException.
        LongVector ids = new LongVector(toDocids(docids));
        ids.sortDescending();
        ids.removeDuplicates();
        return ids.getElements();
    }

    private static PostingStream stream(long[] docids) {
        return LongVectorDocidStream.newInstance(new LongVector(docids));
    }

    /**
     * Stores the rule set name (the syntax is RuleFilter's) in the store's "Rules" configuration.
     */
    public void setRule(String name, String text) {
        // The text is parsed first, so text RuleFilter rejects throws before the configuration is
        // written or the cache changed.
        Filter rules = RuleFilter.parse(text);
        // The lock makes the read, change and write of Rules.csx one step against other setRule
        // and getRuleSet calls.
        synchronized (mRules) {
            AList config = getConfig(RULES);
            if (config == null) {
                config = new HashtableAList();
            }
            config.putString(name, text);
            setConfig(RULES, config);
            mRules.put(name, rules);
        }
    }

    /**
     * The rule set of that name, which accounts name under "filterid"; one never set, or a null
     * name, has no rules.
     */
    Filter getRuleSet(String name) {
        synchronized (mRules) {
            Filter rules = (Filter) mRules.get(name);
            // A miss reads Rules.csx. A missing configuration, a null name or an unknown name
            // gives Filter.NONE, which is cached too, a null name under the null key. Once a name
            // is cached, changes to the file made other than by setRule are not seen.
            if (rules == null) {
                AList config = getConfig(RULES);
                String text = config == null || name == null ? null : config.getString(name);
                rules = text == null ? Filter.NONE : RuleFilter.parse(text);
                mRules.put(name, rules);
            }
            return rules;
        }
    }

    /**
     * Runs the repository's maintenance (index merge, lexicon) on a thread of its own.
     */
    public Operation maintenance(String reason, Object opaque) {
        final ListenerOperation op = new ListenerOperation(Operation.OT_MAINTENANCE, reason, opaque, mPool);
        addOperation(op);
        CancelableRunnable run = new CancelableRunnable(op) {
            protected void doAction() throws InterruptedException {
                mRepo.maintenance(op);
                // If maintenance returns while the thread is interrupted, this ends the run as
                // InterruptedException rather than as a normal end. Thread.interrupted also clears
                // the flag.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
            }
        };
        op.setCancelListener(run);
        new Thread(run, "Maintenance " + reason).start();
        return op;
    }

    /**
     * Purges the deleted and the extinct documents on a thread of its own: PURGE transactions,
     * each compacting one digest file, until nothing is left to purge. The purged documents get
     * the tags "purged" and "extinct", so that no query finds them.
     */
    public Operation purge(String tag, Object opaque) {
        final ListenerOperation op = new ListenerOperation(Operation.OT_PURGE, tag, opaque, mPool);
        addOperation(op);
        CancelableRunnable run = new CancelableRunnable(op) {
            protected void doAction() {
                long[] docids = mRepo.getDocids("tag:extinct or folder:Deleted", new CaseFolderTokenListener(null));
                // A one-slot out parameter in which the repository keeps its progress between
                // rounds. It must live outside the loop.
                Object[] state = new Object[1];
                // The outer PURGE_MODE transaction spans every PURGE round. Its commit is in
                // finally, so it is committed even after a round fails and aborts.
                mRepo.beginTransaction(TransactionData.PURGE_MODE);
                try {
                    long[] purged;
                    // Each round purges what it can, tags those documents and commits. The loop
                    // ends on the first round that purges nothing, so an empty docids ends after
                    // one round.
                    do {
                        mRepo.beginTransaction(TransactionData.PURGE);
                        try {
                            purged = mRepo.purge(docids, op, state);
                            if (purged.length > 0) {
                                // Tagging happens inside the round's transaction, so a purged
                                // document is never committed without "purged" and "extinct".
                                mRepo.modifyTags(purged, new String[] {"purged", "extinct"}, new String[0]);
                            }
                            mRepo.commit();
                        } catch (RuntimeException e) {
                            // Only the failing round is undone; rounds committed before it stay
                            // purged.
                            mRepo.abort();
                            throw e;
                        }
                    } while (purged.length > 0);
                } finally {
                    mRepo.commit();
                }
            }
        };
        op.setCancelListener(run);
        new Thread(run, "Purge " + tag).start();
        return op;
    }

    /**
     * Subscribes to an RSS feed and downloads its new items: the AList holds the feed's "url",
     * "title" (its items get the tag $G_&lt;title&gt;), "source", "docstore" and "managed" (1 tags
     * them "managed").
     */
    public Operation manageSubscriptions(AList feed, String label, Object opaque) {
        // This overwrites any "name" in the caller's feed, so the rss reader is always used.
        feed.putString("name", "rss");
        return download(Operation.OT_MANAGE_SUBSCRIPTIONS, feed, label, opaque);
    }

    /**
     * Saves a document (a draft, or any document: the keys of toSave are Save's) with the tags, in
     * place of the document toSave names under "docid" if any, and returns its docid.
     */
    public String saveDoc(AList toSave, String[] tags) {
        return Save.save(mRepo, toSave, tags);
    }

    /** A contact with no fields yet. */
    public Contact newContact() {
        return new ContactImpl(new VCard());
    }

    public Contact getContact(String docid) {
        return readContact(docid, mRepo.getAsInputStream(Long.parseLong(docid)));
    }

    /** The contact in that part of document docid, such as a vCard a message carries. */
    public Contact getContact(String docid, int[] part) {
        AList p = getPart(docid, part);
        try {
            return readContact(docid, p.getInputStream("Body"));
        } finally {
            p.close();
        }
    }

    /** The contact in in, which is closed after. */
    private Contact readContact(String docid, InputStream in) {
        try {
            // close sits in the inner finally, so an IOException from close also becomes
            // FileReadException.
            try {
                return new ContactImpl(this, docid, in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new FileReadException(1, e, "contact " + docid);
        }
    }

    /** Moves the contact to the Deleted folder, which queries leave out; undo brings it back. */
    public void deleteContact(String docid) {
        // This goes through modifyTags, so it can be undone like any tag change.
        modifyTags(new String[] {docid}, new String[] {"$F_Deleted"}, new String[0]);
    }

    /** The contact as vCard text. */
    public String getvCardStreamForContact(String docid) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeContact(docid, out, "vCard");
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Writes the contact as a vCard file at where and returns where. */
    public String saveContact(String contactdocid, String where) {
        try {
            // A failure to open the file also becomes FileWriteException; writeContact closes the
            // stream.
            writeContact(contactdocid, new FileOutputStream(where), where);
        } catch (IOException e) {
            throw new FileWriteException(1, e, where);
        }
        return where;
    }

    /** Writes the contact's vCard to out, which is closed after; where names out in errors. */
    private void writeContact(String docid, OutputStream out, String where) {
        try {
            try {
                getContact(docid).saveAsVCF(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new FileWriteException(1, e, where);
        }
    }

    /**
     * What an alias stands for: the members of the list whose NICKNAME it is, or the first email
     * address of the card whose NICKNAME it is (case ignored). They are ALists with an "Address",
     * under "Addresses"; null when no contact has that nickname.
     */
    public AList expandAlias(String name) {
        // Every contact is read. The first one, newest first, with a matching nickname wins. List
        // members take precedence over email. A matching contact with neither gives an empty
        // "Addresses", not null.
        long[] ids = contactDocids();
        for (int i = 0; i < ids.length; i++) {
            Contact c = getContact(Long.toString(ids[i]));
            if (has(values(c, "NICKNAME"), name)) {
                List addrs = values(c, ContactImpl.LIST_MEMBERS);
                List emails = values(c, "EMAIL");
                if (addrs.isEmpty() && !emails.isEmpty()) {
                    addrs.add(emails.get(0));
                }
                AList[] a = new AList[addrs.size()];
                for (int j = 0; j < a.length; j++) {
                    a[j] = newAList();
                    a[j].putString("Address", (String) addrs.get(j));
                }
                AList result = newAList();
                result.putAListArray("Addresses", a);
                return result;
            }
        }
        return null;
    }

    /** Whether a contact has name as its NICKNAME. */
    public boolean isAliasAssigned(String name) {
        return expandAlias(name) != null;
    }

    /** Whether one of the email addresses of contact memberdocid is a member of list listdocid. */
    public boolean isValidListMember(String listdocid, String memberdocid) {
        List members = values(getContact(listdocid), ContactImpl.LIST_MEMBERS);
        List addrs = values(getContact(memberdocid), "EMAIL");
        for (int i = 0; i < addrs.size(); i++) {
            if (has(members, (String) addrs.get(i))) {
                return true;
            }
        }
        return false;
    }

    /** The contacts with addr among their email addresses (case ignored), newest first. */
    public String[] resolveToDocids(String addr) {
        long[] ids = contactDocids();
        List hits = new ArrayList();
        for (int i = 0; i < ids.length; i++) {
            // Both sides are trimmed and compared case-insensitively.
            if (has(values(getContact(Long.toString(ids[i])), "EMAIL"), addr.trim())) {
                hits.add(Long.toString(ids[i]));
            }
        }
        return (String[]) hits.toArray(new String[hits.size()]);
    }

    /** The contacts that are not deleted, newest first. */
    private long[] contactDocids() {
        return mRepo.getDocids(new RefinedQueryImpl(this, "doctype:contact").getRefinedQueryString(), new CaseFolderTokenListener(null));
    }

    /** The first component of each value of the contact's field name, trimmed. */
    private static List values(Contact c, String name) {
        FieldValue[] v = c.getContactField(name).getValues();
        List l = new ArrayList();
        for (int i = 0; i < v.length; i++) {
            // Only component 0 is taken; a value with no components throws
            // ArrayIndexOutOfBoundsException.
            l.add(v[i].getValue()[0].trim());
        }
        return l;
    }

    private static boolean has(List l, String s) {
        for (int i = 0; i < l.size(); i++) {
            // equalsIgnoreCase(null) is false, so a null s is never found.
            if (((String) l.get(i)).equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    /** Event caldocid, or the instance an "s:" id names, as iCalendar text (METHOD:PUBLISH). */
    public String getiCalStreamForCalendar(String caldocid) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Events.saveEventAs(mRepo, caldocid, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Writes event caldocid as an iCalendar file at where, as saveEventAs does, and returns where. */
    public String saveCalendar(String caldocid, String where) {
        saveEventAs(caldocid, where);
        return where;
    }

    /**
     * Tags the events deleted; an "s:" id instead adds its instance as an EXDATE to its recurrence.
     */
    public void deleteEvents(String[] docids) {
        mRepo.beginTransaction(TransactionData.NEWDOC);
        try {
            Events.deleteEvents(mRepo, docids);
            mRepo.commit();
        } catch (RuntimeException e) {
            mRepo.abort();
            throw e;
        }
    }

    /** The UID of event docid, or of the recurrence an "s:" id names an instance of. */
    private String uid(String docid) {
        return Events.isSynthetic(docid) ? new Events.UidPlusRid(docid).uid : Events.getEvent(mRepo, Long.parseLong(docid)).getUid();
    }

    /** The docid of the recurrence with the UID of event docid (or "s:" instance), else docid. */
    private long recurrenceDocid(String docid) {
        long d = Events.getRecurrenceDocid(mRepo, uid(docid));
        // A result of 0 or less means no recurrence. docid must then be numeric: an "s:" id
        // without a recurrence throws NumberFormatException.
        return d > 0 ? d : Long.parseLong(docid);
    }

    /** Stores ev as the new version of document docid. */
    private void updateEvent(Event ev, long docid) {
        mRepo.beginTransaction(TransactionData.NEWDOC);
        try {
            Events.updateEvent(mRepo, ev, docid);
            mRepo.commit();
        } catch (RuntimeException e) {
            mRepo.abort();
            throw e;
        }
    }

    /**
     * The VEVENT text of the recurrence that event caldocid (or an "s:" instance of it) belongs
     * to, "" when it belongs to none.
     */
    public String getRecurrence(String caldocid) {
        return Events.getRecurrence(mRepo, uid(caldocid));
    }

    /**
     * Stores the VEVENT (or VCALENDAR) text recurrence in place of the recurrence that event
     * caldocid belongs to, or of caldocid itself when it belongs to none.
     */
    public void saveRecurrence(String recurrence, String caldocid) {
        Event ev;
        try {
            ev = Event.fromStream(new ByteArrayInputStream(recurrence.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new FileReadException(1, e);
        }
        // Text that yields no event is rejected before any transaction begins.
        X.checkargs(ev != null);
        updateEvent(ev, recurrenceDocid(caldocid));
    }

    /**
     * Ends the recurrence of event cvsdocid (or of an "s:" instance) at enddate, iCalendar
     * DATE-TIME or DATE text (20270131T120000Z), which becomes its UNTIL, and drops its COUNT.
     * @return how many instances the old COUNT left from enddate on, or -1
     */
    public int terminateRecurrence(String cvsdocid, String enddate) {
        long docid = recurrenceDocid(cvsdocid);
        Event ev = Events.getEvent(mRepo, docid);
        int n;
        try {
            // The recurrence document is changed and stored, not the instance named.
            n = ev.terminateRecurrence(Time.calTimeFromString(enddate, null).toUTCMillis());
        } catch (InvalidFormatException e) {
            throw new MailClientException(1, e);
        }
        updateEvent(ev, docid);
        return n;
    }

    /** Writes event eventdocid, or the instance an "s:" id names, as an iCalendar file at where. */
    public void saveEventAs(String eventdocid, String where) {
        try {
            // The stream is opened before the inner try, so a failed open skips close. Opening
            // creates or truncates the file even if writing then fails. Open and close failures
            // both become FileWriteException.
            OutputStream out = new FileOutputStream(where);
            try {
                Events.saveEventAs(mRepo, eventdocid, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new FileWriteException(1, e, where);
        }
    }
}
