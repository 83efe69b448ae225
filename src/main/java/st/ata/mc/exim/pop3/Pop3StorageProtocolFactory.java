/*
 * Creates one new POP3 storage protocol per call, bound to the given coordinator.
 */
package st.ata.mc.exim.pop3;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.StorageProtocol;
import st.ata.mc.exim.StorageProtocolFactory;

public class Pop3StorageProtocolFactory implements StorageProtocolFactory {

  public StorageProtocol create(OpNotifier coordinator) {
    return new Pop3StorageProtocol(coordinator);
  }
}
