package st.ata.mc.appl;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.error.MailClientException;
import st.ata.mc.error.TaskInterruptedException;
import st.ata.util.X;

/**
 * Runnable which can be cancelled
 */
public abstract class CancelableRunnable
      implements Runnable, CancelListener
{
  /**
   * State machine: CREATED, RUNNING, then FINISHED, or CANCELPENDING then CANCELLED, or ABORTED.
   */
  private static final Logger     LOGGER = Logger.getLogger(CancelableRunnable.class.getName());

  private static final int        CREATED = 1,
        RUNNING = CREATED + 1,
        CANCELPENDING = RUNNING + 1,
        CANCELLED = CANCELPENDING + 1,
        ABORTED = CANCELLED + 1,
        FINISHED = ABORTED + 1;


  /**
   * Gets exactly one of done or cancelled per run, under this object's lock.
   */
  private final FacadeListener mListener;
  private int                  mState;
  private Thread               mThread;

  public CancelableRunnable(FacadeListener listener)
  {
    mListener = listener;
    mState = CREATED;
  }

  public void run()
  {
    try
    {
      //
      // Synchronization to deal with race conditions, such as starting after cancel is called.
      //
      synchronized(this)
      {
        // cancel() ran first; skip doAction and go straight to the cancel path.
        if(mState == CANCELPENDING) // got canceled before starting
          throw new InterruptedException();

        mState = RUNNING;
        // Recorded so cancel() can interrupt this thread.
        mThread = Thread.currentThread();
        LOGGER.log(Level.INFO, "RUNNING runnable; thread:" + mThread.getName() + " threadId:" + Integer.toHexString(hashCode()));
      }

      doAction();

      synchronized(this)
      {
        //
        // Mark finished before notifying the listener.
        //
        mState = FINISHED;
        // Listener is called with the lock held, so it must not wait on this runnable.
        mListener.done();
      }
    }
    catch(InterruptedException ex)
    {
      interrupted();
    }
    catch(TaskInterruptedException ex)
    {
      interrupted();
    }
    catch(Throwable ex)
    {
      synchronized(this)
      {
        MailClientException mce = null;
        if(ex instanceof MailClientException)
          mce = (MailClientException) ex;
        else
          mce = new MailClientException(0, ex);

        // Disposition 1 is handled as a cancel; anything else is reported as fatal first.
        if(mce.getDisposition() == 1)
        {
          // State is set before notifying so a listener sees the final state.
          mState = CANCELLED;
          mListener.cancelled();
        }
        else
        {
          mListener.reportFatalError(mce);
          mState = ABORTED;
          mListener.cancelled();
        }

        onCancel();
      }
    }
    finally
    {
      synchronized(this)
      {
        // Always runs, so a cancel() blocked in wait() rechecks the state.
        notify(); // wakes a waiting cancel()
      }
    }
  }

  /**
   * Cancel processing was requested; purge resources
   */
  private void interrupted()
  {
    // An interruption that no cancel asked for is logged, and ends the run as cancelled too.
    synchronized(this)
    {
      //
      // This should be the case.
      //
      if(mState != CANCELPENDING)
        LOGGER.severe("mState != CANCELPENDING, but mState == " + mState);
      if(LOGGER.isLoggable(Level.INFO))
        LOGGER.info("Cancelled");
      mState = CANCELLED; // DO before invoking anyone
      mListener.cancelled();
      onCancel();
    }
  }


  /**
   * Should respond to thread interrupts by throwing InterruptedException.
   */
  protected abstract void doAction() throws IOException, InterruptedException;

  /**
   * Called after processing was cancelled or aborted.  Implementors
   * are encouraged to make this method idempotent.
   */
  protected void onCancel()
  {}

  /**
   * Requests (blocking) termination of {@link #doAction}.
   */
  public final void cancel()
  {

    synchronized(this)
    {
      LOGGER.log(Level.INFO, "Cancelling runnable; thread:" + (mThread == null ? null : mThread.getName()) + " threadId:" + Integer.toHexString(hashCode()) + " state:" + mState);

      // Marking CANCELPENDING before start makes run() bail out without calling doAction.
      if(mState == CREATED) // canceled before starting
        mState = CANCELPENDING; // requires checking in run()
      else if(mState == RUNNING)
      {
        mThread.interrupt();

        mState = CANCELPENDING;
      }


      // Blocks the caller until run() reaches a final state; a cancel on a never-run task waits
      // until run() is called.
      while(mState != CANCELLED && mState != ABORTED && mState != FINISHED)
        try
        {
          wait();
        }
        catch(InterruptedException ex)
        {
          // An interrupt of the cancelling thread is treated as a hard failure.
          X.fail("Unexpected interrupt.");
        }
    }
  }

}
