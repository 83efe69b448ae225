package st.ata.mc.exim;

import st.ata.mc.appl.OpNotifier;

/**
 * Makes a protocol that reports its problems to the notifier.
 */
public interface StorageProtocolFactory
{
	/**
	 * A protocol serves one session, so ask for one per session.
	 */
	public StorageProtocol create(OpNotifier notifier);
}
