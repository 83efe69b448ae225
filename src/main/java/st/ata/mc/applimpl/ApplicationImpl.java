/*
 * Acts as the back-end entry point: startup prepares a log directory, attaches rotating file
 * handlers to the st logger, copies properties from an optional configuration file into the system
 * properties and creates an empty set of open document stores. Stores opened through
 * openRepository are tracked in that set until they report back through repositoryClosed, and
 * shutdown closes any still open. One OperationPool, made in the constructor, is handed to every
 * store, check and rebuild and holds the callback set through setCallback. Log, trace and zip file
 * names derive from the product name and version properties, and getPackagedLogFilename bundles
 * those logs, crash dumps and per-store logs into one archive. openRepository,
 * getPackagedLogFilename and shutdown's store loop rely on startup having created the store set.
 */
package st.ata.mc.applimpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import st.ata.io.SXConfig;
import st.ata.mc.addr.EmailAddress;
import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.appl.Account;
import st.ata.mc.appl.Application;
import st.ata.mc.appl.Callback;
import st.ata.mc.appl.DocumentStore;
import st.ata.mc.appl.Operation;
import st.ata.mc.bgtasks.TaskManager;
import st.ata.mc.error.AddressParseException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.util.AList;
import st.ata.util.DiskUtil;
import st.ata.util.HashtableAList;
import st.ata.util.TimingProxy;
import st.ata.util.X;

/**
 * Main interface to the back-end of the %mail Client.
 */
public class ApplicationImpl
    implements Application

