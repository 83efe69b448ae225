package st.ata.mc.appl;

/**
 * Interface for a client to request cancellation, as implemented by
 * {@link CancelableRunnable}.
 */
public interface CancelListener
{
  public void cancel();
}
