/*
 * Stores mail documents as doclets appended to daily digest files in one repository directory,
 * while a DocumentPageFile maps each docid to its digest name, byte offset and fingerprint. New
 * documents are written inside a newdoc or import transaction. Each append is first recorded in
 * maildm.log with the digest's prior length, and prepare adds a synced 'P vid' line; commit or
 * restart then either discards the log or cuts the digests back. A purge rewrites a digest into a
 * PU temp file whose name gains the vid at prepare, and commit, or a restart at a matching vid,
 * puts it in place of the digest. Readers find the digest and offset in the page file, check the
 * doclet's docid and parse it as a CompoundDoc.
 */
package st.ata.mc.documentmgr;

import java.io.BufferedReader;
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
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.io.FileUtils;
import st.ata.io.IOUtil;
import st.ata.mc.addr.EmailAddress;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.doc.DocAttachment;
import st.ata.mc.doc.DocStream;
import st.ata.mc.doc.Header;
import st.ata.mc.doc.HeaderIterator;
import st.ata.mc.doc.SimpleDoc;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.error.TransactionException;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.DocPlusPlusImpl;
import st.ata.mc.repository.DocumentManager;
import st.ata.mc.repository.DocumentManagerRebuilder;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TagStore;
import st.ata.mc.repository.TransactionData;
import st.ata.util.AList;
import st.ata.util.DiskUtil;
import st.ata.util.HashtableAList;
import st.ata.util.LongArrays;
import st.ata.util.Text;
import st.ata.util.TimingProxy;
import st.ata.util.X;

/**
 * The fields hold state for only one open transaction at a time: mLogWriter and mName2DocFile for
 * a newdoc or import, and the three mPurge fields for a purge, while every read goes through mPF
 * to find a document's digest and offset.
 */
public class DocumentManagerImpl implements DocumentManager {
  /**
   * classForName turns ClassNotFoundException into NoClassDefFoundError, so it can run in this
   * static initializer without a checked exception.
   */
  private static final Logger LOGGER = Logger.getLogger(classForName("st.ata.mc.documentmgr.DocumentManagerImpl").getName());

  /**
   * Header names whose addresses getPart converts into ALists for its To, Cc, From and Reply-To
   * entries.
   */
  private static Text FROM = new Text("From");
  private static Text TO = new Text("To");
  private static Text CC = new Text("Cc");
  private static Text REPLY_TO = new Text("Reply-To");
  /**
   * Media subtype for which getPart describes the second body part instead of the container.
   */
  public static final Text APPLEDOUBLE = new Text("appledouble");
  
  /**
   * Digest names are a prefix, digits, '.' and DOCFILE_SUFFIX; only daily names are created here
   * (openCurrentDocFile), while periodic names are still matched by the filters and ordered by
   * DcFilenameComparator.
   */
  public static final String DOCFILE_PREFIX_DAILY = "MD";
  public static final String DOCFILE_PREFIX_PERIODIC = "MP";
  public static final String DOCFILE_SUFFIX = "DC1";

  /**
   * A purge temp is named '<digest>PU' before prepare and '<digest><vid>PU' after it; in test mode
   * a replaced digest is kept as '<digest><vid>SPU'.
   */
  static final String PURGE_NEXT_SUFFIX = "PU";    
  static final String PURGE_PREV_SUFFIX = "SPU";
  
  /**
   * Lower-case copies let every filter compare names case-insensitively after lower-casing them.
   */
  private static final String L_DOCFILE_PREFIX_PERIODIC = DOCFILE_PREFIX_PERIODIC.toLowerCase();
  private static final String L_DOCFILE_PREFIX_DAILY = DOCFILE_PREFIX_DAILY.toLowerCase();
  private static final String L_DOCFILE_SUFFIX = DOCFILE_SUFFIX.toLowerCase();
  /**
   * 'dc1pu' is the ending of a purge temp that has no vid yet; a temp with a vid ends in digits
   * followed by 'pu' and so never ends with this.
   */
  private static final String L_PURGE_TMP_FILTER_ENDING_COMBINED = 
     new StringBuffer().append(L_DOCFILE_SUFFIX).append(PURGE_NEXT_SUFFIX.toLowerCase()).toString();
  private static final String L_PURGE_NEXT_SUFFIX = PURGE_NEXT_SUFFIX.toLowerCase();
  
  /**
   * Accepts MD or MP prefixes in any case with a DC1 ending, so maildm.log and purge temps, which
   * end in PU or SPU, are never taken for digests.
   */
  public static FilenameFilter DOCFILE_FILTER = new FilenameFilter() {
    public boolean accept(File f, String name) {
      String l = name.toLowerCase();
      return (hasDocFilePrefix(l) && l.endsWith(L_DOCFILE_SUFFIX));
    }
  };

  /**
   * Test control, read from the JVM property
   *         st.ata.mc.documentmgr.DocumentManagerImpl.test
   * When non-empty, a replaced digest is renamed with the PURGE_PREV_SUFFIX instead of being deleted.
   * When it contains "diskspace", running out of disk space during a purge is simulated.
   */
  private static final String mTestControl = System.getProperty("st.ata.mc.documentmgr.DocumentManagerImpl.test", "");
  
  private final File mRep;                 // directory for 'Daily' and 'Periodic' fileS, Purge tmp fileS
  /**
   * Its transaction mode selects the newdoc/import steps or the purge steps in beginTransaction,
   * prepare, commit and abort.
   */
  private final TransactionData mTD;
  /**
   * Exists only from beginTransaction of a newdoc or import transaction until prepare or abort
   * sets it back to null.
   */
  private LogWriter mLogWriter;

  private String  mPurgePreparedNext = null;   // preparePhase work for a possible Purge transaction
  private String  mPurgeTargetPrev = null;     // name of file that will be replaced/removed, sans 'prevSuffix'
  private int mPurgeVid           = 0;         // needed to construct the second name during commit phase

  /**
   * Log of appends for the current newdoc transaction; whether it holds a 'P vid' line for the
   * restart vid decides between commit and rollback.
   */
  public static final String FNAME_LOG = "maildm.log";

  // public constants relevant to doclets
  public static final String DOCID      = "docid";
  public static final String DOCTYPE    = "doctype";
  public static final String OBJECTID   = "objectid";
  public static final String COLLECTION = "collection";
  public static final String OFFSET     = "offset";
  public static final String SOURCE     = "source";
  public static final String UID        = "uid";
  /**
   * Fingerprint from CompoundDoc.getFP, stored as a decimal int; newDocument uses it to find
   * duplicates and purge removes it from the page file.
   */
  public static final String FP         = "FP";

  public static final String LOCAL_SOURCE = "save";  // local storage, e.g. to save drafts in Compose, is 'save' method
  /**
   * Milliseconds at insertion; when a doclet lacks it, the duplicate path in newDocument falls
   * back to the docid string.
   */
  public static final String CREATIONTIME = "creationtime";

  /**
   * Index from docid to digest filename and offset, plus the fingerprint lookup; opened in the
   * constructor and closed by close.
   */
  private DocumentPageFile mPF = null;
  /**
   * Digest name to open DocFile for the current newdoc transaction, so each digest is opened once
   * and closed in prepare or abort; null until the first such transaction begins.
   */
  private HashMap mName2DocFile = null;

  public static long create(PageFile pf, int vid) {
    return DocumentPageFile.create(pf);
  }

  /**
   * Callers receive a TimingProxy instance tagged "DM" wrapping the manager, so calls reach it
   * through the DocumentManager interface and not as DocumentManagerImpl.
   */
  public static DocumentManager open(File dir, PageFile pf, TransactionData td, long pid) {
    DocumentManager mgr = new DocumentManagerImpl(dir, pf, td, pid);
    mgr = (DocumentManager)TimingProxy.newInstance(mgr, "DM", "documentManagerTimingOut");
    return mgr;
  }

  public static boolean exists(File dir) {
    return true;
  }

  /**
   * Removes maildm.log and every file DOCFILE_FILTER accepts; purge temps and the directory itself
   * stay. A missing path, or one that is not a directory, throws RuntimeException.
   */
  public static void delete(File dir) {
    if (dir.exists() && dir.isDirectory()) {
      File log = new File(dir, FNAME_LOG);
      if (log.exists()) {
        FileUtils.checkedDelete(log);
      }
      File[] files = dir.listFiles(DOCFILE_FILTER);
      for (int i=0; i<files.length; i++) {
        FileUtils.checkedDelete(files[i]);
      }
      return;
    }
    throw new RuntimeException("Invalid or non-existent folder " + dir.getAbsolutePath());
  }
  
  /**
   * Static, so once the native lookup has failed in any instance, no instance tries it again for
   * the life of the class.
   */
  private static boolean mDiskUtil_getDiskSpaceFailed = false;
  /**
   * Gives the free bytes DiskUtil reports for the repository, or -1 when the native call is not
   * linked; purge treats a negative result as unknown and skips its space checks.
   */
  private long availableDiskSpace() {
    long ret = -1;
    if (!mDiskUtil_getDiskSpaceFailed) {
      try {
        ret = DiskUtil.getDiskSpace(mRep.getAbsolutePath());
      } catch (UnsatisfiedLinkError ule) {
        mDiskUtil_getDiskSpaceFailed = true;
        LOGGER.warning("Could not check available disk space");
      }
    }
    return ret;
  }

