/*
 * Lower-cases term tokens in place and drops those that Normalizer eliminates; non-term tokens
 * always pass through.
 */
package st.ata.mc.term;

import java.io.IOException;

public class NormalizerTokenListener extends FilterTokenListener
{

	public NormalizerTokenListener(TokenListener listener)
	{
		super(listener);

	}

	public void accept(Token tk) throws IOException
	{
		if (tk.type == Token.TT_TERM)
		{
			tk.name.toLower();

			if (!Normalizer.survived(tk.name.toString()))
			{
				// discard token
				return;
			}
			mListener.accept(tk);
		}
		else
		{
			mListener.accept(tk);
		}
	}

	/**
	 * Compacts the array in place and keeps the order, without forwarding. For TERM "The", START,
	 * TERM "Cat", the array starts with START and "cat", and the method returns 2.
	 */
	public int accept(Token[] tkArray, int size) throws IOException
	{
		int kept = 0;
		for (int i = 0; i < size; i++)
		{
			if (tkArray[i].type == Token.TT_TERM)
			{
				tkArray[i].name.toLower();
				if (Normalizer.survived(tkArray[i].name.toString()))
				{
					// copy, discarding eliminated tokens
					tkArray[kept++] = tkArray[i];
				}
			}
			else
			{
				tkArray[kept++] = tkArray[i];
			}
		}
		return kept;
	}
}
