/*
 * Checked error carrying a short failure code, such as NotLoaded, as its message.
 */
package st.ata.util;

public class SpamFuException extends Exception
{
	public SpamFuException(String msg){
		super(msg);
	}
}
