/*
 * Rebuilds the document index of a mail repository directory inside a page-file transaction. After
 * beginTransaction, consolidate appends the doclets of the daily MD*.DC1 files to the monthly MP
 * periodic file picked from each docid. Before appending, it logs every periodic file's length to
 * dm.log, and afterwards it renames the dailies with a trailing T. nextChunk then hands out
 * DocPlusIteratorImpl chunks over the periodic files, newest name first, and the caller feeds
 * their documents to addDoc and flush. prepare and commit finish the transaction and drop the log
 * and backups; abort truncates periodic files to their logged lengths, deletes unlogged ones and
 * restores the daily names.
 */
package st.ata.mc.documentmgr;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.io.BoundedRandomAccessInputStream;
import st.ata.io.FileUtils;
import st.ata.io.IOUtil;
import st.ata.io.SXConfig;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.DocPlusIterator;
import st.ata.mc.repository.DocumentManagerRebuilder;
import st.ata.mc.repository.TagStore;
import st.ata.util.AList;
import st.ata.util.FileUtil;
import st.ata.util.X;

/**
 * mState moves READY to BEGIN (beginTransaction), then PREPARED (prepare) and COMMITTED (commit),
 * or to ABORTED; most public methods check it with X.check or X.checkstate before acting.
 */
public class DocumentRebuilder implements DocumentManagerRebuilder {

  /** State of the instance (READY to build) */
  private static final int READY = 1;
  
  /** State of the instance (BEGIN transaction) */
  private static final int BEGIN = 2;

  /** State of the instance (PREPARED transaction) */
  private static final int PREPARED = 3;

  /** State of the instance (ABORTED transaction) */
  private static final int ABORTED = 4;

  /** State of the instance (COMMITTED transaction) */
  private static final int COMMITTED = 5;

  /** docid property */
  private static final String DOCID = "docid";

  /** doctype property */
  private static final String DOCTYPE = "doctype";
 
  /** objectid property */
  private static final String OBJECTID = "objectid";
 
  /** collection property */
  private static final String COLLECTION = "collection";

  /** offset property */
  private static final String OFFSET = "offset";

  /** creationtime property */
  private static final String CREATIONTIME = "creationtime";

  /** Log file name */
  private static final String LOG_NAME = "dm.log";

  /** Filter for periodic file **/
  public static final FilenameFilter DOCFILE_FILTER =
      DocumentManagerImpl.DOCFILE_FILTER;
  
  /** Daily file filter */
  public static final FilenameFilter DAILY_FILTER = new FilenameFilter() {
    public boolean accept(File dir, String name) {
      // Daily file names start with "MD" and end with ".DC1"
      String lowerName = name.toLowerCase();
      // The name must be exactly 12 characters and is compared in lower case, so MD, six more
      // characters and .DC1 match in any case.
      return (lowerName.length() == 12 
             && lowerName.charAt(0) == 'm' && lowerName.charAt(1) == 'd'
             && lowerName.endsWith(".dc1"));
    }
  };

  /** Backup Daily file filter (due to consolidation) */
  private static final FilenameFilter BACKUP_DAILY_FILTER =
    new FilenameFilter() {
    public boolean accept(File dir, String name) {
      String lowerName = name.toLowerCase();
      // A backup is a daily name with T appended by consolidate, hence 13 characters ending in
      // .dc1t.
      return (lowerName.length() == 13 
            && lowerName.charAt(0) == 'm' && lowerName.charAt(1) == 'd'
            && lowerName.endsWith(".dc1t"));
    }
  };

  /** Periodic file filter */
  public static final FilenameFilter PERIODIC_FILTER = new FilenameFilter() {
    public boolean accept(File dir, String name) {
      // Periodic file names are of the format MPYYYYMM.DC1
      String lowerName = name.toLowerCase();
      // Only the length and the mp prefix are tested, case-insensitively; the extension is not
      // examined.
      return (lowerName.length() == 12 
             && lowerName.charAt(0) == 'm' && lowerName.charAt(1) == 'p');
    }
  };

  /** Our data file naming format **/
  private final static DateFormat m_periodic_format =
    new SimpleDateFormat("'MP'yyyyMM.'DC1'");

    
  /** Current state of the instance **/
  private int mState;

  /** Track the number of chunks given to the caller **/
  private int mChunks;
  
  /** Current DocPlusIterator **/
  private DocPlusIteratorImpl mIter;
  
  /** Data file directory **/
  private final File mRep;
  
  /** Rebuild directory **/
  private final File mBuildDir;
  
  /** Periodic files to rebuild **/
  private String[] mPeriodicFiles;
  
  /** Progress listener **/
  private final ProtocolProgressListener mProgressListener;

  /** Our page file **/
  private DocumentPageFile mDocPageFile;
  
  /** Our log **/
  private final Log mLog;

  /** Our TagStore (old) **/
  private final TagStore mTagStore;
  
  /** Email addresses of the user **/ 
  private final String[] mMeList;
  
  /**
   * Base name of the account config read through getConfig, which appends .csx.
   */
  private static final String ACCOUNTS_FILE = "Accounts";
    
  /**
   * Ctor
   */
  public DocumentRebuilder(final File rep, final File rDir, 
    final TagStore tStore, final ProtocolProgressListener ppl) {
    mRep = rep;
    mBuildDir = rDir;
    // The log lives in the rebuild directory, not beside the data files in mRep.
    mLog = new Log(mBuildDir);
    mTagStore = tStore;
    mProgressListener = ppl;
    mState = READY;
    // The address list is read once here and passed to every chunk iterator that nextChunk opens.
    mMeList = getMeList();
  }
  
