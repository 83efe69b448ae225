package st.ata.mc.repository;

/**
 * An iterator over a list of DocPlus's.
 *
 **/
public interface DocPlusIterator {
	/**
	 * Returns the next document of the list.
	 */
	public DocPlus nextDoc();

	/**
	 * Close this iterator to free underlying resources.
	 */
	public void close();
}
