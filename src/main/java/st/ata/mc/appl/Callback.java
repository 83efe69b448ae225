/*
 * Receives the events of an Operation: its start, and its end through completion, cancellation,
 * failure or error. It also receives major and minor progress steps, query results and counts,
 * pauses, account conflicts, duplicate counts and saved document ids. Every method takes the
 * Operation it reports on, so a callback can tell operations apart. Only interact returns a value,
 * an AList reply to an AList request, and it may throw InterruptedException.
 */
package st.ata.mc.appl;

import st.ata.mc.error.MailClientException;
import st.ata.util.AList;

public interface Callback
{
    public void newOperation( Operation op );

    public void done( Operation op );

    public void cancelled( Operation op );

    public void failed( Operation op,
                        String    message );

    public void error( Operation           op,
                       MailClientException exception );

    public void reportMinorError( Operation op,
                                  String    message );

    public void authenticationFailed( Operation op,
                                      String    message );

    public void reportMajorStep( Operation op,
                                 String    message );

    /**
     * This overload reports a phase with counters, described by three arrays of category names,
     * current counts and maximum counts. CallbackPeer forwards it to a native method.
     */
    public void reportMajorStep( Operation op,
                                 String    currentPhase,
                                 String[]  counterCategories,
                                 int[]     currentCounts,
                                 int[]     maxCounts );

    public void reportMinorStep( Operation op,
                                 int[]     counts );

    public void updateQueryResults( Operation op,
                                    String[]  docids,
                                    String[]  things);

    public void reportQueryCount( Operation op,
                                  String[]  docids,
                                  int[]     counts );

    public void resetQueryCount( Operation op,
                                 String[]  docids );

    public void reportPause( Operation op );

    public void reportAccountConflict( Operation op,
                                       Account  existing,
                                       Account  incoming );

    public AList interact( Operation op,
                           AList request )
            throws InterruptedException;

    public void reportDuplicateCount( Operation op,
                                      int count );

    public void reportSaveDocID( Operation op, 
                                 String docid,
                                 String where );
  }
