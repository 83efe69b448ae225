package st.ata.mc.term;

import java.io.IOException;

/**
 * Listens for token direct from the tokenizer.
 */

public interface TokenListener
{
	/**
	 * Implementations can change tk, and a filter can drop a token by not forwarding it.
	 */
	void accept(Token tk) throws IOException;

	/**
	 * Called in batch to improve throughput
	 * @param tkArray - array of tokens filled with tokens to process
	 * @param size - number of tokens to process
	 * @return number of tokens processed - sometimes tokens are
	 * removed so less than size may be processed.
	 */
	int accept(Token[] tkArray, int size) throws IOException;
}
