package st.ata.mc.repository;

import java.io.InputStream;

/**
 * A document as contained in the repository.
 **/
public interface DocPlus {
	/**
	 * Collection name used when a document belongs to no other collection.
	 */
	public static final String DEFAULT_COLLECTION = "default";

	public long getDocid();

	public String getDoctype();

	public long getObjectid();

	public String getCollection();

	public boolean isNew();

	public boolean isOutgoing();

	public InputStream getAsInputStream();

	/**
	 * Implementations may return an empty array when tag ids are not supported.
	 */
	public int[] getTagids();

	/**
	 * Close this document and release any resources associated with it.
	 */
	public void close();

	public String[] getMeList();

	public int getSize();

	public long getCreationTime();
}