  /**
   * Returns the trimmed, lower-cased, non-empty Email-Address values from the Accounts array; a
   * missing config file or a missing Accounts array yields an empty array.
   */
  private String[] getMeList() {
    // Get the user configuration
    final AList accts = this.getConfig(ACCOUNTS_FILE);
    final ArrayList meList = new ArrayList();
    
    // On new installs, we will not have any configuration
    if(accts == null)
      return (String[])(meList.toArray(new String[meList.size()]));
    
    // Get the user's email addresses
    AList[] outgoing = accts.getAListArray("Accounts");
    if(outgoing == null) {
      return (String[])meList.toArray(new String[meList.size()]);
    }

    // For each config
    for (int i=0; i<outgoing.length; i++) {        
      // each email address
      if(outgoing[i].getType("Email-Address") == 5) {
        // Only entries whose Email-Address has type code 5 reach this line; the value is then read
        // as a string.
        String addr = outgoing[i].getString("Email-Address");
        addr = addr.trim().toLowerCase();
        // Addresses made only of spaces become empty after trimming and are dropped.
        if (addr.length() > 0) {
          meList.add(addr);
        }
      }
    }
    return (String[])(meList.toArray(new String[meList.size()]));
  }
    
  /**
   * Not implemented; may only be called in the READY state.
   */
  public int diskSpace() {
    X.checkstate(mState == READY, "Not ready yet for this call");
    X.noimpl();
    return -1;
  }

  /**
   * Provides the best state of an active or prepared transaction to
   * try to restart the transaction from.
   */
  public int getLastKnownGoodVid() {
    return -1;
  }

  /**
   * Creates the supporting structures for this instance in the
   * page file.
   */
  public long create(final PageFile pf) {
    return DocumentPageFile.create(pf);
  }

  /**
   * Opens the page file, restarts it at the given vid and begins
   * a transaction on it.
   */
  public void beginTransaction(final PageFile pf, final long pid,
    final int vid) {
    mDocPageFile = DocumentPageFile.open(null, pf, pid);
    // restart(vid) is applied before the transaction begins, and leftover purge temporaries in
    // mRep are cleared before any data file is touched.
    mDocPageFile.restart(vid);
    DocumentManagerImpl.cleanupPurgeTemps(mRep);
    try {
      mDocPageFile.beginTransaction();
    }
    catch (final IOException ioe) {
      throw new MailClientException(0, "Unable to begin transaction", ioe);
    }
    // Only this method sets BEGIN, which consolidate and prepare require.
    mState = BEGIN;
  }
  
