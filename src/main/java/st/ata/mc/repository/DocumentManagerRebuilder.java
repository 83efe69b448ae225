package st.ata.mc.repository;

/**
 * Document manager for rebuild operations.  This provides the facility to
 * restore the state of a DocumentManager from DocPlusIterator chunks.
 * 
 **/
public interface DocumentManagerRebuilder extends Rebuilder {
	/**
	 * Get the next chunk of details describing documents within this
	 * configuration.
	 *
	 * @return DocPlusIterator
	 *
	 */
	public DocPlusIterator nextChunk();
}
