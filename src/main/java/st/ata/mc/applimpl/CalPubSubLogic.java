/*
 * Runs one calendar synchronization as a killable background task. The constructor only stores the
 * settings, and doAction does the work: it adapts the repository into a calendar repository,
 * builds connection data from the location and credentials, picks a file or WebDAV session, and
 * runs the sync in one direction. Progress, cancellation and fatal errors are all reported through
 * the coordinator. cleanFinish reports success only when the repository is not inside a
 * transaction.
 */
package st.ata.mc.applimpl;

import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.DocumentStore;
import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.calendar.sync.CancelledException;
import st.ata.mc.exim.calendar.sync.ConnectionData;
import st.ata.mc.exim.calendar.sync.ICalendarRepository;
import st.ata.mc.exim.calendar.sync.ICalendarSync;
import st.ata.mc.exim.calendar.sync.IStorageSession;
import st.ata.mc.exim.calendar.sync.dav.FileSession;
import st.ata.mc.exim.calendar.sync.dav.WebdavSession;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.util.KT;

public class CalPubSubLogic extends KillableRunnable {
  
  
  private static final Logger LOGGER = Logger.getLogger(CalPubSubLogic.class.getName());
  
  private static final String CANCEL_MSG = "Calendar Syncing Cancelled.";
  
  String mCalname;
  /**
   * True selects publish and false selects subscribe, and doAction derives two opposite sync flags
   * from it.
   */
  boolean mWriteback;
  String mLocation;
  String mUsername;
  String mPassword;
  /**
   * This and mBefore are passed unchanged to the calendar repository together with the name and
   * location.
   */
  long mAfter;
  long mBefore;
  Repository mRepository;
  private final DocumentStore mDocumentStore;
  boolean mFreebusy;
  
  /**
   * Only delegates to the package-private constructor, so callers outside the package build
   * instances here.
   */
  public static CalPubSubLogic create(
      DocumentStore ds,
      String calname, 
      boolean writeback, //is this publish or subscribe ?
      String location, 
      String username, 
      String password,
      long after,
      long before,
      Repository repository,
      boolean freebusy,
      KillableCoordinator coordinator) {
    return new CalPubSubLogic(ds, calname, writeback, location, username, password, after, before,
        repository, freebusy, coordinator);
  }

  CalPubSubLogic(DocumentStore ds, 
            String calname, 
            boolean writeback, 
            String location, 
            String username, 
            String password, 
            long after, 
            long before, 
            Repository repository, 
            boolean freebusy, 
            KillableCoordinator coordinator) {
    super(coordinator);
    mDocumentStore = ds;
    mCalname = calname;
    mWriteback = writeback;
    mLocation = location;
    mUsername = username;
    mPassword = password;
    mAfter = after;
    mBefore = before;
    mRepository = repository;
    mFreebusy = freebusy;
    LOGGER.info("Created CalPubLogic...");
  }
  
  protected void doAction() throws KT.KillPendingException {
    try {
      LOGGER.info("Calendar Pub/Sub Action...");
      ICalendarRepository calRepository = new BloombaCalendarRepository( 
          mRepository, mDocumentStore, mCalname, mLocation, mAfter, mBefore );
      ConnectionData conData;
      try {
        // A malformed location is turned into a major-problem note, then thrown as
        // FatalActionException so the catch below aborts the operation with that note.
        conData = new ConnectionData(mLocation, mUsername, mPassword);
      } catch (MalformedURLException me) {
        Object note = mCoordinator.notifyMajorProblem(0,
                                                      "Calendar Pub/Sub",
                                                      "The URL is malformed (" + mLocation + ")",
                                                      me);
        throw new OpNotifier.FatalActionException(note);
      }
      
      ICalendarSync calSync = new ICalendarSync();
      // A location starting with "file:" gets a FileSession, and any other location gets a
      // WebdavSession, both with the same connection data and coordinator.
      IStorageSession session = mLocation.startsWith("file:") 
                            ? new FileSession( conData, mCoordinator )
                            : new WebdavSession( conData, mCoordinator );
      mCoordinator.notifyMajorStep( "Connecting to " + mLocation );
      boolean isPublish = mWriteback;
      // Exactly one of the two flags is true, so each run either publishes or subscribes, never
      // both.
      boolean isSubscribe = !isPublish;
      calSync.sync(session, calRepository, mCoordinator, isSubscribe, isPublish);
      mCoordinator.notifyMajorStep("Syncronization completed.");
    } catch (CancelledException e) { 
      LOGGER.log(Level.WARNING, CANCEL_MSG, e);
      mCoordinator.notifyMajorStep(CANCEL_MSG);
      return;
    } catch (OpNotifier.FatalActionException e) {
      LOGGER.log(Level.SEVERE, "Error in Calendar Pub/Sub", e);
      mCoordinator.signalOperationAbort(0, e.notification );
    }
  }

  protected boolean cleanFinish() {
    LOGGER.info("Calendar Pub/Sub finishing...");
    // Returns true only when the repository's transaction mode equals NOTRANSACTION, and false for
    // any other mode.
    return mRepository.getTransactionMode() == TransactionData.NOTRANSACTION ? true : false;
  }
  
}