  /**
   * Copies the doclets of the daily files into the periodic files
   * and renames the daily files to backup daily files.
   */
  public void consolidate() {
    // Caches one open DocFile per periodic file name for the whole run, so each month's file is
    // opened once; all of them are closed after the loop.
    final Map nameToDocFile = new HashMap();
    
    // Requires BEGIN, so beginTransaction must come first.
    X.check(mState == BEGIN);
    // The daily list is taken once, and the same array later drives the renames.
    final String[] dailyFiles = mRep.list(DAILY_FILTER);

    // Cleanup old backup daily files
    FileUtil.delete(mRep.getPath(), BACKUP_DAILY_FILTER, false);
    
    // Record the current periodic file lengths so abort can restore them
    this.writeLog();

    // Copy the doclets from each daily file to the periodic file of
    // their month. Tags and addresses are not needed here.
    final TagStore emptyTagStore = new TagStore() {
        private int[] EMPTY_RESULT = new int[0];
        public int[] getTagids(long docid) { return EMPTY_RESULT; }
        public int[] getDummyTags() { return EMPTY_RESULT; }
    };
    final String[] emptyMeList = new String[0];
    
    // Obtain the digest file iterator
    FILE_LOOP:
    for(int i=0; i<dailyFiles.length && !isInterrupted(); ++i) {
      final String name = dailyFiles[i];
      DocPlusIteratorImpl iter;
      try {
        // Only nextDoclet is used on this iterator, so the FP check in nextDoc does not apply and
        // every readable doclet is copied.
        iter = new DocPlusIteratorImpl(mDocPageFile, 
          new File(mRep, name), emptyTagStore, emptyMeList);
      }
      catch(final IOException ioe) {
        throw new FileOpenException(0, ioe);
      }
     
      CHUNK:
      while(true) {
        Doclet doclet = null;
        if(!isInterrupted()) {
          try {
            doclet = iter.nextDoclet();
          }
          catch(final DocPlusIteratorImpl.DuplicateDocletException ddpe) {
            // A docid that occurs more than once arrives as an exception carrying the doclet, and
            // that doclet is copied like any other.
            doclet = ddpe.mDoclet;
          }
        }
        
        // A null doclet means either the end of the file or a chunk separator; reset steps over
        // the separator so the next pass reads the following chunk.
        if(doclet == null) {
          if (iter.isDone() || isInterrupted()) {
            iter.close();
            break CHUNK;
          }
          iter.reset();
          continue CHUNK;
        }
        
        final Properties props = doclet.getProperties();
        
        // Fill in defaults for missing properties
        if (props.getProperty(DOCTYPE) == null) {
          props.setProperty(DOCTYPE, "message/rfc822");
        }

        final String docidStr = props.getProperty(DOCID);
        // Corrupt doclet
        if(docidStr == null) {
          // Without a docid a doclet cannot be placed in a month, so the whole consolidation
          // fails.
          throw new DataCorruptionException("No docid");
        }
          
        if (props.getProperty(CREATIONTIME) == null) {
          // Creation time and object id default to the docid, matching the defaults RebuildDocPlus
          // applies when reading.
          props.setProperty(CREATIONTIME, docidStr);
        }
        
        if (props.getProperty(OBJECTID) == null && docidStr != null) {
          props.setProperty(OBJECTID, docidStr);
        }
        
        if (props.getProperty(COLLECTION) == null) {
          props.setProperty(COLLECTION, "default");
        }
          
        // Report the progress
        System.out.print(".");
        
        // getDocFile reads this value as milliseconds since the epoch to choose the month.
        final long docid = new Long(docidStr).longValue();
        DocFile periodic;
        try {
          periodic = getDocFile(nameToDocFile, docid);
        }
        catch(final FileNotFoundException fnfe) {
          throw new FileOpenException(0, fnfe);
        }
        // The doclet's offset is the current end of the periodic file
        props.setProperty(OFFSET, String.valueOf(periodic.length()));
        
        // write in new format
        periodic.newDoclet(doclet.contents(), doclet.length(), doclet.getProperties());
        try{
          // The source doclet is closed after its copy is written; a close failure stops
          // consolidation.
          doclet.close();
        }
        catch(final IOException ioe) 
        {
          throw new FileCloseException(0, ioe);
        }
      }
    }
       
    // On interrupt it returns without closing the cached DocFiles, renaming the dailies or listing
    // periodic files, so mPeriodicFiles stays unset.
    if(isInterrupted()) {
      return;
    }
    
    // Close opened files      
    final Iterator itr = nameToDocFile.keySet().iterator();
    while(itr.hasNext()) {
      final DocFile o = (DocFile)(nameToDocFile.get(itr.next()));
      try {
        o.close();
      }
      catch(final IOException ioe) {
        throw new FileReadException(0, ioe);
      }
    }
    
    // Move the daily files to backup daily files
    for(int i = 0; i< dailyFiles.length; ++i) {
      // Rename the file to a backup file
      final String name = dailyFiles[i];
      // Appending T makes the names match BACKUP_DAILY_FILTER, whose files abort renames back and
      // commit deletes.
      FileUtils.checkedRenameTo(new File(mRep, name), new File(mRep, name + 'T'));
    }
    
    // The list is taken after the appends, so files created for new months are included.
    mPeriodicFiles = mRep.list(PERIODIC_FILTER);
    // Reverse sort our periodic files, newest first
    Arrays.sort(mPeriodicFiles, new Comparator() {
      public int compare(final Object o1, final Object o2) {
        return -((String)o1).compareTo((String)o2);
      }
    });
  }
  
  /**
   * Adds the document to the page file.
   */
  public void addDoc(final DocPlus docPlus) {
    // Any state except ABORTED is accepted.
    X.check(mState != ABORTED);
    // The cast means docPlus must come from this class's iterators; any other DocPlus raises
    // ClassCastException.
    final RebuildDocPlus dm = (RebuildDocPlus)docPlus;
    
    final long docid = dm.getDocid();
    final long offset = dm.getOffset();
    final int fp = dm.getFP();
    final String name = dm.getName();
    final String source = dm.getSource();
    final String uid = dm.getUID();
    
    // Only these six values go to the page file; doctype, collection, tags and times are not
    // passed on.
    mDocPageFile.insertDoc(docid, offset, fp, name, source, uid);
  }
  
  /**
   * Called between calls to <code>addDoc</code> repeatedly to 
   * notify the instance to flush the contents of the file 
   * that's being built and to flush it to disk.
   * @param vid of the transaction for this operation.
   */ 
  public void flush(final int vid) {
    try {
      X.check(mState != COMMITTED && mState != ABORTED);
      mDocPageFile.flush();
    }
    catch(final IOException ioe) {
      throw new FileWriteException(0, ioe);
    }
  }
  
  /**
   * Nothing to compress.
   */
  public void compress() {
    X.check(mState != COMMITTED && mState != ABORTED);
    return; // noop
  }
  