  /**
   * Fails with RuntimeException before opening anything if dir is not an existing directory;
   * otherwise opens the page file at pid, bound to td.
   */
  protected DocumentManagerImpl(File dir, PageFile pf, TransactionData td, long pid) {
    LOGGER.info("Opening DocumentManager");
    mRep = dir;
    if ( (!mRep.exists()) || (!mRep.isDirectory()) ) {
      throw new RuntimeException("Invalid or non-existent folder " + mRep.getAbsolutePath());
    }
    mTD = td;
    mPF = DocumentPageFile.open(td, pf, pid);
    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.finer("Opened");
    }
  }

  public static DocumentManagerRebuilder getRebuilder(File rep, File rDir, TagStore ts, ProtocolProgressListener ppl) {
    return new DocumentRebuilder(rep, rDir, ts, ppl);
  }

  /**
   * Consistency scan: opens the page file with no transaction data, restarts it at version 0, then
   * reads every doclet of every digest and reports each docid whose stored offset or filename
   * differs from the page file. Findings go to ppl as minor problems; only a read error on a
   * digest ends the scan, as FileReadException. Once the thread is interrupted, no further doclets
   * are checked.
   */
  public static void check(File rep, PageFile pf, long pid, ProtocolProgressListener ppl) {
    DocumentPageFile dPageFile = DocumentPageFile.open(null, pf, pid);
    dPageFile.restart(0);

    String[] docFiles = rep.list(DOCFILE_FILTER);
    for (int i=0; i<docFiles.length; i++) {
      String dName = docFiles[i];
      Doclet.DocletIterator it;
      try {
        it = new DocFile(rep, dName, true).getDocletIterator(false);
      } catch (FileNotFoundException e) {
        // A digest that was listed but cannot be opened is reported and skipped, and the scan goes
        // on with the next one.
        ppl.reportMinorProblem("Unable to find message digest " + new File(rep, dName).getPath(), null);
        continue;
      }
      try {
        Doclet doclet;
        while ( (doclet = it.nextDoc()) != null && !Thread.currentThread().isInterrupted() ) {
          long docid = -1;
          try {
            docid = check(doclet, dPageFile, ppl);
          } catch (DataCorruptionException e) {
            ppl.reportMinorProblem(e.getMessage(), null);
          } catch (java.lang.NumberFormatException e) {
            ppl.reportMinorProblem("Incorrect format in doc  for " + docid, null);
          }
        }
      } catch (IOException e) {
        throw new FileReadException(0, e, docFiles[i]);
      }
    }
  }

  /**
   * Compares one doclet's properties with the page file: the OFFSET property against getOffset,
   * where a negative result means the page file has no offset, and the doclet's name against
   * getFilename. Returns the docid; a missing or non-numeric docid makes Long.parseLong throw
   * NumberFormatException to the caller.
   */
  private static long check(Doclet d, DocumentPageFile dpf, ProtocolProgressListener ppl) {
    final String name = d.name();
    final Properties props = d.getProperties();
    String p = props.getProperty(DOCID);
    if (p == null) { ppl.reportMinorProblem("No docid in header", null); };
    final long docid = Long.parseLong(p);
    p = props.getProperty(OFFSET);
    if (p == null) { ppl.reportMinorProblem("No offset for " + docid + " in DC1 file", null); }
    // A missing offset is reported and then compared as 0.
    final long offset = (p != null) ? Long.parseLong(p) : 0L;
    p = props.getProperty(FP);
    if (p == null) { ppl.reportMinorProblem("No FP for " + docid, null); }

    final long dOffset = dpf.getOffset(docid);
    if (dOffset < 0) {
      ppl.reportMinorProblem("No offset for " + docid + " document database", null);
    }
    else if (offset != dOffset) {
      ppl.reportMinorProblem("Docid:" + docid + " filename:" + name + " Expected offset " + dOffset + ", found " + offset + " in database",
                             null);
    }

    final String dFileName = dpf.getFilename(docid);
    if (!name.equals(dFileName)) {
      ppl.reportMinorProblem("Docid:" + docid + " Expected filename " + dFileName + ", found " + name + " in database", null);
    }
    return docid; // on success
  }
  
  /**
   * NEWDOC and IMPORT share the same append-and-log path in every transaction method.
   */
  private boolean isInNewDocTransaction() {
    return mTD.getTransactionMode() == TransactionData.NEWDOC 
        || mTD.getTransactionMode() == TransactionData.IMPORT;
  }  
  
  private boolean isInPurgeTransaction() {
    return mTD.getTransactionMode() == TransactionData.PURGE;
  }

  /**
   * Parses data once to get its date and fingerprint, then either appends it as a new doclet or
   * describes the copy already stored. data must support mark and reset over its whole length,
   * since CompoundDoc and newDoclet each read it from the start. Synchronized, so two calls on
   * this instance never interleave docid allocation, the log line, the append and insertDoc.
   */
  public synchronized DocPlusPlus newDocument(Repository r, InputStream data, String doctype, long objectid, String collection,
                                              int size, String source, String uid, long afterTime) {
    // mLogWriter and mName2DocFile exist only inside a NEWDOC or IMPORT transaction, so any other
    // mode is rejected here.
    X.checkstate(isInNewDocTransaction(), "Not in newdoc transaction");

    try {
      // The Integer.MAX_VALUE read limit keeps the mark valid however far CompoundDoc reads.
      data.mark(Integer.MAX_VALUE);
      CompoundDoc d = new CompoundDoc(data);
      // Date and fingerprint are taken before anything is written; the parsed doc is closed and
      // data reset so later steps read the same bytes again.
      final long datetime = d.getDate().getTime();
      int fp = d.getFP();
      d.close();
      data.reset();

      // A document dated before afterTime gives null, with nothing logged, written or indexed.
      if (datetime < afterTime) {
        return null;
      }

      // Long.MIN_VALUE means no stored document has this fingerprint; any other value is the docid
      // of the existing copy.
      long found = mPF.isFoundFP(fp);
      if (found == Long.MIN_VALUE) {
        // The page file derives the docid from the document's date; it also becomes the objectid
        // when the caller passes Long.MIN_VALUE.
        long docid = mPF.getUniqueDocid(datetime);
        if (objectid == Long.MIN_VALUE) {
          objectid = docid;
        }
        // Marked again so the reset after newDoclet leaves data at its start for the caller.
        data.mark(Integer.MAX_VALUE);
        final DocFile df = openCurrentDocFile();

        // The log line records the digest's length before this append, so undo can cut the file
        // back to it, and a length of 0 makes undo delete the file. It must precede newDoclet, or
        // bytes written by an interrupted append would have no log line covering them.
        mLogWriter.writeAppend(df.name(), df.length());

        long creationtime = System.currentTimeMillis();
        final Properties p = new Properties();
        p.setProperty(FP, new Integer(fp).toString());
        p.setProperty(DOCID, new Long(docid).toString());
        p.setProperty(DOCTYPE, doctype);
        p.setProperty(OBJECTID, new Long(objectid).toString());
        p.setProperty(COLLECTION, collection);
        // OFFSET is the length before appending, i.e. where the doclet begins; purge and check
        // compare it with the page file's offset.
        p.setProperty(OFFSET, new Long(df.length()).toString());
        p.setProperty(CREATIONTIME, new Long(creationtime).toString());
        if (source != null) {
          p.setProperty(SOURCE, source);
        }
        if (uid != null) {
          p.setProperty(UID, uid);
        }
         
        // newDoclet returns the offset it wrote at, and that value, not the OFFSET property, is
        // what the page file indexes.
        long offset = df.newDoclet(data, size, p);
        data.reset();
        mPF.insertDoc(docid, offset, fp, df.name(), source, uid);
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.fine("Inserting new doc : " + docid);
        }
        // Passes true for a newly stored document and false on the duplicate path; the last flag
        // is set when source is the local 'save' method.
        return new DocPlusPlusImpl(r,
                                   docid, doctype, objectid, collection, size, creationtime, true,
                                   LOCAL_SOURCE.equals(source));
      }
      else {
        LOGGER.info("Duplicate document found: " + found);
        // We already have the document, send back all the relevant information
        // for the message we already have
        DocFile docfile = new DocFile(mRep, mPF.getFilename(found), true);
        final Properties validation = new Properties();
        validation.put(DOCID, Long.toString(found));
        final Doclet dlet = docfile.getDoclet(mPF.getOffset(found), validation, false);
        final Properties p = dlet.getProperties();
        dlet.close();
        docfile.close();
        doctype = p.getProperty(DOCTYPE);
        // These defaults are the same ones purge writes into rewritten doclets and getPart
        // returns.
        if (doctype == null) { doctype = "message/rfc822"; }

        final String objectidStr = p.getProperty(OBJECTID);
        if (objectidStr == null) {
          objectid = found; // perhaps we should worry about this
        }
        else {
          objectid = Long.parseLong(objectidStr);
        }

        collection = p.getProperty(COLLECTION);
        if (collection == null) { collection = "default"; }

        String creationtime = p.getProperty(CREATIONTIME);
        // A doclet without CREATIONTIME falls back to its docid string, which is parsed as a long
        // below.
        if (creationtime == null) {
          creationtime = p.getProperty(DOCID);
        }
        return new DocPlusPlusImpl(r,
                                   found, doctype, objectid, collection, size, Long.parseLong(creationtime), false,
                                   LOCAL_SOURCE.equals(source));
      }
    } catch (MailClientException e) {
      if (e.getDisposition() == 1) {
        throw new MailClientException(0, e);
      }
      throw e;
    } catch (Exception e) {
      throw new MailClientException(0, e);
    }
  }

  /**
   * E.g. name 'X.DC1', vid 7 and suffix 'PU' give 'X.DC17PU', the form PurgeVidFilenameFilter
   * parses back into vid 7 and 'X.DC1'.
   */
  private String purgeFilename(String name, int vid, String suffix) {
    return new StringBuffer().append(name).append(vid).append(suffix).toString();
  }
  
  /**
   * Expects a name that is already lower-cased.
   */
  private static boolean hasDocFilePrefix(String lowerName) {
    return ( lowerName.startsWith(L_DOCFILE_PREFIX_PERIODIC) 
        || lowerName.startsWith(L_DOCFILE_PREFIX_DAILY) );
  }
  /**
   * Matches vid-free purge temps such as '<digest>PU', which purgeDigest creates before prepare
   * gives them a vid.
   */
  private static final FilenameFilter PURGE_TMP_NO_VID_FILTER = new FilenameFilter() {
    public boolean accept(File dir, String name) {
      String lowerName = name.toLowerCase();
      return (hasDocFilePrefix(lowerName) 
          && lowerName.endsWith(L_PURGE_TMP_FILTER_ENDING_COMBINED));
    }
  };
  
  /**
   * Accepts any doc-prefixed name that contains DC1 and ends in PU but not SPU, so it takes temps
   * with a vid and vid-free ones alike.
   */
  private static final FilenameFilter PURGE_TMP_FILTER = new FilenameFilter() {
    public boolean accept(File dir, String name) {
      String lowerName = name.toLowerCase();
      return (hasDocFilePrefix(lowerName) 
          && lowerName.endsWith(L_PURGE_NEXT_SUFFIX) 
          && (lowerName.indexOf(L_DOCFILE_SUFFIX) >= 0)
          && !lowerName.endsWith(PURGE_PREV_SUFFIX.toLowerCase()) );
    }
  };
  
  private static String rename(String name) {
    char[] nm = name.toCharArray();
    nm[nm.length-1] = 'T';
    return new String(nm);
  }
  
  /**
   * Daily names come out as MDyyMMdd.DC1 and periodic ones as MPyyyyMM.DC1; the quoted parts of
   * each pattern are literal text.
   */
  private static DateFormat mDailyFormat = new SimpleDateFormat("'" + DOCFILE_PREFIX_DAILY + "'yyMMdd.'" + DOCFILE_SUFFIX + "'");
  private static DateFormat mPeriodicFormat = new SimpleDateFormat("'" + DOCFILE_PREFIX_PERIODIC + "'yyyyMM.'" + DOCFILE_SUFFIX + "'");

  /**
   * Uses the daily digest for the current date; inside a newdoc transaction each name is opened
   * once and cached in mName2DocFile, so a transaction that spans two dates can hold two digests.
   * Without the map, a new DocFile is returned on every call.
   */
  private DocFile openCurrentDocFile() throws FileNotFoundException {
    String fn = mDailyFormat.format(new Date());
    if (mName2DocFile != null) {
      DocFile df = (DocFile)mName2DocFile.get(fn);
      if (df == null) {
        df = new DocFile(mRep, fn, false);
        mName2DocFile.put(fn, df);
      }
      return df;
    }
    return new DocFile(mRep, fn, false);
  }

  /**
   * Reads the doclet only for its header properties and closes it and the digest at once. A
   * missing digest or doclet, and also a doclet recovered at another offset, becomes
   * DataCorruptionException; close failures are only logged.
   */
  public Properties getProperties(long docid) {
    final String digestFilename = mPF.getFilename(docid);
    DocFile docfile;
    Doclet doclet;
    try {
      docfile = new DocFile(mRep, digestFilename, true);
    } catch (java.io.FileNotFoundException e) {
      throw new DataCorruptionException("Unable to access digest " + digestFilename, e);
    }
    
    try {
      final Properties validation = new Properties();
      validation.put(DOCID, Long.toString(docid));
      doclet = docfile.getDoclet(mPF.getOffset(docid), validation, false);
    } catch (java.io.FileNotFoundException e) {
      throw new DataCorruptionException("Unable to access digest " + digestFilename, e);
    } catch (Doclet.DocletException e) {
      throw new DataCorruptionException("Unable to access document " + docid + " in digest " + digestFilename, e);
    } catch (Doclet.DocletRecoveredException e) {
      throw new DataCorruptionException("Unable to access document " + docid + " in digest " + digestFilename, e);
    }

    final Properties properties = doclet.getProperties();

    try {
      doclet.close();
    } catch (IOException e) {
      LOGGER.log(Level.SEVERE, "Unable to close doclet.", e);
    }
    
    try {
      docfile.close();
    } catch (IOException e) {
      LOGGER.log(Level.SEVERE, "Unable to close docfile.", e);
    }
    return properties;
  }

  /**
   * Returns the headers and details of the part reached by following partid through nested
   * multiparts, where an empty partid means the whole document, plus doctype, collection, objectid
   * and the digest name from the doclet. Returns null when the path leads to no part. Unlike the
   * other readers it accepts a doclet recovered at another offset, with a warning, and reports a
   * missing digest or doclet as MailClientException with disposition 1.
   */
  public AList getPart(long docid, int[] partid) {
    if (LOGGER.isLoggable(Level.FINER)) {
      StringBuffer sb = new StringBuffer();
      sb.append("docid = ");
      sb.append(docid);
      for (int i=0; i<partid.length; i++) {
        sb.append('.');
        sb.append(partid[i]);
      }
      LOGGER.finer(sb.toString());
    }
    final String digestFilename = mPF.getFilename(docid);
    DocFile docFile = null;
    Doclet doclet = null;
    try {
      docFile = new DocFile(mRep, digestFilename, true);
      final Properties validation = new Properties();
      validation.put(DOCID, Long.toString(docid));
      doclet = docFile.getDoclet(mPF.getOffset(docid), validation, false);
    } catch (java.io.FileNotFoundException e) {
      // Closes whatever was opened before the failure, logging but not throwing on close errors.
      try { if (doclet != null) { doclet.close(); } } catch (IOException e2) { LOGGER.log(Level.SEVERE, "Unable to close", e2); }
      try { if (docFile != null) { docFile.close(); } } catch (IOException e2) { LOGGER.log(Level.SEVERE, "Unable to close", e2); }
      throw new MailClientException(1, "Unable to access digest containing document, please rebuild", e);
    } catch (Doclet.DocletException e) {
      try { if (doclet != null) { doclet.close(); } } catch (IOException e2) { LOGGER.log(Level.SEVERE, "Unable to close", e2); }
      try { if (docFile != null) { docFile.close(); } } catch (IOException e2) { LOGGER.log(Level.SEVERE, "Unable to close", e2); }
      throw new MailClientException(1, "Unable to access document, please rebuild", e);
    } catch (Doclet.DocletRecoveredException e) {
      // The exception carries the doclet it recovered, and reading continues from it.
      doclet = e.mDoclet;
      LOGGER.log(Level.WARNING, "Recovered doclet, docid:" + docid + " origOffset:" + mPF.getOffset(docid) + " newOffset:" + e.mOffset);
    }

    final InputStream in = doclet.contents();
    final CompoundDoc cd = new CompoundDoc(in);
    AList result = null;
    try {
      result = getPart(in, cd, partid, 0);
    } catch (IOException e) {
      throw new FileReadException(1, e, "Error processing document.");
    } finally {
      // A part that is not there is null, and the document is closed as on an error.
      if (result == null) {
        try { cd.close(); } catch (IOException e2) { LOGGER.log(Level.SEVERE, "Unable to close", e2); }
        try { in.close(); } catch (IOException e2) { LOGGER.log(Level.SEVERE, "Unable to close", e2); }
        try { doclet.close(); } catch (IOException e2) { LOGGER.log(Level.SEVERE, "Unable to close", e2); }
        try { docFile.close(); } catch (IOException e2) { LOGGER.log(Level.SEVERE, "Unable to close", e2); }
      }
    }
    if (result == null) {
      return null;
    }

    // On success nothing is closed here: the list built by the private getPart closes in when the
    // list itself is closed.
    final Properties props = doclet.getProperties();
    final String doctype = props.getProperty(DOCTYPE);
    result.putString(DOCTYPE, (doctype != null) ? doctype : "message/rfc822");
    final String collection = props.getProperty(COLLECTION);
    result.putString(COLLECTION, (collection != null) ? collection : "default");
    final String objectid = props.getProperty(OBJECTID);
    result.putString(OBJECTID, (objectid != null) ? objectid : String.valueOf(docid));
    result.putString("_digestFilename", digestFilename);
    // Only for the whole document is source split into method, server and userid.
    if (partid.length == 0) {
      final String source = props.getProperty(SOURCE);
      if (source != null) {
        Pattern p = Pattern.compile("([^:/]+)://([^/]+)/([^/]+)");
        Matcher m= p.matcher(source);
        if (m.matches()) {
          result.putString("method", m.group(1));
          result.putString("server", m.group(2));
          result.putString("userid", m.group(3));
        }
      }
    }
    return result;
  }

  private static AList[] getALists(EmailAddress[] addresses) {
    AList[] lists = new AList[addresses.length];
    for (int i=0; i<lists.length; i++) {
      lists[i] = addresses[i].getAsAList();
    }
    return lists;
  }

  /**
   * Walks partid from index start. At the end of the path, or for a top-level {0} on a document
   * whose disposition is attachment, it builds the result list; otherwise it descends into the
   * chosen body part of a multipart. Part numbers are 0-based, so n skips n parts and takes the
   * next: {1,0} takes the second body part and then that part's first. A number past the last
   * part, or a path into a non-multipart, gives null.
   */
  private AList getPart(final InputStream in, CompoundDoc doc, final int[] partid, int start) throws IOException {
    if (partid.length == start ||
        (start == 0 && partid.length == 1 && partid[0] == 0 && doc.getDispositionType() == 2)) {

      // If the AppleDouble has no second part, the container itself is described.
      if (doc.getMType() == 5 && doc.getMediaSubtype().equals(APPLEDOUBLE)) {
        // for an AppleDouble with a second part, use that part
        DocStream ds = doc.getBodyParts();
        CompoundDoc dd = (CompoundDoc)ds.nextDoc();
        if (dd != null) {
          dd = (CompoundDoc)ds.nextDoc();
          if (dd != null) {
            // discard the resource section
            doc = dd;
          }
        }
      }

      // Closing the list also closes in, which the list's Body stream reads from; a close failure
      // becomes FileCloseException.
      final HashtableAList alist = new HashtableAList() {
          public void close() {
            try {
              super.close();
              in.close();
            } catch (IOException e) {
              throw new FileCloseException(1, e);
            }
          }
        };
      final Vector names = new Vector();
      final Vector values = new Vector();
      for (HeaderIterator hi = doc.getHeaders(); hi.hasNext();) {
        Header h = hi.nextHeader();
        names.addElement(h.name.toString());
        values.addElement(h.getValue());
      }
      // Date in whole seconds since the epoch, cast to int.
      alist.putInt("Date", (int)(doc.getDate().getTime()/1000));
      alist.putStringArray("Header-Names", (String[])names.toArray(new String[names.size()]));
      alist.putStringArray("Header-Values", (String[])values.toArray(new String[values.size()]));
      alist.putString("Media-Type", doc.getMediaType().toString());
      alist.putString("Media-Subtype", doc.getMediaSubtype().toString());
      alist.putInt("IsMultipart", (doc.isMultipart()) ? 1 : 0);
      // Attachment info and address lists are added only at the real end of a path, not for the
      // top-level {0} shortcut.
      if (partid.length == start) {
        AList[] attachmentInfo = new DocAttachment(doc, start==0).getPartsAsAList();
        alist.putAListArray("AttachmentInfo", attachmentInfo);
        {
          EmailAddress[] e = doc.getAddresses(TO, true);
          if (e != null) {
            alist.putAListArray("To", getALists(e));
          }
        }
        {
          EmailAddress[] e = doc.getAddresses(CC, true);
          if (e != null) {
            alist.putAListArray("Cc", getALists(e));
          }
        }
        {
          // Only the first From address is used, and Reply-To falls back to it when the message
          // has none.
          EmailAddress[] e = doc.getAddresses(FROM, false);
          AList f = null;
          if (e != null && e.length > 0) {
            f = e[0].getAsAList();
            alist.putAList("From", f);
          }
          e = doc.getAddresses(REPLY_TO, false);
          if (e != null && e.length > 0) {
            alist.putAList("Reply-To", e[0].getAsAList());
          }
          else if (f != null) {
            alist.putAList("Reply-To", f);
          }
        }
      }

      // For a single part the body stream is handed out in the list, so in stays open until the
      // list is closed; a multipart carries no body, and in is closed at once.
      if (!doc.isMultipart()) {
        // A top-level non-multipart attachment requested as the whole document is reported with
        // IsMultipart 1 and gets no Body, Filename or Disposition-Type.
        if (start == 0 && partid.length == start && doc.getDispositionType() == 2) {
          alist.putInt("IsMultipart", 1);
        }
        else {
          String fname = doc.getFilename();
          if (fname == null) {
            // Without a filename, one is built from the last part number and the media type's
            // extension; e.g. last part 3 gives 'ATT3' followed by that extension.
            int id = (partid.length > 0) ? partid[partid.length - 1] : 0;
            StringBuffer filename = new StringBuffer();
            filename.append("ATT").append(id).append(DocAttachment.getFileExtension(doc.getMType(), doc.getMediaSubtype()));
            fname = filename.toString();
          }
          alist.putString("Disposition-Type",
                          (doc.getDispositionType() == 1) ? "inline" :
                          ((doc.getDispositionType() == 2) ? "attachment" : "unknown"));
          alist.putString("Filename", (fname != null) ? fname.toString() : "");
          SimpleDoc d = (SimpleDoc)doc.getBodyParts().nextDoc();
          assert(d != null);
          alist.putInputStream("Body", d.getBody());
        }
      }
      else {
        in.close();
      }
      return alist;
    }
    if (doc.isMultipart()) {
      DocStream ds = doc.getBodyParts();
      int partNo = partid[start];
      // Skips partNo parts; if the parts run out first, partNo stays above 0 and null is returned.
      while (partNo > 0) {
        if (ds.nextDoc() == null) {
          break;
        }
        partNo--;
      }
      if (partNo == 0) {
        CompoundDoc d = (CompoundDoc)ds.nextDoc();
        if (d != null) {
          return getPart(in, d, partid, start + 1);
        }
      }
      return null;
    }
    // A path deeper than the document's nesting closes the stream and yields null.
    in.close();
    return null;
  }

  /**
   * Follows partid 0-based like getPart, but throws RuntimeException("No such part") instead of
   * returning null, and writes the chosen part's RFC 2822 stream to filename, replacing any file
   * already there. An empty partid writes the whole document. If the copy fails, the streams are
   * closed with errors only logged; after a successful copy, a close failure throws
   * FileCloseException.
   */
  public void savePartAs(long docid, int[] partid, String filename) {
    final long offset = mPF.getOffset(docid);
    final String digestFilename = mPF.getFilename(docid);
    Doclet d;
    final DocFile docFile;
    try {
      docFile = new DocFile(mRep, digestFilename, true);
      final Properties validation = new Properties();
      validation.put(DOCID, Long.toString(docid));
      d = docFile.getDoclet(offset, validation, false);
    } catch (java.io.FileNotFoundException e) {
      throw new DataCorruptionException("Unable to access digest " + digestFilename, e);
    } catch (Doclet.DocletException e) {
      throw new DataCorruptionException("Unable to access document " + docid + " in digest " + digestFilename, e);
    } catch (Doclet.DocletRecoveredException e) {
      throw new DataCorruptionException("Unable to access document " + docid + " in digest " + digestFilename, e);
    }
    CompoundDoc cd = new CompoundDoc(d.contents());
    int start = 0;
    while (start < partid.length) {
      if (cd.isMultipart()) {
        DocStream ds = cd.getBodyParts();
        int partNo = partid[start];
        try {
          while (partNo > 0) {
            if (ds.nextDoc() == null) {
              break;
            }
            partNo--;
          }
          CompoundDoc doc = null;
          if (partNo == 0) {
            doc = (CompoundDoc)ds.nextDoc();
          }
          if (doc == null) {
            throw new RuntimeException("No such part");
          }
          cd = doc;
        } catch (IOException e) {
          throw new FileReadException(0, e, "DocumentManagerImpl");
        }
        start++;
      }
      else {
        throw new RuntimeException("No such part");
      }
    }
    LOGGER.finer("Saving " + filename);
    final FileOutputStream out;
    try {
      out = new FileOutputStream(filename);
    } catch (FileNotFoundException e) {
      throw new FileOpenException(0, e, filename);
    }
    final InputStream in = cd.getRFC2822Stream(false);
    boolean copied = false;
    try {
      IOUtil.copy(in, out);
      copied = true;
    } finally {
      if (!copied) {
        try { out.close(); } catch (IOException e2) { LOGGER.log(Level.SEVERE, "Unable to close", e2); }
        try { in.close(); } catch (IOException e2) { LOGGER.log(Level.SEVERE, "Unable to close", e2); }
        try { d.close(); } catch (IOException e2) { LOGGER.log(Level.SEVERE, "Unable to close", e2); }
        try { docFile.close(); } catch (IOException e2) { LOGGER.log(Level.SEVERE, "Unable to close", e2); }
      }
    }
    try {
      out.close();
    } catch (IOException e) {
      throw new FileCloseException(0, e, filename);
    }
    try {
      in.close();
    } catch (IOException e) {
      throw new FileCloseException(0, e, "RFC2882 stream");
    }
    try {
      d.close();
      docFile.close();
    } catch (IOException e) {
      throw new FileCloseException(0, e, digestFilename);
    }
  }

  /**
   * Returns the doclet's contents stream without closing the doclet or the digest here. Any access
   * failure, including a doclet recovered at another offset, becomes DataCorruptionException.
   */
  public synchronized InputStream getAsInputStream(long docid) {
    final String digestFilename = mPF.getFilename(docid);
    try {
      final Properties validation = new Properties();
      validation.put(DOCID, Long.toString(docid));
      Doclet d = new DocFile(mRep, digestFilename, true).getDoclet(mPF.getOffset(docid), validation, false);
      return d.contents();
    } catch (java.io.FileNotFoundException e) {
      throw new DataCorruptionException("Unable to access digest " + digestFilename, e);
    } catch (Doclet.DocletException e) {
      throw new DataCorruptionException("Unable to access document " + docid + " in digest " + digestFilename, e);
    } catch (Doclet.DocletRecoveredException e) {
      throw new DataCorruptionException("Unable to access document " + docid + " in digest " + digestFilename, e);
    }
  }

  /**
   * Starts the page-file transaction and then sets up per-mode state. A purge clears the purge
   * fields and deletes leftover PU temps. A newdoc or import opens a new LogWriter, which
   * truncates maildm.log, and starts an empty digest map.
   */
  public void beginTransaction() {
    LOGGER.finer("new transaction: " + mTD.getTransactionMode());
    try {
      mPF.beginTransaction();
    } catch (IOException e) {
      throw new MailClientException(0, "Unable to begin transaction", e);
    }
    
    if (isInPurgeTransaction()) {
      mPurgePreparedNext = null;
      mPurgeTargetPrev = null;
      mPurgeVid = 0;
      // remove temp files left by a previous purge transaction WITH a vid
      cleanupPurgeTempsWithVid(mRep);
    }
    
    if (isInNewDocTransaction()) {
      mLogWriter = new LogWriter(mRep);
      mName2DocFile = new HashMap();
    }
    
    LOGGER.finer("Began transaction");
  }

  /**
   * Prepares the page file at vid, then makes the mode's own files durable. For a purge, the PU
   * temp is renamed to carry the vid. For a newdoc, the 'P vid' line is synced, and the log and
   * every digest opened in this transaction are closed. mLogWriter is null afterwards, so abort no
   * longer undoes the appends.
   */
  public void prepare(int vid) {
    final long start = System.currentTimeMillis();
    LOGGER.finer("Preparing: " + vid);
    try {
      mPF.prepare(vid);
    } catch (IOException e) {
      throw new FileWriteException(0, e, "Document Page file");
    }
		
    if (isInPurgeTransaction()) {
      mPurgeVid = vid;
      if (mPurgeTargetPrev != null) {
        String logMsg = new StringBuffer().append("prepare Purge, mPurgeTargetPrev=").append(mPurgeTargetPrev).toString();
        if (mPurgePreparedNext != null) {
          // E.g. target 'X.DC1' at vid 7 moves 'X.DC1PU' to 'X.DC17PU', the name restart(7) looks
          // for to finish the replacement.
          String nextWithVid = purgeFilename(mPurgeTargetPrev, vid, PURGE_NEXT_SUFFIX);
          LOGGER.info(new StringBuffer().append(logMsg).append(" nextWithVid=").append(nextWithVid).toString());
          renameStep(mPurgePreparedNext, nextWithVid);
          // commit renames from this vid-bearing name.
          mPurgePreparedNext = nextWithVid;
        } else {
          LOGGER.info(new StringBuffer().append(logMsg).append(" no replacement file ").toString());      
        }
      }
    }

    if (isInNewDocTransaction()) {
      try {
        // The synced P line is what lets commit and restart treat this transaction's appends as
        // final.
        mLogWriter.writePrepare(vid);
      } catch (IOException e) {
        throw new FileWriteException(0, e, "Log writer");
      }
      try {
        mLogWriter.close();
      } catch (IOException e) {
        throw new FileCloseException(0, e, "Log writer");
      }
      mLogWriter = null;
      for (Iterator it=mName2DocFile.values().iterator(); it.hasNext();) {
        DocFile d = (DocFile)it.next();
        try {
          d.close();
        } catch (IOException e) {
          throw new FileCloseException(0, e, "Doc file");
        }
      }
    }

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.finer("Prepared takes " + (System.currentTimeMillis() - start));
    }
  }

  /**
   * For a purge that changed a digest, the file swap happens before the page-file commit. The old
   * digest is deleted, or kept as '<name><vid>SPU' in test mode, and the '<name><vid>PU' temp
   * takes its name; if every document was purged there is no temp, and the digest simply
   * disappears. For a newdoc or import, the page file is committed first, and then maildm.log must
   * hold a P line or TransactionException is thrown; otherwise the log is deleted.
   */
  public void commit() {
    LOGGER.finer("Commiting");

    if (isInPurgeTransaction() && (mPurgeTargetPrev != null)) {

      LOGGER.info(new StringBuffer().append("commit, something was purged, mPurgeVid=").append(mPurgeVid).append(
        " mPurgeTargetPrev=").append(mPurgeTargetPrev).append(" mPurgePreparedNext=").append(mPurgePreparedNext).toString());
        
      if (mTestControl != null && mTestControl.length() != 0) {
        renameStep(mPurgeTargetPrev, purgeFilename(mPurgeTargetPrev, mPurgeVid, PURGE_PREV_SUFFIX));
      } else {
        File prevFile = new File(mRep, mPurgeTargetPrev);
        if (prevFile != null && prevFile.exists()) {
          FileUtils.checkedDelete(prevFile);
        }
      }

      if ( mPurgePreparedNext != null ) {
        renameStep(mPurgePreparedNext, mPurgeTargetPrev);
      }
      
      // mPurgePreparedNext is left as is; beginTransaction resets it before the next purge.
      mPurgeTargetPrev = null;
      mPurgeVid = 0;
    }
    
    mPF.commit();
    
    if (isInNewDocTransaction()) {
      final LogReader lr = new LogReader(mRep);
      if (!lr.hasPrepareEntry()) {
        throw new TransactionException(TransactionException.E_COMMIT_WITHOUT_PREPARE);
      }
      lr.commit();
    }
    LOGGER.finer("Committed");
  }
  
  /**
   * Ends this thread's unprepared transaction. The digests a new-document one appended to are cut
   * back through maildm.log, as restart does with a log that has no prepare entry.
   */
  public void abort() {
    mPF.abort();
    // Only unprepared appends are undone, because prepare sets mLogWriter to null; the digests are
    // closed before undo truncates or deletes them.
    if (isInNewDocTransaction() && mLogWriter != null) {
      try {
        mLogWriter.close();
        for (Iterator it=mName2DocFile.values().iterator(); it.hasNext();) {
          ((DocFile)it.next()).close();
        }
        new LogReader(mRep).undo();
      } catch (IOException e) {
        throw new FileWriteException(0, e, "Log writer");
      }
      mLogWriter = null;
    }
  }

  /**
   * Makes two passes over one digest. Pass 1 only looks for any docid listed in docids and stops
   * at the first, leaving the digest untouched if there is none. Pass 2 removes each listed
   * document's fingerprint from the page file and copies every other doclet to '<digest>PU',
   * rewriting its OFFSET and moving its page-file offset. docids must be sorted in descending
   * order for the binary search. Purged docids are added to docidsPurged, and the outcome is left
   * in mPurgeTargetPrev and mPurgePreparedNext for prepare and commit.
   */
  private void purgeDigest(final File digestFile, final long[] docids, final ArrayList docidsPurged, final ProtocolProgressListener ppl) 
      throws FileNotFoundException {

    DocFile digest = new DocFile(mRep, digestFile.getName(), true);

    long docid = 0;
    
    // temp digest receiving the non-extinct docs; only created when one is added
    final String digestTmpName = new StringBuffer().append(digestFile.getName()).append(PURGE_NEXT_SUFFIX).toString();
    DocFile digestTmp = null;
    File digestTmpFile = new File(mRep, digestTmpName);
    boolean docsAddedToDigestTmp = false;
    boolean docsPurgedFromDigest = false;
    
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.fine("purgeDigest examining " + digestFile);
    }

    try {
      boolean atLeastOneExpired = false;              // flag for the first pass
      Doclet.DocletIterator docIter = null;
      for (int pass=1; pass<=2; pass++) {
        if (docIter != null) {
          try {
            docIter.close();
          } catch (IOException ioe) {
            throw new FileCloseException(0, ioe);
          }
        }
        // only need to do a second pass if there was at least one expired document
        if ( (pass == 2) && !atLeastOneExpired) {
          break;
        }
        // Each pass gets a fresh iterator, since pass 1 may have stopped partway through the
        // digest.
        docIter = digest.getDocletIterator(true);
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.fine(new StringBuffer().append("purgeDigest, pass ").append(pass).append(" ").append(digestFile).toString());
        }
        Doclet doclet;
        while ((doclet = docIter.nextDoc()) != null) {
    
          final Properties props = doclet.getProperties();
          final String docidStr = props.getProperty(DOCID);
          long offsetCurr = 0;
          try {
            docid = Long.parseLong(docidStr);

            // old offset, needed for the offset fixup in the second pass
            String offsetString = props.getProperty(OFFSET);
            // This is the doclet's offset in the old digest; e.g. a survivor at 4096 placed after
            // a purged doclet may land at 0 in the temp, and fixupDocOffset then moves the
            // page-file entry from 4096 to 0.
            offsetCurr = Long.parseLong(offsetString);
          } catch (NumberFormatException nfe) {
            throw new DataCorruptionException(new StringBuffer().append(
              "Possible bad doc format during purge:   file=").append(digestFile).append(" docid=").append(docidStr).append(
              " e=").append(nfe).toString());
          } catch (NullPointerException npe) {
            // reported as above
            throw new DataCorruptionException(new StringBuffer().append(
              "Possible bad doc format during purge:   file=").append(digestFile).append(" docid=").append(docidStr).append(
              " e=").append(npe).toString());
          }
          // A non-negative index means docid is on the purge list.
          int i = LongArrays.binarySearchDescending(docids, docid, 0, docids.length);
          if (i >= 0) {                                     // this doc is extinct
            if (pass == 1) {                                //  can wait until second pass to remove from PageFile
              if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("purgeDigest found extinct, Start 2nd Pass");
              }
              atLeastOneExpired = true;
              break;                                        //  done with this digest for now
            } else {                                        // else remove from maildm.db
              docsPurgedFromDigest = true;
              docidsPurged.add(new Long(docid));            // capture docids to return
              int fp = 0;
              final String fpString = props.getProperty(FP);
              // A doclet without FP has nothing removed from the page file, yet it is still
              // counted as purged and left out of the temp.
              if (fpString != null) {
                fp = Integer.parseInt(fpString);
                mPF.purgeFP(docid, fp);                     // remove FP and DOCID from maildm.db
              }
              if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest(new StringBuffer().append(
                  "purgeDigest found extinct, docid=").append(docid).append(" at offset=").append(offsetCurr).toString());
              }
            }
          } else {                  // skip when pass==1
            if (pass == 2) {        // else copy the doclet into the temp digest
              if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest(new StringBuffer().append("purgeDigest non-extinct, docid=").append(docid).toString());
              }
              if (digestTmp == null) {
                digestTmp = new DocFile(mRep, digestTmpName, false);
              }
              final long lenOffset = digestTmp.length(); // == offsetNew, when the newDoclet is completed, at a doc break
              props.setProperty(OFFSET, String.valueOf(lenOffset));
              // Missing doctype, objectid and collection are filled with the same defaults that
              // readers assume.
              if (props.getProperty(DOCTYPE) == null) {
                props.setProperty(DOCTYPE, "message/rfc822");
              }
              if (props.getProperty(OBJECTID) == null && docidStr != null) {
                props.setProperty(OBJECTID, docidStr);
              }
              if (props.getProperty(COLLECTION) == null) {
                props.setProperty(COLLECTION, "default");
              }
              final long offsetNew = digestTmp.newDoclet(doclet.contents(), doclet.length(), doclet.getProperties());
              
              // test hook simulating running out of disk space
              if (mTestControl != null && mTestControl.indexOf("diskspace") >= 0) {
                throw new MailClientException(0, "simulated out of disk space condition");
              }
              
              // The doclet must start exactly where the temp ended before the append, which is the
              // OFFSET already written into its properties.
              assert(lenOffset == offsetNew) : new StringBuffer().append("lenOffset:").append(lenOffset).append(" offsetNew:").append(offsetNew).toString();
              mPF.fixupDocOffset(docid, offsetCurr, offsetNew);
              docsAddedToDigestTmp = true;
            }
          }
          try {
            doclet.close();
            doclet = null;
          } catch (IOException e) {
            throw new FileCloseException(0, e);
          }
          
        }  // end of iterating this digest file in this pass
      }    // end of both passes

    } catch ( MailClientException mce ) {
      throw mce; // rethrow
    } catch (Throwable t) {
      String tmsg = new StringBuffer().append("purgeDigest, Unexpected Exception: ").append(X.getFullDescription(t)).toString();
      LOGGER.warning(tmsg);
      throw new MailClientException(0, tmsg, t);
    }

    if (LOGGER.isLoggable(Level.FINEST)) {
      LOGGER.finest("purgeDigest, close digests");
    }

    // clean up unwound streams, don't leave these files dangling open to be deleted 
    if (digest != null) {
      try {
        digest.close();
        digest = null;
      } catch (IOException e) {
        throw new FileCloseException(0, e);
      }
    }
    
    if (digestTmp != null) {
      try {
        digestTmp.close();
        digestTmp = null;
      } catch (IOException e) {
        throw new FileCloseException(0, e);
      }
    }

    // prepare for later commit's job of 'replacing old digestFile with extinct's with new digestTmpFile with non-extinct's'
    if (docsPurgedFromDigest || docsAddedToDigestTmp) {
      mPurgeTargetPrev = digestFile.getName();
      if (!docsAddedToDigestTmp) {   // then there are no survivors and no replacement file
        if (LOGGER.isLoggable(Level.FINEST)) {
          LOGGER.finest(new StringBuffer().append("purgeDigest, all purged in digestFile=").append(digestFile.getName()).append(
            " empty digestTmpFile=").append(digestTmpFile.getName()).toString());
        }
      } else {  // prepare for later commit's job of '<digestTmpFile> -> <digestFile>'
        mPurgePreparedNext = digestTmpFile.getName();
        if (LOGGER.isLoggable(Level.FINEST)) {
          LOGGER.finest(new StringBuffer().append("purgeDigest pre file move:  digestFile=").append(
            digestFile.getName()).append(" digestTmpFile=").append(digestTmpFile.getName()).toString());
        }
      }
    } else {
      if (LOGGER.isLoggable(Level.FINEST)) {
        LOGGER.finest(new StringBuffer().append("purgeDigest, no changes to digestFile=").append(digestFile.getName()).toString());
      }
    }

  }
  
  /**
   * Purges docids, sorted descending, one digest at a time across repeated calls.
   * clientIterationState[0] carries a PurgeProgressState that holds the sorted file iterator, so
   * each call resumes where the last stopped. A call scans digests until one yields purged docids
   * and returns those. It returns an empty array once the list is exhausted, or, on a later call,
   * once all requested docids have been counted. The first call also checks disk space and reports
   * the major step with its two progress counters.
   */
  public long[] purge(final long[] docids, final ProtocolProgressListener ppl, Object[] clientIterationState) {
    PurgeProgressState pps = null;
    Iterator digestScanState = null;
    System.gc();
    // Required free space beyond a digest's size, since the temp copy sits beside the original
    // until commit; e.g. a 5,000,000-byte digest needs 7,000,000 bytes free.
    long diskspaceSafetyMargin = 2000000;  // new digestTmp could be larger briefly
    
    // The caller passes an array with at least one slot; null in slot 0 marks the first call of a
    // purge.
    assert(clientIterationState != null && clientIterationState.length > 0) : new StringBuffer().append("len:").append(clientIterationState.length).toString();
    if (clientIterationState[0] == null) {
      if ( (!mRep.exists()) || (!mRep.isDirectory()) ) {
        throw new RuntimeException("Invalid or non-existent folder " + mRep.getAbsolutePath());
      }
      // Only MD/MP names ending in DC1 are listed, so purge temps are never scanned as digests.
      final File[] files = mRep.listFiles(DOCFILE_FILTER);
   
      long gotSpace = availableDiskSpace();
      if (gotSpace >= 0) {   // available disk space is supported
        // warn if the disk may not have room for rewriting the digests
        long maxDigestLength = 0; 
        // With no digests, both bounds start at 0 and end up equal to the margin.
        long minDigestLength = (files.length > 0) ? Long.MAX_VALUE : 0;
        for (int i=0; i<files.length; i++) {
          long digestLen = files[i].length();
          maxDigestLength = Math.max(maxDigestLength, digestLen);            
          minDigestLength = Math.min(minDigestLength, digestLen);            
        }
        maxDigestLength += diskspaceSafetyMargin;
        minDigestLength += diskspaceSafetyMargin;
        
        String spaceStatus = "good";
        boolean useWarning = false;
        // Insufficient when even the smallest digest plus margin exceeds free space, and possibly
        // insufficient when only the largest does.
        if ( minDigestLength > gotSpace ) {
          spaceStatus = "insufficient";
          useWarning = true;
        } else if ( maxDigestLength > gotSpace ) {
          spaceStatus = "possibly insufficient";
          useWarning = true;
        }
        String msg = new StringBuffer().append("available diskspace is ").append(spaceStatus).append(
          " at ").append(gotSpace).append(" bytes; ").append("digest sizes range from ").append(minDigestLength).append(
          " to ").append(maxDigestLength).toString();
        if (useWarning) {
          LOGGER.warning(msg);
        } else {
          LOGGER.info(msg);
        }
      }

      final String[] varNames = { "messages", "files" };
      final int[] varMins = { 0, 0 };
      // Progress maximums are the number of requested docids and the number of digests to scan.
      final int[] varMaxs = { docids.length, files.length };
      ppl.reportMajorStep("Compacting", 2, varNames, varMins, varMaxs);
      
      // Puts daily digests first, latest first, then periodic ones, latest first; see
      // DcFilenameComparator.
      Arrays.sort(files, new DcFilenameComparator());
      List alist = Arrays.asList(files);
      digestScanState = alist.iterator();
      pps = new PurgeProgressState(digestScanState, docids.length, files.length);
      clientIterationState[0] = pps;
    } else {
      pps = (PurgeProgressState) clientIterationState[0];
      digestScanState = pps.getIter();
      // Once the purged count reaches the requested count, no more digests are read, even if some
      // remain.
      if (pps.allDocidsPurged()) {
        pps.tellListenerConclude(ppl);
        return new long[0];
      }
    }
    
    long[] longArray = new long[0];
    // Stops after the first digest that purged anything, so the single pair of purge fields
    // describes at most one rewritten digest per call.
    while (digestScanState.hasNext() && longArray.length == 0) {
      final File f = (File) digestScanState.next();
      pps.increaseDigestFilesScanned(1);
      pps.tellListener(ppl);
      if (LOGGER.isLoggable(Level.FINER)) {
        LOGGER.finer("check for purging: " + f);
      }
      
      long spaceAvailable = availableDiskSpace();
      // A zero or negative reading is treated as unknown and does not cause the file to be
      // skipped.
      if (spaceAvailable > 0) {
        long spaceNeeded = f.length() + diskspaceSafetyMargin;
        if ( spaceAvailable < spaceNeeded ) {
          LOGGER.warning(new StringBuffer().append("Purge operation on ").append(f.getName()).append(" might need ").append(
            spaceNeeded).append(" bytes of disk space but only has ").append(spaceAvailable).append(" available, skipping purge of ").append(
            f.getAbsolutePath()).toString());
          // The skip is remembered so that the final report says disk space ran out.
          pps.setFilesWereSkipped();
          continue;
        }
      }

      final ArrayList docidsPurged = new ArrayList();  // collect docids of purged messages, to return to the front-end
      try {
        purgeDigest(f, docids, docidsPurged, ppl);
        if (docidsPurged.size() != 0) {
          pps.increaseDocidsPurged(docidsPurged.size());
          pps.tellListener(ppl);
          longArray = new long[docidsPurged.size()];
          for (int j=0; j<docidsPurged.size(); j++) {
            longArray[j] = ((Long)docidsPurged.get(j)).longValue();
          }
        }
        
      } catch (java.io.FileNotFoundException e) {
        LOGGER.log(Level.SEVERE, "Unable to find digest for purge operation", e);
        ppl.reportMinorProblem("Skipping purge of " + f.getPath() + " digest file not found.", null);
      }
    }
    
    // The conclusion is reported as soon as the last listed digest has been counted, even when
    // this call also returns docids.
    if (pps.allDigestFilesScanned()) {
      pps.tellListenerConclude(ppl);
    }
    
    return longArray;
  }
  
  /**
   * Deletes purge temps with or without a vid; SPU files are kept.
   */
  public static void cleanupPurgeTemps(File repository) {
    cleanupPurgeTempsWithVid(repository);
    cleanupPurgeTempsNoVid(repository);
  }
  
  private static void cleanupPurgeTempsWithVid(File repository) {
    // PURGE_TMP_FILTER also accepts vid-free names ending in 'DC1PU', since they end in PU too;
    // only SPU names are left.
    File[] files = repository.listFiles(PURGE_TMP_FILTER);
    deleteFiles(files);
  }
  
  private static void cleanupPurgeTempsNoVid(File repository) {
    File[] files = repository.listFiles(PURGE_TMP_NO_VID_FILTER);
    deleteFiles(files);
  }
  
  private static void deleteFiles(File[] files) {
    for (int j = 0; j < files.length; ++j) {
      LOGGER.finer("cleanup Purge temp=" + files[j]);
      FileUtils.checkedDelete(files[j]);
    }
  }
  
  /**
   * Restarts the Document Repository at version 'vid':
   * 
   *  1) delete purge temp files that carry no vid
   *  2) restart the DocumentPageFile
   *  3) finish or discard the file replacement of a purge, depending on the vid of its temp file
   *  4) commit the maildm.log if its prepare entry has 'vid', otherwise roll it back
   */
  public void restart(int vid) {
    LOGGER.info(new StringBuffer().append("Restarting DocumentManager with version: ").append(vid).toString());

    // A vid-free PU temp belongs to a purge that never reached prepare, so it is dropped.
    cleanupPurgeTempsNoVid(mRep);
    
    mPF.restart(vid);

    // listFiles is called only for the filter's side effects: accept records the highest vid not
    // above this one and returns false for every name.
    PurgeVidFilenameFilter pvff = new PurgeVidFilenameFilter(vid);
    mRep.listFiles(pvff);
    int    vidFound      = pvff.getVidFound();
    String fileFound     = pvff.getFilenameFound();
    String originalFile  = pvff.getOriginalFilename();
    boolean testMode      = ((mTestControl != null) && (mTestControl.length() != 0));
    if (vidFound != 0) {
      // A temp with exactly this vid was prepared in the transaction being restored, so the
      // replacement that commit would have made is finished here; e.g. vid 7 and 'X.DC17PU' delete
      // 'X.DC1' and rename the temp to it.
      if (vidFound == vid) {
        if (!testMode){
          new File(mRep, originalFile).delete();
        } else {
          renameStep(originalFile, purgeFilename(originalFile, mPurgeVid, PURGE_PREV_SUFFIX));
        }
        renameStep(fileFound, originalFile);
      } else if (vidFound > vid) {
        LOGGER.info(new StringBuffer().append("Restarting DocumentManager Purge to ").append(vid).append(
          " vidFound=").append(vidFound).append(" fileFound").append(fileFound).append(" Deleting file").toString());
        new File(mRep, fileFound).delete();
      } else {
        LOGGER.severe(new StringBuffer().append("oddly, restart(").append(vid).append(") found old purge temp vid=").append(
          vidFound).toString());
        if (!testMode) {
          new File(mRep, fileFound).delete();
        }
      }
    }
    
    final LogReader lr = new LogReader(mRep);

    try {
      // lastVid is called only after hasPrepareEntry has read the log; a P line with another vid,
      // or no P line, rolls the logged appends back.
      if (lr.hasPrepareEntry() && lr.lastVid() == vid) {
        lr.commit();
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.fine("Restarted with commit");
        }
      }
      else {
        lr.undo();
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.fine("Restarted with rollback");
        }
      }
    } catch (IOException e) {
      throw new FileReadException(0, e, lr.mLogFile.getAbsolutePath());
    }
  }
  
  /**
   * Resolves both names inside the repository directory and allows at most six attempts, counts 0
   * through 5.
   */
  private void renameStep(final String fromName, final String toName) {
     final File fromFile = new File(mRep, fromName);
     final File toFile   = new File(mRep, toName);
     renameStep(fromFile, toFile, 0, 5);
  }
  
  /**
   * Renames 'fromFile' as 'toFile', deleting an existing 'toFile' first and retrying
   * with increasing delays when the delete or the rename fails.
   */
  private void renameStep(final File fromFile, final File toFile, final int count, final int MAX_RETRIES) {
    // Ensure we don't try this more than MAX_RETRIES times
    if ( count > MAX_RETRIES) {
      throw new MailClientException(0, "Either unable to rename " + fromFile.getName()
        + " or to delete target " + toFile.getName() + " in directory " + mRep);
    }
    
    // Retries sleep 10, 20, 40, 80 and 160 ms for counts 1 to 5, about 310 ms in all, before the
    // count-6 call throws.
    if ( count > 0) {
      LOGGER.info("retry");
      sleepBeforeFileAccess(count);
    }

    // step #1: remove an existing target
    if (toFile != null && toFile.exists()) {
      // If the target is still there after the delete, the attempt counts as failed and is
      // retried.
      toFile.delete();
    }

    if (toFile.exists()) {
      renameStep(fromFile, toFile, count+1, MAX_RETRIES);
      return;
    }
     
    // step #2: rename
    boolean rename = fromFile.renameTo(toFile);
    if ( !rename ) {
      renameStep(fromFile, toFile, count+1, MAX_RETRIES);
      return;
    }
  }
  
  /**
   * Waits 10 ms, doubled for every retry after the first.
   */
  private void sleepBeforeFileAccess(final int count) {
    long msec = 10;
    // E.g. count 3 doubles twice: 10, 20, 40 ms.
    for (int i=1; i<count; i++) {
      msec = msec << 1;
    }
    try {
      Thread.sleep(msec);
    } catch (InterruptedException ie) {
      // That's OK!
    }
  }

  /**
   * Closes only the page file; the log writer and digest map of an unfinished transaction are not
   * touched.
   */
  public void close() {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.fine("Closing");
    }
    mPF.close();
    if (LOGGER.isLoggable(Level.FINE)) { 
      LOGGER.fine("Closed");
    }
  }

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
  
  //---------------------------------------------------------------------------
  // Helper classes
  //---------------------------------------------------------------------------
    
  private static class LogWriter {
    /**
     * Opening the stream without append truncates maildm.log, so each transaction's log starts
     * empty. Its lines are 'A name length', 'R old new' or 'P vid', each ended by CRLF.
     */
    private final FileOutputStream mOut;

    /**
     * One reusable 128-byte line buffer; each line (tag, space, fields and CRLF) must fit in it.
     */
    private byte[] mBuffer = new byte[128];

    public LogWriter(File d) {
      try {
        mOut = new FileOutputStream(new File(d, FNAME_LOG));
      } catch (FileNotFoundException e) {
        throw new FileOpenException(0, e, new File(d, FNAME_LOG).getAbsolutePath());
      }
    }

    /**
     * E.g. 'A MDxxxxxx.DC1 1500'. Not flushed or synced here; the sync in writePrepare makes all
     * earlier lines durable together. Names are encoded in the platform default charset, which the
     * FileReader reading them back also uses.
     */
    public void writeAppend(String name, long length) throws IOException {
      mBuffer[0] = 'A';
      mBuffer[1] = ' ';
      final byte[] nameBytes = name.getBytes();
      final byte[] lengthBytes = new Long(length).toString().getBytes();
      System.arraycopy(nameBytes, 0, mBuffer, 2, nameBytes.length);
      int n = 2 + nameBytes.length;
      mBuffer[n++] = ' ';
      System.arraycopy(lengthBytes, 0, mBuffer, n, lengthBytes.length);
      n += lengthBytes.length;
      mBuffer[n++] = '\r';
      mBuffer[n++] = '\n';
      mOut.write(mBuffer,0,n);
    }

    public void flush() throws IOException {
      mOut.flush();
      mOut.getFD().sync();
    }

    /**
     * Flushed and synced at once; undo renames new back to old when only new exists, and commit
     * deletes the file named new.
     */
    public void writeRename(String oldName, String newName) throws IOException {
      mBuffer[0] = 'R';
      mBuffer[1] = ' ';
      final byte[] oldBytes = oldName.getBytes();
      final byte[] newBytes = newName.getBytes();
      System.arraycopy(oldBytes, 0, mBuffer, 2, oldBytes.length);
      int n = 2 + oldBytes.length;
      mBuffer[n++] = ' ';
      System.arraycopy(newBytes, 0, mBuffer, n, newBytes.length);
      n += newBytes.length;
      mBuffer[n++] = '\r';
      mBuffer[n++] = '\n';
      mOut.write(mBuffer,0,n);
      mOut.flush();
      mOut.getFD().sync();
    }

    /**
     * E.g. vid 7 gives 'P 7'; hasPrepareEntry parses everything after the first two characters.
     */
    public void writePrepare(int vid) throws IOException {
      mBuffer[0] = 'P';
      mBuffer[1] = ' ';
      final byte[] vidBytes = new Integer(vid).toString().getBytes();
      System.arraycopy(vidBytes, 0, mBuffer, 2, vidBytes.length);
      int n = 2 + vidBytes.length;
      mBuffer[n++] = '\r';
      mBuffer[n++] = '\n';
      mOut.write(mBuffer,0,n);
      mOut.flush();
      mOut.getFD().sync();
    }

    public void close() throws IOException {
      mOut.close();
    }
  }

  /**
   * Reads maildm.log either to finish (commit) or to roll back (undo) the appends a transaction
   * logged; both delete the log when done.
   */
  private static class LogReader {
    private final File mRep;
    private final File mLogFile;
    /**
     * -1 until hasPrepareEntry finds a P line, then the vid that line holds.
     */
    private int mLastVid;

    public LogReader(File d) {
      mRep = d;
      mLogFile = new File(mRep, FNAME_LOG);
      mLastVid = -1;
    }

    /**
     * Replays lines in order until an empty line or end of file. An A line truncates the digest to
     * its recorded length, or deletes it when that length is 0; an R line renames new back to old
     * if only new exists; any other tag, such as P, ends the replay. The first A line for a digest
     * holds its smallest length, so later ones change nothing: lines at 1000 then 1500 leave the
     * file at 1000.
     */
    public void undo() throws IOException {
      if (!mLogFile.exists()) {
        return;
      }
      BufferedReader in = new BufferedReader(new FileReader(mLogFile));
      String s;
      while (((s = in.readLine()) != null) && (s.length() > 0)) {
        switch (s.charAt(0)) {
          case 'A': {
            int i = 2;
            for (;i<s.length() && s.charAt(i) != ' '; i++);
            final String name = s.substring(2, i);
            // Everything after the separating space is the length.
            final long length = new Long(s.substring(i+1)).longValue();
            final File file = new File(mRep, name);
            if (length == 0) {
              boolean deleted = FileUtils.deleteWithRetry(file);
              if (!deleted) {
                LOGGER.warning(new StringBuffer().append("Unable to delete docfile ").append(file.getPath()).toString());
              }
            }
            else if (file.exists() && file.length() > length) {
              
              RandomAccessFile r = new RandomAccessFile(file, "rw");
              r.setLength(length);
              r.close();
            }
            break;
          }
          case 'R': {
            int i = 2;
            for (; i<s.length() && s.charAt(i) != ' '; i++);
            final String oldname = s.substring(2, i);
            final String newname = s.substring(i+1);
            final File oldFile = new File(mRep, oldname);
            final File newFile = new File(mRep, newname);
            if (!oldFile.exists() && newFile.exists()) {
              FileUtils.checkedRenameTo(newFile, oldFile);
            }
            break;
          }
          default: {
            in.close();
            FileUtils.checkedDelete(mLogFile);
            return;
          }
        }
      }
      in.close();
      FileUtils.checkedDelete(mLogFile);
    }

    /**
     * Deletes the file each R line names as new, ignores A lines, and stops at the first other tag
     * or empty line; the log is then deleted. A missing log throws FileOpenException.
     */
    public void commit() {
      BufferedReader in;
      try {
        in = new BufferedReader(new FileReader(mLogFile));
      } catch (FileNotFoundException e) {
        throw new FileOpenException(0, e, mLogFile.getAbsolutePath());
      }
      try {
        String s;
        lines:
        while (((s = in.readLine()) != null) && (s.length() > 0)) {
          switch (s.charAt(0)) {
            case 'A':
            break; // we need to do nothing for this
            case 'R': {
              int i = 2;
              for (; i<s.length() && s.charAt(i) != ' '; i++);
              final String newname = s.substring(i+1);
              final File newFile = new File(mRep, newname);
              
              boolean deleted = FileUtils.deleteWithRetry(newFile);
              if (!deleted) {
                LOGGER.warning(new StringBuffer().append("Unable to delete ").append(newFile.getPath()).toString());
              }
              break;
            }
            default: break lines;
          }
        }
      } catch (IOException e) {
        throw new FileReadException(0, e, mLogFile.getAbsolutePath());
      }
      try {
        in.close();
      } catch (IOException e) {
        throw new FileCloseException(0, e, mLogFile.getAbsolutePath());
      }
      FileUtils.checkedDelete(mLogFile);
    }

    /**
     * Valid only after hasPrepareEntry has returned true; otherwise X.checkstate rejects the call.
     */
    public int lastVid() {
      X.checkstate(mLastVid >= 0, "Log has not been read in yet");
      return mLastVid;
    }

    /**
     * Reads the log for the vid of its first P line and caches it, so the file is read again only
     * while no vid has been found. A missing log, or one without a P line, gives false.
     */
    public boolean hasPrepareEntry() {
      if ((mLastVid < 0) && mLogFile.exists()) {
        BufferedReader in;
        try {
          in = new BufferedReader(new FileReader(mLogFile));
        } catch (FileNotFoundException e) {
          throw new FileOpenException(0, e, mLogFile.getAbsolutePath());
        }
        try {
          String s;
          while ((s = in.readLine()) != null) {
            if (s.length() > 0 && s.charAt(0) == 'P') {
              try {
                // E.g. 'P 7' gives 7; anything that is not a number there becomes
                // DataCorruptionException.
                mLastVid = Integer.parseInt(s.substring(2));
              } catch (NumberFormatException e) {
                throw new DataCorruptionException(mLogFile.toString(), e);
              }
              break;
            }
          }
        } catch (IOException e) {
          throw new FileReadException(0, e, mLogFile.getAbsolutePath());
        }
        try {
          in.close();
        } catch (IOException e) {
          throw new FileCloseException(0, e, mLogFile.getAbsolutePath());
        }
      }
      return mLastVid >= 0;
    }
  }

  // finds the purge temp file with the highest vid not above the given vid; accepts no file
  private static class PurgeVidFilenameFilter implements FilenameFilter {
    /**
     * Upper bound on the vid: temps with a larger vid are ignored.
     */
    private int mVid;
    public PurgeVidFilenameFilter(int vid) {
      mVid = vid;
    }
    
    private int mVidFound = 0;                    // initialize the VidFound to 0 ...
    private String mFilenameFound = null;         // with no filename (with an unknown vID)
    private String mPrefixFilenameFound = null;   // original member of a temp file pair, i.e. the name up to the DC1 suffix
    /**
     * MIN_INDEX is 2 + 2 + 1 = 5; a 'pu' found before index 5 cannot follow a prefix, DC1 and a
     * vid, so such names are rejected.
     */
    private static final int MIN_INDEX = DOCFILE_PREFIX_DAILY.length() + PURGE_NEXT_SUFFIX.length() + 1;
    
    public int getVidFound() {
      return mVidFound;
    }
    
    public String getFilenameFound() {
      return mFilenameFound;
    }

    public String getOriginalFilename() {
      return mPrefixFilenameFound;
    }
    
    /**
     * Takes the vid between 'dc1' and the first 'pu' of the lower-cased name; e.g.
     * 'MDxxxxxx.DC17PU' yields 7 and the original name 'MDxxxxxx.DC1'. A vid-free 'DC1PU' leaves
     * an empty vid part, and an SPU name leaves a part ending in 's', so parseInt rejects both.
     */
    public boolean accept(File dir, String name) {
      String lowerName = name.toLowerCase();
      if (hasDocFilePrefix(lowerName)) {
        int iSuffix = 0;
        int iPrefix = 0;
        iSuffix = lowerName.indexOf(L_PURGE_NEXT_SUFFIX);
        if (iSuffix < MIN_INDEX) {         // no PU suffix, or the name is too short
          return false;
        }
        iPrefix = lowerName.indexOf(L_DOCFILE_SUFFIX);
        if (iPrefix < 0) {
          return false;
        }

        // the vid sits between the DC1 suffix and the PU suffix
        iPrefix += DOCFILE_SUFFIX.length();
        String vidPart = name.substring(iPrefix, iSuffix);
        int candidateVid = 0;
        try {
          candidateVid = Integer.parseInt(vidPart);
        } catch (NumberFormatException  nfe) {
          return false;
        }
        // Keeps only the largest vid not above mVid; accept returns false either way, so listFiles
        // collects nothing.
        if (candidateVid <= mVid ) {
          if (mVidFound < candidateVid) {
            mVidFound = candidateVid;
            mFilenameFound = name;
            mPrefixFilenameFound = name.substring(0, iPrefix);
          }
          return false;
        }
        return false;
      }
      return false;
    }
  }
  
  /**
   * Lives between purge calls in clientIterationState[0] and feeds the listener two counters,
   * docids purged and digests scanned.
   */
  private static class PurgeProgressState {
    private int mDocidsPurged = 0;           // docids marked 'extinct' and removed from maildm
    private int mDocidsToBePurged;           // number of docids requested for purge
    
    private int mDigestFilesScanned  = 0;    // for information only
    private int mDigestFilesToBeScanned;     // number of DC1 files with name considered possible: MDyyMMdd.DC1, MPyyyyMM.DC1
    private boolean mFilesWereSkipped = false;       // if set, list of Purged messages wd be incomplete
    
    private Iterator mIter = null;           // iteration over 'digestFile' so same files not rescan'd if Purge re-calls
    private int[] mValArray = { 0, 0 };      // for call to ProtocolProgressListener.reportMinorStep(int[])
    
    PurgeProgressState(Iterator it, int docidsToBePurged, int digestFilesToBeScanned) {
      mIter = it;
      mDocidsToBePurged = docidsToBePurged;
      mDigestFilesToBeScanned = digestFilesToBeScanned;
    } 
    
    Iterator getIter() {
      return mIter;
    }

    void increaseDocidsPurged(int k) { mDocidsPurged += k; }
    
    /**
     * True once the purged count reaches the requested count, and true from the start for an empty
     * request.
     */
    boolean allDocidsPurged() { return (mDocidsPurged >= mDocidsToBePurged); }
    
    void increaseDigestFilesScanned(int k) { mDigestFilesScanned += k; }
    
    void setFilesWereSkipped() { mFilesWereSkipped = true; }
    boolean getFilesWereSkipped() { return mFilesWereSkipped; }
    
    /**
     * With no digests to scan, this is true after the first call.
     */
    boolean allDigestFilesScanned() { return (mDigestFilesScanned >= mDigestFilesToBeScanned); }
    
    void tellListener(ProtocolProgressListener ppl) {
      mValArray[0] = mDocidsPurged;
      mValArray[1] = mDigestFilesScanned;
      ppl.reportMinorStep(mValArray);
    }
    
    /**
     * Reports one of three endings: all requested docids purged, stopped short because a digest
     * was skipped for disk space, or stopped short otherwise; e.g. 3 of 4 with a skip reads
     * 'Removed 3 of 4 messages, insufficient disk space to complete'.
     */
    void tellListenerConclude(ProtocolProgressListener ppl) {
      String conclusion = "";
      String details = new StringBuffer().append(" ").append(mDocidsPurged).append(" of ").append(mDocidsToBePurged).append(" message").append(
        (mDocidsToBePurged == 1) ? "" : "s").toString();
      if ( allDocidsPurged() ) {
        conclusion = new StringBuffer().append("Completed removal of").append(details).toString();
        LOGGER.info(conclusion);
      } else if ( getFilesWereSkipped() ) {
        conclusion = new StringBuffer().append("Removed").append(details).append(", insufficient disk space to complete").toString();
        LOGGER.warning(conclusion);
      } else {
        conclusion = new StringBuffer().append("Removed").append(details).toString();
        LOGGER.warning(new StringBuffer().append(conclusion).append(", not complete for unknown reasons").toString());
      }
      ppl.reportMajorStep(conclusion);
    }

  }
  
  /**
   * Orders digests by descending score. A name starting with 'MD' (case-sensitive here, unlike the
   * filters) scores 1000000 plus its six digits yyMMdd, while any other name scores just its
   * digits, yyyyMM for periodic ones. Daily digests therefore come first, latest first, then
   * periodic ones, latest first. If characters 2 to 8 do not parse, a warning is logged and the
   * names are compared on the scores reached so far.
   */
  private static final class DcFilenameComparator implements Comparator {
    public int compare(final Object o1, final Object o2) {
      String fname = ((File)o1).getName();
      String fnameOther = ((File)o2).getName();
      int fnameMetric = 0;
      int fnameOtherMetric = 0;
      if (fname.startsWith(DOCFILE_PREFIX_DAILY)) {
        fnameMetric += 1000000;
      }
      if (fnameOther.startsWith(DOCFILE_PREFIX_DAILY)) {
        fnameOtherMetric += 1000000;
      }
      try {
        fnameMetric += Integer.parseInt(fname.substring(2, 8));
        fnameOtherMetric += Integer.parseInt(fnameOther.substring(2, 8));
      } catch (NumberFormatException nfe) {
        LOGGER.warning(new StringBuffer().append("when sorting DC1 files, fname=").append(fname).append(" fnameOther=").append(
          fnameOther).append(" nfe=").append(nfe).toString());
      }
      
      // Scores stay below 2,000,000 for six-digit parts, so this subtraction cannot overflow.
      return (fnameOtherMetric - fnameMetric);
    }
  }
}
