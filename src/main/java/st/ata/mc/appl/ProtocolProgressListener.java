/*
 * Extends FacadeListener with protocol progress reporting. It adds major steps with or without
 * counters, minor steps, minor problems with counters, failure and authentication failure,
 * duplicate counts and saved docids. It also adds an interact request that may throw
 * InterruptedException.
 */
package st.ata.mc.appl;

import st.ata.util.AList;

/**
 * A specialized FacadeListener for protocol operations.
 */
public interface ProtocolProgressListener extends FacadeListener
{
  public void reportMajorStep(String step, int num, String[] categories, int[] counts, int[] totals);

  public void reportMajorStep(String step);

  public void reportMinorStep(int[] counter);

  public void reportMinorProblem(String description, int[] counter);

  public AList interact(AList data)
    throws InterruptedException;

  public void failed( String s);

  public void authenticationFailed( String s );

  public void reportDuplicateCount(int count);

  public void reportSaveDocID(String docid, String savelocation);
}