  /**
   * Aborts any current transactions and cleans up any partial 
   * structures that have been created so far.
   */
  public void abort() {
    // Aborting after commit is rejected; every other state, including READY, proceeds.
    X.check(mState != COMMITTED);
    mState = ABORTED;
    
    // Close any outstanding iterator
    try {
      // mIter is set only by nextChunk; the iterators created inside consolidate are not tracked
      // here.
      if(mIter != null) mIter.forceClose();
    }
    catch(final IOException ioe) {
      throw new FileReadException(0, ioe, "Log file");
    }
    
    // Cleanup each periodic file to its backed up length
    // and cleanup any files newer than the ones backed up
    final String[] periodicFiles = mRep.list(PERIODIC_FILTER);
    final List list = Arrays.asList(periodicFiles);
    // A mutable copy is needed because logged names are removed from it; the names that remain are
    // periodic files created after the log was written.
    final Vector pFiles = new Vector(list);    
    final HashMap map;
    try {
      // If consolidate never wrote the log, opening it fails and surfaces as FileReadException.
      map = mLog.read();
    }
    catch(final IOException ioe) {
      throw new FileReadException(0, ioe, "Log file");
    }
    
    try {
      for(final Iterator itr = map.keySet().iterator(); itr.hasNext();) {
        final String file = (String)itr.next();
        // Remove from the files vector
        pFiles.remove(file);
        // Reset file length
        final long len = ((Long)(map.get(file))).longValue();
        final File pFile = new File(mRep, file);
        try {
          final RandomAccessFile raf = new RandomAccessFile(pFile, "rw");
          try {
            // Cuts away whatever was appended to this file after its length was logged.
            raf.setLength(len);
          }
          finally {
            raf.close();
          }
        }
        catch(final FileNotFoundException fnfe) {
          throw new FileOpenException(0, fnfe, 
            pFile.getAbsolutePath());
        }
      }
    }
    catch(final IOException ioe) {
      throw new FileReadException(0, ioe, 
        "Keyset iterator");
    }
    
    // Delete remaining files
    for(int i=0; i<pFiles.size(); ++i) {
      final String name = (String)pFiles.get(i);
      final File del = new File(mRep, name);
      FileUtils.deleteWithRetry(del);
    }
    
    // Revert daily backups to their original names;
    File[] bckup = mRep.listFiles(BACKUP_DAILY_FILTER);
    for(int i=0; i<bckup.length; ++i) {
      final String name = bckup[i].getPath();
      // Dropping the last character turns a 13-character backup name ending in T back into the
      // 12-character daily name.
      final String newName = name.substring(0, name.length()-1);
      FileUtils.checkedRenameTo(bckup[i], new File(newName));
    }
    
    // Remove the log
    mLog.delete(true);
  }
  
  /**
   * Prepares the instance from within the scope of a
   * two phase commmit transaction.
   * @param vid of the transaction for this operation.
   */
  public void prepare(final int vid) {
    try {
      // A page-file prepare is allowed only straight from BEGIN.
      X.check(mState == BEGIN);
      mDocPageFile.prepare(vid);
      mState = PREPARED;
    }
    catch(final IOException ioe) {
      throw new FileWriteException(0, ioe, "Page file");
    }
  }
  
  /**
   * Commits any previously associated transactions associated
   * with this instance. 
   */
  public void commit() {
    // Without a prior prepare the page file is not committed, but the log and backups are still
    // removed and the state becomes COMMITTED.
    if(mState == PREPARED)
      mDocPageFile.commit();
    mLog.delete(true);
    final String backupDailies = mRep.getPath();
    // Backup dailies are deleted only here because, until commit, abort needs them to restore the
    // daily files.
    FileUtil.delete(backupDailies, BACKUP_DAILY_FILTER, false);
    mState = COMMITTED;
  }
  
  private static final boolean isInterrupted(){
    // Reads the interrupt flag without clearing it, so callers further up still see it.
    return Thread.currentThread().isInterrupted();
  }


  /**
   * Returns the next set of docs.
   */
  public DocPlusIterator nextChunk() {
    // The current file still has chunks: reset steps over the null separator at mIdx and the same
    // iterator is returned. reset fails its state check unless the previous chunk was read up to
    // its separator.
    if(mIter != null && !mIter.isDone()) {
      mIter.reset();
      return mIter;
    }
    // mChunks indexes mPeriodicFiles, which only a completed consolidate sets; null is returned
    // once every periodic file has been opened.
    if(mChunks == mPeriodicFiles.length) {
      return null;
    }
    final File f = new File(mRep, mPeriodicFiles[mChunks++]);
    try {
      // Unlike consolidate, these iterators use the real tag store and address list.
      return mIter = new DocPlusIteratorImpl(mDocPageFile, f, mTagStore, mMeList);
    }
    catch(final IOException ioe) {
      throw new FileOpenException(0, ioe);
    }
  }
   
  /**
   * Writes out the log with the name and exact length
   * of each periodic file.
   */
  private final void writeLog() {
    // create refuses to run while a log file already exists, so a log left by an earlier run stops
    // the next consolidate.
    mLog.create();
    
    // Lengths are read from disk before any doclet is appended.
    final File[] mPeriodicFiles = mRep.listFiles(PERIODIC_FILTER);
    for(int i=0; i<mPeriodicFiles.length; i++) {
      final String name = mPeriodicFiles[i].getName();
      final long len = mPeriodicFiles[i].length();
      mLog.append(name, len);
    }
    
    mLog.close();
  }
  
  /**
   * Returns the periodic DocFile for the month of the given docid,
   * opening it and caching it in the map if needed.
   */
  private final DocFile getDocFile(final Map m, final long docid)
   throws FileNotFoundException {
    // For example, a docid whose instant falls in March 2004 in the default time zone gives
    // MP200403.DC1; later doclets of that month reuse the cached DocFile.
    final String filename = m_periodic_format.format(new Date(docid));
    DocFile f = (DocFile) m.get(filename);
    
    if(f == null) {
      f = new DocFile(mRep, filename, false);
      m.put(filename, f);
    }
    
    return f;
  }
  
  /**
   * Returns the config (e.g. incoming account config) with the
   * given name in the same mail collection.
   */
  private AList getConfig(final String name) {
    // The config sits beside the data files as name.csx; a missing file yields null, not an error.
    final File f = new File(mRep, name + ".csx");
    if(f.exists()) {
      return (new SXConfig()).getConfig(f.getPath());
    }
    return null;
  }
  
