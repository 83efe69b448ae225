package st.ata.mc.repository;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;

/**
 * This is the <code>ResourceManager</code> interface for index type repositories.
 **/
public interface IndexManager extends ResourceManager {
	/**
	 * Get the associated index.
	 * <p>
	 * The encapsulation of the resources associated with this index are
	 * given to the caller.  It is their duty to close the index.
	 * </p>
	 *
	 * @param docid document whose index should be used
	 * @return an instance of interface Index
	 */
	public Index getIndexFor(long docid) throws InterruptedException;

	/**
	 * Get all the indexes
	 * <p>
	 * The encapsulation of the resources associated with these indexes are
	 * given to the caller.  It is their duty to close the indexes.
	 * </p>
	 */
	public IndexIterator getIndexes() throws InterruptedException;

	/**
	 * Adds the new document to the index.
	 *
	 * @param newdoc new document
	 */
	public Index newDocument(DocPlus newdoc);

	/**
	 * Index maintenance operation.
	 *
	 * @param statusReportee who we need to tell and yield control to.
	 *
	 */
	public void maintenance(ProtocolProgressListener statusReportee);
}
