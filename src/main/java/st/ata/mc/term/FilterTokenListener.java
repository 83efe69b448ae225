/*
 * A pass-through link in a chain of token listeners; subclasses override accept to change tokens
 * before they reach mListener.
 */
package st.ata.mc.term;

import java.io.IOException;

public class FilterTokenListener
	implements TokenListener
{
	protected TokenListener mListener;

	public FilterTokenListener(TokenListener listener)
	{
		mListener = listener;
	}

	/**
	 * Swaps the downstream listener so one instance can be reused.
	 */
	public void reset(TokenListener listener)
	{
		mListener = listener;
	}

	public void accept(Token tk) throws IOException
	{
		mListener.accept(tk);
	}

	/**
	 * The batch form forwards nothing and reports every token as kept.
	 */
	public int accept(Token[] tkArray, int size) throws IOException
	{
		return size;
	}
}