  /**
   * Holds one doclet's header values for addDoc, parsed with defaults once at construction; the
   * doclet itself stays open for contents and size until close.
   */
  private static class RebuildDocPlus implements DocPlus {    
    private final static String FP = "FP";
    private final static String UID = "uid";
    private final static String SOURCE = "source";
    private final static String LOCAL_SOURCE = "save";
    
    private final Doclet doclet;
    
    private final long docid;
    private final long creationtime;
    private final String doctype;
    private final long objectid;
    private final String collection;
    private final long offset;
    private final int fp;
    private final String name;
    private final String source;
    private final String uid;
    private final int[] mTagids;
    private final String[] mMeList;
    
    private static boolean isOutgoing(Doclet d) {
      final String p = d.getProperties().getProperty(SOURCE);
      // A document counts as outgoing only when its source property is exactly save.
      return (p != null && p.equals(LOCAL_SOURCE));
    }
    
    public RebuildDocPlus(final Doclet dl, final int[] tagids, final String[] meList) {
      doclet = dl;
      mMeList = meList;
      Properties props = doclet.getProperties();
      name = doclet.name();
      source = props.getProperty(SOURCE);
      uid = props.getProperty(UID);

      // Defaults: a missing docid gives 0, objectid and creationtime fall back to docid, offset
      // and FP to 0, doctype to message/rfc822 and collection to default. A present but
      // non-numeric value throws NumberFormatException.
      String p = props.getProperty(DOCID);
      docid = p != null ? Long.parseLong(p) : 0;
      p = props.getProperty(DOCTYPE);
      doctype = p != null ? p : "message/rfc822";
      p = props.getProperty(OBJECTID);
      objectid = p != null ? Long.parseLong(p) : docid;
      p = props.getProperty(COLLECTION);
      collection = p != null ? p : "default";
      p = props.getProperty(OFFSET);
      offset = p != null ? Long.parseLong(p) : 0;
      p = props.getProperty(FP);
      fp = p != null ? Integer.parseInt(p) : 0;
      p = props.getProperty(CREATIONTIME);
      creationtime = p != null ? Long.parseLong(p) : docid;
      mTagids = tagids;
    }
    
    public int[] getTagids() { return mTagids; }
    
    public InputStream getAsInputStream() { return doclet.contents(); }

    public long getDocid() { return docid; }

    public String getDoctype() { return doctype; }

    public long getObjectid() { return objectid; }

    public String getCollection() { return collection; }

    public long getOffset() { return offset; }

    public int getFP() { return fp; }

    public String getName() { return name; }

    public String getSource() { return source; }

    public String getUID() { return uid; }
    
    public void close() {
      try {
        doclet.close();
      }
      catch(final IOException ioe) {
        throw new FileCloseException(0, ioe);
      }
    }
    
    public boolean isOutgoing() { return isOutgoing(doclet); }
    
    public String[] getMeList() { return mMeList; }
    
    public int getSize() { return doclet.length(); }
    
    /**
     * Rebuilt documents are never reported as new.
     */
    public boolean isNew() { return false; }
    
    public long getCreationTime() { return creationtime; }
  }
  
  /**
   * Implementation of DocPlusIterator that walks the doclets
   * of a doc file in chunks.
   */
  protected static class DocPlusIteratorImpl implements DocPlusIterator {
    final DocumentPageFile mDocPageFile;
    private static final Logger LOGGER = 
     Logger.getLogger(DocumentRebuilder.DocPlusIteratorImpl.class.getName());
    
    /**
     * Orders positions by docid, largest first; scan uses it.
     */
    private static final Comparator DOC_COMPARATOR =
      new Comparator() {
        public int compare(final Object o1, final Object o2) {
          DocPosition doc1 = (DocPosition)o1;
          DocPosition doc2 = (DocPosition)o2;
          return (doc1.mDocid == doc2.mDocid) ? 0 :
                      (doc1.mDocid > doc2.mDocid) ? - 1 : 1;
        }
      };

    /**
     * Orders positions by file offset, smallest first; within each chunk this makes reads move
     * forward through the file.
     */
    private static final Comparator OFFSET_COMPARATOR =
      new Comparator() {
        public int compare(final Object o1, final Object o2) {
          DocPosition doc1 = (DocPosition)o1;
          DocPosition doc2 = (DocPosition)o2;
          return (doc1.mOffset == doc2.mOffset) ? 0 :
                      (doc1.mOffset > doc2.mOffset) ? 1 : - 1;
        }
      };

    private final File mDigestFile;
    private final TagStore mTagStore;
    private final String[] mMeList;
    private final DocPosition[] mDocPositions;
    /**
     * A single stream is shared by all doclets of this iterator, and each read repositions it.
     */
    private final BoundedRandomAccessInputStream mIn;
    /**
     * Index of the next entry in mDocPositions; it stops on null separators until reset is called.
     */
    private int mIdx;
    
    private final static int BLOCK_SIZE = 8192;
    /**
     * Each chunk holds at most 50 MiB of doclet bytes, headers included.
     */
    private final static long MAX_PERIODICFILE_SIZE = 52428800;
    
    DocPlusIteratorImpl(final DocumentPageFile dpf, final File df, 
      final TagStore tagStore, final String[] meList) 
     throws IOException {
      mDocPageFile = dpf;
      mDigestFile = df;
      mTagStore = tagStore;
      mMeList = meList;

      mIn = new BoundedRandomAccessInputStream(mDigestFile, false);
      
      // The order matters: scan reads the whole file, flagDuplicates needs docid order, sort
      // regroups the entries into offset-ordered chunks, and rewind returns the stream to the
      // start.
      final DocPosition[] docPositions = scan();
      flagDuplicates(docPositions);
      mDocPositions = sort(docPositions);
      mIdx = 0;
      mIn.rewind();
    }
    
