/*
 * Hands out IndexPair objects one at a time; fetching or skipping may throw InterruptedException.
 */
package st.ata.mc.index;

public interface IndexPairIterator
{
	public boolean willBlock();
	public IndexPair nextIndexPair() throws InterruptedException;
	public void close();

	public void skipUntilBlock() throws InterruptedException;
}
