package st.ata.mc.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is the <code>ResourceManager</code> interface for file type repositories
 * (where file blobs are stored in the file system).
 **/
public interface FileManager extends ResourceManager {
	/**
	 * Create or truncate a file with given name and category.
	 * The given name and category represent a unique global
	 * name.
	 *
	 * @param category Category is a name space key (cf. Folder)
	 * @param fname Separate key within this name space
	 * @return <i>writable</i> <code>java.io.OutputStream</code> to file
	 */
	public OutputStream createTransactionalFile(String category, String fname) throws IOException;

	/**
	 * Create or truncate a file with given name and category.
	 * The given name and category represent a unique global
	 * name.  The operation isn't complete until the returned
	 * stream has been closed.
	 *
	 * @param category Category is a name space key (cf. Folder)
	 * @param fname Separate key within this name space
	 * @return <i>writable</i> <code>java.io.OutputStream</code> to file
	 */
	public OutputStream createAtomicFile(String category, String fname) throws IOException;

	/**
	 * Open a file for reading.
	 * <p>
	 * Note: The ownership of the stream is given to the caller. It is the
	 * callers duty to close the stream.
	 * </p>
	 * @param category Category is a name space key (cf. Folder)
	 * @param fname Separate key within this name space
	 * @return <code>java.io.InputStream</code> for the requested file
	 */
	public InputStream openTransactionalFile(String category, String fname) throws IOException;

	/**
	 * Open a file, which is then processed by the specified
	 * <code>FileProcessor</code>.
	 *
	 * <p>
	 * Note: The ownership of the stream is given to the processor made
	 * known to this call. It is the processors duty to close the
	 * stream.
	 * </p>
	 * @param category Category is a name space key (cf. Folder)
	 * @param fname Separate key within this name space
	 * @param proc instance of {@link st.ata.mc.repository.FileProcessor FileProcessor}
	 * @return the result of the processor
	 */
	public Object readAtomicFile(String category, String fname, FileProcessor proc);
}