    /**
     * Marks every position whose docid also appears in another position. For docid 7 at indices 3,
     * 4 and 5, index 5 keeps number 0, index 4 gets 1 and index 3 gets 2, and all three are
     * flagged.
     */
    private void flagDuplicates(final DocPosition[] docPositions) {
      if (docPositions.length == 0)
        return;

      // This ensures the Long.MIN_VALUE starting value can never match a real docid.
      assert(docPositions[docPositions.length-1].mDocid > Long.MIN_VALUE);
      
      long prevDocid = Long.MIN_VALUE;
      for (int i = docPositions.length - 1; i >= 0; i --)
      {
        final DocPosition docPos = docPositions[i];
        // Walking a descending array from its end sees docids in ascending order.
        assert(prevDocid <= docPos.mDocid) :
         "prevDocid:" + prevDocid + "docPos.docid:" + docPos.mDocid;

        if(prevDocid == docPos.mDocid)
        {
          docPositions[i + 1].mIsDuplicate = true;
          docPos.mIsDuplicate = true;
          docPos.mDuplicateNumber = docPositions[i + 1].mDuplicateNumber + 1;
        }
        prevDocid = docPos.mDocid;
      }
    }
                  
    /**
     * True once mIdx has passed the last entry.
     */
    boolean isDone() {
      return mIdx >= mDocPositions.length;
    }
    
    void reset() {
      // Legal only while mIdx sits on a chunk separator; stepping over it starts the next chunk.
      X.checkstate(mDocPositions[mIdx] == null);
      ++mIdx;
    }

    /**
     * The docid order is kept across chunks and offset order is used inside each chunk. With three
     * 30 MiB doclets the result is d0, null, d1, null, d2, because any pair would exceed 50 MiB.
     */
    private DocPosition[] sort(final DocPosition[] docs) {
      final ArrayList all = new ArrayList(docs.length);
      
      // Break the list of docs into chunks separated by null.
      // - Each chunk should be less than or equal to MAX_PERIODICFILE_SIZE
      // - Each doclet should be fully contained in a chunk.
      long size = 0;
      int startChunk = 0;
      for(int i=0; i<docs.length; ++i) {
        // A single doclet larger than the limit at the start of a chunk is not split; the size
        // resets and it forms a chunk of its own.
        if(size + docs[i].mSize > MAX_PERIODICFILE_SIZE) {
          // Start of new chunk. Dump chunk from startChunk to i
          if(i != startChunk) {
            Arrays.sort(docs, startChunk, i, OFFSET_COMPARATOR);
            for(int j=startChunk; j<i; ++j) {
              all.add(docs[j]);
            }
            all.add(null);
            startChunk = i;
          }
          size = 0;
        }
        size += docs[i].mSize;
      }
      
      // Last chunk not yet included
      Arrays.sort(docs, startChunk, docs.length, OFFSET_COMPARATOR);
      for(int j=startChunk; j<docs.length; ++j) {
        all.add(docs[j]);
      }
      
      // The output holds every input entry plus one null for each chunk boundary.
      assert(docs.length <= all.size())
        : docs.length + "<=" + all.size() ;    
      return (DocPosition[])all.toArray(new DocPosition[all.size()]);      
    }
    
    public DocPlus nextDoc() {
      int duplicateNumber;
      Doclet doclet;
      boolean duplicate;
      Properties props;
      long docid;

      while(true){
        duplicateNumber = 0;

        try {
          doclet = nextDoclet();
          duplicate = false;
        }
        catch(final DuplicateDocletException dd) {
          duplicate = true;
          doclet = dd.mDoclet;
          duplicateNumber = dd.mDocPos.mDuplicateNumber;
        }
    
        // Null marks a chunk separator or the end of the file.
        if(doclet == null) {
          return null;
        }
    
        props = doclet.getProperties();
        String p = props.getProperty(DOCID);
        docid = p != null ? Long.parseLong(p) : 0;

        final String fps = props.getProperty(RebuildDocPlus.FP);
        // FP must be present and numeric, or parseInt throws NumberFormatException.
        final int fp = Integer.parseInt(fps);
        long foundDocid = 0;

        // With no page file foundDocid stays 0, so only a doclet with docid 0 would be skipped.
        if (mDocPageFile != null)
          foundDocid = mDocPageFile.isFoundFP(fp);


        // A doclet whose FP the page file already maps to this same docid is logged and skipped,
        // and the loop reads the next one.
        if(docid == foundDocid) {
          LOGGER.warning("Found duplicate document " +
            "(docid:" + docid + " dc1File:" + mDigestFile.getName() +
            " offset:" + props.getProperty("offset") +
            " FP:" + fp + ")");
        }else
           break;
      }

      final DocPlus docPlus = new RebuildDocPlus(doclet, 
        mTagStore.getTagids(docid), mMeList); 

      // Non-unique docids are still returned; they only trigger a warning.
      if(duplicate) {
        LOGGER.warning("Found non-unique docid " +
          "(docid:" + docPlus.getDocid() +
          " dupNum:" + duplicateNumber +
          " dc1File:" + mDigestFile.getName() +
          " offset:" + props.getProperty("offset") + ")");
      }
      return docPlus;
    }
    
