/*
 * Strips leading zeros from all-digit terms by advancing the Text start offset in place, then
 * forwards the token.
 */
package st.ata.mc.term;

import java.io.IOException;

import st.ata.util.Text;

public class DigitTokenListener extends FilterTokenListener
{

	public DigitTokenListener(TokenListener listener)
	{
		super(listener);

	}

	private static final boolean isDigit(byte b)
	{
		return b >= '0' && b <= '9';
	}


	public void accept(Token tk) throws IOException
	{
		if (tk.type == Token.TT_TERM && tk.name.length() > 0)
		{
			Text name = tk.name;
			byte[] buf = name.buf;
			// Only terms that begin with '0' are examined; digits are then checked from the second
			// byte on.
			if (buf[name.start] == '0')
			{
				boolean allDigit = true;
				for (int i = name.start + 1; i < name.end; i++)
				{
					if (!isDigit(buf[i]))
					{
						allDigit = false;
						break;
					}
				}
				if (allDigit)
				{

					// strip leading zeros, but leave at least one digit

					for (int i = name.start; i < name.end; i++)
					{
						// The last byte is never skipped, so "0070" becomes "70" and "000" becomes
						// "0".
						if (buf[i] != '0' || name.start >= name.end - 1)
						{
							break;
						}
						name.start++;
					}
				}
			}

		}

		mListener.accept(tk);
	}

	/**
	 * Each token is forwarded individually through the single-token path.
	 */
	public int accept(Token[] tkArray, int size) throws IOException
	{
		for (int i = 0; i < size; i++)
		{
			accept(tkArray[i]);
		}
		return size;
	}
}
