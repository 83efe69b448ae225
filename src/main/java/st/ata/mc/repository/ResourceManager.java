package st.ata.mc.repository;

/**
 * Each manager is driven through beginTransaction, prepare(version), then commit; restart takes a
 * version for recovery.
 */
public interface ResourceManager {
  public void beginTransaction();
  public void prepare(int version);
  public void commit();
  /** Ends the calling thread's transaction before its prepare, dropping its changes. */
  public void abort();
  public void restart(int version);
  public void close();
}