    Doclet nextDoclet() throws DuplicateDocletException {
      // When every entry has been read, the stream is closed and null is returned.
      if(isDone()) {
        try {
          mIn.forceClose();
          return null;
        }
        catch(final IOException e) { /* Continue below */ }
      }

      final DocPosition docPos = mDocPositions[mIdx];
      // A separator is returned as null without advancing, so it stays at mIdx for reset.
      if(docPos == null) {
        return null;
      }
      ++mIdx;
      try {
        // Limits the shared stream to this doclet's header and body.
        mIn.reset(docPos.mOffset, docPos.mSize);
      }
      catch(IOException ioe) {
        throw new FileReadException(0, ioe, 
          "Input stream");
      }
      final Doclet doclet = new DocFile.DocletImpl(
        mIn, mDigestFile.getName(), true, mDigestFile, docPos.mOffset, -1) {

        // Before the contents are reread, the shared stream is moved back to this doclet's
        // recorded range, since later doclets may have moved it.
        protected InputStream getAuxillaryInputStream() {
          try {
            DocPlusIteratorImpl.this.mIn.reset(mStart, mLength);
          }
          catch(IOException ioe) {
            throw new FileReadException(0, ioe, 
              "Cannot reset InputStream");
          }
          return DocPlusIteratorImpl.this.mIn;
        }
      };
      
      // The doclet is built before the throw, so code catching the exception can still use it.
      if(docPos.mIsDuplicate) {
        throw new DuplicateDocletException(docPos, doclet);
      }
        
      return doclet;
    }
    
    public void close() {
      // The stream is closed by forceClose or once the iterator is done
    }

    private void forceClose() throws IOException {
      mIn.forceClose();
    }
    
    /**
     * Parses each doclet header: the 9-byte marker, a decimal body length, a space, name=value
     * pairs separated by spaces and ended by CR LF, then the body. For the header marker, 120,
     * space, docid=5 and CR LF, the total is 9+3+1+9+120 = 142 bytes.
     */
    private DocPosition[] scan() {
      final List list = new ArrayList();
      final byte[] buf = new byte[BLOCK_SIZE];
      
      SCAN_LOOP:
      while(true) {
        int j;
        int totalLen;

        try {
          totalLen = 0;
          // Each doclet starts with the 9 byte header "\r\n@'Doc1 "
          final long offset = mIn.getPointer();

          // A return of -1 at a header boundary is the normal end of the file.
          if(mIn.read(buf, 0, 9) == -1) {
            break;
          }

          if(buf[0] != '\r' ||
             buf[1] != '\n' ||
             buf[2] != '@'  ||
             buf[3] != '\'' ||
             buf[4] != 'D'  ||
             buf[5] != 'o'  ||
             buf[6] != 'c'  ||
             buf[7] != '1'  ||
             buf[8] != '\u0020') {
            throw new DataCorruptionException(
              "Unable to find document (file:" + mDigestFile +
              " totalLen:" + totalLen + ")");
          }

          int c;
          totalLen += 9;
          j = 0;
          BLOCK:
          while((c = mIn.read()) >= 1) {
            if (!Character.isDigit((char) c))
              break BLOCK;
            ++totalLen;
            buf[j++] = (byte) c;
          }
          // The digits must be followed by exactly one space.
          if(c != '\u0020')
            throw new DataCorruptionException();

          ++totalLen;
          final int length = Integer.parseInt(new String(buf, 0, j));
          final Properties properties = new Properties();

          final int ST_NAME = 1;
          final int ST_VALUE = 2;
          final int ST_CR = 3;

          // The header starts in ST_NAME; '=' switches to ST_VALUE, a space ends a value and
          // returns to ST_NAME, and CR moves to ST_CR.
          int state = 1;
          j = 0;
          String name = null;
          while(true) {
            int b = mIn.read();
            if (b < 0)
              throw new DataCorruptionException();
            ++totalLen;
            if (b == '=' && state == ST_NAME) {
              name = new String(buf, 0, j);
              state = ST_VALUE;
              j = 0;
              continue;
            }

            // In the name and CR states every byte is handled here; in the value state only bytes
            // other than space and CR are stored.
            if ((b != 0x20 && b != '\r') || state != ST_VALUE) {
              // After CR only LF is accepted, and it ends the header.
              if(state == ST_CR) {
                if(b == '\n')
                  break;
                else
                  throw new DataCorruptionException();
              }
              buf[j++] = (byte) b;
              continue;
            }

            final String value = new String(buf, 0, j);

            properties.setProperty(name, value);

            // A space means another name=value pair follows.
            if (b == 0x20)
            {
              state = ST_NAME;
              b = (byte)1;
            }
            else
              state = ST_CR;
            j = 0;
          }
          mIn.skip(length);
          totalLen += length;

          // The offset is where the header starts and totalLen spans header plus body, so
          // resetting the stream to them covers the whole doclet.
          final DocPosition dp = new DocPosition(properties.getProperty("docid"),
                                                 offset, totalLen, length);
          list.add(dp);
        }
        catch(final DataCorruptionException dce) {
          // Skip ahead to the next doclet header
          System.out.println("Found corruption!!");
          try {
            // Searches for the next doclet start bytes, then steps back over them so the next pass
            // parses that header from its start.
            IOUtil.skipTill(mIn, Doclet.DOCLET_START_BYTES);
            mIn.skip((-1) * Doclet.DOCLET_START_BYTES.length);
          }
          catch(final EOFException eofe) {
            /* This is natural. Move to 
             * processing the doclets we've found so far */
          }
          catch(final IOException ioe) {
            throw new FileReadException(0, ioe, 
              "Input stream");
          }
        }
        catch(final IOException ioe) {
          throw new FileReadException(0, ioe, 
            "Input stream");
        }
      }
      
      final DocPosition[] dp = 
        (DocPosition[])list.toArray(new DocPosition[list.size()]);
      // Positions come back in descending docid order, as flagDuplicates expects.
      Arrays.sort(dp, DOC_COMPARATOR);
      return dp;
    }
    
