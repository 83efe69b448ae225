/*
 * Coordinates which transaction modes may run together across threads, using this object's
 * monitor. Each thread's own mode sits in a ThreadLocal, while mModeUnion ORs the flag bit of
 * every mode any thread has begun. The expected order is begin, which checks the move from the
 * thread's current mode and waits out conflicts, then prepare, which admits one thread at a time,
 * then commit, which clears the bit, returns the thread to its group mode or NOTRANSACTION, and
 * wakes all waiters.
 */
package st.ata.mc.repository;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.error.MailClientException;
import st.ata.util.X;

public class TransactionData {
  private static final Logger LOGGER = Logger.getLogger(TransactionData.class.getName());

  private static final int NOTRANSACTION_FLAG   =    0x01;
  private static final int NEWDOC_FLAG          =    0x02;
  private static final int CHANGETAGS_FLAG      =    0x04;
  private static final int IMPORT_FLAG          =    0x08;
  private static final int REBUILD_FLAG         =    0x10;
  private static final int ADDRBKUPDATE_FLAG    =    0x20;
  private static final int PURGE_FLAG           =    0x40;
  private static final int PURGE_MODE_FLAG      =    0x80;
  private static final int IMPORT_MODE_FLAG     =  0x0100;

  private static final int READY_STATE          =       0;
  private static final int IN_PREPARE_STATE     =       1;

  /**
   * Shares the value 0x04 with CHANGETAGS_FLAG, so masks on it in mustWait act on the CHANGETAGS
   * bit.
   */
  private static final int SMALLUPDATES_FLAG    = CHANGETAGS_FLAG;

  /**
   * Modes are compared by identity throughout, so callers must pass these exact objects; another
   * Integer of equal value matches none of them.
   */
  public static final Object NOTRANSACTION  = new Integer(NOTRANSACTION_FLAG);
  public static final Object NEWDOC         = new Integer(NEWDOC_FLAG);
  public static final Object CHANGETAGS     = new Integer(CHANGETAGS_FLAG);
  public static final Object IMPORT         = new Integer(IMPORT_FLAG);
  public static final Object IMPORT_MODE    = new Integer(IMPORT_MODE_FLAG);
  public static final Object SMALLUPDATES   = new Integer(SMALLUPDATES_FLAG);
  public static final Object REBUILD        = new Integer(REBUILD_FLAG);

  public static final Object ADDRBKUPDATE   = new Integer(ADDRBKUPDATE_FLAG);
  public static final Object PURGE          = new Integer(PURGE_FLAG);
  public static final Object PURGE_MODE     = new Integer(PURGE_MODE_FLAG);

  public static final String PAGEFILE_NAME = "pagefile.";

  /**
   * Static, so shared by every instance: the thread owning the current import group, set when a
   * thread begins IMPORT_MODE.
   */
  private static Thread mActiveImportSagaThread = null;

  private final ThreadLocal mMode = new ThreadLocal() {
    protected Object initialValue() {
      return NOTRANSACTION;
    }
  };

  private int mModeUnion = 0;
  /**
   * Counts threads holding CHANGETAGS at once; several may, since CHANGETAGS never waits on a
   * union holding only CHANGETAGS, so commit clears the bit only when this reaches zero.
   */
  private int mChangeTagsCount = 0;

  private int mState = READY_STATE;

  public Object getTransactionMode() {
    return mMode.get();
  }

  public static final boolean modeIsTransactionGroup(Object mode) {
    return mode == IMPORT_MODE || mode == PURGE_MODE || mode == REBUILD;
  }

  public synchronized void begin(Object mode) throws InterruptedException {
    // checkif ok
    assert mode == NEWDOC || mode == CHANGETAGS || mode == IMPORT || mode == IMPORT_MODE || mode == PURGE_MODE || mode == PURGE : "mode:" + mode;
    // the requested mode must fit the mode of the current thread
    if (!isAllowedState(mode)) {
      throw new MailClientException(0, "Cannot begin transaction mode " + modeToShortName(mode) + " when " + toString());
    }
    // go to sleep if other threads are conflicting
    while (mustWait(mode)) {
      // Each commit's notifyAll makes waiters recheck mustWait; an interrupt leaves by
      // InterruptedException with nothing changed.
      wait();
    }
    realizeMode(mode);
    if (LOGGER.isLoggable(Level.FINEST)) {
      LOGGER.info("after begin(" + modeToShortName(mode) + ")" + toString());
    }
  }

