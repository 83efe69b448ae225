/*
 * Lower-cases term tokens in place, then forwards each single token to the wrapped listener.
 */
package st.ata.mc.term;

import java.io.IOException;

public class CaseFolderTokenListener
	extends FilterTokenListener
{

	public CaseFolderTokenListener(TokenListener listener)
	{
		super(listener);
		
	}

	public void accept(Token tk) throws IOException
	{
		if (tk.type == Token.TT_TERM)
		{
			tk.name.toLower();
		}

		mListener.accept(tk);
	}

	/**
	 * The batch form lower-cases every token whatever its type, forwards none, and reports all of
	 * them as kept.
	 */
	public int accept(Token[] tkArray, int size) throws IOException
	{
		for (int i = 0; i < size; i++)
		{
			tkArray[i].name.toLower();
		}
		return size;
	}
}