    public String toString() {
      return mDigestFile.toString() + " (" + mIdx + ")";
    }
    
    /**
     * mSize counts header plus body, mDocSize the body alone; the flag and number are set by
     * flagDuplicates.
     */
    private static class DocPosition {
      private final long mDocid;
      private final long mOffset;
      private final long mSize;
      private final long mDocSize;
      private boolean mIsDuplicate;
      private int     mDuplicateNumber;
    
      {
        mIsDuplicate = false;
        mDuplicateNumber = 0;
      }

      public DocPosition(final String docid, final long offset,
        final long size, final long docSize) {
        mDocid = Long.parseLong(docid);
        mOffset = offset;
        mSize = size;
        mDocSize = docSize;
      }

      public boolean equals(final Object obj) {
        if (obj == null || 
            obj.getClass().equals(this.getClass()) == false)
          return false;
        final DocPosition docPos = (DocPosition)obj;
        return (mDocid == docPos.mDocid && 
          mOffset == docPos.mOffset && mSize == docPos.mSize);
      }

      public int hashCode() {
        // Uses only the low 32 bits of the offset; equal positions share an offset, so equals and
        // hashCode agree.
        return (int)(mOffset & 0xFFFFFFFFL);
      }

      public String toString() {
        return "Docid=" + mDocid + " Offset=" + mOffset +
               " Size=" + mDocSize;
      }
    }
    
    /**
     * Signals a doclet whose docid occurs more than once in the file, while still handing over the
     * doclet and its position.
     */
    static class DuplicateDocletException extends Exception {
      DocPosition mDocPos;
      Doclet mDoclet;

      private DuplicateDocletException(final DocPosition docPos, final Doclet doclet) {
        mDocPos = docPos;
        mDoclet = doclet;
      }
    }
  }
  
  /**
   * Each entry is one line: A, space, periodic file name, space, decimal length, CR LF.
   */
  private static class Log {
    private final File log;
    private FileOutputStream mOut;
    private byte[] mBuffer = new byte[128];
    
    {
      // The first two bytes are fixed as A and a space for every entry; append writes only from
      // index 2 onward.
      mBuffer[0] = 'A';
      mBuffer[1] = ' ';
    }
    
    public Log(final File d) {
      log = new File(d, LOG_NAME);
    }
    
    public void create() {
      // The log must not exist yet when it is created.
      X.check(!log.exists());
      try {
        mOut = new FileOutputStream(log);
      }
      catch(final FileNotFoundException fnfe) {
        throw new FileOpenException(0, fnfe, 
          log.getAbsolutePath());
      }
    }
    
    public void append(final String name, final long length) {
      int n = 2;
      final byte[] b_name = name.getBytes();
      final byte[] b_len = (new Long(length)).toString().getBytes();
      // The 128-byte buffer fits a 12-character periodic name and up to 19 digits: 2+12+1+19+2 =
      // 36 bytes.
      System.arraycopy(b_name, 0, mBuffer, 2, b_name.length);
      n += b_name.length;
      mBuffer[n++] = ' ';
      System.arraycopy(b_len, 0, mBuffer, n, b_len.length);
      n += b_len.length;
      mBuffer[n++] = (byte)'\r';
      mBuffer[n++] = (byte)'\n';
      try {
        mOut.write(mBuffer, 0, n);
        mOut.flush();
        // Each entry is synced to disk before returning, so the logged lengths are stored before
        // consolidate appends to the files.
        mOut.getFD().sync();
      }
      catch(final IOException ioe) {
        throw new FileWriteException(0, ioe);
      }
    }
    
    public HashMap read() throws IOException {
      final BufferedReader in = new BufferedReader(new FileReader(log));
      final HashMap map = new HashMap();
      String s;
      // readLine drops the CR LF, and empty lines are skipped.
      while((s = in.readLine()) != null) {
        if(s.length() <= 0) continue;
        // Format is:
        // A name length\r\n
        int i = 2;    //start index of name
        int j;        //end index of name  
        // The name runs from index 2 to the first space and the rest is the length; A MP200403.DC1
        // 4096 maps MP200403.DC1 to 4096.
        while(i < s.length() && s.charAt(i) != ' ') 
          ++i;
        
        j = i;
        String name = s.substring(2, j);
        long length = (new Long(s.substring(j+1))).longValue();
        map.put(name, new Long(length));
      }
      
      in.close();
      return map;
    }

    public void close() {
      try {
        if(mOut != null) {
          mOut.close();
        }
      }
      catch(final IOException ioe) {
        throw X.toRTE(ioe);
      }
    }
    
    /**
     * With checked set it uses checkedDelete and returns true; otherwise it returns the result of
     * deleteWithRetry.
     */
    public boolean delete(final boolean checked) {
      if(checked) {
        FileUtils.checkedDelete(log);
        return true;
      }
      return FileUtils.deleteWithRetry(log);
    }
  }
}
