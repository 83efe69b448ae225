package st.ata.mc.appl;

import st.ata.util.AList;
import st.ata.util.KT;

/**
 * Subinterface of OpNotifier that handles iteration coordination and abort/panic
 */
public interface KillableCoordinator extends OpNotifier
{

  /**
   * Blocks until the client replies, like Callback.interact.
   */
  public AList interact(AList request)
    throws InterruptedException;

  /**
   * Number of duplicates found, passed on for display.
   */
  public void reportDuplicateCount(int count);

  /**
   * Reports where a document was saved.
   */
  public void reportSaveDocID(String docid, String savelocation);


  /**
   * Signals that the operation must abort with the given error.
   */
  public void signalOperationAbort(int    errorno,
                                   Object errorobj)
    throws KT.KillPendingException;


  /**
   * Signals that the operation must abort with the given error.
   */
  public void signalOperationAbort(String errortype,
                                   String errordescription,
                                   Throwable throwable)
    throws KT.KillPendingException;


  /**
   * Signals that the operation did not finish cleanly.
   */
  public void signalPanic(String panicdescription)
    throws KT.KillPendingException;

  /**
   * Signals that the operation did not finish cleanly, with the cause.
   */
  public void signalPanic(String panicdescription,
                          Throwable throwable)
    throws KT.KillPendingException;


  /**
   * Signals that the running operation is complete.
   */
  public void signalDone()  
    throws KT.KillPendingException;

}
