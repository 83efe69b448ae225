/*
 * Hands out Index objects one at a time; nextIndex may throw InterruptedException.
 */
package st.ata.mc.index;

public interface IndexIterator
{
	public boolean willBlock();
	public Index nextIndex() throws InterruptedException;
	public void close();
}
