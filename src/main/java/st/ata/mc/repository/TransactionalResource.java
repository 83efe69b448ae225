/*
 * Lifecycle of a transactional resource: begin, optionally flagged as inside an import, prepare
 * and restart with a serial number, commit and close, each able to throw IOException.
 */
package st.ata.mc.repository;

import java.io.IOException;

public interface TransactionalResource {
  public void beginTransaction() throws IOException;
  public void beginTransaction(boolean insideImport) throws IOException;
  public void prepare(int serialnumber) throws IOException;
  public void commit() throws IOException;
  public void restart(int serialnumber) throws IOException;
  public void close() throws IOException;
}
