package st.ata.mc.repository;

import st.ata.mc.index.Index;

/**
 * This is an augmented DocPlus instance, which includes the ability to
 * get the index and to manage the document's tags.
 *
 **/
public interface DocPlusPlus extends DocPlus {
	/**
	 * Throws InterruptedException if fetching the index is cancelled.
	 */
	public Index getIndex() throws InterruptedException;

	/**
	 * Adding or removing tags changes both this document and the repository.
	 */
	public void addTags(String[] tags);
	public void removeTags(String[] tags);
	public String[] getTags();
}
