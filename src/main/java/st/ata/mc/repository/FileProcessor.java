package st.ata.mc.repository;

import java.io.IOException;
import java.io.InputStream;

/**
 * Processor for a given file type.
 * Implement the process method so that it does whatever it's
 * supposed to with the <code>InputStream</code> passed.
 * <p>
 * Note: The ownership of the stream is given to the processor. It is the
 * processors duty to close the stream.
 * </p>
 **/
public interface FileProcessor {
	/**
	 * @param istr the input stream from which to read data
	 * @return some return value that's specific to the subtype
	 * @throws IOException may be thrown for stuff happening with the file
	 */
	public Object process(InputStream istr) throws IOException;
}