  /**
   * Worked cases: an empty union never waits; with union 0x04, NEWDOC gets 0x04 & ~0x04 = 0 and
   * proceeds; with union 0x02, a second NEWDOC waits, while CHANGETAGS masks 0x02 to 0 and
   * proceeds.
   */
  private boolean mustWait(Object modeRequested) {
    // inside a purge group, a purge only waits for another purge
    if (modeRequested == PURGE && ((mModeUnion & PURGE_MODE_FLAG) != 0)) {
      if ((mModeUnion & PURGE_FLAG) != 0) {
        return true;
      } else {
        return false;
      }
    // inside an import group, an import only waits for another import
    } else if (modeRequested == IMPORT && ((mModeUnion & IMPORT_MODE_FLAG) != 0)) {
      if ((mModeUnion & IMPORT_FLAG) != 0) {
        return true;
      } else {
        return false;
      }
    } else {
      // no wait when idle,
      // or (want NEWDOC) && union holds nothing but CHANGETAGS
      // or (want IMPORT) && union holds nothing but CHANGETAGS
      // or (want CHANGETAGS) && union holds nothing but NEWDOC, CHANGETAGS, IMPORT or IMPORT_MODE
      boolean ret = mModeUnion != 0 && (modeRequested != NEWDOC || (mModeUnion & ~SMALLUPDATES_FLAG) != 0)
                                    && (modeRequested != IMPORT || (mModeUnion & ~SMALLUPDATES_FLAG) != 0)
                                    && (modeRequested != CHANGETAGS || (mModeUnion & ~(NEWDOC_FLAG | SMALLUPDATES_FLAG | IMPORT_FLAG | IMPORT_MODE_FLAG)) != 0);
      return ret;
    }
  }

  // exposed for testing
  protected synchronized boolean testMustWait(Object modeRequested) {
    return mustWait(modeRequested);
  }

  /**
   * From NOTRANSACTION any mode but PURGE or IMPORT, which need their group mode first; from
   * PURGE_MODE only PURGE; from IMPORT_MODE only IMPORT or CHANGETAGS. A thread in any other mode
   * can begin nothing until it commits.
   */
  private boolean isAllowedState(final Object mode) {
    final Object currentMode = mMode.get();
    if (currentMode == NOTRANSACTION && (mode != PURGE && mode != IMPORT)
     || currentMode == PURGE_MODE && (mode == PURGE)
     || currentMode == IMPORT_MODE && (mode == IMPORT || mode == CHANGETAGS)
    ) {
      return true;
    } else {
      return false;
    }
  }

  // exposed for testing
  protected boolean testIsAllowedState(final Object mode) {
    return isAllowedState(mode);
  }

  /**
   * For IMPORT_MODE the caller becomes the group owner, which commit uses to send its IMPORT and
   * CHANGETAGS commits back to IMPORT_MODE.
   */
  private void realizeMode(Object mode) {
    if (mode == CHANGETAGS) {
      mChangeTagsCount++;
    } else if (mode == IMPORT_MODE) {
      mActiveImportSagaThread = Thread.currentThread();
    }
    mModeUnion |= ((Integer) mode).intValue();
    mMode.set(mode);
  }

  // exposed for testing
  protected synchronized void testRealizeMode(Object mode) {
    // NOTRANSACTION is skipped because ORing its 0x01 bit into the union would make later requests
    // wait.
    if (mode != NOTRANSACTION) {
      realizeMode(mode);
    }
  }

  /**
   * Clears the shared union, count and owner but only the calling thread's mode; other threads
   * keep theirs, and mState and waiters are untouched.
   */
  protected synchronized void resetModeBits() {
    mModeUnion = 0;
    mChangeTagsCount = 0;
    mActiveImportSagaThread = null;
    mMode.set(NOTRANSACTION);
  }

