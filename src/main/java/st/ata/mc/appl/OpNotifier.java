package st.ata.mc.appl;

/**
 * Common interface for low-level Operation progress and problem notification.
 */
public interface OpNotifier
{

  /**
   * Values for the type argument of the problem methods.
   */
  public static final int TYPE_FAILURE       = 0;
  public static final int TYPE_ERROR         = 1;

  /**
   * Error numbers for signalOperationAbort; ERRNO_AUTH marks an authentication failure.
   */
  public static final int ERRNO_NONE         = 0;
  public static final int ERRNO_AUTH         = 1;
  /**
   * Notifies that a major step in the operation has been reached.
   *
   * @param op_basename the name to display as the major stage.
   */
  public void notifyMajorStep(String op_basename);


  /**
   * Notifies that a new major step with counters has commenced.
   *
   * @param oldstepdescrip the description of the step.
   * @param type the step number.
   * @param old_cterlabels the counter labels.
   * @param old_counteroffsets the current counter values.
   * @param old_countermaximums the counter maximums.
   */
  public void notifyMajorStep(
    String oldstepdescrip,
    int    type,
    String[] old_cterlabels,
    int[]    old_counteroffsets,
    int[]    old_countermaximums );

  /**
   * Notifies of progress within a {@link Operation}.
   *
   * @param counteroffsets the current counter values of the minor step.
   */
   public void notifyMinorStep(int[] counteroffsets);


  /**
   * Notifies of trace for an operation.
   *
   * @param notifying_obj_id the name of the source of the notification.
   * @param msg the message.
   */
  public void notifyTrace(String notifying_obj_id, String msg);

  /**
   * Notifies of trace for an operation.
   *
   * @param notifying_obj_id the name of the source of the notification.
   * @param msg the message.
   * @param cause associated Throwable or null.
   */
  public void notifyTrace(String notifying_obj_id, String msg, Throwable cause);


  /**
   * Notifies of a problem that doesn't cause Operation termination.
   *
   * @param type Failed/Error (TYPE_FAILURE/TYPE_ERROR).
   * @param notifying_obj_id the name of the source of the notification.
   * @param errdescrip a description of the problem to report to the user.
   * @return a notification object for internal use (can be null).
   */
   public Object notifyMinorProblem( int type,
                                     String notifying_obj_id,
                                     String errdescrip);

  /**
   * Notifies of a problem that doesn't cause Operation termination.
   *
   * @param type Failed/Error (TYPE_FAILURE/TYPE_ERROR).
   * @param notifying_obj_id the name of the source of the notification.
   * @param errdescrip a description of the problem to report to the user.
   * @param cause associated Throwable or null.
   * @return a notification object for internal use (can be null).
   */
  public Object notifyMinorProblem( int type,
                                    String notifying_obj_id,
                                    String errdescrip,
                                    Throwable cause);


   /**
    * Notifies of a "major" problem.
    *
    * @param type Failed/Error (TYPE_FAILURE/TYPE_ERROR).
    * @param notifying_obj_id the name of the source of the notification.
    * @param errdescrip a description of the error to report to the user.
    * @return a notification object for internal use (can be null).
    */
    public Object notifyMajorProblem( int type,
                                      String notifying_obj_id,
                                      String errdescrip);

  /**
   * Notifies of a "major" problem.
   *
   * @param type Failed/Error (TYPE_FAILURE/TYPE_ERROR).
   * @param notifying_obj_id the name of the source of the notification.
   * @param errdescrip a description of the error to report to the user.
   * @param cause associated Throwable or null.
   * @return a notification object for internal use (can be null).
   */
  public Object notifyMajorProblem( int type,
                                    String notifying_obj_id,
                                    String errdescrip,
                                    Throwable cause);

  /**
   * Wraps the note returned by a notify*Problem call so it can travel with the exception.
   */
  public class FatalActionException extends Exception
  {
    public final Object notification;

    /**
     * Creates and initializes a FatalActionException instance.
     */
    public FatalActionException(Object note)
    {
       super();
       notification = note;
    }
  }
}
