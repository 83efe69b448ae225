package st.ata.mc.appl;

import st.ata.util.KT;

/**
 * Similar to {@link CancelableRunnable}, but may abort execution
 * in response to a kill notification.
 */
public abstract class KillableRunnable implements Runnable
{
  protected final KillableCoordinator mCoordinator;

  /**
   * Creates and initializes a KillableRunnable instance.
   */
  public KillableRunnable(KillableCoordinator coordinator)
  {
    mCoordinator = coordinator;
  }

  public void run()
  {
    try
    {
      // run op
      doAction();

      //
      // Done w/o error.
      //
      if(!cleanFinish())
      {
        // An action that returned but left work unfinished is reported as a panic, not a success.
        String name = KT.currentKTThread().getName();
        mCoordinator.signalPanic(("Operation " + name
                                + " didn't finish cleanly"));
      }
    }
    catch(KT.KillPendingException killex)
    {
      //
      // Kill pending during abort of this op.
      //
      if(!cleanFinish())
      {
        // A second kill during the panic report is ignored; termination is already under way.
        try
        {
          String name = KT.currentKTThread().getName();
          mCoordinator.signalPanic(("Operation " + name
                                  + " didn't finish cleanly during abort"), killex);
        }
        catch(KT.KillPendingException kil2)
        {}
      }
    }
    catch(Throwable th)
    {
      //
      // Some other exception was thrown by the action.
      //
      if(cleanFinish())
      {
        // A clean state with an exception means an ordinary error: report it, then abort the
        // operation.
        Object note = null;
        String name = KT.currentKTThread().getName();
        note = mCoordinator.notifyMajorProblem(OpNotifier.TYPE_ERROR, name, (name
                                             + " operation thread failed"), th);

        try {
          // ERRNO_NONE since no specific error number applies; note ties the abort to the reported
          // problem.
          mCoordinator.signalOperationAbort(OpNotifier.ERRNO_NONE, note);
        }
        catch(KT.KillPendingException kil3)
        {}

      }
      else
      {
        try
        {
          String name = KT.currentKTThread().getName();
          mCoordinator.signalPanic(("Operation " + name
                                  + " didn't finish cleanly"), th);
        }
        catch(KT.KillPendingException kil2)
        {}

      }
    }
    finally
    {
      //
      // Announce termination to its parent. Must signalDone always.
      //

      try
      {
        // The coordinator waits for this, so it runs on every exit path.
        mCoordinator.signalDone();
      }
      catch(KT.KillPendingException ex)
      {
        //
        // Parent is aborting. Don't do anything except continue
        // cleaning up.
        //
      }


    }
  }

  /**
   * May throw KillPendingException when the coordinator kills the operation.
   */
  protected abstract void doAction() throws KT.KillPendingException;


  /**
   * Called at completion of the coordinated action to determine its state.
   */
  protected abstract boolean cleanFinish();
}
