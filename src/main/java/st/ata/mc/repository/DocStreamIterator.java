package st.ata.mc.repository;

import java.util.Iterator;

import st.ata.mc.doc.DocStream;

/**
 * An iterator over a list of DocStream's.
 *
 **/
public interface DocStreamIterator extends Iterator {
	/**
	 * Returns the next element of the iteration as a DocStream.
	 */
	public DocStream nextDocStream();
}
