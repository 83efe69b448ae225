package st.ata.mc.term;

import st.ata.util.Text;

/**
 * Holds extent of scannable token. Included in tokenized
 * stream so it can be returned.
 * @see TokenListener
 */

public class Token
{


	/**
	 * Only TT_TERM tokens are changed by the filters, and other types pass through unchanged.
	 */
	public static final int TT_START = 1;
	public static final int TT_END = 2;
	public static final int TT_TERM = 3;

	/**
	 * The filters change this in place, for example by lowercasing it or moving its start offset.
	 */
	public Text name;
	public int type;
	public String field1, field2;

	public Token()
	{

	}

	public String toString()
	{
		return
			"Token: name="
				+ name
				+ " type="
				+ type
				+ " field1="
				+ field1
				+ " field2="
				+ field2;

	}

}
