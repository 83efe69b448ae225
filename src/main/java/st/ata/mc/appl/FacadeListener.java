package st.ata.mc.appl;

/**
 * Listens to events for {@link Application} and {@link Operation}.  An implementor must be
 * thread safe for {@link #reportFatalError} and {@link #cancelled}
 */
public interface FacadeListener
{
  /**
   * Processing ended due to error in the mail client code.
   */
  public void reportFatalError(Throwable th);

  /**
   * Called after a cancel or abort; CancelableRunnable calls it once per run.
   */
  public void cancelled();

  /**
   * Called when the action finished without error.
   */
  public void done();
}