  public synchronized void prepare() throws InterruptedException {
    // Only one thread may sit between prepare and commit; others wait until a commit restores
    // READY_STATE.
    while (mState == IN_PREPARE_STATE) {
      wait();
    }
    mState = IN_PREPARE_STATE;
  }

  public synchronized void commit() {
    final Object mode = mMode.get();
    X.checkstate(mode != NOTRANSACTION);
    // decrement count if CHANGETAGS, turn off bit if 0
    if (mode == CHANGETAGS) {
      assert mChangeTagsCount > 0 : "count:" + mChangeTagsCount;
      mChangeTagsCount--;
      // Example: two threads in CHANGETAGS give count 2; the first commit keeps bit 0x04, the
      // second reaches 0 and clears it.
      if (mChangeTagsCount == 0) {
        mModeUnion &= ~((Integer) mode).intValue();
      }
    } else {
      mModeUnion &= ~((Integer) mode).intValue();
    }
    // A PURGE returns its thread to PURGE_MODE for the next PURGE; committing PURGE_MODE itself
    // ends at NOTRANSACTION unless the thread owns an import group.
    if (mode == PURGE) {
      mMode.set(PURGE_MODE);
    } else if (mActiveImportSagaThread == Thread.currentThread()) {
      if (mode == IMPORT) {
        mMode.set(IMPORT_MODE);
      } else if (mode == CHANGETAGS) {
        mMode.set(IMPORT_MODE);
      } else if (mode == IMPORT_MODE) {
        mMode.set(NOTRANSACTION);
        mActiveImportSagaThread = null;
      } else {
        LOGGER.warning("Unexpected mode in mActiveImportSagaThread " + toString());
      }
    } else {
      mMode.set(NOTRANSACTION);
    }
    mState = READY_STATE;
    if (LOGGER.isLoggable(Level.FINEST)) {
      LOGGER.info("after commit, " + toString());
    }
    // Wakes threads blocked in begin as well as in prepare, since both wait on this monitor.
    notifyAll();
  }

  public static String modeToShortName(Object mode) {
    String ret;
    if (mode == NEWDOC) {
      ret = "N";
    } else if (mode == CHANGETAGS) {
      ret = "C";
    } else if (mode == IMPORT) {
      ret = "I";
    } else if (mode == IMPORT_MODE) {
      ret = "IM";
    } else if (mode == REBUILD) {
      ret = "R";
    } else if (mode == PURGE) {
      ret = "P";
    } else if (mode == PURGE_MODE) {
      ret = "PM";
    } else if (mode == NOTRANSACTION) {
      ret = "NT";
    } else if (mode == SMALLUPDATES) {
      ret = "S";
    } else {
      ret = "?";
    }
    return ret;
  }

  public synchronized String toString() {
    StringBuffer sb = new StringBuffer(100);
    sb.append("TransactionData: in Thread ");
    sb.append(Thread.currentThread().getName());
    if (mActiveImportSagaThread == Thread.currentThread()) {
      sb.append(" (is Import_mode saga thread)");
    }
    sb.append(" current txn mode is ");
    sb.append(modeToShortName(mMode.get()));
    sb.append(" with mModeUnion=0b");
    sb.append(Long.toString(mModeUnion, 2));
    sb.append(" or ");
    if ((mModeUnion & NEWDOC_FLAG) != 0) {
      sb.append("N ");
    }
    if ((mModeUnion & CHANGETAGS_FLAG) != 0) {
      sb.append("C ");
    }
    if ((mModeUnion & IMPORT_FLAG) != 0) {
      sb.append("I ");
    }
    if ((mModeUnion & IMPORT_MODE_FLAG) != 0) {
      sb.append("IM ");
    }
    if ((mModeUnion & REBUILD_FLAG) != 0) {
      sb.append("R ");
    }
    if ((mModeUnion & PURGE_FLAG) != 0) {
      sb.append("P ");
    }
    if ((mModeUnion & PURGE_MODE_FLAG) != 0) {
      sb.append("PM ");
    }
    sb.append(", mChangeTagsCount=");
    sb.append(mChangeTagsCount);
    return sb.toString();
  }

}
