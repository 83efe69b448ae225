/*
 * Gives access to an old and a new Index through separate getters.
 */
package st.ata.mc.index;

public interface IndexPair
{
	Index getOldIndex();
	Index getNewIndex();
}
