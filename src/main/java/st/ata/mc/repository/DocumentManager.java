package st.ata.mc.repository;

import java.io.InputStream;
import java.util.Properties;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.AList;

/**
 * This is the <code>ResourceManager</code> interface for document type repositories
 * (where the data blob is treated as a document).
 **/
public interface DocumentManager extends ResourceManager {
	/**
	 * @param repository repository for which this call applies
	 * @param inputstream Input stream for creating the document
	 * @param doctype complete type of the document
	 * @param objectid object id from the collection
	 * @param collection collection for this object
	 * @param size size of the document
	 * @param from string providing from information
	 * @param to string providing to information
	 * @param creationTime creation time of the document
	 * @return a new doc plus plus associated with that document
	 **/
	public DocPlusPlus newDocument(Repository repository, InputStream inputstream, String doctype, long objectid, String collection, int size, String from, String to, long creationTime);

	/**
	 * Get the associated document piece.
	 * 
	 * @param docid identifier for the document
	 * @param sections list of sections to include
	 * @return the requested pieces
	 */
	public AList getPart(long docid, int[] sections);

	/**
	 * @param docid identifier for the document
	 * @return <code>InputStream</code> for the associated document
	 */
	public InputStream getAsInputStream(long docid);

	/**
	 * Like getPart, but saves the parts into the given subdirectory.
	 * @param docid identifier for the document
	 * @param sections which sections to get
	 * @param subdirName subdir to put extract into
	 */
	void savePartAs(long docid, int[] sections, String subdirName);

	/**
	 * Permanently purge the given documents.
	 * @param condemnedDocids list of docids of documents to permanently purge.
	 * @param progressListener progress event listener
	 * @param associatedIndexArrays list of arrays parallel to <code>condemnedDocids</code>
	 */
	public long[] purge(long[] condemnedDocids, ProtocolProgressListener progressListener, Object[] associatedIndexArrays);

	/**
	 * Get properties for the associated doc
	 * @param docid document's docid
	 * @return the properties
	 */
	public Properties getProperties(long docid);
}