{

    /**
     * Create an instance.
     */
    public ApplicationImpl()
    {
        // Runs before mOperationPool is assigned, so a script started here that calls back into
        // this instance during its init sees that field as null.
        startJython();
        // One pool per instance; every DocumentStoreImpl opened later and every check or rebuild
        // receives this same pool.
        mOperationPool = new OperationPool();
    }

    /**
     * Initialize the back-end: the log directory, logging, the
     * configuration and the set of open document stores.
     */
    public void startup()
    {
        X.testFailure(CLASSNAME + ".startup.failure.runtime");
        X.checkstate(!mStartedUp);
        // Changes the JVM-wide default locale; the no-argument toLowerCase calls that build and
        // match log file names in this class use the default locale, so they follow this setting.
        Locale.setDefault(Locale.US);
        // Built from user.home; the file handlers use the %h pattern, which the logging library
        // also resolves to user.home, so both name the same directory unless a logging override
        // path is set.
        File logDir = new File(getLogDir());
        // Fails when the directory is missing and mkdir cannot create it (mkdir makes only the
        // last path component, so a missing home directory also fails), or when the path exists as
        // a plain file.
        if ((!logDir.exists() && !logDir.mkdir()) || (logDir.exists() && !logDir.isDirectory())) {
            throw new MailClientException(0, "Cannot create log directory at " + logDir.getAbsolutePath());
        }
        // Logging is set up before the configuration file is loaded, so logging override keys are
        // read only from the system properties present at launch, and every later step can already
        // write to the log files.
        initializeLogger();
        logSystemProperties();
        // The file's properties are copied into the system properties after logSystemProperties
        // ran, so they show up only in the per-entry lines loadBloombaConfig writes.
        loadBloombaConfig();
        logEnvironmentDetails();
        // Created last, so a failure in any earlier step leaves the set null and mStartedUp false.
        mDocumentStores = new HashSet();
        mStartedUp = true;
    }

    /**
     * Logs free space for the temp directory, the application path property and the home
     * directory, skipping any whose property is unset; DiskUtil supplies the figure.
     */
    private static void logEnvironmentDetails()
    {
        String location = System.getProperty("java.io.tmpdir");
        if (location != null) {
            LOGGER.info("java.io.tmpdir on " + location + " has " + DiskUtil.availableDiskSpace(location) + " available");
        }
        location = System.getProperty("st.ata.mc.applicationPath");
        if (location != null) {
            LOGGER.info("st.ata.mc.applicationPath on " + location + " has " + DiskUtil.availableDiskSpace(location) + " available");
        }
        location = System.getProperty("user.home");
        if (location != null) {
            LOGGER.info("user.home on " + location + " has " + DiskUtil.availableDiskSpace(location) + " available");
        }
    }

    /**
     * Name of the system property holding the path of an optional properties file read at startup.
     */
    private static final String BLOOMBA_CONFIG_PROPERTY = "bloomba.config.file";

    /**
     * Does nothing when the property is unset. Otherwise each entry overwrites any system property
     * of the same name, so getProperty and the product name and version read afterwards see the
     * file's values. Any failure, such as a missing file or a malformed escape in it, is logged at
     * SEVERE and rethrown as MailClientException, which aborts startup.
     */
    private static void loadBloombaConfig()
    {
        String configFile = System.getProperty(BLOOMBA_CONFIG_PROPERTY);
        try {
            if (configFile != null) {
                InputStream input = new FileInputStream(configFile);
                Properties bloombaProps = new Properties();
                bloombaProps.load(input);
                // Each entry is logged with its full value at INFO before it is set.
                for (Iterator iter = bloombaProps.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    String name = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    LOGGER.info("Bloomba.property:" + name + " = " + value);
                    System.setProperty(name, value);
                }

            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to load bloomba config file from " + configFile, e);
            throw new MailClientException(0, "Unable to load bloomba config file from " + configFile, e);
        }
    }

    /**
     * Tell the back-end to clean up: close any document stores still
     * open and terminate.
     */
    public synchronized void shutdown()
    {
        X.testFailure(CLASSNAME + ".shutdown.failure.runtime");
        X.check(!mShutdown);
        if (mStartedUp) {
            // Iterates over a copy because the set is expected to shrink during the loop: the
            // assertion below requires each close to have removed its store, which
            // repositoryClosed does.
            DocumentStoreImpl[] dss = (DocumentStoreImpl[]) mDocumentStores.toArray(new DocumentStoreImpl[mDocumentStores.size()]);
            for (int i = 0; i < dss.length; i++) {
                if (LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.warning("DocumentStore at " + dss[i].getPath() + " was never closed");
                }
                dss[i].close();
            }
            assert (mDocumentStores.size() == 0) : "size:" + mDocumentStores.size();
            // With the set gone, openRepository and getPackagedLogFilename can no longer be used
            // on this instance.
            mDocumentStores = null;
        }
        // Both flags are set even when startup never completed, in which case no stores were
        // visited.
        mStartedUp = false;
        mShutdown = true;
    }

    /**
     * Test to see if a document store is installed at a particular
     * path.
     * @param rep The directory in which the document store is expected
     * to be found.
     * @return A status code describing whether a document store exists there.
     */
    public int exists(String rep)
    {
        X.testFailure(CLASSNAME + ".exists.failure.runtime");
        // getFile throws IllegalArgumentException unless rep names an existing directory, so a
        // status code comes back only for existing directories.
        return DocumentStoreImpl.exists(getFile(rep));
    }

    /**
     * Create and initialize a new repository.
     * @param documentStoreStr The directory for the new document store.
     */
    public void createRepository(String documentStoreStr)
    {
        LOGGER.info("Creating DocumentStore at \"" + documentStoreStr + "\"");
        try {
            X.testFailure(CLASSNAME + ".createrepository.failure.runtime");
            File documentStoreDir = new File(documentStoreStr);
            // Requires an existing, readable and writable directory; the store is created inside
            // it rather than the directory being made here.
            validateDocumentStore(documentStoreDir);
            DocumentStoreImpl.create(documentStoreDir);
            // Default documents are imported through this instance once the empty store exists.
            DefaultImporter.importDefaultDocuments(this, documentStoreStr);
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught; each is logged at SEVERE with the path and
            // rethrown unchanged.
            LOGGER.log(Level.SEVERE, "Error creating Document Store at \"" + documentStoreStr + "\"", e);
            throw e;
        }
    }

    /**
     * Checks existence, then directory, then readable, then writable, and reports the first that
     * fails as MailClientException naming the path.
     */
    private static void validateDocumentStore(File documentStoreDir)
    {
        if (!documentStoreDir.exists()) {
            throw new MailClientException(0, "Data store " + documentStoreDir.getPath() + " doesn't exist.");
        }
        if (!documentStoreDir.isDirectory()) {
            throw new MailClientException(0, "Data store " + documentStoreDir.getPath() + " not a directory.");
        }
        if (!documentStoreDir.canRead()) {
            throw new MailClientException(0, "Data store " + documentStoreDir.getPath() + " not readable.");
        }
        if (!documentStoreDir.canWrite()) {
            throw new MailClientException(0, "Data store " + documentStoreDir.getPath() + " not writeable.");
        }
    }

    /**
     * Open a DocumentStore.
     * @param rep The directory containing the Document Store.
     * @return The opened DocumentStore.
     */
    public DocumentStore openRepository(String rep)
    {
        LOGGER.info("Opening DocumentStore in directory \"" + rep + "\"");
        long start = System.currentTimeMillis();
        DocumentStore store = null;
        try {
            X.testFailure(CLASSNAME + ".openrepository.failure.runtime");
            // getFile rejects a path that is not an existing directory before any store is
            // constructed.
            store = new DocumentStoreImpl(this, getFile(rep), mOperationPool);
            // The set holds the unwrapped DocumentStoreImpl, which is the type shutdown and
            // getPackagedLogFilename cast to and the object repositoryClosed receives; the
            // assertion expects a store not already present.
            boolean added = mDocumentStores.add(store);
            assert (added);
            // Callers get a TimingProxy wrapper implementing DocumentStore, not the tracked
            // instance itself.
            store = (DocumentStore) TimingProxy.newInstance(store, "DS", "documentStoreTimingOut");
            LOGGER.info("DocumentStore opened in " + (System.currentTimeMillis() - start) + " milliseconds");
            return store;
        } catch (RuntimeException e) {
            // The finally block makes the cleanup close run even if logging throws; a failure of
            // that close is logged at WARNING and the original exception is the one rethrown.
            try {
                String m = "Error opening DocumentStore at \"" + rep + "\"";
                LOGGER.log(Level.SEVERE, m, e);
            } finally {
                // store is non-null only once construction succeeded, so a store whose constructor
                // failed is never closed here.
                if (store != null) {
                    try {
                        store.close();
                    } catch (RuntimeException closeException) {
                        String mg = "closing DocumentStore after " + e.getClass().getName();
                        LOGGER.log(Level.WARNING, mg, closeException);
                    }
                }
            }
            throw e;
        }
    }

    /**
     * Check a document store to verify its integrity.
     * @param rep The directory containing the DocumentStore.
     * @return An operation object that details the status of the check.
     */
    public Operation checkRepository(String rep, String context, Object clientData)
    {
        LOGGER.info("Checking repository \"" + rep + "\"");
        AbstractOperation result = null;
        try {
            X.testFailure(CLASSNAME + ".checkrepository.failure.runtime");
            // The result is cast to AbstractOperation, so a different Operation type from check
            // ends in a ClassCastException, which is logged and rethrown like any other runtime
            // failure.
            result = (AbstractOperation) DocumentStoreImpl.check(getFile(rep), context, clientData, mOperationPool);
            return result;
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error in Repository check", e);
            throw e;
        }
    }

    /**
     * Rebuild a document store.
     * @param rep The directory containing the DocumentStore.
     * @return An operation object that details the status of the rebuild.
     */
    public Operation rebuildRepository(String rep, String context, Object clientData)
    {
        LOGGER.info("Rebuilding repository \"" + rep + "\"");
        AbstractOperation result = null;
        try {
            X.testFailure(CLASSNAME + ".rebuildrepository.failure.runtime");
            // Same pattern as checkRepository: an existing directory is required, the shared pool
            // is passed, and the result is cast to AbstractOperation.
            result = (AbstractOperation) DocumentStoreImpl.rebuild(getFile(rep), context, clientData, mOperationPool);
            return result;
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error in Repository rebuild", e);
            throw e;
        }
    }

    /**
     * Delete a directory containing a document store.
     * @param rep The directory containing the document store to be deleted.
     */
    public void deleteRepository(String rep)
    {
        X.testFailure(CLASSNAME + ".deleterepository.failure.runtime");
        File documentStoreDir = getFile(rep);
        // Both getFile and validateDocumentStore run, so the directory must exist and be readable
        // and writable before deletion is attempted.
        validateDocumentStore(documentStoreDir);
        DocumentStoreImpl.delete(documentStoreDir);
    }

    /**
     * Register a call-back used to pass results back from long-running
     * background tasks initiated from this class, its Operation class or one
     * of the query classes.
     * @param cb A call-back to be used for all operations.
     * @return The active call-back prior to this call.
     */
    public Callback setCallback(Callback cb)
    {
        X.testFailure(CLASSNAME + ".setcallback.failure.runtime");
        // The pool stores the wrapper, so getCallback later returns the TimingProxy, and the value
        // returned here is whatever the pool held before, possibly an earlier wrapper or null.
        cb = (Callback) TimingProxy.newInstance(cb, "DS", "callbackTimingOut");
        return mOperationPool.setCallback(cb);
    }

    /**
     * @return The registered call-back, or a logging default if none is set.
     */
    public Callback getCallback()
    {
        X.testFailure(CLASSNAME + ".getcallback.failure.runtime");
        // Null from the pool means nothing was registered; the shared LoggingCallback is returned
        // instead, which only logs each event at SEVERE.
        Callback retval = mOperationPool.getCallback();
        if (retval == null) {
            return mDefaultCallback;
        }
        return retval;
    }

    /**
     * Set the status of the current system.
     * @param status One of the STATUS_ integer constants.
     */
    public void setSystemStatus(int status)
    {
        // Expects one of the STATUS_ constants declared at the end of this class; TaskManager
        // keeps the value.
        TaskManager.setStatus(status);
    }

    /**
     * @return A logger appropriate for the desired class.
     */
    public Logger getLogger(String sub)
    {
        return Logger.getLogger(sub);
    }

    /**
     * @return The application name, version or log directory for those
     * names, otherwise the system property (null if it doesn't exist).
     */
    public String getProperty(String name)
    {
        // Three names are answered here, with the product name and version falling back to
        // built-in defaults; any other name reads the system property, which may be null.
        if (name.equals("application.name")) {
            return getApplicationName();
        }
        if (name.equals("application.version")) {
            return getApplicationVersion();
        }
        if (name.equals("log.directory")) {
            return getLogDir();
        }
        return System.getProperty(name);
    }

    /**
     * Each call returns a new, empty HashtableAList.
     */
    public AList newAList()
    {
        return new HashtableAList();
    }

    private static String getLogDir()
    {
        // Joins user.home and LOG_DIR; it does not follow the logging override path, which changes
        // only LOG_ROOT.
        return System.getProperty("user.home") + File.separator + LOG_DIR;
    }

    /**
     * Packages up the contents of the log files into a zip file.
     * @return A path to the zip file.
     */
    public String getPackagedLogFilename()
    {
        LOGGER.info("getPackagedLogFilename");
        X.testFailure(CLASSNAME + ".getpackagedlogfilename.failure.runtime");
        // Relative path, so the report file is looked up in the process working directory, as are
        // the crash dumps below.
        File rptFile = new File("Bloomba.rpt");
        // Accepts names that start with hs_err and end with .log in any case; listFiles returns
        // null when the directory cannot be listed, which the null check further down handles.
        File[] jvmCrashDumpFiles = new File(".").listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name)
            {
                String lowerName = name.toLowerCase();
                return lowerName.startsWith("hs_err") && lowerName.endsWith(".log");
            }
        });
        File logDir = new File(getLogDir());
        // Named product-version-sendlog.zip with spaces turned into hyphens; with the defaults
        // this is mailclient3--sendlog.zip because the default version is empty. An existing file
        // of that name is overwritten.
        File zipFilePath = new File(logDir, makeZipFilename());
        ZipOutputStream zos = null;
        try {
            // Failing to create or to finish the archive are the only failures that abort the
            // call; each section in between has its own catch, so a failure there just logs a
            // warning and the remaining sections are still added.
            zos = new ZipOutputStream(new FileOutputStream(zipFilePath));
        } catch (FileNotFoundException e) {
            LOGGER.info("getPackagedLogFilename e=" + e);
            throw new FileOpenException(1, e, zipFilePath.getPath());
        }
        try {
            // Semicolon-separated level names matched ignoring case; for example severe;finest
            // gives SEVERE and FINEST, which makeLogFilename turns into the errors and finest
            // logs.
            String levels = System.getProperty("sendLogLevels");
            Level[] levelData;
            if (levels != null) {
                String[] levelsArr = levels.split(";");
                levelData = new Level[levelsArr.length];
                for (int i = 0; i < levelsArr.length; i++) {
                    if (levelsArr[i].equalsIgnoreCase("severe")) {
                        levelData[i] = Level.SEVERE;
                    } else if (levelsArr[i].equalsIgnoreCase("info")) {
                        levelData[i] = Level.INFO;
                    } else if (levelsArr[i].equalsIgnoreCase("finest")) {
                        levelData[i] = Level.FINEST;
                    }
                }
            } else {
                // Without the property the errors and info logs are collected; the finest log is
                // added only when listed in sendLogLevels.
                levelData = new Level[] { Level.SEVERE, Level.INFO };
            }
            // Besides the level logs, findLogFiles always adds the protocol trace files.
            File[] logFiles = findLogFiles(logDir, levelData);
            for (int i = 0; i < logFiles.length; i++) {
                File logFile = logFiles[i];
                if (logFile.exists() && !logFile.isDirectory()) {
                    zipFile(logFile, zos);
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to find log", e);
        }

        try {
            if (rptFile.exists() && !rptFile.isDirectory()) {
                zipFile(rptFile, zos);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to find rpt log", e);
        }
        try {
            if (jvmCrashDumpFiles != null) {
                for (int i = 0; i < jvmCrashDumpFiles.length; i++) {
                    if (jvmCrashDumpFiles[i].exists() && !jvmCrashDumpFiles[i].isDirectory()) {
                        zipFile(jvmCrashDumpFiles[i], zos);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to access jvm err logs", e);
        }
        // Each open store adds its own log to the archive through zipPackagedLog; the set is
        // copied to an array first as in shutdown.
        try {
            DocumentStoreImpl[] dss = (DocumentStoreImpl[]) mDocumentStores.toArray(new DocumentStoreImpl[mDocumentStores.size()]);
            for (int i = 0; i < dss.length; i++) {
                dss[i].zipPackagedLog(zos);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to process docstore log", e);
        }
        // Closing finishes the archive; a failure is reported as FileCloseException naming the zip
        // path.
        try {
            zos.close();
        } catch (IOException e) {
            LOGGER.info("getPackagedLogFilename e=" + e);
            throw new FileCloseException(1, e, zipFilePath.getPath());
        }
        LOGGER.info("getPackagedLogFilename created " + zipFilePath);
        return zipFilePath.getPath();
    }

    /**
     * Parse one or more email addresses from a string.
     * @param address An unstructured string of characters.
     * @return An array of email addresses; the array is empty if
     * parsing fails.
     */
    public AList[] parseAddresses(String address)
    {
        // Boolean.getBoolean is true only when the system property holds true ignoring case; then
        // AddressParseException is thrown before any parsing.
        if (Boolean.getBoolean(CLASSNAME + ".parseaddresses.failure.ParseException")) {
            throw new AddressParseException("", CLASSNAME + ".parseaddresses.failure.parse");
        }
        EmailAddressParser p = new EmailAddressParser();
        try {
            return p.parseAddresses(address);
        } catch (AddressParseException e) {
            // A parse failure discards every result, including addresses parsed before the bad
            // one; getDisplayNames instead keeps what it collected.
            return new AList[0];
        }
    }
    
    public String getDisplayNames(String address)
    {
        EmailAddressParser p = new EmailAddressParser();
        StringBuffer sb = new StringBuffer();
        p.reset(address);
        try {
            // getNext returns null after the last address, which ends the loop.
            for (EmailAddress e = p.getNext(); e != null; e = p.getNext()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                if ((e.displayName != null) && (e.displayName.length() > 0)) {
                    sb.append(e.displayName.toString());
                } else {
                    // Without a domain only the local part is added, with no @ sign.
                    sb.append(e.localPart.toString());
                    if ((e.domain != null ) && !e.domain.isEmpty()) {
                        sb.append('@');
                        sb.append(e.domain.toString());
                    }
                }
            }
        } catch (ParseException x) {
            // keep the names collected before the unparsable address
        }
        return sb.toString();
    }

    public SXConfig newSXConfig()
    {
        return new SXConfig();
    }

    /**
     * A fresh SXConfig is made per call, so no configuration state is kept between loadConfig and
     * saveConfig.
     */
    public AList loadConfig(String configFile)
    {
        X.testFailure(CLASSNAME + ".loadconfig.failure.runtime");
        SXConfig cfg = new SXConfig();
        return cfg.getConfig(configFile);
    }

    /**
     * Writes the whole AList to the named file through a fresh SXConfig.
     */
    public void saveConfig(String configFile, AList config)
    {
        X.testFailure(CLASSNAME + ".saveconfig.failure.runtime");
        SXConfig cfg = new SXConfig();
        cfg.setConfig(configFile, config);
    }

    /**
     * Synchronized on this, the lock shutdown holds while closing stores, so a removal cannot run
     * during that loop from another thread; Java locks are reentrant, so a close made inside
     * shutdown can still enter. The assertion requires a store that openRepository added.
     */
    synchronized void repositoryClosed(DocumentStoreImpl store)
    {
        boolean wasRemoved = mDocumentStores.remove(store);
        assert (wasRemoved);
    }

    /**
     * Adds one entry named after the file's base name only, with no directories, and leaves the
     * archive open. An open failure becomes FileOpenException, and any IOException while copying
     * or closing the input becomes FileCloseException.
     */
    static void zipFile(File file, ZipOutputStream os)
    {
        FileInputStream inputFile;
        try {
            inputFile = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new FileOpenException(1, e, file.getPath());
        }
        BufferedInputStream inputStream = new BufferedInputStream(inputFile);
        try {
            zipStream(inputStream, file.getName(), os);
            inputStream.close();
            inputFile.close();
        } catch (IOException e) {
            throw new FileCloseException(1, e, file.getPath());
        }
    }

    /**
     * Copying stops at end of stream or once the byte count available() reported at the start has
     * been written. For example, available 2500 gives writes of 1024, 1024 and 452, after which
     * size is zero and the loop ends without another read. An IOException from read itself
     * propagates to the caller.
     */
    static void zipStream(InputStream inputStream, String name, ZipOutputStream os)
        throws IOException
    {
        ZipEntry zipEntry = new ZipEntry(name);
        try {
            // ZipOutputStream throws when an entry name is already in the archive, so two files
            // with the same base name cannot both be added; that case surfaces here as
            // FileReadException.
            os.putNextEntry(zipEntry);
        } catch (IOException e) {
            throw new FileReadException(1, e);
        }
        byte[] buffer = new byte[1024];
        int read;
        int size = inputStream.available();
        while ((read = inputStream.read(buffer, 0, buffer.length)) > 0) {
            try {
                os.write(buffer, 0, read);
            } catch (IOException e) {
                throw new FileWriteException(1, e);
            }
            size -= read;
            // When available() returned zero at the start, size goes negative after the first read
            // and never equals zero, so the whole stream is copied.
            if (size == 0) {
                break;
            }
        }
        try {
            os.closeEntry();
        } catch (IOException e) {
            throw new FileCloseException(1, e);
        }
    }

    static {
        // Runs once when the class is initialized, before any constructor. With systemLogName set
        // to a prefix such as run, standard output goes to runOut.txt and standard error to
        // runErr.txt in the working directory, replacing those files.
        try {
            String systemLog = System.getProperty("systemLogName");
            if (systemLog != null) {
                String outName = systemLog + "Out.txt";
                System.setOut(new PrintStream(new FileOutputStream(outName)));
                String errName = systemLog + "Err.txt";
                System.setErr(new PrintStream(new FileOutputStream(errName)));
            }
        } catch (IOException e) {
            Logger.global.log(Level.WARNING, "Unable to redirect system logs", e);
        }
    }

    /**
     * Log file location
     */
    private static String LOG_DIR = "bloomba-log";
    /**
     * FileHandler pattern in which %h stands for user.home; not final because initializeLogger
     * replaces it with an absolute override directory.
     */
    private static String LOG_ROOT = "%h/" + LOG_DIR + "/";

    /**
     * Reads the product name property, defaulting to mailclient3; it goes into every log, trace
     * and zip file name.
     */
    private static String getApplicationName()
    {
        String applicationName = System.getProperty("st.ata.mc.productName", DEFAULT_APPL_NAME);
        return applicationName;
    }

    /**
     * Defaults to the empty string, which leaves a double hyphen in file names, for example
     * mailclient3--log-info.txt.
     */
    private static String getApplicationVersion()
    {
        String applicationVersion = System.getProperty("st.ata.mc.productVersion", DEFAULT_APPL_VERSION);
        return applicationVersion;
    }

    /**
     * Opens a handler that appends to existing files and rotates across count files of up to limit
     * bytes each; the handler's level is a minimum, so a WARNING handler keeps only WARNING and
     * SEVERE. An IOException, for example when the directory is missing, becomes
     * FileOpenException.
     */
    private static void addFileHandler(Logger logger, String pattern, int limit, int count, Level level)
    {
        FileHandler fh = null;
        try {
            fh = new FileHandler(pattern, limit, count, true);
        } catch (IOException e) {
            throw new FileOpenException(0, e);
        }
        fh.setLevel(level);
        logger.addHandler(fh);
    }

    /**
     * Create loggers
     */
    private static void initializeLogger()
    {
        // Uses the live system properties, which at startup do not yet include values from the
        // configuration file.
        initializeLogger(System.getProperties());
    }
    
    /**
     * Public so it can be called with any Properties. Reads three optional override keys prefixed
     * with this class name, then attaches three handlers to the st logger. Each call adds three
     * more handlers, and a changed override path stays in LOG_ROOT for later calls. Bad override
     * values never stop logging; they are collected and logged once handlers exist.
     */
    public static void initializeLogger(Properties props)
    {
        // Defaults: the errors and info logs each get one file of 1,000,000 bytes, the finest log
        // four files of 5,000,000 bytes.
        int maxSizeNormal = 1000000;
        int maxCountNormal = 1;
        int maxSizeDetailed = 5000000;
        int maxCountDetailed = 4;
        
        StringBuffer sbWarnings = new StringBuffer(100);
        String pathPropName = CLASSNAME + ".logging.override.path";
        String sizePropName = CLASSNAME + ".logging.override.sizeKB";
        String countPropName = CLASSNAME + ".logging.override.count";
        
        String loggingOverridePath = (String)props.get(pathPropName);
        String loggingOverrideSize = (String)props.get(sizePropName);
        String loggingOverrideCount = (String)props.get(countPropName);
        
        // A value that is not an existing directory is rejected with a warning and LOG_ROOT keeps
        // its current value.
        if (loggingOverridePath != null) {
            File fpath = new File(loggingOverridePath);
            if (fpath.isDirectory()) {
                LOG_ROOT = fpath.getAbsolutePath() + "/";
            } else {
                sbWarnings.append("directory path required for value of property " + pathPropName + "=" + loggingOverridePath + "    ");
            }
        }
        if (loggingOverrideSize != null) {
            try {
                // The value is in kilobytes and applies to all three handlers. Example: 20 gives
                // 20480 bytes, above the 20000-byte floor, and is accepted; 19 gives 19456 and is
                // rejected with a warning, keeping the defaults.
                int sizeKB = Integer.parseInt(loggingOverrideSize);
                int nbytes = sizeKB * 1024;
                if (nbytes > 20000) {
                    maxSizeDetailed = nbytes;
                    maxSizeNormal = nbytes;
                } else {
                    sbWarnings.append("value must be at least 20 for property " + sizePropName + "=" + loggingOverrideSize +"    ");
                }
            } catch (NumberFormatException nfe) {
                sbWarnings.append("number required for value of property " + sizePropName + "=" + loggingOverrideSize +"    ");
            }
        }
        if (loggingOverrideCount != null) {
            try {
                int count = Integer.parseInt(loggingOverrideCount);
                // A count of zero or less is ignored without any warning; a valid count applies to
                // all three handlers.
                if (count > 0) {
                    maxCountDetailed = count;
                    maxCountNormal = count;
                }
            } catch (NumberFormatException nfe) {
                sbWarnings.append("number required for value of property " + countPropName + "=" + loggingOverrideCount + "    ");
            }
        }
        try {
            Logger stlogger = Logger.getLogger("st");
            // Records under the st hierarchy then go only to these file handlers, not to handlers
            // on the root logger such as the console.
            stlogger.setUseParentHandlers(false);
            // Each level gets its own file family under LOG_ROOT, with defaults
            // mailclient3--log-errors.txt, mailclient3--log-info.txt and
            // mailclient3--log-finest.txt; since handler levels are minimums, a WARNING record
            // reaching the logger lands in all three.
            addFileHandler(stlogger, ApplicationImpl.LOG_ROOT + makeLogFilename(Level.WARNING), maxSizeNormal, maxCountNormal, Level.WARNING);
            addFileHandler(stlogger, ApplicationImpl.LOG_ROOT + makeLogFilename(Level.INFO), maxSizeNormal, maxCountNormal, Level.INFO);
            addFileHandler(stlogger, ApplicationImpl.LOG_ROOT + makeLogFilename(Level.FINEST), maxSizeDetailed, maxCountDetailed, Level.FINEST);

            // Start time is written in UTC beside the local default offset, which the Z pattern
            // prints in a form such as +0100.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.S'Z'");
            SimpleDateFormat sdfLocalDefault = new SimpleDateFormat("Z");
            TimeZone tzUTC = TimeZone.getTimeZone("UTC");
            sdf.setTimeZone(tzUTC);
            Date now = new Date();
            stlogger.log(Level.INFO, ("Initializing Backend on " + sdf.format(now) + " UTC, default timezone offset=" + sdfLocalDefault.format(now)));
            // Override warnings are logged here, after the handlers exist, so they reach the new
            // files.
            if (sbWarnings.length() > 0) {
                stlogger.log(Level.INFO, sbWarnings.toString());
            }
        } catch (RuntimeException e) {
            // If handler setup throws, the collected warnings and the error go to the global
            // logger instead, and the exception is rethrown to the caller.
            if (sbWarnings.length() > 0) {
                Logger.global.info(sbWarnings.toString());              
            }
            Logger.global.log(Level.SEVERE, "Unable to setup logging", e);
            throw e;
        }
    }
    
    /**
     * Get the logfile name corresponding to the supplied logging level.
     * @param levelCode An instance of {@link Level}
     * @return The filename.
     */
    private static String makeLogFilename(Level levelCode)
    {
        String pn = getApplicationName();
        String ver = getApplicationVersion();
        String logKind = levelCode.getName().toLowerCase();
        // SEVERE and WARNING share the errors log and FINE, FINER and FINEST share the finest log;
        // any other level uses its own lowercased name, so INFO maps to info and CONFIG to config.
        if (levelCode == Level.SEVERE || levelCode == Level.WARNING) {
            logKind = "errors";
        } else if (levelCode == Level.FINE || levelCode == Level.FINER || levelCode == Level.FINEST) {
            logKind = "finest";
        }
        String ret = getFileName(pn, ver, logKind);
        return ret;
    }

    /**
     * Joins name, version, the word log and the kind with hyphens, then turns every space into a
     * hyphen; a product name Mail Client would give Mail-Client-... names.
     */
    private static String getFileName(String applicationName, String versionName, String logKind)
    {
        String ret = applicationName + "-" + versionName + "-" + "log" + "-" + logKind + ".txt";
        ret = ret.replace(' ', '-');
        return ret;
    }

    private static String makeProtocolTraceFile(String protocolName)
    {
        String pn = getApplicationName();
        String ver = getApplicationVersion();
        String ret = getFileName(pn, ver, protocolName);
        return ret;
    }

    /**
     * Full path of a protocol's trace file; with the defaults imap gives the home directory,
     * LOG_DIR and mailclient3--log-imap.txt, matching the prefix getProtocolTraceFiles looks for.
     */
    public static String getProtocolTraceFileName(String protocolName)
    {
        return getLogDir() + File.separator + makeProtocolTraceFile(protocolName);
    }

    /**
     * Find the named log files.
     * @param logDir The root directory of the logging output.
     * @param levelCodes The logging levels from {@link Level}
     * @return An array of Files. 
     */
    private static File[] findLogFiles(File logDir, Level[] levelCodes)
    {
        // Prefix matching, ignoring case, also picks up the generation suffixes FileHandler
        // appends when rotating, while .lck files are the lock files FileHandler keeps beside an
        // open log.
        ArrayList files = new ArrayList();
        for (int i = 0; i < levelCodes.length; i++) {
            String logFileName = makeLogFilename(levelCodes[i]);
            FilenameFilter logFilter = new FilenameFilter() {

                public boolean accept(File dir, String name)
                {
                    String lowerName = name.toLowerCase();
                    return lowerName.startsWith(logFileName.toLowerCase()) && !lowerName.endsWith(".lck");
                }
            };
            // Arrays.asList throws when listFiles returns null for an unlistable directory;
            // getPackagedLogFilename catches that and logs a warning, adding none of these files.
            files.addAll(Arrays.asList(logDir.listFiles(logFilter)));
        }
        files.addAll(getProtocolTraceFiles(logDir));
        return (File[]) files.toArray(new File[files.size()]);
    }

    /**
     * Collects trace files for the four fixed protocol names, using the same prefix and lock-file
     * rules as findLogFiles.
     */
    private static ArrayList getProtocolTraceFiles(File logDir)
    {
        ArrayList files = new ArrayList();
        String pn = getApplicationName();
        String ver = getApplicationVersion();
        String ret;
        String[] protocolNames = new String[] { "pop3", "imap", "smtp", "spamfu" };
        for (int i = 0; i < protocolNames.length; i++) {
            ret = getFileName(pn, ver, protocolNames[i]);
            // ret is reassigned on every pass and so cannot be captured by the anonymous class;
            // setLogString copies the current lowercased value into the filter's own field
            // instead.
            FilenameFilter logFilter = new FilenameFilter() {
                private String ret;

                FilenameFilter setLogString(String str)
                {
                    this.ret = str.toLowerCase();
                    return this;
                }

                public boolean accept(File dir, String name)
                {
                    String lowerName = name.toLowerCase();
                    return lowerName.startsWith(ret) && !lowerName.endsWith(".lck");
                }
            }.setLogString(ret);
            files.addAll(Arrays.asList(logDir.listFiles(logFilter)));
        }
        return files;
    }

    /**
     * Construct the filename of the zip file.
     * @return The filename.
     */
    private static String makeZipFilename()
    {
        String pn = getApplicationName();
        String ver = getApplicationVersion();
        String ret = pn + "-" + ver + "-sendlog.zip";
        ret = ret.replace(' ', '-');
        return ret;
    }

    private static final String CLASSNAME = ApplicationImpl.class.getName();

    private final static String DEFAULT_APPL_NAME = "mailclient3";
    private final static String DEFAULT_APPL_VERSION = "";

    /**
     * Set at the end of a successful startup and cleared by shutdown.
     */
    private boolean mStartedUp = false;

    private boolean mShutdown = false;

    /**
     * Holds the unwrapped stores currently open; null before startup and after shutdown, added to
     * by openRepository and removed from by repositoryClosed.
     */
    private Set mDocumentStores;

    /**
     * Also holds the registered callback that setCallback and getCallback write and read.
     */
    private final OperationPool mOperationPool; // per application, survives
                                                    // DocumentStore opens and
                                                    // closes

    private static final Logger LOGGER = Logger.getLogger(CLASSNAME);

    /**
     * Writes every system property at INFO, one line each; runs before the configuration file is
     * applied.
     */
    private void logSystemProperties()
    {
        Properties props = System.getProperties();
        if (props != null) {
            Enumeration names = props.propertyNames();
            while (names != null && names.hasMoreElements()) {
                String name = (String) names.nextElement();
                LOGGER.info("System.property:" + name + " = " + System.getProperty(name));
            }
        } else {
            LOGGER.info("No system properties available");
        }
    }

    /**
     * Shared by every instance; getCallback returns it when no callback is registered.
     */
    static final Callback mDefaultCallback = new LoggingCallback();


    /**
     * Each method only logs at SEVERE that the event had no real callback, giving the operation's
     * context; interact returns null, so interact callers get null when no callback is set.
     */
    static class LoggingCallback
        implements Callback
    {
        public void cancelled(Operation op)
        {
            LOGGER.severe("Invalid callback, cannot execute cancelled() in context " + op.getContext());
        }

        public void done(Operation op)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute done() in context " + op.getContext());
        }


        public void error(Operation op, MailClientException mce)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute error() in response to MailClientException " + mce.getDisplayString() + " in context " + op.getContext());
        }

        public void failed(Operation op, String reason)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute failed() for reason " + reason + " in context " + op.getContext());
        }

        public void failed(Operation op, String reason, String details)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute failed() for reason " + reason + " and details " + details + " in context " + op.getContext());
        }


        public void authenticationFailed(Operation op, String detail)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute authnticationFailed(): " + detail + " in context " + op.getContext());
        }

        public AList interact(Operation op, AList l)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute interact() in context " + op.getContext());
            return null;
        }

        public void newOperation(Operation op)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute newOperation() in context " + op.getContext());
        }

        public void reportAccountConflict(Operation op, Account existing, Account newAccount)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute reportAccountConflict() in context " + op.getContext());

        }

        public void reportMajorStep(Operation op, String desc, String[] units, int[] minVals, int[] maxVals)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute reportMajorStep() in context " + op.getContext());
        }

        public void reportMajorStep(Operation op, String desc)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute reportMajorStep() in context " + op.getContext());
        }

        public void reportMinorError(Operation op, String error)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute reportMinorError() in context " + op.getContext());
        }

        public void reportMinorStep(Operation op, int[] vals)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute reportMinorStep() in context " + op.getContext());
        }

        public void reportPause(Operation op)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute reportPause() in context " + op.getContext());
        }

        public void reportQueryCount(Operation op, String[] keys, int[] counts)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute reportQueryCount() in context " + op.getContext());
        }

        public void resetQueryCount(Operation op, String[] keys)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute resetQueryCount() in context " + op.getContext());
        }

        public void updateQueryResults(Operation operation, String[] adocids, String[] rdocids)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute updateQueryResults() in context " + operation.getContext());
        }

        public void reportDuplicateCount(Operation op, int count)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute reportDuplicateCount() in context " + op.getContext());
        }

        public void reportSaveDocID(Operation op, String status, String docid)
        {
            LOGGER.log(Level.SEVERE, "Invalid callback, cannot execute reportSaveDocID() in context " + op.getContext());
        }
    }

    /**
     * Resolves the path for exists, openRepository, checkRepository, rebuildRepository and
     * deleteRepository; a missing path or a plain file raises IllegalArgumentException.
     */
    private static File getFile(String rep)
    {
        File result = new File(rep);
        if (result.exists() && result.isDirectory()) {
            return result;
        }
        throw new IllegalArgumentException("Directory does not exist:" + rep);
    }

    /**
     * Active only when the jython system property is true. The interpreter class is loaded by
     * reflection, so the library is needed only with that flag. It binds this instance as
     * facadeImpl, imports a Python module and calls its init with it; any failure, including a
     * missing library, is logged at INFO and otherwise ignored.
     */
    private void startJython()
    {
        if (Boolean.getBoolean("jython")) {
            try {
                Class interp = Class.forName("org.python.util.PythonInterpreter");
                // stringClass and objectClass are filled on first use and reused afterwards.
                Method interpSet = interp.getMethod("set", stringClass == null ? (stringClass = loadClassByName("java.lang.String")) : stringClass, objectClass == null ? (objectClass = loadClassByName("java.lang.Object")) : objectClass);
                Method interpEval = interp.getMethod("exec", stringClass == null ? (stringClass = loadClassByName("java.lang.String")) : stringClass);
                Object mJython = interp.newInstance();
                interpSet.invoke(mJython, "facadeImpl", this);
                interpEval.invoke(mJython, "import bloomba");
                interpEval.invoke(mJython, "bloomba.init(facadeImpl)");
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Unable to start Jython", e);
            }
        }
    }

    /**
     * Lazily filled caches for the parameter types of the interpreter's set and exec methods.
     */
    private static Class stringClass;
    private static Class objectClass;
    
    /**
     * Turns a missing class into NoClassDefFoundError, an Error, which startJython's catch of
     * Exception does not intercept.
     */
    static Class loadClassByName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /**
     * Values are distinct powers of two (1, 2, 4, 8), one bit each.
     */
    public static final int STATUS_FOCUS_NOT_BUSY = 1;
    public static final int STATUS_FOCUS_BUSY = 2;
    public static final int STATUS_NOFOCUS_NOT_BUSY = 4;
    public static final int STATUS_NOFOCUS_BUSY = 8;
}
