/*
 * Exception for a syntax error in a filter, with the continue disposition. It can carry a position
 * and the offending token, which are passed as message parameters in that order. Only the two
 * constructors that take lineno fill mColNo; with any other constructor getColumnNumber returns 0
 * and getToken returns null.
 */
package st.ata.mc.error;

public class FilterSyntaxErrorException extends MailClientException
{

    int mColNo;
    String mToken;

    public FilterSyntaxErrorException(String msg)
    {
        super(ED_CONTINUE, msg);
    }

    public FilterSyntaxErrorException()
    {
        super(ED_CONTINUE);
    }

    public FilterSyntaxErrorException(int col)
    {
        // The column becomes message parameter 0 but is not stored in mColNo.
        super(ED_CONTINUE, new Object[]{new Integer(col)});
    }

    public FilterSyntaxErrorException(String msg, int lineno, String token)
    {
        // lineno is stored as the column number.
        super(ED_CONTINUE, msg, new Object[]{new Integer(lineno), token});
        mColNo = lineno;
        mToken = token;
    }

    public FilterSyntaxErrorException(String msg, int lineno)
    {
        super(ED_CONTINUE, msg, new Object[]{new Integer(lineno)});
        mColNo = lineno;
        mToken = null;
    }

    public int getColumnNumber()
    {
        return mColNo;
    }

    public String getToken()
    {
        return mToken;
    }
}
