/*
 * Wraps a date or text ParseException, or a query syntax error, with the caller's disposition.
 */
package st.ata.mc.error;

import java.text.ParseException;

public class FormatException extends MailClientException
{
    public FormatException(int disposition, ParseException cause)
    {
        super(disposition, cause);
    }
    
    public FormatException(int disposition, QuerySyntaxErrorException cause)
    {
        super(disposition, cause);
    }
}
