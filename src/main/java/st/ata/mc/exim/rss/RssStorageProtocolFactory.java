/*
 * Creates a new RssStorageProtocol bound to the given notifier on each call to create.
 */
package st.ata.mc.exim.rss;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.StorageProtocol;
import st.ata.mc.exim.StorageProtocolFactory;

public class RssStorageProtocolFactory implements StorageProtocolFactory {
    // Public Methods

    public StorageProtocol create(OpNotifier coordinator) {
	return new RssStorageProtocol(coordinator);
    }
}
