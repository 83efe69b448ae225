package st.ata.mc.repository;

import java.util.HashMap;

/**
 * Monitor (cf. Observer) for registering change information with a
 * repository.  It can be "closed", which means that the clients
 * don't want any more update info.
 *
 */
public interface ChangeObserver {
	/**
	 * Notify the observer of new update information.
	 *
	 * @param chgInfo change information
	 */
	public void update(HashMap chgInfo);

	/**
	 * Close an observer so it can't be used again.
	 */
	public void close();
}
