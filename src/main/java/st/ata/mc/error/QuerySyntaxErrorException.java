/*
 * Query syntax error that records where it happened, as line, column and count, and can also hold
 * the failing query text; it uses the shutdown disposition.
 */
package st.ata.mc.error;

/**
 * Indicates a syntax error in a query.
 */
public class QuerySyntaxErrorException extends MailClientException
{

    private String mQuery;
    public final int lineno;
    public final int colno;
    public final int count;

    public QuerySyntaxErrorException(String message, int ln, int cn, int c)
    {
        // The cause is a plain Throwable with the same message, so getShortDescription finds the
        // text at either level.
        super(MailClientException.ED_SHUTDOWN, message, new Throwable(message), new Object[]{new Integer(ln), new Integer(cn), new Integer(c)});
        lineno = ln;
        colno = cn;
        count = c;
    }

    public void setQuery(String q)
    {
        mQuery = q;
    }

    public String getQuery()
    {
        return mQuery;
    }
}
