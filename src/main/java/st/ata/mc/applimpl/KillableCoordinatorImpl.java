/*
 * Tracks a set of cooperating worker threads, stops them all together, and turns their combined
 * outcome into one final report to a progress listener. Peers register with addPeer; cancel,
 * signalOperationAbort and signalPanic kill every peer that has not yet called signalDone. Abort
 * calls record a status and error notification under the mPeers lock, with panic outranking error
 * and error outranking failure. When the last running peer calls signalDone, the recorded status
 * selects exactly one of cancelled, failed, authenticationFailed, reportFatalError or done on the
 * listener. Progress and problem reports are forwarded to the same listener, and the listener
 * methods that report final outcomes throw if called directly.
 */
package st.ata.mc.applimpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.MailClientException;
import st.ata.util.AList;
import st.ata.util.KT;

/**
 *  This class deals with the business of killing and coordinating all the various threads used by the
 *  application.
 */

public class KillableCoordinatorImpl implements CancelListener, ProtocolProgressListener, KillableCoordinator
  {
  private transient static final Logger LOGGER = Logger.getLogger(KillableCoordinatorImpl.class.getName());
  /**
   * Each peer gets up to 60,000 ms to finish during a waiting cancel, so the total wait grows with
   * the number of running peers.
   */
  private final static int CANCELLED_TIMEOUT_MS = 1000 * 60;
  private final ProtocolProgressListener mListener;
  /**
   * Maps each peer thread to its PeerStatus, and also serves as the lock guarding mStatus, mErrNo
   * and mErrNotification.
   */
  private final Map mPeers = new HashMap();
  /**
   * STATUS_RUNNING, with value 0, is also compared against a notification's type in
   * signalOperationAbort.
   */
  private static final int STATUS_RUNNING = 0, STATUS_CANCELLED = 1, STATUS_FAILED = 2, STATUS_ERROR = 3, STATUS_PANIC = 4;
  private int mStatus = STATUS_RUNNING;
  /**
   * The type passed to signalOperationAbort; in signalDone a failure with value 1 is reported as
   * an authentication failure.
   */
  private int mErrNo = 0;
  private Notification mErrNotification = null;

  public KillableCoordinatorImpl( final ProtocolProgressListener listener )
    {
    mListener = listener;
    }

  /**
   *  Add a peer, by which we mean a thread which should be killed when any one of the peers dies
   */

  public void addPeer( final KT thread, final KillableRunnable peer )
    {
    // Keyed by the thread object, so signalDone can find the entry using Thread.currentThread().
    mPeers.put(thread, new PeerStatus(thread, peer));
    }

  //----------------------------------------------------------------
  // CancelListener interface
  //----------------------------------------------------------------

    /**
      *  Kill all registered peers.  Called back from from whatever is watching out for
      *  cancellation events
      */

    public void cancel()
      {
      // NOTE: This can get called twice.  Be idempotent!

      synchronized(mPeers)
        {
        // A second call sees a status other than running and returns, and so does a cancel after
        // an abort or panic, leaving that status in place.
        if(mStatus != STATUS_RUNNING)
          {
          return;
          }
        mStatus = STATUS_CANCELLED;
        }
      // The external cancel waits for each peer to end, unlike the abort and panic paths, which
      // pass false.
      cancel(true);
      }

    private void cancel(final boolean waitForTermination)
      {
      // Runs outside the lock, so the set of peers is read without synchronization.
      final Iterator iter = mPeers.values().iterator();
      while(iter.hasNext())
        {
        final PeerStatus status =(PeerStatus)(iter.next());
        if(!status.running())
          {
          continue;
          }
        KT kt = status.mThread;
        // Peers that already called signalDone are skipped; every other peer thread is killed,
        // even the calling thread if it is one.
        kt.kill();
        if (waitForTermination)
          {
          try {
            // An interrupted wait is only logged and the loop moves on to the next peer.
            kt.join(CANCELLED_TIMEOUT_MS);
            } catch(InterruptedException ex)
              {
              LOGGER.severe("Cancel failed to shutdown " + kt.getName());
              }
          }
        }
      }

  //----------------------------------------------------------------
  // ProtocolProgressListener interface
  //----------------------------------------------------------------

    public void    cancelled()
      {
      // Final outcomes reach the listener only through signalDone or signalPanic, so direct calls
      // to this and the other outcome methods throw.
      throw new UnsupportedOperationException("cancelled");
      }

    public synchronized void    done()
      {
      throw new UnsupportedOperationException("done");
      }

    public void    reportFatalError( final Throwable t )
      {
      throw new UnsupportedOperationException("done");
      }

    public void    reportMajorStep(
                                final String majorStateMessage,
                                final int minorVarCount,
                                final String[] minorVarTypes,
                                final int[] minorStartState,
                                final int[] minorEndState
                              )
      {
      // Progress reports pass straight through to the wrapped listener.
      mListener.reportMajorStep(majorStateMessage, minorVarCount, minorVarTypes, minorStartState, minorEndState);
      }

    public void    reportMajorStep( final String majorStateMessage )
      {
      mListener.reportMajorStep(majorStateMessage);
      }

    public void    reportMinorStep( final int[] minorCurrentState )
      {
      mListener.reportMinorStep(minorCurrentState);
      }

    public void    reportMinorProblem(
                                final String minorProblem,
                                final int[] minorCurrentState
                              )
      {
      mListener.reportMinorProblem(minorProblem, minorCurrentState);
      }

    public AList  interact( final AList input )
      throws InterruptedException
      {
      return mListener.interact(input);
      }

    public void    failed( final String reason )
      {
      throw new UnsupportedOperationException("failed");
      }

    public void    authenticationFailed( final String reason )
      {
      throw new UnsupportedOperationException("failed");
      }

    public void    reportDuplicateCount( final int  duplicateCount )
      {
      mListener.reportDuplicateCount(duplicateCount);
      }

    public void    reportSaveDocID( final String serverType, final String docID)
      {
      mListener.reportSaveDocID(serverType, docID);
      }

  //----------------------------------------------------------------
  // KillableCoordinator interface
  //----------------------------------------------------------------

    public void notifyMajorStep(
                              final String majorStateMessage,
                              final int minorVarCount,
                              final String[] minorVarTypes,
                              final int[] minorStartState,
                              final int[] minorEndState
                            )
      {
      mListener.reportMajorStep(majorStateMessage, minorVarCount, minorVarTypes, minorStartState, minorEndState);
      }

    public void notifyMajorStep( final String majorStateMessage )
      {
      mListener.reportMajorStep(majorStateMessage);
      }

    public void notifyMinorStep( final int[] minorCurrentState )
      {
      mListener.reportMinorStep(minorCurrentState);
      }

    public Object notifyMinorProblem(
                                final int type,
                                final String title,
                                final String detail
                              )
      {
      return notifyMinorProblem(type, title, detail, (Throwable)null);
      }

    public Object notifyMinorProblem(
                                final int type,
                                final String title,
                                final String detail,
                                final Throwable t
                              )
      {
      // Problems are logged at WARNING, with the stack trace only when a throwable is given.
      if(t == null)
        {
        LOGGER.log(Level.WARNING, title+" "+detail);
        }
      else
        {
        LOGGER.log(Level.WARNING, title+" "+detail, t);
        }
      // The returned Notification is an opaque token the caller can hand to signalOperationAbort.
      final Object result = new Notification(type, title, detail, t);
      // The listener gets the detail text with an empty state array rather than the caller's
      // progress counters.
      reportMinorProblem(detail, new int[0]);
      return result;
      }

    public Object notifyMajorProblem(
                                final int type,
                                final String title,
                                final String detail
                              )
      {
      return notifyMajorProblem(type, title, detail, (Throwable)null);
      }

    public Object notifyMajorProblem(
                                final int type,
                                final String title,
                                final String detail,
                                final Throwable t
                )
      {
      if(t == null)
        {
        LOGGER.log(Level.WARNING, title+" "+detail);
        }
      else
        {
        LOGGER.log(Level.WARNING, title+" "+detail, t);
        }
      final Object result = new Notification(type, title, detail, t);
      // A major problem is logged and reported exactly like a minor one; only the type recorded in
      // the notification and its later use differ.
      reportMinorProblem(detail, new int[0]);
      return result;
      }

    public void signalOperationAbort( final int type, final Object n )
      throws KT.KillPendingException
      {
      assert(n != null);
      final Notification note =(Notification)n;
      synchronized (mPeers)
        {
        // A notification type of 0 means a failure and any other value means an error; for example
        // a type-1 note from notifyMajorProblem(1, ...) sets STATUS_ERROR.
        if(
            note.mType == STATUS_RUNNING
          ) {
          // A failure never replaces an error or panic already recorded, so the most severe
          // outcome is the one reported.
          if(mStatus == STATUS_ERROR)
            {
            // Retain existing status
            }
          else if (mStatus == STATUS_PANIC)
            {
            // Retain existing status
            }
          else
            {
            // A later failure overwrites an earlier one, so the last failure's type and detail are
            // reported.
            mErrNo = type;
            mErrNotification = note;

            mStatus = STATUS_FAILED;
            }
          }
        else if (mStatus == STATUS_PANIC)
          {
          // retain existing status
          }
        else
          {
          // An error replaces a recorded failure or an earlier error, but never a panic.
          mErrNo = type;
          mErrNotification = note;

          mStatus = STATUS_ERROR;
          }
        }

      // All peers will stop.
      cancel(false);

      // Stop ourselves
      final KT kt = KT.currentKTThread();
      // Killing the calling thread as well means the pending-kill check below can throw and unwind
      // the caller.
      kt.kill();

      KT.checkKillPending();
      }

    /**
     * Always passes 0 as the type with a type-1 notification, so this records STATUS_ERROR unless
     * a panic is already set.
     */
    public void signalOperationAbort(
                                final String title,
                                final String detail,
                                final Throwable t
                              )
      throws KT.KillPendingException
      {
      // This is an ERROR
      signalOperationAbort(
                            STATUS_RUNNING,
                            notifyMajorProblem(1, title, detail, t)
                          );
      }

    public void notifyTrace( final String title, final String detail )
      {
      // Checking the level first avoids building the concatenated message when FINE logging is
      // off.
      if (LOGGER.isLoggable(Level.FINE))
        {
        LOGGER.log(Level.FINE, title+" "+detail);
        }
      }

    public void notifyTrace(
                              final String title,
                              final String detail,
                              final Throwable t
                            )
      {
      if (LOGGER.isLoggable(Level.FINE))
        {
        LOGGER.log(Level.FINE, title+" "+detail, t);
        }
      }

    public void signalDone()
      throws KT.KillPendingException
      {
      boolean allDone;

      final Thread t = Thread.currentThread();
      // The caller must be a registered peer thread; otherwise status is null and the next line
      // throws.
      PeerStatus status = (PeerStatus)( mPeers.get(t) );

      // A repeated call is only logged; the flag is set again and the completion check still runs.
      if (status.mDone)
        LOGGER.warning("Done already called");

      synchronized(mPeers)
        {
        // Marking done under the lock means only the last peer to finish sees allDone and reports
        // the final outcome.
        status.mDone = true;

        allDone = true;
        final Iterator iter = mPeers.values().iterator();
        while(iter.hasNext())
          {
          status =(PeerStatus)(iter.next());
          // Any peer that has not yet called signalDone keeps the operation open, even if it was
          // killed.
          if ( status.running() )
            {
            allDone = false;
            break;
            }
          }
        if(allDone)
          {
          // Under panic none of these branches applies, because signalPanic has already reported
          // the fatal error itself.
          if(mStatus == STATUS_CANCELLED)
            mListener.cancelled();
          else if(mStatus == STATUS_FAILED)
            if(mErrNo == 1)
              mListener.authenticationFailed(mErrNotification.mDetail);
            else
              mListener.failed(mErrNotification.mDetail);
          else if(mStatus == STATUS_ERROR)
            mListener.reportFatalError(mErrNotification.mMce);
          else if(mStatus == STATUS_RUNNING)
            {
            // Success is reported only when no cancel, abort or panic has changed the status.
            mListener.done();
            }
          }
        }
      }

  public void signalPanic(String message)
    throws KT.KillPendingException
    {
    signalPanic(message, null);
    }

  public void signalPanic(final String message, Throwable t)
    throws KT.KillPendingException
    {
    synchronized(mPeers)
      {
      // Panic overrides any status already recorded, and it holds because signalOperationAbort and
      // cancel never change a panic.
      mStatus = STATUS_PANIC;
      }
    // Peers are killed without waiting, and unlike signalOperationAbort the calling thread is not
    // killed here.
    cancel(false);

      // The message gets a "Panic: " prefix and, when a throwable is given, its string form in
      // parentheses, with error code 0.
      MailClientException mce;
      if(t == null)
        mce = new MailClientException(0, "Panic: " + message);
      else
        mce = new MailClientException(0, "Panic: " + message + "(" + t + ")", t);
    // Reported at once rather than through signalDone, so the listener may hear of the panic while
    // peers are still stopping.
    mListener.reportFatalError(mce);
    }

  //----------------------------------------------------------------
  // Inner classes
  //----------------------------------------------------------------

    private class PeerStatus
      {
      KillableRunnable mPeer;
      KT mThread;
      boolean  mDone = false;

      /**
       * mDone starts false, so a newly added peer counts as running until it calls signalDone.
       */
      public PeerStatus( final KT thread, final KillableRunnable peer )
        {
        mPeer = peer;
        mThread = thread;
        }

      public boolean running()
        {
        return !mDone;
        }

      /**
       * Two entries are equal when they refer to the same thread object, matching hashCode, which
       * uses that thread's hash.
       */
      public boolean equals(final Object obj)
        {
        if(obj == null || !obj.getClass().equals(this.getClass()))
          return false;

        PeerStatus p =(PeerStatus)obj;

        return mThread == p.mThread;
        }

      public int hashCode()
        {
        return mThread.hashCode();
        }
      }

    /**
      *  Represents a notification of some event
      */

    private class Notification
      {
      /**
       * The type the caller passed to notifyMinorProblem or notifyMajorProblem, later compared
       * with 0 in signalOperationAbort.
       */
      final int mType;
      final String mTitle;
      final String mDetail;
      final MailClientException mMce;

      protected Notification(
                                final int type,
                                final String title,
                                final String detail,
                                final Throwable t
                              )
        {
        mType = type;
        mTitle = title;
        mDetail = detail;
        // The exception always carries code 1; when a throwable is given its string form is
        // appended in parentheses, as in detail + "(" + t + ")".
        mMce = new MailClientException(1,
            mDetail + ((t == null) ? "" : ("(" + t + ")")) , t);
        }

      public String toString()
        {
        // Joins the type, title, detail and wrapped exception with single spaces for logging.
        return mType+" "+mTitle+" "+mDetail+" "+mMce;
        }
      }
  }
